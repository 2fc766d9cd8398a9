/*
 * Converts transfer points between three forms: binary XpsObject records from the XPS cache,
 * TransferPoint domain objects, and maps keyed by metafield ids. createTransferPoint copies the
 * record's cache key onto a new object, then updateTransferPoint checks that key, copies the
 * metadata, reads a two-short schema version and then nineteen business fields in a fixed order.
 * asXpsObject and createXpsObject write that same sequence from a domain object or from a value
 * map, and createValues reads it into a map. Every reader and writer must keep the same field
 * order and types, because the record has no field names and a shift misreads every later field.
 * convert parses single business fields from strings into the types the map-based writer expects.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.TransferPointBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keys are never generated here; each TransferPoint takes the cache key of the XpsObject it was
 * built from, so both key generator accessors throw.
 */
public class TransferPointFactory extends AbstractDomainObjectFactory<TransferPoint> {


    /**
     * Only the major version is checked when reading; the minor version is written and shown in
     * the error text but never compared, so a record marked 1.5 is read like 1.1.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    /**
     * Each of these generic entry points forwards to the TransferPoint-specific method, so callers
     * of either name get the same behaviour.
     */
    @Override
    @NotNull
    public TransferPoint createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createTransferPoint(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull TransferPoint inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateTransferPoint(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull TransferPoint inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshTransferPointReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<TransferPoint> getDomainObjectClass() {
        return TransferPoint.class;
    }

    /**
     * Throws rather than returning null, so code that asks every factory for a generator fails
     * loudly for this one.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since TransferPoints are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since TransferPoints are created by XPS");
    }

    /**
     * Creates a new TransferPoint from an XpsObject, taking over its cache key.
     * @param inXpsObject The XpsObject
     * @param inTaskQueue A task queue for doing asynchronous work
     * @return The new TransferPoint
     */
    @NotNull
    public TransferPoint createTransferPoint(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // The fields are set by name through Ecn4Util rather than through setters, so a renamed
        // field in TransferPoint breaks these calls, not compilation.
        TransferPoint transferPoint = new TransferPoint();
        // _key must be set before updateTransferPoint runs, since that method rejects an object
        // whose key differs from the record's cache key.
        Ecn4Util.setValue(transferPoint, "_key", inXpsObject.getCacheKey());
        // The unique key prefixes the type name to the cache key; a cache key of 42 gives
        // "TransferPoint:42".
        Ecn4Util.setValue(transferPoint, "_uKey", "TransferPoint:" + inXpsObject.getCacheKey());
        updateTransferPoint(transferPoint, inXpsObject, inTaskQueue);
        return transferPoint;
    }

    public void updateTransferPoint(@NotNull TransferPoint inTransferPoint, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // getKey returns a boxed value, and it is unboxed here, so a transfer point with no key
        // fails with a NullPointerException before the mismatch check is reached.
        long domainObjectKey = inTransferPoint.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // Refuses to overwrite one transfer point with another's data; for example, an object
        // keyed 42 updated from a record keyed 43 is logged and rejected.
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // meta
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inTransferPoint, "_gKey", xpsObjectMetadata.getGkey());
        // Table id and object version are widened to long here, the same way createValues stores
        // them; the writers narrow them back with intValue.
        Ecn4Util.setValue(inTransferPoint, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inTransferPoint, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inTransferPoint, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inTransferPoint, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        // The reader is sequential: each read consumes the next value, so the schema version must
        // be read first and the business fields in exactly the order the writers emit them.
        IXpsObjectReader reader = inXpsObject.getReader();
        // entity schema version
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // A major version other than 1 aborts before any business field is touched, so the
        // metadata copied above stays but the business fields keep their old values.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]", entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // biz
        Ecn4Util.setValue(inTransferPoint, "_name", reader.readString());
        Ecn4Util.setValue(inTransferPoint, "_type", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_blockName", reader.readString());
        Ecn4Util.setValue(inTransferPoint, "_tpNumber", reader.readIntObject());
        Ecn4Util.setValue(inTransferPoint, "_claimOwner", reader.readString());
        Ecn4Util.setValue(inTransferPoint, "_futureReservationOwner", reader.readString());
        Ecn4Util.setValue(inTransferPoint, "_futureReservationTime", reader.readUTC());
        Ecn4Util.setValue(inTransferPoint, "_immediateReservationOwner", reader.readString());
        Ecn4Util.setValue(inTransferPoint, "_occupantChe", reader.readString());
        Ecn4Util.setValue(inTransferPoint, "_assignable", reader.readBooleanObject());
        Ecn4Util.setValue(inTransferPoint, "_blocked", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_reservationSent", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_reservationGranted", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_direction", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_stacking", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_enlargement", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_twinCarry", reader.readByteObject());
        Ecn4Util.setValue(inTransferPoint, "_enlargeable", reader.readBooleanObject());
        Ecn4Util.setValue(inTransferPoint, "_groupName", reader.readString());

        // Runs last so the key check sees the fully populated object; it checks the key and loads
        // no referenced objects.
        refreshTransferPointReferences(inTransferPoint, inTaskQueue);
    }

    private void refreshTransferPointReferences(@NotNull TransferPoint inTransferPoint, @NotNull ITaskQueue inTaskQueue) {
        // This is the only requirement enforced when references are refreshed, because a transfer
        // point refers to no other domain objects.
        if (inTransferPoint.getKey() == null) {
            throw new IllegalStateException("inTransferPoint key must not be null: " + inTransferPoint );
        }
    }

    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        // Returned empty because a transfer point depends on no other domain class, so nothing
        // needs to be loaded before it.
        Set<Class<? extends IDomainObject>> fromTransferPointReferredClasses = new HashSet<Class<? extends IDomainObject>>();
        return fromTransferPointReferredClasses;
    }

    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // Empty for the same reason: there are no foreign keys to resolve.
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();
        return resolverMap;
    }

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull TransferPoint inDomainObject) {
        // Reads the metadata back from the domain object; a null table id or object version makes
        // the intValue calls below throw.
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        // The originator and the two ECN4 labels are fixed, while the last label also carries the
        // current TransactionOwner value, so records written here identify the owner that produced
        // them.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4"+ TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // entity schema version
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // Each getter matches, in order and type, the read call used for the same field in
        // updateTransferPoint.
        xpsObject.writeString(inDomainObject.getAllFields().getName());
        xpsObject.writeByte(inDomainObject.getAllFields().getType());
        xpsObject.writeString(inDomainObject.getAllFields().getBlockName());
        xpsObject.writeInt(inDomainObject.getAllFields().getTpNumber());
        xpsObject.writeString(inDomainObject.getAllFields().getClaimOwner());
        xpsObject.writeString(inDomainObject.getAllFields().getFutureReservationOwner());
        xpsObject.writeUTC(inDomainObject.getAllFields().getFutureReservationTime());
        xpsObject.writeString(inDomainObject.getAllFields().getImmediateReservationOwner());
        xpsObject.writeString(inDomainObject.getAllFields().getOccupantChe());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getAssignable());
        xpsObject.writeByte(inDomainObject.getAllFields().getBlocked());
        xpsObject.writeByte(inDomainObject.getAllFields().getReservationSent());
        xpsObject.writeByte(inDomainObject.getAllFields().getReservationGranted());
        xpsObject.writeByte(inDomainObject.getAllFields().getDirection());
        xpsObject.writeByte(inDomainObject.getAllFields().getStacking());
        xpsObject.writeByte(inDomainObject.getAllFields().getEnlargement());
        xpsObject.writeByte(inDomainObject.getAllFields().getTwinCarry());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getEnlargeable());
        xpsObject.writeString(inDomainObject.getAllFields().getGroupName());
        return xpsObject;
    }

    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        // The map must hold Long values for the numeric metadata; an Integer would fail the cast,
        // and a missing table id or object version fails at intValue.
        Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4"+ TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // entity schema version
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // The casts show the value types expected for each field: String for text, Long for byte
        // and int fields, Boolean for flags and Date for the time, which matches what convert
        // returns.
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.NAME));
        // A byte field arrives as a Long, so for "_type" given as "3" convert yields Long 3, which
        // is written here as one byte.
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.TYPE));
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.BLOCK_NAME));
        // The point number also arrives as a Long, because convert widens the parsed int to Long.
        xpsObject.writeInt((Long) inValues.get(TransferPointBizMetafield.TP_NUMBER));
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.CLAIM_OWNER));
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.FUTURE_RESERVATION_OWNER));
        xpsObject.writeUTC((Date) inValues.get(TransferPointBizMetafield.FUTURE_RESERVATION_TIME));
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.IMMEDIATE_RESERVATION_OWNER));
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.OCCUPANT_CHE));
        xpsObject.writeBoolean((Boolean) inValues.get(TransferPointBizMetafield.ASSIGNABLE));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.BLOCKED));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.RESERVATION_SENT));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.RESERVATION_GRANTED));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.DIRECTION));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.STACKING));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.ENLARGEMENT));
        xpsObject.writeByte((Long) inValues.get(TransferPointBizMetafield.TWIN_CARRY));
        xpsObject.writeBoolean((Boolean) inValues.get(TransferPointBizMetafield.ENLARGEABLE));
        xpsObject.writeString((String) inValues.get(TransferPointBizMetafield.GROUP_NAME));
        return xpsObject;
    }

    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        // Produces the same metafield keys that createXpsObject reads, so a record can be
        // converted to a map, edited and written back.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // meta
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // Metadata goes into the map before the reader is opened, so a version mismatch below
        // throws away the whole map rather than returning a partial one.
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();
        // entity schema version
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // This is the same major-version rule as in updateTransferPoint, so the two readers accept
        // and reject the same records.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]", entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // biz
        values.put(TransferPointBizMetafield.NAME, reader.readString());
        // Unlike convert, this puts the reader's boxed byte and int objects into the map, so these
        // values are not necessarily the Long values that createXpsObject casts to.
        values.put(TransferPointBizMetafield.TYPE, reader.readByteObject());
        values.put(TransferPointBizMetafield.BLOCK_NAME, reader.readString());
        values.put(TransferPointBizMetafield.TP_NUMBER, reader.readIntObject());
        values.put(TransferPointBizMetafield.CLAIM_OWNER, reader.readString());
        values.put(TransferPointBizMetafield.FUTURE_RESERVATION_OWNER, reader.readString());
        values.put(TransferPointBizMetafield.FUTURE_RESERVATION_TIME, reader.readUTC());
        values.put(TransferPointBizMetafield.IMMEDIATE_RESERVATION_OWNER, reader.readString());
        values.put(TransferPointBizMetafield.OCCUPANT_CHE, reader.readString());
        values.put(TransferPointBizMetafield.ASSIGNABLE, reader.readBooleanObject());
        values.put(TransferPointBizMetafield.BLOCKED, reader.readByteObject());
        values.put(TransferPointBizMetafield.RESERVATION_SENT, reader.readByteObject());
        values.put(TransferPointBizMetafield.RESERVATION_GRANTED, reader.readByteObject());
        values.put(TransferPointBizMetafield.DIRECTION, reader.readByteObject());
        values.put(TransferPointBizMetafield.STACKING, reader.readByteObject());
        values.put(TransferPointBizMetafield.ENLARGEMENT, reader.readByteObject());
        values.put(TransferPointBizMetafield.TWIN_CARRY, reader.readByteObject());
        values.put(TransferPointBizMetafield.ENLARGEABLE, reader.readBooleanObject());
        values.put(TransferPointBizMetafield.GROUP_NAME, reader.readString());
        return values;
    }

    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {

        // Each known business field maps a null input to null; text fields return the input as it
        // is, and the other fields are parsed into the types that createXpsObject expects.
        if ("_name".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_type".equals(inFieldName)) {
            // Byte.parseByte limits these fields to -128 through 127, so "200" throws a
            // NumberFormatException, which is itself an IllegalArgumentException.
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_blockName".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_tpNumber".equals(inFieldName)) {
            // Parsed as an int and then widened to Long; for example, "12" becomes 12L.
            return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_claimOwner".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_futureReservationOwner".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_futureReservationTime".equals(inFieldName)) {
            // The time text is turned into a Date by BentoInstant, the type that writeUTC receives
            // in createXpsObject.
            return (inValue == null) ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_immediateReservationOwner".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_occupantChe".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_assignable".equals(inFieldName)) {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or
            // "1" become false rather than raising an error.
            return (inValue == null) ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_blocked".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_reservationSent".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_reservationGranted".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_direction".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_stacking".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_enlargement".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_twinCarry".equals(inFieldName)) {
            return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_enlargeable".equals(inFieldName)) {
            return (inValue == null) ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_groupName".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        }

        // Reached for any name not listed above, including the metadata fields such as "_gKey",
        // which cannot be converted through this method.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in TransferPoint");
    }

    /**
     * Used to log the key and version errors before they are thrown, so a rejected record leaves a
     * trace even if a caller swallows the exception.
     */
    private static final Logger LOGGER = Logger.getLogger(TransferPointFactory.class);

}
