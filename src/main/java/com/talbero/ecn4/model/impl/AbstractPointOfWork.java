/*
 * Holds one point-of-work record as nullable wrapper-typed fields and exposes it read-only in
 * several forms: typed getters, a metafield-keyed map, a package-private field view, and log,
 * error and debug strings. Subclasses create it through the protected constructor. Copies come
 * from replicate, which calls the final clone and then, at positive depth, replicates the owning
 * Pool one level shallower. After copying, the two objects share Strings, immutable wrappers and,
 * at depth 0, the same Pool. They do not share Dates or the field view. The class is marked not
 * thread-safe, so an instance must stay on one thread or be guarded by the caller.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractPointOfWork;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.PointOfWorkBizMetafield;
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
 * (The implementation of Abstract Point of Work class.)
 * This will copy, replicate, compare, toString, get a field value, all the field's getters,
 * two names methods, and utilizes constants in both XpsObjectSharedBizMetafield and PointOfWorkBizMetafield.
 *
 */
@NotThreadSafe
public abstract class AbstractPointOfWork implements IAbstractPointOfWork, Cloneable {

    /**
     * Protected constructor. To be used only by subclasses.
     */
    protected AbstractPointOfWork() {
    }

    // CHECKSTYLE:OFF - Ignore getter/setter style formatting rules

    //@formatter:off

    // --------------------------
    // START GETTERS
    // --------------------------

    /* Interface getters */

    @Override
    @NotNull
    public Long getKey() {
        // Used by equalsByKey, toString and toLogString. This is a separate field from the _gKey
        // that getValues and the field view report under G_KEY.
        return _key;
    }

    @Override
    @NotNull
    public Object getUKey() {
        // _uKey appears nowhere else in this class: not in getValues, toString or the field view.
        return _uKey;
    }

    @Override
    @NotNull
    public Long getObjectVersion() {
        // The same field that getValues reports under OBJECT_VERSION and that toLogString prints
        // inside braces.
        return _objectVersion;
    }

    @Override
    public Pool getOwnerPool() {
        // Returns the Pool object, not the numeric _ownerPoolReference that getValues reports
        // under OWNER_POOL_REFERENCE. In a copy made by replicate with positive depth, this is the
        // replicated pool.
        return _ownerPoolRef;
    }

    /* Direct getters */

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getClerk() {
        return _clerk;
    }

    @Override
    public String getVisit() {
        return _visit;
    }

    @Override
    public Long getCheId() {
        return _cheId;
    }

    @Override
    public Float getCraneWidth() {
        return _craneWidth;
    }

    @Override
    public Float getProduction() {
        return _production;
    }

    @Override
    public Float getDualProduction() {
        return _dualProduction;
    }

    @Override
    public Long getDispatchMode() {
        return _dispatchMode;
    }

    @Override
    public Boolean getDoubleCycling() {
        return _doubleCycling;
    }

    @Override
    public Boolean getNeedSendVisitToAbb() {
        return _needSendVisitToAbb;
    }

    @Override
    public Boolean getIsBulkRunPow() {
        return _isBulkRunPow;
    }

    @Override
    public Boolean getIsRailPow() {
        return _isRailPow;
    }

    @Override
    public Boolean getDoesTwoTwentiesLoad() {
        return _doesTwoTwentiesLoad;
    }

    @Override
    public Boolean getDoesTwoTwentiesDischarge() {
        return _doesTwoTwentiesDischarge;
    }

    @Override
    public Boolean getIsDischargingToBuffer() {
        return _isDischargingToBuffer;
    }

    @Override
    public Boolean getIsRoadPow() {
        return _isRoadPow;
    }

    @Override
    public String getLaneName() {
        return _laneName;
    }

    @Override
    public Long getQuayOrder() {
        return _quayOrder;
    }

    @Override
    public Long getLoadRequest() {
        return _loadRequest;
    }

    @Override
    public Long getLoadAck() {
        return _loadAck;
    }

    @Override
    public Long getYardCrane1() {
        return _yardCrane1;
    }

    @Override
    public Long getYardCrane2() {
        return _yardCrane2;
    }

    @Override
    public Long getYardCrane3() {
        return _yardCrane3;
    }

    @Override
    public Long getYardCrane4() {
        return _yardCrane4;
    }

    @Override
    public Long getYardCrane5() {
        return _yardCrane5;
    }

    @Override
    public Long getMaximumPms() {
        return _maximumPms;
    }

    @Override
    public Long getPushRate() {
        return _pushRate;
    }

    @Override
    public Boolean getAutoPushRate() {
        return _autoPushRate;
    }

    @Override
    public Long getRelativePriority() {
        return _relativePriority;
    }

    @Override
    public String getVoiceChannel() {
        return _voiceChannel;
    }

    @Override
    public Date getLastQuayOrRailAccess() {
        // Returns the result of Ecn4Util.copyNullSafe rather than the field itself. clone relies
        // on this getter to give a copy its own Date.
        return Ecn4Util.copyNullSafe(_lastQuayOrRailAccess);
    }

    @Override
    public String getQcVesselReference() {
        return _qcVesselReference;
    }

    @Override
    public Long getQcLastMoveType() {
        return _qcLastMoveType;
    }

    @Override
    public String getQcVesselBay() {
        return _qcVesselBay;
    }

    @Override
    public Long getRoadObjective() {
        return _roadObjective;
    }

    @Override
    public String getBufferName() {
        return _bufferName;
    }

    @Override
    public Float getCraneReachLeft() {
        return _craneReachLeft;
    }

    @Override
    public Float getCraneReachRight() {
        return _craneReachRight;
    }

    @Override
    public Boolean getDoNotMakeLate() {
        return _doNotMakeLate;
    }

    @Override
    public String getTerminalCode() {
        return _terminalCode;
    }

    @Override
    public Float getTwinProduction() {
        return _twinProduction;
    }

    @Override
    public Date getLastDispatchTime() {
        // Same pattern as getLastQuayOrRailAccess: the Date goes through copyNullSafe, and clone
        // uses this getter to fill the copy's field.
        return Ecn4Util.copyNullSafe(_lastDispatchTime);
    }

    @Override
    public Long getMinimumPms() {
        return _minimumPms;
    }

    @Override
    public Long getJobListPriority() {
        return _jobListPriority;
    }

    @Override
    public String getCheWaitingAtPow() {
        return _cheWaitingAtPow;
    }

    @Override
    public Float getTandemProduction() {
        return _tandemProduction;
    }

    @Override
    public Float getQuadProduction() {
        return _quadProduction;
    }

    @Override
    public String getPowDriveDirection() {
        return _powDriveDirection;
    }

    @Override
    public Long getPowUncompletedWorkSort() {
        return _powUncompletedWorkSort;
    }

    // ---------------------
    // START IMPL  METHODS
    // ---------------------

    @NotNull
    @Override
    protected final Object clone() {
        AbstractPointOfWork result;
        try {
            // Object.clone() copies every field by reference. Immutable wrappers and Strings can
            // be shared, but the two Date fields and the field view are reassigned below.
            result = (AbstractPointOfWork) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone should not throw here. The checked
            // exception is logged and turned into an Error so that clone needs no throws clause.
            String message = "Unable to clone AbstractPointOfWork instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }
        // Dates are mutable, so the clone gets its own copies
        result._lastQuayOrRailAccess = getLastQuayOrRailAccess();
        result._lastDispatchTime = getLastDispatchTime();
        // The field view is an inner instance, so the clone needs one bound to itself
        result._fields = result.new Fields();
        // The copy also inherits this object's _replicated flag as-is; replicate sets it to true
        // afterwards.
        return result;
    }

    @NotNull
    @Override
    public IDomainObject replicate(int inDepth) {
        // A negative depth makes no copy at all: the same object comes back, and its _replicated
        // flag is left untouched.
        if (inDepth < 0) {
            return this;
        }

        // Example: depth 0 gives a copy that points at the same Pool as this object. Depth 2 gives
        // a copy whose pool is the result of calling replicate(1) on the current pool.
        AbstractPointOfWork result = (AbstractPointOfWork) clone();

        if (inDepth > 0) {
            // A null owner pool stays null in the copy, and replicate is not called on it.
            result._ownerPoolRef = (_ownerPoolRef != null) ? (Pool) _ownerPoolRef.replicate(inDepth - 1) : null;
        }

        // Set on every copy made here, depth 0 included, so isReplicate tells a copy apart from an
        // object that was never replicated.
        result._replicated = true;
        return result;
    }

    @Override
    public boolean isReplicate() {
        // In this class, only replicate sets the flag to true, and only on the copy it returns.
        return _replicated;
    }

    @Override
    public boolean equalsByKey(@Nullable IIdentifiable inOther) {
        // Compares keys only, so two objects with different versions or field values still match
        // when their keys are equal. A null argument, or one that is not an IAbstractPointOfWork,
        // fails the instanceof test and returns false.
        return (inOther instanceof IAbstractPointOfWork) && (_key.equals(inOther.getKey()));
    }

    @Nullable
    @Override
    public Object getValue(@Nullable MetafieldId inFieldId) {
        // Builds the whole map for every lookup. An id with no entry, including a null id (HashMap
        // allows looking up a null key), returns null, just as a field that holds null does.
        return getValues().get(inFieldId);
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues() {
        // The map is rebuilt on each call, so it is a snapshot of the fields at call time. HashMap
        // accepts the null values that any of these fields may hold.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        // Shared object-level metafields go in first, then point-of-work ones. Each metafield id
        // must be distinct, or a later put would overwrite an earlier value.
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, _ownerPoolReference);
        values.put(PointOfWorkBizMetafield.NAME, _name);
        values.put(PointOfWorkBizMetafield.CLERK, _clerk);
        values.put(PointOfWorkBizMetafield.VISIT, _visit);
        values.put(PointOfWorkBizMetafield.CHE_ID, _cheId);
        values.put(PointOfWorkBizMetafield.CRANE_WIDTH, _craneWidth);
        values.put(PointOfWorkBizMetafield.PRODUCTION, _production);
        values.put(PointOfWorkBizMetafield.DUAL_PRODUCTION, _dualProduction);
        values.put(PointOfWorkBizMetafield.DISPATCH_MODE, _dispatchMode);
        values.put(PointOfWorkBizMetafield.DOUBLE_CYCLING, _doubleCycling);
        values.put(PointOfWorkBizMetafield.NEED_SEND_VISIT_TO_ABB, _needSendVisitToAbb);
        values.put(PointOfWorkBizMetafield.IS_BULK_RUN_POW, _isBulkRunPow);
        values.put(PointOfWorkBizMetafield.IS_RAIL_POW, _isRailPow);
        values.put(PointOfWorkBizMetafield.DOES_TWO_TWENTIES_LOAD, _doesTwoTwentiesLoad);
        values.put(PointOfWorkBizMetafield.DOES_TWO_TWENTIES_DISCHARGE, _doesTwoTwentiesDischarge);
        values.put(PointOfWorkBizMetafield.IS_DISCHARGING_TO_BUFFER, _isDischargingToBuffer);
        values.put(PointOfWorkBizMetafield.IS_ROAD_POW, _isRoadPow);
        values.put(PointOfWorkBizMetafield.LANE_NAME, _laneName);
        values.put(PointOfWorkBizMetafield.QUAY_ORDER, _quayOrder);
        values.put(PointOfWorkBizMetafield.LOAD_REQUEST, _loadRequest);
        values.put(PointOfWorkBizMetafield.LOAD_ACK, _loadAck);
        values.put(PointOfWorkBizMetafield.YARD_CRANE_1, _yardCrane1);
        values.put(PointOfWorkBizMetafield.YARD_CRANE_2, _yardCrane2);
        values.put(PointOfWorkBizMetafield.YARD_CRANE_3, _yardCrane3);
        values.put(PointOfWorkBizMetafield.YARD_CRANE_4, _yardCrane4);
        values.put(PointOfWorkBizMetafield.YARD_CRANE_5, _yardCrane5);
        values.put(PointOfWorkBizMetafield.MAXIMUM_PMS, _maximumPms);
        values.put(PointOfWorkBizMetafield.PUSH_RATE, _pushRate);
        values.put(PointOfWorkBizMetafield.AUTO_PUSH_RATE, _autoPushRate);
        values.put(PointOfWorkBizMetafield.RELATIVE_PRIORITY, _relativePriority);
        values.put(PointOfWorkBizMetafield.VOICE_CHANNEL, _voiceChannel);
        values.put(PointOfWorkBizMetafield.LAST_QUAY_OR_RAIL_ACCESS, _lastQuayOrRailAccess);
        values.put(PointOfWorkBizMetafield.QC_VESSEL_REFERENCE, _qcVesselReference);
        values.put(PointOfWorkBizMetafield.QC_LAST_MOVE_TYPE, _qcLastMoveType);
        values.put(PointOfWorkBizMetafield.QC_VESSEL_BAY, _qcVesselBay);
        values.put(PointOfWorkBizMetafield.ROAD_OBJECTIVE, _roadObjective);
        values.put(PointOfWorkBizMetafield.BUFFER_NAME, _bufferName);
        values.put(PointOfWorkBizMetafield.CRANE_REACH_LEFT, _craneReachLeft);
        values.put(PointOfWorkBizMetafield.CRANE_REACH_RIGHT, _craneReachRight);
        values.put(PointOfWorkBizMetafield.DO_NOT_MAKE_LATE, _doNotMakeLate);
        values.put(PointOfWorkBizMetafield.TERMINAL_CODE, _terminalCode);
        values.put(PointOfWorkBizMetafield.TWIN_PRODUCTION, _twinProduction);
        values.put(PointOfWorkBizMetafield.LAST_DISPATCH_TIME, _lastDispatchTime);
        values.put(PointOfWorkBizMetafield.MINIMUM_PMS, _minimumPms);
        values.put(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, _jobListPriority);
        values.put(PointOfWorkBizMetafield.CHE_WAITING_AT_POW, _cheWaitingAtPow);
        values.put(PointOfWorkBizMetafield.TANDEM_PRODUCTION, _tandemProduction);
        values.put(PointOfWorkBizMetafield.QUAD_PRODUCTION, _quadProduction);
        values.put(PointOfWorkBizMetafield.POW_DRIVE_DIRECTION, _powDriveDirection);
        values.put(PointOfWorkBizMetafield.POW_UNCOMPLETED_WORK_SORT, _powUncompletedWorkSort);

        // Returned read-only, so a caller's put or remove throws UnsupportedOperationException
        // instead of appearing to change this object.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        // Uses ToStringBuilder's default style, giving output of the form
        // ClassName@hash[key=5,gKey=...,...]. Fields are printed in the order appended below.
        ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("ownerPoolReference", _ownerPoolReference);
        // escapeJava rewrites quotes and control characters as escape sequences (a newline becomes
        // backslash-n), so string fields cannot break the output across lines. A null String
        // passes through as null. Numeric, Boolean and Date fields are appended unchanged.
        builder.append("name", StringEscapeUtils.escapeJava(_name));
        builder.append("clerk", StringEscapeUtils.escapeJava(_clerk));
        builder.append("visit", StringEscapeUtils.escapeJava(_visit));
        builder.append("cheId", _cheId);
        builder.append("craneWidth", _craneWidth);
        builder.append("production", _production);
        builder.append("dualProduction", _dualProduction);
        builder.append("dispatchMode", _dispatchMode);
        builder.append("doubleCycling", _doubleCycling);
        builder.append("needSendVisitToAbb", _needSendVisitToAbb);
        builder.append("isBulkRunPow", _isBulkRunPow);
        builder.append("isRailPow", _isRailPow);
        builder.append("doesTwoTwentiesLoad", _doesTwoTwentiesLoad);
        builder.append("doesTwoTwentiesDischarge", _doesTwoTwentiesDischarge);
        builder.append("isDischargingToBuffer", _isDischargingToBuffer);
        builder.append("isRoadPow", _isRoadPow);
        builder.append("laneName", StringEscapeUtils.escapeJava(_laneName));
        builder.append("quayOrder", _quayOrder);
        builder.append("loadRequest", _loadRequest);
        builder.append("loadAck", _loadAck);
        builder.append("yardCrane1", _yardCrane1);
        builder.append("yardCrane2", _yardCrane2);
        builder.append("yardCrane3", _yardCrane3);
        builder.append("yardCrane4", _yardCrane4);
        builder.append("yardCrane5", _yardCrane5);
        builder.append("maximumPms", _maximumPms);
        builder.append("pushRate", _pushRate);
        builder.append("autoPushRate", _autoPushRate);
        builder.append("relativePriority", _relativePriority);
        builder.append("voiceChannel", StringEscapeUtils.escapeJava(_voiceChannel));
        builder.append("lastQuayOrRailAccess", _lastQuayOrRailAccess);
        builder.append("qcVesselReference", StringEscapeUtils.escapeJava(_qcVesselReference));
        builder.append("qcLastMoveType", _qcLastMoveType);
        builder.append("qcVesselBay", StringEscapeUtils.escapeJava(_qcVesselBay));
        builder.append("roadObjective", _roadObjective);
        builder.append("bufferName", StringEscapeUtils.escapeJava(_bufferName));
        builder.append("craneReachLeft", _craneReachLeft);
        builder.append("craneReachRight", _craneReachRight);
        builder.append("doNotMakeLate", _doNotMakeLate);
        builder.append("terminalCode", StringEscapeUtils.escapeJava(_terminalCode));
        builder.append("twinProduction", _twinProduction);
        builder.append("lastDispatchTime", _lastDispatchTime);
        builder.append("minimumPms", _minimumPms);
        builder.append("jobListPriority", _jobListPriority);
        builder.append("cheWaitingAtPow", StringEscapeUtils.escapeJava(_cheWaitingAtPow));
        builder.append("tandemProduction", _tandemProduction);
        builder.append("quadProduction", _quadProduction);
        builder.append("powDriveDirection", StringEscapeUtils.escapeJava(_powDriveDirection));
        builder.append("powUncompletedWorkSort", _powUncompletedWorkSort);

        return builder.toString();
    }

    // ---------------------------------
    // START PUBLIC METADATA DEFINITIONS
    // ---------------------------------

    @NotNull
    @Override
    public String getEntityName() {
        // A constant, independent of the stored _entityName field that getValues and the field
        // view report.
        return "PointOfWork";
    }

    /**
     * {@inheritDoc}
     *
     * @return a short string suitable for log files
     * @see #toErrorString()
     */
    @NotNull
    @Override
    public String toLogString() {
        // Example: natural key QC1, key 42 and version 3 give "PointOfWork >QC1< 42{3}". A null
        // Long passed to %d is printed as the word null rather than throwing.
        String logString = String.format("PointOfWork >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    /**
     * {@inheritDoc}
     *
     * @return a short string suitable for error reporting
     * @see #toLogString()
     */
    @NotNull
    @Override
    public String toErrorString() {
        // Leaves out key and version, showing only the natural key between the angle brackets.
        String errString = String.format("PointOfWork >%s<", getNaturalKey());
        return errString;
    }

    @NotNull
    public AbstractPointOfWork.Fields getAllFields() {
        // Returns the one view held by this object, not a new one. Its getters read the live
        // fields, so later changes to this object show through it.
        return _fields;
    }

    /**
     * A non-static inner class, so each instance reads the fields of the object it was created
     * for. Its getters are package-private, and five of them (gKey, tableId, pKey, the stored
     * entity name and the owner pool reference) have no public getter in this class.
     */
    public class Fields {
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
            // Returns the stored field, which need not match the constant returned by the outer
            // getEntityName.
            return _entityName;
        }

        Long getObjectVersion() {
            return _objectVersion;
        }

        Long getOwnerPoolReference() {
            // The numeric reference, not the Pool object that getOwnerPool returns.
            return _ownerPoolReference;
        }

        String getName() {
            return _name;
        }

        String getClerk() {
            return _clerk;
        }

        String getVisit() {
            return _visit;
        }

        Long getCheId() {
            return _cheId;
        }

        Float getCraneWidth() {
            return _craneWidth;
        }

        Float getProduction() {
            return _production;
        }

        Float getDualProduction() {
            return _dualProduction;
        }

        Long getDispatchMode() {
            return _dispatchMode;
        }

        Boolean getDoubleCycling() {
            return _doubleCycling;
        }

        Boolean getNeedSendVisitToAbb() {
            return _needSendVisitToAbb;
        }

        Boolean getIsBulkRunPow() {
            return _isBulkRunPow;
        }

        Boolean getIsRailPow() {
            return _isRailPow;
        }

        Boolean getDoesTwoTwentiesLoad() {
            return _doesTwoTwentiesLoad;
        }

        Boolean getDoesTwoTwentiesDischarge() {
            return _doesTwoTwentiesDischarge;
        }

        Boolean getIsDischargingToBuffer() {
            return _isDischargingToBuffer;
        }

        Boolean getIsRoadPow() {
            return _isRoadPow;
        }

        String getLaneName() {
            return _laneName;
        }

        Long getQuayOrder() {
            return _quayOrder;
        }

        Long getLoadRequest() {
            return _loadRequest;
        }

        Long getLoadAck() {
            return _loadAck;
        }

        Long getYardCrane1() {
            return _yardCrane1;
        }

        Long getYardCrane2() {
            return _yardCrane2;
        }

        Long getYardCrane3() {
            return _yardCrane3;
        }

        Long getYardCrane4() {
            return _yardCrane4;
        }

        Long getYardCrane5() {
            return _yardCrane5;
        }

        Long getMaximumPms() {
            return _maximumPms;
        }

        Long getPushRate() {
            return _pushRate;
        }

        Boolean getAutoPushRate() {
            return _autoPushRate;
        }

        Long getRelativePriority() {
            return _relativePriority;
        }

        String getVoiceChannel() {
            return _voiceChannel;
        }

        Date getLastQuayOrRailAccess() {
            return _lastQuayOrRailAccess;
        }

        String getQcVesselReference() {
            return _qcVesselReference;
        }

        Long getQcLastMoveType() {
            return _qcLastMoveType;
        }

        String getQcVesselBay() {
            return _qcVesselBay;
        }

        Long getRoadObjective() {
            return _roadObjective;
        }

        String getBufferName() {
            return _bufferName;
        }

        Float getCraneReachLeft() {
            return _craneReachLeft;
        }

        Float getCraneReachRight() {
            return _craneReachRight;
        }

        Boolean getDoNotMakeLate() {
            return _doNotMakeLate;
        }

        String getTerminalCode() {
            return _terminalCode;
        }

        Float getTwinProduction() {
            return _twinProduction;
        }

        Date getLastDispatchTime() {
            return _lastDispatchTime;
        }

        Long getMinimumPms() {
            return _minimumPms;
        }

        Long getJobListPriority() {
            return _jobListPriority;
        }

        String getCheWaitingAtPow() {
            return _cheWaitingAtPow;
        }

        Float getTandemProduction() {
            return _tandemProduction;
        }

        Float getQuadProduction() {
            return _quadProduction;
        }

        String getPowDriveDirection() {
            return _powDriveDirection;
        }

        Long getPowUncompletedWorkSort() {
            return _powUncompletedWorkSort;
        }
    }

    /**
     * Created when the object is constructed and bound to it. clone gives the copy a new view,
     * because a copied reference would keep reading the original's fields.
     */
    private AbstractPointOfWork.Fields _fields = new AbstractPointOfWork.Fields();

    private Long    _key;
    private Object  _uKey;
    private Long    _gKey;
    private Long    _tableId;
    private Long    _pKey;
    private String  _entityName;
    private Long    _objectVersion;
    /**
     * Numeric owner pool reference, reported by getValues, toString and the field view. It is kept
     * separately from _ownerPoolRef, which holds the Pool object.
     */
    private Long    _ownerPoolReference;
    private String  _name;
    private String  _clerk;
    private String  _visit;
    private Long    _cheId;
    private Float   _craneWidth;
    private Float   _production;
    private Float   _dualProduction;
    private Long    _dispatchMode;
    private Boolean _doubleCycling;
    private Boolean _needSendVisitToAbb;
    private Boolean _isBulkRunPow;
    private Boolean _isRailPow;
    private Boolean _doesTwoTwentiesLoad;
    private Boolean _doesTwoTwentiesDischarge;
    private Boolean _isDischargingToBuffer;
    private Boolean _isRoadPow;
    private String  _laneName;
    private Long    _quayOrder;
    private Long    _loadRequest;
    private Long    _loadAck;
    private Long    _yardCrane1;
    private Long    _yardCrane2;
    private Long    _yardCrane3;
    private Long    _yardCrane4;
    private Long    _yardCrane5;
    private Long    _maximumPms;
    private Long    _pushRate;
    private Boolean _autoPushRate;
    private Long    _relativePriority;
    private String  _voiceChannel;
    /**
     * One of the two mutable Date fields. The outer getters return copies of it, and clone gives a
     * copy its own.
     */
    private Date    _lastQuayOrRailAccess;
    private String  _qcVesselReference;
    private Long    _qcLastMoveType;
    private String  _qcVesselBay;
    private Long    _roadObjective;
    private String  _bufferName;
    private Float   _craneReachLeft;
    private Float   _craneReachRight;
    private Boolean _doNotMakeLate;
    private String  _terminalCode;
    private Float   _twinProduction;
    private Date    _lastDispatchTime;
    private Long    _minimumPms;
    private Long    _jobListPriority;
    private String  _cheWaitingAtPow;
    private Float   _tandemProduction;
    private Float   _quadProduction;
    private String  _powDriveDirection;
    private Long    _powUncompletedWorkSort;
    /**
     * Pool object returned by getOwnerPool. It does not appear in getValues or toString. replicate
     * with positive depth replaces it in the copy with a replicated pool.
     */
    private Pool   _ownerPoolRef;

    /**
     * False unless the object came from replicate, or from a clone of an object already flagged,
     * since clone copies the flag.
     */
    private boolean _replicated;

    /**
     * Used only in clone, to record a failed super.clone before it is rethrown as an Error.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractPointOfWork.class);

    //@formatter:on

    // CHECKSTYLE:ON
}
