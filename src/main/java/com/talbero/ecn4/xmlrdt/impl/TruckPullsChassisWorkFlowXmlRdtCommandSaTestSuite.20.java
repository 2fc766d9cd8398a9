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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Three scenarios share one fixture: two yard moves plus a nominated-chassis pairing, run under
 * different reserved-pull configurations, so the outcomes can be compared directly.
 */
@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);

    @Test
    public void testTruckPullsAnotherNominatedDispatchedChassisDifferentToNominated() {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "332A03.A", _workInstructionKeyHolder3, "301A14.A", context);
                // Zeroing both container keys on the move's work instruction detaches the
                // container, leaving only the chassis for the nomination that follows.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // 9904L matches _workInstructionKeyHolder4, so the lookup just below and the
                // dispatch to 720 both find this work instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey4, "338C15.A");

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
                assertNotNull(wi4);
                // Argument order follows the call below: chassis TEST0000001 is nominated to truck
                // 720 for the work instruction of TEST0000004.
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("720"), context);
                // Chassis TEST0000003 is nominated to truck 724 for the work instruction of
                // TEST0000002, so both trucks now hold a different reserved chassis.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);
                // prepare truck 724
                prepareTrucks(context);
                assertReceiveNominatedChassisJob(context);
                // Truck 720 must be on FORM_TRUCK_FETCH_TRAILER with TEST0000001 nominated before
                // 724 tries to pull it; otherwise the pull would not be contending for a reserved
                // chassis.
                assertReceiveNominatedChassisJob720(context);
                // truck 724 pulls chassis TEST0000001 while truck 720 keeps a nominated trailer
                pullSpecificChassis(context);
            }

            private void assertReceiveNominatedChassisJob720(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The dispatch is for TEST0000001, the chassis nominated to 720, which moves 720
                // onto the fetch-trailer form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder4), _containerNaturalKey1);
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                assertEquals("TEST0000001", trail1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                //  Fetch Some Trailer
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // A type 2630 message with action 'Pull' on FORM_TRUCK_FETCH_TRAILER asks to take
                // the named chassis; 'No Error' means it was accepted even though another truck
                // has it nominated.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // Type 2609 re-queries truck 724's state; the attached CHASSIS attribute shows the
                // pull took effect.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//che[@CHASSIS='TEST0000001']", inContext);
                // Once the pull is accepted the next form is FORM_TRUCK_EMPTY_TO_ORIGIN; 724 does
                // not go back to fetching a trailer.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // HAS_SPECIFIC_TRAILER means the driver chose the chassis directly, not by
                // nomination.
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                assertEquals("TEST0000001", trail1);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
                // Truck 720 started with TEST0000001 nominated; once 724 pulls it, 720 must move
                // over to TEST0000003, so this asserts the nomination was handed over rather than
                // lost.
                assertEquals("TEST0000003", trail);
            }

        }.initAndExecute();
    }


    @Test
    public void testTruckPullsAnotherNominatedChassisDifferentToNominatedReservePullNotAllowed() {

        new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "332A03.A", _workInstructionKeyHolder3, "301A14.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey4, "338C15.A");

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
                assertNotNull(wi4);
                // Here truck 721, not 720, holds TEST0000001, and 721 is never logged in or
                // dispatched, so the reservation alone has to block the pull.
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("721"), context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);
                // prepare truck 724
                prepareTrucks(context);
                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                //  Fetch Some Trailer
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // With TestConfiguration.DISALLOW_RESERVED_PULL, pulling TEST0000001 is rejected
                // because that chassis is nominated to another truck; the response carries this
                // rejection text instead of 'No Error'.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for reserved trailer: TEST0000001')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000002']", inContext);
                // After a refused pull, truck 724 stays on FORM_TRUCK_FETCH_TRAILER and keeps its
                // own job for TEST0000002.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                // A rejected pull must leave 724's nominated chassis TEST0000003 untouched.
                assertEquals("TEST0000003", trail1);
            }
        }.initAndExecute();

    }

    @Test
    public void testTruckPullsAnotherNominatedChassisReservePullAllowed() {

        new CacheTemplate(TestConfiguration.ALLOW_RESERVED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "332A03.A", _workInstructionKeyHolder3, "301A14.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey4, "338C15.A");

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
                assertNotNull(wi4);
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("721"), context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);
                // prepare truck 724
                prepareTruck("724",context);
                // prepareTruck already logs the truck in; this second login sits directly before
                // the unavailable step.
                loginEquipment("724", context);
                unavailableEquipment("724", context);
                // With reserved pulls allowed, 724 is logged in, set unavailable, and is then
                // expected to pick up its nominated chassis.
                assertPickNominatedChassis("724", context);
            }
        }.initAndExecute();

    }

    private void prepareTruck(String inEqId, IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqId), inContext);
        assertNotNull(che);
        // The fields are written reflectively as the enum ordinal widened to long, so reordering
        // CheKind or CheOperatingMode constants changes what is stored here.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        // Login comes after kind and mode are set, so the equipment logs in already as a truck.
        loginEquipment(inEqId, inContext);
    }

}
