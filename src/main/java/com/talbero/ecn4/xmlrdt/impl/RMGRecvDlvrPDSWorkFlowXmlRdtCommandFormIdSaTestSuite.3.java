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
import com.talbero.ecn4.model.impl.CheOperatingMode;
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
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Exercises an RMG delivery (DLVR) move through PDS: the crane lifts the container from the yard,
 * drops it onto truck 721 at NO_SLOT, then lifts it again and drops it at NO_SLOT with no truck,
 * leaving it at TIP.
 */
@Test(groups = "xmlrdt")
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGFlipDelvPdsJobListLiftDropNoSlotWorkFlow(){
		// The flag is set before the cache template runs so the bootstrap does not start in
		// standalone mode; it is a JVM-wide system property, so it stays set for later tests in
		// the same JVM.
		System.setProperty("com.talbero.ecn4.STANDALONE", "false");
	    new CacheTemplate(TestConfiguration.DEFAULT) {
	        @Override
	        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	           	IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				
	            assertLogin(context);
	           	assertBecomeAvailable(context);
				prepareTrucks(context, "721");
	            assertReceiveJobOnTruck(context);
				
	            assertJobList(context);
	            assertDispatchJob(context);
	            assertPDSLiftContainer(context);
	           	assertDropContainerToTT(context);
				
	            // A second dispatch and lift of the same container follow the drop to the truck,
	            // so the whole flow uses one work instruction.
	            assertDispatchJob(context);
	            assertPDSLiftContainer(context);
	           	assertDropContainerNoSlot(context);
	        }
			
			
	
			// Each truck is turned into a TRUCK, logged in and made available before the work
			// instruction is dispatched, so the job can be offered to it.
			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
				for (String eqid : inTruckIDs) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// Kind and operating mode are written straight into the fields as ordinals
					// cast to long, so reordering CheKind or CheOperatingMode changes what gets
					// stored.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					
					// Login has to come before the availability request for the same equipment.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg =
					"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
					"  <che CHID='" + inEqid + "'>" +
					"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The request is sent from the truck-unavailable form with AVAL='A', which moves the
			// truck to available; TRAL='Y' goes on the che element.
			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg =
					"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='" + inEqid + "' TRAL='Y'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
			// Truck 721 has to show the empty-to-origin form and be heading to the row to collect
			// the container before the crane works the job.
			private void assertReceiveJobOnTruck(IEcn4Context inContext) throws Exception{
	           assertFormAfterDispatchXpath(CHE_721_NK, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",inContext);
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
	            TestCase.assertNotNull(che);
	            TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	        }
			private void assertLogin(IEcn4Context inContext) throws Exception{
		        String inputMsg =
		           	   "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
		           	   "  <che CHID='720'>" +
		           	   "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
		           	   "      <pool name='UNASSIGNED'/>" +
		           	   "    </user>" +
		           	   "  </che>" +
		           	   "</message>";
		          
		          final Document outputMessage = sendRequest(inputMsg, inContext);
		          TestCase.assertNotNull(outputMessage);
			   }
		        
		       private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
		    	    String inputMsg =
		           	   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
		           	   "  <che CHID='720'>" +
		           	   "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
		           	   "  </che>" +
		           	   "</message>";
		          
		          final Document outputMessage = sendRequest(inputMsg, inContext);
		          TestCase.assertNotNull(outputMessage);
		        }
		       // Asks for a job list of size one starting from TEST0000001; the follow-up 2609
		       // requests check that the current form shows the container, the TIP target and the
		       // 331A04.A source.
		       private void assertJobList(IEcn4Context inContext) throws Exception{
		    	   String inputMsg =
				        	   "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				        	   "  <che CHID='720'>" +
				        	   "    <joblist fromEQID='TEST0000001' size='1'/>" +
				        	   "  </che>" +
				        	   "</message>";
				    		assertMessageRequestResponseXPath(inputMsg,
				    		"/message[@formId='FORM_JOB_LIST']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//container[@EQID='TEST0000001']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//position[@PPOS='TIP']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//position[@PPOS='331A04.A']",inContext);
				    		//asserModelState
					    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
					    	TestCase.assertNotNull(che);
					    	CheECState ecState = che.getECState();
					    	// After the job list the crane is IDLE in job step yet WORKING in
					    	// status.
					    	TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
					    	TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
					}
		       // Action 'A' on the job list picks the container; the dispatched form must show
		       // exactly one work item.
		       private void assertDispatchJob(IEcn4Context inContext) throws Exception{
		    	   String inputMsg =
				        	   "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				        	   "  <che CHID='720' action='A'>" +
				        	   "    <container EQID='TEST0000001'/>" +
				        	   "  </che>" +
				        	   "</message>";
				    		assertMessageRequestResponseXPath(inputMsg,
				    		"/message[@formId='FORM_DISPATCH']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//work[@count='1']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					    			"  <che CHID='720'/>" +
					    			"</message>",
					    			"//container[@EQID='TEST0000001']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						    		"  <che CHID='720'/>" +
						    		"</message>",
						    		"//position[@PPOS='TIP']",inContext);
		       }
		       // The lift is always from 331A04.A; in the second cycle this has to be accepted
		       // again even though the container has already moved once.
		       private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception{
		           String inputMsg =
			        		   "<message type='2635' MSID='8'>" +
			        		   "  <che CHID='720' action='L'>" +
			        		   "    <position PPOS='331A04.A' JPOS='CTR'/>" +
			        		   "  </che>" +
			        		   "</message>";
			    		assertMessageRequestResponseXPath(inputMsg,
			    		"/message[@formId='FORM_DISPATCH_LIFTED']",inContext);
			    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//container[@EQID='TEST0000001']",inContext);
			            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				    		"  <che CHID='720'/>" +
				    		"</message>",
				    		"//position[@PPOS='TIP']",inContext);
			            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//position[@PPOS='331A04.A']",inContext);
			            //asserModelState
				    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				    	TestCase.assertNotNull(che);
				    	
				
		       }
		       // Dropping with CHID='721' gives the container to the truck: the crane goes back to
		       // the job list and IDLE, the truck receives the laden-to-destination form, and the
		       // move stays in CARRY_UNDERWAY instead of completing.
		       private void assertDropContainerToTT(IEcn4Context inContext) throws Exception{
		    	     String inputMsg =
			        		   "<message type='2635' MSID='8'>" +
			        		   "  <che CHID='720' action='D'>" +
			        		   "    <position PPOS='NO_SLOT' CHID='721' JPOS='CTR'/>" +
			        		   "  </che>" +
			        		   "</message>";
							assertMessageRequestResponseXPath(inputMsg,
							"/message[@formId='FORM_JOB_LIST']",inContext);
							assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"),inContext);
						Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,inContext);
		    	        TestCase.assertNotNull(container);
		    	     	WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),inContext);
		    	     	TestCase.assertNotNull(workInstruction);
		    	     	WorkExecution workExecution = workInstruction.getWorkExecution();
		    	     	TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
		    	    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
		    	    	TestCase.assertNotNull(che);
		    	     	TestCase.assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());
		       
		       }
		       
		       // Dropping at NO_SLOT with no truck finishes the move: the container sits at TIP,
		       // the stage is PUT_COMPLETE and the truck is sent back to idle.
		       private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception{
		    	   String inputMsg =
				        		   "<message type='2635' MSID='8'>" +
				        		   "  <che CHID='720' action='D'>" +
				        		   "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
				        		   "  </che>" +
				        		   "</message>";
								assertMessageRequestResponseXPath(inputMsg,
								"/message[@formId='FORM_JOB_LIST']",inContext);
								assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_IDLE"),inContext);
			    	    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,inContext);
			    	    TestCase.assertNotNull(container);
			    	    TestCase.assertEquals("TIP", container.getLocSlot());
			    	    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),inContext);
			    	    TestCase.assertNotNull(workInstruction);
			    	    WorkExecution workExecution = workInstruction.getWorkExecution();
			    	    TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE, workExecution.getMoveStageEnum());
			    	    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				    	TestCase.assertNotNull(che);
				        TestCase.assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());
				    	// Fetch and put are both credited to crane 720, while the carry is
				    	// credited to truck 721 from the earlier drop.
				    	String fetchCheName = workExecution.getFetchCheName();
				    	TestCase.assertEquals("720",fetchCheName);
				    	String carryCheName = workExecution.getCarryCheName();
				    	TestCase.assertEquals("721",carryCheName);
				    	String putCheName = workExecution.getPutCheName();
				    	TestCase.assertEquals("720", putCheName);
		    	     
		       }
	        
	        private void prepareData(IEcn4Context inContext) {
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
	            TestCase.assertNotNull(che);

	            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
	            TestCase.assertNotNull(pool);
	            
				// Che 720 is put in the UNASSIGNED pool, the same pool named in the login
				// messages.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
	            
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The point of work gets MANUAL dispatch, so the job reaches the crane only
				// through the explicit job list request and action 'A', not by automatic dispatch.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) (PowDispatchMode.MANUAL.ordinal())), inContext);

	            DomainModelTestUtil.createNewCheZone(inContext);

	            // Builds one move for TEST0000001 from yard slot 331A04.A to TIP under the fixed
	            // work instruction key; the later asserts on 331A04.A and TIP depend on these two
	            // positions.
	            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP",  inContext);
	            
	            WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
	        	TestCase.assertNotNull(wi1);

	            // The move is turned into a delivery; the truck hand-off and the final TIP slot
	            // asserted later follow from this kind.
	            DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
	            // Location type is stored as the character 'T'.
	            DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
	            
	          	// Prioritization is set last, after the move kind and location type are in place.
	          	WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D' , inContext); 
	            
	        }
			
	    }.initAndExecute();
	}

}
