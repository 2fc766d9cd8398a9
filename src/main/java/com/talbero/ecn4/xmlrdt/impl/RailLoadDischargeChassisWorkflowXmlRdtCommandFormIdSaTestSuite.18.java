package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups="xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testValidateRailLoadStraddleSwapOnDispatchToleranceSTRLSR() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_LST.getLiteral(), "0");
                // With STR_LST at "0" and STR_LSR at "3", the dispatch tolerance is set so the
                // straddle may swap to a different instruction on its way to the row; the swap
                // asserted at the end depends on these two values.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_LSR.getLiteral(), "3");

                // The rail car must exist before the instructions are prepared, since they carry a
                // rail location type.
                prepareRailCar(context);
                // The straddle is logged in and made available before any instruction is created,
                // so the dispatch below has an idle machine to work with.
                prepareStraddle(context);
                prepareWorkInstructions(context);
                // Dispatch must come first: the empty-drive message below is only accepted once
                // the straddle is on the FORM_EMPTY_TO_ORIGIN form that this step returns.
                assertDispatch(context, CHE_720_NK, _containerNaturalKey1);
                // Right after dispatch only the first instruction is assigned; the swap happens
                // later, on the empty drive.
                assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, _workInstructionKeyHolder1);
                assertDriveEmptyToRow(context, CHE_720_NK, "289A");

                // the first work instruction is no longer assigned to the straddle, the third one is
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction1);
                // Looks up the work assignment by the kind of the straddle, so a null here means
                // the straddle no longer holds the first instruction after the empty-drive step.
                WorkAssignment workAssignment1 = workInstruction1.getWorkExecution().getWorkAssignmentByCheKind(Ecn4Util.lookupChe(CHE_720_NK, context));
                TestCase.assertNull(workAssignment1);
                // The third instruction, the one also picked up from row "289A02", is read back
                // here, not the second; the straddle is expected to have swapped onto it.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkAssignment workAssignment2 = workInstruction2.getWorkExecution().getWorkAssignmentByCheKind(Ecn4Util.lookupChe(CHE_720_NK, context));
                TestCase.assertNotNull(workAssignment2);
                TestCase.assertEquals(CHE_720_NK, workAssignment2.getChe().getNaturalKey());

            }

            // Builds a rail car from raw field values, creates its domain object through a task
            // queue, then adds it to the cache inside a write action.
            private void prepareRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

                final XpsObject xpsCar = carFactory.createXpsObject(values);
                final ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                // The queued tasks run here, before the write action adds the car, so the domain
                // object is complete when the mapper stores it.
                taskQueue.process();

                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                // Rethrows any failure from the write action so a failed add stops the test here
                // rather than at a later assertion.
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Sets up three rail-load moves with sequences 1 to 3. The first and third both start
            // in row "289A02" (tiers A and B), and the second starts in "289A05".
            private void prepareWorkInstructions(IEcn4Context inContext) {
                TestConfig[] testConfigs = {new TestConfig(_containerNaturalKey1, _workInstructionKeyHolder1, "289A02.A", "R013", 1L),
                                            new TestConfig(_containerNaturalKey2, _workInstructionKeyHolder2, "289A05.A", "R014", 2L),
                                            new TestConfig(_containerNaturalKey3, _workInstructionKeyHolder3, "289A02.B", "R015", 3L)};
                for (TestConfig testConfig : testConfigs) {
                    ContainerNaturalKey containerKey = testConfig.getContainerNaturalKey();
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = testConfig.getWorkInstructionKeyHolder();
                    String fromPos = testConfig.getFromPos();
                    String plannedPos = testConfig.getPlannedPos();
                    long sequence = testConfig.getSequence();

                    Container container =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerKey, inContext);
                    TestCase.assertNotNull(container);
                    DomainModelTestUtil.update(container, Collections.singletonMap(
                            ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);


                    // The move has to exist before the updates below, since each of them is looked
                    // up through the same key holder.
                    WorkFlowTestUtil.prepareMove(containerKey, fromPos, workInstructionKeyHolder, plannedPos, inContext);
                    WorkFlowTestUtil.setPrioritizationValue(workInstructionKeyHolder, 'D', inContext);
                    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), inContext);
                    TestCase.assertNotNull(wi2);

                    // The same fields are set on every instruction, so sequence is the only
                    // ordering field that differs between them.
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 1), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, Ecn4Util.getKey(container)), inContext);
                    PointOfWork pointOfWork = DomainObjectHandlerTestUtil
                            .getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pointOfWork);
                    // The unassigned pool is set to optimize dispatch on every pass; repeating it
                    // three times leaves the same value.
                    DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.OPTIMIZE.ordinal()), inContext);
                }

                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // The read action is only built here; it runs further down, after the work queue
                // and point of work are looked up.
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(final ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K31"), inContext);
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();
                // Only the first shift owned by point of work K31 is started, for 3600 seconds
                // from now, and then linked as the work queue's first related shift; the break
                // leaves any other matching shifts untouched.
                if (workShifts != null) {
                    // start the first shift owned by the point of work now and relate it to the work queue
                    for (WorkShift workShift : workShifts) {
                        // Calls equalsByKey on pointOfWork, so the lookup of K31 above has to
                        // succeed for this to work.
                        if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                            Date now = new Date();
                            DomainModelTestUtil.update(workShift,
                                    Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(workShift,
                                    Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            DomainModelTestUtil.update(workQueue,
                                    Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            break;
                        }
                    }
                }
            }

            // Changes the CHE to straddle kind and self-complete mode by writing ordinals straight
            // into its fields, then logs it in and makes it available under its short name.
            private void prepareStraddle(IEcn4Context inContext) {
                // change the CHE to straddle & self-complete mode
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // The kind and operating mode are stored as long ordinals, so reordering either
                // enum would change what these lines set.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.STRAD.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

                loginStraddle(inContext, liftChe.getShortName());
                //Make the straddle available
                becomeAvailableStraddle(inContext, liftChe.getShortName());
            }

            private void loginStraddle(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableStraddle(IEcn4Context inContext, String inCheId) {
                // Availability message: AVAL='A' marks the straddle available in the UNASSIGNED
                // pool, and the response is only checked for being non-null.
                String inputMsg = ""
                    + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                    + "  <che CHID='" + inCheId + "'>"
                    + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                    + "      <pool name='UNASSIGNED'/>"
                    + "    </user>"
                    + "  </che>"
                    + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Sends an idle-form dispatch request for the given container and expects the
            // FORM_EMPTY_TO_ORIGIN form back.
            private void assertDispatch(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String containerID = inContainerNaturalKey.value();
                String inputMsg = ""
                        + "<message type='2630' MSID='4' formId='FORM_IDLE'>"
                        + "  <che CHID='" + cheID + "' action='A'>"
                        + "    <container EQID='" + containerID + "'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            @SafeVarargs
            private final void assertWorkInstructionsAssignedToCHE(final IEcn4Context inContext, final CheNaturalKey inCHEid, final IKeyHolder<WorkInstruction>... inWIKeyHolders) {
                //Get CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
                TestCase.assertNotNull(che);

                boolean allWIMatch = true;
                for (IKeyHolder<WorkInstruction> keyHolder : inWIKeyHolders) {
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    TestCase.assertNotNull(workExecution);

                    WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
                    TestCase.assertNotNull(workAssignment);

                    Che assignedChe = workAssignment.getChe();
                    TestCase.assertNotNull(assignedChe);

                    // Matches on CHE id instead of object identity, so a separate instance of the
                    // same machine still counts as a match.
                    if (!workExecution.isDispatched(che) || !assignedChe.getCheId().equals(che.getCheId())) {
                        allWIMatch = false;
                        break;
                    }
                }

                TestCase.assertTrue(allWIMatch);
            }

            // Reports the straddle at the given row with action 'B' and expects
            // FORM_EMPTY_AT_ORIGIN back; this is the step that drives the swap checked afterwards.
            private void assertDriveEmptyToRow(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, String inPpos) throws Exception {
                String inputMsg = ""
                    + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                    + "  <che CHID='" + inCheNaturalKey + "' action='B'>"
                    + "    <position PPOS='" + inPpos + "'/>"
                    + "  </che>"
                    + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }
        };
        // Initialises the cache for the default test configuration and then runs execute against
        // it.
        template.initAndExecute();
    }

}
