package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
	/**
	 * Fixed key shared by both tests; each test builds its own cache through CacheTemplate, so the
	 * key is set up anew each time.
	 */
	private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRailDischargeSingleWICompletedToChassisInTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Block "AF" is set to type 3 before any move is prepared, so the work flow
				// handles moves against that block type.
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				prepareMoves(inBootstrap, context);
				prepareChassis(context);
				// prepareRMG is inherited; it must run before the CHE 720 messages so that CHE
				// exists for them.
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOnChassis(context);

			}

			// Complete action ('C') sent while the container still sits on the rail car: the reply
			// must return the CHE to FORM_IDLE, the slot must move to the PPOS value, and the
			// chassis link is expected to show up only later.
			private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				// Precondition: before the final message the container must still be at the slot
				// given to prepareMove and carry no chassis (empty string), so the later
				// assertions prove the message changed them.
				TestCase.assertEquals("Container Should be on the rail car", "MYCAR1.AB1", position);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// The work instruction is still expected to be PLANNED after the complete, so this
				// test checks the container and chassis state, not a finished move stage.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				containerPosition = container.getContainerPosition();
				position = containerPosition.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R0173", position);

				// The chassis link is checked by polling, every 500 ms for at most 10000 ms, not
				// read once, because this test expects it to be set after the response. Asserting
				// it right after the message would make the test depend on timing.
				boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						Container containerTest = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
						TestCase.assertNotNull(containerTest);
						return "TEST0000002".equals(containerTest.getValue(ContainerArgoBizMetafield.CHASSIS));
					}
				}, 500L, 10000L);
				TestCase.assertTrue(success);
			}

			// Turns _wi into a single rail discharge move from MYCAR1.AB1 on the "Rail Queue" work
			// queue. The queue must already exist in the DEFAULT configuration, which the
			// assertion checks. Each field is updated with its own call, one single-entry map per
			// field.
			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "EC", inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
			}

			// Makes TEST0000002 a chassis, with equipment type 40CZ and qualifier 'C', and places
			// it at R0173. That is the same slot the complete message names, so the container can
			// be mounted on it there.
			private void prepareChassis(IEcn4Context inContext) {
				IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.updateContainerPosition(_chassisId, "R0173", inContext);
			}

			// Assigning action ('A') from FORM_IDLE for container TEST0000001 must answer with
			// FORM_DISPATCH. The read action then checks that CHE 720's current work assignment
			// holds exactly one work instruction and that it is _wi; the later steps rely on this
			// single assignment.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);
						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());
						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				// Assertion failures inside run() are caught into the ActionResult; rethrowing
				// them here is what lets them fail the test.
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}


	/**
	 * Same setup as the complete test; only the final CHE action differs.
	 */
	@Test
	public void testRailDischargeSingleWIDropToChassisInTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				prepareMoves(inBootstrap, context);
				prepareChassis(context);
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				dropContainerOnChassis(context);

			}

			// Drop action ('D') carries no container element; the container is taken from the
			// CHE's current work assignment that pickLiftJobOnRmgChe720 set up. Unlike the
			// complete case, the chassis link is asserted at once with no polling.
			private void dropContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				TestCase.assertEquals("Container Should be on the rail car", "MYCAR1.AB1", position);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				containerPosition = container.getContainerPosition();
				position = containerPosition.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position);
				TestCase.assertEquals("TEST0000002", container.getValue(ContainerArgoBizMetafield.CHASSIS));
			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "EC", inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
			}

			private void prepareChassis(IEcn4Context inContext) {
				IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.updateContainerPosition(_chassisId, "R0173", inContext);
			}

			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);
						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());
						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}

}
