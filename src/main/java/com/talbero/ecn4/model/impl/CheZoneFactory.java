/*
 * Converts between CheZone domain objects and the XpsObject binary form, and between that binary
 * form and a metafield-keyed value map. createCheZone stamps the cache key, then hands off to
 * updateCheZone, which copies metadata, checks the schema major version, reads the payload fields
 * and ends with refreshCheZoneReferences. asXpsObject and createXpsObject write the same payload
 * that updateCheZone and createValues read: two version shorts, the che id, the selection block
 * string, then ten integers for selection and order bounds. Because the payload is positional,
 * that field order must stay identical in all four methods.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for CheZone objects that offers no key generator and declares no references to other
 * domain classes.
 */
public class CheZoneFactory extends AbstractDomainObjectFactory<CheZone> {

    /**
     * Both constants head every payload written here, but on reading only the major version is
     * compared, so a stored minor version of any value is accepted.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    @Override
    @NotNull
    public CheZone createDomainObject(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {

        // Delegates to createCheZone, which also runs the full update and the reference check.
        return createCheZone(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull final CheZone inDomainObject,
                                   @NotNull final XpsObject inXpsObject,
                                   @NotNull final ITaskQueue inTaskQueue) {
        updateCheZone(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull final CheZone inDomainObject, @NotNull final ITaskQueue inTaskQueue) {
        refreshCheZoneReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<CheZone> getDomainObjectClass() {
        return CheZone.class;
    }

    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        // CheZone keys come from the XpsObject cache key, so no generator is offered; the getter
        // and the setter both raise UnsupportedOperationException.
        throw new UnsupportedOperationException("key generator not supported by this factory since CheZones are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable final IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since CheZones are created by XPS");
    }

    @NotNull
    public CheZone createCheZone(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        final CheZone cheZone = new CheZone();

        // The key must be set before updateCheZone runs, because that method compares the domain
        // key with the cache key and throws on a mismatch. For cache key 42 this gives _key 42 and
        // _uKey "CheZone:42".
        Ecn4Util.setValue(cheZone, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(cheZone, "_uKey", "CheZone:" + inXpsObject.getCacheKey());
        updateCheZone(cheZone, inXpsObject, inTaskQueue);

        return cheZone;
    }

    public void updateCheZone(@NotNull final CheZone inCheZone,
                              @NotNull final XpsObject inXpsObject,
                              @NotNull final ITaskQueue inTaskQueue) {
        // Guards against applying one object's payload to another: keys 42 and 43 log an error and
        // raise IllegalArgumentException before any field changes.
        final long domainObjectKey = inCheZone.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();
        if (domainObjectKey != xpsObjectKey) {
            final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                    domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // Metadata is copied before the payload; table id and object version are widened from int
        // to long to match the fields they fill.
        Ecn4Util.setValue(inCheZone, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inCheZone, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inCheZone, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inCheZone, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inCheZone, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();

        // The reader is sequential, so these two shorts must be consumed before any payload field.
        // A payload stamped 1.5 passes; one stamped 2.0 logs an error and throws, leaving the
        // metadata fields above already overwritten.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Each read advances the reader, so this order mirrors the write order in asXpsObject and
        // createXpsObject; swapping two lines would put values into the wrong fields without any
        // error.
        Ecn4Util.setValue(inCheZone, "_cheId", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_selBlock", reader.readString());
        Ecn4Util.setValue(inCheZone, "_selFirstRow", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_selLastRow", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_selFirstColumn", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_selLastColumn", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_ordFirstRow", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_ordLastRow", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_ordFirstColumn", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_ordLastColumn", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_ordFirstTrack", reader.readIntObject());
        Ecn4Util.setValue(inCheZone, "_ordLastTrack", reader.readIntObject());

        // Runs last so the check sees the fully updated object.
        refreshCheZoneReferences(inCheZone, inTaskQueue);
    }

    private void refreshCheZoneReferences(@NotNull final CheZone inCheZone, @NotNull final ITaskQueue inTaskQueue) {
        // This is the only check made here: a CheZone without a key is rejected with
        // IllegalStateException, and no references are resolved.
        if (inCheZone.getKey() == null) {
            throw new IllegalStateException("inCheZone key must not be null: " + inCheZone);
        }
    }

    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        // Returns a fresh empty set on each call, so CheZone declares no referenced domain classes
        // and a caller may modify the result without affecting later calls.
        final Set<Class<? extends IDomainObject>> fromCheZoneReferredClasses = new HashSet<Class<? extends IDomainObject>>();

        return fromCheZoneReferredClasses;
    }

    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // Likewise a fresh empty map on each call: no key resolvers are registered for CheZone.
        final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        return resolverMap;
    }

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull final CheZone inDomainObject) {
        // Table id and object version are narrowed back to int with intValue below, undoing the
        // widening done in updateCheZone, so all five metadata values must be present.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The metadata names XPS as originator and builds the owner tag by appending the current
        // TransactionOwner to "ECN4".
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // The schema version goes first so readers can reject an incompatible major version before
        // decoding any field.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // Payload order from here must match the reads in updateCheZone and createValues.
        xpsObject.writeInt(inDomainObject.getAllFields().getCheId());
        xpsObject.writeString(inDomainObject.getAllFields().getSelBlock());
        xpsObject.writeInt(inDomainObject.getAllFields().getSelFirstRow());
        xpsObject.writeInt(inDomainObject.getAllFields().getSelLastRow());
        xpsObject.writeInt(inDomainObject.getAllFields().getSelFirstColumn());
        xpsObject.writeInt(inDomainObject.getAllFields().getSelLastColumn());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrdFirstRow());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrdLastRow());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrdFirstColumn());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrdLastColumn());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrdFirstTrack());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrdLastTrack());

        return xpsObject;
    }

    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
        // Metadata is taken from the map under the shared metafield ids; the casts expect Long and
        // String values, and a map holding, say, an Integer table id fails with
        // ClassCastException.
        final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // Field values are cast to Long and String; the order matches asXpsObject, so both
        // builders yield the same layout.
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.CHE_ID));
        xpsObject.writeString((String) inValues.get(CheZoneBizMetafield.SEL_BLOCK));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.SEL_FIRST_ROW));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.SEL_LAST_ROW));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.SEL_FIRST_COLUMN));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.SEL_LAST_COLUMN));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.ORD_FIRST_ROW));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.ORD_LAST_ROW));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.ORD_FIRST_COLUMN));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.ORD_LAST_COLUMN));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.ORD_FIRST_TRACK));
        xpsObject.writeInt((Long) inValues.get(CheZoneBizMetafield.ORD_LAST_TRACK));

        return xpsObject;
    }

    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
        // Decodes metadata and payload into a map keyed by metafield id, the reverse direction of
        // createXpsObject; int metadata is widened to long so the Long casts there accept these
        // entries.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long)xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long)xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();

        // Same gate as in updateCheZone: a differing major version logs an error and throws, and
        // the partly filled map is discarded.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Read order again mirrors the write order in both builders.
        values.put(CheZoneBizMetafield.CHE_ID, reader.readIntObject());
        values.put(CheZoneBizMetafield.SEL_BLOCK, reader.readString());
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, reader.readIntObject());
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, reader.readIntObject());
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, reader.readIntObject());
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, reader.readIntObject());
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, reader.readIntObject());
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, reader.readIntObject());
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, reader.readIntObject());
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, reader.readIntObject());
        values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, reader.readIntObject());
        values.put(CheZoneBizMetafield.ORD_LAST_TRACK, reader.readIntObject());

        return values;
    }

    @Override
    @Nullable
    public Object convert(@NotNull final String inFieldName, @Nullable final String inValue) throws IllegalArgumentException {

        // Numeric fields are parsed as int and widened to Long, so "12" gives 12L, while
        // "3000000000" is outside int range and Integer.parseInt throws NumberFormatException,
        // itself an IllegalArgumentException. A null value yields null for every known field.
        if ("_cheId".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        // The block name is a plain string and is returned unchanged.
        if ("_selBlock".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        }
        if ("_selFirstRow".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_selLastRow".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_selFirstColumn".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_selLastColumn".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ordFirstRow".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ordLastRow".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ordFirstColumn".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ordLastColumn".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ordFirstTrack".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ordLastTrack".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        // Any name not matched above, including one without the leading underscore such as
        // "cheId", is rejected.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in CheZone");
    }

    private final static Logger LOGGER = Logger.getLogger(CheZoneFactory.class);
}
