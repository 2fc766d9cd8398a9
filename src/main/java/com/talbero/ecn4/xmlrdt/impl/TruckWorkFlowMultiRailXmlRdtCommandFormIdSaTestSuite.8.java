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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Rail Discharge performed with 2 WorkInstructions.
     */
    @Test
    public void testRailDischarge2WorkInstructionsRMGWithChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws
                    Exception {
                // GIVEN

                final IEcn4Context context = inBootstrap.getContext();

                // Setup order matters: the moves must exist before the RMG picks a job, and the
                // chassis and truck 724 must be in place before the drop onto the chassis.
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                prepareTrucks(context, "724");
                prepareRMG(context);

                // WHEN
                // job is dispatched
                pickLiftJobOnRmgChe720(context);

                // THEN
                placeContainerOnChassis(context);
            }

            private void placeContainerOnChassis(IEcn4Context inContext) throws
                    SAXException, IOException, XpathException {
                // Move onto Chassis
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // A rail-discharge drop of TEST0000001 at R01-73 onto chassis TEST0000002 must
                // leave the RMG idle, so the response form is FORM_IDLE rather than another
                // dispatch.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After the drop the rail discharge instruction is finished.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R01-73", position);

                // the second work instruction is now ready to be carried
                WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction1);
                WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
                WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                // Completing the first move hands the container to the yard move, which is now
                // waiting for a carrier rather than finished or untouched.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);


            }

            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                // (1) create a Rail discharge WI assigned to the "Rail Queue"
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R01-73", inContext);

                {
                    WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                    TestCase.assertNotNull(workQueue);
                    // Each field is written with its own update call; the move kind is stored by
                    // enum name.
                    DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                    DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                    DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.d), inContext);
                }

                // (2) prepare a second WI for the same container, a yard move in the "yard-Admin" queue
                {
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                    // This is a Java assert, checked only when assertions are enabled; with them
                    // off a missing container fails later with a NullPointerException on getKey.
                    assert(container != null);

                    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                    // The second instruction is tied to the same container through both the gkey
                    // and pkey fields, which is what lets it follow the first instruction once the
                    // first completes.
                    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                    // Move number 2 orders this yard move after the rail discharge, which was
                    // given move number 1.
                    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.d);
                    DomainModelTestUtil.update(workInstruction, values, inContext);

                    // This runs after the container keys and sequence are set on the instruction,
                    // so it works on an instruction already bound to TEST0000001.
                    WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);

                    {
                        WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                        TestCase.assertNotNull(workQueue2);
                        DomainModelTestUtil.update(_wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                        DomainModelTestUtil.update(_wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
                        DomainModelTestUtil.update(_wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
                    }

                }
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                // Every listed truck is logged in and then made available; an empty list leaves no
                // truck available for the yard move.
                for (String eqid : inTruckIDs) {
                    // make truck available
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are stored as the enum ordinal widened to long, set
                    // by field name because the test needs a plain truck before it logs in;
                    // renaming either field or reordering either enum breaks this setup silently.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // make truck available
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid+ "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                // The chassis must sit at R01-73, the same slot used by the rail discharge and the
                // drop message, for the container to be mounted on it there.
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // The Q equipment type is stored as a Character, not a String, set alongside the
                // 40CZ equipment type.
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
                DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);
            }


            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                // pick lifting job
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Picking the container while idle must move CHE 720 to the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        // Only the rail discharge is dispatched to the RMG even though the
                        // container has two instructions; the yard move stays out of this
                        // assignment.
                        TestCase.assertEquals(1, workInstructions.size());

                        // and is the original one
                        WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());

                    }
                };

                // The checks run inside a read action, and any assertion failure raised there is
                // collected in the result, so throwExceptionIfExists is what makes the test fail.
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();


            }

        };
        template.initAndExecute();
    }

}
