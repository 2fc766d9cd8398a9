/*
 * Converts WorkShift domain objects to and from the XPS cache's serialized XpsObject form and a
 * map keyed by metafield ids. Reading copies the header metadata, checks the schema version, then
 * reads the body fields in one fixed order. Both writers emit that same order, so adding, removing
 * or reordering a field means changing updateWorkShift, createValues, asXpsObject and
 * createXpsObject together. After each read, the link to the owning PointOfWork is resolved later,
 * by a task queued for an IEcn4Context. No keys are generated here; each WorkShift key is the
 * cache key of its XpsObject.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoDuration;
import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkShiftBizMetafield;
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
 * Factory for WorkShift entities, plugged in through AbstractDomainObjectFactory; the overrides at
 * the top only delegate to the WorkShift-specific methods below.
 */
public class WorkShiftFactory extends AbstractDomainObjectFactory<WorkShift> {

    /**
     * Schema version written at the start of every serialized WorkShift; a differing major version is rejected on read.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    /**
     * Minor version 2 is the first layout that carries tandem and quad production. Readers accept
     * any minor version under major 1 and fill in zeros for those two fields when the minor
     * version is below 2. Writers always stamp 1.2.
     */
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 2;

    /**
     * Delegates to createWorkShift, which builds a new instance with its keys set before it reads
     * the fields.
     */
    @Override
    @NotNull
    public WorkShift createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createWorkShift(inXpsObject, inTaskQueue);
    }

    /**
     * Delegates to updateWorkShift, so the XpsObject must carry the same cache key as the existing
     * domain object.
     */
    @Override
    public void updateDomainObject(@NotNull WorkShift inDomainObject, @NotNull XpsObject inXpsObject,
                                   @NotNull ITaskQueue inTaskQueue) {
        updateWorkShift(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Delegates to refreshWorkShiftReferences, which only queues the PointOfWork resolution;
     * nothing is resolved during this call.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull WorkShift inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshWorkShiftReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<WorkShift> getDomainObjectClass() { return WorkShift.class; }

    /**
     * Not supported: the key of every WorkShift comes from its XpsObject cache key, so there is no
     * generator to return and callers always get UnsupportedOperationException.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException(
                "key generator not supported by this factory since WorkShifts are created by XPS");
    }

    /**
     * Rejected for the same reason as getKeyGenerator; a generator passed in is never stored.
     */
    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException(
                "key generator not supported by this factory since WorkShifts are created by XPS");
    }

    @NotNull
    public WorkShift createWorkShift(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // The new instance has no key until the next two steps set it. They must run before
        // updateWorkShift, whose key comparison would fail otherwise.
        WorkShift workShift = new WorkShift();

        Ecn4Util.setValue(workShift, "_key", inXpsObject.getCacheKey());
        // The unique key is the cache key with an entity prefix, so cache key 42 gives
        // "WorkShift:42".
        Ecn4Util.setValue(workShift, "_uKey", "WorkShift:" + inXpsObject.getCacheKey());

        updateWorkShift(workShift, inXpsObject, inTaskQueue);

        return workShift;
    }

    /**
     * @param inWorkShift  workshift to be updated
     * @param inXpsObject  associated XpsObject, the reader will be positioned at the beginning, the metadata will be intact
     */
    public void updateWorkShift(@NotNull WorkShift inWorkShift, @NotNull XpsObject inXpsObject,
                                @NotNull ITaskQueue inTaskQueue) {
        // Guards against loading one entity's data into another: an XpsObject whose cache key
        // differs from the domain object's key is rejected before any field is changed.
        long domainObjectKey = inWorkShift.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        if (domainObjectKey != xpsObjectKey) {
            final String message =
                    String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", 
                            domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Header metadata is copied before the body is read. tableId and objectVersion are widened
        // to long so they match the Long fields that asXpsObject unboxes again.
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inWorkShift, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inWorkShift, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inWorkShift, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inWorkShift, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inWorkShift, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        // The reader must be positioned at the start of the body: the two schema shorts come
        // first, then the fields in the order below.
        IXpsObjectReader reader = inXpsObject.getReader();

        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();

        // Only the major version is checked. A mismatch throws before any body field is assigned,
        // but the metadata copied above has already been written to the instance.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Each read consumes the next value from the stream, so this sequence must match the write
        // order in asXpsObject and createXpsObject exactly. A shifted read would assign every
        // later value to the wrong field instead of failing.
        Ecn4Util.setValue(inWorkShift, "_visit", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_ownerPow", reader.readDBObjectID());
        Ecn4Util.setValue(inWorkShift, "_production", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_dualProduction", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_aboveDeckPenalty", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_startTime", reader.readUTC());
        Ecn4Util.setValue(inWorkShift, "_duration", reader.readDurationMilliseconds());
        Ecn4Util.setValue(inWorkShift, "_cost", reader.readFloatObject());
        Ecn4Util.setValue(inWorkShift, "_craneOperator", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_clerk1", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_clerk2", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_craneOperatorLogin", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_clerk1Login", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_radioId", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_nextShift", reader.readDBObjectID());
        Ecn4Util.setValue(inWorkShift, "_nextShiftPriority", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_workState", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_berthLocation", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_shiftName", reader.readString());
        Ecn4Util.setValue(inWorkShift, "_firstLiftTime", reader.readUTC());
        Ecn4Util.setValue(inWorkShift, "_lastLiftTime", reader.readUTC());
        Ecn4Util.setValue(inWorkShift, "_twinProduction", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_shiftRTGs", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_shiftForks", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_shiftRTGAssignment", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_shiftForkAssignment", reader.readIntObject());
        Ecn4Util.setValue(inWorkShift, "_shiftRTGFollowQC", reader.readBooleanObject());
        Ecn4Util.setValue(inWorkShift, "_shiftForkFollowQC", reader.readBooleanObject());

        // schema versions before 1.2 carry no tandem/quad production fields
        if (entitySchemaMinorVersion < 2) {
            Ecn4Util.setValue(inWorkShift, "_tandemProduction", 0L);
            Ecn4Util.setValue(inWorkShift, "_quadProduction", 0L);
        } else {
            Ecn4Util.setValue(inWorkShift, "_tandemProduction", reader.readIntObject());
            Ecn4Util.setValue(inWorkShift, "_quadProduction", reader.readIntObject());
        }

        // The reference is resolved last, so the queued task sees the _ownerPow value that was
        // just read.
        refreshWorkShiftReferences(inWorkShift, inTaskQueue);
    }

    /**
     * Queues a task that sets _ownerPowRef from the _ownerPow key. The work is deferred because
     * the PointOfWork mapper is only reachable through the IEcn4Context handed to the task when
     * the queue runs.
     */
    private void refreshWorkShiftReferences(@NotNull final WorkShift inWorkShift,
                                            @NotNull ITaskQueue inTaskQueue) {
        // Fails fast while the caller is still on the stack, rather than inside the deferred task
        // where the cause would be harder to trace.
        if (inWorkShift.getKey() == null) {
            throw new IllegalStateException("inWorkShift key must not be null: " + inWorkShift);
        }

        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                IPointOfWorkMapper pointOfWorkMapper = inContext.getPointOfWorkMapper();

                // The key is read when the task runs, not when it was queued, so a later update of
                // the same instance before the queue drains is still honoured.
                Long pointOfWorkKey = inWorkShift.getAllFields().getOwnerPow();
                PointOfWork pointOfWork = pointOfWorkMapper.getByKey(pointOfWorkKey);
                // Only a real key that finds no PointOfWork counts as unresolved; a null or zero
                // key is not reported. Outside initialization the error is logged and the
                // reference is set to the null lookup result.
                if (pointOfWorkKey != null && pointOfWorkKey != 0 && pointOfWork == null) {
                    LOGGER.error(String.format("WorkShift >%s<: Unable to resolve pointOfWork id: %s", inWorkShift.getKey(), pointOfWorkKey));
                    // During startup the policy in handleMissingOwnerPow decides between aborting
                    // and carrying on with a null reference.
                    if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                        pointOfWork = handleMissingOwnerPow(inWorkShift, pointOfWorkKey, inContext);
                    }
                }
                // The reference is always assigned, so a PointOfWork linked earlier is replaced by
                // null when the current key no longer resolves.
                Ecn4Util.setValue(inWorkShift, "_ownerPowRef", pointOfWork);
            }
        });
    }

    /**
     * Startup policy for an owner PointOfWork that cannot be resolved. When the setting
     * ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP is false it throws IllegalStateException; when
     * true it logs and returns null so loading continues. Being protected, subclasses can override
     * the policy.
     */
    @Nullable
    protected PointOfWork handleMissingOwnerPow(@NotNull WorkShift inWorkShift,
                                                @NotNull Long inPointOfWorkKey,
                                                @NotNull IEcn4Context inContext) {
        final String msg = String.format("WorkShift >%s<: Unable to resolve pointOfWork id: %s",
                inWorkShift.getKey(), inPointOfWorkKey);

        // The setting is unboxed with booleanValue, so it must resolve to a non-null value when
        // this path runs.
        final boolean allowIllegalRefs = inContext.getAppSettings().getSetting(
                "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        else {
            // The same text was already logged by the calling task, so an allowed bad reference
            // shows up twice in the log.
            LOGGER.error(msg);
            return null;
        }
    }

    /**
     * PointOfWork is the only entity type a WorkShift points to, matching the one resolver in
     * getKeyResolverMap. A new mutable set is built on each call.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        Set<Class<? extends IDomainObject>> fromWorkShiftReferredClasses = new HashSet<>();
        fromWorkShiftReferredClasses.add(PointOfWork.class);

        return fromWorkShiftReferredClasses;
    }

    /**
     * Tells the caller how to get the PointOfWork foreign key from a WorkShift: the resolver
     * returns the raw _ownerPow value, which may be null or zero.
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<>();
        IKeyResolver resolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                // The cast means the resolver only accepts AbstractWorkShift instances; any other
                // domain object throws ClassCastException.
                return ((AbstractWorkShift)inDomainObject).getAllFields().getOwnerPow();
            }
        };
        resolverMap.put(PointOfWork.class, resolver);

        return resolverMap;
    }

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull WorkShift inDomainObject) {
        // tableId and objectVersion are unboxed with intValue below, so both must be non-null. For
        // entities loaded through updateWorkShift they always are, because they were copied from
        // the metadata.
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The transaction owner is appended to the "ECN4" prefix at the time of this call, so the
        // same object serialized under a different owner gets a different third metadata value.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The current version, 1.2, is always written, so tandem and quad production are always
        // part of the output.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // The write order here is the contract that updateWorkShift and createValues read back;
        // keep it aligned with createXpsObject and both readers.
        xpsObject.writeString(inDomainObject.getAllFields().getVisit());
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getOwnerPow());
        xpsObject.writeInt(inDomainObject.getAllFields().getProduction());
        xpsObject.writeInt(inDomainObject.getAllFields().getDualProduction());
        xpsObject.writeInt(inDomainObject.getAllFields().getAboveDeckPenalty());
        xpsObject.writeUTC(inDomainObject.getAllFields().getStartTime());
        xpsObject.writeDurationMilliseconds(inDomainObject.getAllFields().getDuration());
        xpsObject.writeFloat(inDomainObject.getAllFields().getCost());
        xpsObject.writeString(inDomainObject.getAllFields().getCraneOperator());
        xpsObject.writeString(inDomainObject.getAllFields().getClerk1());
        xpsObject.writeString(inDomainObject.getAllFields().getClerk2());
        xpsObject.writeString(inDomainObject.getAllFields().getCraneOperatorLogin());
        xpsObject.writeString(inDomainObject.getAllFields().getClerk1Login());
        xpsObject.writeString(inDomainObject.getAllFields().getRadioId());
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getNextShift());
        xpsObject.writeInt(inDomainObject.getAllFields().getNextShiftPriority());
        xpsObject.writeInt(inDomainObject.getAllFields().getWorkState());
        xpsObject.writeInt(inDomainObject.getAllFields().getBerthLocation());
        xpsObject.writeString(inDomainObject.getAllFields().getShiftName());
        xpsObject.writeUTC(inDomainObject.getAllFields().getFirstLiftTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getLastLiftTime());
        xpsObject.writeInt(inDomainObject.getAllFields().getTwinProduction());
        xpsObject.writeInt(inDomainObject.getAllFields().getShiftRTGs());
        xpsObject.writeInt(inDomainObject.getAllFields().getShiftForks());
        xpsObject.writeInt(inDomainObject.getAllFields().getShiftRTGAssignment());
        xpsObject.writeInt(inDomainObject.getAllFields().getShiftForkAssignment());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getShiftRTGFollowQC());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getShiftForkFollowQC());
        // These last two fields exist only from minor version 2, which is why the readers accept
        // them as optional.
        xpsObject.writeInt(inDomainObject.getAllFields().getTandemProduction());
        xpsObject.writeInt(inDomainObject.getAllFields().getQuadProduction());

        return xpsObject;
    }

    /**
     * Builds the same byte layout as asXpsObject from a value map, for callers that have no
     * WorkShift instance. Values must have the exact types cast below (Long for ids and numbers,
     * Date for times, Float, Boolean, String); a wrong type throws ClassCastException. TABLE_ID
     * and OBJECT_VERSION must be present, since they are unboxed.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

        // Metadata uses the same originator and transaction-owner pattern as asXpsObject, so
        // objects from either path look the same to the cache.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.VISIT));
        // Map keys are WorkShiftBizMetafield ids rather than field names, but the order of values
        // must still match updateWorkShift and createValues.
        xpsObject.writeDBObjectID((Long) inValues.get(WorkShiftBizMetafield.OWNER_POW));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.PRODUCTION));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.DUAL_PRODUCTION));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.ABOVE_DECK_PENALTY));
        xpsObject.writeUTC((Date) inValues.get(WorkShiftBizMetafield.START_TIME));
        xpsObject.writeDurationMilliseconds((Long) inValues.get(WorkShiftBizMetafield.DURATION));
        xpsObject.writeFloat((Float) inValues.get(WorkShiftBizMetafield.COST));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.CRANE_OPERATOR));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.CLERK_1));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.CLERK_2));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.CRANE_OPERATOR_LOGIN));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.CLERK_1_LOGIN));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.RADIO_ID));
        xpsObject.writeDBObjectID((Long) inValues.get(WorkShiftBizMetafield.NEXT_SHIFT));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.NEXT_SHIFT_PRIORITY));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.WORK_STATE));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.BERTH_LOCATION));
        xpsObject.writeString((String) inValues.get(WorkShiftBizMetafield.SHIFT_NAME));
        xpsObject.writeUTC((Date) inValues.get(WorkShiftBizMetafield.FIRST_LIFT_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkShiftBizMetafield.LAST_LIFT_TIME));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.TWIN_PRODUCTION));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.SHIFT_RT_GS));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.SHIFT_FORKS));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.SHIFT_RTG_ASSIGNMENT));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.SHIFT_FORK_ASSIGNMENT));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkShiftBizMetafield.SHIFT_RTG_FOLLOW_QC));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkShiftBizMetafield.SHIFT_FORK_FOLLOW_QC));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.TANDEM_PRODUCTION));
        xpsObject.writeInt((Long) inValues.get(WorkShiftBizMetafield.QUAD_PRODUCTION));

        return xpsObject;
    }

    /**
     * The inverse of createXpsObject: it reads the header and body into a map with the metafield
     * ids it expects. Unlike updateWorkShift there is no key check, because no domain object is
     * involved.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        // Widened to long so that passing this map straight back to createXpsObject passes its
        // Long casts for TABLE_ID and OBJECT_VERSION.
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();

        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();

        // Same gate as updateWorkShift; a wrong major version throws before any body value is put
        // into the map, though the five metadata entries are already there.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Read order must match the writers exactly; this list mirrors the one in updateWorkShift
        // entry for entry.
        values.put(WorkShiftBizMetafield.VISIT, reader.readString());
        values.put(WorkShiftBizMetafield.OWNER_POW, reader.readDBObjectID());
        values.put(WorkShiftBizMetafield.PRODUCTION, reader.readIntObject());
        values.put(WorkShiftBizMetafield.DUAL_PRODUCTION, reader.readIntObject());
        values.put(WorkShiftBizMetafield.ABOVE_DECK_PENALTY, reader.readIntObject());
        values.put(WorkShiftBizMetafield.START_TIME, reader.readUTC());
        values.put(WorkShiftBizMetafield.DURATION, reader.readDurationMilliseconds());
        values.put(WorkShiftBizMetafield.COST, reader.readFloatObject());
        values.put(WorkShiftBizMetafield.CRANE_OPERATOR, reader.readString());
        values.put(WorkShiftBizMetafield.CLERK_1, reader.readString());
        values.put(WorkShiftBizMetafield.CLERK_2, reader.readString());
        values.put(WorkShiftBizMetafield.CRANE_OPERATOR_LOGIN, reader.readString());
        values.put(WorkShiftBizMetafield.CLERK_1_LOGIN, reader.readString());
        values.put(WorkShiftBizMetafield.RADIO_ID, reader.readString());
        values.put(WorkShiftBizMetafield.NEXT_SHIFT, reader.readDBObjectID());
        values.put(WorkShiftBizMetafield.NEXT_SHIFT_PRIORITY, reader.readIntObject());
        values.put(WorkShiftBizMetafield.WORK_STATE, reader.readIntObject());
        values.put(WorkShiftBizMetafield.BERTH_LOCATION, reader.readIntObject());
        values.put(WorkShiftBizMetafield.SHIFT_NAME, reader.readString());
        values.put(WorkShiftBizMetafield.FIRST_LIFT_TIME, reader.readUTC());
        values.put(WorkShiftBizMetafield.LAST_LIFT_TIME, reader.readUTC());
        values.put(WorkShiftBizMetafield.TWIN_PRODUCTION, reader.readIntObject());
        values.put(WorkShiftBizMetafield.SHIFT_RT_GS, reader.readIntObject());
        values.put(WorkShiftBizMetafield.SHIFT_FORKS, reader.readIntObject());
        values.put(WorkShiftBizMetafield.SHIFT_RTG_ASSIGNMENT, reader.readIntObject());
        values.put(WorkShiftBizMetafield.SHIFT_FORK_ASSIGNMENT, reader.readIntObject());
        values.put(WorkShiftBizMetafield.SHIFT_RTG_FOLLOW_QC, reader.readBooleanObject());
        values.put(WorkShiftBizMetafield.SHIFT_FORK_FOLLOW_QC, reader.readBooleanObject());

        // schema versions before 1.2 carry no tandem/quad production fields
        if (entitySchemaMinorVersion < 2) {
            values.put(WorkShiftBizMetafield.TANDEM_PRODUCTION, 0L);
            values.put(WorkShiftBizMetafield.QUAD_PRODUCTION, 0L);
        } else {
            values.put(WorkShiftBizMetafield.TANDEM_PRODUCTION, reader.readIntObject());
            values.put(WorkShiftBizMetafield.QUAD_PRODUCTION, reader.readIntObject());
        }

        return values;
    }

    /**
     * Parses the text form of one field, named exactly as updateWorkShift names it. A null value
     * gives null for any known field; an unknown name throws IllegalArgumentException.
     */
    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        if ("_visit".equals(inFieldName)) {
            // Text fields are returned unchanged.
            return inValue == null ? null : inValue;
        } else if ("_ownerPow".equals(inFieldName)) {
            // Integer-valued fields go through Integer.parseInt and are then widened to Long. "12"
            // gives 12L, while "3000000000" is outside int range and throws NumberFormatException,
            // which is an IllegalArgumentException.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_production".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_dualProduction".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_aboveDeckPenalty".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_startTime".equals(inFieldName)) {
            // Time fields are parsed by BentoInstant into a Date, the same type the UTC writers
            // receive.
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_duration".equals(inFieldName)) {
            // Durations are parsed by BentoDuration and boxed as Long, matching
            // writeDurationMilliseconds.
            return inValue == null ? null : Long.valueOf(BentoDuration.parseStringToDuration(inValue));
        } else if ("_cost".equals(inFieldName)) {
            // Float.parseFloat also accepts forms such as "1e3" and "NaN"; a malformed value
            // throws NumberFormatException.
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        } else if ("_craneOperator".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_clerk1".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_clerk2".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_craneOperatorLogin".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_clerk1Login".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_radioId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_nextShift".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_nextShiftPriority".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_workState".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_berthLocation".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_shiftName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_firstLiftTime".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_lastLiftTime".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_twinProduction".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_shiftRTGs".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_shiftForks".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_shiftRTGAssignment".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_shiftForkAssignment".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_shiftRTGFollowQC".equals(inFieldName)) {
            // Boolean.parseBoolean never throws: only "true", in any letter case, gives true, so
            // "yes" or "1" quietly become false.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_shiftForkFollowQC".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_tandemProduction".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_quadProduction".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        // Reached only when no branch matched, so a misspelled or new field name fails loudly
        // instead of returning null.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in " + "WorkShift");
    }

    /**
     * Static, so it is set when the class is initialized, before any method above can log, even
     * though it is declared last.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkShiftFactory.class);

}
