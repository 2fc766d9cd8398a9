/*
 * Declares read-only getters for the changing state held for a CHE: status codes, event times,
 * travel distances, positions, job step progress, clerk details, automation status strings and
 * charging. Times are java.util.Date and the PDS location is a Point3D, so each may be null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.community.bento.datatypes.Point3D;

import java.util.Date;

public interface IAbstractCheECState extends IDomainObject
{
    Long getCheStatus();

    Long getTalkStatus();

    Long getMessageStatus();

    /**
     * Date is mutable, so treat returned instances as read-only rather than adjusting them in
     * place.
     */
    Date getLastTime();

    Date getTimeCompleteLastJob();

    Date getTimeLogInOut();

    Date getTimeAvailableUnavailable();

    Date getTimeOutOfService();

    Date getTimeLift();

    Date getTimeFinish();

    Date getTimeDispatch();

    Long getJobDistance();

    Long getToJobDistance();

    Long getLadenTravel();

    Long getEmptyTravel();

    String getLastPosition();

    String getLastPut();

    String getPlanPosition();

    Long getCurrentPositionSectionIndex();

    Long getLastPositionSectionIndex();

    /**
     * AssignedChe is a Long key, not an object reference like those in IAbstractChe.
     */
    Long getAssignedChe();

    String getCheQualifiers();

    Long getLastWorkInstructionReference();

    Long getInProgram();

    Long getJobStepState();

    Date getJobStepCompleteTime();

    Date getLastJobstepTransition();

    Long getCurrentlyToggledWiRef();

    Date getAcceptJobDonePressTime();

    Long getClerkPowReference();

    String getClerkVesselCode();

    Long getClerkContainerKey();

    Long getClerkLastLandedChe();

    Long getClerkTeuLanded();

    Long getCheTrailer();

    Boolean getInCommsFail();

    Boolean getChassisFetchReq();

    Boolean getManualDispatch();

    Boolean getHasOverheightGear();

    Boolean getFirstLiftTookPlace();

    String getLoginName();

    String getAutoCheTechnicalStatus();

    String getAutoCheOperationalStatus();

    String getAutoCheWorkStatus();

    String getAttachedChassisId();

    /**
     * Float, the only floating-point value in this interface.
     */
    Float getRelativeQueuePositionForQC();

    Boolean getWaitingForTruckInsert();

    Long getCheLane();

    /**
     * HasTrailer is a Long, not a Boolean, despite its prefix, so it is not interchangeable with
     * the Boolean flags here.
     */
    Long getHasTrailer();

    Long getWorkLoad();

    String getAutoCheBatteryState();

    Long getAutoCheRunningHours();

    String getLiftOperationalStatus();

    Boolean getIsOcrDataBeingAccepted();

    Point3D getCheLocPDSCoordinates();

    String getECStateFlexString1();

    String getECStateFlexString2();

    String getECStateFlexString3();

    String getCheUserVisibleSortString();

    Boolean getIsCharging();
}
