/*
 * Handles a laden truck moving toward its destination. perform reads the context and message from
 * the state context and requires a che in the message. It resolves a position string from the
 * che's first reported position, or else from the unit list, then runs updateCheStateAndResetWI
 * for the che's name. That write action finds the che's current work assignment and sets both
 * carry-che estimated ready times to now on each instruction that starts at the che's last yard
 * position. It then updates the chassis for the assignment's first instruction.
 * getEquipmentCurrentPosition runs in a read action and returns a container's slot.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An XML RDT state transition event handler for a laden truck heading to its destination; resets the
 * estimated ready times of work instructions starting at the che's last yard position.
 */
public final class TruckLadentoDestStateTransitionEvent extends AbstractStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing TruckLadentoDestStateTransitionEvent transition action from [%s] to [%s]", inFrom,inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The che check comes before position resolution, because the position list is read from
        // the che.
        XmlRdtChe xmlRdtChe = message.getChe();
        if(xmlRdtChe == null){
            throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
        }

        List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        List<XmlRdtUnit> xmlrdtContainers = message.getUnits();

        try {
            // With no che positions the string starts out empty, and StringUtils.isBlank also
            // treats a whitespace-only name as blank, so in both cases the unit scan below runs.
            String position = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0).getPositionName() : "";
            if (StringUtils.isBlank(position)) {
                // Units whose position is null are skipped by continue. The first unit that has a
                // position ends the loop through the break, whether or not its name matches.
                // Example: for units with positions null, "X", "Y", only "X" is tested.
                for (XmlRdtUnit xmlRdtUnit : xmlrdtContainers) {
                    XmlRdtContainerPosition xmlRdtUnitPosition = xmlRdtUnit.getPosition();

                    if (xmlRdtUnitPosition == null) {
                        continue;
                    }
                    // When the unit's position name matches EcOperations.NO_SLOT_PATTERN, the
                    // position is replaced by the slot stored for that unit's equipment id.
                    Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(xmlRdtUnitPosition.getPositionName());
                        if (m.matches()) {
                            position = getEquipmentCurrentPosition(xmlRdtUnit.getEquipmentId(), context);
                        }
                        break;
                    }
                }
        } catch (RuntimeException inException) {
            // Runtime failures raised while resolving the position are converted into a
            // STATE_TRANSITION_FAILURE XML RDT error wrapped in XmlRdtStateTransitionException.
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.STATE_TRANSITION_FAILURE, inException);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
        // The che name is checked only after position resolution, so a failed position lookup is
        // reported before a missing name.
        CheNaturalKey cheNaturalKey = message.getCheName();
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid che name attribute");
        }
        updateCheStateAndResetWI(cheNaturalKey, context);
    }

    /**
     * Looks up the container by the natural key built from the id and returns the loc slot of its
     * container position. The lookup runs inside a read action. An unknown container raises
     * IllegalArgumentException inside run, and throwExceptionIfExists is called on the action
     * result before the value is read.
     */
    @Nullable
    private String getEquipmentCurrentPosition(@NotNull final String inContainerId, @NotNull final IEcn4Context inContext) {
            AbstractAction<String> action = new AbstractReadAction<String>(inContext) {
                @Override
                protected void run(ActionResult<String> inResult) {
                    ContainerHandler handler = new ContainerHandler(inContext);
                    Container container = handler.getContainerByNaturalKey(ContainerNaturalKey.get(inContainerId));
                    if (container == null)
                        throw new IllegalArgumentException(String.format("Unknown container %s",inContainerId));
                    ContainerPosition containerPosition = container.getContainerPosition();
                    inResult.setResultValue(containerPosition.getLocSlot());
                }
            };
            ActionResult<String> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
            String resultValue = actionResult.getResultValue();
            return resultValue;
    }

    /**
     * The che lookup and work-instruction updates run inside a write action. Nothing is changed
     * when the che is not found or has no current work assignment.
     */
    private void updateCheStateAndResetWI(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                //get the che and its last yard position
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che != null) {
                    // A null last yard position makes the loop below match no instruction, but the
                    // first-instruction chassis update still runs.
                    String cheLastPosition = che.getCheECState().getLastYardPosition();
                    WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
                    if(cheWorkAssignment == null) {
                        return;
                    }
                    //reset estimated ready times of work instructions starting at the last yard position
                    List<WorkInstruction> cheWorkInstructions = cheWorkAssignment.getWorkInstructions(inContext);
                    // One timestamp is taken before the loop, so every matching instruction gets
                    // the same fetch and put ready time. Example: with last yard position A01 and
                    // instructions from A01, B02 and A01, the first and third have both times set
                    // and are written through the work execution mapper, while B02 is untouched.
                    Date now = new Date();
                    for (WorkInstruction workInstruction : cheWorkInstructions) {
                        if (cheLastPosition != null && workInstruction.getFromLocId() != null &&
                            cheLastPosition.equals(workInstruction.getFromLocId())) {
                            WorkExecution workExecution = workInstruction.getWorkExecution();
                            workExecution.setCarryCheEstFetchReadyTime(now);
                            workExecution.setCarryCheEstPutReadyTime(now);
                            inContext.getWorkExecutionMapper().update(workExecution);
                        }
                    }

                    // The chassis update uses the assignment's first instruction whether or not it
                    // matched the last yard position. It is skipped when the assignment has no
                    // first instruction.
                    WorkInstruction workInstruction = cheWorkAssignment.getFirstWorkInstruction(inContext);

                    if (workInstruction != null) {
                        ChassisOperations.updateChassisPositionAndResetParkedAndWaitingAttribute(cheWorkAssignment, che, workInstruction, inContext);
                    }
                }
            }
        };
        // Any exception captured in the action result is surfaced by throwExceptionIfExists.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(TruckLadentoDestStateTransitionEvent.class);
}
