package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * These keys must match work instructions that prepareData loads; T001, T002 and T003 are each
	 * dispatched exactly one of them.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
	/**
	 * Che ids are built with String.format, so che number 1 becomes "S001", and truck numbers 1 to
	 * 3 become "T001" to "T003"; the literal ids used in the tests depend on this three digit
	 * padding.
	 */
	private static final String STRADDLE_PATTERN = "S%03d";
	private static final String TRUCK_PATTERN = "T%03d";
	private static final String CHASSIS_PATTERN = "C%03d";
	private static final String TTX_PATTERN = "TTX%02d";
	private static final String CONTAINER_PATTERN = "TEST0000%03d";
	private static final String CONTAINER_DISCHARGE_PATTERN = "TEST0001%03d";
	private static final String CONTAINER_LOC_PATTERN = "5W%02dA.1";
	private static final String WI_LOC_PATTERN = "5V%02dA.1";

	@Override
	@BeforeMethod
	protected void setUp() throws Exception {
		super.setUp();

		// Set after super.setUp() and before any template runs, so each bootstrap reads these
		// values when it starts.
		System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
		System.setProperty("com.talbero.ecn4.extensions.ENABLED", "false");
	}

	@Test(enabled = true)
	public void testStraddleTruckJobListFilter() {
		final int numberStraddles = 1;
		final int numberTTs = 3;

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				// Ches must exist before prepareData and login, because login messages refer to
				// them by CHID.
				createChes(1, context, 2000, STRADDLE_PATTERN, CheKind.STRAD);
				createChes(3, context, 4000, TRUCK_PATTERN, CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginStraddles(1, 1, context);
				loginTrucks(3, context);

				// Each truck gets its job before it reports driving empty to its row; the
				// empty-to-origin form is only checked after dispatch.
				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
				dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));
				dispatchJobToTT(context, "T003", Arrays.asList(_workInstructionKeyHolder3));

				assertDriveTTEmptyToRow(context, "T001", "5W", "1");
				assertDriveTTEmptyToRow(context, "T002", "5W", "2");
				assertDriveTTEmptyToRow(context, "T003", "5W", "3");

				// The straddle job list is requested only after all three trucks are at their
				// rows, so the ping below should count all three jobs.
				jobListStraddles(1, context);

				assertMessageRequestResponseXPath(getclientPingMessage("S001"), "/message/che/joblist[@totalCnt='3']", context);

			}
		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void testLaneValidation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
				final int numberStraddles = 1;
				final int numberTTs = 2;

				IEcn4Context context = inBootstrap.getContext();

				createChes(1, context, 2000, STRADDLE_PATTERN, CheKind.STRAD);
				createChes(2, context, 4000, TRUCK_PATTERN, CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginStraddles(1, 1, context);
				loginTrucks(2, context);

				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
				dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));

				assertDriveTTEmptyToRowWithNoPosition(context, "T001");
				// The rejections run before the successful move and are checked against the
				// unchanged TO_ROW_TO_COLLECT_CNTR state; running them after line 123 would meet a
				// truck already at its row.
				assertDriveTTEmptyToRowWithInvalidLane(context, "T001", "5W03", "20");
				assertDriveTTEmptyToRowWithInvalidLane(context, "T001", "5W03", "13");
				assertDriveTTEmptyToRow(context, "T001", "5W03", "7");
				// T002 asks for the lane T001 now holds, so this step must come after line 123 or
				// the slot would still be free.
				assertDriveTTEmptyToRowWithOccupiedLane(context, "T002", "5W03", "7");
			}

			private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The loop runs from inStartCheNum to inNumberofChes inclusive, so the second
				// argument is the last che number, not a count; (1, 1) logs in only S001.
				for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
					CheNaturalKey cheId = CheNaturalKey.get(String.format(STRADDLE_PATTERN, cheNumber));
					assertloginStraddle(inContext, cheId);
				}
			}

			// Login with pool UNASSIGNED puts the che in FORM_UNAVAILABLE, and it only reaches
			// FORM_JOB_LIST after the AVAL='A' message, so both messages are needed in this order.
			private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
				//login
				String cheID = inCheNaturalKey.value();
				String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

				//make available
				String inputMsg1 = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			// A rejected lane must leave the job step unchanged, so the state is read back after
			// the error text is checked.
			private void assertDriveTTEmptyToRowWithInvalidLane(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'is an invalid lane')]", inContext);
				//make sure che position does not change
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

			}

			// Same check as an invalid lane, but the message has no position element at all.
			private void assertDriveTTEmptyToRowWithNoPosition(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No position specified')]", inContext);
				//make sure che position does not change
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

			}

			private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				//truck move empty to designated row info
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				// The ping confirms the move left no pending error on the truck before its state
				// is read.
				assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
				// Expects lane 7 of 5W03 to map to slot TTX07; any other lane passed here would
				// fail this check, even if the move succeeded.
				TestCase.assertEquals("Y:TTX07", cheECState.getLastPosition());
			}

			private void assertDriveTTEmptyToRowWithOccupiedLane(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				//truck move empty to designated row info
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";

				// The expected text names T001 and lane 7, so this only holds after T001 has taken
				// that lane.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'The slot TTX07 is already occupied by T001. Please provide different lane, other than entered 7.')]", inContext);
			}

		};
		template.initAndExecute();

	}
}
