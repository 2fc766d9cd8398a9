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
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getYardModel;
import static com.talbero.ecn4.model.impl.WorkInstructionMoveKind.YARD;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.prepareMove;
import static java.util.Collections.singletonMap;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 * Tests of rail discharge chassis workflows driven through XML RDT command forms.
 */
@SuppressWarnings("ClassWithoutLogger")
@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	public static final Character LOC_TYPE_RAIL = 'R';
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testRailDischargeChassisPrepositionTruckParksAtLandSideTZWhileLadenTo() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("L27", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				setTransferZoneAssociation("M27", "L27", context);
				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
				prepareMoves(inBootstrap, context);

				prepareChassis("TEST0000002", "269A01.A", context);
				prepareTrucks(context);

				// pre-positioning move
				dispatchTruckToPrePosMove(context);

				doDriveEmptyToRow("269A01.A", context);
				truckPullsChassis(context);
				assertTruckReceivesParkAtLandSideTP(context);
			}

			private void assertTruckReceivesParkAtLandSideTP(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='15'>" +
							"  <che CHID='150' action='Park'>" +
							"      <position PPOS='L27A01'/>" +
							"  </che>" +
							"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				//truck should be IDLE
				Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				assertNotNull(cheECState);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				assertFalse(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				assertTrue(StringUtils.isBlank(chassisID));

				// Move should be PLANNED
				WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				assertNotNull(we);
				assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());

				//chass should be in L27
				Container chassis = wi.getContainer();
				assertNotNull(chassis);
				assertTrue(chassis.isChassisLike());
				assertEquals("L27A01", chassis.getLocSlot());

				//trk position should be L27A01
				String truckPosition = che.getCheECState().getLastPosition();
				assertEquals("Y:L27A01", truckPosition);
			}

			private void truckPullsChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// <che Pull> at 269A01.A
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <position PPOS='269A01.A' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				// truck 150 sends a 2609 message
				String DSCMessageTruck150 = "<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>";
				assertMessageRequestResponseXPath(DSCMessageTruck150, "//position[@PPOS='R0173']", inContext);
			}

			private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
				prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);

				assertContainerPlan(_containerNaturalKey1, true, inContext);

				// place the first container on rail
				update(_containerNaturalKey1, singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
				Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container1);
				update(container1.getContainerPosition(), singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

				prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);

				assertContainerPlan(_containerNaturalKey2, true, inContext);
				WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				assertNotNull(workQueue);

				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, YARD.name()), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, YARD.name()), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

				// move the first work instruction to the yard-Admin queue
				WorkQueue workQueue2 = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				assertNotNull(workQueue2);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);

			}

			private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
				IXpsYardModel yardModel = getYardModel(inContext);
				assert yardModel != null;
				IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
			}
		};
		template.initAndExecute();
	}
}
