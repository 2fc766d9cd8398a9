/*
 * Exercises dispatching yard moves to truck CHEs, mostly through RMG CHE 721's XML screens and
 * partly by calling DispatchRequestProcessor directly, then checks the replies with XPath, the
 * screens broadcast to each truck and the resulting work-instruction data. Each test builds a
 * CacheTemplate whose execute method prepares domain objects, logs equipment in and makes it
 * available, and then drives messages in a fixed order. Later steps depend on state left by
 * earlier ones. Private helpers declared inside a test's anonymous template hide the suite-level
 * helpers of the same name for that test only. The container keys and work-instruction key holders
 * are instance fields shared by every test.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.WorkInstructionTestHelper;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@SuppressWarnings("MagicConstant")
@Test(groups = "xmlrdt2")
public class TruckWorkFlowRMGDispatchXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	/**
	 * Runs every rejection path of the RMG dispatch screen and then one successful dispatch, all
	 * against the same move of TEST0000001. The error cases must come first: once the job is
	 * dispatched to 720, the later requests would no longer meet the preconditions they target.
	 */
	@Test
	public void testDispatchEmptyUndispatchedTruck()
	{
		// Nothing runs when the template is constructed. The overridden execute body runs only
		// when initAndExecute is called at the end of the test method, using the default test
		// configuration.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				// Plans TEST0000001 to move from 331A04.C to 303A14.A under the first
				// work-instruction key. Every dispatch request below refers to this move.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				// Creates TEST0000004 with no work instruction, which the 'Unable to dispatch'
				// case needs.
				createContainer4(context);

				// Truck 720 has to be a logged-in, available truck before 721 can pick the job.
				// Picking leaves 721 on FORM_DISPATCH, and that is the screen each failing request
				// below expects to stay on.
				prepareTrucks(context, "720");
				prepareLiftRmgChe721(context);
				pickLiftJobOnRmgChe721("TEST0000001", context);

				// None of these three requests names a valid truck target, so each is refused and
				// 721 stays on FORM_DISPATCH.
				dispatchJobTo720NoCHEId(context);
				dispatchJobTo720InvalidCHEId(context);
				dispatchJobToNonITV(context);

				dispatchJobToNonContainer(context);
				dispatchJobToContainerWithNoWI(context);
				dispatchJobWithNoDispatchDetails(context);
				dispatchJobToMoreThanOneContainer(context);

				// This case changes the move stage and then restores it, so the successful
				// dispatch that follows sees the move back in PLANNED.
				dispatchJobWhichIsCarryUnderway(context);
				successfullyDispatchJobTo720(context);
			}

			// Adds a container position and a container that both use 9998 as their key. The
			// position is placed at slot 303A04.A, and the container refers back to it through
			// CONTAINER_POSITION_GKEY. No work instruction is attached.
			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// The container element has no CHID target, so the reply must say that no che was
			// specified.
			private void dispatchJobTo720NoCHEId(final IEcn4Context inContext) throws Exception
			{
				// The outer che element names the sending CHE (721, the RMG) together with action
				// 'I'. The container element's CHID, when present, names the truck that should
				// receive the job.
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001'/> " +
						" </che></message>";
				// The screen and the display text are checked in two separate assertion calls,
				// both made against a reply to this same input message.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No che specified']", inContext);
			}

			// 'bad' matches no CHE natural key, so the reply quotes it back as an unknown che.
			private void dispatchJobTo720InvalidCHEId(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='bad'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Unknown che 'bad'\"]", inContext);
			}
			// The target here is 721 itself, which prepareRmg gave the RMG kind. The check is
			// refused because the target is not a truck, even though the CHE exists.
			private void dispatchJobToNonITV(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='721'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Cannot dispatch TEST0000001 to 721 because 721 is not a truck']", inContext);
			}

			// TEST0000007 is never created in this test, so the lookup of the container fails
			// before any truck check is made.
			private void dispatchJobToNonContainer(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000007' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Unknown container 'TEST0000007'\"]", inContext);
			}

			// TEST0000004 exists because createContainer4 made it, but it has no work instruction.
			// The reply is therefore the generic 'Unable to dispatch' text and not an
			// unknown-container error.
			private void dispatchJobToContainerWithNoWI(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000004' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Unable to dispatch: TEST0000004']", inContext);
			}

			// With no container element at all, the reply reports that no position was specified.
			private void dispatchJobWithNoDispatchDetails(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No position specified']", inContext);
			}

			// With two container elements, the reply names only the first EQID, TEST0000001, in
			// its 'More than one container' text.
			private void dispatchJobToMoreThanOneContainer(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						"   <container EQID='TEST0000002' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"More than one container matching 'TEST0000001'\"]", inContext);
			}

			// Moves the work execution to CARRY_UNDERWAY, asks for a dispatch that must be
			// refused, and then moves it back to PLANNED. If the reset failed,
			// successfullyDispatchJobTo720 would see the carry-underway move and fail.
			private void dispatchJobWhichIsCarryUnderway(final IEcn4Context inContext) throws Exception
			{
				// Reads the work instruction fresh by its key, so the stage update acts on the
				// object currently in the cache.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null;

				WorkInstructionTestHelper.updateWorkInstruction(workInstruction, WorkExecutionMoveStage.CARRY_UNDERWAY, inContext);
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Cannot dispatch TEST0000001 to 720 because it is already carry underway']", inContext);
				WorkInstructionTestHelper.updateWorkInstruction(workInstruction, WorkExecutionMoveStage.PLANNED, inContext);
			}

			// The happy path. 721 returns to its job list, 720 is sent the empty-to-origin truck
			// screen, and 720's own view shows exactly one PLANNED work item for TEST0000001.
			private void successfullyDispatchJobTo720(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						" </che></message>";
				// A successful dispatch moves 721 to FORM_JOB_LIST. Every refused request above
				// left it on FORM_DISPATCH.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

				// Each of the three follow-up queries sends the same bare che message for 720.
				// Each one checks a different part of the reply: the work count, the move stage
				// and the container.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='PLANNED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

				// After the dispatch, the work execution records 721 as both the fetch and the
				// carry CHE name, and the test expects exactly that.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals("721", workExecution.getFetchCheName());
				assertEquals("721", workExecution.getCarryCheName());
			}
		};

		template.initAndExecute();
	}

	/**
	 * Dispatches the move to truck 723 directly, and then has RMG 721 redirect the same job to
	 * 720. The test checks that 723 is released to idle and that 720 takes over the move.
	 */
	@Test
	public void testDispatchJobAlreadyDispatchedToSomebodyElse()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				createContainer4(context);

				prepareTrucks(context, "720", "723");
				prepareLiftRmgChe721(context);

				// The direct dispatch to 723 happens before 721 picks the job, so 721 is
				// reassigning a job that another truck already holds.
				dispatchJobTo723(context);
				pickLiftJobOnRmgChe721("TEST0000001", context);

				successfullyDispatchJobTo720(context);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// Calls the dispatch processor with no chassis argument and discards any
			// Ecn4Exception. A refused dispatch therefore does not stop the test here; only the
			// later broadcast and XPath checks would reveal it.
			private void dispatchJobTo723(final IEcn4Context inContext)
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("723"), Arrays.asList(_workInstructionKeyHolder1), null);
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}
			}

			// Besides 720 getting the empty-to-origin screen, 723 must be sent FORM_TRUCK_IDLE,
			// because the job was taken away from it.
			private void successfullyDispatchJobTo720(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='PLANNED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

			}
		};

		template.initAndExecute();
	}

	/**
	 * Same reassignment as the previous test, but both trucks report no trailer (TRAL='N'), and
	 * the first dispatch names chassis TEST0000003. Both trucks are then expected to go through
	 * the fetch-trailer screen.
	 */
	@Test
	public void testDispatchJobAlreadyDispatchedToSomebodyElseWhoIsFetchingTrailer()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				// TEST0000004 has to exist before prepareChassis is called for it below, because
				// prepareChassis asserts that the container can be found.
				createContainer4(context);

				//Mark chassis to be a normal chassis
				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);

				// This call uses the prepareTrucks declared inside this template, which reports
				// TRAL='N' and does not set _maximumWeight.
				prepareTrucks(context, "720", "723");
				prepareLiftRmgChe721(context);

				// Dispatching with chassis TEST0000003 to a truck that has no trailer puts 723 on
				// FORM_TRUCK_FETCH_TRAILER, and that is checked inside the helper.
				dispatchJobTo723Chefetching(context);
				pickLiftJobOnRmgChe721("TEST0000001", context);

				successfullyDispatchJobTo720(context);
			}

			// Writes equipment type "40CZ" and qualifier 'C' in two separate updates. It then
			// asserts that isChassis now holds, so a later chassis-based dispatch does not fail
			// for an unrelated reason.
			private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext)
			{
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				assertTrue(container.isChassis());
			}


			// Hides the suite-level prepareTrucks for this test only. Unlike that version, it
			// leaves _maximumWeight unchanged and makes each truck available with TRAL='N'.
			private void prepareTrucks(final IEcn4Context inContext, final String ... inTruckIDs)
			{
				for(final String eqid : inTruckIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);
					// The enum ordinal is widened to long before it is written into the field by
					// name. The field is set directly, not through a domain update.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			// Sends the availability message from FORM_TRUCK_UNAVAILABLE with TRAL='N'. The
			// suite-level helper sends TRAL='Y'.
			private void becomeAvailableTruckEquipment(@NotNull final String inEqid, final IEcn4Context inContext)
			{
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'> " +
						" <che CHID='" + inEqid + "' TRAL='N'> " +
						"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// The third argument names the chassis to use for the move. Any Ecn4Exception is
			// swallowed, but the broadcast assertion afterwards still fails if 723 did not reach
			// FORM_TRUCK_FETCH_TRAILER.
			private void dispatchJobTo723Chefetching(final IEcn4Context inContext)
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("723"), Arrays.asList(_workInstructionKeyHolder1), ContainerNaturalKey.get("TEST0000003"));
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}

				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

			// Because 720 also has no trailer, the reassigned job sends 720 to
			// FORM_TRUCK_FETCH_TRAILER rather than to empty-to-origin, while 723 drops to idle.
			private void successfullyDispatchJobTo720(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='PLANNED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

			}
		};

		template.initAndExecute();
	}

	/**
	 * Builds a discharge move from vessel TESTVSL worked at crane K31. It dispatches that move to
	 * truck 723, which already carries trailer TEST0000004, while naming chassis TEST0000003. The
	 * test expects empty-to-origin and a from-position without a parkable attribute.
	 */
	@Test
	public void testDispatchJobDischargeMoveParkingTrailer()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_TLD.getLiteral(), "1");

				// The crane and its work shift are prepared before the move, so the discharge work
				// instruction can be tied to a POW whose queue has a current shift.
				prepareCrane(context, POW_K31_NK);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A14", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
				// Turns the container's position into a vessel location with ID TESTVSL. That is
				// the same vessel code prepareCrane gives the K31 crane.
				prepareDischargeWorkInstructionOnVessel(_containerNaturalKey1, _workInstructionKeyHolder1, "TESTVSL", context);
				createContainer4(context);
				//Remove container relation
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				//Mark all chassis to be normal chassis
				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);
				// Inside this template the prepareTrucks name refers only to the local two-string
				// version. "723" is therefore the truck and "TEST0000004" is the trailer it
				// reports, not a second truck.
				prepareTrucks(context, "723", "TEST0000004");

				dispatchJobTo723CheParking(context);
			}

			// Rewrites an already planned move as a discharge. The container position becomes a
			// vessel location, the move kind becomes "DSCH", and both the live and the confirmed
			// move stage of the work execution are set to PLANNED.
			private void prepareDischargeWorkInstructionOnVessel(@NotNull final ContainerNaturalKey inContainerNaturalKey,
																 @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
																 final String inVesselID,
																 @NotNull final IEcn4Context inContext)
			{
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
				assertNotNull(container);

				Map<MetafieldId, Object> positionValues = new HashMap<>();
				positionValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				positionValues.put(ContainerPositionBizMetafield.LOC_ID, inVesselID);
				DomainModelTestUtil.update(container.getContainerPosition(), positionValues, inContext);

				Map<MetafieldId, Object> workInstructionValues = new HashMap<>();
				workInstructionValues.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
				DomainModelTestUtil.update(inWorkInstructionNaturalKey, workInstructionValues, inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertNotNull(workExecution);

				// Both stage fields take PLANNED's own ordinal from getXpsOrdinal, not the Java
				// enum ordinal, so they agree with each other.
				long moveStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
				Map<MetafieldId, Object> workExecutionValues = new HashMap<>();
				workExecutionValues.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);
				workExecutionValues.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);

				DomainModelTestUtil.update(workExecution, workExecutionValues, inContext);
			}

			// Sets the POW's dispatch mode to OPTIMIZE and gives the crane CHE that shares the
			// POW's name the vessel code TESTVSL. It then starts the first work shift owned by
			// this POW and links the shared queue to that shift.
			private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey)
			{
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
				assertNotNull(pointOfWork);
				// The dispatch mode is stored as the OPTIMIZE ordinal widened to long.
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
				// The crane CHE is looked up with the POW's own name, so a POW called K31 needs a
				// CHE whose natural key is also K31.
				Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
				assertNotNull(crane);
				DomainModelTestUtil.update(crane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

				// Only defines the read action. It does not run until execute is called after the
				// queue lookup.
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
				{
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult)
					{
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				// The queue name is trimmed before the lookup. Any leading or trailing spaces in
				// QUEUE are therefore ignored.
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(QUEUE.trim()), inContext);
				assertNotNull(workQueue);

				ActionResult<List<WorkShift>> actionResult = action.execute();
				// Rethrows any failure the read action recorded, so a failed shift read stops
				// setup before a null or partial list is used.
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				// If the read yields no list, or no shift is owned by this POW, the queue keeps
				// its previous first related shift.
				if(workShifts != null)
				{
					for(final WorkShift shift : workShifts)
					{
						// Only the first shift owned by this POW is started. It gets the current
						// time and a duration of 3600, and the break leaves any further matching
						// shifts untouched.
						if(pointOfWork.equalsByKey(shift.getOwnerPow()))
						{
							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							break;
						}
					}
				}
			}

			private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext)
			{
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				assertTrue(container.isChassis());
			}

			// A two-string variant local to this test. It marks one CHE as a truck, logs it in and
			// makes it available while reporting the given trailer ID in TRAL.
			private void prepareTrucks(final IEcn4Context inContext, @NotNull final String inTruckIDs, @NotNull final String inTrailerIDs)
			{
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckIDs), inContext);
				assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				loginEquipment(inTruckIDs, inContext);
				becomeAvailableTruckEquipment(inTruckIDs, inTrailerIDs, inContext);
			}

			// The trailer ID goes straight into the TRAL attribute. For the call above this
			// produces TRAL='TEST0000004' for CHE 723.
			private void becomeAvailableTruckEquipment(@NotNull final String inEqid, final String inTrailerID, final IEcn4Context inContext)
			{
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'> " +
						" <che CHID='" + inEqid + "' TRAL='" + inTrailerID + "'> " +
						"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// Dispatches the discharge move to 723 with chassis TEST0000003 while 723 reports a
			// different trailer. Any Ecn4Exception is discarded, and the broadcast and XPath
			// checks decide the outcome.
			private void dispatchJobTo723CheParking(final IEcn4Context inContext) throws Exception
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("723"), Arrays.asList(_workInstructionKeyHolder1), ContainerNaturalKey.get("TEST0000003"));
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}

				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

				// The predicate matches only a from-position that has no parkable attribute at
				// all. A from-position marked parkable with any value fails this check.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//position[@type='from'][not(@parkable)]", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Both trucks carry trailers, and the job is first dispatched to 723 with chassis TEST0000003,
	 * which is 720's trailer. The test checks that 723 must park its own trailer, and that after
	 * RMG 721 reassigns the job, 720 must park instead while 723 goes idle.
	 */
	@Test
	public void testDispatchJobAlreadyDispatchedToSomebodyElseWhoIsParkingTrailer()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				createContainer4(context);

				//Remove container relation
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				//Mark all chassis to be normal chassis
				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);
				// Trucks and trailers pair up by position: 720 reports TEST0000003 and 723 reports
				// TEST0000004.
				prepareTrucks(context, new String[]{"720", "723"}, new String[]{"TEST0000003", "TEST0000004"});
				prepareLiftRmgChe721(context);

				dispatchJobTo723CheParking(context);
				pickLiftJobOnRmgChe721("TEST0000001", context);

				successfullyDispatchJobTo720(context);
			}

			private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext)
			{
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				assertTrue(container.isChassis());
			}

			// Walks both arrays together with one counter. index starts at -1 and is incremented
			// before use, so the first truck "720" uses inTrailerIDs[0]. The trailer array must be
			// at least as long as the truck array, or the lookup throws
			// ArrayIndexOutOfBoundsException.
			private void prepareTrucks(final IEcn4Context inContext, @NotNull final String[] inTruckIDs, @NotNull final String [] inTrailerIDs)
			{
				int index = -1;
				for(final String eqid : inTruckIDs)
				{
					++index;
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inTrailerIDs[index], inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull final String inEqid, final String inTrailerID, final IEcn4Context inContext)
			{
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'> " +
						" <che CHID='" + inEqid + "' TRAL='" + inTrailerID + "'> " +
						"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// 723 carries TEST0000004 but the dispatch names TEST0000003, so 723 is sent
			// FORM_TRUCK_PARK_TRAILER.
			private void dispatchJobTo723CheParking(final IEcn4Context inContext)
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("723"), Arrays.asList(_workInstructionKeyHolder1), ContainerNaturalKey.get("TEST0000003"));
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}

				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);
			}

			// 720 also carries a trailer other than the one this move now needs, so it too is sent
			// the park-trailer screen, and 723 is released to idle.
			private void successfullyDispatchJobTo720(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='PLANNED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * TEST0000001 has two moves: a twin move with TEST0000002 and a later move from 331A02.A. Both
	 * twins are dispatched to 723 and force-lifted onto it, and RMG 721 then completes the first
	 * move. Finally the second move of TEST0000001 is dispatched to 720.
	 */
	@Test
	public void testDispatchUnitWithTwoMovesFirstCompletedBySomebodyElse()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				// Each container is given its yard slot before the twin work instructions are
				// prepared, and the plan assertion checks that it is planned.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "303A15.A", context);
				// Creates the second move of TEST0000001 under the fourth key holder. That is the
				// move dispatched to 720 at the end.
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder4, 1L, 2.0, "331A02.A", context);

				prepareTrucks(context, "720", "723");
				prepareLiftRmgChe721(context);

				dispatchJobTo723(context);
				// The two force-lifts put TEST0000001 in the FWD position and TEST0000002 in the
				// CTR position on truck 723.
				placeContainer1OnTruckViaForceLift(context);
				placeContainer2OnTruckViaForceLift(context);
				pickLiftJobOnRmgChe721("TEST0000001", context);

				// 721 puts TEST0000001 into the yard at its planned slot, which completes the
				// first move while 723 still holds TEST0000002.
				placeContainer1InYard(context);

				// This final dispatch is not followed by any assertion. It passes unless something
				// other than Ecn4Exception is thrown.
				dispatchJobTo720(context);
			}

			private void dispatchJobTo723(final IEcn4Context inContext)
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("723"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}
			}

			// RMG 721 completes the first twin move at 303A16.A. Truck 723 must then be laden to
			// destination with TEST0000002 still carry-underway, and the first move must show 723
			// as carry CHE and 721 as put CHE.
			private void placeContainer1InYard(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='C'> " +
						"   <container EQID='TEST0000001'> " +
						"     <position PPOS='303A16.A' JPOS='CTR'/> " +
						"   </container> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertBroadcastMessageReceived(_che723NaturalKey, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che723NaturalKey, inContext);
				assertNotNull(che);
				// The truck's job step must be TO_ROW_TO_DROP_CNTR, because it still has one
				// container to deliver.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				String carryChe = workExecution.getCarryCheName();
				assertEquals("723", carryChe);
				String putChe = workExecution.getPutCheName();
				assertEquals("721", putChe);
			}

			// Sends a force-lift request for the first work instruction straight to
			// ForceLiftRequestProcessor, bypassing the XML screens. The CHE's key is narrowed to
			// short, so a key of 40000 would be sent as -25536.
			private void placeContainer1OnTruckViaForceLift(final IEcn4Context inContext)
			{
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che723NaturalKey, inContext);
				assertNotNull(che);

				final BentoNode requestNode = new BentoNode(FORCE_LIFT_REQUEST);
				requestNode.addString(CHE_NATURAL_KEY, _che723NaturalKey.value());
				requestNode.addShort(CHE_ID, che.getKey().shortValue());
				requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
				requestNode.addString(CONTAINER_POSITION, "FWD");

				IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
				// The processor's response message must be named ForceLiftResponse and must carry
				// a success result.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();

				assertEquals(FORCE_LIFT_RESPONSE, responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			private void placeContainer2OnTruckViaForceLift(final IEcn4Context inContext)
			{
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che723NaturalKey, inContext);
				assertNotNull(che);

				final BentoNode requestNode = new BentoNode(FORCE_LIFT_REQUEST);
				requestNode.addString(CHE_NATURAL_KEY, _che723NaturalKey.value());
				requestNode.addShort(CHE_ID, che.getKey().shortValue());
				requestNode.addString(WI_PKEY, _workInstructionKeyHolder2.getKey().toString());
				requestNode.addString(CONTAINER_POSITION, "CTR");

				IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();

				assertEquals(FORCE_LIFT_RESPONSE, responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			// Checks the state expected after TEST0000001 has been placed on 720. It expects 720
			// to be laden with one carry-underway item, 723's job step to be TO_ROW_TO_DROP_CNTR,
			// and 720 to be the carry CHE of the first move.
			private void assertContainer1PlacedTruck(final IEcn4Context inContext) throws Exception
			{
				assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che723NaturalKey, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				String carryChe = workExecution.getCarryCheName();
				assertEquals("720", carryChe);
			}

			// Dispatches only the second move of TEST0000001 to 720, with no chassis.
			// Ecn4Exception is discarded.
			private void dispatchJobTo720(final IEcn4Context inContext)
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder4), null);
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}
			}
		};

		template.initAndExecute();
	}

	/**
	 * After TEST0000001 is placed on 720 by RMG 721, the test asks 721 to dispatch TEST0000002 to
	 * the same laden truck. The dispatch must be refused, and 721 must stay on FORM_DISPATCH.
	 */
	@Test
	public void testDispatchToCheWhoisCarryUnderwayWithSomethingElse()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A12.A", context);

				createContainer4(context);

				prepareTrucks(context, "720", "723");
				prepareLiftRmgChe721(context);

				// The pick-and-place of TEST0000001 is what makes 720 laden. Without it, the
				// refusal text checked later would not apply.
				pickLiftJobOnRmgChe721("TEST0000001", context);
				placeContainerOn720(context);

				pickLiftJobOnRmgChe721("TEST0000002", context);

				unsuccessfullyDispatchJobTo720("TEST0000002", context);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// Only the container ID is a parameter. The expected text names TEST0000002 and 720
			// literally, so the check passes only when it is called with TEST0000002.
			private void unsuccessfullyDispatchJobTo720(final String inContainerID, final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='" + inContainerID + "' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Cannot dispatch TEST0000002 to 720 because che is LADEN_OR_LOGGEDOUT']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Dispatches the first move to truck 720 directly and then clears its work-assignment key. A
	 * second dispatch to the same truck must still succeed and show only the new move.
	 */
	@Test
	public void testDispatchToCheWithBadWorkAssignment()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A12.A", context);

				createContainer4(context);

				prepareTrucks(context, "720");

				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(context);
				// Called without a try block, so an Ecn4Exception here fails the test at once.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertNotNull(workExecution);
				// Setting the assignment key to 0 detaches the first move's execution from the
				// work assignment that the dispatch created.
				DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, 0L), context);

				// The same processor instance is reused. The reply must list TEST0000002, with a
				// work count of 1, not 2.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", context);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Like the previous test, but 720 is only logged in and made available through this template's
	 * own loginEquipment, not marked as a truck. The screens expected are therefore
	 * FORM_EMPTY_TO_ORIGIN rather than the FORM_TRUCK_ variants.
	 */
	@Test
	public void testDispatchToCheWithBadWorkAssignment2()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A12.A", context);

				createContainer4(context);

				loginEquipment("720", context);

				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(context);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_EMPTY_TO_ORIGIN"), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertNotNull(workExecution);
				// Writes move stage 4 into the first move's work execution before the state
				// machine is altered.
				DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, 4L), context);

				// inBootstrap.getContext() returns the same context used throughout this method,
				// so the state machine read here belongs to this run.
				IXmlRdtManager xmlRdtManager = inBootstrap.getContext().getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720_NK);
				// Sets the current state field of 720's state machine by name, putting it on
				// FORM_IDLE without any message being sent.
				Ecn4Util.setValue(stateMachine, "_currentState", StateId.get("FORM_IDLE"));

				// The stage write is repeated after the state change, so that the value is in
				// place immediately before the second dispatch.
				DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, 4L), context);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_EMPTY_TO_ORIGIN"), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", context);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			// Hides the suite-level loginEquipment inside this template. It asserts that login
			// lands on FORM_UNAVAILABLE, then sends availability from FORM_UNAVAILABLE with
			// TRAL='Y'. It only asserts that a reply to that second message exists.
			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) throws IOException, SAXException, XpathException
			{
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
						" <che CHID='" + inEqid + "'> " +
						"   <user AVAL='L' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
				final String availableInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
						" <che CHID='" + inEqid + "' TRAL='Y'> " +
						"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				Document availableOutputMessage = sendRequest(availableInputMsg, inContext);
				assertNotNull(availableOutputMessage);
			}
		};

		template.initAndExecute();
	}

	/**
	 * The job is dispatched to 720 directly, and then RMG 721 dispatches it to 720 again. The
	 * re-dispatch must succeed and leave 720 with a single PLANNED item.
	 */
	@Test
	public void testDispatchJobAlreadyDispatchedToMe()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				createContainer4(context);

				prepareTrucks(context, "720", "723");
				prepareLiftRmgChe721(context);

				// Here the earlier direct dispatch already targets 720, so 721's request names the
				// truck that holds the job.
				dispatchJobTo720(context);
				pickLiftJobOnRmgChe721("TEST0000001", context);

				successfullyDispatchJobTo720(context);
			}

			private void createContainer4(final IEcn4Context inContext)
			{
				DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
				DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
			}

			private void dispatchJobTo720(final IEcn4Context inContext)
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}
			}

			// Even though 723 never received this job, the test still expects 723 to be sent
			// FORM_TRUCK_IDLE after the dispatch.
			private void successfullyDispatchJobTo720(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='I'> " +
						"   <container EQID='TEST0000001' CHID='720'/> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='PLANNED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Dispatches to truck 720 and has 721 put TEST0000001 on it. CHE 723 is then prepared as a
	 * second RMG that picks the same container. 723's screen state is forced back to
	 * FORM_UNAVAILABLE, and making 723 available again must return it to FORM_DISPATCH for
	 * TEST0000001.
	 */
	@Test
	public void testRMGBackToItsStateAfterRestart()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				prepareLiftRmgChe721(context);
				// The truck ID is taken from the shared natural key, so this call passes "720".
				prepareTrucks(context, CHE_720_NK.value());
				assertDispatch(context);
				pickLiftJobOnRmgChe721(_containerNaturalKey1.value(), context);
				placeContainerOn720(context);
				// In this test 723 is given the RMG kind. In other tests it is a truck.
				prepareRmg(CHE_723_NK, context);
				pickLiftJobOnRmg(_containerNaturalKey1.value(), CHE_723_NK, context);
				resetCheRMG723(context);
				assertAvailable(CHE_723_NK, context);
			}

			// Changes only the state field of 723's state machine. Domain data such as the picked
			// job is left as it was.
			private void resetCheRMG723(final IEcn4Context inContext)
			{
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_723_NK);
				Ecn4Util.setValue(stateMachine, "_currentState", StateId.get("FORM_UNAVAILABLE"));

			}

			// A local copy of the suite-level assertDispatch; inside this template the call above
			// resolves here. It propagates any Ecn4Exception and checks that 720 receives the
			// empty-to-origin screen with one item for TEST0000001.
			private void assertDispatch(final IEcn4Context inContext) throws Exception
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * After a dispatch to truck 720, a reset with the ABORT style must log 720 out and make it
	 * unavailable. The work assignment captured before the reset must not end up REJECTED.
	 */
	@Test
	public void testTruckECStateLoggedAfterResetHandler()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				prepareLiftRmgChe721(context);
				prepareTrucks(context, CHE_720_NK.value());
				assertDispatch(context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertNotNull(workInstruction);
				// The work assignment reference is taken before the reset so that its status can
				// be checked afterwards.
				WorkAssignment originalWorkAssignment = workInstruction.getWorkExecution().getItvWorkAssignment();
				assertNotNull(originalWorkAssignment);

				resetHandler720("720", context);
				Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(che720);
				assertEquals(JobStepStatus.LOGGED_OUT, che720.getCheECState().getJobStepStateEnum());
				assertEquals(CheStatus.UNAVAILABLE, che720.getECState().getCheStatusEnum());

				assertNotEquals(originalWorkAssignment.getStatusEnum(), WorkAssignmentStatus.REJECTED);
			}

			// Builds a reset request with the ABORT style and sends it to
			// CheResetRequestProcessor. This request carries the CHE's cheId; the force-lift
			// request carries the entity key instead.
			private void resetHandler720(@NotNull final String inChe, @NotNull final IEcn4Context inContext)
			{
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), inContext);
				assertNotNull(che);

				final BentoNode requestNode = new BentoNode(CHE_RESET_REQUEST);
				requestNode.addString(CHE_NATURAL_KEY, che.getNaturalKey().value());
				requestNode.addShort(CHE_ID, che.getCheId().shortValue());
				// The style is sent as its enum ordinal narrowed to short.
				requestNode.addShort(CHE_RESET_STYLE, (short)CheResetStyle.ABORT.ordinal());

				IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

				assertEquals(CHE_RESET_RESPONSE, responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}
		};

		template.initAndExecute();
	}

	/**
	 * RMG 721 picks the job and then sends 'back'. Going back must return 721 to its job list with
	 * the job still listed, and the assignment must not become REJECTED.
	 */
	@Test
	public void testRMGUnDispatchWorkAssignementInsteadRejecting()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				prepareLiftRmgChe721(context);
				pickLiftJobOnRmgChe721(_containerNaturalKey1.value(), context);

				// Right after the pick, 721's current work assignment must exist and be INITIAL.
				WorkAssignment originalWorkAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_721_NK, context);
				assertNotNull(originalWorkAssignment);
				assertEquals(originalWorkAssignment.getStatusEnum(), WorkAssignmentStatus.INITIAL);
				backCancelWithoutRejection(context);
				assertNotEquals(originalWorkAssignment.getStatusEnum(), WorkAssignmentStatus.REJECTED);
			}

			// Action 'back' with no container element must return 721 to FORM_JOB_LIST, and the
			// job for TEST0000001 must still appear there.
			private void backCancelWithoutRejection(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='back'> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Truck 720 is made unavailable right after its dispatch. The test checks that it stays
	 * UNAVAILABLE while RMG 721 puts the container on it and then takes it off into the yard, even
	 * though its job step advances.
	 */
	@Test
	public void testTruckECStateUnAvailableAfterDispatch()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

				prepareLiftRmgChe721(context);
				prepareTrucks(context, CHE_720_NK.value());
				assertDispatch(context);
				// The same Che object is read again after each step. The later status checks rely
				// on it reflecting the current cache state.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(che);
				// A dispatched truck's status must be WORKING before the unavailability request is
				// sent.
				assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());

				assertBecomeUnAvailable(context);
				assertNotNull(che);
				assertEquals(CheStatus.UNAVAILABLE, che.getCheECState().getCheStatusEnum());

				pickLiftJobOnRmgChe721(_containerNaturalKey1.value(), context);
				placeContainerOn720(context);
				// Loading the truck advances its job step to TO_ROW_TO_DROP_CNTR but does not
				// change its UNAVAILABLE status.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				assertEquals(CheStatus.UNAVAILABLE, che.getCheECState().getCheStatusEnum());

				// 721 picks TEST0000001 again, now from truck 720, before putting it at its yard
				// slot.
				pickLiftJobOnRmgChe721(_containerNaturalKey1.value(), context);
				placeContainerInYard(context);
				assertEquals(CheStatus.UNAVAILABLE, che.getCheECState().getCheStatusEnum());
			}

			// Sent as if from the empty-to-origin screen with AVAL='U'. It must move 720 to
			// FORM_TRUCK_UNAVAILABLE and report no error.
			private void assertBecomeUnAvailable(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720'>    <user AVAL='U' PGRM='CHE'/>  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
			}

			// RMG 721 puts TEST0000001 at 303A14.A. 721 and 720 must both report no error, and 720
			// must remain on FORM_TRUCK_UNAVAILABLE.
			private void placeContainerInYard(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='C'> " +
						"   <container EQID='TEST0000001'> " +
						"     <position PPOS='303A14.A' JPOS='CTR'/> " +
						"   </container> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Both moves are dispatched to truck 720, giving it two work items. 721 then puts TEST0000001
	 * on 720 and into the yard, and puts TEST0000002 on truck 723 instead of 720. 720 must then be
	 * sent FORM_TRUCK_LADEN_TO_DEST and report no error.
	 */
	@Test
	public void testTwoContainersDispatchedToTruckInvalidECState()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A13.A", context);

				prepareLiftRmgChe721(context);
				prepareTrucks(context, CHE_720_NK.value(), CHE_723_NK.value());
				assertDispatch(context);

				// A second dispatch to the same truck adds to its list, so the reply must show a
				// count of 2.
				assertDispatchContainer2(context);
				pickLiftJobOnRmgChe721(_containerNaturalKey1.value(), context);
				placeContainerOn720(context);

				pickLiftJobOnRmgChe721(_containerNaturalKey1.value(), context);
				// Only the absence of an error is checked for 721 and 720 here; their screens are
				// not checked.
				placeContainerInYardRemainsEmptyToOrigin(context);

				pickLiftJobOnRmgChe721(_containerNaturalKey2.value(), context);
				// TEST0000002 was dispatched to 720, but it is placed on 723, so the truck that
				// receives it differs from the planned one.
				placeContainerOn723(context);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", context);
			}

			// Dispatches the second move to 720, which already has the first. Exceptions
			// propagate, and 720's list must now show both items.
			private void assertDispatchContainer2(final IEcn4Context inContext) throws Exception
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='2']", inContext);
			}

			private void placeContainerInYardRemainsEmptyToOrigin(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='C'> " +
						"   <container EQID='TEST0000001'> " +
						"     <position PPOS='303A14.A' JPOS='CTR'/> " +
						"   </container> " +
						" </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// RMG 721 puts TEST0000002 onto truck 723 (PPOS 'NO_SLOT' together with a CHID), after
			// which 723 must be laden to destination with that container.
			private void placeContainerOn723(final IEcn4Context inContext) throws JDOMException, SAXException, XpathException, IOException
			{
				final String inputMsg = "<message type='2630' MSID='8'> " +
						" <che CHID='721' action='C'> " +
						"   <container EQID='TEST0000002'> " +
						"     <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' /> " +
						"   </container> " +
						" </che></message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000002']", inContext);
			}

		};

		template.initAndExecute();
	}

	/**
	 * Two trucks each serve a different crane: 724 serves K31 on the first queue and 725 serves
	 * K32 on the second. Each gets a discharge move and drives to its crane. Crane K31 then
	 * reports discharging the first move's container onto 725, and 724 must go back to
	 * empty-to-origin while the second move returns to PLANNED.
	 */
	@Test
	public void testDischargeContainerToDifferentPOW()
	{
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				// The trucks are prepared first, because prepareCrane looks each of them up to
				// bind it to its POW.
				prepareTrucks(context, "724", "725");
				prepareCrane(context, POW_K31_NK, QUEUE, "724");
				prepareCrane(context, POW_K32_NK, QUEUE2, "725");

				// The two moves use different vessel slots, yard slots and queues but the same
				// vessel, TESTVSL, which prepareCrane assigns to both cranes.
				prepareDischargeWorkInstructionOnVessel(_containerNaturalKey1, _workInstructionKeyHolder1, "05082", "302A14.A", QUEUE, "TESTVSL", context);
				prepareDischargeWorkInstructionOnVessel(_containerNaturalKey2, _workInstructionKeyHolder2, "05083", "303A14.A", QUEUE2, "TESTVSL", context);

				dispatchJobToTruck(context, "724", _containerNaturalKey1, _workInstructionKeyHolder1);
				assertDriveEmptyToRow(context, "724", POW_K31_NK);

				dispatchJobToTruck(context, "725", _containerNaturalKey2, _workInstructionKeyHolder2);
				assertDriveEmptyToRow(context, "725", POW_K32_NK);

				// The event names crane K31 and container TEST0000001, but truck 725, not the 724
				// that was sent for it.
				dischargeContainerOnTruck(context, "725", _containerNaturalKey1, POW_K31_NK, _workInstructionKeyHolder1);
				validateAfterWrongDischargeSwap(context, "724", _workInstructionKeyHolder2);
			}

			// Makes the container a vessel unit and sets move kind "DSCH" and the given queue on
			// the work instruction. It sets both move stages to PLANNED, and only then plans the
			// move from the vessel slot to the yard slot.
			private void prepareDischargeWorkInstructionOnVessel(@NotNull final ContainerNaturalKey inContainerNaturalKey,
																 @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
																 @NotNull final String inVesselLocSlot,
																 @NotNull final String inYardSlot,
																 @NotNull final String inQueue,
																 final String inVesselID,
																 @NotNull final IEcn4Context inContext)
			{
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
				assertNotNull(container);

				Map<MetafieldId, Object> positionValues = new HashMap<>();
				positionValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
				positionValues.put(ContainerPositionBizMetafield.LOC_ID, inVesselID);
				DomainModelTestUtil.update(container.getContainerPosition(), positionValues, inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inQueue.trim()), inContext);
				assertNotNull(workQueue);

				Map<MetafieldId, Object> workInstructionValues = new HashMap<>();
				workInstructionValues.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
				// The queue is stored by its entity key, so the queue name must resolve after
				// trimming or the assertion above fails.
				workInstructionValues.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
				DomainModelTestUtil.update(inWorkInstructionNaturalKey, workInstructionValues, inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertNotNull(workExecution);

				long moveStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
				Map<MetafieldId, Object> workExecutionValues = new HashMap<>();
				workExecutionValues.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);
				workExecutionValues.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);
				DomainModelTestUtil.update(workExecution, workExecutionValues, inContext);

				// prepareMove runs last, after the move kind, queue and stages are in place.
				WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inVesselLocSlot, inWorkInstructionNaturalKey, inYardSlot, inContext);
			}

			// A four-argument version local to this test. It does everything the crane setup in
			// the parking test does and also binds the given truck to this POW.
			private void prepareCrane(final IEcn4Context inContext,
									  final PointOfWorkNaturalKey inPointOfWorkNaturalKey,
									  final String inWorkQueue,
									  final String inTruckID)
			{
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
				assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
				Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
				assertNotNull(crane);
				DomainModelTestUtil.update(crane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
				assertNotNull(che);
				// The truck gets both the POW object reference and its key, written into two
				// separate fields by name.
				Ecn4Util.setValue(che, "_powRef", pointOfWork);
				Ecn4Util.setValue(che, "_pow", pointOfWork.getKey());

				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
				{
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult)
					{
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inWorkQueue.trim()), inContext);
				assertNotNull(workQueue);

				ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				if(workShifts != null)
				{
					for(final WorkShift shift : workShifts)
					{
						if(pointOfWork.equalsByKey(shift.getOwnerPow()))
						{
							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							break;
						}
					}
				}
			}

			// Local version for this test. It uses this template's loginEquipment and availability
			// helpers, so the trucks report TRAL='Y' and _maximumWeight is not set.
			private void prepareTrucks(final IEcn4Context inContext, final String... inTruckIDs)
			{
				for(final String eqid : inTruckIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			// Sends the login message and asserts only that a reply exists. The reply's form is
			// not checked.
			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext)
			{
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
						" <che CHID='" + inEqid + "'> " +
						"   <user AVAL='L' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void becomeAvailableTruckEquipment(@NotNull final String inEqid, final IEcn4Context inContext)
			{
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'> " +
						" <che CHID='" + inEqid + "' TRAL='Y'> " +
						"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
						"     <pool name='UNASSIGNED'/> " +
						"   </user> " +
						" </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			// Here the third dispatch argument is the discharged container itself, not a chassis.
			// Ecn4Exception is discarded, and the broadcast check afterwards decides the outcome.
			private void dispatchJobToTruck(final IEcn4Context inContext, final String inTruckID, @NotNull final ContainerNaturalKey inContainerNaturalKey, @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey) throws Exception
			{
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				try
				{
					dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTruckID), Arrays.asList(inWorkInstructionNaturalKey), inContainerNaturalKey);
				}
				catch(final Ecn4Exception e)
				{
					// ignored
				}

				// Only "724" maps to 724's key. Any other truck ID, not just "725", is checked
				// against 725.
				assertBroadcastMessageReceived((inTruckID.equals("724") ? CHE_724_NK : CHE_725_NK), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			// Action 'B' with the POW name as PPOS moves the truck from FORM_TRUCK_EMPTY_TO_ORIGIN
			// to FORM_TRUCK_EMPTY_AT_ORIGIN. Its job step must become AT_SHIP_TO_COLLECT_CNTR.
			private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext, final String inTruckID, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) throws Exception
			{
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='" + inTruckID + "' action='B'>    <position PPOS='" + inPointOfWorkNaturalKey.toString() + "'/>  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey((inTruckID.equals("724") ? CHE_724_NK : CHE_725_NK), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// First confirms that the truck is waiting at the crane, then sends a vesselDischarge
			// event from the crane naming the container and the receiving truck. It then checks
			// that the truck is laden and that the move is CARRY_UNDERWAY.
			private void dischargeContainerOnTruck(IEcn4Context inContext, final String inTruckID, @NotNull final ContainerNaturalKey inContainerNaturalKey, PointOfWorkNaturalKey inPointOfWorkNaturalKey, @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey) throws Exception
			{
				final String eventMessage1 = inTruckID.equals("724") ? "<message type='2609' MSID='8'>  <che CHID='724'/></message>" :
						"<message type='2609'  MSID='8'>  <che CHID='725'/></message>";
				assertMessageRequestResponseXPath(eventMessage1, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				// The event has a header with type, time, CHE and user, and one eventSubject child
				// inside eventSubjects. The subject carries the container and the truck that
				// received it.
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", inPointOfWorkNaturalKey.toString());
				requestNode.addString("eventUser", inPointOfWorkNaturalKey.toString());
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", inContainerNaturalKey.toString());
				subjectNode.addString("eventChe", inTruckID);
				subjectsNode.addChildNode(subjectNode);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// The processor's reply is read but never checked. The effect is verified through
				// the broadcast and the move stage that follow.
				bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

				assertBroadcastMessageReceived((inTruckID.equals("724") ? CHE_724_NK : CHE_725_NK), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				assertMessageRequestResponseXPath(eventMessage1, "//container[@EQID='" + inContainerNaturalKey.toString() + "']", inContext);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
				assertNotNull(wi);
				WorkExecution workExecution = wi.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
			}

			// After the wrong-truck discharge, the named truck must be sent
			// FORM_TRUCK_EMPTY_TO_ORIGIN again, and the given move must be back in PLANNED.
			private void validateAfterWrongDischargeSwap(IEcn4Context inContext, final String inTruckID, @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey) throws Exception
			{
				assertBroadcastMessageReceived((inTruckID.equals("724") ? CHE_724_NK : CHE_725_NK), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
				assertNotNull(wi);
				WorkExecution workExecution = wi.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
			}
		};

		template.initAndExecute();
	}

	/**
	 * Makes a CHE available from FORM_UNAVAILABLE and expects it to land on FORM_DISPATCH. The
	 * follow-up query always names 723, whatever key is passed; only the first message uses the
	 * parameter.
	 */
	private void assertAvailable(final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws Exception
	{
		final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
				" <che CHID='" + inCheNaturalKey.value() + "'> " +
				"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
				"     <pool name='UNASSIGNED'/> " +
				"   </user> " +
				" </che></message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000001']", inContext);
	}

	/**
	 * Suite-level truck setup. For each ID in order, it sets truck kind and truck operating mode,
	 * sets _maximumWeight to 160000, logs in, and becomes available with TRAL='Y'. Templates that
	 * declare their own prepareTrucks do not reach this version.
	 */
	private void prepareTrucks(final IEcn4Context inContext, final String... inTruckIDs)
	{
		for(final String eqid : inTruckIDs)
		{
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(che);
			Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
			Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
			Ecn4Util.setValue(che, "_maximumWeight", 160000L);
			loginEquipment(eqid, inContext);
			becomeAvailableTruckEquipment(eqid, inContext);
		}
	}

	/**
	 * RMG 721 is prepared the same way as any other RMG.
	 */
	private void prepareLiftRmgChe721(@NotNull final IEcn4Context inContext) throws Exception
	{
		prepareRmg(CHE_721_NK, inContext);
	}

	/**
	 * Gives the CHE the RMG kind and the REQUIRE_HANDLER operating mode, then logs it in, makes it
	 * available and opens its job list, in that order. Each step's message depends on the screen
	 * that the previous step left.
	 */
	private void prepareRmg(final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws Exception
	{
		Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(liftChe);
		Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
		Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
		// Messages address the RMG by its short name, not by the natural key passed in.
		loginRMG(inContext, liftChe.getShortName());
		becomeAvailableRMG(inContext, liftChe.getShortName());
		joblistRMG(liftChe.getShortName(), inContext);
	}

	private void loginRMG(final IEcn4Context inContext, final String inCheId)
	{
		loginEquipment(inCheId, inContext);
	}

	/**
	 * Unlike the truck version, this availability message comes from FORM_UNAVAILABLE and carries
	 * no TRAL attribute.
	 */
	private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId)
	{
		final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
				" <che CHID='" + inCheId + "'> " +
				"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
				"     <pool name='UNASSIGNED'/> " +
				"   </user> " +
				" </che></message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Asserts only that the login reply exists, not which form it shows.
	 */
	private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext)
	{
		final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
				" <che CHID='" + inEqid + "'> " +
				"   <user AVAL='L' PGRM='CHE' LOGN='1234'> " +
				"     <pool name='UNASSIGNED'/> " +
				"   </user> " +
				" </che></message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Reports TRAL='Y' from FORM_TRUCK_UNAVAILABLE. The login must already have put the truck on
	 * that screen for this message to apply.
	 */
	private void becomeAvailableTruckEquipment(@NotNull final String inEqid, final IEcn4Context inContext)
	{
		final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'> " +
				" <che CHID='" + inEqid + "' TRAL='Y'> " +
				"   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
				"     <pool name='UNASSIGNED'/> " +
				"   </user> " +
				" </che></message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Requests the job list from FORM_IDLE, and the RMG must answer with FORM_JOB_LIST.
	 * pickLiftJobOnRmg depends on that screen.
	 */
	private void joblistRMG(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception
	{
		final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'> " +
				" <che CHID='" + inCheID + "'> " +
				"   <joblist/> " +
				" </che></message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	}

	/**
	 * Action 'A' from FORM_JOB_LIST picks the container's job. The RMG must move to FORM_DISPATCH,
	 * the screen that dispatch and placement messages start from.
	 */
	private void pickLiftJobOnRmg(final String inContainerID, final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws Exception
	{
		final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'> " +
				" <che CHID='" + inCheNaturalKey.value() + "' action='A'> " +
				"   <container EQID='" + inContainerID + "'/> " +
				" </che></message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
	}

	private void pickLiftJobOnRmgChe721(final String inContainerID, final IEcn4Context inContext) throws Exception
	{
		pickLiftJobOnRmg(inContainerID, CHE_721_NK, inContext);
	}

	/**
	 * RMG 721 puts TEST0000001 onto truck 720. PPOS 'NO_SLOT' together with CHID '720' names a CHE
	 * rather than a yard slot, and 721 must return to its job list.
	 */
	private void placeContainerOn720(final IEcn4Context inContext) throws JDOMException, SAXException, XpathException, IOException
	{
		final String inputMsg = "<message type='2630' MSID='8'> " +
				" <che CHID='721' action='C'> " +
				"   <container EQID='TEST0000001'> " +
				"     <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' /> " +
				"   </container> " +
				" </che></message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	}

	/**
	 * Dispatches the first move to truck 720 without catching exceptions. 720 must be sent the
	 * empty-to-origin screen and show exactly one item, for TEST0000001.
	 */
	private void assertDispatch(final IEcn4Context inContext) throws Exception
	{
		final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
		assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
	}



	/**
	 * Crane POW keys. K31 and K32 are also the natural keys used to look up the matching crane
	 * CHEs.
	 */
	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
	private static final PointOfWorkNaturalKey POW_K32_NK = PointOfWorkNaturalKey.get("K32");
	/**
	 * Work queue names. They are trimmed before every lookup.
	 */
	private static final String QUEUE = "yard-Admin";
	private static final String QUEUE2 = "Road Queue";

	/**
	 * An instance-level key for 723, used by the two-moves test alongside the shared CHE_723_NK.
	 */
	private final CheNaturalKey _che723NaturalKey = CheNaturalKey.get("723");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Fixed keys of pre-existing work instructions. The first two hold the moves of TEST0000001
	 * and TEST0000002, and the third is detached from its container in the trailer tests.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	/**
	 * Key for the extra move of TEST0000001 that the two-moves test creates.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-999999L);

	/**
	 * Node and field names for the force-lift request built in the two-moves test. CHE_NATURAL_KEY
	 * and CHE_ID are also used by the reset request.
	 */
	private static final String FORCE_LIFT_REQUEST = "ForceLiftRequest";
	private static final String FORCE_LIFT_RESPONSE = "ForceLiftResponse";
	private static final String CONTAINER_POSITION = "position";
	private static final String CHE_NATURAL_KEY = "cheNaturalKey";
	private static final String CHE_ID = "cheId";
	private static final String WI_PKEY = "workInstructionPKey";
	/**
	 * Node and field names for the CHE reset request and the response name it must return.
	 */
	private static final String CHE_RESET_REQUEST = "CheResetRequest";
	private static final String CHE_RESET_STYLE = "cheResetStyle";
	private static final String CHE_RESET_RESPONSE = "CheResetResponse";

}
