/*
 * Stack-status entity base holding identification fields, shared cache fields, and a bin name,
 * grid lane and status characters. They are read through typed getters, a generic MetafieldId map
 * and a package-private Fields view. replicate() copies the entity through clone(), which rebinds
 * the Fields view to the copy. getValues() rebuilds its map from the current fields on every call,
 * and nothing here writes the fields or synchronizes access.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractStackStatus;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.StackStatusBizMetafield;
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
 * AbstractStackStatus entity interface implementation.
 */
@NotThreadSafe
public abstract class AbstractStackStatus implements IAbstractStackStatus, Cloneable
{
    /**
     * Instances are created through subclasses only.
     */
    protected AbstractStackStatus()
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
            // Shallow copy: all the copied references point to immutable String, Long and Boolean
            // values, so sharing them is harmless.
            AbstractStackStatus result = (AbstractStackStatus) super.clone();
            // Without this line the copy would keep the source's Fields object and read the
            // source's values through it.
            result._fields = result.new Fields();

            return result;
        }
        catch (CloneNotSupportedException e)
        {
            final String message = "Unable to clone AbstractStackStatus instance: " + e.getMessage();

            LOGGER.error(message, e);

            // Object.clone() does not throw for a Cloneable class, so this is logged and rethrown
            // as an Error, not declared as a checked exception.
            throw new Error(message, e);
        }
    }

    @NotNull
    @Override
    public IDomainObject replicate(final int inDepth)
    {
        // A negative depth returns this same instance. Any depth of zero or more returns a
        // one-level copy with the replicated flag set, because inDepth is not used beyond this
        // test.
        if (inDepth < 0)
        {
            return this;
        }

        final AbstractStackStatus result = (AbstractStackStatus) clone();

        // The flag is set on the copy only; clone() also carries it over when an already
        // replicated entity is copied.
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
        // null and other entity types are rejected by instanceof before _key is dereferenced. _key
        // must then be non-null, and field values and versions are ignored.
        return inOther instanceof IAbstractStackStatus && _key.equals(inOther.getKey());
    }

    /* Shared abstract entity FIELDS
     ***********************************************************************************/

    @Override
    public String getBinName()
    {
        return _binName;
    }

    @Override
    public Long getGridLane()
    {
        return _gridLane;
    }

    @Override
    public String getStatusChars()
    {
        return _statusChars;
    }

    /* Generic entity fields access
     ***********************************************************************************/

    @Nullable
    @Override
    public Object getValue(@Nullable final MetafieldId inFieldId)
    {
        // Each lookup builds the whole map first. An unknown id and a null field both return null.
        return getValues().get(inFieldId);
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues()
    {
        // A fresh map per call. _key, _uKey and the replicated flag are left out.
        final Map<MetafieldId, Object> values = new HashMap<>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);

        values.put(StackStatusBizMetafield.BIN_NAME, _binName);
        values.put(StackStatusBizMetafield.GRID_LANE, _gridLane);
        values.put(StackStatusBizMetafield.STATUS_CHARS, _statusChars);

        // The map cannot be modified, and it keeps the values of the moment it was built.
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

        // The string fields are passed through escapeJava, so quotes and control characters appear
        // as Java escape sequences.
        builder.append("binName", StringEscapeUtils.escapeJava(_binName));
        builder.append("gridLane", _gridLane);
        builder.append("statusChars", StringEscapeUtils.escapeJava(_statusChars));

        return builder.toString();
    }

    /* Abstract entity metadata
     ***********************************************************************************/

    @NotNull
    public String getEntityName()
    {
        // A constant, which can differ from the _entityName field reported by getValues() and
        // Fields.
        return "StackStatus";
    }

    @NotNull
    public String toLogString()
    {
        // Example: natural key B12, key 5 and version 1 give StackStatus >B12< 5{1}.
        final String logString =
                String.format("StackStatus >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());

        return logString;
    }

    @NotNull
    public String toErrorString()
    {
        final String errString = String.format("StackStatus >%s<", getNaturalKey());

        return errString;
    }

    /* IT local abstract entity interface
     ***********************************************************************************/

    @NotNull
    public Fields getAllFields()
    {
        // The same Fields object is returned on each call; clone() gives a copy its own.
        return _fields;
    }

    /**
     * Live inner-class view: each package-private getter reads the enclosing entity's field when
     * called.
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

        String getBinName()
        {
            return _binName;
        }

        Long getGridLane()
        {
            return _gridLane;
        }

        String getStatusChars()
        {
            return _statusChars;
        }

    }

    /**
     * Bound to this instance when it is constructed; clone() replaces it on the copy.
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
     * PRIMARY primary key.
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
     * StackStatus's binName.
     */
    private String _binName;

    /**
     * StackStatus's gridLane.
     */
    private Long _gridLane;

    /**
     * StackStatus's statusChars.
     */
    private String _statusChars;

    /**
     * Indicates that entity is a replicated one.
     */
    private boolean _replicated;

    /* Resources
     ***********************************************************************************/

    private static final Logger LOGGER = Logger.getLogger(AbstractStackStatus.class);
}
