/*
 * Equipment-type reference data is kept in private fields and read three ways: through public
 * getters, through a Fields facade whose getters are visible only inside this package, and through
 * getValues. getValues maps 22 metafield ids to the current field values, and getValue looks one
 * id up in that map. replicate makes copies by calling clone, which shallow-copies every field and
 * gives the copy a Fields facade of its own, then flags the copy as a replicate. The log and error
 * strings combine the constant entity name with the natural key, the key and the version.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractEquipmentType;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.RefDataEquipmentTypeBizMetafield;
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
 * This class represents the reference data related to equipment types.
 */
@NotThreadSafe
public abstract class AbstractEquipmentType implements IAbstractEquipmentType, Cloneable
{
    /**
     * Protected, so instances come only from subclasses; the _fields initializer runs as part of
     * this constructor, after super(), so every instance starts with its own facade.
     */
    protected AbstractEquipmentType()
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
     * Object.clone makes a shallow copy, so a copy shares every field reference with its source,
     * except the _fields facade, which is rebound to the copy.
     */
    @Override
    @NotNull
    protected final Object clone()
    {
        try
        {
            final AbstractEquipmentType result = (AbstractEquipmentType) super.clone();
            // Fields is a non-static inner class whose getters read the enclosing instance; a
            // facade shared with the source would keep reporting the source's values instead of
            // the copy's.
            result._fields = result.new Fields();
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            // Not expected in practice because the class implements Cloneable; the checked
            // exception is logged and rethrown as an Error so clone needs no throws clause.
            final String message = "Unable to clone AbstractEquipmentType instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }
    }

    @Override
    @NotNull
    public IDomainObject replicate(final int inDepth)
    {
        // A negative depth returns this very instance, not a copy, and leaves its replicate flag
        // unchanged; the depth is used nowhere else, so replicate(0) and replicate(3) both return
        // the same kind of one-level shallow clone.
        if (inDepth < 0)
        {
            return this;
        }

        final AbstractEquipmentType result = (AbstractEquipmentType) clone(); // Create a copy.
        // Only the copy is flagged; the source keeps its flag. A copy of a replicate inherits
        // _replicated as true through clone.
        result._replicated = true; // And mark it as replicate.
        return result;
    }

    @Override
    public boolean isReplicate()
    {
        // True only for objects produced by replicate with a depth of zero or more, or for clones
        // of such objects.
        return _replicated;
    }

    // ------------------------------------------------------------------------------- Other methods

    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther)
    {
        // A null argument, or one that is not an IAbstractEquipmentType, fails instanceof and
        // yields false; _key must be non-null here or the call throws NullPointerException.
        // Long.equals compares values, so two distinct Long objects holding 7 match.
        return inOther instanceof IAbstractEquipmentType && _key.equals(inOther.getKey());
    }

    /**
     * Returns the value of the specified metafield instance or null otherwise.
     */
    @Override
    @Nullable
    public Object getValue(@Nullable final MetafieldId inFieldId)
    {
        // The whole map is rebuilt for every lookup; null is returned both for an id not among the
        // 22 and for a field whose value is null.
        return getValues().get(inFieldId);
    }

    /**
     * Returns the values of all the metafields defined for this instance as an unmodifiable map.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> getValues()
    {
        // A fresh HashMap is built on every call, so the result is a snapshot that does not follow
        // later field changes. HashMap accepts null values, so unset fields appear as keys mapped
        // to null. _key, _uKey and _replicated are not included.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(RefDataEquipmentTypeBizMetafield.REFERENCE_CODE, _referenceCode);
        values.put(RefDataEquipmentTypeBizMetafield.LENGTH, _length);
        values.put(RefDataEquipmentTypeBizMetafield.HEIGHT, _height);
        values.put(RefDataEquipmentTypeBizMetafield.TARE_WEIGHT, _tareWeight);
        values.put(RefDataEquipmentTypeBizMetafield.ICON_ID, _iconId);
        values.put(RefDataEquipmentTypeBizMetafield.FULL_NAME, _fullName);
        values.put(RefDataEquipmentTypeBizMetafield.RESTRICTIONS, _restrictions);
        values.put(RefDataEquipmentTypeBizMetafield.EQUIPMENT_CLASS, _equipmentClass);
        values.put(RefDataEquipmentTypeBizMetafield.EQUIPMENT_TYPE, _equipmentType);
        values.put(RefDataEquipmentTypeBizMetafield.ISO_GROUP, _isoGroup);
        values.put(RefDataEquipmentTypeBizMetafield.NOMINAL_LENGTH, _nominalLength);
        values.put(RefDataEquipmentTypeBizMetafield.NOMINAL_HEIGHT, _nominalHeight);
        values.put(RefDataEquipmentTypeBizMetafield.IS_ACTIVE, _isActive);
        values.put(RefDataEquipmentTypeBizMetafield.SAFE_WEIGHT, _safeWeight);
        values.put(RefDataEquipmentTypeBizMetafield.MAX_TEU, _maxTeu);
        values.put(RefDataEquipmentTypeBizMetafield.TEU_CAPACITY, _teuCapacity);
        values.put(RefDataEquipmentTypeBizMetafield.CHS_SLOT_LABELS, _chsSlotLabels);
        // The wrapper blocks writes through the returned map; any put or remove throws
        // UnsupportedOperationException.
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
        // escapeJava turns quotes, backslashes and control characters into Java escape sequences,
        // so a newline becomes a backslash followed by n and each value prints on one line; a null
        // field stays null. The Long fields above are appended without escaping.
        builder.append("referenceCode", StringEscapeUtils.escapeJava(_referenceCode));
        builder.append("length", StringEscapeUtils.escapeJava(_length));
        builder.append("height", StringEscapeUtils.escapeJava(_height));
        builder.append("tareWeight", StringEscapeUtils.escapeJava(_tareWeight));
        builder.append("iconId", StringEscapeUtils.escapeJava(_iconId));
        builder.append("fullName", StringEscapeUtils.escapeJava(_fullName));
        builder.append("restrictions", StringEscapeUtils.escapeJava(_restrictions));
        builder.append("equipmentClass", StringEscapeUtils.escapeJava(_equipmentClass));
        builder.append("equipmentType", StringEscapeUtils.escapeJava(_equipmentType));
        builder.append("isoGroup", StringEscapeUtils.escapeJava(_isoGroup));
        builder.append("nominalLength", StringEscapeUtils.escapeJava(_nominalLength));
        builder.append("nominalHeight", StringEscapeUtils.escapeJava(_nominalHeight));
        builder.append("isActive", StringEscapeUtils.escapeJava(_isActive));
        builder.append("safeWeight", StringEscapeUtils.escapeJava(_safeWeight));
        builder.append("maxTeu", StringEscapeUtils.escapeJava(_maxTeu));
        builder.append("teuCapacity", StringEscapeUtils.escapeJava(_teuCapacity));
        builder.append("chsSlotLabels", StringEscapeUtils.escapeJava(_chsSlotLabels));
        return builder.toString();
    }

    /**
     * Returns the constant "EquipmentType".
     */
    @Override
    @NotNull
    public String getEntityName()
    {
        // This fixed text does not depend on the _entityName field, which getValues and Fields
        // report and which can hold a different value.
        return "EquipmentType";
    }

    /**
     * Returns a string of the form: EquipmentType >natural_key< key{version}.
     */
    @Override
    @NotNull
    public String toLogString()
    {
        // For example, if getNaturalKey yields ABC, the key is 42 and the version is 3, the result
        // is EquipmentType >ABC< 42{3}; %d formats the Long arguments.
        final String logString = String.format("EquipmentType >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    /**
     * Returns a string of the form: EquipmentType >natural_key<.
     */
    @Override
    @NotNull
    public String toErrorString()
    {
        final String errString = String.format("EquipmentType >%s<", getNaturalKey());
        return errString;
    }

    @NotNull
    public Fields getAllFields()
    {
        // Returns the same facade object on every call for a given instance; a clone returns its
        // own facade, bound to the clone's fields.
        return _fields;
    }

    /**
     * This class provides a name-safe access facade to all fields in the enclosing class {@link
     * AbstractEquipmentType}.
     */
    public class Fields
    {

        /**
         * Each facade getter reads the enclosing instance's field at call time rather than a
         * captured value, so it reflects any change made after the facade was built.
         */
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

        String getReferenceCode()
        {
            return _referenceCode;
        }

        String getLength()
        {
            return _length;
        }

        String getHeight()
        {
            return _height;
        }

        String getTareWeight()
        {
            return _tareWeight;
        }

        String getIconId()
        {
            return _iconId;
        }

        String getFullName()
        {
            return _fullName;
        }

        String getRestrictions()
        {
            return _restrictions;
        }

        String getEquipmentClass()
        {
            return _equipmentClass;
        }

        String getEquipmentType()
        {
            return _equipmentType;
        }

        String getISOGroup()
        {
            return _isoGroup;
        }

        String getNominalLength()
        {
            return _nominalLength;
        }

        String getNominalHeight()
        {
            return _nominalHeight;
        }

        String getIsActive()
        {
            return _isActive;
        }

        String getSafeWeight()
        {
            return _safeWeight;
        }

        String getMaxTeu()
        {
            return _maxTeu;
        }

        String getTeuCapacity()
        {
            return _teuCapacity;
        }

        String getChsSlotLabels()
        {
            return _chsSlotLabels;
        }
    }

    /**
     * These public accessors return the same fields as the Fields getters and implement
     * IAbstractEquipmentType; they are the only ones visible outside this package.
     */
    @Override
    public String getReferenceCode() {
        return _referenceCode;
    }

    @Override
    public String getLength() {
        return _length;
    }

    @Override
    public String getHeight() {
        return _height;
    }

    @Override
    public String getTareWeight() {
        return _tareWeight;
    }

    @Override
    public String getIconId() {
        return _iconId;
    }

    @Override
    public String getFullName() {
        return _fullName;
    }

    @Override
    public String getRestrictions() {
        return _restrictions;
    }

    @Override
    public String getEquipmentClass() {
        return _equipmentClass;
    }

    @Override
    public String getEquipmentType() {
        return _equipmentType;
    }

    @Override
    public String getISOGroup() {
        return _isoGroup;
    }

    @Override
    public String getNominalLength() {
        return _nominalLength;
    }

    @Override
    public String getNominalHeight() {
        return _nominalHeight;
    }

    @Override
    public String getIsActive() {
        return _isActive;
    }

    @Override
    public String getSafeWeight() {
        return _safeWeight;
    }

    @Override
    public String getMaxTeu() {
        return _maxTeu;
    }

    @Override
    public String getTeuCapacity() {
        return _teuCapacity;
    }

    @Override
    public String getChsSlotLabels() {
        return _chsSlotLabels;
    }
    /**
     * This facade is built once per instance and held by reference; clone gives the copy its own.
     */
    private Fields _fields = new Fields();

    /**
     * getKey returns _key and equalsByKey compares it, but getValues leaves it out; _uKey is
     * exposed only through getUKey.
     */
    private Long _key;
    private Object _uKey;
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;
    private String _referenceCode;
    private String _length;
    private String _height;
    private String _tareWeight;
    private String _iconId;
    private String _fullName;
    private String _restrictions;
    private String _equipmentClass;
    private String _equipmentType;
    private String _isoGroup;
    private String _nominalLength;
    private String _nominalHeight;
    private String _isActive;
    private String _safeWeight;
    private String _maxTeu;
    private String _teuCapacity;
    private String _chsSlotLabels;
    /**
     * Defaults to false and is set only on the copy that replicate returns.
     */
    private boolean _replicated;

    /**
     * Used only by clone, to log the failure before the Error is thrown.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractEquipmentType.class);
}
