package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest{
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testTruckPullAndConfirmEquipmentFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AD", 3, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                prepareChassis("TEST0000003", context);
                // TEST0000004 is created here at 228A02 before it is turned into a chassis. The
                // other test keys are looked up without being created.
                WorkFlowTestUtil.createNewContainerIfNotExist(context, 9904L, ContainerNaturalKey.get("TEST0000004"), "228A02");
                prepareChassis("TEST0000004", context);

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container1);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container2);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), context);
                TestCase.assertNotNull(chassis3);
                Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), context);
                TestCase.assertNotNull(chassis4);


                DomainModelTestUtil.updateContainerPosition(container1.getNaturalKey(), "228A01", context);
                DomainModelTestUtil.updateContainerPosition(container2.getNaturalKey(), "228A02", context);
                DomainModelTestUtil.updateContainerPosition(chassis3.getNaturalKey(), "228A01", context);
                DomainModelTestUtil.updateContainerPosition(chassis4.getNaturalKey(), "228A02", context);

                // Both origin slots get "TTT" so truck pulls there are accepted. Without it, the
                // pulls from 228A01 and 228A02 below would be refused.
                setMoveKindsAllowed("228A01", "TTT", context);
                setMoveKindsAllowed("228A02", "TTT", context);

                marryContainersToChassis(chassis3, context, container1);
                marryContainersToChassis(chassis4, context, container2);

                prepareTrucks(context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01", _workInstructionKeyHolder1, "286A01", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "228A02", _workInstructionKeyHolder2, "286A03", context);

                // Truck 724 completely successful flows
                {
                    // The first dispatch finds the truck away from the origin. Later dispatches of
                    // the same instruction report EMPTY_AT_ORIGIN, because the truck was last
                    // parked at 228A01.
                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                    // The chassis-only form of the pull. Naming chassis 3, which carries container
                    // 1, is enough to load the truck.
                    assertPullResponse("228A01", "", chassis3.getEquipmentId(), "", "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);
                    assertParkInLocation("228A01", "FORM_TRUCK_IDLE", context);

                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // The chassis id is a single space, so isNotBlank treats it as absent and the
                    // single-container form with an empty EQID is sent. This checks that a pull
                    // naming only a position still completes.
                    assertPullResponse("228A01", "", " ", "", "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);
                    assertParkInLocation("228A01", "FORM_TRUCK_IDLE", context);

                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // The container-only form of the pull, naming container 1 by its id with no
                    // chassis.
                    assertPullResponse("228A01", "", "", container1.getEquipmentId(), "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);
                    assertParkInLocation("228A01", "FORM_TRUCK_IDLE", context);

                    // Error conditions
                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // Both a " " chassis and an empty chassis with no location fall through to the
                    // container form with empty EQID and PPOS. The expected reply is the "no
                    // container or TBD unit" error, and the truck stays on
                    // FORM_TRUCK_EMPTY_AT_ORIGIN.
                    assertPullResponse("", "", " ", "", "", "FORM_TRUCK_EMPTY_AT_ORIGIN", "The truck pull message did not specify a container or a TBD unit", context);
                    assertPullResponse("", "", "", "", "", "FORM_TRUCK_EMPTY_AT_ORIGIN", "The truck pull message did not specify a container or a TBD unit", context);
                    assertPullResponse("badpos", "", " ", "", "", "FORM_TRUCK_EMPTY_AT_ORIGIN", "Invalid yard position", context);

                    // Pulling from 228A02 while work instruction 1 points at 228A01 must not
                    // finish the job outright. It asks the driver to confirm which container was
                    // pulled.
                    assertPullResponse("228A02", "", " ", "", "", "FORM_CONFIRM_CONTAINER_PULLED", "No Error", context);
                    // Naming TEST0000002 at 228A02 confirms the swap. The reply text names both
                    // containers, and the truck then goes laden, parking at 228A03.
                    assertPullResponse("228A02", "", " ", "TEST0000002", "", "FORM_TRUCK_LADEN_TO_DEST", "Container TEST0000001 is swapped with TEST0000002 yard-Admin 2 1", context);
                    assertParkInLocation("228A03", "FORM_TRUCK_IDLE", context);
                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // Puts chassis 4 and container 2 back at new slots after the swap. Work
                    // instruction 2 is then rebuilt from 228A01, so the next pull has a fresh
                    // origin.
                    DomainModelTestUtil.updateContainerPosition(chassis4.getNaturalKey(), "228A02", context);
                    DomainModelTestUtil.updateContainerPosition(container2.getNaturalKey(), "228A01", context);
                    WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "228A01", _workInstructionKeyHolder2, "286A01", context);
                    assertDispatchTruckJob(context, _workInstructionKeyHolder2, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // Container 2 sits at 228A01 but is not yet on chassis 3, so the pull still
                    // needs confirmation.
                    assertPullResponse("228A01", "", " ", "", "", "FORM_CONFIRM_CONTAINER_PULLED", "No Error", context);

                    // Marrying both containers onto chassis 3 lets the same pull at 228A01 resolve
                    // straight to laden-to-destination with no confirm step.
                    marryContainersToChassis(chassis3, context, container1, container2);
                    assertPullResponse("228A01", "", " ", "", "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);


                }

            }


            private void prepareTrucks(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String[] eqids = new String[]{"724", "720"};

                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are stored as ordinals in long fields and are set
                    // directly, so both trucks run through truck forms.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);

                    // Each truck must report available and land on FORM_TRUCK_IDLE before any
                    // dispatch. Otherwise the later 2609 polls would return a different form.
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws IOException, SAXException, XpathException {
                String cheID = inCheNaturalKey.value();
                String inputMsg =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void assertDispatchTruckJob(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Ecn4Exception, IOException, SAXException, XpathException {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The dispatch always targets truck 724 with a single work instruction. The 2609
                // poll that follows reads back the form the dispatch produced.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void assertPullResponse(String inLocation1, String inLocation2, String inChassisID, String inContainerID1, String inContainerID2, String inExpectedForm, String inExpectedMessage, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String pdsRequestType1 =
                        "<message type='2630' MSID='1'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='" + inLocation1 + "' CHASSIS='" + inChassisID + "'/>" +
                        "  </che>" +
                        "</message>";
                final String pdsRequestType2 =
                        "<message type='2630' MSID='2'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <container EQID='" + inContainerID1 + "'>" +
                        "      <position PPOS='" + inLocation1 + "'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                final String pdsRequestType3 =
                        "<message type='2630' MSID='3'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <container EQID='" + inContainerID1 + "'>" +
                        "      <position PPOS='" + inLocation1 + "'/>" +
                        "    </container>" +
                        "    <container EQID='" + inContainerID2 + "'>" +
                        "      <position PPOS='" + inLocation2 + "'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // Picks the pull message shape by its fields. A non-blank chassis id wins and
                // sends a position-only pull carrying CHASSIS. Otherwise a non-blank second
                // container sends the two-container form, and anything else sends the
                // single-container form. A chassis id of " " counts as blank here, yet it is still
                // written into the XML when another branch is not taken.
                final String inputMsg =
                        StringUtils.isNotBlank(inChassisID) ?
                                pdsRequestType1 : StringUtils.isNotBlank(inContainerID2) ?
                                pdsRequestType3 : pdsRequestType2;


                // The reply is matched with contains(), so expected messages may be leading
                // fragments of the full display text. "No Error" must appear literally.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inExpectedMessage + "')]", inContext);
                // The form is checked with a separate 2609 poll after the pull, not from the pull
                // reply itself.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='" + inExpectedForm + "']", inContext);

            }

            private void assertParkInLocation(String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg =
                        "<message type='2630' MSID='5'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='" + inLocation + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testTruckPullsBareUnusedChassisAndParksFromUnavailable() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // Clearing the container keys on work instruction 1 detaches it from any
                // container. The truck therefore holds no job, and the bare-chassis pull is judged
                // against an unavailable truck.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);
                pullSpecificChassis(context);
                parkChassisSomewhereElse(context);
            }


            // Unlike the first test, these trucks are logged in but never made available, so they
            // stay on FORM_TRUCK_UNAVAILABLE.
            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[]{"724", "720"};

                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg =
                    "<message type='2630' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='724' action='Pull'>" +
                    "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                    "  </che>" +
                    "</message>";
                // The pull is refused as not applicable, yet the chassis is still recorded on the
                // truck. The checks below expect HAS_SPECIFIC_TRAILER with TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Warning: Received action PULL bare chassis TEST0000001 for position AF211: Request Not Applicable')]", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();

                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }

            private void parkChassisSomewhereElse(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='293A05' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // The park is also reported as not applicable, but the chassis position still
                // moves. Container key 1 names the same unit that was made a chassis, so its slot
                // becomes 293A05.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Warning: Received action PARK for position 293A05: Request Not Applicable')]", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The position is read through the container key, because TEST0000001 is both the
                // container key and the prepared chassis.
                TestCase.assertEquals("293A05", container.getContainerPosition().getLocSlot());
            }

        };

        template.initAndExecute();
    }

}
