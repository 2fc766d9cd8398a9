/*
 * Base for chassis validators. It holds the context and locale that the helpers read, and it
 * offers overridable hooks that decide whether a chassis may be pulled, reserved or used for
 * housekeeping. It sends marry, divorce and validate requests as standard messages keyed by each
 * object's gKey. The entry points marryChassis and divorceChassis resolve a chassis natural key
 * through getContainerFromKey, call marry or divorce, and map the outcome or the checked exception
 * to an XmlRdtError code. updateOtherChassis runs all of its CHE state updates inside one write
 * action. setContext must be called before any helper that reads getContext, since nothing else
 * assigns the context.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractChassisValidator implements IChassisValidator {


    @Override
    public void init() {}

    /**
     * Read by getContainerFromKey, validate, marry and divorce; only setContext assigns it, so it
     * stays null until then.
     */
    @NotNull private IEcn4Context _context;
    /**
     * Held for subclasses; no method in this class reads it.
     */
    @NotNull private Locale _locale;

    @NotNull
    @Override
    public IEcn4Context getContext() {
        return _context;
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @NotNull
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }

    /**
     * Provides necessary checks to decide whether the given chassis exists
     */
    //TODO: replace default with a value
    protected boolean doesChassisExist(@Nullable ContainerNaturalKey inChassisNaturalKey) {
        // Returns false here, so a subclass that does not override this treats every key,
        // including null, as a missing chassis.
        return false;
    }

    //TODO: replace default with a value
    protected boolean doesChassisOrLadenChassisExist(@Nullable ContainerNaturalKey inChassisNaturalKey) {
        // Returns false unless overridden, so no key counts as an existing chassis, laden or not.
        return false;
    }

    /**
     * Decides whether the attached chassis is valid or not.
     */
    public boolean isAttachedChassisPullAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType, @Nullable Che inChe) {
        // Returns false unless overridden, which refuses a pull for every ValidationType and every
        // CHE.
        return false;
    }

    /**
     * check whether the chassis is suitable to take the inContainer or not.
     */
    protected XmlRdtError isChassisSuitableForContainerEcn4Only(@NotNull ContainerNaturalKey inChassisNaturalKey, @Nullable Che inCarryChe,
                                                                  @NotNull List<Container> inContainers,
                                                                  @NotNull List<WorkInstruction> inWorkInstructions,
                                                                  @NotNull ValidationType inValidationType) {
        // The default result is always an INVALID_TRAILER error naming the chassis key, whatever
        // containers, work instructions or CHE are passed in.
        return XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, inChassisNaturalKey);
    }

    /**
     * Decides whether the reserved chassis is valid or not.
     */
    protected XmlRdtError isReservedChassisAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType,
                                                         @Nullable Che inCarryChe, @Nullable List<WorkInstruction> inWorkInstructions) {
        // Unless overridden, every reserved chassis is rejected with INVALID_TRAILER, and the
        // error carries the chassis container itself rather than its key.
        return XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, inChassis);
    }

    /**
     * Decides whether the housekeeping chassis is valid or not.
     */
    protected  boolean isHousekeepingChassisAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType, @Nullable Che inChe) {
        // The default refuses housekeeping use for every chassis and validation type.
        return false;
    }

    /**
     * Get a Container from the natural key
     */
    @Nullable
    protected Container getContainerFromKey(@Nullable ContainerNaturalKey inContainerNaturalKey) {
        // A null key returns null without touching the context, which lets divorceChassis run with
        // no chassis.
        if (inContainerNaturalKey == null) {
            return null;
        }
        IEcn4Context context = getContext();
        // A new handler is built on each call from the current context, so a context replaced
        // through setContext takes effect on the next lookup.
        ContainerHandler containerHandler = new ContainerHandler(context);
        return containerHandler.getContainerByNaturalKey(inContainerNaturalKey);
    }

    /**
     * Returns the work instructions whose loc slot contains the given park position.
     */
    @NotNull
    protected List<WorkInstruction> getWorkInstructionForParkPosition(@NotNull final String inPosition, @NotNull IEcn4Context inContext) {
        IWorkInstructionMapper wiMapper = inContext.getWorkInstructionMapper();
        // The filter keeps a work instruction when its loc slot contains the position as a
        // substring. For example, position "P1" matches both "P1" and "AP12". Instructions with a
        // null loc slot are dropped.
        List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                String locSlot = inCandidate.getLocSlot();
                if (locSlot != null) {
                    return locSlot.contains(inPosition);
                }
                return false;
            }

        });
        return workInstructions;
    }

    /**
     * Get the next work instruction for the container, read within a read action.
     */
    protected WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull IEcn4Context inContext) {
        // The container's lookup is wrapped in a read action, and its answer is carried back as
        // the result value that run sets on the ActionResult.
        AbstractAction<WorkInstruction> getNextWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                inResult.setResultValue(inContainer.getNextWorkInstruction(inContext));
            }
        };
        ActionResult<WorkInstruction> actionResult = getNextWorkInstruction.execute();
        return actionResult.getResultValue();
    }

    /**
     * Update all of the OTHER che's attached to this chassis
     */
    protected void updateOtherChassis(@NotNull final List<CheNaturalKey> inCheNaturalKeys, @NotNull final Che inCarryChe, @NotNull final IEcn4Context inContext) {
        // An empty list returns before any handler or write action is created.
        if (inCheNaturalKeys.isEmpty()) {
            return;
        }

        final CheHandler cheHandler = new CheHandler(inContext);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The carry CHE is re-read at its current version inside the action instead of
                // being used as passed. Its chassis id and trailer status are captured before the
                // loop changes anything, and a null chassis id becomes the empty string.
                Che carryChe = cheHandler.getRequiredCurrentVersion(inCarryChe);
                CheECState carryCheECState = carryChe.getCheECState();
                String oldCarryCheChassisID = carryCheECState.getAttachedChassisId() != null ? carryCheECState.getAttachedChassisId() : "";
                HasTrailer oldHasTrailer = carryCheECState.getHasTrailerEnum();

                // Only the first affected che may take over the carry che's old chassis
                boolean first = true;
                ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                // Example: the carry CHE held chassis C1 with HAS_SPECIFIC_TRAILER, and the list
                // is [A, B] with a trailer attached to both. A gets C1 and HAS_SPECIFIC_TRAILER; B
                // gets an empty id and HAS_A_TRAILER, plus a warning. A CHE without a trailer
                // attached gets C1 and HAS_NOMINATED_TRAILER in any position.
                for (CheNaturalKey affectedCheName : inCheNaturalKeys) {
                    Che affectedChe = cheHandler.getCheByNaturalKey(affectedCheName);
                    // if we can not find a che then we continue to the next one
                    if (affectedChe == null) {
                        LOGGER.error(String.format("Not Setting chassis status, unable to find che %s ", affectedCheName));
                        // A missing CHE is skipped before first is cleared, so the next CHE that
                        // is found still counts as first.
                        continue;
                    }
                    CheECState affectedCheECState = affectedChe.getECState();
                    String newTrailerID;
                    HasTrailer newHasTrailerStatus;
                    //NOTE: if the other CHE have a trailer attached, it gets HAS_SPECIFIC_TRAILER or HAS_A_TRAILER
                    //if the other CHE do not have a trailer attached, we update it's status to HAS_NOMINATED_TRAILER.
                    if (affectedCheECState.isTrailerAttached()) {
                        // Our first chassis is just set to the original carry chassis
                        if (first && !oldCarryCheChassisID.isEmpty() && oldHasTrailer != null && !oldHasTrailer.equals(HasTrailer.HAS_NOMINATED_TRAILER)) {
                            // The old chassis is handed over only when four things hold: this is
                            // the first found CHE, the carry CHE's chassis id was non-empty, and
                            // its status was set and was not HAS_NOMINATED_TRAILER. Otherwise the
                            // CHE keeps a generic trailer with no id.
                            newTrailerID = oldCarryCheChassisID;
                            newHasTrailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                        } else {
                            newTrailerID = "";
                            newHasTrailerStatus = HasTrailer.HAS_A_TRAILER;
                        }
                    } else {
                        //set status of those CHE's to HAS_NOMINATED_TRAILER
                        HasTrailer affectedCheTrailerStatus = affectedCheECState.getHasTrailerEnum();
                        // The status becomes HAS_NOMINATED_TRAILER either way; the warning only
                        // records that the CHE had some other status beforehand.
                        if (!HasTrailer.HAS_NOMINATED_TRAILER.equals(affectedCheTrailerStatus)) {
                            LOGGER.warn(String.format("Before %s pulled a trailer, %s had trailer status %s with the same trailer - this is inconsistent. Settings %s to have trailer status %s",
                                    carryChe.toLogString(), affectedChe.toLogString(), affectedCheTrailerStatus, affectedChe.toLogString(), HasTrailer.HAS_NOMINATED_TRAILER));
                        }
                        newTrailerID = oldCarryCheChassisID;
                        newHasTrailerStatus = HasTrailer.HAS_NOMINATED_TRAILER;
                    }

                    // Any found CHE after the first means several CHEs shared the trailer. This is
                    // logged as a warning, but the CHE is still updated.
                    if (!first) {
                        LOGGER.warn(String.format("Before %s pulled a trailer, more than one CHE was using this trailer - this is inconsistent updating %s",
                                carryChe.toLogString(), affectedChe.toLogString()));
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Because %s pulled a trailer, setting %s to have trailer %s and status %s", carryChe.toLogString(), affectedChe.toLogString(), newTrailerID, newHasTrailerStatus));
                    }
                    // Each CHE's state is written through the mapper on its own. first is cleared
                    // after every found CHE, whether or not it had a trailer attached.
                    affectedCheECState.setAttachedChassisId(newTrailerID);
                    affectedCheECState.setHasTrailerEnum(newHasTrailerStatus);
                    cheECStateMapper.update(affectedCheECState);
                    first = false;
                }
            }
        };

        // The result is checked with throwExceptionIfExists after execute, because this method
        // returns nothing else through which a failure inside run could show.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

    }

    /**
     * validate all the containers against the chassis
     * @throws ValidationException
     * @throws IOException
     */
    protected boolean validate(@NotNull Container inChassisOrCassette, @NotNull List<Container> inContainers) throws ValidationException, IOException {
        // A chassis without a gKey fails the whole validation before any message is sent.
        Object chassisGKeyObject = inChassisOrCassette.getValue(XpsObjectSharedBizMetafield.G_KEY);
        if (chassisGKeyObject == null) {
            LOGGER.error(String.format("Chassis %s has null gKey", inChassisOrCassette.toLogString()));
            return false;
        }
        // The stored gKey is cast to Long, so a value of any other type throws ClassCastException
        // here.
        long chassisGKey = (Long)chassisGKeyObject;
        IStandardMessageManager standardMessageManager = getContext().getStandardMessageManager();
        IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
        // Containers are handled in list order. The first one missing a gKey returns false, and
        // messages for the earlier containers have already been sent by then.
        for (Container container : inContainers) {
            Object containerGKeyObject = container.getValue(XpsObjectSharedBizMetafield.G_KEY);
            if (containerGKeyObject == null) {
                LOGGER.error(String.format("%s has null gKey", container.toLogString()));
                return false;
            }
            long containerGKey = (Long)containerGKeyObject;
            // The messenger's answer only feeds the debug log. The method's result depends only on
            // every gKey being present, and an empty list returns true.
            boolean validated = standardMessenger.sendMarryDivorceValidationMsg(containerGKey, chassisGKey );

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is %s to %s", container.getNaturalKey(), validated ? "validated" : "not validated", inChassisOrCassette.toLogString()));
            }

        }
        return true;

    }

    /**
     * Marry the container to the given chassis
     * @throws ValidationException
     * @throws IOException
     */
    protected boolean marry(@NotNull Container inChassisOrCassette, @NotNull List<Container> inContainers, @NotNull String inLocation) throws ValidationException, IOException {
        // Unlike in validate, an empty list is a failure here; marryChassis checks emptiness
        // itself before calling this.
        if (inContainers.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Marry failed because there were no containers."));
            }
            return false;
        }
        Object chassisGKeyObject = inChassisOrCassette.getValue(XpsObjectSharedBizMetafield.G_KEY);
        if (chassisGKeyObject == null) {
            LOGGER.error(String.format("Chassis %s has null gKey", inChassisOrCassette.toLogString()));
            return false;
        }
        long chassisGKey = (Long)chassisGKeyObject;
        IStandardMessageManager standardMessageManager = getContext().getStandardMessageManager();
        IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
        // As in validate, a container missing a gKey stops the loop with false after the earlier
        // containers' marry messages were already sent.
        for (Container container : inContainers) {
            Object containerGKeyObject = container.getValue(XpsObjectSharedBizMetafield.G_KEY);
            if (containerGKeyObject == null) {
                LOGGER.error(String.format("%s has null gKey", container.toLogString()));
                return false;
            }
            long containerGKey = (Long)containerGKeyObject;
            // The slot on the carriage comes from the container's position and is sent in its
            // string form with each marry message.
            String slotOnCarriage = String.valueOf(container.getPosition().getLocSlotOnCarriage());
            // The married flag for each container is only logged; true is returned once every
            // container has been messaged.
            boolean married = standardMessenger.sendMarryMsg(containerGKey, chassisGKey, inLocation, slotOnCarriage);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is %s to %s and slotOnCarriage is %s", container.getNaturalKey(), married ? "married" : "not married", inChassisOrCassette.toLogString(), slotOnCarriage));
            }

        }
        return true;
    }

    /**
     * Divorce the container from the given chassis.
     * @throws ValidationException
     * @throws IOException
     */
    protected boolean divorce(@Nullable Container inChassisOrCassette, @NotNull Container inContainer, @NotNull String inLocation) throws ValidationException, IOException {
        // A null chassis gives a null gKey, which is passed straight to sendDivorceMsg, so a
        // container can be divorced without naming a chassis. A non-null stored value must be a
        // Long for the cast.
        Long chassisGKey = inChassisOrCassette != null ? (Long) inChassisOrCassette.getValue(XpsObjectSharedBizMetafield.G_KEY) : null;
        IStandardMessageManager standardMessageManager = getContext().getStandardMessageManager();
        IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
        Object containerGKeyObject = inContainer.getValue(XpsObjectSharedBizMetafield.G_KEY);
        if (containerGKeyObject == null) {
            LOGGER.error(String.format("%s has null gKey", inContainer.toLogString()));
            return false;
        }
        long containerGKey = (Long)containerGKeyObject;
        // Only a missing container gKey makes this method return false; the divorced flag from the
        // messenger affects only the log line.
        boolean divorced = standardMessenger.sendDivorceMsg(containerGKey, chassisGKey, inLocation );
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is %s to %s", inContainer.getNaturalKey(), divorced ? "divorced" : "not divorced", inChassisOrCassette != null ? inChassisOrCassette.toLogString() : null));
        }
        return true;
    }


    @Override
    @NotNull
    public XmlRdtError marryChassis(@NotNull ContainerNaturalKey inChassisNaturalKey, @NotNull List<Container> inContainers, String inLocationSlot) {
        // Outcomes: an unknown chassis gives INVALID_TRAILER with empty strings quoted, and an
        // empty list or a false from marry gives UNKNOWN_CONTAINER. A ValidationException gives
        // N4_MARRY_ERROR carrying the chassis and the containers, an IOException gives
        // BENTO_SERVER_ERROR, and success gives OK.
        Container chassisOrCassette = getContainerFromKey(inChassisNaturalKey);
        if (chassisOrCassette == null) {
            return XmlRdtError.createQuoteEmptyStrings(XmlRdtErrorCode.INVALID_TRAILER, null, inChassisNaturalKey);
        }
        try {
            // The emptiness check comes first, so marry is never called with an empty list; that
            // case falls through to UNKNOWN_CONTAINER.
            if (!inContainers.isEmpty() && marry(chassisOrCassette, inContainers, inLocationSlot)) {
                    return XmlRdtError.create(XmlRdtErrorCode.OK, null);
            }
        } catch (ValidationException ve) {
            LOGGER.error(ve);
            return XmlRdtError.create(XmlRdtErrorCode.N4_MARRY_ERROR, ve, chassisOrCassette, inContainers);
        } catch (IOException e) {
            LOGGER.error(e);
            return XmlRdtError.create(XmlRdtErrorCode.BENTO_SERVER_ERROR, e);
        }

        return XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, inContainers);
    }

    @Override
    @NotNull
    public XmlRdtError divorceChassis(@Nullable ContainerNaturalKey inChassisNaturalKey, @NotNull Container inContainer, @NotNull String inLocationSlot) {
        // No lookup failure is reported here: a null or unknown key leaves chassisOrCassette null,
        // and divorce still runs.
        Container chassisOrCassette = getContainerFromKey(inChassisNaturalKey);
        try {
            // Chassis or cassettes are allowed to be null here
            if (divorce(chassisOrCassette, inContainer, inLocationSlot)) {
                return XmlRdtError.create(XmlRdtErrorCode.OK, null);
            }
        } catch (ValidationException ve) {
            LOGGER.error(ve);
            return XmlRdtError.create(XmlRdtErrorCode.N4_DIVORCE_ERROR, ve, chassisOrCassette, inContainer);
        } catch (IOException e) {
            LOGGER.error(e);
            return XmlRdtError.create(XmlRdtErrorCode.BENTO_SERVER_ERROR, e);
        }

        // With the base divorce, this is reached only when the container had no gKey.
        return XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, inContainer);
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractChassisValidator.class);

    /**
     * Describes how a chassis is being handled, and the pull and reservation hooks above receive
     * it.
     */
    public enum ValidationType {
        PULL_FROM_IDLE(0),
        PULL_WITH_WORK_INSTRUCTION(1),
        PULL_WITH_HOUSEKEEPING_WORK_INSTRUCTION(2),
        DROP_FROM_CHE(3),
        DROP_FROM_CLERK(4);

        /**
         * A fixed numeric code for each constant. It matches declaration order 0 to 4 but is
         * independent of ordinal(), so reordering the constants does not change it.
         */
        private final int _value;

        private ValidationType(int inEnum) {
            _value = inEnum;
        }

        public int getValue() {
            return _value;
        }

    }


}
