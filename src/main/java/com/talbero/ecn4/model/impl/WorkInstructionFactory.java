/*
 * Converts work instruction records between three forms: a serialized XpsObject, a map of
 * metafield values, and the WorkInstruction domain object. It also links each instruction to its
 * container, TBD unit, work queue and work execution. Every reader checks a leading major/minor
 * schema version pair, then consumes fields in one fixed order, giving defaults to fields that
 * older minor versions do not carry. The two writers emit that same order under the current
 * version. Linking is deferred: an update only enqueues tasks on the supplied ITaskQueue, and
 * those tasks look up the referenced objects through the context's mappers when the queue runs
 * them.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkQueueMapper;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkInstructionBizMetafield;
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
 * Declares no instance fields of its own. Its methods share state only through the WorkInstruction
 * passed in, the task queue they add to and the static version constants at the bottom.
 */
public class WorkInstructionFactory
    extends AbstractDomainObjectFactory<WorkInstruction>
{
    /**
     * Goes through createWorkInstruction, so the returned object has all scalar fields filled but
     * its four object references are only set once the tasks it queued have been executed.
     */
    @Override
    @NotNull
    public WorkInstruction createDomainObject( @NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue )
    {
        return createWorkInstruction( inXpsObject, inTaskQueue );
    }

    /**
     * Overwrites the existing instance in place from the serialized body; the instance's key must
     * equal the XpsObject's cache key or updateWorkInstruction throws before touching any field.
     */
    @Override
    public void updateDomainObject(
        @NotNull final WorkInstruction inDomainObject,
        @NotNull final XpsObject inXpsObject,
        @NotNull final ITaskQueue inTaskQueue )
    {
        updateWorkInstruction( inDomainObject, inXpsObject, inTaskQueue );
    }

    /**
     * Only enqueues the four lookup tasks; nothing on the instance changes until the queue
     * executes them against a context.
     */
    @Override
    public void refreshDomainObjectReferences( @NotNull WorkInstruction inDomainObject, @NotNull ITaskQueue inTaskQueue )
    {
        refreshWorkInstructionReferences( inDomainObject, inTaskQueue );
    }

    @Override
    @NotNull
    public Class<WorkInstruction> getDomainObjectClass()
    {
        return WorkInstruction.class;
    }

    /**
     * Always throws UnsupportedOperationException instead of returning a value, so a caller that
     * asks this factory for a generator must be prepared for that exception; keys come from the
     * XpsObject's cache key instead.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator()
    {
        throw new UnsupportedOperationException( "key generator not supported by this factory since WorkInstructions are created by XPS" );
    }

    /**
     * Always throws as well, so nothing is stored and the argument, null or not, is never used.
     */
    @Override
    public void setKeyGenerator( @Nullable final IKeyGenerator inKeyGenerator )
    {
        throw new UnsupportedOperationException( "key generator not supported by this factory since WorkInstructions are created by XPS" );
    }

    /**
     * Builds a fresh instance whose identity comes from the XpsObject, then fills it through the
     * same path used for later updates, so creation and update cannot diverge in how fields are
     * read.
     */
    @NotNull
    public WorkInstruction createWorkInstruction( @NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue )
    {
        final WorkInstruction workInstruction = new WorkInstruction();

        // Must run before updateWorkInstruction: that method compares the instance key against the
        // cache key and throws on mismatch, and the reference refresh it ends with throws if the
        // key is still null.
        Ecn4Util.setValue( workInstruction, "_key", inXpsObject.getCacheKey() );
        // The unique key is the literal prefix joined to the cache key, for example a cache key of
        // 42 yields "WorkInstruction:42".
        Ecn4Util.setValue( workInstruction, "_uKey", "WorkInstruction:" + inXpsObject.getCacheKey() );
        // Fills metadata and every body field, then queues the reference-resolving tasks; the
        // instance is returned before those tasks run.
        updateWorkInstruction( workInstruction, inXpsObject, inTaskQueue );

        return workInstruction;
    }

    /**
     * Reads the whole serialized body into the given instance and then queues reference
     * resolution. The order of steps matters: key check first, metadata next, then the version
     * pair, then body fields in writer order. Note that a major-version mismatch is detected after
     * the metadata fields have already been copied, so in that case the instance carries the new
     * metadata but its previous body values.
     */
    public void updateWorkInstruction(
        @NotNull final WorkInstruction inWorkInstruction,
        @NotNull final XpsObject inXpsObject,
        @NotNull final ITaskQueue inTaskQueue )
    {
        // sanity checks
        final long domainObjectKey = inWorkInstruction.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();

        // On a mismatch nothing has been written yet, so the instance is left exactly as it was;
        // the message is both logged and carried by the IllegalArgumentException.
        if ( domainObjectKey != xpsObjectKey )
        {
            final String message = String.format( "Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // The table id and object version arrive as ints and are widened to long here; asXpsObject
        // and createXpsObject narrow them back with intValue, so values outside int range cannot
        // round-trip.
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue( inWorkInstruction, "_gKey", xpsObjectMetadata.getGkey() );
        Ecn4Util.setValue( inWorkInstruction, "_tableId", (long) xpsObjectMetadata.getTableId() );
        Ecn4Util.setValue( inWorkInstruction, "_pKey", xpsObjectMetadata.getPkey() );
        Ecn4Util.setValue( inWorkInstruction, "_entityName", xpsObjectMetadata.getEntityName() );
        Ecn4Util.setValue( inWorkInstruction, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion() );

        // Every read call below advances through the body, so each read must match the writer's
        // type and position; swapping two reads of different types misaligns every later field.
        final IXpsObjectReader reader = inXpsObject.getReader();

        // The body always starts with two shorts, the entity schema major and minor version,
        // written by asXpsObject and createXpsObject before any data field.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        // Only the major version must equal ENTITY_SCHEMA_MAJOR_VERSION exactly; any minor version
        // is accepted and only controls which trailing fields are read further down, so a body
        // with a newer minor version is read as far as this code knows.
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION )
        {
            final String message = String.format(
                "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion,
                entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION,
                ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName() );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        //
        // the field order here must match the write order in asXpsObject
        //
        Ecn4Util.setValue( inWorkInstruction, "_containerGkey", reader.readLongObject() );
        Ecn4Util.setValue( inWorkInstruction, "_containerPkey", reader.readLongObject() );
        Ecn4Util.setValue( inWorkInstruction, "_tbdGkey", reader.readLongObject() );
        Ecn4Util.setValue( inWorkInstruction, "_tbdPkey", reader.readLongObject() );
        Ecn4Util.setValue( inWorkInstruction, "_moveNumber", reader.readDoubleObject() );
        Ecn4Util.setValue( inWorkInstruction, "_tranGkey", reader.readLongObject() );
        // The queue reference is read as a database object id and later becomes the key the work
        // queue lookup task and the work queue key resolver use.
        Ecn4Util.setValue( inWorkInstruction, "_queueReference", reader.readDBObjectID() );
        // Timestamps are read with readUTC and paired with writeUTC in the writers.
        Ecn4Util.setValue( inWorkInstruction, "_timeStamp", reader.readUTC() );
        Ecn4Util.setValue( inWorkInstruction, "_sequence", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_rangeReference", reader.readDBObjectID() );
        Ecn4Util.setValue( inWorkInstruction, "_ecHold", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_intendedCheId", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_moveKind", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_carrierLocType", reader.readCharObject() );
        Ecn4Util.setValue( inWorkInstruction, "_carrierLocId", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_locType", reader.readCharObject() );
        Ecn4Util.setValue( inWorkInstruction, "_locId", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_locSlot", reader.readString() );
        // The orientation is read as a byte-sized value; the writers use writeByte and convert
        // parses it with Byte.parseByte, so it is limited to -128 through 127.
        Ecn4Util.setValue( inWorkInstruction, "_locOrientation", reader.readByteObject() );
        Ecn4Util.setValue( inWorkInstruction, "_locSlotOnCarriage", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_plannerId", reader.readDBObjectID() );
        Ecn4Util.setValue( inWorkInstruction, "_planTime", reader.readUTC() );
        Ecn4Util.setValue( inWorkInstruction, "_historyPowReference", reader.readDBObjectID() );
        Ecn4Util.setValue( inWorkInstruction, "_historyCarryDistance", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_truckVisitReference", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_modifierId", reader.readDBObjectID() );
        Ecn4Util.setValue( inWorkInstruction, "_modifiedTime", reader.readUTC() );
        Ecn4Util.setValue( inWorkInstruction, "_confMoveStage", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_createdByTool", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_estimatedMoveTime", reader.readUTC() );
        Ecn4Util.setValue( inWorkInstruction, "_serviceOrder", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_poolLevel", reader.readIntObject() );
        Ecn4Util.setValue( inWorkInstruction, "_historyPoolRef", reader.readDBObjectID() );
        Ecn4Util.setValue( inWorkInstruction, "_chassisType", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_originalFromQual", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_assignedChassId", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_deckingRestrict", reader.readCharObject() );
        Ecn4Util.setValue( inWorkInstruction, "_twinWith", reader.readCharObject() );
        Ecn4Util.setValue( inWorkInstruction, "_suspendState", reader.readCharObject() );
        Ecn4Util.setValue( inWorkInstruction, "_ecStateFetch", reader.readCharObject() );
        Ecn4Util.setValue( inWorkInstruction, "_ecStateDispatchRequest", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_ecStateItvDispatchRequest", reader.readBooleanObject() );

        Ecn4Util.setValue( inWorkInstruction, "_twinIntendedFetch", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_twinIntendedCarry", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_twinIntendedPut", reader.readBooleanObject() );

        Ecn4Util.setValue( inWorkInstruction, "_isLocked", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isConfirmed", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isDefiniteMove", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isIncrementCraneLane", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isBeingDeleted", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isShouldBeSent", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isSequencedByPwp", reader.readBooleanObject() );
        Ecn4Util.setValue( inWorkInstruction, "_isIgnoreGateHold", reader.readBooleanObject() );

        Ecn4Util.setValue( inWorkInstruction, "_gateTruckLicense", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_gateBatNumber", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_gateDoorDirection", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_gatePositionOnTruck", reader.readString() );
        Ecn4Util.setValue( inWorkInstruction, "_gateTruckVisitGkey", reader.readLongObject() );
        Ecn4Util.setValue( inWorkInstruction, "_gateTruckTransactionGkey", reader.readLongObject() );

        // From here each field is gated on the minor version it first appeared in: below the
        // threshold nothing is consumed and a fixed default is stored. For example, a body with
        // minor 3 reads the swappable-delivery and N4-picked-queue flags, then gets 0L for the
        // gate transaction sequence, false and 0L for the minor-7 group, and defaults for every
        // later gate.
        if ( entitySchemaMinorVersion < 2 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_isSwappableDelivery", false );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_isSwappableDelivery", reader.readBooleanObject() );
        }

        // Minor 2 bodies stop being read after the swappable-delivery flag; this flag then
        // defaults to false.
        if ( entitySchemaMinorVersion < 3 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_isN4PickedQueue", false );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_isN4PickedQueue", reader.readBooleanObject() );
        }

        // Defaults to 0L as a Long rather than an int, matching the Long values convert produces
        // for this field.
        if ( entitySchemaMinorVersion < 4 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_gateTranSeq", 0L );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_gateTranSeq", reader.readIntObject() );
        }
        // Five fields were introduced together at minor 7, so they are read or defaulted as a
        // block. Minor versions 5 and 6 add nothing this reader consumes: a minor 5 body reads
        // exactly like minor 4 and takes these defaults.
        if ( entitySchemaMinorVersion < 7 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_isWaterSide", false );
            Ecn4Util.setValue( inWorkInstruction, "_isTandemWithNext", false );
            Ecn4Util.setValue( inWorkInstruction, "_isTandemWithPrevious", false );
            Ecn4Util.setValue( inWorkInstruction, "_actualSequence", 0L );
            Ecn4Util.setValue( inWorkInstruction, "_actualVesselTwin", 0L );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_isWaterSide", reader.readBooleanObject() );
            Ecn4Util.setValue( inWorkInstruction, "_isTandemWithNext", reader.readBooleanObject() );
            Ecn4Util.setValue( inWorkInstruction, "_isTandemWithPrevious", reader.readBooleanObject() );
            Ecn4Util.setValue( inWorkInstruction, "_actualSequence", reader.readIntObject() );
            Ecn4Util.setValue( inWorkInstruction, "_actualVesselTwin", reader.readIntObject() );
        }

        // Minor versions 9 and 10 add nothing read here, so they behave like minor 8 and take the
        // strict-load default below.
        if ( entitySchemaMinorVersion < 8 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_historyStartDistance", 0L );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_historyStartDistance", reader.readIntObject() );
        }

        if ( entitySchemaMinorVersion < 11 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_isStrictLoad", false );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_isStrictLoad", reader.readBooleanObject() );
        }

        if ( entitySchemaMinorVersion < 12 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_nominatedChe", 0L );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_nominatedChe", reader.readLongObject() );
        }

        // For bodies older than minor 13, the arrival time is whatever
        // BentoInstant.parseStringToDate returns for a null input. No bytes are consumed.
        if ( entitySchemaMinorVersion < 13 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_tzArrivalTime", BentoInstant.parseStringToDate( null ) );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_tzArrivalTime", reader.readUTC() );
        }

        // This version field is stored separately from the metadata object version copied earlier,
        // so the two can differ; older bodies get 0L.
        if ( entitySchemaMinorVersion < 14 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_xpsObjectVersion", 0L );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_xpsObjectVersion", reader.readIntObject() );
        }

        if ( entitySchemaMinorVersion < 15 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_emtTimeHorizonMin", 0L );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_emtTimeHorizonMin", reader.readIntObject() );
        }

        // Both pairing fields appeared at minor 16 and are read together; older bodies default to
        // not pairable, with an empty pair-with string rather than null.
        if ( entitySchemaMinorVersion < 16 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_canPair", false );
            Ecn4Util.setValue( inWorkInstruction, "_pairWith", "" );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_canPair", reader.readBooleanObject() );
            Ecn4Util.setValue( inWorkInstruction, "_pairWith", reader.readString() );
        }

        // This is the only gate whose default is true, so bodies older than minor 18 are treated
        // as swappable rather than not.
        if ( entitySchemaMinorVersion < 18 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_isBIMSwappable", true );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_isBIMSwappable", reader.readBooleanObject() );
        }

        // This is the last gate, at minor 19. No field is gated on minor 20, which is the version
        // the writers emit, so bodies at minor 19 and 20 are read identically.
        if ( entitySchemaMinorVersion < 19 )
        {
            Ecn4Util.setValue( inWorkInstruction, "_hasActiveAlarm", false );
        }
        else
        {
            Ecn4Util.setValue( inWorkInstruction, "_hasActiveAlarm", reader.readBooleanObject() );
        }

        // table references
        refreshWorkInstructionReferences( inWorkInstruction, inTaskQueue );
    }

    /**
     * Each of the four queued tasks captures the instance and reads its foreign key inside
     * execute, so it uses whatever value the instance holds when the queue runs it, not when it
     * was queued. Tasks are added in a fixed order: container, TBD unit, work queue, then work
     * execution. If the queue runs them in that order, the work execution gkey is set last.
     */
    private void refreshWorkInstructionReferences( @NotNull final WorkInstruction inWorkInstruction, @NotNull final ITaskQueue inTaskQueue )
    {
        // Checked before any task is queued, so a keyless instance leaves the queue untouched; the
        // work execution task needs this key as its lookup key.
        if ( inWorkInstruction.getKey() == null )
        {
            throw new IllegalStateException( "inWorkInstruction key must not be null: " + inWorkInstruction );
        }

        // Resolves the container from the container gkey and stores it on the instance.
        inTaskQueue.add( new ITask()
        {
            @Override
            public void execute( @NotNull final IEcn4Context inContext )
            {
                final IContainerMapper containerMapper = inContext.getContainerMapper();
                final Long containerKey = inWorkInstruction.getAllFields().getContainerGkey();

                // The mapper is asked even when the key is null or 0; whatever it returns for
                // those keys is stored without any error being logged.
                Container container = containerMapper.getByKey( containerKey );

                // A key of null or 0 means no container is expected. Only a non-zero key that
                // finds nothing counts as a broken reference. For example, key 0 goes straight to
                // the store, while key 17 with no matching container logs an error first.
                if ( containerKey != null && containerKey != 0 && container == null )
                {
                    LOGGER.error( String.format( "WorkInstruction >%s<: Unable to resolve container id: %s", inWorkInstruction.getKey(), containerKey ) );

                    // Only during INITIALIZING can a broken reference stop processing, through the
                    // handler's exception. In any other state the error is only logged and the
                    // failed lookup result is stored.
                    if ( inContext.getLifeCycleState() == LifeCycleState.INITIALIZING )
                    {
                        container = handleMissingContainer( inWorkInstruction, containerKey, inContext );
                    }
                }

                // Stored unconditionally, so a lookup that now fails replaces a reference resolved
                // by an earlier run with the new result.
                Ecn4Util.setValue( inWorkInstruction, "_containerRef", container );
            }
        } );

        // Same pattern as the container task, for the TBD unit keyed by the TBD gkey, with 0 and
        // null again meaning no unit expected.
        inTaskQueue.add( new ITask()
        {
            @Override
            public void execute( @NotNull final IEcn4Context inContext )
            {
                final ITbdUnitMapper tbdUnitMapper = inContext.getTbdUnitMapper();
                final Long tbdUnitKey = inWorkInstruction.getAllFields().getTbdGkey();

                TbdUnit tbdUnit = tbdUnitMapper.getByKey( tbdUnitKey );
                // A zero or null key skips the error path, so an instruction without a TBD unit
                // stores the mapper's result silently.
                if ( tbdUnitKey != null && tbdUnitKey != 0 && tbdUnit == null )
                {
                    LOGGER.error( String.format( "WorkInstruction >%s<: Unable to resolve tbdUnit id: %s", inWorkInstruction.getKey(), tbdUnitKey ) );

                    if ( inContext.getLifeCycleState() == LifeCycleState.INITIALIZING )
                    {
                        tbdUnit = handleMissingTbd( inWorkInstruction, tbdUnitKey, inContext );
                    }
                }

                Ecn4Util.setValue( inWorkInstruction, "_tbdRef", tbdUnit );
            }
        } );

        // Same pattern, for the work queue keyed by the queue reference read from the body.
        inTaskQueue.add( new ITask()
        {
            @Override
            public void execute( @NotNull final IEcn4Context inContext )
            {
                final IWorkQueueMapper workQueueMapper = inContext.getWorkQueueMapper();
                final Long workQueueKey = inWorkInstruction.getAllFields().getQueueReference();

                WorkQueue workQueue = workQueueMapper.getByKey( workQueueKey );
                // Logging and the startup handler apply only to a non-zero key with no match, as
                // in the other lookups.
                if ( workQueueKey != null && workQueueKey != 0 && workQueue == null )
                {
                    LOGGER.error( String.format( "WorkInstruction >%s<: Unable to resolve workQueue id: %s", inWorkInstruction.getKey(), workQueueKey ) );

                    if ( inContext.getLifeCycleState() == LifeCycleState.INITIALIZING )
                    {
                        workQueue = handleMissingQueue( inWorkInstruction, workQueueKey, inContext );
                    }
                }

                Ecn4Util.setValue( inWorkInstruction, "_queueRef", workQueue );
            }
        } );

        // Unlike the other three tasks, this one looks up the work execution by the instruction's
        // own key, not by a stored foreign key, and has no zero-key check and no error log.
        inTaskQueue.add( new ITask()
        {
            @Override
            public void execute( @NotNull final IEcn4Context inContext )
            {
                final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                final Long workExecutionKey = inWorkInstruction.getKey();

                WorkExecution workExecution = workExecutionMapper.getByKey( workExecutionKey );
                // Outside INITIALIZING a missing work execution is not logged at all; the null
                // result is simply stored.
                if ( workExecution == null && inContext.getLifeCycleState() == LifeCycleState.INITIALIZING )
                {
                    workExecution = handleMissingWorkExecution( inWorkInstruction, workExecutionKey, inContext );
                }

                Ecn4Util.setValue( inWorkInstruction, "_workExecutionRef", workExecution );
                // The gkey is derived from the resolved object rather than read from the body, and
                // it is the value the work execution key resolver returns, so until this task runs
                // that resolver sees the previous value.
                Ecn4Util.setValue( inWorkInstruction, "_workExecutionGkey", Ecn4Util.getKey( workExecution ) );
            }
        } );
    }

    /**
     * Decides what a broken container reference found during startup does. The setting is read on
     * every call. When it is false, the IllegalStateException propagates out of the task's
     * execute. When it is true, the message is logged, for the second time after the caller's log,
     * and null is stored as the reference. Being protected, a subclass can replace this policy.
     */
    @Nullable
    protected Container handleMissingContainer(
        @NotNull final WorkInstruction inWorkInstruction,
        @NotNull final Long inContainerKey,
        @NotNull final IEcn4Context inContext )
    {
        final String msg = String.format( "WorkInstruction >%s<: Unable to resolve container id: %s", inWorkInstruction.getKey(), inContainerKey );

        // Any other value than true, including a setting that reads false, makes the missing
        // reference fatal.
        final boolean allowIllegalRefs = inContext.getAppSettings().getSetting( "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP" ).booleanValue();
        if ( !allowIllegalRefs )
        {
            throw new IllegalStateException( msg );
        }
        LOGGER.error( msg );
        return null;
    }

    /**
     * Same policy as for containers, applied to a TBD unit key that matched nothing during
     * startup.
     */
    @Nullable
    protected TbdUnit handleMissingTbd( @NotNull final WorkInstruction inWorkInstruction, @NotNull final Long inTbdUnitKey, @NotNull final IEcn4Context inContext )
    {
        final String msg = String.format( "WorkInstruction >%s<: Unable to resolve tbdUnit id: %s", inWorkInstruction.getKey(), inTbdUnitKey );

        final boolean allowIllegalRefs = inContext.getAppSettings().getSetting( "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP" ).booleanValue();
        if ( !allowIllegalRefs )
        {
            throw new IllegalStateException( msg );
        }
        LOGGER.error( msg );
        return null;
    }

    /**
     * Same policy, applied to an unresolved work queue key during startup.
     */
    @Nullable
    protected WorkQueue handleMissingQueue(
        @NotNull final WorkInstruction inWorkInstruction,
        @NotNull final Long inWorkQueueKey,
        @NotNull final IEcn4Context inContext )
    {
        final String msg = String.format( "WorkInstruction >%s<: Unable to resolve workQueue id: %s", inWorkInstruction.getKey(), inWorkQueueKey );

        final boolean allowIllegalRefs = inContext.getAppSettings().getSetting( "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP" ).booleanValue();
        if ( !allowIllegalRefs )
        {
            throw new IllegalStateException( msg );
        }
        LOGGER.error( msg );
        return null;
    }

    /**
     * Same policy for the work execution. This is the only handler whose caller does not log
     * first, so when broken references are allowed the message appears only once.
     */
    @Nullable
    protected WorkExecution handleMissingWorkExecution(
        @NotNull final WorkInstruction inWorkInstruction,
        @NotNull final Long inWorkExecutionKey,
        @NotNull final IEcn4Context inContext )
    {
        final String msg = String.format( "WorkInstruction >%s<: Unable to resolve workExecution id: %s", inWorkInstruction.getKey(), inWorkExecutionKey );

        final boolean allowIllegalRefs = inContext.getAppSettings().getSetting( "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP" ).booleanValue();
        if ( !allowIllegalRefs )
        {
            throw new IllegalStateException( msg );
        }
        LOGGER.error( msg );
        return null;
    }

    /**
     * Returns a new mutable set on each call, holding the same four classes that are the keys of
     * getKeyResolverMap and the targets of the queued lookup tasks.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses()
    {
        Set<Class<? extends IDomainObject>> fromWorkInstructionReferredClasses = new HashSet<>();

        fromWorkInstructionReferredClasses.add( Container.class );
        fromWorkInstructionReferredClasses.add( TbdUnit.class );
        fromWorkInstructionReferredClasses.add( WorkQueue.class );
        fromWorkInstructionReferredClasses.add( WorkExecution.class );
        return fromWorkInstructionReferredClasses;
    }

    /**
     * Builds a new map on each call with one resolver per referenced class. Each resolver casts
     * its argument to AbstractWorkInstruction, so passing any other domain object type raises
     * ClassCastException.
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap()
    {
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<>();

        IKeyResolver containerResolver = new IKeyResolver()
        {
            @Nullable
            @Override
            public Long getContextualForeignKey( @NotNull IDomainObject inDomainObject )
            {
                // Returns the same container gkey field the container lookup task uses, so the
                // resolver and the stored reference agree on which container is meant.
                return ((AbstractWorkInstruction) inDomainObject).getAllFields().getContainerGkey();
            }
        };
        resolverMap.put( Container.class, containerResolver );

        IKeyResolver tbdUnitResolver = new IKeyResolver()
        {
            @Nullable
            @Override
            public Long getContextualForeignKey( @NotNull IDomainObject inDomainObject )
            {
                // Returns the TBD gkey, which is the key the TBD lookup task uses.
                return ((AbstractWorkInstruction) inDomainObject).getAllFields().getTbdGkey();
            }
        };
        resolverMap.put( TbdUnit.class, tbdUnitResolver );

        IKeyResolver workQueueResolver = new IKeyResolver()
        {
            @Nullable
            @Override
            public Long getContextualForeignKey( @NotNull IDomainObject inDomainObject )
            {
                // Returns the queue reference read from the body, the same key the work queue task
                // looks up.
                return ((AbstractWorkInstruction) inDomainObject).getAllFields().getQueueReference();
            }
        };
        resolverMap.put( WorkQueue.class, workQueueResolver );

        IKeyResolver workExecutionResolver = new IKeyResolver()
        {
            @Nullable
            @Override
            public Long getContextualForeignKey( @NotNull IDomainObject inDomainObject )
            {
                // Returns the gkey derived by the work execution task rather than a value read
                // from the body, so the result depends on that task having run.
                return ((AbstractWorkInstruction) inDomainObject).getAllFields().getWorkExecutionGkey();
            }
        };
        resolverMap.put( WorkExecution.class, workExecutionResolver );

        return resolverMap;
    }

    /**
     * Serializes the instance back into the layout updateWorkInstruction reads. Every field is
     * written unconditionally, including all the version-gated ones, and the current version pair
     * is stamped, so the output always has the full layout for minor 20.
     */
    @Override
    @NotNull
    public XpsObject asXpsObject( @NotNull WorkInstruction inDomainObject )
    {
        // Table id and object version are unboxed through intValue below, so a null in either
        // field raises NullPointerException, and values beyond int range are truncated.
        Long gKey = inDomainObject.getAllFields().getGKey();
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The metadata uses a fixed originator and two fixed identifier strings, the second with
        // the current transaction owner appended. It is built the same way in createXpsObject.
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
            Originator.valueOf( "XPS" ),
            "ECN4",
            "ECN4" + TransactionOwner.getOwner(),
            gKey,
            tableId.intValue(),
            pKey,
            entityName,
            objectVersion.intValue() );

        // initial buffer size for the serialized entity
        XpsObject xpsObject = new XpsObject( xpsObjectMetadata, 200 );

        // note: the ordering of these fields here must match the read order in
        // updateWorkInstruction and createValues

        // this is the entity schema major.minor version number - NOT the xps table id - that is in xpsObjectMetadata
        xpsObject.writeShort( ENTITY_SCHEMA_MAJOR_VERSION );
        // The writers stamp minor 20. Any reader here treats minor 19 or higher as carrying every
        // gated field, so everything written below is consumed.
        xpsObject.writeShort( ENTITY_SCHEMA_MINOR_VERSION );

        // now come all the actual data fields
        xpsObject.writeLong( inDomainObject.getAllFields().getContainerGkey() );
        // Each write type must match the corresponding read, for example writeLong with
        // readLongObject, or the reader misaligns.
        xpsObject.writeLong( inDomainObject.getAllFields().getContainerPkey() );
        xpsObject.writeLong( inDomainObject.getAllFields().getTbdGkey() );
        xpsObject.writeLong( inDomainObject.getAllFields().getTbdPkey() );
        // The move number is the only double in the layout, paired with readDoubleObject.
        xpsObject.writeDouble( inDomainObject.getAllFields().getMoveNumber() );
        xpsObject.writeLong( inDomainObject.getAllFields().getTranGkey() );
        // Database object ids use their own write call, matched by readDBObjectID, and the queue
        // reference is the one the work queue lookup depends on.
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getQueueReference() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getTimeStamp() );
        xpsObject.writeInt( inDomainObject.getAllFields().getSequence() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getRangeReference() );
        xpsObject.writeInt( inDomainObject.getAllFields().getECHold() );
        xpsObject.writeInt( inDomainObject.getAllFields().getIntendedCheId() );
        xpsObject.writeString( inDomainObject.getAllFields().getMoveKind() );
        xpsObject.writeChar( inDomainObject.getAllFields().getCarrierLocType() );
        xpsObject.writeString( inDomainObject.getAllFields().getCarrierLocId() );
        xpsObject.writeChar( inDomainObject.getAllFields().getLocType() );
        xpsObject.writeString( inDomainObject.getAllFields().getLocId() );
        xpsObject.writeString( inDomainObject.getAllFields().getLocSlot() );
        // Written as a byte, matching readByteObject and the byte range convert accepts for this
        // field.
        xpsObject.writeByte( inDomainObject.getAllFields().getLocOrientation() );
        xpsObject.writeInt( inDomainObject.getAllFields().getLocSlotOnCarriage() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getPlannerId() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getPlanTime() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getHistoryPowReference() );
        xpsObject.writeInt( inDomainObject.getAllFields().getHistoryCarryDistance() );
        xpsObject.writeInt( inDomainObject.getAllFields().getTruckVisitReference() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getModifierId() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getModifiedTime() );
        xpsObject.writeInt( inDomainObject.getAllFields().getConfMoveStage() );
        xpsObject.writeInt( inDomainObject.getAllFields().getCreatedByTool() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getEstimatedMoveTime() );
        xpsObject.writeString( inDomainObject.getAllFields().getServiceOrder() );
        xpsObject.writeInt( inDomainObject.getAllFields().getPoolLevel() );
        xpsObject.writeDBObjectID( inDomainObject.getAllFields().getHistoryPoolRef() );
        xpsObject.writeString( inDomainObject.getAllFields().getChassisType() );
        xpsObject.writeString( inDomainObject.getAllFields().getOriginalFromQual() );
        xpsObject.writeString( inDomainObject.getAllFields().getAssignedChassId() );
        xpsObject.writeChar( inDomainObject.getAllFields().getDeckingRestrict() );
        xpsObject.writeChar( inDomainObject.getAllFields().getTwinWith() );
        xpsObject.writeChar( inDomainObject.getAllFields().getSuspendState() );
        xpsObject.writeChar( inDomainObject.getAllFields().getEcStateFetch() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getEcStateDispatchRequest() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getEcStateItvDispatchRequest() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getTwinIntendedFetch() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getTwinIntendedCarry() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getTwinIntendedPut() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsLocked() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsConfirmed() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsDefiniteMove() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsIncrementCraneLane() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsBeingDeleted() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsShouldBeSent() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsSequencedByPwp() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsIgnoreGateHold() );
        xpsObject.writeString( inDomainObject.getAllFields().getGateTruckLicense() );
        xpsObject.writeString( inDomainObject.getAllFields().getGateBatNumber() );
        xpsObject.writeString( inDomainObject.getAllFields().getGateDoorDirection() );
        xpsObject.writeString( inDomainObject.getAllFields().getGatePositionOnTruck() );
        xpsObject.writeLong( inDomainObject.getAllFields().getGateTruckVisitGkey() );
        xpsObject.writeLong( inDomainObject.getAllFields().getGateTruckTransactionGkey() );
        // From this field on, the readers only consume values when the stamped minor version is
        // high enough. Since this writer always stamps 20, all of them are read back.
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsSwappableDelivery() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsN4PickedQueue() );
        xpsObject.writeInt( inDomainObject.getAllFields().getGateTranSeq() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsWaterSide() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsTandemWithNext() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsTandemWithPrevious() );
        xpsObject.writeInt( inDomainObject.getAllFields().getActualSequence() );
        xpsObject.writeInt( inDomainObject.getAllFields().getActualVesselTwin() );
        xpsObject.writeInt( inDomainObject.getAllFields().getHistoryStartDistance() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsStrictLoad() );
        // The nominated equipment field is written as a long, unlike the int-sized fields around
        // it, matching readLongObject and Long.parseLong in convert.
        xpsObject.writeLong( inDomainObject.getAllFields().getNominatedChe() );
        xpsObject.writeUTC( inDomainObject.getAllFields().getTZArrivalTime() );
        xpsObject.writeInt( inDomainObject.getAllFields().getXpsObjectVersion() );
        xpsObject.writeInt( inDomainObject.getAllFields().getEmtTimeHorizonMin() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getCanPair() );
        xpsObject.writeString( inDomainObject.getAllFields().getPairWith() );
        xpsObject.writeBoolean( inDomainObject.getAllFields().getIsBIMSwappable() );
        // This is the last field, matching the final minor-19 gate in the readers; adding a field
        // means appending a write here and a gated read in both readers.
        xpsObject.writeBoolean( inDomainObject.getAllFields().getHasActiveAlarm() );

        return xpsObject;
    }

    /**
     * Builds the same serialized layout from a metafield map instead of a domain object, using the
     * same metadata construction and version stamp. Each value is cast to a fixed type: int-sized
     * fields are expected as Long, the type convert produces for them, and a value of another type
     * raises ClassCastException.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject( @NotNull Map<MetafieldId, ?> inValues )
    {
        // get metadata information
        Long gKey = (Long) inValues.get( XpsObjectSharedBizMetafield.G_KEY );
        // A missing or null table id or object version fails with NullPointerException at intValue
        // when the metadata is built.
        Long tableId = (Long) inValues.get( XpsObjectSharedBizMetafield.TABLE_ID );
        Long pKey = (Long) inValues.get( XpsObjectSharedBizMetafield.P_KEY );
        String entityName = (String) inValues.get( XpsObjectSharedBizMetafield.ENTITY_NAME );
        Long objectVersion = (Long) inValues.get( XpsObjectSharedBizMetafield.OBJECT_VERSION );

        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
            Originator.valueOf( "XPS" ),
            "ECN4",
            "ECN4" + TransactionOwner.getOwner(),
            gKey,
            tableId.intValue(),
            pKey,
            entityName,
            objectVersion.intValue() );

        // initial buffer size for the serialized entity
        XpsObject xpsObject = new XpsObject( xpsObjectMetadata, 200 );

        // note: the ordering of these fields here must match the read order in
        // updateWorkInstruction and createValues

        // this is the entity schema major.minor version number - NOT the xps table id - that is in xpsObjectMetadata
        xpsObject.writeShort( ENTITY_SCHEMA_MAJOR_VERSION );
        // This stamps the same minor version as asXpsObject, so maps and domain objects serialize
        // to identical layouts.
        xpsObject.writeShort( ENTITY_SCHEMA_MINOR_VERSION );

        // now come all the actual data fields
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.CONTAINER_GKEY ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.CONTAINER_PKEY ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.TBD_GKEY ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.TBD_PKEY ) );
        xpsObject.writeDouble( (Double) inValues.get( WorkInstructionBizMetafield.MOVE_NUMBER ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.TRAN_GKEY ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( WorkInstructionBizMetafield.QUEUE_REFERENCE ) );
        xpsObject.writeUTC( (Date) inValues.get( WorkInstructionBizMetafield.TIME_STAMP ) );
        // Int-sized fields are taken from the map as Long and handed to writeInt, matching
        // readIntObject on the way back.
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.SEQUENCE ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( WorkInstructionBizMetafield.RANGE_REFERENCE ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.EC_HOLD ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.INTENDED_CHE_ID ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.MOVE_KIND ) );
        xpsObject.writeChar( (Character) inValues.get( WorkInstructionBizMetafield.CARRIER_LOC_TYPE ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.CARRIER_LOC_ID ) );
        xpsObject.writeChar( (Character) inValues.get( WorkInstructionBizMetafield.LOC_TYPE ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.LOC_ID ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.LOC_SLOT ) );
        // The orientation is expected as a Long here too, the type convert returns after byte
        // parsing.
        xpsObject.writeByte( (Long) inValues.get( WorkInstructionBizMetafield.LOC_ORIENTATION ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.LOC_SLOT_ON_CARRIAGE ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( WorkInstructionBizMetafield.PLANNER_ID ) );
        xpsObject.writeUTC( (Date) inValues.get( WorkInstructionBizMetafield.PLAN_TIME ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( WorkInstructionBizMetafield.HISTORY_POW_REFERENCE ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.HISTORY_CARRY_DISTANCE ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.TRUCK_VISIT_REFERENCE ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( WorkInstructionBizMetafield.MODIFIER_ID ) );
        xpsObject.writeUTC( (Date) inValues.get( WorkInstructionBizMetafield.MODIFIED_TIME ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.CONF_MOVE_STAGE ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.CREATED_BY_TOOL ) );
        xpsObject.writeUTC( (Date) inValues.get( WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.SERVICE_ORDER ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.POOL_LEVEL ) );
        xpsObject.writeDBObjectID( (Long) inValues.get( WorkInstructionBizMetafield.HISTORY_POOL_REF ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.CHASSIS_TYPE ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.ORIGINAL_FROM_QUAL ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.ASSIGNED_CHASS_ID ) );
        xpsObject.writeChar( (Character) inValues.get( WorkInstructionBizMetafield.DECKING_RESTRICT ) );
        xpsObject.writeChar( (Character) inValues.get( WorkInstructionBizMetafield.TWIN_WITH ) );
        xpsObject.writeChar( (Character) inValues.get( WorkInstructionBizMetafield.SUSPEND_STATE ) );
        xpsObject.writeChar( (Character) inValues.get( WorkInstructionBizMetafield.EC_STATE_FETCH ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.EC_STATE_DISPATCH_REQUEST ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.EC_STATE_ITV_DISPATCH_REQUEST ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.TWIN_INTENDED_FETCH ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.TWIN_INTENDED_CARRY ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.TWIN_INTENDED_PUT ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_LOCKED ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_CONFIRMED ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_DEFINITE_MOVE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_INCREMENT_CRANE_LANE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_BEING_DELETED ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_SHOULD_BE_SENT ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_SEQUENCED_BY_PWP ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_IGNORE_GATE_HOLD ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.GATE_TRUCK_LICENSE ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.GATE_BAT_NUMBER ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.GATE_DOOR_DIRECTION ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.GATE_TRUCK_TRANSACTION_GKEY ) );
        // The gated fields are cast just like the others. A map produced by createValues carries
        // every one of them, defaults included, regardless of the source version.
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_N4_PICKED_QUEUE ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.GATE_TRAN_SEQ ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_WATER_SIDE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.ACTUAL_SEQUENCE ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.ACTUAL_VESSEL_TWIN ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.HISTORY_START_DISTANCE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_STRICT_LOAD ) );
        xpsObject.writeLong( (Long) inValues.get( WorkInstructionBizMetafield.NOMINATED_CHE ) );
        xpsObject.writeUTC( (Date) inValues.get( WorkInstructionBizMetafield.TZ_ARRIVAL_TIME ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.XPS_OBJECT_VERSION ) );
        xpsObject.writeInt( (Long) inValues.get( WorkInstructionBizMetafield.EMT_TIME_HORIZON_MIN ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.CAN_PAIR ) );
        xpsObject.writeString( (String) inValues.get( WorkInstructionBizMetafield.PAIR_WITH ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.IS_BIM_SWAPPABLE ) );
        xpsObject.writeBoolean( (Boolean) inValues.get( WorkInstructionBizMetafield.HAS_ACTIVE_ALARM ) );
        // The result has the full minor-20 layout, whichever keys the map was given.
        return xpsObject;
    }

    /**
     * Parses a serialized body into a map keyed by metafield ids, using the same version check,
     * read order and defaults as updateWorkInstruction. The map always receives every key,
     * whatever minor version the body has, so createXpsObject can re-serialize it.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues( @NotNull XpsObject inXpsObject )
    {
        // A new map is built on each call, and nothing is cached between calls.
        Map<MetafieldId, Object> values = new HashMap<>();

        // the ordering of these fields here must mirror the content of method 'asXpsObject' in this class!

        // get metadata information
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        // The metadata values are stored with table id and object version widened to long, the
        // types createXpsObject casts them back from.
        values.put( XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey() );
        values.put( XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId() );
        values.put( XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey() );
        values.put( XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName() );
        values.put( XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion() );

        IXpsObjectReader reader = inXpsObject.getReader();

        // check (major/minor) versions of this entity against what's in the bundle
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        // This follows the same rule as the domain-object reader: only the major version must
        // match. The metadata entries already placed in the map are discarded with it when the
        // exception propagates.
        if ( entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION )
        {
            final String message = String.format(
                "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                entitySchemaMajorVersion,
                entitySchemaMinorVersion,
                ENTITY_SCHEMA_MAJOR_VERSION,
                ENTITY_SCHEMA_MINOR_VERSION,
                inXpsObject.getEntityName() );
            LOGGER.error( message );
            throw new IllegalArgumentException( message );
        }

        // Every field from here through the gate truck transaction gkey is read unconditionally.
        // Each read must keep the writers' order and type.
        values.put( WorkInstructionBizMetafield.CONTAINER_GKEY, reader.readLongObject() );
        values.put( WorkInstructionBizMetafield.CONTAINER_PKEY, reader.readLongObject() );
        values.put( WorkInstructionBizMetafield.TBD_GKEY, reader.readLongObject() );
        values.put( WorkInstructionBizMetafield.TBD_PKEY, reader.readLongObject() );

        values.put( WorkInstructionBizMetafield.MOVE_NUMBER, reader.readDoubleObject() );
        values.put( WorkInstructionBizMetafield.TRAN_GKEY, reader.readLongObject() );
        values.put( WorkInstructionBizMetafield.QUEUE_REFERENCE, reader.readDBObjectID() );
        values.put( WorkInstructionBizMetafield.TIME_STAMP, reader.readUTC() );
        values.put( WorkInstructionBizMetafield.SEQUENCE, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.RANGE_REFERENCE, reader.readDBObjectID() );
        values.put( WorkInstructionBizMetafield.EC_HOLD, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.INTENDED_CHE_ID, reader.readIntObject() );

        values.put( WorkInstructionBizMetafield.MOVE_KIND, reader.readString() );
        values.put( WorkInstructionBizMetafield.CARRIER_LOC_TYPE, reader.readCharObject() );
        values.put( WorkInstructionBizMetafield.CARRIER_LOC_ID, reader.readString() );
        values.put( WorkInstructionBizMetafield.LOC_TYPE, reader.readCharObject() );
        values.put( WorkInstructionBizMetafield.LOC_ID, reader.readString() );
        values.put( WorkInstructionBizMetafield.LOC_SLOT, reader.readString() );
        values.put( WorkInstructionBizMetafield.LOC_ORIENTATION, reader.readByteObject() );
        values.put( WorkInstructionBizMetafield.LOC_SLOT_ON_CARRIAGE, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.PLANNER_ID, reader.readDBObjectID() );
        values.put( WorkInstructionBizMetafield.PLAN_TIME, reader.readUTC() );

        values.put( WorkInstructionBizMetafield.HISTORY_POW_REFERENCE, reader.readDBObjectID() );
        values.put( WorkInstructionBizMetafield.HISTORY_CARRY_DISTANCE, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.TRUCK_VISIT_REFERENCE, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.MODIFIER_ID, reader.readDBObjectID() );
        values.put( WorkInstructionBizMetafield.MODIFIED_TIME, reader.readUTC() );
        values.put( WorkInstructionBizMetafield.CONF_MOVE_STAGE, reader.readIntObject() );

        values.put( WorkInstructionBizMetafield.CREATED_BY_TOOL, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, reader.readUTC() );
        values.put( WorkInstructionBizMetafield.SERVICE_ORDER, reader.readString() );
        values.put( WorkInstructionBizMetafield.POOL_LEVEL, reader.readIntObject() );
        values.put( WorkInstructionBizMetafield.HISTORY_POOL_REF, reader.readDBObjectID() );
        values.put( WorkInstructionBizMetafield.CHASSIS_TYPE, reader.readString() );
        values.put( WorkInstructionBizMetafield.ORIGINAL_FROM_QUAL, reader.readString() );
        values.put( WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, reader.readString() );
        values.put( WorkInstructionBizMetafield.DECKING_RESTRICT, reader.readCharObject() );
        values.put( WorkInstructionBizMetafield.TWIN_WITH, reader.readCharObject() );

        values.put( WorkInstructionBizMetafield.SUSPEND_STATE, reader.readCharObject() );
        values.put( WorkInstructionBizMetafield.EC_STATE_FETCH, reader.readCharObject() );
        values.put( WorkInstructionBizMetafield.EC_STATE_DISPATCH_REQUEST, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.EC_STATE_ITV_DISPATCH_REQUEST, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, reader.readBooleanObject() );

        values.put( WorkInstructionBizMetafield.TWIN_INTENDED_PUT, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_LOCKED, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_CONFIRMED, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_DEFINITE_MOVE, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_INCREMENT_CRANE_LANE, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_BEING_DELETED, reader.readBooleanObject() );

        values.put( WorkInstructionBizMetafield.IS_SHOULD_BE_SENT, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_SEQUENCED_BY_PWP, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.IS_IGNORE_GATE_HOLD, reader.readBooleanObject() );
        values.put( WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, reader.readString() );
        values.put( WorkInstructionBizMetafield.GATE_BAT_NUMBER, reader.readString() );
        values.put( WorkInstructionBizMetafield.GATE_DOOR_DIRECTION, reader.readString() );
        values.put( WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, reader.readString() );
        values.put( WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, reader.readLongObject() );
        values.put( WorkInstructionBizMetafield.GATE_TRUCK_TRANSACTION_GKEY, reader.readLongObject() );
        // Version gating mirrors updateWorkInstruction. For example, a body with minor 7 reads
        // through the actual vessel twin, then gets 0L for the history start distance and defaults
        // for every later gate.
        if ( entitySchemaMinorVersion < 2 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY, false );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY, reader.readBooleanObject() );
        }
        if ( entitySchemaMinorVersion < 3 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.IS_N4_PICKED_QUEUE, false );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.IS_N4_PICKED_QUEUE, reader.readBooleanObject() );
        }
        if ( entitySchemaMinorVersion < 4 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.GATE_TRAN_SEQ, 0L );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.GATE_TRAN_SEQ, reader.readIntObject() );
        }
        if ( entitySchemaMinorVersion < 7 )
        {
            // older versions of bundles will not have these fields
            values.put( WorkInstructionBizMetafield.IS_WATER_SIDE, false );
            values.put( WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, false );
            values.put( WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, false );
            values.put( WorkInstructionBizMetafield.ACTUAL_SEQUENCE, 0L );
            values.put( WorkInstructionBizMetafield.ACTUAL_VESSEL_TWIN, 0L );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.IS_WATER_SIDE, reader.readBooleanObject() );
            values.put( WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, reader.readBooleanObject() );
            values.put( WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, reader.readBooleanObject() );
            values.put( WorkInstructionBizMetafield.ACTUAL_SEQUENCE, reader.readIntObject() );
            values.put( WorkInstructionBizMetafield.ACTUAL_VESSEL_TWIN, reader.readIntObject() );
        }
        // Minor versions 9 and 10 contribute nothing here, so a body with minor 10 ends with the
        // history start distance and defaults the rest.
        if ( entitySchemaMinorVersion < 8 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.HISTORY_START_DISTANCE, 0L );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.HISTORY_START_DISTANCE, reader.readIntObject() );
        }
        if ( entitySchemaMinorVersion < 11 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.IS_STRICT_LOAD, false );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.IS_STRICT_LOAD, reader.readBooleanObject() );
        }
        if ( entitySchemaMinorVersion < 12 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.NOMINATED_CHE, 0L );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.NOMINATED_CHE, reader.readLongObject() );
        }
        // For bodies older than minor 13, the value stored is whatever
        // BentoInstant.parseStringToDate returns for null, consistent with the domain-object
        // reader.
        if ( entitySchemaMinorVersion < 13 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.TZ_ARRIVAL_TIME, BentoInstant.parseStringToDate( null ) );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.TZ_ARRIVAL_TIME, reader.readUTC() );
        }
        if ( entitySchemaMinorVersion < 14 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.XPS_OBJECT_VERSION, 0L );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.XPS_OBJECT_VERSION, reader.readIntObject() );
        }
        if ( entitySchemaMinorVersion < 15 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.EMT_TIME_HORIZON_MIN , 0L );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.EMT_TIME_HORIZON_MIN, reader.readIntObject() );
        }
        // Both pairing values default together, with an empty pair-with string rather than null.
        if ( entitySchemaMinorVersion < 16 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.CAN_PAIR , false );
            values.put( WorkInstructionBizMetafield.PAIR_WITH, "" );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.CAN_PAIR, reader.readBooleanObject() );
            values.put( WorkInstructionBizMetafield.PAIR_WITH, reader.readString() );
        }
        // This is the only default of true in the map, matching the domain-object reader so both
        // paths agree on old bodies.
        if ( entitySchemaMinorVersion < 18 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.IS_BIM_SWAPPABLE, true );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.IS_BIM_SWAPPABLE, reader.readBooleanObject() );
        }
        if ( entitySchemaMinorVersion < 19 )
        {
            // older versions of bundles will not have this field
            values.put( WorkInstructionBizMetafield.HAS_ACTIVE_ALARM, false );
        }
        else
        {
            values.put( WorkInstructionBizMetafield.HAS_ACTIVE_ALARM, reader.readBooleanObject() );
        }
        // This is the map createXpsObject expects: every gated key is present, either read from
        // the body or defaulted.
        return values;
    }

    /**
     * Turns a text value into the typed value for the named field, using the same
     * underscore-prefixed names passed to Ecn4Util.setValue. Names are tested one after another. A
     * null value yields null for every recognized name, and an unrecognized name throws. Int-sized
     * and byte fields come back as Long, characters as their first char, booleans through
     * Boolean.parseBoolean, and strings unchanged.
     */
    @Nullable
    @Override
    public Object convert( @NotNull String inFieldName, @Nullable final String inValue )
        throws IllegalArgumentException
    {
        if ( "_containerGkey".equals( inFieldName ) )
        {
            // Long.parseLong throws NumberFormatException for non-numeric text such as "abc" or
            // "12.5".
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_containerPkey".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_tbdGkey".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_tbdPkey".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_moveNumber".equals( inFieldName ) )
        {
            // Parsed with Double.parseDouble, so text such as "3.5" or "1e2" is accepted, and
            // malformed text throws NumberFormatException.
            return inValue == null ? null : Double.parseDouble( inValue );
        }
        if ( "_tranGkey".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_queueReference".equals( inFieldName ) )
        {
            // Int-sized fields are parsed as int and then boxed as Long. For example, "2147483647"
            // becomes 2147483647L, while "2147483648" throws NumberFormatException even though it
            // fits in a long.
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_timeStamp".equals( inFieldName ) )
        {
            // Dates are parsed by BentoInstant.parseStringToDate, so the accepted text format is
            // whatever that method accepts.
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_sequence".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_rangeReference".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }

        if ( "_ecHold".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }

        if ( "_intendedCheId".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }

        if ( "_moveKind".equals( inFieldName ) )
        {
            // Text fields are returned unchanged. An empty string stays empty; it is not turned
            // into null.
            return inValue == null ? null : inValue;
        }

        if ( "_carrierLocType".equals( inFieldName ) )
        {
            // Only the first character is kept, so "AB" becomes 'A', and an empty string throws
            // StringIndexOutOfBoundsException.
            return inValue == null ? null : inValue.charAt( 0 );
        }
        if ( "_carrierLocId".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }

        if ( "_locType".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue.charAt( 0 );
        }
        if ( "_locId".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_locSlot".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }

        if ( "_locOrientation".equals( inFieldName ) )
        {
            // The text is parsed as a byte and widened to Long: "127" gives 127L, while "128"
            // throws NumberFormatException.
            return inValue == null ? null : Long.valueOf( Byte.parseByte( inValue ) );
        }
        if ( "_locSlotOnCarriage".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_plannerId".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_planTime".equals( inFieldName ) )
        {
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_historyPowReference".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_historyCarryDistance".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_truckVisitReference".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_modifierId".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_modifiedTime".equals( inFieldName ) )
        {
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_confMoveStage".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_createdByTool".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_estimatedMoveTime".equals( inFieldName ) )
        {
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_serviceOrder".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_poolLevel".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_historyPoolRef".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_chassisType".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_originalFromQual".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_assignedChassId".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_deckingRestrict".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue.charAt( 0 );
        }
        if ( "_twinWith".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue.charAt( 0 );
        }
        if ( "_suspendState".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue.charAt( 0 );
        }

        if ( "_ecStateFetch".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue.charAt( 0 );
        }
        if ( "_ecStateDispatchRequest".equals( inFieldName ) )
        {
            // Boolean.parseBoolean never throws: "TRUE" or "true" gives true, while any other
            // text, such as "yes" or "1", gives false.
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }

        if ( "_ecStateItvDispatchRequest".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }

        if ( "_twinIntendedFetch".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_twinIntendedCarry".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_twinIntendedPut".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isLocked".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isConfirmed".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isDefiniteMove".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isIncrementCraneLane".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isBeingDeleted".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isShouldBeSent".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isSequencedByPwp".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }

        if ( "_isIgnoreGateHold".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }

        if ( "_gateTruckLicense".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_gateBatNumber".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_gateDoorDirection".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_gatePositionOnTruck".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_gateTruckVisitGkey".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_gateTruckTransactionGkey".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_isSwappableDelivery".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isN4PickedQueue".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_gateTranSeq".equals( inFieldName ) )
        {
            // The gate transaction sequence is parsed as int and returned as Long, the type the
            // gated default in the readers also uses.
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_isWaterSide".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isTandemWithNext".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_isTandemWithPrevious".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_actualSequence".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_actualVesselTwin".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_historyStartDistance".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_isStrictLoad".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_nominatedChe".equals( inFieldName ) )
        {
            // This one is parsed as a full long, unlike the int-sized fields, matching the
            // writers' writeLong for this field.
            return inValue == null ? null : Long.parseLong( inValue );
        }
        if ( "_tzArrivalTime".equals( inFieldName ) )
        {
            return inValue == null ? null : BentoInstant.parseStringToDate( inValue );
        }
        if ( "_xpsObjectVersion".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_emtTimeHorizonMin".equals( inFieldName ) )
        {
            return inValue == null ? null : Long.valueOf( Integer.parseInt( inValue ) );
        }
        if ( "_canPair".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        if ( "_pairWith".equals( inFieldName ) )
        {
            return inValue == null ? null : inValue;
        }
        if ( "_isBIMSwappable".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }
        // This is the last recognized name and the last field in the serialized layout; a new
        // field needs its own branch here to be convertible.
        if ( "_hasActiveAlarm".equals( inFieldName ) )
        {
            return inValue == null ? null : Boolean.parseBoolean( inValue );
        }

        // Names not matched above end here. That includes the metadata names such as _gKey and
        // _key and the resolved reference fields, so they cannot be converted through this method.
        throw new IllegalArgumentException( "Field " + inFieldName + " does not exist in WorkInstruction" );
    }

    /**
     * Only an exact match of the major version is accepted by both readers. The minor version is
     * stamped by both writers and selects which gated fields the readers consume; the readers gate
     * nothing above minor 19.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 20;

    /**
     * A single class-level logger is shared by the version checks, the reference-resolving tasks
     * and the startup handlers.
     */
    private static final Logger LOGGER = Logger.getLogger( WorkInstructionFactory.class );
}
