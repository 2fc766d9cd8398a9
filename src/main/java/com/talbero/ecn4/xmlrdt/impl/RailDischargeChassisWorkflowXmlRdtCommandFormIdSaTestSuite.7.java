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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	public static final Character LOC_TYPE_RAIL = 'R';
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * If a discharge move is waiting for loads, and the TP goes directly to park and wait, an error should not be returned.
	 */
	 @Test
	 public void testRailDischargeTruckChassisParkAndWaitAfterDropToTheGroundPosition() {
		 CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			 @Override
			 protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				 // Prepare:
				 final IEcn4Context context = inBootstrap.getContext();
				 createRailCar(context);
				 WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				 prepareMoves(inBootstrap, context);
				 prepareChassis("TEST0000002", "269A01.A", context);

				 prepareTrucks(context);
				 prepareRMG(context);

				 dispatchTruckToPrePosMove(context);
				 doDriveEmptyToRow("269A01.A", context);
				 truckPullsChassis(context);
				 truckArrivesAtRailTZWithChassis("R01", context);
				 assert150ParkAndWaitUnLadenChassisAtTP(context);
				 // RMG must lift
				 rmgJoblist(context, "720");
				 rmgLift(context);
				 // RMG drops the container to a valid ground position instead of onto the chassis
				 rmgDropToValidGroundPosition(context);
			 }

			 private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				 WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
				 assertContainerPlan(_containerNaturalKey1, true, inContext);
				 DomainModelTestUtil.update(
						 _containerNaturalKey1,
						 Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"),
						 inContext);
				 Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 _containerNaturalKey1,
						 inContext);
				 TestCase.assertNotNull(container);
				 DomainModelTestUtil.update(container.getContainerPosition(),
				                            Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL),
				                            inContext);
				 WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
				 assertContainerPlan(_containerNaturalKey2, true, inContext);
				 WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 WorkQueueNaturalKey.get("Rail Queue"),
						 inBootstrap.getContext());
				 TestCase.assertNotNull(workQueue);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						 inContext);
				 container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 _containerNaturalKey1,
						 inContext);
				 assert (container != null);

				 WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 WorkQueueNaturalKey.get("yard-Admin"),
						 inBootstrap.getContext());
				 TestCase.assertNotNull(workQueue2);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
						 inContext);
			 }


			 private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				 final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						 "  <che CHID='720' action='A'>" +
						 "    <container EQID='TEST0000001'/>" +
						 "  </che>" +
						 "</message>";
				 assertMessageRequestResponseXPath(
						 inputMsg1,
						 "/message[@formId='FORM_DISPATCH']",
						 inContext);
				 assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                   "  <che CHID='720'/>" +
				                                   "</message>",
				                                   "//work[@count='1']",
				                                   inContext);
				 assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                   "  <che CHID='720'/>" +
				                                   "</message>",
				                                   "//container[@EQID='TEST0000001']",
				                                   inContext);
				 final String
						 inputMsg =
						 "<message type='2630' MSID='8'>" +
						 "  <che CHID='720' action='L'>" +
						 "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
						 "  </che>" +
						 "</message>";
				 assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			 }


			 private void rmgDropToValidGroundPosition(IEcn4Context inContext) throws
					 SAXException,
					 IOException,
					 XpathException {

				 final String inputMsg =
						 "<message type='2630' MSID='8'>" +
						 "  <che CHID='720' action='D'>" +
						 "      <position PPOS='R0163' JPOS='CTR'/>" +
						 "  </che>" +
						 "</message>";

				 assertMessageRequestResponseXPath(inputMsg,
				                                   "/message[@formId='FORM_JOB_LIST']",
				                                   inContext);
				 // Ensure that the truck goes into an IDLE state and that it's container is the chassis. We will check
				 // the chassis to see if the move was completed correctly.
				 assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
				 Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				 TestCase.assertNotNull(che);
				 CheECState cheECState = che.getCheECState();
				 TestCase.assertNotNull(cheECState);
				 TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				 boolean hasTrailer = cheECState.isTrailerAttached();
				 TestCase.assertTrue(hasTrailer);
				 String chassisID = cheECState.getAttachedChassisId();
				 TestCase.assertEquals("TEST0000002", chassisID);
				 Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(
						 "TEST0000002"),
						 inContext);
				 TestCase.assertNotNull(chassis);
				 TestCase.assertTrue(chassis.isChassisLike());
				 TestCase.assertEquals(
						 "R0173",
						 chassis.getLocSlot());
				 WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						 WorkInstruction.class,
						 _workInstructionKeyHolder1.getKey(), inContext);
				 TestCase.assertNotNull(workInstruction);
				 WorkExecution workExecution = workInstruction.getWorkExecution();
				 TestCase.assertNotNull(workExecution);
				 TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
				 Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(
						 "TEST0000001"),
						 inContext);
				 TestCase.assertNotNull(container);
				 TestCase.assertEquals(
						 "R0163",
						 container.getLocSlot());
			 }
		 };
		 template.initAndExecute();
	 }
}
