package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Drives straddle work-flow scenarios through XML RDT command forms, covering container setup,
 * login and availability, job dispatch, auto rehandle and step completion.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey3a = ContainerNaturalKey.get("TEST0000033");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final ContainerNaturalKey _containerNaturalKey5a = ContainerNaturalKey.get("TEST0000055");
	private final ContainerNaturalKey _containerNaturalKey6a = ContainerNaturalKey.get("TEST0000066");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * SCENARIO
	 * Two planned moves (331A04.A to 303A16.A, 331A03.A to 303A16.B) and four containers without a plan
	 * underneath them. Dispatching the first job offers a rehandle of TEST0000055; that is cancelled,
	 * TEST0000033 is rehandled instead, the first move is completed and the second job is dispatched
	 * with its rehandle of TEST0000066.
	 */
	@Test
	public void testStraddleWorkFlowAutoRehandleOnCancel() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.A", _workInstructionKeyHolder2, "303A16.B", context);
				createContainerIfNotInDatabase(_containerNaturalKey3a, "331A04.B", 33, context);
				createContainerIfNotInDatabase(_containerNaturalKey4, "331A03.B", 44, context);
				createContainerIfNotInDatabase(_containerNaturalKey5a, "331A04.C", 55, context);
				createContainerIfNotInDatabase(_containerNaturalKey6a, "331A03.C", 66, context);
				// The four extra containers must start with no plan, otherwise the dispatcher
				// would treat them as planned moves rather than rehandle candidates.
				assertContainerPlan(_containerNaturalKey3a, false, context);
				assertContainerPlan(_containerNaturalKey4, false, context);
				assertContainerPlan(_containerNaturalKey5a, false, context);
				assertContainerPlan(_containerNaturalKey6a, false, context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				// Cancelling the offered rehandle of TEST0000055 must bring back another rehandle
				// form, this time offering TEST0000033, so the order of these steps matters.
				assertCancel55(context);
				// Completing the rehandle of TEST0000033 to 303A15.A clears the way, and the CHE
				// moves on to dispatch of TEST0000001.
				assertAutoRehandleTEST0000033(context);
				assertNextStepComplete01(context);
				// The job list is requested again after the first move completes so the second
				// planned move can be dispatched from an idle state.
				assertJobList(context);
				assertDispatchJob2(context);
				// After TEST0000066 is rehandled, the next rehandle offered is TEST0000004, which
				// remains under the second move at 331A03.B.
				assertNextStepComplete66(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='' size='6'/>" +
						"  </che>" +
						"</message>";
				// Besides the form reply, the CHE's own state must show it idle and working,
				// meaning login and availability took effect.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Dispatching a move whose container is buried must answer with the auto rehandle
				// form rather than a dispatch form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				// A type 2609 request re-reads the current form so the response can be checked for
				// the container being offered.
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000055']", inContext);
			}

			private void assertCancel55(IEcn4Context inContext) throws Exception {
				String msg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='X'>" +
						"  </che>" +
						"</message>";
				// After cancel (action X) the reply is still the auto rehandle form, now offering
				// a different container.
				assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				msg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000033']", inContext);

			}

			private void assertAutoRehandleTEST0000033(IEcn4Context inContext) throws Exception {
				String request = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000033'>" +
						"       <position PPOS='303A15.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(request, "/message[@formId='FORM_DISPATCH']", inContext);
				String msg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000001']", inContext);

			}

			// This lift step is not called by the scenario above.
			private void assertNextStepLift01(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='6' formId='FORM_EMPTY_AT_ORIGIN'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

				String msg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";

				assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000001']", inContext);

			}

			// Dropping TEST0000001 at its planned slot 303A16.A completes the move and returns the
			// CHE to the job list.
			private void assertNextStepComplete01(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='6' formId='FORM_DISPATCH'>" +
						"  <che CHID='720' action='D' SPOS='2'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void assertDispatchJob2(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000066']", inContext);
			}

			private void assertNextStepComplete66(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='6' formId='FORM_AUTO_REHANDLE'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000066'>" +
						"       <position PPOS='303A16.B'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				// The reply stays on the auto rehandle form because another container still blocks
				// the second move.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000004']", inContext);
			}


			// Despite its name this always creates a position and a container under inPkey; each
			// key must be unique within one test run, which is why every container here gets its
			// own value (33, 44, 55, 66).
			private void createContainerIfNotInDatabase(ContainerNaturalKey inCntrNatKey,
														String inLocStr,
														long inPkey,
														IEcn4Context inContext) {
				// The container position is created first under the same key that the container
				// then points at through CONTAINER_POSITION_GKEY, so the position must exist
				// before the container references it; e.g. TEST0000033 uses key 33 for both
				// objects at slot 331A04.B.
				DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocStr));
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
				DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
				ContainerPosition containerPosition = DomainObjectHandlerTestUtil.getDomainObjectByKey(ContainerPosition.class, inPkey, inContext);
				// This is a Java assert and only runs with assertions enabled; the TestCase check
				// below fails regardless when the position is missing.
				assert containerPosition != null;
				// Confirms the slot written into the new position reads back unchanged, so later
				// rehandle assertions rest on the intended location.
				TestCase.assertEquals(containerPosition.getLocSlot(), inLocStr);
			}
		};
		template.initAndExecute();
	}


	/**
	 * SCENARIO
	 * Three containers at 331A04.A, 331A04.B and 331A04.C; only the first has a planned move to 303A16.A.
	 * After the first job is dispatched, its work instruction is completed directly (without letting RDT
	 * do the auto rehandle), then the auto rehandle of the third container is completed.
	 */
	@Test(enabled = false)
	public void notAtestCompleteJobWhileAutoRehandleComplete() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertCompleteWI(context);
				assertAutoRehandleTEST0000003(context);
			}

			private void prepare(IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				// Unlike the enabled scenario, these containers are moved rather than created, and
				// they are expected to already have a plan.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", inContext);
				assertContainerPlan(_containerNaturalKey3, true, inContext);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='' size='6'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// Only TEST0000003 at 331A04.C is expected to be offered for rehandle here.
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);
			}

			private void assertCompleteWI(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// The work instruction is completed inside a write action and the manual
				// completion listener is fed an UPDATE event by hand, so the job ends while the
				// rehandle form is still open on the CHE.
				AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						WorkExecution workExecution = workInstruction.getWorkExecution();
						// The move stage is set to COMPLETE before the event is raised, so the
						// listener sees the finished state.
						workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
						ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
						manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
					}
				};
				ActionResult<Void> result = action.execute();
				// Any failure raised inside the action is rethrown here so the test fails instead
				// of continuing silently.
				result.throwExceptionIfExists();
			}

			private void assertAutoRehandleTEST0000003(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000003'>" +
						"       <position PPOS='303A15.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				// With the job already completed, finishing the rehandle must return the CHE
				// straight to idle rather than to dispatch.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
		};
		template.initAndExecute();
	}


}
