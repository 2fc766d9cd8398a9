/*
 * Converts between the XpsObject binary record and the SharedParameter domain object, and between
 * that record and a map of metafield values. createSharedParameter sets the two keys from the
 * record's cache key, then passes to updateSharedParameter. That method checks the keys match,
 * copies the metadata, and reads a two-short schema header followed by id, version, name and
 * parameters. asXpsObject and createXpsObject write the same header and fields in the same order,
 * and createValues reads them into a map. The factory supplies no key generator, no referenced
 * classes and no key resolvers.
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
import com.talbero.xpscache.SharedParametersBizMetafield;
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

public class SharedParameterFactory extends AbstractDomainObjectFactory<SharedParameter> {

	public
	@Override
	@NotNull
	SharedParameter createDomainObject(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
		// The returned object has already been fully populated, because createSharedParameter runs
		// the whole update before returning.
		return createSharedParameter(inXpsObject, inTaskQueue);
	}
	
	public
	@Override
	void updateDomainObject(
			@NotNull final SharedParameter inDomainObject,
			@NotNull final XpsObject inXpsObject,
			@NotNull final ITaskQueue inTaskQueue) {
		updateSharedParameter(inDomainObject, inXpsObject, inTaskQueue);
	}
	
	public
	@Override
	void refreshDomainObjectReferences(@NotNull final SharedParameter inDomainObject, @NotNull final ITaskQueue inTaskQueue) {
		refreshSharedParameterReferences(inDomainObject, inTaskQueue);
	}

	public
	@Override
	@NotNull
	Class<SharedParameter> getDomainObjectClass() {
		return SharedParameter.class;
	}

	public
	@Override
	@Nullable
	IKeyGenerator getKeyGenerator() {
		// Every call throws. The domain key comes from the XpsObject cache key in
		// createSharedParameter, so no generator is needed.
		throw new UnsupportedOperationException(
				"key generator not supported by this factory since SharedParameters are created by XPS");
	}

	public
	@Override
	void setKeyGenerator(@Nullable final IKeyGenerator inKeyGenerator) {
		throw new UnsupportedOperationException(
				"key generator not supported by this factory since SharedParameters are created by XPS");
	}

	@NotNull
	public SharedParameter createSharedParameter(
			@NotNull final XpsObject inXpsObject,
			@NotNull final ITaskQueue inTaskQueue) {
		final SharedParameter sharedParameter = new SharedParameter();
		// _key must be set before updateSharedParameter runs, because that method compares it with
		// the cache key and throws if they differ.
		Ecn4Util.setValue(sharedParameter, "_key", inXpsObject.getCacheKey());
		// The unique key prefixes the cache key with the type name; for example, cache key 42
		// gives "SharedParameter:42".
		Ecn4Util.setValue(sharedParameter, "_uKey", "SharedParameter:" + inXpsObject.getCacheKey());
		updateSharedParameter(sharedParameter, inXpsObject, inTaskQueue);
		return sharedParameter;
	}
	
	@SuppressWarnings("ConstantConditions")
	public void updateSharedParameter(
			@NotNull final SharedParameter inSharedParameter,
			@NotNull final XpsObject inXpsObject,
			@NotNull final ITaskQueue inTaskQueue) {
		// Precondition: the domain object must already carry the key of the record it is updated
		// from. Without this check, one object could silently take on another record's fields.
		final long domainObjectKey = inSharedParameter.getKey();
		final long xpsObjectKey = inXpsObject.getCacheKey();
		if (domainObjectKey != xpsObjectKey) {
			final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
			LOGGER.error(message);
			throw new IllegalArgumentException(message);
		}

		final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
		Ecn4Util.setValue(inSharedParameter, "_gKey", xpsObjectMetadata.getGkey());
		// Table id and object version come from the metadata as int and are widened to long here.
		// asXpsObject narrows them back with intValue.
		Ecn4Util.setValue(inSharedParameter, "_tableId", (long)xpsObjectMetadata.getTableId());
		Ecn4Util.setValue(inSharedParameter, "_pKey", xpsObjectMetadata.getPkey());
		Ecn4Util.setValue(inSharedParameter, "_entityName", xpsObjectMetadata.getEntityName());
		Ecn4Util.setValue(inSharedParameter, "_objectVersion", (long)xpsObjectMetadata.getObjectVersion());

		final IXpsObjectReader reader = inXpsObject.getReader();
		// The reader is consumed in sequence, so the two header shorts must be read first and the
		// fields after them. The order is major, minor, id, version, name, parameters, the same
		// order asXpsObject writes.
		final int entitySchemaMajorVersion = reader.readShort();
		final int entitySchemaMinorVersion = reader.readShort();
		// Only the major version is compared. A record written as 1.2 is accepted, but one written
		// as 2.1 throws.
		if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
			final String message = String.format(
					"XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
					entitySchemaMajorVersion, entitySchemaMinorVersion,
					ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
					inXpsObject.getEntityName());
			LOGGER.error(message);
			throw new IllegalArgumentException(message);
		}

		// Each field is stored under its field name through Ecn4Util.setValue. These are the same
		// names that convert recognises.
		Ecn4Util.setValue(inSharedParameter, "_id", reader.readString());
		Ecn4Util.setValue(inSharedParameter, "_version", reader.readIntObject());
		Ecn4Util.setValue(inSharedParameter, "_name", reader.readString());
		Ecn4Util.setValue(inSharedParameter, "_parameters", reader.readStringArrayList());

		// Runs last, once every field is set. For this type it only checks that the key is
		// present.
		refreshSharedParameterReferences(inSharedParameter, inTaskQueue);
	}
	
	private void refreshSharedParameterReferences(@NotNull final SharedParameter inSharedParameter, @NotNull final ITaskQueue inTaskQueue) {
		// The key is set at creation and checked on every update, so a null here means the object
		// was not built by this factory.
		if (inSharedParameter.getKey() == null) {
			throw new IllegalStateException("inSharedParameter key must not be null: " + inSharedParameter);
		}
	}

	public
	@Override
	@NotNull
	Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
		// No other domain object classes are referenced, so a new empty set is returned on each
		// call.
		final Set<Class<? extends IDomainObject>> fromSharedParameterReferredClasses = new HashSet<Class<? extends IDomainObject>>();

		return fromSharedParameterReferredClasses;
	}
	
	public
	@Override
	@NotNull
	Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
		// There are no references, so no resolvers are needed and a new empty map is returned on
		// each call.
		final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

		return resolverMap;
	}

	public
	@Override
	@NotNull
	XpsObject asXpsObject(@NotNull final SharedParameter inDomainObject) {
		// The metadata is rebuilt from the object's stored fields, the ones updateSharedParameter
		// copied from the record's metadata.
		final Long gKey = inDomainObject.getAllFields().getGKey();
		final Long tableId = inDomainObject.getAllFields().getTableId();
		final Long pKey = inDomainObject.getAllFields().getPKey();
		final String entityName = inDomainObject.getAllFields().getEntityName();
		final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
		// The metadata names the originator "XPS" and uses "ECN4" as the first label. The second
		// label is "ECN4" joined to the current transaction owner.
		final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
				Originator.valueOf("XPS"),
				"ECN4",
				"ECN4" +
				TransactionOwner.getOwner(),
				gKey,
				tableId.intValue(),
				pKey,
				entityName,
				objectVersion.intValue()
				);

		final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
		// The header and fields are written in exactly the order updateSharedParameter and
		// createValues read them. Changing the order here breaks both of those readers.
		xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
		xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
		xpsObject.writeString(inDomainObject.getAllFields().getId());
		xpsObject.writeInt(inDomainObject.getAllFields().getVersion());
		xpsObject.writeString(inDomainObject.getAllFields().getName());
		xpsObject.writeStringArray(inDomainObject.getAllFields().getParameters());

		return xpsObject;
	}


    public
    @Override
    @NotNull
    XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
        // The values map is keyed by metafield ids. Each entry must hold the cast type, or a
        // ClassCastException is thrown. createValues stores these metadata numbers as Long, so its
        // output can be passed straight back in.
        final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"),
                "ECN4",
                "ECN4" +
                TransactionOwner.getOwner(),
                gKey,
                tableId.intValue(),
                pKey,
                entityName,
                objectVersion.intValue()
                );

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // The business fields are cast to String, Long and a raw Collection. They are written in
        // the same order as in asXpsObject.
        xpsObject.writeString((String) inValues.get(SharedParametersBizMetafield.ID));
        xpsObject.writeInt((Long) inValues.get(SharedParametersBizMetafield.VERSION));
        xpsObject.writeString((String) inValues.get(SharedParametersBizMetafield.NAME));
        xpsObject.writeStringArray((Collection) inValues.get(SharedParametersBizMetafield.PARAMETERS));

        return xpsObject;
    }

    public
    @Override
    @NotNull
    Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
        // Reverses createXpsObject: the record's metadata and fields are read into a map under the
        // same metafield ids.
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
        // The same major-only check as in updateSharedParameter. A differing minor version is
        // tolerated.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        values.put(SharedParametersBizMetafield.ID, reader.readString());
        values.put(SharedParametersBizMetafield.VERSION, reader.readIntObject());
        values.put(SharedParametersBizMetafield.NAME, reader.readString());
        values.put(SharedParametersBizMetafield.PARAMETERS, reader.readStringArrayList());
        return values;
    }

    public
    @Override
    @Nullable
    Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        // Turns the text form of a field, named as in the setValue calls, into its typed value. A
        // null input gives null for every known field.
        if ("_id".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_version".equals(inFieldName)) {
            // The text is parsed as an int and then boxed as Long; "7" gives 7L. A value outside
            // the int range, such as "3000000000", throws NumberFormatException, which is an
            // IllegalArgumentException.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_name".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_parameters".equals(inFieldName)) {
            // The parameter list has no text form, so only null is accepted.
            if (inValue != null) {
                throw new UnsupportedOperationException("array not supported");
            }
            return null;
        }
        // Any name other than the four field names ends up here.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in SharedParameter");
    }


    /**
     * Both writers stamp these into the header. Readers reject a record whose major value differs
     * from 1.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
	private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;
	private static final Logger LOGGER = Logger.getLogger(SharedParameterFactory.class);

	
}
