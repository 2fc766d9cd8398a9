package com.talbero.ecn4.xmlrdt.impl;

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
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite for the hatch-clerk twin-lift discharge flow on CHE 720. The XML RDT forms are driven
 * in order and both the response XPath and the domain state are checked after each step.
 */
@Test(groups = { "xmlrdt" })
public class HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite extends BaseAscTestCase{
	 private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	 private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
	 private final PointOfWorkNaturalKey _pointOfWorkNaturalKey = PointOfWorkNaturalKey.get("K32");
	 private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	 private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	 private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	 private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	 private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
	 private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
	 // The first three holders use existing negative keys. The last three match the keys 9997–9999
	 // passed to createContainerAndWorkInstruction in prepareTwinData, so changing one side
	 // without the other breaks the lookups.
	 private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L); 
	 private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	 private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	 private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
	 private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9998L);
	 private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);
	 
	 //Twin Lift tests
	 @Test
	   public void testTieredQuayConfirmContainerJobStepWorkFlowTwin() {
	       // All the steps run inside one CacheTemplate execution. Each step depends on the CHE
	       // and work-instruction state left by the step before it, so the order in execute must
	       // be kept.
	       final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

	        @Override
	        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        	IEcn4Context context = inBootstrap.getContext();
	            // prepareData must run before prepareTwinData. It assigns the pool and the point
	            // of work K32 to the CHE, and the twin setup plans containers against K32.
	            prepareData(context);
	            prepareTwinData(context);
	            // The CHE must log in and become available before any work is dispatched, or the
	            // poll in assertReceiveJob would not get FORM_EMPTY_TO_ORIGIN.
	            assertLogin(context);
	            assertBecomeAvailable(context);
	            assertReceiveJob(context);
	            assertDriveEmptyToRow(context);
	            // The four confirm steps below cycle through the twin pairs, so their order fixes
	            // which pair is offered when assertLiftTwinContainers runs.
	            assertLiftOther(context);
	            assertConfirmContainerContainer1(context);
	            assertConfirmContainerContainer2(context);
	            assertConfirmContainerContainer3(context);
	            assertConfirmContainerContainer4(context);
	            assertLiftTwinContainers(context);
	            assertDriveLadenToRow(context);
	            assertDropTwinContainers(context);
	        }

	        // Logs user 1234 onto CHE 720 in pool UNASSIGNED. This is the same pool that
	        // prepareData assigns to the CHE.
	        private void assertLogin(IEcn4Context inContext) throws Exception{
	        	String inputMsg ="<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
	        			"  <che CHID='720'>"+
	        			"    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
	        			"      <pool name='UNASSIGNED'/>"+
	        			"    </user>"+
	        			"  </che>"+
	        			"</message>";
	        	sendRequest(inputMsg,inContext);
	        }
	        // AVAL='A' moves the CHE from the logged-in state to available. No response is checked
	        // here.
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
				// Only the first pair (holders 1 and 2) is dispatched. The other pairs reach the
				// CHE later through the container confirmation steps.
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK,Arrays.asList(_workInstructionKeyHolder1,_workInstructionKeyHolder2),null);
				// Message 2609 is used throughout as a poll of the CHE's current form. Each XPath
				// check sends it again, so every check is a separate request.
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
				// After dispatch the job step must be EMPTY_TO_SHIP, even though the form name
				// refers to origin.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
			}
			//Drive To Row
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception{
				// Driving empty to K32 must move the form to FORM_EMPTY_AT_ORIGIN while the first
				// pair stays assigned.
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
				// A lift with SPOS='Unknown' and NO_SLOT for both the FWD and AFT positions does
				// not lift anything. It must instead ask the clerk to confirm which container is
				// being lifted.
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
				// Pivoting on TEST0000002 of the dispatched pair switches the offer to the 5/6
				// pair. The form stays FORM_CONFIRM_CONTAINER.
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
			private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception{
				// Pivoting on TEST0000006 moves the offer on to the 3/4 pair.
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
			private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception{
				// Pivoting on TEST0000004 brings the offer back to the 1/2 pair.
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
			private void assertConfirmContainerContainer4(IEcn4Context inContext) throws Exception{
				// This repeats the first pivot so that the 5/6 pair ends up offered. The lift step
				// depends on exactly this pair.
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
				// Lifting 5 (FWD) and 6 (AFT) must leave the work in CARRY_UNDERWAY and show
				// FORM_LADEN_TO_DEST.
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
				// Driving laden to 303C must give FORM_LADEN_AT_DEST and job step LADEN_AT_ROW,
				// with both containers still carried.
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
				// The Set positions match the planned destinations of holders 5 and 6 (303C16.A
				// and 305C16.A) set up in prepareTwinData.
				String inputMsg ="<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"+
						"  <che CHID='720' action='Set'>"+
						"    <position PPOS='303C16.A' JPOS='FWD' />"+
						"    <position PPOS='305C16.A' JPOS='AFT' />"+
						"  </che>"+
						"</message>";
				// The containers are read before the drop, so that the check below proves they
				// still sit at K32-1.3 where prepareTwinData placed them.
				Container container_cont_5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_5, inContext);
				TestCase.assertNotNull(container_cont_5);
				TestCase.assertEquals("K32-1.3", container_cont_5.getLocSlot());
				Container container_cont_6 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_6, inContext);
				TestCase.assertNotNull(container_cont_6);
				TestCase.assertEquals("K32-1.3", container_cont_6.getLocSlot());
				
				// The drop completes the job and returns the CHE to FORM_IDLE.
				String xPathCheck = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg,xPathCheck,inContext);
				String inputMsg1 ="<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
				String xPathCheck3 = "//displayMsg[text()=\"No Error\"]";
				assertMessageRequestResponseXPath(inputMsg1,xPathCheck3,inContext);
				// These are the same Container objects read before the drop. The assertions rely
				// on them showing the new slots after the request.
				TestCase.assertEquals("303C16.A",container_cont_5.getLocSlot());
				TestCase.assertEquals("305C16.A",container_cont_6.getLocSlot());
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				
			}
		    // Assigns the pool and the point of work K32 to CHE 720 and sets K32 to MANUAL
		    // dispatch. It also gives K32's shift a start time and length and creates the default
		    // CHE zone.
		    private void prepareData(IEcn4Context inContext) {

               // Update CHE with POOL and POW.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,pool.getKey()),inContext);

                PointOfWork pointOfWork =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey,inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal, so reordering PowDispatchMode
                // would change the stored value.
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
                 // The read runs as an action. throwExceptionIfExists passes any mapper failure up
                 // to the test instead of returning a null list.
                 ActionResult<List<WorkShift>> actionResult = action.execute();
                 actionResult.throwExceptionIfExists();
                 List<WorkShift> workShifts = actionResult.getResultValue();
                //get the first shift owned by the point of work and update it
                  if(workShifts!= null) {
                    for (WorkShift workShift : workShifts) {
                     // Only the first shift owned by K32 is updated. The break stops at it even if
                     // K32 owns more shifts.
                     if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                     //Update the shift data (start time & duration)
                       Date startTime = new Date();
                       DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, startTime),inContext);
                       // The duration is 60 * 60 = 3600, stored as a long. Together with a start
                       // time of now, this makes the shift current while the test runs.
                       DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, (long) (60 * 60)),inContext);

                       // The work queue is optional. If it is missing, only the shift is updated.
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
		 // Marks CHE 720 as twin-lift capable and builds three twin discharge pairs at K32: 1/2 in
		 // K32-1.1, 3/4 in K32-1.2 and 5/6 in K32-1.3. Each pair gets matching FWD and AFT
		 // destinations.
		 private void prepareTwinData(IEcn4Context inContext)
			{	
		        // Update CHE with TwinLift Capability.
		         Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		         TestCase.assertNotNull(che);
		         // Without this flag the CHE would not be offered paired work, and the twin lift
		         // and drop steps would fail.
		         DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true),inContext);

				//Create containers 4 to 6 with their work instructions
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L,4,1,
						CONTAINER_NATURAL_KEY_4,"303B10.C");
				// Containers 4 to 6 are created here with keys 9997–9999, matching holders 4 to 6.
				// Containers 1 to 3 must already exist in the base data.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L,5,1,
						CONTAINER_NATURAL_KEY_5,"303C10.C");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L,6,1,
						CONTAINER_NATURAL_KEY_6,"303D10.C");
				//1st Set CONT 1 & CONT2 WI KH1 & KH2

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "K32-1.1", inContext);
				// Each container is moved to its K32 slot and must still have a plan afterwards.
				// Otherwise the pair could not be dispatched.
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "K32-1.1", inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1,"303A16.A",
						_workInstructionKeyHolder2,"305A16.A", inContext);
				// The pairs differ only in the three numbers passed here (1,1,1 / 3,1,2 / 5,1,3)
				// and in their slots. These values decide the order in which the pairs are
				// offered.
				prepareHCTwinWIs(_workInstructionKeyHolder1,_workInstructionKeyHolder2,1,1,1,"K32",WorkInstructionMoveKind.DSCH,inContext);

				// Both members of a pair get the same prioritization value 'D'.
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
	        // Runs prepare and all the workflow steps within a single cache bootstrap.
	        template.initAndExecute();
	   }
}
