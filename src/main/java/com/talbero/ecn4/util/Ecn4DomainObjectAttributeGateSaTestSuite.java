/*
 * Tests Ecn4DomainObjectAttributeGate inside a CacheTemplate. First, a WorkInstruction in the
 * PLANNED stage is updated to CARRY_COMPLETE on a separate thread while this thread blocks in
 * waitForRequired. The filter matches only that instruction's key in the completed stage, and the
 * test checks that the gate returned the updated object well before its 10-second timeout. Then
 * the gate is called inside a write action and inside a read action. Both calls must fail with an
 * IllegalStateException carrying a fixed message, which ActionResult captures instead of execute
 * throwing it.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests functionality of {@link Ecn4DomainObjectAttributeGate} for all its functions.
 * <p>
 * The gate must not be called from within a {@link AbstractReadAction} or {@link AbstractWriteAction}.
 * </p>
 * 
 * @see Ecn4DomainObjectAttributeGate
 */
@Test(groups = { "core" })
public class Ecn4DomainObjectAttributeGateSaTestSuite extends Ecn4TestCase {
    // TODO more tests, including timeout

    @NotNull
    private static final WorkExecutionMoveStage STAGE_START = WorkExecutionMoveStage.PLANNED;

    // The target stage for both the asynchronous update and the filter. It is compared by
    // identity, with == in the filter and assertSame at the end.
    @NotNull
    private static final WorkExecutionMoveStage STAGE_COMPLETE = WorkExecutionMoveStage.CARRY_COMPLETE;

    /**
     * Test methods of {@link Ecn4DomainObjectAttributeGate} for all its functions.
     */
    @Test
    public void testWaitFor() {
        // Every assertion runs inside execute, which initAndExecute at the end of the test drives
        // with a bootstrap.
        final CacheTemplate template = new CacheTemplate() {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // this instruction will be modified asynchronously, at which time the gate returns
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START,
                                                                                                                   context);
                // 10000 ms is the gate timeout. The update thread is passed timeoutInMs / 20 =
                // 500, and the join below waits up to 20000 ms.
                final int timeoutInMs = 10000;
                // The update runs on its own thread so that this thread is free to block in the
                // gate while the change happens.
                final Thread updateThread = WorkInstructionTestHelper.asynchUpdateWorkInstruction(context, workInstruction,
                                                                                                  STAGE_COMPLETE, timeoutInMs / 20);

                // The stopwatch starts after the update thread has been started, so it measures
                // mainly the time spent blocked in the gate.
                final StopWatch stopwatch = new StopWatch();
                stopwatch.start("staf command execution");

                // The gate is built on the same context whose domain model the update thread
                // changes.
                final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

                // wait at the gate, outside any read or write action as the gate requires; once the asynchronous
                // modification of the WorkInstruction has occurred, method accept() returns true and the wait call
                // returns before the timeout of timeoutInMs.
                final WorkInstruction finalObject = gate.waitForRequired(timeoutInMs,
                                                                         TimeUnit.MILLISECONDS,
                                                                         WorkInstruction.class,
                                                                         new AbstractWaitForFilter() {

                                                                             // accept decides which candidate releases the gate.
                                                                             // Any other WorkInstruction changed meanwhile is
                                                                             // ignored.
                                                                             @Override
                                                                             public boolean accept(@NotNull final IDomainObject inCandidate) {
                                                                                 final WorkInstruction workInstructionCandidate = (WorkInstruction) inCandidate;
                                                                                 // getWorkExecution can return null; the null check
                                                                                 // below makes such candidates simply not match
                                                                                 // instead of throwing.
                                                                                 final WorkExecution workExecutionCandidate = workInstructionCandidate.getWorkExecution();
                                                                                 // Matches only the same instruction key whose work
                                                                                 // execution has reached the completion stage.
                                                                                 return workInstructionCandidate.getKey()
                                                                                                                .equals(workInstruction.getKey())
                                                                                        && (workExecutionCandidate != null
                                                                                        && STAGE_COMPLETE == workExecutionCandidate.getMoveStageEnum());
                                                                             }

                                                                             @Override
                                                                             @NotNull
                                                                             public String describe() {
                                                                                 // The description is empty. The gate uses it only in
                                                                                 // the exception message built when no match arrives
                                                                                 // in time.
                                                                                 return "";
                                                                             }
                                                                         }, false);
                // Stopped right after the gate returns, so the measured time excludes the join
                // below.
                stopwatch.stop(); // the gate has returned already
                // The join is bounded so a stuck update thread cannot hang the test;
                // assertThreadNotAlive then reports it.
                updateThread.join(timeoutInMs * 2); // wait for the update thread to complete
                assertThreadNotAlive(updateThread);

                // A time below 10000 ms shows the gate was released by the match. On a timeout,
                // waitForRequired would have thrown before reaching this line.
                assertTrue("execution time must have been shorter than timeout, as expected stage has been reached. "
                           + stopwatch.shortSummary(), stopwatch.getTotalTime(TimeUnit.MILLISECONDS) < timeoutInMs);

                // waitForRequired throws rather than returning null, so this only guards the value
                // used next.
                assertNotNull(finalObject);
                final WorkExecution workExecution = finalObject.getWorkExecution();
                // The returned object must already show the completed stage, not the PLANNED stage
                // it started in.
                assertSame("the most recent stage is expected", STAGE_COMPLETE, workExecution.getMoveStageEnum());

                // call in wrong way
                final AbstractWriteAction<Void> action1 = new AbstractWriteAction<Void>(context) {

                    // Calling the gate while a write action holds access must be rejected by the
                    // gate's access check.
                    @Override
                    protected void run(final ActionResult<Void> inResult) throws Exception {
                        final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);
                        // The class and the always-true filter do not decide the outcome; the
                        // expected failure is the IllegalStateException raised because the call is
                        // made inside an action.
                        gate.waitForRequired(1, TimeUnit.SECONDS, WorkAssignment.class, new AbstractWaitForFilter() {

                            @Override
                            public boolean accept(final IDomainObject inCandidate) {
                                return true;
                            }

                            @Override
                            @NotNull
                            public String describe() {
                                return "";
                            }
                        }, false);
                    }
                };
                // execute does not throw here; the failure raised in run is stored in the returned
                // ActionResult.
                final ActionResult<Void> actionResult = action1.execute(); // execute in write action -> illegal call
                                                                           // attempt
                final Throwable throwable = actionResult.getException();
                assertNotNull(throwable);
                // The type is checked with instanceof, so a subclass of IllegalStateException
                // would also pass.
                assertTrue(throwable instanceof IllegalStateException);
                // The exact message is asserted, so changing the gate's wording breaks this test.
                assertEquals("Call must NOT be made within a read or write action", throwable.getMessage());

                // call in wrong way
                final AbstractReadAction<Void> action2 = new AbstractReadAction<Void>(context) {

                    // Read actions are rejected just like write actions.
                    @Override
                    protected void run(final ActionResult<Void> inResult) throws Exception {
                        final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);
                        gate.waitForRequired(1, TimeUnit.SECONDS, WorkAssignment.class, new AbstractWaitForFilter() {

                            @Override
                            public boolean accept(final IDomainObject inCandidate) {
                                return true;
                            }

                            @Override
                            @NotNull
                            public String describe() {
                                return "";
                            }
                        }, false);
                    }
                };
                // As above, the failure comes back through the ActionResult rather than being
                // thrown.
                final ActionResult<Void> actionResult1 = action2.execute(); // execute in read action -> illegal call
                                                                            // attempt
                final Throwable throwable1 = actionResult1.getException();
                assertNotNull(throwable1);
                assertTrue(throwable1 instanceof IllegalStateException);
                // The same message is expected for read actions as for write actions.
                assertEquals("Call must NOT be made within a read or write action", throwable1.getMessage());
            }
        };
        // Sets up the cache and runs execute; none of the checks above run without this call.
        template.initAndExecute();
    }
}
