package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY =
            ContainerNaturalKey.get("CAB00000001");

    /**
     * Unlike the other keys this one is an instance field, so the XPath built in the template
     * reads its current value.
     */
    private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");

    /**
     * Key -500 is shared by the cab work instruction and, below, by the work execution looked up
     * directly with -500L.
     */
    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);

    /**
     * Outbound variant of the CARMG template: the truck travels empty to the origin, the job
     * starts at "from", and the cab container returns to PLANNED once the tail container
     * completes.
     */
    private class OutboundCacheTemplate extends CarmgCacheTemplate {

        @Override
        protected String getFormTruckTo() {
            return "FORM_TRUCK_EMPTY_TO_ORIGIN";
        }

        @Override
        protected String getFormTruckAt() {
            return "FORM_TRUCK_EMPTY_AT_ORIGIN";
        }

        @Override
        protected WorkExecutionMoveStage cabContainerMoveStageWhenTailContainerCompleted() {
            return WorkExecutionMoveStage.PLANNED;
        }

        @Override
        protected boolean isInbound() {
            return false;
        }

        @Override
        protected String getTrkSSQ() {
            return "1";
        }

        @Override
        protected String getOverallSuccessForm() {
            return "FORM_TRUCK_LADEN_TO_DEST";
        }

        @Override
        protected void verifyOverallSuccess(@NotNull XmlTree inOutputMessage) throws SAXException, IOException, XpathException {
        }

        @Override
        protected String getXPathToKnowTailContainerHasMoved() {
            // The tail container counts as moved either when the response holds exactly one work
            // entry or when its job is already at CARRY_UNDERWAY.
            return "//work[@count='1'] or " +
                    "//job[container/@EQID='" + _tailContainerNaturalKey + "'][@moveStage='CARRY_UNDERWAY']";
        }

        private OutboundCacheTemplate(@NotNull TestConfiguration inTestConfiguration,
                                      @NotNull Object[][] inTestData,
                                      @NotNull String inTailContainerToPos,
                                      @NotNull String inTailContainerTZParkPos,
                                      Character inDrivingDirection) {

            super(inTestConfiguration,
                    inTestData,
                    inTailContainerToPos,
                    inTailContainerTZParkPos,
                    inDrivingDirection);
        }

        @Override
        protected String getJobStartString() {
            return "from";
        }

        @Override
        protected String getTemplateName() {
            return "Outbound";
        }

        @Override
        protected JobStepStatus getAtJobStepState() {
            return JobStepStatus.AT_ROW_TO_COLLECT_CNTR;
        }

        @Override
        protected JobStepStatus getToJobStepState() {
            return JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
        }

        @Override
        protected void completeMove(@NotNull IKeyHolder<WorkInstruction> inWi1KeyHolder,
                                    int inTkps,
                                    @NotNull IEcn4Context inContext) {
            // The move stage is set to CARRY_UNDERWAY and written through the mapper inside one
            // write action; the unit is returned so the tkps step can run outside it.
            AbstractWriteAction<IUnit> action = new AbstractWriteAction<IUnit>(inContext) {
                @Override
                protected void run(ActionResult<IUnit> inResult) {
                    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                            WorkInstruction.class,
                            inWi1KeyHolder.getKey(),
                            inContext);
                    WorkExecution workExecution = wi.getWorkExecution();
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY,
                            true);
                    IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                    inResult.setResultValue(wi.getUnit());
                }
            };

            ActionResult<IUnit> result = action.execute();
            result.throwExceptionIfExists();

            Container unit = (Container) result.getResultValue();

            // processContainerMovementUpdateTkpsValues is looked up by name and made accessible,
            // so renaming it in EcOperations breaks this step only at run time; the tkps value is
            // passed as a decimal string, e.g. 1 becomes "1".
            Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(
                    EcOperations.class,
                    "processContainerMovementUpdateTkpsValues");
            processContainerMovementUpdateTkpsValues.setAccessible(true);
            // The operations object is fetched for the FromCARMGBlock direction because this
            // template drives outbound moves out of the CARMG block.
            EcOperations ecOperations = EcOperations.getECOperations(
                    CarmgDirectionKind.FromCARMGBlock,
                    inContext);

            try {
                processContainerMovementUpdateTkpsValues.invoke(
                        ecOperations,
                        Integer.toString(inTkps),
                        unit);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
            // CHE 701 is refreshed after the tkps update so its form reflects the move that has
            // just been applied.
            ecOperations.pushCheRefresh(CHE_701_NK);
        }

        @Override
        protected void completeMove(@NotNull IKeyHolder<WorkInstruction> inWi1KeyHolder,
                                    int inTkps,
                                    @NotNull String inContainerLocSlot,
                                    @NotNull IEcn4Context inContext) throws InterruptedException {
            completeMoveOntoUTR(inWi1KeyHolder, inTkps, inContainerLocSlot, inContext);
        }

        @Override
        protected void cleanUpDataForNextIteration(@NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructions,
                                                   @NotNull IEcn4Context inContext) {
            AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructions) {
                        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class,
                                workInstructionIKeyHolder.getKey(),
                                inContext);

                        Container container = wi.getContainer();

                        if (container == null) {
                            continue;
                        }

                        // Each container still attached to a work instruction is put back at yard
                        // slot "05083" so the next iteration starts from the same layout; work
                        // instructions with no container are skipped.
                        DomainModelTestUtil.updateContainerPosition(
                                container.getNaturalKey(),
                                "05083",
                                AbstractXpsYardBin.LOC_TYPE_YARD,
                                Updater.XPS_EXCH_LANE_RCVL,
                                inContext);
                    }
                }
            };

            ActionResult<Void> result = action.execute();
            result.throwExceptionIfExists();

            // The idle form must be broadcast to CHE 701 before the work executions are completed,
            // so this assertion depends on the position update above.
            assertBroadcastMessageReceived(CHE_701_NK,
                    StateId.get("FORM_TRUCK_IDLE"),
                    inContext);

            // Every work execution is marked COMPLETE in the cache only.
            AbstractWriteAction<WorkAssignment> workAssignmentAction = new AbstractWriteAction<WorkAssignment>(inContext) {
                @Override
                protected void run(ActionResult<WorkAssignment> inResult) {
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructions) {
                        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class,
                                workInstructionIKeyHolder.getKey(),
                                inContext);

                        WorkExecution workExecution = wi.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,
                                true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        workExecutionMapper.update(workExecution, Updater.CACHE);

                        WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                        // Only the work assignment of the last work instruction in the list is
                        // kept, replicated at 0, so the read check below works on a separate
                        // instance rather than the one held by this write action.
                        inResult.setResultValue(DomainObjectHandler.<WorkAssignment>replicate(workAssignment, 0));
                    }
                }
            };

            ActionResult<WorkAssignment> workAssignmentResult = workAssignmentAction.execute();
            workAssignmentResult.throwExceptionIfExists();

            final WorkAssignment workAssignment = workAssignmentResult.getResultValue();

            final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);

            // With an empty list, or no ITV work assignment, the result stays null and nothing is
            // waited for; otherwise the check polls every 100 ms for up to 1 s until the latest
            // version reports COMPLETED.
            if (workAssignment != null) {
                Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
                                    @Override
                                    protected void run(ActionResult<Boolean> inResult) {
                                        WorkAssignment latestWorkAssignment =
                                                workAssignmentHandler.getRequiredCurrentVersion(workAssignment);
                                        WorkAssignmentStatus workAssignmentStatus = latestWorkAssignment.getStatusEnum();
                                        inResult.setResultValue(WorkAssignmentStatus.COMPLETED.equals(workAssignmentStatus));
                                    }
                                };
                                ActionResult<Boolean> result = action.execute();
                                // A null result from the read action counts as "not yet completed"
                                // instead of failing the unboxing.
                                return result.getResultValue() != null ? result.getResultValue() : false;
                            }
                        },
                        100L,
                        1000L);
            }
        }
    }

    /**
     * The move direction flips with inIsladen: laden goes B20A.1 to A01A.1, empty goes A01A.1 to
     * B20A.1. Both AW and AL are set to block type 19 before any move is prepared.
     */
    private void handleSingleUTR(boolean inIsladen,
                                 IEcn4Context inContext) throws Exception {
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

        TripleValue<IKeyHolder<WorkInstruction>, String, String> move =
                inIsladen ?
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", "A01A.1") :
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
        prepareMoves(Arrays.asList(move), inContext);

        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

        // Two updates into the wrong transfer-zone block AW come first, the second expecting no
        // form, and only the update in AL should lead to the lane confirmation form.
        progressUpdateToWrongTzBlock(CHE_701_NK, "AW", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);
        progressUpdateToWrongTzBlock(CHE_701_NK, "AW", null, inIsladen, inContext);
        progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

        // The position type checked follows the direction: "to" for laden, "from" for empty, both
        // at AL01.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@type='" + (inIsladen ? "to" : "from") + "'][@PPOS='AL01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

        String validLane = "02";
        String position = "AL02";

        // The invalid point and the occupied lane are tried before the valid one, so each
        // rejection is checked while the truck is still unplaced.
        progressUpdateInvalidTP(inIsladen, inContext);

        progressUpdateToValidTpOccupiedByContainer(inIsladen, "AL01", "02", inContext);

        progressUpdateToValidTP(inIsladen, inContext);

        verifyContainerPositionAndWiPlanForInbound(inIsladen, "AL02", inContext);

        verifyCheJobStepStateForOutbound(inIsladen, "AL02", inContext);

        simulateCompleteJobForInbound(inIsladen, inContext);
    }

    /**
     * Same setup as handleSingleUTR, but the truck goes straight to AL and lane 01 without any
     * rejected attempt.
     */
    private void handleSimpleSingleUTR(boolean inIsladen,
                                       IEcn4Context inContext) throws Exception {
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

        TripleValue<IKeyHolder<WorkInstruction>, String, String> move =
                inIsladen ?
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", "A01A.1") :
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
        prepareMoves(Arrays.asList(move), inContext);

        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

        progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@type='" + (inIsladen ? "to" : "from") + "'][@PPOS='AL01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

        String validLane = "01";
        String position = "AL01";
        progressUpdateToTP(CHE_701_NK, "AL01", position, "AL01", "AL", inIsladen, true, CAB_1_KEY_HOLDER, inContext);

        verifyContainerPositionAndWiPlanForInbound(inIsladen, "AL01", inContext);

        verifyCheJobStepStateForOutbound(inIsladen, "AL01", inContext);

        simulateCompleteJobForInbound(inIsladen, inContext);
    }

    /**
     * Only laden runs simulate completion; empty runs return at once.
     */
    private void simulateCompleteJobForInbound(boolean inIsladen,
                                               @NotNull final IEcn4Context inContext) {
        if (!inIsladen) {
            return;
        }

        // The listener count is read before the move stage changes so the later assertion can
        // check that exactly one domain-model listener on the work execution mapper was dropped by
        // that change.
        int originalNumberOfListeners = getNumberDomainModelListeners(inContext);

        // A4 completes the move.
        simulateA4SettingMoveStageCarryUnderway(inContext);

        int newNumberListeners = getNumberDomainModelListeners(inContext);

        // Assert that there is one less listener.
        assertEquals(newNumberListeners, originalNumberOfListeners - 1);

        assertBroadcastMessageReceived(CHE_701_NK,
                StateId.get("FORM_TRUCK_IDLE"),
                inContext);

        // A4 completes the container position update.
        simulateA4UpdatingContainerPosition(inContext);

        // This wait polls every 500 ms for up to 20 s and is expected to time out: after the
        // simulated position update the work execution keyed -500 must stay out of PLANNED, so a
        // true result fails the test.
        boolean waitResult = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                WorkExecution currentWorkExecution = DomainObjectHandlerTestUtil.
                        getDomainObjectByKey(WorkExecution.class,
                                -500L,
                                inContext);
                WorkExecutionMoveStage workExecutionMoveStage = currentWorkExecution.getMoveStageEnum();
                return workExecutionMoveStage == WorkExecutionMoveStage.PLANNED;
            }
        },
        500L,
        20000L);

        // Assert that we have timed out. The work execution is still not planned.
        assertFalse(waitResult);

    }


    /**
     * The cab container is moved to A01A.1 through the cache, as the second step of the completion
     * sequence.
     */
    private void simulateA4UpdatingContainerPosition(@NotNull final IEcn4Context inContext) {
         AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                Container container = DomainObjectHandlerTestUtil.
                        getDomainObjectByNaturalKey(
                                CAB_CONTAINER_NATURAL_KEY,
                                inContext);
                ContainerPosition containerPosition = container.getContainerPosition();
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                containerPosition.setLocSlot("A01A.1");
                containerPositionMapper.update(containerPosition, Updater.CACHE);
            }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    /**
     * Returns the current number of domain-model listeners registered on the work execution
     * mapper.
     */
    private int getNumberDomainModelListeners(@NotNull final IEcn4Context inContext) {
        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
        return workExecutionMapper.getDomainModelListeners().length;
    }


    /**
     * The move stage is written through the cache only; the caller counts listeners before and
     * after this write.
     */
    private void simulateA4SettingMoveStageCarryUnderway(@NotNull final IEcn4Context inContext) {
        AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkExecution.class,
                        -500L,
                        inContext);
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY,
                        true);
                IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                workExecutionMapper.update(workExecution, Updater.CACHE);
            }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    /**
     * Only empty runs are checked here: after loading at the given slot, CHE 701 must be sent the
     * laden-to-destination form and move to TO_ROW_TO_DROP_CNTR.
     */
    private void verifyCheJobStepStateForOutbound(boolean inIsladen,
                                                  String inLocSlot,
                                                  @NotNull IEcn4Context inContext) {
        if (!inIsladen) {
            completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, inLocSlot, inContext);

            assertBroadcastMessageReceived(CHE_701_NK,
                    StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                    inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            assertNotNull(che);

            CheECState ecState = che.getECState();
            assertNotNull(ecState);

            assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
        }
    }

    /**
     * The tail container is parked at AL02 so lane 02 is rejected as occupied by it, then moved to
     * AW12 and read back so later steps find lane 02 free.
     */
    private void progressUpdateToValidTpOccupiedByContainer(boolean inIsladen,
                                                            String inPosition,
                                                            String inLane,
                                                            IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey,
                "AL02",
                inContext);

        progressUpdateToInvalidTP(CHE_701_NK,
                inPosition,
                inLane,
                "FORM_CONFIRM_TRUCK_LANE",
                inIsladen,
                "Row '02' is already occupied by Container '" + _tailContainerNaturalKey.toString() + "'",
                inContext);

        DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey,
                "AW12",
                inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_tailContainerNaturalKey, inContext);
        assertNotNull(container);
        String locSlot = container.getLocSlot();
        assertNotNull(locSlot);
        assertEquals("AW12", locSlot);
    }


    /**
     * CHE 702 is placed with last position AL02 so lane 02 is rejected as occupied by that CHE,
     * then moved to AW10 to free the lane again.
     */
    private void progressUpdateToValidTpOccupiedByUTR(boolean inIsladen,
                                                      String inPosition,
                                                      String inLane,
                                                      IEcn4Context inContext)
            throws SAXException, IOException, XpathException {

        Che blockingChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
        assertNotNull(blockingChe);

        prepareUTR(blockingChe, inContext);

        CheECState cheECState = blockingChe.getCheECState();

        DomainModelTestUtil.update(cheECState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "AL02"), inContext);

        progressUpdateToInvalidTP(CHE_701_NK,
                                  inPosition,
                                  inLane,
                                  "FORM_CONFIRM_TRUCK_LANE",
                                  inIsladen,
                                  "Row '02' is already occupied by CHE '702'",
                                  inContext);

        DomainModelTestUtil.update(cheECState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "AW10"), inContext);
    }

}
