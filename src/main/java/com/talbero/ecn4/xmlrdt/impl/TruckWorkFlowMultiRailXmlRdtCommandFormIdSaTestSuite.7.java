package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableMap;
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
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Rail discharge with two work instructions on one container: RMG CHE 720 lifts from the rail slot
 * and sets the box on a chassis at a different slot from the one planned.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // The container both work instructions move; it starts on rail car slot MYCAR1.AB1.
    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    // Chassis placed at R01-73, the planned target of the first work instruction.
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
    // Chassis created at R01-72, the slot where the container is actually set down.
    private final ContainerNaturalKey _chassis2Id = ContainerNaturalKey.get("TEST0000004");
    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailDischarge2WorkInstructionsRMGToChassisElsewhere() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Order matters: the moves and chassis must exist before CHE 720 picks the job,
                // and the lift must happen before the set-down message can be matched to the
                // dispatched work.
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                prepareRMG(context);
                pickLiftJobOnRmgChe720(context);

                placeContainerOnChassis(context);
            }

            // Sends a completion (action C) that puts the container at R01-72 on the second
            // chassis instead of the planned R01-73. The form returns to idle. The position and
            // chassis follow the message, and the second work instruction advances to CARRY_READY.
            private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R01-72' CHASSIS='TEST0000004' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                "</message>";

                // After completion the RDT expects the idle form, not a further dispatch, because
                // the next leg of the move is not carried by this CHE.
                final String checkXpathBeforeUpdate = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, checkXpathBeforeUpdate, inContext);

                final WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // The first work instruction's execution reads back as PLANNED after completion.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                final String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R01-72", position);

                TestCase.assertEquals(_chassis2Id.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));

                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                WorkExecution workExecution2 = workInstruction2.getWorkExecution();
                final WorkExecutionMoveStage moveStage2 = workExecution2.getMoveStageEnum();
                // CARRY_READY shows the second leg, rail slot to yard, is now ready for a carrier
                // to pick up the container from the chassis.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage2);

            }

            // Builds a two-leg move: wi is rail discharge (RDSC, move number 1), wi2 is the yard
            // move (YARD, move number 2) for the same container. Both end up in the yard-Admin
            // queue.
            private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R01-73", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                // wi first joins the Rail Queue as an RDSC move; its queue is reassigned at the
                // end of this method.
                DomainModelTestUtil.update(_wi, ImmutableMap.<String, Object>of(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name(),
                        WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey(),
                        WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d
                ), inContext);

                // Go wi2
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                // wi2 gets the same container as wi, and a higher move number, so it ranks after
                // wi for that container.
                DomainModelTestUtil.update(workInstruction, ImmutableMap.<String, Object>of(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey(),
                        WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey(),
                        WorkInstructionBizMetafield.SEQUENCE, 1L,
                        WorkInstructionBizMetafield.MOVE_NUMBER, 2.0d
                ), inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);

                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);

                // wi2 deliberately gets no queue reference; only wi is queued.
                DomainModelTestUtil.update(_wi2, ImmutableMap.<String, Object>of(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name(),
                        WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD
                        // no queue
                ), inContext);

                // Put wi1 into the yard queue.
                DomainModelTestUtil.update(_wi, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            }

            // Both chassis are typed 40CZ with equipment class 'C' so they count as chassis rather
            // than containers when the box is set on them.
            private void prepareChassis(final IEcn4Context inContext) {
                // Prepare Chassis
                final IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(chassis, ImmutableMap.<String, Object>of(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ",
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'
                ), inContext);

                // place chassis at R01-73
                DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);

                // Prepare chassis 2
                WorkFlowTestUtil.createNewContainer(inContext, 9904L, _chassis2Id, "R01-72");
                final IPositionable chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassis2Id, inContext);
                TestCase.assertNotNull(chassis2);

                DomainModelTestUtil.update(chassis2, ImmutableMap.<String, Object>of(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ",
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'
                ), inContext);
            }

            // Sends a lift request (action A) from the idle form. The RDT must answer with the
            // dispatch form, and CHE 720 must carry only the first work instruction, not wi2.
            private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                final String checkXpathBeforeLift = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, checkXpathBeforeLift, inContext);

                // CHE 720 must now hold only the first work instruction
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        final List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        // Exactly one instruction: wi2 must stay unassigned until the rail leg
                        // completes.
                        TestCase.assertEquals(1, workInstructions.size());

                        final WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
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
