package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The <code>TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite</code> class tests case where
 * operator is trying to pick the chassis assigned by the truck work flow.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    /**
     * RMG Being Login and without picking a lift job pick a cart associated with a truck for placing container.
     * In this case, truck has requested for a pickup. On picking and placing a container on the same chassis
     * must be successful.
     * <p/>
     * Here 724 requires a chassis fetch and TEST0000004 is pulled in to the slot.
     * RMG 720 picks "TEST0000002" and places it on "TEST0000004".
     */
    @Test
    public void testRMGPickChassisSelectedByTruck() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createContainer4(context);

                // The work instruction is detached from any container by zeroing the container
                // gkey before the moves are built, so it cannot be matched to TEST0000001 or
                // TEST0000002 by the later lift steps.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), context);

                // The pkey is zeroed as well as the gkey; leaving either set could still link this
                // work instruction to a container.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), context);

                prepareChassis("TEST0000004", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                prepareTrucks(context);

                // The job must be received before the fetch request below, because the fetch form
                // on 724 only makes sense once 724 has a job that needs a chassis.
                receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);
                // The chassis is named explicitly, so 724 holds TEST0000004 as its assigned
                // chassis before any RMG is logged in.
                pullSpecificChassis("724", "TEST0000004", context);
                // RMGs are logged in only after the truck side is set up, so the lift on 720 sees
                // 724 already holding TEST0000004.
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000002", context);
                placeContainerOn724Chassis(context, "TEST0000002", "TEST0000004");
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                for (String eqid : new String[]{"720", "721"}) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Kind and operating mode are written by reflection as enum ordinals stored in
                    // long fields; reordering either enum changes the stored values.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pow reference and setting pow to 0 leaves each RMG outside any
                    // pool before login.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    // Only an available RMG can take the lift on 720 that follows.
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pullSpecificChassis(@NotNull String inEqid, String inChassisID, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>"
                    + "  <che CHID='" + inEqid + "' action='U'>"
                    + "    <position PPOS='YARD' CHASSIS='" + inChassisID + "' />"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // Action A on the idle form lifts the named container with no prior lift job,
                // which is the case this suite covers.
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                    + "  <che CHID='720' action='A'>"
                    + "    <container EQID='" + inContainerID + "'/>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn724Chassis(IEcn4Context inContext, String inContainerID, String inChassisID) throws Exception {
                // Action C puts the container on truck 724 at the forward position of the given
                // chassis; NO_SLOT means the target is the truck, not a yard slot.
                final String inputMsg = "<message type='2630' MSID='8'>"
                    + "  <che CHID='720' action='C'>"
                    + "    <container EQID='" + inContainerID + "'>"
                    + "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='" + inChassisID + "' JPOS='FWD'  />"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // The truck must move to the laden-to-destination form once it holds the
                // container.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                    inContext);
                // The truck must report TEST0000004 as its chassis after the place, proving the
                // RMG put the container on the chassis the fetch form assigned rather than on some
                // other cart.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                    "//che[@CHASSIS='TEST0000004']", inContext);

            }
        };

        // Runs execute() against a freshly initialised cache built from TestConfiguration.DEFAULT,
        // so each test starts from the same state and steps inside execute() see only what that
        // method set up.
        template.initAndExecute();
    }

    /**
     * RMG Being Login and without picking a lift job, pick a cart associated with a truck on a slot and place it
     * on truck(truck is on slot, logged in but not waiting it just selected the lane). Truck is in transit of
     * other job and so the bombcart must become available.
     * <p/>
     * Here 725 pulls a non specific chassis and 724 requires a chassis fetch of TEST0000004.
     * RMG 720 picks "TEST0000001" and places it on 725 with TEST0000004, after which 724 holds BOMBCART.
     */
    @Test
    public void testRMGPickChassisAlreadySelectedButNotDirectlyInuseExistingBombcart() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createContainer4(context);

                prepareChassis("TEST0000003", context);
                prepareChassis("TEST0000004", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                prepareTrucks(context);

                // 725 is set up and logged in as a truck before the other trucks act on chassis,
                // so it is already in transit when 724 fetches TEST0000004.
                prepare725Truck(context);
                // TRAL='Y' with the UNASSIGNED pool makes 725 pull a chassis without naming one,
                // unlike the named fetch done for 724.
                pullNonSpecificChassisOn725(context);
                receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);
                // 724 is given TEST0000004 but does not use it directly, which is the situation
                // this test examines.
                pullSpecificChassis("724", context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000001", context);
                // Placing on 725 with TEST0000004 takes a chassis already selected by 724.
                placeContainerOn725ValidChassis(context);
            }

            private void pullNonSpecificChassisOn725(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                    + "  <che CHID='725' TRAL='Y'>"
                    + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                    + "      <pool name='UNASSIGNED'/>"
                    + "    </user>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepare725Truck(IEcn4Context inContext) {
                for (String eqid : new String[]{"725"}) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // 725 gets the TRUCK kind and operating mode, again stored as ordinals through
                    // reflection.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                for (String eqid : new String[]{"720", "721"}) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pullSpecificChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>"
                    + "  <che CHID='" + inEqid + "' action='U'>"
                    + "    <position PPOS='YARD' CHASSIS='TEST0000004' />"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                    + "  <che CHID='720' action='A'>"
                    + "    <container EQID='" + inContainerID + "'/>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn725ValidChassis(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>"
                    + "  <che CHID='720' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "      <position PPOS='NO_SLOT' CHID='725' CHASSIS='TEST0000004' JPOS='FWD' />"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // 725 must reach the laden form, confirming the place on another truck's chosen
                // chassis was accepted.
                assertBroadcastMessageReceived(CheNaturalKey.get("725"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='725'/></message>",
                    "//che[@CHASSIS='TEST0000004']", inContext);

                // After 725 takes TEST0000004, truck 724 loses the chassis it had fetched and must
                // fall back to BOMBCART; this assert is what shows the displaced truck got a
                // usable cart back.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                    "//che[@CHASSIS='BOMBCART']", inContext);

            }
        };

        template.initAndExecute();
    }

}
