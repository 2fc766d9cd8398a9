/*
 * Declares read-only getters for a container record, the largest interface here: bundle and visit
 * links, condition and hold flags, weights and reefer temperatures, overdimensions,
 * single-character codes, many user strings, flex dates, seals, truck details and housekeeping
 * data. Every value is a boxed or object type, so null is representable throughout. The current
 * position comes back as a ContainerPosition object, and several getters return collections whose
 * element types differ.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.ContainerPosition;

import java.util.Collection;
import java.util.Date;

public interface IAbstractContainer extends IDomainObject
{
    Long getBundleKey();

    /**
     * Times are java.util.Date; Date is mutable, so treat returned values as read-only.
     */
    Date getUpdateTime();

    Date getLastMoveTime();

    Boolean getPreferCelsiusTemp();

    Boolean getDesiredOnPowerState();

    Boolean getSentReeferRequest();

    Boolean getOD();

    Boolean getTynes();

    Boolean getLiveReefer();

    Boolean getDamage();

    Boolean getHold1();

    Boolean getHold2();

    Boolean getHold3();

    Boolean getChanged();

    Boolean getFolded();

    Boolean getCOU();

    Boolean getUnVerified();

    Boolean getMultHazard();

    Boolean getOnPower();

    Boolean getWasDelivered();

    Boolean getAddSlaveHeights();

    Boolean getTransferableRelease();

    Boolean getValidateReleaseGroup();

    Boolean getWheeledCare();

    Boolean getMustPlanToWheels();

    Boolean getSpecialBox();

    Boolean getAddSlaveWeights();

    Boolean getVerifiedLoadList();

    Boolean getPlugProjection();

    Boolean getStop();

    Long getEquipmentHeight();

    /**
     * Five separate weight getters, each a nullable Long; nothing in this interface marks one of
     * them as the value to prefer.
     */
    Long getWeight();

    Long getWeightAdvised();

    Long getWeightGateMeasured();

    Long getWeightYardMeasured();

    /**
     * Temperatures are Float; getLastReeferTemp has its own matching time in getLastReeferTime.
     */
    Float getReeferTemp();

    Float getUpperReeferTemp();

    Float getLowerReeferTemp();

    /**
     * Overdimensions are five independent Long values, one per side including top.
     */
    Long getOverdimensionTop();

    Long getOverdimensionRight();

    Long getOverdimensionLeft();

    Long getOverdimensionFront();

    Long getOverdimensionBack();

    String getArriveVisit();

    String getDepartVisit();

    /**
     * Q-prefixed getters return a boxed Character, so a missing code is null rather than a blank
     * char, and unboxing it throws.
     */
    Character getQArrive();

    Character getQDepart();

    Character getQCategory();

    Character getQStatus();

    Character getQReeferType();

    Character getQRehandle();

    Character getQHazStowReq();

    Character getQEquipmentType();

    Character getQCheckDigit();

    Character getQFtxQualifier();

    String getEquipmentId();

    String getBookingNumber();

    String getService();

    String getEquipmentType();

    String getLoadPort();

    String getDischargePort();

    String getDestination();

    String getOrigin();

    String getEquipmentFeature();

    String getLineOperator();

    String getGroup();

    String getStow1();

    String getStow2();

    String getStow3();

    String getCommodity();

    String getRemarks();

    /**
     * Hazards are a Collection of String, so several entries can be held; their order depends on
     * the collection an implementation returns.
     */
    Collection<String> getHazards();

    String getUserValidated1();

    String getUserValidated2();

    String getUserValidated3();

    /**
     * Ten numbered and fifteen lettered user strings, A to O, follow; the UserValidated getters
     * are separate, numbered 1 to 3 here and 4 to 5 further down.
     */
    String getUser1();

    String getUser2();

    String getUser3();

    String getUser4();

    String getUser5();

    String getUser6();

    String getUser7();

    String getUser8();

    String getUser9();

    String getUser10();

    String getUserA();

    String getUserB();

    String getUserC();

    String getUserD();

    String getUserE();

    String getUserF();

    String getUserG();

    String getUserH();

    String getUserI();

    String getUserJ();

    String getUserK();

    String getUserL();

    String getUserM();

    String getUserN();

    String getUserO();

    String getHostKey();

    String getChassis();

    String getTransId();

    /**
     * Eight flex dates, numbered 1 to 8.
     */
    Date getUfvFlexDate1();

    Date getUfvFlexDate2();

    Date getUfvFlexDate3();

    Date getUfvFlexDate4();

    Date getUfvFlexDate5();

    Date getUfvFlexDate6();

    Date getUfvFlexDate7();

    Date getUfvFlexDate8();

    Date getRnDTime();

    Date getYardInTime();

    Date getYardOutTime();

    Date getAppointmentTime();

    Date getUserTime();

    Date getLastReeferTime();

    Float getLastReeferTemp();

    Date getInventoryTime();

    String getBundledOn();

    Long getTareWeight();

    Long getPayload();

    String getEquipRequestId();

    /**
     * Returns the concrete ContainerPosition from the impl package rather than an api interface.
     */
    ContainerPosition getContainerPosition();

    String getNote();

    /**
     * Bundle slaves are untyped Object[] rows, unlike getHazards and getFlexStringsCntr, which
     * hold Strings.
     */
    Collection<Object[]> getBundleSlaves();

    String getDamageCode();

    Long getVisitState();

    Long getTransitState();

    String getFireCode();

    Long getDrayStatus();

    /**
     * Four seal strings, one getter each.
     */
    String getSeal1();

    String getSeal2();

    String getSeal3();

    String getSeal4();

    String getPositionOnTruck();

    String getTruckLicense();

    String getTruckCompany();

    String getTruckDriver();

    String getCustomsAgent();

    String getShipper();

    String getConsignee();

    String getExchangeLane();

    String getContainerGrade();

    String getImportDelivGroup();

    String getECn();

    String getReeferComment();

    String getDeliveryTask();

    String getOpdPort1();

    String getBillOfLading();

    String getBoxStrength();

    String getLowBillOfLading();

    String getBookingRelease();

    String getContainerCondition();

    String getFacilityId();

    /**
     * A Long orientation, the same type as getLocOrientation in the position and movement
     * interfaces.
     */
    Long getLocOrientation();

    Collection<String> getFlexStringsCntr();

    String getUserValidated4();

    String getUserValidated5();

    String getMnRStatus();

    Boolean getDirectHandling();

    String getChassisType();

    String getChassisLineOp();

    String getN4StowFactor();

    Boolean getRailRASPriorityContainer();

    Long getReservedForCheId();

    /**
     * Housekeeping data comes as current and future slot and score pairs, plus one timestamp
     * getter.
     */
    String getHousekeepingCurrentSlot();

    String getHousekeepingFutureSlot();

    Long getHousekeepingCurrentScore();

    Long getHousekeepingFutureScore();

    Date getHousekeepingTimeStamp();

    String getN4StackingFactor();

    String getN4SectionFactor();

    Long getTankRailType();

    String getN4OptimalRailTZSlot();

    Date getEmptySelectionTime();

    String getOpdPort2();

    String getOpdPort3();

    Long getCarrierIncompatibilityReason();

    String getProjDischPort();

    String getArchCommodity();

    Long getRailConeStatus();

    Long getUnitCombo();

    Long getEqUnitRole();

    String getN4SegregationFactor();
}
