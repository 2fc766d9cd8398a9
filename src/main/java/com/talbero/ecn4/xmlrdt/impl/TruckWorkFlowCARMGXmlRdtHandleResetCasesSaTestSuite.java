/*
 * Runs TestNG scenarios in which truck che 701 gets one work instruction, drives to the AL
 * transfer-zone block and reaches FORM_CONFIRM_TRUCK_LANE, and then checks the form the truck ends
 * on after a reset, replan, manual completion, check-tool position update or move-kind
 * restriction. Each scenario first calls prepareMoves to place the container and plan WI_1, then
 * prepareAndDispatchUTRs, which logs in and readies lift che 720 and the truck and dispatches the
 * work. It then calls progressUpdate to move the truck into the lane form, and finally applies the
 * event and queries the truck's form. The order matters because progressUpdate checks the job-step
 * state that the dispatch leaves behind. All scenarios share the static keys CHE_701_NK and
 * WI_1_KEY_HOLDER and send XML requests through the inherited sendRequest and assertion helpers.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.MoveKindAllowedNaturalKey;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.MoveKindAllowedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Every test method builds a CacheTemplate over the same test configuration and runs its scenario
 * from the template's execute override. The shared scenario bodies are private instance methods of
 * this class, reached through the qualified outer this from inside the anonymous template.
 */
@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Test to do the InBound tests.
	 * Contains the InBound code.
	 */
	@Test(enabled = true)
	public void testInboundUTRHandleContainerResetCancelJobWhileOnFormConfirmTruckLane() {

		// The scenario runs inside execute, which gets the bootstrap whose context is passed to
		// every helper. initAndExecute at the end of the test method starts this template.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isladen = true;
				// The cancel scenario method does not set this shared parameter itself, so this
				// call is the only place it gets set before that scenario. The value "0" is passed
				// as a string literal.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                // true selects the laden variant, where the move runs from RAMP to A01A.1 and
                // progressUpdate expects job step TO_ROW_TO_DROP_CNTR with last yard position
                // RAMP.
                TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetCancelJobWhileOnFormConfirmTruckLane(true, context);
			}
		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void testOutboundUTRHandleContainerResetCancelJobWhileOnFormConfirmTruckLane() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isladen = false;
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                // false selects the empty variant, where the move runs from A01A.1 to RAMP and no
                // container is put on the truck. progressUpdate then expects
                // TO_ROW_TO_COLLECT_CNTR and an empty last yard position.
                TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetCancelJobWhileOnFormConfirmTruckLane(false, context);
			}
		};
		template.initAndExecute();
	}
	
	@Test(enabled = true)
	public void testInboundUTRHandleContainerResetAbandonJobWhileOnFormConfirmTruckLane(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                boolean isladen = true;
                // The abandon scenario method sets this same parameter again at its own start.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetAbandonJobWhileOnFormConfirmTruckLane(true, context);
            }
        };
        template.initAndExecute();
    }

	@Test(enabled = true)
    public void testOutboundUTRHandleContainerResetAbandonJobWhileOnFormConfirmTruckLane(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                boolean isladen = false;
				// In the empty variant the abandon scenario expects FORM_TRUCK_IDLE after the
				// reset, while the laden variant expects the truck to stay on
				// FORM_CONFIRM_TRUCK_LANE.
				TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetAbandonJobWhileOnFormConfirmTruckLane(false, context);
            }
        };
        template.initAndExecute();
    }
	
	@Test(enabled = true)
	public void testInboundUTRHandleContainerResetReplanJobWhileOnFormConfirmTruckLane(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isladen = true;
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                // The replan scenario expects the truck to still be on FORM_CONFIRM_TRUCK_LANE
                // after the work instruction is re-planned to block B.
                TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetReplanJobWhileOnFormConfirmTruckLane(true, context);
			}
		};
		template.initAndExecute();
	}
	
	@Test(enabled = true)
	public void testForReMovingTierInformationFromCARMGAndWheeledTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Move: WI_1 RAMP -> A01A.1
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"RAMP","A01A.1");
				// Plans WI_1 from RAMP to A01A.1. This must happen before the dispatch, because
				// prepareAndDispatchUTRs reads the container from the work instruction.
				prepareMoves(Arrays.asList(move), context);

				//Dispatch UTR on Truck Lane
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
						CHE_701_NK,
						Boolean.TRUE);
				// This first round uses block type 19. Later rounds switch A to 3 and then 5
				// before dispatching again.
				WorkFlowTestUtil.setYardBlockType("A", 19, context);
				// The dispatch triple carries Boolean.TRUE, so the container is put on the truck
				// and the laden broadcast is checked in every round.
				prepareAndDispatchUTRs(Arrays.asList(dispatch), context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
				assertNotNull(workInstruction);
				// The planned slot must still be A01A.1 after dispatching under block type 19.
				assertEquals("A01A.1", workInstruction.getLocSlot());

				// Update Progress for Transfer zone selected
				validateProgressUpdate(CHE_701_NK, "A01A", "FORM_TRUCK_LADEN_TO_DEST", true, context);

				// Undispatch workInstruction
				unDispatchWorkInstruction(WI_1_KEY_HOLDER, context);

				// Logout Truck
				ResetOperations resetOperations = new ResetOperations(context);
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK,
						context);
				assertNotNull(che1);
				// The empty key list makes the logout reset operate on the che alone and name no
				// work instructions.
				resetOperations.resetChe(che1, CheResetStyle.LOGOUT, ImmutableList.<IKeyHolder<WorkInstruction>>of());

				// Dispatch UTR on Truck Lane
				WorkFlowTestUtil.setYardBlockType("A", 3, context);
				// prepareAndDispatchUTRs logs in and readies che 720 and the truck again on every
				// call, so the logout above does not block this second dispatch.
				prepareAndDispatchUTRs(Arrays.asList(dispatch), context);

				WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
				assertNotNull(workInstruction1);
				assertEquals("A01A.1", workInstruction1.getLocSlot());

				// Update Progress for Transfer zone selected
				validateProgressUpdate(CHE_701_NK, "A01A", "FORM_TRUCK_LADEN_TO_DEST", true, context);

				// Undispatch workInstruction
				unDispatchWorkInstruction(WI_1_KEY_HOLDER, context);

				// Logout Truck
				resetOperations.resetChe(che1, CheResetStyle.LOGOUT, ImmutableList.<IKeyHolder<WorkInstruction>>of());

				// Dispatch UTR on Truck Lane
				WorkFlowTestUtil.setYardBlockType("A", 5, context);
				// Third dispatch under block type 5, reusing the same dispatch triple.
				prepareAndDispatchUTRs(Arrays.asList(dispatch), context);

				// Position should not change
				assertNotNull(workInstruction1);
				// workInstruction1 is the object loaded after the second dispatch and is not
				// reloaded here. The check therefore reads that earlier instance.
				assertEquals("A01A.1", workInstruction1.getLocSlot());

				// Update Progress for Transfer zone selected
				validateProgressUpdate(CHE_701_NK, "A01A.1", "FORM_TRUCK_LADEN_TO_DEST", true, context);

			}

			// Takes the work assignment from the work instruction's work execution and asks
			// EcOperations to undispatch the instruction from it. The instruction must currently
			// be dispatched, since its work execution and che assignment are read directly.
			private void unDispatchWorkInstruction(IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey, IEcn4Context inContext) throws Ecn4Exception {
				WorkInstruction workInstructionToUndispatch = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
				assert workInstructionToUndispatch != null;
				WorkAssignment workAssignment =
						workInstructionToUndispatch.getWorkExecution().getCheWorkAssignment();
				EcOperations ecOperations = new EcOperations(inContext);
				ecOperations.undispatchWorkInstruction(workAssignment, workInstructionToUndispatch);
			}

			// Sends the move into a transfer-zone position and expects FORM_TRUCK_LADEN_AT_DEST,
			// with job step TO_ROW_TO_DROP_CNTR before and AT_ROW_TO_DROP_CNTR after. The expected
			// states are the laden ones whatever inIsLaden holds. Unlike progressUpdate, it
			// requires the response position to equal inPosition exactly.
			private void validateProgressUpdate(final @NotNull CheNaturalKey inCheNaturalKey, @NotNull final String inPosition, final @NotNull String inExistingForm, final boolean inIsLaden, final @NotNull IEcn4Context inContext) throws IOException, SAXException, XpathException {

				// The formId attribute is written only when inExistingForm is not blank. For
				// example, "FORM_TRUCK_LADEN_TO_DEST" and "A01A" give
				// formId='FORM_TRUCK_LADEN_TO_DEST' and PPOS='A01A'.
				String inputMsg = "" +
						"<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
						"  <che CHID='" + inCheNaturalKey + "' action='B'>" +
						"    <position PPOS='" + inPosition + "'/>" +
						"  </che>" +
						"</message>" +
						"";

				// Loads the che by CHE_701_NK rather than by the parameter. Every caller in this
				// test passes that same key.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				assertNotNull(ecState);

				// These preconditions hold only right after a laden dispatch from RAMP, before any
				// progress update has changed the state.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
				assertEquals("RAMP", ecState.getLastYardPosition());

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId = 'FORM_TRUCK_LADEN_AT_DEST']",
						inContext
				);

				// The follow-up request carries only the che id. Its response must list exactly
				// one work item and echo the position.
				String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(
						pingMessage,
						"//work[@count='1']",
						inContext
				);

				assertMessageRequestResponseXPath(
						pingMessage,
						"//position[@PPOS='" + inPosition + "']",
						inContext
				);

				// ecState was read before the requests were sent, so this check relies on that
				// same object now showing the state after them.
				assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}
	
	
	/**
	 * This is out bound test scenarios.
	 *
	 */
	@Test(enabled = true)
	public void testOutboundUTRHandleContainerResetReplanJobWhileOnFormConfirmTruckLane(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isladen = false;
				// In the empty variant the replan scenario does not set the shared parameter in
				// this test method; the scenario method sets it itself.
				TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetReplanJobWhileOnFormConfirmTruckLane(false, context);
			}
		};
		template.initAndExecute();
	}

    /**
     * TestNG skips this method because enabled is false.
     */
    @Test(enabled = false)
	public void notAtestInboundUTRHandleCheckToolWhileOnFormConfirmTruckLane(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isladen = true;
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleCheckToolWhileOnFormConfirmTruckLane(true, context);
			}
		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void testOutboundUTRHandleCheckToolWhileOnFormConfirmTruckLane(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isladen = false;
				// In the empty variant the check-tool scenario expects the truck to stay on
				// FORM_CONFIRM_TRUCK_LANE. The laden variant expects FORM_TRUCK_IDLE.
				TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleCheckToolWhileOnFormConfirmTruckLane(false, context);
			}
		};
		template.initAndExecute();
	}

    /**
     * This is in bound test scenarios for manual completion while on the confirm truck lane form.
     */
    @Test(enabled = true)

    public void testInboundUTRHandleContainerResetManualCompletionOnFormConfirmTruckLane(){

        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                boolean isladen = true;
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                // Both this test method and the scenario method set the shared parameter before
                // the move is prepared.
                TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetManualCompletionOnFormConfirmTruckLane(true, context);

            }
        };
        template.initAndExecute();
    }
    /**
     * Test to do the Out bound test scenarios.
     */
    @Test(enabled = false)

    public void notAtestOutboundUTRHandleContainerResetManualCompletionOnFormConfirmTruckLane(){

        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                boolean isladen = false;
                TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleContainerResetManualCompletionOnFormConfirmTruckLane(false, context);

            }
        };
        template.initAndExecute();
    }

	/**
	 * Test to do the In bound test scenarios.
	 * Lane validations for FORM CONFIRM TRUCK LANE
	 */
	@Test(enabled = true)

	public void testLadenUTRFormConfirmTruckLaneValidationForMoveKinds(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isLaden = true;
				// In the laden variant the move runs RAMP to A01A.1, which is the same as in the
				// other scenarios.
				TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleLaneValidationFormConfirmTruckLane(true, context);
			}
		};
		template.initAndExecute();
	}

	@Test(enabled = true)

	public void testUnLadenUTRFormConfirmTruckLaneValidationForMoveKinds(){

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				boolean isLaden = false;
				// In the empty variant the move runs A01A.1 to AL01.1, so the destination lies in
				// the lane whose move kinds are changed.
				TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.this.handleLaneValidationFormConfirmTruckLane(false, context);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Cancels the job of the utr while it is on the confirm truck lane form and expects it to become idle.
	 */
	private void handleContainerResetCancelJobWhileOnFormConfirmTruckLane(boolean inIsladen, IEcn4Context inContext) throws Exception {

		// Sets the block types for AW and AL, the transfer-zone blocks the progress updates refer
		// to.
		WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
		WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

		// To Pickup container
		TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen ?
				new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"RAMP","A01A.1") :
				new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"A01A.1","RAMP");
		prepareMoves(Arrays.asList(move), inContext);

		// Dispatch the utr
		TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
				new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
						CHE_701_NK,
						inIsladen);
		prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
		// The expected form passed in depends on the variant: FORM_TRUCK_LADEN_TO_DEST when laden,
		// FORM_TRUCK_EMPTY_TO_ORIGIN when empty.
		progressUpdate(CHE_701_NK, "AL", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);

		// Confirms that the truck is on the lane form before the reset, so the later check shows
		// the change the reset caused.
		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='701'/>" +
						"</message>",
				"/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				inContext
		);

		// assertCancelJob is the helper for both reset styles. Here it is given CANCEL_JOB.
		assertCancelJob(inContext, CheResetStyle.CANCEL_JOB);

		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='701'/>" +
						"</message>",
				"/message[@formId='FORM_TRUCK_IDLE']",
				inContext
		);
	}

	/**
	 * Reaches the lane form and then records the container at toLocSlot as a manual move
	 * completion, expecting the truck to go idle.
	 */
	private void handleContainerResetManualCompletionOnFormConfirmTruckLane(boolean inIsladen, IEcn4Context inContext) throws Exception {
		DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
		// Set the yard block types
		WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
		WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
		// toLocSlot is both the planned destination and the position recorded at completion, so
		// the completion lands exactly where the move was planned.
		String toLocSlot = inIsladen? "A01A.1" : "RAMP";

		TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen ?
				new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"RAMP",toLocSlot) :
				new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"A01A.1",toLocSlot);
		prepareMoves(Arrays.asList(move), inContext);

		TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
				new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
						CHE_701_NK,
						inIsladen);
		prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

		progressUpdate(CHE_701_NK, "AL", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);

		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='701'/>" +
						"</message>",
				"/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				inContext
		);

		// The container is found through the truck's current work assignment, not through
		// CONTAINER_1_NATURAL_KEY.
		assertCompleteMove(CHE_701_NK, toLocSlot, inContext);

		TimeUnit.SECONDS.sleep(1);
		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='701'/>" +
						"</message>",
				"/message[@formId='FORM_TRUCK_IDLE']", inContext
		);
	}

	/**
	 * Finds the container of the first work instruction in the che's current assignment and
	 * records it at inToLocSlot as a yard position with the manual-completion updater. The
	 * scenario relies on the che still holding that assignment here, because with none the action
	 * yields null.
	 */
	private void assertCompleteMove(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inToLocSlot, @NotNull final IEcn4Context inContext) throws Exception {
		final Che updatedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(updatedChe);

		// The lookup runs inside an AbstractReadAction, and its result comes back through
		// ActionResult. The value returned is what DomainObjectHandler.replicate produces, not the
		// work instruction's container object itself.
		AbstractAction<Container> action = new AbstractReadAction<Container>(inContext) {
			@Override
			protected void run(ActionResult<Container> inResult) throws Throwable {
				WorkAssignment workAssignment = updatedChe.getCurrentWorkAssignment(inContext);
				if (workAssignment != null) {
					WorkInstruction workInstruction = workAssignment.getFirstWorkInstruction(inContext);
					inResult.setResultValue(DomainObjectHandler.replicate(workInstruction.getContainer(), 0));
				} else {
					inResult.setResultValue(null);
				}
			}
		};

		ActionResult<Container> actionResult = action.execute();
		// A failure inside the action is logged and then thrown again wrapped in Ecn4Exception, so
		// the test stops before any position update is made.
		if (actionResult.hasException()) {
			String message = "Unable to extract Work Assignment from " + updatedChe.toLogString();
			Throwable actionException = actionResult.getException();
			LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
			throw new Ecn4Exception(message, actionException);
		}

		Container container = actionResult.getResultValue();

		// The updater argument marks this as a manual move completion. The check-tool scenario
		// uses the same helper family with XPS_CHECK_TOOL instead.
		DomainModelTestUtil.updateContainerPosition(
				container.getNaturalKey(), inToLocSlot, AbstractXpsYardBin.LOC_TYPE_YARD,
				Updater.XPS_MANUAL_MOVE_COMPLETION, inContext
		);
	}

	/**
	 * Restricts the move kinds of lane AL01 before the move and still expects the truck to reach
	 * the lane form. It then changes the move kinds of AL01, AL05 and AW02 and expects confirming
	 * lane AW 01 to be refused for move kind YARD.
	 */
	private void handleLaneValidationFormConfirmTruckLane(boolean inIsladen, IEcn4Context inContext) throws Exception {

		DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");

		// Set the yard block types
		WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
		WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

		// Restrict the allowed move kinds for AL01
		DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL01,
				Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "FFFTFFFFFF"), inContext);

		// The empty variant's destination is AL01.1, inside the lane restricted above.
		TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen ?
				new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"RAMP","A01A.1") :
				new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
						"A01A.1","AL01.1") ;

		prepareMoves(Arrays.asList(move), inContext);

		// Dispatch the utr
		TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
				new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
						CHE_701_NK,
						inIsladen);
		prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
		progressUpdate(CHE_701_NK, "AL", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);

		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='701'/>" +
						"</message>",
				"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext
		);


		// The move kinds change only after the lane form has been reached. The three park
		// positions get the same nine-character value, which affects only the confirmation that
		// follows.
		DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL01,
				Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "FFFFFFFFF"), inContext);
		DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL05,
				Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "FFFFFFFFF"), inContext);
		DomainModelTestUtil.update(MoveKindAllowedNaturalKey.get("AW02"),
				Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "FFFFFFFFF"), inContext);

		// The refusal message is expected to name AW01, the position the confirmation request
		// sends.
		assertConfirmLane(inContext);
	}

	/**
	 * Sends a lane confirmation with block AW and lane 01 from the lane form and expects the
	 * response to stay on that form with a display message refusing the position. Block and lane
	 * appear joined in the text: PPOS 'AW' with lane '01' is reported as "AW01".
	 */
	private void assertConfirmLane(IEcn4Context inContext) throws Exception {

		String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>"
				+
				"  <che CHID='701' action='B'><position PPOS='AW' CHID='701' lane='01' JPOS='CTR' />"
				+
				"  </che>"
				+
				"</message>"
				+
				"";
		assertMessageRequestResponseXPath(
				inputMsg,
				"/message[@formId='FORM_CONFIRM_TRUCK_LANE']//displayMsg[contains(.,'Park position AW01 is not allowed for move kind : YARD')]",
				inContext
		);

	}

    /**
     * Reaches the lane form and then resets the truck with ABANDON_JOB. The outcome depends on the
     * variant: a laden truck stays on FORM_CONFIRM_TRUCK_LANE and an empty one goes to
     * FORM_TRUCK_IDLE.
     */
    private void handleContainerResetAbandonJobWhileOnFormConfirmTruckLane(boolean inIsladen, IEcn4Context inContext) throws Exception {
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
        // Set the yard block types
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

        // To Pickup container
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen ?
                new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
                        "RAMP","A01A.1") :
                new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
                        "A01A.1","RAMP");
        prepareMoves(Arrays.asList(move), inContext);

        // Dispatch the utr
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
                        CHE_701_NK,
                        inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
        progressUpdate(CHE_701_NK, "AL", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
                inContext
        );

        // Uses the same bento reset helper as the cancel scenario, with ABANDON_JOB instead.
        assertCancelJob(inContext, CheResetStyle.ABANDON_JOB);

        // The expected XPath is chosen by the laden flag. For example, inIsladen false checks for
        // FORM_TRUCK_IDLE.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                inIsladen ? "/message[@formId='FORM_CONFIRM_TRUCK_LANE']" : "/message[@formId='FORM_TRUCK_IDLE']",
                inContext
        );
    }

    /**
     * Reaches the lane form and then re-plans CONTAINER_1 from A01A.1 to B01A.1, expecting the
     * truck to stay on FORM_CONFIRM_TRUCK_LANE.
     */
    private void handleContainerResetReplanJobWhileOnFormConfirmTruckLane(boolean inIsladen, IEcn4Context inContext) throws Exception {

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
        // Blocks BW and BL get the same block type as AW and AL, so block B is set up the same way
        // for the re-planned target B01A.1.
        WorkFlowTestUtil.setYardBlockType("BW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("BL", 19, inContext);

        // To Pickup container
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen ?
                new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
                        "RAMP","A01A.1") :
                new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
                        "A01A.1","RAMP");
        prepareMoves(Arrays.asList(move), inContext);

        // Dispatch the utr
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
                        CHE_701_NK,
                        inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
        progressUpdate(CHE_701_NK, "AL", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                "/message["+"@formId='FORM_CONFIRM_TRUCK_LANE']",
                inContext
        );
        // Replan the move to another block
        WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "A01A.1", WI_1_KEY_HOLDER, "B01A.1", inContext);

        // Sends the same query again after the re-plan. Only the form is checked, not the new
        // target.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                "/message["+"@formId='FORM_CONFIRM_TRUCK_LANE']",
                inContext
        );
    }

    /**
     * Sends two progress updates to the wrong transfer-zone block AW, then the correct one to AL.
     * It then moves CONTAINER_1 to D01A.1 with the check-tool updater and expects a laden truck to
     * go idle while an empty one stays on the lane form.
     */
    private void handleCheckToolWhileOnFormConfirmTruckLane(boolean inIsladen, IEcn4Context inContext) throws Exception {

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");

        // Set the yard block types
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
        //CheckTool verify
        WorkFlowTestUtil.setYardBlockType("DW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("DL", 19, inContext);

        // To Pickup container
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen ?
                new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
                        "RAMP","A01A.1") :
                new TripleValue<IKeyHolder<WorkInstruction>, String, String> (WI_1_KEY_HOLDER,
                        "A01A.1","RAMP");
        prepareMoves(Arrays.asList(move), inContext);

        // Dispatch the utr
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(WI_1_KEY_HOLDER,
                        CHE_701_NK,
                        inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

        // The first wrong-block update carries the truck's current form id. Both wrong-block
        // updates must leave the job step and last yard position unchanged.
        progressUpdateToWrongTzBlock(CHE_701_NK, "AW", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);

        // With null, progressUpdateToWrongTzBlock omits the formId attribute, so this covers the
        // same refusal without a form id.
        progressUpdateToWrongTzBlock(CHE_701_NK, "AW", null, inIsladen, inContext);

        // Only after the refusals does the update to AL reach the lane form. This succeeds because
        // the wrong-block updates left the state unchanged.
        progressUpdate(CHE_701_NK, "AL", (inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inIsladen, inContext);


        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
                inContext
        );
        //checkTool verification
        DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "D01A.1", Updater.XPS_CHECK_TOOL, inContext);
        TimeUnit.SECONDS.sleep(1);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                inIsladen ? "/message["+"@formId='FORM_TRUCK_IDLE']" : "/message["+"@formId='FORM_CONFIRM_TRUCK_LANE']",
                inContext
        );
    }

    /**
     * Sends a move into the transfer zone and expects FORM_CONFIRM_TRUCK_LANE. The job step must
     * be the dispatched state before and after: TO_ROW_TO_DROP_CNTR when laden,
     * TO_ROW_TO_COLLECT_CNTR when empty. The last yard position changes from RAMP or empty to AL.
     */
    private void progressUpdate(final @NotNull CheNaturalKey inCheNaturalKey, @NotNull final String inPosition, final @NotNull String inExistingForm, final boolean inIsLaden, final @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + "'/>" +
                "  </che>" +
                "</message>" +
                "";

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertNotNull(ecState);

        // A laden dispatch starts from RAMP, while an empty one has no last yard position and
        // shows the empty string.
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals(inIsLaden ? "RAMP" : "", ecState.getLastYardPosition());

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']",
                inContext
        );

        String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
        assertMessageRequestResponseXPath(
                pingMessage,
                "//work[@count='1']",
                inContext
        );

        // The position only has to start with inPosition. For example, sending "AL" accepts a
        // reported PPOS of "AL01".
        assertMessageRequestResponseXPath(
                pingMessage,
                "//position/@PPOS[starts-with(., '" + inPosition + "')]",
                inContext
        );

        // Unlike validateProgressUpdate, the job step stays the same here. Only the last yard
        // position moves.
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        // "AL" is fixed here rather than taken from inPosition, and every caller passes "AL".
        assertEquals("AL", ecState.getLastYardPosition());
    }

    /**
     * Sends a progress update to transfer-zone block AW and expects it to be refused. The truck
     * must fall back to its driving form with job step and last yard position unchanged, which are
     * checked on a freshly loaded che afterwards.
     */
    private void progressUpdateToWrongTzBlock(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inPosition, @Nullable final String inExistingForm, final boolean inIsLaden, final @NotNull IEcn4Context inContext) throws SAXException,
            IOException, XpathException {

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertNotNull(ecState);

        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        // The failure message reports the laden flag, the current job step and the position sent,
        // so a mismatch shows which variant failed.
        assertEquals(
                String.format("For %s case state JBSS %s - position is %s",
                        inIsLaden ? "Is Laden" : "Is not Laden",
                        ecState.getJobStepStateEnum(),
                        inPosition),
                inIsLaden ? "RAMP" : "", ecState.getLastYardPosition());

        // With a null or blank inExistingForm no formId attribute is written, which is what the
        // second call in the check-tool scenario relies on.
        String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + "'/>" +
                "  </che>" +
                "</message>" +
                "";


        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(.,'Invalid transfer zone AW: Drive to supplied TZ block')]",
                inContext
        );

        // After the refusal the truck must be back on the form it had before the update, chosen by
        // the laden flag.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>",
                "/message[" +
                        "@formId = '" + (inIsLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN") + "']",
                inContext
        );

        // The che is loaded again so the state after the refused update is read from a fresh
        // lookup rather than from ecState.
        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che1);
        CheECState ecState1 = che1.getECState();
        assertNotNull(ecState1);

        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState1.getJobStepStateEnum());
        assertEquals(inIsLaden ? "RAMP" : "", ecState1.getLastYardPosition());
    }

    /**
     * Readies lift che 720 and the truck named in the first triple, then dispatches all given work
     * instructions to that truck. When the first triple is laden, each container is put on the
     * truck through two che 720 requests and a reflective position update, and the laden broadcast
     * is then checked. The list must not be empty, because element 0 is read first, and every
     * entry is taken to target the first entry's che.
     */
    private void prepareAndDispatchUTRs(final @NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, final @NotNull IEcn4Context inContext) throws Ecn4Exception {

        // Che 720 is set up on every call, so repeated dispatches in one test log it in and make
        // it available again.
        prepareRMG(inContext);

        // prepare utr
        final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
        CheNaturalKey utrNK = firstDispatchDetails.getSecond();
        assertNotNull(utrNK);

        Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
        assertNotNull(utr);

        prepareUTR(utr, inContext);

        // dispatch utr
        List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
            @Override
            public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
                return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
            }
        }));

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // One dispatch call hands all keys to the truck at once, before any container is placed.
        dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

        // put containers on utr, mimicking the messages the usual process would send
        boolean isLaden = firstDispatchDetails.getThird();

        EcOperations ecOperations = new EcOperations(inContext);
        // The method is looked up by name, so renaming it in EcOperations would break this at run
        // time. setAccessible(true) lets the call go through even if the method is not public.
        Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
        processContainerMovementUpdateTkpsValues.setAccessible(true);
        int nextPositionOnCarriage = 1;
        for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
            IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
            assertNotNull(workInstructionIKey);
            assertNotNull(placeOnUtrLoop.getThird());
            // The null checks above still run for every entry before the empty case skips loading.
            if (!isLaden) continue; // only ladens are supported

            WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKey.getKey(), inContext);
            assert wi != null;
            Container container = wi.getContainer();
            // fake clerk login and later preparing container on carriage
            String inputMsg = "" +
                    "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                    "  <che CHID='720' action='A'>" +
                    "    <container EQID='" + container.getEquipmentId() + "'/>" +
                    "  </che>" +
                    "</message>" +
                    "";
            // The first request, from che 720 on FORM_IDLE with action A, names the container.
            Document outputMessage = sendRequest(inputMsg, inContext);
            assertNotNull(outputMessage);
            String inputMsg1 = "" +
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='" + container.getEquipmentId() + "'>" +
                    "      <position PPOS='NO_SLOT' CHID='" + utrNK.toString() + "' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>" +
                    "";
            // The second request, with action C, gives the container a position on the truck's
            // CHID at NO_SLOT with JPOS FWD.
            Document outputMessage1 = sendRequest(inputMsg1, inContext);
            assertNotNull(outputMessage1);
            try {
                processContainerMovementUpdateTkpsValues.invoke(ecOperations, Integer.toString(nextPositionOnCarriage), null, container);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // Carriage positions advance by three, so three work instructions get positions "1",
            // "4" and "7".
            nextPositionOnCarriage += 3;
        }

        if (isLaden) {
            // Only a laden truck is expected to have FORM_TRUCK_LADEN_TO_DEST broadcast, after all
            // containers are placed.
            assertBroadcastMessageReceived(utrNK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        }
    }

    /**
     * Turns the che into a truck by writing its kind and operating mode fields as enum ordinals,
     * then logs it in and makes it available. The field names are given as strings, so they must
     * match the Che fields. Login must come before availability.
     */
    private void prepareUTR(final Che inUtr, final IEcn4Context inContext) {
        CheNaturalKey utrNK = inUtr.getNaturalKey();
        // 1. make container transporter
        Ecn4Util.setValue(inUtr, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(inUtr, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        // Login the Che
        loginEquipment(utrNK, inContext);

        // 2. mark utr as available
        becomeAvailableTruckEquipment(utrNK, inContext);
    }

    /**
     * Unlike becomeAvailableRMG, this request comes from FORM_TRUCK_UNAVAILABLE and carries
     * TRAL='Y' on the che element. The user element uses AVAL='A' where login uses 'L'.
     */
    private void becomeAvailableTruckEquipment(final @NotNull CheNaturalKey inEqid, final @NotNull IEcn4Context inContext) {
        String inputMsg = "" +
                "<message type='2632' " +
                "formId='FORM_TRUCK_UNAVAILABLE' " +
                "MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>" +
                "";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * For each move, loads the work instruction by key and plans its container from the second
     * slot to the third through WorkFlowTestUtil.prepareMove. The assert statements check only
     * when Java assertions are enabled; otherwise a null surfaces as a later exception.
     */
    private void prepareMoves(@NotNull final List<TripleValue<IKeyHolder<WorkInstruction>, String, String>> inMoves, @NotNull final IEcn4Context inContext) {
        for (TripleValue<IKeyHolder<WorkInstruction>, String, String> move : inMoves) {
            IKeyHolder<WorkInstruction> workInstructionIKey = move.getFirst();
            assert workInstructionIKey != null;
            String fromSlot = move.getSecond();
            assert fromSlot != null;
            String toSlot = move.getThird();
            assert toSlot != null;
            WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKey.getKey(), inContext);
            assert wi != null;
            Container container = wi.getContainer();
            WorkFlowTestUtil.prepareMove(container.getNaturalKey(), fromSlot, workInstructionIKey, toSlot, inContext);
        }
    }

    /**
     * Shared by the truck and the lift che. The request comes from FORM_LOGIN with AVAL='L' and
     * the pool UNASSIGNED.
     */
    private void loginEquipment(final @NotNull CheNaturalKey inEqid, final @NotNull IEcn4Context inContext) {
        String inputMsg = "" +
                "<message type='2632' " +
                "formId='FORM_LOGIN' " +
                "MSID='8'>" +
                "  <che CHID='" + inEqid.toString() + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>" +
                "";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    /**
     * Sets up che 720 as an RMG in REQUIRE_HANDLER mode, clears _powRef and sets _pow to 0 by
     * field name, then logs it in and makes it available. The same che 720 sends the
     * container-placing requests in prepareAndDispatchUTRs.
     */
    private void prepareRMG(final @NotNull IEcn4Context inContext) {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(liftChe);

        // mark rmg gantry (in position)
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        // Login and availability are sent by short name, which loginRMG turns back into a natural
        // key.
        loginRMG(inContext, liftChe.getShortName());

        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    private void loginRMG(final @NotNull IEcn4Context inContext, final @NotNull String inCheId) {
        loginEquipment(CheNaturalKey.get(inCheId), inContext);
    }

    /**
     * Sends from FORM_UNAVAILABLE without the TRAL attribute that the truck version sends.
     */
    private void becomeAvailableRMG(final @NotNull IEcn4Context inContext, String inCheId) {
        String inputMsg = "" +
                "<message type='2632' " +
                "formId='FORM_UNAVAILABLE' " +
                "MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>" +
                "";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Used for both CANCEL_JOB and ABANDON_JOB. It loads che "701", the same key as CHE_701_NK,
     * and sends the reset through bento. The returned request node is not used; the only response
     * check is the name check inside resetCheMessageInBento.
     */
    private void assertCancelJob(IEcn4Context inContext, CheResetStyle inCheResetStyle) throws Exception {
        Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(cheBefore);
        resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue(), inCheResetStyle);

    }

    /**
     * Builds a CheMessageRequest bento node, runs it through CheResetRequestProcessor, logs
     * request and response, and asserts the response is named CheResetResponse. It returns the
     * request node, not the response.
     */
    @NotNull
    private static BentoNode resetCheMessageInBento(@NotNull IEcn4Context inContext, String inNaturalKey, short inShortId, CheResetStyle inCheResetStyle) {
        BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
        bentoRequestNode.addString("cheNaturalKey", inNaturalKey);
        bentoRequestNode.addShort("cheId", inShortId);
        // The che message text is the fixed DISPLAY_MESSAGE.
        bentoRequestNode.addString("cheMessageText", DISPLAY_MESSAGE);
        // This string has the same digits as WI_1_KEY, so the reset names the work instruction
        // every scenario dispatches.
        bentoRequestNode.addString("workInstructionPKey", "-1599022048");
        // The reset style travels as its enum ordinal, so reordering CheResetStyle would change
        // what the processor receives.
        bentoRequestNode.addShort("cheResetStyle", (short) inCheResetStyle.ordinal());
        logBento(bentoRequestNode, "Bento Request");
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequestNode, 2)).getMessage();
        logBento(responseNode, "Bento response");
        assertEquals("CheResetResponse", responseNode.getName());
        return bentoRequestNode;
    }

    /**
     * Converts the bento node to a JDOM element, renders it as a string and logs it at info level
     * with the given label.
     */
    private static void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage) {
        Element element = inBentoRequestNode.toXmlElement();
        String bentoXml = Ecn4Util.buildString(element);
        LOGGER.info(inMessage + ": " + bentoXml);
    }


    /**
     * The truck che used by every scenario and expected by the hard-coded CHID '701' in the XML
     * requests.
     */
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
    /**
     * Instance fields used by the lane-validation scenario. AL01 is updated twice there, and AL05
     * once.
     */
    private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAL01 = MoveKindAllowedNaturalKey.get("AL01");
    private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAL05 = MoveKindAllowedNaturalKey.get("AL05");
    /**
     * The container moved directly by the replan and check-tool scenarios.
     */
    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");

    /**
     * Sent as cheMessageText in every reset request.
     */
    private static final String DISPLAY_MESSAGE = "Test Message";
    /**
     * Its digits also appear as the workInstructionPKey string in resetCheMessageInBento.
     */
    private static final long WI_1_KEY = -1599022048L;
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(WI_1_KEY);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);
    /**
     * Used by assertCompleteMove for failures and by logBento for request and response dumps.
     */
    private static final org.apache.log4j.Logger LOGGER = Logger.getLogger(TruckWorkFlowCARMGXmlRdtHandleResetCasesSaTestSuite.class);


}
