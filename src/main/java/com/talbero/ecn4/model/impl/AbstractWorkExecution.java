/*
 * Holds the state of one work execution as a mutable domain object: identity keys, an object
 * version, many nullable Long, Boolean, String and Date attributes, and references to two
 * WorkAssignment objects and a nominated Che. Plain setters fill the state. Each Date goes through
 * Ecn4Util.copyNullSafe on the way in and out, and each object reference is stored together with
 * the key taken from it. Readers see the data in three ways: typed getters, the metafield map from
 * getValues (which exposes references only by key), and the inner Fields view for package code.
 * clone and replicate build independent copies, and replicate can also copy the referenced objects
 * down to a chosen depth.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractWorkExecution;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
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

/**
 * The class has no synchronization, and getValues, toString and clone each read dozens of fields
 * one after another. If another thread calls setters during one of these, the result can mix old
 * and new values, so each instance needs a single owner or outside locking.
 */
@NotThreadSafe
public abstract class AbstractWorkExecution implements IAbstractWorkExecution, Cloneable {

    /**
     * Only subclasses and code in this package can construct an instance. A new instance has every
     * attribute null, including _key, and _replicated false.
     */
    protected AbstractWorkExecution() {
    }

    /**
     * This method is package-private and abstract, so only a subclass in this same package can
     * implement it. A concrete subclass declared in another package will not compile.
     */
    @NotNull
    abstract String computeEntityName();

    /**
     * Returns the internal identity that equalsByKey compares and toLogString prints. No setter
     * for it appears in this class, so its value comes from outside these accessors.
     */
    @NotNull
    @Override
    public Long getKey() {
        return _key;
    }

    /**
     * Returns the untyped key as stored. Nothing in this class reads it, and it appears in neither
     * getValues nor toString.
     */
    @NotNull
    @Override
    public Object getUKey() {
        return _uKey;
    }

    /**
     * This version is printed inside the braces of toLogString and put under OBJECT_VERSION in
     * getValues. No setter in this class changes it.
     */
    @NotNull
    @Override
    public Long getObjectVersion() {
        return _objectVersion;
    }

    /**
     * Each Long attribute from here on is nullable and is returned exactly as last set.
     */
    @Override
    public Long getYardShiftTarget() {
        return _yardShiftTarget;
    }

    /**
     * Like every setter here, this stores the argument with no validation and does not touch
     * _objectVersion. A change is therefore not reflected in the version that getValues reports.
     */
    public void setYardShiftTarget(Long inYardShiftTarget) {
        _yardShiftTarget = inYardShiftTarget;
    }

    @Override
    public Long getSetAside() {
        return _setAside;
    }

    public void setSetAside(Long inSetAside) {
        _setAside = inSetAside;
    }

    @Override
    public Long getMessageReference() {
        return _messageReference;
    }

    public void setMessageReference(Long inMessageReference) {
        _messageReference = inMessageReference;
    }

    @Override
    public Long getCheDispatchOrder() {
        return _cheDispatchOrder;
    }

    public void setCheDispatchOrder(Long inCheDispatchOrder) {
        _cheDispatchOrder = inCheDispatchOrder;
    }

    @Override
    public Long getTruckCheDispatchOrder() {
        return _truckCheDispatchOrder;
    }

    public void setTruckCheDispatchOrder(Long inTruckCheDispatchOrder) {
        _truckCheDispatchOrder = inTruckCheDispatchOrder;
    }

    @Override
    public Long getCraneLane() {
        return _craneLane;
    }

    public void setCraneLane(Long inCraneLane) {
        _craneLane = inCraneLane;
    }

    @Override
    public Long getMoveStage() {
        return _moveStage;
    }

    public void setMoveStage(Long inMoveStage) {
        _moveStage = inMoveStage;
    }

    @Override
    public Long getConfMoveStage() {
        return _confMoveStage;
    }

    public void setConfMoveStage(Long inConfMoveStage) {
        _confMoveStage = inConfMoveStage;
    }

    /**
     * Boolean flags are boxed and start as null. A caller that unboxes one into a primitive
     * boolean before it has been set gets a NullPointerException.
     */
    @Override
    public Boolean getIsExecutable() {
        return _isExecutable;
    }

    public void setIsExecutable(Boolean inIsExecutable) {
        _isExecutable = inIsExecutable;
    }

    @Override
    public Boolean getIsBeingRehandled() {
        return _isBeingRehandled;
    }

    public void setIsBeingRehandled(Boolean inIsBeingRehandled) {
        _isBeingRehandled = inIsBeingRehandled;
    }

    @Override
    public Boolean getIsAscAbortedOnceAlready() {
        return _isAscAbortedOnceAlready;
    }

    public void setIsAscAbortedOnceAlready(Boolean inIsAscAbortedOnceAlready) {
        _isAscAbortedOnceAlready = inIsAscAbortedOnceAlready;
    }

    @Override
    public Long getFetchCheId() {
        return _fetchCheId;
    }

    public void setFetchCheId(Long inFetchCheId) {
        _fetchCheId = inFetchCheId;
    }

    @Override
    public Long getCarryCheId() {
        return _carryCheId;
    }

    public void setCarryCheId(Long inCarryCheId) {
        _carryCheId = inCarryCheId;
    }

    @Override
    public Long getPutCheId() {
        return _putCheId;
    }

    public void setPutCheId(Long inPutCheId) {
        _putCheId = inPutCheId;
    }

    /**
     * Names are stored unescaped. Only toString escapes them; getValues and the Fields view return
     * the raw text.
     */
    @Override
    public String getFetchCheName() {
        return _fetchCheName;
    }

    public void setFetchCheName(String inFetchCheName) {
        _fetchCheName = inFetchCheName;
    }

    @Override
    public String getCarryCheName() {
        return _carryCheName;
    }

    public void setCarryCheName(String inCarryCheName) {
        _carryCheName = inCarryCheName;
    }

    @Override
    public String getPutCheName() {
        return _putCheName;
    }

    public void setPutCheName(String inPutCheName) {
        _putCheName = inPutCheName;
    }

    /**
     * Every Date getter and setter in this class passes the value through Ecn4Util.copyNullSafe in
     * both directions. clone relies on these same getters when it fills the Date fields of the
     * copy.
     */
    @Override
    public Date getHistoryDischargeTime() {
        return Ecn4Util.copyNullSafe(_historyDischargeTime);
    }

    /**
     * The argument goes through copyNullSafe before it is stored, so the field holds what that
     * call returns rather than being assigned the argument directly.
     */
    public void setHistoryDischargeTime(Date inHistoryDischargeTime) {
        _historyDischargeTime = Ecn4Util.copyNullSafe(inHistoryDischargeTime);
    }

    @Override
    public Date getHistoryFetchTime() {
        return Ecn4Util.copyNullSafe(_historyFetchTime);
    }

    public void setHistoryFetchTime(Date inHistoryFetchTime) {
        _historyFetchTime = Ecn4Util.copyNullSafe(inHistoryFetchTime);
    }

    @Override
    public Date getHistoryPutTime() {
        return Ecn4Util.copyNullSafe(_historyPutTime);
    }

    public void setHistoryPutTime(Date inHistoryPutTime) {
        _historyPutTime = Ecn4Util.copyNullSafe(inHistoryPutTime);
    }

    @Override
    public Date getHistoryDispatchTime() {
        return Ecn4Util.copyNullSafe(_historyDispatchTime);
    }

    public void setHistoryDispatchTime(Date inHistoryDispatchTime) {
        _historyDispatchTime = Ecn4Util.copyNullSafe(inHistoryDispatchTime);
    }

    @Override
    public Date getHistoryCarryCompleteTime() {
        return Ecn4Util.copyNullSafe(_historyCarryCompleteTime);
    }

    public void setHistoryCarryCompleteTime(Date inHistoryCarryCompleteTime) {
        _historyCarryCompleteTime = Ecn4Util.copyNullSafe(inHistoryCarryCompleteTime);
    }

    @Override
    public Date getCarryCheFetchReadyTime() {
        return Ecn4Util.copyNullSafe(_carryCheFetchReadyTime);
    }

    public void setCarryCheFetchReadyTime(Date inCarryCheFetchReadyTime) {
        _carryCheFetchReadyTime = Ecn4Util.copyNullSafe(inCarryCheFetchReadyTime);
    }

    @Override
    public Date getCarryChePutReadyTime() {
        return Ecn4Util.copyNullSafe(_carryChePutReadyTime);
    }

    public void setCarryChePutReadyTime(Date inCarryChePutReadyTime) {
        _carryChePutReadyTime = Ecn4Util.copyNullSafe(inCarryChePutReadyTime);
    }

    @Override
    public Date getCarryCheDispatchTime() {
        return Ecn4Util.copyNullSafe(_carryCheDispatchTime);
    }

    public void setCarryCheDispatchTime(Date inCarryCheDispatchTime) {
        _carryCheDispatchTime = Ecn4Util.copyNullSafe(inCarryCheDispatchTime);
    }

    @Override
    public Date getFetchCheDispatchTime() {
        return Ecn4Util.copyNullSafe(_fetchCheDispatchTime);
    }

    public void setFetchCheDispatchTime(Date inFetchCheDispatchTime) {
        _fetchCheDispatchTime = Ecn4Util.copyNullSafe(inFetchCheDispatchTime);
    }

    @Override
    public Date getPutCheDispatchTime() {
        return Ecn4Util.copyNullSafe(_putCheDispatchTime);
    }

    public void setPutCheDispatchTime(Date inPutCheDispatchTime) {
        _putCheDispatchTime = Ecn4Util.copyNullSafe(inPutCheDispatchTime);
    }

    @Override
    public Date getCarryCheEstFetchReadyTime() {
        return Ecn4Util.copyNullSafe(_carryCheEstFetchReadyTime);
    }

    public void setCarryCheEstFetchReadyTime(Date inCarryCheEstFetchReadyTime) {
        _carryCheEstFetchReadyTime = Ecn4Util.copyNullSafe(inCarryCheEstFetchReadyTime);
    }

    @Override
    public Date getCarryCheEstPutReadyTime() {
        return Ecn4Util.copyNullSafe(_carryCheEstPutReadyTime);
    }

    public void setCarryCheEstPutReadyTime(Date inCarryCheEstPutReadyTime) {
        _carryCheEstPutReadyTime = Ecn4Util.copyNullSafe(inCarryCheEstPutReadyTime);
    }

    @Override
    public Long getHistoryCarryDistance() {
        return _historyCarryDistance;
    }

    public void setHistoryCarryDistance(Long inHistoryCarryDistance) {
        _historyCarryDistance = inHistoryCarryDistance;
    }

    @Override
    public Long getHistoryFetchCheDistance() {
        return _historyFetchCheDistance;
    }

    public void setHistoryFetchCheDistance(Long inHistoryFetchCheDistance) {
        _historyFetchCheDistance = inHistoryFetchCheDistance;
    }

    @Override
    public Long getHistoryPutCheDistance() {
        return _historyPutCheDistance;
    }

    public void setHistoryPutCheDistance(Long inHistoryPutCheDistance) {
        _historyPutCheDistance = inHistoryPutCheDistance;
    }

    @Override
    public Long getHistoryCarryCheDistance() {
        return _historyCarryCheDistance;
    }

    public void setHistoryCarryCheDistance(Long inHistoryCarryCheDistance) {
        _historyCarryCheDistance = inHistoryCarryCheDistance;
    }

    @Override
    public Boolean getEcStateDispatch() {
        return _ecStateDispatch;
    }

    public void setEcStateDispatch(Boolean inEcStateDispatch) {
        _ecStateDispatch = inEcStateDispatch;
    }

    @Override
    public Boolean getEcStateItvDispatch() {
        return _ecStateItvDispatch;
    }

    public void setEcStateItvDispatch(Boolean inEcStateItvDispatch) {
        _ecStateItvDispatch = inEcStateItvDispatch;
    }

    @Override
    public Boolean getTwinExecutedFetch() {
        return _twinExecutedFetch;
    }

    public void setTwinExecutedFetch(Boolean inTwinExecutedFetch) {
        _twinExecutedFetch = inTwinExecutedFetch;
    }

    @Override
    public Boolean getTwinExecutedCarry() {
        return _twinExecutedCarry;
    }

    public void setTwinExecutedCarry(Boolean inTwinExecutedCarry) {
        _twinExecutedCarry = inTwinExecutedCarry;
    }

    @Override
    public Boolean getTwinExecutedPut() {
        return _twinExecutedPut;
    }

    public void setTwinExecutedPut(Boolean inTwinExecutedPut) {
        _twinExecutedPut = inTwinExecutedPut;
    }

    @Override
    public Long getHistoryRehandleCount() {
        return _historyRehandleCount;
    }

    public void setHistoryRehandleCount(Long inHistoryRehandleCount) {
        _historyRehandleCount = inHistoryRehandleCount;
    }

    /**
     * This is a plain Long attribute. It has no linked object reference and is unrelated to
     * getNominatedChe.
     */
    @Override
    public Long getChe() {
        return _che;
    }

    public void setChe(Long inChe) {
        _che = inChe;
    }

    @Override
    public Long getTruckChe() {
        return _truckChe;
    }

    public void setTruckChe(Long inTruckChe) {
        _truckChe = inTruckChe;
    }

    /**
     * Returns the reference last given to setCheWorkAssignment, or the copy placed there by
     * replicate. It is never looked up from _cheWorkAssignmentPkey.
     */
    @Override
    public WorkAssignment getCheWorkAssignment() {
        return _cheWorkAssignmentRef;
    }

    /**
     * The reference and its key are written together so they stay in step. getValues and toString
     * expose only the key, so assigning the reference field alone would leave those outputs
     * describing a different assignment.
     */
    public void setCheWorkAssignment(WorkAssignment inWorkAssignment) {
        _cheWorkAssignmentRef = inWorkAssignment;
        _cheWorkAssignmentPkey = Ecn4Util.getKey(inWorkAssignment);
    }

    @Override
    public WorkAssignment getItvWorkAssignment() {
        return _itvWorkAssignmentRef;
    }

    /**
     * Works the same way as setCheWorkAssignment, pairing _itvWorkAssignmentRef with
     * _itvWorkAssignmentPkey.
     */
    public void setItvWorkAssignment(WorkAssignment inWorkAssignment) {
        _itvWorkAssignmentRef = inWorkAssignment;
        _itvWorkAssignmentPkey = Ecn4Util.getKey(inWorkAssignment);
    }

    @Override
    public Long getCraneLaneTier() {
        return _craneLaneTier;
    }

    public void setCraneLaneTier(Long inCraneLaneTier) {
        _craneLaneTier = inCraneLaneTier;
    }

    @Override
    public Boolean getTandemExecutedFetch() {
        return _tandemExecutedFetch;
    }

    public void setTandemExecutedFetch(Boolean inTandemExecutedFetch) {
        _tandemExecutedFetch = inTandemExecutedFetch;
    }

    @Override
    public Boolean getTandemExecutedPut() {
        return _tandemExecutedPut;
    }

    public void setTandemExecutedPut(Boolean inTandemExecutedPut) {
        _tandemExecutedPut = inTandemExecutedPut;
    }

    @Override
    public Boolean getSetFetch() {
        return _setFetch;
    }

    public void setSetFetch(Boolean inSetFetch) {
        _setFetch = inSetFetch;
    }

    @Override
    public Boolean getSetBypass() {
        return _setBypass;
    }

    public void setSetBypass(Boolean inSetBypass) {
        _setBypass = inSetBypass;
    }

    @Override
    public Boolean getSetSystemBypass() {
        return _setSystemBypass;
    }

    public void setSetSystemBypass(Boolean inSetSystemBypass) {
        _setSystemBypass = inSetSystemBypass;
    }

    @Override
    public Boolean getSetAutoCheFetch() {
        return _setAutoCheFetch;
    }

    public void setSetAutoCheFetch(Boolean inSetAutoCheFetch) {
        _setAutoCheFetch = inSetAutoCheFetch;
    }

    /**
     * Returns the Che object itself. getValues and toString report only its key, _nominatedChe.
     */
    @Override
    public Che getNominatedChe() {
        return _nominatedCheRef;
    }

    /**
     * The Che reference and its key are updated together. The key field has no Pkey suffix, but it
     * still holds the value that Ecn4Util.getKey derives from the reference.
     */
    public void setNominatedChe(Che inChe) {
        _nominatedCheRef = inChe;
        _nominatedChe = Ecn4Util.getKey(inChe);
    }

    @Override
    public Boolean getSetCompleteMove() {
        return _setCompleteMove;
    }

    public void setSetCompleteMove(Boolean inSetCompleteMove) {
        _setCompleteMove = inSetCompleteMove;
    }

    @Override
    public Boolean getIsN4ToCompleteMove() {
        return _isN4ToCompleteMove;
    }

    public void setIsN4ToCompleteMove(Boolean inIsN4ToCompleteMove) {
        _isN4ToCompleteMove = inIsN4ToCompleteMove;
    }

    /**
     * The method is final, so subclasses cannot change how copies are made. Both replicate and any
     * subclass code depend on this one copy path.
     */
    @NotNull
    @Override
    protected final Object clone() {
        AbstractWorkExecution result;
        try {
            // Object.clone makes a field-by-field shallow copy. At this point the copy shares
            // every reference with the original: Date objects, linked objects and the Fields
            // instance.
            result = (AbstractWorkExecution) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to run. If it does,
            // the failure is logged and rethrown as an Error, not a checked exception.
            String message = "Unable to clone AbstractWorkExecution instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }

        // The Date fields are reassigned through the getters, so the copy holds what copyNullSafe
        // returns instead of the references it inherited from super.clone. The twelve lines below
        // must match the twelve Date fields, and a Date field added later needs a line here too.
        result._historyDischargeTime = getHistoryDischargeTime();
        result._historyFetchTime = getHistoryFetchTime();
        result._historyPutTime = getHistoryPutTime();
        result._historyDispatchTime = getHistoryDispatchTime();
        result._historyCarryCompleteTime = getHistoryCarryCompleteTime();
        result._carryCheFetchReadyTime = getCarryCheFetchReadyTime();
        result._carryChePutReadyTime = getCarryChePutReadyTime();
        result._carryCheDispatchTime = getCarryCheDispatchTime();
        result._fetchCheDispatchTime = getFetchCheDispatchTime();
        result._putCheDispatchTime = getPutCheDispatchTime();
        result._carryCheEstFetchReadyTime = getCarryCheEstFetchReadyTime();
        result._carryCheEstPutReadyTime = getCarryCheEstPutReadyTime();
        // This step is required. Fields is an inner class, so the instance copied by super.clone
        // is still bound to the original object, and result.getAllFields() would keep reading the
        // original's values even after the copy changes.
        result._fields = result.new Fields();

        return result;
    }

    /**
     * inDepth sets how many levels of linked objects are copied. For example, replicate(2) copies
     * this object, replicates each WorkAssignment and the Che with depth 1, and those replicate
     * their own links with depth 0, which copies them but shares whatever they reference.
     */
    @NotNull
    @Override
    public IDomainObject replicate(int inDepth) {
        // A negative depth returns this same instance, not a copy, and leaves _replicated
        // unchanged. Callers that mutate the result then mutate the original.
        if (inDepth < 0) {
            return this;
        }

        // At depth 0 only this clone is made, and the three reference fields still point at the
        // original's linked objects.
        AbstractWorkExecution result = (AbstractWorkExecution) clone();

        // Each linked object is replicated one level shallower, and the result is cast back to its
        // own type. A null reference stays null. The key fields already came across unchanged with
        // the clone.
        if (inDepth > 0) {
            result._cheWorkAssignmentRef = _cheWorkAssignmentRef != null ?
                    (WorkAssignment) _cheWorkAssignmentRef.replicate(inDepth - 1) :
                    null;
            result._itvWorkAssignmentRef = _itvWorkAssignmentRef != null ?
                    (WorkAssignment) _itvWorkAssignmentRef.replicate(inDepth - 1) :
                    null;
            result._nominatedCheRef = _nominatedCheRef != null ?
                    (Che) _nominatedCheRef.replicate(inDepth - 1) :
                    null;
        }

        // The flag is set explicitly because clone copies it as is. It marks every object produced
        // here, whatever the depth.
        result._replicated = true;
        return result;
    }

    /**
     * True only for instances returned by replicate with a non-negative depth, and for clones made
     * from such instances.
     */
    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    /**
     * A null or non-work-execution argument fails the instanceof test and returns false. Otherwise
     * only the keys are compared, with Long.equals: for example, 5L matches 5L, but it does not
     * match an Integer 5.
     */
    @Override
    public boolean equalsByKey(@Nullable IIdentifiable inOther) {
        return inOther instanceof IAbstractWorkExecution && _key.equals(inOther.getKey());
    }

    /**
     * This builds the full metafield map on every call and then does one lookup. A null result
     * means either that the field is absent from the map or that its value is null; the caller
     * cannot tell which.
     */
    @Nullable
    @Override
    public Object getValue(@Nullable MetafieldId inFieldId) {
        return getValues().get(inFieldId);
    }

    /**
     * Each call returns a fresh snapshot. Later setter calls do not change a map that has already
     * been returned.
     */
    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues() {
        // HashMap accepts null values, so every listed field gets an entry even when it is unset.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        // Holds the Date fields as they are, not passed through copyNullSafe as the getters do.
        // Mutating a Date taken from the map therefore changes this object.
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        // The value here is the _entityName field, which can differ from the constant that
        // getEntityName returns.
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, _yardShiftTarget);
        values.put(WorkExecutionBizMetafield.SET_ASIDE, _setAside);
        values.put(WorkExecutionBizMetafield.MESSAGE_REFERENCE, _messageReference);
        values.put(WorkExecutionBizMetafield.CHE_DISPATCH_ORDER, _cheDispatchOrder);
        values.put(WorkExecutionBizMetafield.TRUCK_CHE_DISPATCH_ORDER, _truckCheDispatchOrder);
        values.put(WorkExecutionBizMetafield.CRANE_LANE, _craneLane);
        values.put(WorkExecutionBizMetafield.MOVE_STAGE, _moveStage);
        values.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, _confMoveStage);
        values.put(WorkExecutionBizMetafield.IS_EXECUTABLE, _isExecutable);
        values.put(WorkExecutionBizMetafield.IS_BEING_REHANDLED, _isBeingRehandled);
        values.put(WorkExecutionBizMetafield.IS_ASC_ABORTED_ONCE_ALREADY, _isAscAbortedOnceAlready);
        values.put(WorkExecutionBizMetafield.FETCH_CHE_ID, _fetchCheId);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_ID, _carryCheId);
        values.put(WorkExecutionBizMetafield.PUT_CHE_ID, _putCheId);
        values.put(WorkExecutionBizMetafield.FETCH_CHE_NAME, _fetchCheName);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_NAME, _carryCheName);
        values.put(WorkExecutionBizMetafield.PUT_CHE_NAME, _putCheName);
        values.put(WorkExecutionBizMetafield.HISTORY_DISCHARGE_TIME, _historyDischargeTime);
        values.put(WorkExecutionBizMetafield.HISTORY_FETCH_TIME, _historyFetchTime);
        values.put(WorkExecutionBizMetafield.HISTORY_PUT_TIME, _historyPutTime);
        values.put(WorkExecutionBizMetafield.HISTORY_DISPATCH_TIME, _historyDispatchTime);
        values.put(WorkExecutionBizMetafield.HISTORY_CARRY_COMPLETE_TIME, _historyCarryCompleteTime);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_FETCH_READY_TIME, _carryCheFetchReadyTime);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_PUT_READY_TIME, _carryChePutReadyTime);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, _carryCheDispatchTime);
        values.put(WorkExecutionBizMetafield.FETCH_CHE_DISPATCH_TIME, _fetchCheDispatchTime);
        values.put(WorkExecutionBizMetafield.PUT_CHE_DISPATCH_TIME, _putCheDispatchTime);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_EST_FETCH_READY_TIME, _carryCheEstFetchReadyTime);
        values.put(WorkExecutionBizMetafield.CARRY_CHE_EST_PUT_READY_TIME, _carryCheEstPutReadyTime);
        values.put(WorkExecutionBizMetafield.HISTORY_CARRY_DISTANCE, _historyCarryDistance);
        values.put(WorkExecutionBizMetafield.HISTORY_FETCH_CHE_DISTANCE, _historyFetchCheDistance);
        values.put(WorkExecutionBizMetafield.HISTORY_PUT_CHE_DISTANCE, _historyPutCheDistance);
        values.put(WorkExecutionBizMetafield.HISTORY_CARRY_CHE_DISTANCE, _historyCarryCheDistance);
        values.put(WorkExecutionBizMetafield.EC_STATE_DISPATCH, _ecStateDispatch);
        values.put(WorkExecutionBizMetafield.EC_STATE_ITV_DISPATCH, _ecStateItvDispatch);
        values.put(WorkExecutionBizMetafield.TWIN_EXECUTED_FETCH, _twinExecutedFetch);
        values.put(WorkExecutionBizMetafield.TWIN_EXECUTED_CARRY, _twinExecutedCarry);
        values.put(WorkExecutionBizMetafield.TWIN_EXECUTED_PUT, _twinExecutedPut);
        values.put(WorkExecutionBizMetafield.HISTORY_REHANDLE_COUNT, _historyRehandleCount);
        values.put(WorkExecutionBizMetafield.CHE, _che);
        values.put(WorkExecutionBizMetafield.TRUCK_CHE, _truckChe);
        // Work assignments and the nominated Che appear only as keys here. The map never contains
        // the linked objects, and _key and _uKey are not included.
        values.put(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, _cheWorkAssignmentPkey);
        values.put(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, _itvWorkAssignmentPkey);
        values.put(WorkExecutionBizMetafield.CRANE_LANE_TIER, _craneLaneTier);
        values.put(WorkExecutionBizMetafield.TANDEM_EXECUTED_FETCH, _tandemExecutedFetch);
        values.put(WorkExecutionBizMetafield.TANDEM_EXECUTED_PUT, _tandemExecutedPut);
        values.put(WorkExecutionBizMetafield.SET_FETCH, _setFetch);
        values.put(WorkExecutionBizMetafield.SET_BYPASS, _setBypass);
        values.put(WorkExecutionBizMetafield.SET_SYSTEM_BYPASS, _setSystemBypass);
        values.put(WorkExecutionBizMetafield.SET_AUTO_CHE_FETCH, _setAutoCheFetch);
        values.put(WorkExecutionBizMetafield.NOMINATED_CHE, _nominatedChe);
        values.put(WorkExecutionBizMetafield.SET_COMPLETE_MOVE, _setCompleteMove);
        values.put(WorkExecutionBizMetafield.IS_N4_TO_COMPLETE_MOVE, _isN4ToCompleteMove);

        // The caller gets a read-only view. Calling put or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(values);
    }

    /**
     * Lists every scalar field, in the same order as getValues, starting with _key. Linked objects
     * are printed only by key, so printing never walks into a WorkAssignment or Che.
     */
    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("yardShiftTarget", _yardShiftTarget);
        builder.append("setAside", _setAside);
        builder.append("messageReference", _messageReference);
        builder.append("cheDispatchOrder", _cheDispatchOrder);
        builder.append("truckCheDispatchOrder", _truckCheDispatchOrder);
        builder.append("craneLane", _craneLane);
        builder.append("moveStage", _moveStage);
        builder.append("confMoveStage", _confMoveStage);
        builder.append("isExecutable", _isExecutable);
        builder.append("isBeingRehandled", _isBeingRehandled);
        builder.append("isAscAbortedOnceAlready", _isAscAbortedOnceAlready);
        builder.append("fetchCheId", _fetchCheId);
        builder.append("carryCheId", _carryCheId);
        builder.append("putCheId", _putCheId);
        // escapeJava turns quotes, control characters and non-ASCII characters into Java escape
        // sequences, and it returns null for null. For example, a name containing a line break
        // prints with a literal backslash-n, which keeps the output on one line.
        builder.append("fetchCheName", StringEscapeUtils.escapeJava(_fetchCheName));
        builder.append("carryCheName", StringEscapeUtils.escapeJava(_carryCheName));
        builder.append("putCheName", StringEscapeUtils.escapeJava(_putCheName));
        builder.append("historyDischargeTime", _historyDischargeTime);
        builder.append("historyFetchTime", _historyFetchTime);
        builder.append("historyPutTime", _historyPutTime);
        builder.append("historyDispatchTime", _historyDispatchTime);
        builder.append("historyCarryCompleteTime", _historyCarryCompleteTime);
        builder.append("carryCheFetchReadyTime", _carryCheFetchReadyTime);
        builder.append("carryChePutReadyTime", _carryChePutReadyTime);
        builder.append("carryCheDispatchTime", _carryCheDispatchTime);
        builder.append("fetchCheDispatchTime", _fetchCheDispatchTime);
        builder.append("putCheDispatchTime", _putCheDispatchTime);
        builder.append("carryCheEstFetchReadyTime", _carryCheEstFetchReadyTime);
        builder.append("carryCheEstPutReadyTime", _carryCheEstPutReadyTime);
        builder.append("historyCarryDistance", _historyCarryDistance);
        builder.append("historyFetchCheDistance", _historyFetchCheDistance);
        builder.append("historyPutCheDistance", _historyPutCheDistance);
        builder.append("historyCarryCheDistance", _historyCarryCheDistance);
        builder.append("ecStateDispatch", _ecStateDispatch);
        builder.append("ecStateItvDispatch", _ecStateItvDispatch);
        builder.append("twinExecutedFetch", _twinExecutedFetch);
        builder.append("twinExecutedCarry", _twinExecutedCarry);
        builder.append("twinExecutedPut", _twinExecutedPut);
        builder.append("historyRehandleCount", _historyRehandleCount);
        builder.append("che", _che);
        builder.append("truckChe", _truckChe);
        builder.append("cheWorkAssignmentPkey", _cheWorkAssignmentPkey);
        builder.append("itvWorkAssignmentPkey", _itvWorkAssignmentPkey);
        builder.append("craneLaneTier", _craneLaneTier);
        builder.append("tandemExecutedFetch", _tandemExecutedFetch);
        builder.append("tandemExecutedPut", _tandemExecutedPut);
        builder.append("setFetch", _setFetch);
        builder.append("setBypass", _setBypass);
        builder.append("setSystemBypass", _setSystemBypass);
        builder.append("setAutoCheFetch", _setAutoCheFetch);
        builder.append("nominatedChe", _nominatedChe);
        builder.append("setCompleteMove", _setCompleteMove);
        builder.append("isN4ToCompleteMove", _isN4ToCompleteMove);

        return builder.toString();
    }

    /**
     * Returns a fixed constant and does not read _entityName.
     */
    @NotNull
    @Override
    public String getEntityName() {
        return "WorkExecution";
    }

    /**
     * Example: natural key ABC, key 42 and version 3 give "WorkExecution >ABC< 42{3}".
     * String.format prints a null key or version as the text null instead of throwing.
     */
    @NotNull
    @Override
    public String toLogString() {
        String logString = String.format("WorkExecution >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    /**
     * Uses only the natural key and leaves out the key and version that toLogString adds.
     */
    @NotNull
    @Override
    public String toErrorString() {
        String errString = String.format("WorkExecution >%s<", getNaturalKey());
        return errString;
    }

    /**
     * Always returns the same Fields instance for this object. It reads the live fields, so later
     * setter calls show through it.
     */
    @NotNull
    public Fields getAllFields() {
        return _fields;
    }

    /**
     * Provides package-private access to all of the domain object's fields.
     */
    public class Fields {

        /**
         * These getters read the fields of the enclosing instance directly and are
         * package-private. Code outside this package can hold a Fields object but cannot call any
         * of these methods.
         */
        Long getGKey() {
            return _gKey;
        }

        Long getTableId() {
            return _tableId;
        }

        Long getPKey() {
            return _pKey;
        }

        String getEntityName() {
            return _entityName;
        }

        Long getObjectVersion() {
            return _objectVersion;
        }

        Long getYardShiftTarget() {
            return _yardShiftTarget;
        }

        Long getSetAside() {
            return _setAside;
        }

        Long getMessageReference() {
            return _messageReference;
        }

        Long getCheDispatchOrder() {
            return _cheDispatchOrder;
        }

        Long getTruckCheDispatchOrder() {
            return _truckCheDispatchOrder;
        }

        Long getCraneLane() {
            return _craneLane;
        }

        Long getMoveStage() {
            return _moveStage;
        }

        Long getConfMoveStage() {
            return _confMoveStage;
        }

        Boolean getIsExecutable() {
            return _isExecutable;
        }

        Boolean getIsBeingRehandled() {
            return _isBeingRehandled;
        }

        Boolean getIsAscAbortedOnceAlready() {
            return _isAscAbortedOnceAlready;
        }

        Long getFetchCheId() {
            return _fetchCheId;
        }

        Long getCarryCheId() {
            return _carryCheId;
        }

        Long getPutCheId() {
            return _putCheId;
        }

        String getFetchCheName() {
            return _fetchCheName;
        }

        String getCarryCheName() {
            return _carryCheName;
        }

        String getPutCheName() {
            return _putCheName;
        }

        /**
         * Unlike the public Date getters, this returns the stored Date itself without
         * copyNullSafe. A caller that mutates the result changes this object's state.
         */
        Date getHistoryDischargeTime() {
            return _historyDischargeTime;
        }

        Date getHistoryFetchTime() {
            return _historyFetchTime;
        }

        Date getHistoryPutTime() {
            return _historyPutTime;
        }

        Date getHistoryDispatchTime() {
            return _historyDispatchTime;
        }

        Date getHistoryCarryCompleteTime() {
            return _historyCarryCompleteTime;
        }

        Date getCarryCheFetchReadyTime() {
            return _carryCheFetchReadyTime;
        }

        Date getCarryChePutReadyTime() {
            return _carryChePutReadyTime;
        }

        Date getCarryCheDispatchTime() {
            return _carryCheDispatchTime;
        }

        Date getFetchCheDispatchTime() {
            return _fetchCheDispatchTime;
        }

        Date getPutCheDispatchTime() {
            return _putCheDispatchTime;
        }

        Date getCarryCheEstFetchReadyTime() {
            return _carryCheEstFetchReadyTime;
        }

        Date getCarryCheEstPutReadyTime() {
            return _carryCheEstPutReadyTime;
        }

        Long getHistoryCarryDistance() {
            return _historyCarryDistance;
        }

        Long getHistoryFetchCheDistance() {
            return _historyFetchCheDistance;
        }

        Long getHistoryPutCheDistance() {
            return _historyPutCheDistance;
        }

        Long getHistoryCarryCheDistance() {
            return _historyCarryCheDistance;
        }

        Boolean getEcStateDispatch() {
            return _ecStateDispatch;
        }

        Boolean getEcStateItvDispatch() {
            return _ecStateItvDispatch;
        }

        Boolean getTwinExecutedFetch() {
            return _twinExecutedFetch;
        }

        Boolean getTwinExecutedCarry() {
            return _twinExecutedCarry;
        }

        Boolean getTwinExecutedPut() {
            return _twinExecutedPut;
        }

        Long getHistoryRehandleCount() {
            return _historyRehandleCount;
        }

        Long getChe() {
            return _che;
        }

        Long getTruckChe() {
            return _truckChe;
        }

        /**
         * Exposes the key saved by setCheWorkAssignment. No other getter does, because the public
         * getter returns the object instead.
         */
        Long getCheWorkAssignmentPkey() {
            return _cheWorkAssignmentPkey;
        }

        Long getItvWorkAssignmentPkey() {
            return _itvWorkAssignmentPkey;
        }

        Long getCraneLaneTier() {
            return _craneLaneTier;
        }

        Boolean getTandemExecutedFetch() {
            return _tandemExecutedFetch;
        }

        Boolean getTandemExecutedPut() {
            return _tandemExecutedPut;
        }

        Boolean getSetFetch() {
            return _setFetch;
        }

        Boolean getSetBypass() {
            return _setBypass;
        }

        Boolean getSetSystemBypass() {
            return _setSystemBypass;
        }

        Boolean getSetAutoCheFetch() {
            return _setAutoCheFetch;
        }

        Long getNominatedChe() {
            return _nominatedChe;
        }

        Boolean getSetCompleteMove() {
            return _setCompleteMove;
        }

        Boolean getIsN4ToCompleteMove() {
            return _isN4ToCompleteMove;
        }
    }

    // Allow our public inner class Fields to access our private elements within OUR outer instance.
    private Fields _fields = this.new Fields();

    /**
     * Read by getKey, equalsByKey, toString and toLogString. equalsByKey calls equals on it, so it
     * needs a value before that method is used.
     */
    private Long _key;
    private Object _uKey;

    /**
     * These shared identity fields have no public getters or setters here. getValues, toString and
     * the Fields view are the only places they are read.
     */
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    /**
     * Reported by getObjectVersion, toLogString and getValues.
     */
    private Long _objectVersion;

    private Long _yardShiftTarget;
    private Long _setAside;
    private Long _messageReference;
    private Long _cheDispatchOrder;
    private Long _truckCheDispatchOrder;
    private Long _craneLane;
    private Long _moveStage;
    private Long _confMoveStage;
    private Boolean _isExecutable;
    private Boolean _isBeingRehandled;
    private Boolean _isAscAbortedOnceAlready;
    private Long _fetchCheId;
    private Long _carryCheId;
    private Long _putCheId;
    private String _fetchCheName;
    private String _carryCheName;
    private String _putCheName;
    /**
     * Setters and getters route each of these through copyNullSafe. clone, getValues, toString and
     * Fields read them directly.
     */
    private Date _historyDischargeTime;
    private Date _historyFetchTime;
    private Date _historyPutTime;
    private Date _historyDispatchTime;
    private Date _historyCarryCompleteTime;
    private Date _carryCheFetchReadyTime;
    private Date _carryChePutReadyTime;
    private Date _carryCheDispatchTime;
    private Date _fetchCheDispatchTime;
    private Date _putCheDispatchTime;
    private Date _carryCheEstFetchReadyTime;
    private Date _carryCheEstPutReadyTime;
    private Long _historyCarryDistance;
    private Long _historyFetchCheDistance;
    private Long _historyPutCheDistance;
    private Long _historyCarryCheDistance;
    private Boolean _ecStateDispatch;
    private Boolean _ecStateItvDispatch;
    private Boolean _twinExecutedFetch;
    private Boolean _twinExecutedCarry;
    private Boolean _twinExecutedPut;
    private Long _historyRehandleCount;
    private Long _che;
    private Long _truckChe;
    /**
     * Keys derived from the work-assignment references by the matching setters. clone copies them
     * unchanged, including during replicate.
     */
    private Long _cheWorkAssignmentPkey;
    private Long _itvWorkAssignmentPkey;
    private Long _craneLaneTier;
    private Boolean _tandemExecutedFetch;
    private Boolean _tandemExecutedPut;
    private Boolean _setFetch;
    private Boolean _setBypass;
    private Boolean _setSystemBypass;
    private Boolean _setAutoCheFetch;
    /**
     * Holds the key derived from _nominatedCheRef by setNominatedChe. getValues reports it under
     * NOMINATED_CHE.
     */
    private Long _nominatedChe;
    private Boolean _setCompleteMove;
    private Boolean _isN4ToCompleteMove;

    /**
     * Linked objects kept alongside their keys. clone shares them, and replicate with a positive
     * depth replaces them with replicated copies.
     */
    private WorkAssignment _cheWorkAssignmentRef;
    private WorkAssignment _itvWorkAssignmentRef;
    private Che _nominatedCheRef;

    /**
     * Set only by replicate. It is copied unchanged by clone.
     */
    private boolean _replicated;

    /**
     * Used only by the failure branch in clone, which logs before throwing an Error.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractWorkExecution.class);
}
