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
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG rail-load workflow test that drives the command form flow end to end
 * through the XML RDT interface, checking login, availability, job list,
 * dispatch, lift and drop steps against the domain model.
 */
@Test(groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * The work instruction key is negative, like the car keys -5001 below.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);

	@Test
	public void testRMGPdsJobListRailLoadWorkFlow(){
		// Steps run in a fixed order, and each one relies on the state the one before left behind.
		// The rail parameter is set to 1 before any data is built.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Sets the shared ECPRM1 value for RL_LOAD to "1" before the car, the move and the
				// CHE are prepared.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

				createRailCar(context);
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertDropContainer(context);
			}

			// Registers rail car 331 in the cache so the rail positions used later, such as
			// 331A04.A and 331.A11, refer to a car that exists before the work instruction is
			// prepared.
			private void createRailCar(IEcn4Context inContext) {
				IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "331");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "331");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");

				// The XPS object is built first and then turned into a domain object. The task
				// queue is processed before the write action so that work queued during creation
				// has finished before the car is added.
				final XpsObject xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();
				// The mapper add runs inside a write action. Errors raised there are collected in
				// the result and rethrown by throwExceptionIfExists, so a failed insert fails the
				// test.
				final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};

				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}

			// Logs CHE 720 in to the UNASSIGNED pool with AVAL L. Later steps assume this session
			// exists.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Switches the logged-in CHE to available (AVAL A) so that it can request a job list.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The joblist request starts from container TEST0000001 with size 1. The follow-up
			// 2609 polls check that exactly one job lists both the lift and drop positions, and
			// that the CHE is WORKING and IDLE.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331.A11']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			// Dispatching with action A moves the form to FORM_DISPATCH. The follow-up polls check
			// that the single work item still carries both positions.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Fixed yard in and out times, two days apart (23 April to 25 April 2008, because
				// Calendar months start at zero), are written straight onto the container before
				// dispatch. This keeps the dispatch response from depending on the current clock.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				// The values are set through Ecn4Util by field name, so renaming _yardInTime or
				// _yardOutTime on Container breaks this test without a compile error.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DAY_OF_MONTH, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331.A11']", inContext);

			}

			// Lift is sent at position 331A04.A with SPOS 2. The response form must become
			// FORM_DISPATCH_LIFTED while the work count stays at one.
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			    String inputMsg ="<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg , "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331.A11']", inContext);

			   Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
			   TestCase.assertNotNull(che);

			}


			// The container must still sit at the lift position 331A04.A before the drop. After
			// the drop it must be at 331.A11, the job list must be empty, and the CHE must be back
			// to IDLE.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
			    // The drop is sent at the planned destination 331.A11 with an empty refID. A
			    // successful drop returns the CHE to FORM_JOB_LIST.
			    String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2'>" +
						"    <position PPOS='331.A11' refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// This check confirms that the lift step did not move the container's slot. Only
				// the drop message should change it.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
               TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='0']", inContext);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331.A11", container2.getLocSlot());

				// The work execution is expected to read PLANNED after the drop, and the
				// assertions below check that stage as the code has it.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Moves the CHE into the UNASSIGNED pool and sets that pool's point of work to manual
			// dispatch. It then adds a CHE zone and turns the work instruction into a rail load
			// into car 331. The job list assertions depend on all of this being in place.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode changes the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				// Set Che zone
				DomainModelTestUtil.createNewCheZone(inContext);

				// Set the work instruction to be RMG rail move.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331.A11", inContext);
				// Set prioritization value
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				// These fields are applied after prepareMove and setPrioritizationValue, so they
				// override anything those calls set for location type, move kind and location id.
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");

				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
			}

		};

		template.initAndExecute();

	}

}
