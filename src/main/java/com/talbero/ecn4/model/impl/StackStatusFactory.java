/*
 * Translates stack status records between three forms: the XpsObject cache record (metadata plus a
 * binary payload), the StackStatus domain object, and a map of metafield values. The payload is
 * laid out as major version short, minor version short, bin name string, grid lane int and status
 * characters string. asXpsObject and createXpsObject write it in that order, and updateStackStatus
 * and createValues read it back in the same order, rejecting any payload whose major version is
 * not 1. createStackStatus sets the keys and then delegates to updateStackStatus, which ends with
 * the reference check. The factory declares no referenced classes or key resolvers and cannot
 * supply a key generator.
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
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.StackStatusBizMetafield;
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

public class StackStatusFactory extends AbstractDomainObjectFactory<StackStatus> {

    /**
     * Written at the head of every payload; readers reject any record whose major version differs,
     * while the minor version is written but only read past.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    @NotNull
    @Override
    public StackStatus createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createStackStatus(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull StackStatus inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateStackStatus(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull StackStatus inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshStackStatusReferences(inDomainObject, inTaskQueue);
    }

    @NotNull
    @Override
    public Class<StackStatus> getDomainObjectClass() {
        return StackStatus.class;
    }

    @Nullable
    @Override
    public IKeyGenerator getKeyGenerator() {
        // Keys here come from the XpsObject cache key in createStackStatus, so both key generator
        // accessors throw rather than returning or storing one.
        throw new UnsupportedOperationException("key generator not supported by this factory since StackStatuss are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since StackStatuss are created by XPS");
    }

    @NotNull
    public StackStatus createStackStatus(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // instantiate the new StackStatus with no fields set
        StackStatus stackStatus = new StackStatus();

        // set the key fields
        Ecn4Util.setValue(stackStatus, "_key", inXpsObject.getCacheKey());
        // The unique key prefixes the cache key with the type name, e.g. cache key 42 gives
        // "StackStatus:42"; _key must be set before updateStackStatus runs, because its key check
        // would otherwise fail.
        Ecn4Util.setValue(stackStatus, "_uKey", "StackStatus:" + inXpsObject.getCacheKey());

        // this call will populate the values coming from the XpsObject
        updateStackStatus(stackStatus, inXpsObject, inTaskQueue);

        return stackStatus;
    }

    public void updateStackStatus(@NotNull StackStatus inStackStatus, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {

        // Guards against applying one record's data to another object; on a mismatch nothing is
        // changed, and the error is both logged and thrown.
        long domainObjectKey = inStackStatus.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                    domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inStackStatus, "_gKey", xpsObjectMetadata.getGkey());
        // Table id and object version arrive as ints and are widened to long here; asXpsObject
        // narrows them back with intValue.
        Ecn4Util.setValue(inStackStatus, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inStackStatus, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inStackStatus, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inStackStatus, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();
        // Both shorts must be consumed even though only the major is checked, so that the reader
        // ends up at the bin name. If the check fails, the metadata fields above have already been
        // written to the object, but the payload fields keep their previous values.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort(); // TODO validate minor version
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        // These three reads must match the write order in asXpsObject and createXpsObject;
        // reordering either side would shift every field.
        Ecn4Util.setValue(inStackStatus, "_binName", reader.readString());
        Ecn4Util.setValue(inStackStatus, "_gridLane", reader.readIntObject());
        Ecn4Util.setValue(inStackStatus, "_statusChars", reader.readString());

        refreshStackStatusReferences(inStackStatus, inTaskQueue);
    }

    /**
     * Stack statuses declare no referenced domain object classes, so refreshing only checks that
     * the key is present, throwing IllegalStateException otherwise.
     */
    private void refreshStackStatusReferences(@NotNull StackStatus inStackStatus, @NotNull ITaskQueue inTaskQueue) {
        // verify that required members are non-null
        if (inStackStatus.getKey() == null) {
            throw new IllegalStateException("inStackStatus key must not be null: " + inStackStatus);
        }
    }

    @NotNull
    @Override
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        // Returns a new empty set on each call, since stack statuses name no other domain object
        // classes.
        Set<Class<? extends IDomainObject>> fromStackStatusReferredClasses = new HashSet<Class<? extends IDomainObject>>();

        return fromStackStatusReferredClasses;
    }

    @NotNull
    @Override
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // Likewise a new empty map, as there are no references whose keys would need resolving.
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        return resolverMap;
    }

    @NotNull
    @Override
    public XpsObject asXpsObject(@NotNull StackStatus inDomainObject) {
        // Rebuilds the cache record from the domain object's stored metadata; a null table id or
        // object version throws NullPointerException at intValue.
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        // The originator and owner are filled in the same way as in createXpsObject, with the
        // owner string being "ECN4" followed by the current TransactionOwner.getOwner() value.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4",
                "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey,
                entityName, objectVersion.intValue());
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The payload order here is the contract that the readers in updateStackStatus and
        // createValues depend on.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeString(inDomainObject.getAllFields().getBinName());
        xpsObject.writeInt(inDomainObject.getAllFields().getGridLane());
        xpsObject.writeString(inDomainObject.getAllFields().getStatusChars());
        return xpsObject;
    }

    @NotNull
    @Override
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        // Builds the same record layout as asXpsObject, but from a metafield map; each value is
        // cast to the type the record expects, so a missing table id or object version, or a value
        // of another type, raises an exception.
        Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4",
                "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey,
                entityName, objectVersion.intValue());
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        xpsObject.writeString((String) inValues.get(StackStatusBizMetafield.BIN_NAME));
        xpsObject.writeInt((Long) inValues.get(StackStatusBizMetafield.GRID_LANE));
        xpsObject.writeString((String) inValues.get(StackStatusBizMetafield.STATUS_CHARS));
        return xpsObject;
    }

    @NotNull
    @Override
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        // Produces the map form that createXpsObject accepts, with table id and object version
        // widened to Long so the casts there succeed.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();
        // Same version gate as updateStackStatus: both shorts are read to reach the bin name, and
        // a wrong major version throws before any payload value is put in the map.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort(); // TODO validate minor version
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        values.put(StackStatusBizMetafield.BIN_NAME, reader.readString());
        values.put(StackStatusBizMetafield.GRID_LANE, reader.readIntObject());
        values.put(StackStatusBizMetafield.STATUS_CHARS, reader.readString());
        return values;
    }

    @Nullable
    @Override
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) 
       throws IllegalArgumentException {
        // A null value yields null for any known field, but an unknown field name throws even when
        // the value is null.
        if ("_binName".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else if ("_gridLane".equals(inFieldName)) {
            // Grid lane text is parsed as an int and widened to Long, e.g. "12" gives 12L; text
            // that is not an int, including values beyond int range, throws NumberFormatException.
            return (inValue == null) ? null : (Long) ((long) Integer.parseInt(inValue));
        } else if ("_statusChars".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        } else {
            throw new IllegalArgumentException("Field " + inFieldName + " does not exist in StackStatus");
        }
    }

    private static final Logger LOGGER = Logger.getLogger(StackStatusFactory.class);
}
