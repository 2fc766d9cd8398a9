package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import java.util.concurrent.TimeUnit;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.LocalXdStandardMessageStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import org.jdom.Document;


@Test(groups = {"xmlrdt"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // TEST0000001 is the container of the main job in every test. TEST0000002 plays the blocking
    // container in the auto-rehandle tests and the second container in the twin and two-che tests.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Key of the main job's work instruction. WorkFlowTestUtil.prepareMove binds a container, an
    // origin and a destination to it, and several tests call prepareMove again on the same key to
    // start a new round with a different origin or destination.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    // CHIDs used in request bodies and natural-key lookups. Only the first two tests use these
    // constants; the later tests spell "720" and "721" inline, so changing the values here does
    // not retarget them.
    private static final String CHE_720 = "720";
    private static final String CHE_721 = "721";


	// Key of the second job. The twin tests dispatch it to 720 together with holder 1, and the
	// drop-floating test dispatches it to 721 on its own.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    // Third container, placed only by the two reach stacker tests to fill a 301A14 slot before
    // dispatch.
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    // Request-kind strings "1" to "5". The maps handed to setBentoResponseMessagePosition use the
    // same strings as their keys, written inline in each test.
    private static final String YC_REQUEST_FIND_POS_USING_ALLOC = "1";
    private static final String YC_REQUEST_REFINE_PLANNED_POS = "2";
    private static final String YC_REQUEST_FIND_POS_FOR_YARD_SHIFT = "3";
    private static final String YC_REQUEST_DECK_ON_DISPATCH = "4";
    private static final String YC_REQUEST_DROP_FLOATING_POSITION = "5";
    // Key for the extra LOAD work instruction that prepareVesselLoadMove creates from scratch.
    // Keeping it apart from holders 1 and 2 lets that LOAD move and the prior yard move on holder
    // 1 both refer to TEST0000001 at the same time.
    private final IKeyHolder<WorkInstruction> _newWorkInstructionKeyHolder = WorkInstructionKeyHolder.get(-50000L);


    /*
     * This test shows a complete straddle carrier job moving a
     * container with one auto rehandle.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandle() {
        // Straddle carrier job in which TEST0000002 must be moved out of the way before
        // TEST0000001 can be lifted. The private helpers declared inside this template hide the
        // suite-level helpers of the same names, so every expectation here belongs to this test
        // alone.
        new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // Under key "3" the map offers 303A14.A; the empty drive step then expects exactly
                // that slot in its FORM_AUTO_REHANDLE response, as the place suggested for the
                // blocking container.
                positionMap.put("3", Lists.newArrayList("303A14.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                // TEST0000001 is planned from 331A04.A to 303A16.A on holder 1. The drop step at
                // the end checks the container's recorded slot ends up equal to this destination.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",  _workInstructionKeyHolder1, "303A16.A",  context);
                // Login, then availability, then the job: the same order each workflow test in the
                // suite follows before its first job step.
                assertLogin(context, CHE_720);
                assertBecomeAvailable(context, CHE_720);
                assertReceiveJob(context);
                // TEST0000002 is put at 331A04.B only after the job was received, and it shares
                // the 331A04 prefix with the job's 331A04.A origin; the drive step therefore
                // expects FORM_AUTO_REHANDLE rather than the FORM_EMPTY_AT_ORIGIN seen in the
                // plain tests.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                assertContainerPlan(_containerNaturalKey2, false, context);
                // These five steps must keep this order, because each request carries the formId
                // that the previous step's response switched to: FORM_EMPTY_TO_ORIGIN,
                // FORM_AUTO_REHANDLE, FORM_EMPTY_AT_ORIGIN, FORM_LADEN_TO_DEST and finally
                // FORM_LADEN_AT_DEST.
                assertDriveEmptyToRow(context);
                assertFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Dispatches holder 1 to 720 directly through DispatcherDelegate, with no job list
            // involved, then checks the 2609 response, the EMPTY_TO_ROW job step and that
            // TEST0000002 is not yet carried by any che.
            private void assertReceiveJob(@NotNull IEcn4Context inContext) throws SAXException,
                IOException, XpathException, Ecn4Exception {
                // Check that work instruction is waiting to be dispatched
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Dispatch work instructions
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Check the straddle carrier received job, check response
                String inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                // The same 2609 request string is passed twice, once per XPath: first for the
                // form, then for TEST0000001 in the response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_TO_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW,che.getCheECState().getJobStepStateEnum());

                // Check the container is not yet inventoried on the strad carrier
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                // This null check is the baseline for the drive step, where the same container
                // must be inventoried by a che; together they show the change happened during the
                // drive.
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Action B carries only the row 331A, no slot. The response must switch to
            // FORM_AUTO_REHANDLE and carry 303A14.A, the key "3" entry staged at the start of the
            // test.
            private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Drive to row, check response message for form FORM_AUTO_REHANDLE
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                // EMPTY_AT_ROW here, and the rehandle step below expects the same state again
                // after TEST0000002 is set down.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check the blocking container's position and that it is inventoried on the Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                // The blocking container still reports 331A04.B at this point even though a che
                // now inventories it; its slot changes only in the rehandle step.
                TestCase.assertEquals("331A04.B", locSlot);
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            // Action C sets TEST0000002 down at 304A16.A, a slot named in the request, not the
            // 303A14.A offered by the drive response. The checks below confirm the model records
            // 304A16.A and releases the container from the che.
            private void assertFirstAutoRehandle(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message for auto rehandle, resulting in form FORM_EMPTY_AT_ORIGIN
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "        <container EQID='TEST0000002'>" +
                    "       <position PPOS='304A16.A'/>" +
                    "    </container>" +
                    "   </che></message>";
                // After the rehandle the che is sent back to the original job:
                // FORM_EMPTY_AT_ORIGIN, with TEST0000001 checked in the same response next.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Check response message contains the original job container
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check container has new position and is not inventoried on Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("304A16.A", locSlot);
                // Releasing the container from the che is the counterpart of the non-null
                // inventory check in the drive step.
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Lift at the job's origin slot 331A04.A with JPOS CTR, from FORM_EMPTY_AT_ORIGIN;
            // only the next form, FORM_LADEN_TO_DEST, is checked.
            private void assertLiftContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to lift the container, result in form FORM_LADEN_TO_DEST
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='L'>" +
                    "    <position PPOS='331A04.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            // Drives laden to 303A, the prefix of the planned 303A16.A destination; only the
            // resulting form is checked.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException{
                // Drive to row, check response message for form FORM_LADEN_AT_DEST
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            // The drop at 303A16.A completes the job: the response must be FORM_IDLE, and
            // TEST0000001's recorded slot must equal the planned destination.
            private void assertDropContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to drop the container, result in form FORM_IDLE
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='303A16.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // Check the container has been dropped at its destination
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);

            }

        }.initAndExecute();

    }

    /*
     * The same straddle carrier job with one auto rehandle, run with the time frame test configuration.
     */
    @Test
    public void testStraddleWorkFlowRequestRefineCurrentTimeFrame() {
        // Repeats the auto-rehandle job step for step under DEFAULT_TIME_FRAME_TEST instead of
        // DEFAULT_MULE_TEST, with the same map, slots and expected forms, so a failure here that
        // the first test does not show comes from the configuration.
        new CacheTemplate(TestConfiguration.DEFAULT_TIME_FRAME_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                Map<String,ArrayList<String>> bentoResponseMap = new HashMap<String,ArrayList<String>>();
                // The same key "3" entry, 303A14.A, as the first test; the empty drive step below
                // expects it as well.
                bentoResponseMap.put("3",Lists.newArrayList("303A14.A"));
                setBentoResponseMessagePosition(inBootstrap, bentoResponseMap);


                // prepare for work flow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",  _workInstructionKeyHolder1, "303A16.A",  context);


                assertLogin(context, CHE_720);
                assertBecomeAvailable(context, CHE_720);
                // Direct dispatch as in the first test; the job list is not used here either.
                assertReceiveJob(context);

                // TEST0000002 is placed at 331A04.B after the job is received and before driving,
                // the same order as in the first test, so the receive step still finds it
                // uninventoried.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);

                assertContainerPlan(_containerNaturalKey2, false, context);
                assertDriveEmptyToRow(context);
                assertFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Dispatches holder 1 straight to 720 and checks form, container, EMPTY_TO_ROW and
            // that TEST0000002 is not carried yet.
            private void assertReceiveJob(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
                // Check that work instruction is waiting to be dispatched
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Dispatch work instructions
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Check the straddle carrier received job, check response
                String inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_TO_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW,che.getCheECState().getJobStepStateEnum());

                // Check the container is not yet inventoried on the strad carrier
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Drive with action B to row 331A; FORM_AUTO_REHANDLE and 303A14.A show the blocking
            // container was detected under this configuration too.
            private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Drive to row, check response message for form FORM_AUTO_REHANDLE
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check the blocking container's position and that it is inventoried on the Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);
                // The blocking container keeps 331A04.B while the che inventories it.
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            // Sets TEST0000002 down at 304A16.A; the che must stay EMPTY_AT_ROW and the container
            // must leave its inventory with 304A16.A as its slot.
            private void assertFirstAutoRehandle(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message for auto rehandle, resulting in form FORM_EMPTY_AT_ORIGIN
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "        <container EQID='TEST0000002'>" +
                    "       <position PPOS='304A16.A'/>" +
                    "    </container>" +
                    "   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Check response message contains the original job container
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check container has new position and is not inventoried on Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("304A16.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Lifts TEST0000001 at 331A04.A with JPOS CTR and expects FORM_LADEN_TO_DEST.
            private void assertLiftContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to lift the container, result in form FORM_LADEN_TO_DEST
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='L'>" +
                    "    <position PPOS='331A04.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            // Laden drive to 303A from FORM_LADEN_TO_DEST; the response must be
            // FORM_LADEN_AT_DEST.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException{
                // Drive to row, check response message for form FORM_LADEN_AT_DEST
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            // Drops at 303A16.A, expects FORM_IDLE and then checks the container's recorded slot
            // against the planned destination.
            private void assertDropContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to drop the container, result in form FORM_IDLE
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='303A16.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // Check the container has been dropped at its destination
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);
            }
        }.initAndExecute();
    }

	// Runs through the class-level @Test. Two RMGs share one tentative job: 721 dispatches and
	// puts TEST0000001 on truck 724, then 720, the only che given a che zone here, dispatches the
	// same container and must be offered 303A16.C from key "2", while 721 had seen the planned
	// 303A15.B.
	public void testPutCheAllwaysRequestRefineTimeFrame()  {

		// Overrides createBootStrap so that this test's bootstrap supplies its own state model
		// resources and its own initContext step.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_TIME_FRAME_TEST) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {
					@Override
					@NotNull
					protected List<URL> getStateModelResources(AppSettings inAppSettings) {
						// The setting name is read from Ecn4Bootstrap through
						// ECN4UtilSaTestHelper.getHiddenStringValue; the same name keys the
						// AppSettings component here and, with ".MAH" appended, the system
						// property set in initContext.
						String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						// A relative File resolves against the JVM working directory, so this test
						// needs ../ecn4-extensions/sample/refine_button to exist relative to the
						// directory it is started from.
						File extensionStateModelFolder = new File("../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt");
						return inAppSettings.getComponent(ecn4StateModelSetting).toResources(extensionStateModelFolder);
					}

					@Override
					protected void initContext() {
						String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						// super.initContext runs before the property is set, so the base
						// initialization cannot see it; only reads made afterwards get the
						// alwaysRefine_currenttimeframe_stateModel.xml name.
						super.initContext();
						System.setProperty(ecn4StateModelSetting + ".MAH", "alwaysRefine_currenttimeframe_stateModel.xml");
					}
				};
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// System properties are JVM-wide and nothing in this test clears them, so this
				// path stays set for every test that runs later in the same JVM.
				System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/alwaysRefine_currenttimeframe_stateModel.xml");
				IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// Key "2" maps to 303A16.C; only 720's dispatch is expected to show it, while
				// 721's dispatch shows the planned 303A15.B.
				positionMap.put("2", com.google.common.collect.Lists.newArrayList("303A16.C"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				// Gives 720, and only 720, a che zone before the move is prepared and before any
				// login.
				prepareCheZone(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.B", context);
				// Clearing IS_DEFINITE_MOVE leaves the job tentative; compare
				// testWorkFlowRequestRefinePosRespectDefiniteMove, where a definite job under
				// REFINE_TENTATIVE_ONLY keeps its destination.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				// Both RMGs are prepared before either logs in.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
				assertLogin(context, "721");
				assertBecomeAvailable(context, "721");
				assertJobList(context, "721");
				// 721 takes the job first, and its dispatch shows the unrefined origin 331A04.A
				// and destination 303A15.B.
				assert721DispatchJob(context);
				// Truck 724 is switched to a truck, logged in and made available only now, after
				// 721's dispatch and before the container is placed on it.
				prepareTrucks(context, "724");
				// 721 hands TEST0000001 over to truck 724; 721 must return to FORM_JOB_LIST and
				// 724 must receive a FORM_TRUCK_LADEN_TO_DEST broadcast.
				placeContainerOn724(context);
				// 720 logs in only after TEST0000001 has been placed on 724, so its job list and
				// dispatch see the container there.
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertJobList(context, "720");
				assert720DispatchJob(context);
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				// Action C with PPOS NO_SLOT and CHID 724 places the container on the truck at
				// JPOS FWD instead of in a yard slot; this request carries no formId.
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The truck's form is checked through a broadcast, since no request is sent for
				// 724 itself.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
			}

			// 720 dispatches from FORM_JOB_LIST with action A; the 2609 response must show a work
			// element with count 1, TEST0000001 and the refined 303A16.C.
			private void assert720DispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				// String.format only places the slot into the XPath: %s with 303A16.C gives
				// //position[@PPOS='303A16.C'].
				assertMessageRequestResponseXPath(inputMsg, String.format("//position[@PPOS='%s']", "303A16.C"), inContext);
			}

			// 721's dispatch must show both the origin 331A04.A and the planned 303A15.B, so no
			// refined slot reached 721.
			private void assert721DispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, String.format("//position[@PPOS='%s']", "331A04.A"), inContext);
				assertMessageRequestResponseXPath(inputMsg, String.format("//position[@PPOS='%s']", "303A15.B"), inContext);
			}

			// Creates 720's che zone with rows 301 to 304 and columns 15 to 18 for both the SEL
			// and ORD bounds, all as long values.
			private void prepareCheZone(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				// The zone is created only for 720; 721 gets none in this test.
				DomainModelTestUtil.createNewCheZone(values, inContext);
			}

		};

		template.initAndExecute();
	}

	// With yard block AG set to type 19 and associated with RAIL as a transfer zone, a tentative
	// job must keep its original slot 331A04 in both laden responses, even though key "2" offers
	// 332B04.
	@Test
	public void testNoPositionRefinementInTranstainerRailTransferZone() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				final String originalPpos = "331A04";
				final String suggestedXdRefinePpos = "332B04";

				// The block type is set first, and the assertion that follows reads 19 back from
				// the yard model.
				WorkFlowTestUtil.setYardBlockType("AG", 19, context);
				final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(context);
				final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				// Associates the RAIL name with block AG; getTransferZoneKind must then classify
				// AG as TransferZoneKind.RAIL.
				final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation("RAIL", "AG");
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
				final IXpsYardBlock agRailTZ = yardModel.getYardBlock("AG");
				TestCase.assertEquals(19, agRailTZ.getBlockType());
				// RAIL coming back here confirms the addRecord call is visible through the yard
				// model's association manager.
				String railName = tzAssocManager.getAssociatedBlockName(agRailTZ, yardModel);
				TestCase.assertEquals("RAIL", railName);
				TestCase.assertEquals(TransferZoneKind.RAIL, yardModel.getTransferZoneKind(agRailTZ));

				Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
				// Key "2" offers 332B04; the two step checks below expect the original 331A04
				// instead.
				map.put("2", com.google.common.collect.Lists.newArrayList("332B04"));
				setBentoResponseMessagePosition(inBootstrap, map);
				// Slots here carry no suffix after the column, 331A04 and 303A16, unlike the .A
				// slots used in the straddle variant that follows.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originalPpos, _workInstructionKeyHolder1, "303A16", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				// Despite the step name, the request is a lift with action L at 331A04; the
				// response must still carry 331A04.
				assertDriveEmptyToRow(context, originalPpos);
				// A second check after the laden drive with action B to row 331A: 331A04 must
				// still be present.
				assertDriveLadenToRow(context, originalPpos);
			}

			// Template-local receive step: it dispatches holder 1 directly and checks form,
			// container and EMPTY_TO_ROW, without the container-inventory checks of the first
			// test.
			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				String inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Sends a lift with action L, not a drive, and expects FORM_LADEN_TO_DEST;
			// inOriginalPpos feeds the XPath, so 331A04 gives //position[@PPOS='331A04'].
			private void assertDriveEmptyToRow(IEcn4Context inContext, String inOriginalPpos) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				String xPath = String.format("//position[@PPOS='%s']", inOriginalPpos);
				assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
			}

			// Drives laden to row 331A with action B and expects FORM_LADEN_AT_DEST plus the
			// original slot in the response.
			private void assertDriveLadenToRow(IEcn4Context inContext, String inOriginalPpos) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				String xPath = String.format("//position[@PPOS='%s']", inOriginalPpos);
				assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
			}
		};

		template.initAndExecute();
	}

	// Straddle variant of the rail transfer zone test: AG must already have block type 5 from the
	// configuration, so no setYardBlockType call is made, and slots carry the .A suffix.
	@Test
	public void testNoPositionRefinementInStraddleRailTransferZone() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				final String originalPpos = "331A04.A";
				final String suggestedXdRefinePpos = "332B04.A";

				final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(context);
				final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation("RAIL", "AG");
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
				final IXpsYardBlock agRailTZ = yardModel.getYardBlock("AG");
				// Only read, not set: the configuration has to give AG block type 5 for this
				// assertion to pass.
				TestCase.assertEquals(5, agRailTZ.getBlockType());
				String railName = tzAssocManager.getAssociatedBlockName(agRailTZ, yardModel);
				TestCase.assertEquals("RAIL", railName);
				TestCase.assertEquals(TransferZoneKind.RAIL, yardModel.getTransferZoneKind(agRailTZ));

				Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
				// Key "2" offers 332B04.A, which the lift check below must not show.
				map.put("2", com.google.common.collect.Lists.newArrayList("332B04.A"));
				setBentoResponseMessagePosition(inBootstrap, map);
				// Planned 331A04.A to 303A16.A and marked tentative; the lift response must keep
				// 331A04.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originalPpos, _workInstructionKeyHolder1, "303A16.A", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				// This test stops after the lift; there is no laden drive step.
				assertDriveEmptyToRow(context, originalPpos);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				String inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Same lift check as the transtainer test but with 331A04.A, so the XPath becomes
			// //position[@PPOS='331A04.A'].
			private void assertDriveEmptyToRow(IEcn4Context inContext, String inOriginalPpos) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				String xPath = String.format("//position[@PPOS='%s']", inOriginalPpos);
				assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
			}

		};

		template.initAndExecute();
	}


	// Runs through the class-level @Test. Like the che zone variant, but 720 gets no che zone;
	// setPowPoolInfo instead puts it in pool K32 with the UNASSIGNED point of work, and 720's
	// dispatch must still be offered 303A16.C from key "2".
	public void testPutCheAllwaysRequestRefineWithNoCheRangeButDedicatedPOWAssignedToChe() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_TIME_FRAME_TEST) {

			// No @Override annotation here, but the signature matches the createBootStrap
			// overridden in the che zone variant, so it replaces that method the same way.
			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {
					@Override
					@NotNull
					protected List<URL> getStateModelResources(AppSettings inAppSettings) {
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						File extensionStateModelFolder = new File("../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt");
						return inAppSettings.getComponent(ecn4StateModelSetting).toResources(extensionStateModelFolder);
					}

					@Override
					protected void initContext() {
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						super.initContext();
						// Set after super.initContext, as in the che zone variant.
						System.setProperty(ecn4StateModelSetting + ".MAH", "alwaysRefine_currenttimeframe_stateModel.xml");
					}
				};
			}


			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// Set on every run of execute; the value stays in the JVM after this test ends.
				System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/alwaysRefine_currenttimeframe_stateModel.xml");

				final IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A16.C"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				// The pool and point-of-work assignment takes the place of the che zone; it runs
				// before the move is prepared and before any che logs in.
				setPowPoolInfo(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.B", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
				assertLogin(context, "721");
				assertBecomeAvailable(context, "721");
				assertJobList(context, "721");
				// 721 dispatches first and must see the planned positions.
				assert721DispatchJob(context);
				prepareTrucks(context, "724");
				placeContainerOn724(context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertJobList(context, "720");
				// 720 dispatches last, after the container is on 724.
				assert720DispatchJob(context);
			}

			// Hands TEST0000001 from 721 to truck 724 at JPOS FWD and checks the
			// FORM_TRUCK_LADEN_TO_DEST broadcast to 724.
			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

			}

			private void assert720DispatchJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				// Each check passes a newly concatenated copy of the same 2609 request for 720
				// with a different XPath: the work count, the container and the refined 303A16.C.
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.C']", inContext);
			}

			// 721's dispatch keeps the planned positions: origin 331A04.A and destination
			// 303A15.B.
			private void assert721DispatchJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='303A15.B']", inContext);
			}

			// Looks up 720, the UNASSIGNED point of work and pool K32, each asserted non-null,
			// then writes pool and point of work onto 720 as two separate single-entry updates.
			private void setPowPoolInfo(@NotNull IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K32"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				// The point of work is written after the pool, on the same che object.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
			}
		};
		template.initAndExecute();
	}


	// With key "2" offering 332B04.A, a tentative straddle job from 331A04.A to 303A16.A must be
	// redirected to 332B04.A at the lift and dropped there.
	@Test
	public void testStraddleWorkFlowRequestRefinePos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				final IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("332B04.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				// Planned destination 303A16.A, which the final drop check must not report.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				// Tentative job, so the refined slot is expected to be applied.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				// The suite-level assertDriveEmptyToRow at the end of the class expects 332B04.A
				// in the lift response and on holder 1, matching the key "2" entry staged above.
				assertDriveEmptyToRow(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// Drives laden to row 331A rather than to the 303A prefix of the planned 303A16.A;
			// only FORM_LADEN_AT_DEST is checked.
			private void assertDriveLadenToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
			}

			// The drop at the refined 332B04.A gives FORM_IDLE, and the container's recorded slot
			// must be 332B04.A, not the planned 303A16.A.
			private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='332B04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("332B04.A", locSlot);
			}
		};
		template.initAndExecute();
	}

	// Twin job: two tentative moves are dispatched together to 720, lifted at RAMP and confirmed
	// as FWD and AFT; key "4" supplies two slots and the test expects the first on holder 1 and
	// the second on holder 2.
	@Test
	public void testStraddleWorkFlowRequestRefineTwinLiftOthersPos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				final IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// List order matters: 332B04.A is expected on holder 1, confirmed FWD, and
				// 332B03.A on holder 2, confirmed AFT.
				positionMap.put("4", Lists.newArrayList("332B04.A", "332B03.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);

				// Two separate moves, from 331A04.A and 331A05.A to 334A05.A and 334A06.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);
				// Both moves are tentative, so both can take a refined slot.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertConfirmContainer(context);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Both key holders go into one dispatch call, so 720 holds two jobs and the 2609
				// response must list both containers.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath(
						"<message type='2609' " +
								" MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// This drive request carries no formId, unlike the single-job drives; the response
				// must still be FORM_EMPTY_AT_ORIGIN.
				final String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='B'>" +
								"    <position PPOS='331A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The lift names PPOS RAMP with JPOS CTR and leads to FORM_CONFIRM_CONTAINER,
				// which the next step answers with a 2631 request naming both containers.
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='RAMP' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
			}

			private void assertConfirmContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The EQID attributes are built by concatenating the key objects, so the message
				// carries their string form; key 1 is sent as FWD and key 2 as AFT.
				final String inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
								"  <che CHID='720'>" +
								"    <container EQID='" + _containerNaturalKey1 + "' JPOS='FWD'/>" +
								"    <container EQID='" + _containerNaturalKey2 + "' JPOS='AFT'/>" +
								"  </che>" +
								"</message>";
				// After the confirmation the form must be FORM_LADEN_TO_DEST, and the 2609
				// response must list both refined slots.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='332B04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='332B03.A']", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// Java assert statements run only when the JVM has assertions enabled with -ea;
				// without it these slot checks on holders 1 and 2 are skipped, while the TestCase
				// assertions always run.
				assert workInstruction != null && "332B04.A".equals(workInstruction.getLocSlot());
				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assert workInstruction2 != null && "332B03.A".equals(workInstruction2.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
		};
		template.initAndExecute();
	}


    // Twin job under VALIDATE_TWINS_DECK where key "4" holds 332B04.A and the literal "???"; the
    // confirm step must answer with a display message saying the two containers could not be twin
    // carried and leave the che on FORM_CONFIRM_CONTAINER.
    @Test
    public void testStraddleWorkFlowRequestRefineTwinLiftOthersValidateTwinDeckingPos() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TWINS_DECK) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                // Set up bento response messages.
                final Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // The second entry is "???" rather than a slot; the success variant below passes
                // 332B03.A in its place and gets No Error instead.
                positionMap.put("4", Lists.newArrayList("332B04.A", "???"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);

                // The (Object) cast makes singletonMap produce a map with Object values instead of
                // Boolean ones.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertConfirmContainer(context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {

                WorkInstruction wiFull = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wiFull);

                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // One dispatch call for both holders, as in the twin refine test.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // send 2609 message, expect the empty to origin form holding both containers
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 drive message, expect the empty at origin form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // The drive request carries no formId; FORM_EMPTY_AT_ORIGIN is still expected, and
                // both containers must stay in the 2609 response.
                String xPathLookup = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);
            }

            // Lift at RAMP with JPOS CTR; the response must be FORM_CONFIRM_CONTAINER before the
            // confirmation is sent.
            private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 lift message, expect the confirm container form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='RAMP' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2631 confirm message, then request the next form with 2609
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='" + _containerNaturalKey1 + "' JPOS='FWD'/>" +
                        "    <container EQID='" + _containerNaturalKey2 + "' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";

                // The 2631 response itself must carry a displayMsg containing the twin-carry
                // refusal text; XPath contains() matches it as a substring of the element's text.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'TEST0000001 and TEST0000002 could not be twin carried, lift singly')]", inContext);

                // A later 2609 must still show FORM_CONFIRM_CONTAINER, so after the refusal the
                // che has not moved on to the laden form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }
        };

        template.initAndExecute();
    }


    // Same twin job and configuration as the failing variant, but key "4" returns two real slots,
    // so the confirmation must report No Error and the laden form must carry both slots.
    @Test
    public void testStraddleWorkFlowRequestRefineTwinLiftOthersValidateTwinDeckingPosSuccess() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TWINS_DECK) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();

                // Set up bento response messages.
                final Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // Both entries are slots here: 332B04.A for the FWD container and 332B03.A for the
                // AFT one.
                positionMap.put("4", Lists.newArrayList("332B04.A", "332B03.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);


                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertConfirmContainer(context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {

                WorkInstruction wiFull = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wiFull);

                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // send 2609 message, expect the empty to origin form holding both containers
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 drive message, expect the empty at origin form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 lift message, expect the confirm container form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='RAMP' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2631 confirm message, then request the next form with 2609
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='" + _containerNaturalKey1 + "' JPOS='FWD'/>" +
                        "    <container EQID='" + _containerNaturalKey2 + "' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";

                // Success is signalled by a displayMsg containing No Error in the 2631 response.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);


                // Only a later 2609 is checked for FORM_LADEN_TO_DEST; the 2631 response was
                // checked just for its display message.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                // Both refined slots must be in the response, as in the non-validating twin test.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='332B04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='332B03.A']", inContext);
            }
        };

        template.initAndExecute();
    }

	// Twin refine without a confirm form: the lift names both slots with JPOS FWD and AFT
	// directly, and key "2" then supplies 332B04.A and 332B03.A in that order.
	@Test
	public void testStraddleWorkFlowRequestRefineTwinPos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {

				IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> inBentoResponseMessagePosition = new HashMap<String, ArrayList<String>>();
				// Two slots under key "2", where the other twin tests use key "4".
				inBentoResponseMessagePosition.put("2", Lists.newArrayList("332B04.A", "332B03.A"));
				setBentoResponseMessagePosition(inBootstrap, inBentoResponseMessagePosition);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLift(context);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Both holders are dispatched to 720 in one call.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
			}

			// Lifting two named positions in one 2630 request, instead of RAMP plus a 2631
			// confirmation, must go straight to FORM_LADEN_TO_DEST.
			private void assertLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='FWD' />" +
						"    <position PPOS='331A05.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='332B04.A']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='332B03.A']",
						inContext);

				// Only holder 1 is read back; its slot must be the first refined entry, 332B04.A.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null;
				assert "332B04.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

		};
		template.initAndExecute();
	}

	// Drop-floating case: TEST0000001's planned destination 331A05.A is the slot TEST0000002
	// starts in, and 721, which holds that second job, never lifts it; key "5" supplies 332B04.A,
	// which the lift response and the final drop must use.
	@Test
	public void testStraddleWorkFlowRequestDropFloatingPos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {

				IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> inBentoResponseMessagePosition = new HashMap<String, ArrayList<String>>();
				// Key "5" is the only entry staged; its 332B04.A replaces the 331A05.A
				// destination.
				inBentoResponseMessagePosition.put("5", Lists.newArrayList("332B04.A"));
				setBentoResponseMessagePosition(inBootstrap, inBentoResponseMessagePosition);

				// TEST0000001 goes from 331A04.A to 331A05.A, the origin of the next move.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A05.A", context);

				// TEST0000002 starts at 331A05.A and is planned to 331A06.A on holder 2.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "331A06.A", context);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				// Both ches log in before either becomes available, and both are available before
				// any dispatch, because 721 receives holder 2 in the receive step.
				assertLogin(context, "720");
				assertLogin(context, "721");
				assertBecomeAvailable(context, "720");
				assertBecomeAvailable(context, "721");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLift(context);
				assertDropContainer(context);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// 720 gets only holder 1; holder 2 goes separately to CHE_721_NK further down
				// through the same DispatcherDelegate.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// Second dispatch on the same delegate, for 721.
				dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che721 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che721);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che721.getCheECState().getJobStepStateEnum());
			}

			// Drives 720 to row 331A and checks FORM_EMPTY_AT_ORIGIN, TEST0000001 and
			// EMPTY_AT_ROW, then does the same for 721.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				// 721 drives to the same row 331A and must reach FORM_EMPTY_AT_ORIGIN and
				// EMPTY_AT_ROW as well; it is never told to lift.
				String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='721' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che2);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che2.getCheECState().getJobStepStateEnum());

			}

			// Unlike the other single lifts in the suite, which answer FORM_LADEN_TO_DEST, this
			// lift at 331A04.A must answer FORM_LADEN_AT_DEST, and the following 2609 response
			// must already show 332B04.A.
			private void assertLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='332B04.A']",
						inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null;
				// Holder 1's slot must already be 332B04.A after the lift, before any drop.
				assert "332B04.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Drops at 332B04.A, the key "5" slot, from FORM_LADEN_AT_DEST.
			private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='332B04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				String locSlot = (container.getPosition().getLocSlot());
				// The recorded slot must be 332B04.A rather than the planned 331A05.A.
				TestCase.assertEquals("332B04.A", locSlot);
			}
		};
		template.initAndExecute();
	}

	// Under REFINE_XDREFINE a fork's definite job is still refined: after selection it shows
	// 303A16.C, and after the refineJob action it must show 303A16.A from key "2".
	@Test
	public void testWorkFlowRequestRefinePos() {
		CacheTemplate ecn4Template = new CacheTemplate(TestConfiguration.REFINE_XDREFINE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);
				// The job is marked definite; REFINE_XDREFINE must still refine it.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, true), context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// Writes the FORK ordinal as a long into _cheKind through Ecn4Util.setValue;
				// because the value is the enum ordinal, reordering CheKind's constants would
				// change the kind stored.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

				assertLogin(context, "720");
				// The fork variant sends the same availability request as assertBecomeAvailable.
				assertBecomeAvailableFork(context, "720");
				assertSelectJob(context);
				// The map is staged only after selection has been checked against 303A16.C, just
				// before the refine request that must return 303A16.A.
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A16.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				assertRefine(context);
			}

			// Selecting from FORM_IDLE with action A answers FORM_DISPATCH and puts the fork in
			// LADEN_TO_ROW, not EMPTY_TO_ROW as in the straddle tests.
			private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// With no map staged yet, the work instruction must still hold its planned
				// 303A16.C.
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertRefine(IEcn4Context inContext) throws	SAXException, IOException, XpathException {
				// The action value is ecn4web:refineJob, sent from FORM_DISPATCH; the form stays
				// FORM_DISPATCH and only the position changes.
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='ecn4web:refineJob'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// Both the 2609 position and the work instruction slot must have moved from
				// 303A16.C to 303A16.A, with the step state still LADEN_TO_ROW.
				assert workInstruction != null && "303A16.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		ecn4Template.initAndExecute();
	}

	/**
	 * Refine pos request should respect definite move as well i.e. a definite WI should not be refined.
	 *
	 */

	@Test
	public void testWorkFlowRequestRefinePosRespectDefiniteMove() {
		// Same fork and definite job as testWorkFlowRequestRefinePos, but under
		// REFINE_TENTATIVE_ONLY: the refine action is answered, yet 303A16.C must survive it.
		CacheTemplate ecn4Template = new CacheTemplate(TestConfiguration.REFINE_TENTATIVE_ONLY) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);
				// Definite move, which this configuration must not refine.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, true), context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

				assertLogin(context, "720");
				assertBecomeAvailableFork(context, "720");
				assertSelectJob(context);
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A16.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				// The "2" entry is staged just as in the refining test, so an unchanged 303A16.C
				// afterwards shows the offered slot was not applied.
				assertRefine(context);
			}

			private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Same refineJob request as in the refining test; the form must stay FORM_DISPATCH.
			private void assertRefine(IEcn4Context inContext) throws	SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='ecn4web:refineJob'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']"; // Should not be refined
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// The work instruction itself, not only the 2609 response, must keep 303A16.C,
				// with the fork still LADEN_TO_ROW.
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		ecn4Template.initAndExecute();
	}

	// Refine at dispatch: key "4" supplies 303A11.A, and the job planned from 331A04.A to ECPC
	// must show 303A11.A on its work instruction as soon as it is selected from FORM_IDLE, before
	// any lift.
	@Test
	public void testStraddleWorkFlowRequestRefineOnDisp() {
		final CacheTemplate ecn4Template = new CacheTemplate(
				TestConfiguration.DEFAULT_MULE_TEST
		) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				HashMap<String, ArrayList<String>> stringArrayListHashMap = new HashMap<String, ArrayList<String>>();
				stringArrayListHashMap.put("4", Lists.newArrayList("303A11.A"));
				setBentoResponseMessagePosition(inBootstrap, stringArrayListHashMap);

				// The destination is ECPC rather than a slot; the receive step checks that it is
				// replaced by 303A11.A right after selection.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "ECPC", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				// Qualified with the outer class, so the suite-level laden drive to 303A runs here
				// and requires FORM_LADEN_AT_DEST.
				LocalXdStandardMessageStreamProviderSaTestSuite.this.assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// Selecting from FORM_IDLE answers FORM_EMPTY_TO_ORIGIN for this straddle job, instead
			// of the FORM_DISPATCH seen for the fork tests.
			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// The work instruction's slot is read before the 2609 check, right after
				// selection.
				assert workInstruction != null && "303A11.A".equals(workInstruction.getLocSlot());

				final String expectedGuiTrackingResponse = "//container[@EQID='TEST0000001']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Despite its name, this step lifts with action L at 331A04.A and expects
			// FORM_LADEN_TO_DEST, then LADEN_TO_ROW.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
							+ "  <che CHID='720' action='L'>"
							+ "    <position PPOS='331A04.A' JPOS='CTR' />"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A11.A']";
				// Passes the lift request again, not a 2609, to look for 303A11.A; the \' escape
				// is a plain single quote, so this string is character for character the inputMsg
				// above.
				assertMessageRequestResponseXPath("<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
						+
						"  <che CHID='720' action='L'>    <position PPOS='331A04.A' JPOS='CTR" +
						"\' />  </che></message>"
						, expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A11.A".equals(workInstruction.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Drops at 303A11.A from FORM_LADEN_AT_DEST and expects FORM_IDLE.
			private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
							+ "  <che CHID='720' action='D'>"
							+ "    <position PPOS='303A11.A' JPOS='CTR' />"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String posNK = container.getPosition().getLocSlot();
				// The container's recorded slot must be 303A11.A, not ECPC.
				TestCase.assertEquals("303A11.A", posNK);
			}
		};
		ecn4Template.initAndExecute();
	}

	// Tentative fork job under REFINE_TENTATIVE_ONLY: unlike the definite-move case, refineJob
	// must move it from 303A16.C to 303A16.A.
	@Test
	public void testWorkFlowRequestRefinePosTentativeOnly() {
		CacheTemplate ecn4Template = new CacheTemplate(TestConfiguration.REFINE_TENTATIVE_ONLY) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);
				// IS_DEFINITE_MOVE false is the only setup difference from the definite-move test
				// under the same configuration.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

				assertLogin(context, "720");
				assertBecomeAvailableFork(context, "720");
				assertSelectJob(context);
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// Lists.newArrayList with a String array builds the same one-element list as the
				// varargs form used elsewhere.
				positionMap.put("2", Lists.newArrayList(new String[]{"303A16.A"}));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				assertRefine(context);
			}

			private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertRefine(IEcn4Context inContext) throws	SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='ecn4web:refineJob'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				// The refine request leaves the form at FORM_DISPATCH.
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// Holder 1 must now hold 303A16.A, the key "2" slot.
				assert workInstruction != null && "303A16.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		ecn4Template.initAndExecute();
	}

    // Under REFINE_XDDROP a definite fork job is refined through key "5" instead of "2", and
    // refineJob must move it from 303A16.C to 303A16.A.
    @Test
    public void testWorkFlowRequestRefineDropPos() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.REFINE_XDDROP) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);

                // Boolean.valueOf(true) boxes to the same value the other tests pass as a plain
                // true.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, Boolean.valueOf(true)), context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);

                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());
                assertLogin(context, "720");
                assertBecomeAvailableFork(context, "720");

                assertSelectJob(context);
                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // Only key "5" is staged, and the refine step still expects 303A16.A.
                positionMap.put("5", Lists.newArrayList("303A16.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertRefine(context);
            }


            private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Selection from FORM_IDLE must answer FORM_DISPATCH and keep the planned 303A16.C
                // until the map is staged.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.C']", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertRefine(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // The refineJob request, and then a 2609 request reused in the same variable,
                // which must show 303A16.A.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>  <che CHID='720' action='ecn4web:refineJob'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assert workInstruction != null && "303A16.A".equals(workInstruction.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

    // One RTG takes the same container and work instruction through nine rounds of job list,
    // dispatch and cancel, changing destination and move kind each round; keys "1" to "5" map to
    // distinct slots, so each dispatch shows which key its move kind was answered from.
    @Test
    public void testRTGAllMovesJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // prepareData converts 720 to RTG, puts it in the UNASSIGNED pool with a MANUAL
                // point of work, gives it a che zone, and prepares the job from TIP as a RECV move
                // with prioritization D.
                prepareData(context);

                // prepareRMG runs after prepareData converted the che to RTG.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // wi1 is fetched once and reused for the MOVE_KIND update in every round, although
                // prepareMove is called again on the same key before each one.
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi1);

                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // Distinct slot per key: "2" 303A10.A, "4" 303A11.A, "3" 303A12.A, "1" 303A13.A,
                // "5" 303A14.A. Here the ECPC yard move expects 303A11.A, the drop-floating rounds
                // 303A14.A, and the LOAD and RLOD rounds their planned 298A04.B.
                positionMap.put("2", Lists.newArrayList("303A10.A"));
                positionMap.put("4", Lists.newArrayList("303A11.A"));
                positionMap.put("3", Lists.newArrayList("303A12.A"));
                positionMap.put("1", Lists.newArrayList("303A13.A"));
                positionMap.put("5", Lists.newArrayList("303A14.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);

                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");

                //yard move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "ECPC", context);
                // MOVE_KIND is set after prepareMove in each round, so each round's kind is the
                // one written right after its prepareMove.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);

                assertJobList(context);
                assertDeckOnDispatchRequestDispatchJob(context);
                // Each round ends with a cancel whose response must be FORM_JOB_LIST before the
                // next round's prepareMove.
                assertCancel(context);

                //yard move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);

                assertJobList(context);
                // YARD move to 301A16.B: dispatch must show 303A14.A, the key "5" slot.
                assertDropFloatingDispatchJob(context);
                assertCancel(context);

                //yard move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);

                // This round only lists and cancels; the YARD move to 298A04.B is never
                // dispatched.
                assertJobList(context);
                assertCancel(context);

                //receive move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), context);

                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);


                //load move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                assertJobList(context);
                // LOAD to 298A04.B: dispatch keeps the planned destination.
                assertNoXDRequestDispatchJob(context);
                assertCancel(context);

                //discharge move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);

                assertJobList(context);
                // DSCH is handled like the YARD and RECV rounds: 303A14.A.
                assertDropFloatingDispatchJob(context);
                assertCancel(context);

                //rehandle load move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);

                assertJobList(context);
                // RLOD behaves like LOAD: the planned 298A04.B stays.
                assertNoXDRequestDispatchJob(context);
                assertCancel(context);

                //rehandle discharge move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);

                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);

                //shift move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                assertJobList(context);
                // SHFT also gets the key "5" slot 303A14.A.
                assertDropFloatingDispatchJob(context);
                assertCancel(context);
            }


            // Dispatch must show origin 303A16.A and 303A14.A, the key "5" slot.
            private void assertDropFloatingDispatchJob(IEcn4Context inContext) throws Exception {
                //select job
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);

            }

            // Action X with no formId; the response must be FORM_JOB_LIST.
            private void assertCancel(IEcn4Context inContext) throws Exception {
                //cancel
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='X'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            // Declaring this one-argument assertJobList hides the suite-level two-argument version
            // inside this template; this one always asks for 720's list starting at TEST0000001
            // with size 1.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // ECPC destination: the 2609 response must show 303A11.A, the key "4" slot.
            private void assertDeckOnDispatchRequestDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A11.A']", inContext);
            }

            // LOAD and RLOD rounds: the planned 298A04.B must still be shown.
            private void assertNoXDRequestDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='298A04.B']", inContext);
            }

            // Builds the RTG setup in order: kind, pool, point-of-work dispatch mode, che zone,
            // then the move, its container position type and the work instruction's kind and
            // prioritization.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // convertCheKind is called with the natural key, while the later pool update uses
                // the che object fetched before the conversion.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the MANUAL ordinal cast to long, so it follows
                // PowDispatchMode's constant order.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);

                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                // Zone with rows 301 to 304 and columns 15 to 18 for both SEL and ORD bounds.
                DomainModelTestUtil.createNewCheZone(values, inContext);

                // The job starts at TIP with destination 331A04.A; each round in execute later
                // re-prepares it from 303A16.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // LOC_TYPE 'T' as a Character value on the container position.
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

                // Prioritization value 'D' on holder 1, as in the other RTG and reach stacker
                // setups.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }



	/**
	 * Runs the job list and dispatch workflow for one container across all move kinds.
	 */
	@Test
	public void testStradAllMovesJobListWorkFlow() {
		// Set before the template is built, as the string "0", and left set for the rest of the
		// JVM run.
		System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL","0");
		// Straddle counterpart of the RTG rounds: for each move kind it sets the container
		// position LOC_TYPE and the work instruction LOC_TYPE as a from and to pair, then checks
		// whether dispatch shows a refined slot, a deck-on-dispatch slot or the planned one.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(wi1);
				// Holder 1 is asserted to exist before any prepareMove in this test, and is made
				// tentative for all rounds.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertNotNull(position);
				// position is kept and reused in every round for the container LOC_TYPE updates.
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);

				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A10.A"));
				positionMap.put("4", Lists.newArrayList("303A11.A"));
				positionMap.put("3", Lists.newArrayList("303A12.A"));
				positionMap.put("1", Lists.newArrayList("303A13.A"));
				positionMap.put("5", Lists.newArrayList("303A14.A"));
				// Same map as the RTG test, but here YARD, RECV, RDSC and SHFT expect 303A10.A
				// from key "2", DSCH expects 303A10.A alone, LOAD shows UNASSIGNED-0, and the
				// final ECPC round expects 303A11.A.
				setBentoResponseMessagePosition(inBootstrap, positionMap);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");

                //DLVR, Y -> T

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                // DLVR from Y to T: dispatch keeps the planned 298A04.B.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);

				assertJobList(context);
				assertNoXDRequestDispatchJob(context);
				assertCancel(context);

                //YARD, Y -> Y

    			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);

				assertJobList(context);
				// YARD Y to Y is refined to 303A10.A, the key "2" slot.
				assertRefineDispatchJob(context);
				assertCancel(context);

                //RECV, T -> Y

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);

				assertJobList(context);
				// RECV T to Y is refined the same way as YARD.
				assertRefineDispatchJob(context);
				assertCancel(context);

                //LOAD, Y -> V

    			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'V'), context);

				assertJobList(context);
				// LOAD Y to V: the response shows UNASSIGNED-0 as a position while the work
				// instruction keeps 298A04.B.
				assertNoXDRequestLoadDispatchJob(context);
				assertCancel(context);

                //DSCH, V -> Y

    			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'V'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);

				assertJobList(context);
				// The move stage CARRY_READY is set after the job list and before dispatch; the
				// discharge check then looks only for 303A10.A.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
				assertDischargeRefineDispatchJob(context);
				assertCancel(context);

				//RLOD, Y -> R

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
				// PLANNED undoes the CARRY_READY left by the DSCH round, before this round's job
				// list.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
				assertJobList(context);
				// RLOD Y to R: the planned 298A04.B stays.
				assertNoXDRequestDispatchJob(context);
				assertCancel(context);

				//RDSC, R -> Y

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);
				// RDSC sets CARRY_READY before its job list, whereas the DSCH round set it after.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
				assertJobList(context);
				// RDSC R to Y is refined to 303A10.A with the 303A16.A origin shown.
				assertRefineRailDischDispatchJob(context);
				assertCancel(context);

                //SHFT, Y -> Y

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);
				// SHFT sets PLANNED again, after the RDSC round's CARRY_READY.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
				assertJobList(context);
				assertRefineDispatchJob(context);
				assertCancel(context);

                //YARD move to ECPC

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "ECPC", context);
                // The last round changes only MOVE_KIND; both LOC_TYPE values, Y and Y, and the
                // PLANNED stage carry over from the SHFT round.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
				assertJobList(context);
				assertDeckOnDispatchRequestDispatchJob(context);
				assertCancel(context);

			}


			// Template-local one-argument job list for 720; it hides the suite-level two-argument
			// version inside this template.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void assertDeckOnDispatchRequestDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A11.A']", inContext);
			}


			// Besides the positions, the work instruction's slot must still be 298A04.B after
			// dispatch.
			private void assertNoXDRequestLoadDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='UNASSIGNED-0']", inContext);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				TestCase.assertEquals("298A04.B", wi1.getLocSlot());
			}


			// Used for DLVR and RLOD: origin 303A16.A and the planned 298A04.B.
			private void assertNoXDRequestDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='298A04.B']", inContext);
			}

			// Checks only 303A10.A, not the 303A16.A origin that the other refine checks include.
			private void assertDischargeRefineDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A10.A']", inContext);
			}

			// Used for the YARD, RECV and SHFT rounds: origin 303A16.A and the key "2" slot
			// 303A10.A.
			private void assertRefineDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A10.A']", inContext);
			}

			// Same checks as assertRefineDispatchJob, used for the RDSC round.
			private void assertRefineRailDischDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A10.A']", inContext);
			}

			// Cancel with action X must answer FORM_JOB_LIST; the helper declares throws
			// Exception, which covers the sleep below.
			private void assertCancel(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='X'/>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Two seconds per cancel; with nine cancels in execute this adds 9 × 2000 ms = 18
				// s to the test.
				TimeUnit.MILLISECONDS.sleep(2000);
			}


			// Unlike the RTG prepareData, 720's kind is not changed and no move is prepared; it
			// only sets pool, MANUAL dispatch mode, the che zone, LOC_TYPE Y and prioritization D.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				DomainModelTestUtil.createNewCheZone(values, inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertNotNull(position);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
				// Prioritization D on holder 1, which has to exist already since no prepareMove
				// ran in this test yet.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			}

		};
		template.initAndExecute();
	}

    // RTG job whose stage is CARRY_UNDERWAY: before dispatch the 2609 response shows the planned
    // 303A16.B, and after dispatch it must show 303A16.A from key "5".
    @Test
    public void testRTGCarryUnderwayYardMoveJobListWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData prepares the move to 303A16.A and sets CARRY_UNDERWAY before the
                // prepareMove below.
                prepareData(context);
                // Re-prepares holder 1 with destination 303A16.B after prepareData set the
                // CARRY_UNDERWAY stage.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.B", context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // Only key "5" is staged; its 303A16.A is what dispatch must show.
                positionMap.put("5", Lists.newArrayList("303A16.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                // The job list step also checks that 720 is IDLE in job step and WORKING in status
                // before dispatch.
                assertJobList(context);
                assertDispatchJob(context);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The 2609 checks after the job list show the origin 331A04.A and the planned
                // 303A16.B.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.B']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                            "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                // 303A16.A must appear after dispatch; it is the key "5" slot and differs from the
                // planned 303A16.B.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                //  Get the Che first
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // change the che kind to RTG
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //  Move this RTG to the UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //  Set the point of work dispatch mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //  Give the che a che zone
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, (long) 15);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, (long) 18);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, (long) 15);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, (long) 18);
                DomainModelTestUtil.createNewCheZone(values, inContext);
                // The first prepareMove of this test, later overridden in execute by the move to
                // 303A16.B.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Stage CARRY_UNDERWAY is set last, after move kind and prioritization.
                wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);
            }
            
        }.initAndExecute();
    }

    // Selects the job by WIID instead of EQID from the RTG job list; key "5" supplies 303A14.A,
    // the slot expected alongside the origin 303A16.A.
    @Test
    public void testRTGDropFloatingAutoDispatch() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // Holder 1 is asserted to exist before prepareMove runs in this test.
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi1);
                Map<String, ArrayList<String>> positionMap = new HashMap<>();
                positionMap.put("5", Lists.newArrayList("303A14.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                // YARD move from 303A16.A to 301A14.B; dispatch must show 303A14.A instead.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A14.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                assertJobList(context);
                assertDropFloatingDispatchJob(context);
            }

            private void prepareData(IEcn4Context inContext) {
                //  Get the Che first
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // change the che kind to RTG
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //  Move this RTG to the UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //  Set the point of work dispatch mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //  Give the che a che zone
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, (long) 304);
                // The zone columns start at 14 here, not 15 as in most other che zones in the
                // suite.
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, (long) 14);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, (long) 18);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, (long) 14);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, (long) 18);
                DomainModelTestUtil.createNewCheZone(values, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            }

            private void assertDropFloatingDispatchJob(IEcn4Context inContext) throws Exception {
                // The WIID attribute is built by concatenating _workInstructionKeyHolder1.getKey()
                // into the request string.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <workinstruction WIID='" + _workInstructionKeyHolder1.getKey() + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A14.A']", inContext);
            }
        }.initAndExecute();
    }

    // Two work instructions share TEST0000001: a LOAD move made by prepareVesselLoadMove and a
    // definite prior YARD move on holder 1 from 331A04.B to 303A15.B. 721 dispatches and puts the
    // container on truck 724, then 720 must be offered 303A15.A from key "5" together with 724.
    @Test
    public void testRTGDropFloatingForPriorYardMoveWhileAlreadyHavingLoadMove() {
        CacheTemplate template2 = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Mocks position in container for pos 5 to specific position (fwd/aft)
                Map<String, ArrayList<String>> hmap = new HashMap<>();
                hmap.put("5", Lists.newArrayList("303A15.A"));
                setBentoResponseMessagePosition(inBootstrap, hmap);

                prepareData(context);
                // The LOAD instruction is created before preparePriorYardMove, which binds
                // TEST0000001 from the same origin 331A04.B.
                prepareVesselLoadMove(context);
                preparePriorYardMove(context);

                //Prepare RMGs
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // Both RMGs are prepared after the moves exist and before any login.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);

                //Login RMG 721
                assertLogin(context, "721");
                assertBecomeAvailable(context, "721");

                //Join joblist for 721 and dispatch the job
                assertJobList(context, "721");
                // 721 dispatches first; its response must show the prior yard move's positions.
                assertDispatchJob(context);

                //Before dropping the job
                prepareTrucks(context, "724");
                // 721 hands the container to 724 before 720 logs in.
                placeContainerOn724(context);

                //Join joblist for 720 and dispatch the job
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context, "720");
                // 720's dispatch must list one work item with TEST0000001, 303A15.A and the truck
                // 724 as positions.
                assertDispatchAndDropFloating(context);

            }

            private void assertDispatchAndDropFloating(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", //which means dispatched
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                //We are going to drop at the 303A15.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A15.A']",
                        inContext);

                // The truck CHID 724 appears as a position in 720's 2609 response.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='724']",
                        inContext);
            }

            // Places TEST0000001 on 724 at JPOS FWD through 721 and checks 724's
            // FORM_TRUCK_LADEN_TO_DEST broadcast.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //assign an empty pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The explicit type arguments make singletonMap produce a Map of MetafieldId to
                // Object.
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //Set the PoW to manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);


                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

            }

            // 721's dispatch shows 331A04.B and 303A15.B, the positions of the definite prior yard
            // move.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", //which means dispatched
                        inContext);

                //We are going to drop at the 331A04.B
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.B']",
                        inContext);

                //And will pick up from 303A15.B
                //which is where the loadmove (placed empty position) at bento
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//position[@PPOS='303A15.B']",
                        inContext);
            }

        };
        template2.initAndExecute();

    }


    // Same LOAD plus prior YARD setup, but 720 alone in REQUIRE_HANDLER operating mode and no
    // trucks; its dispatch must show 331A04.B and 303A15.A from key "5".
    @Test
    public void testJoblistModeStraddleDropFloatingForPriorYardMoveWhileAlreadyHavingLoadMove() {
        CacheTemplate template2 = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Mocks position in container for pos 5 to specific position (fwd/aft)
                Map<String, ArrayList<String>> hmap = new HashMap<>();
                hmap.put("5", Lists.newArrayList("303A15.A"));
                setBentoResponseMessagePosition(inBootstrap, hmap);

                prepareData(context);
                prepareVesselLoadMove(context);
                // Same order as the RTG variant: LOAD instruction first, then the prior yard move.
                preparePriorYardMove(context);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId,Object>();
                // The operating mode is the REQUIRE_HANDLER ordinal boxed as Long; the update
                // below is given 720's natural key rather than a loaded che.
                map.put(CheBizMetafield.CHE_OPERATING_MODE, Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));

                // Changing the RTG operating mode.
                DomainModelTestUtil.update(CheNaturalKey.get("720"), map, context);

                //Login 720
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");

                //Join joblist for 720 and dispatch the job
                assertJobList(context, "720");
                // No truck handover and no 721 in this variant: 720 dispatches straight from its
                // job list.
                assertDispatchJobAndDropFloating(context);

            }

            // Same setup as the RTG variant's prepareData: RTG kind, UNASSIGNED pool, MANUAL point
            // of work and a che zone with columns 14 to 18.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //assign an empty pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //Set the PoW to manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);


                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
            }

            private void assertDispatchJobAndDropFloating(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", //which means dispatched
                        inContext);

                //We are going to drop at the 331A04.B
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.B']",
                        inContext);

                //And will use 303A15.A
                //which is the position mocked at bento
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A15.A']",
                        inContext);
            }

        };
        template2.initAndExecute();

    }

    // Reach stacker with a CARRY_UNDERWAY yard move: with 301A14.A and 301A14.B holding
    // TEST0000002 and TEST0000003, key "2" offers 301A14.C, which must appear after dispatch in
    // place of the planned 303A15.A.
    @Test
    public void testReachStackerCarryUnderwayRefineYardMove() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // The local prepareMove runs after prepareData and re-prepares holder 1 with
                // destination 303A15.A instead of 303A16.A; prepareReachStacker runs after both.
                prepareMove(context);
                WorkFlowTestUtil.prepareReachStacker(CheNaturalKey.get("720"), context);
                HashMap<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                positionMap.put("2", Lists.newArrayList("301A14.C"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context);
                assertDispatchJob(context);
            }

            // Re-prepares the main move as tentative, fills two 301A14 slots and checks both
            // containers' plans.
            private void prepareMove(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.A", inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), inContext);
                // Fills 301A14.A and 301A14.B with the other two containers.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "301A14.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "301A14.B", inContext);
                assertContainerPlan(_containerNaturalKey2, false, inContext);
                assertContainerPlan(_containerNaturalKey3, false, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Before dispatch the 2609 response shows the origin 331A04.A and the planned
                // 303A15.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A15.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                // After dispatch the destination shown is 301A14.C, the key "2" entry.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='301A14.C']", inContext);
            }

            // Same RTG setup as the carry-underway RTG test, with columns 15 to 18, and the move
            // to 303A16.A left CARRY_UNDERWAY.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // CARRY_UNDERWAY is set on wi1 before execute calls prepareMove again on the same
                // key.
                wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);
            }
        };
        template.initAndExecute();
    }

    // Reach stacker yard move whose origin 331A04.A shares the 331A04 prefix with TEST0000002 at
    // 331A04.B: dispatch must answer FORM_AUTO_REHANDLE for TEST0000002, and key "3" offers
    // 301A14.A, the slot where TEST0000003 was placed.
    @Test
    public void testReachStackerRehandleYardMoveOccupiedSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareMove(context);
                WorkFlowTestUtil.prepareReachStacker(CheNaturalKey.get("720"), context);
                HashMap<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // Key "3" gives 301A14.A, the same slot TEST0000003 occupies after prepareMove.
                positionMap.put("3", Lists.newArrayList("301A14.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context);
                assertDispatchJob(context);
            }

            // The move is not marked tentative here, unlike the carry-underway reach stacker test.
            private void prepareMove(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.A", inContext);
                // TEST0000002 goes to 331A04.B, next to the job container's 331A04.A under the
                // same prefix.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "301A14.A", inContext);
                assertContainerPlan(_containerNaturalKey2, false, inContext);
            }

            // Job list from FORM_IDLE, then IDLE and WORKING checks on 720, with no position
            // checks.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Dispatch answers FORM_AUTO_REHANDLE straight away, and the 2609 response shows
                // TEST0000002, the blocking container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // RTG setup without a move stage change: kind, pool, MANUAL point of work, zone 15 to
            // 18, move to 303A16.A, LOC_TYPE Y, YARD and prioritization D.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    // Sends the login request for the given CHID into the UNASSIGNED pool; the sendRequest result
    // is not checked, so a failed login only shows up in later steps.
    private void assertLogin(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Sends the same FORM_UNAVAILABLE request with AVAL A as assertBecomeAvailable; the fork tests
    // call this one.
    private void assertBecomeAvailableFork(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Makes a logged-in che available; like assertLogin it sends without checking the response,
    // and tests call it right after assertLogin.
    private void assertBecomeAvailable(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Looks up the XD stream provider through the context's standard messenger, casts it to
    // LocalXdStandardMessageStreamProvider, clears its map and installs the given one; the cast
    // throws ClassCastException if the factory returns any other provider type.
    private void setBentoResponseMessagePosition(Ecn4Bootstrap inBootstrap, Map<String, ArrayList<String>> inBentoResponseMessagePosition) throws IOException {
        IStandardMessenger standardMessenger = inBootstrap.getContext().getStandardMessageManager().getStandardMessenger();
        IStreamProviderFactory xdStreamProviderFactory = standardMessenger.getXdStreamProviderFactory();
        LocalXdStandardMessageStreamProvider streamProvider = (LocalXdStandardMessageStreamProvider) xdStreamProviderFactory.createStreamProvider();
        // Reset runs before the new map is set.
        streamProvider.resetBentoRequestMessageMap();
        streamProvider.setBentoRequestMessageMap(inBentoResponseMessagePosition);
    }

    // Asks for the job list of the given CHID from FORM_IDLE starting at TEST0000001 with size 1;
    // templates that declare a one-argument assertJobList hide this version.
    private void assertJobList(IEcn4Context inContext, String inCheId) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    // For each CHID given, the che must exist; its kind and operating mode are set to TRUCK by
    // writing enum ordinals as longs into its fields, then it is logged in and made available as a
    // truck. With no arguments the loop does nothing.
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // Login before availability, as for the other ches.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Same login request as assertLogin, but this one asserts a non-null response document.
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext){
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage =  sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }

    // Truck availability goes through FORM_TRUCK_UNAVAILABLE with TRAL='Y' on the che and the
    // UNASSIGNED pool repeated under the user.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        final Document outputMessage =  sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }


    // Turns holder 1 into a YARD move, then re-prepares it from 331A04.B to 303A15.B and marks it
    // definite; callers run prepareVesselLoadMove first, so both instructions refer to TEST0000001
    // at 331A04.B.
    private void preparePriorYardMove(IEcn4Context inContext) {
        WorkInstruction priorYardWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(priorYardWI);

        // MOVE_KIND is updated on the object fetched before prepareMove runs again on the same
        // key.
        DomainModelTestUtil.update(priorYardWI, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                WorkInstructionMoveKind.YARD.name()), inContext);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A15.B", inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, true), inContext);

    }

    // Creates a work execution, then a new LOAD work instruction with the key in
    // _newWorkInstructionKeyHolder, sequence 2, move number 2.0, object version 1 and the
    // yard-Admin work queue, and finally binds TEST0000001 from 331A04.B to 298A04.B to it.
    private void prepareVesselLoadMove(IEcn4Context inContext) {
        // The work execution is created before the work instruction with the same key.
        DomainModelTestUtil.createNewWorkExecution(inContext, _newWorkInstructionKeyHolder.getKey());
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
        assertNotNull(workQueue);

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // The l and d suffixes make these Long and Double values in the Object map: 2L for
        // sequence and object version, 2.0 for move number.
        values.put(WorkInstructionBizMetafield.SEQUENCE, 2l);
        values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
        values.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 1l);
        values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name());

        DomainModelTestUtil.createNewWorkInstruction(inContext, _newWorkInstructionKeyHolder.getKey(), values);
        WorkInstruction loadWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _newWorkInstructionKeyHolder.getKey(), inContext);
        assertNotNull(loadWI);

        // The LOAD move's origin 331A04.B is the same slot preparePriorYardMove uses afterwards.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B",  _newWorkInstructionKeyHolder, "298A04.B", inContext);
    }

    // Suite-level receive step: dispatches holder 1 straight to 720 and checks
    // FORM_EMPTY_TO_ORIGIN, TEST0000001 and EMPTY_TO_ROW; templates that declare their own
    // assertReceiveJob use theirs instead.
    private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Lifts at 331A04.A with action L from FORM_EMPTY_TO_ORIGIN and requires the refined 332B04.A
    // both in the response and on holder 1, with the che in LADEN_TO_ROW; it fits tests that stage
    // 332B04.A under key "2".
    private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='332B04.A']", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        // A Java assert, so this slot check runs only under -ea.
        assert workInstruction != null && "332B04.A".equals(workInstruction.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Drives laden to row 303A from FORM_LADEN_TO_DEST and checks only for FORM_LADEN_AT_DEST.
    private void assertDriveLadenToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
    }
}
