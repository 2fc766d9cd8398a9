/*
 * Tests AbstractSparcsNamingConvention through an empty anonymous subclass that is created fresh
 * before each test, registering converters that return fixed Boolean values or throw. The tests
 * check that duplicate names are refused and that getValue returns each converter's own result.
 * They also check that getValue and setValue reject unknown names with a message quoting the name
 * and the map. A last test checks that the CheSparcsNamingConvention singleton contains the name
 * POOL.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.xpscache.constants.RailConeStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class AbstractSparcsNamingConventionSaTestSuite extends Ecn4TestCase {

	private AbstractSparcsNamingConvention<IDomainObject> _sparcsNamingConvention;

	private static final String MAP_NAME = "test";

	@Override
	@BeforeMethod
	protected void setUp() throws Exception {
		super.setUp();

		// The empty braces make an anonymous subclass because the class is abstract; addMapping is
		// protected but reachable since the test shares its package, and a new instance per method
		// keeps mappings from leaking between tests.
		_sparcsNamingConvention = new AbstractSparcsNamingConvention<IDomainObject>(MAP_NAME) {};
	}

	@Test
	public void testAddMapping() {
		_sparcsNamingConvention.addMapping("foo",
				new ISparcsNamingConvention.IConverter<IDomainObject>() {
					@Override
					public Object getValue(@NotNull IDomainObject inDomainObject) {
						return Boolean.TRUE;
					}

					@Override
					public void setValue(@NotNull IDomainObject inDomainObject, @Nullable String inValue) {
					}
				});

		assertTrue(_sparcsNamingConvention.containsMapping("foo"));
		assertFalse(_sparcsNamingConvention.containsMapping("bar"));

		// A second converter under the same name must fail; the catch takes any Exception, so it
		// passes on the IllegalArgumentException that addMapping throws.
		try {
			_sparcsNamingConvention.addMapping("foo",
					new ISparcsNamingConvention.IConverter<IDomainObject>() {
						@Override
						public Object getValue(@NotNull IDomainObject inDomainObject) {
							return Boolean.TRUE;
						}

						@Override
						public void setValue(@NotNull IDomainObject inDomainObject, @Nullable String inValue) {
						}
					});

			fail("Duplicat mappings not allowed");
		} catch (Exception e) {
			// that's fine
		}
	}

	@Test
	public void testGetValue() {
		// The converters never read the object, so a Container with one overridden method is
		// enough as an argument.
		IDomainObject domainObject = new Container() {
			@Nullable
			@Override
			public RailConeStatus getRailConeStatusEnum() {
				return null;
			}
		};

		_sparcsNamingConvention.addMapping("foo",
				new ISparcsNamingConvention.IConverter<IDomainObject>() {
					@Override
					public Object getValue(@NotNull IDomainObject inDomainObject) {
						return Boolean.TRUE;
					}

					@Override
					public void setValue(@NotNull IDomainObject inDomainObject, @Nullable String inValue) {
					}
				}
		);

		_sparcsNamingConvention.addMapping("bar",
				new ISparcsNamingConvention.IConverter<IDomainObject>() {
					@Override
					public Object getValue(@NotNull IDomainObject inDomainObject) {
						return Boolean.FALSE;
					}

					@Override
					public void setValue(@NotNull IDomainObject inDomainObject, @Nullable String inValue) {
					}
				}
		);

		// Each name returns its own converter's value, foo giving TRUE and bar giving FALSE, which
		// shows lookups are keyed by name.
		assertEquals(Boolean.TRUE, _sparcsNamingConvention.getValue(domainObject, "foo"));
		assertEquals(Boolean.FALSE, _sparcsNamingConvention.getValue(domainObject, "bar"));

		try {
			_sparcsNamingConvention.getValue(domainObject, "unknown");
			fail("Accept undefined key");
		} catch (IllegalArgumentException e) {
			// that's ok. the message describes the situation
			assertTrue(e.getMessage().contains("'unknown'"));
			// The message must quote both the missing name and the map name given to the
			// constructor, here 'test'.
			assertTrue(e.getMessage().contains("'" + MAP_NAME + "'"));
		}
	}

	@Test
	public void testSetValues() {
		IDomainObject domainObject = new Container() {
			@Nullable
			@Override
			public RailConeStatus getRailConeStatusEnum() {
				return null;
			}
		};

		_sparcsNamingConvention.addMapping("foo",
				new ISparcsNamingConvention.IConverter<IDomainObject>() {
					@Override
					public Object getValue(@NotNull IDomainObject inDomainObject) {
						return Boolean.TRUE;
					}

					@Override
					public void setValue(@NotNull IDomainObject inDomainObject, @Nullable String inValue) {
						throw new UnsupportedOperationException("setValue not supported for foo");
					}
				});

		// No mapping exists for this name, so the lookup fails with IllegalArgumentException
		// before any converter is called.
		try {
			_sparcsNamingConvention.setValue(domainObject, "any attribute", "any value");
			fail("Support setting values");
		} catch (IllegalArgumentException e) {
			// that's ok. the message describes the situation
			assertTrue(e.getMessage().contains("'any attribute'"));
			assertTrue(e.getMessage().contains("'" + MAP_NAME + "'"));
		}

		// For a registered name the call reaches the converter, whose
		// UnsupportedOperationException passes out of setValue unchanged.
		try {
			_sparcsNamingConvention.setValue(domainObject, "foo", "any value");
			fail("Support setting values");
		} catch (UnsupportedOperationException e) {
			// that's ok. this error is defined in the code
			assertTrue(e.getMessage().startsWith("setValue not supported"));
		}
	}

	/**
	 * This is a test for the generated class {@link CheSparcsNamingConvention},
	 * based on ecm_che.xml.
	 *
	 * It makes sure the file is present at all, and it's parseable.
	 */
	@Test
	public void testGeneratedClass() {
		assertTrue("Is POOL still defined in ecm_che.xml, or did the generation screw up?",
				CheSparcsNamingConvention.getInstance().containsMapping("POOL"));
	}

}
