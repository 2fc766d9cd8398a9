/*
 * Decides whether a truck in park-and-wait has another move to perform. It resolves the CHE from
 * the message, reads its attached chassis ID and looks up the containers the CHE handles. It then
 * asks the work instruction handler either for instructions tied to that chassis or for follow-up
 * instructions for those containers. The shared bare-chassis condition decides which of the two
 * queries runs. A missing CONTEXT, MESSAGE or CHE element, or a blank chassis ID, throws;
 * otherwise the result is true only when containers exist and the chosen query returns a present
 * Optional.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Optional;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This condition will evaluate if a truck has any next work instruction, container or bare chassis, if yes then returns true
 */
public class IsTruckInParkAndWaitGotNextMoveCondition extends AbstractStateTransitionCondition {

    /**
     * A single static instance serves every call, and it receives the same arguments, so it reads
     * the same CONTEXT and MESSAGE attributes as this condition.
     */
    private static final IsTruckPrePositioningBareChassisCondition IS_TRUCK_PRE_POSITIONING_BARE_CHASSIS_CONDITION = new IsTruckPrePositioningBareChassisCondition();

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("StateContext does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("StateContext does not have a valid MESSAGE attribute");
        }

        final XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
        }


        final CheHandler cheHandler = new CheHandler(context);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        final Che che = cheHandler.getChe(xmlRdtChe);
        final CheECState cheECState = che.getCheECState();
        final String attachedChassisId = cheECState.getAttachedChassisId();
        // A blank chassis ID is treated as an invalid request rather than a rejection; the check
        // runs before the container lookup, so it applies even when no containers are handled.
        if (StringUtils.isBlank(attachedChassisId)) {
            throw new IllegalArgumentException("Che does not have a valid attached ChassisId attribute");
        }

        // A null or empty container list skips both work-instruction queries and rejects.
        final List<Container> containers = Ecn4Util.lookupCheHandledContainers(che, context);
        if (containers != null && !containers.isEmpty()) {
            // When the bare-chassis check accepts, instructions are looked up by the attached
            // chassis ID; otherwise follow-up instructions are looked up for the handled
            // containers.
            final boolean bareChassis = IS_TRUCK_PRE_POSITIONING_BARE_CHASSIS_CONDITION.accept(inFrom, inTo, inStateContext);
            Optional<List<WorkInstruction>> nextWorkInstructions;
            if (bareChassis) {
                nextWorkInstructions = workInstructionHandler.getWorkInstructionsForGivenChassis(attachedChassisId);
            } else {
                nextWorkInstructions = workInstructionHandler.getFollowupWorkInstructionsForContainers(containers);
            }
            // Only the presence of the Optional is tested, so a present Optional holding an empty
            // list still leads to true.
            if (!nextWorkInstructions.isPresent()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Che %s doesn't have next work instruction to complete after Park and Wait. Going to idle", che.toLogString()));
                }
                return false;
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Standard message for %s does not contain any container", che.toLogString()));
            }
            return false;
        }
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(IsTruckInParkAndWaitGotNextMoveCondition.class);
}
