/*
 * Declares a read-only set of getters for a car record: identity and slot, train and track
 * placement, weights, platform layout, status flags and user strings, with no setters.
 */
package com.talbero.ecn4.model.api;

import java.util.Collection;

public interface IAbstractCar extends IDomainObject
{
    String getCarId();

    String getSlot();

    String getCarType();

    /**
     * Weights are boxed Long, so any of them may be null; unboxing a null into a long throws
     * NullPointerException.
     */
    Long getPlannedWeight();

    Long getGrossWeight();

    Long getTareWeight();

    String getTrack();

    String getInTrain();

    String getOutTrain();

    String getOrigin();

    String getDestination();

    String getDischarge();

    String getTagStatus();

    Long getOrderInBound();

    Long getOrderOutBound();

    String getCarOwner();

    Long getFlatCarType();

    Long getFullLength();

    Long getTiersHigh();

    Long getNumPlatforms();

    Long getNum20sPerPlatform();

    /**
     * Boolean flags are boxed too; Boolean.TRUE.equals tests them without risking an unboxing
     * failure on null.
     */
    Boolean getCarIsHighSided();

    Long getFloorHeight();

    String getCarCurrentPinSettings();

    String getCarFuturePinSettings();

    /**
     * Each element is an untyped Object[] row, and the interface fixes neither the row length nor
     * the element types, so readers must cast each position.
     */
    Collection<Object[]> getPlatformInfo();

    Boolean getMajorField();

    Boolean getConfirmedToHost();

    Boolean getDelivered();

    Boolean getUpperCarLocked();

    Boolean getLowerCarLocked();

    Boolean getIdNeedsResolving();

    Boolean getIsInspected();

    Boolean getIsDamaged();

    Long getValidColumns();

    /**
     * Same untyped Object[] row form as getPlatformInfo.
     */
    Collection<Object[]> getSlotArray();

    /**
     * Created and LastDelivered are Long rather than Date, unlike the time getters in the sibling
     * interfaces.
     */
    Long getCreated();

    Long getLastDelivered();

    Long getTimesDelivered();

    Long getOrderOnTrack();

    Long getWeightLimit();

    Boolean getDirectionFlipped();

    Long getTrackXCoord();

    String getTofcConfig();

    String getInTrainCusName1();

    String getInTrainCusName2();

    String getOutTrainCusName1();

    String getOutTrainCusName2();

    String getTrainNotes();

    Long getLoadPattern();

    String getCarUser1();

    String getCarUser2();

    String getCarUser3();

    Boolean getDisconnectedAtLow();

    Long getSpottingStatus();

    String getPlatTransferPoints();
}
