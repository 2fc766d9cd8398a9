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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for twin-container load moves worked by one yard crane, CHE 721, through XML RDT messages.
 * Every case stages the same pair of vessel-load moves from 330A04.A and 331A04.A, then drives the
 * crane's lift, confirm and drop forms.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Containers 1 and 2 are the twin pair that is loaded. Container 3 is used only in Case2,
    // where it is moved into the forward slot of the pair.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    // Fixed work instruction keys, so the assertions can name the two load moves that
    // prepareTwoLoadMovesVesselLoad creates. Each test passes both holders in the same order as
    // the two container keys.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);


    @Test
    public void testRMGPdsUnknownLiftJobListCase2WorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // The slots, the container keys and the work instruction keys are given as
                // matching forward/aft pairs. The asserts below expect TEST0000001 at 330A04.A and
                // TEST0000002 at 331A04.A, so swapping either pair breaks them.
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                // The job list has to be requested before the dispatch check, because dispatching
                // the twin moves to 721 is what makes the later PDS lift match them.
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                // A single centre (JPOS='CTR') lift from 330B01.A, a slot that is not one of the
                // planned slots, still has to lead to the confirm-container form. The follow-up
                // 2609 requests check that this form offers one option that lists both planned
                // containers and both planned slots.
                assertPdsLiftForSingleUnknownContainerToContainerConfirm(context, "330B01.A", "330A04.A", "331A04.A", "721");
                assertPdsConfirmContainer(context, "330A04.A", "331A04.A", "TEST0000001", "TEST0000002", "721");
                // Containers 1 and 2 are dropped at the twin slots 330C02.B and 331C02.B, and each
                // is expected to have left its 04.A lift slot.
                assertDropContainer(context, "330C02.B", "331C02.B", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }

            private void assertPdsLiftForSingleUnknownContainerToContainerConfirm(IEcn4Context inContext,
                                                                                  @NotNull String inUnknownContainerLiftPos,
                                                                                  @NotNull String inFwdContainerConfirmPos, @NotNull String inAftContainerConfirmPos,
                                                                                  @NotNull String inCheId) throws Exception {
                // SPOS='2' reports a twin-size spreader, and action 'L' is a lift. The CHID is
                // fixed at 721 here, so inCheId only affects the lookup at the end.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='" + inUnknownContainerLiftPos + "' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Each 2609 below repeats the same request and checks one XPath. The form's state
                // therefore has to stay the same between the calls.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//option-list[@count='1']", inContext);
                // check that both containers are listed
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inFwdContainerConfirmPos + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inAftContainerConfirmPos + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                TestCase.assertNotNull(che);
            }

        };
        template.initAndExecute();
    }


    @Test
    public void testRMGPdsEmptyLiftJobListWorkFlowCase1() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                // The lift is reported at 331A02.A/330A02.A, which are not the planned slots, so
                // the crane is expected to ask for a container confirmation instead of matching
                // the jobs directly.
                assertPdsLiftContainerForConfirmContainer(context, "331A02.A", "330A02.A", "330A04.A", "331A04.A", "721");
                assertPdsConfirmContainer(context, "330A04.A", "331A04.A", "TEST0000001", "TEST0000002", "721");
                assertDropContainer(context, "330C02.B", "331C02.B", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }
        };

        template.initAndExecute();
    }


    @Test
    public void testRMGPdsEmptyLiftJobListWorkFlowCase2() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainerForConfirmContainer(context, "331A02.A", "330A02.A", "330A04.A", "331A04.A", "721");
                // Container 3 is placed at the forward planned slot after the lift. Confirming
                // containers 1 and 2 must still succeed even though the yard now records another
                // container there.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "330A04.A", context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, context);
                TestCase.assertNotNull(container);
                // This makes sure the slot change really took effect, so a passing confirm below
                // cannot be explained by container 3 never having been moved.
                TestCase.assertEquals("330A04.A", container.getLocSlot());
                assertPdsConfirmContainer(context, "330A04.A", "331A04.A", "TEST0000001", "TEST0000002", "721");
                assertDropContainer(context, "330C02.B", "331C02.B", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testRMGPdsNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Truck 720 is set up first, so the load moves can be dispatched to it before the
                // crane requests its job list.
                prepareTrucks(context, "720");
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "330A04.A", "331A04.A");
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                // By this point the truck is laden, so the crane has no job left to select. The
                // NO_SLOT lift that follows has nothing to match against.
                placeContainerOnTruck(context);
                assertDriveLadenToRow(context);
                //NO SLOT LIFT OPTION
                assertNoLiftSlot(context);
            }

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
                // inputMsg is built but not sent. The assertion below sends the same text inline.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" + //B for Full loaded
                        "    <position PPOS='331A'/>" +
                        "    <position PPOS='330A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath("<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" + //B for Full loaded
                        "    <position PPOS='331A'/>" +
                        "    <position PPOS='330A'/>" +
                        "  </che>" +
                        "</message>", "/message[@formId = 'FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Once the truck reports it is at the destination, it has to be waiting for the
                // containers to be dropped at the ship.
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertNoLiftSlot(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" + //not sending jobstatus as no job available
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                // Lifting from NO_SLOT with no job still opens the confirm-container form, but the
                // form lists zero options.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//option-list[@count='0']", inContext);
            }

            private void assertNoSlotDropOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsJobListNoSlotSetWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                // The lift is at the planned slots, so the moves are matched without a confirm
                // step. The false flag and the XXX.XX/YYY.YY drop slots cover the case where no
                // slot is set, as the test name says.
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertDropContainer(context, "XXX.XX", "YYY.YY", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, false, false);
            }
        };
        template.initAndExecute();
    }

}
