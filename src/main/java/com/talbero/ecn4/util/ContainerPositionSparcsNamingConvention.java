/*
 * Provides one shared naming convention for ContainerPosition that maps seven keys (DBSQ, TYPE,
 * ID, SLOT, ORIE, PDSLC, CSLOT) to getters on the position. Every mapping is read-only: getValue
 * returns the getter's result as an Object, possibly null, and setValue throws
 * UnsupportedOperationException naming the key. All mappings are registered once, in the private
 * constructor, when the static INSTANCE field is initialised.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.ContainerPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerPositionSparcsNamingConvention extends AbstractSparcsNamingConvention<ContainerPosition> {

	/**
	 * This is created eagerly during class initialisation, so getInstance never returns null and
	 * every caller shares the same set of mappings.
	 */
	private static final ContainerPositionSparcsNamingConvention INSTANCE = new ContainerPositionSparcsNamingConvention();

	public static ContainerPositionSparcsNamingConvention getInstance() {
		return INSTANCE;
	}

	private ContainerPositionSparcsNamingConvention() {
		super ("ContainerPosition");
		// The version mapping uses a shorter error text, while the other six mappings name both
		// the attribute and ContainerPosition in their messages.
		addMapping ("DBSQ", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getObjectVersion();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException ("setValue not supported for DBSQ");
			}
		});

		addMapping ("TYPE", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getLocType();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException ("setValue not supported for attribute TYPE of ContainerPosition");
			}
		});

		addMapping ("ID", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getLocId();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException ("setValue not supported for attribute ID of ContainerPosition");
			}
		});

		addMapping ("SLOT", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getLocSlot();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException ("setValue not supported for attribute SLOT of ContainerPosition");
			}
		});

		addMapping ("ORIE", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getLocOrientation();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException ("setValue not supported for attribute ORIE of ContainerPosition");
			}
		});

		// PDSLC passes the getLocPdsCoordinates result through unchanged as an Object, without
		// converting it to text.
		addMapping ("PDSLC", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getLocPdsCoordinates();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException ("setValue not supported for attribute PDSLC of ContainerPosition");
			}
		});

		// CSLOT is a separate key from SLOT: SLOT reads getLocSlot, while CSLOT reads
		// getLocSlotOnCarriage.
		addMapping ("CSLOT", new IConverter<ContainerPosition>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerPosition inDomainObject) {
				return inDomainObject.getLocSlotOnCarriage();
			}

			@Override
			public void setValue (@NotNull ContainerPosition inDomainObject, @Nullable String inValue) {
				// As with every mapping here, writing is refused, so this convention can read a
				// position's attributes but never fill them in.
				throw new UnsupportedOperationException ("setValue not supported for attribute CSLOT of ContainerPosition");
			}
		});
	}
}
