package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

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

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	public static final Character LOC_TYPE_YARD = 'Y';

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
	private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder7 = WorkInstructionKeyHolder.get(9997L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder55 = WorkInstructionKeyHolder.get(9998L);

	@Test(enabled = true)

	public void testPdsPullPairedContainerAndSwapDispatchedPaired() {
		CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che720);

				System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "6");
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				createContainerIfNotInDatabase(context, _containerNaturalKey6, "293A07", 9996L);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A05", context);
				prepareMoves(inBootstrap, context);
				prepareChassis(_containerNaturalKey3.toString(), context);
				prepareChassis(_containerNaturalKey6.toString(), context);
				prepareTrucks(context);
				//Laden Chassis after work performed
				mountContainerOntoChassis(_containerNaturalKey1, _containerNaturalKey3.toString(), "293A05", 1L, 5L, context);
				mountContainerOntoChassis(_containerNaturalKey2, _containerNaturalKey3.toString(), "293A05", 3L, 5L, context);

				mountContainerOntoChassis(_containerNaturalKey4, _containerNaturalKey6.toString(), "293A07", 1L, 6L, context);
				mountContainerOntoChassis(_containerNaturalKey5, _containerNaturalKey6.toString(), "293A07", 3L, 6L, context);

				dispatchTruckToPull(context);
				truckPullLadenChassis(context);

			}

			private void mountContainerOntoChassis(ContainerNaturalKey inContainerKey, String inChassis, String inLocation, long inTkps, long inUnitCombo, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inChassis), inContext);

				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
				TestCase.assertNotNull(chassis);

				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);

				Map<MetafieldId, Object> mapC = new HashMap<>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, inLocation);
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, inTkps);

				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
			}

			private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {
				DomainModelTestUtil.createNewContainerPosition(inContext, inPkey,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));

				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);

				DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
			}

			private void dispatchTruckToPull(@NotNull IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				TestCase.assertNotNull(workAssignment);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='293A05']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
			}

			private void truckPullLadenChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>  <che CHID='150' action='Pull'>    <position PPOS='293A07' JPOS='CTR'/>  </che></message>";
				String inputMsg2 = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>  <che CHID='150' action='Pull' >" +
						"<container EQID='TEST0000004' JPOS='CTR'>    <position PPOS='293A07'/></container>  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER_PULLED']", inContext);
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'Container TEST0000001 TEST0000002 is swapped with TEST0000004 yard-Admin 4 4 TEST0000005 yard-Admin 5 5')]", inContext);

			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());

			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, " M27F29.A", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AF211", _workInstructionKeyHolder2, " M27F30.A", inContext);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "AF211", inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 4L, _containerNaturalKey4, "AF212");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 5L, _containerNaturalKey5, "AF212");

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey4.toString()), "293A07", inContext);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey5.toString()), "293A07", inContext);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey6.toString()), "293A07", inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "293A07", _workInstructionKeyHolder7, "M27F29.A", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey5, "293A07", _workInstructionKeyHolder55, "M27F29.A", inContext);

				assertContainerPlan(_containerNaturalKey1, true, inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

				DomainModelTestUtil.update(WorkInstructionKeyHolder.get(9997L),
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(WorkInstructionKeyHolder.get(9998L),
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

				//changes made to create a yard trip.
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9997L, inBootstrap.getContext());
				TestCase.assertNotNull(wi1);
				Ecn4Util.setValue(wi1, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9998L, inBootstrap.getContext());
				TestCase.assertNotNull(wi2);
				Ecn4Util.setValue(wi2, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

				WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder7.getKey(), inBootstrap.getContext());
				TestCase.assertNotNull(wi3);
				Ecn4Util.setValue(wi3, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

				Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
				DomainModelTestUtil.update(container4, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
				Container container5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, inContext);
				DomainModelTestUtil.update(container5, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = {"150"};

				for (String eqid : eqids) {
					Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(truck);

					Ecn4Util.setValue(truck, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(truck, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}

			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid + "' TRAL='N'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

		};
		ct.initAndExecute();
	}


}
