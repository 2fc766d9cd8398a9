package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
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
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = { "xmlrdt" })
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);
    // This key uses the same id as _containerNaturalKey1, so both fields name one container; the
    // first test moves that unit as a chassis and also nominates it through _containerNaturalKey1.
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("TEST0000001");


    // Fetch Chassis
    @Test
    public void testChassisPositionAfterCheckToolWhileTruckTriesToPull() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // set the yard block type of AF and CF to 3
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // The same block type is used for both AF and CF, and it is also used for AD in
                // the bare-pull test.
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                // updates chassis position to "295A11", i.e. Yard.
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1, "295A11", Updater.CACHE, context);

                // creating work instruction 9904
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, // pool
                        1L, // move kind
                        _containerNaturalKey4, // container
                        "332A03.A"); // position

                // add movement
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "332A03.A", _workInstructionKeyHolder4, "301A14.A", context);

                // nominate the chassis for the truck's job
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("720"), context);

                // The truck is logged in and made available only after its job and chassis are set
                // up, so it is idle and ready when the dispatch arrives.
                prepareTruck(context);

                // Runs last because it needs the chassis position, the work instruction, the
                // nomination and a logged-in available truck all in place.
                assertPPOSPositionAfterCheckToolWhileTruckFetchesTrailer(context);
            }

            private void prepareTruck(IEcn4Context inContext) {
                final String eqid = "720";

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                TestCase.assertNotNull(che);
                // The kind and operating mode are set straight on the cached object as ordinals
                // cast to long, so these fields hold the enum position rather than the enum
                // itself.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // Login must come before the availability message, which is sent as this logged-in
                // equipment.
                loginEquipment(eqid, inContext);

                becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);

            }

            private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                // Become total available
                String inputMsg = "" + "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inEqid + "' TRAL='N'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>" + "    </user>"
                        + "  </che>" + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertPPOSPositionAfterCheckToolWhileTruckFetchesTrailer(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Dispatching work instruction 9904 to truck 720 with chassis TEST0000001 should
                // put the truck on the fetch-trailer form; the position asserts below depend on
                // the truck being in that state.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder4), _containerNaturalKey1);
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);


                // get chassis
                Container chassisBeforeCheckTool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassisBeforeCheckTool);
                String pposBeforeChecktool = chassisBeforeCheckTool.getLocSlot();
                TestCase.assertEquals("295A11", pposBeforeChecktool);

                final String message = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/></message>";
                // Before the check tool runs, the truck's work must still report the yard slot set
                // in execute; the second read-back after the move is only meaningful if this one
                // passes.
                assertMessageRequestResponseXPath(message, "//work[@chassisPos='295A11']", inContext);

                // move chassis to "295A13.1" through the check tool
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1,
                        "295A13.1", Updater.XPS_CHECK_TOOL, inContext);

                // give the position update time to reach the truck's work
                TimeUnit.SECONDS.sleep(5);
                // The expected slot is "295A13", not the "295A13.1" written by the check tool, so
                // the truck's work reports the chassis position without the trailing ".1" part.
                assertMessageRequestResponseXPath(message, "//work[@chassisPos='295A13']", inContext);
            }
        };

        cacheTemplate.initAndExecute();
    }

    @Test
    public void testTruckPullAndParkBareChassisFromIdle() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // Both container keys of work instruction 1 are set to 0, so it points at no
                // container and cannot compete with the bare-chassis pull below.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                WorkFlowTestUtil.setYardBlockType("AD", 3, context );

                // Reads the CITC bin inside a read action; the test only continues when the lookup
                // ran without an exception and found the bin.
                AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
                        TestCase.assertNotNull(citBin);
                    }
                };

                ActionResult<Void> actionResult = citAction.execute();
                TestCase.assertFalse(actionResult.hasException());

                // Chassis lists are looked up by the block purpose name, so the CITC name acts as
                // a position here.
                List<Container> citContents = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), context);
                // The CITC bin must start empty so that the non-empty check after the pull shows
                // the pulled chassis went there.
                TestCase.assertTrue(citContents.isEmpty());

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                assertPullChassis(context);

                // Parking depends on the pull above having attached TEST0000001 to truck 724.
                assertParkChassis(context);
            }

            private void assertPullChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='1'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                final String message = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>";

                assertMessageRequestResponseXPath(message, "//che[@CHASSIS='TEST0000001']", inContext);
                // After a bare pull the truck stays on the idle form, since no work instruction is
                // tied to the chassis.
                assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);

                List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
                // While the truck holds the pulled chassis, the chassis is reported in the CITC
                // bin and not in its old slot.
                TestCase.assertFalse(containerList.isEmpty());
            }


            private void assertParkChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                final String inputMsg = "" + "<message type='2630' MSID='2'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='228A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                final String message = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>";

                assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                // Once parked, the truck has no trailer, and the chassis is found at the park slot
                // 228A01.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);

                List<Container> containerList = ChassisOperations.getChassisListFromPosition("228A01", inContext);
                TestCase.assertFalse(containerList.isEmpty());
            }
        };

        cacheTemplate.initAndExecute();
    }


    @Test
    public void testTruckPullNominatedChassis() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // Both container keys of work instruction 3 are cleared to 0 so that it does not
                // hold a container during this test.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000003", context);

                // Chassis TEST0000003 is nominated for the job carrying _containerNaturalKey2
                // under work instruction 2, assigned to truck 724.
                prepareNominatedChassis(ContainerNaturalKey.get("TEST0000003"), _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);
                // The truck must have received the nominated-chassis job before the pull, because
                // the pull below gives no chassis id.
                assertReceiveNominatedChassisJob(context);

                assertPullNoID(context);
            }

            private void assertPullNoID(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // The pull message gives no position and no chassis, so the chassis has to come
                // from the nomination.
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='724' action='Pull'/></message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);


                final String response = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>";

                assertMessageRequestResponseXPath(response, "//che[@CHASSIS='TEST0000003']", inContext);
                // Unlike the bare pull, pulling the nominated chassis moves the truck on to the
                // empty-to-origin form of its job.
                assertMessageRequestResponseXPath(response, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                // The attached chassis id matches the nominated one even though the pull message
                // never named it.
                TestCase.assertEquals("TEST0000003", trail1);
            }
        };

        cacheTemplate.initAndExecute();
    }


}
