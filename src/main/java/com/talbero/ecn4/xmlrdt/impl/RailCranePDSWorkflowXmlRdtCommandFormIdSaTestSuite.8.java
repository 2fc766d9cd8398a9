package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Rail crane PDS workflow test cases, which drive XML RDT command messages
 * through job listing, dispatch, lifting and drop steps and check the
 * resulting container and work instruction state.
 */
@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Must match the CHID='720' used in every message below; the tests log in and prepare the RMG
    // under this key and then address messages to that ID.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    // These keys must match work instructions created by the setup steps, because the lift tests
    // look them up and assert they are non-null.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailCartesianPDSDischarge() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                // Each step relies on state left by the one before it, so the setup must finish
                // before any message is sent. The geodetic data must be loaded before the lift and
                // drop steps, which resolve positions from it.
                prepareDataDischarge40Top20BottomeData(context);

                prepareGeodeticDataWithCartesianPoints(context);

//              START-1
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);

//              START-2
                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                assertPDSDrop2ToWheeledSlot(context);
            }

            //              #START-1
            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {


                // JobList request
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // A joblist request sent from FORM_IDLE is expected to move the CHE to
                // FORM_JOB_LIST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //Check Job List has 2 tasks
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // Make sure CHE is working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // The CHE must be idle and working before a job can be accepted from the job list.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Action 'A' on FORM_JOB_LIST picks the named container. The formId must match the
                // form returned by the previous step.
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                // After dispatch, exactly one work item is held, and it is the container chosen
                // above.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }



            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                // The lift reports a cartesian position rather than geodetic data. Its formId must
                // be the FORM_DISPATCH returned by the dispatch step.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.2' YCoordinate='22.2' Height='730.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // A successful lift advances to FORM_DISPATCH_LIFTED, which the following drop
                // message names as its form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='77.1' YCoordinate='88.1' Height='440.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The drop is checked through the stored container state rather than by matching a
                // response form, so only a non-null reply is required.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                // 'Y' means the container ended in the yard after the drop.
                TestCase.assertEquals('Y', cntrPos.getLocType());
                String yardPos = cntrPos.getLocSlot();
                // The slot is resolved from the drop's cartesian point through the data loaded by
                // prepareGeodeticDataWithCartesianPoints. Changing either the coordinates or that
                // data changes the expected slot.
                TestCase.assertEquals("330A04.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // The doubles are boxed and compared with equals, with no delta. The stored PDS
                // coordinates must therefore equal the values sent in the drop message exactly,
                // 77.1 and 88.1, with no rounding or conversion.
                TestCase.assertEquals(77.1, yardPoint.getX());
                TestCase.assertEquals(88.1, yardPoint.getY());
                // Z is taken from the Height attribute of the drop message, 440.0, not from the
                // lift height, 730.0.
                TestCase.assertEquals(440.0, yardPoint.getZ());
            }

            //              #START-2
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {


                // JobList request
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //Check Job List has 2 tasks
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // Make sure CHE is working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }



            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
                // The second lift uses a different height than the first, 440.0 against 730.0. The
                // test passes either way, because only the resulting form is asserted.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.1' YCoordinate='22.1' Height='440.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop2ToWheeledSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='77.8' YCoordinate='88.8' Height='440.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                TestCase.assertEquals('Y', cntrPos.getLocType());
                String yardPos = cntrPos.getLocSlot();
                // A drop at 77.8/88.8 must resolve to a different slot than 77.1/88.1 did for the
                // first container. This shows that the slot follows the point rather than a fixed
                // target.
                TestCase.assertEquals("330A06.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(77.8, yardPoint.getX());
                TestCase.assertEquals(88.8, yardPoint.getY());
                TestCase.assertEquals(440.0, yardPoint.getZ());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testRailPDSLifNoContainerInSlot() {
        // This test uses a different configuration from the discharge test, and it sets up jobs
        // and a single RMG instead of rail car RMG pairs.
        CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareJobs(context);
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);


                prepareGeodeticDataWithCartesianPoints(context);

                // Login, availability, job list and dispatch must run in this order to reach the
                // state in which a lift is accepted.
                assertLogin(CHE_NATURAL_KEY.toString(), context);
                assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
                assertJobList(context);
                assertDispatchJob(context);

                // The lift is expected to fall back to container confirmation.
                // assertConfirmContainerContainer then has to run while the CHE is still on that
                // form.
                assertPDSLiftNoContainerInSlot(context);
                assertConfirmContainerContainer(context);

            }

            private void assertPDSLiftNoContainerInSlot(IEcn4Context inContext) throws Exception {
                // This message carries no formId, unlike the cartesian workflow messages above.
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='835' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // A lift at a point with no container does not advance to FORM_DISPATCH_LIFTED.
                // The CHE is asked to confirm the container instead.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // Falling back to confirmation must not suspend either work instruction. Both must
                // stay active so the job can continue after confirmation.
                TestCase.assertFalse(workInstruction.isSuspended());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                TestCase.assertFalse(wi2.isSuspended());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testRailPDSLiftOnInvalidSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareJobs(context);
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);


                prepareGeodeticDataWithCartesianPoints(context);

                assertLogin(CHE_NATURAL_KEY.toString(), context);
                assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
                assertJobList(context);
                assertDispatchJob(context);

                assertPDSLiftOnInvalidSlot(context);
                assertConfirmContainerContainer(context);

            }

            private void assertPDSLiftOnInvalidSlot(IEcn4Context inContext) throws Exception {
                // An all-zero geodetic position is used as a slot that does not resolve. The
                // expected outcome is the same as for an empty slot.
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='000.0' Longitude='000.0' Height='000' Heading='000.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // An unresolvable lift position also ends in FORM_CONFIRM_CONTAINER rather than an
                // error, and both work instructions must stay unsuspended.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                TestCase.assertFalse(workInstruction.isSuspended());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                TestCase.assertFalse(wi2.isSuspended());
            }
        };

        template.initAndExecute();
    }

}
