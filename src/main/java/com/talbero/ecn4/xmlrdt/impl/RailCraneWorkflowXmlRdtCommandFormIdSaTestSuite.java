/*
 * Drives rail-crane workflows end to end by sending XML request messages for CHE 720 and for
 * trucks, then asserting on the XPath of each response and on the domain objects in the cache.
 * Each test method builds an anonymous CacheTemplate whose execute override runs in a fixed order:
 * it edits containers, work instructions, pools, points of work, queues and shifts, then logs
 * equipment in and makes it available, then walks the crane or truck through its forms. Inner
 * helpers belong to one test, while the class-level helpers and fields (natural keys and
 * work-instruction key holders) are shared by all four tests. Each object is looked up again from
 * the context passed in rather than held between steps.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getCurrentWorkAssignment;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getYardModel;

/**
 * Every test here belongs to the xmlrdt group. The instance fields hold only keys, so each test
 * finds its domain objects through its own template's context.
 */
@Test(groups = "xmlrdt")
public class RailCraneWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	/**
	 * Rail discharge: container TEST0000001 sits in rail at 275A02.A, and WI1 is an RDSC move on
	 * the rail queue bound for 330A04.A. The crane 720 should see exactly one job, accept it, land
	 * it, and then see an empty job list.
	 */
	@Test
	public void testRailDischargeToWheels()
	{
		// The template is built here and run at the end of the method by initAndExecute; its
		// execute override holds the whole scenario, and its private methods can only be called
		// from inside it.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				// Jobs are prepared before prepareData because prepareData looks up WI1 and WI2 by
				// key and assigns their queues and move kind on top of the positions set here.
				prepareJobs(context);
				prepareData(context);
				// The crane is prepared only after all domain updates, including the CHE zone
				// created at the end of prepareData, and login then available follow in that order
				// before any job request is sent.
				WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				assertLogin(CHE_NATURAL_KEY.toString(), context);
				assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);

				// Mainstream rail logic
				assertJobList(context);
				// Accepting comes only after the job list has been shown; assertDispatchJob sends
				// its request with formId FORM_JOB_LIST, which matches the form the crane reached
				// in assertJobList.
				assertDispatchJob(context);
				// The R to W part
				assertLandJob(context);
			}

			// WI2 gets the test container's key in both its GKEY and PKEY fields, while WI3's
			// container keys are set to 0L; then the container is placed in rail and WI1 and WI2
			// get their destinations.
			private void prepareJobs(final IEcn4Context inContext)
			{
				final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				// work instruction #2: assign the test container
				DomainModelTestUtil
						.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
				// GKEY and PKEY are written in two separate calls, each with a one-entry map,
				// because DomainModelTestUtil.update takes one map per call here and the other key
				// is kept the same.
				DomainModelTestUtil
						.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);
				// work instruction #3: use dummy object
				DomainModelTestUtil
						.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
				DomainModelTestUtil
						.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
				// place the con in rail
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "275A02.A", inContext);
				// The position is read from the container object fetched before the move, so the
				// _locType change below lands on whatever position object the container holds
				// after updateContainerPosition.
				final ContainerPosition containerPos = container.getContainerPosition();
				assertNotNull(containerPos);
				// The field named _locType is written by name through Ecn4Util.setValue rather
				// than through a metafield update; the job-list check for AREA_TYPE='Rail' depends
				// on the container being marked as rail here.
				Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

				// Worked example: WI1 targets 330A04.A, and the job list check later expects
				// PPOS='330A04', so the response is matched without the ".A" suffix.
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "255A01.A", inContext);
			}

			// Builds the yard and dispatch setup: transfer-zone blocks, pool K32 for the crane,
			// POW K32 as a manual rail POW owned by the pool, queue assignment for both work
			// instructions, and a current shift for both queues.
			private void prepareData(final IEcn4Context inContext)
			{
				// set up transfer zone
				WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
				// Blocks AE, AF and AG get block types 3, 8 and 3; AF is then linked to AG through
				// the class-level helper, AF as the stack block and AG as the transfer-zone block.
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
				setTransferZoneAssociation("AF", "AG", inContext);

				// set up rail pool and assign one RMG to it
				final Che railCrane = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(railCrane);
				final Pool pool = getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				assertNotNull(pool);
				// The pool is assigned by its key, and the same key is reused below as the POW's
				// owner pool, tying crane, pool and POW together.
				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				// set up rail POW and assign it to the RMG
				final PointOfWork railPOW = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				assertNotNull(railPOW);
				// Dispatch mode is stored as the MANUAL enum ordinal cast to long, while move kind
				// below is stored as the enum name string; each metafield expects its own
				// representation.
				DomainModelTestUtil
						.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
				// The crane's POW link is set last, after the POW already has its dispatch mode,
				// rail flag and owner pool.
				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

				// specify rail queue to the 1st WI
				final WorkQueue railQueue = getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);
				DomainModelTestUtil
						.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
				// set the move kind of the rail WI
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RDSC.name()), inContext);

				// use default work queue for the 2nd WI
				final WorkQueue transQueue = getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);
				final WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi2);
				DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, transQueue.getKey()), inContext);

				// set up a work shift so that rail queue is "turned on"
				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
			final AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
				{
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult)
					{
						final List<WorkShift> workShiftList = workShiftMapper.getAll();
						inResult.setResultValue(workShiftList);
					}
				};

				// Any exception raised inside run is rethrown here before the result is used.
				final ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();

				final List<WorkShift> workShifts = actionResult.getResultValue();
				// If no list comes back, the loop is skipped and neither queue gets a related
				// shift.
				if (workShifts != null)
				{
					for (WorkShift shift : workShifts)
					{
						// Only the first shift owned by the rail POW, compared by key, is changed;
						// the break stops further matches. Example: start = now and duration =
						// 3600 gives a window from now to one hour later, which holds the time the
						// following job requests are sent.
						if (railPOW.equalsByKey(shift.getOwnerPow()))
						{
							final Date now = new Date();
							// set start time to now
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// set duration to 1 hour which encompasses the "now"
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							// Both the rail queue and the default queue point to the same shift as
							// their first related shift.
							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
									inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
									inContext);
							break;
						}
					}
				}
				// create a new CHE zone after all other updates
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			// Expects the idle form to move to FORM_JOB_LIST, then checks the job-list contents:
			// exactly one job, container TEST0000001, a rail area type and position 330A04.
			private void assertJobList(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
					+ "  <che CHID='720'>"
					+ "    <joblist />"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_JOB_LIST']";
				// Only the response's formId is checked here; the contents are checked one XPath
				// at a time below.
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				// The same CHID-only message is given to each of the four XPath checks, so each
				// assertion stands on its own without holding a response between checks.
				assertMessageRequestResponseXPath(inputMsgRefresh, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//position[@AREA_TYPE='Rail']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//position[@PPOS='330A04']", inContext);
			}

			// Action A naming container TEST0000001 from FORM_JOB_LIST should lead to
			// FORM_DISPATCH, after which the crane shows one piece of work for that container.
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
					+ "  <che CHID='720' action='A'>"
					+ "    <container EQID='TEST0000001'/>"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsgRefresh, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//container[@EQID='TEST0000001']", inContext);
			}

			// Action C with a full position 330A04.A and JPOS FWD should send the crane back to
			// FORM_JOB_LIST; the count of 0 afterwards shows the landed job has left the list.
			private void assertLandJob(final IEcn4Context inContext) throws Exception
			{
				// make sure it can handle "C" with position
				final String inputMsg = "<message type='2630' MSID='8'>"
					+ "  <che CHID='720' action='C'>"
					+ "    <container EQID='TEST0000001'>"
					+ "      <position PPOS='330A04.A' JPOS='FWD'  />"
					+ "    </container>"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				// after the call above, no job is left in the job list
				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsgRefresh, "//joblist[@totalCnt='0']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Same rail-discharge setup under the LBCT_CANCEL_JOB configuration, but with only WI1
	 * prepared; after dispatch the crane cancels, and the test checks that the job returns to the
	 * list, the crane has no work assignment, WI1 is back at PLANNED and WI1 is suspended.
	 */
	@Test
	public void testRailCraneJobListCancelForLBCT()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				prepareJobs(context);
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				assertLogin(CHE_NATURAL_KEY.toString(), context);
				assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);

				// Mainstream rail logic
				assertJobList(context);
				assertDispatchJob(context);
				//cancel WI , Make sure WI is back to job list
				assertCancelAfterDispatch(context);
				// Runs after the cancel, so it checks the state the cancel left behind; only WI1
				// is passed.
				assertWorkInstructionsSuspended(context, _workInstructionKeyHolder1);
			}

			// Unlike the discharge test, WI2 and WI3 are left as configured; only the container is
			// moved into rail and WI1 is given destination 330A04.A.
			private void prepareJobs(final IEcn4Context inContext)
			{
				final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				// place the container in rail
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "275A02.A", inContext);
				final ContainerPosition containerPos = container.getContainerPosition();
				assertNotNull(containerPos);
				// As in the discharge test, the job list's rail AREA_TYPE check depends on this
				// _locType write.
				Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
			}

			// Same pool, POW, rail-queue and shift setup as the discharge test, except that no
			// work instruction is put on the default queue; that queue is still linked to the rail
			// POW's shift below.
			private void prepareData(final IEcn4Context inContext)
			{
				// set up transfer zone
				WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
				setTransferZoneAssociation("AF", "AG", inContext);

				// set up rail pool and assign one RMG to it
				final Che railCrane = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(railCrane);
				final Pool pool = getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				assertNotNull(pool);
				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				// set up rail POW and assign it to the RMG
				final PointOfWork railPOW = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				assertNotNull(railPOW);
				DomainModelTestUtil
						.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

				// specify rail queue to the 1st WI
				final WorkQueue railQueue = getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);
				DomainModelTestUtil
						.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
				// set the move kind of the rail WI
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RDSC.name()), inContext);

				// default work queue
				final WorkQueue transQueue = getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);

				// set up a work shift so that rail queue is "turned on"
				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				final AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
				{
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult)
					{
						final List<WorkShift> workShiftList = workShiftMapper.getAll();
						inResult.setResultValue(workShiftList);
					}
				};

				final ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();

				final List<WorkShift> workShifts = actionResult.getResultValue();
				if (workShifts != null)
				{
					for (WorkShift shift : workShifts)
					{
						// Stops at the first shift owned by the rail POW; if none matches, neither
						// queue gets a related shift.
						if (railPOW.equalsByKey(shift.getOwnerPow()))
						{
							final Date now = new Date();
							// set start time to now
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// set duration to 1 hour which encompasses the "now"
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
									inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
									inContext);
							break;
						}
					}
				}
				// create a new CHE zone after all other updates
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			// Same job-list checks as the discharge test: one job for TEST0000001 in a rail area
			// at 330A04.
			private void assertJobList(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
					+ "  <che CHID='720'>"
					+ "    <joblist />"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsgRefresh, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//position[@AREA_TYPE='Rail']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//position[@PPOS='330A04']", inContext);
			}

			// Brings the crane to FORM_DISPATCH with one piece of work, the state the cancel step
			// below starts from.
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
					+ "  <che CHID='720' action='A'>"
					+ "    <container EQID='TEST0000001'/>"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsgRefresh, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//container[@EQID='TEST0000001']", inContext);
			}

			// Action X is sent with formId FORM_DISPATCH and no container, so it depends on the
			// dispatch step having run first.
			private void assertCancelAfterDispatch(final IEcn4Context inContext) throws Exception
			{
				// The container is only checked to exist; the cancel message itself names no
				// container.
				Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);

				// for LBCT cancelling a job leads to them being back in the jobList
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='X'/>"
						+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);
				// Looks the crane up by the literal "720", which matches CHE_NATURAL_KEY; a null
				// assignment means the crane no longer holds the job.
				WorkAssignment workAssignment = getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
				assertNull(workAssignment);
				WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// The move stage is compared by toString through assertContains, so the check
				// passes whenever the current stage's text contains "PLANNED".
				assertContains(wi.getWorkExecution().getMoveStageEnum().toString(), WorkExecutionMoveStage.PLANNED.toString());
			}

			// Checks every given work instruction and stops at the first one not suspended; with
			// no arguments the flag stays true and the assertion passes. Each key must resolve to
			// an existing work instruction, or the not-null check fails first. The method is
			// final, so @SafeVarargs is permitted on this generic varargs instance method.
			@SafeVarargs
			private final void assertWorkInstructionsSuspended(final IEcn4Context inContext, final IKeyHolder<WorkInstruction>... inWIids)
			{
				boolean allWISuspended = true;
				for (IKeyHolder<WorkInstruction> keyHolder : inWIids)
				{
					final WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
					assertNotNull(workInstruction);
					if (!workInstruction.isSuspended())
					{
						allWISuspended = false;
						break;
					}
				}
				assertTrue(allWISuspended);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Rail load from wheels: TEST0000001 starts on chassis TEST0000002 at 255A01.A, and truck 150
	 * carries it under WI1 to 330A04.A. WI1 is then forced to COMPLETE, and crane 720 should list
	 * one RLOD job (WI2, rail queue, 275A02.A) and accept it.
	 */
	@Test
	public void testRailLoadFromWheels()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				prepareJobs(context);
				prepareData(context);
				// The chassis is set up before the crane and truck log in, using the second
				// container key as the chassis id.
				prepareChassis(_containerNaturalKey2.toString(), context);
				WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				assertLogin(CHE_NATURAL_KEY.toString(), context);
				assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
				// The truck's kind and operating mode are changed before it logs in, and it must
				// be available before the dispatch inside assertTruckMoveToRail.
				prepareTruck(context);
				assertLogin(CHE_TRUCK_NATURAL_KEY.toString(), context);
				assertTruckBecomeAvailable(CHE_TRUCK_NATURAL_KEY.toString(), context);
				assertTruckMoveToRail(CHE_TRUCK_NATURAL_KEY.toString(), context);
				// The crane's job list is checked only after the truck has parked and WI1 has been
				// set to COMPLETE.
				assertRMGJobList(context);
				assertDispatchJob(context);
			}

			// Here the container starts at 255A01.A rather than in rail, WI1 takes it to 330A04.A,
			// and WI2 points at 275A02.A and is marked with location type 'R'.
			private void prepareJobs(final IEcn4Context inContext)
			{
				final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				// work instruction #2: assign the test container
				DomainModelTestUtil
						.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
				DomainModelTestUtil
						.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);
				// work instruction #3: use dummy object
				DomainModelTestUtil
						.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
				DomainModelTestUtil
						.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
				// No _locType change is made here; the rail marking is carried by WI2's LOC_TYPE
				// below.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "255A01.A", inContext);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "275A02.A", inContext);

				final WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi2);
				// mark the 2nd WI as a rail location
				DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
			}

			// Mirrors the discharge setup with the roles swapped: WI2 goes on the rail queue with
			// move kind RLOD, and WI1 goes on the default queue.
			private void prepareData(final IEcn4Context inContext)
			{
				// set up transfer zone
				WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
				setTransferZoneAssociation("AF", "AG", inContext);

				// set up rail pool and assign one RMG to it
				final Che railCrane = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(railCrane);
				final Pool pool = getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				assertNotNull(pool);
				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				// set up rail POW and assign it to the RMG
				final PointOfWork railPOW = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				assertNotNull(railPOW);
				DomainModelTestUtil
						.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

				// specify rail queue to the 2nd WI
				final WorkQueue railQueue = getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				final WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi2);
				DomainModelTestUtil
						.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
				// set the move kind of the rail WI
				DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RLOD.name()), inContext);

				// use default work queue for the 1st WI
				final WorkQueue transQueue = getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);
				final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);
				DomainModelTestUtil
						.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, transQueue.getKey()), inContext);

				// set up a work shift so that rail queue is "turned on"
				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
			final AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
				{
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult)
					{
						final List<WorkShift> workShiftList = workShiftMapper.getAll();
						inResult.setResultValue(workShiftList);
					}
				};

				final ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();

				final List<WorkShift> workShifts = actionResult.getResultValue();
				if (workShifts != null)
				{
					for (WorkShift shift : workShifts)
					{
						// Both queues are linked to the first shift owned by the rail POW; if none
						// matches, neither queue gets a related shift.
						if (railPOW.equalsByKey(shift.getOwnerPow()))
						{
							final Date now = new Date();
							// set start time to now
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// set duration to 1 hour which encompasses the "now"
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
									inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
									inContext);
							break;
						}
					}
				}

				// create a new CHE zone after all other updates
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			// Turns the given equipment into a chassis: type 40CZ with Q type 'C' must make
			// isChassis true, which is asserted before going on. The chassis is then placed at the
			// container's spot 255A01.A, the container's CHASSIS field is set to the chassis id,
			// and both units get line operator MSK.
			private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext)
			{
				final Container chassis = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				assertNotNull(chassis);
				DomainModelTestUtil
						.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil
						.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				// Both equipment-type updates must be applied before this check.
				assertTrue(chassis.isChassis());

				//get to spot
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "255A01.A", inContext);
				//make it a tandem
				final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				// This update is keyed by the container's natural key rather than by the object,
				// the other form of update used in this file.
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				// Both container keys are updated, so the load container and the chassis share one
				// line operator.
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2))
				{
					DomainModelTestUtil
							.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}

			}

			// Writes the truck's _cheKind and _cheOperatingMode fields by name, using TRUCK
			// ordinals cast to long, before the truck logs in.
			private void prepareTruck(final IEcn4Context inContext)
			{
				final Che che = getDomainObjectByNaturalKey(CHE_TRUCK_NATURAL_KEY, inContext);
				assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
			}

			// Dispatches WI1 straight to the truck, then walks it through four forms: B at origin
			// 255A01 leads to EMPTY_AT_ORIGIN, Pull of TEST0000001 to LADEN_TO_DEST, B with
			// UNASSIGNED to LADEN_AT_DEST, and Park at 330A04.A to TRUCK_IDLE.
			private void assertTruckMoveToRail(@NotNull final String inCheId, final IEcn4Context inContext) throws Exception
			{
				// dispatch a job to the truck
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// The third dispatch argument is passed as null; only WI1 is dispatched.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);

				// The first form reaches the truck as a broadcast, not as a reply to a request.
				assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				// check refresh message
				String inputMsg = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='" + 150 + "'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				// Right after dispatch, the work should still be at move stage PLANNED.
				assertMessageRequestResponseXPath(inputMsg, "//work[@moveStage='PLANNED']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

				// GoTo Origin
				String expectedSubString = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				// The origin PPOS 255A01 is the container's row without the ".A" suffix used in
				// updateContainerPosition.
				inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
					+ "  <che CHID='" + inCheId + "' action='B'>"
					+ "    <position PPOS='255A01'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				// Pull
				expectedSubString = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
				inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
					+ "  <che CHID='" + inCheId + "' action='Pull' >"
					+ "    <container EQID='TEST0000001'>"
					+ "    </container>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				// Drive to dest
				expectedSubString = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
					+ "  <che CHID='" + inCheId + "' action='B'>"
					+ "    <position PPOS='" + "UNASSIGNED" + "'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				// Park
				expectedSubString = "/message[@formId='FORM_TRUCK_IDLE']";
				inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>"
					+ "  <che CHID='" + inCheId + "' action='Park'>"
					+ "    <container EQID='TEST0000001'>"
					+ "      <position PPOS='330A04.A'/>"
					+ "    </container>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);
				final WorkExecution workExecution = wi1.getWorkExecution();
				assertNotNull(workExecution);
				// WI1's execution is set straight to COMPLETE so that the crane's step starts with
				// the truck move finished.
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
			}

			// Expects the idle crane to reach FORM_JOB_LIST with one job, of move kind RLOD, for
			// container TEST0000001.
			private void assertRMGJobList(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
					+ "  <che CHID='720'>"
					+ "    <joblist />"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsgRefresh, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//job[@MVKD='RLOD']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//container[@EQID='TEST0000001']", inContext);
			}

			// Action A from FORM_JOB_LIST should give FORM_DISPATCH with one piece of work for
			// TEST0000001.
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
					+ "  <che CHID='720' action='A'>"
					+ "    <container EQID='TEST0000001'/>"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				final String inputMsgRefresh = "<message type='2609'  MSID='8'>"
					+ "  <che CHID='720'/>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsgRefresh, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsgRefresh, "//container[@EQID='TEST0000001']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Coupled rail load: ECPRM1 sets RL_LOAD to "1", a rail car MYCAR1 is created, and WI1 moves
	 * TEST0000001 on chassis TEST0000002 from L27A01.A to slot MYCAR1.AB1. Truck 724 pulls it and
	 * drives to UNASSIGNED, then crane 720 accepts from FORM_IDLE and lands it on the car with the
	 * truck named.
	 */
	@Test
	public void testCoupledRailLoad()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				// The shared parameter is set before anything else so that every later step runs
				// with RL_LOAD at "1".
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				// The car must exist before prepareRailLoadMove, because the move's destination
				// slot names MYCAR1.
				createRailCar(context);
				prepareRailLoadMove(inBootstrap, context);//L27A01.A to MYCAR1.AB1
				prepareChassis(context);
				prepareTrucks(context, "724");
				prepareRMG(context);
				// Block types here differ from the other tests (AF 3, CF 3, AG 8), and they are
				// set after the equipment has logged in but before any job is dispatched.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				assertReceiveJobOnTruck724(context);
				assertGetLadenAtDest(context);
				pickTruckJobOn720(context);
				completeRailMoveToRailCar(context);

			}

			// Action C names the truck through CHID='724' on the position element, with the car
			// slot as PPOS. The crane should return to FORM_IDLE, the truck should get a
			// FORM_TRUCK_IDLE broadcast, the container should sit at MYCAR1.AB1, and the truck's
			// last yard position should still be UNASSIGNED.
			private void completeRailMoveToRailCar(@NotNull final IEcn4Context inContext) throws Exception
			{
				// make sure it can handle "C" with position
				final String inputMsg = "<message type='2630' MSID='8'>"
					+ "  <che CHID='720' action='C'>"
					+ "    <container EQID='TEST0000001'>"
					+ "      <position PPOS='MYCAR1.AB1' CHID='724' JPOS='FWD'/>"
					+ "    </container>"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);
				final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				assertEquals("MYCAR1.AB1", container.getContainerPosition().getLocSlot());
				final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				final CheECState cheECState = che.getCheECState();
				assertNotNull(cheECState);
				assertEquals("UNASSIGNED", cheECState.getLastYardPosition());
			}

			// The accept is sent from FORM_IDLE rather than FORM_JOB_LIST, because this crane was
			// made available without a rail POW or pool setup.
			private void pickTruckJobOn720(@NotNull final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
					+ "  <che CHID='720' action='A'>"
					+ "    <container EQID='TEST0000001'/>"
					+ "  </che>"
					+ "</message>";
				final String expectedSubString = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);
			}

			// Walks truck 724 from origin to laden at destination. After Pull, its last yard
			// position must be the origin L27A01.A and its attached chassis must be CHASSIS_NAME,
			// and the chassis must have a position. After driving, the last yard position must be
			// UNASSIGNED.
			private void assertGetLadenAtDest(final IEcn4Context inContext) throws SAXException, IOException, XpathException
			{
				// GoTo Origin
				String expectedSubString = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
					+ "  <che CHID='" + "724" + "' action='B'>"
					+ "    <position PPOS='" + "L27A01.A" + "'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);

				// Pull
				expectedSubString = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
				inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
					+ "  <che CHID='" + "724" + "' action='Pull' >"
					+ "    <container EQID='TEST0000001'>"
					+ "    </container>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);
				// The truck is looked up again after each step instead of reusing one object, so
				// each check reads the state left by the latest message.
				final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				final CheECState cheECState = che.getCheECState();
				assertNotNull(cheECState);
				assertEquals("L27A01.A", cheECState.getLastYardPosition());
				assertEquals(CHASSIS_NAME, cheECState.getAttachedChassisId());

				final Container chassis = getDomainObjectByNaturalKey(_chassisId, inContext);
				assertNotNull(chassis);
				final ContainerPosition chassisPosition = chassis.getPosition();
				assertNotNull(chassisPosition);

				// Drive to dest
				expectedSubString = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
					+ "  <che CHID='" + "724" + "' action='B'>"
					+ "    <position PPOS='" + "UNASSIGNED" + "'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, expectedSubString, inContext);
				final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che1);
				final CheECState cheECState1 = che1.getCheECState();
				assertNotNull(cheECState1);
				assertEquals("UNASSIGNED", cheECState1.getLastYardPosition());
			}

			// Builds car MYCAR1 from a metafield map with GKEY and PKEY both -5001, entity name
			// and car id MYCAR1, slot "3", track "4" and object version 0. The XpsObject is turned
			// into a domain object through a task queue, and that queue is processed before the
			// car is added to the mapper.
			private void createRailCar(final IEcn4Context inContext)
			{
				//create a new rail car
				final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				assertNotNull(carIBundle);
				final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

				Map<MetafieldId, Object> values = new HashMap<>();
				long carGkey = -5001;
				values.put(XpsObjectSharedBizMetafield.G_KEY, carGkey);
				values.put(XpsObjectSharedBizMetafield.P_KEY, carGkey);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "MYCAR1");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");

				final XpsObject xpsCar = carFactory.createXpsObject(values);

				ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				// Processes the tasks queued while creating the domain object before the car is
				// added below.
				taskQueue.process();

				// The mapper add runs inside a write action with Updater.CACHE; any exception from
				// it is rethrown through throwExceptionIfExists.
				final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext)
				{
					@Override
					protected void run(@NotNull final ActionResult<Void> inResult)
					{
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				assertNotNull(xpsCar);
			}

			// Sets WI1 up as an RLOD move with location type 'R' on the yard-Admin queue and move
			// number 1.0.
			private void prepareRailLoadMove(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L27A01.A", _workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
				//Default queue
				final WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				assertNotNull(workQueue);
				//Set Move kind, Loc Type, queue
				DomainModelTestUtil
						.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),
								inContext);
				DomainModelTestUtil
						.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil
						.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

				//set the move number
				DomainModelTestUtil
						.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
			}

			// The chassis TEST0000002 gets type 40CZ, Q type 'C' and unit combo 9, and is placed
			// at L27A01.A, the origin of WI1. The container gets type 4200, this chassis as its
			// CHASSIS, and the same unit combo 9 as the chassis.
			private void prepareChassis(IEcn4Context inContext)
			{
				// The chassis is typed as IPositionable here, and update accepts it in that form.
				final IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), inContext);

				//get to spot
				DomainModelTestUtil.updateContainerPosition(_chassisId, "L27A01.A", inContext);

				//4200 ==> 40 ft, mounted on the chassis
				final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), inContext);
			}

			// For each truck id, writes the TRUCK kind and operating mode, then logs in and makes
			// the truck available, in that order.
			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs)
			{
				for (String eqid : inTruckIDs)
				{
					final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			// Unlike the class-level assertLogin, this login also names pool UNASSIGNED; it serves
			// both trucks and the crane, and only checks that some response came back.
			private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext)
			{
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

			// Makes a truck available from FORM_TRUCK_UNAVAILABLE with TRAL='N' and pool
			// UNASSIGNED; only a non-null response is checked.
			private void becomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext)
			{
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='" + inEqid + "' TRAL='N'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			// Makes 720 an RMG with operating mode REQUIRE_HANDLER, sets _powRef to null and _pow
			// to 0L, then logs it in and makes it available by its short name. Unlike the other
			// tests, no pool K32 or POW K32 is assigned here.
			private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception
			{
				final Che liftChe = getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				assertNotNull(liftChe);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);
				loginRMG(inContext, liftChe.getShortName());
				becomeAvailableRMG(inContext, liftChe.getShortName());
			}


			// Crane login reuses the same message as truck login.
			private void loginRMG(@NotNull final IEcn4Context inContext, final String inCheId)
			{
				loginEquipment(inCheId, inContext);
			}

			// Uses the crane's FORM_UNAVAILABLE form without the TRAL attribute sent for trucks.
			private void becomeAvailableRMG(@NotNull final IEcn4Context inContext, final String inCheId)
			{
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='" + inCheId + "'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			// Dispatches WI1 to truck 724 and expects FORM_TRUCK_EMPTY_TO_ORIGIN; the message
			// names the truck by its literal id, which matches the id prepareTrucks was given.
			private void assertReceiveJobOnTruck724(final IEcn4Context inContext) throws Exception
			{
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Adds one association record to the yard model's transfer-zone manager, with the first block
	 * as the stack block and the second as the transfer-zone block. The Java assert runs only when
	 * assertions are enabled; otherwise a null yard model fails on the next line.
	 */
	private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock, @NotNull final IEcn4Context inContext)
	{
		final IXpsYardModel yardModel = getYardModel(inContext);
		assert yardModel != null;
		final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
		final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
		tzAssocManager.addRecord(xpsTransferZoneAssociation);
	}


	/**
	 * Logs equipment in with AVAL='L' and no pool element; the test only needs a non-null response
	 * document.
	 */
	private void assertLogin(@NotNull final String inEqid, @NotNull final IEcn4Context inContext)
	{
		final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
			"   <che CHID='" + inEqid + "'>" +
			"       <user AVAL='L' PGRM='CHE' LOGN='1234' />" +
			"   </che>" +
			"</message>";

		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Moves equipment from FORM_UNAVAILABLE with AVAL='A'; like login, only a non-null response is
	 * asserted.
	 */
	private void assertBecomeAvailable(@NotNull final String inEqid, @NotNull final IEcn4Context inContext)
	{
		final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
			"   <che CHID='" + inEqid + "'>" +
			"       <user AVAL='A' PGRM='CHE' LOGN='1234' />" +
			"   </che>" +
			"</message>";
		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Truck form of the available message: TRAL='N' on the che element and only AVAL on the user
	 * element.
	 */
	private void assertTruckBecomeAvailable(@NotNull final String inEqid, @NotNull final IEcn4Context inContext)
	{
		final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
			"   <che CHID='" + inEqid + "' TRAL='N'>" +
			"       <user AVAL='A' />" +
			"   </che>" +
			"</message>";
		final Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * The pool and the point of work share the natural key K32, and prepareData binds both to
	 * crane 720.
	 */
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");

	/**
	 * Crane 720 and truck 150 are the equipment ids that appear literally in the request messages.
	 */
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final CheNaturalKey CHE_TRUCK_NATURAL_KEY = CheNaturalKey.get("150");

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * CHASSIS_NAME is the same id as _containerNaturalKey2, so _chassisId and
	 * _containerNaturalKey2 name the same unit; testRailLoadFromWheels uses one key and
	 * testCoupledRailLoad the other.
	 */
	private static final String CHASSIS_NAME = "TEST0000002";
	private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get(CHASSIS_NAME);

	// rail work instructions and a dummy work instruction
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	/**
	 * WI1 and WI2 swap roles between tests: in the discharge test WI1 is on the rail queue, and in
	 * the load-from-wheels test WI2 is.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	/**
	 * WI3 is touched only by prepareJobs in two tests, where its container GKEY and PKEY are set
	 * to 0L.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
}
