package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.io.IOException;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test suite for an RMG twin-container flow over the XML RDT message interface: dispatch, twin
 * lift, confirm, cancel and drop, checked both through XPath on responses and through the domain
 * objects.
 */
@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1
            = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2
            = ContainerNaturalKey.get("TEST0000002");
    /**
     * Fixed work instruction keys for the FWD and AFT halves of the twin on che 721; the cancel
     * and drop helpers read these, not the keys passed to the lift helper.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1
            = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2
            = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Submits a type 2630 message from FORM_IDLE with action 'A' for one container and checks that
     * the che is dispatched with exactly that one container, not a twin pair.
     */
    private void submitionFromIdeaFormAndDispatchedOnlyOneContainers(@NotNull String inCheId,
                                                                     @NotNull String inContainerID,
                                                                     IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='A'>"
                + "    <container EQID='" + inContainerID + "'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        // Verify that there is only 1 container in the dispatch screen
        // Verify that there is only 1 container in dispatched work instruction list
        switch (inCheId) {
            case "721": {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='" + inContainerID + "']", inContext);
                break;
            }
            case "723": {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                        "/message/che/work/job/container[@EQID='" + inContainerID + "']", inContext);
                break;

            }
        }
        // The same 2630 request is processed again here, so the count checks run on a second
        // submission from FORM_IDLE, not on the first response.
        XmlTree outputMessage = processRequest(inputMsg, inContext);
        // Exactly one container element must be in the dispatched work; a second twin container
        // here means the single dispatch failed.
        XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)",
                outputMessage.getTreeString());
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }

    /**
     * Submits a twin lift (type 2635, action 'L', SPOS 2) with one FWD and one AFT position and
     * checks the form moves to FORM_DISPATCH_LIFTED with both containers in the che's work.
     */
    private void assertPdsLiftContainer(IEcn4Context inContext,
                                        @NotNull String inFwdContainerLiftPos,
                                        @NotNull String inAftContainerLiftPos,
                                        boolean inIsCheSelfComplete,
                                        @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId,
                                        @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId,
                                        @NotNull String inCheId) throws Exception {
        //Submit the lift of the twin containers
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='L' SPOS='2'>"
                + "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />"
                + "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";
        //Ping message and expected containers depend on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;

            }
        }
        //Both twin containers are in the che's work
        assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inFwdContainerLiftPos + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inAftContainerLiftPos + "']", inContext);
        //Check both work instructions after the lift
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        WorkInstruction fwdWorkInstruction
                = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        // getWorkExecution() is not null-checked here, so a missing execution shows up as a
        // NullPointerException, not an assertion failure.
        WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
        WorkInstruction aftWorkInstruction
                = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
        // A che that does not self-complete leaves both work instructions in PLANNED after the
        // lift; a self-completing che moves both to CARRY_UNDERWAY. The two halves must always end
        // in the same stage.
        if (!inIsCheSelfComplete) {
            // These are Java assert statements, so they only check anything when the JVM runs with
            // assertions enabled (-ea).
            assert (WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage)); // aft-wi should remain in planned
            assert (WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage)); // fwd-wi should remain in planned
        } else {
            assert (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(aftWiMoveStage));  // aft-wi should be carry underway
            assert (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(fwdWiMoveStage)); // fwd-wi should be carry underway
        }
    }

    /**
     * Same twin lift message, but here the server must answer with FORM_CONFIRM_CONTAINER, so the
     * lift is not accepted until the containers are confirmed.
     */
    private void assertPdsLiftContainerForConfirmContainer(IEcn4Context inContext,
                                                           @NotNull String inFwdContainerLiftPos,
                                                           @NotNull String inAftContainerLiftPos,
                                                           @NotNull String inFwdContainerConfirmPos,
                                                           @NotNull String inAftContainerConfirmPos,
                                                           @NotNull String inCheId) throws Exception {
        //Submit the lift of the twin containers
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='L' SPOS='2'>"
                + "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />"
                + "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        // The confirm positions can differ from the lift positions; the ping is expected to show
        // the confirm positions offered for the pair.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";
        //Ping message and expected containers depend on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;

            }
        }
        // One twin container pair is offered for confirmation
        assertMessageRequestResponseXPath(clientPingMsg, "//option-list[@count='1']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inFwdContainerConfirmPos + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inAftContainerConfirmPos + "']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
    }

    /**
     * Sends the FORM_CONFIRM_CONTAINER answer (type 2631) naming the FWD and AFT containers, and
     * checks that the flow goes on to FORM_DISPATCH_LIFTED with both containers in work at their
     * lift positions.
     */
    private void assertPdsConfirmContainer(IEcn4Context inContext,
                                           @NotNull String inFwdContainerLiftPos,
                                           @NotNull String inAftContainerLiftPos,
                                           @NotNull String inFwdContainerId,
                                           @NotNull String inAftContainerId,
                                           @NotNull String inCheId) throws Exception {
        //Submit the CONFIRM_CONTAINER twin container
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                + "  <che CHID='" + inCheId + "'>"
                + "    <container EQID='" + inFwdContainerId + "' JPOS='FWD' />"
                + "    <container EQID='" + inAftContainerId + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        // The container ids sent here are not compared with the fixed per-che ids below; the ping
        // checks use the per-che ids.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";
        //Ping message and expected containers depend on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;

            }
        }
        //Both twin containers are in the che's work
        assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inFwdContainerLiftPos + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inAftContainerLiftPos + "']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
    }

    /**
     * Lifts a single container (JPOS 'CTR') sent from FORM_CONFIRM_CONTAINER, and checks that only
     * one container is then in the che's work.
     */
    private void assertPdsSingleLiftContainer(IEcn4Context inContext,
                                              @NotNull String inCheId, @NotNull String inContainerId,
                                              @NotNull String inContainerLiftPos)
            throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='L' SPOS='2'>"
                + "    <position PPOS='" + inContainerLiftPos + "' JPOS='CTR' />"
                + "  </che>"
                + "</message>";
        // The ping stays empty for a che other than 721 or 723, and the checks after the
        // submission then send an empty message.
        String clientPingMsg = "";
        //Ping message depends on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                break;

            }
        }
        // The lift is submitted only here, after the ping is chosen, so the work count below
        // reflects the state after the lift.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + inContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inContainerLiftPos + "']", inContext);
    }

    /**
     * Cancels (action 'X') from FORM_DISPATCH_LIFTED on che 721 and checks that the form returns
     * to the one given by the caller and that both twin work instructions are back in PLANNED.
     */
    private void assertCancelAfterPDSLift(IEcn4Context inContext,
                                          @NotNull String inPrevSubmittedFrom)
            throws SAXException, IOException, XpathException {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>"
                + "  <che CHID='721' action='X'/>"
                + "</message>";
        // The expected form is passed in because the cancel goes back to the form the lift was
        // submitted from, which differs between flows.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inPrevSubmittedFrom + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        //First Entity of Twin Container verify the move stage
        assertNotNull(fwdWorkInstruction);
        assertNotNull(fwdWorkInstruction.getWorkExecution());
        assertNotNull(fwdWorkInstruction.getWorkExecution().getMoveStageEnum());
        // This compares by string containment on the enum text, not by equality, so any stage
        // whose name contains "PLANNED" also passes.
        assertContains(fwdWorkInstruction.getWorkExecution().getMoveStageEnum().toString(),
                WorkExecutionMoveStage.PLANNED.toString());
        //Second Entity of Twins Container verify the move stage
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        assertNotNull(aftWorkInstruction.getWorkExecution());
        assertNotNull(aftWorkInstruction.getWorkExecution().getMoveStageEnum());
        assertContains(aftWorkInstruction.getWorkExecution().getMoveStageEnum().toString(),
                WorkExecutionMoveStage.PLANNED.toString());
    }

    /**
     * Drops the twin pair held by che 721 at FWD and AFT positions. The containers must still be
     * at their lift slots before the drop; afterwards they are at the drop slots when the drop is
     * valid, or stay at the lift slots when it is rejected.
     */
    private void assertDropContainer(IEcn4Context inContext,
                                     @NotNull String inFwdContainerDropPos,
                                     @NotNull String inAftContainerDropPos,
                                     @NotNull String inFwdContainerLiftPos,
                                     @NotNull String inAftContainerLiftPos,
                                     @NotNull ContainerNaturalKey inFistContainerId,
                                     @NotNull ContainerNaturalKey inSecondContainerId,
                                     boolean inIsValidDropPos, boolean inIsTargetFormIsDispatch)
            throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='721' action='D'>"
                + "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />"
                + "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        // The containers are fetched before the drop and re-read through the same references
        // afterwards, so the later slot checks depend on these objects reflecting the drop.
        Container fwdContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
        assertNotNull(fwdContainer);
        assertEquals(inFwdContainerLiftPos,
                fwdContainer.getLocSlot());
        Container aftContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
        assertNotNull(aftContainer);
        assertEquals(inAftContainerLiftPos,
                aftContainer.getLocSlot());
        // The caller chooses the expected follow-up form: FORM_DISPATCH or FORM_JOB_LIST.
        if (inIsTargetFormIsDispatch) {
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        } else {
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        }
        if (inIsValidDropPos) {
            assertEquals(inFwdContainerDropPos,
                    fwdContainer.getLocSlot());
            assertEquals(inAftContainerDropPos,
                    aftContainer.getLocSlot());
        } else {
            assertEquals(inFwdContainerLiftPos,
                    fwdContainer.getLocSlot());
            assertEquals(inAftContainerLiftPos,
                    aftContainer.getLocSlot());
        }
    }

    /**
     * Drops both twins at NO_SLOT on che 721. The containers keep their slots 330A04.A and
     * 331A04.A, both work instructions still reach CARRY_COMPLETE, and the che goes back to IDLE.
     */
    private void assertDropContainerToNoSlotPosition(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='721' action='D'>"
                + "    <position PPOS='NO_SLOT' JPOS='FWD' />"
                + "    <position PPOS='NO_SLOT' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        Container fwdContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        // These slot values are fixed and must match the data loaded for this test.
        assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals("331A04.A", aftContainer.getLocSlot());
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        //First Entity of Twin Container verify the move stage
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        assertNotNull(fwdWorkExecution);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, fwdWorkExecution.getMoveStageEnum());
        //Second Entity of Twins Container verify the move stage
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        assertNotNull(aftWorkExecution);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, aftWorkExecution.getMoveStageEnum());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Drops the twin pair onto truck inTruckId at truck positions 1 (FWD) and 3 (AFT). Both work
     * instructions become CARRY_UNDERWAY instead of complete, because the carry continues on the
     * truck.
     */
    private void assertDropContainerOnTruck(IEcn4Context inContext,
                                            @NotNull String inFwdContainerDropPos,
                                            @NotNull String inAftContainerDropPos,
                                            @NotNull String inFwdContainerLiftPos,
                                            @NotNull String inAftContainerLiftPos,
                                            @NotNull String inTruckId) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='721' action='D'>"
                + "    <position PPOS='NO_SLOT'  TKPS='1' CHID='" + inTruckId + "' JPOS='FWD' />"
                + "    <position PPOS='NO_SLOT'  TKPS='3' CHID='" + inTruckId + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        //First Entity of Twin Container verify the move stage
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);
        //Second Entity of Twins Container verify the move stage
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);
        // The truck is fixed as che 720 in the checks, whatever inTruckId is passed; it must
        // receive the FORM_TRUCK_LADEN_TO_DEST broadcast.
        assertBroadcastMessageReceived(CheNaturalKey.get("720"),
                StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        Container fwdContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        // Yard slots do not change on a truck drop; the containers keep their lift slots.
        assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());
        Container aftContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(truck);
        // The RMG che goes back to IDLE while the truck takes over the job step
        // TO_SHIP_TO_DROP_CNTR.
        assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
    }
}
