package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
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
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Natural keys of the two seeded units: the first is handled as the laden container, the
	// second is made into the chassis it rides on.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	// Work instruction keys must match records already in the DEFAULT test configuration; the
	// second is only cleared of its container references, never dispatched.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testParkAndWaitNoSlotThenPullLadenContainerAlternateFormat() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Zeroing both container keys on the second work instruction detaches it from any
				// unit, so only the first work instruction remains tied to the container and
				// chassis.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				
				// The chassis must be prepared before lookup and positioning, because the later
				// marriage and the CITC chassis check rely on it being a chassis.
				prepareChassis("TEST0000002", context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container);
				
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(chassis);

				// Container and chassis share the same position so the marriage is consistent and
				// a Pull at R0173 finds both units there.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "R0173", context);

				marryContainersToChassis(chassis, context, container);
				// The move targets the container, not the chassis; pulling it is expected to bring
				// the married chassis along.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "M21A01.1", context);

				//Trucks
				prepareTrucks(context);

				// Truck 724 is dispatched to the first work instruction; each later step expects
				// the form left by the step before it, so the order cannot change.
				assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
				// A ParkAndWait with NO SLOT and no reason must leave the truck on its current
				// form instead of advancing the workflow.
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);//Test ParkAndWait (No Slot, no reason)

				driveEmptyAt("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", "R01", context);

				// Repeated after arrival, the same ParkAndWait must again keep the truck on the
				// at-origin form, so it does not block the following Pull.
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", context);//Test ParkAndWait Remove Truck (No Slot, no reason)
				assertPullResponse("R0173", "FORM_TRUCK_LADEN_TO_DEST", context);
			}

			// Forces the move kind to YARD before dispatch, then checks that a separate 2609
			// request for the same truck returns the same form.
			private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {

				DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(inWorkInstructionIKeyHolder),
						"/message[@formId='" + inFormExpected + "']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"/message[@formId='" + inFormExpected + "']",
						inContext);
			}

			// Reports the truck at a location with action B; the response form shows whether the
			// position counted as arriving at origin.
			private void driveEmptyAt(String inChe, String inToForm, String inLocation, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String driveToOrigMsg = "<message type='2630' MSID='1'>" +
						"  <che CHID='" + inChe + "' action='B'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						driveToOrigMsg,
						"/message[@formId='" + inToForm + "']",
						inContext);
			}

			private void assertParkNoSlot(String inChe, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='2'>" +
						"  <che CHID='" + inChe + "' action='ParkAndWait'>" +
						"    <position PPOS='NO SLOT'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='" + inExpectedForm + "']",
						inContext);
			}

			// Besides the laden form, a successful Pull must leave at least one chassis in a
			// CITC-purpose position.
			private void assertPullResponse(String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='3'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='" + inExpectedForm + "']",
						inContext);

				List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
				TestCase.assertFalse(containerList.isEmpty());
			}

		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPdsMoveLadenChassisBetweenTzLocations() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException, Ecn4Exception, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				
				prepareChassis("TEST0000002", context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L25A01.A", context);

				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "L25A01.A", context);
				// The container names the chassis, and both get the same unit combo value of 5
				// with the chassis set to the CARRIAGE role, so they form one combined unit.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000002"), context);
				// Written directly into fields, since the test relies on internal state that the
				// update helper does not set.
				Ecn4Util.setValue(container, "_unitCombo", 5L);
				Ecn4Util.setValue(chassis, "_unitCombo", 5L);
				Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

				// Origin L25A01.A and destination R0173.1 fix the locations reported later: L25A01
				// at origin and R0173 at destination.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L25A01.A", _workInstructionKeyHolder1, "R0173.1", context);

				// The truck logs in without a trailer, so the chassis it pulls becomes the only
				// carriage under the container.
				loginTruckNoTrailer("720", context);

				assertTruckDispatch("720", _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

				assertPdsProgressUpdate("720", "L25A01", "FORM_TRUCK_EMPTY_AT_ORIGIN", context);

				assertPull("720", "L25A01", "FORM_TRUCK_LADEN_TO_DEST", context);

				assertPdsProgressUpdate("720", "R0173", "FORM_TRUCK_LADEN_AT_DEST", context);

				assertPark("720", "R0173", "FORM_TRUCK_IDLE", context);

			}

			// The kind and operating mode are stored as ordinals widened to long; the truck must
			// be a TRUCK in both before login so that it is treated as a truck.
			private void loginTruckNoTrailer(String inCheID, IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheID), inContext);
				TestCase.assertNotNull(che);

				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				loginEquipment(inCheID, inContext);
				becomeAvailableTruckEquipmentNoChassisAttached(inCheID, inContext);
			}

			// Same as the YARD dispatch check in the first test, except that the move kind is set
			// to RLOD.
			private void assertTruckDispatch(String inCheID, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected, IEcn4Context inContext) throws IOException, SAXException, JDOMException, Ecn4Exception, XpathException {
				DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				assertFormAfterDispatchXpath(CheNaturalKey.get(inCheID),
						Arrays.asList(inWorkInstructionIKeyHolder),
						"/message[@formId='" + inFormExpected + "']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' " +
								" MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='" + inFormExpected + "']",
						inContext);
			}

			private void assertPdsProgressUpdate(String inChe, String inLocation, String inToForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String driveToOrigMsg = "<message type='2635' MSID='3'>" +
						"  <che CHID='" + inChe + "' action='B'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						driveToOrigMsg,
						"/message[@formId='" + inToForm + "']",
						inContext);
			}

			private void assertPull(String inChe, String inLocation, String inToForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// The Pull is sent at the origin location only; the laden-to-destination form
				// shows the truck now carries the combined container and chassis.
				String inputMsg = "<message type='2635' MSID='4'>" +
						"  <che CHID='" + inChe + "' action='Pull'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='" + inToForm + "']",
						inContext);
			}

			private void assertPark(String inChe, String inLocation, String inToForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// A Park at the destination after arriving laden must finish the move and leave
				// the truck idle.
				String inputMsg = "<message type='2635' MSID='5'>" +
						"  <che CHID='" + inChe + "' action='Park'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='" + inToForm + "']",
						inContext);

			}
		};
		template.initAndExecute();
	}

}
