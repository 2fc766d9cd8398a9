/*
 * Drives a truck's XML RDT state machine through outbound and inbound container moves and checks
 * how it reacts both to truck and crane messages and to direct domain model updates. Each test
 * builds an anonymous CacheTemplate whose execute method sets up the yard, a chassis, the
 * container and its work instructions, logs the truck in (and, for inbound moves, a crane), then
 * runs step helpers in a fixed order. Every step sends an XML message or changes the domain model,
 * then checks the reply form id and the che's job step status, so each step relies on the state
 * the previous one left behind. The class-level helpers and the final natural-key fields are
 * shared by all tests.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;
import static com.talbero.ecn4.xmlrdt.impl.XmlRdtFormIds.*;

/**
 * Because this TestNG annotation is on the class, each public method joins the xmlrdt group. The
 * private helpers further down are not picked up as tests.
 */
@Test(groups = {"xmlrdt"})

public class DomainModelEventXmlRdtStateMachineInteractionSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Truck drives empty to L27 and confirms lane A. A second work instruction to L27A01.A exists for the container.
	 * A domain model container position update to L27A01.A (drop to ITV) then moves the truck to drive laden
	 * to the row, and the truck arrives laden at 303A01.
	 */
	@Test
	public void testDomainModelDropToITV() throws IOException {

		// Setup and assertions all run inside execute, and the template is started by
		// initAndExecute at the end of the test method. The step helpers are private to this
		// anonymous class, so each test can give the same step names its own messages and
		// expectations.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Pairs stack block M27 with transfer zone block L27. The container's origin is in
				// M27, yet the truck is sent to L27, so without this record the drive to L27 would
				// not match the job.
				setTransferZoneAssociation("M27", "L27", context);
                // Must come before the truck logs in, because
                // becomeAvailableTruckEquipmentChassisAttached sends this chassis key as the TRAL
                // attribute.
                prepareChassis(_chassisNaturalKey, context);

				// The container goes to location type 'V' at TESTVSL with its chassis cleared. The
				// cleared chassis is what lets assertDomainModelDropToITV check a blank chassis
				// first and the chassis key after the drop.
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				containerValues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				// Work instruction 1 gets move number 2.0 and work instruction 2 (below) gets 1.0.
				// Both have their TRAN gkey cleared, which is why the empty drive sends no TRAN
				// number.
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				// Container starts at M27F35.A for work instruction 1. 303A01.A is the row the
				// truck later reports when it arrives laden.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", context);
                // A second work instruction for the same container, aimed at L27A01.A inside the
                // transfer zone. Its work execution is moved to CARRY_UNDERWAY below.
                WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1L, 1.0, "L27A01.A", context);
				Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

				// The work instruction is read back by key so its work execution can be reached.
				// The move stage is written as a Long built from the enum ordinal.
				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
				assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long)WorkExecutionMoveStage.CARRY_UNDERWAY.ordinal()), context);

				// Sets the allowed move kinds for L27A01 before the truck is dispatched there.
				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);

				// Order matters from here on: login and availability, dispatch, empty drive, lane
				// confirmation, domain drop, laden drive, laden arrival. Each helper asserts the
				// job step status the next one starts from.
				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context); //login and receive job

				assertDriveEmptyToRow(context); //no TRAN number

                assertConfirmLane(context);

                assertDomainModelDropToITV(context);
                assertDriveLadenToRow(context);

                assertArriveLadenAtRow(context);

			}

			// Dispatches work instruction 1 to the truck and expects the empty-to-origin form in
			// reply. The che must then be heading to a row to collect the container.
			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			//Drive to the row without giving a lane - lane confirmation is requested
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Only PPOS L27 is given, with no lane attribute. The reply must be the lane
				// confirmation form, and the status stays TO_ROW_TO_COLLECT_CNTR because the truck
				// is not yet at the row.
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='L27'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_CONFIRM_TRUCK_LANE + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			//Confirm lane A at L27
			private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
                // Only checks that work instruction 1 still exists before the lane is confirmed.
                validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
				// Type 2633 answers the lane confirmation form with PPOS L27 and lane A.
				final String inputMsg = "<message type='2633' formId='" + FORM_CONFIRM_TRUCK_LANE + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				// Worked example: the confirmed L27 with lane A is stored as last yard position
				// L27A01, and the last position is that value with a "Y:" prefix, giving Y:L27A01.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_TRUCK_EMPTY_AT_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				assertEquals("L27A01", che.getCheECState().getLastYardPosition());
				assertEquals("Y:L27A01", che.getCheECState().getLastPosition());
			}

            // The state change here comes from the domain model alone, with no truck message.
            // Moving the container to L27A01.A through Updater.CACHE must broadcast the
            // laden-to-destination form to the truck and attach the chassis to the container.
            private void assertDomainModelDropToITV(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()),inContext);
                assertNotNull(container);
                // The chassis must still be blank before the update, so the later equality check
                // proves the position update set it.
                assertTrue(StringUtils.isBlank((String)container.getValue(ContainerArgoBizMetafield.CHASSIS)));

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", Updater.CACHE, inContext);

                // The state is looked up by its name string through StateId.find, rather than
                // through the form id constant used with StateId.get in the inbound tests.
                assertBroadcastMessageReceived(_cheTruckNaturalKey, StateId.find("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The work execution is fetched using work instruction 1's key, and its stage must
                // still be CARRY_UNDERWAY after the drop.
                WorkExecution we = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, _workInstructionKeyHolder1.getKey(), inContext);
                assert we != null;
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()),inContext);
                assertNotNull(container1);
                // After the drop to the truck, the container's chassis field must hold the chassis
                // key created by prepareChassis.
                assertEquals(_chassisNaturalKey.toString(), (String) container1.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

            // Sends no message. It only checks that the broadcast from the domain drop already
            // moved the che to TO_ROW_TO_DROP_CNTR.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}


            // Reports arrival at 303A01 lane A on the laden form. The reply must be the
            // laden-at-destination form with status AT_ROW_TO_DROP_CNTR.
            private void assertArriveLadenAtRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2633' formId='" + FORM_TRUCK_LADEN_TO_DEST + "' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='303A01' CHID='724' lane='A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_TRUCK_LADEN_AT_DEST + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };

		// Runs the template, and with it every step defined in execute above.
		cacheTemplate.initAndExecute();
	}


	/**
	 * Pick up job with PPOS and lane given goes straight to empty at origin
	 */
	@Test
	public void testOutboundTruckWorkFlowWhenLaneInfoIsProvided() throws IOException {

		// Same outbound setup as the first test, except that work instruction 2's execution stage
		// is not changed and no move kinds are set, because the flow stops at the empty arrival.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setTransferZoneAssociation("M27", "L27", context);
				prepareChassis(_chassisNaturalKey, context);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				containerValues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", context);
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1L, 1.0, "L27A01.A", context);
				Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

				// Login must come after the container and work instruction updates, so the
				// dispatched job reflects them.
				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context); //login and receive job

				assertDriveEmptyToRow(context);
			}

			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			//Drive/confirm lane with PPOS for truck driver
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// PPOS and lane arrive together, so the confirmation form is skipped. Worked
				// example: unlike the separate confirmation in the first test, which stored
				// L27A01, the last yard position here stays L27 and the last position is Y:L27.
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='L27' lane='A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_TRUCK_EMPTY_AT_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				assertEquals("L27", che.getCheECState().getLastYardPosition());
				assertEquals("Y:L27", che.getCheECState().getLastPosition());

			}

		};

		cacheTemplate.initAndExecute();
	}


	/**
	 * Pick up job with a blank lane asks the driver to confirm the lane
	 */
	@Test
	public void testOutboundTruckWorkFlowWhenValidPPOSAndBlankLaneIsGiven() throws IOException {

		// Same setup as the previous test. Only the content of the empty-drive message differs.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setTransferZoneAssociation("M27", "L27", context);
				prepareChassis(_chassisNaturalKey, context);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				containerValues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", context);
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1L, 1.0, "L27A01.A", context);
				Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context); //login and receive job

				assertDriveEmptyToRow(context);
			}

			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			//Blank lane is given. Lane confirmation is requested
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Unlike the next test, which leaves out lane entirely, this message carries lane
				// with no value. The expected reply is still the lane confirmation form, and the
				// status does not advance.
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='L27A01.A' lane='' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_CONFIRM_TRUCK_LANE  + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

		};

		cacheTemplate.initAndExecute();
	}


	/**
	 * Pick up job with only PPOS is working fine
	 */
	@Test
	public void testOutboundTruckWorkFlowWhenOnlyValidPPOSIsGiven() throws IOException {

		// Same setup again; the empty-drive message gives a full slot position and no lane
		// attribute.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setTransferZoneAssociation("M27", "L27", context);
				prepareChassis(_chassisNaturalKey, context);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				containerValues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", context);
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1L, 1.0, "L27A01.A", context);
				Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context); //login and receive job

				assertDriveEmptyToRow(context);
			}

			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			//Only valid PPOS - Accept the request
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// PPOS L27A01.A alone, without a lane, is accepted directly with the
				// empty-at-origin form.
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='L27A01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_TRUCK_EMPTY_AT_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				// A full position is stored as given: L27A01.A becomes the last yard position and
				// Y:L27A01.A the last position.
				assertEquals("L27A01.A", che.getCheECState().getLastYardPosition());
				assertEquals("Y:L27A01.A", che.getCheECState().getLastPosition());

			}

		};

		cacheTemplate.initAndExecute();
	}

	/**
	 * Pick up job with valid PPOS AND WRONG LANE
	 */
	@Test
	public void testOutboundTruckWorkFlowWhenValidPPOSAndWrongLaneIsGiven() throws IOException {

		// Same setup; the empty-drive message pairs a valid slot position with a lane that does
		// not match it.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setTransferZoneAssociation("M27", "L27", context);
				prepareChassis(_chassisNaturalKey, context);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				containerValues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", context);
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1L, 1.0, "L27A01.A", context);
				Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context); //login and receive job

				assertDriveEmptyToRow(context);
			}

			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			//Valid PPOS and wrong lane. Accept the request
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Lane Z does not match the A in L27A01.A. The test expects the message to be
				// accepted anyway, with the che at the row.
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='L27A01.A' lane='Z' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_TRUCK_EMPTY_AT_ORIGIN +  "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}
		};

		cacheTemplate.initAndExecute();
	}


	/**
	 * Test Ideal workflow - with exact PPOS and lane info
	 */
	@Test
	public void testInboundTruckWorkFlowWhenLaneInfoIsProvided() throws IOException {

		// Inbound flow in the mule test configuration: the truck collects at 303A01.A, the crane
		// places the container on it, and the truck drives laden to L27.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
                // The chassis is prepared before the transfer zone here, the reverse of the
                // outbound tests. Both only need to happen before the truck logs in.
                prepareChassis(_chassisNaturalKey, context);
                setTransferZoneAssociation("M27", "L27", context);

				// Only the container's chassis is cleared; its location is left as the test data
				// provides it.
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				// The container starts at 303A01.A and work instruction 1 targets M27F05.A. The
				// transfer zone pairing sends the laden truck to L27 rather than to M27.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M27F05.A", context);

				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context);

				// The crane is logged in only after the truck is waiting at the origin row.
				prepareAndLoginRMG(_cheRMGNaturalKey, context);

				selectAndLiftJob(context);

				placeContainerOnTruck(context);

                assertDriveLadenToRow(context);
			}

			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			//Drive/confirm lane
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// A full origin slot with no lane moves the truck straight to
				// AT_ROW_TO_COLLECT_CNTR.
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + FORM_TRUCK_EMPTY_AT_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			// Select a job to be completed.
			private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
				// Crane 720 selects the job by the container id TEST0000001, which is
				// _containerNaturalKey1. The reply must be the dispatch form.
				final String inputMsg = "<message type='2630' formId='" + FORM_JOB_LIST + "' MSID='8'>"
						+ "  <che CHID='720' action='A'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_DISPATCH + "']", inContext);
			}

			// Send a lift request with info for the lift
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				// The crane's action C message has no form id; it places the container on truck
				// 724 at position FWD. The crane gets the job list back, and the truck must
				// receive the laden-to-destination broadcast.
				final String inputMsg = "<message type='2630' MSID='8'>"
						+ "  <che CHID='720' action='C'>"
						+ "    <container EQID='TEST0000001'>"
						+ "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'/>"
						+ "    </container>"
						+ "  </che>"
						+ "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + FORM_JOB_LIST + "']", inContext);

				// The broadcast is checked once with the constant key and again with the key read
				// from the che itself, before the status is checked.
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get(FORM_TRUCK_LADEN_TO_DEST), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);

				assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get(FORM_TRUCK_LADEN_TO_DEST), inContext);
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws  Exception {
                // This laden-drive message has no form id. PPOS L27 with lane A leads straight to
                // the laden-at-destination form.
                String pdsMessage = "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(pdsMessage, "/message[@formId='" + FORM_TRUCK_LADEN_AT_DEST + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
		};

		cacheTemplate.initAndExecute();
	}

	/**
	 * Assert if the Che moves to Idle on DomainModel unattach
	 */
	@Test
	public void testDomainModelLiftFromITV() throws IOException {
		// Casting to MuleTestDataSource only works because this template uses the mule test
		// configuration. With the default configuration the cast would throw ClassCastException.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				MuleTestDataSource dataSource = (MuleTestDataSource)inBootstrap.getDataSource();
				prepareChassis(_chassisNaturalKey, context);
				setTransferZoneAssociation("M27", "L27", context);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS,null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);
				// Move kinds for L27A01 are set before the move is prepared, so the laden
				// confirmation at L27 lane A can reach AT_ROW_TO_DROP_CNTR.
				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M27F05.A", context);

				prepareAndLoginTruck(_cheTruckNaturalKey, context);

				assertReceiveJobOnTruck(context); //login and receive job

				assertDriveEmptyToRow(context);

				prepareAndLoginRMG(_cheRMGNaturalKey, context);

				selectAndLiftJob(context);

				placeContainerOnTruck(context);

                // Unlike the previous test, the laden drive gives only a partial position and
                // needs a separate lane confirmation before the domain lift.
                assertDriveLadenToRow(context);

                assertConfirmLane(context);

                assertDomainModelTriggeredLiftTransitionToIdle(context, dataSource);

			}

			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId = '" + FORM_TRUCK_EMPTY_TO_ORIGIN + "']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			//Send drive/confirm lane
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_EMPTY_TO_ORIGIN + "' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + FORM_TRUCK_EMPTY_AT_ORIGIN + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			// Select a job to be completed.
			private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='" + FORM_JOB_LIST + "' MSID='8'>"
						+ "  <che CHID='720' action='A'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_DISPATCH + "']", inContext);
			}

			// Send a lift request with info for the lift
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>"
						+ "  <che CHID='720' action='C'>"
						+ "    <container EQID='TEST0000001'>"
						+ "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'/>"
						+ "    </container>"
						+ "  </che>"
						+ "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + FORM_JOB_LIST + "']", inContext);

				assertBroadcastMessageReceived(CHE_724_NK, StateId.get(FORM_TRUCK_LADEN_TO_DEST), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);

				assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get(FORM_TRUCK_LADEN_TO_DEST), inContext);
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
                // PPOS 331A is not accepted as a destination on its own. The reply asks for lane
                // confirmation, and the status stays TO_ROW_TO_DROP_CNTR.
                final String inputMsg = "<message type='2630' formId='" + FORM_TRUCK_LADEN_TO_DEST + "' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + FORM_CONFIRM_TRUCK_LANE + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
                validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

                // Confirming L27 lane A on the confirmation form completes the laden arrival.
                final String inputMsg = "<message type='2633' formId='" + FORM_CONFIRM_TRUCK_LANE + "' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + FORM_TRUCK_LADEN_AT_DEST + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
            }

			// Simulates the lift from the truck as an external update to the work execution, not
			// as an RDT message. The truck must then be broadcast the idle form, and the
			// container's chassis must be cleared.
			private void assertDomainModelTriggeredLiftTransitionToIdle(IEcn4Context inContext, MuleTestDataSource inDataSource) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()),inContext);
				assertNotNull(container);
				// Before the lift, the container must still carry the chassis attached when it was
				// placed on the truck.
				assertEquals(_chassisNaturalKey.toString(), (String) container.getValue(ContainerArgoBizMetafield.CHASSIS));

				//Update the move stage to put underway
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				Map<MetafieldId, Object> valuesWE = workExecution.getValues();
				// The new stage goes into a separate HashMap built from the current values. The
				// resulting object therefore carries every current field plus the PUT_UNDERWAY
				// stage.
				Map<MetafieldId, Object> valuesCopyWE = new HashMap<MetafieldId, Object>(valuesWE);
				// Written as a Long from getXpsOrdinal, not from ordinal() as in the first test.
				valuesCopyWE.put(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.PUT_UNDERWAY.getXpsOrdinal());

				IBundle<WorkExecution> bundleWe = inContext.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
				assert bundleWe != null;
				// The object is built by the work execution bundle's factory and marked with an
				// originator before it is handed to the mocked data source.
				XpsObject xpsObjectWE = bundleWe.getFactory().createXpsObject(valuesCopyWE);
				xpsObjectWE.setOriginator(Originator.ARGO);
				inDataSource.mockUpdate(xpsObjectWE);
				// The pause sits between the mocked data source update and the broadcast check
				// that depends on it.
				CacheHelper.sleep(5);
				assertBroadcastMessageReceived(_cheTruckNaturalKey, StateId.find("FORM_TRUCK_IDLE"), inContext);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()),inContext);
				assertNotNull(container1);
				// After the lift, the chassis field must be blank again, reversing what the drop
				// in the first test asserted.
				assertTrue(StringUtils.isBlank((String) container1.getValue(ContainerArgoBizMetafield.CHASSIS)));

			}
		};

		cacheTemplate.initAndExecute();
	}

    // Creates the container used as the truck's chassis, then sets its equipment type and
    // qualifier in two separate updates. The final assertion reads the same container reference
    // that was passed to both updates.
    private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {
        WorkFlowTestUtil.createNewContainer(inContext, 9909L, inNaturalKey, "MC103.5");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey,inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container,Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE,"40CZ"),inContext);
        DomainModelTestUtil.update(container,Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,'C'),inContext);
        
        assertTrue(container.isChassis());
    }

	// Sets the che's kind and operating mode to TRUCK, each written as a long ordinal. Then it
	// logs in before becoming available, because the availability message assumes a logged-in
	// user.
	private void prepareAndLoginTruck(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
		assertNotNull(che);
		Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
		Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
		loginEquipment(inEqid, inContext);
		becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
	}

	/**
	 * Send the become-available request with the chassis attached in xml format and assert a response is returned.
	 */
	private void becomeAvailableTruckEquipmentChassisAttached(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		// AVAL 'A' asks to become available, whereas login uses 'L'. TRAL attaches the chassis
		// from prepareChassis to the truck.
		final String inputMsg = "<message type='2632' formId='" + FORM_TRUCK_UNAVAILABLE + "' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='" + _chassisNaturalKey.toString() + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		// Only requires some response document. The content of the reply is not checked.
		final Document outputMessage = sendRequest(inputMsg, inContext); //send message and get response
		assertNotNull(outputMessage);
	}

	// Looks up the yard model, then adds one association record that pairs the stack block with
	// its transfer zone block. Every test calls this once, with M27 and L27.
	private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
		IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
		assert yardModel != null;
		IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
		XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
		tzAssocManager.addRecord(xpsTransferZoneAssociation);
	}

	/**
	 * Send the login request in xml format and assert a response is returned.
	 */
	private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		final String inputMsg = "<message type='2632' formId='" + FORM_LOGIN + "' MSID='8'>" +
				"  <che CHID='" + inEqid + "'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext); //send message and get response
		assertNotNull(outputMessage);
	}

    // Looks the work instruction up by its key and fails the test if it is absent.
    private void validateAutoCheFetch(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1, boolean inRequiredvalue, IEcn4Context inContext) {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
    }

	// Sets up che 720 as an RMG that requires a handler, clearing _powRef and setting _pow to 0.
	// Login, availability and the job list request must then run in that order.
	private void prepareAndLoginRMG(@NotNull CheNaturalKey inRmgNaturalKey, @NotNull IEcn4Context inContext) throws Exception {
		Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inRmgNaturalKey, inContext);
		assertNotNull(liftChe);
		Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
		Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
		Ecn4Util.setValue(liftChe, "_powRef", null);
		Ecn4Util.setValue(liftChe, "_pow", 0L);
		loginRMG(inRmgNaturalKey, inContext);
		becomeAvailableRMG(inRmgNaturalKey, inContext);
		joblistRMG(inRmgNaturalKey, inContext);
	}

	//Handle login
	private void loginRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
		// Reuses the generic login message; crane and truck log in the same way.
		loginEquipment(inCheId, inContext);
	}

	private void becomeAvailableRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
		// Uses the generic unavailable form and has no TRAL attribute, unlike the truck version.
		final String inputMsg = "<message type='2632' formId='"+ FORM_UNAVAILABLE+"' MSID='8'>" +
					"  <che CHID='"+inCheId+"'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	//Idle implies joblist with list of 3 jobs for the lift
	private void joblistRMG(@NotNull CheNaturalKey inCheID, @NotNull IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2724' formId='" + FORM_IDLE +"' MSID='8'>" +
				"  <che CHID='"+inCheID+"'>" +
				"    <joblist/>" +
				"  </che>" +
				"</message>";

		// The XPath matches only when the joblist's totalCnt attribute equals '3'. Any other job
		// count visible to the crane fails prepareAndLoginRMG.
		assertMessageRequestResponseXPath(inputMsg, "/message[che/joblist/@totalCnt='3']", inContext);
	}


	//Test Constants

	private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
    // Id 720 matches the CHID used in the crane's selection and placement messages.
    private final CheNaturalKey _cheRMGNaturalKey = CheNaturalKey.get("720");
	// The container moved in every test. Its id TEST0000001 also appears as EQID in the crane
	// messages.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Created as a chassis by prepareChassis. It is sent as TRAL and compared with the container's
    // chassis field.
    private final ContainerNaturalKey _chassisNaturalKey = ContainerNaturalKey.get("CHSS0000001");
	// Work instruction 1 is the job dispatched to the truck in every test.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Work instruction 2 is created only by the outbound tests, through createWorkInstruction, for
    // the move to L27A01.A.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-999999L);

}
