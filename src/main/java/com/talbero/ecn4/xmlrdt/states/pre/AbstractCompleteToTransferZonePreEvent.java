/*
 * Rewrites the current XML request so that its PPOS points at a transfer-zone position, after
 * checks on the yard block type, the CHE's container and the container's work instruction. Each
 * model lookup runs inside an AbstractReadAction, whose ActionResult carries either a value or an
 * exception that the caller re-raises through throwExceptionIfExists before using the value. The
 * container and work instruction lookups share one precondition: the CHE must have a current work
 * assignment. The parameters tie the steps into an order: container first, then its work
 * instruction, then the move check on both, then the slot mapping and the message rewrite that
 * uses the new position.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractCompleteToTransferZonePreEvent extends AbstractPreEvent {

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    protected boolean validateBlockType(IEcn4Context inContext, String inPosition) {
        // The block type is looked up for the given slot; any value other than the two accepted
        // ones is logged at info level and gives false, and true is returned otherwise.
        int blockType = XmlRdtHelper.getYardBlockTypeForSlot(inPosition, inContext);
        // only RTG (6) and Fork (1) block types are accepted
        if (6 != blockType && 1 != blockType) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("position >%s< is not an RTG or Fork block type", blockType));
            }
            return false;
        }
        return true;
    }

    @SuppressWarnings({"FompileTimeConstant"})
    @NotNull
    protected Container lookupContainerForChe(@NotNull final Che inChe, final IEcn4Context inContext) {
        // The lookup runs as a read action, and failures are stored on the result instead of being
        // thrown, so the code after execute decides what to raise.
        AbstractReadAction<Container> readAction = new AbstractReadAction<Container>(inContext) {
            @Override
            protected void run(ActionResult<Container> inResult) {
                WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);
                // Without a current work assignment there is nothing to read, so
                // CANNOT_FIND_WA_FOR_CHE is recorded and run ends without setting a value.
                if (workAssignment == null) {
                    XmlRdtStateTransitionException noWAForCheEx = new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inChe.toErrorString()));
                    inResult.setException(noWAForCheEx);
                    return;
                }
                List<Container> handledContainers = workAssignment.getHandledContainers(inContext);
                // Exactly one handled container is required; 0 containers and 2 or more (a twin
                // move, for example) both record MORE_THAN_ONE_CONTAINER.
                if (handledContainers.isEmpty() || handledContainers.size() != 1) {
                    LOGGER.error(String.format("twins are not supported, more then one container found for che >%s< and workassignment >%s<", inChe.toErrorString(), workAssignment.toErrorString()));
                    XmlRdtStateTransitionException moreThenOneContainerEx = new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER, null, workAssignment.toErrorString()));
                    inResult.setException(moreThenOneContainerEx);
                    return;
                }
                Container container = handledContainers.get(0);
                // The caller receives the result of replicate(0) on the container, not the object
                // read inside the action.
                inResult.setResultValue((Container) container.replicate(0));
            }
        };

        ActionResult<Container> result = readAction.execute();
        // Re-raises whatever run recorded, so the lines below only run on the path where a
        // container value was set.
        result.throwExceptionIfExists();
        Container container = result.getResultValue();
        // The assert only runs when assertions are enabled; the NotNull contract rests on run
        // setting either a value or an exception.
        assert container != null : String.format("unexpected error, container not found for che >%s<", inChe.toErrorString());
        return container;
    }

    @NotNull
    protected WorkInstruction lookupWorkInstruction(@NotNull final Che inChe, @NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        AbstractReadAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                // work-instruction is always on the work-assignment of the che
                WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);
                // The same work-assignment precondition as in the container lookup applies, and it
                // records the same error code.
                if (workAssignment == null) {
                    XmlRdtStateTransitionException noWAForCheEx = new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inChe.toErrorString()));
                    inResult.setException(noWAForCheEx);
                    return;
                }
                // The instruction is matched to the given container within the CHE's assignment;
                // if none matches, UNKNOWN_WORKINSTRUCTION is recorded.
                WorkInstruction workInstruction = workAssignment.getWorkInstructionForUnit(inContainer, inContext);
                if (workInstruction == null) {
                    LOGGER.error(String.format("unable to find work instruction for container >%s<", inContainer.toErrorString()));
                    XmlRdtStateTransitionException unableToFindWIEx = new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION, null, inContainer.toErrorString()));
                    inResult.setException(unableToFindWIEx);
                    return;
                }
                inResult.setResultValue((WorkInstruction) workInstruction.replicate(0));
            }
        };
        ActionResult<WorkInstruction> result = readAction.execute();
        // A recorded lookup failure surfaces here as an exception, before the value is read.
        result.throwExceptionIfExists();
        WorkInstruction workInstruction = result.getResultValue();
        assert workInstruction != null : String.format("unexpected error, work instruction not found for container >%s<", inContainer.toErrorString());
        return workInstruction;
    }

    @SuppressWarnings("FompileTimeConstant")
    protected boolean moveToTransferZone(@NotNull final Container inContainer, @NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        // The move kind, the planned slot and the container's position are read before the action
        // runs and are captured by it.
        final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        final String ppos = inWorkInstruction.getLocSlot();
        final ContainerPosition containerPosition = inContainer.getPosition();
        final EcOperations ecOperations = new EcOperations(inContext);
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // LOAD and YARD moves need the container's present slot to be a valid yard
                // position for this instruction.
                if (WorkInstructionMoveKind.LOAD.equals(moveKind) || WorkInstructionMoveKind.YARD.equals(moveKind)) {
                    if (!ecOperations.validateYardPosition(containerPosition.getLocSlot(), inWorkInstruction)) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Container %s does not have valid yard slot: %s", inContainer.toErrorString(), containerPosition.getLocSlot()));
                        }
                        XmlRdtStateTransitionException invalidDropYardSlotEx = new XmlRdtStateTransitionException(
                                XmlRdtError.create(XmlRdtErrorCode.INVALID_NR_OF_DROP_POSITIONS, null, inContainer.toErrorString()));
                        inResult.setException(invalidDropYardSlotEx);
                    }
                }
                // DSCH and YARD moves need the instruction's slot to be set and valid. A YARD move
                // goes through both blocks, so its current and its planned slot are both tested.
                // Every other move kind skips all checks.
                if (WorkInstructionMoveKind.DSCH.equals(moveKind) || WorkInstructionMoveKind.YARD.equals(moveKind)) {
                    if (ppos == null) {
                        XmlRdtStateTransitionException noYardSlotEx = new XmlRdtStateTransitionException(
                                XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null, inContainer.toErrorString()));
                        inResult.setException(noYardSlotEx);
                    }
                    else if (!ecOperations.validateYardPosition(ppos, inWorkInstruction)) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Container %s does not have valid yard slot: %s", inContainer.toErrorString(), ppos));
                        }
                        XmlRdtStateTransitionException invalidYardSlotEx = new XmlRdtStateTransitionException(
                                XmlRdtError.create(XmlRdtErrorCode.INVALID_NR_OF_DROP_POSITIONS, null, inContainer.toErrorString()));
                        inResult.setException(invalidYardSlotEx);
                    }
                }
            }
        };
        ActionResult<Void> voidActionResult = readAction.execute();
        voidActionResult.throwExceptionIfExists();
        // Reaching this line means no exception was recorded, so the method returns true on
        // success; failure is signalled by the thrown exception, not by false.
        return true;
    }

    protected void createAndPassNewMessage(IStateContext inStateContext, XmlRdtMessageWrapper inMessage, String inNewPpos) {
        // The message must have a che element with a position child; JDOM getChild returns null
        // when the child is missing, and the next call would then throw a NullPointerException.
        Element messageDom = inMessage.getMessage().toDomElement();
        Element cheElem = messageDom.getChild("che");
        Element positionElem = cheElem.getChild("position");
        positionElem.setAttribute("PPOS", inNewPpos);
        // Only the PPOS attribute has been changed; the edited DOM is turned into a new message
        // object.
        XmlRdtMessage modifiedMessage = XmlRdtMessage.create(messageDom);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("created new xml message '%s'...", modifiedMessage.toString()));
        }
        // replace current message
        XmlRdtMessageWrapper messageWrapper = new XmlRdtMessageWrapper(modifiedMessage);
        // Replacing the MESSAGE request attribute is what lets later processing of this request
        // see the new position.
        inStateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, messageWrapper);
    }

    /**
     * Accepts every CHE key and kind; a subclass can override it to limit which CHEs the event
     * applies to.
     */
    public boolean validateCheTypes(final CheNaturalKey inCheNaturalKey, final CheKind inCheKind) {
        return true;
    }

    @SuppressWarnings("FompileTimeConstant")
    public String updatePositionToTransferZone(String inPos, @NotNull final IEcn4Context inContext) {
        // Starts as the input slot, so each failed lookup below leaves the position unchanged.
        String newPpos = inPos;
        AbstractAction<DoubleValue<IXpsYardBlock, XpsYardSection>> action = new AbstractReadAction<DoubleValue<IXpsYardBlock, XpsYardSection>>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<DoubleValue<IXpsYardBlock, XpsYardSection>> inResult) {
                // With no yard model the action sets no value, and the null result then keeps the
                // original slot.
                IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard != null) {
                    //getting the bin from the slot
                    IXpsYardBin bin = theYard.getBinFromSlot(inPos);
                    IXpsYardBlock transferBlock;
                    if (bin != null) {
                        // Only transfer zones of kind OTHER are searched, and if several are
                        // associated with the bin, only the first is used.
                        List<IXpsYardBlock> associatedTransferZones = theYard.getAssociatedTransferZones(bin, TransferZoneKind.OTHER);
                        transferBlock = !associatedTransferZones.isEmpty() ? associatedTransferZones.get(0) : null;
                    } else {
                        transferBlock = null;
                    }
                    // The bin is treated as an XpsYardStack to reach its parent section; when the
                    // bin is null, the section stays null.
                    XpsYardStack stack = (XpsYardStack) bin;
                    XpsYardSection section = (bin != null) ? stack.getParentSection() : null;
                    DoubleValue<IXpsYardBlock, XpsYardSection> result = new DoubleValue<>(transferBlock, section);
                    inResult.setResultValue(result);
                }
            }
        };

        ActionResult<DoubleValue<IXpsYardBlock, XpsYardSection>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        DoubleValue<IXpsYardBlock, XpsYardSection> result = actionResult.getResultValue();

        if (result != null) {
            IXpsYardBlock tzBlock = result.getFirst();
            XpsYardSection section = result.getSecond();
            // Both parts must be found. For example, a transfer block named T1 and a row name 05
            // give the new position T105.
            if (tzBlock != null && section != null) {
                // The row name is always taken for the 20-foot basic length.
                newPpos = tzBlock.getBlockName() + section.getRowName(EquipBasicLengthEnum.BASIC20);
            }
        }

        return newPpos;
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractCompleteToTransferZonePreEvent.class);

}
