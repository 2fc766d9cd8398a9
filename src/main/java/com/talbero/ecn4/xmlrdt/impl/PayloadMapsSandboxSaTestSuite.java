/*
 * Checks how Guava's Maps.difference sorts a "reported" map against a "planned" map, both keyed by
 * XmlRdtJposType with integer values, and which of two fixed key sets the reported keys match.
 * Each test builds the two maps, diffs them with reported as the left side and planned as the
 * right, logs the difference and asserts which of the four difference buckets are empty. It then
 * filters PAYLOAD_CONFIGS down to the configs whose contents equal the reported key set, and some
 * tests also compare the value sets. The tests share only the static sets, which none of them
 * modify, so they need no call order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.google.common.collect.Sets.newHashSet;
import static com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType.AFT;
import static com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType.CENTER;
import static com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType.FWD;

/**
 * The class-level TestNG annotation puts the public methods in the "xmlrdt" group, while extending
 * TestCase supplies the assertTrue and assertFalse methods used throughout.
 */
@Test (groups = "xmlrdt")
public class PayloadMapsSandboxSaTestSuite extends TestCase {

	private static final Logger LOGGER = Logger.getLogger(PayloadMapsSandboxSaTestSuite.class);
	
	// One-element key set that a reported map matches only when CENTER is its sole key.
	private static final EnumSet<XmlRdtJposType> CENTERED_CONFIG = EnumSet.of(CENTER);
	
	// Holds every XmlRdtJposType constant except CENTER, so it contains both FWD and AFT. A
	// reported key set matches it only when the keys are exactly all the non-CENTER constants, so
	// the tests that expect {FWD, AFT} to match rely on the enum having no further constants.
	private static final EnumSet<XmlRdtJposType> TWIN_CONFIG = EnumSet.complementOf(CENTERED_CONFIG);
	
	// The two configs are disjoint and both non-empty, so any reported key set can equal at most
	// one of them, and the filters in the tests yield either zero or one config. EnumSet equality
	// and hashing go by content, so the lookups match on members and not on identity.
	private static final Set<EnumSet<XmlRdtJposType>> PAYLOAD_CONFIGS = newHashSet(CENTERED_CONFIG, TWIN_CONFIG);
	
	@Test
	public void testNoneReported() {
	
		// An empty reported map has an empty key set, which equals neither config because both are
		// non-empty.
		final Map<XmlRdtJposType, Integer> reported = Collections.emptyMap();
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(CENTER, 1);
		
		// Reported is the left argument and planned the right, so entriesOnlyOnLeft holds keys
		// that were reported but not planned, entriesOnlyOnRight holds planned keys that were not
		// reported, entriesInCommon holds keys present on both sides with equal values, and
		// entriesDiffering holds keys present on both sides with unequal values.
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// The maps should differ..
		assertFalse(reportedVsPlannedDiff.areEqual());
		
		// Common definitions and differing values should not be there..
		assertTrue(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		// No key appears on both sides, so neither the common bucket nor the differing bucket can
		// hold anything; the single planned entry CENTER=1 lands only on the right.
		assertTrue(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		// Extra reported entries should not be there..
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		// Nothing reported, so no payload configuration should match..
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				// Set equality compares contents, so an EnumMap key set equals an EnumSet holding
				// the same constants. The filter is a live view over PAYLOAD_CONFIGS, so the
				// predicate runs when isEmpty is evaluated.
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		assertTrue(validConfigs.isEmpty());
	}

	@Test
	public void testMapValueDifferences() {
	
		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		// The same two keys are planned with their values swapped, so both keys fall into
		// entriesDiffering while the value sets stay equal.
		reported.put(FWD, 2);
		reported.put(AFT, 1);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// The value sets are compared without their keys: {1, 2} on each side, so the swapped
		// assignment still counts as the same values.
		final Set<Integer> expectedValues = newHashSet(planned.values());
		final Set<Integer> actualValues = newHashSet(reported.values());
		
		assertTrue(expectedValues.equals(actualValues));
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// The reported keys {FWD, AFT} must equal TWIN_CONFIG for this to hold.
		assertFalse(validConfigs.isEmpty());
	}

	@Test
	public void testMapValueDifferencesSingle() {
	
		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		// The keys differ (CENTER against FWD) but both maps carry only the value 1, so the value
		// sets {1} and {1} are equal.
		reported.put(CENTER, 1);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		final Set<Integer> expectedValues = newHashSet(planned.values());
		final Set<Integer> actualValues = newHashSet(reported.values());
		
		assertTrue(expectedValues.equals(actualValues));
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// The reported key set {CENTER} equals CENTERED_CONFIG.
		assertFalse(validConfigs.isEmpty());
	}

	@Test
	public void testMapPartialPlannedDifferences() {
	
		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		// FWD=1 matches the plan exactly, so it is the one common entry, and the planned AFT=2 has
		// no reported counterpart.
		reported.put(FWD, 1);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		// There should be a difference..
		assertFalse(reportedVsPlannedDiff.areEqual());
		
		// Common entries should be present..
		assertFalse(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		// There shouldn't be unplanned reported entries..
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		// There should be missing reported entries..
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// {FWD} equals neither config: it lacks CENTER, and TWIN_CONFIG also contains AFT.
		assertTrue(validConfigs.isEmpty());
		
		// There shouldn't be value differences..
		assertTrue(reportedVsPlannedDiff.entriesDiffering().isEmpty());
	}

	@Test
	public void testMapUnliftedPlannedToDetwinDifferences() {
	
		// HashBiMap requires values to be unique as well as keys, so putting a second key with an
		// already used value would throw instead of adding it. The values in these tests are kept
		// distinct.
		final BiMap<XmlRdtJposType, Integer> reported = HashBiMap.create();
		
		reported.put(CENTER, 1);
		
		final BiMap<XmlRdtJposType, Integer> planned = HashBiMap.create();
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		// No key is shared: CENTER=1 is only on the left, while FWD=1 and AFT=2 are only on the
		// right, so the common and differing buckets stay empty even though the value 1 appears on
		// both sides.
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// Common entries should be left out..
		assertTrue(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		// Unplanned differences should exist..
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		// There should be missing reported entries..
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// {CENTER} matches CENTERED_CONFIG.
		assertFalse(validConfigs.isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesDiffering().isEmpty());
	}

	@Test
	public void testMapRepositionDifferences() {
		
		final BiMap<XmlRdtJposType, Integer> reported = HashBiMap.create();
		
		// Both sides hold only CENTER, with 3 reported against 1 planned, so the single key lands
		// in entriesDiffering and every other bucket is empty.
		reported.put(CENTER, 3);
		
		final BiMap<XmlRdtJposType, Integer> planned = HashBiMap.create();
		
		planned.put(CENTER, 1);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		assertFalse(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		assertFalse(validConfigs.isEmpty());
		
		// The planned values {1} do not include the reported 3, which is what makes this assertion
		// hold.
		assertFalse(planned.values().containsAll(reported.values()));
	}

	@Test
	public void testMapUnexpectedDetachment() {
	
		// Uses the same maps and the same difference and config checks as
		// testMapRepositionDifferences, minus its final value-containment check.
		final BiMap<XmlRdtJposType, Integer> reported = HashBiMap.create();
		
		reported.put(CENTER, 3);
		
		final BiMap<XmlRdtJposType, Integer> planned = HashBiMap.create();
		
		planned.put(CENTER, 1);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		assertFalse(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		assertFalse(validConfigs.isEmpty());
	}

	@Test
	public void testMapUnexpectedDetachmentWithoutPositions() {
	
		final BiMap<XmlRdtJposType, Integer> reported = HashBiMap.create();
		
		reported.put(CENTER, 1);
		
		final BiMap<XmlRdtJposType, Integer> planned = HashBiMap.create();
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// True when the two value sets overlap but the reported values do not cover all the
		// planned ones. Here {1} meets {1, 2} at 1, and {1} lacks 2, so the flag is true.
		final boolean twinDisconnected = !Sets.intersection(newHashSet(reported.values()), newHashSet(planned.values())).isEmpty() && !reported.values().containsAll(planned.values());

		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// Conditions for this test..
		assertTrue(twinDisconnected && !validConfigs.isEmpty());
	}

	@Test
	public void testMapPartialLiftWithoutPositions() {
	
		final BiMap<XmlRdtJposType, Integer> reported = HashBiMap.create();
		
		reported.put(FWD, 1);
		
		final BiMap<XmlRdtJposType, Integer> planned = HashBiMap.create();
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// Here the reported values are {1} against the planned {1, 2}: they share 1 but miss 2, so
		// the flag is true, just as in the test above, even though the keys differ.
		final boolean twinDisconnected = !Sets.intersection(newHashSet(reported.values()), newHashSet(planned.values())).isEmpty() && !reported.values().containsAll(planned.values());

		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// Conditions for this test..
		assertTrue(twinDisconnected && validConfigs.isEmpty());
	}

	@Test
	public void testMapValueUnliftedPlannedTwinAndLiftedUnplannedSingleDifferences() {

		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		// AFT is on both sides with values 4 and 2, so it lands in entriesDiffering; the planned
		// FWD=1 is only on the right, and nothing is only on the left.
		reported.put(AFT, 4);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		assertFalse(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// {AFT} alone equals neither config, because TWIN_CONFIG also needs FWD.
		assertTrue(validConfigs.isEmpty());
		
		final Collection<Integer> unplannedValues = Collections2.filter(reported.values(), new Predicate<Integer>() {
			@Override
			public boolean apply(@NotNull final Integer inValue) {
				// The filter keeps the reported values that also occur among the planned values.
				// Only 4 is reported, and it is not in {1, 2}, so the filtered view is empty.
				return planned.values().contains(inValue);
			}
		});
		
		// Reported values shouldn't be planned..
		assertTrue(unplannedValues.isEmpty());
	}

	@Test
	public void testInvalidPayloadConfig() {

		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		reported.put(FWD, 1);
		// FWD=1 agrees with the plan, CENTER=2 is only reported and AFT=2 is only planned. This
		// fills every bucket except entriesDiffering, since the one shared key has equal values.
		reported.put(CENTER, 2);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		assertTrue(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// {FWD, CENTER} cannot equal TWIN_CONFIG, which excludes CENTER, or CENTERED_CONFIG, which
		// lacks FWD.
		assertTrue(validConfigs.isEmpty());
		
		final Collection<Integer> unplannedValues = Collections2.filter(reported.values(), new Predicate<Integer>() {
			@Override
			public boolean apply(@NotNull final Integer inInteger) {
				// This keeps the reported values that are also planned. Both 1 and 2 occur in the
				// planned values {1, 2}, so the view holds two elements and is not empty.
				return planned.values().contains(inInteger);
			}
		});
		
		// Some reported values should be planned..
		assertFalse(unplannedValues.isEmpty());
	}

	@Test
	public void testMapValueMixedPlannedAndUnplannedDifferences() {

		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		reported.put(FWD, 1);
		// FWD=1 agrees with the plan while AFT differs (3 reported against 2 planned). Every key
		// exists on both sides, so only the common and differing buckets fill.
		reported.put(AFT, 3);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		assertFalse(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		assertFalse(validConfigs.isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		final Collection<Integer> unplannedValues = Collections2.filter(reported.values(), new Predicate<Integer>() {
			@Override
			public boolean apply(@NotNull final Integer inInteger) {
				// Unlike the similar filters above, this predicate keeps the reported values
				// absent from the plan. 3 is not in {1, 2}, so the view holds 3.
				return planned.values().contains(inInteger) == false;
			}
		});
		
		//
		// Unplanned reported values should exist..
		//
		
		assertFalse(unplannedValues.isEmpty());
	}

	@Test
	public void testMapValueUnplannedDifferences() {

		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		// FWD appears on both sides (2 reported against 1 planned) and lands in entriesDiffering,
		// while AFT=1 is only on the left. Nothing is common, because the one shared key has
		// different values.
		reported.put(FWD, 2);
		reported.put(AFT, 1);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		assertFalse(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// {FWD, AFT} must equal TWIN_CONFIG, which is the same key-set condition as in
		// testMapValueDifferences.
		assertFalse(validConfigs.isEmpty());
	}

	@Test
	public void testMapValueUnliftedPlannedTwinAndLiftedUnplannedTwinDifferences() {
	
		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		reported.put(FWD, 3);
		reported.put(AFT, 4);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// The reported values {3, 4} and the planned values {1, 2} share nothing, so the
		// intersection is empty.
		final Set<Integer> commonValues = Sets.intersection(newHashSet(planned.values()), newHashSet(reported.values()));
		
		//
		// Plans should be missing - it means that newly lifted values should be unplanned..
		//
		
		assertTrue(commonValues.isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// The keys still match TWIN_CONFIG even though every value is new, because the config
		// check looks only at the reported keys.
		assertFalse(validConfigs.isEmpty());
	}

	@Test
	public void testMapValueUnliftedPlannedTwinAndLiftedUnplannedCenteredSingleDifference() {
	
		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		reported.put(CENTER, 3);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		planned.put(AFT, 2);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// {1, 2} and {3} do not meet, so the intersection is empty.
		final Set<Integer> commonValues = Sets.intersection(newHashSet(planned.values()), newHashSet(reported.values()));
		
		//
		// Plans should be missing - it means that newly lifted values should be unplanned..
		//
		
		assertTrue(commonValues.isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// {CENTER} matches CENTERED_CONFIG.
		assertFalse(validConfigs.isEmpty());
	}

	@Test
	public void testMapExtraUnplannedDifferences() {
	
		final Map<XmlRdtJposType, Integer> reported = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		// FWD=1 agrees with the plan and becomes the common entry; AFT=2 has no planned
		// counterpart, so it lands only on the left.
		reported.put(FWD, 1);
		reported.put(AFT, 2);
		
		final Map<XmlRdtJposType, Integer> planned = new EnumMap<XmlRdtJposType, Integer>(XmlRdtJposType.class);
		
		planned.put(FWD, 1);
		
		final MapDifference<XmlRdtJposType, Integer> reportedVsPlannedDiff = Maps.difference(reported, planned);
		
		LOGGER.info(reportedVsPlannedDiff);
		
		// Common entries should be present..
		assertFalse(reportedVsPlannedDiff.entriesInCommon().isEmpty());
		
		// Unplanned differences should exist..
		assertFalse(reportedVsPlannedDiff.entriesOnlyOnLeft().isEmpty());
		
		// There shouldn't be missing reported entries..
		assertTrue(reportedVsPlannedDiff.entriesOnlyOnRight().isEmpty());
		
		// The one shared key, FWD, has equal values on both sides, so nothing differs.
		assertTrue(reportedVsPlannedDiff.entriesDiffering().isEmpty());
		
		final Set<EnumSet<XmlRdtJposType>> validConfigs = Sets.filter(PAYLOAD_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull final EnumSet<XmlRdtJposType> inPayloadConfig) {
				return reported.keySet().equals(inPayloadConfig);
			}
		});
		
		// The reported keys {FWD, AFT} match TWIN_CONFIG even though AFT was not planned.
		assertFalse(validConfigs.isEmpty());
	}
}
