package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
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
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Truck/straddle vessel-load flow on the CARMG configuration. Two 20-foot containers sit in the
 * same yard row, 5T26C slots .2 and .1, and two straddles each lift one onto the same truck T001.
 */
@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");

    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    private static final CheNaturalKey CHE_150_NK = CheNaturalKey.get("150");
    private static final CheNaturalKey CHE_151_NK = CheNaturalKey.get("151");


    @Test(enabled = true)
    public void test2x20VesselLoadBothContainersAreInSameYardRow() {
        int numberTTs = 1;
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                // Creates one truck. With id 4000 and format "T%03d" it is expected to be named
                // T001, which later steps address by that name.
                createChes(1, context, 4000, "T%03d", CheKind.TRUCK);
                final Che straddle1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(straddle1);
                // Each straddle is marked WORKING, converted to STRAD and set to REQUIRE_HANDLER
                // mode before the data and crane are prepared and before login.
                straddle1.getECState().setCheStatusEnum(CheStatus.WORKING);
                DomainModelTestUtil.convertCheKind(CHE_150_NK, CheKind.STRAD, context);
                // The operating mode is stored as the enum ordinal in a long field.
                Ecn4Util.setValue(straddle1,"_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                final Che straddle2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_151_NK, context);
                TestCase.assertNotNull(straddle2);
                straddle2.getECState().setCheStatusEnum(CheStatus.WORKING);
                DomainModelTestUtil.convertCheKind(CHE_151_NK, CheKind.STRAD, context);
                Ecn4Util.setValue(straddle2,"_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                prepareData(context);
                prepareCrane(context, POW_K31_NK);
                final WorkInstruction instruction = DomainObjectHandlerTestUtil.
                        <WorkInstruction>getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder1.getKey(),context);
                TestCase.assertNotNull(instruction);
                final WorkInstruction instruction1 = DomainObjectHandlerTestUtil.
                        <WorkInstruction>getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder2.getKey(),context);
                TestCase.assertNotNull(instruction1);

                // Straddle 151 logs in first, and it is the first to request a job list, so it is
                // expected to receive instruction 1.
                assertloginStraddle(context, CHE_151_NK);
                assertloginStraddle(context, CHE_150_NK);

                loginTrucks(numberTTs,context);

                // Both instructions go to the single truck in one dispatch, giving a twin 20-foot
                // load.
                this.dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                this.assertDriveTTEmptyToRow(context, "T001","5W");
                jobListStraddle(context, "151");

                // Polls every 250 ms for up to 3000 ms. An exception from isDispatched is treated
                // as not yet dispatched.
                boolean eventsSet1 = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction.isDispatched();
                        } catch (Exception exp) {
                            return false;
                        }
                    }
                }, 250, 3000);
                TestCase.assertTrue(eventsSet1);
                assertStraddleDispatched("151", context);
                // Raising the second instruction's prioritization from 'X' to 'D' only after
                // straddle 151 has taken the first one lets straddle 150 be offered the second
                // job. Changing the order alters which straddle gets which container.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
                jobListStraddle(context, "150");
                // Unlike the first wait, an exception here counts as dispatched, so the assert
                // below passes if isDispatched throws.
                boolean eventsSet2 = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction1.isDispatched();
                        } catch (Exception exp) {
                            return true;
                        }
                    }
                }, 250, 3000);
                TestCase.assertTrue(eventsSet2);
                assertStraddleDispatched("150", context);
                // The lift positions must match the yard slots given in prepareData: 5T26C.2 for
                // container 1 and 5T26C.1 for container 2.
                assertPDSLiftContainer(context, "TEST0000001", "151", "5T26C.2");
                assertDropContainerToTruck(context, "151", "T001");
                assertPDSLiftContainer(context, "TEST0000002", "150", "5T26C.1");
                assertDropContainerToTruck(context, "150", "T001");
                // The truck is sent laden to the crane at K31 only after both drops, and it ends
                // at AT_SHIP_TO_DROP_CNTR.
                assertDriveEmptyToRow(context, "T001");
            }


            // Sends a lift (action 'L') from the straddle at the given yard position. The response
            // must be the dispatch-lifted form, and the straddle's next ping must display "Lifted
            // <container>".
            private void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + inStradleId + "' action='L'>" +
                        "   <container EQID='" + inContainerID + "'>" +
                        "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
                        "   </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,\'Lifted " + inContainerID + "\')]", inContext);

            }

            // Despite its name, this sends the truck with its load to K31 and expects the
            // laden-at-destination form.
            private void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {

                String inputMsg = "<message type='2630' MSID='2'>"
                        + "  <che CHID='" + inTTId + "' action='B'>"
                        + "    <position PPOS='K31' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // The straddle drops onto the truck: PPOS NO_SLOT, with the truck's CHID inside the
            // position. It returns to the job list with no error.
            private void assertDropContainerToTruck(IEcn4Context inContext, String inStradleId, String inTTId) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + inStradleId + "' action='D'>" +
                        "    <position PPOS='NO_SLOT' CHID='" + inTTId + "' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,\'No Error\')]", inContext);

            }


            // Reports the truck at the origin row in lane 3 and expects the empty-at-origin form.
            private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'> " +
                        " <che CHID='" + inTTId + "' action='B'>" +
                        "    <position PPOS='" + inPpos + "' lane='3'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,\'No Error\')]", inContext);
            }

            private void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {
                    // An Ecn4Exception is swallowed here. A failed dispatch only shows up in the
                    // assertions that follow.
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
                } catch (Ecn4Exception e) {
                }

            }

            private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
                PointOfWork cranePow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(cranePow);

                // The crane's point of work is put into OPTIMIZE dispatch mode, and its shift and
                // work queue are set active below, so the load instructions can be dispatched.
                DomainModelTestUtil.update(cranePow, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
                DomainModelTestUtil.update(cranePow, Collections.singletonMap(CheBizMetafield.POW, cranePow.getKey()), inContext);
                // The crane CHE shares its natural key value with the point of work, here "K31".
                Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
                TestCase.assertNotNull(crane);
                DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {

                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                TestCase.assertNotNull(workQueue);
                ActionResult<List<WorkShift>> actionResult1 = action.execute();
                actionResult1.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult1.getResultValue();

                // A null result from the mapper leaves every shift and the work queue untouched.
                if (workShifts != null) {
                    // only the first shift owned by the crane's point of work is updated
                    for (WorkShift workShift : workShifts) {
                        if (cranePow.equalsByKey(workShift.getOwnerPow())) {
                            // The shift starts now and lasts 3600, so it covers the whole test run
                            // if the duration is in seconds.
                            Date now = new Date();
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);

                            DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            break;
                        }
                    }
                }

            }

            private void prepareData(IEcn4Context inContext) {
                // The first two containers share row 5T26C, which is the premise of the test. The
                // third, in 5T23A, stays at 'X' priority throughout and is never dispatched to the
                // truck.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5T26C.2", _workInstructionKeyHolder1, "05083", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5T26C.1", _workInstructionKeyHolder2, "05082", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "5T23A.1", _workInstructionKeyHolder3, "05081", inContext);
                // Only instruction 1 starts with 'D', so the first straddle job list picks it.
                // Instruction 2 is promoted later in execute.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', inContext);

                // All three instructions become vessel loads to TESTVSL, the same vessel code
                // given to the crane in prepareCrane.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
            }
        };
        // Builds the cache from the PEELPORT_CARMG configuration and runs execute with the
        // bootstrap from createBootStrap.
        template.initAndExecute();
    }

}
