/*
 * Maps between the cache's serialized XpsObject records and MoveKindAllowed domain objects, which
 * carry a bin name and a move-kinds string. createDomainObject and updateDomainObject both end in
 * updateMoveKindAllowed. That method checks the key, copies the metadata, checks the schema major
 * version and reads the two strings, then runs the reference check. asXpsObject and
 * createXpsObject write the same payload layout that updateMoveKindAllowed and createValues read:
 * a major version short, a minor version short, the bin name, then the move kinds. Any change to
 * that order must be made in all four methods together.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.MoveKindAllowedBizMetafield;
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

public class MoveKindAllowedFactory extends AbstractDomainObjectFactory<MoveKindAllowed> {

    /**
     * Only the major version is compared on read. A payload with the same major but a different
     * minor version, e.g. 1.3, is accepted, while 2.0 is rejected with an
     * IllegalArgumentException.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    // ------------------------------------------ AbstractDomainObjectFactory

    @Override
    @NotNull
    public MoveKindAllowed createDomainObject(@NotNull final XpsObject inXpsObject,
                                         @NotNull final ITaskQueue inTaskQueue) {

        return createMoveKindAllowed(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull final MoveKindAllowed inDomainObject, @NotNull final XpsObject inXpsObject,
                                   @NotNull final ITaskQueue inTaskQueue) {

        updateMoveKindAllowed(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull final MoveKindAllowed inDomainObject,
                                              @NotNull final ITaskQueue inTaskQueue) {

        refreshMoveKindAllowedReferences(inDomainObject, inTaskQueue);
    }

    @NotNull
    @Override
    public Class<MoveKindAllowed> getDomainObjectClass() {
        return MoveKindAllowed.class;
    }

    @Nullable
    @Override
    public IKeyGenerator getKeyGenerator() {
        // Always throws: MoveKindAllowed keys are never generated here but are taken from the
        // XpsObject's cache key in createMoveKindAllowed.
        throw new UnsupportedOperationException(
                "key generator not supported by this factory since MoveKindAlloweds are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable final IKeyGenerator inKeyGenerator) {
        // Throws for any argument, including null, so no generator can be installed on this
        // factory.
        throw new UnsupportedOperationException(
                "key generator not supported by this factory since MoveKindAlloweds are created by XPS");
    }

    // ***** MoveKindAllowed-specific Behavior *****

    /**
     * Creates an MoveKindAllowed object from the specified inXpsObject.
     *
     * @param inXpsObject the MoveKindAllowed xps object
     * @param inTaskQueue the task queue in which all IO operations should be queued
     * @return the MoveKindAllowed object
     */
    @NotNull
    public MoveKindAllowed createMoveKindAllowed(@NotNull final XpsObject inXpsObject,
                                         @NotNull final ITaskQueue inTaskQueue) {

        final MoveKindAllowed moveKindAllowed = new MoveKindAllowed();
        // The key must be set before updateMoveKindAllowed runs, because that method rejects a
        // domain object whose key differs from the cache key. For cache key 42 this gives _key 42
        // and _uKey "MoveKindAllowed:42".
        Ecn4Util.setValue(moveKindAllowed, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(moveKindAllowed, "_uKey", "MoveKindAllowed:" + inXpsObject.getCacheKey());
        updateMoveKindAllowed(moveKindAllowed, inXpsObject, inTaskQueue);
        return moveKindAllowed;
    }

    /**
     * Updates an MoveKindAllowed object from the specified inXpsObject.
     * This method is used both on creation and on update of objects.
     *
     * @param inMoveKindAllowed      the MoveKindAllowed to be updated
     * @param inXpsObject the MoveKindAllowed xps object
     * @param inTaskQueue the task queue in which all IO operations should be queued
     */
    public void updateMoveKindAllowed(@NotNull final MoveKindAllowed inMoveKindAllowed,
                                 @NotNull final XpsObject inXpsObject,
                                 @NotNull final ITaskQueue inTaskQueue) {

        // Guards against loading one record's data into a different object; on mismatch the error
        // is logged and an IllegalArgumentException is thrown before any field is changed.
        final long domainObjectKey = inMoveKindAllowed.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();

        if (domainObjectKey != xpsObjectKey) {
            final String message = String.format(
                    "Key mismatch between DomainObject and XpsObject: %s vs. %s",
                    domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inMoveKindAllowed, "_gKey", xpsObjectMetadata.getGkey());
        // tableId and objectVersion are int in the metadata but are stored widened to long;
        // asXpsObject narrows them back with intValue().
        Ecn4Util.setValue(inMoveKindAllowed, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inMoveKindAllowed, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inMoveKindAllowed, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inMoveKindAllowed, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();
        // The two shorts are read first because the reader consumes the payload in the order
        // asXpsObject wrote it; the strings are read only after the version check passes.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();

        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // If the major version check failed, the metadata fields set above have already been
        // changed on the object, while the two strings keep their old values.
        Ecn4Util.setValue(inMoveKindAllowed, "_binName", reader.readString());
        Ecn4Util.setValue(inMoveKindAllowed, "_moveKinds", reader.readString());
        // Shared by creation and update, so every loaded object passes through the key check.
        refreshMoveKindAllowedReferences(inMoveKindAllowed, inTaskQueue);
    }

    private void refreshMoveKindAllowedReferences(@NotNull final MoveKindAllowed inMoveKindAllowed,
                                           @NotNull final ITaskQueue inTaskQueue) {

        // There are no references to other domain objects to resolve, so refreshing only requires
        // that a key be present; a null key raises IllegalStateException.
        if (inMoveKindAllowed.getKey() == null) {
            throw new IllegalStateException("inMoveKindAllowed key must not be null: " + inMoveKindAllowed);
        }
    }

    @NotNull
    @Override
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        // A new empty set on each call, matching the absence of references in
        // refreshMoveKindAllowedReferences.
        final Set<Class<? extends IDomainObject>> fromMoveKindAllowedReferredClasses = new HashSet<>();
        return fromMoveKindAllowedReferredClasses;
    }

    @NotNull
    @Override
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // Empty for the same reason: no referenced class needs a key resolver.
        final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<>();
        return resolverMap;
    }

    @NotNull
    @Override
    public XpsObject asXpsObject(@NotNull final MoveKindAllowed inDomainObject) {
        // Reads the same five metadata values that updateMoveKindAllowed stored, so an object
        // loaded from an XpsObject is written back with its original gkey, pkey, table id, entity
        // name and version. tableId and objectVersion must not be null, since intValue() is called
        // on them.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4",
												"ECN4" + TransactionOwner.getOwner(),
												gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // The payload layout mirrors what updateMoveKindAllowed and createValues read; reordering
        // it here without the matching change there would make readers take the wrong fields.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeString(inDomainObject.getAllFields().getBinName());
        xpsObject.writeString(inDomainObject.getAllFields().getMoveKinds());

        return xpsObject;
    }

    @NotNull
    @Override
    public XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
        // Each entry is cast from the map as given. TABLE_ID and OBJECT_VERSION must be present as
        // Long values because intValue() is called on them, while a missing bin name or move kinds
        // reaches writeString as null.
        final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
		final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4",
												"ECN4" + TransactionOwner.getOwner(),
												gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeString((String) inValues.get(MoveKindAllowedBizMetafield.BIN_NAME));
        xpsObject.writeString((String) inValues.get(MoveKindAllowedBizMetafield.MOVE_KINDS));

        return xpsObject;
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
        // Inverse of createXpsObject: the metadata values go under the shared metafield ids.
        // tableId and objectVersion are widened to long so that createXpsObject's Long casts
        // succeed on this map.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();

        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();

        // Same major-only check as in updateMoveKindAllowed; no values are returned for an
        // incompatible payload.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format(
                                        "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                        entitySchemaMajorVersion, entitySchemaMinorVersion,
                                        ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }


        values.put(MoveKindAllowedBizMetafield.BIN_NAME, reader.readString());
        values.put(MoveKindAllowedBizMetafield.MOVE_KINDS, reader.readString());

        return values;
    }

    @Nullable
    @Override
    public Object convert(@NotNull final String inFieldName,
                          @Nullable final String inValue) throws IllegalArgumentException {
        // Both fields are plain strings, so the text value is returned unchanged and null stays
        // null; any other field name raises IllegalArgumentException.
        if ("_binName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_moveKinds".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }else {
            throw new IllegalArgumentException("Field " + inFieldName + " does not exist in MoveKindAllowed");
        }
    }

    private static final Logger LOGGER = Logger.getLogger(MoveKindAllowedFactory.class);
}
