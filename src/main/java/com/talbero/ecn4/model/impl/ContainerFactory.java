/*
 * Converts container records between three forms: a versioned XpsObject payload read in a fixed
 * order, a Container domain object whose fields are set by name through Ecn4Util.setValue, and a
 * map keyed by MetafieldId. The readers, updateContainer and createValues, check a major/minor
 * schema header, read the fixed base field sequence, and fill defaults for any field newer than
 * the payload's minor version. The writers, asXpsObject and createXpsObject, always emit the full
 * current layout in that same order. Each populate ends by queueing a task that later links the
 * container to the ContainerPosition with the same key.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The unchecked suppression covers the raw Collection casts on map values in createXpsObject.
 * Those values are passed to writeStringArray and to setBundleSlavesOnXpsObject, which is typed as
 * Collection<Object[]>, so the compiler cannot check the element type.
 */
@SuppressWarnings("unchecked")
public class ContainerFactory extends AbstractDomainObjectFactory<Container> {
    /**
     * This is the first short of every payload. Both readers reject any other major value with
     * IllegalArgumentException, so changing this constant makes every payload already written with
     * the old major unreadable by this factory.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    /**
     * Writers stamp this minor value, and readers accept any minor under the same major. Each
     * field group added after the base layout is read only when the payload's minor is at least
     * the number that introduced it. Adding a field therefore means appending it at the end of
     * both writers, raising this constant, and adding a matching gated block at the end of both
     * readers.
     */
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 19;

    /**
     * The returned container already has a reference task queued on inTaskQueue. Its
     * containerPosition reference and cached position key stay unset until that queue is executed.
     */
    @Override
    @NotNull
    public Container createDomainObject(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        return createContainer(inXpsObject, inTaskQueue);
    }

    /**
     * Overwrites the container's fields in place from the payload. The container's key must equal
     * the XpsObject's cache key, or updateContainer logs the mismatch and throws
     * IllegalArgumentException before changing anything.
     */
    @Override
    public void updateDomainObject(@NotNull Container inDomainObject, @NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        updateContainer(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Only queues the lookup task described in refreshContainerReferences. No field of the
     * container changes until the queue runs.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull final Container inDomainObject, @NotNull final ITaskQueue inTaskQueue) {
        refreshContainerReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<Container> getDomainObjectClass() {
        return Container.class;
    }

    /**
     * Always throws UnsupportedOperationException and never returns. This factory generates no
     * keys; createContainer takes each container's key from the cache key of the incoming
     * XpsObject.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since Containers are created by N4");
    }

    /**
     * Also throws unconditionally, even for a null argument. Any caller that configures key
     * generators on every factory has to skip this one or handle the exception.
     */
    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since Containers are created by N4");
    }

    /**
    * Create and populate a new Container domain object based on the given XpsObject.
    *
    * @param inXpsObject -- the given XpsObject - CANNOT BE NULL
    * @return Container
    */
    @NotNull
    public Container createContainer(@NotNull final XpsObject inXpsObject,@NotNull final ITaskQueue inTaskQueue) {
        // The key fields must be populated before updateContainer runs, because its first step
        // compares the container's key with the payload's cache key and throws on any difference.
        final Container container = new Container();

        // Set before the update so that the key comparison in updateContainer succeeds for a newly
        // built container.
        Ecn4Util.setValue(container, "_key", inXpsObject.getCacheKey());
        // The unique key is the literal prefix followed by the cache key. For example, cache key
        // 42 gives "Container:42".
        Ecn4Util.setValue(container, "_uKey", "Container:" + inXpsObject.getCacheKey());
        
        // If the payload fails the key or major-version check, the exception propagates. The
        // partly built container is then never returned to the caller.
        updateContainer(container, inXpsObject, inTaskQueue);

        return container;
    }

    /**
     * The steps run in a fixed order: key check, metadata copy, schema header check, base fields,
     * version-gated tail fields, then queueing the reference task. An exception after the key
     * check leaves the fields written so far already changed. A wrong major version, for instance,
     * is detected only after the five metadata fields have been overwritten.
     */
    public void updateContainer(@NotNull final Container inContainer, @NotNull final XpsObject inXpsObject,@NotNull final ITaskQueue inTaskQueue) {
        // getKey returns a Long, which is unboxed here, so a container with a null key throws
        // NullPointerException at this line rather than reaching the mismatch message.
        final long domainObjectKey = inContainer.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();
        
        // For example, container key 42 and payload key 43 produce "Key mismatch between
        // DomainObject and XpsObject: 42 vs. 43". The message is logged at error level and then
        // thrown.
        if (domainObjectKey != xpsObjectKey) {
            final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
           
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        
        // Metadata comes from the XpsObject header, not from the payload reader, so copying it
        // does not advance the read position used below.
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        
        Ecn4Util.setValue(inContainer, "_gKey", xpsObjectMetadata.getGkey());
        // The table id and object version are widened to long so they are stored as Long values.
        // asXpsObject narrows them back with intValue when writing.
        Ecn4Util.setValue(inContainer, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inContainer, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inContainer, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inContainer, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());
        
        // Each read consumes the next value in sequence. The order of reads below must match the
        // write order in asXpsObject and createXpsObject exactly; moving or dropping one read
        // shifts every later field onto the wrong value.
        final IXpsObjectReader reader = inXpsObject.getReader();
        
        // The two header shorts are always read first, in the same order in which both writers
        // emit them.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        
        // Only the major value must match. For example, a payload stamped 2.0 fails with
        // "incompatible major version 2.0; expected 1.19", and the entity name is appended for
        // logs.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]", entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
           
           LOGGER.error(message);
           throw new IllegalArgumentException(message);
        }
        

        // The base layout starts here. It is present in every major-1 payload whatever its minor
        // value, so these reads are unconditional.
        Ecn4Util.setValue(inContainer, "_bundleKey", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_updateTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_lastMoveTime", reader.readUTC());
        // A contiguous run of object-form booleans. It is paired one for one with the writeBoolean
        // calls in the writers, which use the same field order.
        Ecn4Util.setValue(inContainer, "_preferCelsiusTemp", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_desiredOnPowerState", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_sentReeferRequest", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_od", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_tynes", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_liveReefer", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_damage", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_hold1", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_hold2", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_hold3", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_changed", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_folded", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_cou", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_unVerified", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_multHazard", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_onPower", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_wasDelivered", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_addSlaveHeights", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_transferableRelease", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_validateReleaseGroup", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_wheeledCare", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_mustPlanToWheels", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_specialBox", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_addSlaveWeights", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_verifiedLoadList", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_plugProjection", reader.readBooleanObject());
        Ecn4Util.setValue(inContainer, "_stop", reader.readBooleanObject());
        // The integer-width fields, such as heights and weights, are read with readIntObject.
        // convert turns the same fields from text into Long through Integer.parseInt.
        Ecn4Util.setValue(inContainer, "_equipmentHeight", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_weight", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_weightAdvised", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_weightGateMeasured", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_weightYardMeasured", reader.readIntObject());
        // The three temperature fields are floats, paired with writeFloat. _lastReeferTemp further
        // down uses the same encoding.
        Ecn4Util.setValue(inContainer, "_reeferTemp", reader.readFloatObject());
        Ecn4Util.setValue(inContainer, "_upperReeferTemp", reader.readFloatObject());
        Ecn4Util.setValue(inContainer, "_lowerReeferTemp", reader.readFloatObject());
        Ecn4Util.setValue(inContainer, "_overdimensionTop", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_overdimensionRight", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_overdimensionLeft", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_overdimensionFront", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_overdimensionBack", reader.readIntObject());
        // The visit fields are plain strings. They are followed by a run of single-character
        // fields read with readCharObject.
        Ecn4Util.setValue(inContainer, "_arriveVisit", reader.readString());
        Ecn4Util.setValue(inContainer, "_departVisit", reader.readString());
        // Single characters, paired with writeChar. convert builds these from text by taking only
        // the first character.
        Ecn4Util.setValue(inContainer, "_qArrive", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qDepart", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qCategory", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qStatus", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qReeferType", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qRehandle", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qHazStowReq", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qEquipmentType", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qCheckDigit", reader.readCharObject());
        Ecn4Util.setValue(inContainer, "_qFtxQualifier", reader.readCharObject());
        // A long run of string fields follows. Each one is paired with writeString at the same
        // position in both writers.
        Ecn4Util.setValue(inContainer, "_equipmentId", reader.readString());
        Ecn4Util.setValue(inContainer, "_bookingNumber", reader.readString());
        Ecn4Util.setValue(inContainer, "_service", reader.readString());
        Ecn4Util.setValue(inContainer, "_equipmentType", reader.readString());
        Ecn4Util.setValue(inContainer, "_loadPort", reader.readString());
        Ecn4Util.setValue(inContainer, "_dischargePort", reader.readString());
        Ecn4Util.setValue(inContainer, "_destination", reader.readString());
        Ecn4Util.setValue(inContainer, "_origin", reader.readString());
        Ecn4Util.setValue(inContainer, "_equipmentFeature", reader.readString());
        Ecn4Util.setValue(inContainer, "_lineOperator", reader.readString());
        Ecn4Util.setValue(inContainer, "_group", reader.readString());
        Ecn4Util.setValue(inContainer, "_stow1", reader.readString());
        Ecn4Util.setValue(inContainer, "_stow2", reader.readString());
        Ecn4Util.setValue(inContainer, "_stow3", reader.readString());
        Ecn4Util.setValue(inContainer, "_commodity", reader.readString());
        Ecn4Util.setValue(inContainer, "_remarks", reader.readString());
        // A list of strings read in one call. Its counterpart in the writers is writeStringArray.
        Ecn4Util.setValue(inContainer, "_hazards", reader.readStringArrayList());
        Ecn4Util.setValue(inContainer, "_userValidated1", reader.readString());
        Ecn4Util.setValue(inContainer, "_userValidated2", reader.readString());
        Ecn4Util.setValue(inContainer, "_userValidated3", reader.readString());
        Ecn4Util.setValue(inContainer, "_user1", reader.readString());
        Ecn4Util.setValue(inContainer, "_user2", reader.readString());
        Ecn4Util.setValue(inContainer, "_user3", reader.readString());
        Ecn4Util.setValue(inContainer, "_user4", reader.readString());
        Ecn4Util.setValue(inContainer, "_user5", reader.readString());
        Ecn4Util.setValue(inContainer, "_user6", reader.readString());
        Ecn4Util.setValue(inContainer, "_user7", reader.readString());
        Ecn4Util.setValue(inContainer, "_user8", reader.readString());
        Ecn4Util.setValue(inContainer, "_user9", reader.readString());
        Ecn4Util.setValue(inContainer, "_user10", reader.readString());
        Ecn4Util.setValue(inContainer, "_userA", reader.readString());
        Ecn4Util.setValue(inContainer, "_userB", reader.readString());
        Ecn4Util.setValue(inContainer, "_userC", reader.readString());
        Ecn4Util.setValue(inContainer, "_userD", reader.readString());
        Ecn4Util.setValue(inContainer, "_userE", reader.readString());
        Ecn4Util.setValue(inContainer, "_userF", reader.readString());
        Ecn4Util.setValue(inContainer, "_userG", reader.readString());
        Ecn4Util.setValue(inContainer, "_userH", reader.readString());
        Ecn4Util.setValue(inContainer, "_userI", reader.readString());
        Ecn4Util.setValue(inContainer, "_userJ", reader.readString());
        Ecn4Util.setValue(inContainer, "_userK", reader.readString());
        Ecn4Util.setValue(inContainer, "_userL", reader.readString());
        Ecn4Util.setValue(inContainer, "_userM", reader.readString());
        Ecn4Util.setValue(inContainer, "_userN", reader.readString());
        Ecn4Util.setValue(inContainer, "_userO", reader.readString());
        Ecn4Util.setValue(inContainer, "_hostKey", reader.readString());
        Ecn4Util.setValue(inContainer, "_chassis", reader.readString());
        Ecn4Util.setValue(inContainer, "_transId", reader.readString());
        // Date fields encoded as UTC and paired with writeUTC. convert parses their text forms
        // through BentoInstant.parseStringToDate.
        Ecn4Util.setValue(inContainer, "_ufvFlexDate1", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate2", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate3", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate4", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate5", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate6", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate7", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_ufvFlexDate8", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_rnDTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_yardInTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_yardOutTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_appointmentTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_userTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_lastReeferTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_lastReeferTemp", reader.readFloatObject());
        Ecn4Util.setValue(inContainer, "_inventoryTime", reader.readUTC());
        Ecn4Util.setValue(inContainer, "_bundledOn", reader.readString());
        Ecn4Util.setValue(inContainer, "_tareWeight", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_payload", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_equipRequestId", reader.readString());
        Ecn4Util.setValue(inContainer, "_note", reader.readString());
        // The nested bundle-slave collection is read by the helper. It consumes an element count
        // and then three values per element, so it must stay between _note and _damageCode to keep
        // every later field aligned.
        Ecn4Util.setValue(inContainer, "_bundleSlaves", getBundleSlavesFromXpsObject(reader)); // Collection
        Ecn4Util.setValue(inContainer, "_damageCode", reader.readString());
        Ecn4Util.setValue(inContainer, "_visitState", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_transitState", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_fireCode", reader.readString());
        Ecn4Util.setValue(inContainer, "_drayStatus", reader.readIntObject());
        Ecn4Util.setValue(inContainer, "_seal1", reader.readString());
        Ecn4Util.setValue(inContainer, "_seal2", reader.readString());
        Ecn4Util.setValue(inContainer, "_seal3", reader.readString());
        Ecn4Util.setValue(inContainer, "_seal4", reader.readString());
        Ecn4Util.setValue(inContainer, "_positionOnTruck", reader.readString());
        Ecn4Util.setValue(inContainer, "_truckLicense", reader.readString());
        Ecn4Util.setValue(inContainer, "_truckCompany", reader.readString());
        Ecn4Util.setValue(inContainer, "_truckDriver", reader.readString());
        Ecn4Util.setValue(inContainer, "_customsAgent", reader.readString());
        Ecn4Util.setValue(inContainer, "_shipper", reader.readString());
        Ecn4Util.setValue(inContainer, "_consignee", reader.readString());
        Ecn4Util.setValue(inContainer, "_exchangeLane", reader.readString());
        Ecn4Util.setValue(inContainer, "_containerGrade", reader.readString());
        Ecn4Util.setValue(inContainer, "_importDelivGroup", reader.readString());
        Ecn4Util.setValue(inContainer, "_eCn", reader.readString());
        Ecn4Util.setValue(inContainer, "_reeferComment", reader.readString());
        Ecn4Util.setValue(inContainer, "_deliveryTask", reader.readString());
        Ecn4Util.setValue(inContainer, "_opdPort1", reader.readString());
        Ecn4Util.setValue(inContainer, "_billOfLading", reader.readString());
        Ecn4Util.setValue(inContainer, "_boxStrength", reader.readString());
        Ecn4Util.setValue(inContainer, "_lowBillOfLading", reader.readString());
        Ecn4Util.setValue(inContainer, "_bookingRelease", reader.readString());
        Ecn4Util.setValue(inContainer, "_containerCondition", reader.readString());
        Ecn4Util.setValue(inContainer, "_facilityId", reader.readString());
        // Stored as a single byte. convert accepts only text within the byte range for this field.
        Ecn4Util.setValue(inContainer, "_locOrientation", reader.readByteObject());
        // This is the last base field. Everything after it was added in a later minor version and
        // is read only when the payload is new enough.
        Ecn4Util.setValue(inContainer, "_flexStringsCntr", reader.readStringArrayList());

        // Each block reads its fields only if the payload's minor version is at least the block's
        // threshold, and otherwise stores a default without consuming input. For example, a
        // payload at minor 12 reads every block up to _n4OptimalRailTZSlot, then defaults
        // _emptySelectionTime and every later field.
        if (entitySchemaMinorVersion < 2) {
           Ecn4Util.setValue(inContainer, "_userValidated4", ""); // default
           Ecn4Util.setValue(inContainer, "_userValidated5", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_userValidated4", reader.readString());
          Ecn4Util.setValue(inContainer, "_userValidated5", reader.readString());
        }

        if (entitySchemaMinorVersion < 3) {
           Ecn4Util.setValue(inContainer, "_mnRStatus", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_mnRStatus", reader.readString());
        }

        // The boolean default is false, so payloads older than minor 4 report no direct handling.
        if (entitySchemaMinorVersion < 4) {
           Ecn4Util.setValue(inContainer, "_directHandling", false); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_directHandling", reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 5) {
           Ecn4Util.setValue(inContainer, "_chassisType", ""); // default
           Ecn4Util.setValue(inContainer, "_chassisLineOp", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_chassisType", reader.readString());
          Ecn4Util.setValue(inContainer, "_chassisLineOp", reader.readString());
        }

        if (entitySchemaMinorVersion < 6) {
           Ecn4Util.setValue(inContainer, "_n4StowFactor", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_n4StowFactor", reader.readString());
        }

        if (entitySchemaMinorVersion < 7) {
           Ecn4Util.setValue(inContainer, "_railRASPriorityContainer", false); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_railRASPriorityContainer", reader.readBooleanObject());
        }

        // The default is the long 0. A payload at minor 8 or higher supplies the value from
        // readIntObject instead.
        if (entitySchemaMinorVersion < 8) {
           Ecn4Util.setValue(inContainer, "_reservedForCheId", 0L); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_reservedForCheId", reader.readIntObject());
        }

        // Minor 9 added five fields in one block. A payload at minor 8 or lower gets empty slots,
        // zero scores and the timestamp default, while a newer payload reads all five in this
        // order.
        if (entitySchemaMinorVersion < 9) {
           Ecn4Util.setValue(inContainer, "_housekeepingCurrentSlot", ""); // default
           Ecn4Util.setValue(inContainer, "_housekeepingFutureSlot", ""); // default
           Ecn4Util.setValue(inContainer, "_housekeepingCurrentScore", 0L); // default
           Ecn4Util.setValue(inContainer, "_housekeepingFutureScore", 0L); // default
           // The default is whatever BentoInstant.parseStringToDate returns when given null. The
           // same expression supplies the default for _emptySelectionTime.
           Ecn4Util.setValue(inContainer, "_housekeepingTimeStamp", BentoInstant.parseStringToDate(null)); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_housekeepingCurrentSlot", reader.readString());
          Ecn4Util.setValue(inContainer, "_housekeepingFutureSlot", reader.readString());
          Ecn4Util.setValue(inContainer, "_housekeepingCurrentScore", reader.readIntObject());
          Ecn4Util.setValue(inContainer, "_housekeepingFutureScore", reader.readIntObject());
          Ecn4Util.setValue(inContainer, "_housekeepingTimeStamp", reader.readUTC());
        }

        if (entitySchemaMinorVersion < 10) {
           Ecn4Util.setValue(inContainer, "_n4StackingFactor", ""); // default
           Ecn4Util.setValue(inContainer, "_n4SectionFactor", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_n4StackingFactor", reader.readString());
          Ecn4Util.setValue(inContainer, "_n4SectionFactor", reader.readString());
        }

        // The rail tank type defaults to the long 0 when the payload predates minor 11.
        if (entitySchemaMinorVersion < 11) {
           Ecn4Util.setValue(inContainer, "_tankRailType", 0L); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_tankRailType", reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 12) {
           Ecn4Util.setValue(inContainer, "_n4OptimalRailTZSlot", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_n4OptimalRailTZSlot", reader.readString());
        }

        if (entitySchemaMinorVersion < 13) {
           Ecn4Util.setValue(inContainer, "_emptySelectionTime", BentoInstant.parseStringToDate(null)); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_emptySelectionTime", reader.readUTC());
        }

        if (entitySchemaMinorVersion < 14) {
           Ecn4Util.setValue(inContainer, "_opdPort2", ""); // default
           Ecn4Util.setValue(inContainer, "_opdPort3", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_opdPort2", reader.readString());
          Ecn4Util.setValue(inContainer, "_opdPort3", reader.readString());
        }

        if (entitySchemaMinorVersion < 15) {
           Ecn4Util.setValue(inContainer, "_carrierIncompatibilityReason", 0L); // default
        }
        else {
          // Read as a byte once the payload is at minor 15 or higher, matching writeByte in the
          // writers.
          Ecn4Util.setValue(inContainer, "_carrierIncompatibilityReason", reader.readByteObject());
        }

        if (entitySchemaMinorVersion < 16) {
           Ecn4Util.setValue(inContainer, "_projDischPort", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_projDischPort", reader.readString());
        }

        if (entitySchemaMinorVersion < 17) {
           Ecn4Util.setValue(inContainer, "_archCommodity", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_archCommodity", reader.readString());
        }

        // Minor 18 added three fields at once. A payload at minor 17 gets 0L for all three, while
        // one at minor 18 or higher reads two bytes around one long.
        if (entitySchemaMinorVersion < 18) {
           Ecn4Util.setValue(inContainer, "_railConeStatus", 0L); // default
           Ecn4Util.setValue(inContainer, "_unitCombo", 0L); // default
           Ecn4Util.setValue(inContainer, "_eqUnitRole", 0L); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_railConeStatus", reader.readByteObject());
          // The only long-width value in the layout, read with readLongObject and written with
          // writeLong.
          Ecn4Util.setValue(inContainer, "_unitCombo", reader.readLongObject());
          Ecn4Util.setValue(inContainer, "_eqUnitRole", reader.readByteObject());
        }

        // This is the last gated block. A payload at minor 19 or higher reads it, and any values a
        // higher minor might place after it are left unread.
        if (entitySchemaMinorVersion < 19) {
           Ecn4Util.setValue(inContainer, "_n4SegregationFactor", ""); // default
        }
        else {
          Ecn4Util.setValue(inContainer, "_n4SegregationFactor", reader.readString());
        }


        // Runs last so that the queued task sees a fully populated container. It runs on every
        // update as well as on create, so each update queues a new lookup task.
        refreshContainerReferences(inContainer, inTaskQueue);
    }

    /**
     * The null-key precondition is checked here, before queueing. A container without a key fails
     * when it is populated, rather than later when the queue runs.
     */
    private void refreshContainerReferences(@NotNull final Container inContainer, @NotNull final ITaskQueue inTaskQueue) {
        if (inContainer.getKey() == null) {
           throw new IllegalStateException("inContainer key must not be null: " + inContainer);
        }

        // The lookup is deferred into an ITask that captures the container. It needs the
        // IEcn4Context supplied at execution time, which provides both the mapper and the
        // lifecycle state.
        inTaskQueue.add(new ITask(){

            @Override
            public void execute(@NotNull final IEcn4Context inContext) {
                final IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                // The position is looked up with the container's own key. For example, container
                // 42 links to the ContainerPosition stored under key 42.
                final Long containerPositionKey = inContainer.getKey();
                ContainerPosition containerPosition = containerPositionMapper.getByKey(containerPositionKey);

                // The missing-position handler is consulted only while the context is
                // INITIALIZING. In any other state, a missing position is simply stored as null,
                // with no log entry and no exception.
                if (containerPosition == null && inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                   containerPosition = handleMissingContainerPosition(inContainer, containerPositionKey, inContext);
                }

                // Both the reference and its key are written. The key resolver in
                // getKeyResolverMap reads this cached key rather than following the reference.
                Ecn4Util.setValue(inContainer, "_containerPositionRef", containerPosition);
                Ecn4Util.setValue(inContainer, "_containerPositionGkey", Ecn4Util.getKey(containerPosition)); // Caches key also, while we are here      
            }
        });
    }
    
    /**
     * A protected hook that decides what a missing position means during initialization. It either
     * throws or returns null, and the caller stores whatever it returns as the container's
     * position.
     */
    @Nullable
    protected ContainerPosition handleMissingContainerPosition(@NotNull final Container inContainer, @NotNull final Long inContainerPositionKey, @NotNull final IEcn4Context inContext) {
        // The message shows the container key and the looked-up key, which are the same value
        // here. For example, key 42 gives "Container >42<: Unable to resolve containerPosition id:
        // 42".
        final String msg = String.format("Container >%s<: Unable to resolve containerPosition id: %s", inContainer.getKey(), inContainerPositionKey);
        
        // The setting is read from the context's application settings on every call. Its Boolean
        // result is unboxed with booleanValue.
        final boolean allowIllegalRefs = inContext.getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();

        // When the setting is false, the IllegalStateException propagates out of the task's
        // execute method.
        if (!allowIllegalRefs) {
           throw new IllegalStateException(msg);
        }
        
        // When the setting is true, the message is logged at error level and null is returned, so
        // the container is left without a position.
        LOGGER.error(msg);
        return null;
    }
    
    /**
     * Declares that containers refer to exactly one other domain class. A fresh mutable set is
     * built on each call, so a caller that changes the returned set does not affect later calls.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        final Set<Class<? extends IDomainObject>> fromContainerReferredClasses = new HashSet<Class<? extends IDomainObject>>();

        fromContainerReferredClasses.add(ContainerPosition.class);

        return fromContainerReferredClasses;
    }
    
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // A new map on each call, holding a single entry that maps ContainerPosition to the
        // resolver below.
        final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        final IKeyResolver resolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull final IDomainObject inDomainObject) {
                // Casts to AbstractContainer, so passing any other domain type throws
                // ClassCastException. It returns the position key cached by the reference task, so
                // before that task runs it returns whatever the field held beforehand.
                return ((AbstractContainer) inDomainObject).getAllFields().getContainerPositionGkey();
            }
        };

        resolverMap.put(ContainerPosition.class, resolver);

        return resolverMap;
    }

    //-----------------------------------------------------------------
    //
    // XPS OBJECT <--> DOMAIN OBJECT conversion methods
    //
    //-----------------------------------------------------------------

    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull final Container inDomainObject) {
        
        // Metadata comes from the object's own fields. tableId and objectVersion are narrowed with
        // intValue below, so a null value throws NullPointerException and a value above
        // Integer.MAX_VALUE wraps; for example, 2147483648 becomes -2147483648.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
        
        // The originator and the first two labels are fixed. The third label has
        // TransactionOwner.getOwner() appended, evaluated at the moment of serialization.
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("N4"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        // write data for this level
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The header always carries the current constants, so the output is read by the newest
        // branch of every version gate.
        xpsObject.writeShort((long) ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort((long) ENTITY_SCHEMA_MINOR_VERSION);

        // Fields are written in the same sequence in which updateContainer and createValues read
        // them. Any reordering here has to be mirrored in both readers and in createXpsObject.
        xpsObject.writeInt(inDomainObject.getAllFields().getBundleKey());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUpdateTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getLastMoveTime());
        // The boolean run, paired position for position with the readBooleanObject calls in both
        // readers.
        xpsObject.writeBoolean(inDomainObject.getAllFields().getPreferCelsiusTemp());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDesiredOnPowerState());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSentReeferRequest());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getOD());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTynes());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getLiveReefer());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDamage());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getHold1());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getHold2());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getHold3());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getChanged());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getFolded());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getCOU());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getUnVerified());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getMultHazard());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getOnPower());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getWasDelivered());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getAddSlaveHeights());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTransferableRelease());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getValidateReleaseGroup());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getWheeledCare());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getMustPlanToWheels());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSpecialBox());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getAddSlaveWeights());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getVerifiedLoadList());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getPlugProjection());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getStop());
        // The integer-width fields are written with writeInt and read back with readIntObject.
        xpsObject.writeInt(inDomainObject.getAllFields().getEquipmentHeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getWeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getWeightAdvised());
        xpsObject.writeInt(inDomainObject.getAllFields().getWeightGateMeasured());
        xpsObject.writeInt(inDomainObject.getAllFields().getWeightYardMeasured());
        // The temperature floats, paired with readFloatObject.
        xpsObject.writeFloat(inDomainObject.getAllFields().getReeferTemp());
        xpsObject.writeFloat(inDomainObject.getAllFields().getUpperReeferTemp());
        xpsObject.writeFloat(inDomainObject.getAllFields().getLowerReeferTemp());
        xpsObject.writeInt(inDomainObject.getAllFields().getOverdimensionTop());
        xpsObject.writeInt(inDomainObject.getAllFields().getOverdimensionRight());
        xpsObject.writeInt(inDomainObject.getAllFields().getOverdimensionLeft());
        xpsObject.writeInt(inDomainObject.getAllFields().getOverdimensionFront());
        xpsObject.writeInt(inDomainObject.getAllFields().getOverdimensionBack());
        xpsObject.writeString(inDomainObject.getAllFields().getArriveVisit());
        xpsObject.writeString(inDomainObject.getAllFields().getDepartVisit());
        // The single-character fields, paired with readCharObject.
        xpsObject.writeChar(inDomainObject.getAllFields().getQArrive());
        xpsObject.writeChar(inDomainObject.getAllFields().getQDepart());
        xpsObject.writeChar(inDomainObject.getAllFields().getQCategory());
        xpsObject.writeChar(inDomainObject.getAllFields().getQStatus());
        xpsObject.writeChar(inDomainObject.getAllFields().getQReeferType());
        xpsObject.writeChar(inDomainObject.getAllFields().getQRehandle());
        xpsObject.writeChar(inDomainObject.getAllFields().getQHazStowReq());
        xpsObject.writeChar(inDomainObject.getAllFields().getQEquipmentType());
        xpsObject.writeChar(inDomainObject.getAllFields().getQCheckDigit());
        xpsObject.writeChar(inDomainObject.getAllFields().getQFtxQualifier());
        xpsObject.writeString(inDomainObject.getAllFields().getEquipmentId());
        xpsObject.writeString(inDomainObject.getAllFields().getBookingNumber());
        xpsObject.writeString(inDomainObject.getAllFields().getService());
        xpsObject.writeString(inDomainObject.getAllFields().getEquipmentType());
        xpsObject.writeString(inDomainObject.getAllFields().getLoadPort());
        xpsObject.writeString(inDomainObject.getAllFields().getDischargePort());
        xpsObject.writeString(inDomainObject.getAllFields().getDestination());
        xpsObject.writeString(inDomainObject.getAllFields().getOrigin());
        xpsObject.writeString(inDomainObject.getAllFields().getEquipmentFeature());
        xpsObject.writeString(inDomainObject.getAllFields().getLineOperator());
        xpsObject.writeString(inDomainObject.getAllFields().getGroup());
        xpsObject.writeString(inDomainObject.getAllFields().getStow1());
        xpsObject.writeString(inDomainObject.getAllFields().getStow2());
        xpsObject.writeString(inDomainObject.getAllFields().getStow3());
        xpsObject.writeString(inDomainObject.getAllFields().getCommodity());
        xpsObject.writeString(inDomainObject.getAllFields().getRemarks());
        // The hazard list is written in one call and read back with readStringArrayList.
        xpsObject.writeStringArray(inDomainObject.getAllFields().getHazards());
        xpsObject.writeString(inDomainObject.getAllFields().getUserValidated1());
        xpsObject.writeString(inDomainObject.getAllFields().getUserValidated2());
        xpsObject.writeString(inDomainObject.getAllFields().getUserValidated3());
        xpsObject.writeString(inDomainObject.getAllFields().getUser1());
        xpsObject.writeString(inDomainObject.getAllFields().getUser2());
        xpsObject.writeString(inDomainObject.getAllFields().getUser3());
        xpsObject.writeString(inDomainObject.getAllFields().getUser4());
        xpsObject.writeString(inDomainObject.getAllFields().getUser5());
        xpsObject.writeString(inDomainObject.getAllFields().getUser6());
        xpsObject.writeString(inDomainObject.getAllFields().getUser7());
        xpsObject.writeString(inDomainObject.getAllFields().getUser8());
        xpsObject.writeString(inDomainObject.getAllFields().getUser9());
        xpsObject.writeString(inDomainObject.getAllFields().getUser10());
        xpsObject.writeString(inDomainObject.getAllFields().getUserA());
        xpsObject.writeString(inDomainObject.getAllFields().getUserB());
        xpsObject.writeString(inDomainObject.getAllFields().getUserC());
        xpsObject.writeString(inDomainObject.getAllFields().getUserD());
        xpsObject.writeString(inDomainObject.getAllFields().getUserE());
        xpsObject.writeString(inDomainObject.getAllFields().getUserF());
        xpsObject.writeString(inDomainObject.getAllFields().getUserG());
        xpsObject.writeString(inDomainObject.getAllFields().getUserH());
        xpsObject.writeString(inDomainObject.getAllFields().getUserI());
        xpsObject.writeString(inDomainObject.getAllFields().getUserJ());
        xpsObject.writeString(inDomainObject.getAllFields().getUserK());
        xpsObject.writeString(inDomainObject.getAllFields().getUserL());
        xpsObject.writeString(inDomainObject.getAllFields().getUserM());
        xpsObject.writeString(inDomainObject.getAllFields().getUserN());
        xpsObject.writeString(inDomainObject.getAllFields().getUserO());
        xpsObject.writeString(inDomainObject.getAllFields().getHostKey());
        xpsObject.writeString(inDomainObject.getAllFields().getChassis());
        xpsObject.writeString(inDomainObject.getAllFields().getTransId());
        // The UTC dates, paired with readUTC in the same order.
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate1());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate2());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate3());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate4());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate5());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate6());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate7());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUfvFlexDate8());
        xpsObject.writeUTC(inDomainObject.getAllFields().getRnDTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getYardInTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getYardOutTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getAppointmentTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getUserTime());
        xpsObject.writeUTC(inDomainObject.getAllFields().getLastReeferTime());
        xpsObject.writeFloat(inDomainObject.getAllFields().getLastReeferTemp());
        xpsObject.writeUTC(inDomainObject.getAllFields().getInventoryTime());
        xpsObject.writeString(inDomainObject.getAllFields().getBundledOn());
        xpsObject.writeInt(inDomainObject.getAllFields().getTareWeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getPayload());
        xpsObject.writeString(inDomainObject.getAllFields().getEquipRequestId());
        xpsObject.writeString(inDomainObject.getAllFields().getNote());

        // The slave collection is written through the helper: a count followed by three values per
        // element, at the same position where the readers call getBundleSlavesFromXpsObject.
        setBundleSlavesOnXpsObject(inDomainObject.getAllFields().getBundleSlaves(), xpsObject); // Collection

        xpsObject.writeString(inDomainObject.getAllFields().getDamageCode());
        xpsObject.writeInt(inDomainObject.getAllFields().getVisitState());
        xpsObject.writeInt(inDomainObject.getAllFields().getTransitState());
        xpsObject.writeString(inDomainObject.getAllFields().getFireCode());
        xpsObject.writeInt(inDomainObject.getAllFields().getDrayStatus());
        xpsObject.writeString(inDomainObject.getAllFields().getSeal1());
        xpsObject.writeString(inDomainObject.getAllFields().getSeal2());
        xpsObject.writeString(inDomainObject.getAllFields().getSeal3());
        xpsObject.writeString(inDomainObject.getAllFields().getSeal4());
        xpsObject.writeString(inDomainObject.getAllFields().getPositionOnTruck());
        xpsObject.writeString(inDomainObject.getAllFields().getTruckLicense());
        xpsObject.writeString(inDomainObject.getAllFields().getTruckCompany());
        xpsObject.writeString(inDomainObject.getAllFields().getTruckDriver());
        xpsObject.writeString(inDomainObject.getAllFields().getCustomsAgent());
        xpsObject.writeString(inDomainObject.getAllFields().getShipper());
        xpsObject.writeString(inDomainObject.getAllFields().getConsignee());
        xpsObject.writeString(inDomainObject.getAllFields().getExchangeLane());
        xpsObject.writeString(inDomainObject.getAllFields().getContainerGrade());
        xpsObject.writeString(inDomainObject.getAllFields().getImportDelivGroup());
        xpsObject.writeString(inDomainObject.getAllFields().getECn());
        xpsObject.writeString(inDomainObject.getAllFields().getReeferComment());
        xpsObject.writeString(inDomainObject.getAllFields().getDeliveryTask());
        xpsObject.writeString(inDomainObject.getAllFields().getOpdPort1());
        xpsObject.writeString(inDomainObject.getAllFields().getBillOfLading());
        xpsObject.writeString(inDomainObject.getAllFields().getBoxStrength());
        xpsObject.writeString(inDomainObject.getAllFields().getLowBillOfLading());
        xpsObject.writeString(inDomainObject.getAllFields().getBookingRelease());
        xpsObject.writeString(inDomainObject.getAllFields().getContainerCondition());
        xpsObject.writeString(inDomainObject.getAllFields().getFacilityId());
        // Written as a byte; the readers use readByteObject.
        xpsObject.writeByte(inDomainObject.getAllFields().getLocOrientation());
        xpsObject.writeStringArray(inDomainObject.getAllFields().getFlexStringsCntr());
        // The post-base fields are written unconditionally, so the output always has the full
        // minor-19 layout and readers of it take every else branch.
        xpsObject.writeString(inDomainObject.getAllFields().getUserValidated4());
        xpsObject.writeString(inDomainObject.getAllFields().getUserValidated5());
        xpsObject.writeString(inDomainObject.getAllFields().getMnRStatus());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDirectHandling());
        xpsObject.writeString(inDomainObject.getAllFields().getChassisType());
        xpsObject.writeString(inDomainObject.getAllFields().getChassisLineOp());
        xpsObject.writeString(inDomainObject.getAllFields().getN4StowFactor());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getRailRASPriorityContainer());
        xpsObject.writeInt(inDomainObject.getAllFields().getReservedForCheId());
        xpsObject.writeString(inDomainObject.getAllFields().getHousekeepingCurrentSlot());
        xpsObject.writeString(inDomainObject.getAllFields().getHousekeepingFutureSlot());
        xpsObject.writeInt(inDomainObject.getAllFields().getHousekeepingCurrentScore());
        xpsObject.writeInt(inDomainObject.getAllFields().getHousekeepingFutureScore());
        xpsObject.writeUTC(inDomainObject.getAllFields().getHousekeepingTimeStamp());
        xpsObject.writeString(inDomainObject.getAllFields().getN4StackingFactor());
        xpsObject.writeString(inDomainObject.getAllFields().getN4SectionFactor());
        xpsObject.writeInt(inDomainObject.getAllFields().getTankRailType());
        xpsObject.writeString(inDomainObject.getAllFields().getN4OptimalRailTZSlot());
        xpsObject.writeUTC(inDomainObject.getAllFields().getEmptySelectionTime());
        xpsObject.writeString(inDomainObject.getAllFields().getOpdPort2());
        xpsObject.writeString(inDomainObject.getAllFields().getOpdPort3());
        xpsObject.writeByte(inDomainObject.getAllFields().getCarrierIncompatibilityReason());
        xpsObject.writeString(inDomainObject.getAllFields().getProjDischPort());
        xpsObject.writeString(inDomainObject.getAllFields().getArchCommodity());
        xpsObject.writeByte(inDomainObject.getAllFields().getRailConeStatus());
        // The only writeLong in the layout, matching readLongObject in the readers.
        xpsObject.writeLong(inDomainObject.getAllFields().getUnitCombo());
        xpsObject.writeByte(inDomainObject.getAllFields().getEqUnitRole());
        // The last field. A new field must be appended after this one, with
        // ENTITY_SCHEMA_MINOR_VERSION raised and a gated read added at the end of both readers.
        xpsObject.writeString(inDomainObject.getAllFields().getN4SegregationFactor());

        // The returned XpsObject holds the header, the base fields, the slave collection and every
        // gated field, in read order.
        return xpsObject;
    }

    /**
     * Builds the same layout as asXpsObject from a map instead of a domain object. A missing key
     * gives null from get, and a value of the wrong type throws ClassCastException at its cast.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
       // The five metadata values use the shared metafield keys. TABLE_ID and OBJECT_VERSION must
       // be Long values, because they are narrowed with intValue below and a null throws
       // NullPointerException.
       final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
       final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
       final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
       final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
       final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

       // Same metadata construction as asXpsObject, including the transaction owner captured at
       // the time of the call.
       final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(Originator.valueOf("N4"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        // write data for this level
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The header always carries the current major and minor values, whatever version the map's
        // values were read from.
        xpsObject.writeShort((long) ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort((long) ENTITY_SCHEMA_MINOR_VERSION);

       // Integer-width fields are expected as Long, the type convert produces for them, and are
       // written with writeInt.
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.BUNDLE_KEY));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UPDATE_TIME));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.LAST_MOVE_TIME));
       // Boolean entries are cast to Boolean; a value stored as text, for example, would throw
       // ClassCastException here.
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.PREFER_CELSIUS_TEMP));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.SENT_REEFER_REQUEST));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.OD));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.TYNES));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.LIVE_REEFER));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.DAMAGE));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.HOLD_1));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.HOLD_2));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.HOLD_3));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.CHANGED));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.FOLDED));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.COU));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.UN_VERIFIED));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.MULT_HAZARD));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.ON_POWER));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.WAS_DELIVERED));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.ADD_SLAVE_HEIGHTS));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.TRANSFERABLE_RELEASE));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.VALIDATE_RELEASE_GROUP));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.WHEELED_CARE));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.MUST_PLAN_TO_WHEELS));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.SPECIAL_BOX));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.ADD_SLAVE_WEIGHTS));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.VERIFIED_LOAD_LIST));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.PLUG_PROJECTION));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.STOP));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.EQUIPMENT_HEIGHT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.WEIGHT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.WEIGHT_ADVISED));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.WEIGHT_GATE_MEASURED));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.WEIGHT_YARD_MEASURED));
       // Temperature entries must be Float, the type convert returns for these fields.
       xpsObject.writeFloat((Float) inValues.get(ContainerArgoBizMetafield.REEFER_TEMP));
       xpsObject.writeFloat((Float) inValues.get(ContainerArgoBizMetafield.UPPER_REEFER_TEMP));
       xpsObject.writeFloat((Float) inValues.get(ContainerArgoBizMetafield.LOWER_REEFER_TEMP));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.OVERDIMENSION_TOP));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.OVERDIMENSION_RIGHT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.OVERDIMENSION_LEFT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.OVERDIMENSION_FRONT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.OVERDIMENSION_BACK));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.ARRIVE_VISIT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.DEPART_VISIT));
       // Character entries must be Character, the type convert returns for these fields.
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_ARRIVE));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_DEPART));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_CATEGORY));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_STATUS));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_REEFER_TYPE));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_REHANDLE));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_HAZ_STOW_REQ));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_CHECK_DIGIT));
       xpsObject.writeChar((Character) inValues.get(ContainerArgoBizMetafield.Q_FTX_QUALIFIER));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.EQUIPMENT_ID));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.BOOKING_NUMBER));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.SERVICE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.EQUIPMENT_TYPE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.LOAD_PORT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.DISCHARGE_PORT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.DESTINATION));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.ORIGIN));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.EQUIPMENT_FEATURE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.LINE_OPERATOR));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.GROUP));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.STOW_1));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.STOW_2));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.STOW_3));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.COMMODITY));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.REMARKS));
       // The hazard entry is cast to a raw Collection for writeStringArray. This is one of the
       // unchecked conversions covered by the class-level suppression.
       xpsObject.writeStringArray((Collection) inValues.get(ContainerArgoBizMetafield.HAZARDS));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_VALIDATED_1));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_VALIDATED_2));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_VALIDATED_3));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_1));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_2));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_3));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_4));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_5));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_6));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_7));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_8));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_9));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_10));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERA));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERB));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERC));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERD));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERF));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERG));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERH));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERI));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERJ));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERK));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERL));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERM));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERN));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USERO));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.HOST_KEY));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CHASSIS));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.TRANS_ID));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_1));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_2));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_3));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_4));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_5));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_6));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_7));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.UFV_FLEX_DATE_8));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.RN_D_TIME));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.YARD_IN_TIME));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.YARD_OUT_TIME));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.APPOINTMENT_TIME));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.USER_TIME));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.LAST_REEFER_TIME));
       xpsObject.writeFloat((Float) inValues.get(ContainerArgoBizMetafield.LAST_REEFER_TEMP));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.INVENTORY_TIME));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.BUNDLED_ON));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.TARE_WEIGHT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.PAYLOAD));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.EQUIP_REQUEST_ID));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.NOTE));

        // The slave entry must be a Collection of three-element Object arrays. A null entry is
        // written as an empty collection by the helper.
        setBundleSlavesOnXpsObject((Collection) inValues.get(ContainerArgoBizMetafield.BUNDLE_SLAVES), xpsObject); // Collection

       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.DAMAGE_CODE));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.VISIT_STATE));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.TRANSIT_STATE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.FIRE_CODE));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.DRAY_STATUS));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.SEAL_1));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.SEAL_2));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.SEAL_3));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.SEAL_4));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.POSITION_ON_TRUCK));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.TRUCK_LICENSE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.TRUCK_COMPANY));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.TRUCK_DRIVER));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CUSTOMS_AGENT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.SHIPPER));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CONSIGNEE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.EXCHANGE_LANE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CONTAINER_GRADE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.IMPORT_DELIV_GROUP));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.E_CN));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.REEFER_COMMENT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.DELIVERY_TASK));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.OPD_PORT_1));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.BILL_OF_LADING));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.BOX_STRENGTH));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.LOW_BILL_OF_LADING));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.BOOKING_RELEASE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CONTAINER_CONDITION));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.FACILITY_ID));
       // Byte-width fields are expected as Long, the type convert produces with Byte.parseByte,
       // and are written with writeByte.
       xpsObject.writeByte((Long) inValues.get(ContainerArgoBizMetafield.LOC_ORIENTATION));
       xpsObject.writeStringArray((Collection) inValues.get(ContainerArgoBizMetafield.FLEX_STRINGS_CNTR));
       // The post-base entries are written unconditionally, so the map needs every one of them.
       // createValues always supplies them, filling defaults for older payloads.
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_VALIDATED_4));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.USER_VALIDATED_5));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.MN_R_STATUS));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.DIRECT_HANDLING));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CHASSIS_TYPE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.CHASSIS_LINE_OP));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.N4_STOW_FACTOR));
       xpsObject.writeBoolean((Boolean) inValues.get(ContainerArgoBizMetafield.RAIL_RAS_PRIORITY_CONTAINER));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SLOT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SLOT));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SCORE));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SCORE));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.HOUSEKEEPING_TIME_STAMP));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.N4_STACKING_FACTOR));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.N4_SECTION_FACTOR));
       xpsObject.writeInt((Long) inValues.get(ContainerArgoBizMetafield.TANK_RAIL_TYPE));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT));
       xpsObject.writeUTC((Date) inValues.get(ContainerArgoBizMetafield.EMPTY_SELECTION_TIME));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.OPD_PORT_2));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.OPD_PORT_3));
       xpsObject.writeByte((Long) inValues.get(ContainerArgoBizMetafield.CARRIER_INCOMPATIBILITY_REASON));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.PROJ_DISCH_PORT));
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.ARCH_COMMODITY));
       xpsObject.writeByte((Long) inValues.get(ContainerArgoBizMetafield.RAIL_CONE_STATUS));
       // UNIT_COMBO is the only entry written as a full long.
       xpsObject.writeLong((Long) inValues.get(ContainerArgoBizMetafield.UNIT_COMBO));
       xpsObject.writeByte((Long) inValues.get(ContainerArgoBizMetafield.EQ_UNIT_ROLE));
       // The last entry, mirroring the end of asXpsObject. Both writers must grow together.
       xpsObject.writeString((String) inValues.get(ContainerArgoBizMetafield.N4_SEGREGATION_FACTOR));

        return xpsObject;
    }

    /**
     * Decodes a payload into a map instead of a domain object, using the same read order and
     * version gates as updateContainer. Metadata goes under the shared metafield keys and payload
     * fields under the container metafield keys.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
        // A new HashMap is built on each call and handed to the caller, and nothing else here
        // keeps a reference to it.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        // The table id and object version are widened to long, matching the Long casts that
        // createXpsObject applies to the same keys.
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());
        
        final IXpsObjectReader reader = inXpsObject.getReader();
        
        // The header shorts come first, and only the major value is checked.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        
        // Same rule and message as in updateContainer. Here a failure discards the partly filled
        // map, so no caller-visible state changes.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]", entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
           
           LOGGER.error(message);
           throw new IllegalArgumentException(message);
        }
        
        // The base fields, read in the fixed order shared with updateContainer.
        values.put(ContainerArgoBizMetafield.BUNDLE_KEY, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.UPDATE_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.LAST_MOVE_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.PREFER_CELSIUS_TEMP, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.SENT_REEFER_REQUEST, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.OD, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.TYNES, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.LIVE_REEFER, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.DAMAGE, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.HOLD_1, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.HOLD_2, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.HOLD_3, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.CHANGED, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.FOLDED, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.COU, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.UN_VERIFIED, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.MULT_HAZARD, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.ON_POWER, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.WAS_DELIVERED, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.ADD_SLAVE_HEIGHTS, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.TRANSFERABLE_RELEASE, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.VALIDATE_RELEASE_GROUP, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.WHEELED_CARE, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.MUST_PLAN_TO_WHEELS, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.SPECIAL_BOX, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.ADD_SLAVE_WEIGHTS, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.VERIFIED_LOAD_LIST, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.PLUG_PROJECTION, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.STOP, reader.readBooleanObject());
        values.put(ContainerArgoBizMetafield.EQUIPMENT_HEIGHT, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.WEIGHT, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.WEIGHT_ADVISED, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.WEIGHT_GATE_MEASURED, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.WEIGHT_YARD_MEASURED, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.REEFER_TEMP, reader.readFloatObject());
        values.put(ContainerArgoBizMetafield.UPPER_REEFER_TEMP, reader.readFloatObject());
        values.put(ContainerArgoBizMetafield.LOWER_REEFER_TEMP, reader.readFloatObject());
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_TOP, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_RIGHT, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_LEFT, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_FRONT, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_BACK, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.ARRIVE_VISIT, reader.readString());
        values.put(ContainerArgoBizMetafield.DEPART_VISIT, reader.readString());
        values.put(ContainerArgoBizMetafield.Q_ARRIVE, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_DEPART, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_CATEGORY, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_STATUS, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_REEFER_TYPE, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_REHANDLE, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_HAZ_STOW_REQ, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_CHECK_DIGIT, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.Q_FTX_QUALIFIER, reader.readCharObject());
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, reader.readString());
        values.put(ContainerArgoBizMetafield.BOOKING_NUMBER, reader.readString());
        values.put(ContainerArgoBizMetafield.SERVICE, reader.readString());
        values.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, reader.readString());
        values.put(ContainerArgoBizMetafield.LOAD_PORT, reader.readString());
        values.put(ContainerArgoBizMetafield.DISCHARGE_PORT, reader.readString());
        values.put(ContainerArgoBizMetafield.DESTINATION, reader.readString());
        values.put(ContainerArgoBizMetafield.ORIGIN, reader.readString());
        values.put(ContainerArgoBizMetafield.EQUIPMENT_FEATURE, reader.readString());
        values.put(ContainerArgoBizMetafield.LINE_OPERATOR, reader.readString());
        values.put(ContainerArgoBizMetafield.GROUP, reader.readString());
        values.put(ContainerArgoBizMetafield.STOW_1, reader.readString());
        values.put(ContainerArgoBizMetafield.STOW_2, reader.readString());
        values.put(ContainerArgoBizMetafield.STOW_3, reader.readString());
        values.put(ContainerArgoBizMetafield.COMMODITY, reader.readString());
        values.put(ContainerArgoBizMetafield.REMARKS, reader.readString());
        values.put(ContainerArgoBizMetafield.HAZARDS, reader.readStringArrayList());
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_1, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_2, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_3, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_1, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_2, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_3, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_4, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_5, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_6, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_7, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_8, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_9, reader.readString());
        values.put(ContainerArgoBizMetafield.USER_10, reader.readString());
        values.put(ContainerArgoBizMetafield.USERA, reader.readString());
        values.put(ContainerArgoBizMetafield.USERB, reader.readString());
        values.put(ContainerArgoBizMetafield.USERC, reader.readString());
        values.put(ContainerArgoBizMetafield.USERD, reader.readString());
        values.put(ContainerArgoBizMetafield.USERE, reader.readString());
        values.put(ContainerArgoBizMetafield.USERF, reader.readString());
        values.put(ContainerArgoBizMetafield.USERG, reader.readString());
        values.put(ContainerArgoBizMetafield.USERH, reader.readString());
        values.put(ContainerArgoBizMetafield.USERI, reader.readString());
        values.put(ContainerArgoBizMetafield.USERJ, reader.readString());
        values.put(ContainerArgoBizMetafield.USERK, reader.readString());
        values.put(ContainerArgoBizMetafield.USERL, reader.readString());
        values.put(ContainerArgoBizMetafield.USERM, reader.readString());
        values.put(ContainerArgoBizMetafield.USERN, reader.readString());
        values.put(ContainerArgoBizMetafield.USERO, reader.readString());
        values.put(ContainerArgoBizMetafield.HOST_KEY, reader.readString());
        values.put(ContainerArgoBizMetafield.CHASSIS, reader.readString());
        values.put(ContainerArgoBizMetafield.TRANS_ID, reader.readString());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_1, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_2, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_3, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_4, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_5, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_6, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_7, reader.readUTC());
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_8, reader.readUTC());
        values.put(ContainerArgoBizMetafield.RN_D_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.YARD_IN_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.YARD_OUT_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.APPOINTMENT_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.USER_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.LAST_REEFER_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.LAST_REEFER_TEMP, reader.readFloatObject());
        values.put(ContainerArgoBizMetafield.INVENTORY_TIME, reader.readUTC());
        values.put(ContainerArgoBizMetafield.BUNDLED_ON, reader.readString());
        values.put(ContainerArgoBizMetafield.TARE_WEIGHT, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.PAYLOAD, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.EQUIP_REQUEST_ID, reader.readString());
        values.put(ContainerArgoBizMetafield.NOTE, reader.readString());
        // Read through the same helper as updateContainer, so the count and the slave triples are
        // consumed at this exact position.
        values.put(ContainerArgoBizMetafield.BUNDLE_SLAVES, getBundleSlavesFromXpsObject(reader)); // Collection
        values.put(ContainerArgoBizMetafield.DAMAGE_CODE, reader.readString());
        values.put(ContainerArgoBizMetafield.VISIT_STATE, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.TRANSIT_STATE, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.FIRE_CODE, reader.readString());
        values.put(ContainerArgoBizMetafield.DRAY_STATUS, reader.readIntObject());
        values.put(ContainerArgoBizMetafield.SEAL_1, reader.readString());
        values.put(ContainerArgoBizMetafield.SEAL_2, reader.readString());
        values.put(ContainerArgoBizMetafield.SEAL_3, reader.readString());
        values.put(ContainerArgoBizMetafield.SEAL_4, reader.readString());
        values.put(ContainerArgoBizMetafield.POSITION_ON_TRUCK, reader.readString());
        values.put(ContainerArgoBizMetafield.TRUCK_LICENSE, reader.readString());
        values.put(ContainerArgoBizMetafield.TRUCK_COMPANY, reader.readString());
        values.put(ContainerArgoBizMetafield.TRUCK_DRIVER, reader.readString());
        values.put(ContainerArgoBizMetafield.CUSTOMS_AGENT, reader.readString());
        values.put(ContainerArgoBizMetafield.SHIPPER, reader.readString());
        values.put(ContainerArgoBizMetafield.CONSIGNEE, reader.readString());
        values.put(ContainerArgoBizMetafield.EXCHANGE_LANE, reader.readString());
        values.put(ContainerArgoBizMetafield.CONTAINER_GRADE, reader.readString());
        values.put(ContainerArgoBizMetafield.IMPORT_DELIV_GROUP, reader.readString());
        values.put(ContainerArgoBizMetafield.E_CN, reader.readString());
        values.put(ContainerArgoBizMetafield.REEFER_COMMENT, reader.readString());
        values.put(ContainerArgoBizMetafield.DELIVERY_TASK, reader.readString());
        values.put(ContainerArgoBizMetafield.OPD_PORT_1, reader.readString());
        values.put(ContainerArgoBizMetafield.BILL_OF_LADING, reader.readString());
        values.put(ContainerArgoBizMetafield.BOX_STRENGTH, reader.readString());
        values.put(ContainerArgoBizMetafield.LOW_BILL_OF_LADING, reader.readString());
        values.put(ContainerArgoBizMetafield.BOOKING_RELEASE, reader.readString());
        values.put(ContainerArgoBizMetafield.CONTAINER_CONDITION, reader.readString());
        values.put(ContainerArgoBizMetafield.FACILITY_ID, reader.readString());
        values.put(ContainerArgoBizMetafield.LOC_ORIENTATION, reader.readByteObject());
        values.put(ContainerArgoBizMetafield.FLEX_STRINGS_CNTR, reader.readStringArrayList());

        // The version gates and default values repeat those in updateContainer. A threshold change
        // in one reader has to be made in the other, or the two decoders will disagree on older
        // payloads.
        if (entitySchemaMinorVersion < 2) {
            values.put(ContainerArgoBizMetafield.USER_VALIDATED_4, ""); // default
            values.put(ContainerArgoBizMetafield.USER_VALIDATED_5, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.USER_VALIDATED_4, reader.readString());
          values.put(ContainerArgoBizMetafield.USER_VALIDATED_5, reader.readString());
        }

        if (entitySchemaMinorVersion < 3) {
            values.put(ContainerArgoBizMetafield.MN_R_STATUS, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.MN_R_STATUS, reader.readString());
        }

        if (entitySchemaMinorVersion < 4) {
            values.put(ContainerArgoBizMetafield.DIRECT_HANDLING, false); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.DIRECT_HANDLING, reader.readBooleanObject());
        }

        if (entitySchemaMinorVersion < 5) {
            values.put(ContainerArgoBizMetafield.CHASSIS_TYPE, ""); // default
            values.put(ContainerArgoBizMetafield.CHASSIS_LINE_OP, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.CHASSIS_TYPE, reader.readString());
          values.put(ContainerArgoBizMetafield.CHASSIS_LINE_OP, reader.readString());
        }

        if (entitySchemaMinorVersion < 6) {
            values.put(ContainerArgoBizMetafield.N4_STOW_FACTOR, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.N4_STOW_FACTOR, reader.readString());
        }

        if (entitySchemaMinorVersion < 7) {
            values.put(ContainerArgoBizMetafield.RAIL_RAS_PRIORITY_CONTAINER, false); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.RAIL_RAS_PRIORITY_CONTAINER, reader.readBooleanObject());
        }

        // The default is the long 0, matching the default that updateContainer uses for this
        // field.
        if (entitySchemaMinorVersion < 8) {
            values.put(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, 0L); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 9) {
            values.put(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SLOT, ""); // default
            values.put(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SLOT, ""); // default
            values.put(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SCORE, 0L); // default
            values.put(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SCORE, 0L); // default
            // The timestamp default is the value BentoInstant.parseStringToDate returns for null,
            // as in updateContainer.
            values.put(ContainerArgoBizMetafield.HOUSEKEEPING_TIME_STAMP, BentoInstant.parseStringToDate(null)); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SLOT, reader.readString());
          values.put(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SLOT, reader.readString());
          values.put(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SCORE, reader.readIntObject());
          values.put(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SCORE, reader.readIntObject());
          values.put(ContainerArgoBizMetafield.HOUSEKEEPING_TIME_STAMP, reader.readUTC());
        }

        if (entitySchemaMinorVersion < 10) {
            values.put(ContainerArgoBizMetafield.N4_STACKING_FACTOR, ""); // default
            values.put(ContainerArgoBizMetafield.N4_SECTION_FACTOR, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.N4_STACKING_FACTOR, reader.readString());
          values.put(ContainerArgoBizMetafield.N4_SECTION_FACTOR, reader.readString());
        }

        if (entitySchemaMinorVersion < 11) {
            values.put(ContainerArgoBizMetafield.TANK_RAIL_TYPE, 0L); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.TANK_RAIL_TYPE, reader.readIntObject());
        }

        if (entitySchemaMinorVersion < 12) {
            values.put(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, reader.readString());
        }

        if (entitySchemaMinorVersion < 13) {
            values.put(ContainerArgoBizMetafield.EMPTY_SELECTION_TIME, BentoInstant.parseStringToDate(null)); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.EMPTY_SELECTION_TIME, reader.readUTC());
        }

        if (entitySchemaMinorVersion < 14) {
            values.put(ContainerArgoBizMetafield.OPD_PORT_2, ""); // default
            values.put(ContainerArgoBizMetafield.OPD_PORT_3, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.OPD_PORT_2, reader.readString());
          values.put(ContainerArgoBizMetafield.OPD_PORT_3, reader.readString());
        }

        if (entitySchemaMinorVersion < 15) {
            values.put(ContainerArgoBizMetafield.CARRIER_INCOMPATIBILITY_REASON, 0L); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.CARRIER_INCOMPATIBILITY_REASON, reader.readByteObject());
        }

        if (entitySchemaMinorVersion < 16) {
            values.put(ContainerArgoBizMetafield.PROJ_DISCH_PORT, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.PROJ_DISCH_PORT, reader.readString());
        }

        if (entitySchemaMinorVersion < 17) {
            values.put(ContainerArgoBizMetafield.ARCH_COMMODITY, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.ARCH_COMMODITY, reader.readString());
        }

        // Minor 18 introduced three fields together, so all three are defaulted or read as one
        // group.
        if (entitySchemaMinorVersion < 18) {
            values.put(ContainerArgoBizMetafield.RAIL_CONE_STATUS, 0L); // default
            values.put(ContainerArgoBizMetafield.UNIT_COMBO, 0L); // default
            values.put(ContainerArgoBizMetafield.EQ_UNIT_ROLE, 0L); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.RAIL_CONE_STATUS, reader.readByteObject());
          values.put(ContainerArgoBizMetafield.UNIT_COMBO, reader.readLongObject());
          values.put(ContainerArgoBizMetafield.EQ_UNIT_ROLE, reader.readByteObject());
        }

        // The last gate. As in updateContainer, values beyond this point in a higher-minor payload
        // are not read.
        if (entitySchemaMinorVersion < 19) {
            values.put(ContainerArgoBizMetafield.N4_SEGREGATION_FACTOR, ""); // default
        }
        else {
          values.put(ContainerArgoBizMetafield.N4_SEGREGATION_FACTOR, reader.readString());
        }


        // Every gated branch stores a value under its key either way, so the map has the same key
        // set for every accepted minor version.
        return values;
    }
    
    /**
     * Parses a single field's text value into the type the other methods use, chosen by the field
     * name with its underscore prefix. A null value returns null for every known field except the
     * array fields, which reject non-null input. Any name not in the chain, including the metadata
     * and key fields, throws IllegalArgumentException.
     */
    @Override
    @Nullable
    public Object convert(@NotNull final String inFieldName, @Nullable final String inValue) throws IllegalArgumentException {
        if ("_bundleKey".equals(inFieldName)) {
           // Integer-width fields are parsed with Integer.parseInt and then widened to Long.
           // "1234" gives 1234L, while "3000000000" or "12.5" throws NumberFormatException, a
           // subclass of the declared IllegalArgumentException.
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_updateTime".equals(inFieldName)) {
           // Date fields are parsed by BentoInstant.parseStringToDate. The null test comes first,
           // so that method never sees null here.
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_lastMoveTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_preferCelsiusTemp".equals(inFieldName)) {
           // Boolean.parseBoolean never throws: "true" in any letter case gives true, and any
           // other text, such as "yes" or "1", gives false.
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_desiredOnPowerState".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_sentReeferRequest".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_od".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_tynes".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_liveReefer".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_damage".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_hold1".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_hold2".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_hold3".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_changed".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_folded".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_cou".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_unVerified".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_multHazard".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_onPower".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_wasDelivered".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_addSlaveHeights".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_transferableRelease".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_validateReleaseGroup".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_wheeledCare".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_mustPlanToWheels".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_specialBox".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_addSlaveWeights".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_verifiedLoadList".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_plugProjection".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_stop".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_equipmentHeight".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_weight".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_weightAdvised".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_weightGateMeasured".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_weightYardMeasured".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_reeferTemp".equals(inFieldName)) {
           // Float fields use Float.parseFloat. "-18.5" gives -18.5f, while non-numeric text such
           // as "abc" throws NumberFormatException.
           return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        else if ("_upperReeferTemp".equals(inFieldName)) {
           return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        else if ("_lowerReeferTemp".equals(inFieldName)) {
           return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        else if ("_overdimensionTop".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_overdimensionRight".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_overdimensionLeft".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_overdimensionFront".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_overdimensionBack".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_arriveVisit".equals(inFieldName)) {
           // String fields are returned unchanged, and a null input stays null.
           return inValue == null ? null : inValue;
        }
        else if ("_departVisit".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_qArrive".equals(inFieldName)) {
           // Character fields keep only the first character, so "AB" gives 'A'. An empty string
           // throws StringIndexOutOfBoundsException, which is not an IllegalArgumentException.
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qDepart".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qCategory".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qStatus".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qReeferType".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qRehandle".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qHazStowReq".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qEquipmentType".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qCheckDigit".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_qFtxQualifier".equals(inFieldName)) {
           return inValue == null ? null : Character.valueOf(inValue.charAt(0));
        }
        else if ("_equipmentId".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_bookingNumber".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_service".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_equipmentType".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_loadPort".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_dischargePort".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_destination".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_origin".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_equipmentFeature".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_lineOperator".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_group".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_stow1".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_stow2".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_stow3".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_commodity".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_remarks".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_hazards".equals(inFieldName)) {
           // For array-valued fields, a non-null input is not parsed; it is rejected with an
           // UnsupportedOperationException.
           if (inValue != null) {
              throw new UnsupportedOperationException("array not supported");
           }
           return null;
        }
        else if ("_userValidated1".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userValidated2".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userValidated3".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user1".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user2".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user3".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user4".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user5".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user6".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user7".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user8".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user9".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_user10".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userA".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userB".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userC".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userD".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userE".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userF".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userG".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userH".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userI".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userJ".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userK".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userL".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userM".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userN".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userO".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_hostKey".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_chassis".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_transId".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_ufvFlexDate1".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate2".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate3".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate4".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate5".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate6".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate7".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_ufvFlexDate8".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_rnDTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_yardInTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_yardOutTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_appointmentTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_userTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_lastReeferTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_lastReeferTemp".equals(inFieldName)) {
           // _lastReeferTemp follows the same float parsing as the other temperature fields.
           return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        else if ("_inventoryTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_bundledOn".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_tareWeight".equals(inFieldName)) {
           // Weights parsed here have the int range limit, even though the result is returned as a
           // Long.
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_payload".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_equipRequestId".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_note".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_bundleSlaves".equals(inFieldName)) {
           // Only null is accepted for the slave collection. The collection enters through
           // createValues or the helper pair, never through text conversion.
           if (inValue != null) {
              throw new UnsupportedOperationException("array not supported");
           }
           return null;
        }
        else if ("_damageCode".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_visitState".equals(inFieldName)) {
           // The visit, transit and dray state fields are parsed as int and returned as Long.
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_transitState".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_fireCode".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_drayStatus".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_seal1".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_seal2".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_seal3".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_seal4".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_positionOnTruck".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_truckLicense".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_truckCompany".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_truckDriver".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_customsAgent".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_shipper".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_consignee".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_exchangeLane".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_containerGrade".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_importDelivGroup".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_eCn".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_reeferComment".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_deliveryTask".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_opdPort1".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_billOfLading".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_boxStrength".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_lowBillOfLading".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_bookingRelease".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_containerCondition".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_facilityId".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_locOrientation".equals(inFieldName)) {
           // Byte-width fields use Byte.parseByte and are then widened to Long. "127" gives 127L,
           // while "128" or "-129" throws NumberFormatException.
           return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        else if ("_flexStringsCntr".equals(inFieldName)) {
           // As with _hazards and _bundleSlaves, only null converts for this list field.
           if (inValue != null) {
              throw new UnsupportedOperationException("array not supported");
           }
           return null;
        }
        else if ("_userValidated4".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_userValidated5".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_mnRStatus".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_directHandling".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_chassisType".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_chassisLineOp".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_n4StowFactor".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_railRASPriorityContainer".equals(inFieldName)) {
           return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        else if ("_reservedForCheId".equals(inFieldName)) {
           // Parsed as int and returned as Long, the same type as the 0L default the readers store
           // for older payloads.
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_housekeepingCurrentSlot".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_housekeepingFutureSlot".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_housekeepingCurrentScore".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_housekeepingFutureScore".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_housekeepingTimeStamp".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_n4StackingFactor".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_n4SectionFactor".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_tankRailType".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        else if ("_n4OptimalRailTZSlot".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_emptySelectionTime".equals(inFieldName)) {
           return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        else if ("_opdPort2".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_opdPort3".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_carrierIncompatibilityReason".equals(inFieldName)) {
           // Byte range rules apply here as for _locOrientation.
           return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        else if ("_projDischPort".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_archCommodity".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else if ("_railConeStatus".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        else if ("_unitCombo".equals(inFieldName)) {
           // The only field parsed with Long.parseLong, so its text may use the full 64-bit range.
           // "3000000000" is accepted here but rejected by the integer-width fields.
           return inValue == null ? null : Long.valueOf(Long.parseLong(inValue));
        }
        else if ("_eqUnitRole".equals(inFieldName)) {
           return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        else if ("_n4SegregationFactor".equals(inFieldName)) {
           return inValue == null ? null : inValue;
        }
        else {
           // The fall-through for any unrecognized name. For example, "_key" or "_gKey" reaches
           // this branch and throws IllegalArgumentException naming the field.
           throw new IllegalArgumentException("Field " + inFieldName + " does not exist in Container");
        }
    }
    
    //-----------------------------------------------------------------
    //
    // BUNDLE SLAVES XPS OBJECT LAYOUT FOR COLLECTION
    //
    //-----------------------------------------------------------------

    public void setBundleSlavesOnXpsObject(@Nullable final Collection<Object[]> inElements, @NotNull final XpsObject inOutXpsObject) {
       // A null collection is treated as empty, so it is written as a count of 0 with no elements,
       // and the reader gets back an empty list.
       final Collection<Object[]> bundleSlaves = inElements == null ? Collections.emptyList() : inElements;

        final int numElements = bundleSlaves.size();

        // The count is written before the elements. For two slaves the sequence is 2, then string,
        // string, int, then string, string, int.
        inOutXpsObject.writeInt(numElements);

       // Each element must be an Object array of at least three entries: two Strings and a Long. A
       // shorter array throws ArrayIndexOutOfBoundsException, and other types throw
       // ClassCastException.
       for (final Object[] elements : bundleSlaves) {
           inOutXpsObject.writeString((String) elements[0]); // slaveId
           inOutXpsObject.writeString((String) elements[1]); // slaveEqId
           // The flags Long is written with writeInt. The reader takes it back with readIntObject,
           // so it holds only int-width values.
           inOutXpsObject.writeInt((Long) elements[2]); // bundleFlags
       }
    }

    /**
     * Reads the layout written by setBundleSlavesOnXpsObject from the caller's reader. That
     * reader's position advances by the count and three values per element, so the caller's next
     * read starts right after the collection.
     */
    @NotNull
    public Collection<Object[]> getBundleSlavesFromXpsObject(@NotNull final IXpsObjectReader inOutReader) {
       final int numElements = inOutReader.readInt();

       // The count is used as the initial capacity. A negative count makes the ArrayList
       // constructor throw IllegalArgumentException, and a count of zero yields an empty list.
       final Collection<Object[]> bundleSlaves = new ArrayList<Object[]>(numElements);

        for (int i = 0; i < numElements; i++) {
            // A new array is built for each slave, so list entries never share storage.
            final Object[] elements = new Object[3];

            elements[0] = inOutReader.readString(); // slaveId
            elements[1] = inOutReader.readString(); // slaveEqId
            // Slot order matches the writer: slave id, slave equipment id, then flags.
            elements[2] = inOutReader.readIntObject(); // bundleFlags
            
            bundleSlaves.add(elements);
        }

        // Returns a mutable ArrayList that the caller owns; updateContainer stores it on the
        // container, and createValues puts it in the map.
        return bundleSlaves;
    }

    /**
     * A static logger shared by all instances. It records key mismatches, major-version failures
     * and tolerated missing positions before they are thrown or returned.
     */
    private static final Logger LOGGER = Logger.getLogger(ContainerFactory.class);
}
