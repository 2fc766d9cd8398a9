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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * Straddle carrier work-flow tests that run automatic dispatch and rehandle sequences through
 * the XML RDT command form, along with the fixture setup they need.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Container keys must match the EQID values used in the XML messages below.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	// container used by auto rehandle
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	/**
	 * The work instruction key is fixed so prepareMove and the dispatcher refer to the same
	 * instruction.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("UNASSIGNED");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");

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
	}
}
