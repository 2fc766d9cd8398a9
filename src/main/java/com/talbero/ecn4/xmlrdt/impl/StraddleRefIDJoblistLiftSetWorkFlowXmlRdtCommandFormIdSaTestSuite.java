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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

//------------------------------- Straddle RefID Joblist Lift Set WorkFlow Test -------------------------------//

@Test(groups = {"xmlrdt"})
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


	//---------------------------------------- Straddle Move Work --------------------------------------//	

	@Test

	public void testStradRefIDLiftSetJobListWorkFlow(){
		// Runs the whole straddle workflow in order against one cache; each step expects the form
		// left by the step before.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Data must be prepared before login: the CHE pool, the manual dispatch mode, the
				// CHE zone and the planned move.
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context); 
				assertJobList(context);
				assertDispatchJob(context);
				assertPdsLiftContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception{
				// Login with pool UNASSIGNED puts the CHE in FORM_UNAVAILABLE; it must become
				// available before it can ask for jobs.
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
						"      <pool name='UNASSIGNED'/>"+
						"    </user>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);//Login Success
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}


			private void assertJobList(IEcn4Context inContext) throws Exception{
				// Asks for a job list starting from TEST0000001 with size 1, so exactly one job is
				// expected.
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <joblist fromEQID='TEST0000001' size='1'/>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// A 2609 request returns the CHE's current state without changing the form; it is
				// used to read the job list count after the list is shown.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "//joblist[@totalCnt='1']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// Showing the job list leaves the job step IDLE while the CHE status is already
				// WORKING.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}


			private void assertDispatchJob(IEcn4Context inContext)  throws Exception {
				// Action A on the job list accepts the job for TEST0000001 and should move the CHE
				// to FORM_DISPATCH.
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"+				
						"  <che CHID='720' action='A'>"+
						"    <container EQID='TEST0000001'/>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				// Each 2609 check reads the dispatched work: one job for TEST0000001 with both the
				// origin and destination positions present.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='303A16.A']", inContext);
			}

			private void assertPdsLiftContainer(IEcn4Context inContext)  throws Exception {				
				final String inputMsg = "<message type='2635' MSID='8'>"+
						"  <che CHID='720' action='Lift' SPOS='2'>"+
						"    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				// After the lift the same work stays in place with count 1 and both positions, so
				// lifting does not complete the job.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}


			private void assertDropContainer(IEcn4Context inContext) throws Exception {				
				final String inputMsg = "<message type='2635' MSID='8'>"+
						"  <che CHID='720' action='Set'>"+
						"    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'  />"+
						"  </che>"+
						"</message>"; 
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The container must still be at its origin slot after the lift; only the Set
				// below moves it, so this check separates lift from set.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The same container object is read again after the Set; the slot must now be the
				// destination given to prepareMove.
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the Set the CHE goes back to the job list with its job step IDLE, ready
				// for the next job.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {		
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Puts the CHE in pool UNASSIGNED to match the pool sent in the login message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
				// PowDispatchMode constants changes the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);	
				DomainModelTestUtil.createNewCheZone(inContext);
				// Plans one move of TEST0000001 from 331A04.A to 303A16.A; the later lift, set and
				// slot checks all depend on these two slots.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}
}
//------------------------------- Straddle RefID Joblist Lift Set WorkFlow Test -------------------------------//
