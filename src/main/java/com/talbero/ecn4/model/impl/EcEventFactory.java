/*
 * Builds EcEvent domain objects and moves their field values between three forms: the EcEvent
 * itself, a versioned binary XpsObject, and a map keyed by metafield ids. Reading an XpsObject,
 * whether into an EcEvent through createEcEvent and updateEcEvent or into a map through
 * createValues, first checks a two-short schema header and then reads the fields in one fixed
 * order, filling defaults for fields that older minor versions lack. asXpsObject and
 * createXpsObject write that same header and order, always as version 1.3, so the two writers and
 * the two readers must change together. New events take their key from the key generator, which
 * must be set before createEcEvent() is called.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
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
import com.talbero.xpscache.EcEventBizMetafield;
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
 * Factory that builds EcEvent domain objects and converts them to and from XpsObjects.
 */
@SuppressWarnings({"UnusedDeclaration", "UnnecessaryBoxing", "ConstantConditions"})

  public class EcEventFactory extends AbstractDomainObjectFactory<EcEvent> {

    // Source of keys for brand-new events; it stays null until setKeyGenerator is called, and
    // createEcEvent() throws while it is null.
    @Nullable private IKeyGenerator _keyGenerator;

    // Major schema version written into every XpsObject header; both readers reject any record
    // whose major version differs, so changing it makes every record written with the old major
    // unreadable by this factory.
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;

    // Minor schema version written by both writers; readers accept lower minors and fill defaults
    // for the fields added since, start distance at minor 2 and the work-assignment and location
    // fields at minor 3.
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 3;


    /**
     * This method is a convenience method used to find the right bundle and delegate to the factory.
     * Normal code usually doesn't call this, but instead will call either
     *      {@link #createDomainObject(com.talbero.xpscache.XpsObject, com.talbero.ecn4.memory.api.ITaskQueue)}
     * or
     *      {@link #createEcEvent(com.talbero.xpscache.XpsObject, com.talbero.ecn4.memory.api.ITaskQueue)}.
     * <p>Sometimes, however, code has no knowledge about which bundle may apply.
     * In that case, this convenience method may be called to obtain the "best" factory to build the EcEvent.<p>
     */
    @NotNull
    public static EcEvent createEcEvent(final IEcn4Context inContext) {
        // The bundle manager maps the EcEvent class to the bundle holding its factory; with no
        // such bundle the error is logged and an IllegalStateException thrown instead of returning
        // null.
        final IBundleManager bundleManager = inContext.getBundleManager();
        final IBundle<EcEvent> bundle = bundleManager.getBundleByDomainObjectClass(EcEvent.class);
        if (bundle == null) {
            LOGGER.error("bundle is required for " + EcEvent.class);
            throw new IllegalStateException("bundle is required for " + EcEvent.class);
        }
        // The cast assumes the bundle's factory is an EcEventFactory; any other factory type fails
        // here with a ClassCastException.
        final EcEventFactory factory = (EcEventFactory) bundle.getFactory();
        // Delegates to the instance method, so the found factory must already have a key generator
        // or this throws IllegalStateException.
        final EcEvent domainObject = factory.createEcEvent();
        return domainObject;
    }

    // Entry point for an incoming XpsObject; it routes to createEcEvent(XpsObject, ITaskQueue),
    // which keys the new event from the record and reads every field.
    @NotNull
    @Override
    public EcEvent createDomainObject(@NotNull final XpsObject inXpsObject,
                                      @NotNull final ITaskQueue inTaskQueue) {
        return createEcEvent(inXpsObject, inTaskQueue);
    }

    // Overwrites an existing event's fields from a record; the event's key must equal the record's
    // cache key or updateEcEvent throws.
    @Override
    public void updateDomainObject(@NotNull final EcEvent inDomainObject, @NotNull final XpsObject inXpsObject,
                                   @NotNull final ITaskQueue inTaskQueue) {
        updateEcEvent(inDomainObject, inXpsObject, inTaskQueue);
    }

    // Only checks that the event has a key, since no referenced domain object classes are declared
    // for EcEvent here.
    @Override
    public void refreshDomainObjectReferences(@NotNull final EcEvent inDomainObject,
                                              @NotNull final ITaskQueue inTaskQueue) {
        refreshEcEventReferences(inDomainObject, inTaskQueue);
    }

    @NotNull
    @Override
    public Class<EcEvent> getDomainObjectClass() {
        return EcEvent.class;
    }

    @Nullable
    @Override
    public IKeyGenerator getKeyGenerator() {
        return _keyGenerator;
    }

    // Replacing the generator affects only events created afterwards; events already built keep
    // the key passed to their constructor.
    @Override
    public void setKeyGenerator(@Nullable final IKeyGenerator inKeyGenerator) {
        this._keyGenerator = inKeyGenerator;
    }

    // Creates a blank event whose only supplied value is a fresh key from the generator; every
    // other field is left to EcEvent's constructor.
    @NotNull
    public EcEvent createEcEvent() {
        // Checked before use because the field is nullable and no key can be produced without it.
        if (_keyGenerator == null) {
            LOGGER.error("key generator is required to create a new EcEvent");
            throw new IllegalStateException("key generator is required to create a new EcEvent");
        }
        // Each call takes the next key from the generator; nothing else about the event is set
        // here.
        final long key = _keyGenerator.nextKey();
        final EcEvent ecEvent = new EcEvent(key);
        return ecEvent;
    }

    // Builds an event from a stored record: the key and unique key come from the record's cache
    // key, so cache key 42 gives _key 42 and _uKey "EcEvent:42", and every other field is filled
    // by updateEcEvent.
    @NotNull
    public EcEvent createEcEvent(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        final EcEvent ecEvent = new EcEvent();
        // updateEcEvent compares the event key with the record's cache key, so the key must be in
        // place before that call.
        Ecn4Util.setValue(ecEvent, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(ecEvent, "_uKey", "EcEvent:" + inXpsObject.getCacheKey());
        updateEcEvent(ecEvent, inXpsObject, inTaskQueue);
        return ecEvent;
    }

    // Copies a record into an existing event in order: key check, metadata fields, schema header
    // check, payload fields in write order, then the reference step. Reading is positional, so
    // reordering these reads without the same change in asXpsObject and createXpsObject would load
    // values into the wrong fields.
    public void updateEcEvent(@NotNull final EcEvent inEcEvent, @NotNull final XpsObject inXpsObject,
                              @NotNull final ITaskQueue inTaskQueue) {
        final long domainObjectKey = inEcEvent.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();
        // Keeps one entity's data from being loaded into another; an event keyed 5 given a record
        // with cache key 7 throws IllegalArgumentException before any field of the event is
        // touched.
        if (domainObjectKey != xpsObjectKey) {
            final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                                 domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // Metadata is set through setValue by field name; table id and object version come back as
        // int and are widened to long for the event's fields.
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inEcEvent, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inEcEvent, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inEcEvent, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inEcEvent, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inEcEvent, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        // The two version shorts sit at the front of the payload, so they must be read before any
        // field.
        final IXpsObjectReader reader = inXpsObject.getReader();
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();

        // Only the major version must match; a record at 2.0 fails here with a message giving both
        // versions and the entity name, while 1.0 through 1.3 are all accepted.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                                 entitySchemaMajorVersion, entitySchemaMinorVersion,
                                                 ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                                                 inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Fields from here are read positionally in the order asXpsObject writes them; these
        // sixteen are read for every accepted record regardless of minor version.
        inEcEvent.setTimestamp(reader.readUTC());
        inEcEvent.setType(reader.readIntObject());
        inEcEvent.setCheId(reader.readIntObject());
        inEcEvent.setCheName(reader.readString());
        inEcEvent.setOperatorName(reader.readString());
        inEcEvent.setSubType(reader.readIntObject());
        inEcEvent.setTypeDescription(reader.readString());
        inEcEvent.setFromCheIdName(reader.readIntObject());
        inEcEvent.setToCheIdName(reader.readIntObject());
        inEcEvent.setUnitIdName(reader.readString());
        inEcEvent.setPowName(reader.readString());
        inEcEvent.setPoolName(reader.readString());
        inEcEvent.setWorkQueue(reader.readString());
        inEcEvent.setTravelDistance(reader.readIntObject());
        inEcEvent.setMoveKind(reader.readString());
        inEcEvent.setIsTwinMove(reader.readBooleanObject());
        // Start distance is read only from minor 2 on; for a 1.1 record nothing is consumed and
        // the field is set to 0, while for 1.2 or 1.3 the next int is read.
        if (entitySchemaMinorVersion < 2) {
            Ecn4Util.setValue(inEcEvent, "_startDistance", 0L);
        }  else {
            inEcEvent.setStartDistance(reader.readIntObject());
        }
        // The thirteen work-assignment and location fields are read only from minor 3 on; older
        // records leave the reader untouched and get 0 for numeric fields and "" for text, so a
        // 1.2 record ends with start distance read and these thirteen defaulted.
        if (entitySchemaMinorVersion < 3) {
            Ecn4Util.setValue(inEcEvent, "_workAssignmentGkey", 0L);
            Ecn4Util.setValue(inEcEvent, "_workAssignmentId", "");
            Ecn4Util.setValue(inEcEvent, "_unitReference", "");
            Ecn4Util.setValue(inEcEvent, "_transactionId", "");
            Ecn4Util.setValue(inEcEvent, "_xpsLocType", 0L);
            Ecn4Util.setValue(inEcEvent, "_locId", "");
            Ecn4Util.setValue(inEcEvent, "_locSlot", "");
            Ecn4Util.setValue(inEcEvent, "_xpsUnladenLocType", 0L);
            Ecn4Util.setValue(inEcEvent, "_unladenLocId", "");
            Ecn4Util.setValue(inEcEvent, "_unladenLocSlot", "");
            Ecn4Util.setValue(inEcEvent, "_xpsLadenLocType", 0L);
            Ecn4Util.setValue(inEcEvent, "_ladenLocId", "");
            Ecn4Util.setValue(inEcEvent, "_ladenLocSlot", "");
        } else {
            inEcEvent.setWorkAssignmentGkey(reader.readIntObject());
            inEcEvent.setWorkAssignmentId(reader.readString());
            inEcEvent.setUnitReference(reader.readString());
            inEcEvent.setTransactionId(reader.readString());
            inEcEvent.setXpsLocType(reader.readIntObject());
            inEcEvent.setLocId(reader.readString());
            inEcEvent.setLocSlot(reader.readString());
            inEcEvent.setXpsUnladenLocType(reader.readIntObject());
            inEcEvent.setUnladenLocId(reader.readString());
            inEcEvent.setUnladenLocSlot(reader.readString());
            inEcEvent.setXpsLadenLocType(reader.readIntObject());
            inEcEvent.setLadenLocId(reader.readString());
            inEcEvent.setLadenLocSlot(reader.readString());
        }

        // Ends with the reference step, which here only confirms that the event has a key.
        refreshEcEventReferences(inEcEvent, inTaskQueue);
    }

    // EcEvent declares no references to other domain objects, so refreshing only enforces a
    // non-null key and throws IllegalStateException otherwise; the task queue is not used.
    private void refreshEcEventReferences(@NotNull final EcEvent inEcEvent, @NotNull final ITaskQueue inTaskQueue) {
        if (inEcEvent.getKey() == null) {
            throw new IllegalStateException("inEcEvent key must not be null: " + inEcEvent);
        }
    }

    // Returns a new empty set on each call, declaring that EcEvent refers to no other domain
    // object classes.
    @NotNull
    @Override
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        final Set<Class<? extends IDomainObject>> fromEcEventReferredClasses = new HashSet<Class<? extends IDomainObject>>();
        return fromEcEventReferredClasses;
    }

    // Also empty on each call, since with no referenced classes there are no keys to resolve.
    @NotNull
    @Override
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();
        return resolverMap;
    }

    // Serializes an event into a new XpsObject: metadata from the event's own key fields, then the
    // 1.3 header, then every field in the fixed read order.
    @NotNull
    @Override
    public XpsObject asXpsObject(@NotNull final EcEvent inDomainObject) {
        // Refresh the entity name before it is read into the metadata below.
        Ecn4Util.setValue(inDomainObject, "_entityName", inDomainObject.computeEntityName());

        // tableId and objectVersion are narrowed with intValue() below, so either being null
        // throws NullPointerException.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The originator, source and owner values are fixed literals, except that the owner label
        // is "ECN4" followed by TransactionOwner.getOwner() at the moment of serialization.
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"),
                                                                          "ECN4",
                                                                          "ECN4" + TransactionOwner.getOwner(),
                                                                          gKey,
                                                                          tableId.intValue(),
                                                                          pKey,
                                                                          entityName,
                                                                          objectVersion.intValue());
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // Header first, major then minor: the two shorts that updateEcEvent and createValues read
        // and check before any field.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // All thirty fields are written unconditionally because the header always declares minor
        // 3; this order must stay identical to the reads in updateEcEvent and createValues.
        xpsObject.writeUTC(inDomainObject.getAllFields().getTimestamp());
        xpsObject.writeInt(inDomainObject.getAllFields().getType());
        xpsObject.writeInt(inDomainObject.getAllFields().getCheId());
        xpsObject.writeString(inDomainObject.getAllFields().getCheName());
        xpsObject.writeString(inDomainObject.getAllFields().getOperatorName());
        xpsObject.writeInt(inDomainObject.getAllFields().getSubType());
        xpsObject.writeString(inDomainObject.getAllFields().getTypeDescription());
        xpsObject.writeInt(inDomainObject.getAllFields().getFromCheIdName());
        xpsObject.writeInt(inDomainObject.getAllFields().getToCheIdName());
        xpsObject.writeString(inDomainObject.getAllFields().getUnitIdName());
        xpsObject.writeString(inDomainObject.getAllFields().getPowName());
        xpsObject.writeString(inDomainObject.getAllFields().getPoolName());
        xpsObject.writeString(inDomainObject.getAllFields().getWorkQueue());
        xpsObject.writeInt(inDomainObject.getAllFields().getTravelDistance());
        xpsObject.writeString(inDomainObject.getAllFields().getMoveKind());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsTwinMove());
        xpsObject.writeInt(inDomainObject.getAllFields().getStartDistance());
        xpsObject.writeInt(inDomainObject.getAllFields().getWorkAssignmentGkey());
        xpsObject.writeString(inDomainObject.getAllFields().getWorkAssignmentId());
        xpsObject.writeString(inDomainObject.getAllFields().getUnitReference());
        xpsObject.writeString(inDomainObject.getAllFields().getTransactionId());
        xpsObject.writeInt(inDomainObject.getAllFields().getXpsLocType());
        xpsObject.writeString(inDomainObject.getAllFields().getLocId());
        xpsObject.writeString(inDomainObject.getAllFields().getLocSlot());
        xpsObject.writeInt(inDomainObject.getAllFields().getXpsUnladenLocType());
        xpsObject.writeString(inDomainObject.getAllFields().getUnladenLocId());
        xpsObject.writeString(inDomainObject.getAllFields().getUnladenLocSlot());
        xpsObject.writeInt(inDomainObject.getAllFields().getXpsLadenLocType());
        xpsObject.writeString(inDomainObject.getAllFields().getLadenLocId());
        xpsObject.writeString(inDomainObject.getAllFields().getLadenLocSlot());

        return xpsObject;
    }

    // Builds the same record as asXpsObject from a metafield map instead of an event, so the two
    // must write identical headers and field order. Values are cast to their expected types, so an
    // entry of the wrong type throws ClassCastException, and a missing TABLE_ID or OBJECT_VERSION
    // throws NullPointerException at intValue().
    @NotNull
    @Override
    public XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
        // Metadata comes from the shared metafields in the map rather than from any event, so the
        // caller supplies keys and version.
        final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"),
                                                                          "ECN4",
                                                                          "ECN4" + TransactionOwner.getOwner(),
                                                                          gKey,
                                                                          tableId.intValue(),
                                                                          pKey,
                                                                          entityName,
                                                                          objectVersion.intValue());

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // Same 1.3 header as asXpsObject, so createValues and updateEcEvent read both writers'
        // records alike.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // Numeric fields are expected in the map as Long, the same type createValues stores when
        // it reads them back under the same ids.
        xpsObject.writeUTC((Date) inValues.get(EcEventBizMetafield.TIMESTAMP));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.TYPE));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.CHE_ID));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.CHE_NAME));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.OPERATOR_NAME));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.SUB_TYPE));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.TYPE_DESCRIPTION));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.FROM_CHE_ID_NAME));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.TO_CHE_ID_NAME));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.UNIT_ID_NAME));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.POW_NAME));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.POOL_NAME));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.WORK_QUEUE));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.TRAVEL_DISTANCE));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.MOVE_KIND));
        xpsObject.writeBoolean((Boolean) inValues.get(EcEventBizMetafield.IS_TWIN_MOVE));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.START_DISTANCE));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.WORK_ASSIGNMENT_GKEY));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.WORK_ASSIGNMENT_ID));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.UNIT_REFERENCE));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.TRANSACTION_ID));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.XPS_LOC_TYPE));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.LOC_ID));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.LOC_SLOT));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.XPS_UNLADEN_LOC_TYPE));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.UNLADEN_LOC_ID));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.UNLADEN_LOC_SLOT));
        xpsObject.writeInt((Long) inValues.get(EcEventBizMetafield.XPS_LADEN_LOC_TYPE));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.LADEN_LOC_ID));
        xpsObject.writeString((String) inValues.get(EcEventBizMetafield.LADEN_LOC_SLOT));

        return xpsObject;
    }

    // Reads a record into a fresh map keyed by metafield id, the inverse of createXpsObject;
    // unlike updateEcEvent there is no event and no key comparison. Metadata ints are widened to
    // long, so table id 17 becomes 17L, matching the Long casts in createXpsObject.
    @NotNull
    @Override
    public Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
        final Map<MetafieldId, Object> values;
        values = new HashMap<MetafieldId, Object>();

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();
        // Same header check as updateEcEvent: the major must be 1 and any minor is accepted.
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

        // Note that this order must match the write order in asXpsObject() and createXpsObject()
        values.put(EcEventBizMetafield.TIMESTAMP, reader.readUTC());
        values.put(EcEventBizMetafield.TYPE, reader.readIntObject());
        values.put(EcEventBizMetafield.CHE_ID, reader.readIntObject());
        values.put(EcEventBizMetafield.CHE_NAME, reader.readString());
        values.put(EcEventBizMetafield.OPERATOR_NAME, reader.readString());
        values.put(EcEventBizMetafield.SUB_TYPE, reader.readIntObject());
        values.put(EcEventBizMetafield.TYPE_DESCRIPTION, reader.readString());
        values.put(EcEventBizMetafield.FROM_CHE_ID_NAME, reader.readIntObject());
        values.put(EcEventBizMetafield.TO_CHE_ID_NAME, reader.readIntObject());
        values.put(EcEventBizMetafield.UNIT_ID_NAME, reader.readString());
        values.put(EcEventBizMetafield.POW_NAME, reader.readString());
        values.put(EcEventBizMetafield.POOL_NAME, reader.readString());
        values.put(EcEventBizMetafield.WORK_QUEUE, reader.readString());
        values.put(EcEventBizMetafield.TRAVEL_DISTANCE, reader.readIntObject());
        values.put(EcEventBizMetafield.MOVE_KIND, reader.readString());
        values.put(EcEventBizMetafield.IS_TWIN_MOVE, reader.readBooleanObject());
        // Defaults mirror updateEcEvent: a 1.1 record gets START_DISTANCE 0L without reading,
        // while 1.2 and later read it.
        if (entitySchemaMinorVersion < 2) {
            values.put(EcEventBizMetafield.START_DISTANCE, 0L);
        }  else {
            values.put(EcEventBizMetafield.START_DISTANCE, reader.readIntObject());
        }
        // For minor below 3 the thirteen newer ids are still put, as 0L or "", without consuming
        // anything from the reader.
        if (entitySchemaMinorVersion < 3) {
            values.put(EcEventBizMetafield.WORK_ASSIGNMENT_GKEY, 0L);
            values.put(EcEventBizMetafield.WORK_ASSIGNMENT_ID, "");
            values.put(EcEventBizMetafield.UNIT_REFERENCE, "");
            values.put(EcEventBizMetafield.TRANSACTION_ID, "");
            values.put(EcEventBizMetafield.XPS_LOC_TYPE, 0L);
            values.put(EcEventBizMetafield.LOC_ID, "");
            values.put(EcEventBizMetafield.LOC_SLOT, "");
            values.put(EcEventBizMetafield.XPS_UNLADEN_LOC_TYPE, 0L);
            values.put(EcEventBizMetafield.UNLADEN_LOC_ID, "");
            values.put(EcEventBizMetafield.UNLADEN_LOC_SLOT, "");
            values.put(EcEventBizMetafield.XPS_LADEN_LOC_TYPE, 0L);
            values.put(EcEventBizMetafield.LADEN_LOC_ID, "");
            values.put(EcEventBizMetafield.LADEN_LOC_SLOT, "");
        } else {
            values.put(EcEventBizMetafield.WORK_ASSIGNMENT_GKEY, reader.readIntObject());
            values.put(EcEventBizMetafield.WORK_ASSIGNMENT_ID, reader.readString());
            values.put(EcEventBizMetafield.UNIT_REFERENCE, reader.readString());
            values.put(EcEventBizMetafield.TRANSACTION_ID, reader.readString());
            values.put(EcEventBizMetafield.XPS_LOC_TYPE, reader.readIntObject());
            values.put(EcEventBizMetafield.LOC_ID, reader.readString());
            values.put(EcEventBizMetafield.LOC_SLOT, reader.readString());
            values.put(EcEventBizMetafield.XPS_UNLADEN_LOC_TYPE, reader.readIntObject());
            values.put(EcEventBizMetafield.UNLADEN_LOC_ID, reader.readString());
            values.put(EcEventBizMetafield.UNLADEN_LOC_SLOT, reader.readString());
            values.put(EcEventBizMetafield.XPS_LADEN_LOC_TYPE, reader.readIntObject());
            values.put(EcEventBizMetafield.LADEN_LOC_ID, reader.readString());
            values.put(EcEventBizMetafield.LADEN_LOC_SLOT, reader.readString());
        }

        // Each branch above puts every id once, so any accepted record yields the same 35 entries:
        // five metadata, sixteen base fields, start distance and thirteen newer fields.
        return values;
    }

    // Parses a text value for a named field into the type the other methods use: Date for
    // _timestamp, Long for integer fields, Boolean for _isTwinMove, and the string itself for text
    // fields. A null value gives null for any known field, and an unknown name throws
    // IllegalArgumentException.
    @Nullable
    @Override
    public Object convert(@NotNull final String inFieldName, @Nullable final String inValue)
        throws IllegalArgumentException {
        if ("_timestamp".equals(inFieldName)) {
            // Date parsing is left entirely to BentoInstant.parseStringToDate.
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        } else if ("_type".equals(inFieldName)) {
            // Integer fields parse as int and widen to long, so "42" gives 42L; non-digits or text
            // outside int range such as "3000000000" throw NumberFormatException, itself an
            // IllegalArgumentException, even though the result is a long.
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_cheId".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_cheName".equals(inFieldName)) {
            // Text fields pass through unchanged; the null test only restates the null case.
            return inValue == null ? null : inValue;
        } else if ("_operatorName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_subType".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_typeDescription".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_fromCheIdName".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_toCheIdName".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_unitIdName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_powName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_poolName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_workQueue".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_travelDistance".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_moveKind".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_isTwinMove".equals(inFieldName)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // such as "yes" or "1", gives false rather than an error.
            return inValue == null ? null : Boolean.parseBoolean(inValue);
        } else if ("_startDistance".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_workAssignmentGkey".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_workAssignmentId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_unitReference".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_transactionId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_xpsLocType".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_locId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_locSlot".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_xpsUnladenLocType".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_unladenLocId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_unladenLocSlot".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_xpsLadenLocType".equals(inFieldName)) {
            return inValue == null ? null : (long) Integer.parseInt(inValue);
        } else if ("_ladenLocId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_ladenLocSlot".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else {
            // Names match the underscore field names used with setValue; any other name, including
            // one without the leading underscore such as "type", ends here.
            throw new IllegalArgumentException("Field " + inFieldName + " does not exist in EcEvent");
        }
    }

    // Shared by all instances; used to log each failure just before the matching exception is
    // thrown.
    private static final Logger LOGGER = Logger.getLogger(EcEventFactory.class);
}
