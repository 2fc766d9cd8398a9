/*
 * Models one piece of yard equipment (a container, chassis, cassette or bombcart) on top of state
 * inherited from AbstractContainer. Every location getter reads from the one ContainerPosition
 * returned by getContainerPosition. Heights are resolved in millimetres, with fallbacks through
 * the equipment type to a nominal default. Numeric codes from the superclass are turned into
 * enums, and any conversion failure is logged and returned as null. The only instance field added
 * here is the CHE reference set by setIsInventoriedByChe, which replicate copies one depth level
 * down; the class is marked not thread safe.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IContainer;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;

import java.util.Date;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe
public class Container extends AbstractContainer implements IContainer, IPositionable {
    protected Container() {
        super();
    }


    @Override
    @NotNull
    public ContainerPosition getContainerPosition() {
        return super.getContainerPosition();
    }


    /**
     * Alias of getContainerPosition; every getLoc* method and getPosOnCarriage goes through here,
     * so a subclass overriding getContainerPosition changes all of them together.
     */
    @NotNull
    public ContainerPosition getPosition() {
        return getContainerPosition();
    }


    @Override
    @Deprecated
    public String getChassis() {
        //noinspection deprecation
        return super.getChassis();
    }
        
        
    @Override
    @Nullable
    public Character getLocType() {
        ContainerPosition position = getPosition();
        return position.getLocType();
    }


    @Override
    @Nullable
    public String getLocId() {
        ContainerPosition position = getPosition();
        return position.getLocId();
    }


    @Override
    @Nullable
    public String getLocSlot() {
        ContainerPosition position = getPosition();
        return position.getLocSlot();
    }


    /**
     * The context is ignored; the result is the same as getLocSlot().
     */
    @Override
    public String getLocSlot(@NotNull final IEcn4Context inContext) {
        return getLocSlot();
    }


    @Nullable
    public Long getPosOnCarriage() {
        ContainerPosition position = getPosition();
        return position.getLocSlotOnCarriage();
    }


    @NotNull
    @Override
    public Long getWeight() {
        return super.getWeight();
    }


    /**
     * Calls AbstractContainer's getWeight directly, so it still returns the inherited value if a
     * subclass overrides getWeight.
     */
    @NotNull
    public Long getNativeWeight() {
        return super.getWeight();
    }


    @Override
    @NotNull
    public Long getEquipmentHeight() {
        return super.getEquipmentHeight();
    }


    @Nullable
    @Override
    public Long getLocOrientation() {
        ContainerPosition position = getPosition();
        return position.getLocOrientation();
    }


    @Nullable
    @Override
    public LocOrientation getLocOrientationEnum() {
        // A null orientation makes intValue throw a NullPointerException; that and any exception
        // from fromSerialValue are caught below, logged, and turned into null.
        final Long locOrientation = getLocOrientation();
        try {
            final LocOrientation locOrientationEnum = LocOrientation.fromSerialValue(locOrientation.intValue());
            return locOrientationEnum;
        } catch (Exception e) {
            LOGGER.error(String.format("Cannot convert LocOrientation integer >%s< to LocOrientation enumeration" +
                    " constant", locOrientation), e);
            return null;
        }
    }


    @Override
    public int getPhysicalHeight(@NotNull final IDataProvider inDataProvider) {
        // Both terms are in millimetres, e.g. a resolved box height of 2591 plus a top
        // overdimension of 150 gives 2741.
        final int boxHeight = getBoxHeight(inDataProvider);
        // The overdimension is unboxed without a null check, so getOverdimensionTop must return a
        // value here.
        final int overdimensionTop = getOverdimensionTop().intValue();
        // overdimension is provided as positive integer in millimeters
        final int physicalHeight = boxHeight + overdimensionTop;
        return physicalHeight;
    }


	/**
	 * Compares the resolved box height, in millimetres, against HIGH_CUBE_MINIMUM_HEIGHT, which is
	 * in centimetres and is converted to millimetres for the comparison.
	 */
	public boolean isHighCube(@NotNull final IDataProvider inDataProvider) {
	    // With HIGH_CUBE_MINIMUM_HEIGHT 264 the threshold is 2640 mm: a box height of 2896 gives
	    // true, 2591 gives false, and exactly 2640 gives false because the comparison is strict.
	    return getBoxHeight(inDataProvider) > HIGH_CUBE_MINIMUM_HEIGHT * 10;
    }


    /**
     * Resolves the height in millimetres in this order: the container's own equipment height if
     * positive, otherwise the equipment type's height string converted by Ecn4MeasurementUtil. A
     * missing type, a missing height string, or a failed conversion each logs a warning and falls
     * back to NominalHeight.OTHER.
     */
    private int getBoxHeight(@NotNull final IDataProvider inDataProvider) {
        final int height = getEquipmentHeight().intValue();
        // Zero or a negative value is treated as unset and sends resolution to the equipment type;
        // a positive value is used as millimetres, like the other branches.
        if (height > 0) {
            return height;
        } else {
            final EquipmentType equipmentType = getEquipmentType(inDataProvider);
            if (equipmentType == null) {
                LOGGER.warn("Container >" + this.getNaturalKey() + "< has no associated equipment type");
                return NominalHeight.OTHER.getHeightInMilliMeters();
            } else {
                final String heightString = equipmentType.getHeight();
                if (heightString == null) {
                    LOGGER.warn("Equipment type  >" + equipmentType.getNaturalKey() + "< has no height specified");
                    return NominalHeight.OTHER.getHeightInMilliMeters();
                } else {
                    try {
                        final int heightInMillis = Ecn4MeasurementUtil.convertContainerHeightToMm(heightString);
                        return heightInMillis;
                    } catch (final Exception e) {
                        LOGGER.warn("Equipment type  >" + equipmentType.getNaturalKey() +
                                "< has illegal height >" + heightString + "< specified", e);
                        return NominalHeight.OTHER.getHeightInMilliMeters();
                    }
                }
            }
        }
    }


    @Override
    public boolean isLiveReefer() {
        // A null live-reefer flag counts as false.
        return Boolean.TRUE.equals(getLiveReefer());
    }


    @NotNull
    @Override
    public String toLogString() {
        // Produces e.g. "Chassis >ABCU1234567< 42{3}", with the key followed by the object version
        // in braces; the type codes are distinct characters, so at most one branch before the
        // default can match.
        final String logString;
        if (isChassis()) {
            logString = String.format("Chassis >%s< %d{%d}", this.getNaturalKey(), this.getKey(), this.getObjectVersion());
        } else if (isCassette()) {
            logString = String.format("Cassette >%s< %d{%d}", this.getNaturalKey(), this.getKey(), this.getObjectVersion());
        } else if (isBombcart()) {
            logString = String.format("Bombcart >%s< %d{%d}", this.getNaturalKey(), this.getKey(), this.getObjectVersion());
        } else {
            logString = String.format("Container >%s< %d{%d}", this.getNaturalKey(), this.getKey(), this.getObjectVersion());
        }
        return logString;
    }


    @Override
    public boolean isChassisLike() {
        // True for any of the three non-container type codes 'K', 'C' or 'S'.
        return isBombcart() || isChassis() || isCassette();
    }


    @Override
    public boolean isChassis() {
        // The equipment type code is unboxed here; any code other than 'C', 'K' or 'S' means an
        // ordinary container.
        return getQEquipmentType().charValue() == 'C';
    }


    @Override
    public boolean isBombcart() {
        return getQEquipmentType().charValue() == 'K';
    }


    @Override
    public boolean isCassette() {
        return getQEquipmentType().charValue() == 'S';
    }


    @NotNull
    public String getDebugQEquipmentType() {
        // Human-readable type name for diagnostics, checked in bombcart, chassis, cassette order
        // with a generic fallback.
        if (isBombcart()) {
            return "tracked Bombcart";
        } else if (isChassis()) {
            return "Chassis";
        } else if (isCassette()) {
            return "Cassette";
        } else {
            return "some sort of container";
        }
    }


    @Override
    public String getCondition() {
        return getContainerCondition();
    }


    @Override
    public boolean hasHold() {
        // True if any one of the three hold flags is set.
        final boolean hasHold = getHold1() || getHold2() || getHold3();
        return hasHold;
    }


    /**
     * Dwell time in days. Calculated as 1+days between yardInTime and yardOutTime, or now if there is no
     * yardOutTime.
     *
     * @return dwell time in days, 0 if there is no yardInTime
     */
    @Override
    public long getDwellTimeInDays() {
        // The guard skips building the message when debug is off; getMillisNullSafe is used
        // because either time may be null here.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Calculating dwell time of %s for yardInTime %d and yardOutTime %d...",
                    toLogString(), Ecn4Util.getMillisNullSafe(getYardInTime()),
                    Ecn4Util.getMillisNullSafe(getYardOutTime())));
        }
        final Date yardInTime = getYardInTime();
        if (yardInTime == null) {
            return 0;
        } else {
            final long yardInTimeInMillis = yardInTime.getTime();

            final Date yardOutTime = getYardOutTime();
            final long yardOutTimeInMillis;
            if (yardOutTime == null) {
                // With no yard-out time the count runs up to the current moment, so the dwell
                // grows while the container is still in the yard.
                yardOutTimeInMillis = (new Date()).getTime();
            } else {
                yardOutTimeInMillis = yardOutTime.getTime();
            }

            final long diffInMillis = yardOutTimeInMillis - yardInTimeInMillis;
            // Integer division truncates partial days before adding one: a 47-hour stay gives 1,
            // returned as 2, and a stay of a few hours gives 0, returned as 1.
            final long diffInDays = diffInMillis / 86400000L;
            final long diffInDaysPlusOne = diffInDays + 1;
            return diffInDaysPlusOne;
        }
    }


    @Override
    @NotNull
    public String getRelease() {
        // A stop flag overrides the holds and yields "S" alone.
        if (getStop()) {
            return "S";
        } else {
            // Otherwise holds 1, 2 and 3 append "V", "G" and "R" in that order, e.g. holds 1 and 3
            // give "VR", and no holds give an empty string.
            final StringBuilder releases = new StringBuilder();

            if (getHold1()) {
                releases.append("V");
            }

            if (getHold2()) {
                releases.append("G");
            }

            if (getHold3()) {
                releases.append("R");
            }

            return releases.toString();
        }
    }


    @Nullable
    @Override
    public Che getInventoriedByChe() {
        // Set only through setIsInventoriedByChe and by replicate.
        return _inventoriedByChe;
    }


    @Override
    public boolean hasHazards() {
        // Null or empty hazard entries are skipped; an empty hazard list gives false.
        for (final String hazard : getHazards()) {
            if (StringUtils.isNotEmpty(hazard)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean isReefer() {
        // A whitespace reefer type code means no reefer; any other character counts as a reefer.
        return !Character.isWhitespace(getQReeferType().charValue());
    }


    /**
     * Reefers, hazardous and over-dimensioned containers are treated as special containers.
     *
     * @return if a container has all attribute to be a special container
     */
    @Override
    public boolean isSpecialContainer() {
        return isReefer() || hasHazards() || getOD();
    }


    /**
     * @param inContext Ecn4Context
     * @return Hazards considered allowed for twin dispatch (not restricted) or not.
     */
    public boolean isTwinHazardDispatchAllowed(IEcn4Context inContext) {
        // Reads the ALLOW_TWIN_HAZARD_DISPATCH application setting, calling booleanValue with
        // false.
        boolean allowTwin = inContext.getAppSettings().
                getSetting("com.talbero.ecn4.equipment.ALLOW_TWIN_HAZARD_DISPATCH").booleanValue(false);

        // When the setting is on, twin dispatch is allowed whatever the hazards or overdimension,
        // with a warning logged on each call; otherwise it is allowed only if the container has
        // neither hazards nor the OD flag.
        if ((allowTwin || (!hasHazards() && !getOD()))) {
            if (allowTwin) {
                LOGGER.warn("Hazard check is set to be true");
            }
            return true;
        } else {
            return false;
        }
    }


    // ----------------------------------------------------
    //   Setters
    // ----------------------------------------------------
    public void setIsInventoriedByChe(@Nullable final Che inChe) {
        if (LOGGER.isInfoEnabled()) {
            // Logged before the assignment below so the previous CHE can still be reported; a
            // missing CHE prints as null.
            LOGGER.info(String.format("%s previously inventoried by %s, now inventoried by %s", toLogString(),
                    _inventoriedByChe != null ? _inventoriedByChe.toLogString() : null,
                    inChe != null ? inChe.toLogString() : null));
        }
        _inventoriedByChe = inChe;
    }


    // ----------------------------------------------------
    //   Functions inherited from superclasses
    // ----------------------------------------------------
    @Override
    @NotNull
    public IDomainObject replicate(final int inDepth) {
        // The superclass creates the copy; only positive depths replicate the CHE, with the depth
        // reduced by one so nesting stops at zero, and at depth 0 this method leaves the copy's
        // CHE field as the superclass left it.
        final Container result = (Container)super.replicate(inDepth);
        if (inDepth > 0) {
            result._inventoriedByChe = this._inventoriedByChe != null ?
                    (Che)this._inventoriedByChe.replicate(inDepth - 1) : null;
        }
        return result;
    }


    // ----------------------------------------------------
    //   Fields
    // ----------------------------------------------------
    @Nullable
    private Che                            _inventoriedByChe;

    private static final Logger            LOGGER            = Logger
                                                                     .getLogger(Container.class);
    /**
     * Measured in centimetres; isHighCube multiplies by 10 to compare against millimetre heights.
     */
    public static final int               HIGH_CUBE_MINIMUM_HEIGHT = 264;
    

    @NotNull
    @Override
    public ContainerNaturalKey getNaturalKey() {
        // Builds a new key from the equipment id on every call.
        return ContainerNaturalKey.get(getEquipmentId());
    }


    @Nullable
    public VisitState getVisitStateEnum() {
        // Same conversion pattern as the orientation: a null visit state or a failing
        // fromXpsOrdinal is logged and returns null.
        final Long visitState = super.getVisitState();
        try {
            final VisitState visitStateEnum = VisitState.fromXpsOrdinal(visitState.intValue());
            return visitStateEnum;
        } catch (Exception e) {
            LOGGER.error(String.format("Cannot convert VisitState integer >%s< to VisitState enumeration" +
                            " constant", visitState), e);
            return null;
        }
    }


    @Nullable
    @Override
    public CarrierIncompatibilityReason getCarrierIncompatibilityReasonEnum() {
        // A null reason or a failing fromSerialValue is logged and returns null.
        final Long carrierIncompatibilityReason = super.getCarrierIncompatibilityReason();
        try {
            final CarrierIncompatibilityReason carrierIncompatibilityReasonEnum = CarrierIncompatibilityReason.fromSerialValue(carrierIncompatibilityReason.intValue());
            return carrierIncompatibilityReasonEnum;
        } catch (Exception e) {
            LOGGER.error(String.format("Cannot convert CarrierIncompatibilityReason integer >%s< to CarrierIncompatibilityReason enumeration" +
                            " constant", carrierIncompatibilityReason), e);
            return null;
        }
    }


    @Nullable
    @Override
    public RailConeStatus getRailConeStatusEnum() {
        final Long railConeStatus = super.getRailConeStatus();
        // Only RuntimeException is caught here; that still covers the NullPointerException from a
        // null status.
        try {
            final RailConeStatus railConeStatusEnum = RailConeStatus.fromSerialValue(railConeStatus.intValue());
            return railConeStatusEnum;
        } catch (RuntimeException e) {
            LOGGER.error(String.format("Cannot convert RailConeStatus integer >%s< to RailConeStatus enumeration" +
                    " constant", railConeStatus), e);
            return null;
        }
    }
}
