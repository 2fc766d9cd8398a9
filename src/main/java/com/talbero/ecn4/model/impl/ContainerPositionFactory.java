/*
 * Converts between the cached binary `XpsObject` form and `ContainerPosition`, and between
 * `XpsObject` and a map of metafield values. Every payload starts with two shorts, the schema
 * major and minor versions. These are followed by loc type, id, slot, orientation, PDS coordinates
 * and slot on carriage, in that fixed order. The two decoders and the two encoders must keep this
 * order in step. Decoding rejects a different major version but accepts any minor version. Keys
 * come from N4, so the key-generator methods throw, and no other domain classes are referenced, so
 * the reference set and resolver map are empty.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoPoint3D;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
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

public class ContainerPositionFactory
    extends AbstractDomainObjectFactory<ContainerPosition> {

    @Override
    @NotNull
    public ContainerPosition createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createContainerPosition(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull ContainerPosition inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateContainerPosition(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull ContainerPosition inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshContainerPositionReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<ContainerPosition> getDomainObjectClass() {
        return ContainerPosition.class;
    }

    @Nullable
    @Override
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since ContainerPositions are created by N4");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since ContainerPositions are created by N4");
    }

    @NotNull
    public ContainerPosition createContainerPosition(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // The key is set reflectively before the update, because `updateContainerPosition`
        // requires the object's key to equal the cache key. The unique key is prefixed with the
        // type name, so cache key 17 gives "ContainerPosition:17".
        ContainerPosition containerPosition = new ContainerPosition();

        Ecn4Util.setValue(containerPosition, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(containerPosition, "_uKey", "ContainerPosition:" + inXpsObject.getCacheKey());

        updateContainerPosition(containerPosition, inXpsObject, inTaskQueue);
        return containerPosition;
    }

    public void updateContainerPosition(@NotNull ContainerPosition inContainerPosition, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        long domainObjectKey = inContainerPosition.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // Refuses to overwrite a position with the data of a different cached object and throws
        // `IllegalArgumentException` instead.
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        XpsObjectMetadata xpsObjectMetadata; 

        xpsObjectMetadata = inXpsObject.meta();
        // The metadata is copied into fields by name through reflection. The table id and object
        // version are widened from int to long to fit the entity's fields.
        Ecn4Util.setValue(inContainerPosition, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inContainerPosition, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inContainerPosition, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inContainerPosition, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inContainerPosition, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());
        IXpsObjectReader reader = inXpsObject.getReader();
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Only the major version must match: a 1.3 payload is accepted and a 2.0 payload throws.
        // The minor version is read only to advance the reader and to appear in the message.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion,
                entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION,
                ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // These calls go through the `ContainerPosition` overrides, so every update moves each old
        // location value into its previous field for `isContainerMoved`. Slot on carriage has no
        // previous value.
        inContainerPosition.setLocType(reader.readCharObject());
        inContainerPosition.setLocId(reader.readString());
        inContainerPosition.setLocSlot(reader.readString());
        inContainerPosition.setLocOrientation(reader.readByteObject());
        inContainerPosition.setLocPdsCoordinates(reader.readPoint3D());
        inContainerPosition.setLocSlotOnCarriage(reader.readIntObject());
        refreshContainerPositionReferences(inContainerPosition, inTaskQueue);
    }

    private void refreshContainerPositionReferences(@NotNull ContainerPosition inContainerPosition, @NotNull ITaskQueue inTaskQueue) {
        // The only check is that the key is non-null, since this entity has no references to
        // resolve.
        if (inContainerPosition.getKey() == null) {
            throw new IllegalStateException("inContainerPosition key must not be null: " + inContainerPosition);
        }
    }

    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        Set<Class<? extends IDomainObject>> fromContainerPositionReferredClasses = new HashSet<>();
        return fromContainerPositionReferredClasses;
    }

    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<>();
        return resolverMap;
    }

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull ContainerPosition inDomainObject) {
        // The entity name is recomputed from the natural key before the fields are read, so the
        // written metadata carries the key string rather than the name decoded earlier.
        Ecn4Util.setValue(inDomainObject, "_entityName", inDomainObject.computeEntityName());
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        // The originator is fixed to "N4" and the source to "ECN4" plus the current transaction
        // owner. The table id and object version are narrowed to int, so a null value for either
        // throws `NullPointerException` at `intValue()`.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
            Originator.valueOf("N4"),
                "ECN4",
                "ECN4" + TransactionOwner.getOwner(),
                gKey,
                tableId.intValue(),
                pKey,
                entityName,
                objectVersion.intValue());
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // The write order must match what `updateContainerPosition` and `createValues` read back.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeChar(inDomainObject.getAllFields().getLocType());
        xpsObject.writeString(inDomainObject.getAllFields().getLocId());
        xpsObject.writeString(inDomainObject.getAllFields().getLocSlot());
        xpsObject.writeByte(inDomainObject.getAllFields().getLocOrientation());
        xpsObject.writePoint3D(inDomainObject.getAllFields().getLocPdsCoordinates());
        xpsObject.writeInt(inDomainObject.getAllFields().getLocSlotOnCarriage());
        return xpsObject;
    }

    @Override
    @NotNull
    /**
     * Creates a newly constructed XpsObject given the parameter values
     */
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        // Map values are cast directly, so a value of the wrong type throws `ClassCastException`.
        // A missing table id or object version throws `NullPointerException` at `intValue()`.
        Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long)inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
            Originator.valueOf("N4"),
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
        xpsObject.writeChar((Character)inValues.get(ContainerPositionBizMetafield.LOC_TYPE));
        xpsObject.writeString((String)inValues.get(ContainerPositionBizMetafield.LOC_ID));
        xpsObject.writeString((String)inValues.get(ContainerPositionBizMetafield.LOC_SLOT));
        // Orientation and slot on carriage are expected as `Long`, which is the type that
        // `convert` returns for both.
        xpsObject.writeByte((Long)inValues.get(ContainerPositionBizMetafield.LOC_ORIENTATION));
        xpsObject.writePoint3D((Point3D)inValues.get(ContainerPositionBizMetafield.LOC_PDS_COORDINATES));
        xpsObject.writeInt((Long)inValues.get(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE));
    	return xpsObject;
    }
 
    @Override
    @NotNull
    /**
     * For an existing XpsObject, returns a Map containing the field values
     */
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
    	// This is the inverse of `createXpsObject`, using the same metafield ids. It reads the
    	// payload in the same order and applies the same major-version check.
    	Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    	
        XpsObjectMetadata xpsObjectMetadata; 
        xpsObjectMetadata = inXpsObject.meta();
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
                entitySchemaMajorVersion,
                entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION,
                ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        values.put(ContainerPositionBizMetafield.LOC_TYPE, reader.readCharObject());
        values.put(ContainerPositionBizMetafield.LOC_ID, reader.readString());
        values.put(ContainerPositionBizMetafield.LOC_SLOT, reader.readString());
        values.put(ContainerPositionBizMetafield.LOC_ORIENTATION, reader.readByteObject());
        values.put(ContainerPositionBizMetafield.LOC_PDS_COORDINATES, reader.readPoint3D());
        values.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, reader.readIntObject());
    	return values;
    }

    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue)
            throws IllegalArgumentException {

        if ("_locType".equals(inFieldName)) {
            // A null value gives null for every known field. Loc type keeps only the first
            // character, so "YX" gives 'Y', and an empty string throws
            // `StringIndexOutOfBoundsException`.
            return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        } else if ("_locId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_locSlot".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_locOrientation".equals(inFieldName)) {
            // Orientation is parsed within byte range and then widened, so "3" gives 3L and "200"
            // throws `NumberFormatException`. Slot on carriage is likewise limited to int range.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_locPdsCoordinates".equals(inFieldName)) {
            return inValue == null ? null : BentoPoint3D.parseStringToPoint3D(inValue);
        } else if ("_locSlotOnCarriage".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        // Any field name not matched above is rejected.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in ContainerPosition");
    }

    /**
     * The decoders require this major version, and both encoders write these two values as the
     * payload header.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    private static final Logger LOGGER = Logger.getLogger(ContainerPositionFactory.class);
}
