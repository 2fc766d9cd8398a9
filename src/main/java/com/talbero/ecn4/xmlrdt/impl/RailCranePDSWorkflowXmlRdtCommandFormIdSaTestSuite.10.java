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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs through the xmlrdt suite of rail-crane PDS tests, where the work instruction keys,
 * container ids and CHE '720' must all match the data loaded by the base class helpers.
 */
@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testRailPDSUndispatchedLiftAndDrop() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                prepareRMGs(context);
                prepareRailCntrData(context);
                prepareGeodeticDataWithCartesianPoints(context);

                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);

                assertPDSLiftContainer2(context);
                assertPDSDrop2ToRailCar(context);

            }


            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='L'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";


                    // Both the position message (2630) and the container identification message
                    // (2631) are expected to answer FORM_REHANDLE. No work instruction is linked,
                    // so the lift is handled as a rehandle.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

                {
                    inputMsg =
                            "<message type='2631' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <container EQID='TEST0000001' JPOS='CTR' />" +
                                    "  </che>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";

                    final Document outputMessage = sendRequest(inputMsg, inContext);
                    TestCase.assertNotNull(outputMessage);


                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    ContainerPosition cntrPos = container.getContainerPosition();

                    char locType = cntrPos.getLocType();
                    TestCase.assertEquals('Y', locType);

                    String yardPos = cntrPos.getLocSlot();
                    // The resolved slot must be a wheeled yard slot ('Y', "330A04.A"). It is not
                    // the "330A06.A" slot that container 2 started in.
                    TestCase.assertEquals("330A04.A", yardPos);

                    Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                    TestCase.assertNotNull(yardPoint);
                    // The expected X and Y are the Cartesian point that the prepared geodetic data
                    // pairs with the drop latitude and longitude (120.0, 121.0). They are not a
                    // conversion of those values, so changing the message coordinates means
                    // changing the prepared points too.
                    TestCase.assertEquals(Double.valueOf(77.1), Double.valueOf(yardPoint.getX()));
                    TestCase.assertEquals(Double.valueOf(88.1), Double.valueOf(yardPoint.getY()));
                    // Z keeps the message Height of 440 as given, so the expected value is 440.0.
                    TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));

                }

            }


            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    // The lift point (120.1, 121.1) lies next to the earlier drop point (120.0,
                    // 121.0) without being equal to it.
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='L'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";


                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

                {
                    inputMsg =
                            "<message type='2631' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <container EQID='TEST0000002' JPOS='CTR' />" +
                                    "  </che>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

            }

            private void assertPDSDrop2ToRailCar(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='110.1' Longitude='111.1' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";

                    final Document outputMessage = sendRequest(inputMsg, inContext);
                    TestCase.assertNotNull(outputMessage);


                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    TestCase.assertNotNull(container);
                    ContainerPosition cntrPos = container.getContainerPosition();

                    char locType = cntrPos.getLocType();
                    TestCase.assertEquals('R', locType);

                    String yardPos = cntrPos.getLocSlot();
                    // The drop at (110.1, 111.1) must resolve to rail slot "MYCAR1.AB2". Container
                    // 1 was seeded at "MYCAR1.AB1", so this proves the match picks a different
                    // slot on the same car.
                    TestCase.assertEquals("MYCAR1.AB2", yardPos);

                    Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                    TestCase.assertNotNull(yardPoint);
                    TestCase.assertEquals(Double.valueOf(44.1), Double.valueOf(yardPoint.getX()));
                    TestCase.assertEquals(Double.valueOf(55.1), Double.valueOf(yardPoint.getY()));
                    TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));

                }

            }

            private void prepareRailCntrData(IEcn4Context inContext) {

                // The shared RL_LOAD parameter is set to "1" before the yard block and transfer
                // zone changes, so every following step runs with rail loading enabled.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");


                // Block "AG" is given block type 3 and then associated with transfer zone "AF".
                // The drop at the wheeled slot depends on this pairing to resolve to a yard slot.
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);


                // Clearing the container gkey and pkey on all three work instructions unlinks them
                // from their containers, so the later lifts of TEST0000001 and TEST0000002 find no
                // matching work and are answered with FORM_REHANDLE instead of a dispatch form.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);


                // The two containers swap places compared with the final expectations. Container 1
                // starts on the rail car and is dropped into the yard, and container 2 starts in
                // the yard and is dropped onto the rail car, so each drop assertion shows a real
                // change of location.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "330A06.A", inContext);


            }

        };


        // initAndExecute runs the anonymous execute body. Every helper above is called in order on
        // the same context, so the later steps depend on the state left by the earlier ones.
        template.initAndExecute();

    }

    @Test
    public void testRailPDSLiftAndDropSameSlotGeodetic() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);

                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDropContainer1ToSameSlot(context);


            }




            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                    "  </che>" +
                                    "</message>";

                    // Requesting a job list from the idle form with fromEQID must switch the form
                    // to FORM_JOB_LIST before the refresh (2609) can report the list.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                    inputMsg =
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>";
                    // totalCnt='2' reflects the discharge data from
                    // prepareDataDischarge40Top20BottomeData. The test depends on that data set
                    // providing exactly two jobs.
                    assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='2']", inContext);

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    CheECState ecState = che.getECState();
                    // Right after the job list request, the CHE is WORKING but its job step is
                    // still IDLE, because nothing is dispatched until the action='A' message.
                    TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                    TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                }

                { //dispatch the first work
                    inputMsg =
                            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                    "  <che CHID='720' action='A'>" +
                                    "    <container EQID='TEST0000001'/>" +
                                    "  </che>" +
                                    "</message>";

                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                    inputMsg =
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>";
                    // After the dispatch, each refresh must show exactly one work item, and that
                    // item must be TEST0000001.
                    assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);


                    inputMsg =
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);


                }

            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                    "  <che CHID='720' action='L'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";


                    // The lift is sent from FORM_DISPATCH at Height 730. This is the same point
                    // used by the drop, so the lift and drop resolve to the same slot.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                }

            }

            private void assertPDSDropContainer1ToSameSlot(IEcn4Context inContext) throws Exception {

                String inputMsg;
                {
                    // The drop reuses the exact lift coordinates (100.0, 101.0, 730). The
                    // container must therefore land back on the rail car at the top tier slot
                    // "MYCAR1.AT1" rather than being sent to a yard slot.
                    inputMsg =
                            "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";

                    final Document outputMessage = sendRequest(inputMsg, inContext);
                    TestCase.assertNotNull(outputMessage);


                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    ContainerPosition cntrPos = container.getContainerPosition();

                    char locType = cntrPos.getLocType();
                    TestCase.assertEquals('R', locType);

                    String yardPos = cntrPos.getLocSlot();
                    TestCase.assertEquals("MYCAR1.AT1", yardPos);

                    Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                    TestCase.assertNotNull(yardPoint);
                    TestCase.assertEquals(Double.valueOf(11.2), Double.valueOf(yardPoint.getX()));
                    TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
                    // Z follows the message Height of 730 rather than a stored slot height.
                    TestCase.assertEquals(Double.valueOf(730.0), Double.valueOf(yardPoint.getZ()));

                }
            }



        };

        template.initAndExecute();
    }

}
