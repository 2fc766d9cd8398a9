/*
 * Base for state-transition post events. Each event is named by its class's canonical name, holds
 * a locale, and offers two helpers that subclasses use to load domain data. Each helper wraps its
 * lookups in an AbstractReadAction whose run method puts the outcome into an ActionResult. The
 * helper then executes that action, rethrows any exception the result holds and returns the value.
 * Every object handed back is first passed through replicate with argument 0 inside the action, so
 * callers get the replicated objects rather than the ones read during the lookup.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.TripleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPostEvent implements IStateTransitionPostEvent {
    @Override
    public void init() {
    }

    @Override
    @NotNull
    public String getName() {
        // getCanonicalName gives the concrete subclass's fully qualified name, so each event logs
        // under its own class; for anonymous or local subclasses it returns null.
        return getClass().getCanonicalName();
    }

    @NotNull
    @Override
    public String toLogString() {
        return getName();
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        // Until this is called _locale keeps the Java default of null, which is why getLocale is
        // marked nullable.
        _locale = inLocale;
    }

    @Nullable
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return toLogString();
    }

    /**
     * Build the list of containers to be decked: the current version of the first container and, if its next
     * work instruction has a related twin, the twin's container.
     *
     * @param inContainers - one or more containers
     * @param inChe        - che doing the decking
     * @param inContext    - ECN4 context
     * @return replicated list of the first container and its twin container, if any
     */
    @Nullable
    protected List<Container> addTwinContainerToListBeforeDecking(final List<Container> inContainers, final Che inChe, final IEcn4Context inContext) {
        // Only the first element of inContainers is looked at; any further containers in the list
        // are ignored and never reach the result.
        AbstractAction<List<Container>> readAction = new AbstractReadAction<List<Container>>(inContext) {
            @Override
            protected void run(ActionResult<List<Container>> inResult) {
                ContainerHandler cntrHandler = new ContainerHandler(inContext);
                List<Container> retContainers = new ArrayList<Container>();
                if(!inContainers.isEmpty()){
                    final List<WorkInstruction> twinWorkInstructions = new ArrayList<WorkInstruction>();
                    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                    // The container is re-read as its current version; if that yields null,
                    // nothing is added and no twin is searched, so the result is an empty list.
                    final Container container = cntrHandler.getCurrentVersion(inContainers.get(0));
                    if(container != null){

                        WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);

                        retContainers.add(container);
                        if(workInstruction != null){
                            // Related twin work instructions for this che are collected into
                            // twinWorkInstructions, and only the first one's container is used
                            // below. Example: input [A, B] where A's next work instruction is
                            // twinned with one on container C gives [A, C]; B is dropped.
                            workInstructionHandler.addRelatedTwinWorkInstructionstoDispatcher(twinWorkInstructions, workInstruction, inChe);
                        }
                    }

                    if(!twinWorkInstructions.isEmpty()){
                        retContainers.add( twinWorkInstructions.get(0).getContainer());
                    }
                }
                // An empty input list also ends here with an empty replicated list rather than
                // null.
                inResult.setResultValue(DomainObjectHandler.<Container>replicate(retContainers, 0));
            }
        };
        ActionResult<List<Container>> actionResult = readAction.execute();
        // throwExceptionIfExists rethrows whatever failure the action result carries, so the value
        // below is only returned when the result holds no exception.
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Select cntr, che and wi data from dispatched containers
     *
     * @param inContext             ECN4 context
     * @param inCheNaturalKey       che natural  key
     * @param inContainerNaturalKeys list container natural keys
     * @return triple (list containers, che, list WIs) replication
     */
    @Nullable
    protected TripleValue<List<Container>, Che, List<WorkInstruction>> getDispatchedCheData(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey, final List<ContainerNaturalKey> inContainerNaturalKeys) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<TripleValue<List<Container>, Che, List<WorkInstruction>>> getData = new AbstractReadAction<TripleValue<List<Container>, Che, List<WorkInstruction>>>(inContext) {
            @Override
            protected void run(ActionResult<TripleValue<List<Container>, Che, List<WorkInstruction>>> inResult) {

                // An unknown che key aborts the whole lookup with IllegalArgumentException, and so
                // does any unknown container key in the loop below; no partial result is built.
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if(che == null) {
                    throw new IllegalArgumentException("Invalid che with key " + inCheNaturalKey);
                }

                List<Container> containers = new ArrayList<Container>();
                List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();

                for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
                    Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
                    if(container == null) {
                        throw new IllegalArgumentException("unknown container from message");
                    }
                    // Each container's active work instruction is added right after the container,
                    // keeping both lists the same length with matching indexes.
                    WorkInstruction workInstruction = container.getActiveWorkInstruction(inContext);
                    containers.add(container);
                    workInstructions.add(workInstruction);
                }

                // Containers, che and work instructions are each replicated with 0 and packed as
                // first, second and third of the triple.
                inResult.setResultValue(new TripleValue<List<Container>, Che, List<WorkInstruction>>(DomainObjectHandler.<Container>replicate(containers, 0), (Che)che.replicate(0), DomainObjectHandler.<WorkInstruction>replicate(workInstructions, 0)));
            }
        };

        ActionResult<TripleValue<List<Container>, Che, List<WorkInstruction>>> actionResult = getData.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @NotNull
    private Locale _locale;

}
