/*
 * Converts point-of-work records in three directions: between the binary XpsObject form and
 * PointOfWork domain objects, between that binary form and maps keyed by metafield id, and from
 * field-name and text pairs to typed values. The two readers, updatePointOfWork and createValues,
 * consume fields strictly in sequence after a major/minor schema header. They fill defaults for
 * fields that older minor versions lack. The two writers, asXpsObject and createXpsObject, always
 * emit the current 1.5 layout in that same order. Domain fields are set by string name through
 * Ecn4Util, and the owner pool link is resolved later by a task placed on the supplied task queue.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IPoolMapper;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.PointOfWorkBizMetafield;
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
 * Each overridden entry point at the top only delegates to the PointOfWork-specific methods below,
 * so changes to reading or linking belong in those methods.
 */
public class PointOfWorkFactory 
extends AbstractDomainObjectFactory<PointOfWork>
{
    @Override
    @NotNull
    public PointOfWork createDomainObject( @NotNull XpsObject inXpsObject,
                                               @NotNull ITaskQueue inTaskQueue )
    {
        // Delegates to createPointOfWork, which sets the keys and then runs the full read, so a
        // new object is filled through the same field sequence as an updated one.
        return createPointOfWork( inXpsObject, inTaskQueue );
    }



    @Override
    public void updateDomainObject( @NotNull PointOfWork inDomainObject,
                                    @NotNull XpsObject inXpsObject,
                                    @NotNull ITaskQueue inTaskQueue )
    {
        // Re-reads every field from the given XpsObject. The domain object's key must already
        // equal the object's cache key, or updatePointOfWork throws before changing anything.
        updatePointOfWork( inDomainObject, inXpsObject, inTaskQueue );
    }



    @Override
    public void refreshDomainObjectReferences( @NotNull PointOfWork inDomainObject,
                                               @NotNull ITaskQueue inTaskQueue )
    {
        // Only queues the pool-link task; the Pool reference is not resolved until the queue runs
        // that task.
        refreshPointOfWorkReferences( inDomainObject, inTaskQueue );
    }



    @Override
    @NotNull
    public Class<PointOfWork> getDomainObjectClass()
    {
        return PointOfWork.class;
    }



    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator()
    {
        // Both the getter and the setter throw UnsupportedOperationException. In this class a
        // PointOfWork key comes only from the XpsObject cache key, never from a generator.
        throw new UnsupportedOperationException( "key generator not supported by this factory since PointOfWorks are created by XPS" );
    }



    @Override
    public void setKeyGenerator( @Nullable IKeyGenerator inKeyGenerator )
    {
        // Throws even for a null argument, so any generic step that sets a generator on every
        // factory fails on this one.
        throw new UnsupportedOperationException( "key generator not supported by this factory since PointOfWorks are created by XPS" );
    }



    @NotNull
    public PointOfWork createPointOfWork( @NotNull XpsObject inXpsObject,
                                              @NotNull ITaskQueue inTaskQueue )
    {
        // The new object starts without keys. They must be set before updatePointOfWork, whose
        // first step compares getKey() with the XpsObject cache key.
        PointOfWork pointOfWork = new PointOfWork();

        // set the simple key immediately after creation
        Ecn4Util.setValue( pointOfWork, "_key", inXpsObject.getCacheKey() );
        // The unique key is the type prefix plus the cache key; for example, cache key 42 gives
        // "PointOfWork:42".
        Ecn4Util.setValue( pointOfWork, "_uKey", "PointOfWork:" + inXpsObject.getCacheKey() );

        // Fills metadata and fields, then queues the pool link. The resolved Pool is set on the
        // object only once the queued task runs, not when this method returns.
        updatePointOfWork( pointOfWork, inXpsObject, inTaskQueue );

        return pointOfWork;
    }



    /**
     *  Refreshes a PointOfWork from the XPS object.
     *  Throws if the key of the PointOfWork differs from the key of the XPS object.
     */
    public void updatePointOfWork( @NotNull PointOfWork inPointOfWork, 
                                       @NotNull XpsObject inXpsObject, 
                                       @NotNull ITaskQueue inTaskQueue )
    {
        // sanity check that key has not been changed
        long domainObjectKey = inPointOfWork.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        // Example: a PointOfWork with key 42 given an XpsObject with cache key 43 logs the
        // mismatch and throws IllegalArgumentException before any field is written, so no record's
        // data is merged into another's.
        if ( domainObjectKey !=  xpsObjectKey )
        {
            String message = String.format( "Key mismatch between DomainObject and XpsObject: %s vs. %s",
                                            domainObjectKey, xpsObjectKey );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // set most metadata
        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // Metadata comes from meta(), not the reader, so it does not move the field stream.
        // tableId and objectVersion are widened to long because asXpsObject later reads them back
        // as Long and unboxes them.
        Ecn4Util.setValue( inPointOfWork, "_gKey", xpsObjectMetadata.getGkey() );
        Ecn4Util.setValue( inPointOfWork, "_tableId", (long) xpsObjectMetadata.getTableId() );
        Ecn4Util.setValue( inPointOfWork, "_pKey", xpsObjectMetadata.getPkey() );
        Ecn4Util.setValue( inPointOfWork, "_entityName", xpsObjectMetadata.getEntityName() );
        Ecn4Util.setValue( inPointOfWork, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion() );

        // now read fields of the correct version

        IXpsObjectReader reader = inXpsObject.getReader();

        // read version information
        int entitySchemaMajorVersion = reader.readShort();
        // These two shorts are the header both writers emit first. They must be read before
        // anything else because the reader is sequential and every later read depends on its
        // position.
        int entitySchemaMinorVersion = reader.readShort();
        // Only the major version must match exactly; any minor version passes and decides below
        // which optional fields are present. Example: data written as 2.0 is rejected, while data
        // written as 1.3 is read.
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION )
        {
            String message = String.format( "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                            entitySchemaMajorVersion, entitySchemaMinorVersion, 
                                            ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, 
                                            inXpsObject.getEntityName() );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // entity schema version 1.0:

        Ecn4Util.setValue( inPointOfWork, "_ownerPoolReference", reader.readDBObjectID() );
        // From here each read must stay in exactly the order the writers use. Moving, adding or
        // removing one line shifts every later field; for example, swapping the _clerk and _visit
        // reads would swap their values with no error, since both are strings.
        Ecn4Util.setValue( inPointOfWork, "_name", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_clerk", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_visit", reader.readString() );
        // Each read type must pair with the write type at the same position in asXpsObject and
        // createXpsObject: int with writeInt, float with writeFloat, byte with writeByte, boolean
        // with writeBoolean.
        Ecn4Util.setValue( inPointOfWork, "_cheId", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_craneWidth", reader.readFloatObject() );
        Ecn4Util.setValue( inPointOfWork, "_production", reader.readFloatObject() );
        Ecn4Util.setValue( inPointOfWork, "_dualProduction", reader.readFloatObject() );
        // Stored as a byte on the wire; convert parses the same field with Byte.parseByte, so its
        // text form is limited to -128..127.
        Ecn4Util.setValue( inPointOfWork, "_dispatchMode", reader.readByteObject() );
        Ecn4Util.setValue( inPointOfWork, "_doubleCycling", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_needSendVisitToAbb", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_isBulkRunPow", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_isRailPow", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_doesTwoTwentiesLoad", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_doesTwoTwentiesDischarge", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_isDischargingToBuffer", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_isRoadPow", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_laneName", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_quayOrder", reader.readIntObject() );
        // _loadRequest and _loadAck are read as DB object ids like the owner pool reference. Only
        // the owner pool reference is turned into an entity link by the queued task.
        Ecn4Util.setValue( inPointOfWork, "_loadRequest", reader.readDBObjectID() );
        Ecn4Util.setValue( inPointOfWork, "_loadAck", reader.readDBObjectID() );
        // The five yard crane slots are fixed positions in the stream, not a counted list, so the
        // number of slots is part of the schema.
        Ecn4Util.setValue( inPointOfWork, "_yardCrane1", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_yardCrane2", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_yardCrane3", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_yardCrane4", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_yardCrane5", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_maximumPms", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_pushRate", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_autoPushRate", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_relativePriority", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_voiceChannel", reader.readString() );
        // Timestamps use the UTC read, which pairs with writeUTC in both writers.
        Ecn4Util.setValue( inPointOfWork, "_lastQuayOrRailAccess", reader.readUTC() );
        Ecn4Util.setValue( inPointOfWork, "_qcVesselReference", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_qcLastMoveType", reader.readByteObject() );
        Ecn4Util.setValue( inPointOfWork, "_qcVesselBay", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_roadObjective", reader.readIntObject() );
        Ecn4Util.setValue( inPointOfWork, "_bufferName", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_craneReachLeft", reader.readFloatObject() );
        Ecn4Util.setValue( inPointOfWork, "_craneReachRight", reader.readFloatObject() );
        Ecn4Util.setValue( inPointOfWork, "_doNotMakeLate", reader.readBooleanObject() );
        Ecn4Util.setValue( inPointOfWork, "_terminalCode", reader.readString() );
        Ecn4Util.setValue( inPointOfWork, "_twinProduction", reader.readFloatObject() );
        Ecn4Util.setValue( inPointOfWork, "_lastDispatchTime", reader.readUTC() );
        Ecn4Util.setValue( inPointOfWork, "_minimumPms", reader.readIntObject() );
        // Last field common to every accepted minor version. Each field after it is read only when
        // the minor version is high enough, otherwise it gets a default without touching the
        // stream.
        Ecn4Util.setValue( inPointOfWork, "_jobListPriority", reader.readIntObject() );

        // entity schema version 1.2:

        if ( entitySchemaMinorVersion < 2 )
        {
            // Data older than 1.2 has no such string in the stream, so nothing is read and the
            // field gets an empty string instead of null.
            Ecn4Util.setValue( inPointOfWork, "_cheWaitingAtPow", "" );
        }
        else
        {
            Ecn4Util.setValue( inPointOfWork, "_cheWaitingAtPow", reader.readString() );
        }

        // entity schema version 1.3:

        if ( entitySchemaMinorVersion < 3 )
        {
            // Both 1.3 fields default together because they were added in the same minor version.
            // Example: for data at 1.2, _cheWaitingAtPow is read from the stream, then both of
            // these are set to 0.0f without reading.
            Ecn4Util.setValue( inPointOfWork, "_tandemProduction", 0.0f );
            Ecn4Util.setValue( inPointOfWork, "_quadProduction", 0.0f );
        }
        else
        {
            Ecn4Util.setValue( inPointOfWork, "_tandemProduction", reader.readFloatObject() );
            Ecn4Util.setValue( inPointOfWork, "_quadProduction", reader.readFloatObject() );
        }

        // entity schema version 1.4:

        if ( entitySchemaMinorVersion < 4 )
        {
            // Below 1.4 the direction defaults to an empty string and the stream is left
            // untouched.
            Ecn4Util.setValue( inPointOfWork, "_powDriveDirection", "" );
        }
        else
        {
            Ecn4Util.setValue( inPointOfWork, "_powDriveDirection", reader.readString() );
        }

        // entity schema version 1.5:

        if ( entitySchemaMinorVersion < 5  )
        {
            // Below 1.5 the sort defaults to 0L. For 1.5 data it is read as a byte object, the
            // last field in the stream.
            Ecn4Util.setValue( inPointOfWork, "_powUncompletedWorkSort", 0L );
        }
        else
        {
            Ecn4Util.setValue( inPointOfWork, "_powUncompletedWorkSort", reader.readByteObject() );
        }

        // Runs last so that _ownerPoolReference, read above, is already set. The task reads that
        // field only when it executes, so an update made before then makes it use the newer
        // reference.
        refreshPointOfWorkReferences( inPointOfWork, inTaskQueue );
    }



    /**
     *  Refreshes the referred entities of this PointOfWork.
     */
    private void refreshPointOfWorkReferences( @NotNull final PointOfWork inPointOfWork,
                                                 @NotNull ITaskQueue inTaskQueue )
    {
        // check for unexpected null values
        if ( inPointOfWork.getKey() == null )
        {
            // Checked here, before queueing, so the failure reaches the caller instead of
            // surfacing later inside the task run.
            throw new IllegalStateException( "inPointOfWork key must not be null: " + inPointOfWork );
        }

        // The anonymous task captures the PointOfWork and runs whenever the queue executes it. The
        // pool mapper and life-cycle state come from the context given at execution, not from the
        // moment of queueing.
        inTaskQueue.add( new ITask()
        {
            @Override
            public void execute( @NotNull IEcn4Context inContext )
            {
                IPoolMapper poolMapper = inContext.getPoolMapper();

                // link pool
                Long poolKey = inPointOfWork.getAllFields().getOwnerPoolReference();
                // The lookup runs before the checks below, so the mapper receives the key as is,
                // including null or 0.
                Pool pool = poolMapper.getByKey( poolKey );
                // A null or 0 key means no pool and is not an error; only a nonzero key with no
                // matching Pool is logged. Example: key 17 with no Pool logs an error, while key 0
                // does not.
                if ( poolKey != null && poolKey != 0L && pool == null )
                {
                    LOGGER.error( String.format( "PointOfWork >%s<: Unable to resolve pool id: %s",
                                                 inPointOfWork.getKey(), poolKey ) );
                    // Outside INITIALIZING, an unresolved pool is only logged and the reference
                    // becomes null. During initialization, the decision passes to
                    // handleMissingOwnerPool, which may throw from inside the task.
                    if ( inContext.getLifeCycleState() == LifeCycleState.INITIALIZING )
                    {
                        pool = handleMissingOwnerPool( inPointOfWork, poolKey, inContext );
                    }
                }
                // Always written, so a previously linked Pool is replaced, by null when the lookup
                // fails.
                Ecn4Util.setValue( inPointOfWork, "_ownerPoolRef", pool );
            }
        });
    }



    /**
     * Decides what an unresolved owner pool becomes during initialization; this version either
     * throws or returns null. Being protected, a subclass can override it.
     */
    @Nullable
    protected Pool handleMissingOwnerPool( @NotNull final PointOfWork inPointOfWork,
                                         @NotNull final Long inPoolKey,
                                         @NotNull IEcn4Context inContext )
    {
        String msg = String.format( "PointOfWork >%s<: Unable to resolve pool id: %s",
                                     inPointOfWork.getKey(), inPoolKey );

        // optionally ignore references to non-existing entities
        boolean allowIllegalRefs = inContext.getAppSettings().getSetting(
                                               "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP" ).booleanValue();
        // With the setting false, initialization fails with IllegalStateException. With it true,
        // the error is logged a second time (the task already logged it) and null is returned.
        if ( !allowIllegalRefs )
        {
            throw new IllegalStateException( msg );
        }
        LOGGER.error( msg );
        return null;
    }



    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses()
    {
        // A new set is built on each call, holding only Pool.class, the one entity type this
        // factory links; changes to it by a caller do not affect later calls.
        Set<Class<? extends IDomainObject>> fromPointOfWorkReferredClasses = new HashSet<Class<? extends IDomainObject>>();

        fromPointOfWorkReferredClasses.add( Pool.class );

        return fromPointOfWorkReferredClasses;
    }

    /**
     * Returns a new map on each call with a single resolver, for Pool.class, that reads the owner
     * pool key from a PointOfWork.
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap()
    {
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap =
                new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        // Returns the raw owner pool key, possibly null or 0. It casts to AbstractPointOfWork, so
        // passing any other domain type throws ClassCastException.
        IKeyResolver resolver = new IKeyResolver()
        {
            @Override
            @Nullable
            public Long getContextualForeignKey( @NotNull IDomainObject inDomainObject )
            {
                return ((AbstractPointOfWork) inDomainObject).getAllFields().getOwnerPoolReference();
            }
        };

        // Keyed by Pool.class, matching the only entry in getReferencedDomainObjectClasses.
        resolverMap.put( Pool.class, resolver );

        return resolverMap;
    }

    /**
     * Serializes a PointOfWork back to binary form at the current schema version, taking every
     * value from getAllFields().
     */
    @Override
    @NotNull
    public XpsObject asXpsObject( @NotNull PointOfWork inDomainObject )
    {
        // tableId and objectVersion are unboxed below with intValue(), so both must be non-null on
        // the object.
        Long gKey = inDomainObject.getAllFields().getGKey();
		Long tableId = inDomainObject.getAllFields().getTableId();
		Long pKey = inDomainObject.getAllFields().getPKey();
		String entityName = inDomainObject.getAllFields().getEntityName();
		Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

		// The originator and both origin strings are fixed, except that the current
		// TransactionOwner owner is appended to "ECN4". Only gKey through objectVersion come from
		// the object.
		XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata( Originator.valueOf("XPS"),
																	 "ECN4",
																	 "ECN4" + TransactionOwner.getOwner(),
                                                                     gKey,
                                                                     tableId.intValue(),
                                                                     pKey,
                                                                     entityName,
                                                                     objectVersion.intValue() );

        XpsObject xpsObject = new XpsObject( xpsObjectMetadata, 200 );

        // Always the current version, so output from this method is read on the full 1.5 path by
        // updatePointOfWork and createValues.
        xpsObject.writeShort( ENTITY_SCHEMA_MAJOR_VERSION );
        xpsObject.writeShort( ENTITY_SCHEMA_MINOR_VERSION );

        // The write order mirrors the read order in updatePointOfWork exactly. A field added to
        // the schema needs a write here and in createXpsObject, plus a version-guarded read in
        // both readers.
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getOwnerPoolReference() );
        xpsObject.writeString( inDomainObject.getAllFields().getName() );
        xpsObject.writeString( inDomainObject.getAllFields().getClerk() );
        xpsObject.writeString( inDomainObject.getAllFields().getVisit() );
        xpsObject.writeInt( inDomainObject.getAllFields().getCheId() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getCraneWidth() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getProduction() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getDualProduction() );
        xpsObject.writeByte( inDomainObject.getAllFields().getDispatchMode() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getDoubleCycling() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getNeedSendVisitToAbb() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsBulkRunPow() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsRailPow() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getDoesTwoTwentiesLoad() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getDoesTwoTwentiesDischarge() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsDischargingToBuffer() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsRoadPow() );
        xpsObject.writeString( inDomainObject.getAllFields().getLaneName() );
        xpsObject.writeInt( inDomainObject.getAllFields().getQuayOrder() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getLoadRequest() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getLoadAck() );
        xpsObject.writeInt( inDomainObject.getAllFields().getYardCrane1() );
        xpsObject.writeInt( inDomainObject.getAllFields().getYardCrane2() );
        xpsObject.writeInt( inDomainObject.getAllFields().getYardCrane3() );
        xpsObject.writeInt( inDomainObject.getAllFields().getYardCrane4() );
        xpsObject.writeInt( inDomainObject.getAllFields().getYardCrane5() );
        xpsObject.writeInt( inDomainObject.getAllFields().getMaximumPms() );
        xpsObject.writeInt( inDomainObject.getAllFields().getPushRate() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getAutoPushRate() );
        xpsObject.writeInt( inDomainObject.getAllFields().getRelativePriority() );
        xpsObject.writeString( inDomainObject.getAllFields().getVoiceChannel() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getLastQuayOrRailAccess() );
        xpsObject.writeString( inDomainObject.getAllFields().getQcVesselReference() );
        xpsObject.writeByte( inDomainObject.getAllFields().getQcLastMoveType() );
        xpsObject.writeString( inDomainObject.getAllFields().getQcVesselBay() );
        xpsObject.writeInt( inDomainObject.getAllFields().getRoadObjective() );
        xpsObject.writeString( inDomainObject.getAllFields().getBufferName() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getCraneReachLeft() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getCraneReachRight() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getDoNotMakeLate() );
        xpsObject.writeString( inDomainObject.getAllFields().getTerminalCode() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getTwinProduction() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getLastDispatchTime() );
        xpsObject.writeInt( inDomainObject.getAllFields().getMinimumPms() );
        xpsObject.writeInt( inDomainObject.getAllFields().getJobListPriority() );
        // Written unconditionally because output is always 1.5. These five fields are exactly the
        // ones the readers guard by minor version.
        xpsObject.writeString( inDomainObject.getAllFields().getCheWaitingAtPow() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getTandemProduction() );
        xpsObject.writeFloat( inDomainObject.getAllFields().getQuadProduction() );
        xpsObject.writeString( inDomainObject.getAllFields().getPowDriveDirection() );
        xpsObject.writeByte( inDomainObject.getAllFields().getPowUncompletedWorkSort() );

        return xpsObject;
    }

    /**
     * Builds the binary form from a metafield-keyed map instead of a domain object, with the same
     * layout as asXpsObject.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject( @NotNull Map<MetafieldId, ?> inValues )
    {
        // Each value is cast from the map, so a value of the wrong type throws ClassCastException.
        // A missing key yields null; TABLE_ID and OBJECT_VERSION must be present because they are
        // unboxed below.
        Long gKey = (Long) inValues.get( XpsObjectSharedBizMetafield.G_KEY );
        Long tableId = (Long) inValues.get( XpsObjectSharedBizMetafield.TABLE_ID );
        Long pKey = (Long) inValues.get( XpsObjectSharedBizMetafield.P_KEY );
        String entityName = (String) inValues.get( XpsObjectSharedBizMetafield.ENTITY_NAME );
        Long objectVersion = (Long) inValues.get( XpsObjectSharedBizMetafield.OBJECT_VERSION );

        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata( Originator.valueOf("XPS"),
                                                                     "ECN4",
                                                                     "ECN4" + TransactionOwner.getOwner(),
                                                                     gKey,
                                                                     tableId.intValue(),
                                                                     pKey,
                                                                     entityName,
                                                                     objectVersion.intValue() );

        XpsObject xpsObject = new XpsObject( xpsObjectMetadata, 200 );

        // Same fixed 1.5 header as asXpsObject.
        xpsObject.writeShort( ENTITY_SCHEMA_MAJOR_VERSION );
        xpsObject.writeShort( ENTITY_SCHEMA_MINOR_VERSION );

        // Int- and byte-coded fields are expected as Long in the map, the type convert returns for
        // those field names.
        xpsObject.writeDBObjectID( (Long) inValues.get( PointOfWorkBizMetafield.OWNER_POOL_REFERENCE ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.NAME ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.CLERK ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.VISIT ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.CHE_ID ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.CRANE_WIDTH ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.PRODUCTION ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.DUAL_PRODUCTION ) );
        xpsObject.writeByte( (Long) inValues.get( PointOfWorkBizMetafield.DISPATCH_MODE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.DOUBLE_CYCLING ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.NEED_SEND_VISIT_TO_ABB ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.IS_BULK_RUN_POW ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.IS_RAIL_POW ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.DOES_TWO_TWENTIES_LOAD ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.DOES_TWO_TWENTIES_DISCHARGE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.IS_DISCHARGING_TO_BUFFER ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.IS_ROAD_POW ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.LANE_NAME ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.QUAY_ORDER ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( PointOfWorkBizMetafield.LOAD_REQUEST ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( PointOfWorkBizMetafield.LOAD_ACK ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.YARD_CRANE_1 ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.YARD_CRANE_2 ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.YARD_CRANE_3 ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.YARD_CRANE_4 ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.YARD_CRANE_5 ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.MAXIMUM_PMS ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.PUSH_RATE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.AUTO_PUSH_RATE ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.RELATIVE_PRIORITY ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.VOICE_CHANNEL ) );
        // Timestamps are expected as java.util.Date values in the map.
        xpsObject.writeUTC( (Date) inValues.get( PointOfWorkBizMetafield.LAST_QUAY_OR_RAIL_ACCESS ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.QC_VESSEL_REFERENCE ) );
        xpsObject.writeByte( (Long) inValues.get( PointOfWorkBizMetafield.QC_LAST_MOVE_TYPE ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.QC_VESSEL_BAY ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.ROAD_OBJECTIVE ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.BUFFER_NAME ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.CRANE_REACH_LEFT ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.CRANE_REACH_RIGHT ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( PointOfWorkBizMetafield.DO_NOT_MAKE_LATE ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.TERMINAL_CODE ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.TWIN_PRODUCTION ) );
        xpsObject.writeUTC( (Date) inValues.get( PointOfWorkBizMetafield.LAST_DISPATCH_TIME ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.MINIMUM_PMS ) );
        xpsObject.writeInt( (Long) inValues.get( PointOfWorkBizMetafield.JOB_LIST_PRIORITY ) );
        // The map must also carry the 1.2 to 1.5 fields, because this method always writes the
        // full 1.5 layout.
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.CHE_WAITING_AT_POW ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.TANDEM_PRODUCTION ) );
        xpsObject.writeFloat( (Float) inValues.get( PointOfWorkBizMetafield.QUAD_PRODUCTION ) );
        xpsObject.writeString( (String) inValues.get( PointOfWorkBizMetafield.POW_DRIVE_DIRECTION ) );
        xpsObject.writeByte( (Long) inValues.get( PointOfWorkBizMetafield.POW_UNCOMPLETED_WORK_SORT ) );

        return xpsObject;
    }

    /**
     * Decodes an XpsObject into a metafield-keyed map without creating a PointOfWork or queueing
     * any pool lookup.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues( @NotNull XpsObject inXpsObject )
    {
        Map<MetafieldId,Object> values = new HashMap<MetafieldId,Object>();

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put( XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey() );
        // Widened to long so the boxed value is a Long, which the Long casts in createXpsObject
        // need for a round trip.
        values.put( XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId() );
        values.put( XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey() );
        values.put( XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName() );
        values.put( XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion() );

        IXpsObjectReader reader = inXpsObject.getReader();

        // read version information
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();
        // Same rule as updatePointOfWork: only a major-version mismatch is rejected.
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION )
        {
            String message = String.format( "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                                            entitySchemaMajorVersion, entitySchemaMinorVersion, 
                                            ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, 
                                            inXpsObject.getEntityName() );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // entity schema version 1.0

        values.put( PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, reader.readDBObjectID() );
        // The order must match updatePointOfWork and both writers; any change has to be made in
        // all four places at once.
        values.put( PointOfWorkBizMetafield.NAME, reader.readString() );
        values.put( PointOfWorkBizMetafield.CLERK, reader.readString() );
        values.put( PointOfWorkBizMetafield.VISIT, reader.readString() );
        values.put( PointOfWorkBizMetafield.CHE_ID, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.CRANE_WIDTH, reader.readFloatObject() );
        values.put( PointOfWorkBizMetafield.PRODUCTION, reader.readFloatObject() );
        values.put( PointOfWorkBizMetafield.DUAL_PRODUCTION, reader.readFloatObject() );
        values.put( PointOfWorkBizMetafield.DISPATCH_MODE, reader.readByteObject() );
        values.put( PointOfWorkBizMetafield.DOUBLE_CYCLING, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.NEED_SEND_VISIT_TO_ABB, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.IS_BULK_RUN_POW, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.IS_RAIL_POW, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.DOES_TWO_TWENTIES_LOAD, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.DOES_TWO_TWENTIES_DISCHARGE, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.IS_DISCHARGING_TO_BUFFER, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.IS_ROAD_POW, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.LANE_NAME, reader.readString() );
        values.put( PointOfWorkBizMetafield.QUAY_ORDER, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.LOAD_REQUEST, reader.readDBObjectID() );
        values.put( PointOfWorkBizMetafield.LOAD_ACK, reader.readDBObjectID() );
        values.put( PointOfWorkBizMetafield.YARD_CRANE_1, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.YARD_CRANE_2, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.YARD_CRANE_3, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.YARD_CRANE_4, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.YARD_CRANE_5, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.MAXIMUM_PMS, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.PUSH_RATE, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.AUTO_PUSH_RATE, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.RELATIVE_PRIORITY, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.VOICE_CHANNEL, reader.readString() );
        values.put( PointOfWorkBizMetafield.LAST_QUAY_OR_RAIL_ACCESS, reader.readUTC() );
        values.put( PointOfWorkBizMetafield.QC_VESSEL_REFERENCE, reader.readString() );
        values.put( PointOfWorkBizMetafield.QC_LAST_MOVE_TYPE, reader.readByteObject() );
        values.put( PointOfWorkBizMetafield.QC_VESSEL_BAY, reader.readString() );
        values.put( PointOfWorkBizMetafield.ROAD_OBJECTIVE, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.BUFFER_NAME, reader.readString() );
        values.put( PointOfWorkBizMetafield.CRANE_REACH_LEFT, reader.readFloatObject() );
        values.put( PointOfWorkBizMetafield.CRANE_REACH_RIGHT, reader.readFloatObject() );
        values.put( PointOfWorkBizMetafield.DO_NOT_MAKE_LATE, reader.readBooleanObject() );
        values.put( PointOfWorkBizMetafield.TERMINAL_CODE, reader.readString() );
        values.put( PointOfWorkBizMetafield.TWIN_PRODUCTION, reader.readFloatObject() );
        values.put( PointOfWorkBizMetafield.LAST_DISPATCH_TIME, reader.readUTC() );
        values.put( PointOfWorkBizMetafield.MINIMUM_PMS, reader.readIntObject() );
        values.put( PointOfWorkBizMetafield.JOB_LIST_PRIORITY, reader.readIntObject() );

        // entity schema version 1.2:

        if ( entitySchemaMinorVersion < 2 )
        {
            // The defaults match updatePointOfWork. A map built from pre-1.2 data and passed to
            // createXpsObject is therefore written as 1.5 data, with an empty string here.
            values.put( PointOfWorkBizMetafield.CHE_WAITING_AT_POW, "" );
        }
        else
        {
            values.put( PointOfWorkBizMetafield.CHE_WAITING_AT_POW, reader.readString() );
        }

        // entity schema version 1.3:

        if ( entitySchemaMinorVersion < 3 )
        {
            // The defaults are boxed as Float, the type createXpsObject casts these keys to.
            values.put( PointOfWorkBizMetafield.TANDEM_PRODUCTION, 0.0f );
            values.put( PointOfWorkBizMetafield.QUAD_PRODUCTION, 0.0f );
        }
        else
        {
            values.put( PointOfWorkBizMetafield.TANDEM_PRODUCTION, reader.readFloatObject() );
            values.put( PointOfWorkBizMetafield.QUAD_PRODUCTION, reader.readFloatObject() );
        }

        // entity schema version 1.4:

        if ( entitySchemaMinorVersion < 4 )
        {
            values.put( PointOfWorkBizMetafield.POW_DRIVE_DIRECTION, "" );
        }
        else
        {
            values.put( PointOfWorkBizMetafield.POW_DRIVE_DIRECTION, reader.readString() );
        }

        // entity schema version 1.5:

        if ( entitySchemaMinorVersion < 5 )
        {
            // 0L is boxed as Long, the type createXpsObject casts this key to.
            values.put( PointOfWorkBizMetafield.POW_UNCOMPLETED_WORK_SORT, 0L );
        }
        else
        {
            values.put( PointOfWorkBizMetafield.POW_UNCOMPLETED_WORK_SORT, reader.readByteObject() );
        }

        // Holds five metadata entries plus one entry per field. Absent optional fields still get
        // their defaults, so the map has the same keys whatever minor version was read.
        return values;
    }

    /**
     * Maps a field name and its text to the typed value that field holds, testing names in schema
     * order. Null text gives null for every known name, and an unknown name throws
     * IllegalArgumentException.
     */
    @Override
    @Nullable
    public Object convert( @NotNull String inFieldName, @Nullable String inValue )
        throws IllegalArgumentException
    {
        if ( "_ownerPoolReference".equals(inFieldName) ) 
        {
            // Int-coded fields are parsed as int and then widened to Long, so text outside the int
            // range, such as "3000000000", throws NumberFormatException even though a Long could
            // hold it.
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_name".equals(inFieldName) ) 
        {
            // Text fields return the input unchanged; the null test gives the same result either
            // way.
            return inValue == null ? null : inValue;
        }
        if ( "_clerk".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_visit".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_cheId".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_craneWidth".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_production".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_dualProduction".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_dispatchMode".equals(inFieldName) ) 
        {
            // Byte-coded fields accept only -128..127; for example, "200" throws
            // NumberFormatException.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        if ( "_doubleCycling".equals(inFieldName) ) 
        {
            // Boolean.parseBoolean yields true only for "true" in any letter case. "yes", "1" or
            // "" give false rather than an error.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_needSendVisitToAbb".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_isBulkRunPow".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_isRailPow".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_doesTwoTwentiesLoad".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_doesTwoTwentiesDischarge".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_isDischargingToBuffer".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_isRoadPow".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_laneName".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_quayOrder".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_loadRequest".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_loadAck".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_yardCrane1".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_yardCrane2".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_yardCrane3".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_yardCrane4".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_yardCrane5".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_maximumPms".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_pushRate".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_autoPushRate".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_relativePriority".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_voiceChannel".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_lastQuayOrRailAccess".equals(inFieldName) ) 
        {
            // Timestamp fields are parsed by BentoInstant.parseStringToDate; null text skips the
            // parse.
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_qcVesselReference".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_qcLastMoveType".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        if ( "_qcVesselBay".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_roadObjective".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_bufferName".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_craneReachLeft".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_craneReachRight".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_doNotMakeLate".equals(inFieldName) ) 
        {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ( "_terminalCode".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_twinProduction".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_lastDispatchTime".equals(inFieldName) ) 
        {
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_minimumPms".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ( "_jobListPriority".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        // Fields added in later minor versions convert the same way as the original ones, since
        // convert does not depend on the schema version.
        if ( "_cheWaitingAtPow".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_tandemProduction".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_quadProduction".equals(inFieldName) ) 
        {
            return inValue == null ? null : Float.valueOf(Float.parseFloat(inValue));
        }
        if ( "_powDriveDirection".equals(inFieldName) ) 
        {
            return inValue == null ? null : inValue;
        }
        if ( "_powUncompletedWorkSort".equals(inFieldName) ) 
        {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        // Reached only when no name matched. Names are compared exactly, including the leading
        // underscore and letter case, so "name" without the underscore fails.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in PointOfWork");
    }

    /*
     @formatter:off

     When entity field structure changes, increment either the major or the 
     minor schema version.  Record the new version in the table below and
     ensure that updatePointOfWork() and createValues() are updated to 
     support all previous versions.

     Bump major version whenever an entity field is deleted and/or the
     semantics/use of a field changes, so that old and new data won't be
     mistakenly mixed.  Also bump the major version whenever an entity field
     is added, if there is no sensible value for older data other than NULL.
     If there is a sensible value for old data, bump the minor version
     instead.

     Major    Minor    Comment
     1        1        original entity structure
     1        2        cheWaitingAtPow
     1        3        tandem/quad craneProduction
     1        4        powDriveDirection
     1        5        powUncompletedWorkSort

     @formatter:on
    */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    /**
     * Both writers emit this exact major/minor pair as the header. Any field a higher number
     * announces must also be written by them, or readers of that version will read past the
     * written data.
     */
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 5;

    private static final Logger LOGGER = Logger
            .getLogger( PointOfWorkFactory.class );

}
