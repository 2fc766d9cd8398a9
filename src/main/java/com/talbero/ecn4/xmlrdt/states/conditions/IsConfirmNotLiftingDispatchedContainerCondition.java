/*
 * Accepts when a confirm message names a container whose equipment id differs from the container
 * on the first work instruction of the CHE's current work assignment. The request attributes, the
 * message's CHE and its containers are checked first. The domain lookups then run inside an
 * AbstractReadAction, which returns its decision through an ActionResult. Only the first container
 * in the message and the first instruction are compared. An unknown CHE, no assignment, no
 * instructions, no container on either side, or a blank equipment id each give false rather than
 * true.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsConfirmNotLiftingDispatchedContainerCondition extends AbstractStateTransitionCondition
{
    /**
     * Returns <code>true</code> when the Confirm message is received with a different container than what is dispatched to Specified CHE.
     *
     * @param inFrom the original state
     * @param inTo the next state
     * @param inStateContext the state context
     * @return <code>true</code> if the confirmed container differs from the dispatched container
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
    {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        // Both the CHE element and its name are required; if either is missing, an error is logged
        // and the condition rejects.
        XmlRdtChe xmlChe = message.getChe();

        final CheNaturalKey cheName = message.getCheName();
        if (xmlChe == null || cheName == null) {
            LOGGER.error("Confirm message does not have CHE element");
            return false;
        }

        // Checked before any domain read, so a confirm with no containers never opens the read
        // action.
        final List<XmlRdtContainer> xmlContainerList = message.getContainers();
        if (xmlContainerList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirm message does not contain container %s elements", xmlContainerList));
            }
            return false;
        }

        // Created outside the action and captured by it, together with the final cheName and
        // xmlContainerList.
        final CheHandler cheHandler = new CheHandler(context);
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {

                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...unable to find Che by CheName >%s<", cheName));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                // With no current assignment there is no dispatched container to compare against,
                // so the condition rejects.
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                if (workAssignment == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work assignment found for the Che > %s", che.getFullName()));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                // Only the first work instruction of the current assignment is treated as the
                // dispatched one. An assignment with no instructions yields false.
                List<WorkInstruction> workInstructions = DomainObjectHandler.replicate(workAssignment.getWorkInstructions(context), 0);
                if (workInstructions.isEmpty()) {
                    inResult.setResultValue(false);
                    return;
                }
                // Only the first container of the message is compared; any further containers are
                // ignored.
                XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;

                WorkInstruction workInstruction = workInstructions.get(0);
                Container container = workInstruction.getContainer();

                if (container == null) {
                    LOGGER.error("WI container not found....");
                    inResult.setResultValue(false);
                    return;
                }

                // A null first entry in the message's container list is logged as an error and
                // rejects.
                if (xmlRdtContainer == null) {
                    LOGGER.error("Rdt Container not found....");
                    inResult.setResultValue(false);
                    return;
                }

                String xmlRdtContainerEquipmentId = xmlRdtContainer.getEquipmentId();
                // Blank covers null, empty and whitespace-only ids, so none of them can be
                // reported as a mismatch.
                if (StringUtils.isBlank(xmlRdtContainerEquipmentId)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Confirm message does not have EquipmentId value "));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                // The comparison is exact and case-sensitive. A dispatched TEST0000001 against a
                // confirmed test0000001 counts as different and returns true, while identical ids
                // fall through to false.
                if (!container.getEquipmentId().equals(xmlRdtContainer.getEquipmentId())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Confirm Container: %s is different from dispatched container: %s ",xmlRdtContainer.getEquipmentId(),container.getEquipmentId()));
                    }
                    inResult.setResultValue(true);
                    return;
                }
                inResult.setResultValue(false);

            }
        };

        // The result is read only after throwExceptionIfExists has had the chance to raise a
        // failure recorded by the action.
        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Unboxes the Boolean set by whichever branch of run finished.
        return actionResult.getResultValue();
    }


    private static final Logger LOGGER = Logger.getLogger(IsConfirmNotLiftingDispatchedContainerCondition.class);
}
