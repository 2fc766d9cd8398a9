/*
 * Runs scripted XML RDT conversations for CHE 720 against a cache set up by CacheTemplate, and
 * checks each reply with XPath. Each of the five tests builds its own template. Its execute first
 * seeds domain data: pool UNASSIGNED, point of work K32 in manual dispatch, a started shift, a CHE
 * zone, and up to six containers TEST0000001 to TEST0000006 with their work instructions. It then
 * sends login, availability, dispatch, lift, confirm and set messages in a fixed order, because
 * each request names the form the previous reply left the CHE on. The static helpers
 * prepareHCSingleWI and prepareHCTwinWIs finish each work instruction by putting its work
 * execution at CARRY_READY with a crane lane, a tier and a fetch CHE. The confirm steps page the
 * option list by pivot and assert which containers appear next, before one container or twin pair
 * is lifted and set at the slot its instruction was prepared with.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import junit.framework.Assert;
import java.util.Iterator;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import org.apache.log4j.Logger;


/**
 * Puts every test in the xmlrdt group. assertMessageRequestResponseXPath and sendRequest are
 * called unqualified, so they come from the BaseAscTestCase hierarchy. The first is always given a
 * request plus an XPath that the reply is expected to match; the second is given only a request.
 * All scenario helpers live inside each test's anonymous CacheTemplate, so same-named helpers in
 * different tests are separate copies that can and do differ, for example in the form a drop
 * returns to.
 */
@Test(groups = "xmlrdt")
public class HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite extends BaseAscTestCase {

	/**
	 * Natural key of the CHE every scenario drives. prepareData looks it up through this field,
	 * while the assert steps build CheNaturalKey.get("720") again and every message carries
	 * CHID='720'. Changing the CHE therefore means changing all three places together, or lookups
	 * and messages will address different machines.
	 */
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	/**
	 * Work queue whose first related shift prepareData points at the started K32 shift. The lookup
	 * result is only null-checked, never asserted, so if no queue with this key exists the link is
	 * skipped and setup continues without error.
	 */
	private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
	/**
	 * Point of work K32 is switched to manual dispatch and assigned to the CHE. The same name is
	 * passed as the fetch CHE name to both HC helpers, is the PPOS of every drive-empty message,
	 * and prefixes the source slots K32-1.1 to K32-1.3, so renaming it touches all of those.
	 */
	private final PointOfWorkNaturalKey _pointOfWorkNaturalKey = PointOfWorkNaturalKey.get("K32");

	/**
	 * Container keys TEST0000001 to TEST0000003 are used by every test. Being static final without
	 * initializers, each is assigned exactly once, in the static block at the end of the class,
	 * which the language runs when the class is initialized and before any instance uses them.
	 */
	private final static ContainerNaturalKey CONTAINER_NATURAL_KEY_1;
	private final static ContainerNaturalKey CONTAINER_NATURAL_KEY_2;
	private final static ContainerNaturalKey CONTAINER_NATURAL_KEY_3;

	/**
	 * Work instruction handles paired by index with the containers: holder 1 goes with TEST0000001
	 * in prepareMove and the twin staging, and so on. The HC helpers resolve them with
	 * getDomainObjectByKey and assert non-null, so setup stops at the first holder whose
	 * instruction is not in the cache.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    /**
     * Keys for containers TEST0000004 to TEST0000006. Only the two twin suites and the change-list
     * suite create these containers, through createContainerAndWorkInstruction; the two
     * single-lift suites never touch them.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4;
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5;
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6;
    /**
     * Handles for the instructions of containers 4 to 6. They are built from 9997, 9998 and 9999,
     * the same numbers the twin staging passes to createContainerAndWorkInstruction for containers
     * 4, 5 and 6. Keep each pair of numbers equal when changing either side, since the holders are
     * later resolved by key and asserted non-null.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9998L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);

	private static final Logger LOGGER = Logger.getLogger(HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.class);

	/**
	 * Single-lift flow driven by the CHE's own job list. The CHE logs in, becomes available,
	 * fetches the list and picks TEST0000001, reports a lift, and pages a three-entry option list.
	 * It then confirms TEST0000003 instead and sets it in the row. The expected end state shows
	 * that lifting a different container from the one picked still finishes the job and returns
	 * the CHE to the job list.
	 */
	@Test
	public void testTieredQuayConfirmContainerWorkFlow() {
		// The anonymous template is created and run in one expression through initAndExecute.
		// execute and all helpers below are members of this anonymous subclass, so they reach the
		// outer key fields and the static HC helpers without qualification.
		new CacheTemplate(TestConfiguration.DEFAULT) {
			// Setup runs before any message. The message steps then depend on each other, because
			// each request names the formId the previous reply produced: FORM_LOGIN, then
			// FORM_UNAVAILABLE, FORM_IDLE, FORM_JOB_LIST and FORM_CONFIRM_CONTAINER. Moving a step
			// breaks every later form match.
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				updateContainerPositionAndWorkInstructions(context);

				// Reordering these calls breaks the chain. For example, calling assertJobList
				// before assertBecomeAvailable sends a FORM_IDLE request while the CHE is still on
				// FORM_UNAVAILABLE.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				// Trace of the four paging steps, each with count 3. Pivot TEST0000001 shows
				// TEST0000003, pivot TEST0000003 shows TEST0000002, pivot TEST0000002 shows
				// TEST0000001, and pivot TEST0000001 shows TEST0000003 again. Removing or
				// reordering a step changes which container the next assertion expects.
				assertConfirmContainerContainer1(context);
				assertConfirmContainerContainer2(context);
				assertConfirmContainerContainer3(context);
				assertConfirmContainerContainer4(context);
				// Confirms TEST0000003, the container the last paging step showed, rather than the
				// picked TEST0000001. The drop that follows must therefore use TEST0000003's
				// destination, 303C16.A.
				assertConfirmContainerContainer(context);
				assertDropContainer(context);
			}

			// Sends a login with AVAL='L', user 1234 and pool UNASSIGNED, and expects the reply
			// form FORM_UNAVAILABLE. That form is the formId the availability request names next.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				// The follow-up type 2609 request carries only the CHE id. It is used throughout
				// to read back the CHE's current reply; here it requires the display message No
				// Error.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Switches the logged-in user to AVAL='A' from FORM_UNAVAILABLE. The reply must be
			// FORM_IDLE, which the job-list request then names as its own formId.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Requests a job list from FORM_IDLE with an empty fromEQID and size 6. Besides the
			// reply form, it reads CHE 720 back from the cache to check that fetching the list
			// leaves the CHE idle and working.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='' size='6'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

				// Re-reads the CHE by natural key instead of using a field, so the state checked
				// is what the cache holds after the request. The assertions require job step IDLE
				// and status WORKING together.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Picks TEST0000001 from the job list with action 'A'. The reply form must be
			// FORM_DISPATCH, and the read-backs check the work stage, the container and No Error.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				// CARRY_READY is the stage prepareHCSingleWI wrote into both stage fields of the
				// work execution. The dispatch is therefore expected to leave that stage as it
				// was.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='CARRY_READY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Reports a lift with SPOS='2' and PPOS='NO_SLOT', so the request itself names no
			// container. The reply is expected to be FORM_CONFIRM_CONTAINER asking which container
			// was taken, with the picked TEST0000001 shown first.
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='Lift' SPOS='2'>" +
								  "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";

				String outputMsg = "<message formId='FORM_CONFIRM_CONTAINER' ack='Y' MSID='-1'>" +
								   "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234' SPOS='2'>" +
								   "    <option-list count='3' name='Container' type='TWENTY_ONLY' maxAllowed='1'>" +
								   "      <unit index='1'>" +
								   "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' JPOS='CTR' PUTJPOS='CTR'/>" +
								   "        <position PPOS='K32-1.1' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
								   "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								   "      </unit>" +
								   "    </option-list>" +
								   "    <displayMsg msgID='521'>Please confirm container to be lifted</displayMsg>" +
								   "  </che>" +
								   "</message>";
				// The reply form is asserted on the lift request itself. The read-backs then
				// confirm the shown container and the prompt text; the cached CHE is only checked
				// for existence.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Pages the option list from pivot TEST0000001 with size 1. The reply stays on
			// FORM_CONFIRM_CONTAINER, the list still counts 3, and the shown container becomes
			// TEST0000003, the first step of the cycle traced in execute.
			private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Second paging step: pivot TEST0000003 must bring TEST0000002 into view, with the
			// count unchanged at 3.
			private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720' >" +
								  "    <option-list name='Container' pivot='TEST0000003' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Third paging step: pivot TEST0000002 wraps back to TEST0000001. The list of three is
			// therefore expected to be walked as a ring rather than to stop at its end.
			private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720' >" +
								  "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Repeats the first request, pivot TEST0000001, and must again show TEST0000003. The
			// same pivot is thus expected to give the same next container on a second pass.
			private void assertConfirmContainerContainer4(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720' >" +
								  "    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Confirms TEST0000003 at the centre position with a type 2631 request. The reply must
			// be FORM_DISPATCH_LIFTED, the work must have moved from CARRY_READY to
			// CARRY_UNDERWAY, and the display text must name the lifted container.
			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <container EQID='TEST0000003' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";
				// The display text must match "Lifted TEST0000003" exactly. Confirming a different
				// container, or changing the message wording, fails the XPath.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Lifted TEST0000003\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Sets the lifted container at 303C16.A, the destination
			// updateContainerPositionAndWorkInstructions gave TEST0000003. In this job-list flow
			// the reply goes back to FORM_JOB_LIST.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='Set'>" +
								  "    <position PPOS='303C16.A' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the set, the cached job step must already read IDLE, even though the reply
				// shows the job list rather than the idle form.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Seeds the state the messages rely on. CHE 720 gets pool UNASSIGNED and point of work
			// K32, K32 switches to manual dispatch, the first shift owned by K32 starts now and is
			// linked to the work queue, and a CHE zone is created. Every lookup except the work
			// queue is asserted non-null, so an absent base record fails here rather than inside a
			// message step.
			private void prepareData(IEcn4Context inContext) {
				// Make sure the CHE already exists.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);

				// Assign the pool and the point of work to the CHE.
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the long value of PowDispatchMode.MANUAL's
				// ordinal. The stored number therefore follows the enum's declaration order;
				// reordering that enum changes what this writes.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				// Start the shift owned by the point of work and link it to the work queue.
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
				IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				// Reads every work shift inside an AbstractReadAction. The anonymous action
				// captures the mapper, and execute returns an ActionResult that carries either the
				// list or a recorded failure.
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};
				ActionResult<List<WorkShift>> actionResult = action.execute();
				// Rethrows any failure recorded in the result before the value is read. A failed
				// read therefore stops setup instead of falling through to the null check below as
				// if there were no shifts.
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				// Updates only the first shift whose owner point of work has K32's key; break ends
				// the loop there. A null list, or a list with no matching shift, leaves every
				// shift and the queue untouched without failing.
				if (workShifts != null) {
					for (WorkShift workShift : workShifts) {
						if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// The duration is 60 * 60 * 1 = 3600, the same value the other suites
							// write as 3600L, Long.valueOf(3600L), Long.valueOf(3600) or (long)
							// (60 * 60).
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 60L * 60L * 1L), inContext);
							if (workQueue != null) {
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
							}
							break;
						}
					}
				}
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			// Prepares three moves out of K32: TEST0000001 from K32-1.1 to 303A16.A, TEST0000002
			// from K32-1.2 to 303B16.A, and TEST0000003 from K32-1.3 to 303C16.A. Each container
			// is moved, prioritized 'D', and finished by prepareHCSingleWI as a DSCH move at crane
			// lane 1 and tiers 1, 2 and 3.
			private void updateContainerPositionAndWorkInstructions(IEcn4Context inContext) {
				// Place the container on the stack in the starting location for retrieving a Work Instruction
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "K32-1.1", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder1, 1, 1, "K32", WorkInstructionMoveKind.DSCH, inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "K32-1.2", _workInstructionKeyHolder2, "303B16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder2, 1, 2, "K32", WorkInstructionMoveKind.DSCH, inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "K32-1.3", _workInstructionKeyHolder3, "303C16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder3, 1, 3, "K32", WorkInstructionMoveKind.DSCH, inContext);
			}
		}.initAndExecute();
	}


    /**
     * Single-lift flow where DispatcherDelegate pushes the job to the CHE instead of the CHE
     * picking it from the job list. The CHE drives empty to K32, reports a lift, pages the same
     * three-entry cycle, lifts TEST0000003, drives laden to 303C and sets it. This flow finishes
     * on FORM_IDLE rather than FORM_JOB_LIST.
     */
    @Test
	public void testTieredQuayConfirmContainerJobStepWorkFlow() {

		// The template is held in a local and run at the end of the method; this behaves the same
		// as creating and running it in one expression.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				updateContainerPositionAndWorkInstructions(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftOther(context);
				assertConfirmContainerContainer1(context);
				assertConfirmContainerContainer2(context);
				assertConfirmContainerContainer3(context);
				assertConfirmContainerContainer4(context);
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// Same login exchange as the job-list flow. Only the reply form and the No Error
			// read-back are asserted, not the full expected reply text.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' twinCapable='N' status='Unavail' locale='en_US'" +
						" userID='1234'>" +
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
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Same availability step: FORM_UNAVAILABLE to FORM_IDLE, then a No Error read-back.
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Dispatches only holder 1 straight to CHE 720, with null as the third argument, and
			// sends no request of its own. The state produced by the dispatch is visible only
			// through the 2609 read-backs that follow.
			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// After this call the read-back must already show FORM_EMPTY_TO_ORIGIN with
				// TEST0000001, without any request from the CHE.
				dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The cached job step must be EMPTY_TO_SHIP right after dispatch; the next step
				// sends FORM_EMPTY_TO_ORIGIN based on that state.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
			}

			// Reports arrival at K32 with action 'B' from FORM_EMPTY_TO_ORIGIN. The reply moves to
			// FORM_EMPTY_AT_ORIGIN, the work stays at CARRY_READY, and the cached job step must
			// become EMPTY_AT_SHIP.
			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='K32'/>" +
						"  </che>" +
						"</message>";

				// The reply form changes while the read-back still shows CARRY_READY, so arriving
				// empty is expected to leave the move stage unchanged.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@moveStage='CARRY_READY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, che.getCheECState().getJobStepStateEnum());
			}

			// Reports a lift with SPOS='Unknown' and no slot. The request names no formId, yet the
			// reply must still ask for confirmation with the dispatched TEST0000001 shown.
			private void assertLiftOther(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='Unknown'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The lift request carries no formId, so the reply form depends only on the CHE's
				// state after arriving empty at K32.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// First paging step of this flow: pivot TEST0000001 shows TEST0000003. Unlike the
			// job-list flow, these steps assert the shown container and the prompt but not the
			// option-list count.
			private void assertConfirmContainerContainer1(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Pivot TEST0000003 is expected to show TEST0000002.
			private void assertConfirmContainerContainer2(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000003' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Pivot TEST0000002 is expected to wrap back to TEST0000001.
			private void assertConfirmContainerContainer3(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Pivot TEST0000001 again shows TEST0000003, the container assertLiftContainer
			// confirms next.
			private void assertConfirmContainerContainer4(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			// Confirms TEST0000003 with type 2631. In this dispatched flow the expected reply is
			// FORM_LADEN_TO_DEST, where the job-list flow expects FORM_DISPATCH_LIFTED.
			private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='TEST0000003' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// The read-back here requires No Error, not a Lifted message as in the job-list
				// flow.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Reports arrival at 303C with action 'B' from FORM_LADEN_TO_DEST. The reply must be
			// FORM_LADEN_AT_DEST and the cached job step LADEN_AT_ROW. 303C is the area of
			// TEST0000003's destination slot 303C16.A.
			private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303C'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// LADEN_AT_ROW is checked before the set, so the drop below starts from a known
				// job step.
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Sets TEST0000003 at 303C16.A. This dispatched flow ends on FORM_IDLE with the cached
			// job step IDLE.
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='303C16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Same seeding as the job-list flow, with the read action executed inline. The
			// @SuppressWarnings on run only silences unchecked warnings; it does not change what
			// is stored.
			private void prepareData(final IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				// The anonymous read action is executed in the same expression that creates it, so
				// only its result is kept.
				ActionResult<List<WorkShift>> actionResult = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					@SuppressWarnings("unchecked")
					protected void run(ActionResult<List<WorkShift>> inOutResult) {
						inOutResult.setResultValue(workShiftMapper.getAll());
					}
				}.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				if (workShifts != null) {
					for (WorkShift workShift : workShifts) {
						if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// 3600L here equals 60L * 60L * 1L in the first suite.
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							if (workQueue != null) {
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
							}
							break;
						}
					}
				}
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			// Prepares the same three moves as the job-list flow, with long literals for lane and
			// tier. After container 1's move and instruction are prepared, it also writes LOC_TYPE
			// 'V' onto that container's position. That write comes last for container 1, and the
			// other two containers' positions are not changed this way.
			private void updateContainerPositionAndWorkInstructions(final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "K32-1.1", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder1, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);

				// The container is looked up again and asserted non-null. A failed lookup
				// therefore stops here with an assertion rather than a NullPointerException on
				// getContainerPosition.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				Assert.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				// The update map holds a Character value for LOC_TYPE, unlike the Long and Date
				// values written elsewhere in setup.
				DomainModelTestUtil.update(containerPosition, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'V'), inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "K32-1.2", _workInstructionKeyHolder2, "303B16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder2, 1L, 2L, "K32", WorkInstructionMoveKind.DSCH, inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "K32-1.3", _workInstructionKeyHolder3, "303C16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder3, 1L, 3L, "K32", WorkInstructionMoveKind.DSCH, inContext);
			}
		};
		template.initAndExecute();
	}

    /**
     * Twin flow from the job list. The CHE becomes twin-capable and six containers are staged as
     * three twin pairs in K32-1.1, K32-1.2 and K32-1.3. The pair TEST0000001/TEST0000002 is
     * picked, and the CHE lifts, pages the pair list, confirms TEST0000005 forward and TEST0000006
     * aft, and sets them at 303C16.A and 305C16.A.
     */
    @Test
    public void testTieredQuayConfirmContainerWorkFlowTwin() {
        // Held in a local and run at the end of the method through initAndExecute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                prepareTwinData(context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertLiftTwinContainers(context);

                assertConfirmContainerContainer1(context);

                assertConfirmContainerContainer2(context);

                assertConfirmContainerContainer3(context);

                assertConfirmContainerContainer4(context);

                assertConfirmContainerContainer(context);

                assertDropTwinContainers(context);

            }

            // Login and availability only send their requests here; nothing is asserted until the
            // job list. A login that leaves the CHE on an unexpected form would therefore first
            // show up as a failed form check in assertJobList.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // login
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // become available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Same job-list check as the single flow: the reply is FORM_JOB_LIST and the cached
            // CHE stays IDLE and WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // fetch job list
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"No Error\"]",
                        inContext);

                // retrieve che from cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Picks two containers at once with action 'A': TEST0000001 and TEST0000002, the pair
            // shaped with sequences 1 and 2 at tier 1. The work element must report count 2, and
            // both containers must appear in the read-back.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // dispatch selected job
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // count='2' matches the two containers in the pick. Removing one of them from the
                // request changes the count.
                assertMessageRequestResponseXPath(
                        command,
                        "//work[@count='2']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"No Error\"]",
                        inContext);
            }

            // Reports a twin lift with SPOS='T' and two NO_SLOT positions, forward and aft. The
            // reply asks for confirmation, with the picked pair TEST0000001 and TEST0000002 shown.
            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                // lift twin containers
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='T'>" +
                        "    <position PPOS='NO_SLOT' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // The expected count of 3 matches the three pairs prepareTwinData stages, one in
                // each of K32-1.1, K32-1.2 and K32-1.3.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // the twin option list must have 3 entries
                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // Pages from pivot TEST0000002 and expects the K32-1.3 pair, TEST0000005 and
            // TEST0000006, next. Trace of the four steps: pivot 2 shows 5/6, pivot 6 shows 3/4,
            // pivot 4 shows 1/2, and pivot 2 shows 5/6 again.
            private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000005']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000006']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // Pivot TEST0000006 moves on to the K32-1.2 pair, TEST0000003 and TEST0000004, with
            // the count still 3.
            private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000006' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000003']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000004']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // Pivot TEST0000004 wraps to the first pair, TEST0000001 and TEST0000002.
            private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // Pivot TEST0000002 again shows TEST0000005 and TEST0000006, the pair the next step
            // confirms.
            private void assertConfirmContainerContainer4(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000005']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000006']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // Confirms TEST0000005 forward and TEST0000006 aft, although TEST0000001 and
            // TEST0000002 were picked. The reply must be FORM_DISPATCH_LIFTED, the work must hold
            // two jobs at CARRY_UNDERWAY, and the display text must list both containers.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000005' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000006' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_DISPATCH_LIFTED' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='Y' status='Working' locale='en_US' userID='1234'>" +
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
                        "    <work count='2' moveStage='CARRY_UNDERWAY' planningIntent='TWIN'>" +
                        "      <job MVKD='DSCH' pow='K32' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
                        "        <container EQID='TEST0000005' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD' />" +
                        "        <position PPOS='K32-1.3' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='303C16.A' refID='Y.MAIN:CG.303.16.A' AREA='303C' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' pow='K32' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
                        "        <container EQID='TEST0000006' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT' />" +
                        "        <position PPOS='K32-1.3' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='305C16.A' refID='Y.MAIN:CG.305.16.A' AREA='305C' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='517'>Lifted TEST0000005, TEST0000006</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Only the form is matched on the confirm reply itself. Stage, job count,
                // containers and text are then checked one by one through the read-back.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//work[@moveStage='CARRY_UNDERWAY']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//work[@count='2']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000005']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000006']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Lifted TEST0000005, TEST0000006\"]",
                        inContext);

                // retrieve che from cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Sets the forward container at 303C16.A and the aft one at 305C16.A, the destinations
            // prepareTwinWorkInstructions gave holders 5 and 6. The location slots are read before
            // and after the request to show that the set moved both containers out of K32-1.3. The
            // reply returns to FORM_JOB_LIST and the job step to IDLE.
            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303C16.A' JPOS='FWD'  />" +
                        "    <position PPOS='305C16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='Y' status='Working' locale='en_US' userID='1234'>" +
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
                        "    <joblist totalCnt='4' sortType='priority' filterType='default'>" +
                        "      <job MVKD='DSCH' index='1'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.1' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' index='2'>" +
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.1' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='F'/>" +
                        "        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' index='3'>" +
                        "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.2' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='U'/>" +
                        "        <position PPOS='303B16.A' refID='Y.MAIN:BG.303.16.A' AREA='303B' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' index='4'>" +
                        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.2' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='305B16.A' refID='Y.MAIN:BG.305.16.A' AREA='305B' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </joblist>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Before the set, both containers must still be in K32-1.3, where prepareTwinData
                // placed them, so the lift and confirm steps are expected not to change the slot.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_5, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("K32-1.3", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_6, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("K32-1.3", container2.getLocSlot());

                // The set request goes out only after the before-slots are checked; swapping the
                // order would make the K32-1.3 assertions fail.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"No Error\"]",
                        inContext);

                // container1 and container2 are the references fetched before the request. These
                // checks therefore expect the cached objects themselves to show the new slots,
                // without a second lookup.
                TestCase.assertEquals("303C16.A", container1.getLocSlot());
                TestCase.assertEquals("305C16.A", container2.getLocSlot());

                // retrieve che from cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Same base seeding as the single flows, with Long.valueOf boxing. The stored values
            // are identical: 3600 for the duration and MANUAL's ordinal for the dispatch mode.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {

                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();

                // assign the first work shift owned by the point of work
                if (workShifts != null) {
                    for (WorkShift workShift : workShifts) {
                        if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {

                            Date now = new Date();
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            // Long.valueOf(3600L) boxes the same duration the other suites write.
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);

                            if (workQueue != null) {
                                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            }
                            break;
                        }
                    }
                }

                // Create new zone
                DomainModelTestUtil.createNewCheZone(inContext);
            }

            // Stages three twin pairs. The CHE is made twin-lift capable and containers 4 to 6 are
            // created with their instructions. Each pair is then placed in a K32 slot, checked
            // with assertContainerPlan, joined by prepareTwinWorkInstructions, shaped by
            // prepareHCTwinWIs and prioritized 'D'. The pairs are 1/2 in K32-1.1 to
            // 303A16.A/305A16.A, 3/4 in K32-1.2 to 303B16.A/305B16.A, and 5/6 in K32-1.3 to
            // 303C16.A/305C16.A.
            private void prepareTwinData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.valueOf(true)), inContext);

                // Create target container 4
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "303B10.C");
                // Create target container 5
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "303C10.C");
                // Create target container 6
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "303D10.C");

                // Set container 1 position to K32-1.1
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "K32-1.1", inContext);
                // Confirm that container 1 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

                // Set container 2 position to K32-1.1
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "K32-1.1", inContext);
                // Confirm that container 2 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

                // Pair 1: holders 1 and 2 are joined with destinations 303A16.A and 305A16.A.
                // prepareHCTwinWIs then gives them sequences 1 and 2, lane 1, tier 1 and fetch CHE
                // K32. Here prioritization is written after shaping, whereas the single-move
                // setups write it before.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", inContext);
                prepareHCTwinWIs(_workInstructionKeyHolder1, _workInstructionKeyHolder2, 1L, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                // Set container 3 position to K32-1.2
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "K32-1.2", inContext);
                // Confirm that container 3 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                // Set container 4 position to K32-1.2
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4, "K32-1.2", inContext);
                // Confirm that container 4 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3, "303B16.A", _workInstructionKeyHolder4, "305B16.A", inContext);
                // Pair 2 starts at sequence 3, so holders 3 and 4 get sequences 3 and 4, at tier
                // 2.
                prepareHCTwinWIs(_workInstructionKeyHolder3, _workInstructionKeyHolder4, 3L, 1L, 2L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

                // Set container 5 position to K32-1.3
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_5, "K32-1.3", inContext);
                // Confirm that container 5 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                // Set container 6 position to K32-1.3
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_6, "K32-1.3", inContext);
                // Confirm that container 6 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder5, "303C16.A", _workInstructionKeyHolder6, "305C16.A", inContext);
                // Pair 3 starts at sequence 5 and gets 5 and 6 at tier 3. The sequences of the
                // three pairs therefore run from 1 to 6 without overlap.
                prepareHCTwinWIs(_workInstructionKeyHolder5, _workInstructionKeyHolder6, 5L, 1L, 3L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder5, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder6, 'D', inContext);
            }
        };
        template.initAndExecute();
    }
	 
	 //Twin Lift tests
	 @Test
	   public void testTieredQuayConfirmContainerJobStepWorkFlowTwin() {
	       // Twin flow with the pair pushed by DispatcherDelegate. Pair 1/2 is dispatched, the CHE
	       // drives empty to K32 and reports a twin lift, pages the pair list through the same
	       // four pivots, lifts 5/6, drives laden to 303C and sets both, ending on FORM_IDLE.
	       final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

	        // Same seeding as the job-list twin flow. Dispatch, drive and lift take the place of
	        // the job-list pick, and the lift confirmation moves the CHE to FORM_LADEN_TO_DEST.
	        @Override
	        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        	IEcn4Context context = inBootstrap.getContext();
	            prepareData(context);
	            prepareTwinData(context);
	            assertLogin(context);
	            assertBecomeAvailable(context);
	            assertReceiveJob(context);
	            assertDriveEmptyToRow(context);
	            assertLiftOther(context);
	            assertConfirmContainerContainer1(context);
	            assertConfirmContainerContainer2(context);
	            assertConfirmContainerContainer3(context);
	            assertConfirmContainerContainer4(context);
	            assertLiftTwinContainers(context);
	            assertDriveLadenToRow(context);
	            assertDropTwinContainers(context);
	        }

	        private void assertLogin(IEcn4Context inContext) throws Exception{
	        	String inputMsg ="<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
	        			"  <che CHID='720'>"+
	        			"    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
	        			"      <pool name='UNASSIGNED'/>"+
	        			"    </user>"+
	        			"  </che>"+
	        			"</message>";
	        	// As in the job-list twin flow, login and availability are only sent. The first
	        	// assertion comes after the dispatch.
	        	sendRequest(inputMsg,inContext);
	        }
	        private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
	        	String inputMsg ="<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"+
	        			"  <che CHID='720'>"+
	        			"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"+
	        			"  </che>"+
	        			"</message>";

	        	sendRequest(inputMsg,inContext);
	        }
	        
	        //Receive Job
			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				// Dispatches holders 1 and 2 together, with a null third argument. A 2609
				// read-back then shows the resulting state: both containers on
				// FORM_EMPTY_TO_ORIGIN, with the cached job step EMPTY_TO_SHIP as for a single
				// dispatch.
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK,Arrays.asList(_workInstructionKeyHolder1,_workInstructionKeyHolder2),null);
				String inputMsg ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String xPathCheck1 = "//container[@EQID='TEST0000001']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck1,inContext);
				String xPathCheck2 = "//container[@EQID='TEST0000002']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"No Error\"]";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck3,inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),inContext);
				TestCase.assertNotNull(che);       
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
			}
			//Drive To Row
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception{
				// Arrival at K32 with action 'B'. Both dispatched containers must stay on the
				// reply, but unlike the single dispatched flow the job step is not asserted here.
				String inputMsg ="<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"+
						"  <che CHID='720' action='B'>"+
						"    <position PPOS='K32'/>"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//container[@EQID='TEST0000001']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);
				String xPathCheck2 = "//container[@EQID='TEST0000002']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"No Error\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
			}		
			//LiftOther
			private void assertLiftOther(IEcn4Context inContext) throws Exception{
				// Reports a twin lift with SPOS='Unknown' and NO_SLOT positions forward and aft.
				// The confirm screen must first show the dispatched pair 1/2.
				String inputMsg ="<message type='2630' MSID='8'>"+
						"  <che CHID='720' action='Lift' SPOS='Unknown'>"+
						"    <position PPOS='NO_SLOT' JPOS='FWD'  />"+
						"    <position PPOS='NO_SLOT' JPOS='AFT'  />"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//container[@EQID='TEST0000001']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);
				String xPathCheck2 = "//container[@EQID='TEST0000002']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"Please confirm container to be lifted\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
			}	
			//Confirm Lift
			private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception{
				// Pages from pivot TEST0000002 to the 5/6 pair. The pivot sequence 2, 6, 4, 2
				// matches the job-list twin flow, so both flows share the same paging
				// expectations.
				String inputMsg ="<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"+
						"  <che CHID='720' >"+
						"    <option-list name='Container' pivot='TEST0000002' size='1'/>"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//container[@EQID='TEST0000005']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);				
				String xPathCheck2 = "//container[@EQID='TEST0000006']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"Please confirm container to be lifted\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
			}
			// Pivot TEST0000006 leads to the pair TEST0000003/TEST0000004.
			private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception{
				String inputMsg ="<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"+
						"  <che CHID='720' >"+
						"    <option-list name='Container' pivot='TEST0000006' size='1'/>"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//container[@EQID='TEST0000003']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);				
				String xPathCheck2 = "//container[@EQID='TEST0000004']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"Please confirm container to be lifted\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
			}                             
			// Pivot TEST0000004 wraps to the pair TEST0000001/TEST0000002.
			private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception{
				String inputMsg ="<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"+
						"  <che CHID='720' >"+
						"    <option-list name='Container' pivot='TEST0000004' size='1'/>"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//container[@EQID='TEST0000001']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);				
				String xPathCheck2 = "//container[@EQID='TEST0000002']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"Please confirm container to be lifted\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
			}    
			// Pivot TEST0000002 again shows TEST0000005/TEST0000006, the pair the lift below
			// confirms.
			private void assertConfirmContainerContainer4(IEcn4Context inContext) throws Exception{
				String inputMsg ="<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"+
						"  <che CHID='720' >"+
						"    <option-list name='Container' pivot='TEST0000002' size='1'/>"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//container[@EQID='TEST0000005']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);				
				String xPathCheck2 = "//container[@EQID='TEST0000006']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);
				String xPathCheck3 = "//displayMsg[text()=\"Please confirm container to be lifted\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
			}
			//Lift Twin Containers
			private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception{
				// Confirms 5 forward and 6 aft with type 2631 and no formId. In this dispatched
				// flow the reply must be FORM_LADEN_TO_DEST, with the work at CARRY_UNDERWAY.
				String inputMsg ="<message type='2631' MSID='8'>"+
						"  <che CHID='720'>"+
						"       <container EQID='TEST0000005' JPOS='FWD'  />"+
						"       <container EQID='TEST0000006' JPOS='AFT'  />"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//work[@moveStage='CARRY_UNDERWAY']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);
				String xPathCheck2 = "//container[@EQID='TEST0000005']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);				
				String xPathCheck3 = "//container[@EQID='TEST0000006']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
				String xPathCheck4 = "//displayMsg[text()=\"No Error\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck4,inContext);
			}			
			//DriveToDest
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception{
				// Arrival at 303C with action 'B'. The work must still be CARRY_UNDERWAY with both
				// containers, and the cached job step must be LADEN_AT_ROW.
				String inputMsg ="<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"+
						"  <che CHID='720' action='B'>"+
						"    <position PPOS='303C'/>"+
						"  </che>"+
						"</message>";
				String xPathCheck = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck1 = "//work[@moveStage='CARRY_UNDERWAY']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck1,inContext);
				String xPathCheck2 = "//container[@EQID='TEST0000005']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck2,inContext);				
				String xPathCheck3 = "//container[@EQID='TEST0000006']";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
				String xPathCheck4 = "//displayMsg[text()=\"No Error\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck4,inContext);
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
				
			}              
	     	//Drop Twin Containers
			private void assertDropTwinContainers(IEcn4Context inContext) throws Exception{
				// Sets 5 at 303C16.A and 6 at 305C16.A from FORM_LADEN_AT_DEST. As in the job-list
				// twin flow, the slots are checked on the same references before and after, but
				// this dispatched flow ends on FORM_IDLE.
				String inputMsg ="<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"+
						"  <che CHID='720' action='Set'>"+
						"    <position PPOS='303C16.A' JPOS='FWD' />"+
						"    <position PPOS='305C16.A' JPOS='AFT' />"+
						"  </che>"+
						"</message>";
				Container container_cont_5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_5, inContext);
				TestCase.assertNotNull(container_cont_5);
				TestCase.assertEquals("K32-1.3", container_cont_5.getLocSlot());
				Container container_cont_6 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_6, inContext);
				TestCase.assertNotNull(container_cont_6);
				TestCase.assertEquals("K32-1.3", container_cont_6.getLocSlot());
				
				String xPathCheck = "/message[@formId='FORM_IDLE']";
				// The reply must be FORM_IDLE here, whereas the job-list twin drop expects
				// FORM_JOB_LIST for the same positions.
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck3 = "//displayMsg[text()=\"No Error\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
				// Uses the references fetched before the request, so the cached containers
				// themselves must show 303C16.A and 305C16.A.
				TestCase.assertEquals("303C16.A",container_cont_5.getLocSlot());
				TestCase.assertEquals("305C16.A",container_cont_6.getLocSlot());
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				
			}
		    // Same base seeding again. The mapper local is named craneShiftMapper but holds the
		    // context's work shift mapper, and (long) (60 * 60) computes 3600 as an int before
		    // widening, well inside the int range.
		    private void prepareData(IEcn4Context inContext) {

               // Update CHE with POOL and POW.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,pool.getKey()),inContext);

                PointOfWork pointOfWork =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey,inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()),inContext);

                //Update first related shift on the work queue
                 WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey,inContext);
                 IWorkShiftMapper craneShiftMapper = inContext.getWorkShiftMapper();
                // get all work shifts
                 AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                 @Override
                 protected void run(ActionResult<List<WorkShift>> inResult) {
                     inResult.setResultValue(craneShiftMapper.getAll());
                    }
                 };
                 ActionResult<List<WorkShift>> actionResult = action.execute();
                 actionResult.throwExceptionIfExists();
                 List<WorkShift> workShifts = actionResult.getResultValue();
                //get the first shift owned by the point of work and update it
                  if(workShifts!= null) {
                    for (WorkShift workShift : workShifts) {
                     if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                     //Update the shift data (start time & duration)
                       Date startTime = new Date();
                       DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, startTime),inContext);
                       DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, (long) (60 * 60)),inContext);

                       if(workQueue != null) {
                       //Set the the work shift as the first related work shift for the work queue
                        DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()),inContext);
                       }
                       break;
                      }
                    }
                  }
                //Create Default CH zone
                DomainModelTestUtil.createNewCheZone(inContext);

           }                     
		 // Same three-pair staging as the job-list twin flow. The int literals passed to
		 // prepareHCTwinWIs, for example 5, 1, 3, widen to its long parameters, so pair 3 still
		 // gets sequences 5 and 6 at tier 3.
		 private void prepareTwinData(IEcn4Context inContext)
			{	
		        // Update CHE with TwinLift Capability.
		         Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		         TestCase.assertNotNull(che);
		         // Autoboxing turns true into the same Boolean value that the job-list twin
		         // staging passes with Boolean.valueOf(true).
		         DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true),inContext);

				//Create containers 4 to 6 with their work instructions
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L,4,1,
						CONTAINER_NATURAL_KEY_4,"303B10.C");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L,5,1,
						CONTAINER_NATURAL_KEY_5,"303C10.C");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L,6,1,
						CONTAINER_NATURAL_KEY_6,"303D10.C");
				//1st Set CONT 1 & CONT2 WI KH1 & KH2

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "K32-1.1", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "K32-1.1", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1,"303A16.A",
						_workInstructionKeyHolder2,"305A16.A", inContext);
				prepareHCTwinWIs(_workInstructionKeyHolder1,_workInstructionKeyHolder2,1,1,1,"K32",WorkInstructionMoveKind.DSCH,inContext);

				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1,'D',inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2,'D',inContext);

				//2nd Set CONT 3 & CONT4 WI KH3 & KH4

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "K32-1.2", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4, "K32-1.2", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3,"303B16.A",
						_workInstructionKeyHolder4,"305B16.A", inContext);
				prepareHCTwinWIs(_workInstructionKeyHolder3,_workInstructionKeyHolder4,3,1,2,"K32",WorkInstructionMoveKind.DSCH,inContext);

				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3,'D',inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4,'D',inContext);

				//3rd Set CONT 5 & CONT6 WI KH5 & KH6

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_5, "K32-1.3", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_6, "K32-1.3", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder5,"303C16.A",
						_workInstructionKeyHolder6,"305C16.A", inContext);
				prepareHCTwinWIs(_workInstructionKeyHolder5,_workInstructionKeyHolder6,5,1,3,"K32",WorkInstructionMoveKind.DSCH,inContext);

				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder5,'D',inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder6,'D',inContext);   
		    }

	        };
	        template.initAndExecute();
	   }



    /**
     * Change-list-mode flow. Containers 1 and 2 are staged as two single moves from K32-1.1, and
     * pairs 3/4 and 5/6 as twins; pair 3/4 is dispatched. After the twin lift report, the CHE
     * toggles the list mode twice, pages once by pivot, then lifts 5/6. Every option list in this
     * flow counts 2.
     */
    @Test
    public void testChangeListMode() {

        // Created and run in one expression with initAndExecute, like the first suite.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);

                prepareTwinData(context);

                assertLogin(context);
                assertBecomeAvailable(context);

                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftOther(context);
                assertChangeListMode1(context);
                assertChangeListMode2(context);
                assertAcceptContainerContainer(context);
                assertLiftTwinContainers(context);
                assertDriveLadenToRow(context);
                assertDropTwinContainers(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Dispatches holders 3 and 4, the first of the two twin pairs in this setup, since 1
            // and 2 are prepared as single moves here. The read-back must show both containers and
            // the job step EMPTY_TO_SHIP.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The third argument is null, as in every dispatch call here.
                dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder3, _workInstructionKeyHolder4), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Arrival at K32 with action 'B'; both dispatched containers stay on the reply, with
            // no job-step check.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K32'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

            }

            // Reports a twin lift with SPOS='Unknown'. The confirm screen first shows the
            // dispatched pair, 3 and 4.
            private void assertLiftOther(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='Unknown'>" +
                        "    <position PPOS='NO_SLOT' JPOS='FWD'  />" +
                        "    <position PPOS='NO_SLOT' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }


            // Sends action='changeListMode' with no option-list element. The reply stays on
            // FORM_CONFIRM_CONTAINER, but the shown container becomes TEST0000001, one of the
            // single moves, and the list holds 2 entries.
            private void assertChangeListMode1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='changeListMode'/>" +
                        "</message>";
                // The form is unchanged, so only the read-back shows that the mode switched.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                // count='2' here compares with count='3' in the twin suites, where all three pairs
                // are twins. In this setup, pair 1/2 is two single moves.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }


            // A second changeListMode brings the dispatched pair 3/4 back into view with count 2,
            // so two toggles return to the containers shown after the lift report.
            private void assertChangeListMode2(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='changeListMode'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
            }

            // Pages from pivot TEST0000004 and expects the other twin pair, 5/6, still in a list
            // of 2.
            private void assertAcceptContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                            "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000005']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000006']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }

            // Confirms 5 forward and 6 aft, naming FORM_CONFIRM_CONTAINER as formId. The reply
            // must be FORM_LADEN_TO_DEST with two jobs in the work element.
            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                            "  <che CHID='720' >" +
                        "       <container EQID='TEST0000005' JPOS='FWD'  />" +
                        "       <container EQID='TEST0000006' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000005']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000006']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

            }

            // Arrival at 303C. The two jobs stay on the work element, and the cached job step must
            // be LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000005']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000006']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

            }

            // Sets 5 at 303C16.A and 6 at 305C16.A. It checks K32-1.3 on the same references
            // before the set and the new slots after, and ends with FORM_IDLE and job step IDLE.
            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303C16.A' JPOS='FWD'  />" +
                        "    <position PPOS='305C16.A' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";


                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_5,
                        inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("K32-1.3", container1.getLocSlot());

                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_6,
                        inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("K32-1.3", container2.getLocSlot());

                // The set is sent only after the before-slots are asserted. Reversing the order
                // would check the slots after the move.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);


                // The same references are re-checked, so the cached objects must reflect the set
                // without a fresh lookup.
                TestCase.assertEquals("303C16.A", container1.getLocSlot());
                TestCase.assertEquals("305C16.A", container2.getLocSlot());


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }


            // Base seeding once more. The explicit Collections.<MetafieldId, Object> type
            // arguments make each map a Map<MetafieldId, Object> instead of the narrower type
            // inferred from the key and value; the entries written are the same.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(pointOfWork);

                // set dispatch mode to manual
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                // set che to POW
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };

                ActionResult<List<WorkShift>> actionResult1 = action.execute();
                actionResult1.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult1.getResultValue();

                // start the first shift owned by the POW now, for one hour
                if (workShifts != null) {
                    for (WorkShift workShift : workShifts) {
                        if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                            Date startTime = new Date();
                            DomainModelTestUtil.update(workShift, Collections.<MetafieldId,
                                    Object>singletonMap(WorkShiftBizMetafield.START_TIME, startTime), inContext);

                            // Long.valueOf(3600) boxes an int literal widened to long, giving the
                            // same 3600 the other suites write.
                            DomainModelTestUtil.update(workShift, Collections.<MetafieldId,
                                    Object>singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600)), inContext);

                            if (workQueue != null) {
                                DomainModelTestUtil.update(workQueue, Collections.<MetafieldId,
                                        Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()),
                                        inContext);
                            }
                            break;
                        }
                    }
                }


                DomainModelTestUtil.createNewCheZone(inContext);

            }


            // Stages the change-list data. Twin capability is switched on and containers 4 to 6
            // are created. TEST0000001 and TEST0000002 are prepared as single moves from K32-1.1
            // to 303A16.A and 303B16.A, then twin pair 3/4 goes in K32-1.2 at tier 2 and pair 5/6
            // in K32-1.3 at tier 3. Containers 1 and 2 go through prepareMove and are not checked
            // with assertContainerPlan.
            private void prepareTwinData(IEcn4Context inContext) {
                //Set CHE with Capability of Lifting twins
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);

                //Dummy Containers and WI's
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "303B10.C");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "303C10.C");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "303D10.C");

                // create single moves
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1,
                        "K32-1.1", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Both single moves get lane 1 and tier 1, so the two containers share one lane
                // and tier. In the single-lift suites, tiers 1 to 3 separate the containers.
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCSingleWI(_workInstructionKeyHolder1, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2,
                        "K32-1.1", _workInstructionKeyHolder2, "303B16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCSingleWI(_workInstructionKeyHolder2, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);


                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "K32-1.2", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4, "K32-1.2", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                //Create Twin Dsch
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3, "303B16.A", _workInstructionKeyHolder4, "305B16.A", inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCTwinWIs(_workInstructionKeyHolder3, _workInstructionKeyHolder4, 3L, 1L, 2L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_5, "K32-1.3", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_6, "K32-1.3", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);


                //Create second Twin Dsch
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder5, "303C16.A", _workInstructionKeyHolder6, "305C16.A", inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCTwinWIs(_workInstructionKeyHolder5, _workInstructionKeyHolder6, 5L, 1L, 3L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder5, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder6, 'D', inContext);

            }


        }.initAndExecute();
    }

	/**
	 * Shapes a pair of instructions for twin work. The first holder's instruction gets
	 * inStartSequence, TWIN_WITH 'N', twin-intended fetch and the move kind's XML RDT string; the
	 * second gets inStartSequence + 1, TWIN_WITH 'P' and the same flags. Both work executions get
	 * their own key as entity name, CARRY_READY as move stage and confirmed move stage, the given
	 * lane and tier, and the fetch CHE's short name and id. Example: start 3, lane 1, tier 2 gives
	 * sequences 3 and 4 at lane 1, tier 2.
	 */
	private static void prepareHCTwinWIs(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,
										 @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2, long inStartSequence, long inLane, long inTier,
										 @NotNull String inFetchCheName, @NotNull WorkInstructionMoveKind inMoveKind, @NotNull IEcn4Context inContext) {
		// The fetch CHE is looked up by name, K32 in every call here, and asserted non-null before
		// its short name and CHE id are copied onto both work executions.
		Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
		assertNotNull(fetchChe);
		WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
		assertNotNull(fwdWorkInstruction);
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, Long.valueOf(inStartSequence)), inContext);
		// The two instructions get different TWIN_WITH markers, 'N' for the first holder and 'P'
		// for the second. Swapping the holder arguments swaps which one carries each marker and
		// the lower sequence.
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, Character.valueOf('N')), inContext);
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.valueOf(true)), inContext);
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
		WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
		assertNotNull(fwdWorkExecution);
		// The XPS ordinal of CARRY_READY is computed once and written as both MOVE_STAGE and
		// CONF_MOVE_STAGE on both executions. That is the stage the dispatch read-backs see before
		// a lift.
		long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
		// ENTITY_NAME is set to the work execution's own key written as a decimal string, for
		// example key 1234 becomes "1234".
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(fwdWorkExecution.getKey().longValue())), inContext);
		// Each field is written through its own update call with a one-entry map, so every write
		// on the first instruction finishes before the second is fetched.
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
		WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder2.getKey(), inContext);
		assertNotNull(aftWorkInstruction);
		// The second instruction takes the next sequence, inStartSequence + 1. Consecutive pairs
		// must therefore start two apart, as the callers do with 1, 3 and 5.
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, Long.valueOf(inStartSequence + 1L)), inContext);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, Character.valueOf('P')), inContext);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.valueOf(true)), inContext);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
		WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
		assertNotNull(aftWorkExecution);
		// The second execution is given its own key as entity name, not the first one's, so the
		// two names differ whenever the keys differ.
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(aftWorkExecution.getKey().longValue())), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
	}

	/**
	 * Shapes one instruction: it sets the move kind and puts the work execution at CARRY_READY for
	 * both move stage and confirmed move stage, with the given crane lane and tier and the fetch
	 * CHE's short name and id. Unlike prepareHCTwinWIs, it leaves sequence, twin fields and entity
	 * name untouched. Example: in the single-lift suites, lane 1 and tier 2 for TEST0000002.
	 */
	private static void prepareHCSingleWI(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, long inLane, long inTier, @NotNull String inFetchCheName, @NotNull WorkInstructionMoveKind inMoveKind, @NotNull IEcn4Context inContext) {
		// The fetch CHE is resolved by name and asserted non-null first, so an unknown name fails
		// before any field is written.
		Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
		assertNotNull(fetchChe);
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		// Computed once from CARRY_READY and written to both stage fields, so the two agree, as in
		// the twin helper.
		long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		// The fetch CHE id goes last; every field lands through a separate update, so a failure
		// partway leaves the earlier fields already written.
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
	}

	static {
		// Runs once when the class is initialized and assigns all six static final container keys.
		// TEST0000001 to TEST0000006 are also the EQID values that the XML messages and XPath
		// checks name, so the two must change together.
		CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
		CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
		CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
		CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
		CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
		CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
	}
}
