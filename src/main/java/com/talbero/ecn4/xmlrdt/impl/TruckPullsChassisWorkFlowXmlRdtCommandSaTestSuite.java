package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test cases for a truck pulling a chassis through the XML RDT workflow, covering parking with no slot
 * and pulling a laden container.
 */
@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Fixed work instruction keys; the test configuration must contain work instructions with
	 * these keys for the updates below to take effect.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Not read by any test shown here.
	 */
	private long _unitComboID;

	@Test
	public void testParkNoSlotThenPullLadenContainer() {
		// Each test builds its own cache template with the default configuration, and every helper
		// below is redeclared inside it, so the three tests share no state beyond the key fields.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// Clears the container keys on the second work instruction so that only the first
				// one carries a container into the dispatch below.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				// The chassis is prepared under the second container's id; marrying the containers
				// below depends on it existing.
				prepareChassis("TEST0000002", context);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				// The containers are looked up by natural key, so the test configuration must
				// already hold both; a null here stops the test before any messages are sent.
				TestCase.assertNotNull(container1);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container2);

				// Both containers are placed at R0173 before marrying, so they share the position
				// the pull later names.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "R0173", context);

				// Container2 is passed first and container1 after the context, which matches the
				// argument order of the helper call.
				marryContainersToChassis(container2, context, container1);

				// Sets up the move of container1 from R0173 to M21A01.1 under the first work
				// instruction; dispatch below relies on this work instruction.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "M21A01.1", context);
				// Trucks are prepared after the move so that truck 724 is available when the work
				// instruction is dispatched to it.
				prepareTrucks(context);
				assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
				// Parking with no slot while driving empty must not move the truck on: the form
				// stays FORM_TRUCK_EMPTY_TO_ORIGIN.
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

				driveEmptyAt("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", "R01", context);
				// A second no-slot park after reaching the origin must likewise keep
				// FORM_TRUCK_EMPTY_AT_ORIGIN, so the pull that follows starts from the at-origin
				// state.
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", context);

				// The pull at R0173, the row both containers were moved to, is what moves the
				// truck to the laden-to-destination form.
				assertPullResponse("R0173", "FORM_TRUCK_LADEN_TO_DEST", context);
			}

			private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inFormExpected) throws Exception {
				// The work instruction is forced to a YARD move before dispatch, because the
				// expected empty-to-origin form depends on the move kind.
				DomainModelTestUtil.update(inWorkInstructionKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				// Checks the form produced by dispatching the work instruction to CHE 724, then
				// checks that a type 2609 request for the same CHE returns the same form.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			// Sends a type 2630 request with action 'B' and the given position, and expects the
			// truck to reach inToForm.
			private void driveEmptyAt(String inChe, String inToForm, String inLocation, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String driveToOrigMsg = "<message type='2630' MSID='1'>" +
						"  <che CHID='" + inChe + "' action='B'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			// Sends a type 2630 'Park' request with position NO_SLOT and expects the form to stay
			// at inExpectedForm.
			private void assertParkNoSlot(String inChe, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='2'>" +
						"  <che CHID='" + inChe + "' action='Park'>" +
						"    <position PPOS='NO_SLOT'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
			}

			// Sends a type 2630 'Pull' request for CHE 724 at inLocation and checks both the
			// returned form and the chassis list afterwards.
			private void assertPullResponse(String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='3'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);

				// After the pull, at least one chassis must be listed for the CITC logical block
				// purpose; an empty list fails the test.
				List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
				TestCase.assertFalse(containerList.isEmpty());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testParkNoSlotThenPullLadenContainerAlternateFormat() {
		// Repeats the first test step by step; keep the two in step when the workflow changes.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000002", context);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container1);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container2);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "R0173", context);

				marryContainersToChassis(container2, context, container1);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "M21A01.1", context);
				prepareTrucks(context);
				assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

				driveEmptyAt("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", "R01", context);
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", context);

				assertPullResponse("R0173", "FORM_TRUCK_LADEN_TO_DEST", context);
			}

			private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inFormExpected) throws Exception {
				DomainModelTestUtil.update(inWorkInstructionKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			private void driveEmptyAt(String inChe, String inToForm, String inLocation, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String driveToOrigMsg = "<message type='2630' MSID='1'>" +
						"  <che CHID='" + inChe + "' action='B'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			private void assertParkNoSlot(String inChe, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// Same park-with-no-slot request as the first test, except the position is written
				// with a space ("NO SLOT") where the first test uses an underscore; this spelling
				// is the only difference between the two tests.
				String inputMsg = "<message type='2630' MSID='2'>" +
						"  <che CHID='" + inChe + "' action='Park'>" +
						"    <position PPOS='NO SLOT'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
			}

			private void assertPullResponse(String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='3'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);

				List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
				TestCase.assertFalse(containerList.isEmpty());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testParkAndWaitNoSlotThenPullLadenContainer() {
		// Repeats the first test, but parks with ParkAndWait instead of Park.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000002", context);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container1);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container2);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "R0173", context);

				marryContainersToChassis(container2, context, container1);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "M21A01.1", context);
				prepareTrucks(context);
				assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

				driveEmptyAt("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", "R01", context);
				assertParkNoSlot("724", "FORM_TRUCK_EMPTY_AT_ORIGIN", context);

				assertPullResponse("R0173", "FORM_TRUCK_LADEN_TO_DEST", context);
			}

			private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inFormExpected) throws Exception {
				DomainModelTestUtil.update(inWorkInstructionKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			private void driveEmptyAt(String inChe, String inToForm, String inLocation, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String driveToOrigMsg = "<message type='2630' MSID='1'>" +
						"  <che CHID='" + inChe + "' action='B'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			private void assertParkNoSlot(String inChe, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// Sends action 'ParkAndWait' where the other tests send 'Park'; the expected forms
				// are unchanged, so both actions must leave the truck's form as it was.
				String inputMsg = "<message type='2630' MSID='2'>" +
						"  <che CHID='" + inChe + "' action='ParkAndWait'>" +
						"    <position PPOS='NO_SLOT'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
			}

			private void assertPullResponse(String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' MSID='3'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='" + inLocation + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);

				List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
				TestCase.assertFalse(containerList.isEmpty());
			}
		};
		template.initAndExecute();
	}
}
