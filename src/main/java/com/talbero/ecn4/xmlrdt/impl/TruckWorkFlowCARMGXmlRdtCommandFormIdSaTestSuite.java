package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 *  Test case - command form id test suite for truck work flows on the CARMG configuration
 *
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK	= CheNaturalKey.get("701");
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);

	@Override
	@BeforeMethod(alwaysRun = true)
	protected void setUp() throws Exception {
		super.setUp();
		// Extensions are disabled for these test cases
		System.setProperty("com.talbero.ecn4.extensions.ENABLED", "false");
	}

	@Test(enabled =  true)
	public void testSingleUTR() {
		for (boolean isLaden : new boolean[] { false, true }) {
			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();
					// ECPRM1 is set to "0" for GEN_CHS before any moves are prepared, so the flows
					// below run with that shared parameter in place.
					DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
					handleSingleUTR(isLaden, context);
				}
			};
			template.initAndExecute();
		}
	}

	@Test(enabled =  true)
	public void testSingleUTRUpdateConfMoveStage() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				handleSingleUTR(true, context);
			}

			private void handleSingleUTR(boolean inIsladen, IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				// An empty move goes from A01A.1 to B20A.1 and a laden move goes the reverse way,
				// so the lane AL01 is the "from" position for empty moves and the "to" position
				// for laden ones.
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = !inIsladen ?
						new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1") :
						new TripleValue<>(CAB_1_KEY_HOLDER, "B20A.1", "A01A.1");

				prepareMoves(Arrays.asList(move), inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
				progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				// At this stage update the conf move stage and verify the system uses it
				updateConfMoveStageAndVerifySystemUsesMoveStage(inIsladen, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (inIsladen ? "to" : "from")
						+ "'][@PPOS='AL01']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

				// This is the lane the flow is expected to settle on after AL01 is occupied. It is
				// used to build "AL02" for the later position checks.
				String validLane = "02";
				String position = "AL" + validLane;

				// The order matters. Invalid positions are tried first, then the valid lane is
				// occupied by a container, and only then is the valid slot prompted. The lane
				// checked afterwards is AL02, not the first-offered AL01.
				progressUpdateInvalidTP(inIsladen, inContext);

				// Occupy the valid position - force trailer position
				progressUpdateToValidTpOccupiedByContainer(inIsladen, "AL01", validLane, inContext);

				// progress one more time after valid slot is where a container is to designate valid slot prompt
				progressUpdateToValidTP(inIsladen, inContext);
				verifyContainerPositionAndWiPlanForInbound(inIsladen, position, inContext);
				verifyCheJobStepStateForOutbound(inIsladen, position, inContext);

				// simulate eventing for position confirmation from mainframe
				simulateCompleteJobForInbound(inIsladen, inContext);
			}

			// Sets the conf move stage to PLANNED, waits until it is visible in the cache and, for a laden move,
			// checks the positions the che is given
			private void updateConfMoveStageAndVerifySystemUsesMoveStage(final boolean inIsladen, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, -500L, inContext);
						workExecution.setConfMoveStageEnum(WorkExecutionMoveStage.PLANNED);
						IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
						workExecutionMapper.update(workExecution, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				// The write runs through Updater.CACHE, so the new stage may not be visible at
				// once. This polls every 500 ms and gives up after 5000 ms, about ten checks,
				// before the assertion fails.
				boolean waitResult = Ecn4Util.waitForEvent(new IEventCheck() {

					@Override
					public boolean eventOccured() {
						WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, -500L, inContext);
						TestCase.assertNotNull(workExecution);
						WorkExecutionMoveStage workExecutionMoveStage = workExecution.getConfMoveStageEnum();
						return WorkExecutionMoveStage.PLANNED == workExecutionMoveStage;
					}

				}, 500L, 5000L);
				TestCase.assertTrue(waitResult);
				if(inIsladen) {
					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='from'][@PPOS='701']", inContext);
					// Inside the laden-only branch the condition always evaluates to "from", so
					// both XPaths check the "from" side of the che's positions.
					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (inIsladen ? "from" : "to")
							+ "'][@AREA_TYPE='ITV']", inContext);
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Runs the simple single UTR flow for a laden move with the Peel test bootstrap
	 */
	@Test(enabled =  false)
	public void testSimpleSingleUTRWithExtensions() {
		// The array holds only the laden case, and the whole test is disabled.
		for (boolean isLaden : new boolean[] { true }) {
			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected Ecn4Bootstrap createBootStrap() {
					// This swaps in the Peel test bootstrap in place of the default one. The
					// extensions property set in setUp is still "false".
					return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
				}
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();
					DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
					handleSimpleSingleUTR(isLaden, context);
				}
			};
			template.initAndExecute();
		}
	}


	/**
	 * Outbound move from A01A.1 to the manual position 5W03A.1 through the TTX lane.
	 *
	 * Steps
	 *
	 * - Work instruction CAB00000001 dispatched to truck 701, which is given lane AL01
	 * - Container is loaded onto truck 701, which drives to TTX01
	 * - Straddle S001 logs in, lifts the container at TTX01 and drops it at 5W03A.1
	 */
	@Test(enabled =  true)
	public void testCarmgOutboundMovesToManualYardThrTtx() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
                                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
					}
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				// It always runs the empty, outbound variant. The laden branches in the helpers
				// are not exercised by this test.
				handleSimpleSingleUTR(false, context);
			}

			private void handleSimpleSingleUTR(boolean inIsladen, IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				// With inIsladen false this is the move A01A.1 to 5W03A.1, which is the manual
				// yard position that the straddle later drops at.
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = !inIsladen ?
						new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "5W03A.1") :
						new TripleValue<>(CAB_1_KEY_HOLDER, "5W03A.1", "A01A.1");

				prepareMoves(Arrays.asList(move), inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

				progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (inIsladen ? "to" : "from")
						+ "'][@PPOS='AL01']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

				// Here, unlike the UTR test above, the first-offered lane AL01 is accepted
				// directly.
				String validLane = "01";
				String position = "AL" + validLane;
				// The same position string is passed as the offered, chosen and confirmed slot, so
				// the trailer position is accepted on the first try.
				progressUpdateToTP(CHE_701_NK, position, position, position, "AL", inIsladen, true, CAB_1_KEY_HOLDER, inContext);

				verifyCheJobStepStateForOutbound(inIsladen, position, inContext);
				// "1" is the lane number. Together with PPOS TTX the truck is expected to be sent
				// to TTX01, which is also asserted as its last yard position.
				assertDriveTruckToDest(inIsladen, "1", inContext);
				assertStraddlePdsLift(inIsladen, inContext);
				straddlePDSCompletes(inContext);
			}

			private void assertDriveTruckToDest(boolean inIsladen, final @NotNull String inLane, final @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The form id is laden-to-dest even when the flow is outbound, because by this
				// point the container has been loaded onto the truck.
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
						+"  <che CHID='" + CHE_701_NK + "' action='B'>"
						+ "    <position PPOS='TTX' lane='"+inLane+"'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg , "/message[contains(@formId, 'AT_DEST')]", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='TTX01']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getCheECState();
				TestCase.assertEquals("TTX01", ecState.getLastYardPosition());
			}

			private void assertStraddlePdsLift(boolean inIsladen, final @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The straddle count drives the generated names, so 1 gives plannedStraddleID
				// "S001" and targetPosition "TTX01". These must match the hard-coded "S001" in
				// straddlePDSCompletes.
				final int numberStraddles = 1;
				final String plannedStraddleID = String.format("S%03d", numberStraddles);
				final String targetPosition = String.format("TTX%02d", numberStraddles);

				// The straddle is created only now, after the truck has reached TTX01, so its job
				// can be the lift from TTX01.
				createChes(1, inContext,2000L, "S%03d",CheKind.STRAD);
				// The straddle must be logged in before a ping can return its dispatched
				// positions.
				loginStraddles(1, 1,inContext);

				String straddleName = String.format("S%03d", numberStraddles);
				//All straddles dispatched immediately
				assertStraddleDispatched(straddleName, inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//position[@type=\'from\'][@PPOS='TTX01']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//position[@type=\'to\'][@PPOS='5W03A.1']", inContext);

				// Action L is the lift at the transfer zone. The reply must move the straddle to
				// the lifted form before the drop at 5W03A.1 can be sent.
				String inputMsg = "<message type='2630' MSID='8'>"
						+"  <che CHID='"+ plannedStraddleID +"' action='L'>"
						+ "    <position PPOS='"+ targetPosition +"' JPOS='CTR'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg , "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//displayMsg[contains(.,'Lifted CAB00000001')]", inContext);

			}

			private void straddlePDSCompletes(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Action D drops at the manual position 5W03A.1. On completion the straddle is
				// expected to return to its job list.
				String inputMsg = "<message type='2630' MSID='8'>"
						+"  <che CHID='S001' action='D'>"
						+ "    <position PPOS='5W03A.1' JPOS='CTR'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg , "/message[@formId='FORM_JOB_LIST']", inContext);
				// Either text is accepted, because the completion may report a status change or no
				// error.
				assertMessageRequestResponseXPath(getclientPingMessage("S001"), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
			}

			private void verifyCheJobStepStateForOutbound(boolean inIsladen, String inLocSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Only the empty, outbound flow has a load onto the truck to complete. For laden
				// moves this method does nothing.
				if (!inIsladen) {
					// Complete the move onto the truck and verify the che is heading to the row to drop the container
					completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, inLocSlot, inContext);
					// After loading, the che is expected to be pushed into the laden-to-dest form
					// by broadcast rather than by a request reply.
					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
					assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='5W03A.1']", inContext);
					assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA='TTX']", inContext);
					assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA_TYPE='YardRowWheeled']", inContext);
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
					TestCase.assertNotNull(che);
					CheECState ecState = che.getECState();
					TestCase.assertNotNull(ecState);
					// TO_ROW_TO_DROP_CNTR confirms the che's job step moved on from the pickup
					// lane to the drop row in TTX.
					TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
				}
			}
		};
		template.initAndExecute();
	}


}
