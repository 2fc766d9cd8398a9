package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * This is Xml Rdt Form Command Test Suite.
 */

@Test( groups = { "xmlrdt" } )

public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("UNASSIGNED");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	private static final int WAIT_BETWEEN_TRANSITION_SECONDS = 3;


	@Test
	public void testStraddleWorkFlow() {
		// Runs the full straddle job cycle for CHE 720 on one container: login, become available,
		// receive the dispatched job, drive empty, lift, drive laden, drop. Each step expects the
		// form the previous step left behind, so the order of the calls below cannot change.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
						context);

				// The second container is moved into slot 331A04.C and then retired, so the slot
				// also holds a container that should not count as live stock. Lifting from that
				// slot is expected to succeed regardless.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container);
				Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
				DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());

				Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
				DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

				// The CHE message is set before any step runs because every move step later checks
				// that the response's displayMsg contains this exact text. Changing the text here
				// means changing each of those XPath checks too.
				XmlRdtHelper.setStateAttribute(CHE_720_NK, StateAttributeKey.CHE_MESSAGE, "This is a test che message", context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// Logging in with AVAL='L' into pool UNASSIGNED is expected to leave the CHE on
			// FORM_UNAVAILABLE. It does not go straight to idle.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			// The next message has to carry formId FORM_UNAVAILABLE to match the form the login
			// step left. Setting AVAL='A' then moves the CHE to FORM_IDLE.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// The work instruction is dispatched directly to CHE 720. The test then polls with
			// type 2609, which sends no form, and expects the empty-to-origin form listing
			// container TEST0000001. One CHE does fetch, carry and put, so all three execution CHE
			// names are "720".
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext
				);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertEquals("720", workExecution.getFetchCheName());
				TestCase.assertEquals("720", workExecution.getPutCheName());
				TestCase.assertEquals("720", workExecution.getCarryCheName());
			}

			// Action 'B' at the origin slot 331A04.C is expected to show the CHE message. A later
			// poll then shows FORM_EMPTY_AT_ORIGIN, with the CHE state at EMPTY_AT_ROW.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='720' action='B'>" +
								"    <position PPOS='331A04.C'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"//displayMsg[contains(., 'This is a test che message')]", inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext
				);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Action 'L' lifts the container from 331A04.C, the slot set up by prepareMove. The
			// CHE should then be on FORM_LADEN_TO_DEST with state LADEN_TO_ROW.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.C' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"//displayMsg[contains(., 'This is a test che message')]", inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", inContext
				);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// The position here is the row 303A, not a full slot. Driving laden to that row is
			// expected to give FORM_LADEN_AT_DEST with state LADEN_AT_ROW.
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
								"  <che CHID='720' action='B'>" +
								"    <position PPOS='303A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"//displayMsg[contains(., 'This is a test che message')]", inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext
				);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Action 'D' drops the container into 303A16.A. The container's slot is checked before
			// and after the drop, which shows that the drop itself moves it from 331A04.C to
			// 303A16.A. Afterwards the CHE is back to IDLE, and the same CHE is recorded for every
			// history role.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A16.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				// This reads the slot before any drop message is sent, so a wrong starting
				// position fails here, not after the move.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(
						inputMsg,
						"//displayMsg[contains(., 'This is a test che message')]", inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_IDLE']", inContext
				);
				// The same container object read before the drop now reports the new slot. So the
				// check relies on this object showing the update made by the drop.
				TestCase.assertEquals("303A16.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testStraddleWorkFlowAutoDispatJoblist() {
		// Uses the auto-dispatch straddle configuration. After the CHE becomes available, the
		// first poll is expected to return FORM_DISPATCH, not FORM_EMPTY_TO_ORIGIN.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_AUTO_DISPATCH_STRADDLE) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				prepareJob(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
			}

			// Ties CHE 720 to pool UNASSIGNED and to point of work UNASSIGNED, and switches that
			// point of work to AUTO dispatch mode. An active shift owned by it is linked to both
			// work queues.
			private void prepareData(IEcn4Context inContext) {
				Che carryChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				Assert.assertNotNull(carryChe);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				Assert.assertNotNull(pool);
				DomainModelTestUtil.update(carryChe, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				Assert.assertNotNull(railPOW);
				// Dispatch mode is stored as the enum ordinal widened to long.
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.AUTO.ordinal()), inContext);
				DomainModelTestUtil.update(carryChe, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);


				// The first queue is looked up by its numeric key. The second is looked up by its
				// natural key, yard-Admin.
				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				Assert.assertNotNull(railQueue);
				WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				Assert.assertNotNull(transQueue);

				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				ActionResult<List<WorkShift>> actionResult;
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				// The shift list is read inside a read action. throwExceptionIfExists makes any
				// failure there fail the test, so it cannot be taken for an empty list.
				actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();

				// If there are no shifts, or none owned by the point of work, nothing is linked,
				// and the queues keep whatever shift they had.
				if (workShifts != null) {
					// Start the first shift owned by the point of work now and link both queues to it
					for (WorkShift shift : workShifts) {
						if (railPOW.equalsByKey(shift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// Duration is 60 * 60 = 3600, which is one hour if the unit is
							// seconds. Start time is the current time, so the shift is active
							// while the test runs.
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 60L * 60L), inContext);
							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							break;
						}
					}
				}
			}

			// Same job setup as the first test: a move from 331A04.C to 303A16.A, a retired second
			// container in the origin slot, and the CHE message.
			private void prepareJob(IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
						inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
				DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inContext);

				Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
				DomainModelTestUtil.update(container, updateValueRetired, inContext);

				XmlRdtHelper.setStateAttribute(CHE_720_NK, StateAttributeKey.CHE_MESSAGE, "This is a test che message", inContext);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// Dispatch goes through the same delegate as the first test. With auto dispatch the
			// poll expects FORM_DISPATCH, while the container and the CHE names in the work
			// execution are checked the same way.
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_DISPATCH']", inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext
				);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertEquals("720", workExecution.getFetchCheName());
				TestCase.assertEquals("720", workExecution.getPutCheName());
				TestCase.assertEquals("720", workExecution.getCarryCheName());
			}
		};
		template.initAndExecute();
	}
}
