/*
 * TestNG tests in the xmlrdt group that drive CHE 720 through the select-empty delivery screens by
 * sending XML requests and checking the replies. Each test builds an anonymous CacheTemplate whose
 * execute method does three things in order: it seeds domain data (mostly through the static
 * prepareSelectEmptySwapData), it runs a fixed chain of step methods that each send one request,
 * and it asserts an XPath on the reply or reads domain objects back. The order of steps matters
 * because each request names the formId the previous reply moved the CHE to. The
 * swappable-delivery flag on work instruction 2, set through setSwappableValue, decides whether
 * choosing TEST0000002 is refused, triggers a rehandle, or dispatches straight away.
 */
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
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test class for testing screens in select empty.
 *
 */
@Test (groups = {"xmlrdt"})
public class SelectEmptyXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * A sample response of pool.
	 */
	@NonNls
	private static final String POOL_RESPONSE_ELEM = "    <pool name='UNASSIGNED'>" +
													 "      <list count='6' type='pow'>" +
													 "        <pow name='K32' mode='Manual'/>" +
													 "        <pow name='K33' mode='Manual'/>" +
													 "        <pow name='K34' mode='Manual'/>" +
													 "        <pow name='K35' mode='Manual'/>" +
													 "        <pow name='K36' mode='Manual'/>" +
													 "        <pow name='UNASSIGNED' mode='Manual'/>" +
													 "      </list>" +
													 "    </pool>";

	/**
	 * Tests fork work flow in select empty.
	 */
    @Test
	public void testForkWorkFlowSelectEmpty()  {
		// Nothing runs until initAndExecute is called at the end of the method. This scenario
		// relies on work instruction 2 starting as non-swappable, which prepareSelectEmptySwapData
		// leaves it as. The same "pick TEST0000002" request is therefore first refused and then,
		// after the flag is flipped, accepted.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// One context is taken from the bootstrap and passed to every step, so domain
				// lookups and message handling all act on the same cache state.
				IEcn4Context context = inBootstrap.getContext();
				// Setup must come before login: the login names pool UNASSIGNED, which the setup
				// has just assigned to CHE 720 together with the two delivery moves.
				prepareSelectEmptySwapData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				// Selecting, cancelling and selecting again checks two things: cancel returns the
				// CHE to the job list, and the same empty delivery job can then be picked a second
				// time.
				assertSelectSwapEmptyJob(context);
				assertCancelSwapEmptyJob(context);
				assertSelectSwapEmptyJob(context);
				// Work instruction 2 is still non-swappable here, so this step expects the CHE to
				// stay on the select-empty screen with TEST0000001 still chosen.
				assertNonSwapContainer(context);
				// This flip has to sit between the refused attempt and assertSwapContainer. Both
				// send the identical request, and only this flag change turns the reply into
				// FORM_DISPATCH.
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, true, context);
				assertSwapContainer(context);
				assertCompleteJob(context);
			}

			// Action X on FORM_SELECT_EMPTY_DELIVERY carries no container element. The only
			// expectation is that the reply takes the CHE back to FORM_JOB_LIST.
			private void assertCancelSwapEmptyJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='X'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

			}

			// The login reply is not inspected. The step matters only for the state it leaves
			// behind, which the later job list request needs. LOGN and the UNASSIGNED pool are the
			// same in every login of this class.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				// The returned document is discarded; a failure in the request surfaces only
				// through an exception declared by the throws clause.
				sendRequest(inputMsg, inContext);
			}

			// After logging in with AVAL='L', this request sends AVAL='A' from FORM_UNAVAILABLE.
			// Again the reply is ignored and only the resulting CHE state matters.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			// Asks for a job list starting at TEST0000001 with size 1. It then checks the reply
			// form, the job shown through the probe request, and the CHE state held in the domain
			// model.
			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// A type 2609 message carrying only CHID has no formId. Throughout this class it
				// is used as a probe: it reads back what the CHE screen currently holds without
				// moving it to another form.
				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				// The job is flagged swappableDelivery='Y' because prepareSelectEmptySwapData
				// marked work instruction 1 swappable.
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);

				// Besides the messages, the domain CHE is read back: after the job list request
				// its job step must be IDLE and its status WORKING.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			// The action SelectEmptyDeliveryJob, sent from the job list for TEST0000001, opens the
			// select-empty screen. The probe then confirms that the selected job and container did
			// not change.
			private void assertSelectSwapEmptyJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// Asks to deliver TEST0000002 instead. Because work instruction 2 is not swappable at
			// this point, the form stays the same and the probe still shows TEST0000001 as the
			// job's container.
			private void assertNonSwapContainer(IEcn4Context inContext) throws Exception {

				String nonSwapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				// The expected formId is the same form the request was sent from, which is how a
				// refusal shows up here.
				assertMessageRequestResponseXPath(nonSwapRequestMessage, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// The request is identical to the one in assertNonSwapContainer. With work instruction
			// 2 now swappable, the reply moves to FORM_DISPATCH and the probe shows TEST0000002 as
			// the container.
			private void assertSwapContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// Completing with action C from FORM_DISPATCH returns the CHE to the job list.
			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				String completeRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000002'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(completeRequestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				// This XPath requires totalCnt='0' on the joblist directly under che, so no
				// delivery jobs may remain once the swapped container is done.
				assertMessageRequestResponseXPath(eqidMsg, "/message[che/joblist/@totalCnt='0']", inContext);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Tests straddle drop.
	 */
    @Test
	public void testStraddleFlowDeliveryDropOnExchangeGrid() {
		// A straddle-carrier delivery driven step by step. The job is pushed by the dispatcher
		// rather than picked from a job list. After that the CHE drives empty to the row, lifts,
		// drives laden and drops on the exchange grid slot.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// This uses the local prepareDeliveryData rather than the shared helper, because
				// the CHE kind and the set of moves are different.
				prepareDeliveryData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// Follows the first half of prepareSelectEmptySwapData: pool, manual dispatch mode and
			// a new CHE zone. It then converts CHE 720 to STRAD and prepares only one move,
			// without touching any swappable flag.
			private void prepareDeliveryData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				assertNotNull(pool);
				// The pool is stored on the CHE as the pool's key in a single-entry map. The pool
				// lookup has to succeed first, and assertNotNull stops the test there if it does
				// not.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				assertNotNull(pointOfWork);
				// Dispatch mode is written as the MANUAL constant's ordinal, cast to long.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// The CHE kind set here is STRAD. This is the main difference from the fork
				// scenarios, which convert the same CHE to FORK.
				DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.STRAD, inContext);
				// Moves TEST0000001 from 331A04.A to 303A04.A under work instruction 1. The lift
				// and drop messages later name exactly these two slots.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A04.A", inContext);
				// Priority, LOC_TYPE and MOVE_KIND all address work instruction 1 by its key
				// holder. They can only run after prepareMove has created it.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,"DLVR"), inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
			}

			// Drops at 303A04.A, the destination given to prepareMove, and includes a TRKL value.
			// Success is measured three ways: the reply returns to FORM_IDLE, the container's slot
			// is now 303A04.A, and the CHE job step is IDLE.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String dropRequestMessage =
						"<message type='2630' MSID='8' formId='FORM_LADEN_AT_DEST' >" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A04.A' JPOS='CTR' TRKL='ABC123'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(dropRequestMessage, "/message[@formId='FORM_IDLE']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assertNotNull(container);
				assertEquals("303A04.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}

			// The login request is the same as in the other scenarios; its reply is not checked.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			// Action B from FORM_EMPTY_TO_ORIGIN reports the CHE at 331A04.C. The reply must be
			// FORM_EMPTY_AT_ORIGIN, and the domain CHE's job step must then read EMPTY_AT_ROW.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String emptyReqRowMessage =
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='720' action='B'>" +
								"    <position PPOS='331A04.C'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(emptyReqRowMessage, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Lifts at 331A04.A, the container's origin slot from prepareMove. The only
			// expectation is the move to FORM_LADEN_TO_DEST.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String liftContainerMessage =
						"<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(liftContainerMessage, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
			}

			// Action B again, now laden and reporting position UNASSIGNED. The reply form is
			// FORM_LADEN_AT_DEST, while the job step expected in the domain model is
			// LADEN_TO_GRID.
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String ladenToDestMessage =
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
								"  <che CHID='720' action='B'>" +
								"    <position PPOS='UNASSIGNED'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(ladenToDestMessage, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.LADEN_TO_GRID, che.getCheECState().getJobStepStateEnum());
			}

			// The work instruction is fetched before dispatching so that its WorkExecution can be
			// inspected once the dispatch has happened.
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				// A DispatcherDelegate is built on the same context. It dispatches a one-element
				// list holding work instruction 1 to CHE 720, with null as the third argument.
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), null);
				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				// No request moves the CHE here. The probe alone shows that the dispatch put the
				// CHE on FORM_EMPTY_TO_ORIGIN, with TEST0000001 as the container.
				assertMessageRequestResponseXPath(eqidMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				// After dispatch, CHE 720 is expected as both fetch and carry CHE. The put CHE
				// name is expected to be the empty string, not null.
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals("720", workExecution.getFetchCheName());
				assertEquals("", workExecution.getPutCheName());
				assertEquals("720", workExecution.getCarryCheName());
			}

			// Unlike the fork scenarios, this variant keeps the reply document and insists it is
			// non-null.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Tests select empty swapp in fork work flow
	 */
	@Test
	public void testForkWorkFlowSelectSwappableEmptyWithRehandle() {
		// Adds TEST0000004 at 331A14.B, in the same row as TEST0000002 at 331A14.A. Work
		// instruction 2 is swappable from the start, so choosing TEST0000002 first sends the CHE
		// through an automatic rehandle of TEST0000004 before dispatch.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareSelectEmptySwapData(context);
				// The position with gkey 9998 is created first. The container created next stores
				// the same 9998 as CONTAINER_POSITION_GKEY, which is how the two are tied
				// together.
				DomainModelTestUtil.createNewContainerPosition(context, 9998L,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A14.B"));
				Map<MetafieldId, Object> values1 = new HashMap<>();
				values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(context,  9998L, values1);
				// Unlike testForkWorkFlowSelectEmpty, the flag is set before login. No refused
				// attempt happens in this scenario.
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, true, context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertSelectSwapEmptyJob(context);
				assertRehandleContainer(context);
				assertCompleteRehandleContainer(context);
				assertSwapContainer(context);
				assertCompleteJob(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			// The job list reply is checked twice. The first check compares against a full
			// expected document; the second resends the same request and checks only the formId.
			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				// Expected full reply built around POOL_RESPONSE_ELEM. The job lists TEST0000001
				// from 331A04.A (YardRow) to 303A04.A (Grid) with swappableDelivery='Y'. The range
				// attribute uses &gt; entities, so it must be written escaped inside the XML text.
				String outputMsg =
						"<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
								"  <che CHID=\"720\" equipType=\"FORK\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"SELF_COMPLETE\" APOW=\"K31\" status=\"Working\" locale=\"en_US\" userID=\"1234\" range=\"AG 332 &gt;&gt; 329 03 &gt;&gt; 06\">" +
								POOL_RESPONSE_ELEM +
								"    <joblist totalCnt='1' sortType='priority' filterType='default'>" +
								"      <job index='1' swappableDelivery='Y' pow='UNASSIGNED' MVKD='DLVR'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT=\"E\" EQTP=\"2000\" LOPR=\"MSK\" JPOS=\"CTR\" PUTJPOS=\"CTR\" />" +
								"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
								"        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA_TYPE='Grid' TRKL='' TKPS='' TRNS='' type='to' DOOR='Y' />" +
								"      </job>" +
								"    </joblist>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";

				// This request and the next one each send the job list message, so the server
				// handles it twice in a row.
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertSelectSwapEmptyJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// Before any request, TEST0000004 must still be at the slot it was created in. Then
			// picking TEST0000002 is expected to open FORM_AUTO_REHANDLE instead of dispatching.
			// The probe must show TEST0000004 as the container and Rehandling as the CHE status.
			private void assertRehandleContainer(IEcn4Context inContext) throws Exception {

				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A14.B", position.getLocSlot());

				String nonSwapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(nonSwapRequestMessage, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000004']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//che[@status='Rehandling']", inContext);
			}

			// Completing the rehandle with action C names TEST0000004 and the target slot
			// 331A05.A. The reply moves to FORM_DISPATCH with TEST0000002 as the container, and
			// the domain container must now report 331A05.A.
			private void assertCompleteRehandleContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000004'>" +
								"        <position PPOS='331A05.A'/>" +
								"    </container>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A05.A", position.getLocSlot());
			}

			// The same pick request is sent again after the rehandle is finished. With nothing
			// left to rehandle it is expected to go straight to FORM_DISPATCH.
			private void assertSwapContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// After completing, the job list must be empty and TEST0000004 must remain at
			// 331A05.A. The rehandle placement has to survive the completion of the main job.
			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				String completeRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000002'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(completeRequestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//joblist[@totalCnt='0']", inContext);
				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A05.A", position.getLocSlot());
			}
		};
		template.initAndExecute();
	}

	// A reusable scenario for two rehandle containers, TEST0000011 and TEST0000022. Subclasses
	// decide how the containers are created; execute runs the whole fork flow and either cancels
	// or completes each rehandle. The final slot asserted for each container depends only on the
	// cancel flags.
	private abstract class TestSwappableEmptyRehandle {

		/**
		 * The two rehandle container keys are instance fields, so subclasses can use them both to
		 * create the containers and in the XPath checks.
		 */
		final ContainerNaturalKey _rehandle1 = ContainerNaturalKey.get("TEST0000011");
		final ContainerNaturalKey _rehandle2 = ContainerNaturalKey.get("TEST0000022");

		/**
		 * Called after prepareSelectEmptySwapData and before work instruction 2 is made swappable.
		 * It must create both _rehandle1 and _rehandle2, because the rehandle steps and
		 * assertCompleteJob look them up and assert they are non-null.
		 */
		protected abstract void prepareRehandleContainers(IEcn4Context inContext);

		/**
		 * The flags are final because the anonymous CacheTemplate's execute reads them.
		 */
		public void execute(final boolean inCancelRehandle1, final boolean inCancelRehandle2) {
			CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();
					// Seeding comes in three parts: the shared swap data, then the subclass's
					// rehandle containers, then the swappable flag on work instruction 2. All of
					// it happens before the CHE logs in.
					prepareSelectEmptySwapData(context);
					prepareRehandleContainers(context);
					setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, true, context);
					assertLogin(context);
					assertBecomeAvailable(context);
					assertJobList(context);
					assertSelectSwapEmptyJob(context);
					assertRehandleContainer(context);
					// The first rehandle is either cancelled or completed. Either way the next
					// reply is still FORM_AUTO_REHANDLE, because _rehandle2 is still pending.
					if (inCancelRehandle1) assertCancelRehandleContainer1(context);
					else assertCompleteRehandleContainer1(context);
					// Whether the second rehandle is cancelled or completed, the CHE must move on
					// to FORM_DISPATCH for TEST0000002.
					if (inCancelRehandle2) assertCancelRehandleContainer2(context);
					else assertCompleteRehandleContainer2(context);

					// A cancelled rehandle leaves the container in its starting slot; a completed
					// one moves it to the PPOS sent in the completion. For example, cancelling
					// only the first gives 331A14.C for _rehandle1 and 331A05.B for _rehandle2.
					String rehandle1EndPos;
					if (inCancelRehandle1) rehandle1EndPos = "331A14.C";
					else rehandle1EndPos = "331A05.A";
					String rehandle2EndPos;
					if (inCancelRehandle2) rehandle2EndPos = "331A14.B";
					else rehandle2EndPos = "331A05.B";

					assertCompleteJob(context, rehandle1EndPos, rehandle2EndPos);
				}

				// The login is the same as elsewhere; its reply is ignored.
				private void assertLogin(IEcn4Context inContext) throws Exception {
					String inputMsg =
							"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
									"  <che CHID='720'>" +
									"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
									"      <pool name='UNASSIGNED'/>" +
									"    </user>" +
									"  </che>" +
									"</message>";

					sendRequest(inputMsg, inContext);
				}

				private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
					String inputMsg =
							"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
									"  <che CHID='720'>" +
									"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
									"  </che>" +
									"</message>";

					sendRequest(inputMsg, inContext);
				}

				// Here the job list and selection steps only send their requests without
				// assertions, because the other scenarios already check those replies.
				private void assertJobList(IEcn4Context inContext) throws Exception {

					String inputMsg =
							"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
									"  <che CHID='720'>" +
									"    <joblist fromEQID='TEST0000001' size='1'/>" +
									"  </che>" +
									"</message>";

					sendRequest(inputMsg, inContext);
				}

				private void assertSelectSwapEmptyJob(IEcn4Context inContext) throws Exception {

					String selectSwapEmptyPdsMsg =
							"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
									"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
									"    <container EQID='TEST0000001'/>" +
									"  </che>" +
									"</message>";

					sendRequest(selectSwapEmptyPdsMsg, inContext);
				}

				// Picking TEST0000002 must open FORM_AUTO_REHANDLE with _rehandle1 presented
				// first. The XPath builds the EQID by string concatenation of the key, so it
				// matches only if the key's string form is the bare container ID.
				private void assertRehandleContainer(IEcn4Context inContext) throws Exception {
					String nonSwapRequestMessage =
							"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
									"  <che CHID='720' action='A'>" +
									"    <container EQID='TEST0000002'/>" +
									"   </che>" +
									"</message>";
					assertMessageRequestResponseXPath(nonSwapRequestMessage, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='" + _rehandle1 + "']", inContext);
					assertMessageRequestResponseXPath(eqidMsg, "//che[@status='Rehandling']", inContext);
				}

				// Completing _rehandle1 to 331A05.A keeps the CHE on FORM_AUTO_REHANDLE, now
				// presenting _rehandle2, and the container's slot is checked right away.
				private void assertCompleteRehandleContainer1(IEcn4Context inContext) throws Exception {

					String swapRequestMessage =
							"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
									"  <che CHID='720' action='C'>" +
									"    <container EQID='TEST0000011'>" +
									"        <position PPOS='331A05.A'/>" +
									"    </container>" +
									"   </che>" +
									"</message>";
					assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='" + _rehandle2 + "']", inContext);
					assertMessageRequestResponseXPath(eqidMsg, "//che[@status='Rehandling']", inContext);
					Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000011"), inContext);
					assertNotNull(rehandle);
					ContainerPosition position = rehandle.getPosition();
					assertEquals("331A05.A", position.getLocSlot());
				}

				// Action X with no container cancels the current rehandle. The reply must stay on
				// FORM_AUTO_REHANDLE with _rehandle2 next. No slot is checked here;
				// assertCompleteJob later expects the container still at 331A14.C.
				private void assertCancelRehandleContainer1(IEcn4Context inContext) throws Exception {

					String swapRequestMessage =
							"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
									"  <che CHID='720' action='X'/>" +
									"</message>";
					assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='" + _rehandle2 + "']", inContext);
					assertMessageRequestResponseXPath(eqidMsg, "//che[@status='Rehandling']", inContext);
				}

				// Completing _rehandle2 to 331A05.B ends the rehandling. The reply moves to
				// FORM_DISPATCH with TEST0000002 as a swappable delivery job.
				private void assertCompleteRehandleContainer2(IEcn4Context inContext) throws Exception {

					String swapRequestMessage =
							"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
									"  <che CHID='720' action='C'>" +
									"    <container EQID='TEST0000022'>" +
									"        <position PPOS='331A05.B'/>" +
									"    </container>" +
									"   </che>" +
									"</message>";
					assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
					assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
					Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000022"), inContext);
					assertNotNull(rehandle);
					ContainerPosition position = rehandle.getPosition();
					assertEquals("331A05.B", position.getLocSlot());
				}

				// Cancelling the second rehandle is expected to reach the same FORM_DISPATCH state
				// as completing it. In that case the container is later expected to remain at
				// 331A14.B.
				private void assertCancelRehandleContainer2(IEcn4Context inContext) throws Exception {
					String swapRequestMessage =
							"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
									"  <che CHID='720' action='X'/>" +
									"</message>";
					assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
					assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
				}

				private void assertSwapContainer(IEcn4Context inContext) throws Exception {

					String swapRequestMessage =
							"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
									"  <che CHID='720' action='A'>" +
									"    <container EQID='TEST0000002'/>" +
									"   </che>" +
									"</message>";
					assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
					assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
				}

				// Completes the main job and then checks both rehandle containers against the end
				// slots computed in execute. The two positions are passed in rather than fixed, so
				// each of the sixteen cases checks its own outcome.
				private void assertCompleteJob(IEcn4Context inContext, @NotNull String inRehandleEndPos1, @NotNull String inRehandleEndPos2) throws Exception {
					String completeRequestMessage =
							"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
									"  <che CHID='720' action='C'>" +
									"    <container EQID='TEST0000002'/>" +
									"  </che>" +
									"</message>";
					assertMessageRequestResponseXPath(completeRequestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

					String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
					assertMessageRequestResponseXPath(eqidMsg, "/message[che/joblist/@totalCnt='0']", inContext);
					Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_rehandle1, inContext);
					assertNotNull(rehandle);
					ContainerPosition position = rehandle.getPosition();
					assertEquals(inRehandleEndPos1, position.getLocSlot());
					Container rehandle1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_rehandle2, inContext);
					assertNotNull(rehandle1);
					ContainerPosition position1 = rehandle1.getPosition();
					assertEquals(inRehandleEndPos2, position1.getLocSlot());
				}
			};
			template.initAndExecute();
		}
	}
	/**
	 *  Tests select empty swapp in fork work flow
	 *
	 */
	@Test
	public void testForkWorkFlowSelectSwappableEmptyRehandle()  {
		// Every combination of four flags, 2^4 = 16 cases, is run as its own full CacheTemplate
		// setup and flow inside this single test method.
		for (int useCase = 0; useCase < 16; ++useCase) {
			// Each flag is one bit of useCase. For useCase 6 (0b0110), bit 0 is 0, so
			// firstJobSwappable is false; bit 1 is 1, so secondJobSwappable is true; bit 2 is 1,
			// so cancleFirstRehandle is true; bit 3 is 0, so cancleSecondRehandle is false.
			boolean firstJobSwappable  = (useCase & 0b0001) == 1;
			boolean secondJobSwappable = ((useCase >> 1) & 0b0001) == 1;
			boolean cancleFirstRehandle = ((useCase >> 2) & 0b0001) == 1;
			boolean cancleSecondRehandle = ((useCase >> 3) & 0b0001) == 1;
			// A new anonymous subclass is created in each iteration, so prepareRehandleContainers
			// captures that iteration's effectively final flags.
			TestSwappableEmptyRehandle case1 = new TestSwappableEmptyRehandle() {
				@Override
				protected void prepareRehandleContainers(IEcn4Context inContext) {
					// _rehandle1 gets gkey 9997 and slot 331A14.C. A failed lookup stops the case
					// before any message is sent.
					WorkFlowTestUtil.createNewContainer(inContext, 9997L, _rehandle1, "331A14.C");
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_rehandle1, inContext);
					assertNotNull(container);
					// When the flag is false, the container's _hold1 field is set to TRUE through
					// Ecn4Util.setValue. The expected replies and end slots in execute are the
					// same whichever way this bit is set.
					if (!firstJobSwappable) Ecn4Util.setValue(container, "_hold1", Boolean.TRUE);

					// _rehandle2 gets its own gkey, 9996, and slot 331A14.B. The two containers
					// must not share a gkey.
					WorkFlowTestUtil.createNewContainer(inContext, 9996L, _rehandle2, "331A14.B");
					Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_rehandle2, inContext);
					assertNotNull(container1);
					if (!secondJobSwappable) Ecn4Util.setValue(container1, "_hold1", Boolean.TRUE);
				}
			};
			// The cancel bits become the execute arguments. The swappable bits were already used
			// inside prepareRehandleContainers.
			case1.execute(cancleFirstRehandle, cancleSecondRehandle);
		}
	}


	/**
	 * Tests select empty swap in fork work flow with a rehandle work instruction.
	 */
	@Test
	public void testForkWorkFlowSelectSwappableEmptyWithRehandleWorkInstruction()  {
		// The rehandle target here has its own planned move: TEST0000003, under work instruction
		// 3, sits where the rehandle is needed. The test also records EC events and checks their
		// exact sequence at the end.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareSelectEmptySwapData(context);
				// TEST0000003 is placed at 331A14.B, next to TEST0000002 at 331A14.A, with its own
				// delivery to 303A11.A. Priority and swappable flag come after, because they look
				// up work instruction 3 by key.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331A14.B", WORK_INSTRUCTION_KEY_HOLDER_3, "303A11.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', context);
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_3, true, context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, context);
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, true, context);

				// The listener is created with null as its first argument and attached after all
				// seeding and before login. validateECEvents then expects LGON as the first
				// captured event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
				listener.attach();
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertSelectSwapEmptyJob(context);
				assertRehandleContainer(context);
				assertCompleteRehandleContainer(context);
				assertSwapContainer(context);
				assertCompleteJob(context);
				// Event checks run only after the last message step, so all five expected events
				// have had a chance to be produced.
				validateECEvents(listener);
			}

			// Waits until exactly five events have been collected, detaches the listener, and then
			// checks each event's type description and CHE name. For the work events it also
			// checks unit ID, work queue, pool and point of work.
			private void validateECEvents(@NotNull final EcEventDomainModelListener inListener) {
				// The check returns true only while the list size equals 5. The arguments 100 and
				// 1000 are passed to waitForEvent unchanged.
				boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						ArrayList<EcEvent> events = inListener.getEcEvents();
						if (events.size() == 5) return true;
						return false;
					}
				}, 100, 1000);
				// If five events never appear, or a sixth arrives before the check sees exactly
				// five, the wait returns false and this assertion fails.
				assertTrue("EcEventsSize", eventsSet);
				inListener.detach();
				// The events are read by index 0 to 4. The expected order is LGON, AVAL, DSPT,
				// ATRH, CMPL, so inserting or reordering any step breaks every index that follows.
				ArrayList<EcEvent> events = inListener.getEcEvents();
				EcEvent event1 = events.get(0);
				assertEquals("LGON", event1.getTypeDescription());
				assertEquals("720", event1.getCheName());
				EcEvent event2 = events.get(1);
				assertEquals("AVAL", event2.getTypeDescription());
				assertEquals("720", event2.getCheName());
				EcEvent event3 = events.get(2);
				// The DSPT event refers to TEST0000002, the container chosen on the select-empty
				// screen, not to TEST0000001, the container of the job originally selected.
				assertEquals("DSPT", event3.getTypeDescription());
				assertEquals("720", event3.getCheName());
				assertEquals("TEST0000002", event3.getUnitIdName());
				assertEquals("yard-Admin", event3.getWorkQueue());
				assertEquals("UNASSIGNED", event3.getPoolName());
				assertEquals("UNASSIGNED", event3.getPowName());
				EcEvent event4 = events.get(3);
				// The ATRH event is the only one about TEST0000003, the container moved out of the
				// way before the dispatch could continue.
				assertEquals("ATRH", event4.getTypeDescription());
				assertEquals("720", event4.getCheName());
				assertEquals("TEST0000003", event4.getUnitIdName());
				assertEquals("yard-Admin", event4.getWorkQueue());
				assertEquals("UNASSIGNED", event4.getPoolName());
				assertEquals("UNASSIGNED", event4.getPowName());
				EcEvent event5 = events.get(4);
				// CMPL closes the job on TEST0000002, with the same queue, pool and point of work
				// as the DSPT event.
				assertEquals("CMPL", event5.getTypeDescription());
				assertEquals("720", event5.getCheName());
				assertEquals("TEST0000002", event5.getUnitIdName());
				assertEquals("yard-Admin", event5.getWorkQueue());
				assertEquals("UNASSIGNED", event5.getPoolName());
				assertEquals("UNASSIGNED", event5.getPowName());
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			// Apart from the listener, the job list and selection steps repeat the checks made in
			// the first fork scenario.
			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			private void assertSelectSwapEmptyJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// TEST0000003 must still be at 331A14.B before the pick. The request for TEST0000002
			// must then open FORM_AUTO_REHANDLE presenting TEST0000003. Unlike the other rehandle
			// steps, the CHE status is not checked here.
			private void assertRehandleContainer(IEcn4Context inContext) throws Exception {

				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A14.B", position.getLocSlot());

				String swapMsg =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000003']", inContext);
			}

			// Completing TEST0000003 to 331A05.A moves the CHE to FORM_DISPATCH for TEST0000002,
			// and the domain slot of TEST0000003 must now be 331A05.A.
			private void assertCompleteRehandleContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000003'>" +
								"        <position PPOS='331A05.A'/>" +
								"    </container>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A05.A", position.getLocSlot());
			}

			private void assertSwapContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// Unlike the other completion steps, the job list is not expected to be empty. The
			// probe must still show TEST0000003 in a swappable delivery job, since the move
			// prepared for work instruction 3 remains. Its slot stays 331A05.A.
			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				String completeRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000002'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(completeRequestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A05.A", position.getLocSlot());
			}
		};
		template.initAndExecute();
	}

	/**
	 * Tests select empty swap in fork work flow
	 * in a scenario where dispatched job is pds
	 *
	 */
	@Test
	public void testForkWorkFlowSelectEmptyDispatchedPDS()  {
		// TEST0000002 is placed at 331A04.B, in the row of the dispatched job's container, while
		// work instruction 2 stays non-swappable. The CHE must first rehandle TEST0000002 out of
		// the way, and only then lift and drop the dispatched container.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareSelectEmptySwapData(context);
				// Seeding moves TEST0000002 to 331A04.B. In this scenario the job list probe then
				// shows TEST0000002 instead of TEST0000001.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertSelectSwapEmptyJob(context);
				assertInputToBeSwappedContainer(context);
				assertLiftNonSwapContainer(context);
				assertDropNonSwapContainer(context);
				// The flag is set only after the rehandle drop and before the dispatched lift. The
				// pick and rehandle steps therefore all run against a non-swappable work
				// instruction 2.
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, true, context);
				assertLiftDispatchedContainer(context);
				assertDropSwapContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			private void assertSelectSwapEmptyJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			// The position update is repeated inside the step and then read back as 331A04.B. The
			// pick request names TEST0000001, the selected job's own container, and must lead to
			// FORM_AUTO_REHANDLE presenting TEST0000002.
			private void assertInputToBeSwappedContainer(IEcn4Context inContext) throws Exception {

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", inContext);
				Container rehandle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				assertNotNull(rehandle);
				ContainerPosition position = rehandle.getPosition();
				assertEquals("331A04.B", position.getLocSlot());

				String nonSwapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(nonSwapRequestMessage, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
			}

			// Lifting at 331A04.B keeps the CHE on FORM_AUTO_REHANDLE, because the rehandled
			// container still has to be dropped.
			private void assertLiftNonSwapContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.B' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
			}

			// Dropping the rehandled container at 331A15.A finishes the rehandle. The reply moves
			// to FORM_DISPATCH with TEST0000001 as a swappable delivery job.
			private void assertDropNonSwapContainer(IEcn4Context inContext) throws Exception {
				String swapRequestMessage =
						"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='331A15.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// With the way cleared, lifting at 331A04.A, the origin of TEST0000001, leads to
			// FORM_DISPATCH_LIFTED.
			private void assertLiftDispatchedContainer(IEcn4Context inContext) throws Exception {
				String swapRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);
			}

			// The drop at 303A14.A from FORM_DISPATCH_LIFTED must return to the job list with
			// totalCnt='0'.
			private void assertDropSwapContainer(IEcn4Context inContext) throws Exception {
				String completeRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A14.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(completeRequestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//joblist[@totalCnt='0']", inContext);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Tests select empty swap in fork
	 * in a scenario where input job is pds
	 */
	@Test
	public void testForkWorkFlowSelectEmptyPDS()  {
		// The same layout as the dispatched-PDS case, but work instruction 2 is swappable before
		// login. Picking TEST0000002 now dispatches it directly, with no rehandle, and the CHE
		// then lifts and drops it.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareSelectEmptySwapData(context);
				// Both seeding changes happen before login: TEST0000002 moves to 331A04.B and
				// becomes swappable.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", context);
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, true, context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertSelectSwapEmptyJob(context);
				assertInputToBeSwappedContainer(context);
				assertLiftSwapContainer(context);
				assertDropSwapContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			private void assertSelectSwapEmptyJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			// With the swap allowed, the pick of TEST0000002 goes straight to FORM_DISPATCH
			// instead of FORM_AUTO_REHANDLE. Besides the container and flag, the probe must show a
			// display message.
			private void assertInputToBeSwappedContainer(IEcn4Context inContext) throws Exception {

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", inContext);

				String nonSwapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(nonSwapRequestMessage, "/message[@formId='FORM_DISPATCH']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//job[@swappableDelivery='Y']", inContext);

				String displayMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				// text() is compared for exact equality, so any change in the wording, spacing or
				// trailing fields of the swap message fails this check.
				assertMessageRequestResponseXPath(displayMsg, "//displayMsg[text()='Container TEST0000002 is swapped with TEST0000001 yard-Admin 1 1']", inContext);

			}

			private void assertLiftNonSwapContainer(IEcn4Context inContext) throws Exception {

				String swapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_AUTO_REHANDLE' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.B' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_SELECT_EMPTY_AUTO_REHANDLE']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(eqidMsg, "//che[@status='Rehandling']", inContext);
				String displayMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(displayMsg, "//displayMsg[text()='Lifted rehandle(s) TEST0000002']", inContext);
			}


			private void assertDropNonSwapContainer(IEcn4Context inContext) throws Exception {
				String swapRequestMessage =
						"<message type='2630' formId='FORM_SELECT_EMPTY_AUTO_REHANDLE' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='331A15.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000001']", inContext);

				String displayMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(displayMsg, "//displayMsg[text()='No Error']", inContext);
			}

			// The lift is at 331A04.B, where TEST0000002 was placed, and the probe confirms
			// TEST0000002 is the lifted unit.
			private void assertLiftSwapContainer(IEcn4Context inContext) throws Exception {
				String swapRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.B' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapRequestMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "//container[@EQID='TEST0000002']", inContext);
			}

			// The drop is at 303A14.A, the destination prepared for work instruction 2, and leaves
			// no job in the list.
			private void assertDropSwapContainer(IEcn4Context inContext) throws Exception {
				String completeRequestMessage =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A14.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(completeRequestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				String eqidMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				assertMessageRequestResponseXPath(eqidMsg, "/message[che/joblist/@totalCnt='0']", inContext);
			}
		};
		template.initAndExecute();
	}

	// Looks up the work instruction by its key holder and sets IS_SWAPPABLE_DELIVERY to the given
	// value. The work instruction must already exist, which means prepareMove must have run for
	// that holder; otherwise assertNotNull fails.
	private static void setSwappableValue(IKeyHolder<WorkInstruction> inWiKeyHolder, boolean inSwappable, IEcn4Context inContext) {
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWiKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		DomainModelTestUtil.update(workInstruction,
				Collections.singletonMap(WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY, inSwappable), inContext);
	}

	// Shared fork setup. It puts CHE 720 in pool UNASSIGNED, makes point of work UNASSIGNED
	// dispatch manually, creates a CHE zone and converts the CHE to FORK. It then prepares two
	// delivery moves: TEST0000001 with a swappable work instruction and TEST0000002 with a
	// non-swappable one.
	private static void prepareSelectEmptySwapData(IEcn4Context inContext) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
		assertNotNull(che);
		Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
		assertNotNull(pool);
		DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
		PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
		assertNotNull(pointOfWork);
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
		DomainModelTestUtil.createNewCheZone(inContext);
		// Every scenario that uses this helper expects FORK behaviour. The straddle scenario has
		// its own setup for that reason.
		DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, inContext);
		// Work instruction 1 moves TEST0000001 from 331A04.A to 303A04.A, the slots that appear in
		// the job list's from and to positions.
		WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A04.A", inContext);
		WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
		setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_1, true, inContext);
		// Work instruction 2 moves TEST0000002 from 331A14.A to 303A14.A. Its swappable flag
		// starts false; scenarios flip it through setSwappableValue when they need the swap to be
		// allowed.
		WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A14.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A14.A", inContext);
		WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
		setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_2, false, inContext);
		// LOC_TYPE and MOVE_KIND are each written through a single-entry map per work instruction,
		// after both moves exist.
		DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
		DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
		DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,"DLVR"), inContext);
		DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,"DLVR"), inContext);
		// Ends by asserting that both containers are planned, so a broken setup fails before any
		// message is sent.
		assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
		assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);
	}

	/**
	 * Tests select empty swap with an unknown container.
	 */
	@Test (enabled = true)
	public void testSwapWithInvalidContainer()  {
		// Reuses the shared setup, opens the select-empty screen for TEST0000001, and then names a
		// container that was never created.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareSelectEmptySwapData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertEmptyDeliveryJob(context);
				assertSwapWithInValidContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			private void assertEmptyDeliveryJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);
			}

			// TEST00000066 is not one of the container IDs the setup creates. The check uses
			// contains(), so any display message that includes "Unknown container" passes.
			private void assertSwapWithInValidContainer(IEcn4Context inContext) throws Exception {

				String swapMsg =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST00000066'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapMsg, "//displayMsg[contains(., \"Unknown container\")]", inContext);
			}

		};
		template.initAndExecute();
	}


	/**
	 * Tests that select empty swap with a container in TIP is rejected.
	 */
	@Test (enabled = true)
	public void testSwapWithTIPContainerNotAllowed()  {
		// A container whose position is TIP cannot be chosen for the swap. The CHE otherwise
		// follows the same path as in the invalid-container test up to the pick.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareSelectEmptySwapData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertEmptyDeliveryJob(context);
				assertSwapWithTIPcontainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {

				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			private void assertEmptyDeliveryJob(IEcn4Context inContext) throws Exception {

				String selectSwapEmptyPdsMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='SelectEmptyDeliveryJob'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(selectSwapEmptyPdsMsg, "/message[@formId='FORM_SELECT_EMPTY_DELIVERY']", inContext);
			}

			// The pick names TEST0000002, which the local setup placed at TIP. The reply must
			// contain the refusal text naming that container.
			private void assertSwapWithTIPcontainer(IEcn4Context inContext) throws Exception {

				String swapMsg =
						"<message type='2630' formId='FORM_SELECT_EMPTY_DELIVERY' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000002'/>" +
								"   </che>" +
								"</message>";
				assertMessageRequestResponseXPath(swapMsg, "//displayMsg[contains(., \"Cannot swap with container TEST0000002 in TIP\")]", inContext);
			}


			// This method of the anonymous class hides the static helper of the same name, so the
			// call in execute runs this version. It creates no work instruction 2, puts
			// TEST0000002 at TIP, and expects that container to be unplanned.
			private void prepareSelectEmptySwapData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A04.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				setSwappableValue(WORK_INSTRUCTION_KEY_HOLDER_1, true, inContext);
				// TEST0000002 gets the TIP position directly, without prepareMove, which is why
				// setSwappableValue is never called for work instruction 2 here.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "TIP", inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,"DLVR"), inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
				// Expects false for TEST0000002 because no move was prepared for it in this setup.
				assertContainerPlan(CONTAINER_NATURAL_KEY_2, false, inContext);
			}

		};
		template.initAndExecute();
	}

	// Static keys shared by all scenarios. They are only read when tests run, so declaring them
	// after the methods that use them is fine.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1  = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2  = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3  = ContainerNaturalKey.get("TEST0000003");
	// The numeric keys are passed as-is to WorkInstructionKeyHolder.get. prepareMove receives
	// these holders, and every later lookup uses getKey(), so each holder must stay paired with
	// the same move.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1  = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2  = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3  = WorkInstructionKeyHolder.get(-1126586080L);
}
