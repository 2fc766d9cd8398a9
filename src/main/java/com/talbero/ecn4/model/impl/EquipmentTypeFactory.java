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
import com.talbero.xpscache.RefDataEquipmentTypeBizMetafield;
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
 * Implementation of a domain object factory for equipment types.
 */
public class EquipmentTypeFactory
    extends AbstractDomainObjectFactory<EquipmentType>
{

    /**
     * This is a required method of IDomainObjectFactory.
     *
     * @param inXpsObject the xpsObject.
     * @param inTaskQueue the taskQueue automatic executor.
     * @return the equipment type.
     */
    @Override
    @NotNull
    public EquipmentType createDomainObject( @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue )
    {
        return createEquipmentType( inXpsObject, inTaskQueue );
    }

    /**
     * Implementation of IDomainObjectFactory - this method updates an EquipmentType from an XpsObject.
     *
     * @param inDomainObject the domain object to be updated
     * @param inXpsObject    the XpsObject whose data should be used to update the domain object.
     * @param inTaskQueue    the automatic executor task queue
     */
    @Override
    public void updateDomainObject( @NotNull EquipmentType inDomainObject,
                                    @NotNull XpsObject inXpsObject,
                                    @NotNull ITaskQueue inTaskQueue )
    {
        updateEquipmentType( inDomainObject, inXpsObject, inTaskQueue );
    }

    /**
     * Implementation of IDomainObjectFactory - this method refreshes any references (if required) within an
     * EquipmentType.
     *
     * @param inDomainObject the domain object which must be refreshed.
     * @param inTaskQueue    the automatic executor task queue.
     */
    @Override
    public void refreshDomainObjectReferences( @NotNull EquipmentType inDomainObject, @NotNull ITaskQueue inTaskQueue )
    {
        refreshEquipmentTypeReferences( inDomainObject, inTaskQueue );
    }

    /**
     * Return the class of the equipment type managed by this factory.
     *
     * @return the managed class.
     */
    @Override
    @NotNull
    public Class<EquipmentType> getDomainObjectClass()
    {
        return EquipmentType.class;
    }

    /**
     * Not supported: equipment types are created by N4.
     *
     * @return never returns normally
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator()
    {
        throw new UnsupportedOperationException( "key generator not supported by this factory since EquipmentTypes are created by N4" );
    }

    /**
     * Not supported: equipment types are created by N4.
     *
     * @param inKeyGenerator the key generator
     */
    @Override
    public void setKeyGenerator( @Nullable IKeyGenerator inKeyGenerator )
    {
        throw new UnsupportedOperationException( "key generator not supported by this factory since EquipmentTypes are created by N4" );
    }

    /**
     * Create a new EquipmentType, a factory operation using the specified XpsObject.
     *
     * @param inXpsObject the XpsObject providing the data needed
     * @param inTaskQueue the automatic executor task queue
     * @return the newly created object
     */
    @NotNull
    public EquipmentType createEquipmentType( @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue )
    {
        // construct the equipment type domain object and set its keys from the XpsObject's cache key
        // before updating the rest of its fields
        EquipmentType equipmentType = new EquipmentType();
        // The key comes from the XpsObject's cache key, so the key check at the start of
        // updateEquipmentType always passes for a newly built object.
        Ecn4Util.setValue( equipmentType, "_key", inXpsObject.getCacheKey() );
        // The unique key is the cache key prefixed with the type name, so a cache key of 42 gives
        // "EquipmentType:42".
        Ecn4Util.setValue( equipmentType, "_uKey", "EquipmentType:" + inXpsObject.getCacheKey() );
        // The update must run after both keys are set, because it rejects any object whose key
        // differs from the XpsObject's cache key.
        updateEquipmentType( equipmentType, inXpsObject, inTaskQueue );
        return equipmentType;
    }

    /**
     * Update an equipment type, a factory operation using the specified XpsObject.
     *
     * @param inEquipmentType the equipment type to be updated
     * @param inXpsObject     the XpsObject providing the data needed
     * @param inTaskQueue     the automatic executor task queue
     */
    public void updateEquipmentType( @NotNull EquipmentType inEquipmentType, @NotNull XpsObject inXpsObject,
                                     @NotNull ITaskQueue inTaskQueue )
    {
        // validate the keys returned by the DomainObject and the XpsObject
        long domainObjectKey = inEquipmentType.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // Updating an object from an XpsObject with a different cache key would overwrite one
        // entity with another's data, so the mismatch is logged and rejected before any field is
        // changed.
        if ( domainObjectKey != xpsObjectKey )
        {
            String message = String.format( "Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                            domainObjectKey, xpsObjectKey );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // set the meta data fields of the equipment type
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue( inEquipmentType, "_gKey", xpsObjectMetadata.getGkey() );
        // The table id and object version are read as ints but stored as longs, which is the same
        // widening that createValues applies to its map entries.
        Ecn4Util.setValue( inEquipmentType, "_tableId", (long) xpsObjectMetadata.getTableId() );
        Ecn4Util.setValue( inEquipmentType, "_pKey", xpsObjectMetadata.getPkey() );
        Ecn4Util.setValue( inEquipmentType, "_entityName", xpsObjectMetadata.getEntityName() );
        Ecn4Util.setValue( inEquipmentType, "_objectVersion",
                           (long) xpsObjectMetadata.getObjectVersion() );

        // get the reader
        IXpsObjectReader reader = inXpsObject.getReader();

        // read the xps object schema version
        int entitySchemaMajorVersion = reader.readShort();
        // Both version shorts must be read before any string, because they occupy the first two
        // positions of the payload written by asXpsObject and createXpsObject.
        int entitySchemaMinorVersion = reader.readShort();

        // verify correct schema version of the xps object
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION )
        {
            String message = String.format(
                "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion, entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName() );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // read back the values from the reader then set the values of the domain object
        // note that these calls must be made in the same order used when writing the XpsObject

        Ecn4Util.setValue( inEquipmentType, "_referenceCode", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_length", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_height", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_tareWeight", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_iconId", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_fullName", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_restrictions", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_equipmentClass", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_equipmentType", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_isoGroup", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_nominalLength", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_nominalHeight", reader.readString() );
        Ecn4Util.setValue( inEquipmentType, "_isActive", reader.readString() );
        // A payload with a minor version below 2 ends before these two strings. Reading them
        // anyway would consume data beyond the end of the payload, so they are set to empty
        // strings instead.
        if (entitySchemaMinorVersion< 2 ) {
            // default value for old, pre 1.2 schemas
            Ecn4Util.setValue(inEquipmentType, "_safeWeight", "");
            Ecn4Util.setValue(inEquipmentType, "_maxTeu", "");
        } else {
            Ecn4Util.setValue(inEquipmentType, "_safeWeight", reader.readString());
            Ecn4Util.setValue(inEquipmentType, "_maxTeu", reader.readString());
        }
        // A payload with a minor version below 3 has no TEU capacity or slot labels. For example,
        // a 1.2 payload ends after max TEU, so both fields default to empty strings.
        if (entitySchemaMinorVersion < 3) {
        	// default values for old, pre 1.3 schemas
        	Ecn4Util.setValue(inEquipmentType, "_teuCapacity", "");
            Ecn4Util.setValue(inEquipmentType, "_chsSlotLabels", "");
        } else {
        	Ecn4Util.setValue(inEquipmentType, "_teuCapacity", reader.readString());
            Ecn4Util.setValue(inEquipmentType, "_chsSlotLabels", reader.readString());
        }
        // read the references
        refreshEquipmentTypeReferences( inEquipmentType, inTaskQueue );
    }

    /**
     * Equipment types hold no references, so the only work here is checking that the key was set.
     * This check assumes that getKey can return a boxed null.
     */
    private void refreshEquipmentTypeReferences( @NotNull EquipmentType inEquipmentType,
                                                 @NotNull ITaskQueue inTaskQueue )
    {
        // no references to read
        // verify that the key is not null
        if ( inEquipmentType.getKey() == null )
        {
            // This check guards against an object being refreshed before createEquipmentType has
            // assigned its key.
            throw new IllegalStateException( "inEquipmentType key must not be null: " + inEquipmentType );
        }
    }

    /**
     * Implementation of IDomainObjectFactory - this method returns a Set of domain object classes that this factory's
     * domain objects reference. Equipment types reference no other domain objects.
     *
     * @return a Set of domain object classes referenced by the associated XpsObjects.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses()
    {
        // Each time you add a reference to your object, you will need to update this method

        Set<Class<? extends IDomainObject>> fromEquipmentTypeReferredClasses =
            new HashSet<Class<? extends IDomainObject>>();

        return fromEquipmentTypeReferredClasses;
    }

    /**
     * Implementation of IDomainObjectFactory - this method returns a mapping of domain object classes from which
     * EquipmentType domain objects refer to, along with the key resolver that accesses these  domain objects within the
     * cache.
     *
     * @return IKeyResolver mappings for classes referenced by this domain object
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap()
    {
        // Each time you add a reference to your object, you will need to update this method

        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap =
            new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        return resolverMap;
    }

    /**
     * Create an XpsObject with the data contained in the EquipmentTypeDomain Object, i.e. create the XpsObject using
     * getter methods and values in the EquipmentType Domain object rather than createXpsObject that gets values from a
     * Map<MetafieldId, Object>.
     *
     * @param inDomainObject the domain object to be persisted.
     * @return the XpsObject resulting from the DomainObject fields
     */
    @Override
    @NotNull
    public XpsObject asXpsObject( @NotNull EquipmentType inDomainObject )
    {
        // Equipment Type returns Long parameters that could be null
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // Create the XpsObject using the metadata
        XpsObjectMetadata xpsObjectMetadata =
            new XpsObjectMetadata( Originator.valueOf( "N4" ), "ECN4", "ECN4" + TransactionOwner.getOwner(),
                                   gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue() );
        XpsObject xpsObject =
            new XpsObject( xpsObjectMetadata, 200 );

        // Write version numbers - these write as shorts
        xpsObject.writeShort( ENTITY_SCHEMA_MAJOR_VERSION );
        xpsObject.writeShort( ENTITY_SCHEMA_MINOR_VERSION );
        xpsObject.writeString( inDomainObject.getAllFields().getReferenceCode() );
        xpsObject.writeString( inDomainObject.getAllFields().getLength() );
        xpsObject.writeString( inDomainObject.getAllFields().getHeight() );
        xpsObject.writeString( inDomainObject.getAllFields().getTareWeight() );
        xpsObject.writeString( inDomainObject.getAllFields().getIconId() );
        xpsObject.writeString( inDomainObject.getAllFields().getFullName() );
        xpsObject.writeString( inDomainObject.getAllFields().getRestrictions() );
        xpsObject.writeString( inDomainObject.getAllFields().getEquipmentClass() );
        xpsObject.writeString( inDomainObject.getAllFields().getEquipmentType() );
        xpsObject.writeString( inDomainObject.getAllFields().getISOGroup() );
        xpsObject.writeString( inDomainObject.getAllFields().getNominalLength() );
        xpsObject.writeString( inDomainObject.getAllFields().getNominalHeight() );
        xpsObject.writeString( inDomainObject.getAllFields().getIsActive() );
        // These four fields come last so that payloads written under an older schema can stop
        // earlier and still be read correctly.
        xpsObject.writeString( inDomainObject.getAllFields().getSafeWeight() );
        xpsObject.writeString( inDomainObject.getAllFields().getMaxTeu() );
        xpsObject.writeString( inDomainObject.getAllFields().getTeuCapacity() );
        xpsObject.writeString( inDomainObject.getAllFields().getChsSlotLabels() );
        return xpsObject;
    }


    /**
     * Create an XpsObject with the data contained in the map, i.e. create the XpsObject without reference to an
     * existing domain Object but rather using a set MetafieldId, Object.
     *
     * @param inValues the map of the XpsObjectMetadata and domain object fields, specified by the correct metafieldId
     *                 and with the correct object class.
     * @return the XpsObject resulting from the created fields
     */
    @Override
    @NotNull
    public XpsObject createXpsObject( @NotNull Map<MetafieldId, ?> inValues )
    {
        // Equipment Type Gets returns Long parameters that could be null
        Long gKey = (Long) inValues.get( XpsObjectSharedBizMetafield.G_KEY );
        Long tableId = (Long) inValues.get( XpsObjectSharedBizMetafield.TABLE_ID );
        Long pKey = (Long) inValues.get( XpsObjectSharedBizMetafield.P_KEY );
        String entityName = (String) inValues.get( XpsObjectSharedBizMetafield.ENTITY_NAME );
        Long objectVersion = (Long) inValues.get( XpsObjectSharedBizMetafield.OBJECT_VERSION );

        // Create the XpsObject using the metadata
        XpsObjectMetadata xpsObjectMetadata =
            new XpsObjectMetadata( Originator.valueOf( "N4" ), "ECN4", "ECN4" + TransactionOwner.getOwner(),
                                   gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue() );
        XpsObject xpsObject =
            new XpsObject( xpsObjectMetadata, 200 );

        // Write version numbers - these write as shorts
        xpsObject.writeShort( ENTITY_SCHEMA_MAJOR_VERSION );
        xpsObject.writeShort( ENTITY_SCHEMA_MINOR_VERSION );
        // The order here mirrors asXpsObject field for field. A key missing from the map is
        // written as null.
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.REFERENCE_CODE ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.LENGTH ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.HEIGHT ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.TARE_WEIGHT ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.ICON_ID ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.FULL_NAME ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.RESTRICTIONS ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.EQUIPMENT_CLASS ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.EQUIPMENT_TYPE ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.ISO_GROUP ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.NOMINAL_LENGTH ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.NOMINAL_HEIGHT ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.IS_ACTIVE ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.SAFE_WEIGHT ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.MAX_TEU ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.TEU_CAPACITY ) );
        xpsObject.writeString( (String) inValues.get( RefDataEquipmentTypeBizMetafield.CHS_SLOT_LABELS ) );

        return xpsObject;
    }

    /**
     * This provides a map from XpsObject to individual metafield id, Object. This is different from the convert
     * function (see below), which works at a field-by-field level. createValues works at the entire XpsObject level.
     *
     * @param inXpsObject the XpsObject whose fields will be returned in the MetafieldId, Object map.
     * @return the mapping from XpsObject fields to domain object fields.
     * @throws IllegalArgumentException if the XpsObject has an incompatible major schema version
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues( @NotNull XpsObject inXpsObject )
    {
        // create the output map
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        // populate shared fields
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put( XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey() );
        // Values are stored as longs to match the casts in createXpsObject, so the map from
        // createValues can be passed straight back into it.
        values.put( XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId() );
        values.put( XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey() );
        values.put( XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName() );
        values.put( XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion() );

        // get the reader
        IXpsObjectReader reader = inXpsObject.getReader();

        // read back the schema versions
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();

        // verify correct schema version of the xps object
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION )
        {
            String message = String.format(
                "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion, entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName() );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // read back the values from the reader then store them in the map
        values.put( RefDataEquipmentTypeBizMetafield.REFERENCE_CODE, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.LENGTH, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.HEIGHT, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.TARE_WEIGHT, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.ICON_ID, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.FULL_NAME, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.RESTRICTIONS, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.EQUIPMENT_CLASS, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.EQUIPMENT_TYPE, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.ISO_GROUP, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.NOMINAL_LENGTH, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.NOMINAL_HEIGHT, reader.readString() );
        values.put( RefDataEquipmentTypeBizMetafield.IS_ACTIVE, reader.readString() );
        // Older payloads lack these fields, so empty strings are stored under their keys. The map
        // therefore always contains every field key.
        if (entitySchemaMinorVersion < 2) {
            values.put( RefDataEquipmentTypeBizMetafield.SAFE_WEIGHT, "" );
            values.put( RefDataEquipmentTypeBizMetafield.MAX_TEU, "" );
        } else {
            values.put( RefDataEquipmentTypeBizMetafield.SAFE_WEIGHT, reader.readString() );
            values.put( RefDataEquipmentTypeBizMetafield.MAX_TEU, reader.readString() );
        }
        if (entitySchemaMinorVersion < 3) {
        	// default values for old, pre 1.3 schemas
        	values.put( RefDataEquipmentTypeBizMetafield.TEU_CAPACITY, "" );
            values.put( RefDataEquipmentTypeBizMetafield.CHS_SLOT_LABELS, "" );
        } else {
        	values.put( RefDataEquipmentTypeBizMetafield.TEU_CAPACITY, reader.readString() );
            values.put( RefDataEquipmentTypeBizMetafield.CHS_SLOT_LABELS, reader.readString() );
        }
        return values;
    }


    /**
     * Implementation of IDomainObjectFactory - this method converts a raw field value into its correct format (if
     * needed).
     *
     * @param inFieldName the name of the field from where the value was read.
     * @param inValue     the raw value to be converted, read in from the XpsObject.
     * @return the converted value.
     * @throws IllegalArgumentException if conversion is unsuccessful
     */
    @Override
    @Nullable
    public Object convert( @NotNull String inFieldName, @Nullable String inValue ) throws IllegalArgumentException
    {
        // Every known field is returned unchanged, including null, because all equipment type
        // fields are strings. Only an unknown field name fails.
        if ( "_referenceCode".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_length".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_height".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_tareWeight".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_iconId".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_fullName".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_restrictions".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_equipmentClass".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_equipmentType".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_isoGroup".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_nominalLength".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_nominalHeight".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_isActive".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_safeWeight".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_maxTeu".equals( inFieldName ) )
        {
            return (inValue == null) ? null : inValue;
        }

        if ( "_teuCapacity".equals( inFieldName ) )
        {
        	return (inValue == null) ? null : inValue;
        }

        if ( "_chsSlotLabels".equals( inFieldName ) )
        {
        	return (inValue == null) ? null : inValue;
        }
        
        // A new field needs a branch here in addition to its read and write steps, otherwise
        // converting it throws.
        throw new IllegalArgumentException( "Field " + inFieldName + " does not exist in EquipmentType" );
    }

    // The current version of the EquipmentType schema which the factory understands
    // 1.2 - added new fields SAFE_WEIGHT and MAX_TEU
    // 1.3 - added new fields TEU_CAPACITY and CHS_SLOT_LABELS
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 3;

    private static final Logger LOGGER = Logger.getLogger( EquipmentTypeFactory.class );

}
