/*
 * Pool entity base that keeps identification data (internal key, business key, object version),
 * shared cache fields and pool attributes in private fields. It exposes them through typed
 * getters, a generic MetafieldId map and a package-private Fields view. replicate() builds copies
 * through clone(), which rebinds the Fields view so that it reads the copy and not the source.
 * getValues() and getValue() rebuild their map from the current fields on every call. The fields
 * are only read in this class, and nothing is synchronized.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractPool;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.PoolBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AbstractPool entity interface implementation.
 */
@NotThreadSafe
public abstract class AbstractPool implements IAbstractPool, Cloneable
{
    /**
     * Instances are created through subclasses only.
     */
    protected AbstractPool()
    {
    }

    /* Identification and metadata
     ***********************************************************************************/

    @NotNull
    @Override
    public Long getKey()
    {
        return _key;
    }

    @NotNull
    @Override
    public Object getUKey()
    {
        return _uKey;
    }

    @NotNull
    @Override
    public Long getObjectVersion()
    {
        return _objectVersion;
    }

    @NotNull
    protected final Object clone()
    {
        try
        {
            // Shallow copy: the String, Long and Boolean references are shared with the source,
            // which does no harm because these types are immutable.
            AbstractPool result = (AbstractPool) super.clone();
            // super.clone() copies the reference to the source's Fields object, whose enclosing
            // instance is the source. Creating a new Fields bound to result makes getAllFields()
            // on the copy read the copy's own fields.
            result._fields = result.new Fields();

            return result;
        }
        catch (CloneNotSupportedException e)
        {
            final String message = "Unable to clone AbstractPool instance: " + e.getMessage();

            LOGGER.error(message, e);

            // The class implements Cloneable, so Object.clone() does not throw here in practice.
            // The checked exception is logged and rethrown as an Error, which lets clone() declare
            // no throws clause.
            throw new Error(message, e);
        }
    }

    @NotNull
    @Override
    public IDomainObject replicate(final int inDepth)
    {
        // A negative depth returns this same instance, unflagged. Any depth of zero or more gives
        // a one-level copy, because inDepth is used for nothing else. Example: replicate(-1) ==
        // this, while replicate(0).isReplicate() is true.
        if (inDepth < 0)
        {
            return this;
        }

        final AbstractPool result = (AbstractPool) clone();

        // Only the copy is flagged, and the source keeps its own value. Since clone() copies the
        // flag, the copy of an already replicated entity is flagged as well.
        result._replicated = true;

        return result;
    }

    @Override
    public boolean isReplicate()
    {
        return _replicated;
    }

    /**
     * key based comparison implementation.
     *
     * @param inOther other entity implementing any common interface.
     *
     * @return true if objects are of the same interface and refer the same database record, false otherwise.
     */
    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther)
    {
        // instanceof rejects null and other entity types before _key is dereferenced. _key itself
        // must be non-null, or this throws NullPointerException. Only the keys are compared, so
        // two instances with different versions or field values still match.
        return inOther instanceof IAbstractPool && _key.equals(inOther.getKey());
    }

    /* Shared abstract entity FIELDS
     ***********************************************************************************/

    @Override
    public String getOwner()
    {
        return _owner;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public Boolean getPoolLocked()
    {
        return _poolLocked;
    }

    @Override
    public Boolean getDispatcherLocked()
    {
        return _dispatcherLocked;
    }

    @Override
    public Boolean getIttPool()
    {
        return _ittPool;
    }

    @Override
    public Boolean getPrimeRoutePool()
    {
        return _primeRoutePool;
    }

    @Override
    public Long getDispatcherAddress()
    {
        return _dispatcherAddress;
    }

    /* Generic entity fields access
     ***********************************************************************************/

    @Nullable
    @Override
    public Object getValue(@Nullable final MetafieldId inFieldId)
    {
        // The whole map is built through getValues() for each single lookup. An unknown id and a
        // field holding null both return null.
        return getValues().get(inFieldId);
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues()
    {
        // A fresh map on each call, so callers never share one snapshot. _key, _uKey and the
        // replicated flag are not put in it.
        final Map<MetafieldId, Object> values = new HashMap<>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);

        values.put(PoolBizMetafield.OWNER, _owner);
        values.put(PoolBizMetafield.NAME, _name);
        values.put(PoolBizMetafield.POOL_LOCKED, _poolLocked);
        values.put(PoolBizMetafield.DISPATCHER_LOCKED, _dispatcherLocked);
        values.put(PoolBizMetafield.ITT_POOL, _ittPool);
        values.put(PoolBizMetafield.PRIME_ROUTE_POOL, _primeRoutePool);
        values.put(PoolBizMetafield.DISPATCHER_ADDRESS, _dispatcherAddress);

        // The map cannot be modified, and it keeps the field values as they were when it was
        // built; later field changes do not show in it.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString()
    {
        final ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("key", _key);

        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);

        // escapeJava turns quotes and control characters in the free-text fields into Java escape
        // sequences, so a line break in a name stays on one output line.
        builder.append("owner", StringEscapeUtils.escapeJava(_owner));
        builder.append("name", StringEscapeUtils.escapeJava(_name));
        builder.append("poolLocked", _poolLocked);
        builder.append("dispatcherLocked", _dispatcherLocked);
        builder.append("ittPool", _ittPool);
        builder.append("primeRoutePool", _primeRoutePool);
        builder.append("dispatcherAddress", _dispatcherAddress);

        return builder.toString();
    }

    /* Abstract entity metadata
     ***********************************************************************************/

    @NotNull
    public String getEntityName()
    {
        // Returns a constant, not the _entityName field that Fields.getEntityName() and
        // getValues() report, so the two values can differ.
        return "Pool";
    }

    @NotNull
    public String toLogString()
    {
        // Example: natural key ABC, key 42 and version 3 give Pool >ABC< 42{3}.
        final String logString =
                String.format("Pool >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());

        return logString;
    }

    @NotNull
    public String toErrorString()
    {
        final String errString = String.format("Pool >%s<", getNaturalKey());

        return errString;
    }

    /* IT local abstract entity interface
     ***********************************************************************************/

    @NotNull
    public Fields getAllFields()
    {
        // Returns the same Fields object on every call. It is created with the instance and
        // replaced only in clone().
        return _fields;
    }

    /**
     * Non-static inner class: each getter reads the enclosing entity's field at call time, so it
     * is a live view and not a snapshot. The getters are package-private, so only code in
     * com.talbero.ecn4.model.impl can use them.
     */
    public class Fields
    {

        Long getGKey()
        {
            return _gKey;
        }

        Long getTableId()
        {
            return _tableId;
        }

        Long getPKey()
        {
            return _pKey;
        }

        String getEntityName()
        {
            return _entityName;
        }

        Long getObjectVersion()
        {
            return _objectVersion;
        }

        String getOwner()
        {
            return _owner;
        }

        String getName()
        {
            return _name;
        }

        Boolean getPoolLocked()
        {
            return _poolLocked;
        }

        Boolean getDispatcherLocked()
        {
            return _dispatcherLocked;
        }

        Boolean getIttPool()
        {
            return _ittPool;
        }

        Boolean getPrimeRoutePool()
        {
            return _primeRoutePool;
        }

        Long getDispatcherAddress()
        {
            return _dispatcherAddress;
        }

    }

    /**
     * Bound to this instance at construction; clone() replaces it so that a copy does not keep
     * reading the source's fields.
     */
    private Fields _fields = new Fields();

    /* abstract entity entity fields
     ***********************************************************************************/

    /**
     * Internal database key.
     */
    private Long _key;

    /**
     * business key.
     */
    private Object _uKey;

    /**
     * PRIMARY remote primary key.
     */
    private Long _gKey;

    /**
     * table id, in addition to gKey.
     */
    private Long _tableId;

    /**
     * pKey.
     */
    private Long _pKey;

    /**
     * entity name.
     */
    private String _entityName;

    /**
     * Synch version.
     */
    private Long _objectVersion;

    /**
     * owner.
     */
    private String _owner;

    /**
     * name.
     */
    private String _name;

    /**
     * Indicates that the pool is locked.
     */
    private Boolean _poolLocked;

    /**
     * Indicates that the dispatcher is locked.
     */
    private Boolean _dispatcherLocked;

    /**
     * ittPool.
     */
    private Boolean _ittPool;

    /**
     * primeRoutePool.
     */
    private Boolean _primeRoutePool;

    /**
     * dispatcherAddress.
     */
    private Long _dispatcherAddress;

    /**
     * Indicates that entity is a replicated one.
     */
    private boolean _replicated;

    /* Resources
     ***********************************************************************************/

    private static final Logger LOGGER = Logger.getLogger(AbstractPool.class);
}
