package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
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
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test builds a fresh cache through CacheTemplate.initAndExecute, so the tests share no
 * domain state. The fields here hold keys only, never state.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // These numeric keys must match work instructions in the DEFAULT test configuration. An
    // unknown key leaves the dispatch and update steps with nothing to act on.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080);

    @Test
    public void testRMGRemovesFromSpecificChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis("TEST0000001", context);
                // The container is linked to chassis TEST0000001 before any move is prepared. The
                // test checks that a removal goes to the chassis the container is actually linked
                // to.
                DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000001"), context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);
                assertReceiveJobOn724RequiringChassisFetch(context);
                // The chassis must be fetched before the RMGs take work. Otherwise 724 is still in
                // FORM_TRUCK_FETCH_TRAILER when the crane tries to load it.
                pullNonSpecificChassis(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000002", context);
                // This names the same chassis the container was already linked to in setup. 724
                // pulled a chassis without choosing one, so this placement is what pairs 724 with
                // TEST0000001.
                placeContainerOn724ValidChassis(context);
                // The second pick starts the lift from 724's chassis back into the yard. The
                // container is now on a truck, so 720 must fetch it from there and not from
                // 329A01.A.
                pickLiftJobOnRmgChe720("TEST0000002", context);
                assertSuccessfullyCompletMove(context);
            }

            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // A null chassis key leaves the choice open, so 724 may pull any chassis. Compare
                // testPickChassisSelectedButNotDirectlyInUse, which passes TEST0000001 here.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
            }

            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                // The loop covers both 720 and 721, though only 720 is sent work. Both are
                // prepared so that they are on equal footing as candidates.
                String[] eqids = new String[]{"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The kind and mode fields are set straight into the stored object as long
                    // ordinals, so the enum order matters here. Reordering CheKind or
                    // CheOperatingMode changes what these values mean.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing both pow references leaves each RMG outside any pool before it logs
                    // in and becomes available.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // A new key is built from the string form of _containerNaturalKey2. The
                // inContainerID argument is not used for this lookup, so every call checks
                // TEST0000002.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()), inContext);
                TestCase.assertNotNull(container);
                // Checked before each pick. The link must survive both the first lift and the
                // placement on 724.
                TestCase.assertEquals("TEST0000001".toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
                @NonNls String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn724ValidChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertSuccessfullyCompletMove(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='331A01.A' JPOS='FWD' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // 724 becomes idle only when its last container has been taken off. That depends
                // on the placement at 331A01.A being completed.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);

                // The chassis stays attached to 724 after the container is taken off it. Unloading
                // must not detach the trailer from the truck.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()), inContext);
                TestCase.assertNotNull(container);
                // Once the container is placed at 331A01.A it no longer rides on a chassis. Its
                // CHASSIS field must be cleared to an empty string, not left holding TEST0000001.
                TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPickChassisAlreadyInUse() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //removing containers from wi1
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                prepareChassis("TEST0000001", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);
                prepare725Truck(context);
                receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);
                pullNonSpecificChassis(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000003", context);
                // The container goes onto 724's chassis TEST0000001 before 725 asks for it. This
                // makes the chassis in active use, not merely selected.
                placeContainerOn724ValidChassis(context);
                assertPickBadChassis("725", context);

            }

            private void prepare725Truck(IEcn4Context inContext) {
                @NonNls String[] eqids = new String[]{"725"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Truck 725 is set up through the same kind and mode ordinals as the RMGs. It
                    // is then logged in so that it can send the 2632 trailer-pick message.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn724ValidChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertPickBadChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                // The TRAL attribute carries the chassis that 725 tries to take. It always names
                // TEST0000001, whatever inEqid is.
                @NonNls String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // The expected text must match the reply exactly, including the holding truck id
                // 724. Any change to the wording or spacing of the message breaks this XPath.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='TEST0000001 is not valid it is already being used by 724']", inContext);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPickChassisSelectedButNotDirectlyInUse() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);
                prepare725Truck(context);
                receiveJobOn724RequiringChassisFetch(context);
                pullSpecificChassisOn724(context);
                assertPickBadChassis("725", context);
            }

            private void prepare725Truck(IEcn4Context inContext) {
                @NonNls String[] eqids = new String[]{"725"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void receiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Passing TEST0000001 ties this dispatch to that specific chassis before 724 pulls
                // it.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), ContainerNaturalKey.get("TEST0000001"));
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
            }

            private void pullSpecificChassisOn724(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "     <position PPOS='YARD' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Checks that 724 owns TEST0000001 before the conflicting pick, so a later failure
            // points to the pick and not to the setup.
            private void assertPickBadChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000001']", inContext);

                @NonNls String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // The chassis is only selected by 724, not yet carried under a container. So the
                // request is answered by returning 725 to trailer selection, with no error message
                // as in testPickChassisAlreadyInUse.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);


                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000001']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
                TestCase.assertNotNull(che1);
                // 725 must end with no trailer state (UNKNOWN) and an empty attached chassis id. A
                // refused pick may not attach the chassis to 725 even partly.
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();

                TestCase.assertEquals(HasTrailer.UNKNOWN, trailer1);
                TestCase.assertEquals("", trail1);
            }

        };
        template.initAndExecute();
    }

}
