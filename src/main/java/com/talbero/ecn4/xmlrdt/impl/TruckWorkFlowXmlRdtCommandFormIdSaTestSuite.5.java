package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.CacheHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // This ID must match the EQID 'TEST0000001' hard-coded in the 2630 messages below, or the lift
    // reports on a container the work instruction does not reference.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Both tests resolve the same work instruction through this holder, so prepareMove, dispatch
    // and the final assertions all refer to one record.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testForkPlacesDischargeFromApronOnTruckDispatch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                prepareVesselDischargeInApron(ecn4Context);
                prepareTrucks(ecn4Context, "720");
                prepareLiftRSChe721(ecn4Context);
                pickLiftJobOnRmgChe721(ecn4Context);
                placeContainerOnTruck(ecn4Context);
            }

            private void joblist(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
                // The job list is requested for the given CHE, but the 2609 follow-up below always
                // polls CHE 721.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheID + "'>    <joblist/>  </che></message>";
                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
            }


            private void prepareLiftRSChe721(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // The field is written by name and stores the enum ordinal as a long, so renaming
                // the field or reordering CheKind changes what this test sets up.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                // REQUIRE_HANDLER uses the same ordinal-as-long encoding, so reordering
                // CheOperatingMode silently changes the mode.
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                /* LOGIN RMG TO UNASSIGNED POOL */
                loginRMG(inContext, liftChe.getShortName());


                /* BECOME AVAILABLE AND GET FORM_JOB_LIST */
                becomeAvailableRMG(inContext, liftChe.getShortName());

                joblist(liftChe.getShortName(), inContext);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>  " +
                        "<che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                // The truck must have been sent the laden form before 720 polls, because the 2609
                // reply only reflects the state the broadcast already set.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // After the lift places the box on the truck, the truck's job step moves straight
                // to dropping at a row. If it were still waiting, the hand-off failed.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                // The work execution must record both machines: 721 as the fetch CHE and 720 as
                // the carry CHE.
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            // The container starts in APRON, with the work instruction pointing at slot 331A04.A.
            private void prepareVesselDischargeInApron(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "APRON",
                        _workInstructionKeyHolder1,
                        "331A04.A",
                        inContext);
                // This prioritization value is set before the move kind update, and both apply to
                // the same work instruction.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                Map<MetafieldId, Object> moveKindValues = new HashMap<MetafieldId, Object>();
                // Marking the move as DSCH makes this a vessel discharge, which is what the apron
                // fork test exercises.
                moveKindValues.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, moveKindValues, inContext);
            }

        };
        template.initAndExecute();
    }


    @Test
    public void testTruckLadenContainerPosUpdateLeavesTruckUnladen() {
        // The mock data source is required. The cast to MuleTestDataSource in execute fails with
        // ClassCastException under any other configuration.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                prepareTrucks(ecn4Context, "720");
                prepareDataAndTruckState(ecn4Context);

                // The truck must already hold the job before the RMG is prepared; otherwise the
                // lift has nothing to hand to 720.
                assertReceiveJobOn720(ecn4Context);
                // The RMG works the 331A04.C and 331A06.C slots, apart from the yard slot the
                // container is later moved to.
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, ecn4Context);
                pickLiftJobOnRmgChe721(ecn4Context);
                placeContainerOnTruck(ecn4Context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, ecn4Context);
                TestCase.assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), ecn4Context);

                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), ecn4Context);
                TestCase.assertNotNull(containerBefore);
                ContainerPosition position = containerBefore.getContainerPosition();
                Map<MetafieldId, Object> values = position.getValues();
                // A copy is edited so the cached position is not changed directly. The new slot
                // should reach the cache only through the data source update.
                Map<MetafieldId, Object> valuesCopy = new HashMap<MetafieldId, Object>(values);
                // A yard slot (LOC_TYPE 'Y') takes the container off truck 720. The truck should
                // then fall back to idle.
                valuesCopy.put(ContainerPositionBizMetafield.LOC_SLOT, "331B04.A");
                valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('Y'));

                // move the container off the truck into a yard slot through a data source update
                IBundle<ContainerPosition> bundle = ecn4Context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                assert bundle != null;
                XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
                // mockUpdate feeds the object in as an external change, the same path a host
                // update would take.
                MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
                dataSource.mockUpdate(xpsObject);
                // The update is processed asynchronously, so the test waits before checking for
                // the resulting broadcast.
                CacheHelper.sleep(5);
                // Losing the container returns the truck to FORM_TRUCK_IDLE, not to the laden or
                // empty-to-origin forms.
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_IDLE"), ecn4Context);
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), ecn4Context);
                TestCase.assertNotNull(workInstruction1);
                // The job was undone externally, so the move stage must return to PLANNED rather
                // than stay at a carry stage.
                TestCase.assertEquals("MoveStage should be reverted", WorkExecutionMoveStage.PLANNED, workInstruction1.getWorkExecution().getMoveStageEnum());
            }
            private void prepareDataAndTruckState(IEcn4Context inContext) throws Exception {
                // Login puts 720 in the UNASSIGNED pool. It must reply FORM_TRUCK_IDLE before
                // dispatch can push a job to it.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                String xpath = "/message[@formId='FORM_TRUCK_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                // Dispatching the single work instruction sends the truck to the origin empty, the
                // precondition for the lift to place onto it.
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
            }

            // This copy duplicates the one in the first test, so a change to one does not affect
            // the other.
            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>  " +
                        "<che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

        };
        template.initAndExecute();
    }
}
