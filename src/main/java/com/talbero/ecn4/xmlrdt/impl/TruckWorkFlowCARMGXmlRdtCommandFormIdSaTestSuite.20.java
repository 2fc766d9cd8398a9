package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.custommonkey.xmlunit.XpathEngine;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Three outcomes the test can expect for the UTR once the tail container is done. The
     * additional validations pick their assertions by this value.
     */
    private enum WhatShouldHappen {
        UtrRemainAtExistingTP,
        UtrDriveToNewTPSlot,
        UtrExitTZCompletely;
    }
    private final static CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private final static ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");

    /**
     * Checks shared by the inbound CARMG truck workflow. The fixed truck is CHE 701 carrying
     * CAB00000001 as the cab container. Subclasses supply the form names, job step states and move
     * stages that differ by direction.
     */
    private abstract class CarmgCacheTemplate extends CacheTemplate {

        private final String _tailContainerTZParkPos;

        /**
         * The yard position must already equal inCabParkPos before polling starts. The CHE is
         * looked up through CHE_701_NK, not inCheNaturalKey, so both must name the same truck. The
         * later state checks read ecState, which is fetched once up front.
         */
        private void additionalCheValidationsAfterTailContainerCompleted(@NotNull CheNaturalKey inCheNaturalKey, @NotNull WhatShouldHappen inWhatShouldHappen, @NotNull final String inCabParkPos, @NotNull final String inCabTpSlot, @NotNull  IKeyHolder<WorkInstruction> inTailKey, @NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertNotNull(ecState);
            TestCase.assertEquals(inCabParkPos, ecState.getLastYardPosition());
            // The same ping (message type 2609) is reused for every XPath check. Each check sends
            // it again, so each one sees the truck's state at that moment.
            final String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
            final String xPathToKnowTailContainerHasMoved = getXPathToKnowTailContainerHasMoved();
            final XpathEngine simpleXpathEngine = XMLUnit.newXpathEngine();
            // Poll the CHE until the ping response shows that the tail container has moved
            boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                @Override
                public boolean eventOccured() {
                    XmlTree xmlTree = processRequest(pingMessage, inContext);
                    String outputMsg = xmlTree.getTreeString();

                    try {
                        org.w3c.dom.Document inDocument = XMLUnit.buildControlDocument(outputMsg);
                        String retVal = simpleXpathEngine.evaluate(xPathToKnowTailContainerHasMoved, inDocument);
                        // XPath evaluates a boolean expression to the string "true" or "false".
                        // Only an exact "true" ends the wait.
                        return "true".equals(retVal);
                    } catch (SAXException | IOException | XpathException ignored) {
                        ignored.printStackTrace();
                    }
                    return false;
                }
            }, 500, 10000);
            TestCase.assertTrue(success);

            WorkExecution tailWE = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, inTailKey.getKey(), inContext);
            // The tail work execution stays CARRY_UNDERWAY at this point. Completing the move does
            // not by itself mark it COMPLETE.
            TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, tailWE.getMoveStageEnum());
            // When the truck stays put, the cab job keeps the tail container's TZ park position
            // and both the work and the job go back to PLANNED.
            if (WhatShouldHappen.UtrRemainAtExistingTP.equals(inWhatShouldHappen)) {
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get(getFormTruckAt()), inContext);
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='" + getJobStartString() + "'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);
                assertMessageRequestResponseXPath(pingMessage, "//work[@moveStage='PLANNED']", inContext);
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "'][@moveStage='PLANNED']", inContext);
                // Inbound jobs also carry a 'from' position. In this branch it is expected at the
                // tail park position.
                if (isInbound()) {
                    assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='from'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);
                }
                TestCase.assertEquals(getAtJobStepState(), ecState.getJobStepStateEnum());
            } else if (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen)) {
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_CONFIRM_TRUCK_LANE"), inContext);
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='" + getJobStartString() + "'][@PPOS='" + inCabTpSlot + "']", inContext);
                TestCase.assertEquals(getToJobStepState(), ecState.getJobStepStateEnum());
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "'][@moveStage='" + cabContainerMoveStageWhenTailContainerCompleted() + "']", inContext);
                if (isInbound()) {
                    // Here the inbound 'from' position is expected to be the truck itself, CHE
                    // 701.
                    assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='from'][@PPOS='701']", inContext);
                }
            } else if (WhatShouldHappen.UtrExitTZCompletely.equals(inWhatShouldHappen)) {
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get(getFormTruckTo()), inContext);
                TestCase.assertEquals(getToJobStepState(), ecState.getJobStepStateEnum());
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "'][@moveStage='" + cabContainerMoveStageWhenTailContainerCompleted() + "']", inContext);
                if (isInbound()) {
                    assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='from'][@PPOS='701']", inContext);
                }
            }
        }

        /**
         * Every work execution must still be CARRY_UNDERWAY. The truck's last position must match,
         * and the overall success form must have been broadcast before the final ping.
         */
        private void additionalCheValidationsAfterBothContainerCompleted(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inExpectedUtrLastPosition, @NotNull List<IKeyHolder<WorkInstruction>> inWiKeyHolders, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWiKeyHolders) {
                WorkExecution tailWE = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, workInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, tailWE.getMoveStageEnum());
            }
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertNotNull(ecState);
            TestCase.assertEquals(inExpectedUtrLastPosition, ecState.getLastYardPosition());
            // Unlike the tail-container check, this uses inCheNaturalKey for the broadcast, while
            // the CHE lookup above always uses CHE_701_NK.
            assertBroadcastMessageReceived(inCheNaturalKey, StateId.get(getOverallSuccessForm()), inContext );
            String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
            XmlTree outputMessage = processRequest(pingMessage, inContext);
            verifyOverallSuccess(outputMessage);
        }
    }

    private  class InBoundCacheTemplate extends CarmgCacheTemplate {
        private InBoundCacheTemplate(@NotNull TestConfiguration inTestConfiguration, @NotNull Object[][] inTestData, @NotNull String inTailContainerToPos, @NotNull String inTailContainerTZParkPos, Character inDrivingDirection) {
            super(inTestConfiguration, inTestData, inTailContainerToPos, inTailContainerTZParkPos, inDrivingDirection);
        }

        @Override
        protected String getFormTruckTo() {
            return "FORM_TRUCK_LADEN_TO_DEST";
        }

        @Override
        protected String getFormTruckAt() {
            return "FORM_TRUCK_LADEN_AT_DEST";
        }

        @Override
        protected String getOverallSuccessForm() {
            return "FORM_TRUCK_IDLE";
        }

        /**
         * For inbound, the cab job is already being carried when the tail completes, so it is
         * expected as CARRY_UNDERWAY, not PLANNED.
         */
        @Override
        protected WorkExecutionMoveStage cabContainerMoveStageWhenTailContainerCompleted() {
            return WorkExecutionMoveStage.CARRY_UNDERWAY;
        }

        @Override
        protected void verifyOverallSuccess(@NotNull XmlTree inOutputMessage) throws SAXException, IOException, XpathException {
            // Overall success for inbound means the ping response has no work element left at all.
            XMLAssert.assertXpathNotExists("//work", inOutputMessage.getTreeString());
        }

        @Override
        protected boolean isInbound() {
            return true;
        }

        @Override
        protected String getTrkSSQ() {
            return "0";
        }

        /**
         * This forces each listed work execution to COMPLETE, both in the cache and inside one
         * write action, so the next iteration starts without leftover active work. Any exception
         * from the action is rethrown so the test fails.
         */
        @Override
        protected void cleanUpDataForNextIteration(@NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructions, @NotNull final IEcn4Context inContext) {
            AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructions) {
                        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), inContext);
                        WorkExecution workExecution = wi.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();

                        workExecutionMapper.update(workExecution, Updater.CACHE);
                    }
                }
            };
            ActionResult<Void> result = action.execute();
            result.throwExceptionIfExists();
        }


        @Override
        protected String getJobStartString() {
            return "to";
        }

        @Override
        protected String getTemplateName() {
            return "Inbound";
        }

        @Override
        protected JobStepStatus getAtJobStepState() {
            return JobStepStatus.AT_ROW_TO_DROP_CNTR;
        }

        @Override
        protected JobStepStatus getToJobStepState() {
            return JobStepStatus.TO_ROW_TO_DROP_CNTR;
        }

        @Override
        protected void completeMove(@NotNull IKeyHolder<WorkInstruction> inWi1KeyHolder, int inTkps, @NotNull IEcn4Context inContext) {
            super.completeMove(inWi1KeyHolder, inTkps, inContext);
        }


        @Override
        protected String getXPathToKnowTailContainerHasMoved() {
            return "//work[@count='1'] or //work[@count='1']";
        }


    }


}
