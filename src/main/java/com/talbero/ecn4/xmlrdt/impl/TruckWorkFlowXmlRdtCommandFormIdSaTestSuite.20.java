package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheZoneBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG group tag; runs with the other "xmlrdt2" suites, so a group-filtered run only picks up
 * this suite under that name.
 */
@Test(
        groups = {"xmlrdt2"}
)
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // The work instruction is looked up by this fixed key, so the test data must hold a work
    // instruction under it or assertReceiveJobOn720 fails on its first assert.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private void assertLogin723(IEcn4Context inContext) throws Exception {
        // Step 0: login[truck 723]
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='723'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertLogin723AlreadyWithTrailer(IEcn4Context inContext) throws Exception {
        // Step 0.1: login[truck 723] already with trailer
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='723'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertLogOut723(IEcn4Context inContext) throws Exception {
        // Step 0.1: logout[truck 723] from unavailable state
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='723'>    <user AVAL='X'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_LOGIN']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertBecomeAvailableWithJob723(IEcn4Context inContext) throws Exception {
        assertBecomeAvailableWithJob723(false, inContext);
    }

    private void assertBecomeAvailableSpecifyTrailWithJob723(IEcn4Context inContext) throws Exception {
        assertBecomeAvailableWithJob723(true, inContext);
    }

    // Drives truck 723 from unavailable to available. The truck is expected to already carry a
    // container, so it lands on FORM_TRUCK_LADEN_TO_DEST rather than idle. TRAL='Y' is sent only
    // when inSpecifyTrail is true, yet a trailer is asserted attached in both cases, so the
    // trailer must already be recorded on the truck otherwise.
    private void assertBecomeAvailableWithJob723(boolean inSpecifyTrail, IEcn4Context inContext) throws Exception {
        // Step 2: become available[truck 723]
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='723' "
                + (
                        inSpecifyTrail ? "TRAL='Y'" : ""
                ) + ">    <user AVAL='A'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        // Message type 2609 with only CHID re-reads the current screen of that CHE; it is used
        // throughout to check that the previous step left no error text behind.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // The truck state must agree with the laden form: a container on board means the next step
        // is driving to a row to drop it.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
        assertTrue(ecState.isTrailerAttached());
    }

    // Truck 720 becomes available with a trailer and no pending work, so it is expected on the
    // idle form.
    private void assertBecomeAvailableDirectly(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='720' TRAL='Y'>    <user AVAL='A'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertLogoutFromIdle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_IDLE' MSID='8'>  <che CHID='720'>    <user AVAL='X'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_LOGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // The job is pushed to truck 720 through the dispatcher, not by an RDT message. The following
    // 2609 poll is what shows the new form to the truck, so the dispatch has to happen first. The
    // truck must be available, and it is sent to a row to collect a container.
    private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                _workInstructionKeyHolder1.getKey(), inContext);

        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
        // Step 4: send truck to row to collect container
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A04.C'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
        // The stored last position keeps the block and row ("331A") with a "Y:" prefix and drops
        // the ".C" slot suffix of the PPOS sent. Compare placeContainerOn723, where the full slot
        // "331A04.C" is kept.
        assertEquals("Y:331A", cheECState.getLastPosition());
    }

    // Kind and operating mode are written straight into the domain fields as ordinals widened to
    // long; they must be set before login so the login and availability messages are handled as
    // truck messages. Each truck is left logged in and available with a trailer. The outcome of
    // login and availability is only checked for a non-null reply.
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);

            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Same as prepareTrucks, but the trucks run in TRUCK_COUPLED operating mode.
    private void prepareTrucksCoupledOperatingMode(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK_COUPLED.ordinal());
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Same as prepareTrucks, but the trucks become available with TRAL='N', i.e. without a
    // trailer.
    private void prepareTrucksNoTrailer(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);

            becomeAvailableTruckEquipmentNoTrailer(eqid, inContext);
        }
    }

    /**
     * 1. change kind and operating mode of rmg 721
     * 2. login rmg 721
     * 3. become available rmg 721
     * 4. joblist rmg 721
     *
     * @param inContext - IEcn4Context
     */
    private void prepareLiftRmgChe721(@NotNull String[] inFromPos, @NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        joblistRMG(liftChe.getShortName(), inContext);
    }

    private void prepareLiftRmgChe721ForSingle(@NotNull IEcn4Context inContext)
            throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        joblistRMGForSingle(liftChe.getShortName(), inContext);
    }


    private void prepareSetRmgChe725(@NotNull IEcn4Context inContext) throws Exception {
        Che setChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
        assertNotNull(setChe);
        // Add a CheZone for che 720
        DomainModelTestUtil.createNewCheZone(Collections.singletonMap(CheZoneBizMetafield.CHE_ID, 720L), inContext);

        Ecn4Util.setValue(setChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(setChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginRMG(inContext, setChe.getShortName());
        becomeAvailableRMG(inContext, setChe.getShortName());
        joblistRMG(setChe.getShortName(), inContext);
    }

    private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        // RMG machines use the generic FORM_UNAVAILABLE form, not the truck one, and the
        // credentials are sent again with the availability request.
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='" + inCheId
                + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid
                + "'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid
                + "' TRAL='Y'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipmentNoTrailer(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid
                + "' TRAL='N'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // inCheID is used for the job list request, but the follow-up check always polls CHE 721.
    // Called for 725, it therefore checks 721's screen, not 725's.
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheID
                + "'>    <joblist/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // Its body is identical to joblistRMG.
    private void joblistRMGForSingle(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheID
                + "'>    <joblist/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // RMG 721 takes the job for container TEST0000001 from its job list, which moves it to the
    // dispatch form. A job list must already have been shown by prepareLiftRmgChe721.
    private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        // Step 4. pickup job 721[ Truck 723 ]
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // RMG 721 completes the lift by putting the container on truck 723 (PPOS NO_SLOT with CHID
    // 723, centre position). Afterwards 721 goes back to its job list, 720 stays idle, and 723
    // gets a broadcast moving it to the laden form.
    private void placeContainerOn723(IEcn4Context inContext) throws Exception {
        // Step 5. place container[on TRUCK 723]
        String inputMsg = "<message type='2630' MSID='8'>  <che CHID='721' action='C'>    <container EQID='TEST0000001'>      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR'  />    </container>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        // The broadcast is checked before 723 is polled, so the form change is pushed to the truck
        // rather than produced by the poll.
        assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
        // The last position keeps the full slot the container was picked from, "331A04.C".
        assertEquals("Y:331A04.C", cheECState.getLastPosition());
    }

    // RMG 725 takes the same container TEST0000001 off truck 723 at the yard end. This relies on
    // placeContainerOn723 having loaded it first.
    private void pickSetJobOnRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='725' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='725'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // Grounding the container at 303A14.A empties truck 723, which is sent back to idle by
    // broadcast. Its last position becomes the full drop slot.
    private void placeContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>  <che CHID='725' action='C'>    <container EQID='TEST0000001'>      <position PPOS='303A14.A' JPOS='CTR'  />    </container>  </che></message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='725'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        // StateId.find is used here while placeContainerOn723 uses StateId.get for the same kind
        // of lookup.
        assertBroadcastMessageReceived(CHE_723_NK, StateId.find("FORM_TRUCK_IDLE"), inContext);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
        assertNotNull(truck);
        CheECState cheECState = truck.getCheECState();
        assertEquals("Y:303A14.A", cheECState.getLastPosition());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        // Truck 720 was never involved in this move and must still be idle.
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

}
