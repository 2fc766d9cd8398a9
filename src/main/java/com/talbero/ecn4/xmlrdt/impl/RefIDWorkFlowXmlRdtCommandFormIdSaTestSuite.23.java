package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs a rail-mounted gantry work flow through the job list, dispatch, lift
 * and drop steps, and checks the responses and domain state at each step.
 */
@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite
		extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

	// The drop step loads the work instruction by this key, the same key prepareMove and
	// setPrioritizationValue use.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGRefIDJobListRailLoadCarryCompleteWorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
					throws Exception {

				// The steps run in order and each relies on the state the one before left behind:
				// data and RMG setup first, then login, availability, job list, dispatch, lift and
				// drop.
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// The literal "720" must match CHE_NATURAL_KEY and the CHID in every message.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The same 2609 request is sent again for each XPath check below, so each
				// assertion runs against a fresh response.
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='05082']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list request the CHE is WORKING but its job step is still IDLE,
				// since no job has been dispatched yet.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"),
						inContext);
				TestCase.assertNotNull(container);
				Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
				Date yardInTime = calendar.getTime();
				// The yard-in and yard-out times are written straight into the container's fields
				// before dispatch, so the dispatch response is built from known values.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				// Yard-out is set two days after yard-in, so the out time always follows the in
				// time.
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='05082']", inContext);
			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift names its position only by refID and leaves PPOS empty, so this step
				// checks that the position is resolved from the refID alone.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='05082']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				// The drop sends empty PPOS and refID, so no target position comes from the
				// message itself.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='2'>" +
						"    <position PPOS='' refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot is read before the drop so it can be compared with the slot after the
				// drop.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot is still "331A04.A" after the drop, the same as before it.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// After a rail load drop the work execution is expected to stop at CARRY_COMPLETE,
				// and the job list above is empty (totalCnt 0).
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the drop the job step returns to IDLE, ready for the next job.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(final IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool unassignedPool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(unassignedPool);
				// The CHE is put in the UNASSIGNED pool, the same pool name the login message
				// sends.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, unassignedPool.getKey()), inContext);
				PointOfWork unassignedPointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED")
						, inContext);
				TestCase.assertNotNull(unassignedPointOfWork);
				// The dispatch mode is stored as the enum ordinal, so reordering PowDispatchMode
				// changes the value written here.
				DomainModelTestUtil.update(unassignedPointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// The move takes the container from "331A04.A" to "05082", the two PPOS values the
				// job list and dispatch checks look for.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				Map<MetafieldId, Object> workInstructionValues = new HashMap<>();
				// LOC_TYPE 'R', MOVE_KIND "RLOD" and LOC_ID "KGM01" turn the prepared move into
				// the rail load this flow carries.
				workInstructionValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				workInstructionValues.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
				workInstructionValues.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
				// These values are applied after prepareMove, so they overwrite whatever
				// prepareMove set for the same fields.
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, workInstructionValues, inContext);
			}
		};
		// initAndExecute sets up the cache and runs execute above.
		template.initAndExecute();
	}
}
