package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.util.restapi.impl.RestMessengerUtil;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EcOperations {

    private static final Logger LOGGER = Logger.getLogger(com.talbero.ecn4.model.impl.EcOperations.class);
    @NotNull
    protected final IEcn4Context _context;

    @NotNull
    private final CheHandler _cheHandler;

    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;

    public void resetCheAndSetBypass(@NotNull final Che inChe,
                                     @NotNull CheResetStyle inResetStyle,
                                     @NotNull final List<IKeyHolder<WorkInstruction>> inKeyHolders) throws Ecn4Exception {

        // Runs inside a read action so that the work instruction keys are gathered before
        // ResetOperations runs. The bypass step further down uses this list, not whatever is
        // assigned after the reset.
        AbstractAction<List<IKeyHolder<WorkInstruction>>> action = new AbstractReadAction<List<IKeyHolder<WorkInstruction>>>(_context) {
            @Override
            protected void run(ActionResult<List<IKeyHolder<WorkInstruction>>> inResult) {
                try {
                    List<IKeyHolder<WorkInstruction>> workInstructionsKeys = new ArrayList<IKeyHolder<WorkInstruction>>();

                    // The current assignment is consulted only when the caller passed no keys.
                    // Otherwise this action's result stays an empty list and the caller's keys are
                    // used later.
                    if (inKeyHolders.isEmpty()) {
                        //Need to get WI's from current work assignment
                        WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(_context);
                        if (workAssignment != null) {
                            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
                            for (WorkInstruction workInstruction : workInstructions) {
                                workInstructionsKeys.add(workInstruction.getKeyHolder());
                            }
                        }
                    }
                    inResult.setResultValue(workInstructionsKeys);
                } catch (Exception e) {
                    String message = String.format("Error getting WI Keys associated with %s", inChe.toLogString());
                    LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                    inResult.setException(e);
                }
            }
        };
        ActionResult<List<IKeyHolder<WorkInstruction>>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        final List<IKeyHolder<WorkInstruction>> workInstructionKeys = actionResult.getResultValue();

        ResetOperations resetOperations = new ResetOperations(_context);
        // Receives the caller's original key list, which may be empty, not the keys collected
        // above.
        resetOperations.resetChe(inChe, inResetStyle, inKeyHolders);


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reset for " + inChe.toLogString() + " style " + inResetStyle.name());
        }

        //The bypass is set only for resets that change work instructions, or when a straddle abandons its job.
        if (inResetStyle.isWorkInstructionChangingReset() ||
            ((inResetStyle == CheResetStyle.ABANDON_JOB) && (inChe.getCheKindEnum() == CheKind.STRAD))) {

            AbstractAction<Void> action2 = new AbstractWriteAction<Void>(_context) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    try {
                        List<WorkInstruction> workInstructionsForChe = Collections.emptyList();
                        // Caller-supplied keys take priority. The keys captured before the reset
                        // are used only when the caller passed none.
                        if (!inKeyHolders.isEmpty()) {
                            workInstructionsForChe = _workInstructionHandler.getActiveWorkInstructions(inKeyHolders);
                        } else {
                            if (workInstructionKeys != null) {
                                workInstructionsForChe = _workInstructionHandler.getActiveWorkInstructions(workInstructionKeys);
                            }
                        }
                        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                        for (WorkInstruction workInstructionToHandle : workInstructionsForChe) {
                            WorkExecution workExecution = workInstructionToHandle.getWorkExecution();
                            //get move stage from the work execution.
                            WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                            // For ABORT, the only work instructions that are not skipped are those
                            // at CARRY_UNDERWAY on a CHE that is not a TT. Every other reset style
                            // always gets past this check.
                            if ((CheResetStyle.ABORT.equals(inResetStyle))
                                    && ((!CheResetStyle.ABORT.equals(inResetStyle)) ||
                                    (!(WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)) || (CheKind.isTT(inChe.getCheKind()))))) {
                                continue;
                            }
                            if (CheResetStyle.CLEAR_JOB.equals(inResetStyle)) {
                                //Here we roll back the MoveStage for the Container (that's CLEAR_JOB)
                                //from CARRY_UNDERWAY to CARRY_READY
                                workExecution.setMoveStage(WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal());
                                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format
                                            ("Rolling back the Move Stage to  CARRY_READY for %s, the CHE  is set out of Service and Container is Reset CLEAR_JOB and job already CARRY_UNDERWAY",
                                                    workInstructionToHandle.toLogString()
                                            )
                                    );
                                }
                            } else {
                                RestMessengerUtil.setByPassWorkInstruction(workInstructionToHandle, _context);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("Setting bypass for %s", workInstructionToHandle.toLogString()));
                                }
                            }
                            // Each work execution is persisted inside the write action, whichever
                            // branch ran, rolled back or bypassed.
                            workExecutionMapper.update(workExecution);
                            // Clears the change flags after the update, so the next update on this
                            // object starts from a clean set.
                            workExecution.resetSetBooleans();
                        }
                    } catch (Exception e) {
                        String message = String.format("Error setting SetBypass for WI associated with %s", inChe.toLogString());
                        LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                        inResult.setException(e);
                    }
                }
            };

            ActionResult<Void> actionResult2 = action2.execute();
            actionResult2.throwExceptionIfExists();

        }
    }

    //Fetch proper keys to push xmlrdt for work instruction
    public void pushCancel
            (
                    @NotNull CheNaturalKey inCheNaturalKey,
                    @NotNull CheResetStyle inResetStyle,
                    @NotNull List<IKeyHolder<WorkInstruction>> inRequestArg
            ) throws Ecn4Exception {
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("pushCancel for che %s, with reset style %s, and args %s", inCheNaturalKey.toString(), inResetStyle.toString(), inRequestArg));
        }
        // An empty argument list means every job on the CHE is cancelled or abandoned, not none.
        if (inRequestArg.isEmpty()) { //cancel all jobs for che
            pushCancelAllWIs(inCheNaturalKey, inResetStyle);
        } else {
            // For CANCEL_JOB all keys are joined into the one WIID attribute of a single
            // workinstruction element. The abandon path below writes one element per key instead.
            String keyHolders = Ecn4Util.concatenateKeys(inRequestArg);
            if (CheResetStyle.CANCEL_JOB.equals(inResetStyle)) {
				/*
				<message type='2630'  MSID='<mid>'>
				 	<che CHID='xxx' action='X'>
						<workinstruction WIID='xxxx'/>
				 	</che>
			   </message>
				*/
                XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'><workinstruction WIID='%s'/></che></message>",
                        keyGenerator.nextKey(),
                        inCheNaturalKey,
                        "X",
                        keyHolders), _context);
            } else {
                // Any reset style other than CANCEL_JOB is sent as an abandon.
                XmlRdtHelper.pushMessage(buildWIXmlRDTString(inCheNaturalKey, inRequestArg, "ecn4:abandonJob"), _context);
            }
        }
    }

    @NotNull
    private String buildWIXmlRDTString(@NotNull CheNaturalKey inCheNaturalKey, @NotNull List<IKeyHolder<WorkInstruction>> inRequestArg, String inAction) {
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        // Each call takes a fresh message id from the key generator, so no two messages built here
        // share an MSID.
        String startTags = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'>",
                keyGenerator.nextKey(),
                inCheNaturalKey,
                inAction);

        StringBuffer xmlRDT = new StringBuffer(startTags);
        for (IKeyHolder<WorkInstruction> instructionIKeyHolder : inRequestArg) {
            xmlRDT.append(String.format("<workinstruction WIID='%s'/>", instructionIKeyHolder.getKey()));
        }
        xmlRDT.append("</che></message>");
        return xmlRDT.toString();
    }

    private void pushComplete
            (
                    @NotNull CheNaturalKey inCheNaturalKey,
                    @NotNull IKeyHolder<WorkInstruction> inRequestArg
            ) {
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("pushComplete for che %s, and args %s", inCheNaturalKey.toString(), inRequestArg));
        }
		/*
				<message type='2630'  MSID='<mid>'>
				 	<che CHID='xxx' action='ecn4:completeJob'>
						<workinstruction WIID='xxxx'/>
				 	</che>
			   </message>
		 */
        XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='ecn4:completeJob'><workinstruction WIID='%s'/></che></message>",
                keyGenerator.nextKey(),
                inCheNaturalKey,
                inRequestArg), _context);
    }

    private void pushCancelAllWIs
            (
                    @NotNull final CheNaturalKey inCheNaturalKey, @NotNull final CheResetStyle inResetStyle
            ) throws Ecn4Exception {
        // Returns true only for automated equipment. The caller then stops without pushing
        // anything. An unknown CHE raises IllegalArgumentException inside the action.
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    String message = "Unknown che id >" + inCheNaturalKey + "<";
                    throw new IllegalArgumentException(message);
                }
                if (CheKind.isAutomatedEquipment(che.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Invalid pushCancel for automated che %s", inCheNaturalKey.toString()));
                    }
                    inResult.setResultValue(true);
                    return;
                }
                inResult.setResultValue(false);
            }
        };
        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean resultValue = actionResult.getResultValue();
        if (resultValue != null && resultValue) {
            return;
        }

        // Snapshot taken before the push, so the count can be compared afterwards to detect that
        // nothing was cancelled.
        List<WorkInstruction> beforeCancelWorkInstructions = getCheWorkInstructions(inCheNaturalKey);
        if (beforeCancelWorkInstructions.isEmpty()) {
            LOGGER.warn
                    (String.format
                            ("Cancel is being called when %s has no work instructions reset style %s",
                                    inCheNaturalKey, inResetStyle));
        }

        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        //For cancel jobs the action is X.
        if (CheResetStyle.CANCEL_JOB.equals(inResetStyle)) {
            XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'/></message>",
                    keyGenerator.nextKey(),
                    inCheNaturalKey,
                    "X"), _context);
        } else { //For abandon jobs the action is 'ecn4:abandonJob'
            XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'/></message>",
                    keyGenerator.nextKey(),
                    inCheNaturalKey,
                    "ecn4:abandonJob"), _context);
        }

        List<WorkInstruction> afterCancelWorkInstructions = getCheWorkInstructions(inCheNaturalKey);
        // Fails only when the CHE had work instructions before the push and the count is unchanged
        // afterwards. A CHE that started with none only produces the warning above.
        if (!beforeCancelWorkInstructions.isEmpty() && beforeCancelWorkInstructions.size() == afterCancelWorkInstructions.size()) {
            throw new Ecn4Exception("Abandon Job has failed: Not all unladen jobs were cancelled");
        }
    }


    @NotNull
    public List<WorkInstruction> getCheWorkInstructions(CheNaturalKey inCheNaturalKey) {
        AbstractAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (null == che) {
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                    return;
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                if (null == workAssignment) {
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                    return;
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);

                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> retval = actionResult.getResultValue();
        if (retval == null) {
            return Collections.emptyList();
        }
        return retval;
    }

    //this will complete work assignment by WI with default arguments
    public void manuallyCompleteJob(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        // Completes at the work instruction's own slot. The other builder arguments are left null.
        String toPosition = inWorkInstruction.getLocSlot();
        final Container container = inWorkInstruction.getContainer();
        completeWorkAssignment(inWorkAssignment, Arrays.asList(new UnitAndPosition.Builder(container, toPosition, null, null, _context).build()), null);
    }

    public void manuallyCompleteJobShift(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment, String inOverrideSlot) throws Ecn4Exception {
        String toPosition;
        // A non-null override slot replaces the work instruction's slot as the destination.
        if (inOverrideSlot != null) {
            toPosition = inOverrideSlot;
        } else {
            toPosition = inWorkInstruction.getLocSlot();
        }
        final Container container = inWorkInstruction.getContainer();
        completeWorkAssignment(inWorkAssignment, Arrays.asList(new UnitAndPosition.Builder(container, toPosition, null, _context).build()), null);
    }

    public void manuallyCompleteHandlerJob(@NotNull WorkInstruction inWorkInstruction, @NotNull final Che inChe) throws Ecn4Exception {
        IKeyHolder<WorkInstruction> workInstructionKeyHolder = inWorkInstruction.getKeyHolder();

        // Only the natural key leaves the read action, so the CHE is updated outside it.
        AbstractAction<WorkAssignmentNaturalKey> action = new AbstractReadAction<WorkAssignmentNaturalKey>(_context) {
            @Override
            protected void run(ActionResult<WorkAssignmentNaturalKey> inResult) {
                WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(_context);
                if (workAssignment != null) {
                    inResult.setResultValue(workAssignment.getNaturalKey());
                } else {
                    inResult.setResultValue(null);
                }
            }
        };
        ActionResult<WorkAssignmentNaturalKey> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        WorkAssignmentNaturalKey waKey = actionResult.getResultValue();
        // The event work assignment key is set before the complete message is pushed. With no
        // current assignment, the previous value is left as it is.
        if (waKey != null) {
            inChe.setCurrentEcEventWANaturalKey(waKey);
        }
        pushComplete(inChe.getNaturalKey(), workInstructionKeyHolder);
    }

    /**
     * Uses the ITV CHE from the assignment. A missing CHE is an error before any message is built.
     */
    public void manuallyCompleteTTJob(@NotNull final WorkInstruction inWorkInstruction, @NotNull WorkAssignment inItvWorkAssignment) throws Ecn4Exception {
        Che itvChe = inItvWorkAssignment.getChe();
        if (itvChe == null) {
            throw new Ecn4Exception
                    (String.format
                            (
                                    "che not found for %s",
                                    inItvWorkAssignment.toLogString()
                            )
                    );
        }

        final Container container = inWorkInstruction.getContainer();
        List<IUnit> units = Arrays.asList(new IUnit[]{container});
        List<String> noTkPoses = Collections.emptyList();
        CheNaturalKey cheNaturalKey = itvChe.getNaturalKey();
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        AbstractAction<Che> action = new AbstractReadAction<Che>(_context) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                // Looks up the CHE that puts the container, from the work execution's put CHE id,
                // to decide whether this is an ASC drop onto the ITV.
                Che che = _cheHandler.getCheByCheID(workExecution.getPutCheId());
                inResult.setResultValue(DomainObjectHandler.replicate(che, 0));
            }
        };
        ActionResult<Che> actionResult = action.execute();
        Che workChe = actionResult.getResultValue();
        // No ITV set is pushed when the ASC drops onto the ITV
        if (!TruckOperations.isAscDropOnItv(inWorkInstruction, workChe, itvChe, _context)) {
            pushITVSet(cheNaturalKey, units, noTkPoses);
        }
    }

    public void completeTTJobToApronOrRamp(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        Che che = inWorkAssignment.getChe();
        if (che == null) {
            throw new Ecn4Exception
                    (String.format
                            (
                                    "che not found for %s",
                                    inWorkAssignment.toLogString()
                            )
                    );
        }
        CheNaturalKey cheNaturalKey = che.getNaturalKey();
        // Non-TT CHEs only produce a warning. The message is still pushed.
        if (!(CheKind.isTT(che.getCheKind()))) {
            LOGGER.warn(String.format("Divert being ignored for non TT che %s", cheNaturalKey));
        }
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();

        IKeyHolder<WorkInstruction> workInstructionKeyHolder = inWorkInstruction.getKeyHolder();
        AbstractAction<String> action = new AbstractReadAction<String>(_context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                // The position is resolved inside a read action. Only the resulting PPOS string is
                // used afterwards.
                QuadrupleValue<String, Character, String, EquipBasicLengthEnum> positionRet = _workInstructionHandler.getSlotAndLocType(inWorkInstruction, XmlRdtPositionFormatType.TO_POSITION);
                String slot = positionRet.getFirst();
                Character locType = positionRet.getSecond();
                String ppos = WorkInstructionHandler.getPPOS(inWorkInstruction, slot, locType, _context);
                inResult.setResultValue(ppos);
            }
        };
        ActionResult<String> result = action.execute();
        result.throwExceptionIfExists();
        String ppos = result.getResultValue();
        String messageId = String.valueOf(keyGenerator.nextKey());
        //<message type='2630' MSID='2431'><che CHID='TT04' action='ecn4:landInApronOrRamp'><workinstruction WIID='ifscl.WorkInstruction-0000029'/><position PPOS='500503'/></che></message>
        String inputMsg = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='ecn4:landInApronOrRamp'><workinstruction WIID='%s'/><position PPOS='%s'/></che></message>", messageId, cheNaturalKey, workInstructionKeyHolder, ppos);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Pushing message %s", inputMsg));
        }
        XmlRdtHelper.pushMessage(inputMsg, _context);
    }

    public void dropToGriddedQCL(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        Che che = inWorkAssignment.getChe();
        if (che == null) {
            throw new Ecn4Exception
                    (String.format
                            (
                                    "che not found for %s",
                                    inWorkAssignment.toLogString()
                            )
                    );
        }
        CheNaturalKey cheNaturalKey = che.getNaturalKey();
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();

        String messageId = String.valueOf(keyGenerator.nextKey());
        //<message type='2630' MSID='2431'><che CHID='TT04' action='Set'><position PPOS='500503' JPOS='CTR'/></che></message>
        //Pushes a Set at the from-position of the work instruction to trigger completion of the quay job
        String inputMsg = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='Set'><position PPOS='%s' JPOS='CTR'/></che></message>", messageId, cheNaturalKey, inWorkInstruction.getFromLocSlot());
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Internal Drop Pushing message %s", inputMsg));
        }
        XmlRdtHelper.pushMessage(inputMsg, _context);
    }

}
