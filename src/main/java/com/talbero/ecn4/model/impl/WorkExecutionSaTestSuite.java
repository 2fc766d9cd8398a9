/*
 * TestNG checks in the "core" group for how a WorkExecution finds its WorkInstruction and where
 * its group id comes from. Each test builds an anonymous CacheTemplate whose execute method wraps
 * the assertions in an AbstractWriteAction. It runs that action and rethrows anything captured in
 * its ActionResult, so failed assertions reach the runner. Calling initAndExecute starts the whole
 * sequence. Both tests share one fixed work instruction key holder and one container natural key,
 * both declared at the end of the class.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test for {@link WorkExecution}.
 *
 */
@Test(groups = "core")
public class WorkExecutionSaTestSuite extends Ecn4TestCase {

    /**
     * Test that WorkInstruction is associated with a WorkExecution.
     */
    public void testGetWorkInstruction() {
        // The template's initAndExecute call below prepares the cache and then invokes this
        // execute method with a bootstrap.
        CacheTemplate template = new CacheTemplate() {
            // Test retrieving WorkInstruction from WorkExecution.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // The checks run inside the action's run method, so any exception is recorded in
                // the ActionResult instead of escaping execute directly.
                final AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        // The execution is created under the same key that the work instruction
                        // will use later, but no instruction exists yet, which the null assertion
                        // below relies on.
                        final WorkExecution workExecution = DomainModelTestUtil.createNewWorkExecution(context, _workInstructionKeyHolder.getKey());
                        TestCase.assertNotNull(workExecution);

                        // Should be no WorkInstruction associated with WorkExecution
                        TestCase.assertNull("No WorkInstruction associated with WorkExecution",
                                workExecution.getWorkInstruction(context));

                        // Both the container gkey and pkey are set to the instruction key itself.
                        // The literal suffixes make the sequence a Long (3) and the move number a
                        // Double (1.0), because the map accepts any Object.
                        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                        wiValues1.put(WorkInstructionBizMetafield.CONTAINER_GKEY, _workInstructionKeyHolder.getKey());
                        wiValues1.put(WorkInstructionBizMetafield.CONTAINER_PKEY, _workInstructionKeyHolder.getKey());
                        wiValues1.put(WorkInstructionBizMetafield.SEQUENCE, 3L);
                        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1D);

                        // Create a WorkInstruction with the same key as the WorkExecution.
                        DomainModelTestUtil.createNewWorkInstruction(context,
                                _workInstructionKeyHolder.getKey(), wiValues1);

                        // The same workExecution object is queried again without reloading, so the
                        // lookup must resolve through the shared key to find the instruction
                        // created after it.
                        TestCase.assertNotNull("WorkInstruction should be associated with WorkExecution",
                                workExecution.getWorkInstruction(context));
                    }
                };

                // The action's outcome and any captured error come back here instead of
                // propagating out of run.
                final ActionResult<Void> result = action.execute();
                // Without this rethrow, a failed assertion inside run would stay in the result and
                // the test would pass.
                result.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }

    /**
     * Test that WorkExecution groupId comes from the associated Container.
     */
    @Test
    public void testGetGroupId() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();

                        // This creates a container with the shared natural key together with a
                        // work instruction under the shared key; the values 3, 1 and "5W03C.1" are
                        // passed through as given.
                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, _workInstructionKeyHolder.getKey(),
                                3L, 1L, _containerNaturalKey, "5W03C.1");
                        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                _workInstructionKeyHolder.getKey(), context);
                        TestCase.assertNotNull(workInstruction);

                        // The execution is reached from the instruction here, not created
                        // separately as in the first test.
                        final WorkExecution workExecution = workInstruction.getWorkExecution();
                        TestCase.assertNotNull(workExecution);
                        // The expected group id is the long value of this container's key.
                        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey, context);
                        // Test WorkExecution has groupid from its Container
                        TestCase.assertEquals("WorkExecution should use associated Unit groupId",
                                container.getKey().longValue(), workExecution.getGroupId(context));
                    }
                };

                final ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }

    /**
     * One fixed negative key shared by both tests, naming the instruction and its execution.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder =
            WorkInstructionKeyHolder.get(-1126587081L);
    /**
     * The natural key by which the second test creates the container and then reads it back.
     */
    private final ContainerNaturalKey _containerNaturalKey = ContainerNaturalKey.get("TEST0000004");

}
