/*
 * Base class for state-transition pre-events. It supplies a name taken from the concrete class
 * (also used for logging and toString), holds a locale, and offers read helpers that load a CHE
 * together with containers and work instructions. getDispatchData resolves containers from natural
 * keys and pairs each with its next work instruction, while getDispatchDataFromWI starts from work
 * instruction keys and collects their containers; both return replicas in a TripleValue of
 * containers, CHE and instructions. addTwinContainerToListBeforeDecking extends a container with
 * its twin partner, and validateUniqueContainerFromID delegates the uniqueness check to the
 * container handler. Each read runs in an AbstractReadAction and re-raises any recorded exception
 * before returning.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPreEvent implements IStateTransitionPreEvent {

    @Override
    public void init() {
    }

    @NotNull
    @Override
    public String getName() {
        // Each subclass gets its own fully qualified class name, so log lines and toString
        // identify the concrete event.
        return this.getClass().getCanonicalName();
    }

    @NotNull
    @Override
    public String toLogString() {
        return this.getName();
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        // getLocale returns whatever was last stored here; this class assigns no default locale.
        _locale = inLocale;
    }

    @NotNull
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return this.toLogString();
    }

    @SuppressWarnings("FompileTimeConstant")
    @Nullable
    public TripleValue<List<Container>, Che, List<WorkInstruction>> getDispatchData(final IEcn4Context inContext,
                                                                                    final CheNaturalKey inCheNaturalKey,
                                                                                    final List<ContainerNaturalKey> inContainerNaturalKeys) {
        AbstractAction<TripleValue<List<Container>, Che, List<WorkInstruction>>> getData =
                new AbstractReadAction<TripleValue<List<Container>, Che, List<WorkInstruction>>>(inContext) {
                    @Override
                    protected void run(ActionResult<TripleValue<List<Container>, Che, List<WorkInstruction>>> inResult) {
                        CheHandler cheHandler = new CheHandler(inContext);
                        // An unknown CHE aborts the whole read by throwing from inside run, rather
                        // than recording an exception on the result.
                        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                        if (che == null) {
                            throw new IllegalArgumentException("Invalid che with key " + inCheNaturalKey);
                        }

                        //Retrieve work instruction for the containers
                        List<Container> containers = new ArrayList<Container>();
                        List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();

                        ContainerHandler containerHandler = new ContainerHandler(inContext);
                        for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
                            // The full natural key is tried first; the partial key is used only if
                            // that finds nothing. The partial lookup must match exactly one
                            // container: 0 or 2 matches throw, and 1 match is used.
                            Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
                            if (container == null) {
                                //If container for the full nk is not found then try to retrieve a container for the partial nk.
                                List<Container> containerList = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                                if (containerList.size() == 0 || containerList.size() > 1) {
                                    //We do not expect too many containers for partial nk lookup.
                                    throw new IllegalArgumentException("unknown container from message or too many container matching ");
                                } else {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug(String.format("Found container %s using partial natural key", containerNaturalKey));
                                    }
                                    container = containerList.get(0);
                                }

                            }
                            // Whatever getNextWorkInstruction returns, null included, is added
                            // next to its container, so index i of one list always pairs with
                            // index i of the other. Repeated keys give repeated entries, because
                            // nothing here removes duplicates.
                            WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);

                            // containers and workInstructions should have a 1-on-1 relationship
                            containers.add(container);
                            workInstructions.add(workInstruction);
                        }
                        // The result holds what replicate(0) returns for the containers, the CHE
                        // and the instructions, not the objects read inside the action.
                        inResult.setResultValue(new TripleValue<List<Container>, Che, List<WorkInstruction>>(
                                DomainObjectHandler.replicate(containers, 0),
                                (Che) che.replicate(0),
                                DomainObjectHandler.replicate(workInstructions, 0)));
                    }
                };

        ActionResult<TripleValue<List<Container>, Che, List<WorkInstruction>>> actionResult = getData.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @SuppressWarnings("FompileTimeConstant")
    @Nullable
    protected TripleValue<List<Container>, Che, List<WorkInstruction>> getDispatchDataFromWI(final IEcn4Context inContext,
                                                                                             final CheNaturalKey inCheNaturalKey,
                                                                                             final List<IKeyHolder<WorkInstruction>> inWIKeyHolders) {
        AbstractAction<TripleValue<List<Container>, Che, List<WorkInstruction>>> getData =
                new AbstractReadAction<TripleValue<List<Container>, Che, List<WorkInstruction>>>(inContext) {
                    @Override
                    protected void run(ActionResult<TripleValue<List<Container>, Che, List<WorkInstruction>>> inResult) {
                        CheHandler cheHandler = new CheHandler(inContext);
                        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                        if (che == null) {
                            throw new IllegalArgumentException("Invalid che with key " + inCheNaturalKey);
                        }

                        List<Container> containers;
                        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                        // Only active instructions for the given keys come back, so this list can
                        // be shorter than the key list; if none come back, the method throws with
                        // the keys concatenated into the message.
                        List<WorkInstruction> workInstructions = workInstructionHandler.getActiveWorkInstructions(inWIKeyHolders);
                        if (workInstructions.isEmpty()) {
                            throw new IllegalArgumentException(String.format("No active WorkInstruction found for the key %s from PDS message", Ecn4Util.concatenateKeys(inWIKeyHolders)));
                        }
                        containers = new ArrayList<Container>(workInstructions.size());
                        // Instructions without a container are skipped, so unlike getDispatchData
                        // the two lists need not line up by index; for example, 3 instructions
                        // with one lacking a container give 2 containers.
                        for (WorkInstruction workInstruction : workInstructions) {
                            Container container = workInstruction.getContainer();
                            if (container != null) {
                                containers.add(container);
                            }
                        }

                        inResult.setResultValue(new TripleValue<List<Container>, Che, List<WorkInstruction>>(
                                DomainObjectHandler.replicate(containers, 0),
                                (Che) che.replicate(0),
                                DomainObjectHandler.replicate(workInstructions, 0)));
                    }
                };
        ActionResult<TripleValue<List<Container>, Che, List<WorkInstruction>>> actionResult = getData.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @SuppressWarnings("FompileTimeConstant")
    @Nullable
    protected List<Container> addTwinContainerToListBeforeDecking(
            final List<Container> inContainers, final Che inChe,
            final IEcn4Context inContext) {
        AbstractAction<List<Container>> readAction = new AbstractReadAction<List<Container>>(inContext) {
            @Override
            protected void run(ActionResult<List<Container>> inResult) {
                //Retrieve work instruction for the twin containers
                ContainerHandler cntrHandler = new ContainerHandler(inContext);
                List<Container> retContainers = new ArrayList<Container>();
                // An empty input gives an empty list; otherwise only the first container is used
                // and any further entries are ignored.
                if (!inContainers.isEmpty() && 0 < inContainers.size()) {
                    List<WorkInstruction> twinWorkInstructions = new ArrayList<WorkInstruction>();
                    WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

                    /*
                     * checking and making sure we don't double dispatch twin work instructions for a che.
                     *  if twin WIs already dispatched then we don't have to add it.
                     */
                    Container container = (Container) cntrHandler.getCurrentVersion((IDomainObject) inContainers.get(0));
                    // If the current version of the first container is not found, nothing is
                    // added, and the result can be empty even for a non-empty input.
                    if (container != null) {
                        WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
                        retContainers.add(container);
                        if (workInstruction != null) {
                            // The handler fills twinWorkInstructions with the twin instructions
                            // still to dispatch for this CHE.
                            workInstructionHandler.addRelatedTwinWorkInstructionstoDispatcher(twinWorkInstructions, workInstruction, inChe);
                        }
                    }
                    // Only the first twin's container is appended, so the result holds at most two
                    // containers: the primary first, then its twin.
                    if (!twinWorkInstructions.isEmpty())
                        retContainers.add(twinWorkInstructions.get(0).getContainer());
                }
                inResult.setResultValue(DomainObjectHandler.replicate(retContainers, 0));
            }
        };
        ActionResult<List<Container>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * The handler's return value is not used, so invalid IDs reach the caller only as an
     * exception.
     */
    protected void validateUniqueContainerFromID(@NotNull final List<ContainerNaturalKey> inContainerIDs,
                                                 @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        // if invalid containers are present then it throws exception.
        containerHandler.isValidateUniqueContainerFromID(inContainerIDs, inContext);

    }

    /**
     * Stored only by setLocale and null until it is called.
     */
    private Locale _locale;

    private static final Logger LOGGER = Logger.getLogger(AbstractPreEvent.class);

}
