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
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import org.jdom.JDOMException;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ResetOperations;
import org.apache.commons.lang.StringUtils;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.concurrent.TimeUnit;
import org.jdom.Document;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jdom.Element;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import java.io.Serializable;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.updateContainerPosition;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;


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
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);

    /**
     * The ordinals stand in for counts, so the constants must stay in this order: ZERO is 0 and
     * TWO is 2. An expected count of 0 skips the chassis-list check in pullChassisRequestByPPOS.
     */
    private enum ExpectedContainersCount {
        ZERO, ONE, TWO, THREE, FOUR, Five
    }

    /**
     * The ordinal picks the request shape in pullChassisRequestByPPOS. ONE (1) sends a PPOS with
     * JPOS, TWO (2) sends an empty container EQID, and ZERO or THREE both fall through to an empty
     * CHASSIS attribute. Reordering the constants changes which message is sent.
     */
    private enum PdsRequestType {
        ZERO, ONE, TWO, THREE
    }
    // This key uses the same id as _containerNaturalKey1, so both fields name one container; the
    // first test moves that unit as a chassis and also nominates it through _containerNaturalKey1.
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("TEST0000001");


  private static final Logger LOGGER = Logger.getLogger(TruckAbandonJobSaTestSuite.class);
        private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");


        private final static String CHASSIS_1 = "TEST0000001";
        private final static String CHASSIS_2 = "TEST0000002";
        private final static String CHASSIS_3 = "TEST0000003";
        private final static String CHASSIS_4 = "TEST0000004";

        private static final String DISPLAY_MESSAGE = "Test Message";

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

  @Test
  public void testTruckPdsPullLadenContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Zeroing both the gkey and pkey of work instruction 2 leaves it with no container, so it
        // cannot compete with work instruction 1 when truck 724 is dispatched.
        DomainModelTestUtil.update(_workInstructionKeyHolder2,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        // set up yard blocks
        WorkFlowTestUtil.setYardBlockType("AD", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot("CIT", context);
            // Boolean.TRUE is compared by equals, so a missing CIT bin yields FALSE and fails the
            // assertion instead of throwing.
            Boolean isLogicalBlock = citBin != null && citBin.isLogicalBlock();
            TestCase.assertEquals(isLogicalBlock, Boolean.TRUE);
          }
        };
        action.execute();
        // create carriage
        prepareChassis("TEST0000002", context);
        // assume container TEST0000001 has been prepared
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "228A01", context);
        Container carriage = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "228A01", context);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000002"), context);
        // The container and its carriage share the same _unitCombo value, which is what ties them
        // together as one laden unit; the carriage also gets the CARRIAGE role so the pull treats
        // it as the chassis under the container.
        Ecn4Util.setValue(container, "_unitCombo", 5L);
        Ecn4Util.setValue(carriage, "_unitCombo", 5L);
        Ecn4Util.setValue(carriage, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01", _workInstructionKeyHolder1, "286A01", context);
        // PDS trucks
        prepareTrucksNoTrailer(context);
        assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        driveEmptyAt(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "228A01");
        // Pull laden chassis
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(),carriage.getLocSlot());
        pullLadenChassis(context, "FORM_TRUCK_LADEN_TO_DEST", "TEST0000002", "228A01");
        TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(),carriage.getLocSlot());
        driveLadenAt(context, "FORM_TRUCK_LADEN_AT_DEST", "724", "286A01");
      }

      private void driveLadenAt(IEcn4Context inContext, String inToForm, String inChe, String inLocation)
              throws IOException, SAXException, XpathException {
        String driveToOrigMsg;
        {
          // drive at location
          driveToOrigMsg = "<message type='2635' MSID='9'>" +
                           "  <che CHID='" + inChe + "' action='B'>" +
                           "    <position PPOS='" + inLocation + "'/>" +
                           "  </che>" +
                           "</message>";
          assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
        }
      }

      private void driveEmptyAt(IEcn4Context inContext, String inToForm, String inChe, String inLocation)
              throws IOException, SAXException, XpathException {
        String driveToOrigMsg;
        {
          // drive at location
          driveToOrigMsg = "<message type='2635' MSID='7'>" +
                           "  <che CHID='" + inChe + "' action='B'>" +
                           "    <position PPOS='" + inLocation + "'/>" +
                           "  </che>" +
                           "</message>";
          assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
        }
      }

      private void pullLadenChassis(IEcn4Context inContext, String inToForm, String inChassis, String inLocation)
              throws IOException, SAXException, XpathException {
        String inputMsg;
        {
          inputMsg =
                  "<message type='2630' MSID='8'>" +
                  "  <che CHID='724' action='Pull'>" +
                  "    <container EQID=''>" +
                  "      <position PPOS='" + inLocation + "'/>" +
                  "    </container>" +
                  "  </che>" +
                  "</message>";
          assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);
        }
        {
          // A 2609 request for truck 724 returns its current state; the XPath checks that the
          // pulled chassis is now reported as attached to the truck.
          inputMsg = "<message type='2609' MSID='8'>" +
                     "  <che CHID='724'/>" +
                     "</message>";
          // This matches any che element carrying the CHASSIS attribute, not only the root
          // message, because the chassis is reported on the che child.
          assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='" + inChassis + "']", inContext);
        }
      }

      private void assertDispatchTruck(IEcn4Context inContext,
                                       IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                       String inFormExpected)
              throws Exception {
        // The move kind is forced to YARD before dispatch; the expected form names in this test
        // assume a yard move.
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                                   Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                            WorkInstructionMoveKind.YARD.name()),
                                   inContext
        );
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder),
                                     "/message[@formId='" + inFormExpected + "']", inContext);
        String inputMsg = "<message type='2609' MSID='8'>" +
                          "  <che CHID='724'/>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
      }

      private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
        // Both trucks are logged in and made available, although the flows only dispatch 724; 720
        // is a second idle truck the dispatcher could choose.
        String[] eqids = {"724", "720"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // The CHE kind and operating mode are written as enum ordinals, so reordering CheKind or
          // CheOperatingMode changes what is stored here.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
        }
      }

      private void assertBecomeAvailable(IEcn4Context inContext, final CheNaturalKey inCheNaturalKey)
              throws Exception {
        String cheID = inCheNaturalKey.value();
        // The message is sent from FORM_TRUCK_UNAVAILABLE with AVAL='A' and TRAL='N', meaning
        // available with no trailer; the reply must be FORM_TRUCK_IDLE before any dispatch
        // happens.
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='" + cheID + "' TRAL='N'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testTruckPullOtherChassisAndNotAssigned() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);
        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            // The CITC logical bin has to exist, because the pulled chassis is expected to be
            // placed in it and then found by heap slot lookup.
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            TestCase.assertNotNull(citBin);
          }
        };
        citAction.execute();
        // prepare chassis TEST0000002 and TEST0000003
        prepareChassis("TEST0000002", context);
        prepareChassis("TEST0000003", context);
        // set to undefined
        DomainModelTestUtil.update(_workInstructionKeyHolder3,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L),
                                   context
        );
        DomainModelTestUtil.update(_workInstructionKeyHolder3,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L),
                                   context
        );
        // Update chassis positions
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "293A05", context);
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "293A06", context);
        // Position the container to be moved.
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "331A04.C", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
        // PDS trucks
        prepareTrucksNoTrailer(context);
        // TEST0000003 is nominated as the chassis for the move, while the driver later pulls
        // TEST0000002; the test checks that the pull is accepted anyway.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003"),
                                   context
        );
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                            WorkInstructionMoveKind.YARD.name()),
                                   context
        );
        // After dispatch with a nominated chassis and no trailer, the truck must first fetch a
        // trailer, so FORM_TRUCK_FETCH_TRAILER is expected.
        assertDispatchTruck(context, _workInstructionKeyHolder1, "TEST0000003", "FORM_TRUCK_FETCH_TRAILER");
        {
          Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
          TestCase.assertNotNull(chassis2);
          Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
          TestCase.assertNotNull(chassis3);
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);
          TestCase.assertNotNull(che);
          HasTrailer hasTrailer = che.getCheECState().getHasTrailerEnum();
          String chassis = che.getCheECState().getAttachedChassisId();
          // Dispatch alone records the nominated chassis on the truck state as
          // HAS_NOMINATED_TRAILER with id TEST0000003, before anything is pulled.
          TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, hasTrailer);
          TestCase.assertEquals("TEST0000003", chassis);

          assertNotEquals(XpsLogicalBlockPurpose.CITC.name(),chassis2.getLocSlot());
          // pull a chassis other than the assigned one
          pullChassis(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_TRUCK_EMPTY_TO_ORIGIN", "TEST0000002", "293A05");
          ContainerHandler containerHandler = new ContainerHandler(context);
          List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(context,
                                                                                            XpsLogicalBlockPurpose.CITC.name());
          // The pulled chassis is now found through the CITC heap slot, and its own slot reads
          // CITC.
          TestCase.assertTrue(containerList.contains(chassis2));
          TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(),chassis2.getLocSlot());
          // The nominated chassis that was never pulled must stay at its yard position 293A06.
          TestCase.assertEquals("293A06",chassis3.getLocSlot());
        }
      }

      private void pullChassis(IEcn4Context inContext, String inFromForm, String inToForm,
                               String inChassis, String inLocation)
              throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                "  <che CHID='724' action='Pull'>" +
                "    <position PPOS='" + inLocation + "' CHASSIS='" + inChassis + "' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);
        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='" + inChassis + "']", inContext);
      }

      private void assertDispatchTruck(IEcn4Context inContext,
                                       IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                       String inAssignedChassis,
                                       String inFormExpected) throws Exception {
        // Here dispatch is called directly with the chassis to assign, instead of going through
        // assertFormAfterDispatchXpath as the first test does.
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
                                          Arrays.asList(inWorkInstructionIKeyHolder),
                                          ContainerNaturalKey.get(inAssignedChassis));
        String inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
      }


      private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
        String[] eqids = {"724", "720"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
        }
      }

      private void assertBecomeAvailable(IEcn4Context inContext, final CheNaturalKey inCheNaturalKey)
              throws Exception {
        String cheID = inCheNaturalKey.value();
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + cheID + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
      }
    };
    template.initAndExecute();
  }

    @Test
    public void testTruckPullChassisAndInventoryLocation() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            @SuppressWarnings("unchecked")
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CG", 3, context);

                AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Checks that slot "CIT" resolves to a logical block before any pull,
                        // since the later CITC assertions depend on that bin existing.
                        IXpsYardBin citBin = Ecn4Util.getBinFromSlot("CIT", context);
                        // A missing bin counts as false, so the assertion fails instead of
                        // throwing a null pointer.
                        Boolean isLogicalBlock = citBin != null && citBin.isLogicalBlock();
                        TestCase.assertEquals(isLogicalBlock, Boolean.TRUE);
                    }
                };
                action.execute();
                prepareChassis("TEST0000002", context);
                prepareChassis("TEST0000003", context);

                // Zeroing both container keys detaches WI 3 from any unit, so dispatch during the
                // first two pulls cannot pick it up.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "293A05", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "293A06", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "331A04.C", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucksNoTrailer(context);

                assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_FETCH_TRAILER");
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(chassis);
                // Guard before the pull, so the assertion after it shows that the Pull action
                // itself moved the chassis into the CITC slot.
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
                pullChassis(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_TRUCK_EMPTY_TO_ORIGIN", "TEST0000002", "293A05");
                // The same chassis object is checked again with no reload, so this relies on the
                // pull updating the cached domain object.
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
                driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "293A05");
                // Logs truck 724 out so the next prepareTrucksNoTrailer starts it from a clean
                // login without the previous chassis or work.
                resetChe(context, "724");

                prepareTrucksNoTrailer(context);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(chassis3);
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
                // This pull sends a JPOS instead of a chassis id and starts from idle; the truck
                // is expected to stay on FORM_TRUCK_IDLE while the chassis at 293A06 is still
                // placed in CITC.
                pullChassisPDS(context, "FORM_TRUCK_IDLE", "FORM_TRUCK_IDLE", "TEST0000003", "293A06");
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

                // 724 is reset again because the PDS pull left it holding chassis3.
                resetChe(context, "724");
                prepareTrucksNoTrailer(context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C", _workInstructionKeyHolder2, "289A02.A", context);
                assertDispatchTruck(context, _workInstructionKeyHolder2, "FORM_TRUCK_FETCH_TRAILER");

                // The first pull left TEST0000002 in the CITC slot; it is moved back to 293A05 so
                // the second pull can prove the slot changes again.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "293A05", context);
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
                pullChassis(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_TRUCK_EMPTY_TO_ORIGIN", "TEST0000002", "293A05");
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

                prepareChassis("TEST0000003", context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);
                // Giving the container and chassis3 the same _unitCombo value, together with the
                // CHASSIS link below, makes them one mounted unit, which is why dispatch in this
                // phase goes straight to FORM_TRUCK_EMPTY_TO_ORIGIN instead of
                // FORM_TRUCK_FETCH_TRAILER.
                Ecn4Util.setValue(container, "_unitCombo", 3L);
                Ecn4Util.setValue(chassis3, "_unitCombo", 3L);

                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "303A14.A", context);
                // Marks chassis3 with equipment type 'C' so it is handled as a chassis when it is
                // pulled laden.
                DomainModelTestUtil.update(chassis3, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C", _workInstructionKeyHolder2, "289A02.A", context);
                resetChe(context, "724");
                prepareTrucksNoTrailer(context);
                assertDispatchTruck(context, _workInstructionKeyHolder2, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "331A04.C");

                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
                // WI 3 was cleared to key 0 at the start so it could not match either chassis;
                // here both GKEY and PKEY are pointed back at chassis3 before its move is
                // prepared.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, chassis3.getKey()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, chassis3.getKey()), context);
                // Re-issues the move for TEST0000003 now that WI 3 points at the chassis, so the
                // laden pull below finds a work instruction for that unit.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "313A01.A", _workInstructionKeyHolder3, "303A05.A", context);
                // The laden pull names the unit by EQID with no position and no form; the chassis
                // is expected to follow its combo, so the CHASSIS attribute queried afterwards
                // equals the container id.
                pullLadenChassis(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "TEST0000003", "TEST0000003", "303A14.A");
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
            }

            // Resets the named CHE with the LOGOUT style and an empty list; the CHE must exist or
            // the test fails.
            private void resetChe(IEcn4Context inContext, String inChe) throws Exception {
                ResetOperations resetOperations = new ResetOperations(inContext);
                Che CheA = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), inContext);
                TestCase.assertNotNull(CheA);
                resetOperations.resetChe(CheA, CheResetStyle.LOGOUT, ImmutableList.of());
            }

            // Sends an action 'B' report at the given position and expects the response to carry
            // the target form.
            private void driveEmptyAt(IEcn4Context inContext, String inFromForm, String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
                String driveToOrigMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='" + inChe + "' action='B'>" +
                        "    <position PPOS='" + inLocation + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(driveToOrigMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
            }

            // Pulls the named chassis from a position, checks the next form, then asks for truck
            // 724's state (type 2609) to confirm it now holds that chassis.
            private void pullChassis(IEcn4Context inContext, String inFromForm, String inToForm, String inChassis, String inLocation) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='" + inLocation + "' CHASSIS='" + inChassis + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//che[@CHASSIS='" + inChassis + "']", inContext);
            }

            // The id of the unit being pulled and the expected chassis are separate parameters
            // because a laden pull may report a chassis other than the container; inLocation is
            // not used in the message.
            private void pullLadenChassis(IEcn4Context inContext, String inFromForm, String inToForm, String inContainerid, String inChassis, String inLocation) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630'  MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <container EQID='" + inContainerid + "'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//che[@CHASSIS='" + inChassis + "']", inContext);

            }

            // A blank inChassis skips the follow-up state check, for pulls that are not expected
            // to report a chassis.
            private void pullChassisPDS(IEcn4Context inContext, String inFromForm, String inToForm, String inChassis, String inPostion) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630'  MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='" + inPostion + "' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
                if (StringUtils.isNotBlank(inChassis)) {
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                    "  <che CHID='724'/>" +
                                    "</message>",
                            "//che[@CHASSIS='" + inChassis + "']", inContext);
                }

            }

            // The WI is forced to a YARD move before dispatch, so the truck's form depends only on
            // whether it already carries a chassis.
            private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder),
                        "/message[@formId='" + inFormExpected + "']", inContext);
                // A second state request checks that the dispatched form persists, not only that
                // it appeared in the dispatch reply.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='" + inFormExpected + "']", inContext);
            }

            // Both 724 and 720 are forced to the TRUCK kind and operating mode through their
            // ordinals, then logged in and made available, so only trucks without trailers are
            // candidates for dispatch.
            private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
                String[] eqids = {"724", "720"};
                for (String eqid: eqids) {
                      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                      TestCase.assertNotNull(che);
                      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                      loginEquipment(eqid, inContext);
                      assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                  }
            }

            // Sends an availability change from the unavailable form with TRAL='N' (no trailer);
            // the truck must answer with FORM_TRUCK_IDLE.
            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }
        }.initAndExecute();
    }

	/**
	 * Tests a truck pulling a chassis that was moved from a wheeled position.
	 * Preconditions: chassis TEST0000002 is placed at 331A02.C and a truck is dispatched to it
	 * Actions: trucker drives empty to the pickup location and pulls the chassis
	 * Postconditions: the chassis slot is the pull position
	 */
	@Test
	public void testTruckPullChassisFromWheeledAndInventoryLocation() {
		CacheTemplate ecn4CacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis("TEST0000002", context);
                prepareChassis("TEST0000003", context);

                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(chassis2);

				// The natural key is rebuilt from its string form rather than reusing
				// _containerNaturalKey2. Either way it names TEST0000002, which moves to 331A02.C
				// before the move is prepared.
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "331A02.C", context);

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				// This prepares instruction 2 to move TEST0000002. The pull below must leave the
				// chassis at 331A04.C, the position sent with the pull, not at its earlier
				// 331A02.C.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C",
						_workInstructionKeyHolder2, "303A16.A", context);

				prepareTrucks(context);
				assertDispatchTruck(context,
						_workInstructionKeyHolder2, "FORM_TRUCK_EMPTY_TO_ORIGIN");


				// The truck reports its position at 331A04.C with action B and must move from the
				// empty-to-origin form to the empty-at-origin form before a pull is accepted.
				driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "331A04.C");

				// This check runs before the pull, so the equality after the pull shows the pull
				// itself changed the slot. The chassis2 object is read again after
				// updateContainerPosition, so it reflects live state.
				assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());
				pullChassis(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "TEST0000002", "331A04.C");
				TestCase.assertEquals("331A04.C", chassis2.getLocSlot());
			}

			private void driveEmptyAt(IEcn4Context inContext, String inFromForm,
									  String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
				String driveToOrigMsg =
						"<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
								"  <che CHID='" + inChe + "' action='B'>" +
								"    <position PPOS='" + inLocation + "'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			private void pullChassis(IEcn4Context inContext, String inFromForm,
									 String inToForm, String inChassis, String inPosition) throws IOException, SAXException, XpathException {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN'   MSID='8'>" +
								"  <che CHID='724' action='Pull'>" +
								"<container EQID='" + inChassis + "' JPOS='CTR'  >" +
								"<position PPOS='" + inPosition + "'/>" +
								"</container>" +
								"</che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);

				// The CHASSIS check is skipped when the chassis id is blank. A blank id therefore
				// checks only the form change.
				if (StringUtils.isNotBlank(inChassis)) {
					assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
							"  <che CHID='724'/>" +
							"</message>", "//che[@CHASSIS='" + inChassis + "']", inContext);
				}
			}

			private void assertDispatchTruck(IEcn4Context inContext,
											 IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
											 String inFormExpected) throws Exception {
                // Move kind is forced to YARD before dispatch, because the expected form is
                // asserted against a yard move.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				// The dispatch is checked twice: once in the form returned by the dispatch, and
				// once by a separate 2609 query for truck 724. This catches state that is returned
				// but never kept.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) throws Exception {
				// Both 724 and 720 are made trucks, logged in and set available in this order.
				// Every later step that names a CHID depends on that.
				String[] eqids = new String[]{"724", "720",};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// The kind is written reflectively by field name, as a long ordinal. Renaming
					// the field or reordering CheKind changes what is stored, and the compiler
					// will not flag either change.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					// Same rule as the line above: the operating mode is stored as the ordinal of
					// CheOperatingMode.TRUCK.
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
				}
			}

			private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
				String cheID = inCheNaturalKey.value();
				// TRAL='N' reports the truck as having no trailer when it becomes available. A
				// truck that pulls a chassis later is expected to have one.
				String inputMsg =
						"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='" + cheID + "' TRAL='N'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				// Any response other than FORM_TRUCK_IDLE fails setup, before any dispatch is
				// tried.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
			}

		};
		// initAndExecute runs the execute body above. Each test declares its own copies of the
		// helpers inside its anonymous template, so editing one copy does not change the other
		// test.
		ecn4CacheTemplate.initAndExecute();
	}

	/**
	 * Tests trucks pulling chassis from their positions without a container id given.
	 * Precondition: two chassis are placed in the yard.
	 * Actions: each truck pulls one chassis.
	 * Postconditions: each chassis slot becomes CITC and the second truck has a specific trailer.
	 */
	@Test
	public void testTruckPdsPullChassisAndInventoryLocation() {
		CacheTemplate ecn4CacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// These set the container gkey and pkey of instructions 2 and 3 to 0, so neither
				// instruction points at a container. Each field needs its own update call because
				// every call passes a single-entry map.
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

				WorkFlowTestUtil.setYardBlockType("AD", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				prepareChassis("TEST0000002", context);
				prepareChassis("TEST0000003", context);

				// Container 1 is the subject of instruction 1. Its position must match the origin
				// passed to prepareMove below.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A01.A", context);

				Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "228A01", context);

				Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000003"), "232A01", context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A01.A",
						_workInstructionKeyHolder1, "286A01", context);

				prepareTrucks(context);
				// The expected form is FORM_TRUCK_FETCH_TRAILER. The instruction's container needs
				// a trailer, and truck 724 logged in with TRAL='N'.
				assertDispatchTruck(context,
						_workInstructionKeyHolder1, "FORM_TRUCK_FETCH_TRAILER");

				assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());
				// Truck 724 still holds the instruction dispatched above, so after the pull it is
				// sent to the origin. Truck 720 below was never dispatched and goes back to
				// FORM_TRUCK_IDLE.
				pullChassisPDS(context, "724", "FORM_TRUCK_EMPTY_TO_ORIGIN", "", "228A01");
				// The pull was sent with only a position and no container id, yet the chassis at
				// 228A01 must end up in the CITC slot. That shows the chassis is resolved from the
				// position alone.
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());


				assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
				pullChassisPDS(context, "720", "FORM_TRUCK_IDLE", "", "232A01");
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				HasTrailer hasTrailerState = che.getCheECState().getHasTrailerEnum();
				TestCase.assertNotNull(hasTrailerState);
				// Both sides are compared as serial values, so the test passes whenever the serial
				// forms match, even if the enum instances differ.
				TestCase.assertEquals(hasTrailerState.toSerialValue(), HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
			}

			private void driveEmptyAt(IEcn4Context inContext, String inFromForm,
									  String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
				String driveToOrigMsg =
						"<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
								"  <che CHID='" + inChe + "' action='B'>" +
								"    <position PPOS='" + inLocation + "'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			// Unlike pullChassis, the message has no formId and no container element. JPOS sits on
			// the position, so the server has to pick the chassis from PPOS.
			private void pullChassisPDS(IEcn4Context inContext, String inCHID, String inToForm, String inChassis, String inPosition) throws IOException, SAXException, XpathException {
				String inputMsg =
						"<message type='2630'  MSID='8'>" +
								"  <che CHID='" + inCHID + "' action='Pull'>" +
								"    <position PPOS='" + inPosition + "' JPOS='CTR'  />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);

				// The second test always passes "", so here only the returned form is asserted and
				// the CHASSIS check never runs.
				if (StringUtils.isNotBlank(inChassis)) {
					assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
							"  <che CHID='724'/>" +
							"</message>", "//che[@CHASSIS='" + inChassis + "']", inContext);
				}
			}

			private void assertDispatchTruck(IEcn4Context inContext,
											 IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
											 String inFormExpected) throws Exception {
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{"724", "720",};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					assertBecomeAvailableDisconnected(inContext, CheNaturalKey.get(eqid));
				}
			}

			private void assertBecomeAvailableDisconnected(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
				String cheID = inCheNaturalKey.value();
				String inputMsg =
						"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='" + cheID + "' TRAL='N'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
			}

		};
		ecn4CacheTemplate.initAndExecute();
	}

    @Test
    public void testTruckPullOtherChassisNotDispatchedCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000001", context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000002", context);
                // Block 293A05 is given type AF before the work instruction and units are placed
                // there.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // This creates container 4 with work instruction 9904, the same key as
                // _workInstructionKeyHolder4, so later updates through the holder reach this
                // instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, _containerNaturalKey4, "293A05");
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "293A05", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "293A05", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey4.toString()), "293A05", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "293A05", _workInstructionKeyHolder4, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A05", _workInstructionKeyHolder3, "CF230", context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(container);
                // The equipment type is blanked on containers 4 and 3 before the CHASSIS link is
                // set, so they are treated as mounted units rather than bare equipment.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), context);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
                        TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this._containerNaturalKey2.toString()), context);

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container2);
                // The _unitCombo values pair the units. Container 4 and chassis 2 share combo 6,
                // container 3 and chassis 1 share combo 3, and in each pair the chassis gets the
                // CARRIAGE role. These values must match the CHASSIS fields set on containers 4
                // and 3.
                Ecn4Util.setValue(container2, "_unitCombo", 6L);
                Ecn4Util.setValue(container, "_unitCombo", 6L);
                Ecn4Util.setValue(container2, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(container3);

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container1);
                // This is the second pair, combo 3: container 3 on chassis 1. It stays distinct
                // from combo 6 so the two chassis are not taken as one unit.
                Ecn4Util.setValue(container1, "_unitCombo", 3L);
                Ecn4Util.setValue(container3, "_unitCombo", 3L);
                Ecn4Util.setValue(container1, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                // This is the same blanking as for container 4, done through a fresh key lookup.
                DomainModelTestUtil.update(ContainerNaturalKey.get(_containerNaturalKey3.toString()),
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), context);
                DomainModelTestUtil.update(container3.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
                        TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this._containerNaturalKey1.toString()), context);

                prepareTrucks(context);
                assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder4, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                // Action 'B' at 293A05 moves the truck from empty-to-origin to empty-at-origin. A
                // pull is only attempted after this step.
                assertDispatchTruckJobEmptyAT(context, CheNaturalKey.get("724"), "293A05",
                        "FORM_TRUCK_EMPTY_AT_ORIGIN");
                // Two chassis are expected in the list for 293A05, chassis 1 and chassis 2, both
                // set up at the start of this test.
                pullChassisRequestByPPOS(context, "293A05", "FORM_CONFIRM_CONTAINER_PULLED", StringUtils.EMPTY,
                        PdsRequestType.ONE.ordinal(), ExpectedContainersCount.TWO.ordinal());
                // Picking chassis 3 by its container key should load the truck and lead to
                // FORM_TRUCK_LADEN_TO_DEST.
                confirmPullSpecificChassis(context, _containerNaturalKey3, StringUtils.EMPTY, "FORM_TRUCK_LADEN_TO_DEST");

            }

            private void prepareTrucks(IEcn4Context inContext) throws Exception {
                final String[] eqids = {"724", "720"};
                      // Each truck is retyped, logged in and made available in turn. Only 724 is
                      // used later, but 720 must also log in and reach FORM_TRUCK_IDLE.
                      for (String eqid : eqids) {
                    //make che suitable for  WI
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The enum ordinals are stored as longs, so these fields depend on the
                    // declaration order of CheKind and CheOperatingMode.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.loginEquipment(eqid, inContext);
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                final String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // An availability message sent from FORM_TRUCK_UNAVAILABLE must move the truck to
                // FORM_TRUCK_IDLE. If it does not, the dispatch that follows has no idle truck.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void pullChassisRequestByPPOS(IEcn4Context inContext, String inLocation, String inFormExcepted,
                                                  String inMessage, int inPdsType, int inChassisCount) throws IOException, SAXException, XpathException {
                String pdsRequestType1 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType2 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<container EQID=''><position PPOS='" + inLocation + "'/></container>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType3 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' CHASSIS='' />" +
                        "</che>" +
                        "</message>";
                // Any value other than 1 or 2, including 0 and 3, selects pdsRequestType3.
                final String inputMsg = inPdsType == 1 ? pdsRequestType1 : inPdsType == 2 ? pdsRequestType2 : pdsRequestType3;
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExcepted + "']", inContext);
                if (StringUtils.isNotBlank(inMessage)) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inMessage + "')]", inContext);
                }
                // A count of 0 skips the list request. Any positive count also needs the response
                // to carry an option-list with exactly that count attribute.
                if (inChassisCount > 0) {
                    String inputMsgForListChassis = "<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsgForListChassis, "//option-list[@count='" + inChassisCount + "']", inContext);
                }
            }

            private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                                       String inFormExpected) throws Exception {
                // The move kind is set to LOAD before the dispatch, so truck 724 is expected to
                // start in FORM_TRUCK_EMPTY_TO_ORIGIN.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
                // This dispatches only this one work instruction to truck 724, and the returned
                // message must carry the expected form.
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder),
                        "/message[@formId='" + inFormExpected + "']", inContext);

                String inputMsgForListChassis = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>";
                // Sending the chassis-list request while the truck is still empty-to-origin must
                // leave the form unchanged.
                assertMessageRequestResponseXPath(inputMsgForListChassis, "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void assertDispatchTruckJobEmptyAT(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                                       String inPosition, String inFormExpected) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                        "    <position PPOS='" + inPosition + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void confirmPullSpecificChassis(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey,
                                                    String inErrorMessage, String inExpectedCheForm) throws IOException, SAXException, XpathException {
                // PPOS is left empty on purpose: the chassis is chosen by its CHASSIS id alone.
                final String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedCheForm + "']", inContext);
                // A blank string is not null, so StringUtils.EMPTY still runs this check. An empty
                // substring matches any displayMsg, so it adds no real constraint.
                if (inErrorMessage != null) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                // The attached-chassis assertion runs only for a null message. Callers passing
                // StringUtils.EMPTY check the returned form alone.
                if (inErrorMessage == null) {
                    assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
                }
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullEquipmentFromHeapArea() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Zeroing both the container gkey and pkey of work instruction 3 detaches it from
                // any container. The heap-area pull then has no instruction bound to these units.
                DomainModelTestUtil.update(_workInstructionKeyHolder3,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000001", context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000002", context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000003", context);
                // The block type must be set before the units are moved to MT, so their positions
                // resolve against it.
                WorkFlowTestUtil.setYardBlockType("MT", 11, context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "MT", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "MT", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "MT", context);

                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareTrucks(context);

                // All three chassis are placed in MT, so the pull lists three.
                pullChassisRequestByPPOS(context, "MT", "FORM_CONFIRM_CONTAINER_PULLED", StringUtils.EMPTY,
                        PdsRequestType.ONE.ordinal(), ExpectedContainersCount.THREE.ordinal());
            }

            private void pullChassisRequestByPPOS(IEcn4Context inContext, String inLocation, String inFormExcepted,
                                                  String inMessage, int inPdsType, int inChassisCount) throws IOException, SAXException, XpathException {
                String pdsRequestType1 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType2 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<container EQID=''><position PPOS='" + inLocation + "'/></container>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType3 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' CHASSIS='' />" +
                        "</che>" +
                        "</message>";
                // Any value other than 1 or 2, including 0 and 3, selects pdsRequestType3.
                final String inputMsg = inPdsType == 1 ? pdsRequestType1 : inPdsType == 2 ? pdsRequestType2 : pdsRequestType3;
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExcepted + "']", inContext);
                if (StringUtils.isNotBlank(inMessage)) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inMessage + "')]", inContext);
                }
                // A count of 0 skips the list request. Any positive count also needs the response
                // to carry an option-list with exactly that count attribute.
                if (inChassisCount > 0) {
                    String inputMsgForListChassis = "<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsgForListChassis, "//option-list[@count='" + inChassisCount + "']", inContext);
                }
            }

            private void confirmPullSpecificChassis(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey,
                                                    String inErrorMessage, String inExpectedCheForm) throws IOException, SAXException, XpathException {
                // PPOS is left empty on purpose: the chassis is chosen by its CHASSIS id alone.
                final String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedCheForm + "']", inContext);
                // A blank string is not null, so StringUtils.EMPTY still runs this check. An empty
                // substring matches any displayMsg, so it adds no real constraint.
                if (inErrorMessage != null) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                // The attached-chassis assertion runs only for a null message. Callers passing
                // StringUtils.EMPTY check the returned form alone.
                if (inErrorMessage == null) {
                    assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
                }
            }
        };
        template.initAndExecute();
    }

	/*
	 Two containers in the wheeled heap are marked as carriages on chassis; truck 724 is dispatched
	 to an empty move, arrives at the origin and pulls the dispatched chassis.
    */
    @Test
    public void testTruckPullDispatchedChassisFromWheeledHeap() {
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000002", context);

                // The MT block type is set before any container is placed at MT, so later position
                // updates and moves see the block already typed.
                WorkFlowTestUtil.setYardBlockType("MT", 11, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey3, "MT");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, _containerNaturalKey4, "MT");
        
                // The key is rebuilt from its string form rather than passed directly; both forms
                // are expected to name the same container.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "MT", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey4.toString()), "MT", context);

                // Each container gets its own work instruction holder and destination, CF241 and
                // CF230.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "MT", _workInstructionKeyHolder3, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "MT", _workInstructionKeyHolder4, "CF230", context);


                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(container3);

                DomainModelTestUtil.update(container3, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf(' ')), context);
                DomainModelTestUtil.update(container3.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), context);

                // These fields are set by their string names, so renaming _unitCombo or
                // _eqUnitRole in Container breaks this setup without a compile error.
                Ecn4Util.setValue(container3, "_unitCombo", 6L);
                // The role is stored as the enum's serial value widened to long, not as the enum
                // itself.
                Ecn4Util.setValue(container3, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());


                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(container4);

                DomainModelTestUtil.update(ContainerNaturalKey.get(_containerNaturalKey4.toString()), Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf(' ')), context);
                DomainModelTestUtil.update(container4.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey4.toString()), context);

                Ecn4Util.setValue(container4, "_unitCombo", 3L);
                Ecn4Util.setValue(container4, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                // Trucks are prepared only after both containers are marked as carriages, so
                // logging in sees the final container state.
                prepareTrucks(context);

                // Only work instruction 4 is dispatched, so the Pull below must name container 4.
                assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder4, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                // The step order matters: dispatch, then arrival at the origin, then Pull. Each
                // step expects the form that the previous one left.
                assertDispatchTruckJobEmptyAT(context, CheNaturalKey.get("724"), "MT", "FORM_TRUCK_EMPTY_AT_ORIGIN");
                // Passing an empty string rather than null makes the displayMsg check below run,
                // because contains(., '') holds for any displayMsg, and it skips the
                // attached-chassis check, which only runs for null.
                pullDispatchedChassisFromWheeledHeap(context, _containerNaturalKey4, "", "FORM_TRUCK_LADEN_TO_DEST", "MT");


            }

            private void prepareTrucks(IEcn4Context inContext) throws Exception {
                // Both trucks log in and go idle, but only 724 is used in the dispatch steps.
                String[] eqids = {"724", "720"};

                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    // Kind and mode are stored as enum ordinals, so reordering the CheKind or
                    // CheOperatingMode constants changes what these lines write.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // An available truck with TRAL='N' is expected to land on the idle form.
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
                // The move kind is forced to LOAD before dispatch, whatever value it had when the
                // instruction was created.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
                // Message 2609 asks again for the truck's current form, which checks that the
                // dispatch form persisted and was not just returned once.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void assertDispatchTruckJobEmptyAT(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, String inPosition, String inFormExpected) throws Exception {
                // The formId names the form the truck is leaving; action 'B' with a PPOS reports
                // arrival at that position.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                        "    <position PPOS='" + inPosition + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
            }
            
            private void pullDispatchedChassisFromWheeledHeap(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey, String inErrorMessage, String inExpectedCheForm, String inLocation) throws IOException, SAXException, XpathException {

        String message = "<message type='2630' MSID='8'>" +
                "<che CHID='724' action='Pull'><container EQID='" + inContainerNaturalKey.toString() + "'><position PPOS='" + inLocation + "'/>" +
                "</container></che></message>";
      assertMessageRequestResponseXPath(message, "/message[@formId='" + inExpectedCheForm + "']", inContext);

        if (inErrorMessage != null) {
            // This sends the same Pull message a second time, so any state the first Pull changed
            // is already in place when this response is produced.
            assertMessageRequestResponseXPath(message, "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
        }

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        if (inErrorMessage == null) {
            // On success the pulled container's id must appear in the truck's attached chassis id.
            assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
        }
    }

        };
         template.initAndExecute();
    }

	@Test
	public void testTruckSimpleChassisLogin() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				// This variant skips the availability step, so the truck is logged in but not yet
				// idle when the trailer messages arrive.
				prepareTrucks(context);

				assertEmptyTrailer(context);
				assertBadTrailer(context);

				assertContainer(context);

			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = {"724"};

				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}

			private void assertEmptyTrailer(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// An empty TRAL means the truck reports no trailer.
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='724' TRAL=''>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// The request is sent as is; the XPath check is made against the response.
				String expectedMsg = inputMsg;
				// Having no trailer is accepted without error, but the truck stays on trailer
				// selection until a trailer is given.
				assertMessageRequestResponseXPath(expectedMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
			}

			// An id that matches no equipment is rejected, and the form does not advance.
			private void assertBadTrailer(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
						"  <che CHID='724' TRAL='asd'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String expectedMsg = inputMsg;
				assertMessageRequestResponseXPath(expectedMsg, "//displayMsg[contains(., 'asd is not a trailer')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
			}
			// A known container id is still rejected as a trailer, because TEST0000001 was never
			// marked as a chassis in this test.
			private void assertContainer(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
						"  <che CHID='724' TRAL='TEST0000001'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String expectedMsg = inputMsg;
				// The error text must start with the submitted id, followed by 'is not a trailer'.
				assertMessageRequestResponseXPath(expectedMsg, "//displayMsg[contains(., 'TEST0000001 is not a trailer')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
			}




		};
		// All setup and checks run inside the template, against the cache built from
		// TestConfiguration.DEFAULT.
		template.initAndExecute();
	}

    /**
     * to support swap action via truck on the truck pull with chassis job.
     */
    @Test
    public void testTruckPullWithSwapEquipmentFromConfirmPullScreen() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Each stack block is tied to its transfer zone block so positions in L27 and L25
                // resolve as transfer zones for M27 and M25.
                setTransferZoneAssociation("M27", "L27", context);
                setTransferZoneAssociation("M25", "L25", context);
                WorkFlowTestUtil.setYardBlockType("AD", 3, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                prepareChassis("TEST0000001", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "L27A01", context);

                // A second chassis is placed at the same slot L27A01 so the pull there has two
                // candidates, and the later confirmation can pick TEST0000002 instead of the
                // planned TEST0000001.
                prepareChassis("TEST0000002", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "L27A01", context);

                // Only TEST0000001 gets a move; confirming the pull with TEST0000002 swaps it in,
                // which is what this test checks.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "L27A01", _workInstructionKeyHolder1, "286A01", context);
                prepareTrucks(context);

                //assign truck-pull-chassis job
                assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder1, ContainerNaturalKey.get("TEST0000001"), "FORM_TRUCK_EMPTY_TO_ORIGIN");

                // Confirm Pull at: cntr L27A01, trigging Swap Action
                pullChassisRequestByPPOS(context, "L27A01", "FORM_CONFIRM_CONTAINER_PULLED", "", 1, 0);

                //verify the truck is in loaded to destination RV step
                confirmPullSpecificChassis(context, _containerNaturalKey2, "", "FORM_TRUCK_LADEN_TO_DEST");
            }

            private void prepareTrucks(IEcn4Context inContext) throws Exception {
                //Trucks prepared
                String[] eqids = {"724", "720"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The kind and operating mode are written straight into the fields as ordinals
                    // widened to long, so both trucks act as trucks before they log in.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login must come before the availability request, since that request is
                    // answered for a logged-in equipment that should move to FORM_TRUCK_IDLE.
                    loginEquipment(eqid, inContext);
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void pullChassisRequestByPPOS(IEcn4Context inContext, String inLocation, String inFormExcepted, String inMessage, int inPdsType, int inChassisCount) throws IOException, SAXException, XpathException {
                String pdsRequestType1 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType2 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<container EQID=''>" +
                        "<position PPOS='" + inLocation + "'/>" +
                        "</container>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType3 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' CHASSIS=''/>" +
                        "</che>" +
                        "</message>";
                // The request shape is picked by inPdsType: 1 sends a bare position with JPOS, 2
                // wraps the position in a container with an empty EQID, and any other value sends
                // a position with an empty CHASSIS attribute.
                String inputMsg = (inPdsType == 1 ? pdsRequestType1 : inPdsType == 2 ? pdsRequestType2 : pdsRequestType3);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExcepted + "']", inContext);
                if (StringUtils.isNotBlank(inMessage)) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inMessage + "')]", inContext);
                }
                // A count of zero or less skips the option-list check, so a caller that expects no
                // chassis list passes 0 rather than asserting an empty list.
                if (inChassisCount > 0) {
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>", "//option-list[@count='" + inChassisCount + "']", inContext);
                }
            }

            private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, ContainerNaturalKey inContainerNaturalKey, String inFormExpected) throws Exception {
                // The work instruction is forced to a YARD move before dispatch so truck 724 gets
                // the yard truck-pull flow and shows the expected empty-to form.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The dispatcher is given only this one work instruction for truck 724; the third
                // argument is passed as null.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void confirmPullSpecificChassis(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey, String inErrorMessage, String inExpectedCheForm) throws IOException, SAXException, XpathException {

                // PPOS is left empty so the chassis is chosen by its CHASSIS id alone.
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedCheForm + "']", inContext);

                // An empty string still runs this check, and contains(., '') matches any
                // displayMsg text; only null skips it and enables the attached-chassis assertion
                // below.
                if (inErrorMessage != null) {
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>", "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
                }
                // Verify the chassis with T-PUP WI
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                // The attached-chassis check runs only when no error message is expected, because
                // an error path leaves the truck without the requested chassis.
                if (inErrorMessage == null) {
                    assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
                }
            }
        };
        template.initAndExecute();
    }

    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // This check runs only when Java assertions are enabled; otherwise a null yard model fails
        // on the next line.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    @Test
    public void testTruckPullAndConfirmEquipmentFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AD", 3, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                prepareChassis("TEST0000003", context);
                // TEST0000004 is created here at 228A02 before it is turned into a chassis. The
                // other test keys are looked up without being created.
                WorkFlowTestUtil.createNewContainerIfNotExist(context, 9904L, ContainerNaturalKey.get("TEST0000004"), "228A02");
                prepareChassis("TEST0000004", context);

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container1);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container2);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), context);
                TestCase.assertNotNull(chassis3);
                Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), context);
                TestCase.assertNotNull(chassis4);


                DomainModelTestUtil.updateContainerPosition(container1.getNaturalKey(), "228A01", context);
                DomainModelTestUtil.updateContainerPosition(container2.getNaturalKey(), "228A02", context);
                DomainModelTestUtil.updateContainerPosition(chassis3.getNaturalKey(), "228A01", context);
                DomainModelTestUtil.updateContainerPosition(chassis4.getNaturalKey(), "228A02", context);

                // Both origin slots get "TTT" so truck pulls there are accepted. Without it, the
                // pulls from 228A01 and 228A02 below would be refused.
                setMoveKindsAllowed("228A01", "TTT", context);
                setMoveKindsAllowed("228A02", "TTT", context);

                marryContainersToChassis(chassis3, context, container1);
                marryContainersToChassis(chassis4, context, container2);

                prepareTrucks(context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01", _workInstructionKeyHolder1, "286A01", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "228A02", _workInstructionKeyHolder2, "286A03", context);

                // Truck 724 completely successful flows
                {
                    // The first dispatch finds the truck away from the origin. Later dispatches of
                    // the same instruction report EMPTY_AT_ORIGIN, because the truck was last
                    // parked at 228A01.
                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                    // The chassis-only form of the pull. Naming chassis 3, which carries container
                    // 1, is enough to load the truck.
                    assertPullResponse("228A01", "", chassis3.getEquipmentId(), "", "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);
                    assertParkInLocation("228A01", "FORM_TRUCK_IDLE", context);

                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // The chassis id is a single space, so isNotBlank treats it as absent and the
                    // single-container form with an empty EQID is sent. This checks that a pull
                    // naming only a position still completes.
                    assertPullResponse("228A01", "", " ", "", "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);
                    assertParkInLocation("228A01", "FORM_TRUCK_IDLE", context);

                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // The container-only form of the pull, naming container 1 by its id with no
                    // chassis.
                    assertPullResponse("228A01", "", "", container1.getEquipmentId(), "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);
                    assertParkInLocation("228A01", "FORM_TRUCK_IDLE", context);

                    // Error conditions
                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // Both a " " chassis and an empty chassis with no location fall through to the
                    // container form with empty EQID and PPOS. The expected reply is the "no
                    // container or TBD unit" error, and the truck stays on
                    // FORM_TRUCK_EMPTY_AT_ORIGIN.
                    assertPullResponse("", "", " ", "", "", "FORM_TRUCK_EMPTY_AT_ORIGIN", "The truck pull message did not specify a container or a TBD unit", context);
                    assertPullResponse("", "", "", "", "", "FORM_TRUCK_EMPTY_AT_ORIGIN", "The truck pull message did not specify a container or a TBD unit", context);
                    assertPullResponse("badpos", "", " ", "", "", "FORM_TRUCK_EMPTY_AT_ORIGIN", "Invalid yard position", context);

                    // Pulling from 228A02 while work instruction 1 points at 228A01 must not
                    // finish the job outright. It asks the driver to confirm which container was
                    // pulled.
                    assertPullResponse("228A02", "", " ", "", "", "FORM_CONFIRM_CONTAINER_PULLED", "No Error", context);
                    // Naming TEST0000002 at 228A02 confirms the swap. The reply text names both
                    // containers, and the truck then goes laden, parking at 228A03.
                    assertPullResponse("228A02", "", " ", "TEST0000002", "", "FORM_TRUCK_LADEN_TO_DEST", "Container TEST0000001 is swapped with TEST0000002 yard-Admin 2 1", context);
                    assertParkInLocation("228A03", "FORM_TRUCK_IDLE", context);
                    assertDispatchTruckJob(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // Puts chassis 4 and container 2 back at new slots after the swap. Work
                    // instruction 2 is then rebuilt from 228A01, so the next pull has a fresh
                    // origin.
                    DomainModelTestUtil.updateContainerPosition(chassis4.getNaturalKey(), "228A02", context);
                    DomainModelTestUtil.updateContainerPosition(container2.getNaturalKey(), "228A01", context);
                    WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "228A01", _workInstructionKeyHolder2, "286A01", context);
                    assertDispatchTruckJob(context, _workInstructionKeyHolder2, "FORM_TRUCK_EMPTY_AT_ORIGIN");
                    // Container 2 sits at 228A01 but is not yet on chassis 3, so the pull still
                    // needs confirmation.
                    assertPullResponse("228A01", "", " ", "", "", "FORM_CONFIRM_CONTAINER_PULLED", "No Error", context);

                    // Marrying both containers onto chassis 3 lets the same pull at 228A01 resolve
                    // straight to laden-to-destination with no confirm step.
                    marryContainersToChassis(chassis3, context, container1, container2);
                    assertPullResponse("228A01", "", " ", "", "", "FORM_TRUCK_LADEN_TO_DEST", "No Error", context);


                }

            }


            private void prepareTrucks(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String[] eqids = new String[]{"724", "720"};

                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are stored as ordinals in long fields and are set
                    // directly, so both trucks run through truck forms.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);

                    // Each truck must report available and land on FORM_TRUCK_IDLE before any
                    // dispatch. Otherwise the later 2609 polls would return a different form.
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws IOException, SAXException, XpathException {
                String cheID = inCheNaturalKey.value();
                String inputMsg =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void assertDispatchTruckJob(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Ecn4Exception, IOException, SAXException, XpathException {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The dispatch always targets truck 724 with a single work instruction. The 2609
                // poll that follows reads back the form the dispatch produced.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void assertPullResponse(String inLocation1, String inLocation2, String inChassisID, String inContainerID1, String inContainerID2, String inExpectedForm, String inExpectedMessage, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String pdsRequestType1 =
                        "<message type='2630' MSID='1'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='" + inLocation1 + "' CHASSIS='" + inChassisID + "'/>" +
                        "  </che>" +
                        "</message>";
                final String pdsRequestType2 =
                        "<message type='2630' MSID='2'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <container EQID='" + inContainerID1 + "'>" +
                        "      <position PPOS='" + inLocation1 + "'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                final String pdsRequestType3 =
                        "<message type='2630' MSID='3'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <container EQID='" + inContainerID1 + "'>" +
                        "      <position PPOS='" + inLocation1 + "'/>" +
                        "    </container>" +
                        "    <container EQID='" + inContainerID2 + "'>" +
                        "      <position PPOS='" + inLocation2 + "'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // Picks the pull message shape by its fields. A non-blank chassis id wins and
                // sends a position-only pull carrying CHASSIS. Otherwise a non-blank second
                // container sends the two-container form, and anything else sends the
                // single-container form. A chassis id of " " counts as blank here, yet it is still
                // written into the XML when another branch is not taken.
                final String inputMsg =
                        StringUtils.isNotBlank(inChassisID) ?
                                pdsRequestType1 : StringUtils.isNotBlank(inContainerID2) ?
                                pdsRequestType3 : pdsRequestType2;


                // The reply is matched with contains(), so expected messages may be leading
                // fragments of the full display text. "No Error" must appear literally.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inExpectedMessage + "')]", inContext);
                // The form is checked with a separate 2609 poll after the pull, not from the pull
                // reply itself.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='" + inExpectedForm + "']", inContext);

            }

            private void assertParkInLocation(String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg =
                        "<message type='2630' MSID='5'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='" + inLocation + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testTruckPullsBareUnusedChassisAndParksFromUnavailable() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // Clearing the container keys on work instruction 1 detaches it from any
                // container. The truck therefore holds no job, and the bare-chassis pull is judged
                // against an unavailable truck.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);
                pullSpecificChassis(context);
                parkChassisSomewhereElse(context);
            }


            // Unlike the first test, these trucks are logged in but never made available, so they
            // stay on FORM_TRUCK_UNAVAILABLE.
            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[]{"724", "720"};

                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg =
                    "<message type='2630' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='724' action='Pull'>" +
                    "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                    "  </che>" +
                    "</message>";
                // The pull is refused as not applicable, yet the chassis is still recorded on the
                // truck. The checks below expect HAS_SPECIFIC_TRAILER with TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Warning: Received action PULL bare chassis TEST0000001 for position AF211: Request Not Applicable')]", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();

                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }

            private void parkChassisSomewhereElse(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='293A05' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // The park is also reported as not applicable, but the chassis position still
                // moves. Container key 1 names the same unit that was made a chassis, so its slot
                // becomes 293A05.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Warning: Received action PARK for position 293A05: Request Not Applicable')]", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The position is read through the container key, because TEST0000001 is both the
                // container key and the prepared chassis.
                TestCase.assertEquals("293A05", container.getContainerPosition().getLocSlot());
            }

        };

        template.initAndExecute();
    }


    // Fetch Chassis
    @Test
    public void testChassisPositionAfterCheckToolWhileTruckTriesToPull() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // set the yard block type of AF and CF to 3
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // The same block type is used for both AF and CF, and it is also used for AD in
                // the bare-pull test.
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                // updates chassis position to "295A11", i.e. Yard.
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1, "295A11", Updater.CACHE, context);

                // creating work instruction 9904
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, // pool
                        1L, // move kind
                        _containerNaturalKey4, // container
                        "332A03.A"); // position

                // add movement
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "332A03.A", _workInstructionKeyHolder4, "301A14.A", context);

                // nominate the chassis for the truck's job
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("720"), context);

                // The truck is logged in and made available only after its job and chassis are set
                // up, so it is idle and ready when the dispatch arrives.
                prepareTruck(context);

                // Runs last because it needs the chassis position, the work instruction, the
                // nomination and a logged-in available truck all in place.
                assertPPOSPositionAfterCheckToolWhileTruckFetchesTrailer(context);
            }

            private void prepareTruck(IEcn4Context inContext) {
                final String eqid = "720";

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                TestCase.assertNotNull(che);
                // The kind and operating mode are set straight on the cached object as ordinals
                // cast to long, so these fields hold the enum position rather than the enum
                // itself.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // Login must come before the availability message, which is sent as this logged-in
                // equipment.
                loginEquipment(eqid, inContext);

                becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);

            }

            private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                // Become total available
                String inputMsg = "" + "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inEqid + "' TRAL='N'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>" + "    </user>"
                        + "  </che>" + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertPPOSPositionAfterCheckToolWhileTruckFetchesTrailer(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Dispatching work instruction 9904 to truck 720 with chassis TEST0000001 should
                // put the truck on the fetch-trailer form; the position asserts below depend on
                // the truck being in that state.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder4), _containerNaturalKey1);
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);


                // get chassis
                Container chassisBeforeCheckTool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassisBeforeCheckTool);
                String pposBeforeChecktool = chassisBeforeCheckTool.getLocSlot();
                TestCase.assertEquals("295A11", pposBeforeChecktool);

                final String message = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/></message>";
                // Before the check tool runs, the truck's work must still report the yard slot set
                // in execute; the second read-back after the move is only meaningful if this one
                // passes.
                assertMessageRequestResponseXPath(message, "//work[@chassisPos='295A11']", inContext);

                // move chassis to "295A13.1" through the check tool
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1,
                        "295A13.1", Updater.XPS_CHECK_TOOL, inContext);

                // give the position update time to reach the truck's work
                TimeUnit.SECONDS.sleep(5);
                // The expected slot is "295A13", not the "295A13.1" written by the check tool, so
                // the truck's work reports the chassis position without the trailing ".1" part.
                assertMessageRequestResponseXPath(message, "//work[@chassisPos='295A13']", inContext);
            }
        };

        cacheTemplate.initAndExecute();
    }

    @Test
    public void testTruckPullAndParkBareChassisFromIdle() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // Both container keys of work instruction 1 are set to 0, so it points at no
                // container and cannot compete with the bare-chassis pull below.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                WorkFlowTestUtil.setYardBlockType("AD", 3, context );

                // Reads the CITC bin inside a read action; the test only continues when the lookup
                // ran without an exception and found the bin.
                AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
                        TestCase.assertNotNull(citBin);
                    }
                };

                ActionResult<Void> actionResult = citAction.execute();
                TestCase.assertFalse(actionResult.hasException());

                // Chassis lists are looked up by the block purpose name, so the CITC name acts as
                // a position here.
                List<Container> citContents = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), context);
                // The CITC bin must start empty so that the non-empty check after the pull shows
                // the pulled chassis went there.
                TestCase.assertTrue(citContents.isEmpty());

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                assertPullChassis(context);

                // Parking depends on the pull above having attached TEST0000001 to truck 724.
                assertParkChassis(context);
            }

            private void assertPullChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='1'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                final String message = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>";

                assertMessageRequestResponseXPath(message, "//che[@CHASSIS='TEST0000001']", inContext);
                // After a bare pull the truck stays on the idle form, since no work instruction is
                // tied to the chassis.
                assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);

                List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
                // While the truck holds the pulled chassis, the chassis is reported in the CITC
                // bin and not in its old slot.
                TestCase.assertFalse(containerList.isEmpty());
            }


            private void assertParkChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                final String inputMsg = "" + "<message type='2630' MSID='2'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='228A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                final String message = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>";

                assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                // Once parked, the truck has no trailer, and the chassis is found at the park slot
                // 228A01.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);

                List<Container> containerList = ChassisOperations.getChassisListFromPosition("228A01", inContext);
                TestCase.assertFalse(containerList.isEmpty());
            }
        };

        cacheTemplate.initAndExecute();
    }


    @Test
    public void testTruckPullNominatedChassis() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // Both container keys of work instruction 3 are cleared to 0 so that it does not
                // hold a container during this test.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000003", context);

                // Chassis TEST0000003 is nominated for the job carrying _containerNaturalKey2
                // under work instruction 2, assigned to truck 724.
                prepareNominatedChassis(ContainerNaturalKey.get("TEST0000003"), _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);
                // The truck must have received the nominated-chassis job before the pull, because
                // the pull below gives no chassis id.
                assertReceiveNominatedChassisJob(context);

                assertPullNoID(context);
            }

            private void assertPullNoID(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // The pull message gives no position and no chassis, so the chassis has to come
                // from the nomination.
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='724' action='Pull'/></message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);


                final String response = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>";

                assertMessageRequestResponseXPath(response, "//che[@CHASSIS='TEST0000003']", inContext);
                // Unlike the bare pull, pulling the nominated chassis moves the truck on to the
                // empty-to-origin form of its job.
                assertMessageRequestResponseXPath(response, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                // The attached chassis id matches the nominated one even though the pull message
                // never named it.
                TestCase.assertEquals("TEST0000003", trail1);
            }
        };

        cacheTemplate.initAndExecute();
    }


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

  @Test
  public void testTruckConfirmPullLadenChassisSwap() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings({"unchecked"})
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Both yard blocks are given type 3 before any positions are set, so that containers and
        // chassis placed in them are handled as wheeled stacks.
        WorkFlowTestUtil.setYardBlockType("AD", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);

        //Prepare chassis.
        prepareChassis("TEST0000003", context);
        // The second chassis is created only if absent and placed at 228A02, matching where
        // container 2 is put below; the first chassis is expected to exist already.
        WorkFlowTestUtil.createNewContainerIfNotExist( context, 9904L, ContainerNaturalKey.get("TEST0000004"),
                "228A02");

        prepareChassis("TEST0000004", context);
        
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            _containerNaturalKey1, context);
        TestCase.assertNotNull(container1);

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            _containerNaturalKey2, context);
        TestCase.assertNotNull(container2);

        Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000003"), context);
        TestCase.assertNotNull(chassis3);

        Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000004"), context);
        TestCase.assertNotNull(chassis4);
        
        DomainModelTestUtil.updateContainerPosition(container1.getNaturalKey(), 
            "228A01", context);
        DomainModelTestUtil.updateContainerPosition(container2.getNaturalKey(),
                "228A02", context);
        DomainModelTestUtil.updateContainerPosition(chassis3.getNaturalKey(),
                "228A01", context);
        DomainModelTestUtil.updateContainerPosition(chassis4.getNaturalKey(),
                "228A02", context);

        // Each container is married to the chassis sharing its yard slot, so a later pull moves
        // both as one laden unit.
        marryContainersToChassis(chassis3, context, container1);
        marryContainersToChassis(chassis4, context, container2);

        prepareTrucks(context);

        // Each move runs from the shared slot of container and chassis to a distinct destination,
        // giving two work instructions that can be swapped for each other.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01",
            _workInstructionKeyHolder1, "286A01", context);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "228A02",
            _workInstructionKeyHolder2, "286A02", context);

        // Only the first work instruction is dispatched to truck 724; an empty truck heading to
        // the pickup is expected to get the empty-to-origin form.
        assertDispatchTruckJob(_workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

        // The pull names the second container although the dispatched job is for the first, so the
        // expected reply reports a swap of TEST0000001 with TEST0000002 and still moves the truck
        // to the laden-to-destination form.
        assertPullContainer("TEST0000002",
            "Container TEST0000001 is swapped with TEST0000002 yard-Admin 2 1", "FORM_TRUCK_LADEN_TO_DEST", context);
      }

      private void assertDispatchTruckJob(final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inFormExpected,
                                          final IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // The null third argument leaves any extra dispatch option unset; the job list holds
        // exactly one work instruction.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);

        // Message 2609 asks for the truck's current form, whose formId attribute is then matched.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
      }

      private void assertPullResponse(final String inLocation, final String inExpectedMessage,
                                      final String inExpectedForm, final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // Message 2630 with action Pull identifies the unit by its yard position rather than by
        // container ID.
        final String inputMsg = "<message type='2630' MSID='1'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" +  inExpectedMessage + "')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
            "/message[@formId='" + inExpectedForm + "']", inContext);
      }

      private void assertPullContainer(final String inContainerID, final String inExpectedMessage,
                                      final String inExpectedForm, final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // This variant identifies the pulled unit by container ID, so a container other than the
        // dispatched one can be named.
        final String inputMsg = "<message type='2630' MSID='2'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <container EQID='" + inContainerID + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" +  inExpectedMessage + "')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
            "/message[@formId='" + inExpectedForm + "']", inContext);
      }
    };
    // initAndExecute sets up a fresh cache from the default configuration and then runs execute(),
    // so each test builds its own yard state.
    template.initAndExecute();
  }

  @Test
  public void testTruckPullsLadenChassis() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings({"unchecked"})
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //Clear the container keys of the second work instruction.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        WorkFlowTestUtil.setYardBlockType("AD", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
            
        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(final ActionResult<Void> inResult) {
            // The bin lookup runs inside a read action so it sees the cache in a consistent state;
            // any failure surfaces as an exception on the action result and is checked below.
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            TestCase.assertNotNull(citBin);
          }
        };
        ActionResult<Void> actionResult = citAction.execute();
        
        // The assertion inside run() does not throw out of execute(), so the result's exception
        // flag is the only place a missing CITC bin shows up.
        TestCase.assertFalse(actionResult.hasException());

        // The CITC position must start with no chassis; the pull-by-position check later expects
        // it to be non-empty, which proves the pull itself put the chassis there.
        List<Container> citContents = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), context);
        TestCase.assertTrue(citContents.isEmpty());

        prepareChassis("TEST0000002", context);
        
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000001"), context);
        TestCase.assertNotNull(container1);

        Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000002"), context);
        TestCase.assertNotNull(chassis2);
                
        DomainModelTestUtil.updateContainerPosition(container1.getNaturalKey(), "228A01", context);
        DomainModelTestUtil.updateContainerPosition(chassis2.getNaturalKey(), "228A01", context);
        
        marryContainersToChassis(chassis2, context, container1);

        prepareTrucks(context);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01", 
            _workInstructionKeyHolder1, "286A01", context);
        
        assertDispatchTruckJob(_workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
        assertPullResponse("228A01", 
            "FORM_TRUCK_LADEN_TO_DEST", context);
      }

      private void assertDispatchTruckJob(final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inFormExpected,
                                          final IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
      }
      
      private void assertPullResponse(final String inLocation,
                                      final String inExpectedForm, final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        final String inputMsg = "<message type='2630' MSID='1'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "'/>" +
            "  </che>" +
            "</message>";

        // A pull by position is answered directly with the next form, unlike the swap case, which
        // first checks a display message.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
        
        List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
        // After a laden chassis pull the chassis is expected to be listed at the CITC position,
        // the transit slot whose bin the read action above checked exists.
        TestCase.assertFalse(containerList.isEmpty());
      }
    };
    template.initAndExecute();
  }

  /**
   * Truck pulls a laden chassis from the yard; the che is then hard-reset and its job step must return to idle.
   */

  @Test
  public void testTruckPdsPullLadenContainerAbandonJobWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Set these yard blocks to type 3 before any unit is created in them.
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);

        ContainerNaturalKey cntrNatKey = ContainerNaturalKey.get("TEST0000004");
        createContainerDomainObject(cntrNatKey, context);

        TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000004", context);
        Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(container3);

        Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
        TestCase.assertNotNull(chassis4);
        marryContainersToChassis(chassis4, context, container3);

        // Stage the move of container TEST0000003 from 293A05 to 303A14.A under work instruction
        // holder 3, which the dispatch below uses.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A05", _workInstructionKeyHolder3, "303A14.A", context);
        prepareTrucksNoTrailer(context);

        assertDispatchTruck(context, _workInstructionKeyHolder3, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "293A05");

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
        TestCase.assertNotNull(chassis);
        // Mark the chassis as part of unit combo 3 with the CARRIAGE role; the container below
        // gets the same combo value, so the pull handler sees the two as one laden unit.
        Ecn4Util.setValue(chassis, "_unitCombo", 3L);
        Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(container);
        TestCase.assertNotNull(container);
        // Must match the combo value set on the chassis above; with different values the container
        // and chassis no longer form one unit for the pull.
        Ecn4Util.setValue(container, "_unitCombo", 3L);

        // The pull message carries an empty EQID, so the unit is found from the position alone;
        // the 2609 status query that follows must report TEST0000004 as the chassis on truck 724.
        pullLadenChassis(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", _containerNaturalKey3.toString(), "TEST0000004", "293A05");
        assertCancelJob724(context);

        // Bring the truck back to available and idle after the reset, which checks that the reset
        // truck can log in again.
        prepareTrucksNoTrailer(context);

      }

      private void assertCancelJob724(IEcn4Context inContext) throws Exception {
        Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(cheBefore);
        // Send a hard-reset request for truck 724 through the reset processor; its job step must
        // then be IDLE even though it is holding a laden chassis.
        resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      @NotNull
      private BentoNode resetCheMessageInBento(@NotNull IEcn4Context inContext, String inNaturalKey, short inShortId) {
        BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
        bentoRequestNode.addString("cheNaturalKey", inNaturalKey);
        bentoRequestNode.addShort("cheId", inShortId);
        bentoRequestNode.addString("cheMessageText", "Test Message");
        bentoRequestNode.addString("workInstructionPKey", "-1599022048,-203975136");
        // The reset style goes out as the enum ordinal in a short, so reordering CheResetStyle
        // changes which reset is requested.
        bentoRequestNode.addShort("cheResetStyle", (short)CheResetStyle.HARD_RESET.ordinal());

        logBento(bentoRequestNode, "Bento Request");
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        // Wrap the request node in an envelope; the processor reads it from there and returns the
        // response message.
        BentoNodeEnvelope bentoNodeEnvelope = BentoNodeEnvelope.fromMessage(bentoRequestNode, 2);
        BentoNode responseNode = bentoRequestProcessor.process(bentoNodeEnvelope).getMessage();
        logBento(responseNode, "Bento response");
        // Only the response node name is checked; the state change is checked by the caller.
        TestCase.assertEquals("CheResetResponse", responseNode.getName());
        return bentoRequestNode;
      }

      private void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage) {
        Element eleChe_Msg_Req = inBentoRequestNode.toXmlElement();
        String ele = Ecn4Util.buildString(eleChe_Msg_Req);
        LOGGER.info(inMessage + ": " + ele);
      }

      private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
        // The position and the container share gkey 9995, and the container points to that
        // position through CONTAINER_POSITION_GKEY, so both must change together.
        DomainModelTestUtil.createNewContainerPosition(inContext, 9995L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "293A05"));
        Map<MetafieldId, Object> values1 = new HashMap<>();
        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
        DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
      }

      private void driveEmptyAt(IEcn4Context inContext, String inFromForm, String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
        String driveToOrigMsg =
                "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='" + inChe + "' action='B'>" +
                        "    <position PPOS='" + inLocation + "'/>" +
                        "  </che>" +
                        "</message>";
        // The move is accepted when the reply message carries the expected next form id.
        assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);

      }

      private void pullLadenChassis(IEcn4Context inContext, String inFromForm, String inToForm, String inContainerid, String inChassis, String inLocation) throws IOException, SAXException, XpathException {

        final String inputMsg = "<message type='2630'  MSID='8'>" +
                "  <che CHID='724' action='Pull'><container EQID=''>" +
                "    <position PPOS='" + inLocation + "'  />" +
                "</container>  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='" + inToForm + "']", inContext);
        // Message type 2609 asks for the truck's current state; the XPath checks that the chassis
        // is recorded on it.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>", "//che[@CHASSIS='" + inChassis + "']", inContext);
      }

      private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
        // Force the move kind to YARD before dispatch so the truck gets the empty-to-origin form
        // checked below.
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
        // Query the truck state again to confirm that the dispatched form holds after the dispatch
        // call returns.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
      }

      private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
        for (String eqid : new String[]{
                "724"}) {
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // The kind and operating mode are stored as enum ordinals widened to long; both must be
          // TRUCK for the truck forms to be used.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          // The truck must be logged in before the availability message is sent.
          loginEquipment(eqid, inContext);
          assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
        }
      }

      private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        final String cheID = inCheNaturalKey.value();
        // TRAL='N' reports the truck as having no trailer; AVAL='A' moves it from unavailable to
        // idle, which the XPath below checks.
        final String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testTruckPullsLadenChassisFromIdle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        mountContainerOntoChassis(context);
        prepareTrucks(context);

        // Zero out the work instruction's container references so the container has no pending
        // move; the null assertion below depends on this.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        // Cleared together with the gkey above; with only one of the two cleared, the work
        // instruction may still resolve to the container.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(container);
        WorkInstruction workInstruction1 = getNextWorkInstruction(container, context);
        TestCase.assertNull(workInstruction1);

        pullSpecificChassis(context);
        parkChassisBack(context);

      }


      private void mountContainerOntoChassis(IEcn4Context inContext) {
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);

        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

        final Map<MetafieldId, Object> mapC = new HashMap<>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
      }

      private void pullSpecificChassis(IEcn4Context inContext
      ) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
        "  <che CHID='724' action='Pull'>" +
        "    <container EQID='TEST0000003' />" +
        "    <position PPOS='293A05'/>" +
        "  </che>" +
        "</message>";
        // A laden chassis pulled from idle with no job must be refused; the expected display text
        // names the container sitting on the chassis.
        assertMessageRequestResponseXPath(inputMsg
        , "//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000003')]", inContext);
        // After the refusal the truck must still be on the idle form, which shows the rejected
        // pull left its state unchanged.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>",
                "/message[@formId='FORM_TRUCK_IDLE']"
                , inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        // The refused pull must not have attached a trailer to the truck.
        TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);

        WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
        // The refusal must not have created a work instruction for the container.
        TestCase.assertNull(workInstruction);

      }

      private void parkChassisBack(IEcn4Context inContext
      ) throws IOException, SAXException, XpathException {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='293A05'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
        // Parking the same container back at its slot must succeed with no error and keep the
        // truck idle.
        assertMessageRequestResponseXPath(inputMsg
                , "//displayMsg[contains(., 'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_IDLE']"
                        , inContext);
      }

    };
    template.initAndExecute();

  }

	@Test
	public void testTruckPullsLadenChassisWithWIFromIdle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				// This must run before the pull, because the rejection text depends on chassis
				// TEST0000004 carrying TEST0000003 at slot 293A05.
				mountContainerOntoChassis(context);
				prepareTrucks(context);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				// Confirms a work instruction exists before the pull, so the checks afterwards
				// test that it survives rather than that it was never there.
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNotNull(workInstruction);
				pullSpecificChassis(context);
				parkChassisBack(context);
			}

			private void mountContainerOntoChassis(final IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <container EQID='TEST0000003' />" +
						"    <position PPOS='293A05'/>" +
						"  </che>" +
						"</message>";
				// The rejection message names the container riding on the chassis.
				assertMessageRequestResponseXPath(
					inputMsg,
					"//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000003')]",
					inContext);
				// A 2609 request for CHE 724 reads back its current form. After a rejected pull it
				// must still be FORM_TRUCK_IDLE.
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, has1);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNotNull(workInstruction);
			}

			private void parkChassisBack(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// The container element wraps the position here, whereas in the pull message
				// position is a sibling of container.
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Park'>" +
						"    <container EQID='TEST0000003'>" +
						"      <position PPOS='293A05'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				// The work instruction is looked up by its fixed key, not by container, so this
				// checks that the same instruction still exists after the park.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsLadenChassisWithWIFromIdlePDS() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				mountContainerOntoChassis(context);
				prepareTrucks(context);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNotNull(workInstruction);
				pullSpecificChassis(context);
				parkChassisBack(context);
			}

			private void mountContainerOntoChassis(final IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// No formId on this message. In the FORM_TRUCK_IDLE variant above, the truck stays
				// without a trailer after the same rejected pull.
				String inputMsg =
					"<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <container EQID='TEST0000003' />" +
						"    <position PPOS='293A05'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
					inputMsg,
					"//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000003')]",
					inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				// Despite the 'Pull not allowed' message, the chassis is attached when formId is
				// absent. Adding formId back would flip this to DOES_NOT_HAVE_TRAILER.
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				//Should have specific trailer
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, has1);
				//which chassis is attached?
				TestCase.assertEquals("TEST0000004", che.getECState().getAttachedChassisId());
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNotNull(workInstruction);
			}

			private void parkChassisBack(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// Parks at 293A06 rather than the pulled slot 293A05, so the position assertion
				// below can show the container really moved.
				String inputMsg =
					"<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Park'>" +
						"    <container EQID='TEST0000003'>" +
						"      <position PPOS='293A06'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				// Proves the park moved the container from 293A05 to the PPOS sent in the park
				// message.
				TestCase.assertEquals("293A06", position.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, has1);
				//which chassis is attached?
				TestCase.assertEquals("", che.getECState().getAttachedChassisId());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsASCTransferZoneBareChassisFromIdle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "L21A01");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);
				// Sets both the container gkey and the container pkey of the work instruction to
				// 0. This detaches it from TEST0000003, so getNextWorkInstruction below returns
				// null.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNull(workInstruction);
				// Reuses the container's id as a chassis id. The pull message below names
				// CHASSIS='TEST0000003' with no container element.
				prepareChassis("TEST0000003", context);
				prepareTrucks(context);
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// The chassis is named by the CHASSIS attribute on position, because there is no
				// container element on a bare pull.
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='L21A01' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				// With no work instruction, a successful bare pull leaves the truck idle while it
				// holds the trailer.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, has1);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNull(workInstruction);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsASCTransferZoneBareChassisWithWIFromIdle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "L21A01");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);
				// Unlike the previous test, the container keys are not cleared, so a work
				// instruction must be found here.
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNotNull(workInstruction);
				prepareChassis("TEST0000003", context);
				prepareTrucks(context);
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='L21A01' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				// This is the only pull in this class that leaves the idle form. The difference
				// from the no-work-instruction test is the linked work instruction.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, has1);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNotNull(workInstruction);
			}
		};
		template.initAndExecute();
	}

    /**
     * To test that a truck pulling a bare chassis at a transfer zone position gets the chassis attached
     * and continues with the move.
     */
    @Test
    public void testTruckPullsASCTransferZoneBareChassisWithWIFromIdleNonProtectedBin() {
        // Each test runs inside its own CacheTemplate, and initAndExecute sets up the cache before
        // calling execute.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            private static final String CHASSIS_POSITION = "L21A01";

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();

                // The move starts at L21A01, the position later pulled, and the work instruction
                // is what the truck is expected to carry on with.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L21A01", _workInstructionKeyHolder1, "L27A01", context);

                prepareChassisAtPosition("TEST0000001", "L21A01", context);
                prepareTrucks(context);

                pullChassisAtLocation(context);
            }

            private void prepareChassisAtPosition(@NotNull final String inEquipmentID, @NotNull final String inPosition, final IEcn4Context inContext) {
                final ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(inEquipmentID);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(chassisNaturalKey, inContext);
                TestCase.assertNotNull(container);
                // Both the equipment type and its qualifier are set before the position, and the
                // isChassis assertion below confirms the pair makes the equipment count as a
                // chassis.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                // The chassis is placed at the same slot as the container's move origin, so the
                // pull by position alone, with no CHASSIS attribute, finds it.
                DomainModelTestUtil.updateContainerPosition(chassisNaturalKey, inPosition, inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void pullChassisAtLocation(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='L21A01' />" +
                        "  </che>" +
                        "</message>";
                // The Pull request names only a position, so the chassis has to be resolved from
                // what stands at L21A01.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // The follow-up request for the same CHID returns the truck's current form; after
                // a successful pull it must be the laden-to-destination form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);

                 CheECState cheECState = che.getCheECState();
                // The job step must have moved on to collecting the container, proving the pull
                // also advanced the work and not just the trailer state.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                final WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
                TestCase.assertNotNull(workInstruction);
                final WorkExecution workExecution = workInstruction.getWorkExecution();
                // The move stage of the container's next work instruction must be carry-underway
                // once the chassis is attached.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());

            }
        };
        template.initAndExecute();

    }

    //To test that a truck without trailer cannot pull a chassis reserved for a nominated move.
    @Test
    public void testTruckPullsBareNominatedChassisFromIdle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("720"), context);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                final Map<MetafieldId, Object> mapC = new HashMap<>();
                // The nominated container is moved to 293A05, the same slot the pull request names
                // in PPOS, so the truck pulls at the place where that container sits.
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                prepareChassis("TEST0000001", context);
                prepareTrucks(context);

                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='293A05' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // The chassis is tied to the nominated move, so the pull must be refused with a
                // message naming the chassis id.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for reserved trailer: TEST0000001')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                // A refused pull must not attach anything, so the truck stays without a trailer.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);

            }
        };
        template.initAndExecute();
    }

    /**
     * To test that once the nominated move is completed the bare nominated chassis can be pulled.
     */
    @Test
    public void testTruckPullsBareNominatedChassisWithCompletedWI() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // detach the container from the first work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("720"), context);

                // The second work instruction must already be complete before the pull, which is
                // what separates this case from the refused pull in
                // testTruckPullsBareNominatedChassisFromIdle.
                DomainModelTestUtil.assertCompleteWorkInstruction(_workInstructionKeyHolder2, context);

                prepareTrucks(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // The same follow-up request is sent twice: first to check that the response
                // reports the attached chassis, then to check that the truck is still on the idle
                // form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "//che[@CHASSIS='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                // The attached chassis id must equal the id sent in the CHASSIS attribute.
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        template.initAndExecute();

    }

    /**
     * PDS - Post Discharge Storage.
     * To test that pulling a housekeeping chassis without a form id is refused.
     */
    @Test
    public void testTruckPullsHousekeepingChassisFromIdlePDS() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                // Both the origin block AF and the destination block CF get the same block type,
                // which is what makes the move a housekeeping one.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                //Setup move with housekeeping chassis
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // This request has no formId attribute, unlike the otherwise identical pull in
                // testTruckPullsHousekeepingChassisFromIdle, so the two tests differ only in that
                // attribute.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for housekeeping trailer: TEST0000001')]", inContext);

                // After the refusal the truck must stay on the idle form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // Even though the pull was refused, the truck is expected to report the specific
                // trailer TEST0000001 here, while the variant sent with a formId expects no
                // trailer.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        template.initAndExecute();
    }

    /**
     * PDS - Post Discharge Storage.
     * To test that pulling a housekeeping chassis from idle is refused and the truck stays without trailer.
     */
    @Test
    public void testTruckPullsHousekeepingChassisFromIdle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                // Same block setup as the PDS case, so that only the formId on the pull request
                // differs between the two tests.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                //Setup move with housekeeping chassis
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for housekeeping trailer: TEST0000001')]", inContext);

                // After the refusal the truck must stay on the idle form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // With the formId present, the refused pull leaves the truck with no trailer and
                // an empty attached chassis id.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsBareUnusedChassisDifferentToNominated() {
        // Each test runs in its own CacheTemplate with the DEFAULT configuration, so changes made
        // during setup do not carry over between tests.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                // Sets both the CONTAINER_GKEY and CONTAINER_PKEY of instructions 1 and 3 to 0,
                // clearing their container links. Instruction 2 is left as is and is the one
                // passed to prepareNominatedChassis.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // Define EMPTY CHASSIS - OK
                prepareChassis("TEST0000001", inContext);
                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                // Checks the truck receives the nominated chassis job before any pull is
                // attempted.
                assertReceiveNominatedChassisJob(inContext);
                // Runs only after the nominated job has been confirmed, so the pull is made
                // against a truck that already has a nominated chassis.
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                                  "  </che>" +
                                  "</message>";
                // The request carries formId FORM_TRUCK_FETCH_TRAILER; the response must contain
                // 'No Error' for the pull to go through.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext
                );
                // Truck now pulls the bare chassis
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//che[@CHASSIS='TEST0000001']",
                        inContext
                );
                // A second poll with the same request now moves the truck to
                // FORM_TRUCK_EMPTY_TO_ORIGIN; the first poll only confirms the attached chassis,
                // so these two checks depend on their order.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext
                );
                // The truck's state is read back from the domain model rather than from the
                // response, so what the handler stored is checked too.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // A successful pull of a chassis other than the nominated one is recorded as
                // HAS_SPECIFIC_TRAILER, not HAS_NOMINATED_TRAILER, and the attached id becomes the
                // pulled chassis.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        // Initialises the cache and then runs execute; the assertions take effect only through
        // this call.
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsNonExistentChassisDifferentToNominated() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                assertReceiveNominatedChassisJob(inContext);
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000004' />" +
                                  "  </che>" +
                                  "</message>";
                // A chassis that does not exist is rejected as not being a trailer
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'TEST0000004 is not a trailer')]",
                        inContext
                );
                // Truck still pulls the nominated chassis
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // A rejected pull leaves the nominated state untouched: HAS_NOMINATED_TRAILER with
                // the nominated chassis TEST0000003.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
                TestCase.assertEquals("TEST0000003", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsWrongLengthChassisDifferentToNominated() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                // Same key clearing as in the other tests; it must run before the nominated
                // chassis and trucks are prepared so they see the cleared instructions.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // Change the second container's equipment type to 4310
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                // Gives the nominated container an equipment type the 20 foot chassis cannot take,
                // which is what the length check later reports.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "4310"), inContext);
                // Change EQUIPMENT_TYPE of the first container to be a 20 foot chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "CH20"), inContext);
                // Q_EQUIPMENT_TYPE 'C' is set together with CH20 so that isChassis() holds below;
                // the type string alone is not relied on for that.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis()); // Just checking!

                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                assertReceiveNominatedChassisJob(inContext);
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                                  "  </che>" +
                                  "</message>";
                // The chassis can't be used because it's too short to pick up the container that is also nominated for the truck
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Remaining free length of chassis TEST0000001(20) too small to take container TEST0000002')]",
                        inContext
                );
                // Truck still pulls the nominated chassis
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // With formId FORM_TRUCK_FETCH_TRAILER the length check blocks the pull, so the
                // nominated trailer TEST0000003 remains attached.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
                TestCase.assertEquals("TEST0000003", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsWrongLengthChassisDifferentToNominatedPDS() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // Change the second container's equipment type to 4310
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "4310"), inContext);
                // Change EQUIPMENT_TYPE of the first container to be a 20 foot chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "CH20"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis()); // Just checking!

                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                assertReceiveNominatedChassisJob(inContext);
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Unlike the other tests, this request carries no formId, and that is the only
                // difference in this test's flow from the wrong-length test above.
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                                  "  </che>" +
                                  "</message>";
                // The chassis is reported as too short to pick up the container that is also nominated for the truck
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Remaining free length of chassis TEST0000001(20) too small to take container TEST0000002')]",
                        inContext
                );
                // Follow-up poll; the form stays FORM_TRUCK_FETCH_TRAILER here as well, so the
                // form alone does not tell this case from the rejected one.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // Without the formId the pull is still recorded: the truck ends up with the 20
                // foot chassis as its specific trailer, even though the length message was shown.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        template.initAndExecute();
    }

	@Test()
	public void testTruckPullsWrongLineOpChassisDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instructions
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						// Both the GKEY and the PKEY are zeroed, so neither container reference is
						// left on this work instruction.
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						// TEST0000001 is set up as a chassis, the same kind as the nominated one,
						// so the only mismatch this test leaves is the line operator.
						prepareChassis("TEST0000001", context);

						prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2,
												_workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

						// This operator must differ from that of the nominated job for 'Line
						// Operator Mismatch' to be raised. If it is changed to match, the pull may
						// be accepted and the assertions below will fail.
						DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
								ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

						prepareTrucks(context);
						
						// The nominated job has to reach the truck before the pull. Otherwise
						// there is no nominated trailer for the pull to be compared against.
						assertReceiveNominatedChassisJob(context);
						pullSpecificChassis(context);
						
					}

					private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
							"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
							"  <che CHID='724' action='Pull'>" +
							"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
							"  </che>" +
							"</message>";

						// The pull is sent with the same MSID and CHID as the later form request,
						// so both messages apply to truck 724.
						assertMessageRequestResponseXPath(
								inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

						// After a refusal, asking for the current form must still return
						// FORM_TRUCK_FETCH_TRAILER. This shows the rejected pull did not move the
						// truck on.
						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_FETCH_TRAILER" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						// A refused pull must leave the truck's trailer state unchanged: still
						// nominated, still TEST0000003.
						TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000003", trail1);

					}

				};

		template.initAndExecute();

	}

	@Test()
	public void testTruckPullsWrongTrailerTypeDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instructions
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						// TEST0000001 is a cassette here while the nominated trailer is a chassis.
						// The expected refusal is the wrong-type message, not the line operator
						// one.
						prepareCassette("TEST0000001", context);

						prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2,
												_workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

						DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
								ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

						prepareTrucks(context);
						
						assertReceiveNominatedChassisJob(context);
						pullSpecificCassette(context);
						
					}

					private void pullSpecificCassette(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
							"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
							"  <che CHID='724' action='Pull'>" +
							"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
							"  </che>" +
							"</message>";

						// The expected text names the pulled trailer and the required type.
						// Changing the trailer id above means changing this text too.
						assertMessageRequestResponseXPath(
								inputMsg, "//displayMsg[contains(., 'Pull not allowed for trailer: " +
										  "TEST0000001 is the wrong type, need a chassis')]", inContext);

						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_FETCH_TRAILER" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000003", trail1);

					}

				};

		template.initAndExecute();

	}

	@Test()
	public void testTruckPullsWrongLineOpCassetteDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instructions
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						prepareCassette("TEST0000001", context);

						// Here both the nominated and the pulled trailer are cassettes. Despite
						// the line operator set below, the pull is expected to succeed.
						prepareNominatedCassette(_containerNaturalKey3, _containerNaturalKey2,
												_workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

						DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
								ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

						prepareTrucks(context);
						
						assertReceiveNominatedChassisJob(context);
						pullSpecificCassette(context);
						
					}

					private void pullSpecificCassette(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
								"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='Pull'>" +
								"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
								"  </che>" +
								"</message>";

						// Success is reported as 'No Error', not by the absence of a message.
						assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

						// Once the pull is accepted, the truck moves on to
						// FORM_TRUCK_EMPTY_TO_ORIGIN.
						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_EMPTY_TO_ORIGIN" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						// The accepted pull replaces the nomination: the state becomes a specific
						// trailer, and the attached id is the pulled one, TEST0000001.
						TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000001", trail1);

					}

				};

		template.initAndExecute();

	}

	@Test()
	public void testTruckPullsDeliveryChassisDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instruction
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						// Only work instruction 3 has its container keys cleared in this test.
						// Work instruction 1 is used for the delivery move prepared below.
						prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
												CheNaturalKey.get("724"), context);

						// Prepare a move for the first container

						WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

						prepareChassis("TEST0000001", context);

						// Change to gate move

						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.GATE_TRUCK_TRANSACTION_GKEY, 55L), context);

						prepareTrucks(context);
						
						assertReceiveNominatedChassisJob(context);
						pullSpecificChassis(context);
						
					}

					private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
							"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
							"  <che CHID='724' action='Pull'>" +
							"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
							"  </che>" +
							"</message>";

						// The refusal must name the gate reservation. A line operator or type
						// message here would mean that the gate check was no longer the first to
						// fail.
						assertMessageRequestResponseXPath(
								inputMsg, "//displayMsg[contains(., 'Pull not allowed for trailer: " +
										  "TEST0000001 is reserved for Gate')]", inContext);

						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_FETCH_TRAILER" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000003", trail1);

					}

				};

		template.initAndExecute();

	}

    @Test
    public void testTruckForPulledParkBareChassisWhenDispatchedLadenContainer() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Yard blocks of type AF and CF
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                mountContainerOntoChassis(context);
                prepareTrucks(context);
                // TEST0000001 is turned into a chassis here, so it must be given a slot, 293A06,
                // afterwards for the pull at that position to find it.
                prepareChassis("TEST0000001", context);
                updateContainerPosition(_containerNaturalKey1, "293A06", context);
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                // Only work instruction 3 is dispatched to the truck, but container 3 must exist
                // before the instructions are prepared, so this fails fast if it is missing.
                assertNotNull(container);
                prepareWorkInstructions(context);
                // The truck expects FORM_TRUCK_EMPTY_TO_ORIGIN here, which also checks its job
                // step is TO_ROW_TO_COLLECT_CNTR before the chassis is pulled while the job is
                // still open.
                assertReceiveJobOnTruck("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

                // Detach work instruction 1 from its container
                final Map<MetafieldId, Object> fieldChanges1 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                // Container gkey and pkey are cleared in two separate updates, each a single-entry
                // map, so instruction 1 no longer refers to TEST0000001 while that unit is pulled
                // as a chassis.
                update(_workInstructionKeyHolder1, fieldChanges1, context);
                final Map<MetafieldId, Object> fieldChanges2 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                update(_workInstructionKeyHolder1, fieldChanges2, context);

                // Pull the chassis even when there is a job on the truck
                pullChassis("724", "293A06", "FORM_TRUCK_PARK_TRAILER", context);

                // Parking without a position is rejected
                assertAcknowledgesParkingChassisWithEmptySLot("724", "", "Invalid position for park", context);

                // Allow parking at 293A05, after which the truck no longer has a chassis
                setMoveKindsAllowed("293A05", "TTTTTTTTTT", context);
                assertAcknowledgesParkingChassis("724", "293A05", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

            }

            // The park request is sent on FORM_TRUCK_PARK_TRAILER, and the reply must switch to
            // the expected form. A follow-up 2609 request for truck 724 must report "No Error",
            // and the truck must end up with no trailer.
            private void assertAcknowledgesParkingChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext)
                    throws IOException, SAXException, XpathException {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                                "  <che CHID='" + inTruckId + "' action='Park'>" +
                                "    <position PPOS='" + inLocation + "'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
                // The follow-up request is always sent for truck 724, whatever inTruckId is, so
                // callers only pass 724.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
            }

            // Both the equipment type BC40 and the type qualifier 'C' are set, in that order. The
            // isChassis assertion confirms the pair is enough for the unit to count as a chassis.
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);
                final Map<MetafieldId, Object> fieldChanges = Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40");
                update(container, fieldChanges, inContext);
                final Map<MetafieldId, Object> fieldChanges2 = Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C');
                update(container, fieldChanges2, inContext);
                assertTrue(container.isChassis());
            }

            // Container 3 is put on chassis TEST0000004 at slot 293A08, which is the origin slot
            // that prepareWorkInstructions gives to instruction 3.
            private void mountContainerOntoChassis(IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertNotNull(container);
                update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

                final Map<MetafieldId, Object> fieldChanges = new HashMap<>();
                fieldChanges.put(ContainerPositionBizMetafield.LOC_SLOT, "293A08");
                update(container.getContainerPosition(), fieldChanges, inContext);
            }

            // Instruction 3 becomes a yard move from 293A08 to 228A02.1. It is placed on the
            // yard-Admin queue with move number 1.0 so that it can be dispatched to the truck.
            private void prepareWorkInstructions(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, // equipmentId
                        "293A08", // orgSlot
                        _workInstructionKeyHolder3, // workInstructionKeyHolder
                        "228A02.1", // inDestinationLocation
                        inContext
                );

                final WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                assertNotNull(workQueue);

                final Map<MetafieldId, Object> fieldChanges = Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name());
                update(_workInstructionKeyHolder3, fieldChanges, inContext);
                final Map<MetafieldId, Object> fieldChanges2 = Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
                update(_workInstructionKeyHolder3, fieldChanges2, inContext);
                final Map<MetafieldId, Object> fieldChanges3 = Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
                update(_workInstructionKeyHolder3, fieldChanges3, inContext);
            }

            // Only instruction 3 is dispatched. The job step is checked only when the expected
            // form is FORM_TRUCK_EMPTY_TO_ORIGIN, because other forms imply other steps.
            private void assertReceiveJobOnTruck(String inTruckId, String inExpectedForm, IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException
            {
                assertFormAfterDispatchXpath(CheNaturalKey.get(inTruckId),
                        Arrays.asList(_workInstructionKeyHolder3),
                        "/message[@formId='" + inExpectedForm + "']", inContext);
                final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                assertNotNull(che);
                if ("FORM_TRUCK_EMPTY_TO_ORIGIN".equals(inExpectedForm)) {
                    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                }
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // This pulls by chassis id with an empty PPOS. The key is put into the XML through its
            // toString form.
            private void pullByChassisId(String inTruckId, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws IOException, SAXException, XpathException {

                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
            }

            // The same request is sent twice, once to check the form and once to check the
            // message, so whatever the park handler does must give the same result when it is
            // repeated.
            private void assertAcknowledgesParkingChassisWithEmptySLot(String inTruckId, String inParkLocation, String inMessage, IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='Park'>" +
                        "    <position PPOS='" + inParkLocation + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inMessage + "')]", inContext);
                final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
            }

            // JPOS='CTR' places the pulled chassis in the centre position. The reply must carry
            // the expected form, and afterwards the truck must hold TEST0000001 as a specific
            // trailer.
            private void pullChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg =
                        "<message type='2630'  MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='Pull'>" +
                        "    <position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                assertEquals(_containerNaturalKey1.toString(), che1.getECState().getAttachedChassisId());
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testTruckPullsLadenChassisDifferentToNominated() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException
            {

                IEcn4Context context = inBootstrap.getContext();
                // Detach work instructions 1 and 3 from their containers
                final Map<MetafieldId, Object> fieldChanges4 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                update(_workInstructionKeyHolder1, fieldChanges4, context);
                final Map<MetafieldId, Object> fieldChanges5 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                update(_workInstructionKeyHolder1, fieldChanges5, context);
                final Map<MetafieldId, Object> fieldChanges6 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                update(_workInstructionKeyHolder3, fieldChanges6, context);
                final Map<MetafieldId, Object> fieldChanges7 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                update(_workInstructionKeyHolder3, fieldChanges7, context);

                // Mount a container onto a chassis other than the nominated one
                mountContainerOntoChassis(context);

                // TEST0000003 is nominated as the chassis for instruction 2 and truck 724. The
                // attached chassis check in pullSpecificChassis depends on this nomination.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                // The trucks are prepared after the nomination, as this order is what the
                // following dispatch assertion runs against.
                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);

                pullSpecificChassis(context);

            }

            private void mountContainerOntoChassis(IEcn4Context inContext) {
                final Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                update(container1, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);
                final Map<MetafieldId, Object> fieldChanges = new HashMap<>();
                fieldChanges.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                update(container1.getContainerPosition(), fieldChanges, inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException
            {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                    "  <che CHID='724' action='Pull'>" +
                    "    <container EQID='TEST0000001' />" +
                    "    <position PPOS='293A05'/>" + 
                    "  </che>" +
                    "</message>";

                // Pulling TEST0000001 must be refused because a container is mounted on it, and
                // the error text must name the laden unit.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000001')]", inContext);

                // After the refusal the truck has to stay on the fetch-trailer form, with
                // TEST0000003 still attached as the nominated trailer.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",  "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                final String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals("TEST0000003", trail1);
            }
        };
        template.initAndExecute();
    }

  @Test
  public void testTruckPullsBareChassisInLSTZDifferentToNominated() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        // Zeroing both CONTAINER_GKEY and CONTAINER_PKEY detaches the work instruction from its
        // container; each field is written by its own update call, one single-entry map at a time.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        // Work instruction 3 is detached in every test in this class, unlike work instruction 1,
        // which is detached only here.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);


        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<>();

        // Slot L21A01 is used because the pull from it must be refused as interfering with the
        // ASC; the other tests use 331A04.A, which is allowed after the AG block type is set.
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "L21A01");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        // Order matters: the specific chassis, the nominated chassis and the trucks are prepared
        // before any message is sent, and the nominated job must be received before the truck can
        // try a pull.
        prepareChassis("TEST0000001", context);

        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);
        pullSpecificChassis(context);
      }

      private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='L21A01' CHASSIS='TEST0000001' />" +
                          "  </che>" +
                          "</message>";
        // The refusal text names the chassis id and must match the CHASSIS attribute in the
        // request above.
        String xpathCondition = "//displayMsg[contains(., 'Pull not allowed for trailer: TEST0000001 interferes with ASC')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        // The 2609 poll shows where the truck ends up after the refused pull: it stays on the
        // fetch-trailer form.
        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_FETCH_TRAILER']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // Because the specific pull was refused, the truck still carries the nominated trailer,
        // TEST0000003, not TEST0000001.
        TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000003", trail1);
      }

    }.initAndExecute();
  }

  /**
   * The nominated chassis is available for pulling
   */
  @Test
  public void testTruckPullsNominatedChassisForASCMove() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        // Setting block AG to type 3 is what lets the pull from slot 331A04.A pass; the L21A01
        // test leaves the block type alone and is refused.
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<>();
        // The container is moved to the slot named in the pull request, so the chassis is found at
        // PPOS.
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.A");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        prepareChassis("TEST0000001", context);

        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);

        pullSpecificChassis(context);
      }

      private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A04.A' CHASSIS='TEST0000001' />" +
                          "  </che>" +
                          "</message>";
        // A successful pull answers with the text 'No Error'; the check uses contains, so other
        // text around it still matches.
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        // After a successful pull the truck moves on to the empty-to-origin form rather than
        // staying on fetch-trailer.
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // A successful specific pull replaces the nominated trailer: the state becomes
        // HAS_SPECIFIC_TRAILER and the attached id is the pulled chassis.
        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000001", trail1);
      }

    }.initAndExecute();
  }

  /**
   * The nominated chassis is available for pulling
   */
  @Test
  public void testTruckDoublePullsNominatedChassisForASCMove() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.A");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        prepareChassis("TEST0000001", context);

        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);

        pullSpecificChassis(context);
        // A second pull is sent after the first succeeds, with no formId and no CHASSIS attribute,
        // from the same slot.
        pullPDSFromSlot(context);
      }

      private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A04.A' CHASSIS='TEST0000001' />" +
                          "  </che>" +
                          "</message>";
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000001", trail1);
      }

      private void pullPDSFromSlot(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        String inputMsg = "" +
                          "<message type='2630' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A04.A' />" +
                          "  </che>" +
                          "</message>";
        // The second pull also answers 'No Error'.
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // The truck state after the second pull is the same as after the first: still TEST0000001
        // as a specific trailer.
        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000001", trail1);
      }
    }.initAndExecute();
  }

  /**
   * A pull from a slot other than the nominated chassis's slot finds no equipment there;
   * the nominated chassis pull then has to be confirmed.
   */
  @Test
  public void testTruckPullsNominatedChassisFromDifferentSlotForASCMove() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        // Here container 2, not container 1, is placed, at slot AF211, and the nominated chassis
        // TEST0000003 is placed at 331A01.A, so the pull slot 331A03.A below holds no equipment.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "AF211");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        // Only work instruction 3 is detached in this test; work instruction 1 keeps its
        // container.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(chassis);

        final Map<MetafieldId, Object> mapChassis = new HashMap<MetafieldId, Object>();
        mapChassis.put(ContainerPositionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(chassis.getContainerPosition(), mapChassis, context);

        // Nothing calls prepareChassis here; the only chassis involved is the nominated one.
        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);

        pullDifferentChassisSlot(context);

        // The failed pull must come first: it is what moves the truck to the confirm form that
        // confirmChassisPull answers.
        confirmChassisPull(context);
      }

      private void pullDifferentChassisSlot(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis from different slot
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A03.A' />" +
                          "  </che>" +
                          "</message>";
        // An exact text() match is used, so the whole message including the quoted slot must be
        // identical.
        String xpathCondition = "//displayMsg[text()=\"Equipment not found in the location '331A03.A'\"]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        // Instead of an error form, the truck is sent to confirm which container it actually
        // pulled.
        xpathCondition = "/message[@formId='FORM_CONFIRM_CONTAINER_PULLED']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);
      }

      private void confirmChassisPull(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // The confirm request leaves PPOS empty and names the chassis only; the expected result is
        // that TEST0000003 is attached.
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='' CHASSIS='TEST0000003' />" +
                          "  </che>" +
                          "</message>";
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        // Each 2609 poll is checked against one condition, so the chassis attribute and the next
        // form are asserted by two separate polls.
        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "//che[@CHASSIS='TEST0000003']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // A confirmed pull of the nominated chassis is recorded as HAS_SPECIFIC_TRAILER, not
        // HAS_NOMINATED_TRAILER.
        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000003", trail1);
      }

    }.initAndExecute();
  }

    @Test
    public void testTruckPullsAnotherNominatedDispatchedChassisDifferentToNominated() {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "332A03.A", _workInstructionKeyHolder3, "301A14.A", context);
                // Zeroing both container keys on the move's work instruction detaches the
                // container, leaving only the chassis for the nomination that follows.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // 9904L matches _workInstructionKeyHolder4, so the lookup just below and the
                // dispatch to 720 both find this work instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey4, "338C15.A");

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
                assertNotNull(wi4);
                // Argument order follows the call below: chassis TEST0000001 is nominated to truck
                // 720 for the work instruction of TEST0000004.
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("720"), context);
                // Chassis TEST0000003 is nominated to truck 724 for the work instruction of
                // TEST0000002, so both trucks now hold a different reserved chassis.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);
                // prepare truck 724
                prepareTrucks(context);
                assertReceiveNominatedChassisJob(context);
                // Truck 720 must be on FORM_TRUCK_FETCH_TRAILER with TEST0000001 nominated before
                // 724 tries to pull it; otherwise the pull would not be contending for a reserved
                // chassis.
                assertReceiveNominatedChassisJob720(context);
                // truck 724 pulls chassis TEST0000001 while truck 720 keeps a nominated trailer
                pullSpecificChassis(context);
            }

            private void assertReceiveNominatedChassisJob720(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The dispatch is for TEST0000001, the chassis nominated to 720, which moves 720
                // onto the fetch-trailer form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder4), _containerNaturalKey1);
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                assertEquals("TEST0000001", trail1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                //  Fetch Some Trailer
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // A type 2630 message with action 'Pull' on FORM_TRUCK_FETCH_TRAILER asks to take
                // the named chassis; 'No Error' means it was accepted even though another truck
                // has it nominated.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // Type 2609 re-queries truck 724's state; the attached CHASSIS attribute shows the
                // pull took effect.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//che[@CHASSIS='TEST0000001']", inContext);
                // Once the pull is accepted the next form is FORM_TRUCK_EMPTY_TO_ORIGIN; 724 does
                // not go back to fetching a trailer.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // HAS_SPECIFIC_TRAILER means the driver chose the chassis directly, not by
                // nomination.
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                assertEquals("TEST0000001", trail1);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
                // Truck 720 started with TEST0000001 nominated; once 724 pulls it, 720 must move
                // over to TEST0000003, so this asserts the nomination was handed over rather than
                // lost.
                assertEquals("TEST0000003", trail);
            }

        }.initAndExecute();
    }


    @Test
    public void testTruckPullsAnotherNominatedChassisDifferentToNominatedReservePullNotAllowed() {

        new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "332A03.A", _workInstructionKeyHolder3, "301A14.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey4, "338C15.A");

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
                assertNotNull(wi4);
                // Here truck 721, not 720, holds TEST0000001, and 721 is never logged in or
                // dispatched, so the reservation alone has to block the pull.
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("721"), context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);
                // prepare truck 724
                prepareTrucks(context);
                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                //  Fetch Some Trailer
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // With TestConfiguration.DISALLOW_RESERVED_PULL, pulling TEST0000001 is rejected
                // because that chassis is nominated to another truck; the response carries this
                // rejection text instead of 'No Error'.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for reserved trailer: TEST0000001')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000002']", inContext);
                // After a refused pull, truck 724 stays on FORM_TRUCK_FETCH_TRAILER and keeps its
                // own job for TEST0000002.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                // A rejected pull must leave 724's nominated chassis TEST0000003 untouched.
                assertEquals("TEST0000003", trail1);
            }
        }.initAndExecute();

    }

    @Test
    public void testTruckPullsAnotherNominatedChassisReservePullAllowed() {

        new CacheTemplate(TestConfiguration.ALLOW_RESERVED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "332A03.A", _workInstructionKeyHolder3, "301A14.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey4, "338C15.A");

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
                assertNotNull(wi4);
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey4, _workInstructionKeyHolder4, CheNaturalKey.get("721"), context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);
                // prepare truck 724
                prepareTruck("724",context);
                // prepareTruck already logs the truck in; this second login sits directly before
                // the unavailable step.
                loginEquipment("724", context);
                unavailableEquipment("724", context);
                // With reserved pulls allowed, 724 is logged in, set unavailable, and is then
                // expected to pick up its nominated chassis.
                assertPickNominatedChassis("724", context);
            }
        }.initAndExecute();

    }

    private void prepareTruck(String inEqId, IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqId), inContext);
        assertNotNull(che);
        // The fields are written reflectively as the enum ordinal widened to long, so reordering
        // CheKind or CheOperatingMode constants changes what is stored here.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        // Login comes after kind and mode are set, so the equipment logs in already as a truck.
        loginEquipment(inEqId, inContext);
    }

    /**
     * Under DISALLOW_RESERVED_PULL_CONFIRM_HK a pull of a housekeeping chassis other than the
     * nominated one is held for confirmation, and confirming it swaps the truck onto the pulled
     * chassis.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominatedReservePullNotAllowedConfirmsPull() {
        // Each test builds its own cache through the template, so the setup below is repeated
        // rather than shared and the tests do not affect each other.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                // Blocks AF and CF are both set to the same type so that AF211 and CF241 resolve
                // to positions of the same kind.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                // The housekeeping move must exist before the nominated chassis is prepared,
                // because the pull below names AF211 and TEST0000001 from this move.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are zeroed so that work instruction 3 carries no
                // container by either key.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                // Truck 724 is given container 2 on nominated chassis 3, which is the state every
                // later assertion starts from.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                // Trucks must be prepared after the chassis setup, so that truck 724 already holds
                // its nominated trailer when it logs on.
                prepareTrucks(context);

                // The order is fixed: the truck must hold the nominated job before the pull, and
                // the pull must be pending before it is confirmed.
                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
                confirmChassisPull(context);
            }

            // Message 2630 on the fetch trailer form asks truck 724 to pull TEST0000001 at AF211,
            // which differs from its nominated chassis.
            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                            "  <che CHID='724' action='Pull'>" +
                            "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                            "  </che></message>";
                // With confirmation required, the reply is a prompt naming the intended chassis
                // location instead of 'No Error'.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Intended chassis is in M27D35.A, please confirm pull of housekeeping trailer: AF211 TEST0000001')]",
                        inContext);

                //Make sure the container is still on the truck
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                // Polling with 2609 shows the next form is the confirm pull form, so the pull is
                // pending and has not yet been applied.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='sample:FORM_CONFIRM_PULL']", inContext);

                // While the pull is pending the truck's state must still be the nominated trailer
                // TEST0000003.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000003", trail1);
            }

            // Resending the same pull on the confirm form accepts the housekeeping chassis.
            private void confirmChassisPull(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='sample:FORM_CONFIRM_PULL' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                // After confirmation the truck reports TEST0000001 as its chassis.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // Once the chassis is taken the workflow moves on to the empty to origin form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The trailer state changes from nominated to specific and the attached id becomes
                // TEST0000001.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }
        };

        template.initAndExecute();
    }

    /**
     * This test covers the same pending pull as above, but the driver cancels it and the truck
     * must keep its nominated chassis.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominatedReservePullNotAllowedCancelsPull() {
        // The configuration is the same as in the confirm test, so both tests reach the same
        // confirm prompt.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                // The setup is the same as in the confirm test, so only the last step differs.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
                cancelChassisPull(context);
            }


            // These steps and assertions are the same as the pull step of the confirm test.
            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Intended chassis is in M27D35.A, please confirm pull of housekeeping trailer: AF211 TEST0000001')]",
                        inContext);

                //Make sure the container is still on the truck
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='sample:FORM_CONFIRM_PULL']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000003", trail1);
            }

            // Action 'X' on the confirm form cancels the pull. It carries no position because no
            // chassis is taken.
            private void cancelChassisPull(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='sample:FORM_CONFIRM_PULL' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='X'/></message>";
                // A cancel is accepted without error.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                // The container stays on the truck after the cancel.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                // The workflow returns to the fetch trailer form so the driver can pull again.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The cancel leaves the state exactly as it was before the pull: nominated trailer
                // TEST0000003.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000003", trail1);
            }
        };

        template.initAndExecute();
    }

    /**
     * Under DISALLOW_RESERVED_PULL alone, without the confirm option, the expected result is that
     * the different chassis is taken at once with no prompt.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominatedReservePullNotAllowed() {
        // This configuration has no confirmation step for the pull.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                // The pull succeeds directly, so the reply is 'No Error' rather than a confirm
                // prompt.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // The workflow moves straight to the empty to origin form, without the confirm
                // pull form in between.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The truck now holds the specific trailer TEST0000001 in place of the nominated
                // one.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }
        };

        template.initAndExecute();
    }

    /**
     * With the default configuration the different chassis is pulled straight away. The assertions
     * here should match the reserve pull not allowed case.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominated() {
        // The default configuration shows the same behaviour as DISALLOW_RESERVED_PULL for this
        // flow.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                // The pull succeeds directly with no confirm prompt.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // As in the other direct pull case, the next form is empty to origin.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The final state is the specific trailer TEST0000001.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }
        };

        template.initAndExecute();
    }

	@Test
	public void testTruckPullsDispatchedHousekeepingChassisDifferentToNominated() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

				// Both the container gkey and pkey of work instruction 3 are set to 0, so it
				// refers to no container. The two updates are separate calls because each map
				// holds a single field.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				// The chassis id matches container 1's natural key. The pull messages below name
				// this same id in their CHASSIS attribute.
				prepareChassis("TEST0000001", context);
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				// These assertions run before any pull, so truck 724 starts with a housekeeping
				// job and a nominated-chassis job. The pull then targets a chassis other than the
				// nominated one.
				assertReceiveHousekeepingJob(context);
				assertReceiveNominatedChassisJob(context);
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// pull the specific chassis
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				// A 'No Error' display is the only sign that the pull was accepted. A rejected
				// pull would show a different displayMsg.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

				// The same 2609 request is sent twice. The first reply shows the attached chassis,
				// and the second must show the truck moved on to the empty-to-origin form, so the
				// order of these checks matters.
				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000001']", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				// Check result

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				// Checks the stored state as well as the XML reply. The pull must leave truck 724
				// marked as having a specific trailer, with this chassis id attached.
				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
				TestCase.assertEquals("TEST0000001", trail);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsChassisUsingGeodeticPosition() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

				// Geodetic data is prepared before the chassis and trucks, so that the pull below
				// can be located by coordinates.
				prepareGeodeticData(context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000001", context);
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				assertReceiveHousekeepingJob(context);
				assertReceiveNominatedChassisJob(context);

				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// pull the specific chassis
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='' CHASSIS='TEST0000001'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000001']", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


				// Check result
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
				TestCase.assertEquals("TEST0000001", trail);
			}
		};
		template.initAndExecute();
	}


	@Test
	public void testTruckPullsAttachedHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000001", context);
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				assertReceiveHousekeepingJob(context);
				assertReceiveNominatedChassisJob(context);

				// The specific pull has to succeed first. The housekeeping pull below depends on
				// truck 724 already holding TEST0000001.
				pullSpecificChassis(context);
				pullHousekeepingChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// pull the specific chassis

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000001']", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				// Check result
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
				TestCase.assertEquals("TEST0000001", trail);
			}

			private void pullHousekeepingChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// another truck tries to pull the chassis already attached to truck 724 and is rejected
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				// The rejection text must name the truck that holds the chassis, 724 here.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'TEST0000001 is not valid it is already being used by 724')]", inContext);


				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// After the rejection, truck 720 is still shown the empty-to-origin form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				// Check result
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				// A rejected pull leaves truck 720 with no trailer and an empty attached chassis
				// id. The chassis stays with truck 724.
				TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				TestCase.assertEquals("", trail);
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testTruckPullsAttachedChassisDifferentToNominated(){
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // clear the container keys on work instructions 1 and 3
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // TEST0000001 must exist as a chassis before truck 720 can pull it. It is also the
                // chassis later contested by truck 724.
                prepareChassis("TEST0000001", context);

                // Truck 724 is nominated TEST0000003 through work instruction 2. Its nominated
                // state is what the final assertions check.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
                                                                                        CheNaturalKey.get("724"), context);

                // The trucks are prepared after the chassis and the nomination, so they log on
                // against the state set up above.
                prepareTrucks(context);
                // truck 720 pulls chassis TEST0000001 while idle
                pullOtherSpecificChassis(context);

                // Truck 724 must hold its nominated-chassis job before it tries the conflicting
                // pull, so the pull is made from FORM_TRUCK_FETCH_TRAILER.
                assertReceiveNominatedChassisJob(context);
                // truck 724 tries to pull the chassis already attached to truck 720
                pullSpecificChassis(context);
            }

            private void pullOtherSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // A pull from the idle form, with no job, attaches the chassis to the truck as a
                // specific trailer.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // The 2609 request reads back the truck state. Its response must show the pulled
                // chassis on che 720.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);
                // Pulling while idle leaves the truck on the idle form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // HAS_SPECIFIC_TRAILER means a named chassis is attached, which is distinct from a
                // nominated trailer.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                // Under the default configuration a pull of a chassis already attached to another
                // truck is rejected, and the error text names the holding truck 720.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'TEST0000001 is not valid it is already being used by 720')]", inContext);
                // A rejected pull leaves truck 724 on the fetch-trailer form rather than advancing
                // it.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>"
                        , "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);

                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che2);
                HasTrailer trailer2 = che2.getCheECState().getHasTrailerEnum();
                String trail2 = che2.getCheECState().getAttachedChassisId();
                // Truck 724 keeps its nominated state and chassis TEST0000003 after the rejected
                // pull, so a failed pull changes neither truck.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER,trailer2);
                TestCase.assertEquals("TEST0000003",trail2);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsAttachedChassisDifferentToNominatedAllowAttachedPull(){
        // ALLOW_ATTACHED_PULL is the only difference from the previous test, and it turns the same
        // rejected pull into a successful one.
        CacheTemplate template = new CacheTemplate(TestConfiguration.ALLOW_ATTACHED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
                                                                                                CheNaturalKey.get("724"), context);
                prepareTrucks(context);

                // truck 720 pulls chassis TEST0000001 while idle
                pullOtherSpecificChassis(context);

                // The nominated job must be in place here as well, because the pull is sent from
                // the fetch-trailer form.
                assertReceiveNominatedChassisJob(context);

                // truck 724 pulls the chassis attached to truck 720, which is allowed here
                pullSpecificChassis(context);
            }

            private void pullOtherSpecificChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                // With attached pulls allowed, the same message that fails under DEFAULT reports
                // no error.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // After a successful pull, truck 724 moves from the fetch-trailer form to the
                // empty-to-origin form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>"
                        , "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // Once the chassis is taken, truck 720 drops to HAS_A_TRAILER with an empty
                // chassis id, so it still counts as having a trailer but no specific one.
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER,trailer1);
                TestCase.assertEquals("",trail1);

                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che2);
                HasTrailer trailer2 = che2.getCheECState().getHasTrailerEnum();
                String trail2 = che2.getCheECState().getAttachedChassisId();
                // The chassis moves to truck 724 as a specific trailer, replacing its nominated
                // TEST0000003.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer2);
                TestCase.assertEquals("TEST0000001",trail2);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsHousekeepingChassisWorkflow(){
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // Both blocks get the same yard block type, 3, so that the prepared move from
                // AF211 to CF241 is a housekeeping move between them.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                // Work instruction 1 moves TEST0000001 from AF211 to CF241. This gives truck 720
                // the housekeeping job.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                // The housekeeping job must reach truck 720 before the pull, so the pull is sent
                // from the empty-to-origin form.
                assertReceiveHousekeepingJob(context);

                // truck 720 pulls chassis TEST0000001 for the housekeeping move
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Before the pull, truck 720 must have no trailer, so the attachment checked
                // afterwards can only come from this pull.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER,trailer);
                TestCase.assertEquals("",trail);

                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // Here the chassis id matches the container's id, so a successful pull puts
                // TEST0000001 on the truck as the carried container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='720']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "//position[@PPOS='CF241']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsPlannedHKChassisDifferentToDispatchedHousekeepingChassis(){
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                // Work instruction 3 must exist, because it is the plan that the swapped chassis
                // is matched against.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                prepareChassis("TEST0000001", context);
                // TEST0000003 must exist as a chassis for the swap to go through.
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);

                assertReceiveHousekeepingJob(context);

                // truck 720 pulls chassis TEST0000003 instead of the planned one
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                // Pulling a chassis other than the planned TEST0000001 is accepted as a swap. The
                // display message reports the swap rather than an error.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3')]", inContext);

                // After the swap, the job carries TEST0000003, so the work instruction now follows
                // the pulled chassis.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='720']", inContext);
                // The destination reported after the swap is L27, not the CF241 that was prepared
                // for TEST0000001, so it comes from the swapped unit's own setup.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "//position[@PPOS='L27']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // This check is on truck 724, not 720. The swap must not hand a trailer to the
                // other truck.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER,trailer1);
                TestCase.assertEquals("",trail1);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsChassisDifferentToDispatchedHousekeepingChassis()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                // No move is prepared for work instruction 3 in this test. The assertNotNull
                // therefore checks that the default configuration already holds it, and the pull
                // below depends on that.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                // The pull must come after assertReceiveHousekeepingJob. It targets the dispatched
                // job at AF211, and it only makes sense once the truck has that job.
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                //Done to swap the container to TEST0000003
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
                // Each 2609 request re-reads truck 720's current form. The three checks show that
                // the swapped container is now the one carried, the truck itself is the position,
                // and the form has moved on to laden-to-destination.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='720']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                // The trailer state is checked on 724, not on 720, the truck that did the pull.
                // This confirms that 724 has no trailer attached.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                // An empty string, not null, is what the code expects when no chassis is attached.
                TestCase.assertEquals("", trail);
            }
        };
        // initAndExecute sets up the cache and then calls execute. The assertions inside execute
        // are what make the test fail.
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsChassisDifferentToDispatchedHousekeepingCassette()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                // The only difference from the first test is that the dispatched unit is prepared
                // as a cassette. Pulling a plain chassis in its place must be rejected on type.
                prepareCassette("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

                // After the rejection nothing may change. The truck still shows TEST0000001 and
                // stays on the empty-to-origin form.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for trailer: TEST0000003 is the wrong type, need a cassette')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsDispatchedHKChassisDifferentToDispatchedHousekeepingChassis()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                // A second move is prepared for TEST0000003 at AF209. It is dispatched to truck
                // 724 but never pulled, so its chassis is tied to a job without being attached to
                // a truck.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF209", _workInstructionKeyHolder3, "CF230", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                assertReceiveHousekeepingJob2(context);
                pullSpecificChassis(context);
            }

            // This dispatches work instruction 3 to truck 724 and checks that it reaches the
            // empty-to-origin form with no trailer yet.
            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                // A chassis that is only dispatched to another truck's job still allows the swap.
                // This is the contrast with the attached-chassis test below.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='720']", inContext);
                // CF230 is the destination of work instruction 3. After the swap, truck 720 is
                // expected to show that destination, which suggests the swap takes over the other
                // job's routing.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='CF230']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
                // Truck 724's job was consumed by the swap, so it is expected to drop back to the
                // idle form.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsAttachedHKChassisDifferentToDispatchedHousekeepingChassis()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                // Unlike the previous test, truck 724 actually pulls TEST0000003 before 720 tries
                // to. The chassis is attached to 724, not merely dispatched.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                assertReceiveHousekeepingJob2(context);
                pullSpecificChassis(context);

            }
            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                // The pull names PPOS AF209, although this test prepared the move from AF212. The
                // test expects 'No Error', so the position sent here is not the one this test set
                // up.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF209' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//position[@PPOS='724']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//position[@PPOS='CF242']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                // The che reference fetched before the pull is reused here. The asserted attached
                // state is seen through that same object, so it reflects the update without a
                // fresh lookup.
                HasTrailer trailer2 = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer2);
                TestCase.assertEquals("TEST0000003", che.getCheECState().getAttachedChassisId());

            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                // TEST0000003 is now attached to truck 724, so truck 720's pull must be refused.
                // The test checks only the start of the message, because the text that follows
                // names the other user.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'TEST0000003 is not valid it is already being used by')]", inContext);
                // After the refusal, truck 720 must still hold its original job: TEST0000001 from
                // AF211 to CF241, on the empty-to-origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='AF211']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='CF241']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
                // Truck 724 must keep its specific trailer. A refused pull from another truck must
                // not detach it.
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che2);
                HasTrailer trailer2 = che2.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer2);
                TestCase.assertEquals("TEST0000003", che2.getCheECState().getAttachedChassisId());
            }
        };
        template.initAndExecute();
    }

	// Sends a trailer-selection form naming TEST0000001 and expects the idle form back; the checks
	// that follow always read truck 724, whatever inEqid is.
	private void assertPickNominatedChassis(final String inEqid, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_TRUCK_IDLE']", inContext);

		// A 2609 request for 724 must return TEST0000001 as its chassis before the domain state is
		// checked.
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>",
				"//che[@CHASSIS='TEST0000001']", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
		String trail = che.getCheECState().getAttachedChassisId();
		// Picking a chassis by id gives HAS_SPECIFIC_TRAILER, not a nominated one.
		assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
		assertEquals("TEST0000001", trail);
	}

	// Same steps as assertPickNominatedChassis, but for TEST0000002.
	private void assertPickNominatedChassis2(final String inEqid, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='" + "TEST0000002" + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_TRUCK_IDLE']", inContext);

		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>",
				"//che[@CHASSIS='TEST0000002']", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
		String trail = che.getCheECState().getAttachedChassisId();
		assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
		assertEquals("TEST0000002", trail);
	}

	@Test
	/**
	 * Wrong Chassis - differs from dispatched housekeeping chassis and pull a nominated chassis
	 *
	 */
	public void testTruckPullsNominatedChassisDifferentToDispatchedHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				// Blocks AF and CF get type 3 before moves into those positions are prepared.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A01.A", _workInstructionKeyHolder2, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF209", _workInstructionKeyHolder3, "CF238", context);

				prepareChassis("TEST0000001", context);
				prepareChassis("TEST0000003", context);
				// Container 3 is nominated with chassis 2 and work instruction 2 for truck 724;
				// both chassis above must already exist.
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
						CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				// Dispatch checks run in this order: nominated-chassis job first, housekeeping job
				// second.
				assertReceiveNominatedChassisJob(context);
				assertReceiveHousekeepingJob(context);

				// The pull runs only after both trucks hold their jobs, since the swap acts on
				// dispatched work.
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";


				// The pull names chassis TEST0000003 at AF211, where TEST0000001 sits, so the
				// response must report the swap; the match uses contains(), so surrounding text in
				// the display message may change freely.
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
				// Each 2609 request for 720 checks one part of its new job: container, carried
				// position, destination and form.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='720']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='CF238']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				// The trailer state is checked on truck 724, not on 720 that sent the pull, so
				// this covers the effect of 720's swap on the other truck.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				String trail = che.getCheECState().getAttachedChassisId();
				// After the swap, 724 keeps TEST0000003 as a nominated trailer rather than a
				// specific one, unlike the state asserted in assertPickNominatedChassis.
				assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
				assertEquals("TEST0000003", trail);
			}
		};
		// initAndExecute builds the cache and then runs execute; assertions inside fail the test.
		template.initAndExecute();
	}

	/**
	 * Truck pulls a chassis other than the dispatched housekeeping chassis, where the two chassis differ in size.
	 *
	 */
	@Test
	public void testTruckPullsDifferentSizeDispatchedHKChassisDifferentToDispatchedHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);

				// The 20-foot chassis against the standard one is the size difference under test.
				prepare20footChassis("TEST0000001", context);
				prepareChassis("TEST0000003", context);

				prepareTrucks(context);

				// The truck 724 job is dispatched and checked before the housekeeping job, so 724
				// already has work when 720 pulls.
				assertReceiveHousekeepingJob2(context);
				assertReceiveHousekeepingJob(context);

				pullSpecificChassis(context);
			}

			private void assertReceiveHousekeepingJob2(final IEcn4Context inContext) throws Ecn4Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only work instruction 3 goes to truck 724; the third argument is passed as null.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
						Arrays.asList(_workInstructionKeyHolder3), null);

				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				// Before any pull, 724 must have no trailer, so any later trailer state comes from
				// the pull.
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
			}


			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";


				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				String trail = che.getCheECState().getAttachedChassisId();
				// Here the chassis differ in size (TEST0000001 is 20-foot), so 724 ends with no
				// trailer at all.
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				// With no trailer, the attached chassis id is an empty string, not null; the
				// assertion depends on that.
				assertEquals("", trail);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				// Truck 724 is left holding the job for TEST0000001, the container that 720's pull
				// swapped out.
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsContainerDifferentToDispatchedChassisHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);

				prepareChassis("TEST0000001", context);
				prepareMarriedChassis(context);

				prepareTrucks(context);

				assertReceiveHousekeepingJob2(context);
				assertReceiveHousekeepingJob(context);

				pullSpecificChassis(context);
			}

			private void prepareMarriedChassis(IEcn4Context inContext) {

				final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				assertNotNull(chassis);
				// Equipment type 40CZ together with Q type 'C' is what the next assertion relies
				// on to make TEST0000002 count as a chassis.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				assertTrue(chassis.isChassis());

				// The chassis is moved to AF212, the origin of the TEST0000003 move, so the
				// container and chassis share a slot.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "AF212", inContext);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);

				// Links container TEST0000003 to chassis TEST0000002 by its natural key string,
				// making the pair married before dispatch.
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
						_containerNaturalKey2.toString()), inContext);
			}

			private void assertReceiveHousekeepingJob2(final IEcn4Context inContext) throws Ecn4Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
						Arrays.asList(_workInstructionKeyHolder3), null);

				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
			}


			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF212' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</messagew>";


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				String trail = che.getCheECState().getAttachedChassisId();
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				assertEquals("", trail);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);

			}
		};
		template.initAndExecute();
	}

    @Test
    public void testTruckPullsChassisDifferentToDispatchedContainerHousekeepingChassis() {
        // Each test builds its own CacheTemplate over the default configuration; all setup and
        // checks run inside execute, which initAndExecute calls once the cache is initialised.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // Blocks AF and CF are given the same block type in every test before any moves
                // are prepared from AF slots to CF slots.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareMarriedChassis(context);
                prepareTrucks(context);
                // The order matters: CHE 724 is dispatched the TEST0000003 job before the base
                // housekeeping job is received, so each truck holds a different chassis job when
                // the pull is checked.
                assertReceiveHousekeepingJob2(context);
                assertReceiveHousekeepingJob(context);
                pullSpecificChassis(context);
            }

            private void prepareMarriedChassis(IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(chassis);

                // The equipment type alone does not make the record a chassis; the qualifier 'C'
                // is also set, and isChassis() is asserted right after to confirm both updates
                // took effect.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                TestCase.assertTrue(chassis.isChassis());
                // The chassis is placed at AF212, the same slot as TEST0000003, which is the
                // position the married container is prepared to move from.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "AF212", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // The chassis link is written by natural key and not through the loaded object, so
                // it marries TEST0000003 to the chassis TEST0000002.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey2.toString()), inContext);

            }


            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                // After dispatch, CHE 724 must be broadcast the empty-to-origin form and must
                // still have no trailer, so the tests start from a truck without a chassis.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // inputMsg is built but never sent; the test drives the CHE only through the 2609
                // requests below, so the pull of TEST0000001 by CHE 724 is never submitted.
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                // Both 2609 requests reuse MSID 8; the first checks the form CHE 724 is on and the
                // second checks that its job still carries TEST0000003.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                // An empty attached chassis id, not null, is what the CHE state reports when no
                // chassis is attached.
                TestCase.assertEquals("", trail1);

                // CHE 720 must still be holding the TEST0000001 job after CHE 724's steps, so work
                // dispatched to one truck is not taken over by another.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
            }


        };
        template.initAndExecute();

    }



    @Test
    public void testTruckPullsWrongLineOpHKChassisDifferentToDispatchedHousekeepingChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                // A line operator is set only on TEST0000001, so pulling chassis TEST0000003 for
                // that job gives a line operator mismatch instead of a swap.
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

                // A rejected pull leaves CHE 720 on its original TEST0000001 job and on the
                // empty-to-origin form, as the next two requests check.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


                // CHE 724 is checked even though it was never dispatched in this test; it must
                // still have no trailer and an empty chassis id.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }


        };
        template.initAndExecute();

    }

    @Test
    public void testTruckPullsWrongLineOpHKDispatchedChassisDifferentToDispatchedHousekeepingChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                // Unlike the previous test, CHE 724 is dispatched the TEST0000003 job here, and
                // that changes the pull result from a rejection into a swap of the two jobs.
                assertReceiveHousekeepingJob2(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

                // The expected text is matched with contains(), so the whole phrase, including
                // "yard-Admin 3 1", must appear within the displayMsg content.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Container TEST0000001 is swapped with "
                                + "TEST0000003 yard-Admin 3 1')]", inContext);

                // After the swap, CHE 720 carries the TEST0000003 job and moves on to the
                // laden-to-destination form, so the pull counts as completed.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // CHE 724 ends with no trailer and an empty chassis id even though its job was
                // swapped away.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }

            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
            }

        };
        template.initAndExecute();

    }



    @Test
    public void testTruckPullsDifferentSizeHKChassisDifferentToDispatchedHousekeepingChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                // TEST0000001 gets a 20-foot chassis while TEST0000003 keeps the default from
                // prepareChassis, so the pulled chassis fails on size and not on line operator.
                prepare20footChassis("TEST0000001",  context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

                // Here the pull is rejected as not valid for the job, and CHE 720 stays on
                // TEST0000001 and on the empty-to-origin form.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'TEST0000003 is not valid for the job')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }


        };
        template.initAndExecute();

    }

    @Test
    public void testTruckPullDifferentDispatchedChassisToDispatchedHouseKeepingChassis() {
        // Every step below runs inside one CacheTemplate context. The order matters because each
        // step asserts the job-step state left by the step before it.
        new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException
            {
                IEcn4Context context = inBootstrap.getContext();

                // Block types are set before chassis positions are assigned, so that the 289A rows
                // are known when the chassis and trucks reference them.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                // Chassis must exist before prepareWorkInstructions builds moves for them, and
                // trucks are made available last so that no dispatch happens without work.
                prepareChassis(context);
                prepareWorkInstructions(context);
                prepareTrucks(context);

                // Dispatching each truck to exactly one instruction should yield the
                // empty-to-origin form and the TO_ROW_TO_COLLECT_CNTR state.
                assertReceiveJobOn150(context);

                assertReceiveJobOn151(context);

                // Both trucks must reach AT_ROW_TO_COLLECT_CNTR before 150 tries to pull the other
                // truck's chassis.
                assertDrive150EmptyToRow(context);

                assertDrive151EmptyToRow(context);

                // Truck 150 was dispatched for TEST0000002's move but TEST0000001 is offered here,
                // so this step relies on the swap prompt and its confirmation. prepareChassis must
                // have given both chassis the same line operator first.
                assert150PullLadenChassisFromDifferentSpot(context);

                assert150DriveLadenChassis(context);
            }


            private void assertReceiveJobOn150(IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn151(IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("151"),
                        Arrays.asList(_workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // CTM driver (150) is hooked on laden chassis and drives it to the destination
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // The status stays TO_ROW_TO_DROP_CNTR after the driver reports leaving with the
                // laden chassis, while the returned form is already FORM_TRUCK_LADEN_AT_DEST.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromDifferentSpot(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // CTM driver (150) is already at Yard, hooked onto Laden chassis and asked to pull - swap warning is triggered.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000002'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // The swap prompt must name TEST0000001 first and TEST0000002 second, followed by
                // the work queue "yard-Admin" and the two "1" values. Changing either move number
                // or the queue name in prepareWorkInstructions changes this expected text.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(.,'Container TEST0000001 is swapped with TEST0000002 yard-Admin 2 1')]",
                        inContext);


                // CTM driver (150) is already at Yard, hooked onto Laden chassis, substitution confirms
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // After the substitution is confirmed, truck 150 has collected a chassis and is
                // heading to drop it, so the step status moves from collecting to dropping.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // Drive 150 on the way to the row
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                // 150 is at the row (to collect laden Chassis)
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive151EmptyToRow(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // Drive 151 on the way to the row
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='151' action='B'>" +
                        "    <position PPOS='289A06.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                // 151 is at the row (to collect laden Chassis)
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareTrucks(IEcn4Context inContext) {

                String[] eqids = new String[]{"150", "151"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The enum ordinals are stored as long values in the raw fields, so reordering
                    // CheKind or CheOperatingMode would change what is written here.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // Login must come before the availability message, because each one is sent as
                    // a separate request.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // TRAL='N' reports the truck as having no trailer when it becomes available.
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Turns TEST0000002 and TEST0000001 into 40CZ chassis with Q_EQUIPMENT_TYPE 'C' and
            // places them at 289A02.A and 289A06.A. Each chassis is checked with isChassis()
            // before it is positioned.
            private void prepareChassis(IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(
                        chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext
                );
                DomainModelTestUtil.update(
                        chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext
                );
                TestCase.assertTrue(chassis.isChassis());
                // This position must match the origin used in prepareMove and the PPOS sent by
                // truck 150 in assertDrive150EmptyToRow.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "289A02.A", inContext);

                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassis2);
                DomainModelTestUtil.update(
                        chassis2,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext
                );
                DomainModelTestUtil.update(
                        chassis2,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext
                );
                TestCase.assertTrue(chassis2.isChassis());
                // This position must match the origin of the second work instruction and the PPOS
                // sent by truck 151.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A06.A", inContext);


                // set same line operator for Substitution
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey2, _containerNaturalKey1)) {
                    DomainModelTestUtil.update(
                            key,
                            Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),
                            inContext
                    );
                }
            }


            // Builds two yard moves in the "yard-Admin" queue, both with move number 1.0:
            // instruction 1 moves TEST0000002 from 289A02.A to R01-73, and instruction 2 moves
            // TEST0000001 from 289A06.A to R01-75. The queue name and move numbers appear in the
            // swap text asserted later.
            private void prepareWorkInstructions(IEcn4Context inContext) {

                // prepareMove must run before the updates below, because they address the work
                // instruction through its key holder.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "289A02.A", _workInstructionKeyHolder1, "R01-73", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()),
                        inContext);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
                        inContext);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
                        inContext);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A06.A", _workInstructionKeyHolder2, "R01-75", inContext);
                // This looks up the same "yard-Admin" queue again, so both instructions share one
                // queue reference.
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()),
                        inContext);

                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
                        inContext);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
                        inContext);
            }
        }.initAndExecute();
    }

    // Reads the container's next work instruction inside a read action and returns whatever that
    // action produces.
    private WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        AbstractAction <WorkInstruction> getNextWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                inResult.setResultValue(inContainer.getNextWorkInstruction(inContext));
            }
        };
        ActionResult<WorkInstruction> actionResult = getNextWorkInstruction.execute();
        return actionResult.getResultValue();
    }

    private void prepareTrucks(IEcn4Context inContext) {

        String[] eqids = new String[]{"724", "720"};
        for (String eqid : eqids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
        }
    }

    private void assertReceiveHousekeepingJob(IEcn4Context inContext) throws Ecn4Exception {

        // Dispatch is called directly with a null chassis, so no trailer is nominated and truck
        // 720 is expected to have none.
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

        dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);

        assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che1);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
    }

    private void assertReceiveNominatedChassisJob(IEcn4Context inContext) throws Ecn4Exception {

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Passing TEST0000003 as the chassis nominates it, so the truck is sent to fetch that
        // trailer first instead of driving empty to the origin.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey3);

        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);

        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che1);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        String trail1 = che1.getCheECState().getAttachedChassisId();
        assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
        // The attached chassis id must equal the nominated chassis key passed to dispatch.
        assertEquals("TEST0000003", trail1);
    }


    private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
            String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='" + inEqid + "' TRAL='N'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";
            Document outputMessage = sendRequest(inputMsg, inContext);
            assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Unlike becomeAvailableTruckEquipmentNoChassisAttached, this message sends no TRAL attribute,
    // pool or login.
    private void unavailableEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void prepareCassette(@NotNull String inEquipmentID,
                                 IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        // The equipment type and the qualifier are set in two separate updates. The
        // isCassette/isChassis assert after them checks the combined result: qualifier 'S' gives a
        // cassette and 'C' gives a chassis.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('S')), inContext);
        assertTrue(container.isCassette());
    }

    private void prepareChassis(@NotNull String inEquipmentID,
                                IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('C')), inContext);
        assertTrue(container.isChassis());
    }

    private void prepare20footChassis(@NotNull String inEquipmentID,
                                      IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        // Type CT20 with qualifier 'C' still gives a chassis. Only the type code differs from
        // prepareChassis.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CT20"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('C')), inContext);
        assertTrue(container.isChassis());
    }

    /**
     * This is the same as prepareNominatedChassis except that the equipment qualifier is 'S', so
     * the unit must report isCassette() rather than isChassis().
     */
    private void prepareNominatedCassette(@NotNull ContainerNaturalKey inChassisKey,
                                          @NotNull ContainerNaturalKey inContainerKey,
                                          @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKey,
                                          @NotNull CheNaturalKey inCheNaturalKey,
                                          IEcn4Context inContext) {

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inChassisKey, inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('S')), inContext);
        assertTrue(chassis.isCassette());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState cheEcState = che.getCheECState();
        assertNotNull(cheEcState);
        // Setting CHASSIS_FETCH_REQ to "Y" on the CHE means the truck has to fetch a chassis. The
        // container is then reserved for that CHE and flagged in USERB, and the work instruction
        // names the chassis. All four updates are needed for the nominated flow.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheECStateBizMetafield.CHASSIS_FETCH_REQ, "Y"), inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, che.getCheId()), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.USERB, "Y"), inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKey.getKey(), inContext);
        assertNotNull(workInstruction);
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, chassis.getEquipmentId()), inContext);
    }

    private void prepareNominatedChassis(@NotNull ContainerNaturalKey inChassisKey,
                                         @NotNull ContainerNaturalKey inContainerKey,
                                         @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKey,
                                         @NotNull CheNaturalKey inCheNaturalKey,
                                         IEcn4Context inContext) {

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inChassisKey, inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('C')), inContext);
        assertTrue(chassis.isChassis());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState cheEcState = che.getCheECState();
        assertNotNull(cheEcState);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheECStateBizMetafield.CHASSIS_FETCH_REQ, "Y"), inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, che.getCheId()), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.USERB, "Y"), inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKey.getKey(), inContext);
        assertNotNull(workInstruction);
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID,
                chassis.getEquipmentId()), inContext);
    }

    private void marryContainersToChassis(@NotNull Container inChassis, @NotNull IEcn4Context inContext, @NotNull Container... inContainers) {
        // Each call takes a fresh combo id, starting at 1 because the field starts at 0. The
        // chassis and every container passed in share that id, so two calls never merge their
        // units into one combo.
        _unitComboID++;
        for(final Container inContainer : inContainers) {
            // The combo id is written by field name through Ecn4Util.setValue, which bypasses
            // DomainModelTestUtil.update. A rename of "_unitCombo" or "_eqUnitRole" in Container
            // breaks this helper only at run time.
            Ecn4Util.setValue(inContainer, "_unitCombo", _unitComboID);
            DomainModelTestUtil.update(inContainer, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inChassis.getEquipmentId()), inContext);
        }
        Ecn4Util.setValue(inChassis, "_unitCombo", _unitComboID);
        // The chassis gets the CARRIAGE role, stored as the Long form of the enum's serial value.
        // The containers keep their role and only point at the chassis through the CHASSIS field.
        Ecn4Util.setValue(inChassis, "_eqUnitRole", Long.valueOf(EqUnitRoleEnum.CARRIAGE.toSerialValue()));
    }

    @Test
    public void testTruckPullLadenChassisAndProgressUpdateByPDS() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                IEcn4Context context = inBootstrap.getContext();
                // Order matters here. The container is mounted and placed at 293A05 before
                // prepareChassis retypes "TEST0000001" as a chassis, and both happen before the
                // work instruction is built from that slot.
                mountContainerOntoChassis(context);

                prepareTrucks(context);
                prepareChassis("TEST0000001", context);

                // Both yard blocks are set to type 3 before any dispatch, since the truck flow
                // below expects them. The value 3 is passed through as it stands.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);

                prepareWorkInstructions(context);

                // The first dispatch must land the truck on the empty-to-origin form, and in the
                // job step for driving to the row to collect.
                assertReceiveJobOnTruck("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

                // The pull at the origin 293A05 moves the truck to the laden-to-destination form.
                // The position update at 293A06, the work instruction's destination, then gives
                // the laden-at-destination form.
                pullChassis("724", "293A05", "FORM_TRUCK_LADEN_TO_DEST", context);
                updatePositionUpdate("724", "293A06", "FORM_TRUCK_LADEN_AT_DEST", context);
            }

            // This local copy hides the outer prepareChassis of the same signature and uses
            // TestCase asserts. The effect is the same: type BC40 with qualifier 'C', so
            // isChassis() must hold.
            private void prepareChassis(@NotNull String inEquipmentID,
                                        IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                        Character.valueOf('C')), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void mountContainerOntoChassis(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // "TEST0000001" is mounted on chassis "TEST0000004" and placed at 293A05, which is
                // the origin slot used for the move and the pull.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);
                Map<MetafieldId, Object> mapC = new HashMap<>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
            }

            private void prepareWorkInstructions(IEcn4Context inContext) {
                // The move runs from 293A05 to 293A06 under the fixed work instruction key. The
                // following updates then make it a YARD move, number 1, in the "yard-Admin" queue,
                // so dispatch can find it for the truck.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "293A05", _workInstructionKeyHolder1, "293A06", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue);

                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1)), inContext);
            }

            private void assertReceiveJobOnTruck(String inTruckId, String inExpectedForm, IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                assertFormAfterDispatchXpath(CheNaturalKey.get(inTruckId), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='" + inExpectedForm + "']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                TestCase.assertNotNull(che);
                // The job step is checked only for the empty-to-origin form; other forms assert
                // just the formId.
                if ("FORM_TRUCK_EMPTY_TO_ORIGIN".equals(inExpectedForm)) {
                    TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum()); // Should be in the right JobStep
                }
            }

            private void updatePositionUpdate(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Builds a type-2630 ProgressUpdate for the truck at PPOS inLocation; the response
                // must carry the expected formId, here the arrival form once the truck reports the
                // work instruction's destination slot.
                String inputMsg = "<message type='2630'  MSID='8'>  <che CHID='" + inTruckId + "' action='ProgressUpdate'>    <position PPOS='" + inLocation + "' />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
            }

            private void pullChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Step one of the pull: a type-2630 Pull with JPOS='CTR' at the origin slot. The
                // only check is that the reply reports no error; the form change is checked by the
                // follow-up message.
                String inputMsg = "<message type='2630'  MSID='8'>  <che CHID='" + inTruckId + "' action='Pull'>    <position PPOS='" + inLocation + "' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                // Step two sends a type-2609 message that asks for the truck's current form. The
                // CHID is fixed to "724" rather than taken from inTruckId, so this helper only
                // holds for that truck.
                final String s = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(s, "/message[@formId='" + inExpectedForm + "']", inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                TestCase.assertNotNull(che1);
                // After the pull the truck must record a specific trailer, and the attached
                // chassis id must equal the container key "TEST0000001". That container was made a
                // chassis by prepareChassis, so the pulled unit is the chassis itself.
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals(_containerNaturalKey1.toString(), che1.getECState().getAttachedChassisId());
            }
        }.initAndExecute();
    }

    @Test
    public void testTruckPullBareChassisWhenDispatchedLadenConatiner() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                final IEcn4Context context = inBootstrap.getContext();
                mountContainerOntoChassis(context);
                prepareTrucks(context);
                // TEST0000001 is both CHASSIS_1 and _containerNaturalKey1, so this turns the
                // equipment already placed at 293A06 into a chassis; pullChassis later expects
                // that same id as the attached chassis.
                prepareChassis(CHASSIS_1, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "293A06", context);
                // Blocks AF and CF are both set to type 3 so the source and target blocks of the
                // move share one block type.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(container);
                // Work instructions are prepared after the container, chassis and yard blocks are
                // set up, since prepareMove reads the container's current slot 293A05.
                prepareWorkInstructions(context);
                // The truck is dispatched to the laden container on CHASSIS_4 first; only then is
                // a different bare chassis pulled, which is the case this test covers.
                assertReceiveJobOnTruck("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
                /**
                 * Pulls the chassis from the slot.
                 */
                pullChassis("724", "293A06", "FORM_TRUCK_PARK_TRAILER", context);

                // Parking at 293A07 rather than back at 293A06 checks that the park action clears
                // the trailer from the truck; the response must return the driver to
                // FORM_TRUCK_EMPTY_TO_ORIGIN for the still-pending job.
                assertAcknowledgesParkingChassis("724", "293A07", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
              }

              private void assertAcknowledgesParkingChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
              final String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                      "  <che CHID='" + inTruckId + "' action='Park'>" +
                      "    <position PPOS='" + inLocation + "'/>" +
                      "  </che></message>";

              assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
              Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
              TestCase.assertNotNull(che1);
              HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
              TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
          }

          private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
              TestCase.assertNotNull(container);
              // Both the equipment type and its Q type must be set before isChassis reports true;
              // setting only one leaves the assertion below failing.
              DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
              DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
              TestCase.assertTrue(container.isChassis());
          }

          private void mountContainerOntoChassis(IEcn4Context inContext) {
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
              TestCase.assertNotNull(container);
              // Mounting CHASSIS_4 under container 3 makes the dispatched job a laden container on
              // a chassis, distinct from the bare chassis pulled later.
              DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CHASSIS_4), inContext);
              Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
              mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
              DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
          }

          /**
           * Creates a work instruction for the truck driver job to receive
           */
          private void prepareWorkInstructions(IEcn4Context inContext) {
              // The move runs from 293A05, the slot given to container 3 in
              // mountContainerOntoChassis, to CF241; the two slots must agree or dispatch will not
              // find the container.
              WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A05", _workInstructionKeyHolder3, "CF241", inContext);
              WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
              TestCase.assertNotNull(workQueue);
              // Move kind, queue and move number are set one field at a time, each as its own
              // update on the same work instruction.
              DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
              DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
              // The move number is stored as a double, so 1d is passed rather than an int.
              DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
          }

          /**
           * Start job on the truck and receive its first job
           * @param inTruckId Truck Id
           * @param inExpectedForm expected form Id on the truck message
           */
          private void assertReceiveJobOnTruck(String inTruckId, String inExpectedForm, IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
              assertFormAfterDispatchXpath(CheNaturalKey.get(inTruckId), Arrays.asList(_workInstructionKeyHolder3), "/message[@formId='" + inExpectedForm + "']", inContext);
              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
              TestCase.assertNotNull(che);
              // The job step is checked only for the empty-to-origin form; other forms leave the
              // step state unchecked.
              if ("FORM_TRUCK_EMPTY_TO_ORIGIN".equals(inExpectedForm)) {
                  TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
              }

          }

          // Pulls by chassis id with an empty PPOS, so the chassis is found by id rather than by
          // slot; success is read from a displayMsg containing 'No Error' instead of a form id.
          private void pullByChassisId(String inTruckId, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws IOException, SAXException, XpathException {
              final String inputMsg ="<message type='2630' MSID='8'>" +
                      "  <che CHID='" + inTruckId + "' action='Pull'>" + "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                      "  </che></message>";
              assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
          }

          private void pullChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
              final String inputMsg = "<message type='2630'  MSID='8'>" +
                      "  <che CHID='" + inTruckId + "' action='Pull'>" +
                      "    <position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                      "  </che></message>";

              // The reply to a pull must switch the driver to the park-trailer form before the
              // trailer state is checked.
              assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
              Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
              TestCase.assertNotNull(che1);
              HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
              // After the pull the truck must report a specific trailer, not merely some trailer.
              TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
              // The attached chassis id must match _containerNaturalKey1, the equipment updated to
              // slot 293A06 and typed as a chassis earlier in the test, not CHASSIS_4 that carries
              // the laden container.
              TestCase.assertEquals(_containerNaturalKey1.toString(), che1.getECState().getAttachedChassisId());
          }
        };
        template.initAndExecute();

    }


    /**
     * This method is to Prepare Geodetic Data for the AF211 and 303A16 locations.
     */
    private static void prepareGeodeticData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Both bins share latitude, height and heading and differ only in longitude by 0.001;
        // AF211 is mapped as Wheeled and 303A16 as Straddle.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "AF211", "Wheeled", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Straddle", false);

    }
}
