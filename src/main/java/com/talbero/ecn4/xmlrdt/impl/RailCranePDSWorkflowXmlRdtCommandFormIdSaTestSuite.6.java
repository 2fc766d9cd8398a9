package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * These natural keys have to match the EQID values in the XML messages; the drop assertions
     * use them to look the containers up again.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    @Test
    public void testRailPDSLoadTopTierValidation2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                // Loads a 20-foot container into the bottom tier and a 40-foot container into the
                // top tier; the two drop methods below rely on this order.
                prepareDataLoad20Bottom40Top(context);
                prepareGeodeticDataWithCartesianPoints(context);

                // Each step moves CHE 720 through FORM_IDLE, FORM_JOB_LIST, FORM_DISPATCH and
                // FORM_DISPATCH_LIFTED in turn, so reordering these calls breaks the form
                // transitions the assertions expect.
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToRailCarBottom(context);

                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                // Must run after the first drop, because the top-tier slot only makes sense once
                // the bottom tier is occupied.
                assertPDSDrop2ToRailCarTop(context);
            }

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                // Request the job list from the idle form
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Each request asserts the formId of the reply, so a failure here means the server
                // did not accept the transition from the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Type 2609 is sent only to read back the current CHE state; both containers must
                // still be in the job list at this point.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // check CHE state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                // After asking for the job list the CHE is expected to be idle on its job step,
                // though already counted as working.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Select the container from the job list
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Selecting TEST0000001 should leave exactly one work item, and it must be that
                // container.
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // The lift coordinates differ from the drop coordinates; the lift only has to be
                // accepted and move the form to FORM_DISPATCH_LIFTED.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) throws Exception {
                // Drop onto the bottom tier of the rail car
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='444' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                // 'R' marks a rail location; the discharge test expects 'Y' for the yard.
                TestCase.assertEquals('R', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB1", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // The drop reported Latitude 100.0 / Longitude 101.0, yet the stored point is 11.3
                // / 22.3, so the PDS coordinates are resolved through the prepared geodetic data
                // rather than copied from the message.
                TestCase.assertEquals(Double.valueOf(11.3), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.3), Double.valueOf(yardPoint.getY()));
                // Height is carried through unchanged: 444 here against 445 for the second drop,
                // and that one-unit difference is what separates the bottom slot from the top slot
                // at the same latitude and longitude.
                TestCase.assertEquals(Double.valueOf(444),  Double.valueOf(yardPoint.getZ()));
            }

            // The CHE is already back on FORM_JOB_LIST after the first drop, so this step goes
            // straight to selection without requesting the list from FORM_IDLE.
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {
                // Select the container from the job list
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
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop2ToRailCarTop(IEcn4Context inContext) throws Exception {
                // Drop onto the top tier of the rail car
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='445' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                String yardPos = cntrPos.getLocSlot();
                // Expected to land in the top tier because the bottom tier was filled by the first
                // container and the reported height is one unit higher.
                TestCase.assertEquals("MYCAR1.AT1", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // The same latitude and longitude as the first drop resolve to 11.5 / 22.5 here,
                // so the stored point tracks the tier chosen from the height, not only the
                // horizontal position.
                TestCase.assertEquals(Double.valueOf(11.5), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.5), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(445),  Double.valueOf(yardPoint.getZ()));
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testRailPDSDischarge() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                // Sets up the reverse case: a 40-foot container on top and a 20-foot container on
                // the bottom, both discharged from the rail car to the yard.
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);

                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                // Lifts from the rail car coordinates and drops at Latitude 120.0 / Longitude
                // 121.0, the point the load test used as its lift position.
                assertPDSDrop1ToWheeledSlot(context);
                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                assertPDSDrop2ToWheeledSlot(context);
            }

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                // Request the job list from the idle form
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // check CHE state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Select the container from the job list
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                // A Height of 730 is accepted for the lift, which shows the lift step does not
                // require the height to match a slot tier.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                // Drop to DropZone with existing location (cell) in yard
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A04.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // The drop point 120.0 / 121.0 resolves to slot 330A04.A at 77.1 / 88.1, and the
                // height of 440 is kept as Z.
                TestCase.assertEquals(Double.valueOf(77.1), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(88.1), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(440),  Double.valueOf(yardPoint.getZ()));
            }

            // Unlike the load test, this test requests the job list again from FORM_IDLE, so the
            // CHE is expected to return to FORM_IDLE after a drop to the yard.
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {
                // Request the job list from the idle form
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The job list is still expected to report a total of 2 even after the first
                // container has been discharged.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // check CHE state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Select the container from the job list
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
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop2ToWheeledSlot(IEcn4Context inContext) throws Exception {
                // Drop to DropZone with existing location (cell) in yard
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                // A slight shift to 120.1 / 121.1 resolves to the neighboring slot 330A06.A at
                // 77.8 / 88.8, so the two drops must not share the same coordinates.
                TestCase.assertEquals("330A06.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(Double.valueOf(77.8), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(88.8), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(440),  Double.valueOf(yardPoint.getZ()));
            }
        };
        template.initAndExecute();
    }

}
