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

/**
 * TestNG suite for the straddle carrier PDS joblist lift workflow,
 * driven through XML RDT messages: login, availability, job list, dispatch,
 * lift, confirm and drop steps run in sequence, along with the data setup
 * they rely on.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// This key, 720, must match CHID in every message below. The container and work instruction
	// keys must match what prepareData sets up.
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	/**
	 * 					login with PDS STRAD	<
						Become available		<
						Jobs list				<
						select job				<
						JOB setup				<
						PDS lift				<
						confirm					<
						drop enabled			<
 */
	public void testStradPdsUnknownLiftJobListWorkFlow() {
		// The steps run in a fixed order inside one cache context. Each one sends a message whose
		// formId is the form the previous step left on screen, so reordering or skipping a step
		// breaks the ones after it.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				
				// Before start , prepare Current Data
				prepareData(context);

				//Log-in and to the STRAD
				assertLogin(context);

				//Unavailable to available
				assertBecomeAvailable(context);

				//Send job list
				assertJobList(context);
				
				//Verify job setup
				assertDispatchJob(context);
				
				//Lift container
				assertPDSLiftContainer(context);
				
				//Confirm container
				assertConfirmContainerContainer(context);
				
				//Drop container
				assertDropContainer(context);
			}

			// Login with AVAL L lands on FORM_UNAVAILABLE. The next step has to send AVAL A from
			// that form to reach FORM_IDLE.
			private void assertLogin(IEcn4Context inContext) throws Exception { 				
				//Send login message
	    		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
	    		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);				

	    	}
			
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				String inputMsg =  "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";	    				
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",inContext);		
			}
			
			private void assertJobList(IEcn4Context inContext) throws Exception{
				// This asks for a job list starting from TEST0000001 with size 1. The reply form
				// must be FORM_JOB_LIST, and totalCnt must show the single prepared job.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",inContext);
				
				// Message type 2609 with no formId asks for the current screen state of CHE 720.
				// Each XPath check that follows inspects that reply rather than the reply to the
				// preceding command.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>","//joblist[@totalCnt='1']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				CheECState ecState = che.getECState();
				// Receiving the job list puts the CHE in WORKING status while its job step stays
				// IDLE, because no job has been dispatched yet.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			
			private void assertDispatchJob(IEcn4Context inContext) throws Exception{
							// Action A on FORM_JOB_LIST selects TEST0000001 from the list. The
							// dispatch screen that follows should name both the source slot
							// 331A04.A and the destination slot 303A16.A.
							String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	    				"  <che CHID='720' action='A'>" +
	    				"    <container EQID='TEST0000001'/>" +
	    				"  </che>" +
	    				"</message>";
	    		assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH']", inContext);
	    		
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//work[@count='1']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//container[@EQID='TEST0000001']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='331A04.A']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='303A16.A']", inContext);
			}
			
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception{
				// The lift is sent at EA0502.1, a position different from both the source and the
				// destination slots. The expected reply is still FORM_CONFIRM_CONTAINER with a
				// single option, so the operator must confirm which container was lifted.
				String inputMsg = "<message type='2635' MSID='8'>" +
	    				"  <che CHID='720' action='L' SPOS='2'>" +
	    				"    <position PPOS='EA0502.1' JPOS='CTR'/>" +
	    				"  </che>" +
	    				"</message>";
	    		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//option-list[@count='1']", inContext);
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//container[@EQID='TEST0000001']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='331A04.A']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='303A16.A']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				
			}
			
			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception{
				// Confirming TEST0000001 at JPOS CTR should lead to FORM_DISPATCH_LIFTED. The same
				// work, container and both positions must still appear afterwards.
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//work[@count='1']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//container[@EQID='TEST0000001']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='331A04.A']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			
			
			private void assertDropContainer(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2635' MSID='8'>" +
	    				"  <che CHID='720' action='D'>" +
	    				"    <position PPOS='303A16.A' JPOS='CTR'/>" +
	    				"  </che>" +
	    				"</message>";
				
				// The container is fetched before the drop so its slot can be compared before and
				// after. Lifting and confirming must not have changed the slot, so it still reads
				// 331A04.A here.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				
	    		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	    		// After the drop the job list holds no jobs (totalCnt 0), where it held one before
	    		// the dispatch. This shows the single prepared move was completed rather than left
	    		// pending.
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//joblist[@totalCnt='0']", inContext);
	    		
	    		
	    		// The drop moved the container from 331A04.A (asserted above) to the planned
	    		// destination 303A16.A, the same slot prepareMove was given as the target.
	    		TestCase.assertEquals("303A16.A", container.getLocSlot());
	    		
	    		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());
				
				
				
			}
			
		    
			
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE is placed in the UNASSIGNED pool, matching the pool named in the login
				// message. The two must stay in step for the login to reach FORM_UNAVAILABLE.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The UNASSIGNED point of work is put in MANUAL dispatch mode. The stored value is
				// the enum ordinal cast to long, so reordering PowDispatchMode would silently
				// change what is stored.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				
				DomainModelTestUtil.createNewCheZone(inContext);
				
				// This creates the one move the whole workflow acts on: TEST0000001 from 331A04.A
				// to 303A16.A under work instruction -1599022048. The later XPath checks on both
				// positions and the final slot check depend on these two slot values, so change
				// them together.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				// The prioritization value is set on the same work instruction key that
				// prepareMove used. It only takes effect if it runs after the move exists.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
		
			}

			
		};

		template.initAndExecute();
		
				
	}

}
