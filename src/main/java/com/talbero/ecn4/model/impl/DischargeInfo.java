/*
 * Groups discharged units by the ITV key they were placed on or lifted from, and tracks a separate
 * set of old dispatched ITV keys. Each key's units live in one ITVUnitPackage, whose direction is
 * fixed when it is built. append merges another DischargeInfo into this one. Units for keys
 * already present join the existing package without key-duplicates, unknown keys get new packages,
 * and any key that now has a package leaves the old-dispatched set. The public getters derive key
 * sets per direction or return a key's units.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DischargeInfo {


	/**
	 * One ITV key, a flag telling whether units were placed on or lifted from it, and a private
	 * copy of those units.
	 */
	private static class ITVUnitPackage {

		//True if the units were placed on the ITV, false if they were lifted from it
		private final boolean _placed;
		/**
		 * Holds the key for either direction; it is null only when both constructor keys were
		 * null.
		 */
		private final CheNaturalKey _directItvNaturalKey;
		private final List<IUnit> _units;

		/**
		 * The placed-on key wins: if both keys are non-null, the lifted-from key is dropped. The
		 * unit list is copied, so later addUnits calls never change the caller's list.
		 */
		ITVUnitPackage(@Nullable CheNaturalKey inPlacedOnItvNaturalKey, @Nullable CheNaturalKey inLiftedFromItvNaturalKey, @NotNull List<IUnit> inUnits) {

			if (inPlacedOnItvNaturalKey != null) {
				_placed = true;
				_directItvNaturalKey = inPlacedOnItvNaturalKey;
			} else {
				_placed = false;
				_directItvNaturalKey = inLiftedFromItvNaturalKey;
			}

			_units = new ArrayList<IUnit>(inUnits);
		}

		/**
		 * This getter and the next split the single stored key by the flag, so for a keyed package
		 * exactly one of the two returns non-null.
		 */
		@Nullable
		private CheNaturalKey getPlacedOnItvNaturalKey() {
			return _placed ? _directItvNaturalKey : null;
		}

		@Nullable
		private CheNaturalKey getLiftedFromItvNaturalKey() {
			return _placed ? null : _directItvNaturalKey;
		}

		@NotNull
		private CheNaturalKey getDirectItvNaturalKey() {
			return _directItvNaturalKey;
		}

		@NotNull
		private List<IUnit> getUnits() {
			// The view is live, so it reflects units added later through addUnits.
			return Collections.unmodifiableList(_units);
		}

		/**
		 * Skips any incoming unit equal by key to one already held, including units added earlier
		 * in this same loop. For example, existing [u1] with incoming [u1', u2, u2'], primes equal
		 * by key, gives [u1, u2] in order.
		 */
		private void addUnits(List<IUnit> inUnits) {
			for (IUnit inUnit : inUnits) {
				boolean addUnit = true;
				for (IUnit existingUnit : _units) {
					if (inUnit.equalsByKey(existingUnit)) {
						addUnit = false;
						break;
					}
				}
				if (addUnit) {
					_units.add(inUnit);
				}
			}
		}
	}


	/**
	 * Starts as a copy of the constructor set, grows with each appended set, and loses every key
	 * that owns a package.
	 */
	private final Set<CheNaturalKey> _oldDispatchedItvNaturalKeys;

	private final Set<ITVUnitPackage> _itvUnitPackages;


	public DischargeInfo(@Nullable CheNaturalKey inPlacedOnItvNaturalKey, @Nullable CheNaturalKey inLiftedFromItvNaturalKey, @NotNull List<IUnit> inUnits, @NotNull Set<CheNaturalKey> inOldITVNaturalKeys) {

		// A new instance always starts with exactly one package.
		_itvUnitPackages = new HashSet<ITVUnitPackage>(Arrays.asList(new ITVUnitPackage(inPlacedOnItvNaturalKey, inLiftedFromItvNaturalKey, inUnits)));
		_oldDispatchedItvNaturalKeys = new HashSet<CheNaturalKey>(inOldITVNaturalKeys);
	}

	/**
	 * Example: this holds A placed [u1]; incoming holds A placed [u1, u2] and B lifted [u3].
	 * Result: A placed [u1, u2], plus a new B lifted [u3], and neither A nor B stays in the old
	 * set.
	 */
	public void append(@NotNull  DischargeInfo inDischargeInfo) {

		_oldDispatchedItvNaturalKeys.addAll(inDischargeInfo.getOldDispatchedItvNaturalKeys());

		// New packages are created only for incoming keys that matched no existing package.
		Set<CheNaturalKey> existingChes = new HashSet<CheNaturalKey>();
		for (ITVUnitPackage itvUnitPackage : _itvUnitPackages) {
			for (CheNaturalKey cheNaturalKey : inDischargeInfo.getCheNaturalKeys()) {
				// Keys match by value only, not by direction, so a lifted-from A merges into a
				// placed-on A. The null check is needed because getCheNaturalKeys can return a
				// null key.
				if (cheNaturalKey != null && cheNaturalKey.equals(itvUnitPackage.getDirectItvNaturalKey())) {
					existingChes.add(cheNaturalKey);
					itvUnitPackage.addUnits(inDischargeInfo.getUnitsForChe(cheNaturalKey));
				}
			}
		}
		// Unmatched keys keep the direction they had in the incoming info.
		for (CheNaturalKey cheNaturalKey : inDischargeInfo.getPlacedOnItvNaturalKeys()) {
			if (!existingChes.contains(cheNaturalKey)) {
				_itvUnitPackages.add(new ITVUnitPackage(cheNaturalKey, null, inDischargeInfo.getUnitsForChe(cheNaturalKey)));
			}
		}
		for (CheNaturalKey cheNaturalKey : inDischargeInfo.getLiftedFromItvNaturalKeys()) {
			if (!existingChes.contains(cheNaturalKey)) {
				_itvUnitPackages.add(new ITVUnitPackage(null, cheNaturalKey, inDischargeInfo.getUnitsForChe(cheNaturalKey)));
			}
		}

		//ITVs that now have a unit package here are no longer old dispatched ITVs
		for (ITVUnitPackage itvUnitPackage : _itvUnitPackages) {
			// Runs after the new packages are added, so their keys are cleared from the old set
			// too.
			_oldDispatchedItvNaturalKeys.remove(itvUnitPackage.getDirectItvNaturalKey());
		}
	}

	@NotNull
	public Set<CheNaturalKey> getOldDispatchedItvNaturalKeys() {
		return Collections.unmodifiableSet(_oldDispatchedItvNaturalKeys);
	}

	@NotNull
	private Set<CheNaturalKey> getCheNaturalKeys() {
		// Collects keys of both directions, and may contain null.
		Set<CheNaturalKey> retSet = new HashSet<CheNaturalKey>();
		for (ITVUnitPackage itvUnitPackage : _itvUnitPackages) {
			retSet.add(itvUnitPackage.getDirectItvNaturalKey());
		}
		return retSet;
	}

	@NotNull
	private Set<CheNaturalKey> getCheNaturalKeys(boolean inGetPlacedOnNaturalKeys) {
		Set<CheNaturalKey> retSet = new HashSet<CheNaturalKey>();
		for (ITVUnitPackage itvUnitPackage : _itvUnitPackages) {
			CheNaturalKey cheNaturalKey = inGetPlacedOnNaturalKeys ? itvUnitPackage.getPlacedOnItvNaturalKey() : itvUnitPackage.getLiftedFromItvNaturalKey();
			if (cheNaturalKey != null) {
				retSet.add(cheNaturalKey);
			}
		}
		return retSet;
	}

	@NotNull
	public Set<CheNaturalKey> getPlacedOnItvNaturalKeys() {
		return getCheNaturalKeys(true);
	}

	@NotNull
	public Set<CheNaturalKey> getLiftedFromItvNaturalKeys() {
		return getCheNaturalKeys(false);
	}

	public Set<ITVUnitPackage> getItvUnitPackages() {
		return _itvUnitPackages;
	}

	@NotNull
	public List<IUnit> getUnitsForChe(@NotNull CheNaturalKey inCheNaturalKey) {
		// Returns the units of the first package whose key equals the argument, or an immutable
		// empty list. The argument's equals is called, so it must not be null.
		for (ITVUnitPackage itvUnitPackage : _itvUnitPackages) {
			CheNaturalKey cheNaturalKey = itvUnitPackage.getDirectItvNaturalKey();
			if (inCheNaturalKey.equals(cheNaturalKey)) {
				return itvUnitPackage.getUnits();
			}
		}
		return Collections.emptyList();
	}
}
