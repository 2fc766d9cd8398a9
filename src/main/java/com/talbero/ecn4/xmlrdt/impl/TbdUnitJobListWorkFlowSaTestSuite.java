/*
 * Drives TBD-unit job scenarios end to end by sending XML request strings for che 151 and che 701,
 * checking each reply against an XPath, then reading domain objects back to check che job-step
 * state, work execution move stage and the TBD unit's links. Each test builds an anonymous
 * CacheTemplate whose execute method runs its steps in a fixed order against one IEcn4Context, so
 * whatever one step leaves behind (login, availability, the picked TBD unit, the merged container)
 * is what the next step relies on. Fixture setup re-points the first work instruction from its
 * container to TBD_000051, and class-level helpers and static key holders are shared by every
 * scenario.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.AbstractUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EquipmentType;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Acceptance test suite for TbdUnit XML RDT workflow.
 */
@SuppressWarnings({"ConstantConditions"})
@Test( groups = "xmlrdt" )
public class TbdUnitJobListWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


	// Full pick-and-merge path for che 151, including its error branches. The che logs in, becomes
	// available and asks for its job list, then picks TBD_000051. It cancels that pick and picks
	// again, offers two containers that the merge must refuse, merges TEST0000001 and completes
	// the job. The cancel and re-pick in the middle show that a pick can be released and taken
	// again within one session without breaking the merge that follows.
	@Test
	public void testTbdUnitWorkFlow() {
		// The anonymous CacheTemplate holds the whole scenario. Its execute override receives the
		// bootstrap whose context every helper needs, and the initAndExecute call at the end of
		// the test method starts it. The private methods declared inside the template belong to
		// this scenario only. Because a call from execute resolves to the innermost class that
		// declares a method of that name, these are the methods execute runs.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// prepareData runs before login because it sets the line operators and re-points
				// the first work instruction to TBD_000051. The job list, the pick and the merge
				// checks later in the scenario all read that data.
				prepareData(context);
				// Login, become-available and job-list requests go in this order. assertJobList
				// leaves che 151 on FORM_JOB_LIST, and assertPickTbdUnit sends its request with
				// formId FORM_JOB_LIST.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);

				//Cancel of pick, make sure TBD unit is freed up
				assertCancelPickTbdUnit(context);

				// A second pick is needed because the cancel sent the che back to FORM_JOB_LIST.
				// The three container-entry steps that follow are each sent with formId
				// FORM_TBDUNIT.
				assertPickTbdUnit(context);
				assertEnterInvalidContainerID(context);
				assertEnterContainerIDWhichIsAlreadyPlanned(context);
				assertEnterValidContainerID(context);
				assertCompleteTbdUnitJob(context);
			}

			// Sends action 'X' from FORM_TBDUNIT carrying only the che, and expects FORM_JOB_LIST
			// in reply. assertPickTbdUnit had just set che 151 as the che considering TBD_000051,
			// so this step checks that the link is cleared again.
			private void assertCancelPickTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='X'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// The TBD unit is loaded after the request, so the null check on
				// getConsideredByChe sees the state the cancel left behind.
				final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnit);
				assertNull("no che should currently consider tbdUnit", tbdUnit.getConsideredByChe());
			}

			// Offers TEST0000003 for TBD_000051 while the che is on FORM_TBDUNIT. prepareData gave
			// TEST0000003 a line operator that differs from the one assertPickTbdUnit requires on
			// the TBD unit. The che must therefore stay on FORM_TBDUNIT, and a follow-up reply
			// must carry the mismatch text naming both units and both operators.
			private void assertEnterInvalidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000003'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

				// The rejection text is checked on a separate request carrying only the che id.
				// The XPath uses text()=, so the whole display message must match exactly,
				// including the quotes around each id.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()=\"Merge not allowed since line operator for 'TEST0000003' (APL) and 'TBD_000051' (MSK) do not match\"]", inContext);
			}

			// Offers TEST0000002 for TBD_000051. prepareData gave it the same line operator as
			// TEST0000003, but the reply expected here is a refusal that names it as a planned
			// container. The che must stay on FORM_TBDUNIT.
			private void assertEnterContainerIDWhichIsAlreadyPlanned(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000002'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

				// An identical request is built and sent a second time, and the reply to this
				// second send is the one checked for the refusal text. contains() lets the display
				// message carry more wording around the quoted sentence.
				final String message = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000002'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(message, "//displayMsg[contains(., 'Merge not allowed for planned container TEST0000002')]", inContext);
			}

			// Merges TEST0000001 into TBD_000051. prepareData placed this container at 303A01.A
			// and gave it a move to 303A14.A. The TBD unit is loaded before the request because
			// the same object is used afterwards to show that no work instructions are left on it.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				// A successful merge moves the che on to FORM_DISPATCH rather than leaving it on
				// the TBD form, unlike the two refused entries before it.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);

				// The next three replies are read for the merged container and for both ends of
				// its move. Those are the pickup slot 303A01.A and the target 303A14.A, which
				// prepareMove set up in prepareData.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				// The list must be empty for the pre-merge TBD unit, since the first work
				// instruction now refers to the container instead of TBD_000051.
				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				// Che 151 has merged but not yet lifted at this point, and is expected in
				// LADEN_TO_ROW while its status stays WORKING.
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Sends action 'C' from FORM_DISPATCH for TEST0000001 and expects a return to
			// FORM_JOB_LIST. Completion is checked on two objects. Che 151 must go back to IDLE
			// while staying WORKING. The work execution of the first work instruction must reach
			// COMPLETE; that instruction is looked up by its key holder, since after the merge it
			// no longer points at the TBD unit.
			private void assertCompleteTbdUnitJob(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='151' action='C'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
			}

		};
		template.initAndExecute();
	}

	// Uses the same setup, pick and merge as the basic flow, but finishes the move with
	// position-based requests instead of a completion request. The lift is at 303A01.A and the
	// drop at 303A14.A. The scenario must end with che 151 idle and the first work instruction
	// COMPLETE.
	@Test
	public void testTbdUnitPDSWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);
				assertEnterValidContainerID(context);
				assertPDSLiftMergedContainer(context);
				assertPDSDropTbdUnitJob(context);
			}

			// The merge request and its checks match the basic flow: a FORM_DISPATCH reply, the
			// success text, the container and both positions, no work instructions left on the TBD
			// unit, and che 151 in LADEN_TO_ROW. The lift in the next step starts from this state.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

		};
		template.initAndExecute();
	}

	// Drives the straddle path with che 151 by rewriting its kind before login. The first work
	// instruction is then dispatched directly instead of being picked from a job list. The che is
	// expected on FORM_EMPTY_TO_ORIGIN, moves to FORM_EMPTY_AT_ORIGIN after the position request,
	// and must stay on that form when TEST0000001 is merged.
	@Test
	public void testConfirmationForDetwinOfSingleTbdJobs() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"),
						context);
				TestCase.assertNotNull(che);
				// Ecn4Util.setValue writes the _cheKind field directly, using the ordinal of STRAD
				// cast to long. The stored number therefore follows the declaration order of
				// CheKind. It is written before login and dispatch, so every later request sees
				// the changed kind.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
				assertLogin(context);
				assertBecomeAvailable(context);
				// No job-list request is sent in this scenario;
				// dispatchSingleTBDToStraddleInJoblist gives the work to the che itself.
				dispatchSingleTBDToStraddleInJoblist(context);
				assertEmptyToOriginPickTbdUnit(context);

				assertEnterValidContainerID(context);

			}

			// Unlike the other merge steps, this request is sent from FORM_EMPTY_AT_ORIGIN and the
			// che must stay on that form. Only the success text, the container and both positions
			// are read back. No che state, work instruction or TBD unit checks follow.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

			}
		};
		template.initAndExecute();
	}

	@Test(enabled = false)
	public void notAtestConfirmationForDetwinOfTwinTbdJobs() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A",
						context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"),
						context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());

				assertLogin(context);
				assertBecomeAvailable(context);
				dispatchTwinTBDToStraddleInJoblist(context);
				assertEmptyToOriginPickTbdUnit(context);

				assertEnterValidContainerID(context);

			}

			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				final TbdUnit tbdUnitBeforeMerge1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000052"), inContext);
				assertNotNull(tbdUnitBeforeMerge1);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Only One container information is provided for Detwin of twin TBD jobs']", inContext);
				setUserMsgToStateContext(inContext, "151");

				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"),
						inContext);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);


			}
		};
		template.initAndExecute();
	}

	private void dispatchTwinTBDToStraddleInJoblist(IEcn4Context inContext) throws Exception {
		DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
		dispatcherDelegate.dispatchWorkInstructions(CheNaturalKey.get("151"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1,
				WORK_INSTRUCTION_KEY_HOLDER_2), null);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
				"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
				"//tbdunit[@EQID='TBD_000051']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
				"//tbdunit[@EQID='TBD_000052']", inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"),
				inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

	}

	// Builds a DispatcherDelegate on the context and dispatches only the first work instruction to
	// che 151, with null as the third argument. prepareData linked that work instruction to
	// TBD_000051, so the follow-up replies must show FORM_EMPTY_TO_ORIGIN and list that TBD unit.
	// The che's job-step state is then read as EMPTY_TO_ROW.
	private void dispatchSingleTBDToStraddleInJoblist(IEcn4Context inContext) throws Exception {
		DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
		dispatcherDelegate.dispatchWorkInstructions(CheNaturalKey.get("151"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), null);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
				"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
				"//tbdunit[@EQID='TBD_000051']", inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"),
				inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

	}

	// Sends action 'B' from FORM_EMPTY_TO_ORIGIN with the position MAIN and expects
	// FORM_EMPTY_AT_ORIGIN in reply. Both straddle dispatch scenarios call it, which is why it
	// sits at class level.
	private void assertEmptyToOriginPickTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message formId='FORM_EMPTY_TO_ORIGIN' type='2630' MSID='8'>" +
				"  <che CHID='151' action='B'>" +
				"    <position PPOS='MAIN'/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
	}

	// Follows the same steps as testTbdUnitPDSWorkFlow. The only difference is that, before login,
	// the second work instruction's CONTAINER_GKEY and CONTAINER_PKEY are each overwritten through
	// a separate DomainModelTestUtil.update call. The lift, the drop and their expected states are
	// the class-level che 151 versions.
	@Test
	public void testTbdUnitPDSRehandleWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
						Long.valueOf(0)), context);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY,
						Long.valueOf(0)), context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);
				assertEnterValidContainerID(context);
				assertPDSLiftMergedContainer(context);
				assertPDSDropTbdUnitJob(context);
			}

			private void assertPDSDropRehandle(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='D'>" +
						"    <position PPOS='303A10.A' JPOS='CTR'   />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void assertPDSLiftRehandle(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='L'>" +
						"    <position PPOS='303A04.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[contains(., \"Lifted rehandle(s) TEST0000002\")]", inContext);
			}

			// Repeats the che 151 merge checks for this scenario. The reply must be FORM_DISPATCH
			// with the success text, the container and both positions. The TBD unit must have no
			// work instructions left, and the che must be LADEN_TO_ROW and WORKING, ready for the
			// class-level lift.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

		};
		template.initAndExecute();

	}

	// Shows that a lift from a slot holding an unmergeable container turns into a rehandle. After
	// prepareData, prepareMove is called for container 2 with 303A04.A and 303A12.C and the second
	// work instruction. The first lift, at 303A04.A, is refused with a line-operator mismatch and
	// routed to FORM_REHANDLE. The drop at 303A10.A brings the che back to FORM_TBDUNIT. A second
	// lift, at 303A01.A, then merges TEST0000001.
	@Test
	public void testTbdUnitPDSLiftResolvesWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);

				//create work instruction to move second container in the way
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.C",
						context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);
				assertPDSLiftInvalidTbdUnit(context);
				assertPDSDropRehandle(context);
				assertPDSLiftValidTbdUnit(context);
				assertPDSDropTbdUnitJob(context);
			}

			// The lift at 303A04.A is answered with FORM_REHANDLE. Its display message must
			// contain the mismatch between TEST0000002 and TBD_000051, the same text the keyed
			// entry produced for TEST0000003 in the basic flow.
			private void assertPDSLiftInvalidTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='L'>" +
						"    <position PPOS='303A04.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[contains(., \"Merge not allowed since line operator for 'TEST0000002' (APL) and 'TBD_000051' (MSK) do not match\")]", inContext);
			}

			// The lift at 303A01.A merges and lifts in one request. The reply is
			// FORM_DISPATCH_LIFTED with a 'Success Lifted' text rather than the 'Success' text of
			// a keyed merge. After it, the usual post-merge checks apply and che 151 is
			// LADEN_TO_ROW.
			private void assertPDSLiftValidTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='L'>" +
						"    <position PPOS='303A01.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}

	// Puts a second container in the lift slot so the reply must ask which container was taken.
	// This template's own prepareData places TEST0000003 at 303A01.A next to TEST0000001. The lift
	// returns FORM_TBDUNIT_CONFIRM_CONTAINER, and confirming TEST0000001 merges and lifts it in
	// one step before the drop.
	@Test
	public void testTbdUnitPDSLiftResolvesMultipleWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				//create work instruction to move container 2 in the way
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.C",
						context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);
				assertPDSLiftResolveMultipleContainers(context);
				assertPDSConfirmLiftedTbd(context);
				assertPDSDropTbdUnitJob(context);
			}

			// A call from execute resolves to this declaration rather than the class-level
			// prepareData, because the anonymous class is the innermost class declaring the name.
			// It differs from the class-level version in one value: TEST0000003 goes to 303A01.A
			// instead of 303A05.A. That places two containers at the slot the lift request names.
			private void prepareData(IEcn4Context inContext) {
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "303A01.A", inContext);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);

				WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
				assertNotNull(workInstruction3);
				// The stage is set on the work execution of the third work instruction, not on the
				// work instruction itself, with the value 4 given as a Long.
				DomainModelTestUtil.update(workInstruction3.getWorkExecution(),
						Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(4L)),
						inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				// After this call the first work instruction refers to TBD_000051 and not to any
				// container, which is the state assertPickTbdUnit and the lift expect.
				mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

			}

			// A lift at 303A01.A with two containers there is answered with
			// FORM_TBDUNIT_CONFIRM_CONTAINER and a prompt to confirm the container. No merge or
			// che-state check happens yet.
			private void assertPDSLiftResolveMultipleContainers(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='L'>" +
						"    <position PPOS='303A01.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[contains(., \"Please confirm container to be lifted\")]", inContext);

			}

			// The confirmation is sent as request type 2631 from FORM_TBDUNIT_CONFIRM_CONTAINER,
			// naming the chosen container and its JPOS. Its reply and the checks after it match a
			// direct lift merge: FORM_DISPATCH_LIFTED, 'Success Lifted', no work instructions left
			// on the TBD unit, and che 151 in LADEN_TO_ROW.
			private void assertPDSConfirmLiftedTbd(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='151'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}

	// Lifts at 303A08.A, where the reply asks for the container to be confirmed. Confirming
	// TEST0000002 is refused as a planned container and sends the che to FORM_REHANDLE. After the
	// drop at 303A10.A the che is back on FORM_TBDUNIT, and a second lift at 303A08.A asks again.
	// Confirming TEST0000001 then merges and lifts it, and the drop at 303A14.A completes the job.
	@Test
	public void testPdsConfirmTbdUnitWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);
				assertPDSLift(context);
				assertEnterUnmergableContainerID(context);
				assertPDSDropRehandle(context);
				assertPDSLift(context);
				assertEnterValidContainerID(context);
				assertPDSDropTbdUnitJob(context);
			}

			// Called twice in this scenario. Both lifts at 303A08.A must reply with
			// FORM_TBDUNIT_CONFIRM_CONTAINER, and neither checks a display text.
			private void assertPDSLift(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='L'>" +
						"    <position PPOS='303A08.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']", inContext);
			}

			// Confirming TEST0000002 sends the che to FORM_REHANDLE rather than back to the
			// confirm form, with the planned-container refusal contained in the display message.
			private void assertEnterUnmergableContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='151'>" +
						"    <container EQID='TEST0000002' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[contains(., \"Merge not allowed for planned container TEST0000002\")]", inContext);
			}

			// Confirming TEST0000001 after the second lift must reply with FORM_DISPATCH_LIFTED
			// and 'Success Lifted'. The rest of the checks match the keyed merge, ending with che
			// 151 LADEN_TO_ROW before the drop.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='151'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

		};
		template.initAndExecute();
	}

	// Repeats the basic flow for che 701 through the Strad helpers and this template's own copies
	// of the scenario steps. The forms expected at each step are the same as for che 151. The
	// difference shows after the merge, where che 701 is expected in EMPTY_TO_ROW instead of
	// LADEN_TO_ROW.
	@Test
	public void testStraddleTbdUnitWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertStradLogin(context);
				assertStradBecomeAvailable(context);
				assertStradJobList(context);
				assertStradPickTbdUnit(context);

				//Cancel of pick, make sure TBD unit is freed up
				assertCancelPickTbdUnit(context);

				assertStradPickTbdUnit(context);
				assertEnterInvalidContainerID(context);
				assertEnterContainerIDWhichIsAlreadyPlanned(context);
				assertEnterValidContainerID(context);
				assertCompleteTbdUnitJob(context);
			}

			// Same cancel check as for che 151, sent as che 701. The TBD unit's considered-by-che
			// link, which assertStradPickTbdUnit set to che 701, must be null afterwards.
			private void assertCancelPickTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='X'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnit);
				assertNull("no che should currently consider tbdUnit", tbdUnit.getConsideredByChe());
			}

			// Offers TEST0000003 from che 701. The expected form and the exact mismatch text are
			// the same as for che 151, since they depend only on the two units.
			private void assertEnterInvalidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='G'>" +
						"    <container EQID='TEST0000003'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()=\"Merge not allowed since line operator for 'TEST0000003' (APL) and 'TBD_000051' (MSK) do not match\"]", inContext);
			}

			// Che 701 version of the planned-container refusal. As for che 151, the request is
			// sent twice and the second reply is checked with contains().
			private void assertEnterContainerIDWhichIsAlreadyPlanned(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='G'>" +
						"    <container EQID='TEST0000002'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

				final String message = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='G'>" +
						"    <container EQID='TEST0000002'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(message, "//displayMsg[contains(., 'Merge not allowed for planned container TEST0000002')]", inContext);
			}

			// After the merge che 701 is in EMPTY_TO_ROW, where che 151 at the same step is in
			// LADEN_TO_ROW. The form, texts, positions and the empty work-instruction list are
			// checked as for che 151.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Completion for che 701 ends exactly as for che 151: FORM_JOB_LIST, IDLE, WORKING,
			// and the first work instruction's execution COMPLETE.
			private void assertCompleteTbdUnitJob(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='701' action='C'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
			}

		};
		template.initAndExecute();
	}

	// Straddle version of the position-based flow. The lift uses
	// assertStradPDSLiftMergedContainer, which expects LADEN_AT_ROW and CARRY_UNDERWAY where the
	// che 151 lift expects LADEN_TO_ROW and PLANNED. The drop then needs IDLE and COMPLETE.
	@Test
	public void testStraddleTbdUnitPDSWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertStradLogin(context);
				assertStradBecomeAvailable(context);
				assertStradJobList(context);
				assertStradPickTbdUnit(context);
				assertEnterValidContainerID(context);
				assertStradPDSLiftMergedContainer(context);
				assertStradPDSDropTbdUnitJob(context);
			}

			// Che 701 merge checks; the che must be in EMPTY_TO_ROW afterwards, which is the state
			// the straddle lift starts from.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

		};
		template.initAndExecute();
	}

	// Straddle counterpart of testTbdUnitPDSRehandleWorkFlow. The second work instruction's two
	// container keys are overwritten in the same way before che 701 logs in.
	@Test
	public void testStraddleTbdUnitPDSRehandleWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
						Long.valueOf(0)), context);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY,
						Long.valueOf(0)), context);

				assertStradLogin(context);
				assertStradBecomeAvailable(context);
				assertStradJobList(context);
				assertStradPickTbdUnit(context);
				assertEnterValidContainerID(context);
				assertStradPDSLiftMergedContainer(context);
				assertStradPDSDropTbdUnitJob(context);
			}

			private void assertPDSDropRehandle(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='D'>" +
						"    <position PPOS='303A10.A' JPOS='CTR'   />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			// Che 701 merge checks for this scenario, expecting EMPTY_TO_ROW and WORKING before
			// assertStradPDSLiftMergedContainer runs.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='701' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

		};
		template.initAndExecute();

	}

	// Straddle counterpart of testTbdUnitPDSLiftResolvesWorkFlow. Its rehandle drop uses the
	// class-level assertStradPDSDropRehandle, which expects FORM_TBDUNIT so the second lift can
	// still merge.
	@Test
	public void testStraddleTbdUnitPDSLiftResolvesWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				//create work instruction to move second container in the way
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.C", context);
				assertStradLogin(context);
				assertStradBecomeAvailable(context);
				assertStradJobList(context);
				assertStradPickTbdUnit(context);
				assertPDSLiftInvalidTbdUnit(context);
				assertStradPDSDropRehandle(context);
				assertPDSLiftValidTbdUnit(context);
				assertStradPDSDropTbdUnitJob(context);
			}

			// Che 701 lift at 303A04.A, refused for the line-operator mismatch of TEST0000002 and
			// answered with FORM_REHANDLE.
			private void assertPDSLiftInvalidTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='L'>" +
						"    <position PPOS='303A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[contains(., \"Merge not allowed since line operator for 'TEST0000002' (APL) and 'TBD_000051' (MSK) do not match\")]", inContext);
			}

			// Che 701 lift at 303A01.A that merges TEST0000001. After this merge-by-lift the che
			// is LADEN_AT_ROW, whereas a keyed merge leaves che 701 in EMPTY_TO_ROW.
			private void assertPDSLiftValidTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='L'>" +
						"    <position PPOS='303A01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_AT_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}

	// Straddle counterpart of testPdsConfirmTbdUnitWorkFlow. It uses the same two lifts at
	// 303A08.A, with the refused and accepted confirmations between them.
	@Test
	public void testStraddlePdsConfirmTbdUnitWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertStradLogin(context);
				assertStradBecomeAvailable(context);
				assertStradJobList(context);
				assertStradPickTbdUnit(context);
				assertPDSLift(context);
				assertEnterUnmergableContainerID(context);
				assertStradPDSDropRehandle(context);
				assertPDSLift(context);
				assertEnterValidContainerID(context);
				assertStradPDSDropTbdUnitJob(context);
			}

			private void assertPDSLift(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='L'>" +
						"    <position PPOS='303A08.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']", inContext);
			}

			// Che 701 confirmation of TEST0000002, expected to reply with FORM_REHANDLE and the
			// planned-container refusal.
			private void assertEnterUnmergableContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000002' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[contains(., \"Merge not allowed for planned container TEST0000002\")]", inContext);
			}

			// Che 701 confirmation of TEST0000001 after the second lift. It ends in LADEN_AT_ROW,
			// the state a merge-by-lift leaves a straddle in.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_AT_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}


		};
		template.initAndExecute();

	}

	// Straddle counterpart of testTbdUnitPDSLiftResolvesMultipleWorkFlow. Its own prepareData
	// again places two containers at 303A01.A, so the lift must ask for a confirmation.
	@Test
	public void testStraddleTbdUnitPDSLiftResolvesMultipleWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				//create work instruction to move container 2 in the way
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.C", context);
				assertStradLogin(context);
				assertStradBecomeAvailable(context);
				assertStradJobList(context);
				assertStradPickTbdUnit(context);
				assertPDSLiftResolveMultipleContainers(context);
				assertPDSConfirmLiftedTbd(context);
				assertStradPDSDropTbdUnitJob(context);
			}

			// Like the che 151 multiple-container scenario, this declaration is the one execute
			// calls. It places TEST0000003 at 303A01.A, the same slot as TEST0000001.
			private void prepareData(IEcn4Context inContext) {
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "303A01.A", inContext);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);
				WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
				assertNotNull(workInstruction3);
				DomainModelTestUtil.update(workInstruction3.getWorkExecution(), Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(4L)),
						inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

			}

			// Che 701 lift with two containers at 303A01.A; it must reply with the
			// confirm-container form and the confirm prompt.
			private void assertPDSLiftResolveMultipleContainers(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='L'>" +
						"    <position PPOS='303A01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[contains(., \"Please confirm container to be lifted\")]", inContext);

			}

			// Che 701 confirms TEST0000001 with request type 2631. Merge and lift happen together
			// and leave the che in LADEN_AT_ROW.
			private void assertPDSConfirmLiftedTbd(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='701'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_AT_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}

	// Runs pick, merge and complete for che 151 against a work instruction set up as a truck
	// delivery, then checks where the container ended up. After completion TEST0000001 must report
	// the gate truck license as its slot, LOC_TYPE_TRUCK as its location type, and the loc id that
	// prepareData wrote on the work instruction.
	@Test
	public void testTbdUnitWorkFlowWithOtrCompleteTransaction() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);
				assertEnterValidContainerID(context);
				assertCompleteTbdUnitJob(context);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CONTAINER_NATURAL_KEY_1, inBootstrap.getContext());
				TestCase.assertNotNull(container1);
				TestCase.assertEquals("TRKLIC1", container1.getLocSlot());
				TestCase.assertEquals(AbstractXpsYardBin.LOC_TYPE_TRUCK.toString(),
						container1.getLocType().toString());
				TestCase.assertEquals("@2293", container1.getLocId());
			}

			// Replaces the class-level setup for this scenario. Only TEST0000001 is placed and
			// moved, with FLIP as the move target. The first work instruction gets a truck
			// license, the truck location type, the DLVR move kind and a loc id before it is
			// mapped to TBD_000051. Line operators are not touched, and this scenario has no
			// refusal steps.
			private void prepareData(IEcn4Context inContext) {

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "FLIP", inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"),
						inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);


				// wi1 and workInstruction are loaded with the same work-instruction key. The
				// location and move-kind updates go through wi1, and the TBD mapping goes through
				// workInstruction.
				final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);

				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE,
						AbstractXpsYardBin.LOC_TYPE_TRUCK), inContext);
				// MOVE_KIND is stored as the enum constant's name() string, while LOC_TYPE is
				// stored as the AbstractXpsYardBin constant itself.
				DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.DLVR.name()), inContext);
				DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_ID,
						"@2293"), inContext);

				mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

			}

			// Unlike the other merge steps, this one checks only the pickup position 303A01.A and
			// no target slot, since prepareData gave the move FLIP as its target rather than a
			// yard position.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Completion checks as in the basic flow. The container location asserted in execute
			// is read only after this step returns.
			private void assertCompleteTbdUnitJob(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='151' action='C'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
			}

		};
		template.initAndExecute();
	}


	// Runs the same steps and checks as testTbdUnitWorkFlow for che 151, using the class-level
	// prepareData and its own copies of the scenario helpers.
	@Test
	public void testTbdUnitWorkFlowWithOtr() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPickTbdUnit(context);

				//Cancel of pick, make sure TBD unit is freed up
				assertCancelPickTbdUnit(context);

				assertPickTbdUnit(context);
				assertEnterInvalidContainerID(context);
				assertEnterContainerIDWhichIsAlreadyPlanned(context);
				assertEnterValidContainerID(context);
				assertCompleteTbdUnitJob(context);
			}

			// Cancels the pick from FORM_TBDUNIT and requires that TBD_000051 no longer names a
			// considering che.
			private void assertCancelPickTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='X'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnit);
				assertNull("no che should currently consider tbdUnit", tbdUnit.getConsideredByChe());
			}

			// Offers TEST0000003 and expects the exact line-operator mismatch text while the che
			// stays on FORM_TBDUNIT.
			private void assertEnterInvalidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000003'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()=\"Merge not allowed since line operator for 'TEST0000003' (APL) and 'TBD_000051' (MSK) do not match\"]", inContext);
			}

			// Sends the TEST0000002 entry twice and checks the second reply for the
			// planned-container refusal.
			private void assertEnterContainerIDWhichIsAlreadyPlanned(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000002'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

				final String message = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000002'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(message, "//displayMsg[contains(., 'Merge not allowed for planned container TEST0000002')]", inContext);
			}

			// Merges TEST0000001 and checks the dispatch reply, the empty work-instruction list on
			// the TBD unit, and che 151 in LADEN_TO_ROW.
			private void assertEnterValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
						"  <che CHID='151' action='G'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <tbdunit EQID='TBD_000051'/>" +
						"  </che>" +
						"</message>";

				final TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
				assertNotNull(tbdUnitBeforeMerge);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A01.A']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='151'/>" +
								"</message>", "//position[@PPOS='303A14.A']", inContext);

				final List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
				assertEquals(0, tbdUnitWorkInstructions.size());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				assertNotNull(container);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Completes the job and checks IDLE, WORKING and a COMPLETE work execution on the
			// first work instruction.
			private void assertCompleteTbdUnitJob(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='151' action='C'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				assertNotNull(che);
				final CheECState ecState = che.getECState();
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
			}

		};
		template.initAndExecute();
	}

	private void prepareTwinData(IEcn4Context inContext) {
		DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
		DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "303A03.A", inContext);
		WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A05.A",
				inContext);

		final WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(fwdWorkInstruction);
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, Boolean.valueOf(true)),
				inContext);

		final WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
		assertNotNull(aftWorkInstruction);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, Boolean.valueOf(true)),
				inContext);


		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(workInstruction);
		mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

		final WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
		assertNotNull(workInstruction1);
		mapWorkInstructionToTbdUnit(workInstruction1, TBD_UNIT_NATURAL_KEY_2, inContext);
	}

	/**
	 * Sets up the two work instructions as a twin carry and maps them to TBD units.
	 */
	private void prepareTwinWorkInstructions(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder1,
											 @NotNull final String inWorkInstructionOnePosition,
											 @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder2,
											 @NotNull final String inWorkInstructionTwoPosition, @NotNull final IEcn4Context inContext) {
		DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
		DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "303A03.A", inContext);

		final WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				inWorkInstructionIKeyHolder1.getKey(), inContext);
		assertNotNull(fwdWorkInstruction);
		//Set workInstruction fields
		final Map<MetafieldId, Object> changedValuesFwd = new HashMap<MetafieldId, Object>();
		changedValuesFwd.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
		changedValuesFwd.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
		changedValuesFwd.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionOnePosition);
		DomainModelTestUtil.update(fwdWorkInstruction, changedValuesFwd, inContext);

		final WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				inWorkInstructionIKeyHolder2.getKey(), inContext);
		assertNotNull(aftWorkInstruction);
		//Set workInstruction fields
		final Map<MetafieldId, Object> changedValuesAft = new HashMap<MetafieldId, Object>();
		changedValuesAft.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
		changedValuesAft.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
		changedValuesAft.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionTwoPosition);
		DomainModelTestUtil.update(aftWorkInstruction, changedValuesAft, inContext);

		assertTrue(fwdWorkInstruction.isTwinCarryFwd());
		assertTrue(fwdWorkInstruction.getTwinIntendedCarry());
		assertTrue(aftWorkInstruction.isTwinCarryAft());
		assertTrue(aftWorkInstruction.getTwinIntendedCarry());
		assertTrue("FWD must have a sequence value that is one less than AFT",
				fwdWorkInstruction.getSequence().longValue() == aftWorkInstruction.getSequence().longValue() - 1);

		mapWorkInstructionToTbdUnit(fwdWorkInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
		mapWorkInstructionToTbdUnit(aftWorkInstruction, TBD_UNIT_NATURAL_KEY_2, inContext);

	}

	// Shared fixture for most scenarios. TEST0000002 and TEST0000003 get the same line operator
	// value, which differs from the one assertPickTbdUnit requires on TBD_000051; that difference
	// is what the mismatch refusals report. TEST0000001 is placed at 303A01.A and given a move to
	// 303A14.A through the first work instruction, which is then re-pointed to TBD_000051.
	private void prepareData(IEcn4Context inContext) {

		DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);
		DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
		DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "303A05.A", inContext);
		DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);
		WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);

		WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
		assertNotNull(workInstruction3);
		// Only the work execution of the third work instruction is changed, with move stage 4
		// given as a Long; that work instruction is not otherwise touched here.
		DomainModelTestUtil.update(workInstruction3.getWorkExecution(), Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(4L)),
				inContext);
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(workInstruction);
		// Mapping runs last, after prepareMove has set up the same work instruction. The
		// instruction ends up linked to the TBD unit with both container keys null.
		mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

	}

	private static void setUserMsgToStateContext(final IEcn4Context inContext, final String inCheId) {
		final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
		final StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get(inCheId));
		final IStateContext stateContext = stateMachine.getStateContext();
		final XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE,
				null);
		stateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
	}

	// Che 701 version of the pick. It must reply with FORM_TBDUNIT, read the same TBD-unit
	// attributes, and show che 701 as the che considering TBD_000051.
	private void assertStradPickTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='701' action='A'>" +
				"    <tbdunit EQID='TBD_000051'/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

		final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
		assertNotNull(tbdUnit);

		final EquipmentType equipmentType = getEquipmentType(tbdUnit, inContext);
		assertNotNull(equipmentType);
		final NominalLength nominalLength = getNominalLength(tbdUnit, inContext);
		assertNotNull(nominalLength);
		assertEquals("2000", equipmentType.getReferenceCode());
		assertEquals(NominalLength.NOM20, nominalLength);
		assertEquals(0L, tbdUnit.getWeight().longValue());
		assertEquals("MSK", tbdUnit.getLineOperator());

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
		assertNotNull(che);
		assertEquals("che should currently consider picked tbdUnit", che, tbdUnit.getConsideredByChe());

	}

	// Login for che 701 goes through sendRequest directly, and only a non-null reply Document is
	// required. No form is checked, so a failed login shows up only in later steps.
	private void assertStradLogin(@NotNull final IEcn4Context inContext) {
		final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='701'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Sent from FORM_UNAVAILABLE with AVAL='A', where the login used 'L'. Again only a non-null
	// reply is required.
	private void assertStradBecomeAvailable(@NotNull final IEcn4Context inContext) {
		final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='701'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Job-list request from FORM_IDLE for che 701; the reply must be FORM_JOB_LIST, which the pick
	// request names as its form.
	private void assertStradJobList(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='701'>" +
				"    <joblist/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	}

	// Lift at 303A01.A after a keyed merge. It must reply with FORM_DISPATCH_LIFTED and the text
	// 'Lifted TEST0000001', leave che 151 in LADEN_TO_ROW, and leave the first work instruction's
	// execution PLANNED. That execution only reaches COMPLETE at the drop.
	private void assertPDSLiftMergedContainer(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='151' action='L'>" +
				"    <position PPOS='303A01.A' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//displayMsg[text()='Lifted TEST0000001']", inContext);

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
		assertNotNull(che);
		final CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(workInstruction);
		final WorkExecution workExecution = workInstruction.getWorkExecution();
		assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
	}

	// Straddle version of the lift. Che 701 goes to LADEN_AT_ROW and the execution to
	// CARRY_UNDERWAY, where the che 151 lift keeps LADEN_TO_ROW and PLANNED.
	private void assertStradPDSLiftMergedContainer(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='701' action='L'>" +
				"    <position PPOS='303A01.A' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='701'/>" +
						"</message>", "//displayMsg[text()='Lifted TEST0000001']", inContext);

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
		assertNotNull(che);
		final CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.LADEN_AT_ROW, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(workInstruction);
		final WorkExecution workExecution = workInstruction.getWorkExecution();
		assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
	}

	// Sends action 'A' from FORM_JOB_LIST naming TBD_000051 and expects FORM_TBDUNIT in reply. The
	// TBD unit's equipment type and nominal length are read inside read actions, then its
	// reference code, length, zero weight and line operator are checked. That line operator is the
	// one the mismatch refusals compare against. Last, the TBD unit must name che 151 as the che
	// considering it, the link the cancel step later clears.
	private void assertPickTbdUnit(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='151' action='A'>" +
				"    <tbdunit EQID='TBD_000051'/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

		final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
		assertNotNull(tbdUnit);

		final EquipmentType equipmentType = getEquipmentType(tbdUnit, inContext);
		assertNotNull(equipmentType);
		final NominalLength nominalLength = getNominalLength(tbdUnit, inContext);
		assertNotNull(nominalLength);
		assertEquals("2000", equipmentType.getReferenceCode());
		assertEquals(NominalLength.NOM20, nominalLength);
		assertEquals(0L, tbdUnit.getWeight().longValue());
		assertEquals("MSK", tbdUnit.getLineOperator());

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
		assertNotNull(che);
		assertEquals("che should currently consider picked tbdUnit", che, tbdUnit.getConsideredByChe());

	}

	// Drop at 303A14.A, the target prepareData gave the move. It must reply with FORM_JOB_LIST,
	// leave che 701 IDLE and WORKING, and leave the first work instruction's execution COMPLETE.
	private void assertStradPDSDropTbdUnitJob(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='701' action='D'>" +
				"    <position PPOS='303A14.A' JPOS='CTR'  />" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
		assertNotNull(che);
		final CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(workInstruction);
		final WorkExecution workExecution = workInstruction.getWorkExecution();
		assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());

	}

	// Che 151 drop at 303A14.A with the same expectations as the straddle drop: FORM_JOB_LIST,
	// IDLE, WORKING and a COMPLETE execution.
	private void assertPDSDropTbdUnitJob(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='151' action='D'>" +
				"    <position PPOS='303A14.A' JPOS='CTR'  />" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
		assertNotNull(che);
		final CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
		assertNotNull(workInstruction);
		final WorkExecution workExecution = workInstruction.getWorkExecution();
		assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());

	}

	// Dropping the rehandled container at 303A10.A must return che 701 to FORM_TBDUNIT, so the TBD
	// job is still open for the next lift.
	private void assertStradPDSDropRehandle(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='701' action='D'>" +
				"    <position PPOS='303A10.A' JPOS='CTR' />" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
	}

	// Che 151 rehandle drop at 303A10.A, expecting FORM_TBDUNIT in reply so that a later lift or
	// confirmation can still merge into TBD_000051.
	private void assertPDSDropRehandle(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='151' action='D'>" +
				"    <position PPOS='303A10.A' JPOS='CTR' />" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
	}

	// Login for che 151. Only a non-null reply Document is required; the form that follows is
	// checked by assertJobList.
	private void assertLogin(@NotNull final IEcn4Context inContext) {
		final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='151' >" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Sent from FORM_UNAVAILABLE with AVAL='A'. Like login, it passes on any non-null reply.
	private void assertBecomeAvailable(@NotNull final IEcn4Context inContext) {
		final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='151'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Job-list request from FORM_IDLE for che 151. The reply must be FORM_JOB_LIST before
	// assertPickTbdUnit sends its pick from that form.
	private void assertJobList(@NotNull final IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='151'>" +
				"    <joblist/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
		assertMessageRequestResponseXPath(
				"<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
	}

	private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
		final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='" + inEqid + "'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Re-points a work instruction from its container to a TBD unit in one update. The container
	// gkey and pkey are put as null, and the TBD gkey and pkey are copied from the TBD unit's
	// G_KEY and P_KEY values. A HashMap collects all four entries so one
	// DomainModelTestUtil.update applies them together. The checks on the same instance afterwards
	// require getContainer to be null and getTbd to be set.
	private static void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction,
													@NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull final IEcn4Context inContext) {
		final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
		assertNotNull(tbdUnit);

		final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
		changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
		changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
		changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
		changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));

		DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

		assertNull(inWorkInstruction.getContainer());
		assertNotNull(inWorkInstruction.getTbd());
	}

	// Runs getWorkInstructionsByMoveStageAndMoveNumber on the unit inside inContext.runReadAction
	// and returns the resulting list. The merge steps pass the TBD unit loaded before the merge
	// and expect the list to be empty.
	@NotNull
	private List<WorkInstruction> getWorkInstructions(@NotNull final IEcn4Context inContext, @NotNull final AbstractUnit inUnit) {
		final List<WorkInstruction> workInstructions = inContext.runReadAction(new Callable<List<WorkInstruction>>() {

			@Override
			public List<WorkInstruction> call() throws Exception {
				return inUnit.getWorkInstructionsByMoveStageAndMoveNumber(inContext);
			}
		});
		return workInstructions;
	}

	// Reads the TBD unit's equipment type inside a read action. The result may be null, which is
	// why assertPickTbdUnit asserts it non-null before reading the reference code.
	@Nullable
	private EquipmentType getEquipmentType(@NotNull final TbdUnit inTbdUnit, @NotNull final IEcn4Context inContext) {
		final EquipmentType equipmentType = inContext.runReadAction(new Callable<EquipmentType>() {

			@Override
			@Nullable
			public EquipmentType call() throws Exception {
				return inTbdUnit.getEquipmentType(inContext);
			}
		});
		return equipmentType;
	}

	// Reads the TBD unit's nominal length inside a read action; assertPickTbdUnit expects NOM20.
	@NotNull
	private NominalLength getNominalLength(@NotNull final TbdUnit inTbdUnit, @NotNull final IEcn4Context inContext) {
		final NominalLength nominalLength = inContext.runReadAction(new Callable<NominalLength>() {

			@Override
			public NominalLength call() throws Exception {
				return inTbdUnit.getNominalLength(inContext);

			}
		});
		return nominalLength;
	}

	// Key holders for the three work instructions the scenarios use. The numbers are passed as
	// given to WorkInstructionKeyHolder.get. The first is re-pointed to TBD_000051, the second
	// gets the container-2 move or the key overwrite, and only the third's execution stage is
	// changed.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	// Natural keys for the three containers. The first is the one merged in each scenario, and the
	// second and third are the ones refused or placed beside it.
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	// Natural keys for the two TBD units. Only the first is picked in the enabled scenarios.
	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");

}
