package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractMoveKindAllowed;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.MoveKindAllowedBizMetafield;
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
 * This class represents the reference data related to move kinds allowed.
 */
@NotThreadSafe
public abstract class AbstractMoveKindAllowed implements IAbstractMoveKindAllowed, Cloneable
{
    /**
     * Subclasses are expected to fill the private fields; every field starts as null and
     * _replicated starts as false.
     */
    protected AbstractMoveKindAllowed()
    {
        super();
    }

    @Override
    @NotNull
    public Long getKey()
    {
        return _key;
    }

    @Override
    @NotNull
    public Object getUKey()
    {
        return _uKey;
    }

    @Override
    @NotNull
    public Long getObjectVersion()
    {
        return _objectVersion;
    }

    /**
     * Object.clone makes a shallow copy; the _fields facade is rebound to the copy, so
     * getAllFields on a copy reads the copy's values.
     */
    @Override
    @NotNull
    protected final Object clone()
    {
        try
        {
            final AbstractMoveKindAllowed result = (AbstractMoveKindAllowed) super.clone();
            result._fields = result.new Fields();
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            final String message = "Unable to clone AbstractMoveKindAllowed instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }
    }

    /**
     * A negative depth returns this instance unchanged and unmarked. Any depth of zero or more
     * gives one shallow copy, and the depth is not used further.
     */
    @Override
    @NotNull
    public IDomainObject replicate(final int inDepth)
    {
        if (inDepth < 0)
        {
            return this;
        }

        final AbstractMoveKindAllowed result = (AbstractMoveKindAllowed) clone(); // Create a copy.
        result._replicated = true; // And mark it as replicate.
        return result;
    }

    @Override
    public boolean isReplicate()
    {
        return _replicated;
    }

    // ------------------------------------------------------------------------------- Other methods

    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther)
    {
        // A null or foreign argument gives false. A null _key on this instance throws
        // NullPointerException. Versions are not compared.
        return inOther instanceof IAbstractMoveKindAllowed && _key.equals(inOther.getKey());
    }

    /**
     * Returns the value of the specified metafield instance or null otherwise.
     */
    @Override
    @Nullable
    public Object getValue(@Nullable final MetafieldId inFieldId)
    {
        // The whole map is rebuilt on every call. A null or unknown id and a null field value both
        // give null.
        return getValues().get(inFieldId);
    }

    /**
     * Returns the values of all the metafields defined for this instance as an unmodifiable map.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> getValues()
    {
        // Fields holding null are still put as keys. _key, _uKey and _replicated are left out.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(MoveKindAllowedBizMetafield.BIN_NAME, _binName);
        values.put(MoveKindAllowedBizMetafield.MOVE_KINDS, _moveKinds);
        return Collections.unmodifiableMap(values);
    }

    /**
     * escapeJava keeps quotes and line breaks in the string fields on one line, and a null value
     * stays null.
     */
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
        builder.append("binName", StringEscapeUtils.escapeJava(_binName));
        builder.append("moveKinds", StringEscapeUtils.escapeJava(_moveKinds));
        return builder.toString();
    }

    /**
     * Returns the constant "MoveKindAllowed".
     */
    @Override
    @NotNull
    public String getEntityName()
    {
        return "MoveKindAllowed";
    }

    /**
     * Returns a string of the form: MoveKindAllowed >natural_key< key{version}.
     */
    @Override
    @NotNull
    public String toLogString()
    {
        final String logString = String.format("MoveKindAllowed >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    /**
     * Returns a string of the form: MoveKindAllowed >natural_key<.
     */
    @Override
    @NotNull
    public String toErrorString()
    {
        final String errString = String.format("MoveKindAllowed >%s<", getNaturalKey());
        return errString;
    }

    @NotNull
    public Fields getAllFields()
    {
        return _fields;
    }

    /**
     * This class provides a name-safe access facade to all fields in the enclosing class {@link
     * AbstractMoveKindAllowed}.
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

        String getMoveKinds()
        {
            return _moveKinds;
        }
    }

    @Override
    public String getBinName() {
        return _binName;
    }

    @Override
    public String getMoveKinds() {
        return _moveKinds;
    }
    
    /**
     * This facade is built once per instance and held by reference; clone gives the copy its own.
     */
    private Fields _fields = new Fields();

    private Long _key;
    private Object _uKey;
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;
    private String _binName;
    private String _moveKinds;
    private boolean _replicated;

    private static final Logger LOGGER = Logger.getLogger(AbstractMoveKindAllowed.class);
}
