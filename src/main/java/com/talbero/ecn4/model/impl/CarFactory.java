/*
 * Translates Car records between a sequential binary XpsObject payload, Car domain objects whose
 * fields are set by name, and maps keyed by metafield ids. The payload starts with a two-short
 * schema version, then holds the fields in one fixed order, with two nested lists (platform info
 * and slot array) each written as a count followed by fixed-shape records. asXpsObject and
 * createXpsObject write that order, and updateCar and createValues read it back, so all four must
 * change together. createCar sets the keys, then reuses updateCar, which ends by checking the key
 * through refreshCarReferences. convert turns a field's string form into the value type that
 * createXpsObject expects in its map.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for Car XpsObjects and domain objects.
 */
public class CarFactory extends AbstractDomainObjectFactory<Car> {


    /**
     * Used only to log each error message just before the matching exception is thrown, so every
     * rejected payload leaves a log line as well as an exception.
     */
    private static final Logger LOGGER = Logger.getLogger(CarFactory.class);

    /**
     * The payload header is these two numbers written as shorts. Readers reject a payload only
     * when its major number differs. A payload with minor version 2 and major version 1 is still
     * read with the current field order, so any change to the field order needs a new major
     * number.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 1;

    // -------------------------------------------------------------------------
    // Mandatory DomainObjectFactory Implementation
    // -------------------------------------------------------------------------

    @Override
    @NotNull
    public Car createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        // Delegates to createCar, which fills the new Car from the payload and validates its key
        // and version.
        return createCar(inXpsObject, inTaskQueue);
    }

    /**
     * Reloads an existing Car in place from a payload. The Car's key must equal the payload's
     * cache key, or updateCar throws.
     */
    @Override
    public void updateDomainObject(@NotNull Car inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateCar(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Delegates to refreshCarReferences, whose only effect is to reject a Car with a null key.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull Car inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshCarReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<Car> getDomainObjectClass() {
        return Car.class;
    }

    // -------------------------------------------------------------------------
    // DomainObject createXxxx and updateXxxx Methods
    // -------------------------------------------------------------------------

    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        // Both key-generator accessors always throw, so callers cannot obtain or install a
        // generator through this factory. Car keys come only from the payload's cache key in
        // createCar.
        throw new UnsupportedOperationException("key generator not supported by this factory since Cars are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since Cars are created by XPS");
    }

    /**
     * Both keys are set before updateCar runs, which makes its key-equality check pass for a new
     * Car. The unique key is the cache key with a prefix: a cache key of 42 gives "Car:42".
     */
    @NotNull
    public Car createCar(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        final Car car = new Car();

        Ecn4Util.setValue(car, "_key", inXpsObject.getCacheKey());
        Ecn4Util.setValue(car, "_uKey", "Car:" + inXpsObject.getCacheKey());

        updateCar(car, inXpsObject, inTaskQueue);

        return car;

    }

    /**
     * Copies the payload's metadata and every field into the given Car, replacing earlier values.
     * It fails before touching the Car when the keys differ, and fails after the metadata is
     * copied when the major version is wrong, which leaves the Car with new metadata and old
     * fields.
     */
    public void updateCar(@NotNull final Car inCar, @NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        // The Car's key is unboxed into a primitive here. A Car whose key was never set fails with
        // NullPointerException, which happens before the null check in refreshCarReferences can
        // run.
        final long domainObjectKey = inCar.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();

        // Keys are compared before anything is written, so a payload for another record cannot
        // overwrite this Car. For example, a Car with key 7 and a payload with cache key 8 is
        // rejected with IllegalArgumentException.
        if (domainObjectKey != xpsObjectKey) {
            final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                                  domainObjectKey, xpsObjectKey);

            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Table id and object version come from the metadata as ints and are widened to long to
        // match the Long types that asXpsObject reads back through getAllFields.
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inCar, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inCar, "_tableId", (long)xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inCar, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inCar, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inCar, "_objectVersion", (long)xpsObjectMetadata.getObjectVersion());

        // The reader hands out values one after another with no field tags, so every read below
        // must match the write sequence in asXpsObject and createXpsObject exactly. One missed or
        // extra read shifts every field that follows.
        final IXpsObjectReader reader = inXpsObject.getReader();

        // Both version shorts must be consumed even though only the major one is checked, because
        // the field data starts right after them.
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


        // The string key given to setValue must match the field names used in convert, which
        // parses the same names from text.
        Ecn4Util.setValue(inCar, "_carId", reader.readString());
        Ecn4Util.setValue(inCar, "_slot", reader.readString());
        Ecn4Util.setValue(inCar, "_carType", reader.readString());
        Ecn4Util.setValue(inCar, "_plannedWeight", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_grossWeight", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_tareWeight", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_track", reader.readString());
        Ecn4Util.setValue(inCar, "_inTrain", reader.readString());
        Ecn4Util.setValue(inCar, "_outTrain", reader.readString());
        Ecn4Util.setValue(inCar, "_origin", reader.readString());
        Ecn4Util.setValue(inCar, "_destination", reader.readString());
        Ecn4Util.setValue(inCar, "_discharge", reader.readString());
        Ecn4Util.setValue(inCar, "_tagStatus", reader.readString());
        Ecn4Util.setValue(inCar, "_orderInBound", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_orderOutBound", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_carOwner", reader.readString());
        Ecn4Util.setValue(inCar, "_flatCarType", reader.readByteObject());
        Ecn4Util.setValue(inCar, "_fullLength", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_tiersHigh", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_numPlatforms", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_num20sPerPlatform", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_carIsHighSided", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_floorHeight", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_carCurrentPinSettings", reader.readString());
        Ecn4Util.setValue(inCar, "_carFuturePinSettings", reader.readString());
        // The platform-info list sits inline between the pin settings and the major-field flag.
        // getPlatformInfoFromXpsObject consumes its count and every record, which leaves the
        // reader at the next flag.
        Ecn4Util.setValue(inCar, "_platformInfo", getPlatformInfoFromXpsObject(reader));
        Ecn4Util.setValue(inCar, "_majorField", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_confirmedToHost", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_delivered", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_upperCarLocked", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_lowerCarLocked", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_idNeedsResolving", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_isInspected", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_isDamaged", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_validColumns", reader.readIntObject());
        // The slot array also sits inline, between the valid-columns count and the created value.
        // It is read with the same count-then-records layout as the writer setSlotArrayOnXpsObject
        // uses.
        Ecn4Util.setValue(inCar, "_slotArray", getSlotArrayFromXpsObject(reader));
        Ecn4Util.setValue(inCar, "_created", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_lastDelivered", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_timesDelivered", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_orderOnTrack", reader.readByteObject());
        Ecn4Util.setValue(inCar, "_weightLimit", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_directionFlipped", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_trackXCoord", reader.readIntObject());
        Ecn4Util.setValue(inCar, "_tofcConfig", reader.readString());
        Ecn4Util.setValue(inCar, "_inTrainCusName1", reader.readString());
        Ecn4Util.setValue(inCar, "_inTrainCusName2", reader.readString());
        Ecn4Util.setValue(inCar, "_outTrainCusName1", reader.readString());
        Ecn4Util.setValue(inCar, "_outTrainCusName2", reader.readString());
        Ecn4Util.setValue(inCar, "_trainNotes", reader.readString());
        Ecn4Util.setValue(inCar, "_loadPattern", reader.readByteObject());
        Ecn4Util.setValue(inCar, "_carUser1", reader.readString());
        Ecn4Util.setValue(inCar, "_carUser2", reader.readString());
        Ecn4Util.setValue(inCar, "_carUser3", reader.readString());
        Ecn4Util.setValue(inCar, "_disconnectedAtLow", reader.readBooleanObject());
        Ecn4Util.setValue(inCar, "_spottingStatus", reader.readByteObject());
        Ecn4Util.setValue(inCar, "_platTransferPoints", reader.readString());


        // Runs last, after all fields are set. The key was already unboxed at the top of this
        // method, so a Car that gets here has a key.
        refreshCarReferences(inCar, inTaskQueue);
    }

    /**
     * The only work done is the null-key check, so this method adds no references to the Car and
     * reads nothing from the task queue.
     */
    private void refreshCarReferences(@NotNull final Car inCar, @NotNull final ITaskQueue inTaskQueue) {

        if (inCar.getKey() == null) {
            throw new IllegalStateException("inCar key must not be null: " + inCar);
        }
    }


    // -------------------------------------------------------------------------
    // Other DomainObjectFactory Methods
    // -------------------------------------------------------------------------


    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {

        // A fresh empty set is built on each call, so Cars declare no referenced domain classes,
        // and a caller that adds to the result changes nothing here.
        final Set<Class<? extends IDomainObject>> fromCarReferredClasses = new HashSet<Class<? extends IDomainObject>>();

        return fromCarReferredClasses;
    }


    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // Returns a new empty map each call, matching the empty referenced-class set: there are no
        // references that need key resolvers.
        final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        return resolverMap;
    }

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull final Car inDomainObject) {
        // Metadata is read back from the Car's own fields rather than from a stored payload. A
        // null table id or object version makes the intValue calls below fail with
        // NullPointerException.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The metadata uses fixed originator and source strings, with the third string built from
        // the current TransactionOwner. The Car's table id and object version are narrowed from
        // long to int, so values beyond the int range would be cut to their low 32 bits.
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(),
                gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The header carries this factory's own version pair, which updateCar and createValues
        // check on the way back in.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // From here on, the write order mirrors the read order in updateCar field by field. Adding
        // a field means adding it at the same position in all four serializing methods.
        xpsObject.writeString(inDomainObject.getAllFields().getCarId());
        xpsObject.writeString(inDomainObject.getAllFields().getSlot());
        xpsObject.writeString(inDomainObject.getAllFields().getCarType());
        xpsObject.writeInt(inDomainObject.getAllFields().getPlannedWeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getGrossWeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getTareWeight());
        xpsObject.writeString(inDomainObject.getAllFields().getTrack());
        xpsObject.writeString(inDomainObject.getAllFields().getInTrain());
        xpsObject.writeString(inDomainObject.getAllFields().getOutTrain());
        xpsObject.writeString(inDomainObject.getAllFields().getOrigin());
        xpsObject.writeString(inDomainObject.getAllFields().getDestination());
        xpsObject.writeString(inDomainObject.getAllFields().getDischarge());
        xpsObject.writeString(inDomainObject.getAllFields().getTagStatus());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrderInBound());
        xpsObject.writeInt(inDomainObject.getAllFields().getOrderOutBound());
        xpsObject.writeString(inDomainObject.getAllFields().getCarOwner());
        xpsObject.writeByte(inDomainObject.getAllFields().getFlatCarType());
        xpsObject.writeInt(inDomainObject.getAllFields().getFullLength());
        xpsObject.writeInt(inDomainObject.getAllFields().getTiersHigh());
        xpsObject.writeInt(inDomainObject.getAllFields().getNumPlatforms());
        xpsObject.writeInt(inDomainObject.getAllFields().getNum20sPerPlatform());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getCarIsHighSided());
        xpsObject.writeInt(inDomainObject.getAllFields().getFloorHeight());
        xpsObject.writeString(inDomainObject.getAllFields().getCarCurrentPinSettings());
        xpsObject.writeString(inDomainObject.getAllFields().getCarFuturePinSettings());
        // A null platform-info list is written as a count of zero, so it reads back as an empty
        // list, not as null.
        setPlatformInfoOnXpsObject(inDomainObject.getAllFields().getPlatformInfo(), xpsObject);
        xpsObject.writeBoolean(inDomainObject.getAllFields().getMajorField());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getConfirmedToHost());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDelivered());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getUpperCarLocked());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getLowerCarLocked());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIdNeedsResolving());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsInspected());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsDamaged());
        xpsObject.writeInt(inDomainObject.getAllFields().getValidColumns());
        // As with platform info, a null slot array is written as a count of zero and reads back as
        // an empty list.
        setSlotArrayOnXpsObject(inDomainObject.getAllFields().getSlotArray(), xpsObject);
        xpsObject.writeInt(inDomainObject.getAllFields().getCreated());
        xpsObject.writeInt(inDomainObject.getAllFields().getLastDelivered());
        xpsObject.writeInt(inDomainObject.getAllFields().getTimesDelivered());
        xpsObject.writeByte(inDomainObject.getAllFields().getOrderOnTrack());
        xpsObject.writeInt(inDomainObject.getAllFields().getWeightLimit());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDirectionFlipped());
        xpsObject.writeInt(inDomainObject.getAllFields().getTrackXCoord());
        xpsObject.writeString(inDomainObject.getAllFields().getTofcConfig());
        xpsObject.writeString(inDomainObject.getAllFields().getInTrainCusName1());
        xpsObject.writeString(inDomainObject.getAllFields().getInTrainCusName2());
        xpsObject.writeString(inDomainObject.getAllFields().getOutTrainCusName1());
        xpsObject.writeString(inDomainObject.getAllFields().getOutTrainCusName2());
        xpsObject.writeString(inDomainObject.getAllFields().getTrainNotes());
        xpsObject.writeByte(inDomainObject.getAllFields().getLoadPattern());
        xpsObject.writeString(inDomainObject.getAllFields().getCarUser1());
        xpsObject.writeString(inDomainObject.getAllFields().getCarUser2());
        xpsObject.writeString(inDomainObject.getAllFields().getCarUser3());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDisconnectedAtLow());
        xpsObject.writeByte(inDomainObject.getAllFields().getSpottingStatus());
        xpsObject.writeString(inDomainObject.getAllFields().getPlatTransferPoints());

        return xpsObject;
    }

    /**
     * Builds the same payload layout as asXpsObject, taking values from a map keyed by metafield
     * ids instead of from a Car. The map from createValues supplies all of these keys.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
        // Each value is cast to its expected boxed type. An Integer in place of a Long, for
        // example, fails with ClassCastException. A missing table id or object version gives null,
        // and the intValue calls then fail with NullPointerException.
        final Long gKey = (Long)inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long)inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long)inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String)inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long)inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(),
                gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
        // Field values are written in the same order as asXpsObject. Numeric values must be boxed
        // as Long even for int and byte fields, which is the type convert produces for those
        // fields.
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_ID));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.SLOT));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_TYPE));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.PLANNED_WEIGHT));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.GROSS_WEIGHT));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.TARE_WEIGHT));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.TRACK));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.IN_TRAIN));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.OUT_TRAIN));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.ORIGIN));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.DESTINATION));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.DISCHARGE));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.TAG_STATUS));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.ORDER_IN_BOUND));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.ORDER_OUT_BOUND));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_OWNER));
        xpsObject.writeByte((Long)inValues.get(CarBizMetafield.FLAT_CAR_TYPE));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.FULL_LENGTH));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.TIERS_HIGH));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.NUM_PLATFORMS));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.NUM_20S_PER_PLATFORM));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.CAR_IS_HIGH_SIDED));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.FLOOR_HEIGHT));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_CURRENT_PIN_SETTINGS));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_FUTURE_PIN_SETTINGS));
        // An unchecked cast: the map entry must be a collection of Object arrays in the 24-entry
        // record shape that setPlatformInfoOnXpsObject expects. A null entry is written as an
        // empty list.
        setPlatformInfoOnXpsObject((Collection<Object[]>)inValues.get(CarBizMetafield.PLATFORM_INFO), xpsObject);
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.MAJOR_FIELD));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.CONFIRMED_TO_HOST));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.DELIVERED));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.UPPER_CAR_LOCKED));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.LOWER_CAR_LOCKED));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.ID_NEEDS_RESOLVING));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.IS_INSPECTED));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.IS_DAMAGED));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.VALID_COLUMNS));
        // Same unchecked cast for the slot array. Each array needs at least two Number entries, or
        // the writer fails partway through.
        setSlotArrayOnXpsObject((Collection<Object[]>)inValues.get(CarBizMetafield.SLOT_ARRAY), xpsObject);
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.CREATED));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.LAST_DELIVERED));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.TIMES_DELIVERED));
        xpsObject.writeByte((Long)inValues.get(CarBizMetafield.ORDER_ON_TRACK));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.WEIGHT_LIMIT));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.DIRECTION_FLIPPED));
        xpsObject.writeInt((Long)inValues.get(CarBizMetafield.TRACK_X_COORD));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.TOFC_CONFIG));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.IN_TRAIN_CUS_NAME_1));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.IN_TRAIN_CUS_NAME_2));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.OUT_TRAIN_CUS_NAME_1));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.OUT_TRAIN_CUS_NAME_2));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.TRAIN_NOTES));
        xpsObject.writeByte((Long)inValues.get(CarBizMetafield.LOAD_PATTERN));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_USER_1));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_USER_2));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.CAR_USER_3));
        xpsObject.writeBoolean((Boolean)inValues.get(CarBizMetafield.DISCONNECTED_AT_LOW));
        xpsObject.writeByte((Long)inValues.get(CarBizMetafield.SPOTTING_STATUS));
        xpsObject.writeString((String)inValues.get(CarBizMetafield.PLAT_TRANSFER_POINTS));

        return xpsObject;
    }

    /**
     * Reads a payload into a new map keyed by metafield ids, using the same version check and read
     * order as updateCar. This is the reverse of createXpsObject.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // Table id and object version are widened to long before boxing, so they are stored as
        // Long and the Long casts in createXpsObject accept them on a round trip.
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        final IXpsObjectReader reader = inXpsObject.getReader();

        // Applies the same rule as updateCar: only a different major version is rejected, and both
        // shorts are consumed so the field reads start at the right place.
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

        // The map gets one entry per field, including null values, so later lookups in
        // createXpsObject can find every key.
        values.put(CarBizMetafield.CAR_ID, reader.readString());
        values.put(CarBizMetafield.SLOT, reader.readString());
        values.put(CarBizMetafield.CAR_TYPE, reader.readString());
        values.put(CarBizMetafield.PLANNED_WEIGHT, reader.readIntObject());
        values.put(CarBizMetafield.GROSS_WEIGHT, reader.readIntObject());
        values.put(CarBizMetafield.TARE_WEIGHT, reader.readIntObject());
        values.put(CarBizMetafield.TRACK, reader.readString());
        values.put(CarBizMetafield.IN_TRAIN, reader.readString());
        values.put(CarBizMetafield.OUT_TRAIN, reader.readString());
        values.put(CarBizMetafield.ORIGIN, reader.readString());
        values.put(CarBizMetafield.DESTINATION, reader.readString());
        values.put(CarBizMetafield.DISCHARGE, reader.readString());
        values.put(CarBizMetafield.TAG_STATUS, reader.readString());
        values.put(CarBizMetafield.ORDER_IN_BOUND, reader.readIntObject());
        values.put(CarBizMetafield.ORDER_OUT_BOUND, reader.readIntObject());
        values.put(CarBizMetafield.CAR_OWNER, reader.readString());
        // Byte fields come back as Long objects here, as createXpsObject casts them.
        values.put(CarBizMetafield.FLAT_CAR_TYPE, reader.readByteObject());
        values.put(CarBizMetafield.FULL_LENGTH, reader.readIntObject());
        values.put(CarBizMetafield.TIERS_HIGH, reader.readIntObject());
        values.put(CarBizMetafield.NUM_PLATFORMS, reader.readIntObject());
        values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, reader.readIntObject());
        values.put(CarBizMetafield.CAR_IS_HIGH_SIDED, reader.readBooleanObject());
        values.put(CarBizMetafield.FLOOR_HEIGHT, reader.readIntObject());
        values.put(CarBizMetafield.CAR_CURRENT_PIN_SETTINGS, reader.readString());
        values.put(CarBizMetafield.CAR_FUTURE_PIN_SETTINGS, reader.readString());
        // The nested list is stored as the collection that getPlatformInfoFromXpsObject returns,
        // so the entry has the record shape that createXpsObject casts back.
        values.put(CarBizMetafield.PLATFORM_INFO, getPlatformInfoFromXpsObject(reader));
        values.put(CarBizMetafield.MAJOR_FIELD, reader.readBooleanObject());
        values.put(CarBizMetafield.CONFIRMED_TO_HOST, reader.readBooleanObject());
        values.put(CarBizMetafield.DELIVERED, reader.readBooleanObject());
        values.put(CarBizMetafield.UPPER_CAR_LOCKED, reader.readBooleanObject());
        values.put(CarBizMetafield.LOWER_CAR_LOCKED, reader.readBooleanObject());
        values.put(CarBizMetafield.ID_NEEDS_RESOLVING, reader.readBooleanObject());
        values.put(CarBizMetafield.IS_INSPECTED, reader.readBooleanObject());
        values.put(CarBizMetafield.IS_DAMAGED, reader.readBooleanObject());
        values.put(CarBizMetafield.VALID_COLUMNS, reader.readIntObject());
        // The slot array entry holds the two-entry arrays read by getSlotArrayFromXpsObject.
        values.put(CarBizMetafield.SLOT_ARRAY, getSlotArrayFromXpsObject(reader));
        values.put(CarBizMetafield.CREATED, reader.readIntObject());
        values.put(CarBizMetafield.LAST_DELIVERED, reader.readIntObject());
        values.put(CarBizMetafield.TIMES_DELIVERED, reader.readIntObject());
        values.put(CarBizMetafield.ORDER_ON_TRACK, reader.readByteObject());
        values.put(CarBizMetafield.WEIGHT_LIMIT, reader.readIntObject());
        values.put(CarBizMetafield.DIRECTION_FLIPPED, reader.readBooleanObject());
        values.put(CarBizMetafield.TRACK_X_COORD, reader.readIntObject());
        values.put(CarBizMetafield.TOFC_CONFIG, reader.readString());
        values.put(CarBizMetafield.IN_TRAIN_CUS_NAME_1, reader.readString());
        values.put(CarBizMetafield.IN_TRAIN_CUS_NAME_2, reader.readString());
        values.put(CarBizMetafield.OUT_TRAIN_CUS_NAME_1, reader.readString());
        values.put(CarBizMetafield.OUT_TRAIN_CUS_NAME_2, reader.readString());
        values.put(CarBizMetafield.TRAIN_NOTES, reader.readString());
        values.put(CarBizMetafield.LOAD_PATTERN, reader.readByteObject());
        values.put(CarBizMetafield.CAR_USER_1, reader.readString());
        values.put(CarBizMetafield.CAR_USER_2, reader.readString());
        values.put(CarBizMetafield.CAR_USER_3, reader.readString());
        values.put(CarBizMetafield.DISCONNECTED_AT_LOW, reader.readBooleanObject());
        values.put(CarBizMetafield.SPOTTING_STATUS, reader.readByteObject());
        values.put(CarBizMetafield.PLAT_TRANSFER_POINTS, reader.readString());

        return values;
    }

    /**
     * Maps a field name to the typed value for its string form. The names are the same as those
     * used in updateCar. A null value always gives null, except that an unknown name throws before
     * the value is looked at.
     */
    @Override
    @Nullable
    public Object convert(@NotNull final String inFieldName, @Nullable final String inValue) throws IllegalArgumentException {
        // String fields are returned unchanged. The null test on them has no effect, since both
        // branches give the same value.
        if ("_carId".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_slot".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_carType".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_plannedWeight".equals(inFieldName)) {
            // Int fields are parsed as int and then widened to Long. For example, "1500" gives
            // 1500L, while "3000000000" is beyond the int range and throws NumberFormatException,
            // a subclass of IllegalArgumentException.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_grossWeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_tareWeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_track".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_inTrain".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_outTrain".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_origin".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_destination".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_discharge".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_tagStatus".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_orderInBound".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_orderOutBound".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_carOwner".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_flatCarType".equals(inFieldName)) {
            // Byte fields are parsed within the byte range and widened to Long: "12" gives 12L,
            // while "200" throws NumberFormatException.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_fullLength".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_tiersHigh".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_numPlatforms".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_num20sPerPlatform".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_carIsHighSided".equals(inFieldName)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
            // such as "yes" or "1", gives false instead of an error.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_floorHeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_carCurrentPinSettings".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_carFuturePinSettings".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_platformInfo".equals(inFieldName)) {
            // For the two list fields, a non-null value is not parsed; it is rejected with an
            // UnsupportedOperationException.
            if (inValue != null) {
                throw new UnsupportedOperationException("array not supported");
            }
            // Only a null value is accepted for the platform-info list, and it converts to null.
            return null;
        } else if ("_majorField".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_confirmedToHost".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_delivered".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_upperCarLocked".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_lowerCarLocked".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_idNeedsResolving".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_isInspected".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_isDamaged".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_validColumns".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_slotArray".equals(inFieldName)) {
            if (inValue != null) {
                throw new UnsupportedOperationException("array not supported");
            }
            return null;
        } else if ("_created".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_lastDelivered".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_timesDelivered".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_orderOnTrack".equals(inFieldName)) {
            // This byte-sized field is parsed with the long range, so "300" is accepted here and
            // gives 300L, unlike the other byte fields.
            return inValue == null ? null : Long.valueOf(Long.parseLong(inValue));
        } else if ("_weightLimit".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_directionFlipped".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_trackXCoord".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        } else if ("_tofcConfig".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_inTrainCusName1".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_inTrainCusName2".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_outTrainCusName1".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_outTrainCusName2".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_trainNotes".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_loadPattern".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_carUser1".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_carUser2".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_carUser3".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else if ("_disconnectedAtLow".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        } else if ("_spottingStatus".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        } else if ("_platTransferPoints".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        } else {
            // Every name not matched above is rejected, including field names that are misspelled
            // or given without the leading underscore.
            throw new IllegalArgumentException("Field " + inFieldName + " does not exist in Car");
        }
    }

    /**
     * Writes the platform-info list as an int count followed by each record. Each record is one
     * char, two booleans, eight ints (indices 3 to 10) and thirteen booleans (indices 11 to 23),
     * 24 values in all. Numeric entries may be any Number and are written as ints. An array shorter
     * than 24 entries fails with ArrayIndexOutOfBoundsException partway through, after the count
     * and earlier values are already written.
     */
    public void setPlatformInfoOnXpsObject(@Nullable final Collection<Object[]> inElements, @NotNull final XpsObject inOutXpsObject) {
        // Null is replaced with an empty list, so the count below is zero and the reader still
        // finds a count.
        final Collection<Object[]> platformInfo = inElements == null ? Collections.<Object[]>emptyList() : inElements;
        final int numElements = platformInfo.size();

        // The count comes first so that getPlatformInfoFromXpsObject knows how many records to
        // read before the next field.
        inOutXpsObject.writeInt(numElements);

        for (final Object[] elements : platformInfo) {
            // The first three entries need exactly Character and Boolean. Any other type fails
            // with ClassCastException before the value is written.
            inOutXpsObject.writeChar((Character)elements[0]);
            inOutXpsObject.writeBoolean((Boolean)elements[1]);
            inOutXpsObject.writeBoolean((Boolean)elements[2]);
            // Entries 3 to 10 pass through toLong, so Integer, Short or Long values all work.
            // Fractional numbers are truncated, so 2.9 is written as 2.
            inOutXpsObject.writeInt(toLong(elements[3]));
            inOutXpsObject.writeInt(toLong(elements[4]));
            inOutXpsObject.writeInt(toLong(elements[5]));
            inOutXpsObject.writeInt(toLong(elements[6]));
            inOutXpsObject.writeInt(toLong(elements[7]));
            inOutXpsObject.writeInt(toLong(elements[8]));
            inOutXpsObject.writeInt(toLong(elements[9]));
            inOutXpsObject.writeInt(toLong(elements[10]));
            inOutXpsObject.writeBoolean((Boolean)elements[11]);
            inOutXpsObject.writeBoolean((Boolean)elements[12]);
            inOutXpsObject.writeBoolean((Boolean)elements[13]);
            inOutXpsObject.writeBoolean((Boolean)elements[14]);
            inOutXpsObject.writeBoolean((Boolean)elements[15]);
            inOutXpsObject.writeBoolean((Boolean)elements[16]);
            inOutXpsObject.writeBoolean((Boolean)elements[17]);
            inOutXpsObject.writeBoolean((Boolean)elements[18]);
            inOutXpsObject.writeBoolean((Boolean)elements[19]);
            inOutXpsObject.writeBoolean((Boolean)elements[20]);
            inOutXpsObject.writeBoolean((Boolean)elements[21]);
            inOutXpsObject.writeBoolean((Boolean)elements[22]);
            inOutXpsObject.writeBoolean((Boolean)elements[23]);
        }
    }

    @NotNull
    public Collection<Object[]> getPlatformInfoFromXpsObject(@NotNull final IXpsObjectReader inOutReader) {
        // The count read first sizes the list. A count of zero returns an empty list without
        // reading any record, and a negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        final int numElements = inOutReader.readInt();
        final Collection<Object[]> platformInfo = new ArrayList<Object[]>(numElements);

        for (int i = 0; i < numElements; ++i) {
            // Each record is a new 24-entry array filled in the same order that
            // setPlatformInfoOnXpsObject writes it, so a record read here can be passed back to
            // that writer.
            final Object[] elements = new Object[24];
            elements[0] = inOutReader.readCharObject();
            elements[1] = inOutReader.readBooleanObject();
            elements[2] = inOutReader.readBooleanObject();
            elements[3] = inOutReader.readIntObject();
            elements[4] = inOutReader.readIntObject();
            elements[5] = inOutReader.readIntObject();
            elements[6] = inOutReader.readIntObject();
            elements[7] = inOutReader.readIntObject();
            elements[8] = inOutReader.readIntObject();
            elements[9] = inOutReader.readIntObject();
            elements[10] = inOutReader.readIntObject();
            elements[11] = inOutReader.readBooleanObject();
            elements[12] = inOutReader.readBooleanObject();
            elements[13] = inOutReader.readBooleanObject();
            elements[14] = inOutReader.readBooleanObject();
            elements[15] = inOutReader.readBooleanObject();
            elements[16] = inOutReader.readBooleanObject();
            elements[17] = inOutReader.readBooleanObject();
            elements[18] = inOutReader.readBooleanObject();
            elements[19] = inOutReader.readBooleanObject();
            elements[20] = inOutReader.readBooleanObject();
            elements[21] = inOutReader.readBooleanObject();
            elements[22] = inOutReader.readBooleanObject();
            elements[23] = inOutReader.readBooleanObject();
            // Records keep the order in which they were read, which is the iteration order of the
            // collection that was written.
            platformInfo.add(elements);
        }

        return platformInfo;
    }

    /**
     * Writes the slot array as an int count followed by (byte, int) pairs. Both entries of each
     * pair may be any Number. A null input is written as zero pairs.
     */
    public void setSlotArrayOnXpsObject(@Nullable final Collection<Object[]> inElements, @NotNull final XpsObject inOutXpsObject) {
        // Null becomes an empty list, so the payload always carries a count, and a null input
        // comes back as an empty list.
        final Collection<Object[]> slotArray = inElements == null ? Collections.<Object[]>emptyList() : inElements;
        final int numElements = slotArray.size();

        inOutXpsObject.writeInt(numElements);

        for (final Object[] elements : slotArray) {
            // Each pair takes any Number through toLong. The first entry is written with
            // writeByte, so the writer narrows that long to its byte slot.
            inOutXpsObject.writeByte(toLong(elements[0]));
            inOutXpsObject.writeInt(toLong(elements[1]));
        }
    }

    @Nullable
    private static Long toLong(@Nullable final Object inValue) {
        // Null passes through as null, and any Number becomes a Long by longValue: an Integer 7
        // gives 7L. A value that is not a Number fails with ClassCastException.
        return inValue == null ? null : Long.valueOf(((Number)inValue).longValue());
    }

    /**
     * Reads the pairs written by setSlotArrayOnXpsObject. The result holds Long objects, which
     * the writer accepts. A count of zero yields an empty list, and a
     * negative count fails in the ArrayList constructor.
     */
    @NotNull
    public Collection<Object[]> getSlotArrayFromXpsObject(@NotNull final IXpsObjectReader inOutReader) {
        // The count is read first, as written by setSlotArrayOnXpsObject. Exactly that many pairs
        // are then read, which leaves the reader at the created field.
        final int numElements = inOutReader.readInt();
        final Collection<Object[]> slotArray = new ArrayList<Object[]>(numElements);

        for (int i = 0; i < numElements; ++i) {
            final Object[] elements = new Object[2];
            // The byte entry comes first and the int entry second, the same order that
            // setSlotArrayOnXpsObject writes them.
            elements[0] = inOutReader.readByteObject();
            elements[1] = inOutReader.readIntObject();
            slotArray.add(elements);
        }

        return slotArray;
    }
}
