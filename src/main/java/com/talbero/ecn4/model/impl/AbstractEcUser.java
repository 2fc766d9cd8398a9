/*
 * Holds the data of one EcUser domain object: a key, a unique key, five shared bookkeeping values,
 * a name, a user id, a password and a collection of program names. Callers read the values through
 * typed getters, through getValues and getValue as an unmodifiable map rebuilt on each call, and
 * through the package-private Fields view. replicate returns a flagged clone that has its own
 * program-name list and a Fields view bound to the clone. The class has no setters and no
 * synchronisation.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractEcUser;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.EcUserBizMetafield;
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
 * Implementation of class representing metadata for an EcUser entity object in the domain model.
 */
@NotThreadSafe
public abstract class AbstractEcUser implements IAbstractEcUser, Cloneable {

    /**
     * Sets nothing, so every field starts null and the replicate flag starts false.
     */
    protected AbstractEcUser() {
        // Do nothing
    }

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
    public String getName() {
        return _name;
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    @Override
    public String getPassword() {
        return _password;
    }

    @Override
    public Collection<String> getProgramNames() {
        // Returns a new ArrayList each time, so a caller who adds to or removes from the result
        // leaves this object's list unchanged.
        return new ArrayList<String>(_programNames);
    }

    /**
     * Final so subclasses cannot change the copy rules replicate relies on. After the shallow
     * Object.clone, the program name list is replaced with its own copy and the field view is
     * rebound to the clone.
     */
    @NotNull
    @Override
    protected final Object clone() {
        final AbstractEcUser result;
        try {
            result = (AbstractEcUser) super.clone();
        } catch (CloneNotSupportedException e) {
            final String message = "Unable to clone AbstractEcUser instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }

        {
            // The copy gets a fresh ArrayList holding the same String elements, whatever
            // collection type the original held, so the copy and the original no longer share one
            // list.
            result._programNames = this.getProgramNames();  // deep collection copy
            // Without this line, the clone's Fields view would keep reading the original object's
            // fields.
            result._fields = result.new Fields();
        }

        return result;
    }

    @NotNull
    @Override
    public IDomainObject replicate(final int inDepth) {
        // A negative depth returns this same object without the replicate flag. Every other depth
        // gives one flagged clone.
        if(inDepth < 0) {
            return this;
        }

        final AbstractEcUser result = (AbstractEcUser) clone();

        result._replicated = true;

        return result;
    }

    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther) {
        // Matches any IAbstractEcEvent-style peer of type IAbstractEcUser whose key equals this
        // one's, whatever its class or its other values.
        return (inOther instanceof IAbstractEcUser)
                && (_key.equals(inOther.getKey()));
    }

    @Nullable
    @Override
    public Object getValue(@Nullable final MetafieldId inFieldId) {
        // Returns null both for an unknown id and for a field that holds null.
        return getValues().get(inFieldId);
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> getValues() {
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(EcUserBizMetafield.NAME, _name);
        values.put(EcUserBizMetafield.USER_ID, _userId);
        values.put(EcUserBizMetafield.PASSWORD, _password);
        // The stored collection itself goes into the map, not the copy that getProgramNames
        // returns. The unmodifiable wrapper guards only the map.
        values.put(EcUserBizMetafield.PROGRAM_NAMES, _programNames);

        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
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
        builder.append("name", StringEscapeUtils.escapeJava(_name));
        builder.append("userId", StringEscapeUtils.escapeJava(_userId));
        // the password itself is masked so it never ends up in log output
        builder.append("password", _password == null ? null : "****");
        // The collection is appended through its own toString, without the escapeJava step used
        // for the string fields.
        builder.append("programNames", _programNames);

        return builder.toString();
    }

    @NotNull
    @Override
    public String getEntityName() {
        // A constant, separate from the _entityName field that getValues and toString report.
        return "EcUser";
    }

    @NotNull
    @Override
    public String toLogString() {
        // With natural key ABC, key 5 and version 2, the result is "EcUser >ABC< 5{2}".
        final String logString = String.format(
                "EcUser >%s< %d{%d}",
                getNaturalKey(),
                getKey(),
                getObjectVersion());

        return logString;
    }

    @NotNull
    @Override
    public String toErrorString() {
        final String errString = String.format("EcUser >%s<", getNaturalKey());

        return errString;
    }

    @NotNull
    public Fields getAllFields() {
        return _fields;
    }

    /**
     * Reads live from the enclosing user. getPassword returns the password unmasked, and
     * getProgramNames returns the stored collection rather than a copy.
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

        String getName() {
            return _name;
        }

        String getUserId() {
            return _userId;
        }

        String getPassword() {
            return _password;
        }

        Collection<String> getProgramNames() {
            return _programNames;
        }
    }

    /**
     * Bound to this instance at construction; clone creates a new view for the copy.
     */
    private Fields _fields = new Fields();

    private Long _key;
    private Object _uKey;

    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;

    private String _name;
    private String _userId;
    private String _password;
    /**
     * Replaced by clone with a fresh ArrayList, and copied again on every public read.
     */
    private Collection<String> _programNames;

    /**
     * Set only on copies made by replicate.
     */
    private boolean _replicated;

    private static final Logger LOGGER = Logger.getLogger(AbstractEcUser.class);
}
