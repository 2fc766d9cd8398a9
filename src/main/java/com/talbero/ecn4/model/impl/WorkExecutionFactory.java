/*
 * Converts WorkExecution domain objects to and from XpsObject, the versioned cache record, and to
 * and from maps keyed by MetafieldId. Decoding (createWorkExecution, updateWorkExecution,
 * createValues) checks a two-short schema header, reads a fixed sequence of fields, and fills
 * defaults for fields newer than the record's minor version. Encoding (asXpsObject,
 * createXpsObject) always writes the current 1.8 layout in that same sequence. After a record is
 * decoded into a WorkExecution, three tasks are queued on the ITaskQueue to resolve its work
 * assignment and CHE references when the queue runs. convert turns a field name and a string into
 * the typed value for that field.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkExecutionBizMetafield;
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
 * Holds no instance fields. Its only state is the two version constants and the static logger, so
 * every method works solely from its arguments and the context handed to queued tasks.
 */
public class WorkExecutionFactory extends AbstractDomainObjectFactory<WorkExecution> {

    // The major version of the entity schema that this domain object was designed for.
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;

    // The minor version of the entity schema that this domain object was designed for.
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 8;

    /**
     * Delegates to createWorkExecution. The returned object has its plain fields filled, but its
     * reference fields are written only when the queued tasks run.
     */
    @NotNull
    @Override
    public WorkExecution createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // The caller's queue is passed through, so the reference tasks land on that queue and are
        // not executed here.
        return createWorkExecution(inXpsObject, inTaskQueue);
    }

    /**
     * Overwrites an existing object in place from a newer record. Delegating means the key check
     * and the versioned decoding are the same as on creation.
     */
    @Override
    public void updateDomainObject(@NotNull WorkExecution inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateWorkExecution(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Requeues the three reference lookups against the foreign keys the object already holds. No
     * record data is read.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull WorkExecution inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshWorkExecutionReferences(inDomainObject, inTaskQueue);
    }

    /**
     * Identifies the domain type this factory produces, matching its generic parameter.
     */
    @NotNull
    @Override
    public Class<WorkExecution> getDomainObjectClass() {
        return WorkExecution.class;
    }

    /**
     * Always throws. WorkExecution keys come from the XpsObject cache key assigned in
     * createWorkExecution, never from a generator.
     */
    @Nullable
    @Override
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since WorkExecutions are created by XPS");
    }

    /**
     * Also always throws, so no generator can be installed. Callers of the base contract must not
     * rely on either key generator accessor for this type.
     */
    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since WorkExecutions are created by XPS");
    }

    /**
     * Creates a WorkExecution whose identity comes from the record's cache key, then fills it
     * through updateWorkExecution. The identity fields are set first because updateWorkExecution
     * compares the object's key with the record's key and throws on a mismatch. A fresh object
     * with no key would fail that comparison.
     */
    @NotNull
    public WorkExecution createWorkExecution(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        WorkExecution workExecution = new WorkExecution();
        Ecn4Util.setValue(workExecution, "_key", inXpsObject.getCacheKey());
        // The unique key prefixes the entity type to the cache key. For cache key 42 it is
        // "WorkExecution:42".
        Ecn4Util.setValue(workExecution, "_uKey", "WorkExecution:" + inXpsObject.getCacheKey());
        // Passing the same queue means the reference tasks are added to the caller's queue and are
        // not run here.
        updateWorkExecution(workExecution, inXpsObject, inTaskQueue);
        return workExecution;
    }

    /**
     * Refreshes every persisted field of the object from the record, then queues reference
     * resolution. The record must belong to the same object (equal keys) and carry major version
     * 1. Fields are applied one by one. If the reader throws partway, the setters already called
     * have taken effect and the object is left partly updated.
     */
    public void updateWorkExecution(@NotNull WorkExecution inWorkExecution, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        long domainObjectKey = inWorkExecution.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // Compares the keys as unboxed longs. A mismatch is logged and rejected before any field
        // is touched, so a wrong record cannot overwrite another object's state.
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                    domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Metadata is copied ahead of the payload. Table id and object version are widened to
        // long, the same form createValues puts in its map.
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inWorkExecution, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inWorkExecution, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inWorkExecution, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inWorkExecution, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inWorkExecution, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();

        // The header is two shorts, major then minor. Both are read before any field because every
        // later read depends on the reader having moved past them.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Only the major is enforced. A newer minor such as 9 passes, and decoding reads just the
        // fields known up to 8, leaving anything after them unread.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // From here the read order is the record layout and must stay identical to the write order
        // in asXpsObject and createXpsObject. Swapping two reads of the same type would silently
        // exchange values. Swapping reads of different types would misalign every later field.
        inWorkExecution.setYardShiftTarget(reader.readIntObject());
        inWorkExecution.setSetAside(reader.readByteObject());
        inWorkExecution.setMessageReference(reader.readByteObject());
        inWorkExecution.setCheDispatchOrder(reader.readIntObject());
        inWorkExecution.setTruckCheDispatchOrder(reader.readIntObject());
        inWorkExecution.setCraneLane(reader.readIntObject());
        inWorkExecution.setMoveStage(reader.readIntObject());
        inWorkExecution.setConfMoveStage(reader.readIntObject());
        inWorkExecution.setIsExecutable(reader.readBooleanObject());
        inWorkExecution.setIsBeingRehandled(reader.readBooleanObject());
        inWorkExecution.setIsAscAbortedOnceAlready(reader.readBooleanObject());
        inWorkExecution.setFetchCheId(reader.readIntObject());
        inWorkExecution.setCarryCheId(reader.readIntObject());
        inWorkExecution.setPutCheId(reader.readIntObject());
        inWorkExecution.setFetchCheName(reader.readString());
        inWorkExecution.setCarryCheName(reader.readString());
        inWorkExecution.setPutCheName(reader.readString());
        // Twelve timestamps in a row, each read with readUTC and written back by the encoders with
        // writeUTC.
        inWorkExecution.setHistoryDischargeTime(reader.readUTC());
        inWorkExecution.setHistoryFetchTime(reader.readUTC());
        inWorkExecution.setHistoryPutTime(reader.readUTC());
        inWorkExecution.setHistoryDispatchTime(reader.readUTC());
        inWorkExecution.setHistoryCarryCompleteTime(reader.readUTC());
        inWorkExecution.setCarryCheFetchReadyTime(reader.readUTC());
        inWorkExecution.setCarryChePutReadyTime(reader.readUTC());
        inWorkExecution.setCarryCheDispatchTime(reader.readUTC());
        inWorkExecution.setFetchCheDispatchTime(reader.readUTC());
        inWorkExecution.setPutCheDispatchTime(reader.readUTC());
        inWorkExecution.setCarryCheEstFetchReadyTime(reader.readUTC());
        inWorkExecution.setCarryCheEstPutReadyTime(reader.readUTC());
        // Four distance counters are read as int objects. Like the other int fields, the encoders
        // write them back with writeInt.
        inWorkExecution.setHistoryCarryDistance(reader.readIntObject());
        inWorkExecution.setHistoryFetchCheDistance(reader.readIntObject());
        inWorkExecution.setHistoryPutCheDistance(reader.readIntObject());
        inWorkExecution.setHistoryCarryCheDistance(reader.readIntObject());
        // Five dispatch and twin flags, each read as a boolean object.
        inWorkExecution.setEcStateDispatch(reader.readBooleanObject());
        inWorkExecution.setEcStateItvDispatch(reader.readBooleanObject());
        inWorkExecution.setTwinExecutedFetch(reader.readBooleanObject());
        inWorkExecution.setTwinExecutedCarry(reader.readBooleanObject());
        inWorkExecution.setTwinExecutedPut(reader.readBooleanObject());
        inWorkExecution.setHistoryRehandleCount(reader.readIntObject());
        // che and truck che are int-valued here, while the nominated CHE key further down is a
        // long.
        inWorkExecution.setChe(reader.readIntObject());
        inWorkExecution.setTruckChe(reader.readIntObject());
        // The two work assignment primary keys are stored by field name rather than through a
        // setter. The queued tasks read them back through getAllFields to look up the referenced
        // WorkAssignment objects.
        Ecn4Util.setValue(inWorkExecution, "_cheWorkAssignmentPkey", reader.readLongObject());
        Ecn4Util.setValue(inWorkExecution, "_itvWorkAssignmentPkey", reader.readLongObject());

        // Fields added after minor 1 follow, one block per minor version, and the checks are
        // cumulative. A record at minor 1 skips all seven blocks and gets defaults. A record at
        // minor 5 reads the blocks for 2 to 5, then defaults nominated CHE to 0L and both
        // completion flags to false.
        if (entitySchemaMinorVersion < 2) {
            Ecn4Util.setValue(inWorkExecution, "_craneLaneTier", 0L);
        } else {
            inWorkExecution.setCraneLaneTier(reader.readIntObject());
        }

        // These two flags arrived together at minor 3, so they are defaulted or read as a pair.
        if (entitySchemaMinorVersion < 3) {
            Ecn4Util.setValue(inWorkExecution, "_tandemExecutedFetch", false);
            Ecn4Util.setValue(inWorkExecution, "_tandemExecutedPut", false);
        } else {
            inWorkExecution.setTandemExecutedFetch(reader.readBooleanObject());
            inWorkExecution.setTandemExecutedPut(reader.readBooleanObject());
        }

        // These three flags joined at minor 4 and are handled as a block in this order.
        if (entitySchemaMinorVersion < 4) {
            Ecn4Util.setValue(inWorkExecution, "_setFetch", false);
            Ecn4Util.setValue(inWorkExecution, "_setBypass", false);
            Ecn4Util.setValue(inWorkExecution, "_setSystemBypass", false);
        } else {
            inWorkExecution.setSetFetch(reader.readBooleanObject());
            inWorkExecution.setSetBypass(reader.readBooleanObject());
            inWorkExecution.setSetSystemBypass(reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 5) {
            Ecn4Util.setValue(inWorkExecution, "_setAutoCheFetch", false);
        } else {
            inWorkExecution.setSetAutoCheFetch(reader.readBooleanObject());
        }

        // The nominated CHE key defaults to 0L. The reference task treats 0 as no reference, so
        // older records produce no lookup error.
        if (entitySchemaMinorVersion < 6) {
            Ecn4Util.setValue(inWorkExecution, "_nominatedChe", 0L);
        } else {
            // From minor 6 the key is read as a long object, the same width asXpsObject writes.
            Ecn4Util.setValue(inWorkExecution, "_nominatedChe", reader.readLongObject());
        }

        if (entitySchemaMinorVersion < 7) {
            Ecn4Util.setValue(inWorkExecution, "_setCompleteMove", false);
        } else {
            inWorkExecution.setSetCompleteMove(reader.readBooleanObject());
        }

        // The final block, introduced at minor 8, matches ENTITY_SCHEMA_MINOR_VERSION. It is the
        // last value both encoders write.
        if (entitySchemaMinorVersion < 8) {
            Ecn4Util.setValue(inWorkExecution, "_isN4ToCompleteMove", false);
        } else {
            inWorkExecution.setIsN4ToCompleteMove(reader.readBooleanObject());
        }

        // The queued tasks read the foreign keys when they execute, not now. They therefore see
        // whatever values the object holds when the queue runs them.
        refreshWorkExecutionReferences(inWorkExecution, inTaskQueue);
    }

    /**
     * Queues three independent tasks, one each for the CHE work assignment, the ITV work
     * assignment and the nominated CHE. Each task looks up its key through the mapper supplied by
     * the execution context and stores the result in a reference field. A miss counts as an error
     * only when the key is non-null and non-zero. While the context is INITIALIZING, a miss goes
     * to an overridable handler. In any other state it is logged and the reference becomes null.
     */
    private void refreshWorkExecutionReferences(@NotNull final WorkExecution inWorkExecution, @NotNull ITaskQueue inTaskQueue) {
        // Checked now rather than inside the tasks, so a keyless object fails when its tasks are
        // queued instead of later when the queue runs.
        if (inWorkExecution.getKey() == null) {
            throw new IllegalStateException("inWorkExecution key must not be null: " + inWorkExecution);
        }

        // The anonymous task captures the object, not its keys. That is why inWorkExecution is
        // final and why each key is fetched inside execute.
        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                IWorkAssignmentMapper workAssignmentMapper = inContext.getWorkAssignmentMapper();
                Long workAssignmentKey = inWorkExecution.getAllFields().getCheWorkAssignmentPkey();
                // The mapper is asked even for a null or zero key. Its answer becomes the
                // reference unless the handler below replaces it.
                WorkAssignment workAssignment = workAssignmentMapper.getByKey(workAssignmentKey);
                // Example: key 0 with no match counts as no reference and raises nothing. Key 17
                // with no match logs an error and, while the context is INITIALIZING, calls the
                // handler, which may throw.
                if (workAssignmentKey != null && workAssignmentKey != 0 && workAssignment == null) {
                    LOGGER.error(String.format("WorkExecution >%s<: Unable to resolve workAssignment id: %s", inWorkExecution.getKey(), workAssignmentKey));
                    // Only the INITIALIZING state gets the stricter handler. After that, a
                    // dangling key just leaves the reference null.
                    if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                        workAssignment = handleMissingCheWorkAssignment(inWorkExecution, workAssignmentKey, inContext);
                    }
                }
                // Set by field name. This is the only place in this class that writes the CHE work
                // assignment reference.
                Ecn4Util.setValue(inWorkExecution, "_cheWorkAssignmentRef", workAssignment);
            }
        });

        // Same pattern for the ITV work assignment key, with its own protected handler, so a
        // subclass may override the two cases separately.
        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                IWorkAssignmentMapper workAssignmentMapper = inContext.getWorkAssignmentMapper();
                Long workAssignmentKey = inWorkExecution.getAllFields().getItvWorkAssignmentPkey();
                WorkAssignment workAssignment = workAssignmentMapper.getByKey(workAssignmentKey);
                if (workAssignmentKey != null && workAssignmentKey != 0 && workAssignment == null) {
                    LOGGER.error(String.format("WorkExecution >%s<: Unable to resolve workAssignment id: %s", inWorkExecution.getKey(), workAssignmentKey));
                    if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                        workAssignment = handleMissingItvWorkAssignment(inWorkExecution, workAssignmentKey, inContext);
                    }
                }
                Ecn4Util.setValue(inWorkExecution, "_itvWorkAssignmentRef", workAssignment);
            }
        });

        // Same pattern for the nominated CHE, looked up through the CHE mapper. Records defaulted
        // to 0L land in the no-reference branch.
        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                ICheMapper cheMapper = inContext.getCheMapper();
                // The key is read through getAllFields at execution time, so a later
                // updateWorkExecution call made before the queue runs is reflected here.
                Long cheKey = inWorkExecution.getAllFields().getNominatedChe();
                Che che = cheMapper.getByKey(cheKey);
                if (cheKey != null && cheKey != 0 && che == null) {
                    LOGGER.error(String.format("WorkExecution >%s<: Unable to resolve che id: %s", inWorkExecution.getKey(), cheKey));
                    if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                        che = handleMissingNominatedChe(inWorkExecution, cheKey, inContext);
                    }
                }
                Ecn4Util.setValue(inWorkExecution, "_nominatedCheRef", che);
            }
        });
    }

    /**
     * Decides the startup outcome for an unresolved CHE work assignment key. If
     * ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP is false, it throws IllegalStateException from
     * inside the queued task. If true, it logs the message and returns null, which the task stores
     * as the reference. A subclass override's return value is stored as-is.
     */
    @Nullable
    protected WorkAssignment handleMissingCheWorkAssignment(@NotNull WorkExecution inWorkExecution,
                                                              @NotNull Long inWorkAssignmentKey,
                                                              @NotNull IEcn4Context inContext) {
        String msg = String.format("WorkExecution >%s<: Unable to resolve workAssignment id: %s",
                    inWorkExecution.getKey(), inWorkAssignmentKey);
        boolean allowIllegalRefs = inContext.getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        // The setting is read on each miss, not cached, so it reflects the application settings at
        // the moment the task runs.
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        // With the setting on, processing continues, and this message is logged in addition to the
        // task's own log line.
        LOGGER.error(msg);

        return null;
    }

    /**
     * Same decision for the ITV work assignment key. Its message text matches the CHE work
     * assignment handler exactly.
     */
    @Nullable
    protected WorkAssignment handleMissingItvWorkAssignment(@NotNull WorkExecution inWorkExecution,
                                                              @NotNull Long inWorkAssignmentKey,
                                                              @NotNull IEcn4Context inContext) {
        String msg = String.format("WorkExecution >%s<: Unable to resolve workAssignment id: %s",
                    inWorkExecution.getKey(), inWorkAssignmentKey);
        boolean allowIllegalRefs = inContext.getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        LOGGER.error(msg);

        return null;
    }

    /**
     * Same decision for the nominated CHE key, with a message naming a che id instead of a work
     * assignment id.
     */
    @Nullable
    protected Che handleMissingNominatedChe(@NotNull WorkExecution inWorkExecution,
                                            @NotNull Long inCheKey,
                                            @NotNull IEcn4Context inContext) {
        String msg = String.format("WorkExecution >%s<: Unable to resolve che id: %s",
                inWorkExecution.getKey(), inCheKey);
        boolean allowIllegalRefs = inContext.getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        LOGGER.error(msg);

        return null;
    }

    /**
     * Lists the domain classes WorkExecution points at through its foreign keys. The result holds
     * WorkAssignment and Che. A new set is built on every call, so a caller may change it freely.
     */
    @NotNull
    @Override
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        Set<Class<? extends IDomainObject>> fromWorkExecutionReferredClasses = new HashSet<Class<? extends IDomainObject>>();
        fromWorkExecutionReferredClasses.add(WorkAssignment.class);
        fromWorkExecutionReferredClasses.add(WorkAssignment.class);
        fromWorkExecutionReferredClasses.add(Che.class);
        return fromWorkExecutionReferredClasses;
    }

    @NotNull
    @Override
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // A fresh map is built per call. Each resolver pulls one foreign key out of a
        // WorkExecution's fields.
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();
        // Reads the CHE work assignment key. The cast requires the argument to be an
        // AbstractWorkExecution and throws ClassCastException otherwise.
        IKeyResolver cheWorkAssignmentResolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                return ((AbstractWorkExecution) inDomainObject).getAllFields().getCheWorkAssignmentPkey();
            }
        };
        resolverMap.put(WorkAssignment.class, cheWorkAssignmentResolver);
        // Reads the ITV work assignment key, with the same cast requirement.
        IKeyResolver itvWorkAssignmentResolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                return ((AbstractWorkExecution) inDomainObject).getAllFields().getItvWorkAssignmentPkey();
            }
        };
        resolverMap.put(WorkAssignment.class, itvWorkAssignmentResolver);
        // Reads the nominated CHE key, which is 0L for objects decoded from minor versions below
        // 6.
        IKeyResolver nominatedCheResolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                return ((AbstractWorkExecution) inDomainObject).getAllFields().getNominatedChe();
            }
        };
        resolverMap.put(Che.class, nominatedCheResolver);
        return resolverMap;
    }

    /**
     * Encodes the object into a new XpsObject in the current 1.8 layout, whatever version it was
     * decoded from. The entity name is recomputed and stored on the object first, so the metadata
     * and the object agree. Table id and object version are narrowed back to int for the metadata.
     * A null in either would fail when intValue() is called.
     */
    @NotNull
    @Override
    public XpsObject asXpsObject(@NotNull WorkExecution inDomainObject) {
        // This write changes the domain object as a side effect of encoding.
        Ecn4Util.setValue(inDomainObject, "_entityName", inDomainObject.computeEntityName());
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        // The originator XPS and the "ECN4" strings are fixed. Only the owner suffix varies, taken
        // from TransactionOwner at call time.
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

        // The header comes first, major then minor: the same two shorts that updateWorkExecution
        // and createValues read and check.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // Base fields follow in exactly the decoders' read order, and each getter feeds its typed
        // write call directly.
        xpsObject.writeInt(inDomainObject.getAllFields().getYardShiftTarget());
        xpsObject.writeByte(inDomainObject.getAllFields().getSetAside());
        xpsObject.writeByte(inDomainObject.getAllFields().getMessageReference());
        xpsObject.writeInt(inDomainObject.getAllFields().getCheDispatchOrder());
        xpsObject.writeInt(inDomainObject.getAllFields().getTruckCheDispatchOrder());
        xpsObject.writeInt(inDomainObject.getAllFields().getCraneLane());
        xpsObject.writeInt(inDomainObject.getAllFields().getMoveStage());
        xpsObject.writeInt(inDomainObject.getAllFields().getConfMoveStage());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsExecutable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsBeingRehandled());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsAscAbortedOnceAlready());
        xpsObject.writeInt(inDomainObject.getAllFields().getFetchCheId());
        xpsObject.writeInt(inDomainObject.getAllFields().getCarryCheId());
        xpsObject.writeInt(inDomainObject.getAllFields().getPutCheId());
        xpsObject.writeString(inDomainObject.getAllFields().getFetchCheName());
        xpsObject.writeString(inDomainObject.getAllFields().getCarryCheName());
        xpsObject.writeString(inDomainObject.getAllFields().getPutCheName());
        xpsObject.writeUTC(inDomainObject.getAllFields().getHistoryDischargeTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getHistoryFetchTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getHistoryPutTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getHistoryDispatchTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getHistoryCarryCompleteTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getCarryCheFetchReadyTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getCarryChePutReadyTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getCarryCheDispatchTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getFetchCheDispatchTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getPutCheDispatchTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getCarryCheEstFetchReadyTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getCarryCheEstPutReadyTime());
        xpsObject.writeInt(inDomainObject.getAllFields().getHistoryCarryDistance());
        xpsObject.writeInt(inDomainObject.getAllFields().getHistoryFetchCheDistance());
        xpsObject.writeInt(inDomainObject.getAllFields().getHistoryPutCheDistance());
        xpsObject.writeInt(inDomainObject.getAllFields().getHistoryCarryCheDistance());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getEcStateDispatch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getEcStateItvDispatch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinExecutedFetch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinExecutedCarry());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinExecutedPut());
        xpsObject.writeInt(inDomainObject.getAllFields().getHistoryRehandleCount());
        xpsObject.writeInt(inDomainObject.getAllFields().getChe());
        xpsObject.writeInt(inDomainObject.getAllFields().getTruckChe());
        // Foreign keys are written as longs, matching readLongObject on decode.
        xpsObject.writeLong(inDomainObject.getAllFields().getCheWorkAssignmentPkey());
        xpsObject.writeLong(inDomainObject.getAllFields().getItvWorkAssignmentPkey());
        // The version-gated fields are always written because the header declares minor 8. Their
        // order follows the minor version blocks in the decoders.
        xpsObject.writeInt(inDomainObject.getAllFields().getCraneLaneTier());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTandemExecutedFetch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTandemExecutedPut());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSetFetch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSetBypass());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSetSystemBypass());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSetAutoCheFetch());
        // Nominated CHE is written as a long, unlike the int-valued che and truck che fields
        // above.
        xpsObject.writeLong(inDomainObject.getAllFields().getNominatedChe());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSetCompleteMove());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsN4ToCompleteMove());
        return xpsObject;
    }

    /**
     * Builds a record directly from a metafield map, producing the same layout as asXpsObject
     * without any WorkExecution. Each value is cast to the type its write call takes: Long for
     * numeric fields even when written as int or byte, and Boolean, String or Date otherwise. An
     * entry of another type throws ClassCastException. createValues reads these same keys back
     * from a record.
     */
    @NotNull
    @Override
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        // Shared metadata keys come first. Table id and object version must be present because
        // intValue() is called on them below.
        Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        // Metadata construction matches asXpsObject, so both encoders stamp the same originator
        // and owner strings.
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

        // Same header and field order as asXpsObject; the decoders rely on this sequence.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.YARD_SHIFT_TARGET));
        // Set aside and message reference arrive as Long but are written with writeByte.
        xpsObject.writeByte((Long) inValues.get(WorkExecutionBizMetafield.SET_ASIDE));
        xpsObject.writeByte((Long) inValues.get(WorkExecutionBizMetafield.MESSAGE_REFERENCE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.CHE_DISPATCH_ORDER));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.TRUCK_CHE_DISPATCH_ORDER));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.CRANE_LANE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.MOVE_STAGE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.CONF_MOVE_STAGE));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.IS_EXECUTABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.IS_BEING_REHANDLED));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.IS_ASC_ABORTED_ONCE_ALREADY));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.FETCH_CHE_ID));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_ID));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.PUT_CHE_ID));
        xpsObject.writeString((String) inValues.get(WorkExecutionBizMetafield.FETCH_CHE_NAME));
        xpsObject.writeString((String) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_NAME));
        xpsObject.writeString((String) inValues.get(WorkExecutionBizMetafield.PUT_CHE_NAME));
        // Timestamps are cast to java.util.Date before writeUTC.
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.HISTORY_DISCHARGE_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.HISTORY_FETCH_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.HISTORY_PUT_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.HISTORY_DISPATCH_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.HISTORY_CARRY_COMPLETE_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_FETCH_READY_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_PUT_READY_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.FETCH_CHE_DISPATCH_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.PUT_CHE_DISPATCH_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_EST_FETCH_READY_TIME));
        xpsObject.writeUTC((Date) inValues.get(WorkExecutionBizMetafield.CARRY_CHE_EST_PUT_READY_TIME));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.HISTORY_CARRY_DISTANCE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.HISTORY_FETCH_CHE_DISTANCE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.HISTORY_PUT_CHE_DISTANCE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.HISTORY_CARRY_CHE_DISTANCE));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.EC_STATE_DISPATCH));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.EC_STATE_ITV_DISPATCH));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.TWIN_EXECUTED_FETCH));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.TWIN_EXECUTED_CARRY));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.TWIN_EXECUTED_PUT));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.HISTORY_REHANDLE_COUNT));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.CHE));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.TRUCK_CHE));
        xpsObject.writeLong((Long) inValues.get(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY));
        xpsObject.writeLong((Long) inValues.get(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY));
        xpsObject.writeInt((Long) inValues.get(WorkExecutionBizMetafield.CRANE_LANE_TIER));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.TANDEM_EXECUTED_FETCH));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.TANDEM_EXECUTED_PUT));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.SET_FETCH));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.SET_BYPASS));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.SET_SYSTEM_BYPASS));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.SET_AUTO_CHE_FETCH));
        xpsObject.writeLong((Long) inValues.get(WorkExecutionBizMetafield.NOMINATED_CHE));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.SET_COMPLETE_MOVE));
        xpsObject.writeBoolean((Boolean) inValues.get(WorkExecutionBizMetafield.IS_N4_TO_COMPLETE_MOVE));
        return xpsObject;
    }

    /**
     * Decodes a record into a flat map instead of a domain object, using the same header check and
     * field order as updateWorkExecution. No references are resolved and no task is queued, so the
     * map holds raw foreign keys only. Fields absent from older minor versions get the same
     * defaults: 0L for crane lane tier and nominated CHE, false for the flags.
     */
    @NotNull
    @Override
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        // A HashMap, so entry order carries no meaning. Consumers look values up by metafield key.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // Metadata goes in under XpsObjectSharedBizMetafield keys, with table id and object
        // version widened to long as in updateWorkExecution.
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();

        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Same rule as in updateWorkExecution: only the major must equal 1.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Field keys follow the reads in order. That order matters to the reader, not to the map.
        values.put(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.SET_ASIDE, reader.readByteObject());
        values.put(WorkExecutionBizMetafield.MESSAGE_REFERENCE, reader.readByteObject());
        values.put(WorkExecutionBizMetafield.CHE_DISPATCH_ORDER, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.TRUCK_CHE_DISPATCH_ORDER, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.CRANE_LANE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.MOVE_STAGE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.IS_EXECUTABLE, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.IS_BEING_REHANDLED, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.IS_ASC_ABORTED_ONCE_ALREADY, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.FETCH_CHE_ID, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_ID, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.PUT_CHE_ID, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.FETCH_CHE_NAME, reader.readString());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_NAME, reader.readString());
        values.put(WorkExecutionBizMetafield.PUT_CHE_NAME, reader.readString());
        values.put(WorkExecutionBizMetafield.HISTORY_DISCHARGE_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.HISTORY_FETCH_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.HISTORY_PUT_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.HISTORY_DISPATCH_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.HISTORY_CARRY_COMPLETE_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_FETCH_READY_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_PUT_READY_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.FETCH_CHE_DISPATCH_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.PUT_CHE_DISPATCH_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_EST_FETCH_READY_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.CARRY_CHE_EST_PUT_READY_TIME, reader.readUTC());
        values.put(WorkExecutionBizMetafield.HISTORY_CARRY_DISTANCE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.HISTORY_FETCH_CHE_DISTANCE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.HISTORY_PUT_CHE_DISTANCE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.HISTORY_CARRY_CHE_DISTANCE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.EC_STATE_DISPATCH, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.EC_STATE_ITV_DISPATCH, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.TWIN_EXECUTED_FETCH, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.TWIN_EXECUTED_CARRY, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.TWIN_EXECUTED_PUT, reader.readBooleanObject());
        values.put(WorkExecutionBizMetafield.HISTORY_REHANDLE_COUNT, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.CHE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.TRUCK_CHE, reader.readIntObject());
        values.put(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, reader.readLongObject());
        values.put(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, reader.readLongObject());

        // The default blocks mirror updateWorkExecution. A record at minor 3 yields read values
        // for crane lane tier and the two tandem flags, and defaults for the seven remaining
        // version-gated entries.
        if (entitySchemaMinorVersion < 2) {
            values.put(WorkExecutionBizMetafield.CRANE_LANE_TIER, 0L);
        } else {
            values.put(WorkExecutionBizMetafield.CRANE_LANE_TIER, reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 3) {
            values.put(WorkExecutionBizMetafield.TANDEM_EXECUTED_FETCH, false);
            values.put(WorkExecutionBizMetafield.TANDEM_EXECUTED_PUT, false);
        } else {
            values.put(WorkExecutionBizMetafield.TANDEM_EXECUTED_FETCH, reader.readBooleanObject());
            values.put(WorkExecutionBizMetafield.TANDEM_EXECUTED_PUT, reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 4) {
            values.put(WorkExecutionBizMetafield.SET_FETCH, false);
            values.put(WorkExecutionBizMetafield.SET_BYPASS, false);
            values.put(WorkExecutionBizMetafield.SET_SYSTEM_BYPASS, false);
        } else {
            values.put(WorkExecutionBizMetafield.SET_FETCH, reader.readBooleanObject());
            values.put(WorkExecutionBizMetafield.SET_BYPASS, reader.readBooleanObject());
            values.put(WorkExecutionBizMetafield.SET_SYSTEM_BYPASS, reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 5) {
            values.put(WorkExecutionBizMetafield.SET_AUTO_CHE_FETCH, false);
        } else {
            values.put(WorkExecutionBizMetafield.SET_AUTO_CHE_FETCH, reader.readBooleanObject());
        }

        // Nominated CHE defaults to 0L here too, so maps from old records carry a key that the
        // reference tasks treat as empty.
        if (entitySchemaMinorVersion < 6) {
            values.put(WorkExecutionBizMetafield.NOMINATED_CHE, 0L);
        } else {
            values.put(WorkExecutionBizMetafield.NOMINATED_CHE, reader.readLongObject());
        }

        if (entitySchemaMinorVersion < 7) {
            values.put(WorkExecutionBizMetafield.SET_COMPLETE_MOVE, false);
        } else {
            values.put(WorkExecutionBizMetafield.SET_COMPLETE_MOVE, reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 8) {
            values.put(WorkExecutionBizMetafield.IS_N4_TO_COMPLETE_MOVE, false);
        } else {
            values.put(WorkExecutionBizMetafield.IS_N4_TO_COMPLETE_MOVE, reader.readBooleanObject());
        }

        // The map holds the five metadata keys plus every field key of this layout, whatever the
        // record's minor version.
        return values;
    }

    /**
     * Parses a string into the value type used for a named field, keyed by the underscore-prefixed
     * field name. Int and byte fields are parsed at their narrow width and then widened to Long,
     * so range errors surface here. Long fields parse as long, boolean fields go through
     * Boolean.parseBoolean, time fields through BentoInstant.parseStringToDate, and name fields
     * pass through unchanged. A null value gives null for any known field. An unknown name throws
     * IllegalArgumentException.
     */
    @Nullable
    @Override
    public Object convert(@NotNull String inFieldName, @Nullable String inValue)
            throws IllegalArgumentException {

        // Example: "42" becomes Long 42. "3000000000" exceeds int range, so Integer.parseInt
        // throws NumberFormatException, which is itself an IllegalArgumentException.
        if ("_yardShiftTarget".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        // Byte range applies here: "12" becomes Long 12, while "200" throws NumberFormatException.
        if ("_setAside".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Byte.parseByte(inValue));
        }
        if ("_messageReference".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Byte.parseByte(inValue));
        }
        if ("_cheDispatchOrder".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_truckCheDispatchOrder".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_craneLane".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_moveStage".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_confMoveStage".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        // Boolean.parseBoolean never throws. "TRUE" gives true, while "yes" or "1" give false.
        if ("_isExecutable".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_isBeingRehandled".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_isAscAbortedOnceAlready".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_fetchCheId".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_carryCheId".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_putCheId".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        // Name fields are returned unchanged, because both branches yield inValue.
        if ("_fetchCheName".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    inValue;
        }
        if ("_carryCheName".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    inValue;
        }
        if ("_putCheName".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    inValue;
        }
        // A null value short-circuits before BentoInstant.parseStringToDate is called.
        if ("_historyDischargeTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_historyFetchTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_historyPutTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_historyDispatchTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_historyCarryCompleteTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_carryCheFetchReadyTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_carryChePutReadyTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_carryCheDispatchTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_fetchCheDispatchTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_putCheDispatchTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_carryCheEstFetchReadyTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_carryCheEstPutReadyTime".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    BentoInstant.parseStringToDate(inValue);
        }
        if ("_historyCarryDistance".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_historyFetchCheDistance".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_historyPutCheDistance".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_historyCarryCheDistance".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_ecStateDispatch".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_ecStateItvDispatch".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_twinExecutedFetch".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_twinExecutedCarry".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_twinExecutedPut".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_historyRehandleCount".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        // che and truck che parse at int width, while _nominatedChe below parses as long.
        if ("_che".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_truckChe".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        // Work assignment keys parse as long, so values beyond int range are accepted here, unlike
        // the int-width fields.
        if ("_cheWorkAssignmentPkey".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Long.parseLong(inValue));
        }
        if ("_itvWorkAssignmentPkey".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Long.parseLong(inValue));
        }
        if ("_craneLaneTier".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_tandemExecutedFetch".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_tandemExecutedPut".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_setFetch".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_setBypass".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_setSystemBypass".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_setAutoCheFetch".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        // Nominated CHE also parses as long, matching its long encoding.
        if ("_nominatedChe".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Long.valueOf(Long.parseLong(inValue));
        }
        if ("_setCompleteMove".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_isN4ToCompleteMove".equals(inFieldName)) {
            return inValue == null ?
                    null :
                    Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        // Reached only when no name matched. Names are exact and case-sensitive, so
        // "yardShiftTarget" without the underscore also lands here.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in WorkExecution");
    }

    /**
     * Static logger shared by decoding, the reference tasks and the unresolved-reference handlers
     * for their error messages.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkExecutionFactory.class);
}
