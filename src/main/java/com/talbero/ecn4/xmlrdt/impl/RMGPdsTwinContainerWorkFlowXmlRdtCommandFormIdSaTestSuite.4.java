package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs only in the "xmlrdt" group; every test here builds its own cache from
 * TestConfiguration.HPC, so the tests share no state.
 */
@Test(groups = {
        "xmlrdt"

})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // The natural keys match the EQID values that the XML messages and XPath checks use. Renaming
    // a key means editing every literal that uses it.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    // Each fixed work instruction key pairs with the container key of the same number when passed
    // to prepareTwoLoadMovesVesselLoad.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);


    // Lift-then-drop flow for two RTG twin moves. The lift swaps the FWD/AFT order of the jobs,
    // and the drop restores it, while the yard slots never change.
    @Test
    public void testRMGPdsLiftPlanToProtectedBinWorkFlowCase2() {
        // All domain setup and message exchange must happen inside execute, where the bootstrap's
        // context is available.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The CHE must exist before the moves are prepared and before the job list refers
                // to its short name.
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                // TEST0000001 is planned from MC10517.1 and TEST0000002 from MC10317.1. Every PPOS
                // literal below depends on this pairing and on the argument order.
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);

                // Both containers must be dispatched before any lift message is sent, otherwise
                // the job order checked later would not be defined.
                verifyBothcontainerAreDispatched(context,"TEST0000002");

                //Lift both containers up.
                assertPdsLiftContainer(context);

                //Drop container flow
                assertDropContainerBackDownInYard(context);
            }

            // Drop phase. The message puts MC10517.1 at FWD again, so TEST0000001 must return to
            // job 1 with JPOS FWD, in the same order the jobs had before the lift.
            private void assertDropContainerBackDownInYard(IEcn4Context inContext) throws Exception {
                //Verify JPos assignment on valid dataEvent
                //Verify that che has received purpose job for dropping containers, but not on same slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                        "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";


                //Assert that the locSlot is same before movement
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                // The variable is named fwdContainer, but it holds TEST0000002, which sits in
                // MC10317.1 and is AFT after the drop.
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("MC10317.1", fwdContainer.getLocSlot());

                // TEST0000001 keeps MC10517.1 until a real move is reported.
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("MC10517.1", aftContainer.getLocSlot());

                //Assert Dispatch form id
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                                "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                //Verify purpose assignment in PDS Twin container flow
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                        inContext);

                // Each check sends its own 2609 request and tests one XPath node, so a failure
                // points to the exact attribute that is wrong.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
                        inContext);

                // The job order alone is not enough: job 1 must also carry JPOS FWD again after
                // the drop, having been AFT-free FWD for TEST0000002 while lifted.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);

                // Job 2 is the container that ends up AFT after the drop.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);

                //It is still same slot before movement ever happens, ideal behaviour.
                TestCase.assertEquals("MC10317.1", fwdContainer.getLocSlot());
                // Neither dispatch nor drop changes the container slots; the slot stays as planned
                // in prepareTwoLoadMovesVesselLoad.
                TestCase.assertEquals("MC10517.1", aftContainer.getLocSlot());

            }

            // Lift phase. Before the lift, TEST0000001 in MC10517.1 is job 1 with JPOS FWD. The
            // SPOS='2' lift reports TEST0000002 as FWD and TEST0000001 as AFT, so afterwards the
            // two jobs swap places.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                //DataEvent for movement of the container to other slot.

                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000002'>" +
                        "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
                        "    </container>" +
                        "    <container EQID='TEST0000001'>" +
                        "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";


                //To Verify On the Didsy DataEvent on PDS Flow
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//work[@count='2']",
                        inContext);

                // Before the lift, the job order follows the planned order: TEST0000001 comes
                // first.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
                        inContext);

                // JPOS FWD on job 1 before the lift is the baseline that the lift response must
                // reverse.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);

                // A valid two-container lift must answer with FORM_DISPATCH_LIFTED, not
                // FORM_DISPATCH.
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='L' SPOS='2'>" +
                                "    <container EQID='TEST0000002'>" +
                                "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
                                "    </container>" +
                                "    <container EQID='TEST0000001'>" +
                                "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                //To Verify on getInstruction Message of PDS Flow.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//work[@count='2']",
                        inContext);

                // After the lift, job 1 follows the FWD entry of the lift message (TEST0000002),
                // not the original planned order.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                        inContext);

                // Each container keeps its own planned slot. The swap moves whole jobs, so job 1
                // now shows MC10317.1.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='MC10317.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);

                // The container reported as AFT in the lift message moves to job 2.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='MC10517.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);
            }
        };

        template.initAndExecute();
    }


    // Same flow as case 2, but the lift message also swaps the positions: the AFT-planned
    // container is reported at the FWD-planned slot and the reverse. This checks that each job's
    // PPOS follows its own container, not the position given in the message.
    @Test(enabled = true)
    public void testRMGPdsLiftPlanToProtectedBinWorkFlowCase3() {
        // Case 3 takes its names from the slots as planned: "fwd" means TEST0000001 in MC10517.1,
        // and "aft" means TEST0000002 in MC10317.1.
        final String fwdContainerID = "TEST0000001";
        final String aftContainerID = "TEST0000002";
        final String fwdContainerPos = "MC10517.1";
        final String aftContainerPos = "MC10317.1";

        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                //Update ContainerIDs for both the containers.
                DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000001"), context);
                DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000002"), context);


                // The setup order matches case 2: first the CHE, then the moves, then the job
                // list.
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context,"TEST0000002");

                //Lift both containers up.
                assertPdsLiftContainer(context);

                //Drop container flow
                assertDropContainerBackDownInYard(context);
            }

            // Drop phase for case 3. It starts in the order left by the lift (TEST0000002 first)
            // and must end back in the planned order once the drop is accepted.
            private void assertDropContainerBackDownInYard(IEcn4Context inContext) throws Exception {

                //Verify that che has received purpose job for dropping containers, but not on same slot.
                verifyFwdAftDispatched("TEST0000002","TEST0000001", inContext);


                //To Verify On the Didsy DataEvent on PDS Flow
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);

                // While lifted, job 2 is TEST0000001, and it still reports its own planned slot
                // MC10517.1.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

                //Verify JPos assignment on valid dataEvent
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                        "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";


                //Assert Dispatch form id
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                                "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);


                // After FORM_DISPATCH, the drop order matches the message: MC10517.1 FWD first, so
                // TEST0000001 is job 1 again.
                verifyFwdAftDispatched("TEST0000001","TEST0000002", inContext);

                // Job 1 PPOS is back to the planned FWD slot, matching the state checked before
                // the lift.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);


            }

            // Lift phase for case 3. It first confirms the planned order, then sends a lift that
            // reports each container at the other container's slot.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

                // Baseline before the lift: TEST0000001 first, TEST0000002 second.
                verifyFwdAftDispatched("TEST0000001","TEST0000002", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);

                //DataEvent for movement of the container to other slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <container EQID='"+aftContainerID+"'>" +
                        "       <position PPOS='"+fwdContainerPos+"' JPOS='FWD'/>" +
                        "    </container>" +
                        "    <container EQID='"+fwdContainerID+"'>" +
                        "       <position PPOS='"+aftContainerPos+"' JPOS='AFT'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";


                // Even with the slots swapped in the message, the lift must still be accepted as
                // FORM_DISPATCH_LIFTED.
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='L' SPOS='2'>" +
                                "    <container EQID='"+aftContainerID+"'>" +
                                "       <position PPOS='"+fwdContainerPos+"' JPOS='FWD'/>" +
                                "    </container>" +
                                "    <container EQID='"+fwdContainerID+"'>" +
                                "       <position PPOS='"+aftContainerPos+"' JPOS='AFT'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // The lift lists TEST0000002 as FWD, so it becomes job 1.
                verifyFwdAftDispatched("TEST0000002","TEST0000001", inContext);


                // Job 1 (TEST0000002) still shows MC10317.1, its planned slot, not MC10517.1 from
                // the lift message. The PPOS given in the lift message does not overwrite where
                // the job is planned from.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);

                // Likewise, TEST0000001 in job 2 keeps MC10517.1.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

            }
        };

        // initAndExecute builds the cache and then runs execute; any assertion failure inside it
        // fails this test.
        template.initAndExecute();
    }
}
