/*
 * Converts between EcUser domain objects, serialized XpsObject records and maps of metafield
 * values, in both directions. createEcUser sets the key fields and then hands off to updateEcUser,
 * which checks that the keys match, copies the record metadata, checks the schema version and then
 * reads name, user id, password and program names in a fixed sequence. asXpsObject and
 * createXpsObject write two version shorts and the same four fields in that same sequence, and
 * createValues reads them back into a map, so every reader and writer must keep one field order.
 * EcUser holds no references to other domain objects, so the reference and resolver collections
 * are empty and the reference refresh only checks the key.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.EcUserBizMetafield;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EcUserFactory.
 */
public class EcUserFactory extends AbstractDomainObjectFactory<EcUser> {

    @Override
    @NotNull
    public EcUser createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createEcUser(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull EcUser inDomainObject,
                                   @NotNull XpsObject inXpsObject,
                                   @NotNull ITaskQueue inTaskQueue) {
        updateEcUser(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull EcUser inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshEcUserReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<EcUser> getDomainObjectClass() {
        return EcUser.class;
    }

    /**
     * Always throws, so callers of this factory must not expect key generation; EcUser keys come
     * from the cache key of the incoming record instead.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since EcUsers are created by XPS");
    }

    /**
     * Always throws, mirroring getKeyGenerator, so no generator can ever be installed here.
     */
    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since EcUsers are created by XPS");
    }

    /**
     * Sets _key and _uKey before calling updateEcUser, because updateEcUser compares the domain
     * key with the record's cache key; for cache key 42 the unique key becomes "EcUser:42".
     */
    @NotNull
    public EcUser createEcUser(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        final EcUser ecUser = new EcUser();
        Ecn4Util.setValue(ecUser, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(ecUser, "_uKey", "EcUser:" + inXpsObject.getCacheKey());
        updateEcUser(ecUser, inXpsObject, inTaskQueue);

        return ecUser;
    }

    /**
     * Rejects a record whose cache key differs from the object's key, so one EcUser cannot be
     * overwritten with another user's data.
     */
    public void updateEcUser(@NotNull EcUser inEcUser, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        final long domainObjectKey = inEcUser.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();
        if ( domainObjectKey != xpsObjectKey ) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // tableId and objectVersion are ints in the metadata but are widened to long to fit the
        // domain fields; asXpsObject narrows them back with intValue.
        Ecn4Util.setValue(inEcUser, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inEcUser, "_tableId", (long)xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inEcUser, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inEcUser, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inEcUser, "_objectVersion", (long)xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();
        // The reader is sequential, so the two version shorts must be consumed before any field is
        // read.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        // Only the major version is checked: with major version 1 expected, a record marked 1.5 is
        // accepted and one marked 2.1 is rejected.
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION ) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // These four reads must stay in the same order as the writes in asXpsObject and
        // createXpsObject, or each value lands in the wrong field.
        Ecn4Util.setValue(inEcUser, "_name", reader.readString());
        Ecn4Util.setValue(inEcUser, "_userId", reader.readString());
        Ecn4Util.setValue(inEcUser, "_password", reader.readString());
        Ecn4Util.setValue(inEcUser, "_programNames", reader.readStringArrayList());
        // Runs last, once every field has been set from the record.
        refreshEcUserReferences(inEcUser, inTaskQueue);
    }

    /**
     * EcUser has no outgoing references to resolve, so the only work is requiring a non-null key.
     */
    private void refreshEcUserReferences(@NotNull EcUser inEcUser, @NotNull ITaskQueue inTaskQueue) {
        if (inEcUser.getKey() == null) {
            throw new IllegalStateException("inEcUser key must not be null: " + inEcUser);
        }
    }

    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        // Empty because EcUser refers to no other domain object classes.
        Set<Class<? extends IDomainObject>> fromEcUserReferredClasses = new HashSet<Class<? extends IDomainObject>>();
        return fromEcUserReferredClasses;
    }

    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // Empty for the same reason: there are no referenced classes needing key resolvers.
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        return resolverMap;
    }

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull EcUser inDomainObject) {
        // tableId and objectVersion must be non-null here, since intValue is called on them when
        // the metadata is built below.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The transaction owner is read on every call, so the third identifier reflects whichever
        // owner is current when serialization happens.
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"), "ECN4", "ECN4"+TransactionOwner.getOwner(), gKey,
                tableId.intValue(), pKey, entityName, objectVersion.intValue());

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // write the version (2 shorts)
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // Same field order as the reads in updateEcUser and createValues.
        xpsObject.writeString(inDomainObject.getAllFields().getName()); // _name
        xpsObject.writeString(inDomainObject.getAllFields().getUserId()); // _userId
        xpsObject.writeString(inDomainObject.getAllFields().getPassword()); // _password
        xpsObject.writeStringArray(inDomainObject.getAllFields().getProgramNames()); // _programNames

        return xpsObject;
    }

    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        // Each value is cast from the map; a missing TABLE_ID or OBJECT_VERSION causes a failure
        // on intValue, and a value of the wrong type raises ClassCastException.
        final Long gKey = (Long)inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long)inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long)inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String)inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long)inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"), "ECN4", "ECN4"+TransactionOwner.getOwner(), gKey,
                tableId.intValue(), pKey, entityName, objectVersion.intValue());

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // write the version (2 shorts)
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        xpsObject.writeString((String)inValues.get(EcUserBizMetafield.NAME)); // _name
        xpsObject.writeString((String)inValues.get(EcUserBizMetafield.USER_ID)); // _userId
        xpsObject.writeString((String)inValues.get(EcUserBizMetafield.PASSWORD)); // _password
        // PROGRAM_NAMES is expected to hold a Collection of Strings, which is the kind of list
        // that createValues stores under that key.
        xpsObject.writeStringArray((Collection<String>)inValues.get(EcUserBizMetafield.PROGRAM_NAMES)); // _programNames

        return xpsObject;
    }

    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        // Mirrors updateEcUser but fills a map instead of a domain object; storing tableId and
        // objectVersion as long lets createXpsObject cast them back to Long.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long)xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long)xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        // Applies the same major-only version check as updateEcUser, so both readers accept and
        // reject the same records.
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION ) {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Read order must match the writer order, as in updateEcUser.
        values.put(EcUserBizMetafield.NAME, reader.readString());
        values.put(EcUserBizMetafield.USER_ID, reader.readString());
        values.put(EcUserBizMetafield.PASSWORD, reader.readString());
        values.put(EcUserBizMetafield.PROGRAM_NAMES, reader.readStringArrayList());

        return values;
    }

    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        // The three string fields pass through unchanged, null included; for example ("_userId",
        // "abc") returns "abc".
        if ("_name".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        }

        if ("_userId".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        }

        if ("_password".equals(inFieldName)) {
            return (inValue == null) ? null : inValue;
        }

        // Program names cannot be parsed from a single string, so only a null value is accepted
        // for this field.
        if ("_programNames".equals(inFieldName)) {
            if (inValue != null) {
                throw new UnsupportedOperationException("array not supported");
            }
            return null;
        }

        // Any other name, such as "_key", is rejected because only the four serialized fields can
        // be converted.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in EcUser");
    }


    /**
     * The first short is the MajorVersion, the second is the minorVersion.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    /**
     * Both values are written by the serializers, but only the major value is compared when a
     * record is read.
     */
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    /**
     * Used to log each key or version mismatch before the matching exception is thrown.
     */
    private static final Logger LOGGER = Logger.getLogger(EcUserFactory.class);

}
