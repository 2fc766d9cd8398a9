/*
 * Tests a tandem dispatch for two trucks through XML RDT messages, then a refresh after the
 * pairing is broken. A cache-backed test context is set up first: yard moves are prepared for
 * three containers, with the fourth container built here. Trucks 720 and 721 are logged in and
 * made available, and the work instructions are set to LOAD. Each truck then gets a lane and the
 * same relative queue position. The test expects each truck's dispatched form to carry a tandem
 * planning intent naming the other truck as partner. Once 720's lane is reset, a refresh of 720
 * must report a SINGLE planning intent with no partner.
 */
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
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.CheLane;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Class-level TestNG group tag, so every public test method here falls in the xmlrdt group.
 */
@Test(groups = {"xmlrdt"})
public class TruckMultiLiftTandemXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Drives the whole scenario as one test, because each assertion depends on state left by the
    // setup steps and the assertions before it.
    @Test
    public void testTruckWorkFlow() {
        // The steps live in the overridden execute, which receives the bootstrap whose context
        // every helper here takes; the template is started by initAndExecute at the end.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The first position string is the job's from slot and the second its to slot, as
                // the expected forms show: container TEST0000001 goes from 331A04.C to 303A14.A on
                // truck 720.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.A", _workInstructionKeyHolder2, "303A01.A", context);
                // Runs before the move for TEST0000004 is prepared, so that container and the work
                // instruction with key 9998 behind _workInstructionKeyHolder4 exist before the
                // next call names them.
                createContainer4(context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "303A02.A", _workInstructionKeyHolder4, "331A02.A", context);
                // Both trucks must be logged in and available before any dispatch assertion, since
                // the expected forms report status Working and userID 1234 from the login.
                prepareTrucks(context, "720", "721");
                // Every holder passed, holder 3 included, gets move kind LOAD, which the expected
                // forms show as MVKD='LOAD'.
                prepareWIs(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2, _workInstructionKeyHolder3, _workInstructionKeyHolder4);
                // Leaves truck 720's lane set to UNKNOWN on return, which is what the refresh
                // check below relies on.
                assertTestSimpleTandem(context);
                // With 720 no longer in a lane, the refreshed form is expected to say SINGLE and
                // to drop the pairedCHE attribute.
                assertRefresh720WithWIChanged(context, "SINGLE");
            }
        };
        template.initAndExecute();
    }

    // Puts the two trucks in opposite lanes at an identical queue position, then checks each
    // dispatched form for its tandem intent and partner.
    private void assertTestSimpleTandem(IEcn4Context inContext) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        // The lane is stored as the enum ordinal widened to long, not as the enum itself.
        che.getECState().setCheLane((long) CheLane.LANDSIDE.ordinal());
        // Both trucks get the same value, 0.12345f, here and at the matching line for 720 below.
        che.getECState().setRelativeQueuePositionForQC(0.12345f);
        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // From here on che refers to truck 720, so this WATERSIDE lane and the reset after the
        // assertions both apply to 720 only; 721 keeps LANDSIDE.
        che.getECState().setCheLane((long) CheLane.WATERSIDE.ordinal());
        che.getECState().setRelativeQueuePositionForQC(0.12345f);

        // Truck 720 is checked first with work instruction 1 and expects TANDEM_WATERSIDE,
        // matching its lane; 721 follows with instruction 2 and TANDEM_LANDSIDE.
        assertReceiveSingleJobOn720(inContext, "TANDEM_WATERSIDE");
        assertReceiveSingleJobOn721(inContext, "TANDEM_LANDSIDE");
        // Only 720's lane is cleared; the refresh at the end of the test is what observes this
        // change.
        che.getECState().setCheLane((long) CheLane.UNKNOWN.ordinal());
    }

    // Builds container TEST0000004 and its linked records, all under gkey 9998. The links are: a
    // position at slot 303A04.A, a container pointing to that position, a work execution, and a
    // work instruction with sequence 4 and move number 1.0.
    private void createContainer4(IEcn4Context inContext) {
        // The same 9998 key is reused for the position, the container, the work execution and the
        // work instruction, and the later link values depend on that match.
        DomainModelTestUtil.createNewContainerPosition(inContext, 9998l, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        // Links the container to the position created just above through the shared 9998 gkey.
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998l);
        DomainModelTestUtil.createNewContainer(inContext, 9998l, values);
        DomainModelTestUtil.createNewWorkExecution(inContext, 9998l);
        // A fresh map is used so the container attributes do not leak into the work instruction's
        // values.
        values = new HashMap<>();
        values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998l);
        // Both the container gkey and pkey point to 9998, the container created above.
        values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998l);
        values.put(WorkInstructionBizMetafield.SEQUENCE, 4l);
        values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1d);
        DomainModelTestUtil.createNewWorkInstruction(inContext, 9998l, values);
    }

    // Builds the two forms expected for truck 720 and hands them to assertFormAfterDispatch along
    // with instruction 1 and a request carrying MSID 8. One form is the unsolicited push (ack N,
    // MSID -1) and the other the reply to that request (ack Y, MSID 8).
    private void assertReceiveSingleJobOn720(IEcn4Context inContext, String inPlanningIntent) throws Exception {
        // Expected push form, with ack='N' and MSID='-1'; the age attribute holds the literal
        // placeholder anyValue rather than a real age.
        String outputMsgPush =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='721'>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Same content as the push except ack='Y' and MSID='8', echoing the MSID of the request
        // passed to assertFormAfterDispatch.
        String outputMsgPing =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='721'>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                        "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // The single-element list means only work instruction 1 is dispatched to 720 in this
        // check.
        assertFormAfterDispatch(CheNaturalKey.get("720"),
                Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}),
                outputMsgPush,
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                outputMsgPing,
                inContext);
    }

    // Mirror of the 720 check for truck 721 with work instruction 2 and partner 720. Its expected
    // che element carries no APOW attribute, unlike 720's, which has APOW='K31'.
    private void assertReceiveSingleJobOn721(IEcn4Context inContext, String inPlanningIntent) throws Exception {
        // Container TEST0000002 runs from 331A01.A to 303A01.A, the slots given to its prepareMove
        // call, and pairedCHE names 720.
        String outputMsgPush =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='721' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='720'>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />" +
                        "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Reply form for 721's request: ack='Y' and MSID='8'; otherwise it matches the push above.
        String outputMsgPing =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='721' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='720'>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                        "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Only work instruction 2 is dispatched to 721 here.
        assertFormAfterDispatch(CheNaturalKey.get("721"),
                Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder2}),
                outputMsgPush,
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                outputMsgPing,
                inContext);
    }

    // Sends a Refresh action for 720 and expects the same job as the tandem dispatch, TEST0000001
    // from 331A04.C to 303A14.A. The expected work element carries the given planning intent and
    // no pairedCHE attribute.
    private void assertRefresh720WithWIChanged(IEcn4Context inContext, String inPlanningIntent) throws Exception {
        // The request reuses MSID 8, and the expected reply echoes it with ack='Y'.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='Refresh'/></message>";
        String outputMsg =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                        "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

        // XPath of the job's age attribute, passed with the placeholder anyValue that appears as
        // the age in the expected form.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(
                inContext,
                inputMsg,
                outputMsg,
                "anyValue",
                replacementXPath);
    }

    // For each truck id, in order: look the equipment up and require it to exist, set its kind and
    // operating mode to TRUCK, log it in, then send the availability form.
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Kind and mode are written by field name with enum ordinals widened to long, matching
            // how the lane is stored on the EC state.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // Login comes before the availability message, so each truck has user 1234 and pool
            // UNASSIGNED before it is marked available.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Sets move kind LOAD on each work instruction passed, using the enum's name string as the
    // stored value.
    private void prepareWIs(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWIKeyHolder) {
        for (IKeyHolder<WorkInstruction> wiKeyHolder : inWIKeyHolder) {
            DomainModelTestUtil.update(wiKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
        }
    }

    // Sends a login form for the given truck with user 1234 and pool UNASSIGNED; only the presence
    // of a reply document is checked, not its content.
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Sends FORM_TRUCK_UNAVAILABLE for the truck with TRAL='Y' and AVAL='A'; as with login, the
    // test only requires that some reply document comes back.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Natural keys by equipment id; these ids are the EQID values the expected forms report for
    // the dispatched containers.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    // Holders 1 and 2 are the work instructions dispatched to 720 and 721 in the tandem checks.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080l);
    // Key 9998 is the work instruction created in createContainer4, so this holder refers to
    // container TEST0000004's instruction.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9998l);
}
