package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@SuppressWarnings({"ProhibitedExceptionDeclared", "CallToThreadDumpStack"})
@Test(groups={"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");


	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


	@Test
	public void testTruckParkChassisCarrying2UnitsWithOnlyOnePlanned() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Clearing the container keys on the second and third work instructions leaves
				// only the first one planned, so dispatch cannot pick up the other containers.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				WorkFlowTestUtil.setYardBlockType("AD", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				prepareTruck("724", context);
				loginEquipment("724", context);
				unavailableEquipment("724", context);
				prepareChassis("TEST0000002", context);

				assertPickNominatedChassis2("724", context);


				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "228A02", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "228A02", context);

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "228A02", context);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container1);
				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container3);
				Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
				TestCase.assertNotNull(chassis2);


				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), context);
				DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), context);
				// The same combo value on both containers and the chassis links them as one unit,
				// so parking the chassis moves all three slots together.
				Ecn4Util.setValue(container3, "_unitCombo", 25L);

				DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis2.getEquipmentId()), context);

				Ecn4Util.setValue(container1, "_unitCombo", 25L);
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis2.getEquipmentId()), context);

				Ecn4Util.setValue(chassis2, "_unitCombo", 25L);
				// Marks the chassis as the carriage of the combo; without this role the truck is
				// not treated as pulling a specific trailer.
				Ecn4Util.setValue(chassis2, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A02", _workInstructionKeyHolder1, "286A01", context);
				assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder1, "FORM_TRUCK_LADEN_TO_DEST");

				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);

				// Once dispatched to the laden job, the truck is expected to be carrying the
				// chassis named by the plan.
				com.talbero.xpscache.constants.HasTrailer trailer = che1.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(com.talbero.xpscache.constants.HasTrailer.HAS_SPECIFIC_TRAILER, trailer);

				// Parking at the destination must drop the chassis and both containers, including
				// the one with no work instruction, and return the truck to idle.
				assertParkInLocation("286A01", "FORM_TRUCK_IDLE", "No Error", context);

				trailer = che1.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(com.talbero.xpscache.constants.HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				// The unplanned container moves with the combo, not by its own instruction.
				TestCase.assertEquals("286A01", container1.getLocSlot());
				TestCase.assertEquals("286A01", container3.getLocSlot());
				TestCase.assertEquals("286A01", chassis2.getLocSlot());


			}

			// Forces the instruction to a yard move before dispatch, then checks the form the
			// truck is sent to by polling with a 2609 request.
			private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
				DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}


			// Sends a 2630 park action that names the first container, then checks both the reply
			// text and the form that follows on the next 2609 poll.
			private void assertParkInLocation(String inParkLocation, String inExpectedForm, String inExpectedMessage, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='" + inParkLocation + "'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inExpectedMessage + "')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inExpectedForm + "']", inContext);
			}


		};
		template.initAndExecute();
	}


	@Test
	public void testTruckPullEquipmentWithNoPlanWhenDispatchedToLadenEquipment(){
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Same setup as the park test: only the first work instruction keeps a container.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				WorkFlowTestUtil.setYardBlockType("AD", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				prepareTrucks(context);
				prepareChassis("TEST0000002", context);
				prepareChassis("TEST0000003", context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "228A02", context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "228A02", context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000003"), "228A03", context);




				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container1);
				Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
				TestCase.assertNotNull(chassis2);

				// Container and chassis share combo 3, while the chassis at 228A03 stays outside
				// the combo and is unplanned.
				Ecn4Util.setValue(container1, "_unitCombo", 3L);
				Ecn4Util.setValue(chassis2, "_unitCombo", 3L);
				Ecn4Util.setValue(chassis2, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A02", _workInstructionKeyHolder1, "286A01", context);
				// The chassis carrying the planned container is not yet on the truck, so dispatch
				// expects an empty trip to the origin.
				assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");

				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);

				// Pulling the unplanned chassis first is accepted, but the truck must park it
				// before it can go on.
				assertPullFromLocation("228A03", "FORM_TRUCK_PARK_TRAILER", "No Error", context);

				com.talbero.xpscache.constants.HasTrailer trailer = che1.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(com.talbero.xpscache.constants.HasTrailer.HAS_SPECIFIC_TRAILER, trailer);

				// An empty park position is rejected; the form and the trailer state must not
				// change.
				assertParkInLocation("", "FORM_TRUCK_PARK_TRAILER", "Invalid position for park", context);

				trailer = che1.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(com.talbero.xpscache.constants.HasTrailer.HAS_SPECIFIC_TRAILER, trailer);


				// A valid park drops the wrong chassis and sends the truck back to the
				// empty-to-origin form.
				assertParkInLocation("228A01", "FORM_TRUCK_EMPTY_TO_ORIGIN", "No Error", context);

				trailer = che1.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(com.talbero.xpscache.constants.HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);

				// Pulling the chassis that carries the planned container moves the job on to the
				// laden leg.
				assertPullFromLocation("228A02", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);

				trailer = che1.getCheECState().getHasTrailerEnum();
				// Here the state is a generic trailer, not a specific one, unlike the state after
				// the first pull.
				TestCase.assertEquals(com.talbero.xpscache.constants.HasTrailer.HAS_A_TRAILER, trailer);

			}

			private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {

				DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}


			// Sends a 2630 pull action at a position with the CTR job position, then checks the
			// reply text and the form on the next 2609 poll.
			private void assertPullFromLocation(String inLocation, String inExpectedForm, String inExpectedMessage, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='" + inLocation + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inExpectedMessage + "')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inExpectedForm + "']", inContext);
			}


			// This park message names no container, unlike the park helper in the other test, so
			// only the trailer is dropped.
			private void assertParkInLocation(String inParkLocation, String inExpectedForm, String inExpectedMessage, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='Park'>" +
						"    <position PPOS='"+inParkLocation+"'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inExpectedMessage + "')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inExpectedForm + "']", inContext);
			}

		};
		template.initAndExecute();
	}

}
