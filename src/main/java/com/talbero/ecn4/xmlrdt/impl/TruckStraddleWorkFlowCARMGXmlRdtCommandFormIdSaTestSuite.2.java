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
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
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

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001"); // 2x20 vesel load
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");

    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    private static final CheNaturalKey CHE_151_NK = CheNaturalKey.get("151");


    @Test(enabled = true)
    public void test2x20VesselLoadDualCarryPositionOnCarriageOne() {

        int numberTTs = 1 ;
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {

                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                createChes(numberTTs, context, 4000L, "T%03d", CheKind.TRUCK);

                final Che straddle2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_151_NK, context);
                TestCase.assertNotNull(straddle2);
                // set maximum loaded weight
                DomainModelTestUtil.update(straddle2, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 500L), context);

                straddle2.getECState().setCheStatusEnum(CheStatus.WORKING);
                // The status is set before the kind is converted; the later asserts expect machine
                // 151 to behave as a working straddle.
                DomainModelTestUtil.convertCheKind(CHE_151_NK, CheKind.STRAD, context);

                // set the operating mode directly on the field
                long operatingMode = CheOperatingMode.REQUIRE_HANDLER.ordinal();
                // The operating mode is written straight into the private field by reflection,
                // stored as the enum ordinal in a long, so reordering CheOperatingMode constants
                // would silently change the mode under test.
                Ecn4Util.setValue(straddle2, "_cheOperatingMode", operatingMode);

                prepareData(context);
                prepareCrane(context, POW_K31_NK);

                final WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(instruction);
                Container container = instruction.getContainer();
                TestCase.assertNotNull(container);
                // Both containers are put on carriage slot 1, which is the dual-carry case the
                // test name describes; the ping after the first completion checks the resulting
                // TKPS value.
                container.getPosition().setLocSlotOnCarriage(1L);

                final WorkInstruction instruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(instruction1);
                Container container1 = instruction1.getContainer();
                TestCase.assertNotNull(container1);
                container1.getPosition().setLocSlotOnCarriage(1L);

                assertloginStraddle(context, CHE_151_NK);
                loginTrucks(numberTTs, context);

                // Both instructions go to a single truck, since only one truck (T001) is created,
                // which makes this a two-container carry.
                dispatchJobToTT(context, "T001",Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                assertDriveTTEmptyToRow(context, "T001", "5W");
                jobListStraddle(context, "151");

                // Dispatch happens asynchronously, so the state is polled every 250 ms for up to
                // 3000 ms. Any exception while reading the state counts as not yet dispatched
                // rather than failing the poll.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction.isDispatched();
                        } catch (Exception exp) {
                            return false;
                        }
                    }
                }, 250L, 3000L);
                TestCase.assertTrue(eventsSet);
                assertStraddleDispatched("151", context);

                // Completing the first container is what lets the second instruction be
                // dispatched, so the second wait must follow this call.
                doComplete(context, "TEST0000001");

                eventsSet  = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction1.isDispatched();
                        } catch (Exception exp) {
                            return false;
                        }
                    }
                }, 250L, 3000L);
                TestCase.assertTrue(eventsSet);
                assertStraddleDispatched("151", context);

                // After the second dispatch, the "to" position sent to the straddle is expected to
                // carry TKPS 3.
                assertMessageRequestResponseXPath(getclientPingMessage("151"), "//position[@type='to'][@TKPS='3']", context);



                doComplete(context, "TEST0000002");

            }

            // Sends a completion (action 'C') from straddle 151 for the given container and
            // expects the job list form back.
            protected void doComplete(IEcn4Context inContext, @NotNull String inContainerId) throws SAXException, IOException, XpathException {

                final String inputMsg = "<message type='2635' MSID='8'>" + "  <che CHID='151' action='C'>" +
                        "    <container EQID='" + inContainerId + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // Reports the truck at crane K31 and expects it to be waiting to drop its container at
            // the ship.
            private void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='2'>" + "  <che CHID='"+ inTTId + "' action='B'>" +
                        "    <position PPOS='K31' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Reports the straddle dropping onto the named truck ('NO_SLOT' position), then checks
            // that the next ping shows no error.
            private void assertDropContainerToTruck(IEcn4Context inContext, String inStradleId, String inTTId) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" + "  <che CHID='" + inStradleId +
                        "' action='D'>" +
                        "    <position PPOS='NO_SLOT' CHID='" + inTTId + "' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Sends the truck empty to row inPpos. The expected last position is hardcoded as
            // "Y:5W", so this only passes when inPpos is "5W".
            private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='" + inTTId +
                        "' action='B'>" +
                        "    <position PPOS='" + inPpos + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);

                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
                // The last position carries a "Y:" prefix in front of the row sent in PPOS.
                TestCase.assertEquals("Y:5W", cheECState.getLastPosition());
            }
            /**
             * Dispatches the given work instructions directly to the truck.
             * @param inContext
             * @param inTT
             * @param inKeyHolders
             */
            private void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
                // send dispatch message direct
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {
                    // The dispatch call is made with a null third argument. An Ecn4Exception is
                    // swallowed, so a failed dispatch only shows up later in the row and dispatch
                    // assertions.
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
                } catch (Ecn4Exception e ) {
                    // dispatch failures are ignored
                }
            }

            private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(pointOfWork);
                // set the dispatch mode to optimize
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,(long)PowDispatchMode.OPTIMIZE.ordinal()), inContext);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW,pointOfWork.getKey()),inContext);
                // The crane is looked up by the same text as the point of work's natural key, so a
                // crane with id "K31" must exist in the bootstrap data.
                Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
                TestCase.assertNotNull(crane);
                // set the vessel code on the crane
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
                // Shifts are read inside a read action. Any exception it recorded is rethrown
                // before the result is used; a null list leaves the shifts untouched.
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();
                if (workShifts != null) {
                    for (WorkShift shift : workShifts) {
                        // Only the first shift owned by this point of work is opened. It starts
                        // now and runs for 3600 s (one hour), and it becomes the first related
                        // shift of the "yard-Admin" queue.
                        if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                            Date now = new Date();
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                            break;
                        }
                    }
                }
            }

            private void prepareData(IEcn4Context inContext) {
                // The two loads start from neighbouring slots in row 5W, which is where the truck
                // is later sent to collect.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A1.A", _workInstructionKeyHolder1, "05083", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5W03B1.A", _workInstructionKeyHolder2, "05082", inContext);

                // Instructions 1 and 2 get prioritization value 'D' and instruction 3 gets 'X'.
                // Instruction 3 gets no move setup of its own here.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1,
                        'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2,
                        'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3,
                        'X', inContext);
                // set the destinations to a vessel

                Map<MetafieldId, Object> updateFields = new HashMap<>();
                // Only instructions 1 and 2 are made vessel loads; one map holds the fields and is
                // applied to both.
                updateFields.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                updateFields.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                updateFields.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, updateFields, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, updateFields, inContext);


            }

        };

        // Builds the cache from the bootstrap and runs execute; nothing above runs until this
        // call.
        template.initAndExecute();
    }
}
