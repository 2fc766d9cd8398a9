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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Covers one straddle carrier job driven through the XML RDT message flow: the carrier logs in,
 * becomes available, requests its job list, dispatches the job, lifts the container and then sets
 * it down again in the slot it came from.
 */
@Test(groups = "xmlrdt")
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * The negative value is only the key under which prepareData creates the work instruction, so
	 * assertDropContainer can fetch that instruction again by the same key.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048);
	
	@Test
	public void testStradRefIDJobListLiftAndDropSameSlotWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// The carrier, pool, point of work and move must exist before the login message,
				// because every following message is checked against this state.
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				// The steps share one context and depend on each other's results, so they must run
				// in this order.
				assertDropContainer(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {

				// The login names pool UNASSIGNED, which prepareData has just assigned to carrier
				// 720, and the carrier answers with the unavailable form until it is made
				// available.
				String inputMsg = "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>  <che CHID='720'>    <user AVAL=\'L\' PGRM=\'CHE\' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
				String outputMsg = "/message[@formId=\'FORM_UNAVAILABLE\']";
				
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
				
			}
			
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				
				String inputMsg = "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>  <che CHID='720'>    <user AVAL=\'A\' PGRM=\'CHE\' LOGN='1234'/>  </che></message>";
				String outputMsg = "/message[@formId=\'FORM_IDLE\']";
				
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
				
			}
						
			private void assertJobList(final IEcn4Context inContext) throws Exception {
				 
				String inputMsg = "<message type=\'2724\' formId=\'FORM_IDLE\' MSID=\'8\'>  <che CHID='720'>    <joblist fromEQID=\'TEST0000001\' size=\'1\'/>  </che></message>";
				String outputMsg = "/message[@formId=\'FORM_JOB_LIST\']";
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				String queryMsgA = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				// The job list must hold exactly the one move built in prepareData, from 331A04.A
				// to 303A16.A.
				final String queryCituationXpathA = "//joblist[@totalCnt=\'1\']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathA, inContext);				
				final String queryCituationXpathA0 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathA0, inContext);
				final String queryCituationXpathA1 = "//position[@PPOS=\'331A04.A\']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathA1, inContext);
				
				final String queryCituationXpathB0 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathB0, inContext);
				
				final Che che =
					DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				// Fetching the job list alone leaves the job step IDLE even though the carrier is
				// already WORKING.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
				 
				// Action A on the job list form accepts the container as the carrier's job, and
				// the carrier then answers with the dispatch form.
				String inputMsg = "<message type=\'2630\' formId=\'FORM_JOB_LIST\' MSID=\'8\'>  <che CHID='720' action=\'A\'>    <container EQID=\'TEST0000001\'/>  </che></message>";
				
				
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);
				String outputMsg = "/message[@formId=\'FORM_DISPATCH\']";
				
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				// assert HE positioning
				final String queryCheStateMsg = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				final String queryCheStateXpathA1 = "//work[@count=\'1\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpathA1, inContext);

				final String queryCheStateXpathA2 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpathA2, inContext);
				final String queryCituationXpathB1 = "//position[@PPOS='331A04.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB1, inContext);
				
				final String queryCituationXpathB2 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB2, inContext);
				 
			}

			private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
				// PPOS is left empty so the lift position has to come from refID alone. The
				// reference Y.MAIN:AG.331.04.A is expected to name the same slot as 331A04.A, the
				// slot the container is lifted from.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				String outputMsg = "/message[@formId=\'FORM_DISPATCH_LIFTED\']";

				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				final String queryCheStateMsg = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				// After the lift, the work still counts one job, and both the from and to
				// positions stay in the carrier's state.
				final String queryCheStateXpath1 = "//work[@count=\'1\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath1, inContext);
				final String queryCheStateXpath2 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath2, inContext);
				final String queryCituationXpathB1 = "//position[@PPOS='331A04.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB1, inContext);
				final String queryCituationXpathB2 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB2, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				// The set uses the same refID as the lift, so the container goes back down in the
				// slot it was taken from and not at the planned destination 303A16.A.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";
				final Container container =
					DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The location is checked before the set message is sent, so this shows the
				// container's slot before the drop, not after it.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				// Setting the container back in its source slot returns the dispatch form rather
				// than a completion form.
				String outputMsg = "/message[@formId=\'FORM_DISPATCH\']";

				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				final String queryCheStateMsg = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				final String queryCheStateXpath1 = "//work[@count=\'1\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath1, inContext);
				final String queryCheStateXpath2 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath2, inContext);
				final String queryCituationXpathB1 = "//position[@PPOS='331A04.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB1, inContext);
				final String queryCituationXpathB2 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB2, inContext);

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// The work instruction is not complete: the move is still in its carry stage.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The carrier stays LADEN_TO_ROW, meaning it still counts as loaded and on its way
				// to the row, because the drop did not finish the job.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
			private void prepareData(final IEcn4Context inContext) {
		        // associate che to the pool
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				final Pool pool = DomainObjectHandlerTestUtil
					.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Both the pool and the point of work are looked up by the name UNASSIGNED, and
				// the login message has to name that same pool.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum's ordinal widened to a long, so changing
				// the order of the PowDispatchMode constants changes the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
						(long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				// Creates the single move this test works on: container TEST0000001 from 331A04.A
				// to 303A16.A, under the fixed work instruction key.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				// The prioritization value D is set on the same work instruction key that the move
				// was created under.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

			}
		};
		template.initAndExecute();
	}



}
