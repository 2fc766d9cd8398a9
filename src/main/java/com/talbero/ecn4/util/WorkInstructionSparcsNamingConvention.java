/*
 * Builds the WorkInstruction convention. Its private constructor registers sixteen keys under the
 * name "WorkInstruction", each bound to a converter whose getValue reads one WorkInstruction
 * property and whose setValue throws UnsupportedOperationException. The result is a read-only
 * table that maps short codes to instruction properties. A single instance is created during class
 * initialisation and reached through getInstance, so every caller sees the same registered
 * mappings.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.WorkInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WorkInstruction naming convention concrete class
 *
 */
public final class WorkInstructionSparcsNamingConvention extends AbstractSparcsNamingConvention<WorkInstruction> {
	private WorkInstructionSparcsNamingConvention() {
		// All sixteen addMapping calls follow this super call, so every key is present by the time
		// the constructor returns and INSTANCE is assigned.
		super("WorkInstruction");

		// DBSQ reads the object version, the same key and getter used by the TransferPoint,
		// WorkAssignment and WorkExecution conventions.
		addMapping("DBSQ", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getObjectVersion();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for DBSQ");
			}
		});

		// QSEQ returns getSequence(), which is kept separate from ASEQ below, backed by
		// getActualSequence().
		addMapping("QSEQ", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getSequence();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				// Each refusal message from here on names both the key and WorkInstruction, so a
				// failed write can be traced to its mapping.
				throw new UnsupportedOperationException("setValue not supported for attribute QSEQ of WorkInstruction");
			}
		});

		// PPOS reads getLocSlot(). The key letters do not follow the getter name, so the pairing
		// has to be read from this block.
		addMapping("PPOS", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getLocSlot();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute PPOS of WorkInstruction");
			}
		});

		// CSLOT is the only five-letter key in this class. It reads the slot on the carriage, not
		// the location slot that PPOS reads.
		addMapping("CSLOT", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getLocSlotOnCarriage();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute CSLOT of WorkInstruction");
			}
		});

		// TRKL returns getGateTruckLicense() unchanged. Like every getter here, it is passed
		// through with no conversion or formatting.
		addMapping("TRKL", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getGateTruckLicense();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute TRKL of WorkInstruction");
			}
		});

		// GTVK returns the gate truck visit gkey, and GTTK, next, returns the gate truck
		// transaction gkey. They come from separate getters and must not be swapped.
		addMapping("GTVK", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getGateTruckVisitGkey();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute GTVK of WorkInstruction");
			}
		});

		addMapping("GTTK", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getGateTruckTransactionGkey();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute GTTK of WorkInstruction");
			}
		});

		// WSWP returns the flag from getIsSwappableDelivery(). A null from the getter passes
		// straight through, as the @Nullable mark allows.
		addMapping("WSWP", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getIsSwappableDelivery();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute WSWP of WorkInstruction");
			}
		});

		// N4PQ returns the flag from getIsN4PickedQueue() as an Object, like the other flag-valued
		// keys.
		addMapping("N4PQ", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getIsN4PickedQueue();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute N4PQ of WorkInstruction");
			}
		});

		// GTSQ reads getGateTranSeq() and is the third gate-related key, after GTVK and GTTK.
		addMapping("GTSQ", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getGateTranSeq();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute GTSQ of WorkInstruction");
			}
		});

		// ASEQ exposes getActualSequence(), which stays distinct from the QSEQ value that
		// getSequence() supplies.
		addMapping("ASEQ", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getActualSequence();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute ASEQ of WorkInstruction");
			}
		});

		// AVTW returns getActualVesselTwin() exactly as the instruction holds it.
		addMapping("AVTW", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getActualVesselTwin();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute AVTW of WorkInstruction");
			}
		});

		// ULDS is bound to getHistoryStartDistance(). As with PPOS, the key does not spell out the
		// getter, so renaming either side means updating this block.
		addMapping("ULDS", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getHistoryStartDistance();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute ULDS of WorkInstruction");
			}
		});

		// NOCH returns getNominatedChe(), and any null from the getter is passed through.
		addMapping("NOCH", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getNominatedChe();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute NOCH of WorkInstruction");
			}
		});

		// CANP and PWTH are the last two keys: CANP reads getCanPair() and PWTH reads
		// getPairWith().
		addMapping("CANP", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getCanPair();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute CANP of WorkInstruction");
			}
		});

		addMapping("PWTH", new IConverter<WorkInstruction>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkInstruction inDomainObject) {
				return inDomainObject.getPairWith();
			}

			@Override
			public void setValue(@NotNull WorkInstruction inDomainObject, @Nullable String inValue) {
				throw new UnsupportedOperationException("setValue not supported for attribute PWTH of WorkInstruction");
			}
		});
	}

	/**
	 * Returns the instance built during class initialisation. No lazy creation or locking is
	 * needed because the JVM runs that initialisation once.
	 */
	public static WorkInstructionSparcsNamingConvention getInstance() {
		return INSTANCE;
	}

	/**
	 * This is the only static field in this class, so the constructor cannot read any of the
	 * class's other static state before it is set.
	 */
	private static final WorkInstructionSparcsNamingConvention INSTANCE = new WorkInstructionSparcsNamingConvention();
}
