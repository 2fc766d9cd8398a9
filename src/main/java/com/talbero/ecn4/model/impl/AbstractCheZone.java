/*
 * Holds one CheZone record behind read-only getters: its key, shared record fields such as version
 * and entity name, a Che id, and selection and ordering ranges over rows, columns and tracks.
 * getValues copies these fields into an unmodifiable map keyed by metafield ids, and getValue
 * reads one id from a freshly built map. replicate makes shallow copies through clone, which gives
 * each copy its own Fields view and the replicate flag. The class is marked not thread-safe, and
 * no method here locks.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractCheZone;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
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
 * <p>Base class for all CheZone implementations.</p>
 */
@NotThreadSafe
public abstract class AbstractCheZone implements IAbstractCheZone, Cloneable {

    /**
     * Protected, so only subclasses create instances; every field starts null and _replicated
     * starts false.
     */
    protected AbstractCheZone() {

    }

    @Override
    @NotNull public Long getKey() {
        return _key;
    }

    @Override
    @NotNull public Object getUKey() {
        return _uKey;
    }

    @Override
    @NotNull public Long getObjectVersion() {
        return _objectVersion;
    }

    @Override
    public Long getCheId() {
        return _cheId;
    }

    @Override
    public String getSelBlock() {
        return _selBlock;
    }

    @Override
    public Long getSelFirstRow() {
        return _selFirstRow;
    }

    @Override
    public Long getSelLastRow() {
        return _selLastRow;
    }

    @Override
    public Long getSelFirstColumn() {
        return _selFirstColumn;
    }

    @Override
    public Long getSelLastColumn() {
        return _selLastColumn;
    }

    @Override
    public Long getOrdFirstRow() {
        return _ordFirstRow;
    }

    @Override
    public Long getOrdLastRow() {
        return _ordLastRow;
    }

    @Override
    public Long getOrdFirstColumn() {
        return _ordFirstColumn;
    }

    @Override
    public Long getOrdLastColumn() {
        return _ordLastColumn;
    }

    @Override
    public Long getOrdFirstTrack() {
        return _ordFirstTrack;
    }

    @Override
    public Long getOrdLastTrack() {
        return _ordLastTrack;
    }

    /**
     * <p>Returns shallow clone of this domain object implementation.</p>
     */
    @NotNull
    @Override
    protected final Object clone() {

        // Object.clone copies the _fields reference too, and that Fields object's outer reference
        // still points at the original, so its getters would report the original's values;
        // result.new Fields() rebinds the view to the copy.
        try {
            final AbstractCheZone result = (AbstractCheZone) super.clone();
            result._fields = result.new Fields();
            return result;
        } catch (final CloneNotSupportedException e) {

            // Since the class implements Cloneable, Object.clone does not raise this here; the
            // handler turns the checked exception into an Error so clone needs no throws clause.
            final String message = "Unable to clone AbstractCheZone instance: " + e.getMessage();
            LOGGER.error(message, e);

            throw new Error(message, e);
        }
    }

    @NotNull
    @Override
    public IDomainObject replicate(int inDepth) {
        // Only the sign of the depth matters: a negative value returns this object unchanged and
        // unflagged, while any value of zero or more gives one shallow clone. For example,
        // replicate(0) and replicate(5) both yield a copy whose fields refer to the same Long and
        // String objects.
        if (inDepth < 0) {
            return this;
        }

        AbstractCheZone result = (AbstractCheZone) clone();
        result._replicated = true;

        return result;
    }

    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equalsByKey(@Nullable IIdentifiable inOther) {
        // instanceof is false for null, so a null argument returns false before the key is read;
        // otherwise two zones match on key alone, e.g. both with key 42 match even when their
        // versions differ.
        if (!(inOther instanceof IAbstractCheZone)) {
            return false;
        }
        return _key.equals(inOther.getKey());
    }

    @Override
    @Nullable public Object getValue(@Nullable MetafieldId inFieldId) {
        // The whole map is rebuilt on every call just to read one entry, so a listed field that is
        // null and an id not put into the map both give null.
        return getValues().get(inFieldId);
    }

    @Override
    @NotNull public Map<MetafieldId, Object> getValues() {
        // A HashMap is used because it accepts null values, so unset fields still appear as keys
        // mapped to null.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // domain object shared fields
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        // own fields
        values.put(CheZoneBizMetafield.CHE_ID, _cheId);
        values.put(CheZoneBizMetafield.SEL_BLOCK, _selBlock);
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, _selFirstRow);
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, _selLastRow);
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, _selFirstColumn);
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, _selLastColumn);
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, _ordFirstRow);
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, _ordLastRow);
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, _ordFirstColumn);
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, _ordLastColumn);
        values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, _ordFirstTrack);
        values.put(CheZoneBizMetafield.ORD_LAST_TRACK, _ordLastTrack);

        // Callers get a read-only view; a put on the returned map throws
        // UnsupportedOperationException.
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
        builder.append("cheId", _cheId);
        // escapeJava turns quotes and control characters in the block name into escape sequences
        // so the text stays on one line; a null block stays null.
        builder.append("selBlock", StringEscapeUtils.escapeJava(_selBlock));
        builder.append("selFirstRow", _selFirstRow);
        builder.append("selLastRow", _selLastRow);
        builder.append("selFirstColumn", _selFirstColumn);
        builder.append("selLastColumn", _selLastColumn);
        builder.append("ordFirstRow", _ordFirstRow);
        builder.append("ordLastRow", _ordLastRow);
        builder.append("ordFirstColumn", _ordFirstColumn);
        builder.append("ordLastColumn", _ordLastColumn);
        builder.append("ordFirstTrack", _ordFirstTrack);
        builder.append("ordLastTrack", _ordLastTrack);
        return builder.toString();
    }

    @Override
    @NotNull public String getEntityName() {
        return "CheZone";
    }

    @Override
    @NotNull public String toLogString() {
        // Combines natural key, key and version; for example, natural key A1, key 42 and version 3
        // give CheZone >A1< 42{3}.
        final String logString = String.format(
                "CheZone >%s< %d{%d}",
                getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    @Override
    @NotNull public String toErrorString() {
        // Leaves out key and version, giving only the natural key between the markers.
        final String errString = String.format("CheZone >%s<", getNaturalKey());
        return errString;
    }

    /**
     * Returns the package-level view, which also exposes fields with no public getter here, such
     * as the shared keys and the stored entity name.
     */
    @NotNull public Fields getAllFields() {
        return _fields;
    }

    /**
     * Non-static, so each instance reads the fields of the zone it was created with, which is why
     * clone must replace it.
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

        /**
         * Returns the stored _entityName, which can differ from the constant CheZone that
         * getEntityName on the outer class always returns.
         */
        String getEntityName() {
            return _entityName;
        }

        Long getObjectVersion() {
            return _objectVersion;
        }

        Long getCheId() {
            return _cheId;
        }

        String getSelBlock() {
            return _selBlock;
        }

        Long getSelFirstRow() {
            return _selFirstRow;
        }

        Long getSelLastRow() {
            return _selLastRow;
        }

        Long getSelFirstColumn() {
            return _selFirstColumn;
        }

        Long getSelLastColumn() {
            return _selLastColumn;
        }

        Long getOrdFirstRow() {
            return _ordFirstRow;
        }

        Long getOrdLastRow() {
            return _ordLastRow;
        }

        Long getOrdFirstColumn() {
            return _ordFirstColumn;
        }

        Long getOrdLastColumn() {
            return _ordLastColumn;
        }

        Long getOrdFirstTrack() {
            return _ordFirstTrack;
        }

        Long getOrdLastTrack() {
            return _ordLastTrack;
        }
    }

    /**
     * Created once per instance; clone gives the copy its own Fields bound to the copy.
     */
    private Fields _fields = new Fields();

    private Long _key;
    private Object _uKey;
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;
    private Long _cheId;
    private String _selBlock;
    private Long _selFirstRow;
    private Long _selLastRow;
    private Long _selFirstColumn;
    private Long _selLastColumn;
    private Long _ordFirstRow;
    private Long _ordLastRow;
    private Long _ordFirstColumn;
    private Long _ordLastColumn;
    private Long _ordFirstTrack;
    private Long _ordLastTrack;

    /**
     * Set to true only on copies made by replicate; the original stays false.
     */
    private boolean _replicated;

    private static final Logger LOGGER = Logger.getLogger(AbstractCheZone.class);
}
