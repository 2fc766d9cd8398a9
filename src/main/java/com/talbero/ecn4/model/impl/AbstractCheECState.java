package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.model.api.IAbstractCheECState;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe
public abstract class AbstractCheECState implements IAbstractCheECState, Cloneable {

    // ------------------------------------------------------------------------
    // Lifecycle

    /**
     * This constructor should be invoked by subclasses only.
     */
    protected AbstractCheECState() {
    }

    // ------------------------------------------------------------------------
    // Method specified by subclass

    /**
     * Computes the entity name; supplied by the subclass.
     *
     * @return non-null String
     */
    @NotNull
    abstract java.lang.String computeEntityName();

    // ------------------------------------------------------------------------
    // Get/set property value methods

    /**
     * public accessor, for key.
     *
     * @return non-null Long
     */
    @Override
    @NotNull
    public Long getKey() {
        return _key;
    }

    /**
     * public accessor, for uKey.
     *
     * @return non-null java.lang.Object
     */
    @Override
    @NotNull
    public java.lang.Object getUKey() {
        return _uKey;
    }

    /**
     * public accessor, for objectVersion.
     *
     * @return non-null Long
     */
    @Override
    @NotNull
    public Long getObjectVersion() {
        return _objectVersion;
    }

    /**
     * public accessor, for cheStatus.
     *
     * @return Long
     */
    @Override
    public Long getCheStatus() {
        return _cheStatus;
    }

    /**
     * public mutator, for cheStatus.
     *
     * @param inCheStatus The new value.
     */
    public void setCheStatus(Long inCheStatus) {
        _cheStatus = inCheStatus;
    }

    /**
     * public accessor, for talkStatus.
     *
     * @return Long
     */
    @Override
    public Long getTalkStatus() {
        return _talkStatus;
    }

    /**
     * public mutator, for talkStatus.
     *
     * @param inTalkStatus The new value.
     */
    public void setTalkStatus(Long inTalkStatus) {
        _talkStatus = inTalkStatus;
    }

    /**
     * public accessor, for messageStatus.
     *
     * @return Long
     */
    @Override
    public Long getMessageStatus() {
        return _messageStatus;
    }

    /**
     * public mutator, for messageStatus.
     *
     * @param inMessageStatus The new value.
     */
    public void setMessageStatus(Long inMessageStatus) {
        _messageStatus = inMessageStatus;
    }

    /**
     * public accessor, for lastTime.
     *
     * @return Date
     */
    @Override
    public Date getLastTime() {
        return Ecn4Util.copyNullSafe(_lastTime);
    }

    /**
     * public mutator, for lastTime.
     *
     * @param inLastTime The new value.
     */
    public void setLastTime(Date inLastTime) {
        _lastTime = Ecn4Util.copyNullSafe(inLastTime);
    }

    /**
     * public accessor, for timeCompleteLastJob.
     *
     * @return Date
     */
    @Override
    public Date getTimeCompleteLastJob() {
        return Ecn4Util.copyNullSafe(_timeCompleteLastJob);
    }

    /**
     * public mutator, for timeCompleteLastJob.
     *
     * @param inTimeCompleteLastJob The new value.
     */
    public void setTimeCompleteLastJob(Date inTimeCompleteLastJob) {
        _timeCompleteLastJob = Ecn4Util.copyNullSafe(inTimeCompleteLastJob);
    }

    /**
     * public accessor, for timeLogInOut.
     *
     * @return Date
     */
    @Override
    public Date getTimeLogInOut() {
        return Ecn4Util.copyNullSafe(_timeLogInOut);
    }

    /**
     * public mutator, for timeLogInOut.
     *
     * @param inTimeLogInOut The new value.
     */
    public void setTimeLogInOut(Date inTimeLogInOut) {
        _timeLogInOut = Ecn4Util.copyNullSafe(inTimeLogInOut);
    }

    /**
     * public accessor, for timeAvailableUnavailable.
     *
     * @return Date
     */
    @Override
    public Date getTimeAvailableUnavailable() {
        return Ecn4Util.copyNullSafe(_timeAvailableUnavailable);
    }

    /**
     * public mutator, for timeAvailableUnavailable.
     *
     * @param inTimeAvailableUnavailable The new value.
     */
    public void setTimeAvailableUnavailable(Date inTimeAvailableUnavailable) {
        _timeAvailableUnavailable = Ecn4Util.copyNullSafe(inTimeAvailableUnavailable);
    }

    /**
     * public accessor, for timeOutOfService.
     *
     * @return Date
     */
    @Override
    public Date getTimeOutOfService() {
        return Ecn4Util.copyNullSafe(_timeOutOfService);
    }

    /**
     * public mutator, for timeOutOfService.
     *
     * @param inTimeOutOfService The new value.
     */
    public void setTimeOutOfService(Date inTimeOutOfService) {
        _timeOutOfService = Ecn4Util.copyNullSafe(inTimeOutOfService);
    }

    /**
     * public accessor, for timeLift.
     *
     * @return Date
     */
    @Override
    public Date getTimeLift() {
        return Ecn4Util.copyNullSafe(_timeLift);
    }

    /**
     * public mutator, for timeLift.
     *
     * @param inTimeLift The new value.
     */
    public void setTimeLift(Date inTimeLift) {
        _timeLift = Ecn4Util.copyNullSafe(inTimeLift);
    }

    /**
     * public accessor, for timeFinish.
     *
     * @return Date
     */
    @Override
    public Date getTimeFinish() {
        return Ecn4Util.copyNullSafe(_timeFinish);
    }

    /**
     * public mutator, for timeFinish.
     *
     * @param inTimeFinish The new value.
     */
    public void setTimeFinish(Date inTimeFinish) {
        _timeFinish = Ecn4Util.copyNullSafe(inTimeFinish);
    }

    /**
     * public accessor, for timeDispatch.
     *
     * @return Date
     */
    @Override
    public Date getTimeDispatch() {
        return Ecn4Util.copyNullSafe(_timeDispatch);
    }

    /**
     * public mutator, for timeDispatch.
     *
     * @param inTimeDispatch The new value.
     */
    public void setTimeDispatch(Date inTimeDispatch) {
        _timeDispatch = Ecn4Util.copyNullSafe(inTimeDispatch);
    }

    /**
     * public accessor, for jobDistance.
     *
     * @return Long
     */
    @Override
    public Long getJobDistance() {
        return _jobDistance;
    }

    /**
     * public mutator, for jobDistance.
     *
     * @param inJobDistance The new value.
     */
    public void setJobDistance(Long inJobDistance) {
        _jobDistance = inJobDistance;
    }

    /**
     * public accessor, for toJobDistance.
     *
     * @return Long
     */
    @Override
    public Long getToJobDistance() {
        return _toJobDistance;
    }

    /**
     * public mutator, for toJobDistance.
     *
     * @param inToJobDistance The new value.
     */
    public void setToJobDistance(Long inToJobDistance) {
        _toJobDistance = inToJobDistance;
    }

    /**
     * public accessor, for ladenTravel.
     *
     * @return Long
     */
    @Override
    public Long getLadenTravel() {
        return _ladenTravel;
    }

    /**
     * public mutator, for ladenTravel.
     *
     * @param inLadenTravel The new value.
     */
    public void setLadenTravel(Long inLadenTravel) {
        _ladenTravel = inLadenTravel;
    }

    /**
     * public accessor, for emptyTravel.
     *
     * @return Long
     */
    @Override
    public Long getEmptyTravel() {
        return _emptyTravel;
    }

    /**
     * public mutator, for emptyTravel.
     *
     * @param inEmptyTravel The new value.
     */
    public void setEmptyTravel(Long inEmptyTravel) {
        _emptyTravel = inEmptyTravel;
    }

    /**
     * public accessor, for lastPosition.
     *
     * @return String
     */
    @Override
    public String getLastPosition() {
        return _lastPosition;
    }

    /**
     * public mutator, for lastPosition.
     *
     * @param inLastPosition The new value.
     */
    public void setLastPosition(String inLastPosition) {
        _lastPosition = inLastPosition;
    }

    /**
     * public accessor, for lastPut.
     *
     * @return String
     */
    @Override
    public String getLastPut() {
        return _lastPut;
    }

    /**
     * public mutator, for lastPut.
     *
     * @param inLastPut The new value.
     */
    public void setLastPut(String inLastPut) {
        _lastPut = inLastPut;
    }

    /**
     * public accessor, for planPosition.
     *
     * @return String
     */
    @Override
    public String getPlanPosition() {
        return _planPosition;
    }

    /**
     * public mutator, for planPosition.
     *
     * @param inPlanPosition The new value.
     */
    public void setPlanPosition(String inPlanPosition) {
        _planPosition = inPlanPosition;
    }

    /**
     * public accessor, for currentPositionSectionIndex.
     *
     * @return Long
     */
    @Override
    public Long getCurrentPositionSectionIndex() {
        return _currentPositionSectionIndex;
    }

    /**
     * public mutator, for currentPositionSectionIndex.
     *
     * @param inCurrentPositionSectionIndex The new value.
     */
    public void setCurrentPositionSectionIndex(Long inCurrentPositionSectionIndex) {
        _currentPositionSectionIndex = inCurrentPositionSectionIndex;
    }

    /**
     * public accessor, for lastPositionSectionIndex.
     *
     * @return Long
     */
    @Override
    public Long getLastPositionSectionIndex() {
        return _lastPositionSectionIndex;
    }

    /**
     * public mutator, for lastPositionSectionIndex.
     *
     * @param inLastPositionSectionIndex The new value.
     */
    public void setLastPositionSectionIndex(Long inLastPositionSectionIndex) {
        _lastPositionSectionIndex = inLastPositionSectionIndex;
    }

    /**
     * public accessor, for assignedChe.
     *
     * @return Long
     */
    @Override
    public Long getAssignedChe() {
        return _assignedChe;
    }

    /**
     * public mutator, for assignedChe.
     *
     * @param inAssignedChe The new value.
     */
    public void setAssignedChe(Long inAssignedChe) {
        _assignedChe = inAssignedChe;
    }

    /**
     * public accessor, for cheQualifiers.
     *
     * @return String
     */
    @Override
    public String getCheQualifiers() {
        return _cheQualifiers;
    }

    /**
     * public mutator, for cheQualifiers.
     *
     * @param inCheQualifiers The new value.
     */
    public void setCheQualifiers(String inCheQualifiers) {
        _cheQualifiers = inCheQualifiers;
    }

    /**
     * public accessor, for lastWorkInstructionReference.
     *
     * @return Long
     */
    @Override
    public Long getLastWorkInstructionReference() {
        return _lastWorkInstructionReference;
    }

    /**
     * public mutator, for lastWorkInstructionReference.
     *
     * @param inLastWorkInstructionReference The new value.
     */
    public void setLastWorkInstructionReference(Long inLastWorkInstructionReference) {
        _lastWorkInstructionReference = inLastWorkInstructionReference;
    }

    /**
     * public accessor, for inProgram.
     *
     * @return Long
     */
    @Override
    public Long getInProgram() {
        return _inProgram;
    }

    /**
     * public mutator, for inProgram.
     *
     * @param inInProgram The new value.
     */
    public void setInProgram(Long inInProgram) {
        _inProgram = inInProgram;
    }

    /**
     * public accessor, for jobStepState.
     *
     * @return Long
     */
    @Override
    public Long getJobStepState() {
        return _jobStepState;
    }

    /**
     * public mutator, for jobStepState.
     *
     * @param inJobStepState The new value.
     */
    public void setJobStepState(Long inJobStepState) {
        _jobStepState = inJobStepState;
    }

    /**
     * public accessor, for jobStepCompleteTime.
     *
     * @return Date
     */
    @Override
    public Date getJobStepCompleteTime() {
        return Ecn4Util.copyNullSafe(_jobStepCompleteTime);
    }

    /**
     * public mutator, for jobStepCompleteTime.
     *
     * @param inJobStepCompleteTime The new value.
     */
    public void setJobStepCompleteTime(Date inJobStepCompleteTime) {
        _jobStepCompleteTime = Ecn4Util.copyNullSafe(inJobStepCompleteTime);
    }

    /**
     * public accessor, for lastJobstepTransition.
     *
     * @return Date
     */
    @Override
    public Date getLastJobstepTransition() {
        return Ecn4Util.copyNullSafe(_lastJobstepTransition);
    }

    /**
     * public mutator, for lastJobstepTransition.
     *
     * @param inLastJobstepTransition The new value.
     */
    public void setLastJobstepTransition(Date inLastJobstepTransition) {
        _lastJobstepTransition = Ecn4Util.copyNullSafe(inLastJobstepTransition);
    }

    /**
     * public accessor, for currentlyToggledWiRef.
     *
     * @return Long
     */
    @Override
    public Long getCurrentlyToggledWiRef() {
        return _currentlyToggledWiRef;
    }

    /**
     * public mutator, for currentlyToggledWiRef.
     *
     * @param inCurrentlyToggledWiRef The new value.
     */
    public void setCurrentlyToggledWiRef(Long inCurrentlyToggledWiRef) {
        _currentlyToggledWiRef = inCurrentlyToggledWiRef;
    }

    /**
     * public accessor, for acceptJobDonePressTime.
     *
     * @return Date
     */
    @Override
    public Date getAcceptJobDonePressTime() {
        return Ecn4Util.copyNullSafe(_acceptJobDonePressTime);
    }

    /**
     * public mutator, for acceptJobDonePressTime.
     *
     * @param inAcceptJobDonePressTime The new value.
     */
    public void setAcceptJobDonePressTime(Date inAcceptJobDonePressTime) {
        _acceptJobDonePressTime = Ecn4Util.copyNullSafe(inAcceptJobDonePressTime);
    }

    /**
     * public accessor, for clerkPowReference.
     *
     * @return Long
     */
    @Override
    public Long getClerkPowReference() {
        return _clerkPowReference;
    }

    /**
     * public mutator, for clerkPowReference.
     *
     * @param inClerkPowReference The new value.
     */
    public void setClerkPowReference(Long inClerkPowReference) {
        _clerkPowReference = inClerkPowReference;
    }

    /**
     * public accessor, for clerkVesselCode.
     *
     * @return String
     */
    @Override
    public String getClerkVesselCode() {
        return _clerkVesselCode;
    }

    /**
     * public mutator, for clerkVesselCode.
     *
     * @param inClerkVesselCode The new value.
     */
    public void setClerkVesselCode(String inClerkVesselCode) {
        _clerkVesselCode = inClerkVesselCode;
    }

    /**
     * public accessor, for clerkContainerKey.
     *
     * @return Long
     */
    @Override
    public Long getClerkContainerKey() {
        return _clerkContainerKey;
    }

    /**
     * public mutator, for clerkContainerKey.
     *
     * @param inClerkContainerKey The new value.
     */
    public void setClerkContainerKey(Long inClerkContainerKey) {
        _clerkContainerKey = inClerkContainerKey;
    }

    /**
     * public accessor, for clerkLastLandedChe.
     *
     * @return Long
     */
    @Override
    public Long getClerkLastLandedChe() {
        return _clerkLastLandedChe;
    }

    /**
     * public mutator, for clerkLastLandedChe.
     *
     * @param inClerkLastLandedChe The new value.
     */
    public void setClerkLastLandedChe(Long inClerkLastLandedChe) {
        _clerkLastLandedChe = inClerkLastLandedChe;
    }

    /**
     * public accessor, for clerkTeuLanded.
     *
     * @return Long
     */
    @Override
    public Long getClerkTeuLanded() {
        return _clerkTeuLanded;
    }

    /**
     * public mutator, for clerkTeuLanded.
     *
     * @param inClerkTeuLanded The new value.
     */
    public void setClerkTeuLanded(Long inClerkTeuLanded) {
        _clerkTeuLanded = inClerkTeuLanded;
    }

    /**
     * public accessor, for cheTrailer.
     *
     * @return Long
     */
    @Override
    public Long getCheTrailer() {
        return _cheTrailer;
    }

    /**
     * public mutator, for cheTrailer.
     *
     * @param inCheTrailer The new value.
     */
    public void setCheTrailer(Long inCheTrailer) {
        _cheTrailer = inCheTrailer;
    }

    /**
     * public accessor, for inCommsFail.
     *
     * @return Boolean
     */
    @Override
    public Boolean getInCommsFail() {
        return _inCommsFail;
    }

    /**
     * public mutator, for inCommsFail.
     *
     * @param inInCommsFail The new value.
     */
    public void setInCommsFail(Boolean inInCommsFail) {
        _inCommsFail = inInCommsFail;
    }

    /**
     * public accessor, for chassisFetchReq.
     *
     * @return Boolean
     */
    @Override
    public Boolean getChassisFetchReq() {
        return _chassisFetchReq;
    }

    /**
     * public mutator, for chassisFetchReq.
     *
     * @param inChassisFetchReq The new value.
     */
    public void setChassisFetchReq(Boolean inChassisFetchReq) {
        _chassisFetchReq = inChassisFetchReq;
    }

    /**
     * public accessor, for manualDispatch.
     *
     * @return Boolean
     */
    @Override
    public Boolean getManualDispatch() {
        return _manualDispatch;
    }

    /**
     * public mutator, for manualDispatch.
     *
     * @param inManualDispatch The new value.
     */
    public void setManualDispatch(Boolean inManualDispatch) {
        _manualDispatch = inManualDispatch;
    }

    /**
     * public accessor, for hasOverheightGear.
     *
     * @return Boolean
     */
    @Override
    public Boolean getHasOverheightGear() {
        return _hasOverheightGear;
    }

    /**
     * public mutator, for hasOverheightGear.
     *
     * @param inHasOverheightGear The new value.
     */
    public void setHasOverheightGear(Boolean inHasOverheightGear) {
        _hasOverheightGear = inHasOverheightGear;
    }

    /**
     * public accessor, for firstLiftTookPlace.
     *
     * @return Boolean
     */
    @Override
    public Boolean getFirstLiftTookPlace() {
        return _firstLiftTookPlace;
    }

    /**
     * public mutator, for firstLiftTookPlace.
     *
     * @param inFirstLiftTookPlace The new value.
     */
    public void setFirstLiftTookPlace(Boolean inFirstLiftTookPlace) {
        _firstLiftTookPlace = inFirstLiftTookPlace;
    }

    /**
     * public accessor, for loginName.
     *
     * @return String
     */
    @Override
    public String getLoginName() {
        return _loginName;
    }

    /**
     * public mutator, for loginName.
     *
     * @param inLoginName The new value.
     */
    public void setLoginName(String inLoginName) {
        _loginName = inLoginName;
    }

    /**
     * public accessor, for autoCheTechnicalStatus.
     *
     * @return String
     */
    @Override
    public String getAutoCheTechnicalStatus() {
        return _autoCheTechnicalStatus;
    }

    /**
     * public mutator, for autoCheTechnicalStatus.
     *
     * @param inAutoCheTechnicalStatus The new value.
     */
    public void setAutoCheTechnicalStatus(String inAutoCheTechnicalStatus) {
        _autoCheTechnicalStatus = inAutoCheTechnicalStatus;
    }

    /**
     * public accessor, for autoCheOperationalStatus.
     *
     * @return String
     */
    @Override
    public String getAutoCheOperationalStatus() {
        return _autoCheOperationalStatus;
    }

    /**
     * public mutator, for autoCheOperationalStatus.
     *
     * @param inAutoCheOperationalStatus The new value.
     */
    public void setAutoCheOperationalStatus(String inAutoCheOperationalStatus) {
        _autoCheOperationalStatus = inAutoCheOperationalStatus;
    }

    /**
     * public accessor, for autoCheWorkStatus.
     *
     * @return String
     */
    @Override
    public String getAutoCheWorkStatus() {
        return _autoCheWorkStatus;
    }

    /**
     * public mutator, for autoCheWorkStatus.
     *
     * @param inAutoCheWorkStatus The new value.
     */
    public void setAutoCheWorkStatus(String inAutoCheWorkStatus) {
        _autoCheWorkStatus = inAutoCheWorkStatus;
    }

    /**
     * public accessor, for attachedChassisId.
     *
     * @return String
     */
    @Override
    public String getAttachedChassisId() {
        return _attachedChassisId;
    }

    /**
     * public mutator, for attachedChassisId.
     *
     * @param inAttachedChassisId The new value.
     */
    public void setAttachedChassisId(String inAttachedChassisId) {
        _attachedChassisId = inAttachedChassisId;
    }

    /**
     * public accessor, for relativeQueuePositionForQC.
     *
     * @return Float
     */
    @Override
    public Float getRelativeQueuePositionForQC() {
        return _relativeQueuePositionForQC;
    }

    /**
     * public mutator, for relativeQueuePositionForQC.
     *
     * @param inRelativeQueuePositionForQC The new value.
     */
    public void setRelativeQueuePositionForQC(Float inRelativeQueuePositionForQC) {
        _relativeQueuePositionForQC = inRelativeQueuePositionForQC;
    }

    /**
     * public accessor, for waitingForTruckInsert.
     *
     * @return Boolean
     */
    @Override
    public Boolean getWaitingForTruckInsert() {
        return _waitingForTruckInsert;
    }

    /**
     * public mutator, for waitingForTruckInsert.
     *
     * @param inWaitingForTruckInsert The new value.
     */
    public void setWaitingForTruckInsert(Boolean inWaitingForTruckInsert) {
        _waitingForTruckInsert = inWaitingForTruckInsert;
    }

    /**
     * public accessor, for cheLane.
     *
     * @return Long
     */
    @Override
    public Long getCheLane() {
        return _cheLane;
    }

    /**
     * public mutator, for cheLane.
     *
     * @param inCheLane The new value.
     */
    public void setCheLane(Long inCheLane) {
        _cheLane = inCheLane;
    }

    /**
     * public accessor, for hasTrailer.
     *
     * @return Long
     */
    @Override
    public Long getHasTrailer() {
        return _hasTrailer;
    }

    /**
     * public mutator, for hasTrailer.
     *
     * @param inHasTrailer The new value.
     */
    public void setHasTrailer(Long inHasTrailer) {
        _hasTrailer = inHasTrailer;
    }

    /**
     * public accessor, for workLoad.
     *
     * @return Long
     */
    @Override
    public Long getWorkLoad() {
        return _workLoad;
    }

    /**
     * public mutator, for workLoad.
     *
     * @param inWorkLoad The new value.
     */
    public void setWorkLoad(Long inWorkLoad) {
        _workLoad = inWorkLoad;
    }

    /**
     * public accessor, for autoCheBatteryState.
     *
     * @return String
     */
    @Override
    public String getAutoCheBatteryState() {
        return _autoCheBatteryState;
    }

    /**
     * public mutator, for autoCheBatteryState.
     *
     * @param inAutoCheBatteryState The new value.
     */
    public void setAutoCheBatteryState(String inAutoCheBatteryState) {
        _autoCheBatteryState = inAutoCheBatteryState;
    }

    /**
     * public accessor, for autoCheRunningHours.
     *
     * @return Long
     */
    @Override
    public Long getAutoCheRunningHours() {
        return _autoCheRunningHours;
    }

    /**
     * public mutator, for autoCheRunningHours.
     *
     * @param inAutoCheRunningHours The new value.
     */
    public void setAutoCheRunningHours(Long inAutoCheRunningHours) {
        _autoCheRunningHours = inAutoCheRunningHours;
    }

    /**
     * public accessor, for liftOperationalStatus.
     *
     * @return String
     */
    @Override
    public String getLiftOperationalStatus() {
        return _liftOperationalStatus;
    }

    /**
     * public mutator, for liftOperationalStatus.
     *
     * @param inLiftOperationalStatus The new value.
     */
    public void setLiftOperationalStatus(String inLiftOperationalStatus) {
        _liftOperationalStatus = inLiftOperationalStatus;
    }

    /**
     * public accessor, for isOcrDataBeingAccepted.
     *
     * @return Boolean
     */
    @Override
    public Boolean getIsOcrDataBeingAccepted() {
        return _isOcrDataBeingAccepted;
    }

    /**
     * public mutator, for isOcrDataBeingAccepted.
     *
     * @param inIsOcrDataBeingAccepted The new value.
     */
    public void setIsOcrDataBeingAccepted(Boolean inIsOcrDataBeingAccepted) {
        _isOcrDataBeingAccepted = inIsOcrDataBeingAccepted;
    }

    /**
     * public accessor, for cheLocPDSCoordinates.
     *
     * @return Point3D
     */
    @Override
    public Point3D getCheLocPDSCoordinates() {
        return _cheLocPDSCoordinates;
    }

    /**
     * public mutator, for cheLocPDSCoordinates.
     *
     * @param inCheLocPDSCoordinates The new value.
     */
    public void setCheLocPDSCoordinates(Point3D inCheLocPDSCoordinates) {
        _cheLocPDSCoordinates = inCheLocPDSCoordinates;
    }

    /**
     * public accessor, for ecStateFlexString1.
     *
     * @return String
     */
    @Override
    public String getECStateFlexString1() {
        return _ecStateFlexString1;
    }

    /**
     * public mutator, for ecStateFlexString1.
     *
     * @param inECStateFlexString1 The new value.
     */
    public void setECStateFlexString1(String inECStateFlexString1) {
        _ecStateFlexString1 = inECStateFlexString1;
    }

    /**
     * public accessor, for ecStateFlexString2.
     *
     * @return String
     */
    @Override
    public String getECStateFlexString2() {
        return _ecStateFlexString2;
    }

    /**
     * public mutator, for ecStateFlexString2.
     *
     * @param inECStateFlexString2 The new value.
     */
    public void setECStateFlexString2(String inECStateFlexString2) {
        _ecStateFlexString2 = inECStateFlexString2;
    }

    /**
     * public accessor, for ecStateFlexString3.
     *
     * @return String
     */
    @Override
    public String getECStateFlexString3() {
        return _ecStateFlexString3;
    }

    /**
     * public mutator, for ecStateFlexString3.
     *
     * @param inECStateFlexString3 The new value.
     */
    public void setECStateFlexString3(String inECStateFlexString3) {
        _ecStateFlexString3 = inECStateFlexString3;
    }

    /**
     * public accessor, for cheUserVisibleSortString.
     *
     * @return String
     */
    @Override
    public String getCheUserVisibleSortString() {
        return _cheUserVisibleSortString;
    }

    /**
     * public mutator, for cheUserVisibleSortString.
     *
     * @param inCheUserVisibleSortString The new value.
     */
    public void setCheUserVisibleSortString(String inCheUserVisibleSortString) {
        _cheUserVisibleSortString = inCheUserVisibleSortString;
    }

    /**
     * public accessor, for isCharging.
     *
     * @return Boolean
     */
    @Override
    public Boolean getIsCharging() {
        return _isCharging;
    }

    /**
     * public mutator, for isCharging.
     *
     * @param inIsCharging The new value.
     */
    public void setIsCharging(Boolean inIsCharging) {
        _isCharging = inIsCharging;
    }

    // ------------------------------------------------------------------------
    // Object overrides

    @Override
    @NotNull
    protected final Object clone() {
        // The Date fields are copied through the public getters, so each clone owns its own Date
        // instances and changing one through a setter or by mutating a returned Date never shows
        // through in the other. Long, String, Boolean and Float values are immutable and can stay
        // shared after the shallow copy. The Point3D in _cheLocPDSCoordinates is shared by
        // reference between original and clone, and the clone gets its own _fields holder.
        AbstractCheECState result;
        try {
            // This class implements Cloneable, so Object.clone does not throw here. The catch
            // block only guards against that contract being broken.
            result = (AbstractCheECState) super.clone();
        }
        catch (CloneNotSupportedException e) {
            String message = "Unable to clone AbstractCheECState instance: " + e.getMessage();
            LOGGER.error(message, e);
            // The failure is rethrown as an Error because clone is declared without a checked
            // exception. A failure at this point means the class setup is broken, and callers are
            // not expected to recover from it.
            throw new Error(message, e);
        }
        // Date fields are mutable, so the clone gets its own copies
        result._lastTime = getLastTime();
        // Each getter returns a fresh copy, or null when the field is null, so a null time stays
        // null in the clone.
        result._timeCompleteLastJob = getTimeCompleteLastJob();
        result._timeLogInOut = getTimeLogInOut();
        result._timeAvailableUnavailable = getTimeAvailableUnavailable();
        result._timeOutOfService = getTimeOutOfService();
        result._timeLift = getTimeLift();
        result._timeFinish = getTimeFinish();
        result._timeDispatch = getTimeDispatch();
        result._jobStepCompleteTime = getJobStepCompleteTime();
        result._lastJobstepTransition = getLastJobstepTransition();
        result._acceptJobDonePressTime = getAcceptJobDonePressTime();
        result._fields = result.new Fields();
        return result;
    }

    // ------------------------------------------------------------------------
    // Replication

    @Override
    @NotNull
    public IDomainObject replicate(int inDepth) {
        // A negative depth returns this same instance unchanged. It is not marked as replicated
        // and is not a copy, so callers must not mutate it on the assumption that it is detached.
        if (inDepth < 0) {
            return this;
        }

        // Any depth of zero or more gives the same one-level clone. This type holds no child
        // domain objects to follow, so the depth value is not used past the sign check.
        AbstractCheECState result = (AbstractCheECState) this.clone();
        // The flag is set only on the copy, never on the source, so isReplicate tells a replica
        // apart from the instance it came from.
        result._replicated = true;
        return result;
    }

    /**
     * This is true only for objects produced by replicate with a non-negative depth. The flag is
     * copied along by clone, so cloning a replica gives another replica.
     */
    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    // --------------------------------------------------------------------------
    // Identity and value access

    /**
     * returns true if other is compatible subkind and equal key.
     */
    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther) {
        // Only the key is compared, not the concrete class or any other field. Two states with the
        // same key count as equal by key even when their field values differ. This throws a
        // NullPointerException when _key is null, which is never assigned in this class.
        return inOther instanceof IAbstractCheECState && _key.equals(inOther.getKey());
    }

    /**
     * Looks up a single field value by its metafield id.
     */
    @Override
    @Nullable
    public Object getValue(@Nullable final MetafieldId inFieldId) {
        // This builds the full map on every call and then does a single lookup, so each call costs
        // one map construction. An unknown or null id returns null, and so does a field whose
        // value is null; the two cases cannot be told apart.
        return getValues().get(inFieldId);
    }

    /**
     * Get the values of this object for its metafields as a Map.
     * No impact on the state of this object.
     *
     * @return Map from MetafieldId to Object value
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> getValues() {
        // The map is rebuilt on each call and wrapped as unmodifiable, so callers cannot change
        // the object's state through it. Date values go in as the live field objects, not as
        // copies, so mutating a Date taken from this map changes this object.
        final Map<MetafieldId, Object> values = new HashMap<>();
        // The identity fields come under the shared XpsObject metafields. _entityName is the
        // stored field, not the constant returned by getEntityName, so the two can differ.
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(CheECStateBizMetafield.CHE_STATUS, _cheStatus);
        values.put(CheECStateBizMetafield.TALK_STATUS, _talkStatus);
        values.put(CheECStateBizMetafield.MESSAGE_STATUS, _messageStatus);
        values.put(CheECStateBizMetafield.LAST_TIME, _lastTime);
        values.put(CheECStateBizMetafield.TIME_COMPLETE_LAST_JOB, _timeCompleteLastJob);
        values.put(CheECStateBizMetafield.TIME_LOG_IN_OUT, _timeLogInOut);
        values.put(CheECStateBizMetafield.TIME_AVAILABLE_UNAVAILABLE, _timeAvailableUnavailable);
        values.put(CheECStateBizMetafield.TIME_OUT_OF_SERVICE, _timeOutOfService);
        values.put(CheECStateBizMetafield.TIME_LIFT, _timeLift);
        values.put(CheECStateBizMetafield.TIME_FINISH, _timeFinish);
        values.put(CheECStateBizMetafield.TIME_DISPATCH, _timeDispatch);
        values.put(CheECStateBizMetafield.JOB_DISTANCE, _jobDistance);
        values.put(CheECStateBizMetafield.TO_JOB_DISTANCE, _toJobDistance);
        values.put(CheECStateBizMetafield.LADEN_TRAVEL, _ladenTravel);
        values.put(CheECStateBizMetafield.EMPTY_TRAVEL, _emptyTravel);
        values.put(CheECStateBizMetafield.LAST_POSITION, _lastPosition);
        values.put(CheECStateBizMetafield.LAST_PUT, _lastPut);
        values.put(CheECStateBizMetafield.PLAN_POSITION, _planPosition);
        values.put(CheECStateBizMetafield.CURRENT_POSITION_SECTION_INDEX, _currentPositionSectionIndex);
        values.put(CheECStateBizMetafield.LAST_POSITION_SECTION_INDEX, _lastPositionSectionIndex);
        values.put(CheECStateBizMetafield.ASSIGNED_CHE, _assignedChe);
        values.put(CheECStateBizMetafield.CHE_QUALIFIERS, _cheQualifiers);
        values.put(CheECStateBizMetafield.LAST_WORK_INSTRUCTION_REFERENCE, _lastWorkInstructionReference);
        values.put(CheECStateBizMetafield.IN_PROGRAM, _inProgram);
        values.put(CheECStateBizMetafield.JOB_STEP_STATE, _jobStepState);
        values.put(CheECStateBizMetafield.JOB_STEP_COMPLETE_TIME, _jobStepCompleteTime);
        values.put(CheECStateBizMetafield.LAST_JOBSTEP_TRANSITION, _lastJobstepTransition);
        values.put(CheECStateBizMetafield.CURRENTLY_TOGGLED_WI_REF, _currentlyToggledWiRef);
        values.put(CheECStateBizMetafield.ACCEPT_JOB_DONE_PRESS_TIME, _acceptJobDonePressTime);
        values.put(CheECStateBizMetafield.CLERK_POW_REFERENCE, _clerkPowReference);
        values.put(CheECStateBizMetafield.CLERK_VESSEL_CODE, _clerkVesselCode);
        values.put(CheECStateBizMetafield.CLERK_CONTAINER_KEY, _clerkContainerKey);
        values.put(CheECStateBizMetafield.CLERK_LAST_LANDED_CHE, _clerkLastLandedChe);
        values.put(CheECStateBizMetafield.CLERK_TEU_LANDED, _clerkTeuLanded);
        values.put(CheECStateBizMetafield.CHE_TRAILER, _cheTrailer);
        values.put(CheECStateBizMetafield.IN_COMMS_FAIL, _inCommsFail);
        values.put(CheECStateBizMetafield.CHASSIS_FETCH_REQ, _chassisFetchReq);
        values.put(CheECStateBizMetafield.MANUAL_DISPATCH, _manualDispatch);
        values.put(CheECStateBizMetafield.HAS_OVERHEIGHT_GEAR, _hasOverheightGear);
        values.put(CheECStateBizMetafield.FIRST_LIFT_TOOK_PLACE, _firstLiftTookPlace);
        values.put(CheECStateBizMetafield.LOGIN_NAME, _loginName);
        values.put(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS, _autoCheTechnicalStatus);
        values.put(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS, _autoCheOperationalStatus);
        values.put(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS, _autoCheWorkStatus);
        values.put(CheECStateBizMetafield.ATTACHED_CHASSIS_ID, _attachedChassisId);
        values.put(CheECStateBizMetafield.RELATIVE_QUEUE_POSITION_FOR_QC, _relativeQueuePositionForQC);
        values.put(CheECStateBizMetafield.WAITING_FOR_TRUCK_INSERT, _waitingForTruckInsert);
        values.put(CheECStateBizMetafield.CHE_LANE, _cheLane);
        values.put(CheECStateBizMetafield.HAS_TRAILER, _hasTrailer);
        values.put(CheECStateBizMetafield.WORK_LOAD, _workLoad);
        values.put(CheECStateBizMetafield.AUTO_CHE_BATTERY_STATE, _autoCheBatteryState);
        values.put(CheECStateBizMetafield.AUTO_CHE_RUNNING_HOURS, _autoCheRunningHours);
        values.put(CheECStateBizMetafield.LIFT_OPERATIONAL_STATUS, _liftOperationalStatus);
        values.put(CheECStateBizMetafield.IS_OCR_DATA_BEING_ACCEPTED, _isOcrDataBeingAccepted);
        values.put(CheECStateBizMetafield.CHE_LOC_PDS_COORDINATES, _cheLocPDSCoordinates);
        values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_1, _ecStateFlexString1);
        values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_2, _ecStateFlexString2);
        values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_3, _ecStateFlexString3);
        values.put(CheECStateBizMetafield.CHE_USER_VISIBLE_SORT_STRING, _cheUserVisibleSortString);
        values.put(CheECStateBizMetafield.IS_CHARGING, _isCharging);
        // HashMap accepts null values, so every metafield is present as a key even when its field
        // is null.
        return Collections.unmodifiableMap(values);
    }

    /**
     * Lists all fields, with String values escaped.
     *
     * @return class name and all field values, including key and version
     * @see Object#toString
     */
    @Override
    public String toString() {
        // Only String fields pass through escapeJava, so newlines, quotes and non-ASCII characters
        // in them show up as Java escapes and a log entry stays on one line. escapeJava returns
        // null for a null input, so unset strings still print as null.
        final ToStringBuilder builder = new ToStringBuilder(this);

        // The order here differs from getValues: key comes first, and uKey is never printed.
        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("cheStatus", _cheStatus);
        builder.append("talkStatus", _talkStatus);
        builder.append("messageStatus", _messageStatus);
        builder.append("lastTime", _lastTime);
        builder.append("timeCompleteLastJob", _timeCompleteLastJob);
        builder.append("timeLogInOut", _timeLogInOut);
        builder.append("timeAvailableUnavailable", _timeAvailableUnavailable);
        builder.append("timeOutOfService", _timeOutOfService);
        builder.append("timeLift", _timeLift);
        builder.append("timeFinish", _timeFinish);
        builder.append("timeDispatch", _timeDispatch);
        builder.append("jobDistance", _jobDistance);
        builder.append("toJobDistance", _toJobDistance);
        builder.append("ladenTravel", _ladenTravel);
        builder.append("emptyTravel", _emptyTravel);
        builder.append("lastPosition", StringEscapeUtils.escapeJava(_lastPosition));
        builder.append("lastPut", StringEscapeUtils.escapeJava(_lastPut));
        builder.append("planPosition", StringEscapeUtils.escapeJava(_planPosition));
        builder.append("currentPositionSectionIndex", _currentPositionSectionIndex);
        builder.append("lastPositionSectionIndex", _lastPositionSectionIndex);
        builder.append("assignedChe", _assignedChe);
        builder.append("cheQualifiers", StringEscapeUtils.escapeJava(_cheQualifiers));
        builder.append("lastWorkInstructionReference", _lastWorkInstructionReference);
        builder.append("inProgram", _inProgram);
        builder.append("jobStepState", _jobStepState);
        builder.append("jobStepCompleteTime", _jobStepCompleteTime);
        builder.append("lastJobstepTransition", _lastJobstepTransition);
        builder.append("currentlyToggledWiRef", _currentlyToggledWiRef);
        builder.append("acceptJobDonePressTime", _acceptJobDonePressTime);
        builder.append("clerkPowReference", _clerkPowReference);
        builder.append("clerkVesselCode", StringEscapeUtils.escapeJava(_clerkVesselCode));
        builder.append("clerkContainerKey", _clerkContainerKey);
        builder.append("clerkLastLandedChe", _clerkLastLandedChe);
        builder.append("clerkTeuLanded", _clerkTeuLanded);
        builder.append("cheTrailer", _cheTrailer);
        builder.append("inCommsFail", _inCommsFail);
        builder.append("chassisFetchReq", _chassisFetchReq);
        builder.append("manualDispatch", _manualDispatch);
        builder.append("hasOverheightGear", _hasOverheightGear);
        builder.append("firstLiftTookPlace", _firstLiftTookPlace);
        builder.append("loginName", StringEscapeUtils.escapeJava(_loginName));
        builder.append("autoCheTechnicalStatus", StringEscapeUtils.escapeJava(_autoCheTechnicalStatus));
        builder.append("autoCheOperationalStatus", StringEscapeUtils.escapeJava(_autoCheOperationalStatus));
        builder.append("autoCheWorkStatus", StringEscapeUtils.escapeJava(_autoCheWorkStatus));
        builder.append("attachedChassisId", StringEscapeUtils.escapeJava(_attachedChassisId));
        builder.append("relativeQueuePositionForQC", _relativeQueuePositionForQC);
        builder.append("waitingForTruckInsert", _waitingForTruckInsert);
        builder.append("cheLane", _cheLane);
        builder.append("hasTrailer", _hasTrailer);
        builder.append("workLoad", _workLoad);
        builder.append("autoCheBatteryState", StringEscapeUtils.escapeJava(_autoCheBatteryState));
        builder.append("autoCheRunningHours", _autoCheRunningHours);
        builder.append("liftOperationalStatus", StringEscapeUtils.escapeJava(_liftOperationalStatus));
        builder.append("isOcrDataBeingAccepted", _isOcrDataBeingAccepted);
        builder.append("cheLocPDSCoordinates", _cheLocPDSCoordinates);
        builder.append("ecStateFlexString1", StringEscapeUtils.escapeJava(_ecStateFlexString1));
        builder.append("ecStateFlexString2", StringEscapeUtils.escapeJava(_ecStateFlexString2));
        builder.append("ecStateFlexString3", StringEscapeUtils.escapeJava(_ecStateFlexString3));
        builder.append("cheUserVisibleSortString", StringEscapeUtils.escapeJava(_cheUserVisibleSortString));
        builder.append("isCharging", _isCharging);
        return builder.toString();
    }

    /**
     * public accessor, for entityName.
     *
     * @return non-null String
     */
    @Override
    @NotNull
    public java.lang.String getEntityName() {
        // This returns a fixed name and ignores both _entityName and computeEntityName.
        return "CheECState";
    }

    // ---------------------------------------------------------------------------------------------
    // Log and error strings

    /**
     * @return a brief human-readable String to use in log messages.
     */
    @NotNull
    @Override
    public String toLogString() {
        // The natural key is placed between > and < so leading or trailing spaces can be seen in
        // logs. The %d conversions accept the Long key and version. A null key or version prints
        // as null, despite the non-null contract on their getters.
        final String logString = String.format("CheECState >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    /**
     * This leaves out the key and version that toLogString adds, so it gives only the natural key
     * in the same >…< form.
     */
    @NotNull
    @Override
    public String toErrorString() {
        final String errString = String.format("CheECState >%s<", getNaturalKey());
        return errString;
    }

    // ---------------------------------------------------------------------------------------------
    // Internal members

    /**
     * Raw field access, without the defensive Date copies of the public accessors.
     */
    public class Fields {
        /**
         * These accessors return the live field references, including the mutable Dates. A caller
         * that mutates a returned Date changes this object directly, unlike with the copying
         * public getters. The methods are package-private, so only code in this package can call
         * them.
         */
        Long   getGKey() { return _gKey; }
        Long   getTableId() { return _tableId; }
        Long   getPKey() { return _pKey; }
        String getEntityName() { return _entityName; }
        Long   getObjectVersion() { return _objectVersion; }
        Long   getCheStatus() { return _cheStatus; }
        Long   getTalkStatus() { return _talkStatus; }
        Long   getMessageStatus() { return _messageStatus; }
        Date   getLastTime() { return _lastTime; }
        Date   getTimeCompleteLastJob() { return _timeCompleteLastJob; }
        Date   getTimeLogInOut() { return _timeLogInOut; }
        Date   getTimeAvailableUnavailable() { return _timeAvailableUnavailable; }
        Date   getTimeOutOfService() { return _timeOutOfService; }
        Date   getTimeLift() { return _timeLift; }
        Date   getTimeFinish() { return _timeFinish; }
        Date   getTimeDispatch() { return _timeDispatch; }
        Long   getJobDistance() { return _jobDistance; }
        Long   getToJobDistance() { return _toJobDistance; }
        Long   getLadenTravel() { return _ladenTravel; }
        Long   getEmptyTravel() { return _emptyTravel; }
        String getLastPosition() { return _lastPosition; }
        String getLastPut() { return _lastPut; }
        String getPlanPosition() { return _planPosition; }
        Long   getCurrentPositionSectionIndex() { return _currentPositionSectionIndex; }
        Long   getLastPositionSectionIndex() { return _lastPositionSectionIndex; }
        Long   getAssignedChe() { return _assignedChe; }
        String getCheQualifiers() { return _cheQualifiers; }
        Long   getLastWorkInstructionReference() { return _lastWorkInstructionReference; }
        Long   getInProgram() { return _inProgram; }
        Long   getJobStepState() { return _jobStepState; }
        Date   getJobStepCompleteTime() { return _jobStepCompleteTime; }
        Date   getLastJobstepTransition() { return _lastJobstepTransition; }
        Long   getCurrentlyToggledWiRef() { return _currentlyToggledWiRef; }
        Date   getAcceptJobDonePressTime() { return _acceptJobDonePressTime; }
        Long   getClerkPowReference() { return _clerkPowReference; }
        String getClerkVesselCode() { return _clerkVesselCode; }
        Long   getClerkContainerKey() { return _clerkContainerKey; }
        Long   getClerkLastLandedChe() { return _clerkLastLandedChe; }
        Long   getClerkTeuLanded() { return _clerkTeuLanded; }
        Long   getCheTrailer() { return _cheTrailer; }
        Boolean getInCommsFail() { return _inCommsFail; }
        Boolean getChassisFetchReq() { return _chassisFetchReq; }
        Boolean getManualDispatch() { return _manualDispatch; }
        Boolean getHasOverheightGear() { return _hasOverheightGear; }
        Boolean getFirstLiftTookPlace() { return _firstLiftTookPlace; }
        String getLoginName() { return _loginName; }
        String getAutoCheTechnicalStatus() { return _autoCheTechnicalStatus; }
        String getAutoCheOperationalStatus() { return _autoCheOperationalStatus; }
        String getAutoCheWorkStatus() { return _autoCheWorkStatus; }
        String getAttachedChassisId() { return _attachedChassisId; }
        Float getRelativeQueuePositionForQC() { return _relativeQueuePositionForQC; }
        Boolean getWaitingForTruckInsert() { return _waitingForTruckInsert; }
        Long getCheLane() { return _cheLane; }
        Long getHasTrailer() { return _hasTrailer; }
        Long getWorkLoad() { return _workLoad; }
        String getAutoCheBatteryState() { return _autoCheBatteryState; }
        Long getAutoCheRunningHours() { return _autoCheRunningHours; }
        String getLiftOperationalStatus() { return _liftOperationalStatus; }
        Boolean getIsOcrDataBeingAccepted() { return _isOcrDataBeingAccepted; }
        Point3D getCheLocPDSCoordinates() { return _cheLocPDSCoordinates; }
        String getECStateFlexString1() { return _ecStateFlexString1; }
        String getECStateFlexString2() { return _ecStateFlexString2; }
        String getECStateFlexString3() { return _ecStateFlexString3; }
        String getCheUserVisibleSortString() { return _cheUserVisibleSortString; }
        Boolean getIsCharging() { return _isCharging; }
    }

    /**
     * This returns the same holder every time. The inner class reads the fields of its enclosing
     * instance.
     */
    @NotNull
    public Fields getAllFields() { return _fields; }
    /**
     * clone replaces this reference with a new holder, so a clone's getAllFields reads the clone's
     * own fields.
     */
    private Fields _fields = new Fields();

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private Long _key;

    /**
     * Like _key, this is never assigned in this class, yet getUKey declares it non-null.
     */
    private Object _uKey;

    /**
     * These identity fields are written to getValues and toString, but no setter for them appears
     * here.
     */
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private java.lang.String _entityName;
    /**
     * getObjectVersion declares this non-null, and toLogString formats it with %d.
     */
    private Long _objectVersion;

    private Long _cheStatus;
    private Long _talkStatus;
    private Long _messageStatus;
    /**
     * All Date fields go through copyNullSafe in both directions in the public accessors and are
     * copied again in clone. A new Date field must follow the same pattern in its accessors and
     * clone, and must be added to getValues, toString and Fields.
     */
    private Date _lastTime;
    private Date _timeCompleteLastJob;
    private Date _timeLogInOut;
    private Date _timeAvailableUnavailable;
    private Date _timeOutOfService;
    private Date _timeLift;
    private Date _timeFinish;
    private Date _timeDispatch;
    private Long _jobDistance;
    private Long _toJobDistance;
    private Long _ladenTravel;
    private Long _emptyTravel;
    private java.lang.String _lastPosition;
    private java.lang.String _lastPut;
    private java.lang.String _planPosition;
    private Long _currentPositionSectionIndex;
    private Long _lastPositionSectionIndex;
    private Long _assignedChe;
    private String _cheQualifiers;
    private Long _lastWorkInstructionReference;
    private Long _inProgram;
    private Long _jobStepState;
    private Date _jobStepCompleteTime;
    private Date _lastJobstepTransition;
    private Long _currentlyToggledWiRef;
    private Date _acceptJobDonePressTime;
    private Long _clerkPowReference;
    private String _clerkVesselCode;
    private Long _clerkContainerKey;
    private Long _clerkLastLandedChe;
    private Long _clerkTeuLanded;
    private Long _cheTrailer;
    private Boolean _inCommsFail;
    private Boolean _chassisFetchReq;
    private Boolean _manualDispatch;
    private Boolean _hasOverheightGear;
    private Boolean _firstLiftTookPlace;
    private String _loginName;
    private String _autoCheTechnicalStatus;
    private String _autoCheOperationalStatus;
    private String _autoCheWorkStatus;
    private String          _attachedChassisId;
    /**
     * This is the only Float field. It prints with its plain toString and is not escaped.
     */
    private Float           _relativeQueuePositionForQC;
    private Boolean         _waitingForTruckInsert;
    private Long            _cheLane;
    /**
     * The name sounds like a flag, but this holds a Long, not a Boolean.
     */
    private Long            _hasTrailer;
    private Long            _workLoad;

    private String _autoCheBatteryState;
    private Long _autoCheRunningHours;
    private String _liftOperationalStatus;
    private Boolean _isOcrDataBeingAccepted;
    /**
     * Point3D is not copied by the accessors or by clone, so the same instance is shared with
     * callers and with clones.
     */
    private Point3D _cheLocPDSCoordinates;
    private String _ecStateFlexString1;
    private String _ecStateFlexString2;
    private String _ecStateFlexString3;
    private String _cheUserVisibleSortString;
    private Boolean _isCharging;

    // ------------------------------------------------------------------------
    // Replication flag and static fields

    private boolean _replicated;

    /**
     * This logger is used only to report a failed clone.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractCheECState.class);
}
