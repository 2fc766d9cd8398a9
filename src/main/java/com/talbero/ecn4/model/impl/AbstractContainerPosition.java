/*
 * Models a container position record: shared identity fields (key, gKey, tableId, pKey, entity
 * name, object version) plus location fields (type, id, slot, orientation, PDS coordinates, slot
 * on carriage). The location fields have public setters; the other fields are read through
 * getters, the metafield map from getValues, or the inner Fields view. clone makes a shallow copy
 * and rebinds Fields to the copy. replicate builds on clone and flags the copy. toString,
 * toLogString and toErrorString render the same state for diagnostics at different levels of
 * detail.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.model.api.IAbstractContainerPosition;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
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
 * Setters write plain fields and Fields reads them live, so an instance shared across threads
 * needs outside locking.
 */
@NotThreadSafe
public abstract class AbstractContainerPosition implements IAbstractContainerPosition, Cloneable {

    protected AbstractContainerPosition() {
    }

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
    public Character getLocType() {
        return _locType;
    }

    public void setLocType(Character inLocType) {
        _locType = inLocType;
    }

    @Override
    public String getLocId() {
        return _locId;
    }

    public void setLocId(String inLocId) {
        _locId = inLocId;
    }

    @Override
    public String getLocSlot() {
        return _locSlot;
    }

    public void setLocSlot(String inLocSlot) {
        _locSlot = inLocSlot;
    }

    @Override
    public Long getLocOrientation() {
        return _locOrientation;
    }

    public void setLocOrientation(Long inLocOrientation) {
        _locOrientation = inLocOrientation;
    }

    @Override
    public Point3D getLocPdsCoordinates() {
        return _locPdsCoordinates;
    }

    public void setLocPdsCoordinates(Point3D inLocPdsCoordinates) {
        _locPdsCoordinates = inLocPdsCoordinates;
    }

    @Override
    public Long getLocSlotOnCarriage() {
        return _locSlotOnCarriage;
    }

    public void setLocSlotOnCarriage(Long inLocSlotOnCarriage) {
        _locSlotOnCarriage = inLocSlotOnCarriage;
    }

    /**
     * Shallow copy via Object.clone: every field, including the Point3D reference, is shared with
     * the source, not copied; only the inner Fields instance is replaced by one bound to the copy.
     */
    @Override
    @NotNull
    protected final Object clone() {
        try {
            // The bitwise copy also carries _replicated over, so a clone of a replicate is still
            // flagged as one.
            AbstractContainerPosition result = (AbstractContainerPosition) super.clone();
            result._fields = result.new Fields();
            return result;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable, and this
            // class implements it for every subclass; the checked exception becomes an Error so
            // callers need no handler.
            String message = "Unable to clone AbstractContainerPosition instance: " + e.getMessage();
            LOGGER.error(message, e);
            throw new Error(message, e);
        }
    }

    @Override
    @NotNull
    public IDomainObject replicate(int inDepth) {
        // Any negative depth, e.g. -1, returns this very object; 0 and every positive depth give
        // the same shallow copy, since the depth is not read further here.
        if (inDepth < 0) {
            return this;
        }
        AbstractContainerPosition result = (AbstractContainerPosition) clone();
        // Only the copy is flagged; the source keeps its own flag.
        result._replicated = true;
        return result;
    }

    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    @Override
    public boolean equalsByKey(@Nullable IIdentifiable inOther) {
        // A null or non-position argument fails the instanceof test and yields false; otherwise
        // only the keys are compared, so key 7 matches any other position with key 7 whatever its
        // other fields.
        return inOther instanceof IAbstractContainerPosition && _key.equals(inOther.getKey());
    }

    @Override
    @Nullable
    public Object getValue(@Nullable MetafieldId inFieldId) {
        // Builds the whole eleven-entry map for a single lookup; an id outside those eleven, a
        // null id, or a field holding null all give null.
        return getValues().get(inFieldId);
    }

    @Override
    @NotNull
    public Map<MetafieldId, Object> getValues() {
        // A new map on every call, so a returned map is a snapshot that later setter calls do not
        // change; _key and _uKey are not included.
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(ContainerPositionBizMetafield.LOC_TYPE, _locType);
        values.put(ContainerPositionBizMetafield.LOC_ID, _locId);
        values.put(ContainerPositionBizMetafield.LOC_SLOT, _locSlot);
        values.put(ContainerPositionBizMetafield.LOC_ORIENTATION, _locOrientation);
        values.put(ContainerPositionBizMetafield.LOC_PDS_COORDINATES, _locPdsCoordinates);
        values.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, _locSlotOnCarriage);
        // The wrapper makes put or remove on the returned map throw UnsupportedOperationException.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        // String.valueOf on the boxed Character picks the Object overload, so a null type prints
        // as the text null; escapeJava turns control characters such as a newline into backslash
        // escapes, keeping the output on one line.
        builder.append("locType", StringEscapeUtils.escapeJava(String.valueOf(_locType)));
        builder.append("locId", StringEscapeUtils.escapeJava(_locId));
        builder.append("locSlot", StringEscapeUtils.escapeJava(_locSlot));
        builder.append("locOrientation", _locOrientation);
        builder.append("locPdsCoordinates", _locPdsCoordinates);
        builder.append("locSlotOnCarriage", _locSlotOnCarriage);
        return builder.toString();
    }

    @Override
    @NotNull
    public String getEntityName() {
        // Fixed text, independent of the _entityName field that getValues and Fields report.
        return "ContainerPosition";
    }

    @Override
    @NotNull
    public String toLogString() {
        // With natural key ABC, key 42 and version 3 this gives ContainerPosition >ABC< 42{3}.
        String logString = String.format("ContainerPosition >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    @Override
    @NotNull
    public String toErrorString() {
        // Unlike toLogString, leaves out key and version.
        String errString = String.format("ContainerPosition >%s<", getNaturalKey());
        return errString;
    }

    @NotNull
    public Fields getAllFields() {
        // Returns the same Fields instance on each call; on a clone it is the one created in
        // clone.
        return _fields;
    }

    /**
     * A non-static inner class: each getter reads the enclosing object's field at call time, so
     * results follow later setter calls. The package-private getters give code in this package
     * read access to fields that have no public getter, such as gKey, tableId and pKey.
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

        Character getLocType() {
            return _locType;
        }

        String getLocId() {
            return _locId;
        }

        String getLocSlot() {
            return _locSlot;
        }

        Long getLocOrientation() {
            return _locOrientation;
        }

        Point3D getLocPdsCoordinates() {
            return _locPdsCoordinates;
        }

        Long getLocSlotOnCarriage() {
            return _locSlotOnCarriage;
        }
    }

    /**
     * Created with the object and replaced by clone, so a clone's getAllFields reads the fields of
     * the clone.
     */
    private Fields _fields = new Fields();

    private Long _key;
    private Object _uKey;
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;
    private Character _locType;
    private String _locId;
    private String _locSlot;
    private Long _locOrientation;
    private Point3D _locPdsCoordinates;
    private Long _locSlotOnCarriage;
    /**
     * True only on copies made by replicate and on clones of those copies.
     */
    private boolean _replicated;

    private static final Logger LOGGER = Logger.getLogger(AbstractContainerPosition.class);
}
