/*
 * Exercises the default job-list sorter, taken from the context's job-list sort extension manager,
 * inside a bootstrap started by a cache template. It first sorts an empty list, then seeds four
 * containers, each with a work instruction. It sorts three of those instructions and checks the
 * resulting order. It then sets the fetch state of two instructions to 'P', moves one container's
 * update time back and appends the fourth instruction. The same list is sorted again and the 'P'
 * instructions are expected first. Each sort runs inside a read action, and its result is checked
 * so that an error raised inside the action fails the test.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the Priority sort based on the container update time.
 *
 */
@Test(groups={"core"})
public class PriorityJobListSortSaTestSuite extends Ecn4TestCase {
    // The whole scenario lives in the template's execute callback and only runs when
    // initAndExecute is called at the end of this method.
    @Test
    public void testSort() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                IExtensionManager<IJobListSorter> jobListSortManager = context.getExtensionManagerRegistry().getJobListSortManager();
                // The sorter is held in a final local so both anonymous read actions can capture
                // it, and it is passed to Collections.sort as the comparator of work instructions.
                final IJobListSorter joblistSorter = jobListSortManager.getDefault(context);
                // sort an empty list
                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // An empty list gives the comparator nothing to compare, so this step only
                        // checks that a sort inside a read action completes without a reported
                        // error.
                        List<WorkInstruction> collectionToSort = Collections.emptyList();
                        Collections.sort(collectionToSort, joblistSorter);
                    }
                };
                // Running the action returns a result rather than throwing, so
                // throwExceptionIfExists is what turns a failure inside run into a test failure.
                ActionResult<Void> joblistSortResult = readAction.execute();
                joblistSortResult.throwExceptionIfExists();

                // The first argument matches the key later read through
                // WORK_INSTRUCTION_KEY_HOLDER_4, and the container natural key ties this
                // instruction to its own container; the remaining values are passed as they stand.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");

                final List<WorkInstruction> workInstructionArray = new ArrayList<>();
                // Each created instruction is read back by key, and assertNotNull confirms that
                // the creation step above produced it before it is used in a sort.
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                TestCase.assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                TestCase.assertNotNull(workInstruction6);
                WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
                TestCase.assertNotNull(workInstruction7);

                // initial joblist order, using default EC_STATE_FETCH
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction4);
                // This action captures the list itself, not a copy, so it is executed twice: the
                // second run sorts the list as changed by the updates and the append below.
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };

                ActionResult<Void> sortEcStateResult = readAction2.execute();
                sortEcStateResult.throwExceptionIfExists();

                // Starting from the insertion order 6, 5, 4 with no fetch state changed, the
                // sorter is expected to give 4, 5, 6.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                // Change the EC_STATE_FETCH to 'P'
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, Character.valueOf('P')), context);

                // Add WI_7 to joblist
                workInstructionArray.add(workInstruction7);

                // WI_7 also gets fetch state 'P', so two of the four instructions share it for the
                // second sort.
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, Character.valueOf('P')), context);

                // Looked up by the same natural key used when WI_7 was created, so the update-time
                // change applies to WI_7's container.
                Container container7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(WI_7_CONTAINER_ID), context);
                DomainModelTestUtil.update(container7, Collections.singletonMap(ContainerArgoBizMetafield.UPDATE_TIME, TimeUtils.EARLIEST_REASONABLE_DATE), context);

                // WIs with EC_STATE_FETCH 'P' are expected first
                ActionResult<Void> sortContainerUpdateTimeResult = readAction2.execute();
                sortContainerUpdateTimeResult.throwExceptionIfExists();

                // Expected order is 6, 7, 4, 5: both 'P' instructions come ahead of 4 and 5, 6
                // precedes 7 even though 7's container now has the earliest update time, and 4
                // still precedes 5 as in the first sort.
                TestCase.assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(0).getKey());
                TestCase.assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(1).getKey());
                TestCase.assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(2).getKey());
                TestCase.assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(3).getKey());
            }
        };
        template.initAndExecute();

    }

    // These keys equal the first argument given to createContainerAndWorkInstruction for each
    // instruction, which is how the assertions identify them.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907L);

    // Container ids used as natural keys both when creating the containers and when looking up
    // container 7.
    private static final String WI_4_CONTAINER_ID = "TEST0000004";
    private static final String WI_5_CONTAINER_ID = "TEST0000005";
    private static final String WI_6_CONTAINER_ID = "TEST0000006";
    private static final String WI_7_CONTAINER_ID = "TEST0000007";


}
