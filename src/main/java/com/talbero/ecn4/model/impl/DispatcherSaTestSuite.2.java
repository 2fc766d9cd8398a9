package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * These tests run the dispatcher against the default test cache. They check the assignment it
 * creates, the instructions attached to it, and the limit on how many jobs one CHE may hold.
 */
@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Keys 9904 to 9910 match the ids passed to createContainerAndWorkInstruction in the
     * max-dispatch tests. They only resolve after those calls have run inside the test. The two
     * negative keys must already exist in the default configuration, as the lookups in the other
     * tests assert.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2
            = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3
            = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_10 = WorkInstructionKeyHolder.get(9910L);

    @Test
    public void testDispatchToNonAsc() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("151");
        // These are the same keys as the WORK_INSTRUCTION_KEY_HOLDER_2 and _3 constants, declared
        // locally for this test.
        final IKeyHolder<WorkInstruction> keyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
        final IKeyHolder<WorkInstruction> keyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
                TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS",
                        ((AemsManager)context.getAscService()).getOrderProcessor().isAsc(che));

                // Each dispatch test puts the CHE into WORKING before calling the dispatcher.
                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                // Starting with no assignments lets getFirstDomainObject below return the one the
                // dispatch created, and not some earlier one.
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(keyHolder1);
                keyHolders.add(keyHolder2);
                // The dispatch asks for two instructions at once. Both must come back on one new
                // assignment in INITIAL status.
                dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                        Boolean.valueOf(false));

                final WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(newWorkAssignment);
                TestCase.assertEquals(cheNaturalKey, newWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(WorkAssignmentStatus.INITIAL, newWorkAssignment.getStatusEnum());

                // The instructions are read inside a read action on the context, not directly from
                // the assignment.
                List<WorkInstruction> workInstructions = context.runReadAction(new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() {
                        return newWorkAssignment.getWorkInstructions(context);
                    }
                });

                // Keys are collected and checked with contains rather than by position, so the
                // assertions do not depend on the order the assignment returns its instructions
                // in.
                IKeyHolder<WorkInstruction> foundWINaturalkey1 = workInstructions.get(0).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey2 = workInstructions.get(1).getKeyHolder();
                List<IKeyHolder<WorkInstruction>> foundWINaturalKeys = Arrays.asList(foundWINaturalkey1, foundWINaturalkey2);

                TestCase.assertEquals(2, workInstructions.size());
                TestCase.assertTrue(foundWINaturalKeys.contains(keyHolder1));
                TestCase.assertTrue(foundWINaturalKeys.contains(keyHolder2));
            }
        };
        // initAndExecute sets up the cache and runs the execute body above. The test's assertions
        // run only through this call.
        template.initAndExecute();
    }

    @Test
    public void testDispatchOnFetchUnderWay() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("151");
        final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                // The CHE is put into WORKING before dispatch, as in the other tests.
                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                // With no prior assignments, the first assignment found after the dispatch must be
                // the one it produced.
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The execution is given a move stage before dispatch. The assertion after
                // dispatch checks that the instruction ends up in FETCH_UNDERWAY.
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
                        Long.valueOf(5L)), context);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(keyHolder);
                // Exactly one instruction is dispatched, so the resulting assignment should hold
                // exactly one.
                dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                        Boolean.valueOf(false));

                final WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(newWorkAssignment);
                TestCase.assertEquals(cheNaturalKey, newWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(WorkAssignmentStatus.INITIAL, newWorkAssignment.getStatusEnum());

                // The instructions are read under a read action, as in the other tests.
                List<WorkInstruction> workInstructions = context.runReadAction(new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() {
                        return newWorkAssignment.getWorkInstructions(context);
                    }
                });

                WorkInstruction workInstruction1 = workInstructions.get(0);

                // This assertion is made on the instruction read back through the new assignment,
                // not on the local object updated before the dispatch.
                TestCase.assertEquals("WorkExecution move stage should be fetch under way", workInstruction1.getWorkExecution().getMoveStageEnum(),
                        WorkExecutionMoveStage.FETCH_UNDERWAY);

                IKeyHolder<WorkInstruction> foundWINaturalKey1 = workInstruction1.getKeyHolder();
                List<IKeyHolder<WorkInstruction>> foundWINaturalKeys = Arrays.asList(foundWINaturalKey1);

                TestCase.assertEquals(1, workInstructions.size());
                TestCase.assertTrue(foundWINaturalKeys.contains(keyHolder));
            }
        };
        // The test body above runs only through this call.
        template.initAndExecute();
    }

    @Test
    public void testDoMaxAllowedDispatchesCheckWithExistingWorkAssignment() {
        // CHE 720 is used for both max-dispatch tests. Each test sets its kind itself, not relying
        // on the stored value.
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);

                Map<MetafieldId, Long> cheMetaFieldMap = new HashMap<MetafieldId, Long>();
                // The kind is overwritten so the CHE is non-automated, as asserted below. This
                // keeps the dispatch off the automated path.
                cheMetaFieldMap.put(CheBizMetafield.CHE_KIND, 3L);
                // The maximum weight is set only in this test. The test without an existing
                // assignment changes the kind alone.
                cheMetaFieldMap.put(CheBizMetafield.MAXIMUM_WEIGHT, 21000L);
                DomainModelTestUtil.update(che, cheMetaFieldMap, context);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(3L, che.getCheKind().longValue());
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));

                // The CHE is put into WORKING before either dispatch call.
                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                // Starting with no assignments makes the first dispatch below create a fresh one.
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();

                // Create the additional containers and work instructions to dispatch
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904, 4, 1, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905, 5, 1, ContainerNaturalKey.get("TEST0000005"), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906, 6, 1, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907, 7, 1, ContainerNaturalKey.get("TEST0000007"), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908, 8, 1, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909, 9, 1, ContainerNaturalKey.get("TEST0000009"), "338C10.A");
                // Instruction 9910 is created here but left out of the first dispatch. It is used
                // only as the ninth instruction that pushes the count over the limit.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9910, 9, 1, ContainerNaturalKey.get("TEST0000010"), "338C09.A");

                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_2);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_3);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_4);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_5);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_6);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_7);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_8);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_9);


               dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                        Boolean.valueOf(false));

                // The first dispatch creates this assignment. The second dispatch below is
                // expected to count against it, which is what separates this test from the one
                // without an existing assignment.
                final WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(newWorkAssignment);
                TestCase.assertEquals(cheNaturalKey, newWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(WorkAssignmentStatus.INITIAL, newWorkAssignment.getStatusEnum());

                // The instructions are read under a read action before their keys are inspected.
                List<WorkInstruction> workInstructions = context.runReadAction(new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() {
                        return newWorkAssignment.getWorkInstructions(context);
                    }
                });

                IKeyHolder<WorkInstruction> foundWINaturalkey1 = workInstructions.get(0).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey2 = workInstructions.get(1).getKeyHolder();  
                IKeyHolder<WorkInstruction> foundWINaturalkey3 = workInstructions.get(2).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey4 = workInstructions.get(3).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey5 = workInstructions.get(4).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey6 = workInstructions.get(5).getKeyHolder();  
                IKeyHolder<WorkInstruction> foundWINaturalkey7 = workInstructions.get(6).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey8 = workInstructions.get(7).getKeyHolder();

                List<IKeyHolder<WorkInstruction>> foundWINaturalKeys
                        = Arrays.asList(foundWINaturalkey1, foundWINaturalkey2, foundWINaturalkey3,
                    foundWINaturalkey4, foundWINaturalkey5, foundWINaturalkey6, foundWINaturalkey7, foundWINaturalkey8);

                // Exactly eight instructions are accepted here, which shows that a dispatch at the
                // limit passes. Only the ninth one, added below, should trip the check.
                TestCase.assertEquals(8, workInstructions.size());

                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_2));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_3));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_4));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_5));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_6));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_7));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_8));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_9));
                // This confirms the extra instruction has not been assigned yet, so the later
                // rejection is caused only by adding it.
                TestCase.assertFalse(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_10));

                // One more WI exceeds the maximum, so the dispatch should be rejected.
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_10);

                String errMessage = null;
                try {
                    dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                            Boolean.valueOf(false));
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (Throwable e) {
                    // The rejection is read from the cause of the thrown error, so the check
                    // depends on the dispatcher's failure arriving wrapped in another exception.
                    // If it were thrown directly, getCause() would be null and the message check
                    // would not be reached.
                    errMessage = e.getCause().getMessage();
                }
                TestCase.assertNotNull(errMessage);
                // Both max-dispatch tests match this message text, so changing the limit or the
                // wording in the dispatcher means updating both assertions.
                TestCase.assertTrue(errMessage.contains("reached maximum of 8 dispatched jobs at a time."));
            }
        };
        // The test body above runs only through this call.
        template.initAndExecute();
    }

    @Test
    public void testDoMaxAllowedDispatchesCheckWithOutExistingWorkAssignment() {
        // Same CHE as the test with an existing assignment, but here all nine instructions go in
        // one call.
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                // As in the test with an existing assignment, the kind is forced so that the CHE
                // is not automated equipment.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.CHE_KIND,
                        Long.valueOf(3L)), context);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(3L, che.getCheKind().longValue());
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));

                // The CHE is put into WORKING before the dispatch call.
                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                // No assignment exists, so the single dispatch below is the only source of the
                // count that exceeds the limit.
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();

                // Create the additional containers and work instructions to dispatch
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904, 4, 1, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905, 5, 1, ContainerNaturalKey.get("TEST0000005"), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906, 6, 1, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907, 7, 1, ContainerNaturalKey.get("TEST0000007"), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908, 8, 1, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909, 9, 1, ContainerNaturalKey.get("TEST0000009"), "338C10.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9910, 9, 1, ContainerNaturalKey.get("TEST0000010"), "338C09.A");

                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_2);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_3);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_4);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_5);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_6);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_7);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_8);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_9);

                // Nine WIs in a single dispatch exceed the maximum, so the dispatch should be rejected
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_10);

                String errMessage = null;
                try {
                    dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                            Boolean.valueOf(false));
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (Throwable e) {
                    errMessage = e.getCause().getMessage();
                }
                TestCase.assertNotNull(errMessage);
                TestCase.assertTrue(errMessage.contains("reached maximum of 8 dispatched jobs at a time."));
            }
        };
        // The test body above runs only through this call.
        template.initAndExecute();
    }
}
