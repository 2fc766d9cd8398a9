package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings({"JavaAbbreviationUsage"})
@Test(groups = {"xmlrdt"})
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // Negative key kept as given; every step that checks the work instruction looks it up through
    // this holder, so it must match the one passed to prepareMove.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    @Test
    public void testRMGRecvPdsJobListNoSlotLiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @SuppressWarnings({"ConstantConditions"})
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //GOTO OTG
                prepareData(context);
                // This is important to setup the truck
                prepareTrucks(context, "721");

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                //LOGIN
                assertLogin(context);

                //Become Available / Unavailable
                assertBecomeAvailable(context);

                //Move truck to TO_ORIGIN to receive job
                assertReceiveJobOnTruck(context);

                //Drive truck to row
                assertDriveTruckToEmptyToRow(context);
                //idle form
                assertJobList(context);

                // The job list step must come first: the dispatch message is sent from
                // FORM_JOB_LIST and selects TEST0000001 from that list.
                assertDispatchJob(context);

                // NO_SLOT with JPOS CTR lifts the container without naming a slot; the reply must
                // be FORM_DISPATCH_LIFTED.
                assertPDSNoSlotLiftContainer(context);

                // Dropping with NO_SLOT completes the put, so the RMG returns to its job list and
                // the truck goes laden to its destination.
                assertDropContainerNoSlot(context);

            }

            // Each truck is forced to truck kind and truck operating mode before login, so the
            // later steps treat it as a truck and not as an RMG.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {

                for (String eqid : inTruckIDs) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The enum ordinals are written as longs; reordering CheKind or
                    // CheOperatingMode would silently change the stored values.
                    Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
                    //LOGIN
                    loginEquipment(eqid, inContext);

                    //Become Available / Unavailable
                    becomeAvailableTruckEquipment(eqid, inContext);

                }
            }

            private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            // The TRAL='Y' attribute and the truck unavailable form make the truck available;
            // without it assertReceiveJobOnTruck would not see a dispatched job.
            private void becomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inEqid + "' TRAL='Y'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            // The truck must already show the empty-to-origin form for work instruction 1, with
            // the job step heading to the row to collect the container.
            private void assertReceiveJobOnTruck(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(
                        CHE_721_NK,
                        Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Action B at TIP must move the truck to FORM_TRUCK_EMPTY_AT_ORIGIN; the two 2609
            // requests then check that the container and 331A04.A are still shown to the truck.
            private void assertDriveTruckToEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='721' action='B'>"
                        + "    <position PPOS='TIP'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='721'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='721'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // The idle form asks for a list of size 1 starting at TEST0000001. The RMG must stay
            // IDLE but WORKING until a job is chosen from the list.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Choosing the container with action A must open FORM_DISPATCH with exactly one work
            // item, and TIP and 331A04.A must both be shown.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='720' action='A'>"
                        + "    <container EQID='TEST0000001'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                //Note that unlike previous forms that had assertJcdVisibilityToClientForm
                //In this case we use the following to test to see what the screen looks like
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);


            }

            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='NO_SLOT' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);


            }

            // After the drop, the RMG is back to IDLE, and the truck must have been sent
            // FORM_TRUCK_LADEN_TO_DEST by broadcast, not as a reply.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='NO_SLOT' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
                        inContext);
                TestCase.assertNotNull(container);

                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // Fetch and put are both done by 720 and only the carry is done by 721, because
                // the RMG handled both ends of the move.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchCheName = workExecution.getFetchCheName();
                TestCase.assertEquals("720", fetchCheName);
                String carryCheName = workExecution.getCarryCheName();
                TestCase.assertEquals("721", carryCheName);
                String putCheName = workExecution.getPutCheName();
                TestCase.assertEquals("720", putCheName);
            }


            // Must run before any message is sent: the che needs a pool, dispatch must be manual,
            // and the container and its RECV work instruction must exist at TIP with 331A04.A as
            // the other end of the move.
            private void prepareData(IEcn4Context inContext) {
                //INIT POOL

                //Populate the pools for equipment
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool key is written onto che 720 so that the login message naming pool
                // UNASSIGNED finds a matching pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                //Put the dispatcher into manual mode
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap
                        (PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // The move goes from TIP to 331A04.A; later XPath checks look for exactly these
                // two position strings.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);
                //Put Container ID TIP
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                final ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // Location type 'T' marks the container's current position as a truck location,
                // matching the TIP position used in prepareMove.
                DomainModelTestUtil.update(position, Collections.singletonMap
                        (ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);
                //MAKE RECV.....

                //SetupWI...
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                // The move kind is stored as the enum name, not its ordinal, unlike the che and
                // dispatch mode fields.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                // Priority value 'D' is applied through the key holder, after the move kind is
                // set.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        // The steps in execute run in order against one shared context, and each step relies on
        // the state left by the one before it.
        template.initAndExecute();

    }
}
