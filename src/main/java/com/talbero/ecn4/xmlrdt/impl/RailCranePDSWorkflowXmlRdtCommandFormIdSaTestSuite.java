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

/**
 * Rail crane PDS workflow tests that drive job list, dispatch, lift and drop requests
 * and check the resulting container and crane state.
 */
@Test(groups = "xmlrdt")
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private static final String QUEUE = " yard-Admin ";

    @Test()
    public void testRailPDSLoad() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                // The bottom/top layout loaded here is what the two drops rely on: container 1
                // must land in the bottom slot before container 2 can be placed on top.
                prepareDataLoad20Bottom40Top(context);
                // Lift and drop positions are sent as geodetic data; this mapping is what turns
                // them into the slot and PDS coordinates asserted after each drop.
                prepareGeodeticDataWithCartesianPoints(context);

                // The six steps share one crane and one context and must run in this order: each
                // lift needs the dispatch before it, and the second drop stacks onto the first.
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToRailCarBottom(context);

                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                assertPDSDrop2ToRailCarTop(context);
            }

            // Takes container 1 as the crane's job, checking the crane stays IDLE and WORKING
            // between the list and the accept.
            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {

                // Type 2724 with fromEQID and size 1 asks for a job list window starting at
                // container 1.
                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // totalCnt is 2 here because both containers are still open jobs; after the first
                // move it drops to 1.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                         "//joblist[@totalCnt='2']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Action 'A' on the job list form accepts container 1; the reply must switch the
                // form to FORM_DISPATCH.
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);

                // Exactly one work item after the accept shows only container 1 was dispatched.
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
            }

            // Lifting with action 'L' must move the form from FORM_DISPATCH to
            // FORM_DISPATCH_LIFTED; the drop below is sent from that form.
            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            // Dropping with action 'D' from the lifted form; the container position is then read
            // back rather than taken from the reply.
            private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();

                String YardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB1", YardPos);

                char locType = cntrPos.getLocType();
                // 'R' is the location type expected for a rail car slot.
                TestCase.assertEquals('R', locType);

                // dropped on MYCAR1.AB1
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // Expected 11.1 and 22.1 are checked exactly with Double.equals, so they must be
                // the exact doubles the drop handler stores; a computed value that differs in the
                // last bit fails here.
                TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.1), Double.valueOf(yardPoint.getY()));
                // Z is 440, the Height sent in the drop message, while X and Y are not the sent
                // Longitude and Latitude, so the drop records a coordinate derived from the
                // geodetic data, not a copy of it.
                TestCase.assertEquals(Double.valueOf(440), Double.valueOf(yardPoint.getZ()));
            }

            // Repeats the dispatch for container 2 and also checks its rail details in the job
            // list.
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                String response = assertMessageRequestResponse(inputMsg, inContext);

                assertXPath("/message[@formId='FORM_JOB_LIST']", response);
                // Only one job is left because container 1 was already placed.
                assertXPath("//joblist[@totalCnt='1']", response);
                assertXPath("//container[@ITRN='MYTRAIN1']", response);
                assertXPath("//container[@OTRN='MYTRAIN2']", response);
                // The track and spot come from the rail car set up by createRailCar.
                assertXPath("//position[@TRACK='4']",response);
                assertXPath("//position[@SPOT='2']",response);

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
                        "//container[@EQID='TEST0000002']",
                        inContext);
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
                // Same Latitude and Longitude as the first drop; only Height changes, 440 to 730,
                // and that alone must move the container from the bottom slot AB1 to the top slot
                // AT1 of the same car.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();

                char locType = cntrPos.getLocType();
                TestCase.assertEquals('R', locType);

                String YardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AT1", YardPos);

                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // 11.2 and 22.2 differ from the first drop's 11.1 and 22.1 even though the sent
                // horizontal position is the same, so X and Y follow the resolved slot, not the
                // raw input.
                TestCase.assertEquals(Double.valueOf(11.2), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
                // Z echoes the 730 Height sent in the drop message, just as the first drop echoed
                // 440.
                TestCase.assertEquals(Double.valueOf(730), Double.valueOf(yardPoint.getZ()));
            }
        };
        // Nothing above runs until this call sets up the cache and invokes execute.
        template.initAndExecute();
    }
}
