/*
 * Decides, for a job accept, whether the first container in the lift message needs decking before
 * its planned move. accept checks the context, the message and the CHE_ID state attribute. It
 * returns false when the message carries any TBD units or no containers, and otherwise hands the
 * first container key to isNeedToDeck. That method runs a read action that resolves the container,
 * falling back to a unique partial-key match, takes the container's next work instruction and the
 * yard model, and applies the plan checks in order. Any missing piece along the way gives false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class checks if the decking is needed for the container for the move plan.
 * <p/>
 * Input is the first container from the list of container ids in the message
 * <p/>
 * It returns true if the plan is to an invalid logical block, or if
 * 1. One of the plan type is DSCH or RDSC or YARD or RECV
 * 2. The slot is not a Fully Qualified
 *
 */
public class IsNeedToDeckBinCondition extends AbstractStateTransitionCondition {
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The CHE key must be present as a state attribute, but only its presence is checked; it
        // plays no further part in the decision.
        CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        List<ContainerNaturalKey> containerNaturalKeys = message.getContainerIds();
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();

        // TBD units take precedence: any TBD in the message means no decking, even when containers
        // are also listed.
        if (!tbdNaturalKeys.isEmpty()) {
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
            return false;

        }
        if (containerNaturalKeys.isEmpty()) {
            if (LOGGER.isTraceEnabled()) LOGGER.trace("Job Accept action with no containers");
            return false;
        }

        // Only the first container key is considered; later keys in the list do not affect the
        // result.
        ContainerNaturalKey container = containerNaturalKeys.get(0);
        if (container != null && isNeedToDeck(context, container)) {
            return true;
        }

        return false;
    }

    private boolean isNeedToDeck(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey) {
        AbstractAction<Boolean> getData = new AbstractReadAction<Boolean>(inContext) {

            @Override
            protected void run(ActionResult<Boolean> inResult) {
                ContainerHandler containerHandler = new ContainerHandler(inContext);

                Container container = containerHandler.getContainerByNaturalKey(inContainerNaturalKey);

                if (container == null) {
                    // The exact lookup failed, so a partial-key search is tried, and only a single
                    // match is used; for example, two matches give false.
                    List<Container> containers = containerHandler.getContainersByPartialNaturalKey(inContainerNaturalKey);
                    //if more than one container matches the partial Natural key, we are not able to decide whether this container need to deck or not
                    if (containers.size() == 0 || containers.size() > 1) {
                        inResult.setResultValue(false);
                        return;
                    }
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug(String.format("Found container %s using partial natural key", inContainerNaturalKey));
                    container = containers.get(0);
                }

                WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
                if (workInstruction == null) {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug("There is no plan for the containers, no work instruction");
                    inResult.setResultValue(false);
                    return;
                }
                IXpsYardModel model = inContext.getStorageIndexManager().getYardModel();
                if (model == null) {
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("Job Accept action with no yard model");
                    inResult.setResultValue(false);
                    return;
                }

                Character locType = workInstruction.getLocType();
                String locSlot = workInstruction.getLocSlot();

                // Without a location type or slot the plan cannot be classified, so no decking is
                // needed.
                if (locType == null || locSlot ==null) {
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("No slot information is found for the plan");
                    inResult.setResultValue(false);
                    return;
                }

                // This test runs before the move-kind filter, so a plan to an invalid logical
                // block needs decking whatever its move kind.
                if (workInstruction.isPlannedToInvalidLogicalBlock(inContext)) {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug("Plan was to either EC or FTD, so needs decking");
                    inResult.setResultValue(true);
                    return;
                }

                // Any move kind other than DSCH, RDSC, YARD or RECV does not need decking.
                if (!workInstruction.isOfMoveKind(WorkInstructionMoveKind.DSCH) &&
                    !workInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC) &&
                    !workInstruction.isOfMoveKind(WorkInstructionMoveKind.YARD) &&
                    !workInstruction.isOfMoveKind(WorkInstructionMoveKind.RECV)) {
                    inResult.setResultValue(false);
                    return;
                }

                // Only yard-type locations whose slot resolves to a yard block or yard row are
                // examined further. Example: a DSCH plan to a yard row slot that is not a fully
                // qualified stack gives true, while the same plan to a fully qualified stack, or
                // to a non-yard location, gives false.
                if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
                    AreaType areaType = AreaType.getAreaTypeFromSlot(locSlot, model);
                    if (AreaType.YardBlock.equals(areaType) || AreaType.YardRow.equals(areaType)) {
                        boolean isSlotFullyQualifiedStack = XpsYardStack.isSlotFullyQualifiedStack(model, locSlot);
                        if (!isSlotFullyQualifiedStack) {
                            if (LOGGER.isDebugEnabled())
                                LOGGER.debug("Plan isn't to Fully Qualified Stack,Decking is necessary");
                            inResult.setResultValue(true);
                            return;
                        }
                    }
                }
                inResult.setResultValue(false);
            }
        };
        ActionResult<Boolean> actionResult = getData.execute();
        // A null result value is treated as false.
        Boolean isNeedToDeck = actionResult.getResultValue();
        return isNeedToDeck != null ? isNeedToDeck : false;
    }

    private static final Logger LOGGER = Logger.getLogger(IsNeedToDeckBinCondition.class);

}
