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
import com.talbero.xpscache.PoolBizMetafield;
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

/**
 * Factory-class for handling the mapping between Pool domain object and corresponding Xps object.<p/>
 * Pool objects are created in XPS so this factory only offers "as-is"
 * conversions between Pool object and its corresponding Xps object stored in xps cache.
 */
public class PoolFactory extends AbstractDomainObjectFactory<Pool>
{

    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    /**
     * Creates a {@link Pool} domain object instance from the specified {@link XpsObject} instance originating from
     * incoming messages.
     *
     * @param inXpsObject the XpsObject to read the domain object field values from
     * @param inTaskQueue the task queue that represents the UoW which creates the domain object
     *
     * @return the created domain object
     */
    @Override
    @NotNull
    public Pool createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
    {
        return createPool(inXpsObject, inTaskQueue);
    }


    /**
     * Updates the specified {@link Pool} domain object
     * instance with field values from the specified {@link XpsObject} instance originating from
     * incoming messages.
     *
     * @param inDomainObject the domain object
     * @param inXpsObject    the XpsObject to read the domain object field values from
     * @param inTaskQueue    the task queue that represents the UoW which creates the domain object
     */
    @Override
    public void updateDomainObject(@NotNull Pool inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
    {
        updatePool(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * If the specified domain object has any properties that hold reference to other domain objects then these
     * references will have been set up by the factory from the property's natural key. If the referenced domain
     * objects may occur later in an inbound XML stream then the references will be marked "not yet found" (i.e. null)
     * and must be revisited after all field values have been set from XPS.
     * <p/>
     * This method updates any domain object references that has not been found before. It is safe to call this repeat
     * times.
     *
     * @param inDomainObject the domain object which field values have been updated with values from XPS
     * @param inTaskQueue the task queue that represents the UoW which refreshes the domain object
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull Pool inDomainObject, @NotNull ITaskQueue inTaskQueue)
    {
        refreshPoolReferences(inDomainObject, inTaskQueue);
    }

    /**
     * Returns the class of the {@link Pool} domain objects that this factory
     * handles.
     *
     * @return the class of the domain objects that this factory manages
     */
    @Override
    @NotNull
    public Class<Pool> getDomainObjectClass()
    {
        return Pool.class;
    }


    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator()
    {
        throw new UnsupportedOperationException("key generator not supported by this factory since Pools are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator)
    {
        throw new UnsupportedOperationException("key generator not supported by this factory since Pools are created by XPS");
    }

    // --------------------------------------------------------------------------
    /**
     * Shorthand for creation of {@link Pool} domain object instance updated
     * by the creator
     *
     * @param inXpsObject the XpsObject to read the domain object field values from
     * @param inTaskQueue the task queue that represents the UoW which creates the domain object
     * @return the created pool
     */
    @NotNull
    public Pool createPool(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
    {
        Pool pool = new Pool();

        // The key is set before updatePool runs because updatePool rejects a pool whose key
        // differs from the XpsObject's cache key.
        Ecn4Util.setValue(pool, "_key", inXpsObject.getCacheKey());
        // The unique key is the cache key prefixed with "Pool:", so a cache key of 42 gives
        // "Pool:42".
        Ecn4Util.setValue(pool, "_uKey", "Pool:" + inXpsObject.getCacheKey());

        updatePool(pool, inXpsObject, inTaskQueue);

        return pool;
    }

    /**
     * Update {@link Pool} domain object instance with updated fields
     *
     * @param inPool      the domain object
     * @param inXpsObject the XpsObject to read the domain object field values from
     * @param inTaskQueue the task queue that represents the UoW which creates the domain object
     */
    public void updatePool(@NotNull Pool inPool, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue)
    {
        // Verify our identity next
        long domainObjectKey = inPool.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();

        // An update may only copy fields from the XpsObject of the same cache entry; any other key
        // is logged and rejected with IllegalArgumentException before any field changes.
        if (domainObjectKey != xpsObjectKey)
        {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                           domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inPool, "_gKey", xpsObjectMetadata.getGkey());
        // The table id and object version are widened to long so they match the Long fields that
        // asObject and createXpsObject read back with intValue().
        Ecn4Util.setValue(inPool, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inPool, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inPool, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inPool, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();
        // The two schema shorts must be read first because the reader is sequential; every later
        // field read depends on this position.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Only the major version is checked, so a payload with a different minor version is still
        // read with the same field layout.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION)
        {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                           entitySchemaMajorVersion, entitySchemaMinorVersion,
                                           ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                                           inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // The read order owner, name, the four booleans, then dispatcher address must match the
        // write order in asXpsObject and createXpsObject exactly.
        Ecn4Util.setValue(inPool, "_owner", reader.readString());

        Ecn4Util.setValue(inPool, "_name", reader.readString());

        Ecn4Util.setValue(inPool, "_poolLocked", reader.readBooleanObject());

        Ecn4Util.setValue(inPool, "_dispatcherLocked", reader.readBooleanObject());

        Ecn4Util.setValue(inPool, "_ittPool", reader.readBooleanObject());

        Ecn4Util.setValue(inPool, "_primeRoutePool", reader.readBooleanObject());

        Ecn4Util.setValue(inPool, "_dispatcherAddress", reader.readIntObject());

        // This runs after all fields are set so the reference check sees the key written by
        // createPool.
        refreshPoolReferences(inPool, inTaskQueue);
    }

    /**
     * A method to refresh the Pool Domain Object's references to other domain objects.
     *
     * @param inPool       the domain object
     * @param inTaskQueue  the task queue that represents the UoW which refreshes the domain object
     */
    private void refreshPoolReferences(@NotNull Pool inPool, @NotNull ITaskQueue inTaskQueue)
    {
        // A pool without a key cannot be resolved by other objects, so this is treated as a broken
        // state rather than skipped.
        if (inPool.getKey() == null)
        {
            throw new IllegalStateException("inPool key must not be null: " + inPool);
        }
    }

    /**
     * Returns the set of domain object classes that the Pool
     * domain object has reference to. The real domain object instances pointed to are not guarantied to exist.
     *
     * @return the set of domain object class references
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses()
    {
        // Pool holds no references to other domain objects, so an empty set is returned.
        Set<Class<? extends IDomainObject>> fromPoolReferredClasses = new HashSet<>();
        return fromPoolReferredClasses;
    }

    /**
     * Returns the mapping between referenced domain object classes and
     * corresponding {@link IKeyResolver} objects that can resolve natural keys for those domain objects that
     * Pool has references to.
     *
     * @return the map of domain object class / key resolver tuples
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap()
    {
        // With no referenced classes there are no natural keys to resolve, so the map is empty.
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<>();

        return resolverMap;
    }


    /**
     * Create an XpsObject that can be sent off to XPS machinery.
     *
     * @param inDomainObject the domain object instance
     * @return the created XpsObject
     */
    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull Pool inDomainObject)
    {
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // Table id and object version are narrowed to int here; a null value in either field
        // throws NullPointerException on unboxing.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        // The second argument sizes the buffer at 200.
        XpsObject xpsObject =  new XpsObject(xpsObjectMetadata,200);

        // The schema version is written first because readers check the major version before any
        // field.
        xpsObject.writeShort((long) ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort((long) ENTITY_SCHEMA_MINOR_VERSION);

        xpsObject.writeString(inDomainObject.getAllFields().getOwner());
        xpsObject.writeString(inDomainObject.getAllFields().getName());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getPoolLocked());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDispatcherLocked());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIttPool());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getPrimeRoutePool());
        xpsObject.writeInt(inDomainObject.getAllFields().getDispatcherAddress());

        return xpsObject;
    }

    /**
     * Create an XpsObject from the given Map of values
     *
     * @param inValues Pool domain object values
     * @return the XpsObject that can be put into XPS
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues)
    {
        Long gKey = (Long)inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        Long tableId = (Long)inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long)inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String)inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long)inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);


        // The metadata values must be present and of the cast types; a missing TABLE_ID or
        // OBJECT_VERSION throws NullPointerException on intValue().
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        XpsObject xpsObject =  new XpsObject(xpsObjectMetadata,200);

        xpsObject.writeShort((long) ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort((long) ENTITY_SCHEMA_MINOR_VERSION);

        xpsObject.writeString((String) inValues.get(PoolBizMetafield.OWNER));
        xpsObject.writeString((String)inValues.get(PoolBizMetafield.NAME));
        xpsObject.writeBoolean((Boolean) inValues.get(PoolBizMetafield.POOL_LOCKED));
        xpsObject.writeBoolean((Boolean) inValues.get(PoolBizMetafield.DISPATCHER_LOCKED));
        xpsObject.writeBoolean((Boolean) inValues.get(PoolBizMetafield.ITT_POOL));
        xpsObject.writeBoolean((Boolean) inValues.get(PoolBizMetafield.PRIME_ROUTE_POOL));
        // DISPATCHER_ADDRESS must be stored as a Long in the map; an Integer there fails the cast
        // with ClassCastException.
        xpsObject.writeInt((Long) inValues.get(PoolBizMetafield.DISPATCHER_ADDRESS));

        return xpsObject;
    }


    /**
     * Create values  Given an XpsObject.
     *
     * @param inXpsObject the wrapper for the xpsCache entry
     * @return the corresponding values
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject)
    {
        Map<MetafieldId,Object> values = new HashMap<MetafieldId, Object> ();
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();

        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();
        // The same version check as updatePool is repeated here because this path reads the
        // payload independently.
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION)
        {
            String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                           entitySchemaMajorVersion, entitySchemaMinorVersion,
                                           ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                                           inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        values.put(PoolBizMetafield.OWNER, reader.readString());

        values.put(PoolBizMetafield.NAME, reader.readString());

        values.put(PoolBizMetafield.POOL_LOCKED, reader.readBooleanObject());

        values.put(PoolBizMetafield.DISPATCHER_LOCKED, reader.readBooleanObject());

        values.put(PoolBizMetafield.ITT_POOL, reader.readBooleanObject());

        values.put(PoolBizMetafield.PRIME_ROUTE_POOL, reader.readBooleanObject());

        // Fields are stored under the same metafields that createXpsObject reads, so the two
        // methods round-trip a pool's values.
        values.put(PoolBizMetafield.DISPATCHER_ADDRESS, reader.readIntObject());

        return values;
    }


    // --------------------------------------------------------------------------

    /**
     * Converts the passed-in inValue into the Java object representation of the specified inFieldName.
     * <p/>
     * inValue may be null.
     */

    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException
    {
        // A null value yields null for every known field, and the string fields are returned
        // unchanged.
        if ("_owner".equals(inFieldName))
        {
            return inValue == null ? null : inValue;
        }

        if ("_name".equals(inFieldName))
        {
            return inValue == null ? null : inValue;
        }

        if ("_poolLocked".equals(inFieldName))
        {
            // Boolean.parseBoolean gives true only for "true" ignoring case; any other text,
            // including "yes" or "1", gives false.
            return inValue == null ? null : Boolean.parseBoolean(inValue);
        }

        if ("_dispatcherLocked".equals(inFieldName))
        {
            return inValue == null ? null : Boolean.parseBoolean(inValue);
        }

        if ("_ittPool".equals(inFieldName))
        {
            return inValue == null ? null : Boolean.parseBoolean(inValue);
        }

        if ("_primeRoutePool".equals(inFieldName))
        {
            return inValue == null ? null : Boolean.parseBoolean(inValue);
        }

        if ("_dispatcherAddress".equals(inFieldName))
        {
            // The text is parsed as an int and then widened to Long, so a value beyond int range
            // such as "3000000000" throws NumberFormatException.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        // Any field name not listed above is rejected rather than passed through.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in " + Pool.class.getSimpleName());
    }

    /** Keep a static reference to a {@link Logger} instance. */
    private static final Logger LOGGER = Logger.getLogger(PoolFactory.class);

}
