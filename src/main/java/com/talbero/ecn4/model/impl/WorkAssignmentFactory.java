/*
 * Converts work assignment domain objects to and from the binary XpsObject cache form, and to and
 * from maps of field values keyed by metafield id. Each reader and writer walks the same fixed
 * sequence: a major and a minor schema version as shorts, then identifier, status, two status
 * timestamps, raw status, error details, two che keys and move purpose. The update path fills the
 * object's fields and then queues a task on the given ITaskQueue. When that task runs, it resolves
 * the Che reference from the stored che pkey. New objects built without an XpsObject take their
 * key from an injected key generator, which must be set first.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkAssignmentBizMetafield;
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
 * <code>DomainObjectFactory</code> for {@link WorkAssignment}s.
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class WorkAssignmentFactory extends AbstractDomainObjectFactory<WorkAssignment> {

  // Stays null until setKeyGenerator is called; createWorkAssignment() throws
  // IllegalStateException while it is null.
  @Nullable
  private IKeyGenerator _keyGenerator;

  // Readers reject any payload whose major version differs from this; writers always stamp this
  // value.
  private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
  // Writers stamp 2; readers accept any minor version and read move purpose only when it is at
  // least 2.
  private static final int ENTITY_SCHEMA_MINOR_VERSION = 2;

  // Finds the factory registered in the context's bundle manager for WorkAssignment and delegates
  // to its no-argument createWorkAssignment, so the bundle's key generator supplies the key.
  // Throws IllegalStateException if no bundle is registered, and fails the cast if the bundle's
  // factory is of another type.
  @NotNull
  public static WorkAssignment createWorkAssignment(IEcn4Context inContext) {

    IBundleManager bundleManager = inContext.getBundleManager();
    IBundle<WorkAssignment> bundle = bundleManager.getBundleByDomainObjectClass(WorkAssignment.class);
    if (bundle == null) {
      LOGGER.error("bundle is required for " + WorkAssignment.class);
      throw new IllegalStateException("bundle is required for " + WorkAssignment.class);
    }
    WorkAssignmentFactory factory = (WorkAssignmentFactory) bundle.getFactory();

    WorkAssignment workAssignmentResult = factory.createWorkAssignment();

    return workAssignmentResult;
  }

  @Override
  @NotNull
  public WorkAssignment createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
    return createWorkAssignment(inXpsObject, inTaskQueue);
  }

  @Override
  public void updateDomainObject(@NotNull WorkAssignment inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
    updateWorkAssignment(inDomainObject, inXpsObject, inTaskQueue);
  }

  @Override
  public void refreshDomainObjectReferences(@NotNull WorkAssignment inDomainObject, @NotNull ITaskQueue inTaskQueue) {
    refreshWorkAssignmentReferences(inDomainObject, inTaskQueue);
  }

  @Override
  @NotNull
  public Class<WorkAssignment> getDomainObjectClass() {
    return WorkAssignment.class;
  }

  @Override
  @Nullable
  public IKeyGenerator getKeyGenerator() {
    return _keyGenerator;
  }

  @Override
  public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
    this._keyGenerator = inKeyGenerator;
  }

  // Builds an object with a freshly generated key and no other fields filled, unlike the XpsObject
  // overload, which decodes a full payload.
  @NotNull
  public WorkAssignment createWorkAssignment() {
    if (_keyGenerator == null) {
      LOGGER.error("key generator is required to create a new " + "WorkAssignment");
      throw new IllegalStateException("key generator is required to create a new " + "WorkAssignment");
    }
    long key = _keyGenerator.nextKey();
    return new WorkAssignment(key);
  }

  // The object's key is taken from the cache key, so a cache key of 42 gives _key 42 and _uKey
  // "WorkAssignment:42".
  @NotNull
  public WorkAssignment createWorkAssignment(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
    final WorkAssignment workAssignment = new WorkAssignment();
    // The key must be set before updateWorkAssignment runs, because that method rejects a domain
    // object whose key differs from the XpsObject's cache key.
    Ecn4Util.setValue(workAssignment, "_key", inXpsObject.getCacheKey());
    Ecn4Util.setValue(workAssignment, "_uKey", "WorkAssignment:" + inXpsObject.getCacheKey());
    updateWorkAssignment(workAssignment, inXpsObject, inTaskQueue);
    return workAssignment;
  }

  // Copies metadata and payload fields into an existing object, then queues the Che reference
  // refresh, so the _cheRef field is filled only once the queue runs. The reads below must stay in
  // the same order as the writes in asXpsObject and createXpsObject.
  public void updateWorkAssignment(@NotNull WorkAssignment inWorkAssignment, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
    long domainObjectKey = inWorkAssignment.getKey();
    long xpsObjectKey = inXpsObject.getCacheKey();
    // For example, a domain key of 42 and a cache key of 43 raise IllegalArgumentException before
    // any field is changed.
    if (domainObjectKey != xpsObjectKey) {
      String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                     domainObjectKey, xpsObjectKey);
      LOGGER.error(message);
      throw new IllegalArgumentException(message);
    }
    XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
    Ecn4Util.setValue(inWorkAssignment, "_gKey", xpsObjectMetadata.getGkey());
    // The metadata gives an int table id and object version; both are widened to long for the
    // domain fields, and asXpsObject narrows them back with intValue.
    Ecn4Util.setValue(inWorkAssignment, "_tableId", (long) xpsObjectMetadata.getTableId());
    Ecn4Util.setValue(inWorkAssignment, "_pKey", xpsObjectMetadata.getPkey());
    Ecn4Util.setValue(inWorkAssignment, "_entityName", xpsObjectMetadata.getEntityName());
    Ecn4Util.setValue(inWorkAssignment, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());
    IXpsObjectReader reader = inXpsObject.getReader();
    // The two version shorts must be read first because they prefix every payload; reading them
    // also moves the reader to the first field.
    int entitySchemaMajorVersion = reader.readShort();
    int entitySchemaMinorVersion = reader.readShort();
    if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
      String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                     entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION,
                                     ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
      LOGGER.error(message);
      throw new IllegalArgumentException(message);
    }

    inWorkAssignment.setIdentifier(reader.readString());
    inWorkAssignment.setStatus(reader.readIntObject());
    inWorkAssignment.setLastStatusUpdate(reader.readUTC());
    inWorkAssignment.setRawStatus(reader.readString());
    inWorkAssignment.setLastRawStatusUpdate(reader.readUTC());
    inWorkAssignment.setErrorDetails(reader.readString());
    // Only the pkey is written straight into the field; the che reference itself is resolved later
    // from this value by the queued task.
    Ecn4Util.setValue(inWorkAssignment, "_chePkey", reader.readLongObject());
    inWorkAssignment.setCheGkey(reader.readLongObject());
    // Payloads with minor version 0 or 1 end after the che gkey, so move purpose defaults to 0
    // instead of being read; for example, version 1.1 gives move purpose 0.
    if (entitySchemaMinorVersion < 2) {
      Ecn4Util.setValue(inWorkAssignment, "_movePurpose", 0L);
    } else {
      inWorkAssignment.setMovePurpose(reader.readIntObject());
    }

    refreshWorkAssignmentReferences(inWorkAssignment, inTaskQueue);
  }

  // Throws at once if the object has no key, because the queued task's log lines and later
  // resolution rely on it.
  private void refreshWorkAssignmentReferences(@NotNull final WorkAssignment inWorkAssignment, @NotNull ITaskQueue inTaskQueue) {
    if (inWorkAssignment.getKey() == null) {
      throw new IllegalStateException("inWorkAssignment key must not be null: " + inWorkAssignment);
    }
    // The anonymous task keeps a reference to the work assignment, and the lookup runs only when
    // the queue executes it, not during this call.
    inTaskQueue.add(new ITask() {
      @Override
      public void execute(@NotNull IEcn4Context inContext) {
        ICheMapper cheMapper = inContext.getCheMapper();
        Long cheKey = inWorkAssignment.getAllFields().getChePkey();
        Che _cheRef = cheMapper.getByKey(cheKey);
        // A null or zero che pkey counts as no reference, so no error is logged. A nonzero key
        // that the mapper cannot find is logged as an error.
        if (cheKey != null && cheKey != 0L && _cheRef == null) {
          LOGGER.error(String.format("WorkAssignment >%s<: Unable to resolve che id: %s", inWorkAssignment.getKey(), cheKey));
          // Only during the INITIALIZING life cycle state does a missing Che go to
          // handleMissingChe, which may throw. In any other state the error is logged and the
          // reference is set to null.
          if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
            _cheRef = handleMissingChe(inWorkAssignment, cheKey, inContext);
          }
        }
        // Overwrites any earlier reference, so a refresh after the che pkey changes replaces the
        // old Che.
        Ecn4Util.setValue(inWorkAssignment, "_cheRef", _cheRef);
      }
    });
  }

  // Throws IllegalStateException unless the ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP setting is
  // true. When it is true, the message is logged and null is returned, which leaves the reference
  // empty. Being protected, it can be overridden to change how a missing Che is handled.
  @Nullable
  protected Che handleMissingChe(@NotNull WorkAssignment inWorkAssignment, @NotNull Long inCheKey, @NotNull IEcn4Context inContext) {
    String msg = String.format("WorkAssignment >%s<: Unable to resolve che id: %s", inWorkAssignment.getKey(), inCheKey);
    boolean allowIllegalRefs = inContext.getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
    if (!allowIllegalRefs) {
      throw new IllegalStateException(msg);
    }
    LOGGER.error(msg);
    return null;
  }

  // Returns a new set on each call, holding only Che.class, which matches the single reference
  // that the queued refresh task resolves.
  @Override
  @NotNull
  public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
    Set<Class<? extends IDomainObject>> fromWorkAssignmentReferredClasses = new HashSet<Class<? extends IDomainObject>>();
    fromWorkAssignmentReferredClasses.add(Che.class);
    return fromWorkAssignmentReferredClasses;
  }

  // Maps Che.class to a resolver that reads the che pkey from a work assignment; callers must pass
  // objects of the AbstractWorkAssignment type, or the cast fails.
  @Override
  public @NotNull
  Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
    Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

    IKeyResolver resolver = new IKeyResolver() {
      @Nullable
      @Override
      public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
        return ((AbstractWorkAssignment) inDomainObject).getAllFields().getChePkey();
      }
    };
    resolverMap.put(Che.class, resolver);

    return resolverMap;
  }

  // Sets the entity name from computeEntityName first, so the metadata built below uses the
  // recomputed name and not a stale stored one.
  @Override
  @NotNull
  public XpsObject asXpsObject(@NotNull WorkAssignment inDomainObject) {
    Ecn4Util.setValue(inDomainObject, "_entityName", inDomainObject.computeEntityName());
    Long gKey = inDomainObject.getAllFields().getGKey();
    Long tableId = inDomainObject.getAllFields().getTableId();
    Long pKey = inDomainObject.getAllFields().getPKey();
    String entityName = inDomainObject.getAllFields().getEntityName();
    Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
    // The originator and first string are the fixed value "ECN4"; the third string appends the
    // current transaction owner to "ECN4". The table id and object version are narrowed to int
    // here.
    XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("ECN4"),
                                                                "ECN4",
                                                                "ECN4" + TransactionOwner.getOwner(),
                                                                gKey,
                                                                tableId.intValue(),
                                                                pKey,
                                                                entityName,
                                                                objectVersion.intValue());
    XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
    // Always writes the current version 1.2, so the move purpose written last is present for every
    // reader that checks the minor version.
    xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
    xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
    xpsObject.writeString(inDomainObject.getAllFields().getIdentifier());
    xpsObject.writeInt(inDomainObject.getAllFields().getStatus());
    xpsObject.writeUTC(inDomainObject.getAllFields().getLastStatusUpdate());
    xpsObject.writeString(inDomainObject.getAllFields().getRawStatus());
    xpsObject.writeUTC(inDomainObject.getAllFields().getLastRawStatusUpdate());
    xpsObject.writeString(inDomainObject.getAllFields().getErrorDetails());
    xpsObject.writeLong(inDomainObject.getAllFields().getChePkey());
    xpsObject.writeLong(inDomainObject.getAllFields().getCheGkey());
    xpsObject.writeInt(inDomainObject.getAllFields().getMovePurpose());

    return xpsObject;
  }

  // Builds the same payload as asXpsObject from a map keyed by metafield ids, with no domain
  // object involved. Each value is cast to the type it is written as, so a map entry of the wrong
  // type fails with ClassCastException.
  @Override
  @NotNull
  public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
    Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
    Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
    Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
    String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
    Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
    XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("ECN4"),
                                                                "ECN4",
                                                                "ECN4" + TransactionOwner.getOwner(),
                                                                gKey,
                                                                tableId.intValue(),
                                                                pKey,
                                                                entityName,
                                                                objectVersion.intValue());
    XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
    xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
    xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
    xpsObject.writeString((String) inValues.get(WorkAssignmentBizMetafield.IDENTIFIER));
    // The status is supplied as a Long in the map but written with writeInt, matching how convert
    // and createValues represent int fields as Long.
    xpsObject.writeInt((Long) inValues.get(WorkAssignmentBizMetafield.STATUS));
    xpsObject.writeUTC((Date) inValues.get(WorkAssignmentBizMetafield.LAST_STATUS_UPDATE));
    xpsObject.writeString((String) inValues.get(WorkAssignmentBizMetafield.RAW_STATUS));
    xpsObject.writeUTC((Date) inValues.get(WorkAssignmentBizMetafield.LAST_RAW_STATUS_UPDATE));
    xpsObject.writeString((String) inValues.get(WorkAssignmentBizMetafield.ERROR_DETAILS));
    xpsObject.writeLong((Long) inValues.get(WorkAssignmentBizMetafield.CHE_PKEY));
    xpsObject.writeLong((Long) inValues.get(WorkAssignmentBizMetafield.CHE_GKEY));
    xpsObject.writeInt((Long) inValues.get(WorkAssignmentBizMetafield.MOVE_PURPOSE));

    return xpsObject;
  }

  // Inverse of createXpsObject: decodes metadata and payload into a map with the same keys. The
  // table id and object version are widened to long, and the same major-version check as
  // updateWorkAssignment applies.
  @Override
  @NotNull
  public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
    values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
    values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());
    IXpsObjectReader reader = inXpsObject.getReader();
    int entitySchemaMajorVersion = reader.readShort();
    int entitySchemaMinorVersion = reader.readShort();
    if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
      String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                     entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION,
                                     ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
      LOGGER.error(message);
      throw new IllegalArgumentException(message);
    }

    values.put(WorkAssignmentBizMetafield.IDENTIFIER, reader.readString());
    values.put(WorkAssignmentBizMetafield.STATUS, reader.readIntObject());
    values.put(WorkAssignmentBizMetafield.LAST_STATUS_UPDATE, reader.readUTC());
    values.put(WorkAssignmentBizMetafield.RAW_STATUS, reader.readString());
    values.put(WorkAssignmentBizMetafield.LAST_RAW_STATUS_UPDATE, reader.readUTC());
    values.put(WorkAssignmentBizMetafield.ERROR_DETAILS, reader.readString());
    values.put(WorkAssignmentBizMetafield.CHE_PKEY, reader.readLongObject());
    values.put(WorkAssignmentBizMetafield.CHE_GKEY, reader.readLongObject());
    // Like updateWorkAssignment, a payload with minor version below 2 yields move purpose 0L and
    // not a read value.
    if (entitySchemaMinorVersion < 2) {
      values.put(WorkAssignmentBizMetafield.MOVE_PURPOSE, 0L);
    } else {
      values.put(WorkAssignmentBizMetafield.MOVE_PURPOSE, reader.readIntObject());
    }

    return values;
  }

  // Parses a string into the Java type used for the named field; a null input gives null for every
  // known field. Int-backed fields such as status and move purpose are parsed as int and boxed as
  // Long. So "7" gives 7L, while "5000000000" throws NumberFormatException, which is itself an
  // IllegalArgumentException.
  @Override
  @Nullable
  public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {


    if ("_identifier".equals(inFieldName)) {
      return inValue == null ? null : inValue;
    }

    if ("_status".equals(inFieldName)) {
      return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
    }

    if ("_lastStatusUpdate".equals(inFieldName)) {
      // The text format accepted for the two timestamp fields is whatever
      // BentoInstant.parseStringToDate accepts.
      return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
    }

    if ("_rawStatus".equals(inFieldName)) {
      return inValue == null ? null : inValue;
    }

    if ("_lastRawStatusUpdate".equals(inFieldName)) {
      return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
    }

    if ("_errorDetails".equals(inFieldName)) {
      return inValue == null ? null : inValue;
    }

    // Che keys are parsed as full longs, unlike the int-backed fields, so values beyond the int
    // range are accepted.
    if ("_chePkey".equals(inFieldName)) {
      return inValue == null ? null : Long.parseLong(inValue);
    }

    if ("_cheGkey".equals(inFieldName)) {
      return inValue == null ? null : Long.parseLong(inValue);
    }

    if ("_movePurpose".equals(inFieldName)) {
      return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
    }

    // Field names must match the underscore-prefixed names exactly, including case; any other
    // name, such as "identifier", reaches this throw.
    throw new IllegalArgumentException("Field " + inFieldName + " does not exist in WorkAssignment");
  }

  // Static, so it is initialized with the class and is available to the static factory method and
  // every instance path above.
  private static final Logger LOGGER = Logger.getLogger(WorkAssignmentFactory.class);
}
