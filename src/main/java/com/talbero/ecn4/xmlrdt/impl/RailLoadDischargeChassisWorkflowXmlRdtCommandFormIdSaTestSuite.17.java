package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Rail load split-move tests: each test builds its own cache through CacheTemplate, so state set
 * here does not carry over to other tests in the group.
 */
@Test(groups = "xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	/**
	 * Work instruction 1 is the second leg of the split move (R0173 to the rail car, move number
	 * 2.0); instruction 3 is the first leg (yard to R0173, move number 1.0).
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  /**
   * Rail TZPPOS Validation
   *
   * 1.Prepare rail car
   * 2.Prepare a split rail load move - from yard to R0173, then from R0173 to the rail car
   * 3.Login reach stacker and make it available
   * 4.Dispatch job
   * 5.Complete move without position - container is put to R0173
   * 6.Change move stage of the first move to COMPLETE
   * 7.Dispatch job again
   * 8.Complete move with an invalid rail position
   * 9.Error Invalid railcar position, container is not put to that position
   */
		@Test
	public void testRailLoadSplitMoveRailTZPPOSValidation() {
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RL_LOAD is turned on and GEN_CHS off before any move is prepared, because both
				// shared parameters are read when the dispatch and complete messages are handled.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
				TestCase.assertNotNull(truck);

				CheECState ecStateTruck = truck.getCheECState();
				// The truck's last position is set to a yard row so that truck CHE 150 has a
				// defined location during the test.
				DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);

				prepareRailCar(context);

				prepareWorkInstructions(context);

				prepareReachStacker(context);

				doJobList(context);

				assertDispatchJob(context);

				// An empty position sends a complete with no PPOS element, so the container lands
				// at the first leg's destination, R0173.
				assertCompleteJob(context, "");

				// The container is looked up again by a fresh natural key built from the same id,
				// because the earlier reference may be out of date after the move.
				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
				TestCase.assertNotNull(containerAfter);
				TestCase.assertEquals("R0173", containerAfter.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE.getXpsOrdinal(), workExecution.getMoveStage().intValue());

				// Forcing the first leg from PUT_COMPLETE to COMPLETE lets the next dispatch offer
				// the second leg. Without it, the second assertDispatchJob would not find a job
				// for the container.
				long moveStageComplete = WorkExecutionMoveStage.COMPLETE.getXpsOrdinal();
				DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStageComplete), context);

				assertDispatchJob(context);

				// An unknown rail position must be rejected with "Invalid railcar position", and
				// the container must stay where it was.
				assertCompleteJob(context, "invalid.rail");

        Container containerAfter1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
        TestCase.assertNotNull(containerAfter1);
        assertNotEquals("invalid.rail", containerAfter1.getLocSlot());

			}

			private void prepareRailCar(IEcn4Context inContext) {
				IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// Gkey and pkey are both -5001 so that the negative key cannot collide with cache
				// rows loaded from the test configuration. The car id MYCAR1 is what the second
				// leg's destination "MYCAR1.AB2" refers to.
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "MYCAR1");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, true);
				final XpsObject xpsCar = carFactory.createXpsObject(values);
				// The domain object is built through a task queue, and the queue must be processed
				// before the car is added to the mapper. The add has to run inside a write action,
				// and any error it hit is rethrown to fail the test.
				ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();

				AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}

			private void prepareWorkInstructions(IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// Equipment type 4200 is set before the moves are prepared, so both work
				// instructions see the updated container.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);
				Long containerKey = Ecn4Util.getKey(container);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey), inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi2);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey), inContext);
				// The first leg is prepared after the second leg, and the container is then moved
				// back to 289A02.A. The earlier updateContainerPosition to R0173 only served the
				// second leg's prepareMove, so the dispatch starts from the yard slot.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder3, "R0173", inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				// Both legs must refer to the same container, or the split move would not chain.
				TestCase.assertEquals(wi1.getContainer().getEquipmentId(), wi2.getContainer().getEquipmentId());

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The UNASSIGNED pool is switched to manual dispatch, so the reach stacker only
				// gets jobs it asks for through the job list and dispatch messages.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
			}

			private void prepareReachStacker(IEcn4Context inContext) {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// Kind and operating mode are written straight into fields by name. SELF_COMPLETE
				// lets the reach stacker complete its own move with a C action, with no second
				// machine.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

				// The machine must be logged in before the availability message, which is sent
				// from FORM_UNAVAILABLE with AVAL='A'.
				loginReachStacker(inContext, liftChe.getShortName());
				becomeAvailableReachStacker(inContext, liftChe.getShortName());
			}

			private void loginReachStacker(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void becomeAvailableReachStacker(IEcn4Context inContext, String inCheId) {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The request asks for a job list filtered to the test container with size 1. Its
			// response is not checked; it only moves the device to the idle job-list state before
			// dispatch.
			private void doJobList(IEcn4Context inContext) throws Exception {
				String request = "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				sendRequest(request, inContext);
			}

			private void assertCompleteJob(IEcn4Context inContext, String inPosition) throws Exception {
				String request = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" + (inPosition.isEmpty() ? "" : ("      <position PPOS='" + inPosition + "'/>")) +
						"   </container>" +
						"  </che>" +
						"</message>";
				// A successful complete returns to FORM_JOB_LIST. A rejected position keeps the
				// device on FORM_DISPATCH, which is confirmed by a follow-up 2609 refresh.
				if (inPosition.isEmpty()) {
					assertMessageRequestResponseXPath(request, "/message[@formId='FORM_JOB_LIST']", inContext);
				} else {
					assertMessageRequestResponseXPath(request, "//displayMsg[contains(.,'Invalid railcar position')]", inContext);
					assertMessageRequestResponseXPath(new StringBuilder("<message type='2609'  MSID='8'>").
							append("  <che CHID='720'/></message>").toString(), "/message[@formId='FORM_DISPATCH']", inContext);
				}
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String jobListForContainerRequest = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(jobListForContainerRequest, "/message[@formId='FORM_DISPATCH']", inContext);
				// Two separate 2609 refreshes check the single offered work item and the container
				// it carries. Each refresh is its own request, so the two XPath checks do not
				// share one response.
				assertMessageRequestResponseXPath(new StringBuilder("<message type='2609'  MSID='8'>").
						append("  <che CHID='720'/></message>").toString(), "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(new StringBuilder("<message type='2609'  MSID='8'>").
						append("  <che CHID='720'/></message>").toString(), "//container[@EQID='TEST0000001']", inContext);
			}
		};
		cacheTemplate.initAndExecute();
	}
}
