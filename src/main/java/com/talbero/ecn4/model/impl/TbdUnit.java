package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.ITbdUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.LocOrientationBase;
import com.talbero.xpscache.constants.RailConeStatus;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TbdUnit
 * <p/>
 * To be discovered unit. A TbdUnit has a natural key of its Equipment ID.
 */
@NotThreadSafe
public class TbdUnit extends AbstractTbdUnit implements ITbdUnit {

	/**
	 * Only in-memory state; replicate copies it only when depth allows, so a depth-0 copy keeps
	 * the base class's value for it.
	 */
	@Nullable
	private Che _consideredByChe;

	protected TbdUnit() {
	}

	/**
	 * Get the equipment ID
	 *
	 * @return Equipment ID
	 */
	@Override
	@NotNull
	public String getEquipmentId() {
		return getTbduEquipID();
	}

	/**
	 * Get the weight
	 *
	 * @return Weight of the equipment
	 */
	@Override
	public Long getWeight() {
		// Returns null when the minimum safe weight has not been recorded yet.
		if (getTbduMinSafeWeightKg() == null) {
			return null;
		}
		return getTbduMinSafeWeightKg().longValue();
	}

	/**
	 * Get the line operator
	 *
	 * @return Line operator
	 */
	@Override
	@NotNull
	public String getLineOperator() {
		return getTbduLineOperator();
	}

	/**
	 * Get the truck license
	 *
	 * @return Truck license
	 */
	@Override
	public String getTruckLicense() {
		return getTbduTruckLicense();
	}

	/**
	 * Get the condition
	 *
	 * @return Condition of the equipment
	 */
	@Override
	public String getCondition() {
		return getTbduCondition();
	}

	/**
	 * Get the remarks
	 *
	 * @return Remarks
	 */
	@Override
	public String getRemarks() {
		return getTbduRemarks();
	}

	/**
	 * Get the equipment type ID
	 *
	 * @return Equipment type ID
	 */
	@Override

	public String getEquipmentType() {
		return getTbduEquipType();
	}

	/**
	 * Not supported; use getLocSlot(IEcn4Context) instead.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public String getTbduYardPosition() {
		// Blocks the raw column read so callers go through getLocSlot, which supplies the
		// yard-code fallback a blank position needs.
		throw new UnsupportedOperationException(
				"Use getLocSlot( inContext ) instead of this method.");
	}

	/**
	 * Get the yard position, falling back to the yard code when no position is set.
	 *
	 * @param inContext context providing the yard model
	 * @return yard position, yard code, or an empty string if neither is available
	 */
	@NotNull
	@Override
	public String getLocSlot(@NotNull IEcn4Context inContext) {
		// Reads the stored column directly; calling this class's override would throw.
		String locSlot = super.getTbduYardPosition();
		if (StringUtils.isNotBlank(locSlot)) {
			return locSlot;
		}
		// A blank position means the unit is somewhere in the yard, so the yard code is the best
		// location available.
		IXpsYardModel xpsYardModel = inContext.getStorageIndexManager()
				.getYardModel();
		if (xpsYardModel == null) {
			LOGGER.error(String
					.format("Returning blank location of %s because the yard model cannot be found",
							toErrorString()));
			// Never returns null; an empty string, logged as an error, marks an unknown location.
			return "";
		}
		String yardCode = xpsYardModel.getYardCode();
		if (yardCode == null) {
			LOGGER.error(String
					.format("Returning blank location of %s because the xps yard code is null",
							toErrorString()));
			return "";
		}
		return yardCode;
	}

	@NotNull
	public Character getLocType() {
		// Always a yard location type, matching the yard-code fallback of getLocSlot.
		return AbstractXpsYardBin.LOC_TYPE_YARD;
	}

	/**
	 * Get the ISO Group for the TbdUnit.
	 *
	 * @param inDataProvider provider used to look up the equipment type
	 * @return Non-null string that gives the ISO Group for the TbdUnit.
	 */
	@Override
	@NotNull
	public String getISOGroup(@NotNull IDataProvider inDataProvider) {
		EquipmentType equipmentType = getEquipmentType(inDataProvider);
		// Missing type or missing group both collapse to an empty string, keeping the non-null
		// contract.
		String isoGroup = (equipmentType != null) ? equipmentType.getISOGroup() : null;
		return (isoGroup != null) ? isoGroup : "";
	}

	/**
	 * Get the Che considering this unit
	 *
	 * @return Che
	 */
	@Override
	@Nullable
	public Che getConsideredByChe() {
		return _consideredByChe;
	}

	/**
	 * Set the Che considering this unit; TTs are ignored
	 *
	 * @param inChe Che considering this unit, or null to clear
	 */
	@Override
	public void setIsConsideredByChe(@Nullable Che inChe) {
		// check if its a TT
		if (inChe != null && CheKind.isTT(inChe.getCheKind())) {
			// TTs are never recorded; the current holder stays, so a TT cannot displace or clear
			// another CHE's claim.
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String
						.format("Do not set the isConsideredBy Che to %s because it is a TT - currently is %s",
								inChe.toLogString(),
								_consideredByChe != null ? _consideredByChe.toLogString() : null));
			}
			return;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("%s previously considered by %s, now considered by %s",
					toLogString(),
					_consideredByChe != null ? _consideredByChe.toLogString() : null,
					inChe != null ? inChe.toLogString() : null));
		}
		// Null is allowed and clears the claim; the handler uses that when a CHE releases its
		// units.
		_consideredByChe = inChe;
	}

	/**
	 * create a shallow copy of this TBD Unit (deep copy to a maximum replication depth)
	 *
	 * @param inDepth Maximum replication depth
	 * @return Shallow copy of this TBD Unit
	 */
	@Override
	@NotNull
	public IDomainObject replicate(int inDepth) {
		TbdUnit result = (TbdUnit) super.replicate(inDepth);
		// Depth 0 leaves the CHE reference as the base copy has it; each level down spends one
		// unit of depth, so depth 2 copies this unit and its CHE one level further.
		if (inDepth > 0) {
			result._consideredByChe = _consideredByChe != null ? (Che) _consideredByChe.replicate(inDepth -
					1) : null;
		}
		return result;
	}

	/**
	 * Get the natural key of this tbd unit
	 *
	 * @return natural key of this tbd unit
	 */
	@Override
	@NotNull
	public TbdUnitNaturalKey getNaturalKey() {
		// Keyed only by equipment ID, so two units with the same ID are the same unit for lookup
		// and filtering.
		return TbdUnitNaturalKey.get(getTbduEquipID());
	}

	/**
	 * get carrier incompatibility reason
	 *
	 * @return carrier incompatibility reason
	 */
	@Override
	@Nullable
	public CarrierIncompatibilityReason getCarrierIncompatibilityReasonEnum() {
		Long carrierIncompatibilityReason = super.getTbduCarrierIncompatReason();
		try {
			// A null stored reason unboxes to NullPointerException, and an unknown serial value
			// also lands in the catch; both log and return null.
			CarrierIncompatibilityReason carrierIncompatibilityReasonEnum = CarrierIncompatibilityReason.fromSerialValue(carrierIncompatibilityReason.intValue());
			return carrierIncompatibilityReasonEnum;
		} catch (Exception e) {
			LOGGER.error(
					String.format(
							"Cannot convert CarrierIncompatibilityReason integer >%s< to CarrierIncompatibilityReason enumeration constant",
							carrierIncompatibilityReason), e);
		}
		return null;
	}

	/**
	 * get rail cone status
	 *
	 * @return always null
	 */
	@Override
	@Nullable
	public RailConeStatus getRailConeStatusEnum() {
		return null;
	}

	/**
	 * Get the orientation of the equipment in this location
	 *
	 * @return orientation serial value, always ANY
	 */
	@Nullable
	public Long getLocOrientation() {
		// Orientation is not stored for these units, so ANY is always reported.
		long tempValue = LocOrientationBase.ANY.toSerialValue();
		return tempValue;
	}


	/**
	 * Get the orientation of the equipment in this location
	 *
	 * @return orientation of this equipment, or null if it cannot be converted
	 */
	@Override
	@Nullable
	public LocOrientation getLocOrientationEnum() {
		Long locOrientation = getLocOrientation();

		try {
			// ANY is converted back through the enum's serial value; null is returned only if
			// LocOrientation lacks that value.
			LocOrientation locOrientationEnum = LocOrientation.fromSerialValue(locOrientation.intValue());
			return locOrientationEnum;
		} catch (Exception e) {
			LOGGER.error(
					String.format(
							"Cannot convert LocOrientation integer >%s< to LocOrientation enumeration constant",
							locOrientation), e);
		}
		return null;
	}

	private static final Logger LOGGER = Logger.getLogger(TbdUnit.class);

}
