/*
 * Converts work-queue records between three forms: the binary XpsObject payload, the WorkQueue
 * domain object, and a map of metafield values. updateWorkQueue (into the domain object) and
 * createValues (into the map) both read a leading major/minor schema version pair, then read the
 * fields in one fixed order. asXpsObject and createXpsObject write that same order and always
 * stamp version 1.3. Values are placed on the domain object by field name through
 * Ecn4Util.setValue. The shift reference is resolved later by a task queued on the ITaskQueue,
 * which looks up the stored WorkShift key through the context's mapper.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkQueueBizMetafield;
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
 * Construct or update an instance of {@link WorkQueue}.
 *
 */
public class WorkQueueFactory extends AbstractDomainObjectFactory<WorkQueue>
{

  // listing of the major/minor version coded into the entity's binary content
  private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
  /**
   * These two constants are written at the head of every payload built here, so new payloads are
   * always 1.3. The readers reject any other major value. They accept any minor value and use it
   * only to decide whether the 1.2 and 1.3 blocks are present. A minor value above 3, such as 4,
   * therefore reads exactly like 1.3.
   */
  private static final int ENTITY_SCHEMA_MINOR_VERSION = 3;

  private static final Logger LOGGER = Logger.getLogger(WorkQueueFactory.class);

  /**
   * Builds a new domain object from the payload. The key fields are set before the shared update
   * path runs its key-equality check.
   */
  @Override
  @NotNull
  public WorkQueue createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
  {
    return createWorkQueue(inXpsObject, inTaskQueue);
  }

  /**
   * Refreshes an existing domain object in place. The payload must carry the same cache key, or
   * updateWorkQueue throws IllegalArgumentException.
   */
  @Override
  public void updateDomainObject(@NotNull WorkQueue inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
  {
    updateWorkQueue(inDomainObject, inXpsObject, inTaskQueue);
  }

  /**
   * Only queues a task that will resolve the WorkShift reference. No lookup happens until the
   * ITaskQueue runs that task.
   */
  @Override
  public void refreshDomainObjectReferences(@NotNull WorkQueue inDomainObject, @NotNull ITaskQueue inTaskQueue)
  {
    refreshWorkQueueReferences(inDomainObject, inTaskQueue);
  }

  @Override
  @NotNull
  public Class<WorkQueue> getDomainObjectClass()
  {
    return WorkQueue.class;
  }

  /**
   * Calling this always throws UnsupportedOperationException. Keys for these objects come from the
   * payload's cache key, not from a generator.
   */
  @Override
  @Nullable
  public IKeyGenerator getKeyGenerator()
  {
    throw new UnsupportedOperationException("key generator not supported by this factory since WorkQueues " +
      "are created by XPS");
  }

  /**
   * Like the getter, this always throws UnsupportedOperationException, so no generator can be
   * installed on this factory.
   */
  @Override
  public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator)
  {
    throw new UnsupportedOperationException("key generator not supported by this factory since WorkQueues " +
      "are created by XPS");
  }

  /**
   * Keys must be set before updateWorkQueue is called. That method compares the domain object's
   * key with the payload's cache key and throws on any mismatch.
   */
  @NotNull
  public WorkQueue createWorkQueue(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
  {
    WorkQueue workQueue = new WorkQueue();

    // The domain key is copied straight from the payload's cache key, so the key check in
    // updateWorkQueue always passes for an object built here.
    Ecn4Util.setValue(workQueue, "_key", inXpsObject.getCacheKey());
    // The unique key is the cache key with a type prefix added. For example, a cache key of 42
    // gives "WorkQueue:42".
    Ecn4Util.setValue(workQueue, "_uKey", "WorkQueue:" + inXpsObject.getCacheKey());

    // From here on, creation and refresh share the same reading and reference-resolution steps.
    updateWorkQueue(workQueue, inXpsObject, inTaskQueue);
    return workQueue;
  }

  /**
   * Overwrites every persisted field of the domain object from the payload. The steps run in this
   * order: check the keys, copy the metadata, check the version, read the body fields in sequence,
   * then queue reference resolution.
   */
  public void updateWorkQueue(@NotNull WorkQueue inWorkQueue, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
  {
    long domainObjectKey = inWorkQueue.getKey();
    long xpsObjectKey = inXpsObject.getCacheKey();
    // Refuses to apply a payload meant for another object. Without this check, one queue's fields
    // could silently overwrite another's.
    if (domainObjectKey != xpsObjectKey)
    {
      String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey,
        xpsObjectKey);
      LOGGER.error(message);
      throw new IllegalArgumentException(message);
    }

    // fill out persistence fields first
    XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
    // Metadata comes from the payload header, not from its body. It is copied before the reader is
    // touched, so it is set even if the version check below throws.
    Ecn4Util.setValue(inWorkQueue, "_gKey", xpsObjectMetadata.getGkey());
    // The table id and object version are widened from int to long when they are stored.
    Ecn4Util.setValue(inWorkQueue, "_tableId", (long) xpsObjectMetadata.getTableId());
    Ecn4Util.setValue(inWorkQueue, "_pKey", xpsObjectMetadata.getPkey());
    Ecn4Util.setValue(inWorkQueue, "_entityName", xpsObjectMetadata.getEntityName());
    Ecn4Util.setValue(inWorkQueue, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

    // the first two elements on the XpsObject is the major/minor entity schema version
    IXpsObjectReader reader = inXpsObject.getReader();
    // Each read advances the reader's position. These two shorts must be consumed first, or every
    // field after them would be read from the wrong position.
    int entitySchemaMajorVersion = reader.readShort();
    int entitySchemaMinorVersion = reader.readShort();
    // Only the major version has to match exactly. For example, a 2.0 payload throws here, while
    // 1.1, 1.2 and 1.3 payloads continue, with the minor value choosing which trailing blocks to
    // read.
    if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION)
    {
      String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
        entitySchemaMajorVersion, entitySchemaMinorVersion,
        ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
        inXpsObject.getEntityName());
      LOGGER.error(message);
      throw new IllegalArgumentException(message);
    }

    // read the object's fields directly and incorporate their values into the entity
    Ecn4Util.setValue(inWorkQueue, "_objectOrder", reader.readFloatObject());
    Ecn4Util.setValue(inWorkQueue, "_type", reader.readByteObject());
    Ecn4Util.setValue(inWorkQueue, "_fission", reader.readByteObject());
    // Only the numeric shift id is stored at this point. The WorkShift object itself is attached
    // later by the task queued in refreshWorkQueueReferences.
    Ecn4Util.setValue(inWorkQueue, "_firstRelatedShift", reader.readDBObjectID());
    Ecn4Util.setValue(inWorkQueue, "_locationQualifier", reader.readCharObject());
    Ecn4Util.setValue(inWorkQueue, "_location", reader.readString());
    Ecn4Util.setValue(inWorkQueue, "_code", reader.readString());
    Ecn4Util.setValue(inWorkQueue, "_deck", reader.readString());
    Ecn4Util.setValue(inWorkQueue, "_row", reader.readString());
    Ecn4Util.setValue(inWorkQueue, "_name", reader.readString());
    // The delete-readiness time is read as a UTC value, matching writeUTC on the write side.
    Ecn4Util.setValue(inWorkQueue, "_deleteReadinessTime", reader.readUTC());
    Ecn4Util.setValue(inWorkQueue, "_doubleCycleFromSequence", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_note", reader.readString());
    Ecn4Util.setValue(inWorkQueue, "_computed20sProjectionCount", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_computed40sProjectionCount", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_vesselLcg", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_doubleCycleToSequence", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_doubleCycleCompanion", reader.readDBObjectID());
    Ecn4Util.setValue(inWorkQueue, "_useProductivity", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_productivity", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_dualProductivity", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_absBerthCallSlaveId", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_maximumTeuCap", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_percentCapToStartPriority", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_penaltyForExceedingPerCap", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_twinProductivity", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_tlsWqSortKey", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_tlsWqIdKey", reader.readIntObject());
    Ecn4Util.setValue(inWorkQueue, "_qhasWIsSentToTLS", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qSaveCompletedMoves", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qIsBlue", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qPermanent", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qServiceOrderQueue", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qAllowCntr40", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qAllowCntr20", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qManualSequenceMode", reader.readBooleanObject());
    Ecn4Util.setValue(inWorkQueue, "_qYardLoadbackQueue", reader.readBooleanObject());

    // Fields introduced with major-version 1, minor-version 2
    if (entitySchemaMinorVersion < 2)
    {
      // A payload older than 1.2 has no bytes for these two fields. They are set to 0 and nothing
      // is read, which keeps the reader's position correct for the next block.
      Ecn4Util.setValue(inWorkQueue, "_tandemProductivity", 0L);
      Ecn4Util.setValue(inWorkQueue, "_quadProductivity", 0L);
    }
    else
    {
      // For 1.2 and later payloads, the two values are read in this order. This matches the writes
      // that follow the yard-loadback flag.
      Ecn4Util.setValue(inWorkQueue, "_tandemProductivity", reader.readIntObject());
      Ecn4Util.setValue(inWorkQueue, "_quadProductivity", reader.readIntObject());
    }

    // Fields introduced with major-version 1, minor-version 3
    if (entitySchemaMinorVersion < 3)
    {
      // For example, a 1.2 payload reaches this branch and gets zero counts. A 1.3 payload takes
      // the else branch and reads both counts.
      Ecn4Util.setValue(inWorkQueue, "_driveInstructionPlannedCount", 0L);
      Ecn4Util.setValue(inWorkQueue, "_driveInstructionUnderwayCount", 0L);
    }
    else
    {
      // These are the last two reads. They match the final two writes in asXpsObject and
      // createXpsObject.
      Ecn4Util.setValue(inWorkQueue, "_driveInstructionPlannedCount", reader.readIntObject());
      Ecn4Util.setValue(inWorkQueue, "_driveInstructionUnderwayCount", reader.readIntObject());
    }

    // now look for all related fields that we'll need to resolve and stick them on the entity
    refreshWorkQueueReferences(inWorkQueue, inTaskQueue);
  }

  /**
   * Translate related field key values to related object references.
   */
  private void refreshWorkQueueReferences(@NotNull final WorkQueue inWorkQueue, @NotNull final ITaskQueue inTaskQueue)
  {
    // The queued task captures this object and uses its key in log messages. A keyless object is
    // rejected here, before any task is queued.
    if (inWorkQueue.getKey() == null)
    {
      throw new IllegalStateException("inWorkQueue key must not be null: " + inWorkQueue);
    }
    // The lookup is deferred to a task because it needs an IEcn4Context, and so that the WorkShift
    // mapper is only consulted when the queue runs. Until then, the reference field keeps whatever
    // value it held before.
    inTaskQueue.add(new ITask()
    {
      @Override
      public void execute(@NotNull IEcn4Context inContext)
      {
        // The shift id is read at execution time, so the task uses the domain object's value at
        // that moment, not its value when the task was queued.
        IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        Long workShiftKey = inWorkQueue.getAllFields().getFirstRelatedShift();
        // The lookup is made for any key, including null or 0. Whatever the mapper returns for
        // those keys is stored without being treated as an error.
        WorkShift workShift = workShiftMapper.getByKey(workShiftKey);
        // Only a real key (non-null and non-zero) with no matching WorkShift counts as unresolved.
        // A null or 0 key means "no shift" and is not logged.
        if (workShiftKey != null && workShiftKey != 0 && workShift == null)
        {
          LOGGER.error(String.format("WorkQueue >%s<: Unable to resolve workShift id: %s", inWorkQueue.getKey(), workShiftKey));
          // Special handling applies only while the application is initializing. At any other time
          // an unresolved key is logged and the reference is left null.
          if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING)
          {
            workShift = handleMissingFirstRelatedShift(inWorkQueue, workShiftKey, inContext);
          }
        }
        // The reference is always overwritten, so a refresh whose lookup fails clears any
        // WorkShift attached earlier.
        Ecn4Util.setValue(inWorkQueue, "_firstRelatedShiftRef", workShift);
      }

    });
  }

  /**
   * Take care of bad reference data on startup.
   */
  @Nullable
  protected WorkShift handleMissingFirstRelatedShift(
    @NotNull WorkQueue inWorkQueue,
    @NotNull Long inWorkShiftKey,
    @NotNull IEcn4Context inContext)
  {
    // This message repeats the one the caller has already logged. Here it becomes the exception
    // text when illegal references are not allowed.
    String msg = String.format("WorkQueue >%s<: Unable to resolve workShift id: %s", inWorkQueue.getKey(), inWorkShiftKey);
    // Startup tolerance is an application setting read on every call. Its value decides whether a
    // dangling shift reference stops initialization or is only logged.
    boolean allowIllegalRefs = inContext.getAppSettings().getSetting(
        "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
    // When the setting is false, the IllegalStateException thrown here propagates out of the
    // queued task's execute method.
    if (! allowIllegalRefs)
    {
      throw new IllegalStateException(msg);
    }

    // When the setting is true, the error is logged again and null is returned, so the work queue
    // is kept with no shift reference. The method is protected, so a subclass can replace this
    // policy.
    LOGGER.error(msg);
    return null;
  }

  @NotNull
  @Override
  public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses()
  {
    // A new set is built on every call. WorkShift is the only class a work queue refers to,
    // matching the single reference resolved by the queued task.
    Set<Class<? extends IDomainObject>> fromWorkQueueReferredClasses = new HashSet<Class<? extends IDomainObject>>();
    fromWorkQueueReferredClasses.add(WorkShift.class);
    return fromWorkQueueReferredClasses;
  }

  @NotNull
  @Override
  public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap()
  {
    // A new map is returned each time, with one entry keyed by the same class that
    // getReferencedDomainObjectClasses reports.
    Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

    // The resolver gives the key a work queue holds for its related WorkShift. This is the same
    // firstRelatedShift value the queued task looks up.
    IKeyResolver resolver = new IKeyResolver()
    {
      @Override
      @Nullable
      public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject)
      {
        // The argument must be an AbstractWorkQueue. Any other domain object passed in causes a
        // ClassCastException here.
        return ((AbstractWorkQueue) inDomainObject).getAllFields().getFirstRelatedShift();
      }
    };
    // Any class without an entry in this map has no resolver, so only WorkShift keys can be
    // resolved from a work queue.
    resolverMap.put(WorkShift.class, resolver);

    return resolverMap;
  }

  @NotNull
  @Override
  public XpsObject asXpsObject(@NotNull WorkQueue inDomainObject)
  {
    // The header values come from the domain object's own stored metadata. tableId and
    // objectVersion must be non-null, since intValue is called on both below.
    Long gKey = inDomainObject.getAllFields().getGKey();
    Long tableId = inDomainObject.getAllFields().getTableId();
    Long pKey = inDomainObject.getAllFields().getPKey();
    String entityName = inDomainObject.getAllFields().getEntityName();
    Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

    // prepare to instantiate the XpsObject
    XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
      Originator.valueOf("XPS"),
      "ECN4",  // TODO need to grab origin CRID dynamically
      "ECN4" + TransactionOwner.getOwner(),
      gKey,
      tableId.intValue(),
      pKey,
      entityName,
      objectVersion.intValue());

    // TODO get object size from a similar XpsObject
    XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

    // Every payload is written as the current 1.3 version, so all fields, including both later
    // blocks, are always written.
    xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
    xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
    // The order from here on mirrors the reads in updateWorkQueue and createValues. Any field
    // added here must be added in the same position on the read side.
    xpsObject.writeFloat(inDomainObject.getAllFields().getObjectOrder());
    xpsObject.writeByte(inDomainObject.getAllFields().getType());
    xpsObject.writeByte(inDomainObject.getAllFields().getFission());
    // Only the stored shift id is written. The resolved WorkShift object plays no part in
    // serialization.
    xpsObject.writeDBObjectID(inDomainObject.getAllFields().getFirstRelatedShift());
    xpsObject.writeChar(inDomainObject.getAllFields().getLocationQualifier());
    xpsObject.writeString(inDomainObject.getAllFields().getLocation());
    xpsObject.writeString(inDomainObject.getAllFields().getCode());
    xpsObject.writeString(inDomainObject.getAllFields().getDeck());
    xpsObject.writeString(inDomainObject.getAllFields().getRow());
    xpsObject.writeString(inDomainObject.getAllFields().getName());
    xpsObject.writeUTC(inDomainObject.getAllFields().getDeleteReadinessTime());
    xpsObject.writeInt(inDomainObject.getAllFields().getDoubleCycleFromSequence());
    xpsObject.writeString(inDomainObject.getAllFields().getNote());
    xpsObject.writeInt(inDomainObject.getAllFields().getComputed20sProjectionCount());
    xpsObject.writeInt(inDomainObject.getAllFields().getComputed40sProjectionCount());
    xpsObject.writeInt(inDomainObject.getAllFields().getVesselLcg());
    xpsObject.writeInt(inDomainObject.getAllFields().getDoubleCycleToSequence());
    xpsObject.writeDBObjectID(inDomainObject.getAllFields().getDoubleCycleCompanion());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getUseProductivity());
    xpsObject.writeInt(inDomainObject.getAllFields().getProductivity());
    xpsObject.writeInt(inDomainObject.getAllFields().getDualProductivity());
    xpsObject.writeInt(inDomainObject.getAllFields().getAbsBerthCallSlaveId());
    xpsObject.writeInt(inDomainObject.getAllFields().getMaximumTeuCap());
    xpsObject.writeInt(inDomainObject.getAllFields().getPercentCapToStartPriority());
    xpsObject.writeInt(inDomainObject.getAllFields().getPenaltyForExceedingPerCap());
    xpsObject.writeInt(inDomainObject.getAllFields().getTwinProductivity());
    xpsObject.writeInt(inDomainObject.getAllFields().getTlsWqSortKey());
    xpsObject.writeInt(inDomainObject.getAllFields().getTlsWqIdKey());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQhasWIsSentToTLS());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQSaveCompletedMoves());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQIsBlue());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQPermanent());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQServiceOrderQueue());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQAllowCntr40());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQAllowCntr20());
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQManualSequenceMode());

    // This flag is the last field of the base layout. Everything after it belongs to blocks
    // introduced in minor versions 2 and 3.
    xpsObject.writeBoolean(inDomainObject.getAllFields().getQYardLoadbackQueue());

    // These are written unconditionally because the payload is stamped 1.3. A reader gets them
    // only when the minor version it reads is at least 2.
    xpsObject.writeInt(inDomainObject.getAllFields().getTandemProductivity());
    xpsObject.writeInt(inDomainObject.getAllFields().getQuadProductivity());

    // The final two ints are read only when the minor version is 3 or higher, which is always true
    // for payloads written here.
    xpsObject.writeInt(inDomainObject.getAllFields().getDriveInstructionPlannedCount());
    xpsObject.writeInt(inDomainObject.getAllFields().getDriveInstructionUnderwayCount());

    // The payload is returned straight after the last write, ready to be read back by
    // updateWorkQueue or createValues.
    return xpsObject;
  }

  @Override
  @NotNull
  public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues)
  {
    // The map must hold values of the cast types. A value of another type throws
    // ClassCastException, and missing TABLE_ID or OBJECT_VERSION entries fail when intValue is
    // called.
    Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
    Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
    Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
    String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
    Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

    // prepare to instantiate the XpsObject
    XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
      Originator.valueOf("XPS"),
      "ECN4",  // TODO need to grab origin CRID dynamically
      "ECN4" + TransactionOwner.getOwner(),
      gKey,
      tableId.intValue(),
      pKey,
      entityName,
      objectVersion.intValue());

    // TODO get object size from a similar XpsObject
    XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

    // The layout is the same as asXpsObject, but each value is taken from the metafield map
    // instead of the domain object.
    xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
    xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
    // The cast types are the counterparts of what createValues puts in the map, so a map produced
    // there can be fed back here.
    xpsObject.writeFloat((Float) inValues.get(WorkQueueBizMetafield.OBJECT_ORDER));
    // The byte fields are taken from the map as Long values and written with writeByte.
    xpsObject.writeByte((Long) inValues.get(WorkQueueBizMetafield.TYPE));
    xpsObject.writeByte((Long) inValues.get(WorkQueueBizMetafield.FISSION));
    xpsObject.writeDBObjectID((Long) inValues.get(WorkQueueBizMetafield.FIRST_RELATED_SHIFT));
    xpsObject.writeChar((Character) inValues.get(WorkQueueBizMetafield.LOCATION_QUALIFIER));
    xpsObject.writeString((String) inValues.get(WorkQueueBizMetafield.LOCATION));
    xpsObject.writeString((String) inValues.get(WorkQueueBizMetafield.CODE));
    xpsObject.writeString((String) inValues.get(WorkQueueBizMetafield.DECK));
    xpsObject.writeString((String) inValues.get(WorkQueueBizMetafield.ROW));
    xpsObject.writeString((String) inValues.get(WorkQueueBizMetafield.NAME));
    xpsObject.writeUTC((Date) inValues.get(WorkQueueBizMetafield.DELETE_READINESS_TIME));
    // Int-sized fields are held in the map as Long values and written with writeInt.
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.DOUBLE_CYCLE_FROM_SEQUENCE));
    xpsObject.writeString((String) inValues.get(WorkQueueBizMetafield.NOTE));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.COMPUTED_20S_PROJECTION_COUNT));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.COMPUTED_40S_PROJECTION_COUNT));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.VESSEL_LCG));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.DOUBLE_CYCLE_TO_SEQUENCE));
    xpsObject.writeDBObjectID((Long) inValues.get(WorkQueueBizMetafield.DOUBLE_CYCLE_COMPANION));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.USE_PRODUCTIVITY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.PRODUCTIVITY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.DUAL_PRODUCTIVITY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.ABS_BERTH_CALL_SLAVE_ID));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.MAXIMUM_TEU_CAP));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.PERCENT_CAP_TO_START_PRIORITY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.PENALTY_FOR_EXCEEDING_PER_CAP));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.TWIN_PRODUCTIVITY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.TLS_WQ_SORT_KEY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.TLS_WQ_ID_KEY));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.QHAS_W_IS_SENT_TO_TLS));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_SAVE_COMPLETED_MOVES));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_IS_BLUE));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_PERMANENT));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_SERVICE_ORDER_QUEUE));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_ALLOW_CNTR_40));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_ALLOW_CNTR_20));
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_MANUAL_SEQUENCE_MODE));

    // As in asXpsObject, this flag closes the base layout, and the version-gated fields follow it.
    xpsObject.writeBoolean((Boolean) inValues.get(WorkQueueBizMetafield.Q_YARD_LOADBACK_QUEUE));

    // These are always written, even if the map lacks them, because the header declares version
    // 1.3.
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.TANDEM_PRODUCTIVITY));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.QUAD_PRODUCTIVITY));

    // These final writes must stay last so that the 1.3 readers find both counts at the end.
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.DRIVE_INSTRUCTION_PLANNED_COUNT));
    xpsObject.writeInt((Long) inValues.get(WorkQueueBizMetafield.DRIVE_INSTRUCTION_UNDERWAY_COUNT));

    return xpsObject;
  }

  @Override
  @NotNull
  public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject)
  {
    // Returns a field-by-field map of the payload instead of a domain object. It uses the same
    // version rules as updateWorkQueue, but queues no reference task.
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
    // The header metadata is keyed by the shared metafields. The table id and object version are
    // widened to long, as in updateWorkQueue.
    values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
    values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

    // the first two elements on the XpsObject is the major/minor entity schema version
    IXpsObjectReader reader = inXpsObject.getReader();
    // The version shorts must be read before any field, exactly as in updateWorkQueue, or every
    // later key would get the wrong value.
    int entitySchemaMajorVersion = reader.readShort();
    int entitySchemaMinorVersion = reader.readShort();
    // Any major version other than 1 throws. A payload that updateWorkQueue rejects is rejected
    // here in the same way.
    if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION)
    {
      String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
        entitySchemaMajorVersion, entitySchemaMinorVersion,
        ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
        inXpsObject.getEntityName());
      LOGGER.error(message);
      throw new IllegalArgumentException(message);
    }

    // The order matches updateWorkQueue read for read. The map keys here are the same metafields
    // that createXpsObject looks up.
    values.put(WorkQueueBizMetafield.OBJECT_ORDER, reader.readFloatObject());
    values.put(WorkQueueBizMetafield.TYPE, reader.readByteObject());
    values.put(WorkQueueBizMetafield.FISSION, reader.readByteObject());
    values.put(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, reader.readDBObjectID());
    values.put(WorkQueueBizMetafield.LOCATION_QUALIFIER, reader.readCharObject());
    values.put(WorkQueueBizMetafield.LOCATION, reader.readString());
    values.put(WorkQueueBizMetafield.CODE, reader.readString());
    values.put(WorkQueueBizMetafield.DECK, reader.readString());
    values.put(WorkQueueBizMetafield.ROW, reader.readString());
    values.put(WorkQueueBizMetafield.NAME, reader.readString());
    values.put(WorkQueueBizMetafield.DELETE_READINESS_TIME, reader.readUTC());
    values.put(WorkQueueBizMetafield.DOUBLE_CYCLE_FROM_SEQUENCE, reader.readIntObject());
    values.put(WorkQueueBizMetafield.NOTE, reader.readString());
    values.put(WorkQueueBizMetafield.COMPUTED_20S_PROJECTION_COUNT, reader.readIntObject());
    values.put(WorkQueueBizMetafield.COMPUTED_40S_PROJECTION_COUNT, reader.readIntObject());
    values.put(WorkQueueBizMetafield.VESSEL_LCG, reader.readIntObject());
    values.put(WorkQueueBizMetafield.DOUBLE_CYCLE_TO_SEQUENCE, reader.readIntObject());
    values.put(WorkQueueBizMetafield.DOUBLE_CYCLE_COMPANION, reader.readDBObjectID());
    values.put(WorkQueueBizMetafield.USE_PRODUCTIVITY, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.PRODUCTIVITY, reader.readIntObject());
    values.put(WorkQueueBizMetafield.DUAL_PRODUCTIVITY, reader.readIntObject());
    values.put(WorkQueueBizMetafield.ABS_BERTH_CALL_SLAVE_ID, reader.readIntObject());
    values.put(WorkQueueBizMetafield.MAXIMUM_TEU_CAP, reader.readIntObject());
    values.put(WorkQueueBizMetafield.PERCENT_CAP_TO_START_PRIORITY, reader.readIntObject());
    values.put(WorkQueueBizMetafield.PENALTY_FOR_EXCEEDING_PER_CAP, reader.readIntObject());
    values.put(WorkQueueBizMetafield.TWIN_PRODUCTIVITY, reader.readIntObject());
    values.put(WorkQueueBizMetafield.TLS_WQ_SORT_KEY, reader.readIntObject());
    values.put(WorkQueueBizMetafield.TLS_WQ_ID_KEY, reader.readIntObject());
    values.put(WorkQueueBizMetafield.QHAS_W_IS_SENT_TO_TLS, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_SAVE_COMPLETED_MOVES, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_IS_BLUE, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_PERMANENT, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_SERVICE_ORDER_QUEUE, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_ALLOW_CNTR_40, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_ALLOW_CNTR_20, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_MANUAL_SEQUENCE_MODE, reader.readBooleanObject());
    values.put(WorkQueueBizMetafield.Q_YARD_LOADBACK_QUEUE, reader.readBooleanObject());

    // For a payload older than 1.2, both values default to 0 and no bytes are read.
    if (entitySchemaMinorVersion < 2)
    {
      // Filling in defaults means the map always contains every metafield, whatever minor version
      // the payload had.
      values.put(WorkQueueBizMetafield.TANDEM_PRODUCTIVITY, 0L);
      values.put(WorkQueueBizMetafield.QUAD_PRODUCTIVITY, 0L);
    }
    else
    {
      values.put(WorkQueueBizMetafield.TANDEM_PRODUCTIVITY, reader.readIntObject());
      values.put(WorkQueueBizMetafield.QUAD_PRODUCTIVITY, reader.readIntObject());
    }

    // Fields introduced with major-version 1, minor-version 3
    if (entitySchemaMinorVersion < 3)
    {
      // For a 1.1 or 1.2 payload, both counts default to 0, so the map still has a key for each
      // count.
      values.put(WorkQueueBizMetafield.DRIVE_INSTRUCTION_PLANNED_COUNT, 0L);
      values.put(WorkQueueBizMetafield.DRIVE_INSTRUCTION_UNDERWAY_COUNT, 0L);
    }
    else
    {
      // For a 1.3 payload, these are the payload's last two values.
      values.put(WorkQueueBizMetafield.DRIVE_INSTRUCTION_PLANNED_COUNT, reader.readIntObject());
      values.put(WorkQueueBizMetafield.DRIVE_INSTRUCTION_UNDERWAY_COUNT, reader.readIntObject());
    }

    // The map now holds the five header entries plus every body field, whatever the payload's
    // minor version.
    return values;
  }

  @Override
  @Nullable
  public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException
  {
    // Field names are matched exactly, including the leading underscore. A null value returns null
    // for every known field.
    if ("_objectOrder".equals(inFieldName))
    {
      // The object order is parsed as a float. Text that is not a number throws
      // NumberFormatException.
      return (inValue == null) ? null : Float.parseFloat(inValue);
    }
    else if ("_type".equals(inFieldName))
    {
      // The type is parsed as a byte, then widened to Long. For example, "7" gives 7L, while "300"
      // throws because it lies outside the byte range of -128 to 127.
      return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
    }
    else if ("_fission".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Byte.parseByte(inValue));
    }

    else if ("_firstRelatedShift".equals(inFieldName))
    {
      // Id and int fields are parsed as int, then widened to Long. Text outside the int range
      // throws NumberFormatException.
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_locationQualifier".equals(inFieldName))
    {
      // Only the first character is kept. For example, "AB" gives 'A', and an empty string makes
      // charAt throw StringIndexOutOfBoundsException.
      return (inValue == null) ? null : inValue.charAt(0);
    }
    else if ("_location".equals(inFieldName))
    {
      // String fields are returned unchanged.
      return (inValue == null) ? null : inValue;
    }
    else if ("_code".equals(inFieldName))
    {
      return (inValue == null) ? null : inValue;
    }
    else if ("_deck".equals(inFieldName))
    {
      return (inValue == null) ? null : inValue;
    }
    else if ("_row".equals(inFieldName))
    {
      return (inValue == null) ? null : inValue;
    }
    else if ("_name".equals(inFieldName))
    {
      return (inValue == null) ? null : inValue;
    }
    else if ("_deleteReadinessTime".equals(inFieldName))
    {
      // The time is parsed by BentoInstant into a Date, the same type createXpsObject casts this
      // metafield to.
      return (inValue == null) ? null : BentoInstant.parseStringToDate(inValue);
    }
    else if ("_doubleCycleFromSequence".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_note".equals(inFieldName))
    {
      return (inValue == null) ? null : inValue;
    }
    else if ("_computed20sProjectionCount".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_computed40sProjectionCount".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_vesselLcg".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_doubleCycleToSequence".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_doubleCycleCompanion".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_useProductivity".equals(inFieldName))
    {
      // Boolean.parseBoolean never throws. It gives true only for "true", ignoring case, so any
      // other text gives false.
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_productivity".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_dualProductivity".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_absBerthCallSlaveId".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_maximumTeuCap".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_percentCapToStartPriority".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_penaltyForExceedingPerCap".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_twinProductivity".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_tlsWqSortKey".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_tlsWqIdKey".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_qhasWIsSentToTLS".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qSaveCompletedMoves".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qIsBlue".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qPermanent".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qServiceOrderQueue".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qAllowCntr40".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qAllowCntr20".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qManualSequenceMode".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }
    else if ("_qYardLoadbackQueue".equals(inFieldName))
    {
      return (inValue == null) ? null : Boolean.parseBoolean(inValue);
    }

    else if ("_tandemProductivity".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_quadProductivity".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }

    else if ("_driveInstructionPlannedCount".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }
    else if ("_driveInstructionUnderwayCount".equals(inFieldName))
    {
      return (inValue == null) ? null : Long.valueOf(Integer.parseInt(inValue));
    }

    else
    {
      // An unknown field name is an error even when the value is null, because the name is checked
      // before the value.
      throw new IllegalArgumentException("Field " + inFieldName + " does not exist in WorkQueue");
    }
  }
}
