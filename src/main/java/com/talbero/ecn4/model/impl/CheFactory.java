/*
 * Converts Che domain objects to and from XpsObject records, whose payload is a position-dependent
 * sequence of fields that begins with a short major and a short minor schema version. updateChe
 * and createValues read the same fields in the same order. For fields newer than the record's
 * minor version they fill in constant defaults. asXpsObject and createXpsObject always write the
 * full current layout. Reading into a Che also queues three tasks, which later resolve its pool,
 * point-of-work and CheECState references through mappers taken from an IEcn4Context. convert
 * turns text into the typed value stored for a named field.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.mapper.api.IPoolMapper;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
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

/**
 * Declares no instance fields of its own. Every method works only on its arguments and the static
 * constants, so behaviour depends on the record, the Che and the context passed in.
 */
public class CheFactory extends AbstractDomainObjectFactory<Che> {
    private static final Logger LOGGER = Logger.getLogger(CheFactory.class);

    /**
     * Written as the first short of every record these writers produce. A record read with any
     * other major value is rejected before a single field is read, because its field order cannot
     * be matched to the reads below.
     */
    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;

    /**
     * Current minor layout, written as the second short. The writers always emit every field up to
     * this level. The readers accept lower minors by filling defaults, and they also accept higher
     * minors but read only the fields known here.
     */
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 24;

    /**
     * Generic factory entry point. It delegates to createChe, so creation through the base type
     * gets the same key setup, parsing and reference queuing as a direct call.
     */
    @Override
    @NotNull
    public Che createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        return createChe(inXpsObject, inTaskQueue);
    }

    /**
     * Delegates to updateChe, which throws IllegalArgumentException before changing anything if
     * the record's cache key differs from the Che's key.
     */
    @Override
    public void updateDomainObject(@NotNull Che inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
        updateChe(inDomainObject, inXpsObject, inTaskQueue);
    }

    /**
     * Queues the three reference lookups again without reading any record. The Che's stored
     * foreign keys are resolved against whatever the mappers hold when the tasks execute.
     */
    @Override
    public void refreshDomainObjectReferences(@NotNull Che inDomainObject, @NotNull ITaskQueue inTaskQueue) {
        refreshCheReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<Che> getDomainObjectClass() {
        return Che.class;
    }

    /**
     * Both key generator accessors throw unconditionally, so a generic caller that asks this
     * factory for keys or tries to give it a generator fails with UnsupportedOperationException.
     * The keys of a Che come only from the XpsObject's cache key, as set in createChe.
     */
    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        throw new UnsupportedOperationException("key generator not supported by this factory since Ches are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException("key generator not supported by this factory since Ches are created by XPS");
    }

    /**
     * Builds a new Che from a record: it assigns the identity keys, then reuses updateChe for
     * every other field and for the reference tasks.
     */
    @NotNull
    public Che createChe(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        final Che che = new Che();

        // The key has to be set before updateChe runs. updateChe compares it with the record's
        // cache key and throws on any difference, so without this step the comparison would fail.
        Ecn4Util.setValue(che, "_key", inXpsObject.getCacheKey());
        // The unique key is the cache key with a type prefix; for example, cache key 42 gives
        // "Che:42".
        Ecn4Util.setValue(che, "_uKey", "Che:" + inXpsObject.getCacheKey());

        updateChe(che, inXpsObject, inTaskQueue);

        return che;
    }

    /**
     * Overwrites every persistent field of an existing Che from the record and then requeues
     * reference resolution, so one path serves both first creation and later updates. The reader
     * is consumed strictly in sequence, so each read below has to stay in the same order and width
     * as the matching write in asXpsObject and createXpsObject.
     */
    public void updateChe(@NotNull final Che inChe, @NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
        final long domainObjectKey = inChe.getKey();
        final long xpsObjectKey = inXpsObject.getCacheKey();
        // Stops one entity's record from being applied to another. Nothing on the Che has been
        // modified when this throws, and the mismatch is both logged and thrown.
        if (domainObjectKey != xpsObjectKey) {
            final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Header values come from the record's metadata rather than from the payload, so they are
        // copied before the reader is touched. Table id and object version are cast to long before
        // they are stored.
        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        Ecn4Util.setValue(inChe, "_gKey", xpsObjectMetadata.getGkey());
        Ecn4Util.setValue(inChe, "_tableId", (long) xpsObjectMetadata.getTableId());
        Ecn4Util.setValue(inChe, "_pKey", xpsObjectMetadata.getPkey());
        Ecn4Util.setValue(inChe, "_entityName", xpsObjectMetadata.getEntityName());
        Ecn4Util.setValue(inChe, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        // Each read takes the next value from the payload, so one skipped or extra read misaligns
        // every field after it.
        final IXpsObjectReader reader = inXpsObject.getReader();

        // Both versions are read even when the major check then fails, so the error message can
        // show the full pair, for example 2.5 against the expected 1.24.
        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        // Only the major version has to match exactly. A minor value above 24 passes this check,
        // and any payload after the isAutomated field is left unread.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        
        // The fields from here to the last nominal-length flag are read for every accepted minor
        // version. The two ids read first are stored as plain keys and turned into objects later
        // by the tasks that refreshCheReferences queues.
        Ecn4Util.setValue(inChe, "_pool", reader.readDBObjectID());
        Ecn4Util.setValue(inChe, "_pow", reader.readDBObjectID());
        Ecn4Util.setValue(inChe, "_vesselCode", reader.readString());
        Ecn4Util.setValue(inChe, "_mtsStatus", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_ittDispatchMode", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_terminal", reader.readString());
        Ecn4Util.setValue(inChe, "_plannedTerminal", reader.readString());
        Ecn4Util.setValue(inChe, "_mtsPlatformSize", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_rangeSelBlock", reader.readString());
        Ecn4Util.setValue(inChe, "_rangeFirstRow", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_rangeLastRow", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_rangeFirstColumn", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_rangeLastColumn", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_allowedBoxes", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_nominatedChassisSectionIndex", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_alternativeRadioId", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_defaultEcCommunicator", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_currentEcCommunicator", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_maximumWeight", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_fullName", reader.readString());
        Ecn4Util.setValue(inChe, "_shortName", reader.readString());
        Ecn4Util.setValue(inChe, "_defaultProgram", reader.readString());
        Ecn4Util.setValue(inChe, "_cheKind", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_cheOperatingMode", reader.readByteObject());
        // The flags from here on are read as boolean objects, one per field, in a fixed order that
        // asXpsObject mirrors with writeBoolean calls.
        Ecn4Util.setValue(inChe, "_hasMdt", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_maximumHeight", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_icon", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_cheId", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_screenType", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_screenHorizontal", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_screenVertical", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_numFunctionKeys", reader.readByteObject());
        Ecn4Util.setValue(inChe, "_extendedAddress", reader.readString());
        Ecn4Util.setValue(inChe, "_maximumTeu", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_isInJobStepMode", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_assistState", reader.readIntObject());
        Ecn4Util.setValue(inChe, "_scaleOn", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_noLoginRequired", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_automationActive", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_dispatchRequested", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_sendsPdsWeight", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_suspendAutoDispatch", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_twinCarryCapable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_manualDispatchPending", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_twinLiftCapable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_mtsDamaged", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_usesPds", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_configurableTrailer", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_inactiveQJobPending", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength20Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength40Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength45Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength24Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength48Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength53Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength30Capable", reader.readBooleanObject());
        Ecn4Util.setValue(inChe, "_nominalLength60Capable", reader.readBooleanObject());
        // Each gated block below covers fields that first appear at a later minor version. An
        // older record gets the constant default and the reader is not advanced, so later fields
        // still line up. For minor 9, twinDiffWgtAllowance, scaleWeightUnit, the tandem pair,
        // proximityRadius and the quad pair are read. dispatchInfo becomes the empty string,
        // liftCapacity, allowedChassisKinds and the kilogram fields become zero, and isAutomated
        // becomes false.
        if (entitySchemaMinorVersion < 2) {
            // The gates use a strict less-than comparison, so a record at exactly minor 2 already
            // carries this field and has it read.
            Ecn4Util.setValue(inChe, "_twinDiffWgtAllowance", 990L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_twinDiffWgtAllowance", reader.readIntObject());
        }
        // A record at minor 2 gets its allowance from the payload but the constant 7 here, because
        // the scale unit first appears at minor 3.
        if (entitySchemaMinorVersion < 3) {
            Ecn4Util.setValue(inChe, "_scaleWeightUnit", 7L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_scaleWeightUnit", reader.readIntObject());
        }
        // Two fields share this gate because both first appear at minor 7. They are read in this
        // order, the flag before the weight.
        if (entitySchemaMinorVersion < 7) {
            Ecn4Util.setValue(inChe, "_tandemLiftCapable", false); // This is the default value.
            Ecn4Util.setValue(inChe, "_maxTandemWeight", 0L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_tandemLiftCapable", reader.readBooleanObject());
            Ecn4Util.setValue(inChe, "_maxTandemWeight", reader.readIntObject());
        }
        // The default radius applies to records below minor 8; from minor 8 the value is read as
        // an int object.
        if (entitySchemaMinorVersion < 8) {
            Ecn4Util.setValue(inChe, "_proximityRadius", 60L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_proximityRadius", reader.readIntObject());
        }
        // Same pairing as the tandem block, a flag followed by a weight, both gated at minor 9.
        if (entitySchemaMinorVersion < 9) {
            Ecn4Util.setValue(inChe, "_quadLiftCapable", false); // This is the default value.
            Ecn4Util.setValue(inChe, "_maxQuadWeight", 0L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_quadLiftCapable", reader.readBooleanObject());
            Ecn4Util.setValue(inChe, "_maxQuadWeight", reader.readIntObject());
        }
        // Older records get an empty string rather than null for dispatchInfo.
        if (entitySchemaMinorVersion < 10) {
            Ecn4Util.setValue(inChe, "_dispatchInfo", ""); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_dispatchInfo", reader.readString());
        }
        // There are no gates at minors 4 to 6, 11 to 14, 17, 19 or 21 to 23, so records at those
        // minors read no extra Che fields beyond the previous gate.
        if (entitySchemaMinorVersion < 15) {
            Ecn4Util.setValue(inChe, "_liftCapacity", 0L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_liftCapacity", reader.readIntObject());
        }
        // The four kilogram values arrive together as double objects at minor 16. Their defaults
        // are the double 0.0, unlike the long defaults used for the integer fields above.
        if (entitySchemaMinorVersion < 16) {
            Ecn4Util.setValue(inChe, "_maximumWeightInKg", 0.0); // This is the default value.
            Ecn4Util.setValue(inChe, "_maxQuadWeightInKg", 0.0); // This is the default value.
            Ecn4Util.setValue(inChe, "_maxTandemWeightInKg", 0.0); // This is the default value.
            Ecn4Util.setValue(inChe, "_liftCapacityInKg", 0.0); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_maximumWeightInKg", reader.readDoubleObject());
            Ecn4Util.setValue(inChe, "_maxQuadWeightInKg", reader.readDoubleObject());
            Ecn4Util.setValue(inChe, "_maxTandemWeightInKg", reader.readDoubleObject());
            Ecn4Util.setValue(inChe, "_liftCapacityInKg", reader.readDoubleObject());
        }
        // The kilogram form of the twin allowance comes two minors after the other kilogram
        // values, so a minor 16 or 17 record has those four read but this one defaulted to 0.0.
        if (entitySchemaMinorVersion < 18) {
            Ecn4Util.setValue(inChe, "_twinDiffWgtAllowanceInKg", 0.0); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_twinDiffWgtAllowanceInKg", reader.readDoubleObject());
        }
        // Read as a byte object from minor 20; older records get the long 0.
        if (entitySchemaMinorVersion < 20) {
            Ecn4Util.setValue(inChe, "_allowedChassisKinds", 0L); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_allowedChassisKinds", reader.readByteObject());
        }
        // Minor 24 is the current ENTITY_SCHEMA_MINOR_VERSION, so this is the last known field,
        // and records written by this factory always take the else branch.
        if (entitySchemaMinorVersion < 24) {
            Ecn4Util.setValue(inChe, "_isAutomated", false); // This is the default value.
        } else {
            Ecn4Util.setValue(inChe, "_isAutomated", reader.readBooleanObject());
        }

        // References are never resolved inline; only tasks are queued. When updateChe returns, the
        // pool, point-of-work and CheECState references still hold whatever they held before,
        // until the queue executes.
        refreshCheReferences(inChe, inTaskQueue);
    }

    /**
     * Queues three independent tasks, for the pool, the point of work and the CheECState, in that
     * order. Each task reads the Che's fields only when it executes, so it uses the values current
     * at that time rather than those at queuing time.
     */
    private void refreshCheReferences(@NotNull final Che inChe, @NotNull final ITaskQueue inTaskQueue) {
        // The CheECState lookup uses the Che's own key, so with no key there is nothing to
        // resolve, and the method throws before queuing any task.
        if (inChe.getKey() == null) {
             throw new IllegalStateException("inChe key must not be null: " + inChe);
        }

        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                final IPoolMapper poolMapper = inContext.getPoolMapper();
                // The stored foreign key is read when the task runs, so an update applied after
                // queuing but before execution is what gets resolved.
                final Long poolKey = inChe.getAllFields().getPool();
                // The lookup runs even for a null or zero key, and its result is stored whatever
                // it is.
                Pool pool = poolMapper.getByKey(poolKey);
                // An error is reported only when a non-null, non-zero key fails to resolve. For
                // example, key 17 with no pool in the mapper logs an error, while keys 0 and null
                // do not.
                if (poolKey != null && poolKey != 0 && pool == null) {
                    LOGGER.error(String.format("Che >%s<: Unable to resolve pool id: %s", inChe.getKey(), poolKey));
                    // Only during initialization is the configurable policy applied, and
                    // handleMissingPool may throw and stop the task. In any other lifecycle state
                    // the error is only logged and a null reference is stored.
                    if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                        pool = handleMissingPool(inChe, poolKey, inContext);
                    }
                }
                // _poolRef is reassigned on every run, so a later refresh replaces an earlier
                // reference, with null if the key no longer resolves.
                Ecn4Util.setValue(inChe, "_poolRef", pool);
            }
        });

        // Same pattern as the pool task, applied to the point-of-work id read from _pow, with
        // handleMissingPow as the initialization policy.
        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                final IPointOfWorkMapper pointOfWorkMapper = inContext.getPointOfWorkMapper();
                final Long pointOfWorkKey = inChe.getAllFields().getPow();
                PointOfWork pointOfWork = pointOfWorkMapper.getByKey(pointOfWorkKey);
                // As with the pool, a null or zero point-of-work key is never reported as
                // unresolved.
                if (pointOfWorkKey != null && pointOfWorkKey != 0 && pointOfWork == null) {
                    LOGGER.error(String.format("Che >%s<: Unable to resolve pointOfWork id: %s", inChe.getKey(), pointOfWorkKey));
                    if (inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                        pointOfWork = handleMissingPow(inChe, pointOfWorkKey, inContext);
                    }
                }
                Ecn4Util.setValue(inChe, "_powRef", pointOfWork);
            }
        });


        // Unlike the other two tasks, this one looks up the CheECState by the Che's own key, so
        // the two objects share one key. Only during initialization is a missing state handled; at
        // other times it is stored as null without any log message.
        inTaskQueue.add(new ITask() {
            @Override
            public void execute(@NotNull IEcn4Context inContext) {
                final ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                final Long cheECStateKey = inChe.getKey();
                CheECState cheECState = cheECStateMapper.getByKey(cheECStateKey);
                // There is no null-or-zero exemption here, because the key checked at the start of
                // refreshCheReferences is used directly.
                if (cheECState == null && inContext.getLifeCycleState() == LifeCycleState.INITIALIZING) {
                    cheECState = handleMissingCheECState(inChe, cheECStateKey, inContext);
                }
                Ecn4Util.setValue(inChe, "_cheECStateRef", cheECState);
                // _cheECStatePkey is derived from the resolved object rather than from the record,
                // and it is what the CheECState key resolver returns, so that resolver reflects
                // this task's last result.
                Ecn4Util.setValue(inChe, "_cheECStatePkey", Ecn4Util.getKey(cheECState));

            }
        });

    }

    /**
     * Protected, so a subclass can change the policy for a pool id that does not resolve during
     * initialization. Returns null only when the startup setting allows illegal references;
     * otherwise it throws IllegalStateException, which leaves the queued task with the pool
     * reference unset.
     */
    @Nullable
    protected Pool handleMissingPool(@NotNull final Che inChe, @NotNull final Long inPoolKey,
                                                 @NotNull IEcn4Context inContext) {
        final String msg = String.format("Che >%s<: Unable to resolve pool id: %s", inChe.getKey(), inPoolKey);
        // The setting is read on each call rather than cached, so its current value decides each
        // missing reference.
        final boolean allowIllegalRefs = inContext.getAppSettings()
                .getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        LOGGER.error(msg); // illegal refs are allowed by setting: continue, but make sure to generate an error in the log
        return null;
    }

    /**
     * Same policy as handleMissingPool, applied to an unresolved point-of-work id: either an
     * IllegalStateException carrying the message, or a logged error and a null reference.
     */
    @Nullable
    protected PointOfWork handleMissingPow(@NotNull final Che inChe, @NotNull final Long inPointOfWorkKey,
                                                 @NotNull IEcn4Context inContext) {
        final String msg = String.format("Che >%s<: Unable to resolve pointOfWork id: %s", inChe.getKey(), inPointOfWorkKey);
        final boolean allowIllegalRefs = inContext.getAppSettings()
                .getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        LOGGER.error(msg); // illegal refs are allowed by setting: continue, but make sure to generate an error in the log
        return null;
    }

    /**
     * Same policy for a CheECState missing during initialization. Here the key passed in is the
     * Che's own key, and unlike the other two cases the calling task logs nothing before this
     * method is called.
     */
    @Nullable
    protected CheECState handleMissingCheECState(@NotNull final Che inChe, @NotNull final Long inCheECStateKey,
                                                 @NotNull IEcn4Context inContext) {
        final String msg = String.format("Che >%s<: Unable to resolve cheECState id: %s", inChe.getKey(), inCheECStateKey);
        final boolean allowIllegalRefs = inContext.getAppSettings()
                .getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue();
        if (!allowIllegalRefs) {
            throw new IllegalStateException(msg);
        }
        LOGGER.error(msg); // illegal refs are allowed by setting: continue, but make sure to generate an error in the log
        return null;
    }

    /**
     * Lists the same three classes that refreshCheReferences resolves and that getKeyResolverMap
     * covers. A new set is built on each call, so callers can change it without affecting later
     * calls.
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        final Set<Class<? extends IDomainObject>> fromCheReferredClasses = new HashSet<Class<? extends IDomainObject>>();
        fromCheReferredClasses.add(Pool.class);
        fromCheReferredClasses.add(PointOfWork.class);
        fromCheReferredClasses.add(CheECState.class);
        return fromCheReferredClasses;
    }

    /**
     * Gives, for each referenced class, a function that extracts the matching foreign key from a
     * Che. The pool and point-of-work keys come from the Che's stored fields, not from its
     * resolved references.
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();
        IKeyResolver resolver;

        // Each resolver casts its argument to AbstractChe, so passing any other domain object
        // throws ClassCastException.
        resolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                return ((AbstractChe) inDomainObject).getAllFields().getPool();
            }
        };
        resolverMap.put(Pool.class, resolver);

        resolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                return ((AbstractChe) inDomainObject).getAllFields().getPow();
            }
        };
        resolverMap.put(PointOfWork.class, resolver);

        // Unlike the pool and point-of-work keys, which come from the record, this key is the one
        // stored by the CheECState task, so it stays whatever it was until that task runs.
        resolver = new IKeyResolver() {
            @Override
            @Nullable
            public Long getContextualForeignKey(@NotNull IDomainObject inDomainObject) {
                return ((AbstractChe) inDomainObject).getAllFields().getCheECStatePkey();
            }
        };
        resolverMap.put(CheECState.class, resolver);

        return resolverMap;
    }

    /**
     * Serializes a Che into a record in exactly the order updateChe reads it, always stamped 1.24.
     * Every version-gated field is therefore written, and none is replaced by a default when the
     * record is read back.
     */
    @Override
    @NotNull
    public XpsObject asXpsObject(@NotNull Che inDomainObject) {
        // Header values come from the Che's own fields. Table id and object version are converted
        // with intValue below, so they must be non-null, and values outside the int range are
        // truncated.
        final Long gKey = inDomainObject.getAllFields().getGKey();
        final Long tableId = inDomainObject.getAllFields().getTableId();
        final Long pKey = inDomainObject.getAllFields().getPKey();
        final String entityName = inDomainObject.getAllFields().getEntityName();
        final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // The originator and the first source string are fixed. The second appends
        // TransactionOwner.getOwner() to a fixed prefix, so it reflects whatever owner is current
        // when this method runs.
        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"),
                "ECN4",
                "ECN4" + TransactionOwner.getOwner(),
                gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // The two version shorts lead the payload because both readers consume and check them
        // before any field.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // Writer calls mirror reader calls one for one: DBObjectID for the two reference ids, byte
        // for byte-object fields, int for int-object fields, and likewise for strings, booleans
        // and doubles. Changing the width on one side alone misaligns every field that follows.
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getPool());
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getPow());
        xpsObject.writeString(inDomainObject.getAllFields().getVesselCode());
        xpsObject.writeByte(inDomainObject.getAllFields().getMtsStatus());
        xpsObject.writeByte(inDomainObject.getAllFields().getIttDispatchMode());
        xpsObject.writeString(inDomainObject.getAllFields().getTerminal());
        xpsObject.writeString(inDomainObject.getAllFields().getPlannedTerminal());
        xpsObject.writeByte(inDomainObject.getAllFields().getMtsPlatformSize());
        xpsObject.writeString(inDomainObject.getAllFields().getRangeSelBlock());
        xpsObject.writeInt(inDomainObject.getAllFields().getRangeFirstRow());
        xpsObject.writeInt(inDomainObject.getAllFields().getRangeLastRow());
        xpsObject.writeInt(inDomainObject.getAllFields().getRangeFirstColumn());
        xpsObject.writeInt(inDomainObject.getAllFields().getRangeLastColumn());
        xpsObject.writeByte(inDomainObject.getAllFields().getAllowedBoxes());
        xpsObject.writeInt(inDomainObject.getAllFields().getNominatedChassisSectionIndex());
        xpsObject.writeInt(inDomainObject.getAllFields().getAlternativeRadioId());
        xpsObject.writeByte(inDomainObject.getAllFields().getDefaultEcCommunicator());
        xpsObject.writeByte(inDomainObject.getAllFields().getCurrentEcCommunicator());
        xpsObject.writeInt(inDomainObject.getAllFields().getMaximumWeight());
        xpsObject.writeString(inDomainObject.getAllFields().getFullName());
        xpsObject.writeString(inDomainObject.getAllFields().getShortName());
        xpsObject.writeString(inDomainObject.getAllFields().getDefaultProgram());
        xpsObject.writeByte(inDomainObject.getAllFields().getCheKind());
        xpsObject.writeByte(inDomainObject.getAllFields().getCheOperatingMode());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getHasMdt());
        xpsObject.writeInt(inDomainObject.getAllFields().getMaximumHeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getIcon());
        xpsObject.writeInt(inDomainObject.getAllFields().getCheId());
        xpsObject.writeInt(inDomainObject.getAllFields().getScreenType());
        xpsObject.writeByte(inDomainObject.getAllFields().getScreenHorizontal());
        xpsObject.writeByte(inDomainObject.getAllFields().getScreenVertical());
        xpsObject.writeByte(inDomainObject.getAllFields().getNumFunctionKeys());
        xpsObject.writeString(inDomainObject.getAllFields().getExtendedAddress());
        xpsObject.writeInt(inDomainObject.getAllFields().getMaximumTeu());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsInJobStepMode());
        xpsObject.writeInt(inDomainObject.getAllFields().getAssistState());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getScaleOn());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNoLoginRequired());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getAutomationActive());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDispatchRequested());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSendsPdsWeight());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSuspendAutoDispatch());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinCarryCapable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getManualDispatchPending());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTwinLiftCapable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getMtsDamaged());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getUsesPds());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getConfigurableTrailer());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getInactiveQJobPending());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength20Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength40Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength45Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength24Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength48Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength53Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength30Capable());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getNominalLength60Capable());
        // From here the gated fields follow in gate order, minors 2, 3, 7, 8, 9, 10, 15, 16, 18,
        // 20 and 24, the same order in which updateChe and createValues read them.
        xpsObject.writeInt(inDomainObject.getAllFields().getTwinDiffWgtAllowance());
        xpsObject.writeInt(inDomainObject.getAllFields().getScaleWeightUnit());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getTandemLiftCapable());
        xpsObject.writeInt(inDomainObject.getAllFields().getMaxTandemWeight());
        xpsObject.writeInt(inDomainObject.getAllFields().getProximityRadius());
        xpsObject.writeBoolean(inDomainObject.getAllFields().getQuadLiftCapable());
        xpsObject.writeInt(inDomainObject.getAllFields().getMaxQuadWeight());
        xpsObject.writeString(inDomainObject.getAllFields().getDispatchInfo());
        xpsObject.writeInt(inDomainObject.getAllFields().getLiftCapacity());
        // The four kilogram doubles are written in the same order as the minor 16 block reads
        // them: maximum weight, quad, tandem, then lift capacity.
        xpsObject.writeDouble(inDomainObject.getAllFields().getMaximumWeightInKg());
        xpsObject.writeDouble(inDomainObject.getAllFields().getMaxQuadWeightInKg());
        xpsObject.writeDouble(inDomainObject.getAllFields().getMaxTandemWeightInKg());
        xpsObject.writeDouble(inDomainObject.getAllFields().getLiftCapacityInKg());
        xpsObject.writeDouble(inDomainObject.getAllFields().getTwinDiffWgtAllowanceInKg());
        xpsObject.writeByte(inDomainObject.getAllFields().getAllowedChassisKinds());
        // A field added after this one needs matching changes in asXpsObject, createXpsObject,
        // updateChe, createValues and convert, plus a higher ENTITY_SCHEMA_MINOR_VERSION and a
        // gate in both readers.
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsAutomated());
        return xpsObject;
    }

    /**
     * Builds a record from a metafield map with the same layout as asXpsObject, so it accepts maps
     * shaped like the output of createValues. Each entry is cast to the type its writer call
     * takes, so a value of another type, such as an Integer under a Long-valued key, throws
     * ClassCastException.
     */
    @Override
    @NotNull
    public XpsObject createXpsObject(@NotNull final Map<MetafieldId, ?> inValues) {
        // TABLE_ID and OBJECT_VERSION are unboxed below, so a map that lacks either throws
        // NullPointerException before anything is written.
        final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

        final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"),
                "ECN4",
                "ECN4" + TransactionOwner.getOwner(),
                gKey, tableId.intValue(), pKey, entityName, objectVersion.intValue());

        // The record is created with the same constructor arguments as in asXpsObject, so both
        // writers produce the same header shape.
        final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

        // Version shorts come first, exactly as in asXpsObject, so records from either writer can
        // be read by updateChe or createValues.
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);

        // Byte-width and int-width fields are both held as Long in the map; the writer call
        // chooses how many bytes the value takes in the payload.
        xpsObject.writeDBObjectID((Long) inValues.get(CheBizMetafield.POOL));
        xpsObject.writeDBObjectID((Long) inValues.get(CheBizMetafield.POW));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.VESSEL_CODE));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.MTS_STATUS));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.ITT_DISPATCH_MODE));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.TERMINAL));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.PLANNED_TERMINAL));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.MTS_PLATFORM_SIZE));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.RANGE_SEL_BLOCK));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.RANGE_FIRST_ROW));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.RANGE_LAST_ROW));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.RANGE_FIRST_COLUMN));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.RANGE_LAST_COLUMN));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.ALLOWED_BOXES));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.NOMINATED_CHASSIS_SECTION_INDEX));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.ALTERNATIVE_RADIO_ID));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.DEFAULT_EC_COMMUNICATOR));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.CURRENT_EC_COMMUNICATOR));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.MAXIMUM_WEIGHT));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.FULL_NAME));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.SHORT_NAME));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.DEFAULT_PROGRAM));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.CHE_KIND));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.CHE_OPERATING_MODE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.HAS_MDT));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.MAXIMUM_HEIGHT));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.ICON));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.CHE_ID));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.SCREEN_TYPE));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.SCREEN_HORIZONTAL));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.SCREEN_VERTICAL));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.NUM_FUNCTION_KEYS));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.EXTENDED_ADDRESS));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.MAXIMUM_TEU));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.IS_IN_JOB_STEP_MODE));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.ASSIST_STATE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.SCALE_ON));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NO_LOGIN_REQUIRED));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.AUTOMATION_ACTIVE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.DISPATCH_REQUESTED));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.SENDS_PDS_WEIGHT));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.SUSPEND_AUTO_DISPATCH));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.TWIN_CARRY_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.MANUAL_DISPATCH_PENDING));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.TWIN_LIFT_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.MTS_DAMAGED));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.USES_PDS));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.CONFIGURABLE_TRAILER));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.INACTIVE_Q_JOB_PENDING));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_20_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_40_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_45_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_24_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_48_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_53_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_30_CAPABLE));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.NOMINAL_LENGTH_60_CAPABLE));
        // The gated fields follow here in the same gate order as in asXpsObject; an entry that is
        // missing from the map is not replaced by a default at this point.
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.SCALE_WEIGHT_UNIT));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.TANDEM_LIFT_CAPABLE));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.MAX_TANDEM_WEIGHT));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.PROXIMITY_RADIUS));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.QUAD_LIFT_CAPABLE));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.MAX_QUAD_WEIGHT));
        xpsObject.writeString((String) inValues.get(CheBizMetafield.DISPATCH_INFO));
        xpsObject.writeInt((Long) inValues.get(CheBizMetafield.LIFT_CAPACITY));
        xpsObject.writeDouble((Double) inValues.get(CheBizMetafield.MAXIMUM_WEIGHT_IN_KG));
        xpsObject.writeDouble((Double) inValues.get(CheBizMetafield.MAX_QUAD_WEIGHT_IN_KG));
        xpsObject.writeDouble((Double) inValues.get(CheBizMetafield.MAX_TANDEM_WEIGHT_IN_KG));
        xpsObject.writeDouble((Double) inValues.get(CheBizMetafield.LIFT_CAPACITY_IN_KG));
        xpsObject.writeDouble((Double) inValues.get(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE_IN_KG));
        xpsObject.writeByte((Long) inValues.get(CheBizMetafield.ALLOWED_CHASSIS_KINDS));
        xpsObject.writeBoolean((Boolean) inValues.get(CheBizMetafield.IS_AUTOMATED));
        return xpsObject;
    }

    /**
     * Parses a record into a metafield map using the same version check, field order and defaults
     * as updateChe, but it touches no Che and queues no reference tasks. The keys put here are
     * exactly those that createXpsObject reads back.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        // A new map on each call. Entries for gated fields are always present, either read or
        // defaulted, so an old record never leaves a key missing.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        // Table id and object version are widened to long because createXpsObject casts these
        // entries back to Long.
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        // Same reading sequence as updateChe; the two readers have to change together, or a map
        // and a Che built from one record would disagree.
        final IXpsObjectReader reader = inXpsObject.getReader();

        final int entitySchemaMajorVersion = reader.readShort();
        final int entitySchemaMinorVersion = reader.readShort();
        // Rejection happens before any payload field is put, though the five header entries are
        // already in the map. The map is never returned because the exception leaves the method.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion, ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // The two reference ids are kept as plain keys in the map; nothing here looks them up.
        values.put(CheBizMetafield.POOL, reader.readDBObjectID());
        values.put(CheBizMetafield.POW, reader.readDBObjectID());
        values.put(CheBizMetafield.VESSEL_CODE, reader.readString());
        values.put(CheBizMetafield.MTS_STATUS, reader.readByteObject());
        values.put(CheBizMetafield.ITT_DISPATCH_MODE, reader.readByteObject());
        values.put(CheBizMetafield.TERMINAL, reader.readString());
        values.put(CheBizMetafield.PLANNED_TERMINAL, reader.readString());
        values.put(CheBizMetafield.MTS_PLATFORM_SIZE, reader.readByteObject());
        values.put(CheBizMetafield.RANGE_SEL_BLOCK, reader.readString());
        values.put(CheBizMetafield.RANGE_FIRST_ROW, reader.readIntObject());
        values.put(CheBizMetafield.RANGE_LAST_ROW, reader.readIntObject());
        values.put(CheBizMetafield.RANGE_FIRST_COLUMN, reader.readIntObject());
        values.put(CheBizMetafield.RANGE_LAST_COLUMN, reader.readIntObject());
        values.put(CheBizMetafield.ALLOWED_BOXES, reader.readByteObject());
        values.put(CheBizMetafield.NOMINATED_CHASSIS_SECTION_INDEX, reader.readIntObject());
        values.put(CheBizMetafield.ALTERNATIVE_RADIO_ID, reader.readIntObject());
        values.put(CheBizMetafield.DEFAULT_EC_COMMUNICATOR, reader.readByteObject());
        values.put(CheBizMetafield.CURRENT_EC_COMMUNICATOR, reader.readByteObject());
        values.put(CheBizMetafield.MAXIMUM_WEIGHT, reader.readIntObject());
        values.put(CheBizMetafield.FULL_NAME, reader.readString());
        values.put(CheBizMetafield.SHORT_NAME, reader.readString());
        values.put(CheBizMetafield.DEFAULT_PROGRAM, reader.readString());
        values.put(CheBizMetafield.CHE_KIND, reader.readByteObject());
        values.put(CheBizMetafield.CHE_OPERATING_MODE, reader.readByteObject());
        values.put(CheBizMetafield.HAS_MDT, reader.readBooleanObject());
        values.put(CheBizMetafield.MAXIMUM_HEIGHT, reader.readIntObject());
        values.put(CheBizMetafield.ICON, reader.readIntObject());
        values.put(CheBizMetafield.CHE_ID, reader.readIntObject());
        values.put(CheBizMetafield.SCREEN_TYPE, reader.readIntObject());
        values.put(CheBizMetafield.SCREEN_HORIZONTAL, reader.readByteObject());
        values.put(CheBizMetafield.SCREEN_VERTICAL, reader.readByteObject());
        values.put(CheBizMetafield.NUM_FUNCTION_KEYS, reader.readByteObject());
        values.put(CheBizMetafield.EXTENDED_ADDRESS, reader.readString());
        values.put(CheBizMetafield.MAXIMUM_TEU, reader.readIntObject());
        values.put(CheBizMetafield.IS_IN_JOB_STEP_MODE, reader.readBooleanObject());
        values.put(CheBizMetafield.ASSIST_STATE, reader.readIntObject());
        values.put(CheBizMetafield.SCALE_ON, reader.readBooleanObject());
        values.put(CheBizMetafield.NO_LOGIN_REQUIRED, reader.readBooleanObject());
        values.put(CheBizMetafield.AUTOMATION_ACTIVE, reader.readBooleanObject());
        values.put(CheBizMetafield.DISPATCH_REQUESTED, reader.readBooleanObject());
        values.put(CheBizMetafield.SENDS_PDS_WEIGHT, reader.readBooleanObject());
        values.put(CheBizMetafield.SUSPEND_AUTO_DISPATCH, reader.readBooleanObject());
        values.put(CheBizMetafield.TWIN_CARRY_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.MANUAL_DISPATCH_PENDING, reader.readBooleanObject());
        values.put(CheBizMetafield.TWIN_LIFT_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.MTS_DAMAGED, reader.readBooleanObject());
        values.put(CheBizMetafield.USES_PDS, reader.readBooleanObject());
        values.put(CheBizMetafield.CONFIGURABLE_TRAILER, reader.readBooleanObject());
        values.put(CheBizMetafield.INACTIVE_Q_JOB_PENDING, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_20_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_40_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_45_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_24_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_48_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_53_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_30_CAPABLE, reader.readBooleanObject());
        values.put(CheBizMetafield.NOMINAL_LENGTH_60_CAPABLE, reader.readBooleanObject());
        // The defaults here equal those in updateChe, so an old record yields the same values
        // whether it is read into a Che or into a map.
        if (entitySchemaMinorVersion < 2) {
            values.put(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE, 990L); // This is the default value.
        } else {
            values.put(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE, reader.readIntObject());
        }
        if (entitySchemaMinorVersion < 3) {
            values.put(CheBizMetafield.SCALE_WEIGHT_UNIT, 7L); // This is the default value.
        } else {
            values.put(CheBizMetafield.SCALE_WEIGHT_UNIT, reader.readIntObject());
        }
        if (entitySchemaMinorVersion < 7) {
            values.put(CheBizMetafield.TANDEM_LIFT_CAPABLE, false); // This is the default value.
            values.put(CheBizMetafield.MAX_TANDEM_WEIGHT, 0L); // This is the default value.
        } else {
            values.put(CheBizMetafield.TANDEM_LIFT_CAPABLE, reader.readBooleanObject());
            values.put(CheBizMetafield.MAX_TANDEM_WEIGHT, reader.readIntObject());
        }
        if (entitySchemaMinorVersion < 8) {
            values.put(CheBizMetafield.PROXIMITY_RADIUS, 60L); // This is the default value.
        } else {
            values.put(CheBizMetafield.PROXIMITY_RADIUS, reader.readIntObject());
        }
        if (entitySchemaMinorVersion < 9) {
            values.put(CheBizMetafield.QUAD_LIFT_CAPABLE, false); // This is the default value.
            values.put(CheBizMetafield.MAX_QUAD_WEIGHT, 0L); // This is the default value.
        } else {
            values.put(CheBizMetafield.QUAD_LIFT_CAPABLE, reader.readBooleanObject());
            values.put(CheBizMetafield.MAX_QUAD_WEIGHT, reader.readIntObject());
        }
        if (entitySchemaMinorVersion < 10) {
            values.put(CheBizMetafield.DISPATCH_INFO, ""); // This is the default value.
        } else {
            values.put(CheBizMetafield.DISPATCH_INFO, reader.readString());
        }
        if (entitySchemaMinorVersion < 15) {
            values.put(CheBizMetafield.LIFT_CAPACITY, 0L); // This is the default value.
        } else {
            values.put(CheBizMetafield.LIFT_CAPACITY, reader.readIntObject());
        }
        // Kilogram defaults are doubles, so createXpsObject's Double casts succeed for old records
        // too.
        if (entitySchemaMinorVersion < 16) {
            values.put(CheBizMetafield.MAXIMUM_WEIGHT_IN_KG, 0.0); // This is the default value.
            values.put(CheBizMetafield.MAX_QUAD_WEIGHT_IN_KG, 0.0); // This is the default value.
            values.put(CheBizMetafield.MAX_TANDEM_WEIGHT_IN_KG, 0.0); // This is the default value.
            values.put(CheBizMetafield.LIFT_CAPACITY_IN_KG, 0.0); // This is the default value.
        } else {
            values.put(CheBizMetafield.MAXIMUM_WEIGHT_IN_KG, reader.readDoubleObject());
            values.put(CheBizMetafield.MAX_QUAD_WEIGHT_IN_KG, reader.readDoubleObject());
            values.put(CheBizMetafield.MAX_TANDEM_WEIGHT_IN_KG, reader.readDoubleObject());
            values.put(CheBizMetafield.LIFT_CAPACITY_IN_KG, reader.readDoubleObject());
        }
        if (entitySchemaMinorVersion < 18) {
            values.put(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE_IN_KG, 0.0); // This is the default value.
        } else {
            values.put(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE_IN_KG, reader.readDoubleObject());
        }
        if (entitySchemaMinorVersion < 20) {
            values.put(CheBizMetafield.ALLOWED_CHASSIS_KINDS, 0L); // This is the default value.
        } else {
            values.put(CheBizMetafield.ALLOWED_CHASSIS_KINDS, reader.readByteObject());
        }
        // The last gated field; a record at minor 24 or above has it read, and anything older gets
        // false.
        if (entitySchemaMinorVersion < 24) {
            values.put(CheBizMetafield.IS_AUTOMATED, false); // This is the default value.
        } else {
            values.put(CheBizMetafield.IS_AUTOMATED, reader.readBooleanObject());
        }

        // The caller owns the returned map; this factory keeps no reference to it.
        return values;
    }

    /**
     * Maps a field name to the typed value stored for it, matching the exact name including its
     * leading underscore. Every known field returns null for null input; an unknown name throws
     * IllegalArgumentException after all comparisons fail.
     */
    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        // Int-width values, the two reference ids included, are parsed as int and widened to Long.
        // Text outside the int range, for example "3000000000", throws NumberFormatException, a
        // subclass of IllegalArgumentException, even though the result type is Long.
        if ("_pool".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_pow".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_vesselCode".equals(inFieldName)) {
            // String fields pass through as given, null included.
            return inValue == null ? null : inValue;
        }

        if ("_mtsStatus".equals(inFieldName)) {
            // Byte-width fields accept only -128 to 127 before widening to Long, so "200" throws
            // NumberFormatException while "-5" gives -5L.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_ittDispatchMode".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_terminal".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_plannedTerminal".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_mtsPlatformSize".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_rangeSelBlock".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        // The four range bounds are parsed independently; nothing here checks that a first row or
        // column lies before the last.
        if ("_rangeFirstRow".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_rangeLastRow".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_rangeFirstColumn".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_rangeLastColumn".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_allowedBoxes".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_nominatedChassisSectionIndex".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_alternativeRadioId".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_defaultEcCommunicator".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_currentEcCommunicator".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_maximumWeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_fullName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_shortName".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_defaultProgram".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_cheKind".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_cheOperatingMode".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_hasMdt".equals(inFieldName)) {
            // Boolean parsing never throws: only "true" in any letter case gives TRUE, and
            // anything else, such as "yes" or "1", gives FALSE.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_maximumHeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_icon".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_cheId".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_screenType".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_screenHorizontal".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_screenVertical".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_numFunctionKeys".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_extendedAddress".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_maximumTeu".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_isInJobStepMode".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_assistState".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_scaleOn".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_noLoginRequired".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_automationActive".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_dispatchRequested".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_sendsPdsWeight".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_suspendAutoDispatch".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_twinCarryCapable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_manualDispatchPending".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_twinLiftCapable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_mtsDamaged".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_usesPds".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_configurableTrailer".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_inactiveQJobPending".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength20Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength40Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength45Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength24Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength48Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength53Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength30Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_nominalLength60Capable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        // The plain allowance is int-width, while its kilogram counterpart below is parsed as a
        // double.
        if ("_twinDiffWgtAllowance".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_scaleWeightUnit".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_tandemLiftCapable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_maxTandemWeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_proximityRadius".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_quadLiftCapable".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        if ("_maxQuadWeight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_dispatchInfo".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }

        if ("_liftCapacity".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }

        if ("_maximumWeightInKg".equals(inFieldName)) {
            // Kilogram fields parse as double, so "12.5" gives 12.5, and text such as "NaN" is
            // accepted as well.
            return inValue == null ? null : Double.valueOf(Double.parseDouble(inValue));
        }

        if ("_maxQuadWeightInKg".equals(inFieldName)) {
            return inValue == null ? null : Double.valueOf(Double.parseDouble(inValue));
        }

        if ("_maxTandemWeightInKg".equals(inFieldName)) {
            return inValue == null ? null : Double.valueOf(Double.parseDouble(inValue));
        }

        if ("_liftCapacityInKg".equals(inFieldName)) {
            return inValue == null ? null : Double.valueOf(Double.parseDouble(inValue));
        }

        if ("_twinDiffWgtAllowanceInKg".equals(inFieldName)) {
            return inValue == null ? null : Double.valueOf(Double.parseDouble(inValue));
        }

        if ("_allowedChassisKinds".equals(inFieldName)) {
            // allowedChassisKinds is byte-width here, as in both readers and both writers.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }

        if ("_isAutomated".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }

        // Names are case-sensitive and must include the leading underscore, so "pool" or "_Pool"
        // reaches this line.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in Che");
    }
}
