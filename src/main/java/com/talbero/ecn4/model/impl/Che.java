package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.memory.impl.WorkAssignmentByCheIndexer;
import com.talbero.ecn4.model.api.IChe;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.constants.CheAcceptsChassisType;
import com.talbero.xpscache.constants.CheLane;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Represents a CHE (Container Handling Equipment)
 */
@NotThreadSafe
public class Che extends AbstractChe implements IChe {
	
	/**
	 * Natural key of the work assignment tied to the current EC event; null until the setter is
	 * called, and the setter accepts null to clear it.
	 */
	private WorkAssignmentNaturalKey _ecEventWANaturalKey = null;

	protected Che() {
	}

	@Override
	@NotNull
	public CheECState getCheECState() {
		return super.getCheECState();
	}

	
	/**
	 * Method that gets the ECState
	 * @return ECState
	 */
	@Override
	@NotNull
	public CheECState getECState() {
		return getCheECState();
	}

	@Override
	@Nullable
	public CheKind getCheKindEnum() {
		// A null kind (NullPointerException on intValue) or an integer with no matching constant
		// both land in the catch, so callers must handle a null result.
		try {
			Long cheKind = getCheKind();
			CheKind cheKindEnum = CheKind.valueOf(cheKind.intValue());
			return cheKindEnum;
		}
		catch (Exception e) {
			LOGGER.error("Cannot convert CheKind integer to CheKind enumeration constant", e);
			return null;
		}
	}

	@Override
	@Nullable
	public CheLane getCheLaneEnum() {
		try {
			// The same handling as the kind: a missing or unknown lane value is logged and turned
			// into null.
			Long cheLane = getCheECState().getCheLane();
			CheLane cheLaneEnum = CheLane.fromSerialValue(cheLane.intValue());
			return cheLaneEnum;
		}
		catch (Exception e) {
			LOGGER.error("Cannot convert CheLane integer to CheLane enumeration constant", e);
			return null;
		}
	}

	@NotNull
	public Float getRelativeQueuePositionForQC() {
		Float relPos = getCheECState().getRelativeQueuePositionForQC();
		return relPos;
	}

	@Override
	@NotNull
	public CheOperatingMode getCheOperatingModeEnum() {
		// Unlike the other enum getters, a bad or missing mode falls back to DEFAULT, so this
		// method never returns null.
		try {
			Long cheOperatingMode = getCheOperatingMode();
			CheOperatingMode cheOperatingModeEnum = CheOperatingMode.valueOf(cheOperatingMode.intValue());
			return cheOperatingModeEnum;
		}
		catch (Exception e) {
			LOGGER.error("Cannot convert CheOperatingMode integer to CheOperatingMode enumeration constant. Returning DEFAULT", e);

		}
		return CheOperatingMode.DEFAULT;
	}

	@Override
	@Nullable
	public CheAcceptsChassisType getCheAcceptsChassisTypeEnum() {
		// Any failure to convert the allowed chassis kinds is logged and yields null.
		try {
			Long allowedChassisKinds = getAllowedChassisKinds();
			CheAcceptsChassisType cheAcceptsChassisType = CheAcceptsChassisType.fromSerialValue(allowedChassisKinds.intValue());
			return cheAcceptsChassisType;
		}
		catch (Exception e) {
			LOGGER.error("Cannot convert CheOperatingMode integer to CheOperatingMode enumeration constant", e);

		}
		return null;
	}

	/**
	 * Query a CHE's current work assignment from the indexer.
	 *
	 * @param inDataProvider Current IDataProvider that will be used for the query
	 * @return WorkAssignment
	 */
	@Override
	@Nullable
	public WorkAssignment getCurrentWorkAssignment(@NotNull IDataProvider inDataProvider) {
		List<WorkAssignment> workAssignments = getCurrentWorkAssignments(inDataProvider);
		// Several unfinalized assignments in the index is treated as an error, not a normal state;
		// the newest one, taken as the highest gkey, is returned. Example: gkeys 12 and 40 give
		// the assignment with gkey 40.
		if (workAssignments.size() > 1) {
			String logStrings = Ecn4Util.concatenateLogStrings(workAssignments);
			LOGGER.error(String.format("More than one (%d) current work assignments found: %s", workAssignments.size(), logStrings));
			//Pick the work assignment with the highest gkey
			WorkAssignment maxWA = Collections.max(workAssignments, Comparator.comparingLong(WorkAssignment::getGKey));
			LOGGER.error(String.format("getCurrentWorkAssignment returning best guess of %d unfinalized WA: %s", workAssignments.size(), maxWA.toLogString()));
			return maxWA;
		}
		// No unfinalized assignment gives null; exactly one is returned as is.
		return workAssignments.isEmpty() ? null : workAssignments.get(0);
	}

	/**
	 * Query CHE's work assignments. These are the current work assignments saved in the indexer.
	 * There could be multiple un-finalized work assignments in the indexer.
	 *
	 * @param inDataProvider Current IDataProvider that will be used for the query
	 * @return the un-finalized work assignments
	 */
	@Override
	@NotNull
	public List<WorkAssignment> getCurrentWorkAssignments(@NotNull IDataProvider inDataProvider) {

		// The provider must be an Ecn4Context with an indexer registered under this exact name;
		// any other provider fails here with a ClassCastException.
		Ecn4Context context = (Ecn4Context) inDataProvider;
		WorkAssignmentByCheIndexer indexer = (WorkAssignmentByCheIndexer) context.getIndexer("WorkAssignmentByCheIndexer");
		List<WorkAssignment> workAssignments = indexer.getDomainObjects(getKey());

		//return only un-finalized work assignments
		return ImmutableList.copyOf(Iterables.filter(workAssignments, new Predicate<WorkAssignment>() {
			@Override
			public boolean apply(WorkAssignment inWorkAssignment) {
				if (inWorkAssignment == null) {
					return false;
				}
				if (inWorkAssignment.isFinalized()) {
					LOGGER.error(String.format("Detected a finalized work assignment in the indexer %s", inWorkAssignment.toErrorString()));
					return false;
				}
				return true;
			}
		}));
	}

	public void setCurrentEcEventWANaturalKey(@Nullable WorkAssignmentNaturalKey inEcEventWANaturalKey) {
		_ecEventWANaturalKey = inEcEventWANaturalKey;
	}

	@Nullable
	public WorkAssignmentNaturalKey getCurrentEcEventWANaturalKey() {
		return _ecEventWANaturalKey;
	}


	//Job step mode is not read from the Che's state; callers have to calculate it
	@Override
	public Boolean getIsInJobStepMode(){
		// Always throws, so callers have to work out job step mode some other way instead of
		// reading the stored flag.
		throw new IllegalStateException("Do not get the JobStepMode from the Che's state, instead calculate it through Che#isInJobStepMode");
	}


	@Override
	@NotNull
	public CheNaturalKey getNaturalKey() {
		// The key depends only on the short name, so two CHEs with the same short name share a
		// natural key.
		return CheNaturalKey.get(getShortName());
	}

	@Override
	public boolean isWantsToQuit() {
		CheStatus cheStatus = getCheECState().getCheStatusEnum();
		// An unavailable CHE counts as wanting to quit, just as one that asked to quit.
		boolean wantsToQuit = CheStatus.WANT_TO_QUIT.equals(cheStatus) || CheStatus.UNAVAILABLE.equals(cheStatus);
		return wantsToQuit;
	}

	@Nullable
	public WeightUnitType getScaleWeightUnitEnum() {
		try {
			Long weightUnit = getScaleWeightUnit();
			WeightUnitType weightUnitEnum = WeightUnitType.valueOf(weightUnit.intValue());
			return weightUnitEnum;
		}
		catch (Exception e) {
			LOGGER.error("Cannot covert WeightUnitType Long to WeightUnitType enumeration constant", e);
			return null;
		}
	}

	/**
	 * @return the maximum height, converted from centimeters to millimeters
	 */
	public Amount<Length> getLiftOverHeight() {
		// Converts centimetres to millimetres, so 450 cm becomes 4500 mm. A null maximum height
		// throws a NullPointerException.
		return Amount.valueOf(getMaximumHeight().longValue(), SI.CENTIMETER).to(SI.MILLIMETER);
	}

	/**
	 * @return true if the CHE kind is one of the over height handlers
	 */
	public boolean isOverHeightChe() {
		// A kind that cannot be converted comes back as null; EnumSet.contains(null) returns
		// false, so such a CHE is not treated as over-height.
		return OVER_HEIGHT_CHE_HANDLERS.contains(getCheKindEnum());
	}
	
	/**
	 * Che kinds that can handle over height containers
	 */
	final static Collection<CheKind> OVER_HEIGHT_CHE_HANDLERS = EnumSet.of(
			CheKind.STRAD,
			CheKind.RTG,
			CheKind.CRANE,
			CheKind.WSVGC,
			CheKind.RMG,
			CheKind.ASC,
			CheKind.REACHSTACKER
			);


	private static final Logger LOGGER = Logger.getLogger(Che.class);
}
