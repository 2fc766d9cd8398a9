/*
 * Shared-parameter entity base holding identification fields, shared cache fields, and an id,
 * version, name and collection of parameter strings. They are read through typed getters, a
 * generic MetafieldId map and a package-private Fields view. replicate() relies on clone(), which
 * gives the copy its own parameters list and its own Fields view. getParameters() hands out a copy
 * of the collection, while getValues(), toString() and Fields.getParameters() use the stored
 * collection itself. _parameters must be non-null before getParameters(), clone() or replicate()
 * is called.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractSharedParameter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.SharedParametersBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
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
 * AbstractSharedParameter entity interface implementation.
 */
@NotThreadSafe
public abstract class AbstractSharedParameter implements IAbstractSharedParameter, Cloneable
{
    /**
     * Instances are created through subclasses only.
     */
    protected AbstractSharedParameter()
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

    /**
     * Shallow copy, except that the parameters collection is replaced with a new list and the
     * Fields view is rebound to the copy. This keeps
     * the copy and the source from sharing one mutable collection.
     */
    @NotNull
    protected final Object clone()
    {
        final AbstractSharedParameter result;

        try
        {
            // The assignment sits outside the try, so result is definitely assigned when the code
            // after the catch runs.
            result = (AbstractSharedParameter) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            final String message = "Unable to clone AbstractSharedParameter instance: " + e.getMessage();

            LOGGER.error(message, e);

            // The class implements Cloneable, so this path is not taken in practice. The checked
            // exception is logged and turned into an Error.
            throw new Error(message, e);
        }

        // getParameters() runs on this source entity, so the copy receives a new ArrayList with
        // the source's elements in the same order. A null _parameters makes this throw
        // NullPointerException.
        result._parameters = getParameters();
        // The copied Fields would still read the source through its enclosing instance; a new one
        // bound to result reads the copy.
        result._fields = result.new Fields();

        return result;
    }

    @NotNull
    @Override
    public IDomainObject replicate(final int inDepth)
    {
        // A negative depth returns this same instance, unflagged. Zero or more returns a flagged
        // copy, and inDepth has no other effect. Example: replicate(-1) == this, while
        // replicate(2).isReplicate() is true.
        if (inDepth < 0)
        {
            return this;
        }

        final AbstractSharedParameter result = (AbstractSharedParameter) clone();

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
        // null and non-IAbstractSharedParameter arguments fail the instanceof test. Otherwise _key
        // must be non-null, and only the keys are compared.
        return inOther instanceof IAbstractSharedParameter && _key.equals(inOther.getKey());
    }

    /* Shared abstract entity FIELDS
     ***********************************************************************************/

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public Long getVersion()
    {
        return _version;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public Collection<String> getParameters()
    {
        // Returns a new ArrayList on each call, so changes made by the caller never reach
        // _parameters. The element order follows the stored collection's iteration order.
        return new ArrayList<>(_parameters);
    }

    /* Generic entity fields access
     ***********************************************************************************/

    @Nullable
    @Override
    public Object getValue(@Nullable final MetafieldId inFieldId)
    {
        // Builds the full map for each lookup. An unknown id and a null field value both return
        // null.
        return getValues().get(inFieldId);
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues()
    {
        final Map<MetafieldId, Object> values = new HashMap<>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);

        values.put(SharedParametersBizMetafield.ID, _id);
        values.put(SharedParametersBizMetafield.VERSION, _version);
        values.put(SharedParametersBizMetafield.NAME, _name);
        // Stores the collection itself, not a copy. The unmodifiable map blocks put and remove on
        // the map, but changes made through this collection still show up.
        values.put(SharedParametersBizMetafield.PARAMETERS, _parameters);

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

        builder.append("id", StringEscapeUtils.escapeJava(_id));
        builder.append("version", _version);
        builder.append("name", StringEscapeUtils.escapeJava(_name));
        // Appended through the collection's own toString, without the escaping applied to id and
        // name.
        builder.append("parameters", _parameters);

        return builder.toString();
    }

    /* Abstract entity metadata
     ***********************************************************************************/

    @NotNull
    public String getEntityName()
    {
        // A constant, independent of the _entityName field that Fields.getEntityName() returns.
        return "SharedParameter";
    }

    @NotNull
    public String toLogString()
    {
        // Example: natural key P1, key 7 and version 2 give SharedParameter >P1< 7{2}.
        final String logString =
                String.format("SharedParameter >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());

        return logString;
    }

    @NotNull
    public String toErrorString()
    {
        final String errString = String.format("SharedParameter >%s<", getNaturalKey());

        return errString;
    }

    /* IT local abstract entity interface
     ***********************************************************************************/

    @NotNull
    public Fields getAllFields()
    {
        // The same Fields object is returned each time until clone() gives a copy its own.
        return _fields;
    }

    /**
     * Inner-class view whose package-private getters read the enclosing entity's fields at call
     * time.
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

        String getId()
        {
            return _id;
        }

        Long getVersion()
        {
            return _version;
        }

        String getName()
        {
            return _name;
        }

        Collection<String> getParameters()
        {
            // Returns the live collection, unlike the outer getParameters(), which copies it.
            return _parameters;
        }

    }

    /**
     * Bound to this instance when it is constructed; clone() rebinds it on the copy.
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
     * SharedParameter's id.
     */
    private String _id;

    /**
     * SharedParameter's version.
     */
    private Long _version;

    /**
     * SharedParameter's name.
     */
    private String _name;

    /**
     * SharedParameter's parameters.
     */
    private Collection<String> _parameters;

    /**
     * Indicates that entity is a replicated one.
     */
    private boolean _replicated;

    /* Resources
     ***********************************************************************************/

    private static final Logger LOGGER = Logger.getLogger(AbstractSharedParameter.class);
}
