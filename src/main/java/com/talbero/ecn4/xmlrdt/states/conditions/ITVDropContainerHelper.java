/*
 * Compares the containers a CHE reports as dropped with the containers it is carrying. The helper
 * holds a state context and reads the CONTEXT and MESSAGE attributes on each accept call. The
 * carried list comes from the container keys of the CHE's active work instructions, built inside a
 * read action. The boolean argument selects whether every carried container must be dropped or
 * every dropped container must be carried.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to determine container drop condition
 * 
 */
public class ITVDropContainerHelper {

    /**
     * The state context is fixed at construction; attributes are read from it on each accept call,
     * not cached.
     */
    private final IStateContext _stateContext;

    public ITVDropContainerHelper(@NotNull IStateContext inStateContext) {
        _stateContext = inStateContext;
    }

    /**
     * Worked example with carried [A,B]: dropping [A,B,C] is true in all mode but false in some
     * mode, since C is not carried. Dropping [A] is false in all mode but true in some mode. Empty
     * lists give false in both modes.
     */
    public boolean accept(boolean inCarriedInAllDrop) {

        final IEcn4Context context = (IEcn4Context) _stateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) _stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        // A missing CHE name is logged and refused, unlike missing attributes, which throw.
        if (cheName == null) {
            LOGGER.error("Drop message did not contain CHE element");
            return false;
        }

        final List<ContainerNaturalKey> carriedContainers = getCarriedContainers(cheName, context);
        final List<ContainerNaturalKey> droppedContainers = message.getContainerIds();
        final boolean retval;
        if (inCarriedInAllDrop) {
            // All dropped - are all carried containers present in the dropped container list?
            retval = (carriedContainers.size() > 0) && droppedContainers.containsAll(carriedContainers);
        } else {
            /*
             * Some dropped - are all the dropped containers present in the carried container list?
             */
            retval = (droppedContainers.size() > 0) && carriedContainers.containsAll(droppedContainers);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Dropped %s %s containers %s - carying %s, dropped %s", (inCarriedInAllDrop) ? "all" : "some", cheName, retval ? "true"
                    : "false", carriedContainers, droppedContainers));
        }

        return retval;
    }

    /**
     * Returns the carried containers by the given CHE. The che name is validated again in this action.
     * 
     * @param inCheName
     *            CHE's natural key
     * @return
     *         Containers being currently carried by the che
     */
    @NotNull
    private List<ContainerNaturalKey> getCarriedContainers(@NotNull final CheNaturalKey inCheName, @NotNull final IEcn4Context inContext) {
        // The handler is created outside the action and captured by run, so it uses the same
        // context as the action.
        final CheHandler cheHandler = new CheHandler(inContext);
        final AbstractAction<List<ContainerNaturalKey>> action = new AbstractReadAction<List<ContainerNaturalKey>>(inContext) {

            @Override
            protected void run(final ActionResult<List<ContainerNaturalKey>> inResult) {
                final Che che = cheHandler.getCheByNaturalKey(inCheName);
                if (che == null) {
                    // An unknown CHE throws inside run; getCarriedContainers calls
                    // throwExceptionIfExists after execute.
                    throw new IllegalArgumentException(String.format("Che %s is invalid", inCheName));
                }

                // A CHE that is not a TT yields an empty carried list, which makes accept return
                // false in both modes.
                if (!CheKind.isTT(che.getCheKind())) {
                    LOGGER.error(String.format("Trying to get carried containers for not TT %s", che.toErrorString()));
                    inResult.setResultValue(Collections.<ContainerNaturalKey> emptyList());
                    return;
                }

                final List<WorkInstruction> allCheWorkInstructions = cheHandler.getCheWorkInstructions(che);
                // The active subset is selected by the handler from the full list of the CHE's
                // work instructions.
                final List<WorkInstruction> cheActiveWorkInstructions = cheHandler.getCheActiveWorkInstructions(allCheWorkInstructions);
                // Null instructions and instructions without a container are filtered out first.
                // This means ImmutableList.copyOf gets no nulls, and the mapping can call
                // getContainer safely. Lists.newArrayList then copies the lazy transform into a
                // concrete list.
                final List<ContainerNaturalKey> carriedContainerNaturalKeys = Lists.newArrayList(Iterables.transform(
                        ImmutableList.copyOf(Iterables.filter(cheActiveWorkInstructions, new Predicate<WorkInstruction>() {

                            @Override
                            public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
                                return inWorkInstruction != null && inWorkInstruction.getContainer() != null;
                            }
                        }))

                        , new Function<WorkInstruction, ContainerNaturalKey>() {

                            @Override
                            @NotNull
                            public ContainerNaturalKey apply(@Nullable WorkInstruction inWorkInstruction) {
                                // The filter above has already removed nulls, so this branch only
                                // satisfies the Function's nullable parameter.
                                if (inWorkInstruction == null) {
                                    return null;
                                }
                                return inWorkInstruction.getContainer().getNaturalKey();
                            }
                        }));
                inResult.setResultValue(carriedContainerNaturalKeys);
            }
        };

        final ActionResult<List<ContainerNaturalKey>> result = action.execute();
        result.throwExceptionIfExists();
        final List<ContainerNaturalKey> returnValue = result.getResultValue();
        // A null result value is turned into an empty list, keeping the @NotNull contract that
        // accept relies on when it calls size() and containsAll.
        return (returnValue != null) ? returnValue : Collections.<ContainerNaturalKey> emptyList();
    }

    private static final Logger LOGGER = Logger.getLogger(ITVDropContainerHelper.class);

}
