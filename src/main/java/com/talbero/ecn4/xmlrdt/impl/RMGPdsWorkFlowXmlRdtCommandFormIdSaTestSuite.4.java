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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
			WorkInstructionKeyHolder.get(-1599022048L);


	@Test
	public void testRMGPdsLiftFromJobListContainer2PlansWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context inContext = inBootstrap.getContext();
				prepareData(inContext);
				// The CHE must be in the UNASSIGNED pool before it is set up as an RMG, so
				// prepareData runs first.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), inContext);
				// The steps run in order, and each one depends on the CHE state left by the step
				// before.
				assertLogin(inContext);
				assertBecomeAvailable(inContext);
				assertJobList(inContext);
				assertPdsLiftContainer(inContext);
				assertDropContainer(inContext);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception{
				// Logging in with AVAL='L' leaves the CHE unavailable, so the response is expected
				// on FORM_UNAVAILABLE.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// The expected response is kept for reference only; the check below matches just
				// the form id.
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				// AVAL='A' moves the CHE from unavailable to working, which should bring up the
				// idle form.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception{
				// The job list is requested starting from the container prepared in prepareData,
				// so exactly one job is expected back.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Message type 2609 queries the CHE's current state; totalCnt of 1 confirms the
				// single prepared move is the only job offered.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//joblist[@totalCnt='1']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception{
				// SPOS='2' lifts from a position chosen by the operator rather than from the
				// dispatched job, which is what makes this a PDS lift.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// After the lift the state must show one unit of work carrying the container, with
				// both its current slot and its planned destination slot.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				                                                                                   WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				// The lift must mark the work execution as dispatched; a lift that skipped
				// dispatch would leave this flag false.
				TestCase.assertTrue(workExecution.getEcStateDispatch());

			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// The container is read before the drop so the same object can be checked to move
				// from its origin slot to its destination slot.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A",container.getLocSlot());

				// A drop that completes the only job returns the CHE to the job list form, now
				// with no jobs left.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
				                             "//joblist[@totalCnt='0']", inContext);

				// This checks the object fetched before the drop, so it relies on the cache
				// updating that same instance rather than replacing it.
				TestCase.assertEquals("303A16.A",container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The CHE must be back at IDLE after the drop, the same job step state it had
				// before the lift.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Builds the yard state the workflow depends on: a CHE in the UNASSIGNED pool, a
			// manual point of work, and one move from 331A04.A to 303A16.A.
			private void prepareData(IEcn4Context inContext){
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
				                                                                    inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che,
				                           Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
				                           inContext);

				PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pow);
				// The dispatch mode is stored as the enum ordinal, so reordering PowDispatchMode
				// would change the stored value.
				DomainModelTestUtil.update(pow,
				                                                                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
				                                                                                                 (long) PowDispatchMode.MANUAL.ordinal()),
				                           inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// The move's origin and destination slots must match the PPOS values used in the
				// lift and drop messages.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assert container != null;

				// The work execution and the work instruction share key 50000, which links them.
				DomainModelTestUtil.createNewWorkExecution(inContext, 50000L);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue);

				// SEQUENCE and MOVE_NUMBER of 2 are arbitrary, but the work instruction needs a
				// container and a queue reference to be listed for the CHE.
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// The container key is stored as both GKEY and PKEY so that either field can find
				// the container.
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
				values.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 1L);
				DomainModelTestUtil.createNewWorkInstruction(inContext, 50000L, values);
			}

		};

		template.initAndExecute();
	}


}
