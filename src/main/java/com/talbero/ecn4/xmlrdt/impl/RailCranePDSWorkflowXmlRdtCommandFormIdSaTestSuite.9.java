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

@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    // Keys of the two work instructions the cancel-job configuration loads; only the not-lifting
    // test reads them.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailPDSNotLiftingDispatchedContainer() {
        // Uses the LBCT_CANCEL_JOB configuration; the other tests run on DEFAULT.
        CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Setup order matters: rail car, jobs and data must exist before the RMG is
                // prepared and the geodetic points are mapped, and login must precede becoming
                // available and asking for the job list.
                createRailCar(context);
                prepareJobs(context);
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                prepareGeodeticDataWithCartesianPoints(context);
                assertLogin(CHE_NATURAL_KEY.toString(), context);
                assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
                assertJobList(context);
                assertDispatchJob(context);
                // The 2630 lift here is sent without a prior lift confirmation and must still be
                // accepted.
                assertPDSLiftContainer(context);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='' JPOS='CTR'>       <geodeticData  Latitude='110.1' Longitude='111.1' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When
                //2630 lift is accepted without a lift confirmation
                //Then
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // After the lift, the work list still holds one entry, but it names TEST0000002
                // rather than the first dispatched job's container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                // The lift leaves the first work instruction suspended while the second is
                // dispatched, so the two key holders must stay matched to the jobs loaded by
                // prepareJobs.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                TestCase.assertTrue(workInstruction.isSuspended());
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                TestCase.assertTrue(wi2.isDispatched());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRailPDSDischargeToAlternateSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                // Both discharge tests share this setup, a 40 on top of a 20, and differ only in
                // the reported lift and drop coordinates.
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);
                //Given
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);
            }

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                // Asks for one job starting at TEST0000001 while idle; the following 2609 poll
                // must report two jobs in total.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                // When & Then
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Accepting the job list leaves the CHE idle in its job step but already WORKING
                // as a machine.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Action A on the job list selects TEST0000001, which moves the form to
                // FORM_DISPATCH with exactly one unit of work.
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg1,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>    </position>  </che></message>";

                //When & Then
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When
                Document outputMessage = sendRequest(inputMsg, inContext);

                // Only a non-null reply is checked here; the outcome is verified through the
                // container's stored position.
                TestCase.assertNotNull(outputMessage);

                //Then
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                // 'Y' means the container was placed in the yard rather than left on the CHE or
                // rail car.
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A06.A", yardPos);
                //Get cartesian coords of the slot position
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // Drop position Latitude 120.1 / Longitude 121.1 resolves to slot 330A06.A, whose
                // stored PDS point is (77.8, 88.8); Z stays 440, the reported drop height.
                TestCase.assertEquals(77.8d, yardPoint.getX());
                TestCase.assertEquals(88.8d, yardPoint.getY());
                TestCase.assertEquals(440d, yardPoint.getZ());
            }
        };
        // initAndExecute builds the cache from the configuration and then runs execute above; each
        // test gets its own template, so no state carries over between tests.
        template.initAndExecute();
    }

    @Test
    public void testRailPDSDischargeNoSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);
                //Given
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);
            }

            // Same as in the alternate-slot test; it is repeated in each anonymous template
            // because the helpers are private to it.
            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                // When & Then
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg1,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='100.0' Longitude='199.0' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                //given
                String inputMsg1 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>  <che CHID='720'>    <container EQID='TEST0000001' JPOS='CTR' />  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When
                Document outputMessage = sendRequest(inputMsg, inContext);

                // Again only presence of a reply is checked; the chosen slot and its coordinates
                // carry the real expectation.
                TestCase.assertNotNull(outputMessage);

                //Then
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A04.A", yardPos);
                //Get cartesian coords of the slot position
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // Drop position Latitude 120.0 / Longitude 121.0 resolves to slot 330A04.A at
                // (77.1, 88.1), so a 0.1 shift in the reported position picks a different slot
                // than the alternate-slot test.
                TestCase.assertEquals(77.1d, yardPoint.getX());
                TestCase.assertEquals(88.1d, yardPoint.getY());
                TestCase.assertEquals(440d, yardPoint.getZ());
            }
        };
        template.initAndExecute();
    }
}
