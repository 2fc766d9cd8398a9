/*
 * Drives trucks 720 and 721 through twin-lift dispatch, then checks that refreshing their
 * FORM_TRUCK_EMPTY_TO_ORIGIN forms reports a quad planning intent and the paired truck. The single
 * test builds four containers and their work instructions and marks the instructions as load moves
 * flagged in pairs. It then turns both machines into trucks and logs them in and makes them
 * available through XML requests. Instructions 3 and 4 go to 721 and 1 and 2 go to 720, and each
 * time both the pushed form and the reply to a 2609 request are compared against fixed XML.
 * Between dispatches, 721 is put on the landside lane and 720 on the waterside lane at one shared
 * queue position. The 2630 refresh replies must show the partner as UNKNOWN before 720 is set up
 * and as the other truck afterwards, so every step depends on the state left by the steps before
 * it.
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
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CheLane;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the truck multi-lift (twin/quad) work flow through XML RDT forms.
 */
@Test(groups = "xmlrdt")
public class TruckMultiLiftXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{

	/**
	 * Equipment ids of the test containers; they must match the EQID values in the expected XML,
	 * where TEST0000003 and TEST0000004 appear in 721's forms and the first two in 720's.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	/**
	 * Keys of the work instructions that prepareMove ties to the containers; the order they are
	 * passed to prepareWIs decides their twin flags, and the dispatch checks use holders 3 and 4
	 * for 721 and 1 and 2 for 720.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	/**
	 * Key 9991 is the same gkey createContainer4 gives the position, container, work execution and
	 * work instruction of TEST0000004, so this holder resolves to the instruction created there.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9991L);

	/**
	 * Runs the whole scenario inside a cache template so every helper shares the context of one
	 * bootstrap; 721 is refreshed once before and once after 720 gets its twin and lane, and the
	 * two expected replies differ only in the partner.
	 */
	@Test(enabled = true)
	public void testTruckWorkFlow() {
		// Run test
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// This one context is passed to every helper, so the messages and the direct
				// domain updates all act on the same state.
				IEcn4Context context = inBootstrap.getContext();

				// Setup
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				// Each prepareMove takes a container, an instruction key and two slots; the slot
				// pairs come back as the from and to PPOS values in the expected jobs, e.g.
				// 220A01.A to 221A01.A for TEST0000002.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "220A01.A", _workInstructionKeyHolder2, "221A01.A", context);
				// The fourth container and its work instruction are built directly under key 9991,
				// so this must run before the prepareMove call that reuses that instruction key
				// for TEST0000004.
				createContainer4(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "222A01.A", _workInstructionKeyHolder3, "223A02.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "303A02.A", _workInstructionKeyHolder4, "331A02.A", context);

				// Both trucks are converted, logged in and made available before any instruction
				// is flagged or dispatched; the userID 1234 in every expected form is the LOGN
				// sent at login.
				prepareTrucks(context, "720", "721");
				// Argument order matters here: odd positions get TWIN_WITH 'P' and even ones 'N',
				// so holders 1 and 2 form one pair and 3 and 4 the other.
				prepareWIs(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2, _workInstructionKeyHolder3, _workInstructionKeyHolder4);

				// Dispatch twin job to 721
				assertReceiveTwinJobOn721(context, "TWIN");
				// After the twin dispatch, 721 is fetched again so its equipment state can be set
				// directly instead of through a message.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), context);
				TestCase.assertNotNull(che);
				// The lane is stored as the enum ordinal widened to long, so it depends on the
				// declaration order of CheLane.
				che.getECState().setCheLane((long)CheLane.LANDSIDE.ordinal());
				// 720 later gets the same value 0.12345f, so of these two settings the trucks
				// differ only in lane.
				che.getECState().setRelativeQueuePositionForQC(0.12345f);
				// 721 is refreshed before 720 has been dispatched or given a lane; the expected
				// reply carries QUAD_LANDSIDE and pairedCHE UNKNOWN.
				assertRefresh721WithWIChangedTwin(context, "QUAD_LANDSIDE");
				// Dispatch twin job to 720
				assertReceiveTwinJobOn720(context, "TWIN");
				// Same steps for 720, but it is placed on the waterside lane opposite 721.
				che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				che.getECState().setCheLane((long)CheLane.WATERSIDE.ordinal());
				che.getECState().setRelativeQueuePositionForQC(0.12345f);
				// 720's refresh expects QUAD_WATERSIDE and already names 721 as its paired CHE.
				assertRefresh720WithWIChangedTwin(context, "QUAD_WATERSIDE");
				// 721 is refreshed again with the same request; only pairedCHE changes, from
				// UNKNOWN to 720, so the pairing must now also show on the truck that was set up
				// first.
				assertRefresh721WithWIChangedTwinPartner(context, "QUAD_LANDSIDE");

			}
		};

		// The test body lives entirely in the template's execute override, and this call on the
		// template is the only thing the test method does to start it.
		template.initAndExecute();
	}

	/**
	 * Builds TEST0000004 by hand: a position at slot 303A04.A, the container linked to that
	 * position, a work execution, and a work instruction whose container gkey and pkey point back
	 * at the container, all under gkey 9991.
	 */
	private void createContainer4(IEcn4Context inContext) {
		DomainModelTestUtil.createNewContainerPosition(inContext, 9991l, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
		Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
		values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
		// The container finds its position through this gkey, which is the 9991 given to the
		// position above.
		values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9991l);
		DomainModelTestUtil.createNewContainer(inContext, 9991l, values1);
		DomainModelTestUtil.createNewWorkExecution(inContext, 9991l);
		Map<MetafieldId, Object> values2 = new HashMap<>();
		values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9991l);
		values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9991l);
		// The map values are untyped Objects, so the literals decide the boxed types passed on:
		// Long for the sequence 4 and Double for the move number 1.0.
		values2.put(WorkInstructionBizMetafield.SEQUENCE,  4l);
		values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
		DomainModelTestUtil.createNewWorkInstruction(inContext, 9991l, values2);
	}

	/**
	 * Dispatches instructions 3 and 4 to 721 and checks both the pushed form and the reply to a
	 * 2609 request; the caller's planning intent is spliced into the work element of both expected
	 * forms.
	 */
	private void assertReceiveTwinJobOn721(IEcn4Context inContext, String inPlanningIntent)  throws Exception {

		// Expected push form: ack N with MSID -1, and the two jobs in the order TEST0000003 then
		// TEST0000004, each age written as anyValue.
		String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
				"  <che CHID='721' equipType='TRUCK' MTEU='2'  DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='222A01.A' refID='Y.MAIN:AD.222.01.A' AREA='222A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='223A02.A' refID='Y.MAIN:AD.223.02.A' AREA='223A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// Apart from whitespace, this matches the push form except for ack Y and MSID 8, which is
		// the MSID of the 2609 request.
		String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='"+inPlanningIntent+"'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='222A01.A' refID='Y.MAIN:AD.222.01.A' AREA='222A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='223A02.A' refID='Y.MAIN:AD.223.02.A' AREA='223A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// The listed instructions are the pair flagged P and N by prepareWIs; the inline 2609
		// message is the request whose reply must equal the ping form.
		assertFormAfterDispatch(CheNaturalKey.get("721"), Arrays.asList(_workInstructionKeyHolder3, _workInstructionKeyHolder4),
				outputMsgPush, "<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , outputMsgPing, inContext);

	}

	/**
	 * Sends a 2630 Refresh for 721 and expects the same two jobs as the dispatch, now with
	 * pairedCHE UNKNOWN, at a point where 720 has not yet been dispatched or given a lane.
	 */
	private void assertRefresh721WithWIChangedTwin(IEcn4Context inContext, String inPlanningIntent) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='721' action='Refresh'/>" +
				"</message>";
		// Same body as the dispatched form except for the pairedCHE attribute on the work element
		// and the ack Y reply header.
		String outputMsg = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
				"  <che CHID='721' equipType='TRUCK' MTEU='2'  DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='UNKNOWN'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='222A01.A' refID='Y.MAIN:AD.222.01.A' AREA='222A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='223A02.A' refID='Y.MAIN:AD.223.02.A' AREA='223A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// This XPath names every job's age attribute, which the expected XML writes as anyValue;
		// the same placeholder and path are handed to the comparison helper.
		String replacementXPath = "message/che/work/job/@age";

		assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
	}

	/**
	 * Mirrors the 721 dispatch check for 720 with instructions 1 and 2; 720's forms also carry
	 * APOW K31, and its first job has priority N where 721's has Y.
	 */
	private void assertReceiveTwinJobOn720(IEcn4Context inContext, String inPlanningIntent)  throws Exception {

		// Expected push form for 720: jobs TEST0000001 then TEST0000002, with from doors A and F
		// instead of the U doors in 721's jobs.
		String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
				"        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='220A01.A' refID='Y.MAIN:AD.220.01.A' AREA='220A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
				"        <position PPOS='221A01.A' refID='Y.MAIN:AD.221.01.A' AREA='221A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// As for 721, the ping reply repeats the push form with ack Y and the request's MSID 8.
		String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK' MTEU='2'  DSTA='ICTY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='"+inPlanningIntent+"'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
				"        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='220A01.A' refID='Y.MAIN:AD.220.01.A' AREA='220A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
				"        <position PPOS='221A01.A' refID='Y.MAIN:AD.221.01.A' AREA='221A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// Instructions 1 and 2 are the pair flagged P and N first in prepareWIs.
		assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
				outputMsgPush, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" , outputMsgPing, inContext);

	}

	/**
	 * Refresh of 720 after it is set to the waterside lane; pairedCHE must be 721, the truck
	 * already on the landside lane at the same queue position.
	 */
	private void assertRefresh720WithWIChangedTwin(IEcn4Context inContext, String inPlanningIntent) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='720' action='Refresh'/>" +
				"</message>";
		// Work element gains pairedCHE 721; the che attributes match the dispatched form apart
		// from their order and spacing.
		String outputMsg = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK'  MTEU='2'  DSTA='ICTY' APOW='K31' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='"+inPlanningIntent+"' pairedCHE='721'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
				"        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='220A01.A' refID='Y.MAIN:AD.220.01.A' AREA='220A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
				"        <position PPOS='221A01.A' refID='Y.MAIN:AD.221.01.A' AREA='221A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// Same age placeholder handling as the other refresh checks.
		String replacementXPath = "message/che/work/job/@age";

		assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
	}

	/**
	 * Repeats the earlier 721 refresh request unchanged; the expected reply differs from the first
	 * refresh only in pairedCHE, now 720.
	 */
	private void assertRefresh721WithWIChangedTwinPartner(IEcn4Context inContext, String inPlanningIntent) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='721' action='Refresh'/>" +
				"</message>";
		// Planning intent stays QUAD_LANDSIDE from the caller while the partner is now resolved.
		String outputMsg = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
				"  <che CHID='721' equipType='TRUCK' MTEU='2'  DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
				"<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='720'>" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='AFT'/>\n" +
				"        <position PPOS='222A01.A' refID='Y.MAIN:AD.222.01.A' AREA='222A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='223A02.A' refID='Y.MAIN:AD.223.02.A' AREA='223A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>\n" +
				"      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
				"        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='FWD'/>\n" +
				"        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>\n" +
				"        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		// Same age placeholder handling as the other refresh checks.
		String replacementXPath = "message/che/work/job/@age";

		assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
	}

	/**
	 * Each id must already name an existing CHE; its kind and operating mode are forced to TRUCK
	 * by field name, then a login and an availability request are sent in that order.
	 */
	private void prepareTrucks(IEcn4Context inContext, String...inTruckIDs) {
		for (String eqid : inTruckIDs){
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(che);
			// Both fields receive the enum ordinal as a long, so the stored values depend on the
			// declaration order of CheKind and CheOperatingMode.
			Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
			Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());

			// Login comes first so that the availability request is sent for a truck that already
			// has user 1234.
			loginEquipment(eqid, inContext);
			becomeAvailableTruckEquipment(eqid, inContext);
		}
	}

	/**
	 * Generic varargs of IKeyHolder cause an unchecked warning, which this suppresses.
	 */
	@SuppressWarnings("unchecked")
	private void prepareWIs(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWIKeyHolder) {
		// count becomes the 1-based position of the current instruction among the arguments and
		// decides its twin flag.
		int count = 0;
		for (IKeyHolder<WorkInstruction> wiKeyHolder : inWIKeyHolder) {

			// Move kind is set to LOAD by enum name, matching MVKD LOAD in every expected job; the
			// instruction is then fetched to assert that the key resolves before the twin update.
			DomainModelTestUtil.update(wiKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiKeyHolder.getKey(), inContext);
			assertNotNull(workInstruction);

			count++;
			Map <MetafieldId, Object> mapFwdWI=new HashMap<MetafieldId, Object> ();
			mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, WorkInstruction.class.getSimpleName());
			// Odd positions get 'P' and even ones 'N': for holders 1, 2, 3, 4 the flags are P, N,
			// P, N, so partners must be passed side by side with the 'P' one first.
			if(count % 2 == 0){
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
			} else {
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
			}
			// Every instruction is also marked for twin fetch, in the same update map as the
			// entity name and TWIN_WITH.
			mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
			DomainModelTestUtil.update(wiKeyHolder, mapFwdWI, inContext);

		}
	}

	/**
	 * Logs the truck in as user 1234 in pool UNASSIGNED through a 2632 FORM_LOGIN request; only a
	 * non-null reply is asserted, not its content.
	 */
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

	/**
	 * Sends a 2632 request on FORM_TRUCK_UNAVAILABLE with AVAL A and TRAL Y; as with login, only a
	 * non-null reply is checked, and the later forms expect status Working.
	 */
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
}
