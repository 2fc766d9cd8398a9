/*
 * Holds the stored values of one work-assignment record, with typed getters and setters, a
 * metafield map view (getValues) and a live raw-field view (Fields). The key constructor derives
 * the unique and primary keys and fixed defaults. replicate builds copies on top of clone. A depth
 * argument decides whether the linked Che is shared or replicated too. The linked Che reference
 * and its primary key are kept in step by setChe. Instances carry no synchronization, so callers
 * must confine each one to one thread or guard it themselves.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractWorkAssignment;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkAssignmentBizMetafield;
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
public abstract class AbstractWorkAssignment implements IAbstractWorkAssignment, Cloneable {

    /**
     * Leaves every value field null, including _key; only _fields is initialised here.
     */
    protected AbstractWorkAssignment() {
    }

    /**
     * Initializes a new instance.
     *
     * @param inKey Primary key.
     */
    protected AbstractWorkAssignment(@NotNull final Long inKey) {
        _key = inKey;
        // Example: key 42 gives the unique key "WorkAssignment:42", and _pKey below also becomes
        // 42.
        _uKey = "WorkAssignment:" + _key;
        _gKey = 0L;
        _tableId = 109L;
        _pKey = _key;
        _entityName = "";
        _objectVersion = 0L;
    }

    /**
     * Computes the XPS entity name associated with this domain object.
     *
     * @return Entity name.
     */
    @NotNull
    abstract String computeEntityName();

    @Override
    @NotNull
    public Long getKey() {
        return _key;
    }

    @Override
    @NotNull
    public Object getUKey() {
        return _uKey;
    }

    @Override
    @NotNull
    public Long getObjectVersion() {
        return _objectVersion;
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    public void setIdentifier(final String inIdentifier) {
        _identifier = inIdentifier;
    }

    @Override
    public Long getStatus() {
        return _status;
    }

    public void setStatus(final Long inStatus) {
        _status = inStatus;
    }

    @Override
    public Date getLastStatusUpdate() {
        // Reads go through Ecn4Util.copyNullSafe, and so do writes in the setter, so a null date
        // passes through as null.
        return Ecn4Util.copyNullSafe(_lastStatusUpdate);
    }

    public void setLastStatusUpdate(final Date inLastStatusUpdate) {
        _lastStatusUpdate = Ecn4Util.copyNullSafe(inLastStatusUpdate);
    }

    @Override
    public String getRawStatus() {
        return _rawStatus;
    }

    public void setRawStatus(final String inRawStatus) {
        _rawStatus = inRawStatus;
    }

    @Override
    public Date getLastRawStatusUpdate() {
        return Ecn4Util.copyNullSafe(_lastRawStatusUpdate);
    }

    public void setLastRawStatusUpdate(final Date inLastRawStatusUpdate) {
        _lastRawStatusUpdate = Ecn4Util.copyNullSafe(inLastRawStatusUpdate);
    }

    @Override
    public String getErrorDetails() {
        return _errorDetails;
    }

    public void setErrorDetails(final String inErrorDetails) {
        _errorDetails = inErrorDetails;
    }

    @Override
    public Che getChe() {
        return _cheRef;
    }

    public void setChe(final Che inChe) {
        // Both lines run together so the reference and the primary key reported by getValues as
        // CHE_PKEY stay consistent; _cheGkey is set separately and is not derived from the Che.
        _cheRef = inChe;
        _chePkey = Ecn4Util.getKey(inChe);
    }

    @Override
    public Long getCheGkey() {
        return _cheGkey;
    }

    public void setCheGkey(final Long inCheGkey) {
        _cheGkey = inCheGkey;
    }

    @Override
    public Long getMovePurpose() {
        return _movePurpose;
    }

    public void setMovePurpose(final Long inMovePurpose) {
        _movePurpose = inMovePurpose;
    }

    /**
     * Clones this instance. To clone an instance of this domain
     * object class, {@link #replicate(int)} must be called.
     *
     * @return Clone.
     */
    @Override
    @NotNull
    protected final Object clone() {
        // Final, and only reachable through replicate, so every copy goes through the depth and
        // replicated-flag handling there.
        AbstractWorkAssignment result;

        try {
            // The shallow copy shares _cheRef and all immutable wrappers. Only the mutable Date
            // fields and the inner Fields view need separate handling.
            result = (AbstractWorkAssignment) super.clone();
        } catch (CloneNotSupportedException e) {
            final String message = "Unable to clone AbstractWorkAssignment instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }

        // Dates are taken through the getters, which pass them through copyNullSafe, rather than
        // left as the shallow copy's references.
        result._lastStatusUpdate = getLastStatusUpdate();
        result._lastRawStatusUpdate = getLastRawStatusUpdate();
        // Fields is an inner class bound to its outer instance; without a fresh one, the clone's
        // getAllFields would keep reading the original's values.
        result._fields = result.new Fields();

        return result;
    }

    /**
     * Replicates this instance.
     *
     * @return Replicate.
     */
    @Override
    @NotNull
    public IDomainObject replicate(final int inDepth) {
        // A negative depth returns this very instance, so isReplicate keeps its current value and
        // no copy is made.
        if (inDepth < 0) {
            return this;
        }

        final AbstractWorkAssignment result = (AbstractWorkAssignment) clone();

        // Depth 0 leaves the clone sharing the same Che object; depth 2, for example, replicates
        // the Che with depth 1, which bounds how far the object graph is copied.
        if (inDepth > 0) {
            result._cheRef = _cheRef != null ?
                             (Che) _cheRef.replicate(inDepth - 1) :
                             null;
        }

        // Set only here, so instances built through the constructors report false until
        // replicated.
        result._replicated = true;
        return result;
    }

    /**
     * Determines if the instance is a replicate.
     *
     * @return {@code true} if it is a replicate, otherwise {@code false}.
     */
    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    /**
     * Determines if the instance, although not necessarily the same instance,
     * is related to the specified object by key.
     *
     * @param inOther Object to compare.
     *
     * @return {@code true} if this instance is related to the specified
     *         object, otherwise {@code false}.
     */
    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther) {
        // The instanceof test makes null and non-work-assignment objects return false; any work
        // assignment with an equal key matches, whatever its concrete class.
        return inOther instanceof IAbstractWorkAssignment &&
               _key.equals(inOther.getKey());
    }

    @Override
    @Nullable
    public Object getValue(@Nullable final MetafieldId inFieldId) {
        // Builds the whole map for a single lookup; an id that is not one of the map's keys gives
        // null, as does a field whose value is null.
        return getValues().get(inFieldId);
    }

    @Override
    @NotNull
    public Map<MetafieldId, Object> getValues() {
        // A new HashMap on each call, so null field values are kept as entries and later field
        // changes do not show up in maps already returned.
        final Map<MetafieldId, Object> values = new HashMap<>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(WorkAssignmentBizMetafield.IDENTIFIER, _identifier);
        values.put(WorkAssignmentBizMetafield.STATUS, _status);
        values.put(WorkAssignmentBizMetafield.LAST_STATUS_UPDATE, _lastStatusUpdate);
        values.put(WorkAssignmentBizMetafield.RAW_STATUS, _rawStatus);
        values.put(WorkAssignmentBizMetafield.LAST_RAW_STATUS_UPDATE, _lastRawStatusUpdate);
        values.put(WorkAssignmentBizMetafield.ERROR_DETAILS, _errorDetails);
        values.put(WorkAssignmentBizMetafield.CHE_PKEY, _chePkey);
        values.put(WorkAssignmentBizMetafield.CHE_GKEY, _cheGkey);
        values.put(WorkAssignmentBizMetafield.MOVE_PURPOSE, _movePurpose);

        // The wrapper makes put and remove throw, so callers cannot alter the returned map.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        // The free-text fields are Java-escaped so quotes and control characters appear as escape
        // sequences in the output.
        builder.append("identifier", StringEscapeUtils.escapeJava(_identifier));
        builder.append("status", _status);
        builder.append("lastStatusUpdate", _lastStatusUpdate);
        builder.append("rawStatus", StringEscapeUtils.escapeJava(_rawStatus));
        builder.append("lastRawStatusUpdate", _lastRawStatusUpdate);
        builder.append("errorDetails", StringEscapeUtils.escapeJava(_errorDetails));
        builder.append("chePkey", _chePkey);
        builder.append("cheGkey", _cheGkey);
        builder.append("movePurpose", _movePurpose);

        return builder.toString();
    }

    /**
     * Retrieves the name of the entity.
     *
     * @return Name.
     */
    @Override
    @NotNull
    public String getEntityName() {
        // Returns this constant, not the _entityName field, which the key constructor sets to an
        // empty string and getValues reports.
        return "WorkAssignment";
    }

    /**
     * Retrieves the string representation of this instance to be used in log
     * messages.
     *
     * @return String representation.
     */
    @Override
    @NotNull
    public String toLogString() {
        // With key 42 and version 0 this ends in "42{0}"; the error form below leaves out key and
        // version.
        final String logString = String.format("WorkAssignment >%s< %d{%d}",
                                               getNaturalKey(),
                                               getKey(),
                                               getObjectVersion());
        return logString;
    }

    /**
     * Retrieves the string representation of this instance to be used in error
     * messages.
     *
     * @return String representation.
     */
    @Override
    @NotNull
    public String toErrorString() {
        final String errString = String.format("WorkAssignment >%s<", getNaturalKey());
        return errString;
    }

    /**
     * Retrieves the <tt>Fields</tt> object instance for this object.
     *
     * @return <tt>Fields</tt> object corresponding to this object.
     */
    @NotNull
    public Fields getAllFields() {
        return _fields;
    }

    /**
     * <code>Fields</code> gives direct access to the raw field values.
     */
    public class Fields {
        /**
         * The getters read the outer instance's fields at call time, and dates are returned as
         * stored, without going through copyNullSafe.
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

        String getIdentifier() {
            return _identifier;
        }

        Long getStatus() {
            return _status;
        }

        Date getLastStatusUpdate() {
            return _lastStatusUpdate;
        }

        String getRawStatus() {
            return _rawStatus;
        }

        Date getLastRawStatusUpdate() {
            return _lastRawStatusUpdate;
        }

        String getErrorDetails() {
            return _errorDetails;
        }

        Long getChePkey() {
            return _chePkey;
        }

        Long getCheGkey() {
            return _cheGkey;
        }

        Long getMovePurpose() {
            return _movePurpose;
        }
    }

    /**
     * Bound to this instance when it is created; clone replaces it so each copy reads its own
     * fields.
     */
    private Fields _fields = new Fields();

    private Long _key;
    private Object _uKey;

    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;
    private String _identifier;
    private Long _status;
    private Date _lastStatusUpdate;
    private String _rawStatus;
    private Date _lastRawStatusUpdate;
    private String _errorDetails;
    /**
     * Written only by setChe, from the given Che's key.
     */
    private Long _chePkey;
    private Long _cheGkey;
    private Long _movePurpose;
    
    /**
     * Shared with the source by a depth-0 replicate, replicated when the depth is greater than 0.
     */
    private Che _cheRef;

    private boolean _replicated;

    private static final Logger LOGGER = Logger.getLogger(AbstractWorkAssignment.class);

}
