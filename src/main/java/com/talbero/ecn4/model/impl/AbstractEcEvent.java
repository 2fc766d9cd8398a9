/*
 * Holds the data of one EcEvent domain object: a key, a derived unique key, five shared
 * bookkeeping values and thirty nullable event attributes, each attribute with a plain getter and
 * setter. Callers can read the values in three ways: through the typed getters, through getValues
 * and getValue as a map keyed by metafield ids that is rebuilt on every call, and through the
 * package-private Fields view. replicate produces a flagged clone whose Fields view is bound to
 * the clone rather than to this object. None of the methods synchronise, so an instance must not
 * be read on one thread while another thread is setting it.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractEcEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.EcEventBizMetafield;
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
 * Implementation of class representing metadata for an EcEvent entity object in the domain model.
 */
@NotThreadSafe
public abstract class AbstractEcEvent implements IAbstractEcEvent, Cloneable {

    /**
     * Leaves every field at its Java default of null or false, key included; no method in this
     * class assigns the key or the bookkeeping values afterwards.
     */
    protected AbstractEcEvent() {
        // Do nothing
    }

    /**
     * Constructs a new instance with the specified key.
     *
     * @param inKey The key for the instance.
     */
    protected AbstractEcEvent(@NotNull final Long inKey) {
        _key = inKey;
        // The unique key is the type prefix joined to the key, so key 42 gives "EcEvent:42".
        _uKey = "EcEvent:" + _key;
        _gKey = 0L;
        // The table id is a fixed literal for every instance built through this constructor.
        _tableId = 56L;
        // pKey mirrors the key, while gKey and objectVersion start at zero and entityName starts
        // empty.
        _pKey = _key;
        _entityName = "";
        _objectVersion = 0L;
    }

    /**
     * Computes a descriptive name for the instance.
     *
     * @return A <code>String</code> containing the descriptive name for the instance.
     */
    @NotNull
    abstract String computeEntityName();

    @NotNull
    @Override
    public Long getKey() {
        return _key;
    }

    @NotNull
    @Override
    public Object getUKey() {
        return _uKey;
    }

    @NotNull
    @Override
    public Long getObjectVersion() {
        return _objectVersion;
    }

    @Override
    public Date getTimestamp() {
        // Both this getter and setTimestamp pass the date through Ecn4Util.copyNullSafe instead of
        // handing over the field itself, but getValues and Fields.getTimestamp return the stored
        // field directly.
        return Ecn4Util.copyNullSafe(_timestamp);
    }

    public void setTimestamp(final Date inTimestamp) {
        _timestamp = Ecn4Util.copyNullSafe(inTimestamp);
    }

    @Override
    public Long getType() {
        return _type;
    }

    public void setType(final Long inType) {
        _type = inType;
    }

    @Override
    public Long getCheId() {
        return _cheId;
    }

    public void setCheId(final Long inCheId) {
        _cheId = inCheId;
    }

    @Override
    public String getCheName() {
        return _cheName;
    }

    public void setCheName(final String inCheName) {
        _cheName = inCheName;
    }

    @Override
    public String getOperatorName() {
        return _operatorName;
    }

    public void setOperatorName(final String inOperatorName) {
        _operatorName = inOperatorName;
    }

    @Override
    public Long getSubType() {
        return _subType;
    }

    public void setSubType(final Long inSubType) {
        _subType = inSubType;
    }

    @Override
    public String getTypeDescription() {
        return _typeDescription;
    }

    public void setTypeDescription(final String inTypeDescription) {
        _typeDescription = inTypeDescription;
    }

    @Override
    public Long getFromCheIdName() {
        return _fromCheIdName;
    }

    public void setFromCheIdName(final Long inFromCheIdName) {
        _fromCheIdName = inFromCheIdName;
    }

    @Override
    public Long getToCheIdName() {
        return _toCheIdName;
    }

    public void setToCheIdName(final Long inToCheIdName) {
        _toCheIdName = inToCheIdName;
    }

    @Override
    public String getUnitIdName() {
        return _unitIdName;
    }

    public void setUnitIdName(final String inUnitIdName) {
        _unitIdName = inUnitIdName;
    }

    @Override
    public String getPowName() {
        return _powName;
    }

    public void setPowName(final String inPowName) {
        _powName = inPowName;
    }

    @Override
    public String getPoolName() {
        return _poolName;
    }

    public void setPoolName(final String inPoolName) {
        _poolName = inPoolName;
    }

    @Override
    public String getWorkQueue() {
        return _workQueue;
    }

    public void setWorkQueue(final String inWorkQueue) {
        _workQueue = inWorkQueue;
    }

    @Override
    public Long getTravelDistance() {
        return _travelDistance;
    }

    public void setTravelDistance(final Long inTravelDistance) {
        _travelDistance = inTravelDistance;
    }

    @Override
    public String getMoveKind() {
        return _moveKind;
    }

    public void setMoveKind(final String inMoveKind) {
        _moveKind = inMoveKind;
    }

    @Override
    public Boolean getIsTwinMove() {
        return _isTwinMove;
    }

    public void setIsTwinMove(final Boolean inIsTwinMove) {
        _isTwinMove = inIsTwinMove;
    }

    @Override
    public Long getStartDistance() {
        return _startDistance;
    }

    public void setStartDistance(final Long inStartDistance) {
        _startDistance = inStartDistance;
    }

    @Override
    public Long getWorkAssignmentGkey() {
        return _workAssignmentGkey;
    }

    public void setWorkAssignmentGkey(final Long inWorkAssignmentGkey) {
        _workAssignmentGkey = inWorkAssignmentGkey;
    }

    @Override
    public String getWorkAssignmentId() {
        return _workAssignmentId;
    }

    public void setWorkAssignmentId(final String inWorkAssignmentId) {
        _workAssignmentId = inWorkAssignmentId;
    }

    @Override
    public String getUnitReference() {
        return _unitReference;
    }

    public void setUnitReference(final String inUnitReference) {
        _unitReference = inUnitReference;
    }

    @Override
    public String getTransactionId() {
        return _transactionId;
    }

    public void setTransactionId(final String inTransactionId) {
        _transactionId = inTransactionId;
    }

    @Override
    public Long getXpsLocType() {
        return _xpsLocType;
    }

    public void setXpsLocType(final Long inXpsLocType) {
        _xpsLocType = inXpsLocType;
    }

    @Override
    public String getLocId() {
        return _locId;
    }

    public void setLocId(final String inLocId) {
        _locId = inLocId;
    }

    @Override
    public String getLocSlot() {
        return _locSlot;
    }

    public void setLocSlot(final String inLocSlot) {
        _locSlot = inLocSlot;
    }

    @Override
    public Long getXpsUnladenLocType() {
        return _xpsUnladenLocType;
    }

    public void setXpsUnladenLocType(final Long inXpsUnladenLocType) {
        _xpsUnladenLocType = inXpsUnladenLocType;
    }

    @Override
    public String getUnladenLocId() {
        return _unladenLocId;
    }

    public void setUnladenLocId(final String inUnladenLocId) {
        _unladenLocId = inUnladenLocId;
    }

    @Override
    public String getUnladenLocSlot() {
        return _unladenLocSlot;
    }

    public void setUnladenLocSlot(final String inUnladenLocSlot) {
        _unladenLocSlot = inUnladenLocSlot;
    }

    @Override
    public Long getXpsLadenLocType() {
        return _xpsLadenLocType;
    }

    public void setXpsLadenLocType(final Long inXpsLadenLocType) {
        _xpsLadenLocType = inXpsLadenLocType;
    }

    @Override
    public String getLadenLocId() {
        return _ladenLocId;
    }

    public void setLadenLocId(final String inLadenLocId) {
        _ladenLocId = inLadenLocId;
    }

    @Override
    public String getLadenLocSlot() {
        return _ladenLocSlot;
    }

    public void setLadenLocSlot(final String inLadenLocSlot) {
        _ladenLocSlot = inLadenLocSlot;
    }

    @NotNull
    @Override
    protected final Object clone() {
        final AbstractEcEvent result;
        try {
            // Object.clone makes a field-by-field shallow copy. Because the class implements
            // Cloneable, the catch branch is not expected to run, and if it does the checked
            // exception is wrapped in an Error.
            result = (AbstractEcEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            final String message = "Unable to clone AbstractEcEvent instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }

        // Sets the copy's timestamp from getTimestamp, so the copy goes through the same
        // copyNullSafe route as a normal read.
        result._timestamp = this.getTimestamp();  // deep copy
        // Fields is an inner class bound to its enclosing instance. Without this line, the clone's
        // view would still read the original's fields, and later setter calls on the clone would
        // not show through getAllFields.
        result._fields = result.new Fields();

        return result;
    }

    @NotNull
    @Override
    public IDomainObject replicate(final int inDepth) {
        // A negative depth returns this same object, which is not flagged as a replicate.
        if(inDepth < 0) {
            return this;
        }

        // Every depth of zero or more gives the same one-level clone, because inDepth is not
        // passed on.
        final AbstractEcEvent result = (AbstractEcEvent) clone();

        // Only the copy is marked, so isReplicate stays false on the object that was replicated.
        result._replicated = true;

        return result;
    }

    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther) {
        // Only the interface type and the key are compared, so any IAbstractEcEvent whose key
        // equals this one's matches (keys 7L and 7L match), whatever its class or its other
        // values.
        return (inOther instanceof IAbstractEcEvent)
                && (_key.equals(inOther.getKey()));
    }

    @Nullable
    @Override
    public Object getValue(@Nullable final MetafieldId inFieldId) {
        // Builds the whole map and then looks up one id. An id that is null or unknown returns
        // null, and so does a known field that holds null, so the result cannot tell those cases
        // apart.
        return getValues().get(inFieldId);
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues() {
        // A new HashMap is filled on every call: 5 shared entries plus 30 event entries, 35 in
        // all. A map taken earlier does not reflect later setter calls.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        // The stored Date object itself is placed here, not the copyNullSafe result that
        // getTimestamp returns.
        values.put(EcEventBizMetafield.TIMESTAMP, _timestamp);
        values.put(EcEventBizMetafield.TYPE, _type);
        values.put(EcEventBizMetafield.CHE_ID, _cheId);
        values.put(EcEventBizMetafield.CHE_NAME, _cheName);
        values.put(EcEventBizMetafield.OPERATOR_NAME, _operatorName);
        values.put(EcEventBizMetafield.SUB_TYPE, _subType);
        values.put(EcEventBizMetafield.TYPE_DESCRIPTION, _typeDescription);
        values.put(EcEventBizMetafield.FROM_CHE_ID_NAME, _fromCheIdName);
        values.put(EcEventBizMetafield.TO_CHE_ID_NAME, _toCheIdName);
        values.put(EcEventBizMetafield.UNIT_ID_NAME, _unitIdName);
        values.put(EcEventBizMetafield.POW_NAME, _powName);
        values.put(EcEventBizMetafield.POOL_NAME, _poolName);
        values.put(EcEventBizMetafield.WORK_QUEUE, _workQueue);
        values.put(EcEventBizMetafield.TRAVEL_DISTANCE, _travelDistance);
        values.put(EcEventBizMetafield.MOVE_KIND, _moveKind);
        values.put(EcEventBizMetafield.IS_TWIN_MOVE, _isTwinMove);
        values.put(EcEventBizMetafield.START_DISTANCE, _startDistance);
        values.put(EcEventBizMetafield.WORK_ASSIGNMENT_GKEY, _workAssignmentGkey);
        values.put(EcEventBizMetafield.WORK_ASSIGNMENT_ID, _workAssignmentId);
        values.put(EcEventBizMetafield.UNIT_REFERENCE, _unitReference);
        values.put(EcEventBizMetafield.TRANSACTION_ID, _transactionId);
        values.put(EcEventBizMetafield.XPS_LOC_TYPE, _xpsLocType);
        values.put(EcEventBizMetafield.LOC_ID, _locId);
        values.put(EcEventBizMetafield.LOC_SLOT, _locSlot);
        values.put(EcEventBizMetafield.XPS_UNLADEN_LOC_TYPE, _xpsUnladenLocType);
        values.put(EcEventBizMetafield.UNLADEN_LOC_ID, _unladenLocId);
        values.put(EcEventBizMetafield.UNLADEN_LOC_SLOT, _unladenLocSlot);
        values.put(EcEventBizMetafield.XPS_LADEN_LOC_TYPE, _xpsLadenLocType);
        values.put(EcEventBizMetafield.LADEN_LOC_ID, _ladenLocId);
        values.put(EcEventBizMetafield.LADEN_LOC_SLOT, _ladenLocSlot);

        // The wrapper blocks put and remove on the returned map, but the values are the field
        // objects themselves.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        // Shows the key and every data field but leaves out the unique key, the replicate flag and
        // the Fields view.
        final ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("key", _key);
        /*
         * NOTE: The unique key is not included in the string.
         */

        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("timestamp", _timestamp);
        builder.append("type", _type);
        builder.append("cheId", _cheId);
        // escapeJava turns quotes and control characters into Java escapes, so a name containing a
        // newline appears as \n on one line. A null name stays null.
        builder.append("cheName", StringEscapeUtils.escapeJava(_cheName));
        builder.append("operatorName", StringEscapeUtils.escapeJava(_operatorName));
        builder.append("subType", _subType);
        builder.append("typeDescription", StringEscapeUtils.escapeJava(_typeDescription));
        builder.append("fromCheIdName", _fromCheIdName);
        builder.append("toCheIdName", _toCheIdName);
        builder.append("unitIdName", StringEscapeUtils.escapeJava(_unitIdName));
        builder.append("powName", StringEscapeUtils.escapeJava(_powName));
        builder.append("poolName", StringEscapeUtils.escapeJava(_poolName));
        builder.append("workQueue", StringEscapeUtils.escapeJava(_workQueue));
        builder.append("travelDistance", _travelDistance);
        builder.append("moveKind", StringEscapeUtils.escapeJava(_moveKind));
        builder.append("isTwinMove", _isTwinMove);
        builder.append("startDistance", _startDistance);
        builder.append("workAssignmentGkey", _workAssignmentGkey);
        builder.append("workAssignmentId", StringEscapeUtils.escapeJava(_workAssignmentId));
        builder.append("unitReference", StringEscapeUtils.escapeJava(_unitReference));
        builder.append("transactionId", StringEscapeUtils.escapeJava(_transactionId));
        builder.append("xpsLocType", _xpsLocType);
        builder.append("locId", StringEscapeUtils.escapeJava(_locId));
        builder.append("locSlot", StringEscapeUtils.escapeJava(_locSlot));
        builder.append("xpsUnladenLocType", _xpsUnladenLocType);
        builder.append("unladenLocId", StringEscapeUtils.escapeJava(_unladenLocId));
        builder.append("unladenLocSlot", StringEscapeUtils.escapeJava(_unladenLocSlot));
        builder.append("xpsLadenLocType", _xpsLadenLocType);
        builder.append("ladenLocId", StringEscapeUtils.escapeJava(_ladenLocId));
        builder.append("ladenLocSlot", StringEscapeUtils.escapeJava(_ladenLocSlot));

        return builder.toString();
    }

    @NotNull
    @Override
    public String getEntityName() {
        // Returns the constant type name. This is separate from the _entityName field, which the
        // key constructor sets to empty and which appears in getValues, toString and Fields.
        return "EcEvent";
    }

    @NotNull
    @Override
    public String toLogString() {
        // With natural key ABC, key 42 and version 0, the result is "EcEvent >ABC< 42{0}".
        final String logString = String.format(
                "EcEvent >%s< %d{%d}",
                getNaturalKey(),
                getKey(),
                getObjectVersion());

        return logString;
    }

    @NotNull
    @Override
    public String toErrorString() {
        // Shorter than toLogString: it gives only the natural key, with no key or version.
        final String errString = String.format("EcEvent >%s<", getNaturalKey());

        return errString;
    }

    @NotNull
    public Fields getAllFields() {
        return _fields;
    }

    /**
     * Each Fields instance reads live from the enclosing event. Its accessors are package-private,
     * so only code in this package can call them even though the class is public.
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
            return _entityName;
        }

        Long getObjectVersion() {
            return _objectVersion;
        }

        /**
         * Returns the stored Date itself, unlike the public getTimestamp, which goes through
         * copyNullSafe.
         */
        Date getTimestamp() {
            return _timestamp;
        }

        Long getType() {
            return _type;
        }

        Long getCheId() {
            return _cheId;
        }

        String getCheName() {
            return _cheName;
        }

        String getOperatorName() {
            return _operatorName;
        }

        Long getSubType() {
            return _subType;
        }

        String getTypeDescription() {
            return _typeDescription;
        }

        Long getFromCheIdName() {
            return _fromCheIdName;
        }

        Long getToCheIdName() {
            return _toCheIdName;
        }

        String getUnitIdName() {
            return _unitIdName;
        }

        String getPowName() {
            return _powName;
        }

        String getPoolName() {
            return _poolName;
        }

        String getWorkQueue() {
            return _workQueue;
        }

        Long getTravelDistance() {
            return _travelDistance;
        }

        String getMoveKind() {
            return _moveKind;
        }

        Boolean getIsTwinMove() {
            return _isTwinMove;
        }

        Long getStartDistance() {
            return _startDistance;
        }

        Long getWorkAssignmentGkey() {
            return _workAssignmentGkey;
        }

        String getWorkAssignmentId() {
            return _workAssignmentId;
        }

        String getUnitReference() {
            return _unitReference;
        }

        String getTransactionId() {
            return _transactionId;
        }

        Long getXpsLocType() {
            return _xpsLocType;
        }

        String getLocId() {
            return _locId;
        }

        String getLocSlot() {
            return _locSlot;
        }

        Long getXpsUnladenLocType() {
            return _xpsUnladenLocType;
        }

        String getUnladenLocId() {
            return _unladenLocId;
        }

        String getUnladenLocSlot() {
            return _unladenLocSlot;
        }

        Long getXpsLadenLocType() {
            return _xpsLadenLocType;
        }

        String getLadenLocId() {
            return _ladenLocId;
        }

        String getLadenLocSlot() {
            return _ladenLocSlot;
        }
    }

    /**
     * Created once per instance when the object is constructed; clone gives the copy its own view.
     */
    private Fields _fields = new Fields();

    /**
     * Set only by the key constructor. equalsByKey, getKey and both log strings read it.
     */
    private Long _key;
    /**
     * Built once from the key and kept out of toString.
     */
    private Object _uKey;

    /**
     * Shared bookkeeping values exposed through getValues under the XpsObjectSharedBizMetafield
     * ids.
     */
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;

    private Date _timestamp;
    private Long _type;
    private Long _cheId;
    private String _cheName;
    private String _operatorName;
    private Long _subType;
    private String _typeDescription;
    private Long _fromCheIdName;
    private Long _toCheIdName;
    private String _unitIdName;
    private String _powName;
    private String _poolName;
    private String _workQueue;
    private Long _travelDistance;
    private String _moveKind;
    private Boolean _isTwinMove;
    private Long _startDistance;
    private Long _workAssignmentGkey;
    private String _workAssignmentId;
    private String _unitReference;
    private String _transactionId;
    private Long _xpsLocType;
    private String _locId;
    private String _locSlot;
    private Long _xpsUnladenLocType;
    private String _unladenLocId;
    private String _unladenLocSlot;
    private Long _xpsLadenLocType;
    private String _ladenLocId;
    private String _ladenLocSlot;

    /**
     * False on every object except copies made by replicate with a depth of zero or more.
     */
    private boolean _replicated;

    /**
     * Used only to record the wrapped exception when clone fails.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractEcEvent.class);
}
