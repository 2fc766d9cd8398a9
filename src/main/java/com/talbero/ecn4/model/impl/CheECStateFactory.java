/*
 * Converts CHE EC state records between three forms: the binary XpsObject, CheECState domain
 * objects, and maps keyed by metafield id. The binary payload is a major/minor schema version pair
 * followed by fields in one fixed order. asXpsObject and createXpsObject write that order, and
 * updateCheECState and createValues read it back, so all four must list the same fields in the
 * same sequence. Readers reject any other major version and store defaults for fields newer than
 * the record's minor version. A new object is built by createCheECState, which assigns its keys,
 * runs updateCheECState and then the reference check; convert parses string values field by field.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.community.bento.BentoPoint3D;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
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

/**
 * Plugs CheECState into the AbstractDomainObjectFactory framework; the interface overrides below
 * only delegate to the public create and update methods and to the private reference check, so the
 * behaviour lives in those.
 */
public class CheECStateFactory extends AbstractDomainObjectFactory<CheECState> {

    /**
     * Builds a new domain object from a cache record by delegating to createCheECState, which also
     * does the full field decode and the reference check.
     */
    @Override
    @NotNull
    public CheECState createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createCheECState(inXpsObject, inTaskQueue);
    }

    /**
     * Re-decodes every field of an existing object from a newer record; the object's key must
     * already equal the record's cache key, or updateCheECState throws before changing any field.
     */
    @Override
    public void updateDomainObject(@NotNull CheECState inDomainObject, @NotNull XpsObject inXpsObject,
                                   @NotNull ITaskQueue inTaskQueue) {
        updateCheECState(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Delegates to the private check, which at present only verifies that the key is set, because
     * this entity declares no referenced domain classes.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull CheECState inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshCheECStateReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<CheECState> getDomainObjectClass() {
        return CheECState.class;
    }

    /**
     * Both key generator accessors throw UnsupportedOperationException, so callers cannot get keys
     * from this factory; a CheECState's key comes from the XpsObject cache key in createCheECState
     * instead.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since CheECStates are " +
                "created by XPS");
    }

    /**
     * Throws even for a null argument, so no generator can be installed on this factory.
     */
    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since CheECStates are " +
                "created by XPS");
    }

    /**
     * Identity fields are set before the full decode because updateCheECState begins by comparing
     * the object's key with the record's cache key, and that comparison needs a key already in
     * place.
     */
    @NotNull
    public CheECState createCheECState(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        CheECState cheECState = new CheECState();
        // _key holds the raw cache key, the same value updateCheECState compares against at its
        // start.
        Ecn4Util.setValue(cheECState, "_key", inXpsObject.getCacheKey());
        // The unique key prefixes the cache key with the entity name, so cache key 42 gives
        // "CheECState:42".
        Ecn4Util.setValue(cheECState, "_uKey", "CheECState:" + inXpsObject.getCacheKey());
        updateCheECState(cheECState, inXpsObject, inTaskQueue);
        return cheECState;
    }

    /**
     * Decodes one XpsObject into the given object in this order: verify the key, copy the
     * metadata, read and check the schema version, read the base fields, read or default each
     * field added in a later minor version, and finally run the reference check. Reading is
     * positional, so the order of reader calls must match the write order in asXpsObject and
     * createXpsObject exactly.
     */
    public void updateCheECState(@NotNull CheECState inCheECState, @NotNull XpsObject inXpsObject,
                                 @NotNull ITaskQueue inTaskQueue) {
        // domainObjectKey is a primitive long, so the result of getKey() is unboxed here; a null
        // key throws NullPointerException on this line and never reaches the mismatch check.
        long domainObjectKey = inCheECState.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // The mismatch is caught before any field is written, so on failure the object keeps its
        // previous state; for example, object key 42 with record key 43 logs an error and throws
        // IllegalArgumentException.
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                           domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Metadata is copied through Ecn4Util.setValue by field name rather than through setters;
        // these names match the underscore-prefixed names that convert recognises for the same
        // object.
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inCheECState, "_gKey", xpsObjectMetadata.getGkey());
        // The metadata holds table id and object version as int; they are widened to long here and
        // narrowed back with intValue() in asXpsObject.
        Ecn4Util.setValue(inCheECState, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inCheECState, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inCheECState, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inCheECState, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        // Each read consumes the next value in the payload, so the two version shorts must be read
        // before any field.
        IXpsObjectReader reader = inXpsObject.getReader();
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Only the major version must match exactly; any minor version is accepted and handled by
        // the gated blocks below. A record at major 2, minor 0 produces "incompatible major
        // version 2.0; expected 1.13" and an IllegalArgumentException, after the metadata has
        // already been copied onto the object.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion,
                    entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION,
                    ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Every field from here through autoCheWorkStatus is read regardless of minor version, so
        // each accepted record must contain all of them in exactly this order and with these
        // encodings.
        inCheECState.setCheStatus(reader.readByteObject());
        inCheECState.setTalkStatus(reader.readByteObject());
        inCheECState.setMessageStatus(reader.readByteObject());
        inCheECState.setLastTime(reader.readUTC());
        inCheECState.setTimeCompleteLastJob(reader.readUTC());
        inCheECState.setTimeLogInOut(reader.readUTC());
        inCheECState.setTimeAvailableUnavailable(reader.readUTC());
        inCheECState.setTimeOutOfService(reader.readUTC());
        inCheECState.setTimeLift(reader.readUTC());
        inCheECState.setTimeFinish(reader.readUTC());
        inCheECState.setTimeDispatch(reader.readUTC());
        inCheECState.setJobDistance(reader.readIntObject());
        inCheECState.setToJobDistance(reader.readIntObject());
        inCheECState.setLadenTravel(reader.readIntObject());
        inCheECState.setEmptyTravel(reader.readIntObject());
        inCheECState.setLastPosition(reader.readString());
        inCheECState.setLastPut(reader.readString());
        inCheECState.setPlanPosition(reader.readString());
        inCheECState.setCurrentPositionSectionIndex(reader.readIntObject());
        inCheECState.setLastPositionSectionIndex(reader.readIntObject());
        inCheECState.setAssignedChe(reader.readIntObject());
        inCheECState.setCheQualifiers(reader.readString());
        // lastWorkInstructionReference is the only long-encoded field; asXpsObject writes it back
        // with writeLong.
        inCheECState.setLastWorkInstructionReference(reader.readLongObject());
        inCheECState.setInProgram(reader.readByteObject());
        inCheECState.setJobStepState(reader.readIntObject());
        inCheECState.setJobStepCompleteTime(reader.readUTC());
        inCheECState.setLastJobstepTransition(reader.readUTC());
        inCheECState.setCurrentlyToggledWiRef(reader.readIntObject());
        inCheECState.setAcceptJobDonePressTime(reader.readUTC());
        inCheECState.setClerkPowReference(reader.readIntObject());
        inCheECState.setClerkVesselCode(reader.readString());
        inCheECState.setClerkContainerKey(reader.readIntObject());
        inCheECState.setClerkLastLandedChe(reader.readIntObject());
        inCheECState.setClerkTeuLanded(reader.readIntObject());
        // cheTrailer uses the DB object id encoding, matching writeDBObjectID on the write side.
        inCheECState.setCheTrailer(reader.readDBObjectID());
        // The five boolean flags are read as objects in this order; each writer emits them with
        // writeBoolean in the same order.
        inCheECState.setInCommsFail(reader.readBooleanObject());
        inCheECState.setChassisFetchReq(reader.readBooleanObject());
        inCheECState.setManualDispatch(reader.readBooleanObject());
        inCheECState.setHasOverheightGear(reader.readBooleanObject());
        inCheECState.setFirstLiftTookPlace(reader.readBooleanObject());
        inCheECState.setLoginName(reader.readString());
        inCheECState.setAutoCheTechnicalStatus(reader.readString());
        inCheECState.setAutoCheOperationalStatus(reader.readString());
        inCheECState.setAutoCheWorkStatus(reader.readString());

        // Each block from here handles one minor-version step. If the record's minor version
        // predates the step, its fields were never written, so nothing is read and a default is
        // stored; otherwise the field is read. For example, a record at minor 5 reads
        // attachedChassisId, the two minor-3 fields, cheLane and hasTrailer, then defaults
        // workLoad and everything after it.
        if (entitySchemaMinorVersion < 2) {
            // Defaults are stored through setValue by field name, not through the setter used on
            // the read branch; this field defaults to an empty string.
            Ecn4Util.setValue(inCheECState, "_attachedChassisId", "");
        } else {
            inCheECState.setAttachedChassisId(reader.readString());
        }

        if (entitySchemaMinorVersion < 3) {
            // Both fields arrived together at minor 3, so both are defaulted or both are read, in
            // this order.
            Ecn4Util.setValue(inCheECState, "_relativeQueuePositionForQC", 0.0f);
            Ecn4Util.setValue(inCheECState, "_waitingForTruckInsert", false);
        } else {
            inCheECState.setRelativeQueuePositionForQC(reader.readFloatObject());
            inCheECState.setWaitingForTruckInsert(reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 4) {
            // The byte-encoded cheLane defaults to the Long 0L, the same type createXpsObject
            // casts this field to.
            Ecn4Util.setValue(inCheECState, "_cheLane", 0L);
        } else {
            inCheECState.setCheLane(reader.readByteObject());
        }

        if (entitySchemaMinorVersion < 5) {
            // hasTrailer is handled like cheLane: Long 0L when absent, otherwise a byte read.
            Ecn4Util.setValue(inCheECState, "_hasTrailer", 0L);
        } else {
            inCheECState.setHasTrailer(reader.readByteObject());
        }

        if (entitySchemaMinorVersion < 6) {
            // workLoad is int-encoded but still defaults to 0L, in line with the Long widening
            // that convert applies to int fields.
            Ecn4Util.setValue(inCheECState, "_workLoad", 0L);
        } else {
            inCheECState.setWorkLoad(reader.readIntObject());
        }

        // Battery state and running hours share minor 7; the string defaults to empty and the
        // hours to 0L.
        if (entitySchemaMinorVersion < 7) {
            Ecn4Util.setValue(inCheECState, "_autoCheBatteryState", "");
            Ecn4Util.setValue(inCheECState, "_autoCheRunningHours", 0L);
        } else {
            inCheECState.setAutoCheBatteryState(reader.readString());
            inCheECState.setAutoCheRunningHours(reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 8) {
            Ecn4Util.setValue(inCheECState, "_liftOperationalStatus", "");
        } else {
            inCheECState.setLiftOperationalStatus(reader.readString());
        }

        if (entitySchemaMinorVersion < 9) {
            // Records before minor 9 carry no OCR flag, so it defaults to false.
            Ecn4Util.setValue(inCheECState, "_isOcrDataBeingAccepted", false);
        } else {
            inCheECState.setIsOcrDataBeingAccepted(reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 10) {
            // Records before minor 10 get a newly constructed Point3D, with whatever values its
            // no-argument constructor gives.
            Ecn4Util.setValue(inCheECState, "_cheLocPDSCoordinates", new Point3D());
        } else {
            inCheECState.setCheLocPDSCoordinates(reader.readPoint3D());
        }

        if (entitySchemaMinorVersion < 11) {
            // The three flex strings share minor 11 and all default to empty strings.
            Ecn4Util.setValue(inCheECState, "_ecStateFlexString1", "");
            Ecn4Util.setValue(inCheECState, "_ecStateFlexString2", "");
            Ecn4Util.setValue(inCheECState, "_ecStateFlexString3", "");
        } else {
            inCheECState.setECStateFlexString1(reader.readString());
            inCheECState.setECStateFlexString2(reader.readString());
            inCheECState.setECStateFlexString3(reader.readString());
        }

        if (entitySchemaMinorVersion < 12) {
            Ecn4Util.setValue(inCheECState, "_cheUserVisibleSortString", "");
        } else {
            inCheECState.setCheUserVisibleSortString(reader.readString());
        }

        // isCharging is the newest step and matches ENTITY_SCHEMA_MINOR_VERSION 13. A record
        // written above minor 13 passes every gate, and anything stored after isCharging is not
        // read by this method. A new field needs a new minor number, a gated block here and in
        // createValues, a write in both writers, and a branch in convert.
        if (entitySchemaMinorVersion < 13) {
            Ecn4Util.setValue(inCheECState, "_isCharging", false);
        } else {
            inCheECState.setIsCharging(reader.readBooleanObject());
        }


        // The reference check runs last; it re-checks the same key that the unboxing at the top of
        // this method already used.
        refreshCheECStateReferences(inCheECState, inTaskQueue);
    }

    /**
     * Verifies that the object has a key and does nothing else, in line with the empty
     * referenced-class set and resolver map below.
     */
    private void refreshCheECStateReferences(@NotNull CheECState inCheECState, @NotNull ITaskQueue inTaskQueue) {
        if (inCheECState.getKey() == null) {
            throw new IllegalStateException("inCheECState key must not be null: " + inCheECState);
        }

        // Nothing to do yet...
    }

    /**
     * Returns a new empty mutable set on each call, declaring that CheECState references no other
     * domain object classes.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        Set<Class<? extends IDomainObject>> fromCheECStateReferredClasses =
                new HashSet<Class<? extends IDomainObject>>();
        return fromCheECStateReferredClasses;
    }

    /**
     * Returns a new empty map on each call, so no key resolver is registered for any class.
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap =
                new HashMap<Class<? extends IDomainObject>, IKeyResolver>();
        return resolverMap;
    }

    /**
     * Encodes a domain object at the current schema version 1.13, so every field, including each
     * minor-version addition, is written and none is defaulted. Field order and encodings must
     * mirror the reads in updateCheECState and createValues.
     */
    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull CheECState inDomainObject) {
        // The entity name is recomputed and stored on the object before the metadata is built, so
        // the metadata carries the freshly computed name rather than the one the object last held;
        // this changes the input object.
        Ecn4Util.setValue(inDomainObject, "_entityName", inDomainObject.computeEntityName());

        java.lang.Long gKey = inDomainObject.getAllFields().getGKey();
        // tableId and objectVersion are narrowed with intValue() below, so a null in either throws
        // NullPointerException, and values outside the int range do not survive the narrowing.
        java.lang.Long tableId = inDomainObject.getAllFields().getTableId();
        java.lang.Long pKey = inDomainObject.getAllFields().getPKey();
        java.lang.String entityName = inDomainObject.getAllFields().getEntityName();
        java.lang.Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        // Outgoing metadata: originator XPS, source "ECN4", and an owner string formed by
        // appending TransactionOwner.getOwner() to "ECN4", followed by the identity fields taken
        // from the domain object.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"),
                "ECN4",
                "ECN4" + TransactionOwner.getOwner(),
                gKey,
                tableId.intValue(),
                pKey,
                entityName,
                objectVersion.intValue());

        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The version pair leads the payload; readers consume these two shorts first and use the
        // minor number to decide which trailing fields exist.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // From here the write sequence is the read sequence in updateCheECState: the same fields,
        // in the same order, with the same encoding for each.
        xpsObject.writeByte(inDomainObject.getAllFields().getCheStatus());
        xpsObject.writeByte(inDomainObject.getAllFields().getTalkStatus());
        xpsObject.writeByte(inDomainObject.getAllFields().getMessageStatus());
        xpsObject.writeUTC(inDomainObject.getAllFields().getLastTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeCompleteLastJob());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeLogInOut());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeAvailableUnavailable());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeOutOfService());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeLift());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeFinish());
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimeDispatch());
        xpsObject.writeInt(inDomainObject.getAllFields().getJobDistance());
        xpsObject.writeInt(inDomainObject.getAllFields().getToJobDistance());
        xpsObject.writeInt(inDomainObject.getAllFields().getLadenTravel());
        xpsObject.writeInt(inDomainObject.getAllFields().getEmptyTravel());
        xpsObject.writeString(inDomainObject.getAllFields().getLastPosition());
        xpsObject.writeString(inDomainObject.getAllFields().getLastPut());
        xpsObject.writeString(inDomainObject.getAllFields().getPlanPosition());
        xpsObject.writeInt(inDomainObject.getAllFields().getCurrentPositionSectionIndex());
        xpsObject.writeInt(inDomainObject.getAllFields().getLastPositionSectionIndex());
        xpsObject.writeInt(inDomainObject.getAllFields().getAssignedChe());
        xpsObject.writeString(inDomainObject.getAllFields().getCheQualifiers());
        // The single long-encoded field, read back with readLongObject.
        xpsObject.writeLong(inDomainObject.getAllFields().getLastWorkInstructionReference());
        xpsObject.writeByte(inDomainObject.getAllFields().getInProgram());
        xpsObject.writeInt(inDomainObject.getAllFields().getJobStepState());
        xpsObject.writeUTC(inDomainObject.getAllFields().getJobStepCompleteTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getLastJobstepTransition());
        xpsObject.writeInt(inDomainObject.getAllFields().getCurrentlyToggledWiRef());
        xpsObject.writeUTC(inDomainObject.getAllFields().getAcceptJobDonePressTime());
        xpsObject.writeInt(inDomainObject.getAllFields().getClerkPowReference());
        xpsObject.writeString(inDomainObject.getAllFields().getClerkVesselCode());
        xpsObject.writeInt(inDomainObject.getAllFields().getClerkContainerKey());
        xpsObject.writeInt(inDomainObject.getAllFields().getClerkLastLandedChe());
        xpsObject.writeInt(inDomainObject.getAllFields().getClerkTeuLanded());
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getCheTrailer());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getInCommsFail());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getChassisFetchReq());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getManualDispatch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getHasOverheightGear());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getFirstLiftTookPlace());
        xpsObject.writeString(inDomainObject.getAllFields().getLoginName());
        xpsObject.writeString(inDomainObject.getAllFields().getAutoCheTechnicalStatus());
        xpsObject.writeString(inDomainObject.getAllFields().getAutoCheOperationalStatus());
        xpsObject.writeString(inDomainObject.getAllFields().getAutoCheWorkStatus());
        // Fields added in later minor versions are written unconditionally, because this writer
        // always stamps minor 13.
        xpsObject.writeString(inDomainObject.getAllFields().getAttachedChassisId());
        xpsObject.writeFloat(inDomainObject.getAllFields().getRelativeQueuePositionForQC());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getWaitingForTruckInsert());
        xpsObject.writeByte(inDomainObject.getAllFields().getCheLane());
        xpsObject.writeByte(inDomainObject.getAllFields().getHasTrailer());
        xpsObject.writeInt(inDomainObject.getAllFields().getWorkLoad());
        xpsObject.writeString(inDomainObject.getAllFields().getAutoCheBatteryState());
        xpsObject.writeInt(inDomainObject.getAllFields().getAutoCheRunningHours());
        xpsObject.writeString(inDomainObject.getAllFields().getLiftOperationalStatus());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsOcrDataBeingAccepted());
        xpsObject.writePoint3D(inDomainObject.getAllFields().getCheLocPDSCoordinates());
        xpsObject.writeString(inDomainObject.getAllFields().getECStateFlexString1());
        xpsObject.writeString(inDomainObject.getAllFields().getECStateFlexString2());
        xpsObject.writeString(inDomainObject.getAllFields().getECStateFlexString3());
        xpsObject.writeString(inDomainObject.getAllFields().getCheUserVisibleSortString());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsCharging());

        // Returns a new XpsObject; the only change to the input is its recomputed entity name.
        return xpsObject;
    }

    /**
     * Builds an XpsObject from a metafield-keyed map, the map counterpart of asXpsObject, with the
     * same version pair and field sequence. Each value is cast to the type named at its write, so
     * a value of another type throws ClassCastException, and an absent key yields null for that
     * field.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {

        // The shared metadata keys come from XpsObjectSharedBizMetafield; createValues fills the
        // same keys, storing table id and object version as Long to fit these casts.
        java.lang.Long gKey = (java.lang.Long)inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        // tableId and objectVersion must be present: a missing entry is null, and the intValue()
        // calls below then throw NullPointerException.
        java.lang.Long tableId = (java.lang.Long)inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        java.lang.Long pKey = (java.lang.Long)inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        java.lang.String entityName = (java.lang.String)inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        java.lang.Long objectVersion = (java.lang.Long)inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        // Metadata is assembled exactly as in asXpsObject, so a map-built record cannot be told
        // apart from one encoded from a domain object.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
            Originator.valueOf("XPS"),
            "ECN4",
            "ECN4" + TransactionOwner.getOwner(),
            gKey,
            tableId.intValue(),
            pKey,
            entityName,
            objectVersion.intValue());

        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // Always stamps the current version, so readers take every gated branch that reads.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // Byte-encoded fields are expected as Long in the map, the same type convert returns for
        // them.
        xpsObject.writeByte((Long) inValues.get(CheECStateBizMetafield.CHE_STATUS));
        xpsObject.writeByte((Long) inValues.get(CheECStateBizMetafield.TALK_STATUS));
        xpsObject.writeByte((Long) inValues.get(CheECStateBizMetafield.MESSAGE_STATUS));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.LAST_TIME));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_COMPLETE_LAST_JOB));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_LOG_IN_OUT));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_AVAILABLE_UNAVAILABLE));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_OUT_OF_SERVICE));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_LIFT));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_FINISH));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.TIME_DISPATCH));
        // Int-encoded fields are also expected as Long, matching convert's
        // Long.valueOf(Integer.parseInt(...)).
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.JOB_DISTANCE));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.TO_JOB_DISTANCE));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.LADEN_TRAVEL));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.EMPTY_TRAVEL));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.LAST_POSITION));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.LAST_PUT));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.PLAN_POSITION));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.CURRENT_POSITION_SECTION_INDEX));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.LAST_POSITION_SECTION_INDEX));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.ASSIGNED_CHE));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.CHE_QUALIFIERS));
        // The long-encoded work instruction reference is expected as Long and written with
        // writeLong.
        xpsObject.writeLong((java.lang.Long) inValues.get(CheECStateBizMetafield.LAST_WORK_INSTRUCTION_REFERENCE));
        xpsObject.writeByte((Long) inValues.get(CheECStateBizMetafield.IN_PROGRAM));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.JOB_STEP_STATE));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.JOB_STEP_COMPLETE_TIME));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.LAST_JOBSTEP_TRANSITION));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.CURRENTLY_TOGGLED_WI_REF));
        xpsObject.writeUTC((Date) inValues.get(CheECStateBizMetafield.ACCEPT_JOB_DONE_PRESS_TIME));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.CLERK_POW_REFERENCE));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.CLERK_VESSEL_CODE));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.CLERK_CONTAINER_KEY));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.CLERK_LAST_LANDED_CHE));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.CLERK_TEU_LANDED));
        // cheTrailer is expected as Long and written with the DB object id encoding.
        xpsObject.writeDBObjectID((java.lang.Long) inValues.get(CheECStateBizMetafield.CHE_TRAILER));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.IN_COMMS_FAIL));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.CHASSIS_FETCH_REQ));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.MANUAL_DISPATCH));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.HAS_OVERHEIGHT_GEAR));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.FIRST_LIFT_TOOK_PLACE));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.LOGIN_NAME));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS));
        // The minor-version fields follow in the same order as in asXpsObject, with no gating,
        // since the version written is always 13.
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.ATTACHED_CHASSIS_ID));
        xpsObject.writeFloat((Float) inValues.get(CheECStateBizMetafield.RELATIVE_QUEUE_POSITION_FOR_QC));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.WAITING_FOR_TRUCK_INSERT));
        xpsObject.writeByte((Long) inValues.get(CheECStateBizMetafield.CHE_LANE));
        xpsObject.writeByte((Long) inValues.get(CheECStateBizMetafield.HAS_TRAILER));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.WORK_LOAD));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.AUTO_CHE_BATTERY_STATE));
        xpsObject.writeInt((java.lang.Long) inValues.get(CheECStateBizMetafield.AUTO_CHE_RUNNING_HOURS));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.LIFT_OPERATIONAL_STATUS));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.IS_OCR_DATA_BEING_ACCEPTED));
        xpsObject.writePoint3D((Point3D) inValues.get(CheECStateBizMetafield.CHE_LOC_PDS_COORDINATES));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.EC_STATE_FLEX_STRING_1));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.EC_STATE_FLEX_STRING_2));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.EC_STATE_FLEX_STRING_3));
        xpsObject.writeString((java.lang.String) inValues.get(CheECStateBizMetafield.CHE_USER_VISIBLE_SORT_STRING));
        xpsObject.writeBoolean((Boolean) inValues.get(CheECStateBizMetafield.IS_CHARGING));

        return xpsObject;
    }

    /**
     * Decodes an XpsObject into a new metafield-keyed map, the map counterpart of
     * updateCheECState: the same metadata copy, version check and minor-version gating, with no
     * domain object involved. The result has one entry per metadata key and per field, holding a
     * default wherever the record's minor version predates that field.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // Table id and object version are widened to long, the type createXpsObject casts them
        // back from.
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();
        // Reads are positional, so the version shorts come first, exactly as in updateCheECState.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // A major mismatch throws here after the metadata entries are added, but the map is local,
        // so the caller sees only the exception.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format(
                "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion,
                entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION,
                ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // The base fields, read regardless of minor version and in the same order as
        // updateCheECState.
        values.put(CheECStateBizMetafield.CHE_STATUS, reader.readByteObject());
        values.put(CheECStateBizMetafield.TALK_STATUS, reader.readByteObject());
        values.put(CheECStateBizMetafield.MESSAGE_STATUS, reader.readByteObject());
        values.put(CheECStateBizMetafield.LAST_TIME, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_COMPLETE_LAST_JOB, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_LOG_IN_OUT, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_AVAILABLE_UNAVAILABLE, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_OUT_OF_SERVICE, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_LIFT, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_FINISH, reader.readUTC());
        values.put(CheECStateBizMetafield.TIME_DISPATCH, reader.readUTC());
        values.put(CheECStateBizMetafield.JOB_DISTANCE, reader.readIntObject());
        values.put(CheECStateBizMetafield.TO_JOB_DISTANCE, reader.readIntObject());
        values.put(CheECStateBizMetafield.LADEN_TRAVEL, reader.readIntObject());
        values.put(CheECStateBizMetafield.EMPTY_TRAVEL, reader.readIntObject());
        values.put(CheECStateBizMetafield.LAST_POSITION, reader.readString());
        values.put(CheECStateBizMetafield.LAST_PUT, reader.readString());
        values.put(CheECStateBizMetafield.PLAN_POSITION, reader.readString());
        values.put(CheECStateBizMetafield.CURRENT_POSITION_SECTION_INDEX, reader.readIntObject());
        values.put(CheECStateBizMetafield.LAST_POSITION_SECTION_INDEX, reader.readIntObject());
        values.put(CheECStateBizMetafield.ASSIGNED_CHE, reader.readIntObject());
        values.put(CheECStateBizMetafield.CHE_QUALIFIERS, reader.readString());
        values.put(CheECStateBizMetafield.LAST_WORK_INSTRUCTION_REFERENCE, reader.readLongObject());
        values.put(CheECStateBizMetafield.IN_PROGRAM, reader.readByteObject());
        values.put(CheECStateBizMetafield.JOB_STEP_STATE, reader.readIntObject());
        values.put(CheECStateBizMetafield.JOB_STEP_COMPLETE_TIME, reader.readUTC());
        values.put(CheECStateBizMetafield.LAST_JOBSTEP_TRANSITION, reader.readUTC());
        values.put(CheECStateBizMetafield.CURRENTLY_TOGGLED_WI_REF, reader.readIntObject());
        values.put(CheECStateBizMetafield.ACCEPT_JOB_DONE_PRESS_TIME, reader.readUTC());
        values.put(CheECStateBizMetafield.CLERK_POW_REFERENCE, reader.readIntObject());
        values.put(CheECStateBizMetafield.CLERK_VESSEL_CODE, reader.readString());
        values.put(CheECStateBizMetafield.CLERK_CONTAINER_KEY, reader.readIntObject());
        values.put(CheECStateBizMetafield.CLERK_LAST_LANDED_CHE, reader.readIntObject());
        values.put(CheECStateBizMetafield.CLERK_TEU_LANDED, reader.readIntObject());
        values.put(CheECStateBizMetafield.CHE_TRAILER, reader.readDBObjectID());
        values.put(CheECStateBizMetafield.IN_COMMS_FAIL, reader.readBooleanObject());
        values.put(CheECStateBizMetafield.CHASSIS_FETCH_REQ, reader.readBooleanObject());
        values.put(CheECStateBizMetafield.MANUAL_DISPATCH, reader.readBooleanObject());
        values.put(CheECStateBizMetafield.HAS_OVERHEIGHT_GEAR, reader.readBooleanObject());
        values.put(CheECStateBizMetafield.FIRST_LIFT_TOOK_PLACE, reader.readBooleanObject());
        values.put(CheECStateBizMetafield.LOGIN_NAME, reader.readString());
        values.put(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS, reader.readString());
        values.put(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS, reader.readString());
        values.put(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS, reader.readString());

        // Gating mirrors updateCheECState step for step. A record at minor 8 reads through
        // liftOperationalStatus, then stores false for isOcrDataBeingAccepted, a new Point3D,
        // three empty flex strings, an empty sort string and false for isCharging.
        if (entitySchemaMinorVersion < 2) {
            values.put(CheECStateBizMetafield.ATTACHED_CHASSIS_ID, "");
        } else {
            values.put(CheECStateBizMetafield.ATTACHED_CHASSIS_ID, reader.readString());
        }

        if (entitySchemaMinorVersion < 3) {
            values.put(CheECStateBizMetafield.RELATIVE_QUEUE_POSITION_FOR_QC, 0.0f);
            values.put(CheECStateBizMetafield.WAITING_FOR_TRUCK_INSERT, false);
        } else {
            values.put(CheECStateBizMetafield.RELATIVE_QUEUE_POSITION_FOR_QC, reader.readFloatObject());
            values.put(CheECStateBizMetafield.WAITING_FOR_TRUCK_INSERT, reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 4) {
            // Absent byte and int fields default to Long 0L, the type createXpsObject casts them
            // to.
            values.put(CheECStateBizMetafield.CHE_LANE, 0L);
        } else {
            values.put(CheECStateBizMetafield.CHE_LANE, reader.readByteObject());
        }

        if (entitySchemaMinorVersion < 5) {
            values.put(CheECStateBizMetafield.HAS_TRAILER, 0L);
        } else {
            values.put(CheECStateBizMetafield.HAS_TRAILER, reader.readByteObject());
        }

        if (entitySchemaMinorVersion < 6) {
            values.put(CheECStateBizMetafield.WORK_LOAD, 0L);
        } else {
            values.put(CheECStateBizMetafield.WORK_LOAD, reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 7) {
            values.put(CheECStateBizMetafield.AUTO_CHE_BATTERY_STATE, "");
            values.put(CheECStateBizMetafield.AUTO_CHE_RUNNING_HOURS, 0L);
        } else {
            values.put(CheECStateBizMetafield.AUTO_CHE_BATTERY_STATE, reader.readString());
            values.put(CheECStateBizMetafield.AUTO_CHE_RUNNING_HOURS, reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 8) {
            values.put(CheECStateBizMetafield.LIFT_OPERATIONAL_STATUS, "");
        } else {
            values.put(CheECStateBizMetafield.LIFT_OPERATIONAL_STATUS, reader.readString());
        }

        if (entitySchemaMinorVersion < 9) {
            values.put(CheECStateBizMetafield.IS_OCR_DATA_BEING_ACCEPTED, false);
        } else {
            values.put(CheECStateBizMetafield.IS_OCR_DATA_BEING_ACCEPTED, reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 10) {
            // A fresh Point3D is created for each decode, so maps from separate calls do not share
            // this default.
            values.put(CheECStateBizMetafield.CHE_LOC_PDS_COORDINATES, new Point3D());
        } else {
            values.put(CheECStateBizMetafield.CHE_LOC_PDS_COORDINATES, reader.readPoint3D());
        }

        if (entitySchemaMinorVersion < 11) {
            values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_1, "");
            values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_2, "");
            values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_3, "");
        } else {
            values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_1, reader.readString());
            values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_2, reader.readString());
            values.put(CheECStateBizMetafield.EC_STATE_FLEX_STRING_3, reader.readString());
        }

        if (entitySchemaMinorVersion < 12) {
            values.put(CheECStateBizMetafield.CHE_USER_VISIBLE_SORT_STRING, "");
        } else {
            values.put(CheECStateBizMetafield.CHE_USER_VISIBLE_SORT_STRING, reader.readString());
        }

        // The last gate; it must stay matched with the minor-13 block in updateCheECState and with
        // ENTITY_SCHEMA_MINOR_VERSION.
        if (entitySchemaMinorVersion < 13) {
            values.put(CheECStateBizMetafield.IS_CHARGING, false);
        } else {
            values.put(CheECStateBizMetafield.IS_CHARGING, reader.readBooleanObject());
        }


        // A new HashMap is built on each call, so the caller is free to modify it.
        return values;
    }

    /**
     * Parses the text value for the field named inFieldName, using the same underscore-prefixed
     * names as the setValue calls above. A null value always yields null, whatever the field. Byte
     * and int fields are widened to Long and the long field stays Long; flags become Boolean and
     * the queue position a Float. Times go through BentoInstant, the coordinates through
     * BentoPoint3D, and strings pass through unchanged.
     */
    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        if ("_cheStatus".equals(inFieldName)) {
            // Byte.parseByte limits byte fields to -128..127: "12" gives 12L, while "200" or "abc"
            // throws NumberFormatException, itself an IllegalArgumentException as the signature
            // declares.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_talkStatus".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_messageStatus".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_lastTime".equals(inFieldName)) {
            // Time text must be in a form BentoInstant.parseStringToDate accepts; no parsing is
            // done here.
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeCompleteLastJob".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeLogInOut".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeAvailableUnavailable".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeOutOfService".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeLift".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeFinish".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_timeDispatch".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_jobDistance".equals(inFieldName)) {
            // Integer.parseInt checks the int range before widening, so "3000000000" throws
            // NumberFormatException even though the result type is Long.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_toJobDistance".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_ladenTravel".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_emptyTravel".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_lastPosition".equals(inFieldName)) {
            // String fields come back unchanged; the null test gives the same result as returning
            // inValue directly.
            return inValue == null ? null : inValue;
        } else if ("_lastPut".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_planPosition".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_currentPositionSectionIndex".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_lastPositionSectionIndex".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_assignedChe".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_cheQualifiers".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_lastWorkInstructionReference".equals(inFieldName)) {
            // The long field accepts the full long range, for example "3000000000" gives
            // 3000000000L.
            return inValue == null ? null : Long.valueOf(Long.parseLong(inValue));
        } else if ("_inProgram".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_jobStepState".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_jobStepCompleteTime".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_lastJobstepTransition".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_currentlyToggledWiRef".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_acceptJobDonePressTime".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_clerkPowReference".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_clerkVesselCode".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_clerkContainerKey".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_clerkLastLandedChe".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_clerkTeuLanded".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_cheTrailer".equals(inFieldName)) {
            // cheTrailer is parsed as an int and then widened, so its text must fit in an int.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_inCommsFail".equals(inFieldName)) {
            // Boolean.parseBoolean never throws: "true" in any letter case gives TRUE, and every
            // other string, including "yes" or "1", gives FALSE.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_chassisFetchReq".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_manualDispatch".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_hasOverheightGear".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_firstLiftTookPlace".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_loginName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_autoCheTechnicalStatus".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_autoCheOperationalStatus".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_autoCheWorkStatus".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_attachedChassisId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_relativeQueuePositionForQC".equals(inFieldName)) {
            // Float.parseFloat accepts decimal and exponent forms, for example "0.5" gives 0.5f
            // and "1e2" gives 100.0f.
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        } else if ("_waitingForTruckInsert".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_cheLane".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_hasTrailer".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_workLoad".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_autoCheBatteryState".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_autoCheRunningHours".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_liftOperationalStatus".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_isOcrDataBeingAccepted".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_cheLocPDSCoordinates".equals(inFieldName)) {
            // Coordinate text is passed unchanged to BentoPoint3D.parseStringToPoint3D.
            return inValue == null ? null : BentoPoint3D.parseStringToPoint3D(inValue);
        } else if ("_ecStateFlexString1".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_ecStateFlexString2".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_ecStateFlexString3".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_cheUserVisibleSortString".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_isCharging".equals(inFieldName)) {
            // The last known field; any field added to the schema needs its own branch above this
            // final else.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else {
            // Any other name, including one without its leading underscore such as "cheStatus",
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("Field " + inFieldName + " does not exist in CheECState");
        }

    }

    private static final Logger LOGGER = Logger.getLogger(CheECStateFactory.class);
    /**
     * Major version that incoming records must match exactly; both writers stamp it.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    /**
     * Minor version that both writers stamp. Readers accept any minor version and default each
     * field whose step is above the record's minor, so raising this needs matching gated blocks in
     * updateCheECState and createValues.
     */
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 13;
}
