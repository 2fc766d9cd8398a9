package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = { "xmlrdt" })
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get( "TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get( -1599022048L);

	public void testRailDischargeWithDecoupledChassisParkedAtTZNoChassisInSetMessage() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
		        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CHE_720_NK, context );
		        TestCase.assertNotNull(rmg);
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				setTransferZoneAssociation("R01","L21",context);
				prepareMoves( inBootstrap, context );
				prepareChassis("TEST0000003", context);
				prepareRMGs(context);
				prepareTrucks(context);
				rmgJoblist(context,"720");
				pickLiftJobOnRmgChe720("TEST0000001",context);
				assertPlaceContainerOnUnattachedChassis(context);
				dispatchTruckToPull(context);
				truckPullLadenChassis(context);
				assertDriveLadenAtRow(context);
			}
			private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock,
					@NotNull final IEcn4Context inContext) {
				IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
				assert yardModel != null;
				IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
			}
			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{"720"};
				for (String eqid : eqids) {
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);
					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}
			private void loginRMG(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}
			private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='"+inCheId+"'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='"+inContainerID+"'/>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" +  inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( _containerNaturalKey1.toString() ), inContext );
				TestCase.assertNotNull( containerBefore );
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"      <position PPOS='L21C01' JPOS='FWD'  />" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);
				boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get( _containerNaturalKey1.toString() ), inContext);
						if (container == null) {
							return false;
						}
						final String containerLocSlot = container.getLocSlot();
						TestCase.assertEquals("L21C01", containerLocSlot);
						String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
						return _containerNaturalKey3.toString().equals(chassisID);
					}
				}, 100L, 1000L);
				TestCase.assertTrue("Chassis ID set",chassisSet);
				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CHE_720_NK, inContext );
				TestCase.assertNotNull( rmg );
				CheECState ecState = rmg.getCheECState();
				TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
			}
			private void dispatchTruckToPull(@NotNull IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList( _workInstructionKeyHolder1 ), _containerNaturalKey1);
				TestCase.assertNotNull( workAssignment );
				assertBroadcastMessageReceived( CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext );
				String inputMessage = "<message type='2609'  MSID='8'>"  +
						"  <che CHID='150'/>" +
						"</message>";
				String xpathExpression = "//position[@PPOS='L21C01']";
				assertMessageRequestResponseXPath( inputMessage, xpathExpression, inContext );
			}
			private void truckPullLadenChassis( @NotNull IEcn4Context inContext ) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <position PPOS='L21C01' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);
		        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ), inContext );
		        TestCase.assertNotNull( che );
				TestCase.assertEquals( JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum() );
			}
			private void assertDriveLadenAtRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='L21'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);
		        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ), inContext );
		        TestCase.assertNotNull( che );
				TestCase.assertEquals( JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum() );
			}
			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());
				DomainModelTestUtil.updateContainerPosition( ContainerNaturalKey.get( inEquipmentID ), "L21C01", inContext);
			}
			private void prepareMoves( Ecn4Bootstrap inBootstrap, IEcn4Context inContext ) {
				WorkFlowTestUtil.prepareMove( _containerNaturalKey1, "AF211", _workInstructionKeyHolder1, " M27F29.A", inContext );
				assertContainerPlan( _containerNaturalKey1, true, inContext );
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
				assert container != null;
			}
			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}
			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='"+inEqid+"' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void createRailCar(IEcn4Context inContext) {
				final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "MYCAR1");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, true);
				XpsObject xpsCar = carFactory.createXpsObject(values);
				ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();
				final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}
		};
		template.initAndExecute();
	}
}
