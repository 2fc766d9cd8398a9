/*
 * Converts container movement records between four forms: ContainerMovement domain objects, binary
 * XpsObject records, maps keyed by MetafieldId, and single string field values. When reading,
 * createDomainObject sets the keys and then calls updateContainerMovement, which checks the keys,
 * copies the record metadata, reads a version header and reads the fields in a fixed order. Fields
 * added in later minor versions get defaults when an older record is read. When writing,
 * asXpsObject and createXpsObject emit the same header and the same field order at the current
 * version, and createValues mirrors the read into a map. Brand-new objects come from the static
 * entry point, which finds this factory through the bundle manager and needs its key generator to
 * be set.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.community.bento.BentoPoint3D;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerMovementBizMetafield;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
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

public class ContainerMovementFactory extends AbstractDomainObjectFactory<ContainerMovement> {

    /**
     * Schema version written at the head of every record. A record whose major number differs is
     * rejected on read. The minor number decides which trailing fields a record holds: below 2
     * there is no _wiPow, and below 3 there is no _locSlotOnCarriage.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 3;

    /**
     * Static entry point for making a new movement with a fresh key. It needs a context whose
     * bundle manager has a bundle registered for ContainerMovement, and that bundle's factory must
     * be a ContainerMovementFactory, because the call below casts it.
     */
    @NotNull
    public static ContainerMovement createContainerMovement(IEcn4Context inContext) {
        IBundleManager bundleManager = inContext.getBundleManager();

        IBundle<ContainerMovement> bundle = bundleManager.getBundleByDomainObjectClass(ContainerMovement.class);
        // With no bundle there is no factory and so no key generator. The error is logged and
        // thrown as IllegalStateException rather than returning null, which matches the @NotNull
        // contract.
        if (bundle == null) {
            // no bundle for this domain object class
            LOGGER.error("bundle is required for " + ContainerMovement.class);
            throw new IllegalStateException("bundle is required for " + ContainerMovement.class);
        }

        // create it
        ContainerMovement containerMovement = ((ContainerMovementFactory)bundle.getFactory()).createContainerMovement();
        return containerMovement;
    }

    /**
     * Framework hook for building a domain object from a cached record; it adds nothing beyond the
     * typed method it calls.
     */
    @Override
    @NotNull
    public ContainerMovement createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createContainerMovement(inXpsObject, inTaskQueue);
    }

    /**
     * Framework hook that overwrites an existing object's fields from a record; the key check in
     * updateContainerMovement still applies.
     */
    @Override
    public void updateDomainObject(@NotNull ContainerMovement inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateContainerMovement(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Framework hook whose delegate only checks that the object has a key.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull ContainerMovement inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshContainerMovementReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<ContainerMovement> getDomainObjectClass() {
        return ContainerMovement.class;
    }

    /**
     * May return null until setKeyGenerator has been called; only the no-argument
     * createContainerMovement depends on it.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        return _keyGenerator;
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        _keyGenerator = inKeyGenerator;
    }

    /**
     * Each call draws the next key from the generator and passes it to the ContainerMovement
     * constructor. Nothing else is filled here; the fields are read from a record or set later.
     */
    @NotNull
    public ContainerMovement createContainerMovement() {
        // Without a generator no key can be made, so the call fails with IllegalStateException
        // instead of building an object that has no key.
        if (_keyGenerator == null) {
            LOGGER.error("key generator is required to create a new ContainerMovement");
            throw new IllegalStateException("key generator is required to create a new ContainerMovement");
        }
        long key = _keyGenerator.nextKey();
        return new ContainerMovement(key);
    }

    /**
     * _key and _uKey are written by field name through Ecn4Util.setValue before the update runs.
     * This order matters because updateContainerMovement compares the object's key with the
     * record's cache key and would throw if they differed. For example, cache key 42 gives _key 42
     * and _uKey "ContainerMovement:42".
     */
    @NotNull
    public ContainerMovement createContainerMovement(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        ContainerMovement containerMovement = new ContainerMovement();
        Ecn4Util.setValue(containerMovement, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(containerMovement, "_uKey", "ContainerMovement:" + inXpsObject.getCacheKey());
        updateContainerMovement(containerMovement, inXpsObject, inTaskQueue);
        return containerMovement;
    }

    /**
     * Reads one record into an existing object, replacing every persisted field. The reader is
     * positional, so each read must match the write order in asXpsObject and createXpsObject
     * exactly; otherwise later fields are decoded from the wrong bytes.
     */
    public void updateContainerMovement(@NotNull ContainerMovement inContainerMovement, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        long domainObjectKey = inContainerMovement.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // Guards against applying one record to a different object. A domain key of 7 and a record
        // key of 8 produce an IllegalArgumentException whose message ends "7 vs. 8".
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // The metadata holds table id and object version as ints, and they are widened to long for
        // the domain fields. asXpsObject narrows them back with intValue().
        Ecn4Util.setValue(inContainerMovement, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inContainerMovement, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inContainerMovement, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inContainerMovement, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inContainerMovement, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();

        // The two header shorts must be read before any field, because they decide which optional
        // fields follow.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Only the major number is enforced. A minor above 3 passes, its first thirty fields are
        // read as version 1.3 fields, and any bytes after them are left unread.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // Values come back as wrapper types, so a field that was written as absent can arrive as
        // null and is passed to the setter as such.
        inContainerMovement.setLocType(reader.readCharObject());
        inContainerMovement.setLocId(reader.readString());
        inContainerMovement.setLocSlot(reader.readString());
        inContainerMovement.setLocOrientation(reader.readByteObject());
        inContainerMovement.setLocPdsCoordinates(reader.readPoint3D());
        inContainerMovement.setCorrectionOnly(reader.readBooleanObject());
        inContainerMovement.setHasMoveInfo(reader.readBooleanObject());
        inContainerMovement.setMoveKind(reader.readString());
        inContainerMovement.setDistToStart(reader.readIntObject());
        inContainerMovement.setDistOfCarry(reader.readIntObject());
        inContainerMovement.setTimeCarryComplete(reader.readUTC());
        inContainerMovement.setTimeDispatch(reader.readUTC());
        inContainerMovement.setTimeFetch(reader.readUTC());
        inContainerMovement.setTimeDischarge(reader.readUTC());
        inContainerMovement.setTimePut(reader.readUTC());
        inContainerMovement.setTimeCarryCheFetchReady(reader.readUTC());
        inContainerMovement.setTimeCarryChePutReady(reader.readUTC());
        inContainerMovement.setTimeCarryCheDispatch(reader.readUTC());
        inContainerMovement.setRehandleCount(reader.readIntObject());
        inContainerMovement.setTwinFetch(reader.readBooleanObject());
        inContainerMovement.setTwinCarry(reader.readBooleanObject());
        inContainerMovement.setTwinPut(reader.readBooleanObject());
        inContainerMovement.setServiceOrder(reader.readString());
        inContainerMovement.setCheIndexFetch(reader.readIntObject());
        inContainerMovement.setCheIndexCarry(reader.readIntObject());
        inContainerMovement.setCheIndexPut(reader.readIntObject());
        // Version gate for _wiPow. A 1.1 record lacks the field, so it is set to the empty string
        // without reading. A 1.2 or 1.3 record carries it, so it is read.
        if (entitySchemaMinorVersion < 2) {
            Ecn4Util.setValue(inContainerMovement, "_wiPow", "");
        } else {
            inContainerMovement.setWiPow(reader.readString());
        }
        // Version gate for _locSlotOnCarriage. Records below 1.3 get 0L, set by field name; from
        // 1.3 on the value is read. A 1.2 record therefore reads _wiPow but takes this default.
        if (entitySchemaMinorVersion < 3) {
            Ecn4Util.setValue(inContainerMovement, "_locSlotOnCarriage", 0L);
        } else {
            inContainerMovement.setLocSlotOnCarriage(reader.readIntObject());
        }
        // Called last so that the key check runs only after the object has been fully filled from
        // the record.
        refreshContainerMovementReferences(inContainerMovement, inTaskQueue);
    }

    /**
     * Resolves nothing, because no referenced classes are declared. Its only effect is to reject
     * an object whose key is null with IllegalStateException, naming the object in the message.
     */
    private void refreshContainerMovementReferences(@NotNull ContainerMovement inContainerMovement, @NotNull ITaskQueue inTaskQueue) {
        if (inContainerMovement.getKey() == null) {
            throw new IllegalStateException("inContainerMovement key must not be null: " + inContainerMovement);
        }

    }

    /**
     * Returns a new empty set on every call, consistent with refreshContainerMovementReferences
     * resolving no references.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        Set<Class<? extends IDomainObject>> fromContainerMovementReferredClasses = new HashSet<>();

        return fromContainerMovementReferredClasses;
    }


    /**
     * Returns a new empty map on every call, so no key resolvers are registered for other domain
     * classes.
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<>();
        return resolverMap;
    }

    /**
     * Serializes an object into a new record at the current schema version. The entity name is
     * recomputed first so that the metadata carries the computed name, not a stale stored one.
     * tableId and objectVersion are unboxed with intValue(), so both must be non-null here.
     */
    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull ContainerMovement inDomainObject) {
        Ecn4Util.setValue(inDomainObject, "_entityName", inDomainObject.computeEntityName());
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        // The originator, the source label and an owner string prefixed with "ECN4" are the same
        // in both writers; only the key and version values come from the object.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("ECN4"),
                "ECN4",
                "ECN4" + TransactionOwner.getOwner(),
                gKey,
                tableId.intValue(),
                pKey,
                entityName,
                objectVersion.intValue()
        );

        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // The header always states the current version, 1.3, so every record written here contains
        // both _wiPow and _locSlotOnCarriage.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // This write order must stay identical to the read order in updateContainerMovement and
        // createValues. A field moved or inserted anywhere but the end, without a minor-version
        // gate on read, corrupts every later field for readers.
        xpsObject.writeChar(inDomainObject.getAllFields().getLocType());
        xpsObject.writeString(inDomainObject.getAllFields().getLocId());
        xpsObject.writeString(inDomainObject.getAllFields().getLocSlot());
        xpsObject.writeByte(inDomainObject.getAllFields().getLocOrientation());
        xpsObject.writePoint3D(inDomainObject.getAllFields().getLocPdsCoordinates());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getCorrectionOnly());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getHasMoveInfo());
        xpsObject.writeString(inDomainObject.getAllFields().getMoveKind());
        xpsObject.writeInt(inDomainObject.getAllFields().getDistToStart());
        xpsObject.writeInt(inDomainObject.getAllFields().getDistOfCarry());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeCarryComplete());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeDispatch());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeFetch());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeDischarge());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimePut());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeCarryCheFetchReady());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeCarryChePutReady());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeCarryCheDispatch());
        xpsObject.writeInt(inDomainObject.getAllFields().getRehandleCount());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinFetch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinCarry());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinPut());
        xpsObject.writeString(inDomainObject.getAllFields().getServiceOrder());
        xpsObject.writeInt(inDomainObject.getAllFields().getCheIndexFetch());
        xpsObject.writeInt(inDomainObject.getAllFields().getCheIndexCarry());
        xpsObject.writeInt(inDomainObject.getAllFields().getCheIndexPut());
        xpsObject.writeString(inDomainObject.getAllFields().getWiPow());
        xpsObject.writeInt(inDomainObject.getAllFields().getLocSlotOnCarriage());
        return xpsObject;
    }

    /**
     * Builds a record from a value map instead of a domain object, using the same header and field
     * order as asXpsObject. Each value is cast to the type its writer takes: Character, String,
     * Point3D, Boolean, Date, or Long for all integral fields. A value of another type throws
     * ClassCastException, and a missing TABLE_ID or OBJECT_VERSION fails when it is unboxed.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        Long gKey = (Long)inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long)inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long)inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String)inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long)inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("ECN4"),
                "ECN4",
                "ECN4" + TransactionOwner.getOwner(),
                gKey,
                tableId.intValue(),
                pKey,
                entityName,
                objectVersion.intValue()
        );

        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeChar((Character)inValues.get(ContainerMovementBizMetafield.LOC_TYPE));
        xpsObject.writeString((String)inValues.get(ContainerMovementBizMetafield.LOC_ID));
        xpsObject.writeString((String)inValues.get(ContainerMovementBizMetafield.LOC_SLOT));
        // Orientation arrives as a Long in the map, the same type that convert produces for
        // _locOrientation, and is written with writeByte.
        xpsObject.writeByte((Long)inValues.get(ContainerMovementBizMetafield.LOC_ORIENTATION));
        xpsObject.writePoint3D((Point3D)inValues.get(ContainerMovementBizMetafield.LOC_PDS_COORDINATES));
        xpsObject.writeBoolean((Boolean)inValues.get(ContainerMovementBizMetafield.CORRECTION_ONLY));
        xpsObject.writeBoolean((Boolean)inValues.get(ContainerMovementBizMetafield.HAS_MOVE_INFO));
        xpsObject.writeString((String)inValues.get(ContainerMovementBizMetafield.MOVE_KIND));
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.DIST_TO_START));
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.DIST_OF_CARRY));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_CARRY_COMPLETE));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_DISPATCH));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_FETCH));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_DISCHARGE));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_PUT));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_CARRY_CHE_FETCH_READY));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_CARRY_CHE_PUT_READY));
        xpsObject.writeUTC((Date)inValues.get(ContainerMovementBizMetafield.TIME_CARRY_CHE_DISPATCH));
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.REHANDLE_COUNT));
        xpsObject.writeBoolean((Boolean)inValues.get(ContainerMovementBizMetafield.TWIN_FETCH));
        xpsObject.writeBoolean((Boolean)inValues.get(ContainerMovementBizMetafield.TWIN_CARRY));
        xpsObject.writeBoolean((Boolean)inValues.get(ContainerMovementBizMetafield.TWIN_PUT));
        xpsObject.writeString((String)inValues.get(ContainerMovementBizMetafield.SERVICE_ORDER));
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.CHE_INDEX_FETCH));
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.CHE_INDEX_CARRY));
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.CHE_INDEX_PUT));
        xpsObject.writeString((String)inValues.get(ContainerMovementBizMetafield.WI_POW));
        // Every field of version 1.3 must be present in the map or supplied as null. The map is
        // queried by each known metafield, so any other keys it holds are ignored.
        xpsObject.writeInt((Long)inValues.get(ContainerMovementBizMetafield.LOC_SLOT_ON_CARRIAGE));
        return xpsObject;
    }

    /**
     * Decodes a record into a metafield map without making a domain object, mirroring
     * updateContainerMovement step for step. It applies the same major-version check and the same
     * minor-version defaults.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        Map<MetafieldId, Object> values = new HashMap<>();

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // The shared metadata keys are filled first. Table id and object version are widened to
        // long, so readers of the map should expect Long for these two.
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());
        IXpsObjectReader reader = inXpsObject.getReader();

        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Same rule as in updateContainerMovement: a major mismatch is logged and thrown, and a
        // newer minor is read as far as the 1.3 fields go.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        values.put(ContainerMovementBizMetafield.LOC_TYPE, reader.readCharObject());
        values.put(ContainerMovementBizMetafield.LOC_ID, reader.readString());
        values.put(ContainerMovementBizMetafield.LOC_SLOT, reader.readString());
        values.put(ContainerMovementBizMetafield.LOC_ORIENTATION, reader.readByteObject());
        values.put(ContainerMovementBizMetafield.LOC_PDS_COORDINATES, reader.readPoint3D());
        values.put(ContainerMovementBizMetafield.CORRECTION_ONLY, reader.readBooleanObject());
        values.put(ContainerMovementBizMetafield.HAS_MOVE_INFO, reader.readBooleanObject());
        values.put(ContainerMovementBizMetafield.MOVE_KIND, reader.readString());
        values.put(ContainerMovementBizMetafield.DIST_TO_START, reader.readIntObject());
        values.put(ContainerMovementBizMetafield.DIST_OF_CARRY, reader.readIntObject());
        values.put(ContainerMovementBizMetafield.TIME_CARRY_COMPLETE, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_DISPATCH, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_FETCH, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_DISCHARGE, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_PUT, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_CARRY_CHE_FETCH_READY, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_CARRY_CHE_PUT_READY, reader.readUTC());
        values.put(ContainerMovementBizMetafield.TIME_CARRY_CHE_DISPATCH, reader.readUTC());
        values.put(ContainerMovementBizMetafield.REHANDLE_COUNT, reader.readIntObject());
        values.put(ContainerMovementBizMetafield.TWIN_FETCH, reader.readBooleanObject());
        values.put(ContainerMovementBizMetafield.TWIN_CARRY, reader.readBooleanObject());
        values.put(ContainerMovementBizMetafield.TWIN_PUT, reader.readBooleanObject());
        values.put(ContainerMovementBizMetafield.SERVICE_ORDER, reader.readString());
        values.put(ContainerMovementBizMetafield.CHE_INDEX_FETCH, reader.readIntObject());
        values.put(ContainerMovementBizMetafield.CHE_INDEX_CARRY, reader.readIntObject());
        values.put(ContainerMovementBizMetafield.CHE_INDEX_PUT, reader.readIntObject());
        // Records below 1.2 lack this field, so the map gets "" here, the same default that
        // updateContainerMovement applies to the domain object.
        if (entitySchemaMinorVersion < 2) {
            values.put(ContainerMovementBizMetafield.WI_POW, "");
        } else {
            values.put(ContainerMovementBizMetafield.WI_POW, reader.readString());
        }
        // Records below 1.3 get 0L, so a caller never sees a missing key for this field whatever
        // the record's version.
        if (entitySchemaMinorVersion < 3) {
            values.put(ContainerMovementBizMetafield.LOC_SLOT_ON_CARRIAGE, 0L);
        } else {
            values.put(ContainerMovementBizMetafield.LOC_SLOT_ON_CARRIAGE, reader.readIntObject());
        }
        return values;
    }

    /**
     * Parses a string into the typed value stored for one field, found by its underscore-prefixed
     * field name. A null input gives null for every known field, and an unknown name throws
     * IllegalArgumentException. Integral fields are boxed as Long, matching what createXpsObject
     * expects.
     */
    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        if ("_locType".equals(inFieldName)) {
            // Only the first character is kept: "AB" gives 'A'. An empty string throws
            // StringIndexOutOfBoundsException.
            return inValue == null ? null : inValue.charAt(0);
        } else if ("_locId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_locSlot".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_locOrientation".equals(inFieldName)) {
            // The text is parsed as a byte and then widened: "-3" gives -3L, while "200" is out of
            // byte range and throws NumberFormatException.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_locPdsCoordinates".equals(inFieldName)) {
            return inValue == null ? null : BentoPoint3D.parseStringToPoint3D(inValue);
        } else if ("_correctionOnly".equals(inFieldName)) {
            // Boolean.parseBoolean returns true only for "true", ignoring case, so "yes" or "1"
            // gives false rather than an error.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_hasMoveInfo".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_moveKind".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_distToStart".equals(inFieldName)) {
            // The text is parsed as an int before widening to Long, so "2147483648" throws
            // NumberFormatException even though a long could hold it. The same applies to every
            // integral field below.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_distOfCarry".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_timeCarryComplete".equals(inFieldName)) {
            // Time fields are parsed by BentoInstant.parseStringToDate into the Date type that
            // createXpsObject casts to.
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeDispatch".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeFetch".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeDischarge".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timePut".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeCarryCheFetchReady".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeCarryChePutReady".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeCarryCheDispatch".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_rehandleCount".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_twinFetch".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_twinCarry".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_twinPut".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_serviceOrder".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_cheIndexFetch".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_cheIndexCarry".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_cheIndexPut".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_wiPow".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_locSlotOnCarriage".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else {
            throw new IllegalArgumentException("Field " + inFieldName + " does not exist in ContainerMovement");
        }
    }


    /**
     * Supplied from outside through setKeyGenerator; it stays null until then, and
     * createContainerMovement() fails while it is null.
     */
    @Nullable
    private IKeyGenerator _keyGenerator;

    /**
     * Shared by every instance; each error path logs its message here before throwing.
     */
    private static final Logger LOGGER = Logger.getLogger(ContainerMovementFactory.class);
}
