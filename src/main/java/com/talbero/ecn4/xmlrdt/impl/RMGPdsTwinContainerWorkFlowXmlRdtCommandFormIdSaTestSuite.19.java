package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRMGPdsNoTierTOSInferOnInventoryOnWheeledSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // The two containers start in slots that carry a tier suffix. The later drop
                // checks compare against these exact strings.
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                // With yard block type "AG" set on block 3, a tierless drop position is expected
                // to be stored as given, without an inferred tier.
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertDropContainer(context);
            }

            //drop two disp containers for  next 2 moves
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che></message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(fwdContainer);
                // The slot is read before the drop so that the assertions after the request prove
                // the drop moved both containers.
                TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // With this block type, the drop stores the tierless positions unchanged.
                TestCase.assertEquals("333A16", fwdContainer.getLocSlot());
                TestCase.assertEquals("334A16", aftContainer.getLocSlot());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsNoTierTOSInferOnPDSTRTYES() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                // With PDS_TRT set to "1", a tierless drop gets tier "A" inferred. Compare this
                // with the first test, where the same drop keeps its tierless slots.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertDropContainer(context);
            }

            //drop two disp container
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che></message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Under PDS_TRT=1 the tier "A" is appended to the tierless drop positions:
                // "333A16" is stored as "333A16.A".
                TestCase.assertEquals("333A16.A", fwdContainer.getLocSlot());
                TestCase.assertEquals("334A16.A", aftContainer.getLocSlot());
            }
        };
        template.initAndExecute();


    }

    @Test
    public void testRMGPdsNoTierTOSInferOnPDSTRTNO() {
        // This test uses the HPC configuration, so its slot names follow the "MC…" form rather
        // than the row/tier form used by the DEFAULT tests.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.2", "MC10317.2", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                // With PDS_TRT set to "0", the drop is expected to resolve to tier 1 of the
                // reported slots rather than keep the reported tier.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
                joblistRMG(liftChe.getShortName(), context);

                // The lift reports tier 1 while the containers sit at tier 2. With self-complete
                // off, the work instructions must still be PLANNED after the lift.
                assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                // The drop reports tier 2 positions, which are expected to be stored as tier 1.
                // The reply form must be the job list, not dispatch.
                assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.2", "MC10317.2", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }

            // Sends a two-position lift for one CHE and checks the reply form, then pings the CHE
            // to confirm it carries both work items and checks the move stage of both work
            // instructions.
            private void assertPdsLiftContainer(IEcn4Context inContext, @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos,
                                                boolean inIsCheSelfComplete, @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId,
                                                @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId, @NotNull String inCheId) throws Exception {
                // SPOS='2' is sent with the lift so that both positions are handled as one twin
                // lift.
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='" + inCheId + "' action='L' SPOS='2'>" +
                        "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //verify proper WI and EQ associated with the CHE

                String clientPingMsg = "";
                String fwdContainerId = "";
                String aftContainerId = "";
                // Only CHE ids "721" and "723" get a ping message and container ids. Any other id
                // leaves all three strings empty, so the XPath checks below would run against an
                // empty request.
                switch (inCheId) {
                    case "721":
                        clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                        fwdContainerId = "TEST0000001";
                        aftContainerId = "TEST0000002";
                        break;
                    case "723":
                        clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                        fwdContainerId = "TEST0000003";
                        aftContainerId = "TEST0000004";
                        break;
                    default:
                        break;
                }
                assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
                // These two positions are fixed, not taken from the parameters, so this check
                // matches only the slots used by the PDS_TRT=0 test.
                assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='MC10517.2']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='MC10317.2']", inContext);
                //verify proper EQ, JOB/Move Stage
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                TestCase.assertNotNull(che);
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
                // When the CHE does not complete its own moves, the lift must leave both work
                // instructions at PLANNED. Otherwise both must have reached CARRY_UNDERWAY.
                if (!inIsCheSelfComplete) {
                    assert WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage);
                    assert WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage);
                } else {
                    assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(aftWiMoveStage);
                    assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(fwdWiMoveStage);
                }
            }

            /**
             * Drops both containers and checks their slots before and after the drop.
             */
            private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull String inAftContainerDropPos,
                                             @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos,
                                             @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId,
                                             boolean inIsValidDropPos, boolean inIsTargetFormIsDispatch) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='721' action='D'>" +
                        "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />" +
                        "  </che></message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());

                // The drop reply must return to FORM_DISPATCH or to FORM_JOB_LIST, depending on
                // the flag.
                if (inIsTargetFormIsDispatch) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                } else {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                }
                // On a valid drop, the slots expected afterwards are fixed at tier 1 of the slots
                // dropped into. For example, a drop to "MC10918.2" must end up in "MC10918.1".
                // These literals have to be changed together with the drop positions the caller
                // passes in.
                if (inIsValidDropPos) {
                    TestCase.assertEquals("MC10918.1", fwdContainer.getLocSlot());
                    TestCase.assertEquals("MC11118.1", aftContainer.getLocSlot());
                } else {
                    // On an invalid drop, both containers must stay in the slots they had before
                    // the drop.
                    TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());
                    TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());
                }
            }
        };
        template.initAndExecute();
    }


}
