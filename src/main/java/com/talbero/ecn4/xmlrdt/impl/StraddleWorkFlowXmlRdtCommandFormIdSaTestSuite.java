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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import org.jdom.Document;
import com.talbero.ecn4.util.Ecn4Util;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertNull;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.LocalXdStandardMessageStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.xpscache.CheECStateBizMetafield;
import java.io.IOException;
import java.util.ArrayList;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.EcOperations;
import org.apache.log4j.Logger;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import java.util.concurrent.TimeUnit;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;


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
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003"); //"331A04.C" -> "303A16.A"
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L); // 331A01.C -> "303A12.A"
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("701");

  private static final Logger LOGGER = Logger.getLogger(StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.class);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
    /**
     * The two keys identify the twin pair; D1 is the twin that gets discharged alone and D2 is the
     * companion expected to drop out of the work assignment.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);
	// Holds the same key as _workInstructionKeyHolderD2, so both resolve to one work instruction.
	// The separate holder is used only after the twins are re-paired, which keeps the new pairing
	// visible in the calls.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2a = WorkInstructionKeyHolder.get(-1453920992L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 = WorkInstructionKeyHolder.get(-172339424L);
	// Holds the same key as _workInstructionKeyHolderD3. After re-pairing it names D3 in its new
	// role as companion of D1.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3a = WorkInstructionKeyHolder.get(-172339424L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 = WorkInstructionKeyHolder.get(-672996064L);

    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
	private final ContainerNaturalKey _containerNaturalKey3a = ContainerNaturalKey.get("TEST0000033");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final ContainerNaturalKey _containerNaturalKey5a = ContainerNaturalKey.get("TEST0000055");
	private final ContainerNaturalKey _containerNaturalKey6a = ContainerNaturalKey.get("TEST0000066");

    static final String XPS_CONTAINER_EQID = "containerEqId";
    static final String YARD_MEASURED_WEIGHT = "yardMeasuredWeight";
    private static final String YC_REQUEST_FIND_POS_FOR_YARD_SHIFT = "3";
    private static final String CHE_MSG = "This is a test che message";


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

	// --------------------------------------------------------------------------
	/**
	 * Tests complete workflow with auto rehandle with job list.
	 */
	@Test
	public void testStraddleWorkFlowRehandleAutoDispatJoblist() {
		// The steps are order-dependent: data, job, login, availability, dispatch, then rehandles
		// from the top of the stack down.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_AUTO_DISPATCH_STRADDLE) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				prepareJob(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				completeAutoRehandle1(context);
				completeAutoRehandle2(context);
			}

			// ----------------------------------------------------------------------
			/**
			 * Data setup for the auto-dispatch tests. Gets the Che, its pool and the rail POW, and sets POW dispatch
			 * mode to auto. Then, gets the transfer and rail work queues. Sets the rail POW's shift to the current
			 * time so we will have desired work instructions.
			 *
			 * @param inContext
			 * 		context
			 */
			private void prepareData(final IEcn4Context inContext) {
				// part 1 of data setup //
				Che carryChe =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				Assert.assertNotNull(carryChe);
				Pool pool =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				Assert.assertNotNull(pool);
				// The CHE joins the pool before it is placed at the rail POW; the login message
				// below names this pool as UNASSIGNED.
				DomainModelTestUtil.update(carryChe, Collections.singletonMap(CheBizMetafield.POOL, (Object) pool.getKey()), inContext);
				PointOfWork railPOW =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				Assert.assertNotNull(railPOW);
				// set POW dispatch mode to AUTO
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
				                                                             (Object) (long) PowDispatchMode.AUTO.ordinal()), inContext);
				DomainModelTestUtil.update(carryChe, Collections.singletonMap(CheBizMetafield.POW, (Object) railPOW.getKey()), inContext);

				WorkQueue railQueue =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				Assert.assertNotNull(railQueue);
				WorkQueue transQueue =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				Assert.assertNotNull(transQueue);

				IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				// The read runs inside an action so the mapper is queried in the context's
				// transaction; failures surface through throwExceptionIfExists.
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};
				ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				// A null list from the mapper skips the shift update, leaving the queues without a
				// current shift.
				if (workShifts != null) {
					for (WorkShift shift : workShifts) {
						// Shifts are matched to the rail POW by key, not by object identity.
						if (railPOW.equalsByKey(shift.getOwnerPow())) {
							// set to current time
							Date now = new Date();
							// Starting the shift now, with the one-hour duration set next (60 * 60
							// = 3600 seconds), keeps the work instructions inside an active shift
							// when the test runs.
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME,
							                                                           (Object) now), inContext);
							// set duration to 1 hour
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION,
							                                                           (Object) (long) (60 * 60)), inContext);
							// set first related Shift
							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
							                                                               (Object) shift.getKey()), inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
							                                                                (Object) shift.getKey()), inContext);
							// Only the first shift owned by the rail POW is moved to now; any
							// later ones keep their stored start time.
							return;
						}
					}
				}
			}

			/**
			 * Prepare a new move content.
			 *
			 * @param inContext
			 * 		context
			 */
			private void prepareJob(final IEcn4Context inContext) {
				// part 2 of data setup //
				// container 1 at 331A04.A (pick), move to 303A16.A (deliver)
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				// container 2 at 331A04.B (pick), move to 303A16.A (deliver)
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", inContext);
				// container 3 at 331A04.C (pick), rehandle one at a time
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", inContext);
				// A CHE message is set so the XML RDT forms have state text to carry for CHE 720.
				XmlRdtHelper.setStateAttribute(CHE_720_NK, StateAttributeKey.CHE_MESSAGE, "This is a test che message", inContext);
			}

			/**
			 * Assert that Che 1 logs in.
			 *
			 * @param inContext
			 * 		context
			 *
			 * @throws Exception
			 * 		error
			 */
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				// test <message formId=""> = "FORM_LOGIN"
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// Logging in leaves the CHE unavailable; the next step must make it available
				// before it can take work.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			/**
			 * Assert that Che 1 becomes available.
			 *
			 * @param inContext
			 * 		context
			 *
			 * @throws Exception
			 * 		error
			 */
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				// test <message formId="FORM_IDLE">
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// The form ID sent must be the one the previous response returned, so these steps
				// must run in this order.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// --------------------------------------------------------------------------
			/**
			 * Assert Che 1 receives the job.
			 *
			 * @throws Exception error
			 */
			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				// the work instruction must exist
				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				Assert.assertNotNull(workInstruction);
				// dispatch
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatching straight to CHE 720 makes the next poll return the job without
				// waiting for automatic dispatch.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				// test <message>
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000003']", inContext);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				// These checks only require each CHE name to be non-null; the "720" argument is
				// the failure message, not an expected value.
				Assert.assertNotNull("720", workExecution.getFetchCheName());
				Assert.assertNotNull("720", workExecution.getPutCheName());
				Assert.assertNotNull("720", workExecution.getCarryCheName());
			}

			//--------------------------------------------------------------------------
			/**
			 * Assert that Che 1 completes the auto rehandle.
			 *
			 * @param inContext
			 * 		context
			 *
			 * @throws Exception
			 * 		error
			 */
			private void completeAutoRehandle1(final IEcn4Context inContext) throws Exception {
				// test <message>
				String inputMsg =
						"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000003'>" +
						"       <position PPOS='303A15.A'/>" +
						"    </container> " +
						"  </che>" +
						"</message>";
				// After the first rehandle another container still sits above container 1, so the
				// auto rehandle form is returned again.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
			}

			/**
			 * Assert that Che 1 completes the auto rehandle.
			 *
			 * @param inContext
			 * 		context
			 *
			 * @throws Exception
			 * 		error
			 */
			private void completeAutoRehandle2(final IEcn4Context inContext) throws Exception {
				// test FORM_AUTO_REHANDLE
				String inputMsg =
						"<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000002'>" +
						"       <position PPOS='303A16.A'/>" +
						"    </container> " +
						"  </che>" +
						"</message>";
				// Once the second blocking container is moved, the response moves on to the
				// dispatch form for container 1.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}
		};

		// The template builds the cache for the auto-dispatch straddle configuration before
		// calling execute.
		template.initAndExecute();
	} // 331A02.C -> "303A11.A"

    // Checks that a container being rehandled by one carrier cannot also be picked up by the
    // other, and that cancelling releases it to the other carrier.
    @Test
    public void testStraddleAvoidRehandlingSameContainerWorkFlow() {
        // Each straddle carrier works on separate work instruction

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // All steps share this context, so the later assertions rely on the state left by
                // the earlier ones.
                IEcn4Context context = inBootstrap.getContext();
                // container TEST0000001 "331A04.C", destination 303A16.A
                // container TEST0000002 "331A01.C", destination 303A12.A
                // container TEST0000003 "331A02.C", destination 303A11.A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // The containers sit at 331A04.C, 331A01.C and 331A02.C. The rehandle steps later
                // move TEST0000003 to 331A05.A or 331A02.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A02.C", _workInstructionKeyHolder3, "303A11.A", context);


                // The order is required: a CHE must be logged in before it can become available,
                // and it must be idle before a dispatched job reaches it.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Both carriers must be at origin (FORM_EMPTY_AT_ORIGIN) before they scan, because
                // the inventory steps send from that form.
                assertDriveEmptyToRow(context);
                assertStrad1Inventory(context);
                assertStrad1CompleteInventory(context);

                // Drives both carriers to the row again before the cancel scenario, which also
                // starts from FORM_EMPTY_AT_ORIGIN.
                assertDriveEmptyToRow(context);
                assertStrad1InventoryCancel(context);
            }

            // Both CHEs log in with the same LOGN. After login each is expected on
            // FORM_UNAVAILABLE, not idle.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Login alone leaves the CHE unavailable; the separate AVAL='A' request in
                // assertBecomeAvailable is needed to reach FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);


                String inputMsg2 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // Switches each CHE from AVAL='L' to AVAL='A', which moves it from FORM_UNAVAILABLE to
            // FORM_IDLE so it can receive work.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);


                String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Dispatches one work instruction to each CHE: key 1 to 720 and key 2 to 721. Each CHE
            // then polls with a type 2609 message to pick up its job.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                // Guards against prepareMove not having created the instruction; dispatching a
                // missing key would give a less clear failure.
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);


                // The first poll checks that the form moved to FORM_EMPTY_TO_ORIGIN.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // The second poll checks that the response carries the dispatched container, so
                // the job is bound to the right unit.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);


                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2), null);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // Each CHE confirms arrival at the origin slot of its own job (action B). 720 goes to
            // 331A04.C and 721 to 331A01.C.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                // not sure why it is confirming and not FORM_EMPTY_TO_DESTINATION
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            // Core check: 720 scans TEST0000003 by a partial EQID and gets FORM_REHANDLE. When 721
            // then scans the same container, it stays on FORM_EMPTY_AT_ORIGIN because 720 already
            // holds the rehandle.
            private void assertStrad1Inventory(IEcn4Context inContext) throws Exception {

                // Have not present full message. Assumed that container will be visible in list of unassigned container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                // This expected form is the "avoid rehandling same container" rule. If it changed
                // to FORM_REHANDLE, both carriers would own one container.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            // 720 completes the rehandle (action C) by putting TEST0000003 down at 331A05.A. This
            // returns it to FORM_EMPTY_TO_ORIGIN and releases the container.
            private void assertStrad1CompleteInventory(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='331A05.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //check position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // value may change - please confirm that presently calling code is ok with that
                String positionStr = position.getLocSlot();
                // Reading the stored slot confirms that the completion updated the model, not only
                // the form shown on the RDT.
                TestCase.assertEquals("331A05.A", positionStr);

            }


            private void assertStrad2Inventory(IEcn4Context inContext) throws Exception {

                // Have not present full message. Assumed that container will be visible in list of unassigned container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg2 = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='331A03.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //check position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // value may change - please confirm that presently calling code is ok with that
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("331A03.A", positionStr);

            }

            // 720 takes the rehandle and then cancels it (action X). After the cancel, 721 must be
            // able to take and complete the same container.
            private void assertStrad1InventoryCancel(IEcn4Context inContext) throws Exception {

                // Have not present full message. Assumed that container will be visible in list of unassigned container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                // The container was released by the earlier completion, so 720 can take it again
                // here.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg2 = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'>" +
                        "  </che>" +
                        "</message>";
                // The cancel returns 720 to FORM_EMPTY_AT_ORIGIN without moving the container.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Now it will try to scan new container, meaning back to origin with container on board

                String inputMsg3 = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                // 721 getting FORM_REHANDLE here, unlike in assertStrad1Inventory, shows that the
                // cancel released the hold of 720.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg4 = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='331A02.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg4, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);


                //check position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // value may change - please confirm that presently calling code is ok with that
                String positionStr = position.getLocSlot();
                // 331A02.A is the slot sent in the completion by 721, so the last rehandle is the
                // one stored.
                TestCase.assertEquals("331A02.A", positionStr);

            }


        };

        // Runs execute above against a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

    @Test()
    public void testStraddleVesselLoadCarryCompleteWorkFlow() {
        // The steps run in workflow order: login, become available, receive job, drive empty,
        // lift, drive laden, drop. Each message is valid only in the form state left by the step
        // before, so reordering or dropping a step breaks the expected reply forms.
        CacheTemplate ecnTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                assertLogin(context);
                assertBecomeAvailable(context);

                assertReceiveJob(context);

                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Drop at the vessel. The CHE should return to FORM_IDLE and the move should end at
            // CARRY_COMPLETE rather than a later stage.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='UNASSIGNED-0' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Assert fetch container
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container still reports its yard slot both before and after the drop. The
                // assertions check that the drop message alone does not change the container
                // location.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // The final validation of the whole vessel load move list
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
                // A single straddle fetched, carried and put the container, so all three history
                // CHEs must be CHE 720.
                WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);
            }

            // Sent from FORM_EMPTY_TO_ORIGIN with action B and a position in row 331A04. The
            // expected reply is FORM_EMPTY_AT_ORIGIN, with job step EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lift at the container's own slot 331A04.A, which moves the CHE into the laden phase.
            // Because the instruction was turned into a vessel load, the step becomes
            // LADEN_TO_SHIP rather than a yard destination.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // The destination position is UNASSIGNED. The reply should be FORM_LADEN_AT_DEST, with
            // step LADEN_AT_SHIP.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Dispatches the instruction straight to CHE 720. The two 2609 requests then check
            // that the CHE is offered FORM_EMPTY_TO_ORIGIN for container TEST0000001.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                // The straddle fetches and carries the box itself. No put CHE is assigned yet, so
                // the put name is an empty string rather than null.
                TestCase.assertEquals("", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            // Login and availability only check that some reply came back. Later steps depend on
            // the CHE being logged in and available before dispatch.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);
                // Prioritization is set before the update to vessel load. Field order follows the
                // prepareMove defaults that this update overrides.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                //Update move kind to ship load
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            }
        };
        ecnTemplate.initAndExecute();
    }

    /**
     * Two straddles each get a delivery job from the same row. Container TEST0000002 sits in
     * 331A04.B above TEST0000001 in 331A04.A. CHE 720 arriving for the lower box is expected to be
     * sent to rehandle the other one first.
     */
    @Test()
    public void testTwoStraddleWorkFlowNoSwapDeliveryJob() {
        CacheTemplate ecnTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Block type AG with value 18 is applied before the CHEs log in, so the rehandle
                // decision sees that block setup.
                WorkFlowTestUtil.setYardBlockType("AG", 18, context);

                login("720", context);
                becomeAvailable("720", context);
                login("721", context);
                becomeAvailable("721", context);

                assertReceiveJob720(context);
                assertReceiveJob721(context);

                assertDriveEmptyToRow720(context);

                // The rehandle form is pushed to CHE 720 as a broadcast. The next 2609 request
                // must then show TEST0000002, the blocking container, and not TEST0000001.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_AUTO_REHANDLE"), context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                // The CHE stays EMPTY_AT_ROW in its job step while its overall status changes to
                // REHANDLING.
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void login(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void becomeAvailable(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
                // The broadcast checked is always the one for CHE 720, whatever inCheId is passed
                // in.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_IDLE"), inContext);
            }

            private void assertReceiveJob720(IEcn4Context context) throws Exception {
                // This test dispatches through DispatchRequestProcessor, whereas the vessel load
                // test dispatches through DispatcherDelegate.
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(context);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
            }

            private void assertReceiveJob721(IEcn4Context context) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(context);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("721");
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder2), null);

            }


            private void assertDriveEmptyToRow720(IEcn4Context inContext) throws Exception {
                // The position is only the row 331A, with no tier or slot, unlike the full slot
                // given in the vessel load test.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                // The move kind is written twice for each instruction: once through the key holder
                // using toString(), and once on the loaded object using name().
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
                //Update the jobs to not require swap flows.
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                // LOC_TYPE 'T' together with DLVR sets both jobs as deliveries that do not require
                // swap flows.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "TIP", inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
                //Update the jobs to not require swap flows.
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

            }
        };
        ecnTemplate.initAndExecute();
    }

  @Test
  public void testStraddleWorkFlowAutoRehandleForHold()
      {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
          {
            IEcn4Context context = inBootstrap.getContext();

            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A08.A", context);
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
            assertNotNull(container);

            // Putting a hold on the second container, which sits above the first in row 331A04, is
            // what makes the empty-to-row step answer with FORM_AUTO_REHANDLE instead of going
            // straight to the pick.
            Ecn4Util.setValue(container, "_hold1", Boolean.TRUE);

            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertFirstAutoRehandle(context);

            assertLiftContainer(context);
            assertDriveLadenToRow(context);
            assertDropContainer(context);
          }

          private void assertLogin(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
          }

          private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
          }

          private void assertReceiveJob(IEcn4Context inContext) throws Exception
          {
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Dispatches only the first work instruction; the second container is never dispatched
            // and moves only as a rehandle.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The dispatch alone moves the CHE to EMPTY_TO_ROW; no XML message is sent for this
            // step in this test.
            assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get("TEST0000002"), inContext);
            assertNotNull(container);

            // Before the rehandle, the held container must still be in the yard and not on any
            // CHE.
            assertNull("no che should currently inventory container", container.getInventoriedByChe());
          }

          private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // The reply must be the auto-rehandle form, which proves the hold on the container at
            // 331A04.B was detected.
            final String pile = "/message[@formId='FORM_AUTO_REHANDLE']";
            assertMessageRequestResponseXPath(inputMsg, pile, inContext);

            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container);

            // Arriving at the row must not move the held container yet; it stays at 331A04.B until
            // the rehandle is confirmed.
            String locSlot = container.getPosition().getLocSlot();
            assertEquals("331A04.B", locSlot);
          }

          private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "        <container EQID='TEST0000002'>" +
                "       <position PPOS='321A04.A'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);
            // The same confirm message is sent a second time, and the reply must now name the
            // first container as the one to lift.
            assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // A rehandle does not advance the job, so the CHE stays EMPTY_AT_ROW, ready to lift
            // the original container.
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container);

            String locSlot = container.getPosition().getLocSlot();
            // Confirming the rehandle moves the held container to the slot given in PPOS,
            // 321A04.A.
            assertEquals("321A04.A", locSlot);

            // The rehandled container is placed directly and is never inventoried on the CHE.
            assertNull("no che should currently inventory container", container.getInventoriedByChe());
          }

          private void assertLiftContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_LADEN_TO_DEST']";
            // The lift reports slot 331A04.A, not the 331A04.C used in prepareMove; the test
            // expects it to be accepted and to move on to laden-to-destination.
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);
          }

          private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_LADEN_AT_DEST']";
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);
          }

          private void assertDropContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_IDLE']";
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container);

            String locSlot = container.getPosition().getLocSlot();
            // The drop must land the first container at the destination slot of its work
            // instruction.
            assertEquals("303A16.A", locSlot);
          }
        };
        template.initAndExecute();
      }

  @Test
  public void testStraddleWorkFlowWithBinMarkedAsMenWorking()
      {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST)
        {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
          {
            final IEcn4Context context = inBootstrap.getContext();

            // Marks both the origin and destination stacks as men working, so the warning is
            // expected on both the from and the to positions. The trailing spaces in the stack
            // names are part of the values passed.
            updateStackStatusToMenWorking(inBootstrap, "331A04 ", "303A16 ");

            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C",
                _workInstructionKeyHolder1, "303A16.A", context);

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
            assertNotNull(container);

            // Move the second container to slot "331A04.C"
            Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
            DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());

            // Make the visit state visit_retired.
            Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long)VisitState.VISIT_RETIRED.ordinal());
            DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertLiftContainer(context);
            assertDriveLadenToRow(context);
            assertDropContainer(context);
          }

          private void assertLogin(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Unlike the first test, each login and availability step here checks the next form
            // the server returns.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
          }

          private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
          }

          private void assertReceiveJob(IEcn4Context inContext) throws Exception
          {
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

            // Type 2609 asks for the CHE's current form after dispatch; it must come back as
            // FORM_EMPTY_TO_ORIGIN with the men-working warning on the origin.
            final String inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();

            assertXPath("/message[@formId='FORM_EMPTY_TO_ORIGIN']", outputMsg);
            // The warning is only checked with contains, so other warnings may appear in the same
            // attribute.
            assertXPath("//position[@type='from'][contains(@warning, 'MEN_WORKING')]", outputMsg);
          }

          private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();
            assertXPath("/message[@formId='FORM_EMPTY_AT_ORIGIN']", outputMsg);
            assertXPath("//position[@type='from'][contains(@warning, 'MEN_WORKING')]", outputMsg);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
          }

          private void assertLiftContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();
            assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);
            // Once laden, the warning moves to the destination position, because stack 303A16 is
            // also marked men working.
            assertXPath("//position[@type='to'][contains(@warning, 'MEN_WORKING')]", outputMsg);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
          }

          private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();
            assertXPath("/message[@formId='FORM_LADEN_AT_DEST']", outputMsg);
            assertXPath("//position[@type='to'][contains(@warning, 'MEN_WORKING')]", outputMsg);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
          }

          private void assertDropContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";


            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container);
            // The container is fetched before the drop, and the same object is checked again after
            // it. This shows the drop updates this object in place rather than only a fresh copy.
            assertEquals("331A04.C", container.getLocSlot());

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

            // Even with men working at the destination, the drop still completes and the container
            // ends up at 303A16.A.
            assertEquals("303A16.A", container.getLocSlot());

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
          }
        };
        template.initAndExecute();
      }

	@Test
	public void testCheWorkFlowWithBinMarkedAsMenWorking() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
				                             context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A16.B",
				                             context);

				// now that preparations are done, log a che in, make it available and dispatch the job to it
				assertLogin(context);
				// The order matters: login, then available, then dispatch. A che must be logged in
				// before the men working push can reach it.
				assertBecomeAvailable(context);
				assertReceiveJob(context);

				// create a stack status for the bin
				createStackStatus(99L, "331A04 ", context);

				// verify warning message is received
				assertMenWorkingWarningAfterPush(2000L, context);
			}

			/**
			 * Sends a login message and checks that the che is shown as unavailable.
			 *
			 * @param inContext Context to be used for login.
			 *
			 * @throws Exception in case of problems.
			 */
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// After login the che must report as unavailable until it is set available.
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_UNAVAILABLE']",
				                                  inContext);
			}

			/**
			 * Sets the status of the che to available
			 *
			 * @param inContext Context to be used for set available message.
			 *
			 * @throws Exception in case of problems.
			 */
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// Setting the che available with no job yet must show the idle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']",
				                                  inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				final  WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The job is dispatched to che 720, the one logged in above. If the two ids
				// differ, the warning push goes to an rdt that is not logged in.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
				                                            Arrays.asList(_workInstructionKeyHolder1),null);
			}

			/**
			 * Verifies that when the stack is marked as men working, a warning push message is received at the rdt.
			 *
			 * @param inDelay   Delay before the stack status is changed
			 * @param inContext Context to be used for run.
			 */
			private void assertMenWorkingWarningAfterPush(final long inDelay, @NotNull final IEcn4Context inContext)
					throws InterruptedException {

				// Set up a push message catcher
				Thread.sleep(inDelay);
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				final MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();

				try {
					xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);

					// change the bin status to men working
					updateStackStatusToMenWorking("XXXMXX", Long.valueOf(99), inContext);

					// Now poll until expected number of messages is received.
					boolean messageArrived = Ecn4Util.waitForEvent(new IEventCheck() {
						@Override
						public boolean eventOccured() {
							// The check requires exactly one message. If a second push arrives
							// before a poll sees the count at one, the wait fails even though a
							// warning was sent.
							return xmlrdtListener.getMessages().size() == 1;
						}
					}, 100L, 500L);

					TestCase.assertTrue("Exactly one push message should have been sent out", messageArrived);
					final XmlRdtEnvelope messageEnvelope =  xmlrdtListener.getMessages().get(0);
					String message = messageEnvelope.getMessage();
					TestCase.assertNotNull(message);
					assertContains("MEN_WORKING", message);
				} finally {
					// The sender is always removed, even when an assertion fails, so it cannot
					// collect messages in later steps that share this manager.
					xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
				}
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCheDispatchedToTbdUnitWithBinMarkedAsMenWorkingFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// 1. Prepare a plan for a TBD unit
				createTbdUnitWithPosition("MSC", context);
				preparePlan(context);

				// 2. Login straddle and dispatch TBD job to him
				prepareStraddles(context);
				dispatchTBDToStraddle(context);

				// The stack id 99 is reused by the men working update, so both values must stay in
				// step.
				createStackStatus(99L, "303A01 ", context);
				// Waits one push-delay period plus 100 ms, so the first push from the dispatch has
				// already gone out before the listener is attached. With the default of 1000 ms
				// this gives 1100 ms.
				long waitForPushDelay = context.getAppSettings()
						.getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000) + 100;
				// verify warning message is received
				assertMenWorkingWarningAfterPush(waitForPushDelay, context);
			}

			private void createTbdUnitWithPosition(@NotNull final String inLineOperator,
			                                       @NotNull final IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A03.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);

				final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
				// An empty serial range is given, so the TBD unit is matched by line operator and
				// yard position alone.
				map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
				map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "303A01.A");

				DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
				// Both TBD units get the same operator and yard position. Only the first one is
				// mapped to the work instruction.
				DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
			}

			private void preparePlan(@NotNull final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A04.A", _workInstructionKeyHolder3,
				                             "303A12.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);

				// Takes the first work instruction in the cache. This relies on the cache holding
				// a predictable first entry after prepareMove.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(
						WorkInstruction.class, inContext);
				// The move stage is reset to planned so the instruction can be dispatched again in
				// dispatchTBDToStraddle.
				workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

				Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
				changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
				changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
				changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
				DomainModelTestUtil.update(workInstruction, changedValues, inContext);

				mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
			}

			/**
			 * Makes the work instruction refer to the given TBD unit instead of a container.
			 *
			 * @param inWorkInstruction   Work instruction to be changed.
			 * @param inTbdUnitNaturalKey Natural key of the TBD unit.
			 * @param inContext           Context to be used for run.
			 */
			private void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction,
			                                         @NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey,
			                                         @NotNull final IEcn4Context inContext) {
				final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey,
				                                                                                inContext);
				TestCase.assertNotNull(tbdUnit);

				final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
				// Both container keys are cleared so the work instruction refers only to the TBD
				// unit, which the assertions below check.
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
				changedValues.put(WorkInstructionBizMetafield.TBD_GKEY,
				                  tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
				changedValues.put(WorkInstructionBizMetafield.TBD_PKEY,
				                  tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
				DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

				TestCase.assertNull(inWorkInstruction.getContainer());
				TestCase.assertNotNull(inWorkInstruction.getTbd());
			}

			/**
			 * Sets up the equipment as self-complete straddles, logs them in and makes them available.
			 *
			 * @param inContext Context to be used for run.
			 */
			private void prepareStraddles(final IEcn4Context inContext) {
				String[] eqids = new String[] {"701"};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// Kind and operating mode are written into fields by name, as ordinals widened
					// to long. Renaming those fields or reordering the enums breaks this setup.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
					// Login and availability are sent for che 701 only, whatever eqid the loop
					// holds. Adding ids to the array repeats the same messages.
					loginEquipment(inContext);
					becomeAvailableEquipment(inContext);
				}
			}

			private void loginEquipment(final IEcn4Context inContext) {

				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void becomeAvailableEquipment(final IEcn4Context inContext) {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='701' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			/**
			 * Dispatches the TBD job to the straddle and checks the show job responses.
			 *
			 * @param inContext Context to be used for run.
			 *
			 * @throws Exception in case of problems.
			 */
			private void dispatchTBDToStraddle(final IEcn4Context inContext) throws Exception {
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
				TestCase.assertNotNull(workInstruction);

				//dispatch
				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// This is the same key as _workInstructionKeyHolder1, not the key prepared in
				// preparePlan. The TBD job must be reachable under this key.
				IKeyHolder<WorkInstruction> workInstructionIKeyHolder = WorkInstructionKeyHolder.get(
						-1599022048L);
				dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(workInstructionIKeyHolder),null);

				// Each call sends the same job request. The first checks the form, the next two
				// check the TBD unit's id and line operator in the reply.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='701'/>" +
				                                  "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='701'/>" +
				                                  "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='701'/>" +
				                                  "</message>", "//tbdunit[@LOPR='MSC']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// After the job is shown, the che must be in the empty-to-row step, which confirms
				// the dispatch was taken up.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertMenWorkingWarningAfterPush(final long inDelay, @NotNull final IEcn4Context inContext)
					throws Exception {

				// Set up a push message catcher
				Thread.sleep(inDelay);
				// The listen window is the same push delay plus 100 ms, so one full push cycle can
				// complete after the stack status changes. With the default setting this gives
				// 1100 ms.
				long onePushDelayListenPeriod = inContext.getAppSettings()
						.getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000) + 100;
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				final MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();

				try {
					xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);

					// change the bin status to men working
					updateStackStatusToMenWorking("XXXMXX", Long.valueOf(99), inContext);

					// Now poll until expected number of messages is received.
					boolean messageArrived = Ecn4Util.waitForEvent(new IEventCheck() {
						@Override
						public boolean eventOccured() {
							return xmlrdtListener.getMessages().size() == 1;
						}
					}, 100L, onePushDelayListenPeriod);

					TestCase.assertTrue(String.format("Exactly one push message should have been sent out %d",
					                         xmlrdtListener.getMessages().size()), messageArrived);
					final XmlRdtEnvelope messageEnvelope =  xmlrdtListener.getMessages().get(0);
					String message = messageEnvelope.getMessage();
					TestCase.assertNotNull(message);
					assertContains("MEN_WORKING", message);
				} finally {
					// The sender is always removed, even when an assertion fails, so it cannot
					// collect messages in later steps that share this manager.
					xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
				}
			}
		};
		template.initAndExecute();
	}

    public void testTbdUnitDispatchWithBinMarkedAsMenWorkingFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnitWithPosition("MSC", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                // The stack status is created with key 99 on the bin holding the container that
                // has no move; the push assertion later updates this same key, so the two values
                // must stay equal.
                createStackStatus(99L, "303A01 ", context);
                // Waits one configured push delay (1000 ms when the setting is absent) plus a 500
                // ms margin, e.g. 1500 ms by default, so pushes caused by the dispatch have
                // already gone out before the listener is registered and cannot be counted as the
                // men-working push.
                long waitForPushDelay = 500 + context.getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000);
                assertMenWorkingWarningAfterPush(waitForPushDelay, context);
            }

            private void createTbdUnitWithPosition(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                // Both containers are moved into the 303A row before the plan is built, so the bin
                // given a stack status below holds a container.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A03.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                // The empty serial range and the yard position are written identically to both TBD
                // units; only the first one is later linked to the work instruction.
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "AG");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
            }

            private void preparePlan(@NotNull IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A04.A", _workInstructionKeyHolder3, "303A12.C", inContext);
                // Container 1 is placed again at 303A01.A after prepareMove, so its position still
                // holds whatever prepareMove did to the yard.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);
                // Takes the first work instruction in the cache, which here is the one prepareMove
                // just created, and puts it back to PLANNED so it can be dispatched again.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
                changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);
                mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
            }

            // Turns a container move into a TBD unit move: the container keys are cleared and the
            // TBD keys are set in one update, and the asserts check that the work instruction now
            // resolves to the TBD unit and not to a container.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                TestCase.assertNotNull(tbdUnit);

                final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
                TestCase.assertNull(inWorkInstruction.getContainer());
                TestCase.assertNotNull(inWorkInstruction.getTbd());
            }


            // Turns each listed machine into a self-completing straddle by setting its private
            // kind and mode fields directly. This must happen before login so the login and
            // availability forms run against a straddle.
            private void prepareStraddles(IEcn4Context inContext) {
                String[] eqids = {"701"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                    // The login and availability messages always name CHID 701, so adding more ids
                    // to the array would send the same requests again without preparing the other
                    // machines.
                    loginEquipment(inContext);
                    becomeAvailableEquipment(inContext);

                }
            }

            private void loginEquipment(IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='701'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void becomeAvailableEquipment(IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='701' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Dispatches the TBD-backed work instruction to straddle 701 and then polls three
            // times with the same request. The first poll must show the empty-to-origin form; the
            // other two check that the job lists the TBD unit and its line operator rather than a
            // container.
            private void dispatchTBDToStraddle(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Uses the same key as _workInstructionKeyHolder1; this is the work instruction
                // picked by getFirstDomainObject in preparePlan.
                IKeyHolder<WorkInstruction> workInstructionIKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(workInstructionIKeyHolder), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext
                );

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext
                );

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSC']", inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // After dispatch, a straddle on its way to pick up is in the EMPTY_TO_ROW job
                // step.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertMenWorkingWarningAfterPush(long inDelay, @NotNull IEcn4Context inContext) throws Exception {
                Thread.sleep(inDelay);
                // The listening window uses the same sum, so the single push caused by the stack
                // status change must arrive within one push delay plus 500 ms, checked every 100
                // ms.
                long onePushDelayListenPeriod = 500 + inContext.getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000);
                final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
                final MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();
                try {
                    // The listener is registered only after the earlier sleep and before the
                    // status change, so it records only pushes caused by that change; the finally
                    // block unregisters it so it cannot outlive this test.
                    xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);
                    // Setting the men-working flag on the stack where the straddle has its job
                    // should push a MEN_WORKING warning to the straddle.
                    updateStackStatusToMenWorking("XXXMXX", 99L, inContext);
                    // test if listener gets messages...
                    boolean messageArrived = Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            // Requires exactly one message, not at least one: a second push within
                            // the window keeps this false and the test fails.
                            return xmlrdtListener.getMessages().size() == 1;
                        }
                    }, 100L, onePushDelayListenPeriod);
                    TestCase.assertTrue(String.format("Exactly one push message should have been sent out %d", xmlrdtListener.getMessages().size()), messageArrived);
                    // The cast assumes the sender records XmlRdtEnvelope instances; any other
                    // message type would fail here with a ClassCastException.
                    XmlRdtEnvelope messageEnvelope = xmlrdtListener.getMessages().get(0);
                    String message = messageEnvelope.getMessage();
                    TestCase.assertNotNull(message);
                    assertContains("MEN_WORKING", message);
                } finally {
                    xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
                }
            }
        };
        template.initAndExecute();
    }

    // Walks straddle 720 through login, available, dispatch, drive empty, lift and drive laden for
    // a move planned to FLD. Each step sends the form the previous response returned, so the steps
    // must run in this order.
    @Test
    public void testStraddleWorkFlowWithPlanToFTD() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The destination FLD is what produces the "planned to 'FLD' Contact Operator"
                // display message that every later response is expected to carry.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "FLD", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // A successful login puts the machine in the unavailable form; becoming available
                // is a separate step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // CHE_720_NK is used here while the requests are built by hand with CHID 720; both
                // must refer to the same machine.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String outputMsg = processRequest("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", inContext).getTreeString();

                assertXPath("/message[@formId='FORM_EMPTY_TO_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                // Action 'B' at the origin position reports arrival, which moves the job step from
                // EMPTY_TO_ROW to EMPTY_AT_ROW.
                String outputMsg = processRequest(inputMsg, inContext).getTreeString();

                assertXPath("/message[@formId='FORM_EMPTY_AT_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Action 'L' with the container position CTR reports the lift; the straddle is
                // then laden and heads to the destination, so the step becomes LADEN_TO_ROW.
                String outputMsg = processRequest(inputMsg, inContext).getTreeString();

                assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='FLD'/>" +
                        "  </che>" +
                        "</message>";

                // Arrival is reported at FLD, the planned destination and not a yard slot, and it
                // still leads to LADEN_AT_ROW.
                String outputMsg = processRequest(inputMsg, inContext).getTreeString();

                assertXPath("/message[@formId='FORM_LADEN_AT_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleInappropriateDrop() {
        // The checks run inside execute, so they act on the cache that initAndExecute sets up for
        // this test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move the second container to 331A04.C and retire its visit.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // This places the second container in 331A04.C, the same slot passed to
                // prepareMove for the first container, so two containers share the slot and only
                // the second one is retired.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                // The visit state is stored as the enum's ordinal widened to long, so reordering
                // the VisitState constants changes which state this sets.
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                assertLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);

                // The order of these steps matters. The drop without a position is sent while the
                // CHE is still on the confirm form. The next step then sends a second drop that is
                // also built on that form.
                assertDropWithoutPosition(context);
                assertDropWarningOnConfirm(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // AVAL='L' logs the CHE in, and the reply puts it on the unavailable form.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' moves the CHE from unavailable to idle, and the later steps depend on
                // it being idle.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                // 331A04.Z is a different slot from 331A04.C, yet this lift still leads to the
                // container confirm form.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.Z' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            private void assertDropWarningOnConfirm(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // This drop is sent with FORM_CONFIRM_CONTAINER even though the previous step
                // already returned FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertDropWithoutPosition(IEcn4Context inContext) throws Exception {
                // This message has no position element, and the server is still expected to answer
                // with FORM_IDLE.
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                // The CHE is idle with nothing lifted, so a drop here must produce a warning and
                // leave the CHE idle.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The XPath matches the whole displayMsg text exactly, so any change to the
                // server's wording, spacing or punctuation fails this check.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action DROP for position 331A04.C: Request Not Applicable\"]", inContext);

                //I should still be idle.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleUnexpectedLiftAndDrop() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move the second container to 331A04.C and retire its visit.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // This puts the retired second container in 331A04.C alongside the first
                // container, as in the other tests, so position-based lookups see both containers.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                assertLogin(context);
                // Both lifts run before the CHE becomes available. The later drop is then checked
                // from idle.
                assertLiftContainerFromUnavailable(context);
                assertLiftUnknownContainerFromUnavailable(context);
                assertBecomeAvailable(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertLiftContainerFromUnavailable(IEcn4Context inContext) throws Exception {
                // The lift is sent while the CHE is still unavailable, so it must be refused with
                // a warning.
                String inputMsg = "<message type='2630' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The warning names TEST0000001, so a lift at 331A04.C must resolve to the first
                // container and not to the retired second one in the same slot.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action LIFT container TEST0000001 for position 331A04.C: Request Not Applicable\"]", inContext);
                // After the rejected lift, the form is re-queried to prove the CHE stayed
                // unavailable and did not move on.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertLiftUnknownContainerFromUnavailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.Z' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // 331A04.Z holds neither test container, so the warning must say "Unknown
                // container" here instead of naming one.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action LIFT Unknown container for position 331A04.Z: Request Not Applicable\"]", inContext);
                // The CHE must still be unavailable after the unknown-container lift is refused.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                // The CHE is idle after becoming available, so this drop must only produce a
                // warning.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action DROP for position 331A04.C: Request Not Applicable\"]", inContext);

                //I should still be idle.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleUnexpectedLiftAndDropFromIdle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move the second container to 331A04.C and retire its visit.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // This shares slot 331A04.C between the active first container and the retired
                // second one, the same setup the other tests use.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                assertLogin(context);
                // The CHE must be idle before the lift so that the lift goes down the rehandle
                // path.
                assertBecomeAvailable(context);
                assertLiftUnknownContainer(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertLiftUnknownContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A lift from idle at 331A04.C with no matching job leads to the rehandle form,
                // not a confirm.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                // Key "720" must match the CHID used in every message of this test.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The form alone is not enough, so the CHE's own status is checked too and must be
                // REHANDLING.
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A drop at the lift position ends the rehandle and returns the CHE to idle.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleWorkFlowCancelAtOrigin() {
        // The anonymous template runs the whole scenario against a cache built from the default
        // test configuration. initAndExecute below starts it.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Prepare container and work instruction
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move a different container into the origin slot and retire it

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // The second container is placed in the same slot as the first container's origin.
                // This puts two containers at that position for the cancel scenario.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT,
                        "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());

                // The visit state is stored as the enum ordinal widened to long. The update
                // therefore depends on the declaration order of VisitState.
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(
                        ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                // The retire step runs after the position update. The retired container still
                // occupies the origin slot when the straddle arrives.
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                //Execute
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertCancel(context);
            }

            // Logging in with availability L is expected to leave CHE 720 on the unavailable form.
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
                        "    </user>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            // Switching availability to A moves the CHE from unavailable to idle, which is needed
            // before any job can be received.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The work instruction is dispatched directly to CHE 720 before the poll messages,
                // so that the poll has a job to return.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),
                        null);
                String inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // The same poll is sent a second time. This response must carry the dispatched
                // container, while the first response is only checked for its form id.
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>";
                String xpathExpression = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathExpression, inContext);
                // One CHE does the whole move, so the fetch, put and carry CHE names must all be
                // 720.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                TestCase.assertEquals("720", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                // Action B with the origin position reports the straddle as arrived empty at the
                // row. The CHE state must then be EMPTY_AT_ROW.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" + "    <position PPOS='331A04.C'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertCancel(final IEcn4Context inContext) throws Exception {
                // Action X on the empty-at-origin form cancels the job. The CHE must return to the
                // idle form and to the IDLE job step state.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='X'>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleProtectedBinWorkFlow() {
        // This template runs the protected-bin scenario, in which dispatching to either CHE must
        // fail.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Prepare container and work instruction
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A16.A",
                        context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A14.A", _workInstructionKeyHolder2, "M27F30.A",
                        context);

                //Execute
                assertLogin1(context);
                assertBecomeAvailable1(context);
                assertReceiveJob1(context);
                assertLogin2(context);
                assertBecomeAvailable2(context);
                assertReceiveJob2(context);
            }

            // This is the same login exchange as in the cancel test, here for CHE 720.
            private void assertLogin1(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
                        "    </user>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            // This login is identical except that it is for CHE 721, the second straddle.
            private void assertLogin2(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
                        "    </user>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertBecomeAvailable1(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertBecomeAvailable2(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertReceiveJob1(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                try {
                    dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                            Arrays.asList(_workInstructionKeyHolder1), null);
                    // TestCase.fail throws an AssertionFailedError, which is an Error rather than
                    // a RuntimeException, so the catch below does not swallow it. Reaching this
                    // line means the dispatch was accepted when it should have been refused.
                    TestCase.fail("Should never get here");
                } catch (RuntimeException rte) {
                    // The dispatch must be refused with a message about protected movement. Any
                    // other RuntimeException makes this assertion fail rather than passing
                    // silently.
                    assertContains("protected, movement", rte.getMessage());
                }
                // Because the dispatch was refused, polling for work must leave CHE 720 idle
                // instead of offering an empty-to-origin form.
                String inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            private void assertReceiveJob2(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                try {
                    dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK,
                            Arrays.asList(_workInstructionKeyHolder2), null);
                    // This mirrors the first CHE. The second move is also expected to be refused,
                    // here for CHE 721.
                    TestCase.fail("Should never get here");
                } catch (RuntimeException rte) {
                    assertContains("protected, movement", rte.getMessage());
                }
                // After the refusal, CHE 721 must stay idle when it polls for work.
                String inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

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
				com.talbero.ecn4.model.impl.Container container = DomainObjectHandlerTestUtil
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
				Container container = DomainObjectHandlerTestUtil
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
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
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
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the lift the response form is FORM_LADEN_TO_DEST while the job step state
				// is LADEN_TO_ROW.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}

  // Walks one straddle carrier through a full move between different rows and checks the weight
  // reported on lift.
  public void testStraddleWorkFlowWeightUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
            "331A04.C", _workInstructionKeyHolder1,
            "303A16.A", context);
        // The scale is what makes the QWGT weight sent on lift get published; the same-row test
        // prepares no scale and sends no QWGT.
        WorkFlowTestUtil.prepareCheWithScale(CheNaturalKey.get("720"), context);

        // Each step sends the form the previous response returned, so the order is fixed: login
        // leaves the CHE unavailable, availability makes it idle, and only an idle CHE receives
        // the job.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        assertLiftContainer(context);
        assertDriveLadenToRow(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The null third argument is passed as the shown tests use it; the dispatch only queues
        // the job, and the following 2609 poll is what delivers it to the CHE.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // The same 2609 poll is sent twice: once to check the form offered and once to check the
        // job names this container.
        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                "  MSID='8'>" +
                "  <che CHID='720'/>" +
            "</message>",
            "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                "  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
           "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A04.C'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.C' JPOS='CTR' QWGT='1'/>" +
            "  </che>" +
            "</message>";

        //Register bento listener
        IBentoEventListener testListener = new IBentoEventListener() {
          @Override
          public void put(@NotNull BentoNode inBentoNode) {
            TestCase.assertEquals(_containerNaturalKey1.toString(), inBentoNode.getString("containerEqId"));
            // Lifting with QWGT='1' on a CHE prepared with a scale must publish a bento carrying
            // the yard measured weight as "1000.0", so the reported value of 1 is stored scaled by
            // 1000.
            TestCase.assertEquals("1000.0", inBentoNode.getString("yardMeasuredWeight"));
          }
        };
        // The listener is added only around the lift request, so it asserts only on bentos
        // published while the lift is processed; any bento put in that window must carry this
        // container and weight.
        inContext.getBentoPublisher().addBentoEventListener(testListener);

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        //Unregister bento listener
        inContext.getBentoPublisher().removeBentoEventListener(testListener);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        // Only the row part of the destination is sent here; the full slot 303A16.A is given at
        // drop time.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        // Arriving laden at the destination row moves the step state from LADEN_TO_ROW to
        // LADEN_AT_ROW.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // Read before the drop to show the container still sits in its origin slot while laden, so
        // the later check proves the drop itself moved it.
        TestCase.assertEquals("331A04.C", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // The same container instance now reports the destination slot, so the drop updates the
        // cached object in place instead of replacing it.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

    };
    template.initAndExecute();
  }

  // Same flow as above for a move inside one row, where the laden drive between rows does not
  // occur.
  public void testStraddleWorkFlowWithinSameRow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
            "291A01.A", _workInstructionKeyHolder1,
            "291A11.A", context);

        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        // Origin and destination share row 291A, so there is no drive-laden step here; the lift
        // goes straight to the laden-at-destination form.
        assertLiftContainer(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                    "  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                    "  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='291A01.A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='291A01.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // With origin and destination in the same row, the lift skips FORM_LADEN_TO_DEST and lands
        // directly on FORM_LADEN_AT_DEST.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The step state matches the LADEN_AT_ROW reached after the laden drive in the weight-unit
        // flow, so the drop step that follows is shared.
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='291A11.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // Read before the drop to show the container stays in its origin slot while laden.
        TestCase.assertEquals("291A01.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // The same instance now reports the destination slot after the drop completes.
        TestCase.assertEquals("291A11.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

    };
    template.initAndExecute();
  }

    // Runs the full delivery path: login, become available, dispatch, drive empty, lift, drive
    // laden, drop onto the truck.
    @Test
    public void testStraddleWorkFlowToTruck() {
        // Each test builds its own cache from the default configuration, so the steps run against
        // fresh state in the order listed.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The container starts in slot 331A04.A with the destination PARK2.1; later
                // messages and assertions use these same slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "PARK2.1", context);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // These fields turn the move into a truck delivery; the last two are asserted
                // later in the laden-at-destination response as TRKL and TRNS.
                values.put(WorkInstructionBizMetafield.LOC_ID, "@97934");
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'T');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "DLVR");
                values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2");
                values.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            /**
             * Login.
             *
             * @throws Exception if there is problems
             */
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // A login with AVAL='L' is sent without checking the reply; the availability step
                // after it relies on this session.
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Become available.
             *
             * @throws Exception if there is problems
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' is sent from the unavailable form and the CHE has to be available
                // before any job is dispatched to it.
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Assign a work instruction to the CHE.
             *
             * @throws Exception if there is problems
             */
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                //Check the work instruction exists.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                //Dispatch wi to che.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The work instruction must exist before dispatch; no third argument is given.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //Send a 2609 msg and expect the empty to origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //Check the container is in the response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.A'/>" +
                        "  </che>" +
                        "</message>";
                // Arriving at the origin row moves the form on to empty-at-origin, which the lift
                // step below expects as its current form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // The position here uses a dash while the drop below uses the slot PARK2.1; the
                // form change is all that is checked.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='PARK2-1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                // Each 2609 request fetches the current form again, so the truck licence and batch
                // number are checked in separate round trips.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TRKL='JLRWLS2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TRNS='1773']", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                //Drop container succeeded.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='PARK2.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Checked before sending the drop so the later slot assertion proves the drop
                // moved the container from its origin.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // The same Container reference read before the drop now shows the new slot, so the
                // drop updates this object in place rather than replacing it.
                TestCase.assertEquals("PARK2.1", container.getLocSlot());
                // The location id and type come from the values written onto the work instruction
                // at setup, so the drop carries the truck location onto the container.
                TestCase.assertEquals("@97934", container.getLocId());
                TestCase.assertEquals(Character.valueOf('T'), container.getLocType());
            }
        };
        template.initAndExecute();
    }

    // Goes unavailable at each stage. Before the lift the job is taken back and dispatched again;
    // after the lift the job stays until the drop.
    @Test
    public void testStraddleWorkFlowBecomeUnavailable() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // This flow drops into yard slot 303A16.A instead of a truck, so no truck location
                // fields are set on the work instruction.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_TO_ORIGIN", context);
                // After becoming unavailable the assignment is dropped, and the stored last yard
                // position is cleared so the next dispatch starts from the same state as the first
                // one.
                resetLastYardPosition(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                // Only the row is sent as the position, and sendRequest does not check the reply,
                // so the steps that follow show whether the CHE reached the origin.
                assertDriveEmptyToRow(context);
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_AT_ORIGIN", context);
                resetLastYardPosition(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertBecomeUnavailableAfterLift(context);
                assertDriveLadenToRow(context);
                assertBecomeUnavailableBeforeDrop(context);
                assertDropContainerAndBecomeUnavailable(context);
            }

            // Sets the CHE's last yard position to an empty string on its EC state, which the
            // following assertReceiveJob relies on to get the empty-to-origin form again.
            private void resetLastYardPosition(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getCheECState();
                ecState.setLastYardPosition("");
            }

            // Going unavailable before the lift must answer with the unavailable form and remove
            // the current work assignment; the form id sent is the one the CHE is on when it asks.
            private void assertBecomeUnavailableBeforeLift(String inCurrentFormId, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='" + inCurrentFormId + "' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                // An assignment must exist beforehand, otherwise the null check after the request
                // would pass without anything being undone.
                WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(workAssignment);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                //The assignment is removed.
                WorkAssignment workAssignmentUndone = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                TestCase.assertNull(workAssignmentUndone);
            }

            /**
             * Login.
             *
             * @throws Exception if there is problems
             */
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Become available.
             *
             * @throws Exception if there is problems
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Assign a work instruction to the CHE.
             *
             * @throws Exception if there is problems
             */
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                //Check the work instruction exists.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                //Dispatch wi to che.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //Send a 2609 msg and expect the empty to origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //Check the container is in the response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                //Drive empty to row 331A
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Once the container is lifted, the unavailable request is answered with the
            // laden-to-destination form again, so the CHE must keep the job.
            private void assertBecomeUnavailableAfterLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                //Drive laden to 303A
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // The same rule applies at the destination: with the container still lifted, the CHE
            // stays on the laden-at-destination form.
            private void assertBecomeUnavailableBeforeDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            // The earlier unavailable request takes effect only after the drop, which ends the job
            // on the unavailable form instead of idle.
            private void assertDropContainerAndBecomeUnavailable(IEcn4Context inContext) throws Exception {
                //Drop the container and expect the unavailable form.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }
        };
        template.initAndExecute();
    }

	@Test
	public void testStraddleWorkFlowSwapJob() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Container 1 starts at 331A04.A with a planned move to 303A16.A; the test later
				// proves it never leaves 331A04.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				// The second work instruction supplies the 305A16.A destination that container 3
				// ends up in after the swap.
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder3, "305A16.A", context);

				// Login and availability must come first; the CHE cannot take a dispatched job
				// before it is available.
				assertLogin(context);
				assertBecomeAvailable(context);

				assertReceiveJob(context);

				// Container 3 is placed in the slot next to container 1 (331A04.B) after dispatch,
				// so the lift at that slot picks up a different container than the one planned.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", context);
				// Confirms container 3 is planned before the swap; the rest of the flow depends on
				// it being movable to 305A16.A.
				assertContainerPlan(_containerNaturalKey3, true, context);

				assertDriveEmptyToRow(context);
				// Lifting at 331A04.B rather than 331A04.A is what turns this job into a swap.
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The dispatch goes straight to CHE 720; the two polls that follow read the form
				// and the container it produced.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// Both polls send the same type 2609 message and check different parts of the
				// reply: the form id, then the container assigned.
				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "" +
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "" +
						"//container[@EQID='TEST0000001']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The form id alone is not enough; the CHE's job step state must advance as well.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the lift the job step is LADEN_TO_ROW, while the form shown is
				// FORM_LADEN_TO_DEST.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='305A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='305A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				// Capture both containers before the drop so the later assertions compare the same
				// objects; the pre-drop slots show that only the lift step has run so far.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				TestCase.assertEquals("331A04.A", container1.getLocSlot());

				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container3);
				TestCase.assertEquals("331A04.B", container3.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_IDLE']", inContext);

				TestCase.assertEquals("331A04.A", container1.getLocSlot());
				// The drop at 305A16.A moves container 3, not container 1: the swap replaced the
				// planned container, so container 1 stays at its original slot.
				TestCase.assertEquals("305A16.A", container3.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// FORM_IDLE and the IDLE job step state together show that the job finished after
				// the swap.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testTwoStraddleWorkFlowSwapJob() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder3, "305A16.A", context);

				// Each CHE has to log in and become available before any dispatch, in the same
				// order as in the single CHE test.
				login("720", context);
				becomeAvailable("720", context);

				login("721", context);
				becomeAvailable("721", context);

				// Only CHE 720 has a job when container 3 is moved next to container 1; CHE 721 is
				// given container 3's instruction afterwards.
				assertReceiveJob720(context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", context);
				assertContainerPlan(_containerNaturalKey3, true, context);

				// Dispatching work instruction 3 to another CHE after the swap setup tests how the
				// two jobs interact when both aim at neighbouring slots.
				receiveJob721(context);

				assertDriveEmptyToRow(context);
			}

			private void login(String inCheId, IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inCheId+ "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void becomeAvailable(String inCheId, IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId+ "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob720(IEcn4Context inContext) throws Exception {

				// This test dispatches through DispatchRequestProcessor, while the single CHE test
				// uses DispatcherDelegate.
				DispatchRequestProcessor dispatchRequestProcessor =
						new DispatchRequestProcessor(inContext);

				CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

				dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
			}

			private void receiveJob721(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor =
						new DispatchRequestProcessor(inContext);

				CheNaturalKey cheNaturalKey = CheNaturalKey.get("721");

				dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder3), null);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				// With two CHEs logged in, the reply is not read directly; the new form for 720 is
				// checked as a broadcast message instead.
				sendRequest(inputMsg, inContext);

				assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_EMPTY_AT_ORIGIN"), inContext);
			}
		};

		template.initAndExecute();
	}

  /**
   * Drives a straddle carrier through a sequence of work-flow messages
   * (login, availability, job receipt, drives, rehandles, lift and drop), checking
   * the resulting container positions and inventory state after each step.
   */
  @Test
  public void testStraddleWorkFlowAutoRehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Stages container 1 at 331A04.A with a work instruction to 303A16.A. The rest of the test
        // assumes these two slots.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
        // Login and becoming available must come before dispatch, or the CHE cannot take the job.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
        // Container 2 must be placed above container 1 (tier B over A in the same stack) before
        // the drive, so the empty drive finds it blocking the planned pick. The false flag passes
        // to assertContainerPlan as given.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, context);
        // Container 3 sits on tier C, the top of the stack, so it is the first blocker offered for
        // rehandle, ahead of container 2.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", context);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey3, false, context);
        assertDriveEmptyToRow(context);
        // The order matters: the top container (TEST0000003) is rehandled first, then TEST0000002,
        // and only then can TEST0000001 at tier A be lifted. Swapping these calls breaks the
        // expected form and inventory sequence.
        assertFirstAutoRehandle(context);
        assertSecondAutoRehandle(context);
        assertLiftContainer(context);
        assertDriveLadenToRow(context);
        assertDropContainer(context);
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

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The work instruction has to be dispatched to CHE 720 before the 2609 request, or the
        // response would not carry container TEST0000001.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // This same request is sent twice, once for each XPath check. The job step state and
        // inventory are checked only after both sends.
        String inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(container);
        // Before the drive no blocker has been picked, so container 2 must not yet be inventoried
        // by any CHE.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        // Arriving at row 331A with blocked container 1 gives an auto-rehandle form rather than
        // the empty-at-origin form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.C", locSlot);
        // Reaching the row marks the top blocker (tier C) as inventoried by the CHE while its slot
        // is still 331A04.C.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      // Action C carries the rehandle destination for TEST0000003. The response must offer the
      // next blocker, TEST0000002, still as an auto-rehandle form.
      private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000003'>" +
            "       <position PPOS='321B04.A'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("321B04.A", locSlot);
        // After the rehandle, container 3 is in its new slot and released from the CHE. The next
        // blocker, container 2, is now held, though still at 331A04.B.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container2);
        String locSlot2 = container2.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot2);
        TestCase.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());
      }

      // With the last blocker moved to 321A04.A, the stack is clear, so the response turns to the
      // empty-at-origin form for the planned container TEST0000001.
      private void assertSecondAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "        <container EQID='TEST0000002'>" +
            "       <position PPOS='321A04.A'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The job step stays EMPTY_AT_ROW through both rehandles, since the CHE has not yet lifted
        // the planned container.
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("321A04.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        // The lift slot 331A04.A matches the origin given in prepareMove. JPOS CTR is the lift
        // position on the carrier.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        // The drive uses PPOS 331A while the drop goes to 303A16.A. Only the returned form is
        // checked here, not the row.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        // The drop completes the job, so the CHE returns to the idle form, and container 1 must
        // end at the destination slot set in prepareMove.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("303A16.A", locSlot);
      }
    };
    template.initAndExecute();
  }

	@Test
	public void testStraddleWorkFlowAutoRehandleJobListMode() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// The job container sits at 331A04.A with a work instruction that moves it to
				// 303A16.A; later assertions depend on these slots.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				// Two containers are stacked over the job container at 331A04.A, giving two
				// rehandles before the real move; assertContainerPlan with false requires that
				// neither has a plan of its own.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", context);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey3, false, context);
				// The steps below depend on their order: each message carries the formId the
				// previous response returned, and each completion changes which container comes
				// next.
				assertDispatchAndAutoRehandle(context);
				assertCompleteFirstAutoRehandle(context);
				assertCompleteSecondAutoRehandle(context);
				assertCompleteJob(context);
			}

			// Login and becoming available set up che 720 for dispatch; the login uses the
			// UNASSIGNED pool.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);

			}

			// The job list request is sent in FORM_IDLE; it must return the job list form and
			// leave the che IDLE and WORKING, which the later dispatch relies on.
			private void assertJobList(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='' size='6'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE,ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING,ecState.getCheStatusEnum());
			}

			private void assertDispatchAndAutoRehandle(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatching the job for TEST0000001 at 331A04.A triggers auto rehandle because
				// TEST0000002 and TEST0000003 sit above it in the same stack, tiers B and C.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				// The 2609 request is sent twice, once per XPath; the second send must still
				// return the rehandle form, so the che must stay in REHANDLING between them.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext);
				// The first rehandle offered is the top container, TEST0000003 at tier C, so the
				// rehandle order runs from the highest tier down.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000003']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
			}

			private void assertCompleteFirstAutoRehandle(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000003'> " +
						"      <position PPOS='321B04.A'/>" +
						"    </container> " +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext);

				assertMessageRequestResponseXPath(
						inputMsg,
						"//container[@EQID='TEST0000002']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

				// After the first rehandle is completed, TEST0000003 is placed at 321B04.A and
				// released, while TEST0000002 is picked next and stays unmoved at 331A04.B until
				// its own completion.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("321B04.A", locSlot);
				TestCase.assertNull("no che should currently inventory container",container.getInventoriedByChe());


				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNotNull("che should currently inventory picked container",container2.getInventoriedByChe());
			}

			private void assertCompleteSecondAutoRehandle(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"        <container EQID='TEST0000002'> " +
						"      <position PPOS='321A04.A'/>" +
						"    </container> " +
						"  </che>" +
						"</message>";
				// Completing the last rehandle ends the rehandling phase, so the response moves on
				// to the dispatch form for the original job container TEST0000001.
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);

				assertMessageRequestResponseXPath(
						inputMsg,
						"//container[@EQID='TEST0000001']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("321A04.A", locSlot2);
				TestCase.assertNull("no che should currently inventory container",container2.getInventoriedByChe());
			}

			// Completing the dispatch form for TEST0000001 at its target 303A16.A ends the job,
			// and the che returns to the job list because it is in job list mode.
			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>\n" +
						"      <position PPOS='303A16.A' JPOS='CTR'/>\n" +
						"    </container>\n" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
			}
		};
		template.initAndExecute();
	}




	/**
	 * Only one container, TEST0000002, sits above the job container here, and the rehandle is
	 * cancelled instead of completed; the che then goes on to fetch the job container.
	 */
	@Test
	public void testSingleAutoRehandleAndCancel() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, context);
				// The last position is set to row 331A, the same row as the job container, so the
				// che is treated as already at the row once the job arrives.
				prepareStraddle(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJobAndAutoRehandle(context);
				assertAutoRehandleCancelAndEmptyAtOrgin(context);
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// This helper is not called in the shown tests; it swaps the stubbed Bento response
			// map of the local stream provider, clearing the old entries before setting the new
			// ones.
			private void setBentoResponseMessagePosition(Ecn4Bootstrap inBootstrap, Map<String, ArrayList<String>> inBentoResponseMessagePosition) throws IOException {
				IStandardMessenger standardMessenger = inBootstrap.getContext().getStandardMessageManager().getStandardMessenger();
				IStreamProviderFactory xdStreamProviderFactory = standardMessenger.getXdStreamProviderFactory();
				// The cast holds only while the test configuration supplies the local stream
				// provider; another provider would throw ClassCastException here.
				LocalXdStandardMessageStreamProvider streamProvider = (LocalXdStandardMessageStreamProvider) xdStreamProviderFactory.createStreamProvider();
				streamProvider.resetBentoRequestMessageMap();
				streamProvider.setBentoRequestMessageMap(inBentoResponseMessagePosition);
			}

			private void prepareStraddle(final IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getECState();
				TestCase.assertNotNull(cheECState);
				DomainModelTestUtil.update(cheECState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "331A"), inContext);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);

			}

			private void assertReceiveJobAndAutoRehandle(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				// Because the che is already at row 331A, the job step goes straight to
				// EMPTY_AT_ROW, and TEST0000002 counts as picked by the che.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertNotNull("che should currently inventory container",container.getInventoriedByChe());
			}

			// Cancelling with action X must drop the che's hold on TEST0000002 and leave it at
			// 331A04.B, and the flow goes on to the empty-at-origin form for TEST0000001.
			private void assertAutoRehandleCancelAndEmptyAtOrgin(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='X'>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath(
						inputMsg,
						"//container[@EQID='TEST0000001']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNull("no che should currently inventory container",container2.getInventoriedByChe());
			}

			// Lifting at 331A04.A, the job container's slot, moves the che from empty at origin to
			// laden to destination.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);
			}

			// Dropping at 303A16.A, the work instruction's target, finishes the job and returns
			// the che to the idle form; the container slot then has to match that target.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A16.A", locSlot);
			}


		};
		template.initAndExecute();
	}

    /**
     * Task: two units prepared in the same slot; driving empty to the row leads to an auto rehandle of the second unit.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleBadInventory() {
        // Every step runs inside execute, against the context of the bootstrap that initAndExecute
        // sets up.
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both units are prepared in slot 331A04.A, with different destinations. The test
                // expects the auto rehandle to name TEST0000002, so the preparation order of the
                // two moves matters.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.A", _workInstructionKeyHolder2, "303A14.A", context);

                // Login, then becoming available, must come before dispatch. Each step sends the
                // same CHE id, 720, which later lookups use as the natural key.
                login(context);

                becomeAvailable(context);

                // This only dispatches; it checks no response despite its name.
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
            }

            private void login(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";
                sendRequest(inputMsg, inContext);
            }


            private void becomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                // Only the first instruction is dispatched. TEST0000002 stays undispatched, which
                // is why driving to the row is expected to produce a rehandle for it rather than a
                // job.
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
            }

            // Driving empty to row 331A must answer with the auto rehandle form. The following
            // 2609 request must return TEST0000002 as the unit to rehandle.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_AUTO_REHANDLE']";
                // Fails unless the response to the drive-empty message matches FORM_AUTO_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                String inputMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                String xpathReHandle = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMessage, xpathReHandle, inContext);
            }
        };
        // Runs execute; an exception thrown in any step fails the test.
        ecnCache.initAndExecute();
    }



    /**
     * Task: one unit to move, require-handler mode, the move needs 1 rehandle, auto rehandle completed.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleJoblistDispatchComplete() {
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The unit to move sits in 331A04.A and is planned to 331A06.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A06.A", context);

                // A second unit is placed in 331A04.B, the other position of the same slot. It is
                // given no plan (checked below), so moving TEST0000001 forces exactly one rehandle
                // of it.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                // Guards the setup: if TEST0000002 had a plan, it could be dispatched as a job
                // instead of being offered as a rehandle.
                assertContainerPlan(_containerNaturalKey2, false, context);

                //switch che 720 to the require-handler operating mode
                Map<MetafieldId, Object> cheOptions = new HashMap<MetafieldId, Object>();
                // The mode is stored as the enum ordinal widened to long. Reordering the
                // CheOperatingMode constants changes which mode this selects.
                cheOptions.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(CheNaturalKey.get("720"), cheOptions, context);

                // Steps are order dependent. The CHE must be logged in and available before the
                // job list, and the job list must leave it IDLE/WORKING before dispatch.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchAndAutoRehandle(context);
                assertCompleteAutoRehandle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                //request job list
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                String joblistXPath = "/message[@formId='FORM_JOB_LIST']";
                // The job list request must be answered with FORM_JOB_LIST. The CHE must then sit
                // idle in WORKING status, which is the state dispatch starts from.
                assertMessageRequestResponseXPath(inputMsg, joblistXPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchAndAutoRehandle(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches only the first instruction to CHE 720. The receive-dispatches request
                // below must then turn into an auto rehandle, not a plain dispatch.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //ReceiveDispatches
                String inputMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String autoRehandleXPath = "/message[@formId='FORM_AUTO_REHANDLE']";
                // The same 2609 request is sent twice. The first checks the form and the second
                // checks the unit, so the rehandle offer must survive a repeated request.
                assertMessageRequestResponseXPath(inputMessage, autoRehandleXPath, inContext);

                String xpathReHandle = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMessage, xpathReHandle, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the offer, the CHE status must have moved from WORKING to REHANDLING.
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void assertCompleteAutoRehandle(IEcn4Context inContext) throws Exception {
                // Action C completes the rehandle, putting TEST0000002 into 331A05.A. That
                // position is asserted at the end of this method.
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "        <container EQID='TEST0000002'>" +
                        "       <position PPOS='331A05.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                String dispatchxPath = "/message[@formId='FORM_DISPATCH']";
                // Completing the rehandle must lead straight into dispatching the original move of
                // TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, dispatchxPath, inContext);

                String xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Status returns to WORKING once the rehandle is done.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String posNo = container.getPosition().getLocSlot();
                // Confirms the completed rehandle really relocated the blocking unit.
                TestCase.assertEquals("331A05.A", posNo);

            }

        };

        ecnCache.initAndExecute();

    }



    /**
     * Task: one unit to move, require-handler mode, the move needs 1 rehandle, auto rehandle cancelled.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleJoblistDispatchCancel() {
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Same setup as the completion test; only the final step differs.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A06.A", context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                assertContainerPlan(_containerNaturalKey2, false, context);

                //switch che 720 to the require-handler operating mode
                Map<MetafieldId, Object> cheOptions = new HashMap<MetafieldId, Object>();
                // Same ordinal-based mode value as in the completion test.
                cheOptions.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(CheNaturalKey.get("720"), cheOptions, context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchAndAutoRehandle(context);
                assertCancelAutoRehandle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                //request job list
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                String joblistXPath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, joblistXPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchAndAutoRehandle(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //ReceiveDispatches
                String inputMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String autoRehandleXPath = "/message[@formId='FORM_AUTO_REHANDLE']";
                assertMessageRequestResponseXPath(inputMessage, autoRehandleXPath, inContext);

                String xpathReHandle = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMessage, xpathReHandle, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void assertCancelAutoRehandle(IEcn4Context inContext) throws Exception {
                // Action X cancels the rehandle without naming a container or position.
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'/>" +
                        "    </message>";
                String dispatchxPath = "/message[@formId='FORM_DISPATCH']";
                // Even after cancelling, the response must be the dispatch of TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, dispatchxPath, inContext);

                String xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Cancelling also returns the CHE status to WORKING.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String posNo = container.getPosition().getLocSlot();
                // After a cancel the blocking unit must stay at its original 331A04.B.
                TestCase.assertEquals("331A04.B", posNo);

            }

        };

        ecnCache.initAndExecute();

    }



    @Test
    public void testStraddleWorkBadDispatch() {
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The work assignment is created with an empty instruction list, so CHE 720 holds
                // an assignment with nothing to work.
                DomainModelTestUtil.createWorkAssignment(CheNaturalKey.get("720"), Collections.emptyList(), context);

                //Now che720 should have a WA even if no associated WIs
                assertCheHasWA(context);

                // Login sends no check of its own; the assertion comes only in the availability
                // step.
                login(context);

                //This should clear the che WA since there are no associated WIs
                assertBecomeAvailable(context);
            }

            private void assertCheHasWA(IEcn4Context inContext) {

                WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(workAssignment);
            }

            private void login(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                // With no instructions to dispatch, becoming available must answer with FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                // The empty assignment must be gone once the CHE becomes available.
                TestCase.assertNull(workAssignment);
            }

         };
        ecnCache.initAndExecute();

    }

    @Test
    public void testStraddleWorkFlowAvoidSteppingTooFast() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                // The delay must be enabled before any job step form is sent, so that the first
                // premature request is already rejected.
                enableJobStepStateTransitionDelay(context);

                // Log in, request available and receive a job.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Each job step is tested as a pair: first sent at once, which must leave the form
                // and state unchanged, then sent again after waiting, which must advance them. The
                // order matters because each "NoDelay" call depends on the previous transition
                // having just happened.
                assertDriveEmptyToRowWithNoDelay(context);
                assertDriveEmptyToRowWithEnoughDelay(context);
                assertLiftContainerWithNoDelay(context);
                assertLiftContainerWithEnoughDelay(context);
                assertDriveLadenToRowWithNoDelay(context);
                assertDriveLadenToRowWithEnoughDelay(context);
                assertDropContainerWithNoDelay(context);
                assertDropContainerWithEnoughDelay(context);
            }

            // Turns on the form transition delay and sets the shared CHE_F1_D parameter to 3.
            // Every "NoDelay" step relies on this: without it the first request would already
            // advance the form and those asserts would fail.
            private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
                // Turn on the job step form transition delay and set its shared parameter value to 3
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED", Boolean.TRUE.toString());
                // The value 3 is the minimum gap the test steps must respect;
                // waitBeforeTransitioning has to wait at least that long or the "EnoughDelay"
                // steps will still see the old form.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.CHE_F1_D.getLiteral(), Integer.toString(3));
            }

            // Logs CHE 720 in; later messages use the same CHID, and CHE_720_NK must refer to this
            // CHE for the dispatch to reach it.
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

            // The CHE must be available before dispatch, or no job form would follow.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Request to become available.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Dispatches the prepared work instruction to CHE 720, then polls with 2609 messages.
            // The first poll must return FORM_EMPTY_TO_ORIGIN and the second must name the
            // container, so the job is assigned before any step is sent.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Dispatch the work instruction to the CHE so we get a job
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Send a request that should yield a change of state
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // Sent right after the job arrives, so it falls inside the delay window. The response
            // must still be FORM_EMPTY_TO_ORIGIN, and the CHE's job step state must still read
            // EMPTY_TO_ROW.
            private void assertDriveEmptyToRowWithNoDelay(IEcn4Context inContext) throws Exception {

                // Send a request without waiting; it is too fast, so the state should not change and the same form comes back
                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // After waiting, the same drive request must be accepted, moving the form to
            // FORM_EMPTY_AT_ORIGIN and the state to EMPTY_AT_ROW.
            private void assertDriveEmptyToRowWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                // Send the request after waiting, so the state should move on to the next form.
                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The lift request comes right after the previous transition, so it is still too soon.
            // The form stays FORM_EMPTY_AT_ORIGIN and the state stays EMPTY_AT_ROW.
            private void assertLiftContainerWithNoDelay(IEcn4Context inContext) throws Exception {
                String liftContainerStr = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(liftContainerStr, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // A delayed lift at the origin slot 331A04.A moves the CHE laden toward the
            // destination: FORM_LADEN_TO_DEST with state LADEN_TO_ROW.
            private void assertLiftContainerWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String liftContainerStr = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(liftContainerStr, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The destination row 303A comes from the slot passed to prepareMove. A request sent
            // too soon leaves the form at FORM_LADEN_TO_DEST and the state at LADEN_TO_ROW.
            private void assertDriveLadenToRowWithNoDelay(IEcn4Context inContext) throws Exception {

                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // After waiting, the drive must reach FORM_LADEN_AT_DEST and LADEN_AT_ROW.
            private void assertDriveLadenToRowWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // A drop sent too soon is ignored. The form and state remain FORM_LADEN_AT_DEST and
            // LADEN_AT_ROW.
            private void assertDropContainerWithNoDelay(IEcn4Context inContext) throws Exception {

                String dropContainerStr = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(dropContainerStr, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // A delayed drop completes the job. The CHE returns to FORM_IDLE and its job step
            // state to IDLE.
            private void assertDropContainerWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String dropContainerStr = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(dropContainerStr, "/message[@formId='FORM_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        // Runs execute inside the cache bootstrap for TestConfiguration.DEFAULT. All steps above
        // share one context, so state carries from one step to the next.
        template.initAndExecute();
    }

  @Test
  public void testStraddleWorkFlowRehandleAvoidSteppingTooFast() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
    {
      private long _lastUpdateTime;

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        // Reset on each run so the first logged difference is measured from zero, not from a value
        // left by an earlier execution.
        _lastUpdateTime = 0;
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
        createContainer4(context);
        enableJobStepStateTransitionDelay(context);
        logTimeOfLastUpdate("720", context);
        doLogin(context);
        logTimeOfLastUpdate("720", context);
        doBecomeAvailable(context);
        logTimeOfLastUpdate("720", context);
        assertReceiveJob(context);
        logTimeOfLastUpdate("720", context);
        assertPositionUpdateTooQuickly(context);
        logTimeOfLastUpdate("720", context);

        // Without this pause the second drop request would hit the same transition delay and be
        // rejected again instead of advancing to the rehandle form.
        waitBeforeTransitioning();

        assertDropContainerWithEnoughDelay(context);

        logTimeOfLastUpdate("720", context);
      }

      // Logs the last job step transition time for the given CHE and its difference from the
      // previous logged value; only has an effect when debug logging is enabled.
      private void logTimeOfLastUpdate(String inCheID, final IEcn4Context inContext) {
        long lastJobStepChangeTime = Ecn4Util.toPrimitive(
          (Long) XmlRdtHelper.getStateAttribute(
            CheNaturalKey.get(inCheID),
            StateAttributeKey.LAST_JOB_STEP_STATE_TRANSITION_TIME, inContext),
          0L);

        // A zero time means the state attribute was absent, since toPrimitive falls back to 0L;
        // the difference logged below is then measured from zero rather than from a real earlier
        // transition.
        if (0 == lastJobStepChangeTime && LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("\n** Last job step transition time for %s is 0", inCheID));
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("\n** time of last update %s diff from Previous %s\n",
            EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(lastJobStepChangeTime),
            EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(lastJobStepChangeTime - _lastUpdateTime)));
        }
        // Kept so the next call can log the gap between successive job step transitions, which
        // shows whether the delay was respected.
        _lastUpdateTime = lastJobStepChangeTime;
      }

      // Creates a second container in slot 331A04.B next to the moved container in 331A04.A; the
      // drop at the end is expected to lead to FORM_AUTO_REHANDLE, which depends on this neighbour
      // being present.
      private void createContainer4(IEcn4Context inContext) {
        // The same value 9998 is used for the position key and the container key, and the
        // container points back to it through CONTAINER_POSITION_GKEY, so the two must stay equal.
        DomainModelTestUtil.createNewContainerPosition(inContext, 9998L,
          Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.B"));

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);

        DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
      }

      private void enableJobStepStateTransitionDelay(final IEcn4Context inContext) {
        // Turns the job step transition delay on for the whole JVM; without it both drop requests
        // would advance and the "Advancing to quickly" assertion would fail.
        System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED", Boolean.TRUE.toString());
        // Sets the job step transition delay parameter to 3; the early request in
        // assertPositionUpdateTooQuickly expects the reply to say 2 more seconds must pass, so
        // that text depends on this value and on how fast the preceding steps run.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.CHE_F1_D.getLiteral(), Integer.toString(3) );
      }

      private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
          "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
          "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      // Dispatches the prepared work instruction to CHE 720 and checks that the CHE is sent to
      // FORM_EMPTY_TO_ORIGIN while the move is still PLANNED.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        String cheID = "720";
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(
          CheNaturalKey.get(cheID),
          Arrays.asList(_workInstructionKeyHolder1), null);

        assertBroadcastMessageReceived(CheNaturalKey.get(cheID), StateId.get("FORM_EMPTY_TO_ORIGIN"), inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // Sends the same drop request as assertDropContainerWithEnoughDelay, but before the delay
      // has passed, and expects it to be rejected.
      private void assertPositionUpdateTooQuickly(IEcn4Context inContext) throws Exception {
        // Ensure that we don't advance the jobstep too quickly.
        String inputMsg =
          "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Advancing to quickly. Must wait 2 more seconds']", inContext);
        // Ensure we're still on the same screen, as we should be.
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
          "/message[@formId = 'FORM_EMPTY_TO_ORIGIN']", inContext);
      }

      private void assertDropContainerWithEnoughDelay(IEcn4Context inContext) throws Exception {
        // Enough time has passed, so the jobstep is allowed to advance now.
        String inputMsg =
          "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A'/>" +
                  "  </che>" +
                  "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No Error']", inContext);
        // Ensure we've moved on to the rehandle screen.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId = 'FORM_AUTO_REHANDLE']", inContext);
      }
    };
    // The whole flow runs inside the CacheTemplate, so every step shares the same bootstrap
    // context and its in-memory state.
    template.initAndExecute();
  }

    /**
     * Testing scenario:
     * <li>login</li>
     * <li>become available</li>
     * <li>receive twin job</li>
     * <li>drive to origin</li>
     * <li>lift twin containers</li>
     * <li>drive to destination</li>
     * <li>drop twin containers with only one position (stays at destination form)</li>
     * <li>drop twin containers</li>
     */
    @Test
    public void testStraddleWorkFlowTwin() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Containers are placed at the origin slots that the lift step later names as
                // PPOS, 331A04.A forward and 331B04.B aft; the two must stay in step.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Destination slots 303A16.A and 305A16.A must match the PPOS values used in the
                // drop steps.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", context);

                // The listener is attached before the first request, so the login event is the
                // first one recorded.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                // Order matters: each step sends the formId that the step before it left the CHE
                // on, from login through to the final drop.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftTwinContainers(context);
                assertDriveLadenToRow(context);
                assertDropTwinContainersWithOnlyOnePosition(context);
                assertDropTwinContainers(context);

                // Events arrive through the listener, so the count is polled every 100 ms for up
                // to 1000 ms. Nine is one event per step: LGON, AVAL, DSPT, ETRW, EARW, LTTR,
                // LTRW, IDLE and DROP. A step that adds or removes an event changes this total and
                // the indexed checks below.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    public boolean eventOccured() {
                        final List<EcEvent> events = listener.getEcEvents();
                        return events.size() == 9;
                    }
                }, 100L, 1000L);
                TestCase.assertTrue("EcEventsSize", eventsSet);
                // The listener is detached only after the count is reached, so the event list read
                // below is the one the wait observed.
                listener.detach();

                List<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                TestCase.assertEquals("DSPT", event3.getTypeDescription());
                // The dispatch event carries both unit ids joined by a comma, in the order of the
                // natural keys declared above.
                TestCase.assertEquals("TEST0000001,TEST0000002", event3.getUnitIdName());
                TestCase.assertTrue(event3.getIsTwinMove());

                EcEvent event4 = events.get(3);
                TestCase.assertEquals("ETRW", event4.getTypeDescription());
                TestCase.assertTrue(event4.getIsTwinMove());

                EcEvent event5 = events.get(4);
                TestCase.assertEquals("EARW", event5.getTypeDescription());
                TestCase.assertTrue(event5.getIsTwinMove());

                EcEvent event6 = events.get(5);
                TestCase.assertEquals("LTTR", event6.getTypeDescription());
                TestCase.assertTrue(event6.getIsTwinMove());

                EcEvent event7 = events.get(6);
                TestCase.assertEquals("LTRW", event7.getTypeDescription());
                TestCase.assertTrue(event7.getIsTwinMove());

                EcEvent event8 = events.get(7);
                // The IDLE and DROP events are not checked for the twin flag; only the dispatch,
                // drive and lift events are.
                TestCase.assertEquals("IDLE", event8.getTypeDescription());

                EcEvent event9 = events.get(8);
                TestCase.assertEquals("DROP", event9.getTypeDescription());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Fetch, carry and put must all be marked as executed twin, which shows that the
                // one-position drop did not split the move.
                TestCase.assertTrue(workExecution.getTwinExecutedFetch());
                TestCase.assertTrue(workExecution.getTwinExecutedCarry());
                TestCase.assertTrue(workExecution.getTwinExecutedPut());
            }

            // AVAL='L' logs the CHE in; becoming available follows as a separate form.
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

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both work instructions are dispatched together to CHE 720 so they form one twin
                // job; the request that follows must return the empty-to-origin form listing both
                // containers.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays
                        .asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                String msg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The same poll message is sent three times, once for each XPath check, so each
                // check sees its own response.
                String expression = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(msg, expression, inContext);

                String xPath1 = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(msg, xPath1, inContext);

                String xPath2 = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(msg, xPath2, inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                // SPOS='T' together with two positions tagged FWD and AFT marks the lift as twin.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDropTwinContainersWithOnlyOnePosition(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A drop naming only one position for a twin carry must leave the form at
                // FORM_LADEN_AT_DEST; only the following two-position drop moves the flow on to
                // FORM_IDLE.
                String expression = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, expression, inContext);
            }

            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                // Container locations are checked before the final drop is sent, so they must
                // still be the origin slots set at the start; the checks after the request prove
                // the drop itself moved them.
                String expression = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, expression, inContext);

                // The drop crosses the planned slots: the FWD position 305A16.A goes to the first
                // container and AFT 303A16.A to the second, the reverse of the order in which the
                // work instructions were prepared.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the full drop the CHE job step state must be IDLE, matching the FORM_IDLE
                // response.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

    public void testStraddleWorkFlowPartialTwinLift() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Both containers must be placed in the yard and have a plan before the twin
                // instructions are prepared, because the lift messages refer to these exact slots.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", ecn4Context);
                assertContainerPlan(_containerNaturalKey1, true, ecn4Context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", ecn4Context);
                assertContainerPlan(_containerNaturalKey2, true, ecn4Context);

                // Instruction 1 targets 303A16.A and instruction 2 targets 305A16.A. The final
                // drop checks depend on this pairing.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", ecn4Context);

                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                // The first lift names only the FWD slot, and the second lift, sent under
                // FORM_PARTIAL_TWIN_LIFT, names the AFT slot. Together they make one twin fetch in
                // two steps.
                assertLiftFirstOfTwin(ecn4Context);
                assertLiftSecondOfTwin(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                // The single CTR drop must come before the full twin drop. It checks that a drop
                // naming one position keeps the CHE on FORM_LADEN_AT_DEST with both containers
                // still listed, so the twin is not split.
                assertDropTwinContainersWithOnlyOnePosition(ecn4Context);
                assertDropTwinContainers(ecn4Context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), ecn4Context);

                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();

                // All three twin flags must be set even though the lift came as two separate
                // messages, one per container. This is the point of the partial twin lift case.
                TestCase.assertTrue(workExecution.getTwinExecutedFetch());
                TestCase.assertTrue(workExecution.getTwinExecutedCarry());
                TestCase.assertTrue(workExecution.getTwinExecutedPut());
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'" +
                        ">" +
                        "      <pool name='UNASSIGNED'" +
                        "/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);

                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both instructions go to CHE 720 in a single dispatch so that they form one twin
                // job. The 2609 polls that follow must then list both containers.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1,
                        _workInstructionKeyHolder2), null);

                // Each 2609 poll is sent again for each XPath check, so every poll asserts only
                // one thing about the current form.
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='331A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftFirstOfTwin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='L' SPOS='T'" +
                        ">" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_PARTIAL_TWIN_LIFT' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='L' SPOS='T'" +
                        ">" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='303A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDropTwinContainersWithOnlyOnePosition(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='D'" +
                        ">" +
                        "    <position PPOS='303A16.A' JPOS='CTR'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                // After the single-position drop, the form must stay FORM_LADEN_AT_DEST, and both
                // containers must still be carried.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='D'" +
                        ">" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // Both containers must still be in their yard slots before the final drop. This
                // proves the earlier single-position drop moved neither of them.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                // Dropping both containers finishes the job, so the CHE goes back to FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // The same container objects read before the drop now show the new slots. The FWD
                // position 305A16.A goes to container 1 and the AFT position 303A16.A to container
                // 2, which is the reverse of the targets passed to prepareTwinWorkInstructions.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                // The CHE's job step state must be IDLE once both containers have been put down.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testStraddleWorkFlowTwinReroute() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", ecn4Context);
                assertContainerPlan(_containerNaturalKey1, true, ecn4Context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", ecn4Context);
                assertContainerPlan(_containerNaturalKey2, true, ecn4Context);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", ecn4Context);

                // Give the UNASSIGNED point of work a drive direction before the job is dispatched
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(ecn4Context) {
                    // A read action is used to reach the PointOfWork, with any failure raised
                    // again after execute() through throwExceptionIfExists.
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                                ecn4Context);
                        TestCase.assertNotNull(pointOfWork);

                        // The drive direction is written straight into the field by name, so
                        // renaming _powDriveDirection on PointOfWork breaks this test at run time,
                        // not at compile time.
                        Ecn4Util.setValue(pointOfWork, "_powDriveDirection", "NORTH EAST SOUTH WEST");
                    }
                };

                final ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                assertLiftTwinContainers(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                // The CHE must ask to become unavailable before the drop. Otherwise the check for
                // FORM_UNAVAILABLE after completion would not hold.
                assertBecomePendingUnavailable(ecn4Context);
                assertCompleteTwinContainers(ecn4Context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'" +
                        ">" +
                        "      <pool name='UNASSIGNED'" +
                        "/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);

                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1,
                        _workInstructionKeyHolder2), null);

                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='331A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='L' SPOS='T'" +
                        ">" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // The laden drive reports row 331A, the origin row, not the planned destination
                // row 303A. This sets up the reroute to the 331C slots.
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='331A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomePendingUnavailable(IEcn4Context inContext) throws Exception {
                // This is a 2632 availability request (AVAL='U') sent while the form is
                // FORM_LADEN_AT_DEST. It marks the CHE to go unavailable once the current job is
                // finished, rather than at once.
                final String inputMsg = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='U' " +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertCompleteTwinContainers(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='D'" +
                        ">" +
                        "      <position PPOS='331C01.A' JPOS='FWD' />" +
                        "      <position PPOS='331C02.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                // The answer is FORM_UNAVAILABLE, not FORM_IDLE, because of the
                // pending-unavailable request sent while laden. The job step state is still
                // checked as IDLE below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                // The containers end up in the slots given in the drop message, 331C01.A and
                // 331C02.A. These differ from the planned 303A16.A and 305A16.A, so the drop is a
                // reroute.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());
                TestCase.assertEquals("331C02.A", container2.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    /**
     * Twin work flow DE-TWIN
     */
    @Test
    public void testStraddleWorkFlowDeTwin(){

        // This test uses the Mule test configuration while the dispatch test uses the default one,
        // so the two cannot share setup.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST){

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Placing container 001 and container 002 at their starting slots
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                // Container 002 sits in row 331B while 001 sits in 331A, so the pair cannot be
                // lifted together in one row; this sets up the de-twin path.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                //Preparing twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // The drive direction is set inside a read action because it changes a private
                // field straight on the cached pool, which must happen before the che logs in to
                // that pool.
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //Get the pow
                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                        TestCase.assertNotNull(pointOfWork);

                        //Set the drive direction
                        Ecn4Util.setValue(pointOfWork, "_powDriveDirection", "NORTH EAST SOUTH WEST");
                    }
                };

                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                // The lift is reported at row 331C, not at the origin row 331A sent by the drive
                // step; the flow below relies on the server asking to confirm a container instead
                // of rejecting the lift.
                assertLiftAtWrongRow(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                    "      <pool name='UNASSIGNED'/>" +
                                    "    </user>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                //Dispatching
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both instructions are dispatched at once; the null third argument leaves the
                // remaining dispatch option unset.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // Message type 2609 asks for the current che state; each call is a fresh request,
                // so the three checks read the same state three times.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                    "  <che CHID='720' action='B'>" +
                                    "    <position PPOS='331A'/>" +
                                    "  </che>" +
                                    "</message>";

                // Driving to row 331A while empty must move the form from EMPTY_TO_ORIGIN to
                // EMPTY_AT_ORIGIN.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            private void assertLiftAtWrongRow(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                                    "  <che CHID='720' action='L' SPOS='2'>" +
                                    "    <position PPOS='331C01.C' JPOS='CTR'/>" +
                                    "  </che>" +
                                    "</message>";

                // The same request is sent three times, once for each XPath check, so every send
                // must leave the che in the confirm form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <container EQID='TEST0000001' JPOS='CTR' />" +
                                    "  </che>" +
                                    "</message>";

                // Confirming TEST0000001 alone moves the che to the laden leg with that one
                // container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // After a lift at the wrong row only WI1 is confirmed, so neither instruction may
                // still carry a twin flag; a leftover flag would make the laden leg expect two
                // boxes.
                TestCase.assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
                TestCase.assertFalse(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
                TestCase.assertFalse(workInstruction2.getTwinIntendedCarry());
                // The confirm at the wrong row must split the twin: WI2 leaves the che work
                // assignment while WI1 stays, so the che finishes a single move.
                TestCase.assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                                    "  <che CHID='720' action='B'>" +
                                    "    <position PPOS='303A'/>" +
                                    "  </che>" +
                                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                                    "  </che>" +
                                    "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // The slot is read before the drop so the move to 331C01.A below is shown to come
                // from the drop message alone.
                TestCase.assertEquals("331A04.A", container1.getLocSlot());



                // Dropping the last carried container ends the job, so the che returns to the idle
                // form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // The same container object is checked again after the request, so this holds only
                // while the lookup returns the live cached instance the request updates.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

        };
        cacheTemplate.initAndExecute();
    }


    /**
     * Twin work flow dispatch
     */
    @Test
    public void testStraddleWorkFlowTwinDispatch(){

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                //Placing container 001 and container 002 at their starting slots
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                // Here both containers sit in row 331A at adjacent slots 04 and 05, so they can be
                // offered together as a twin.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A05.A", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                //Preparing twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // The listener is attached before login so it sees every event raised by the flow
                // that follows; it is never detached here.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                    "      <pool name='UNASSIGNED'/>" +
                                    "    </user>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <joblist fromEQID='' size='6'/>" +
                                    "  </che>" +
                                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // The che is made twin capable only after the job list is shown and before the
                // dispatch, so dispatch is the step that can offer both containers as a twin.
                Ecn4Util.setValue(che, "_twinLiftCapable", true);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // The che works yet has no job step while it browses the job list.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                    "  <che CHID='720' action='A'>" +
                                    "    <container EQID='TEST0000001'/>" +
                                    "  </che>" +
                                    "</message>";

                // Picking TEST0000001 from the list, action A, must answer with the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Both container ids must show up in the che state after dispatching only
                // TEST0000001; this is what proves the twin partner was pulled in.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000002']", inContext);

            }

        };
        cacheTemplate.initAndExecute();
    }
	
 	@Test
    public void testStraddleWorkLiftFromInvalidLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Sets the container at 331A04.A with a planned move to 303A16.A. This must happen
                // before login and dispatch, because assertReceiveJob requires the work
                // instruction to exist.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                // Login (AVAL 'L') and then availability (AVAL 'A') only send messages. No reply
                // is checked; they put the CHE into a state where dispatch and job requests are
                // accepted.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftAtInvalidLocation(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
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

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Fails early if prepareMove did not create the work instruction, before dispatch
                // would hide the cause.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
                        getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Assigns the prepared instruction to CHE 720. Without this, the type 2609 job
                // request has no job to return and the FORM_EMPTY_TO_ORIGIN check fails.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                // The same request is sent a second time to check a different part of the reply:
                // the job must name this container, not just switch to the empty-to-origin form.
                xPathSegment = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // action 'B' with PPOS '331A' reports arrival at the origin row, the row part of
                // 331A04.A, which moves the form to FORM_EMPTY_AT_ORIGIN.
                String xPathSegment = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Confirming the container with EQID and JPOS 'CTR' ends the unresolved lift, so
                // the flow moves on to the laden drive.
                String xPathSegment = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertLiftAtInvalidLocation(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='rubbish' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The lift position cannot be resolved, so the server asks for the container
                // instead of accepting the lift.
                String xPathSegment = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                // '303A' is the row of the planned destination 303A16.A.
                String xPathSegment = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                // The drop (action 'D') is at 331C01.A, not the planned 303A16.A. The assertions
                // after the exchange expect the container at the reported slot.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Until the drop, the container is still recorded at its origin slot. The lift and
                // laden drive do not change getLocSlot.
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                String xPathSegment = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                // container1 was read before the request, and this assertion expects it to show
                // the new slot afterwards. A lookup that returned a detached copy would fail here.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A completed single-container job leaves the CHE with job step status IDLE,
                // matching the FORM_IDLE reply.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

 	@Test
    public void testStraddleWorkLiftFromEmptyLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Same preparation as the first test. The later assertions depend on the origin
                // slot 331A04.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftAtInvalidLocation(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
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

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
                        getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                xPathSegment = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertLiftAtInvalidLocation(IEcn4Context inContext) throws Exception {
                // PPOS '331A04.B' differs from the container's slot only in the last part, so the
                // lift cannot be matched to the container and confirmation is requested.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_CONFIRM_CONTAINER']";

                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Confirms the lift at 331A04.B did not move the container record away from
                // 331A04.A.
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                String xPathSegment = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                // After the drop, the slot is the reported 331C01.A, regardless of the position
                // given at lift.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // initAndExecute runs execute with a bootstrap built from TestConfiguration.DEFAULT. Any
        // exception from a step propagates and fails the test.
        template.initAndExecute();
    }

    @Test
    public void testStraddleWorkFlowSingleInsteadOfTwin() {
        // The discharge configuration supplies the cache the work instructions are prepared in;
        // initAndExecute at the end drives execute, so nothing below runs until then.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both work instructions must exist and be marked as twins before the vessel
                // discharge is prepared, since that step links the same two keys.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);

                // The steps are order dependent: the CHE must be logged in and available before
                // dispatch, and at the origin row before the discharge event is applied.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertSingleDischargeInsteadOfTwin(context);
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

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Checked before dispatch so a failure points at the setup rather than at the
                // dispatcher.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both twins are dispatched together to CHE 720, so the later single discharge
                // starts from a twin job rather than two separate ones.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

                // Each poll is a separate request; the form check and the two container checks do
                // not share one response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // Both containers must appear in the job, which confirms the pair was dispatched
                // as twins.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Reporting arrival at K31 moves the CHE to the empty-at-origin form; the
                // discharge event below names the same K31 as its CHE.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Both twins must still be in the job after arriving at the row, so the split seen
                // later comes from the discharge event alone.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // A discharge event for only one of the twins keeps that twin in the
            // work assignment and drops its companion from it.
            private void assertSingleDischargeInsteadOfTwin(IEcn4Context inContext) throws Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");

                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                // Only the first twin is listed as a subject, which is what makes this a single
                // discharge instead of a twin.
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventLane", "1");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);

                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The event is wrapped with an envelope value of 20010 before processing; only the
                // message part of the result is checked.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

                TestCase.assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                // Reloaded after the event so the assertions see the state the event left behind.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Taken from the discharged twin; the companion is checked against this same
                // assignment, not its own.
                final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                // containsWorkInstruction is called inside a read action, and execute runs it
                // before the next step.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
                    }
                };
                action.execute();

                final WorkInstruction companionWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                TestCase.assertNotNull(companionWorkInstruction);

                AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // The companion still exists as a work instruction but must no longer
                        // belong to the assignment.
                        TestCase.assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
                    }
                };
                action2.execute();

            }
        };

        template.initAndExecute();
    }


	@SuppressWarnings("AbstractMethodCallInConstructor")
	@Test
	public void testStraddleWorkFlowOutOfSequenceTwins()
	{
		// The test runs against the local discharge workstation configuration. Everything inside
		// execute shares one bootstrap context.
		final CacheTemplate t = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				// Before we start with xmlForm message processing we set CHE720 twin lift capable
				final IEcn4Context context = inBootstrap.getContext();
				// CHE 720 must be twin-lift capable before the twin work instructions are prepared
				// and dispatched. Otherwise twin handling would not apply to it.
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);
				// Ensure that we generate work instruction for twins
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD3, "303A16.C", _workInstructionKeyHolderD4, "303A15.C", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3L, context);
				//Start actual form processing
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertTwinDischargeOutOfSequence(context);
				// Re-pair the twins for the out of sequence job flow
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD3, 1L, context);
				// D3 now sits in slot 303A16.C next to D1's 303A16.A, which matches the FWD and
				// AFT positions sent when the twins are completed.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD3a, "303A16.C", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD2, _workInstructionKeyHolderD4, 3L, context);
				// D4 moves to 303A16.D so that it does not collide with slot 303A16.C, which is
				// now given to D3.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD2a, "303A15.A", _workInstructionKeyHolderD4, "303A16.D", context);
				// Continue actual form processing
				assertLiftTwinContainer(context);
				assertConfirmTwinContainer(context);
				assertDriveLadenToRow(context);
				assertCompleteTwinContainer(context);
			}


			// Each form request is sent as CHE 720 with the same MSID. The order login, available,
			// receive job is required because each form's reply leads to the next.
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


			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Only the first pair, D1 and D2, is dispatched. D3 reaches the CHE later through
				// the discharge event.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);
				// send query to receive job, xmlForm must return formId='FORM_EMPTY_TO_ORIGIN'
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// Each 2609 query re-polls the CHE's current job. Both containers must still be
				// listed after every step.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000002']", inContext);
			}


			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='K31'/>" +
						"  </che>" +
						"</message>";
				// Arriving at the origin moves the form from FORM_EMPTY_TO_ORIGIN to
				// FORM_EMPTY_AT_ORIGIN.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000002']", inContext);
			}


			// Simulates the crane reporting TEST0000001 and TEST0000003 discharged together as
			// twins, although D1 was dispatched paired with D2. The assignment must then hold D1
			// and D3 but no longer D2.
			private void assertTwinDischargeOutOfSequence(IEcn4Context inContext) throws Exception {
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				// K31 is the same position the CHE was driven to in assertDriveEmptyToRow.
				requestNode.addString("eventChe", "K31");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", "TEST0000001");
				subjectNode.addString("eventLane", "1");
				subjectsNode.addChildNode(subjectNode);

				BentoNode subjectNode2 = new BentoNode("eventSubject");
				subjectNode2.addString("eventEquipment", "TEST0000003");
				subjectNode2.addString("eventLane", "1");
				subjectsNode.addChildNode(subjectNode2);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// 20010 is the envelope message type that EcEventMessageProcessor handles here. A
				// non-success response fails the test before any assignment check runs.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				TestCase.assertEquals("response", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// Captured once, so the three checks below all test the same assignment that D1
				// belonged to after the event.
				final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
				// The assignment contents are read inside a read action, so
				// containsWorkInstruction runs with the context's read access.
				final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
				{

					@Override
					protected void run(ActionResult<Void> inResult)
					{
						TestCase.assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
					}
				};
				action.execute();

				WorkInstruction companionWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
				TestCase.assertNotNull(companionWorkInstruction);
				final AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext)
				{

					@Override
					protected void run(ActionResult<Void> inResult)
					{
						TestCase.assertTrue(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
					}
				};
				action2.execute();

				WorkInstruction companionWorkInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
				TestCase.assertNotNull(companionWorkInstruction2);
				final AbstractAction<Void> action3 = new AbstractReadAction<Void>(inContext)
				{

					@Override
					protected void run(ActionResult<Void> inResult)
					{
						// D2 is the twin that was displaced by the out-of-sequence discharge. It
						// must have left the assignment.
						TestCase.assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction2, inContext));
					}
				};
				action3.execute();
			}


			private void assertLiftTwinContainer(IEcn4Context inContext) throws Exception {
				// SPOS='T' reports a twin lift. The FWD and AFT positions carry the two containers
				// of the re-paired twins.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='T'>" +
						"    <position PPOS='051682' JPOS='FWD' />" +
						"    <position PPOS='051482' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000003']", inContext);
				//after picking up twins the linked work instructions are carried as twins
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// Either carry flag is accepted, because which end D1 ends up on depends on how
				// the pair was resolved.
				TestCase.assertTrue(workInstruction.isTwinCarryFwd() || workInstruction.isTwinCarryAft());
				TestCase.assertTrue(workInstruction.getTwinIntendedFetch());
				//check that WA still holds WI1 and WI2
				TestCase.assertNotNull("WA should still have WI1", workInstruction.getWorkExecution().getCheWorkAssignment());

				// Read through the D3a holder, which points at the same instruction as D3. D3 must
				// stay assigned after the lift.
				workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3a.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				TestCase.assertNotNull("WA should still have WI2 anymore", workInstruction.getWorkExecution().getCheWorkAssignment());
			}


			private void assertConfirmTwinContainer(IEcn4Context inContext) throws Exception {
				// Confirms the lift with the container IDs at FWD and AFT. A correct confirmation
				// advances the form to FORM_LADEN_TO_DEST.
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='T'>" +
						"    <container EQID='TEST0000001' JPOS='FWD'  />" +
						"    <container EQID='TEST0000003' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000003']", inContext);
				//after picking up twins the linked work instructions are carried as twins
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				TestCase.assertTrue(workInstruction.isTwinCarryFwd() || workInstruction.isTwinCarryAft());
				TestCase.assertTrue(workInstruction.getTwinIntendedFetch());

				//check that WA still holds WI1 and WI2
				TestCase.assertNotNull("WA should still have WI1", workInstruction.getWorkExecution().getCheWorkAssignment());

				workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3a.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				TestCase.assertNotNull("WA should still have WI2 anymore", workInstruction.getWorkExecution().getCheWorkAssignment());
			}


			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000003']", inContext);
			}


			private void assertCompleteTwinContainer(IEcn4Context inContext) throws Exception {
				// Action D drops the twins at the slots given for D1 and D3 after re-pairing.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='FWD' />" +
						"    <position PPOS='303A16.C' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				// The container must not already be in the target slot. Otherwise the equality
				// check after the drop would pass without the drop having moved it.
				assertNotEquals("303A16.A", container1.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				// The same container object is read again after the request. This relies on it
				// reflecting the location the drop wrote.
				TestCase.assertEquals("303A16.A", container1.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After both twins are put down, the CHE has no job step left and must return to
				// IDLE.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		t.initAndExecute();
	}

    @Test
    public void testStraddleWorkFlowOutOfSequenceQuadDischarge() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Set Twin Lift capable
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        context);
                // CHE 720 must exist in the loaded configuration before it can be marked twin-lift
                // capable.
                TestCase.assertNotNull(che);
                // Twin-lift capability is set before anything is dispatched, since 720 is later
                // sent a pair of instructions.
                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, (Object) Boolean.TRUE),
                        context);

                // Prepare work instructions
                prepareWorkInstructions(context);

                // Login Equipments
                for (String eqip : Arrays.asList("720", "721")) {
                    // Both CHEs are logged in and made available before dispatching, since the
                    // dispatch targets 720 and 721.
                    StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.this.loginEquipment(eqip, context);
                    StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertBecomeAvailable(eqip, context);
                }

                // Dispatch Che
                dispatchJobs(context);

                // Runs last, once both pairs are dispatched, so it sees assigned and unassigned
                // twins together.
                assertTwinDischargeOutOfSequence(context);
            }

            private void prepareWorkInstructions(final IEcn4Context inContext) {
                // Prepare discharge twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(
                        _workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A",
                        inContext);
                WorkFlowTestUtil.prepareVesselDischargeTwins(
                        _workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(
                        _workInstructionKeyHolderD3, "303A14.A", _workInstructionKeyHolderD4, "303A13.A",
                        inContext);
                WorkFlowTestUtil.prepareVesselDischargeTwins(
                        _workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3L, inContext);

                // Prepare a further pair of discharge twins in the same work queue
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                // wi1 supplies the work queue; it must exist after the first pair is prepared.
                TestCase.assertNotNull(wi1);
                final WorkQueue workQueue = wi1.getQueue();
                // The first number is the new instruction's key, which is later looked up as 9997
                // and 9996.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        9997L, 5L, 5L, _containerNaturalKey5, "303A12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        9996L, 6L, 6L, _containerNaturalKey6, "303A10.A");

                final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9997L, inContext);
                TestCase.assertNotNull(wi5);
                // Moves wi5 into the queue of the first dispatched pair, so the unassigned twins
                // sit in the same work queue as the assigned ones. The field is set by name, so
                // renaming _queueRef breaks this without a compile error.
                Ecn4Util.setValue(wi5, "_queueRef", workQueue);
                final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9996L, inContext);
                TestCase.assertNotNull(wi6);
                // Same queue move for wi6; both new instructions must share wi1's queue before
                // they are paired as twins below.
                Ecn4Util.setValue(wi6, "_queueRef", workQueue);
                WorkFlowTestUtil.prepareTwinWorkInstructions(wi5.getKeyHolder(), "303A12.A",
                        wi6.getKeyHolder(), "303A11.A", inContext);
                // The 5L here follows the 1L and 3L used for the earlier pairs; the pairs are set
                // up in the order 1, 3, 5.
                WorkFlowTestUtil.prepareVesselDischargeTwins(wi5.getKeyHolder(), wi6.getKeyHolder(), 5L, inContext);
            }

            private void dispatchJobs(final IEcn4Context inContext) throws Exception {
                final CheNaturalKey cheNaturalKey1 = CheNaturalKey.get("720");

                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Each CHE gets exactly one twin pair: D1/D2 to 720 and D3/D4 to 721. The pair
                // 9997/9996 is left undispatched.
                dispatchRequestProcessor.dispatch(cheNaturalKey1,
                        Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2),
                        null);

                final CheNaturalKey cheNaturalKey2 = CheNaturalKey.get("721");
                dispatchRequestProcessor.dispatch(cheNaturalKey2,
                        Arrays.asList(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4),
                        null);
            }

            /**
             * Builds a vesselDischarge event for the case where unassigned twins in the active work queue
             * are interspersed with assigned twins of a different work assignment.
             */

            private BentoNode buildRequestNode() {

                // Each field is added to the event before the subjects node is attached at the
                // end.
                final BentoNode requestNode = new BentoNode("EcEvent");

                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");

                final BentoNode subjectsNode = new BentoNode("eventSubjects");

                // Lane 1 carries the two undispatched containers and lane 2 carries TEST0000003
                // and TEST0000004, so the event mixes unassigned and assigned twins in one
                // request.
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000005");
                subjectNode.addString("eventLane", "1");
                subjectsNode.addChildNode(subjectNode);

                final BentoNode subjectNode2 = new BentoNode("eventSubject");
                subjectNode2.addString("eventEquipment", "TEST0000006");
                subjectNode2.addString("eventLane", "1");
                subjectsNode.addChildNode(subjectNode2);

                final BentoNode subjectNode3 = new BentoNode("eventSubject");
                subjectNode3.addString("eventEquipment", "TEST0000003");
                subjectNode3.addString("eventLane", "2");
                subjectsNode.addChildNode(subjectNode3);

                final BentoNode subjectNode4 = new BentoNode("eventSubject");
                subjectNode4.addString("eventEquipment", "TEST0000004");
                subjectNode4.addString("eventLane", "2");
                subjectsNode.addChildNode(subjectNode4);

                requestNode.addChildNode(subjectsNode);

                return requestNode;
            }

            private void assertTwinDischargeOutOfSequence(final IEcn4Context inContext) throws Exception {

                final BentoNode requestNode = buildRequestNode();

                // Execute vesselDischarge event request/response
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The envelope carries 20010 as its message id; the test then checks only that a
                // success response comes back, not its id.
                final BentoNode responseNode = bentoRequestProcessor.process(
                        BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

                TestCase.assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                // The pair discharged first in the event (TEST0000005 and TEST0000006) was never
                // dispatched, so after an out-of-sequence discharge neither instruction may gain a
                // CHE work assignment.
                final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9997L, inContext);
                TestCase.assertNotNull(wi5);
                final WorkAssignment wa5 = wi5.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNull(wa5);

                final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9996L, inContext);
                TestCase.assertNotNull(wi6);
                final WorkAssignment wa6 = wi6.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNull(wa6);

                // The dispatched pairs must be left as they were: each instruction still has an
                // assignment holding exactly two instructions, so the twin pairing survives the
                // event.
                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                final WorkAssignment wa3 = wi3.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa3);

                // The instruction list is read inside a read action, which supplies the context in
                // which getWorkInstructions runs; the assertions fail from inside run.
                final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa3.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa3.getWorkInstructions(inContext).size());
                    }

                };
                action.execute();

                final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD4.getKey(), inContext);
                TestCase.assertNotNull(wi4);
                final WorkAssignment wa4 = wi4.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa4);

                final AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa4.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa4.getWorkInstructions(inContext).size());
                    }

                };
                action2.execute();

                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                final WorkAssignment wa1 = wi1.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa1);

                final AbstractAction<Void> action3 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa1.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa1.getWorkInstructions(inContext).size());
                    }

                };
                action3.execute();

                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                final WorkAssignment wa2 = wi2.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa2);

                final AbstractAction<Void> action4 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa2.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa2.getWorkInstructions(inContext).size());
                    }

                };
                action4.execute();

            }

        };
        template.initAndExecute();
    }


    @Test
    public void testManualJobCompletion() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                // Perform Assert Login
                assertLogin(context);

                // Perform Assert Become Available
                assertBecomeAvailable(context);

                // Create Work Assignment
                final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                // The instruction key must exist in the DEFAULT configuration;
                // createWorkAssignment ties it to CHE 720, which was logged in above.
                final IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey,
                        wiKeyHolder, context);
                TestCase.assertNotNull(workAssignment);

                // Manually complete Work Assignment
                final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final WorkInstruction workInstruction = workAssignment.getFirstWorkInstruction(context);
                        TestCase.assertNotNull(workInstruction);
                        final WorkExecution workExecution = workInstruction.getWorkExecution();
                        // The move stage is set to COMPLETE first, so the listener sees a
                        // completed execution in the UPDATE event that follows.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                        final ManualJobCompletionListener manualJobCompletionListener =
                                new ManualJobCompletionListener(context);
                        // The listener is called directly with a cache-originated UPDATE event,
                        // inside the same write action as the stage change.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution,
                                DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }

                };
                final ActionResult<Void> result = action.execute();
                // Any exception raised inside the write action is rethrown here, so a failed
                // completion stops the test before the waits start.
                result.throwExceptionIfExists();

                final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

                // Wait for the WorkAssignment to return to INITIAL status
                try {
                    // Waits up to 10 seconds for this assignment to return to INITIAL; any timeout
                    // or other exception is turned into a test failure.
                    gate.waitForRequired(10L, TimeUnit.SECONDS, WorkAssignment.class,
                            new AbstractWaitForFilter() {

                                @Override
                                @NotNull
                                public String describe() {

                                    return String.format("completed %s", workAssignment.toLogString());
                                }

                                @Override
                                public boolean accept(@NotNull final IDomainObject inCandidate) {

                                    final WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;

                                    // The gate offers every WorkAssignment, so candidates with a
                                    // different key are skipped without being recorded as
                                    // rejections.
                                    if (!workAssignmentCandidate.getKey().equals(workAssignment.getKey())) {
                                        return false;
                                    }

                                    final WorkAssignmentStatus waStatus = workAssignmentCandidate.getStatusEnum();

                                    if (waStatus != WorkAssignmentStatus.INITIAL) {
                                        // Records the status actually seen, with "null" written
                                        // out, so a timeout can report why the candidate did not
                                        // match.
                                        reject(workAssignmentCandidate.toErrorString(),
                                                waStatus == null ? "null" : waStatus.toString());
                                        return false;
                                    }

                                    return true;
                                }

                            }, false
                    );
                } catch (Exception anyException) {
                    TestCase.fail(String.format("failed with the following exception: %s", anyException));
                }

                // Wait for State Machine to be Reset
                final boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {

                        final IStateContext stateContext = XmlRdtHelper.getStateContext(cheNaturalKey, context);
                        final StateId stateId = stateContext.getCurrentState();
                        return StateId.find("FORM_IDLE").equals(stateId);
                    }

                }, 500L, 10000L);
                TestCase.assertTrue("State machine should have been reset to FORM_IDLE", success);
            }

            // Login from pool UNASSIGNED is expected to answer with FORM_UNAVAILABLE, which
            // assertBecomeAvailable then starts from.
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // Given
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // When
                // Then
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext
                );
            }

            // Must run after assertLogin: it sends from FORM_UNAVAILABLE with AVAL='A' and expects
            // FORM_IDLE.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                // Given
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // When
                // Then
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext
                );
            }

        };
        template.initAndExecute();
    }

	@Test
	public void testStraddleRehandleDispatchedContainer()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				// Order matters: each step relies on the CHE state left by the one before, from
				// logged in, to available, to holding a job, to empty at the row.
				assertDriveEmptyToRow(context);
				assertRehandleDispatchedContainer(context);
			}

			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
								  "  <che CHID='720' action='B'>" +
								  "    <position PPOS='331A04.C'/>" +
								  "  </che>" +
								  "</message>";
				// Reporting the CHE at a row position with action 'B' must move the form to
				// FORM_EMPTY_AT_ORIGIN and leave the CHE state at EMPTY_AT_ROW.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}
			private void assertRehandleDispatchedContainer(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
								  "  <che CHID='720' action='M'>" +
								  "    <container EQID=\"TEST0000001\"/>" +
								  "  </che>" +
								  "</message>";
				// The same FORM_EMPTY_AT_ORIGIN form that reported arrival is posted back with
				// action 'M' naming the container already dispatched to CHE 720, so the expected
				// outcome is a rejection message rather than a form change.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Cannot rehandle dispatched container')]", inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception
			{
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The work instruction is assigned to CHE 720 directly through the dispatcher, so
				// the following 2609 poll for that CHE returns the job instead of waiting for
				// scheduling.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				String outputMsg = "<message type='2609'  MSID='8'>" +
								   "  <che CHID='720'/>" +
								   "</message>";
				// The same poll message is sent twice; each call checks one XPath, first that the
				// form moved to FORM_EMPTY_TO_ORIGIN and then that the job names TEST0000001.
				assertMessageRequestResponseXPath(outputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000001']", inContext);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals("720", workExecution.getFetchCheName());
				// A straddle carrier fetches and carries the container itself, so only the put CHE
				// stays empty after dispatch.
				assertEquals("", workExecution.getPutCheName());
				assertEquals("720", workExecution.getCarryCheName());
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				Document responseMagDoc = sendRequest(inputMsg, inContext);
				assertNotNull(responseMagDoc);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				Document responseMagDoc = sendRequest(inputMsg, inContext);
				assertNotNull(responseMagDoc);
			}

			private void prepareData(final IEcn4Context inContext)
			{
				// The container starts at 331A04.A while the drive step reports position 331A04.C,
				// so the CHE arrives in the same row but not at the container's own slot.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

				Map<MetafieldId,Object> map = new HashMap<MetafieldId,Object>();
				// These values turn the move into a vessel load to TESTVSL, so the job dispatched
				// later is a load rather than a yard move.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
			}

		};
		template.initAndExecute();
	}


	// Writes the given status characters straight into the cached stack status found by key,
	// bypassing the data source.
	private void updateStackStatusToMenWorking(String inStatus, Long inKey, IEcn4Context inContext)
	{
		StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, inKey, inContext);
		assertNotNull(stackStatus);
		DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, (Object)inStatus), Updater.CACHE, inContext);
	}

	// Builds stack status rows for both positions with status "XXXMXX" and inserts them through
	// the mock data source, so they reach the cache the way external updates would.
	private void updateStackStatusToMenWorking(Ecn4Bootstrap inBootstrap, String inFromPosition, String inToPosition)
	{
		IEcn4Context context = inBootstrap.getContext();
		MuleTestDataSource dataSource = (MuleTestDataSource)inBootstrap.getDataSource();

		IBundle<StackStatus> stackStatusBundle = context.getBundleManager().getBundleByDomainObjectClass(StackStatus.class);
		assertNotNull(stackStatusBundle);

		IDomainObjectFactory<StackStatus> stackStatusFactory = stackStatusBundle.getFactory();
		Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
		map.put(XpsObjectSharedBizMetafield.G_KEY, 100l);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 33l);
		// Each row needs its own G_KEY and P_KEY; reusing them would make the second insert
		// overwrite the first.
		map.put(XpsObjectSharedBizMetafield.P_KEY, -1685310111l);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "FromPosition");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
		map.put(StackStatusBizMetafield.BIN_NAME, inFromPosition);
		map.put(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX");
		map.put(StackStatusBizMetafield.GRID_LANE, 0l);
		XpsObject fromPositionStackStatus = stackStatusFactory.createXpsObject(map);
		map = new HashMap<MetafieldId, Object>();
		map.put(XpsObjectSharedBizMetafield.G_KEY, 101l);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 33l);
		map.put(XpsObjectSharedBizMetafield.P_KEY, -1685310222l);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "ToPosition");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
		map.put(StackStatusBizMetafield.BIN_NAME, inToPosition);
		map.put(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX");
		map.put(StackStatusBizMetafield.GRID_LANE, 0l);
		XpsObject toPositionStackStatus = stackStatusFactory.createXpsObject(map);
		dataSource.mockInsert(fromPositionStackStatus);
		dataSource.mockInsert(toPositionStackStatus);
		// Gives the cache time to pick up the mocked inserts before the test continues.
		CacheHelper.sleep(5);
	}

	private void waitBeforeTransitioning()
	{
		try
		{
			// Fixed four second pause before moving to the next state; an interruption only
			// shortens it.
			TimeUnit.SECONDS.sleep(4);
		}
		catch (InterruptedException e)
		{
			// Interruption is ignored.
		}
	}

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

    /**
     * Disabled; the method name also keeps it out of the usual test* naming pattern.
     */
    @Test(enabled = false)
    public void notAtestCompleteJobWhileAutoRehandleCancel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                // prepare runs a second time once the CHE is available, so the move and container
                // positions are in place again before the job list is asked for.
                prepare(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertCompleteWI(context);
                // The order matters: the job is completed manually while the CHE is on the
                // auto-rehandle form, so the cancel that follows must take the CHE back to
                // FORM_IDLE rather than to a form for the finished job.
                assertCancleAutoRehandleTEST0000003(context);
            }

            // Puts TEST0000001 at 331A04.A with a planned move to 303A16.A, then stacks
            // TEST0000002 and TEST0000003 at tiers B and C of the same slot, each checked to have
            // a plan.
            private void prepare(IEcn4Context inContext) throws Exception {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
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
                // After the job list is shown the CHE counts as working but has no job step yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Dispatching TEST0000001 must answer with the auto-rehandle form, because
                // TEST0000002 and TEST0000003 were placed above it in the same row during prepare.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Message 2609 is sent for CHE 720, and its reply must list TEST0000003 as a
                // container to rehandle.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);
            }

            private void assertCompleteWI(final IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The move stage is changed inside a write action, so the update happens within a
                // write context.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        // The listener is called directly with an UPDATE event carrying
                        // Updater.CACHE, as if the cache had reported the move stage change;
                        // without this call nothing here reacts to the completion.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }
                };

                ActionResult<Void> result = action.execute();
                // Any failure inside the write action is rethrown here, so the test stops before
                // the polling begins.
                result.throwExceptionIfExists();
                // Completion is seen asynchronously, so this polls the CHE state until it reads
                // IDLE; the two numbers are handed to Ecn4Util.waitForEvent as they stand, and a
                // false result fails the test.
                boolean cheIdle = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                        // The CHE may not be found yet, and that counts as not idle, so polling
                        // goes on.
                        if (che == null) {
                            return false;
                        }
                        CheECState cheECState = che.getCheECState();
                        JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
                        return JobStepStatus.IDLE.equals(jobStepStatus);
                    }
                }, 100L, 1000L);
                TestCase.assertTrue("Che Idle", cheIdle);
            }

            private void assertCancleAutoRehandleTEST0000003(IEcn4Context inContext) throws Exception {
                // Action X on the auto-rehandle form cancels the rehandle.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }

  /**
   * Two straddle carriers (720 and 721) each receive one job and then swap containers: 720 picks up the
   * container planned for 721 and vice versa; each completed container must end up at the slot of the job taken.
   */
  @Test
  public void testStraddleWorkFlowSwapOnArrivedFirst() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The shared parameter is set before any move is prepared or any CHE logs in, so every
        // later request runs with this value.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context,
                "ECPRM1", EcParameter.STR_DBR.getLiteral(), "1");

        // Container 1 sits at 331A04.A with destination 303A15.A, and container 2 at 331A04.B with
        // destination 303A16.A. The swap below depends on these two origin slots.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A16.A", context);
        // The steps run in order and share one context, because each request depends on the form
        // state left by the one before. Carrier 720 finishes its whole move before 721 starts
        // driving.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDrive720EmptyToRow(context);
        assertStrad720Inventory(context);
        assertStrad720CompleteInventory(context);
        assertDrive721EmptyToRow(context);
        assertStrad721Inventory(context);
        assertStrad721CompleteInventory(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        // Both carriers log in with the same LOGN and pool, and both are expected to land on
        // FORM_UNAVAILABLE before they can become available.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        String validationString = "/message[@formId='FORM_UNAVAILABLE']";
        assertMessageRequestResponseXPath(inputMsg,  validationString, inContext);
        inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='721'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, validationString, inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        // AVAL='A' moves a carrier from FORM_UNAVAILABLE to FORM_IDLE. Dispatching to a carrier
        // not yet idle would not produce the FORM_EMPTY_TO_ORIGIN checks below.
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
        String expectedResult = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg,expectedResult, inContext);

          inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='721'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
          assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
      }

    private void assertReceiveJob(IEcn4Context inContext) throws Exception {

      String expectedResult = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
      WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
      TestCase.assertNotNull(workInstruction);
        Map<MetafieldId, Object> wiValues = new HashMap<>();
        // Only the first instruction gets this value before dispatch; the second is dispatched
        // unchanged.
        wiValues.put(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 0L);

        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
      DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
      // Each carrier is given exactly one instruction. The poll (type 2609) then confirms the
      // carrier shows FORM_EMPTY_TO_ORIGIN with its own planned container.
      dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", expectedResult, inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

        workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2), null);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", expectedResult, inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
      }

      private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
        // Carrier 720 reports arrival at 331A04.A, the slot of its own container.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A04.A'/>  </che></message>";
        String expectedResult = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        // After arrival the response already names TEST0000002, the other carrier's container.
        // This is the swap this test depends on.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
      }

      private void assertStrad720Inventory(IEcn4Context inContext) throws Exception {
        // Carrier 720 lifts at 331A04.B instead of its planned slot 331A04.A, and TEST0000002 must
        // stay the container on the carrier.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='331A04.B' JPOS='CTR' />  </che></message>";
        String expectedResult = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

        // The laden arrival is reported only at row level (331A), not at a full slot.
        inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
        expectedResult = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
      }

      private void assertStrad720CompleteInventory(IEcn4Context inContext) throws Exception {
        // Completion reports TEST0000002 placed at 303A16.A, and the carrier must return to
        // FORM_IDLE.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>  <che CHID='720' action='C'>    <container EQID='TEST0000002'>      <position PPOS='303A16.A'/>    </container>   </che></message>";
        String expectedResult = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        // The completion is checked in the domain model as well as in the returned form, by
        // reading the container's stored slot.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        String positionStr = position.getLocSlot();
        TestCase.assertEquals("303A16.A", positionStr);
      }

      private void assertDrive721EmptyToRow(IEcn4Context inContext) throws Exception {
        // Carrier 721 arrives at 331A04.B, which 720 has just emptied. The response must name
        // TEST0000001, the container 720 left behind at 331A04.A.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='721' action='B'>    <position PPOS='331A04.B'/>  </che></message>";
        String expectedResult = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertStrad721Inventory(IEcn4Context inContext) throws Exception {
        // Carrier 721 lifts at 331A04.A, the origin slot of 720's original job.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='721' action='L'>    <position PPOS='331A04.A' JPOS='CTR' />  </che></message>";
        String expectedResult = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>  <che CHID='721' action='B'>    <position PPOS='331A'/>  </che></message>";
        expectedResult = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertStrad721CompleteInventory(IEcn4Context inContext) throws Exception {
        // Container 1 must end at 303A15.A. Each container is checked against the destination
        // prepared for it in execute.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>  <che CHID='721' action='C'>    <container EQID='TEST0000001'>      <position PPOS='303A15.A'/>    </container>   </che></message>";
        String expectedResult = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        String positionStr = position.getLocSlot();
        TestCase.assertEquals("303A15.A", positionStr);
      }
    };


    // initAndExecute runs the execute body above. Nothing in this test runs until this call.
    template.initAndExecute();
  }

    @Test
    public void testStraddleWorkFlowCancelJobForADPC() {
        // This test runs under the ADPC_CANCEL_JOB configuration, while the grid test below uses
        // VIT.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.ADPC_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                // Both moves are prepared before login so that the second work instruction already
                // exists when assertReceiveNextJob dispatches it after the first job is cancelled.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", ecn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "291A01.A", _workInstructionKeyHolder3, "291A11.A", ecn4Context);
                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                // The first job is cancelled while driving empty to origin, so the CHE must be
                // back at FORM_IDLE before the next job can be dispatched.
                cancelJobOnFormEmptyTo(ecn4Context);
                assertReceiveNextJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                // The second job is cancelled after the CHE reached the origin, which covers the
                // other cancel path, from FORM_EMPTY_AT_ORIGIN.
                cancelJobOnFormEmptyAt(ecn4Context);
                // Both cancelled work instructions, not only the last one, must end up suspended.
                assertWorkInstructionsSuspended(ecn4Context, _workInstructionKeyHolder1, _workInstructionKeyHolder3);
            }

            // SafeVarargs is allowed here only because the method is private and final; it just
            // reads the array.
            @SafeVarargs
            private final void assertWorkInstructionsSuspended(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWIids) {
                boolean allWISuspended = true;
                for (IKeyHolder<WorkInstruction> keyHolder : inWIids) {
                    // A missing work instruction fails on assertNotNull before the suspended
                    // check.
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);
                    // The loop stops at the first work instruction that is not suspended, so later
                    // ones are not looked up.
                    if (!workInstruction.isSuspended()) {
                        allWISuspended = false;
                        break;
                    }
                }
                TestCase.assertTrue(allWISuspended);
            }

            private void cancelJobOnFormEmptyTo(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='X'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";
                // Action X from the empty-to-origin form must return the CHE to the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The form in the response and the CHE state are checked separately, because a
                // correct form alone does not prove the state was reset.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void cancelJobOnFormEmptyAt(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='X'>" +
                                "    <position PPOS='331A02.C'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Login leaves the CHE unavailable; assertBecomeAvailable must follow before any job
            // is dispatched.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                // Login is expected to answer with FORM_UNAVAILABLE, not FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                // AVAL 'A' switches the logged-in user to available, which yields FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Dispatches work instruction 1 to CHE 720, then polls twice with the same type 2609
            // request. Each poll checks a separate XPath: the form, then the container.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                // The same instance fetched before dispatch is read here, so the test expects the
                // dispatch to update it in place.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // On a straddle job, CHE 720 must hold the fetch, put and carry roles together.
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                TestCase.assertEquals("720", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertReceiveNextJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only work instruction 3 is dispatched here; work instruction 1 was cancelled
                // earlier and is not resent.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder3), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                TestCase.assertEquals("720", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            // Action B reports arrival at the row of the second job's origin, 291A01.A, which
            // moves the CHE to EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='291A01.A'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        // Builds the cache for the configuration and then runs execute above; each test gets its
        // own template.
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleReceivalAtGrid() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.VIT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                // The source slot 101.1 is a grid position, which is why the dispatched job is
                // expected to carry AREA_TYPE Grid.
                WorkFlowTestUtil.prepareMoveFromGrid(_containerNaturalKey1, "101.1", _workInstructionKeyHolder1, "A060107.1", ecn4Context);
                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                assertLiftContainer(ecn4Context);
                assertDropContainer(ecn4Context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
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

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                // This test checks the grid area type on the position, not the container id.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@AREA_TYPE='Grid']", inContext);
            }

            // The arrival position is 101 without the .1 suffix, and the state expected for a grid
            // origin is EMPTY_AT_GRID, not EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='101'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_GRID, che.getCheECState().getJobStepStateEnum());
            }

            // The lift uses the full slot 101.1 with JPOS CTR and goes straight to
            // FORM_LADEN_AT_DEST. No separate laden-drive message is sent in this flow.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='101.1' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                // The expected state after lifting is LADEN_AT_ROW, even though the origin was a
                // grid.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='A0607'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drop at the destination slot completes the job: the container moves, the CHE returns
            // to idle and the work instruction keeps its work execution.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='A060107.1' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                // The container is read before the drop message so the same instance can be
                // checked on both sides of it. The test relies on that instance being updated in
                // place.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop the container must still be in its grid slot 101.1, which was
                // set up by prepareMoveFromGrid.
                TestCase.assertEquals("101.1", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // After the drop the slot must equal the PPOS sent in the message, A060107.1.
                TestCase.assertEquals("A060107.1", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
            }
        };
        cacheTemplate.initAndExecute();
    }

	/**
	 * Test that straddle carrier may make full workflow cycle from gridwork hub
	 * to the yard: Login, become available, receive job, drive empty to origin,
	 * lift, drop.
	 */
	@Test
	public void testStraddleReceivalAtGridLocTypeYard() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.VIT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// This prepares container TEST0000001 in grid slot 101.1, with work instruction
				// _workInstructionKeyHolder1 moving it to yard slot A060107.1. Later steps assert
				// against these same slots.
				WorkFlowTestUtil.prepareMoveFromGrid(
						_containerNaturalKey1, 
						"101.1", 
						_workInstructionKeyHolder1, 
						"A060107.1",
						context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				ContainerPosition position = container.getContainerPosition();
				
				// Setting the position's location type to 'Y' after preparation is what makes this
				// a receival at a yard location type. Without it the test would run against the
				// position as prepareMoveFromGrid left it.
				DomainModelTestUtil.update(
										position, 
										Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('Y')), 
										context);
			
				// The steps must run in this order. Each request carries the formId of the form
				// returned by the step before, and each step checks the form or job step state
				// that the next one starts from.
				assertLogin(context);
				
				assertBecomeAvailable(context);
				
				assertReceiveJob(context);

				assertDriveEmptyToRow(context);
				
				assertLiftContainer(context);
								
				assertDropContainer(context);

			}

			// After login with availability 'L', the CHE is expected to be on the unavailable
			// form. Becoming available is a separate request.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				//login
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
						+ "  <che CHID='720'>"
						+ "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
						+ "      <pool name='UNASSIGNED'/>"
						+ "    </user>" + "  </che>" + "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				String inputMsg;
				inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
					+ "  <che CHID='720'>"
					+ "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
					+ "  </che>" 
					+ "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			
			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				
				assertNotNull(workInstruction);
				
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				
				// The work instruction must be dispatched to CHE 720 before polling. Otherwise the
				// poll would not return the empty-to-origin form.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				
				// The same poll message is sent a second time to check a different part of the
				// reply. The first check matches the form; this one requires a position with a
				// Grid area type.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>",
						"//position[@AREA_TYPE='Grid']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
					+ "  <che CHID='720' action='B'>"
					+ "    <position PPOS='101.1'/>"
					+ "  </che>" + "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.EMPTY_AT_GRID, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
					+ "  <che CHID='720' action='L'>"
					+ "    <position PPOS='101.1' JPOS='CTR'/>"
					+ "  </che>" + "</message>";
				
				// Lifting at the grid origin goes straight to the laden-at-destination form, and
				// the CHE's job step state becomes LADEN_AT_ROW. No separate drive-laden request
				// is sent before the drop.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}
			
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
					+ "  <che CHID='720' action='B'>"
					+ "    <position PPOS='A0607'/>"
					+ "  </che>" + "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
					+ "  <che CHID='720' action='D'>"
					+ "    <position PPOS='A060107.1' JPOS='CTR'/>"
					+ "  </che>" + "</message>";
				
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				
				assertNotNull(container);
				// The container is read once, before the drop message, and the same object is
				// checked again afterwards. So the drop must update this object's slot in place,
				// from the grid slot 101.1 to the yard slot A060107.1 given to
				// prepareMoveFromGrid.
				assertEquals("101.1", container.getLocSlot());
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				
				assertEquals("A060107.1", container.getLocSlot());
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				
				// After the drop, the work instruction must still exist and must carry a work
				// execution.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				
				assertNotNull(workInstruction);
				
				WorkExecution workExecution = workInstruction.getWorkExecution();
				
				assertNotNull(workExecution);
			}
		};

		// The assertions in execute run only when the template is initialised and executed here,
		// using the VIT test configuration.
		template.initAndExecute();
	}

    @Test
    public void testStraddleWorkFlowAutoRehandleOutOfSequence() {

        // Everything in execute() works on the context of this single bootstrap, so state carries
        // over from one step to the next.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                Assert.assertNotNull(che);

                // Only machine 720 is made twin-lift capable here. Machine 721 keeps whatever
                // capability the configuration gives it.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.TRUE), context);
                // Work instructions and queue links must exist before any machine logs in and
                // becomes available. Otherwise the later dispatches have nothing to hand out.
                prepareWI(context);

                // Each machine logs in first and only then reports itself available. The same
                // order is kept for both machines.
                for (String eqip : Arrays.asList("720", "721")) {
                    loginEquipment(eqip, context);
                    assertBecomeAvailable(eqip, context);
                }

                assertReceiveJob720(context);
                assertReceiveJob721(context);

                // The machines drive to the row in the reverse of the order they received their
                // jobs: 721 first, then 720. This reversed order is the out-of-sequence case named
                // by the test, so swapping these two calls changes what is being tested.
                assertDriveEmptyToRow721(context);
                assertDriveEmptyToRow720(context);

            }

            private void prepareWI(IEcn4Context inContext) {


                // Each container is placed at the yard slot that is later passed for its work
                // instruction: 331A04.A/331A05.A for the first twin, then the B slots for the
                // second. Keep the two sets of positions in step.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A05.A", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "331A04.A", _workInstructionKeyHolderD2, "331A05.A", inContext);
                // The second pair below passes 3 here, while this pair passes 1. The two twin
                // pairs are prepared with different values.
                WorkFlowTestUtil.prepareYardTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1, inContext);
                // The queue is read from D1's work instruction, so this call must stay after D1
                // has been prepared. All four work instructions are then pointed at this same
                // queue.
                final WorkQueue workQueue = getActiveQueue(inContext);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD1);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD2);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A05.B", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD3, "331A04.B", _workInstructionKeyHolderD4, "331A05.B", inContext);
                WorkFlowTestUtil.prepareYardTwins(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3, inContext);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD3);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD4);
            }

            private WorkQueue getActiveQueue(IEcn4Context inContext) {
                Map<MetafieldId, Boolean> updateInactiveQueue = Collections.singletonMap(
                        WorkQueueBizMetafield.Q_IS_BLUE, true);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkQueue workQueue = workInstruction.getQueue();
                TestCase.assertNotNull(workQueue);
                // Sets Q_IS_BLUE to true on the shared queue before any instruction is dispatched,
                // so both machines work from a queue with that flag set.
                DomainModelTestUtil.update(workQueue, updateInactiveQueue, inContext);
                return workQueue;
            }

            private void setQueueRef(IEcn4Context inContext, WorkQueue inWorkQueue, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) {

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // The queue reference is written by reflection into the field named "_queueRef".
                // Renaming that field in WorkInstruction is not caught at compile time and only
                // shows up when this test runs.
                Ecn4Util.setValue(workInstruction1, "_queueRef", inWorkQueue);
            }


            private void assertReceiveJob720(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                Assert.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                Assert.assertNotNull(workInstruction2);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both halves of the twin are dispatched together to 720, with no extra argument.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

                // The same 2609 request is sent three times. Each call is a separate
                // request/response that checks one XPath: first the form, then each container of
                // the twin. A response must contain both containers for the job to count as a
                // twin.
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

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext
                );
            }

            private void assertReceiveJob721(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
                Assert.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD4.getKey(), inContext);
                Assert.assertNotNull(workInstruction2);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The second twin, D3 and D4, goes to 721 in the same way that D1 and D2 went to
                // 720.
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4), null);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",

                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000003']", inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000004']", inContext
                );
            }

            private void assertDriveEmptyToRow720(IEcn4Context inContext) throws Exception {
                // Action B with PPOS 331A reports the machine at row 331A. The form is expected to
                // move from FORM_EMPTY_TO_ORIGIN to FORM_EMPTY_AT_ORIGIN.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,

                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext
                );

                // After the form change, the machine's next response must still carry both of its
                // containers. The job stays assigned even though 721 reached the row first.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"+
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext
                );

assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>"+
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000002']", inContext
        );
    }

    private void assertDriveEmptyToRow721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='721' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        // Runs before the matching step for 720, while 720 still shows FORM_EMPTY_TO_ORIGIN.
        assertMessageRequestResponseXPath(
                inputMsg,

                "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext
        );

        // 721's containers, TEST0000003 and TEST0000004, must still be present after its form
        // change.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>"+
                        "  <che CHID='721'/>" +
                        "</message>",
                "//container[@EQID='TEST0000003']", inContext
        );

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>"+
                        "  <che CHID='721'/>" +
                        "</message>",
                "//container[@EQID='TEST0000004']", inContext
        );
    }
};

// Runs execute() against the DPWA_LOCAL_WS_DISCHARGE configuration. Every step above happens
// inside this call.
template.initAndExecute();

    }

    // Logs the machine in with a fixed login and the UNASSIGNED pool. The only check is that some
    // response document comes back.
    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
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

    // Moves the machine from FORM_UNAVAILABLE to available (AVAL='A'). The response is not
    // checked, so a failure here only shows up in later steps.
    private void assertBecomeAvailable(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }
}
