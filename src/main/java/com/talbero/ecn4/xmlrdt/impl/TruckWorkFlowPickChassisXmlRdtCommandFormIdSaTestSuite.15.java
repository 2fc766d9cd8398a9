package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for the truck chassis pick-up workflow in the XML RDT command form flow.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Prepares a chassis and two container moves, dispatches a chassis-fetch job to truck 724,
	 * then checks its replies to pulling a bad, a non-trailer, a blank and a specific chassis.
	 */
	@Test
	public void testFetchSpecificChassisWorkFlow() {
		final TestConfiguration configuration = TestConfiguration.DEFAULT;
		CacheTemplate template = new CacheTemplate(configuration) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The container keys of the first work instruction are zeroed on both GKEY and
				// PKEY, so that instruction points at no container before the chassis and the
				// moves are prepared.
				DomainModelTestUtil.update(
						_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context
				);

				DomainModelTestUtil.update(
						_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context
				);


				prepareChassis("TEST0000001", context);

				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, "329A01.A",
						_workInstructionKeyHolder2, "331A01.A", context
				);

				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey3, "329A02.A",
						_workInstructionKeyHolder3, "331A02.A", context
				);

				prepareTrucks(context);

				assertReceiveJobOn724RequiringChassisFetch(context);

				// The four pull replies are checked in this order against the same truck, each
				// continuing from the state left by the one before.
				assert724AcknowledgesPullingBadChassis(context);
				assert724AcknowledgesPullingNonTrailerChassis(context);
				assert724AcknowledgesPullingBlankChassis(context);
				assert724AcknowledgesPullingSpecificChassis(context);

			}

			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only the second work instruction is dispatched; the third move is prepared but
				// not given to truck 724 at this step.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
				// The broadcast must switch truck 724 to the trailer fetch form, which later steps
				// post to by formId.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

		};

		// initAndExecute runs execute against the bootstrap, and any exception thrown there fails
		// the test.
		template.initAndExecute();
	}

	/**
	 * Truck 724 first gets a line operator mismatch when pulling the chassis, and succeeds
	 * once the chassis is turned into a cassette.
	 */
	@Test
	public void testFetchSpecificCasetteWorkFlow() {
		final TestConfiguration configuration = TestConfiguration.DEFAULT;
		CacheTemplate template = new CacheTemplate(configuration) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareChassis("TEST0000001", context);

				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, "329A01.A",
						_workInstructionKeyHolder2, "331A01.A", context
				);

				// This must run before the job is dispatched, so the move's container carries the
				// "asd" line operator when truck 724 pulls chassis TEST0000001 and the mismatch
				// reply is produced.
				setT2LineOperatorToAsd(context);
				prepareTrucks(context);

				assertReceiveJobOn724RequiringChassisFetch(context);
				// Both requests here send the same pull message; only the cassette change in
				// between flips the reply from mismatch to success.
				assert724AcknowledgesPullingSpecificChassisLOPMisMatch(context);
				setChassisToBeCassette(context);
				assert724AcknowledgesPullingSpecificChassisLOPMisMatchSuccess(context);
			}

			private void setChassisToBeCassette(IEcn4Context inContext) {
				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						Container container =
								DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
										ContainerNaturalKey.get("TEST0000001"), inContext
								);
						assert container != null;
						// The chassis's equipment type is written straight into its field, so the
						// change lands without any domain update logic; the same pull request that
						// gave a line operator mismatch must then succeed.
						Ecn4Util.setValue(container, "_qEquipmentType", 'S');
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void setT2LineOperatorToAsd(IEcn4Context inContext) {
				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						Container container =
								DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
										ContainerNaturalKey.get("TEST0000002"), inContext
								);
						assert container != null;
						Ecn4Util.setValue(container, "_lineOperator", "asd");
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

			private void assert724AcknowledgesPullingSpecificChassisLOPMisMatch(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='U'>" +
						"    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);
			}

			private void assert724AcknowledgesPullingSpecificChassisLOPMisMatchSuccess(IEcn4Context inContext)
					throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='U'>" +
						"    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";

				// After a successful pull the truck moves on to the empty-to-origin form rather
				// than staying on the fetch form.
				assertMessageRequestResponseXPath(
						inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext
				);

				// Message type 2609 is sent with the same CHID to read the job back for the truck;
				// the first query checks the move is still planned and the second that it is still
				// for TEST0000002.
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>", "//job[@moveStage='PLANNED']", inContext
				);
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>", "//container[@EQID='TEST0000002']", inContext
				);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				// The truck's state must record the pulled chassis as a specific trailer,
				// identified as TEST0000001, while it heads to the row to collect the container.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				CheECState cheECState = che.getCheECState();
				HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, hasTrailer);
				String attachedChassisId = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000001", attachedChassisId);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Truck 724 pulls a specific chassis; RMG 720's job list, dispatch and lift
	 * must then show that chassis as the container's destination.
	 */
	@Test
	public void testRMGJoblistWithITVHavingSpecificChassis() {
		final TestConfiguration configuration = TestConfiguration.DEFAULT;
		CacheTemplate template = new CacheTemplate(configuration) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareChassis("TEST0000001", context);
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, "329A01.A",
						_workInstructionKeyHolder2, "331A01.A", context
				);
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey3, "329A02.A",
						_workInstructionKeyHolder3, "331A02.A", context
				);
				prepareTrucks(context);
				assertReceiveJobOn724RequiringChassisFetch(context);
				// The chassis must be on truck 724 before the RMGs log in, so that the RMG job
				// list can already show it as the destination.
				pullSpecificChassis(context);

				prepareRMGs(context);
				assertRMGJoblist(context, "720");
				pickLiftJobOnRmgChe720(context);
				pdsliftFromGround(context);
			}

			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='U'>" +
						"    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				// Only a non-null reply is required here; the content of the reply is checked in
				// the cassette test.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				// Both RMGs are set up and made available, though only 720 is used for the job
				// list, dispatch and lift.
				String[] eqids = new String[]{"720", "721"};
				for (String eqid : eqids) {
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
							CheNaturalKey.get(eqid), inContext
					);
					TestCase.assertNotNull(liftChe);
					// The kind and operating mode are stored as long ordinals, so reordering the
					// CheKind or CheOperatingMode enums changes the values written here.
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing the point of work reference and setting it to 0 before login and
					// becoming available leaves the RMG unattached to any point of work.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);
					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

			private void assertRMGJoblist(IEcn4Context inContext, String inCheID) throws Exception {
				final String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				// Asking for the job list from the idle form must move RMG 720 to the job list
				// form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				//Should track chassis
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//job//container[@EQID='TEST0000002']/../position[@type='to'][@CHASSIS='TEST0000001']", inContext
				);

			}

			private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";
				// Choosing the container from the job list must move RMG 720 to the dispatch form,
				// and the job must still point at chassis TEST0000001.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				//Should track chassis
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//job//container[@EQID='TEST0000002']/../position[@type='to'][@CHASSIS='TEST0000001']", inContext
				);
			}

			private void pdsliftFromGround(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='329A01.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// Lifting from the container's yard slot 329A01.A must lead to the lifted form;
				// the "to" position must keep naming chassis TEST0000001 at every stage.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				//Should track chassis
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//job//container[@EQID='TEST0000002']/../position[@type='to'][@CHASSIS='TEST0000001']", inContext
				);
			}

		};

		template.initAndExecute();
	}

}
