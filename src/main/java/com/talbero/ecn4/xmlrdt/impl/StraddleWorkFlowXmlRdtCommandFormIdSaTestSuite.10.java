package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "xmlrdt" })
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	// Both work instruction keys are fixed, so each test addresses the same instructions that
	// prepareMove creates for the matching container.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Runs two straddle carriers through login, becoming available and receiving
	 * a job: CHE 720 on a vessel load move, CHE 721 on a vessel discharge move.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testStraddleProtectedBinNameSimilarToValidWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// create container and impose work instruction
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "M27F35.A",
						context);

				// set the work instruction to a vessel load move
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// LOC_TYPE 'V' with LOC_ID TESTVSL makes the first instruction's destination a
				// vessel, which together with MOVE_KIND LOAD defines the load move for CHE 720.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID,"TESTVSL");

				DomainModelTestUtil.update(_workInstructionKeyHolder1, map,context);

				// create new container
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F30.A", _workInstructionKeyHolder2, "331A02.A",
						context);

				// switch the container location to a vessel
				com.talbero.ecn4.model.impl.Container container = (com.talbero.ecn4.model.impl.Container) DomainObjectHandlerTestUtil
						.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertNotNull(position);
				// The position's LOC_TYPE is set as a boxed Character, matching the char used for
				// the work instruction's LOC_TYPE above.
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE,Character.valueOf('V')), context);
				// The move kind is stored as the enum name string, so it is written the same way
				// as the "LOAD" literal above.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);


				// Each carrier must log in, become available and then receive its job in this
				// order, because every step sends the form returned by the step before.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);

				// CHE 721 starts only after CHE 720 holds its job, so each dispatch targets a
				// single idle carrier.
				assertLogin2(context);
				assertBecomeAvailable2(context);
				assertReceiveJob2(context);

			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// log in CHE 720
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>"
				+ "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
				+ "  </che>" + "</message>";
				// A successful login answers with FORM_UNAVAILABLE; the carrier is not yet able to
				// take work.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// make CHE 720 available
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>"
				+ "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
				// Only the FORM_IDLE reply shows the carrier can accept the dispatch made next.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

			}
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatching directly bypasses automatic assignment, so the test decides which
				// carrier gets which instruction.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),null);

				// check che ec state:
				String EXPECTED = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
				// Message 2609 polls the carrier's state; after dispatch it must show
				// FORM_EMPTY_TO_ORIGIN, meaning the carrier is heading empty to pick up.
				assertMessageRequestResponseXPath(EXPECTED, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// verify the work instruction
				EXPECTED = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
				// The same poll must also carry the dispatched container, tying the job to
				// TEST0000001.
				assertMessageRequestResponseXPath(EXPECTED, "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertLogin2(IEcn4Context inContext) throws Exception {
				// log in CHE 721
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='721'>"
				+ "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
				+ "  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable2(IEcn4Context inContext) throws Exception {
				// make CHE 721 available
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='721'>"
				+ "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertReceiveJob2(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2),null);

				// check che ec state:
				String EXPECTED = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";
				assertMessageRequestResponseXPath(EXPECTED, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// verify the work instruction
				EXPECTED = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";
				// The second carrier's job must show TEST0000002, so the two dispatches did not
				// swap containers.
				assertMessageRequestResponseXPath(EXPECTED, "//container[@EQID='TEST0000002']", inContext);
			}
			
		};
		template.initAndExecute();
	}
	/**
	 * Drives a straddle carrier empty to the row, deactivates the work queue of
	 * its job and then lifts the container.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testStraddleWorkFlowInactiveQueue() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// create container and impose work instruction
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
						context);
				// The second container is only looked up here, never created by this test, so this
				// relies on it already existing in the cache; the assertion fails the test early
				// if it does not.
				Container container = (Container) DomainObjectHandlerTestUtil
						.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container);
				// Moving the second container onto the same slot as the first (331A04.C) puts two
				// units in the origin bin the straddle carrier later lifts from.
				Map<MetafieldId, ?> updatePostion = Collections.singletonMap(
						ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
				DomainModelTestUtil.update(container.getContainerPosition(), updatePostion,inBootstrap.getContext());
				
				// The visit state is stored as a long ordinal, so the enum ordinal is widened to
				// long; reordering VisitState constants would change the stored value.
				Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(
					ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
				// Retiring the second container keeps the unit sharing the slot from being a live
				// visit while the lift on 331A04.C is processed.
				DomainModelTestUtil.update(container, updateValueRetired,inBootstrap.getContext());
				
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				// The queue is deactivated after the carrier is already empty at the row, so the
				// lift below checks that a job in progress still proceeds when its queue goes
				// inactive.
				assertInactiveQueue(context);
				assertLiftContainer(context);
			}
			
			private void assertInactiveQueue(IEcn4Context inContext){
				// Setting Q_IS_BLUE to false is how this test marks the work queue inactive.
				Map<MetafieldId, ?> updateInactiveQueue = Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, false);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkQueue workQueue = workInstruction.getQueue();
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(workQueue, updateInactiveQueue, inContext);
			}
			
			private void assertLogin(IEcn4Context inContext) throws Exception {
				// log in CHE 720
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>"
				+ "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
				+ "  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// make CHE 720 available
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>"
				+ "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),null);

				// check che ec state:
				String EXPECTED = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
				assertMessageRequestResponseXPath(EXPECTED, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// verify the work instruction
				EXPECTED = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
				assertMessageRequestResponseXPath(EXPECTED, "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				// drive empty to origin, bin 331A04.C
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='720' action='B'>"
				+ "    <position PPOS='331A04.C'/>" + "  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The carrier's job step must reach EMPTY_AT_ROW here, before the queue is
				// changed; otherwise the later lift would not start from the at-origin state.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				// Action 'L' with JPOS='CTR' lifts from the centre position of the bin reached in
				// the previous step; PPOS must match that bin, 331A04.C.
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" + "  <che CHID='720' action='L'>"
				+ "    <position PPOS='331A04.C' JPOS='CTR'/>" + "  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the lift the response form is FORM_LADEN_TO_DEST while the job step state
				// is LADEN_TO_ROW.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}
}
