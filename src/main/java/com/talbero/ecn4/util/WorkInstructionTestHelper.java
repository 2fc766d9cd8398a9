/*
 * Test helpers that insert, update or remove a work instruction, each inside its own
 * AbstractWriteAction run through execute() on the context, with the action's result checked by
 * the calling thread. The asynch variants run the same steps on a new, already started thread
 * after optional millisecond delays, so a test can make writes overlap with work it does itself
 * and then join the returned thread. The update path reads the current version of the instruction
 * before it changes the move stage of its work execution.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.xpscache.util.CacheHelper;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class WorkInstructionTestHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private WorkInstructionTestHelper() {
    }


    /**
     * Starts a thread that waits inDelay ms (none if zero or negative) and then runs
     * updateWorkInstruction; an exception thrown in that thread is not passed to the caller, who
     * sees only the Thread object.
     */
    public static Thread asynchUpdateWorkInstruction(
            @NotNull final IEcn4Context inContext,
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final WorkExecutionMoveStage inMoveStageToBeUpdated,
            final int inDelay) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                delayIfNeeded(inDelay);
                updateWorkInstruction(inWorkInstruction, inMoveStageToBeUpdated, inContext);
            }
        });
        // The thread is already running when it is returned, so the caller should join it rather
        // than start it.
        thread.start();
        return thread;
    }


    /**
     * Runs insert and then update on one background thread, so the update never starts before the
     * insert has returned; for example, delays 0 and 500 insert at once and then wait about 500 ms
     * before the update.
     */
    public static Thread asynchInsertThenUpdateWorkInstruction(
            @NotNull final IEcn4Context inContext,
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final WorkExecutionMoveStage inMoveStageToBeUpdated,
            final int inInsertDelay,
            final int inUpdateDelay) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                delayIfNeeded(inInsertDelay);
                insertWorkInstruction(inWorkInstruction, inContext);
                delayIfNeeded(inUpdateDelay);
                updateWorkInstruction(inWorkInstruction, inMoveStageToBeUpdated, inContext);
            }
        });
        thread.start();
        return thread;
    }


    /**
     * Changes the move stage on the work execution of the stored current version, not on the
     * passed-in instance, so a stale copy in the test still updates the latest row.
     */
    public static void updateWorkInstruction(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final WorkExecutionMoveStage inMoveStageToBeUpdated,
            @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                LOGGER.info("Start updating work instruction...");
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                // Reads the current version again inside the write action, so the change applies
                // to what is stored now.
                WorkInstruction currentVersion = workInstructionHandler.getCurrentVersion(inWorkInstruction);
                // Fails the test with an assertion error if no current version is found, for
                // example when the instruction was never inserted.
                Assert.assertNotNull(currentVersion);
                WorkExecution workExecution = currentVersion.getWorkExecution();
                workExecution.setMoveStageEnum(inMoveStageToBeUpdated, false);

                IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();

                // The change is saved through the work execution mapper only; the work instruction
                // itself is not written.
                workExecutionMapper.update(workExecution);
                LOGGER.info("...done updating work instruction");
            }

        };
        // execute() runs the action synchronously, and the result is checked at once so a failure
        // in run reaches the test thread.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    /**
     * Adds the given instance through the work instruction mapper with Updater.ECN4, in its own
     * write action.
     */
    public static void insertWorkInstruction(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                LOGGER.info("Start inserting work instruction...");
                IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
                workInstructionMapper.add(inWorkInstruction, Updater.ECN4);
                LOGGER.info("...done inserting work instruction");
            }

        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    /**
     * Mirror of insertWorkInstruction, calling remove on the mapper with the same Updater.ECN4
     * value.
     */
    public static void removeWorkInstruction(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                LOGGER.info("Start removing work instruction...");
                IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
                workInstructionMapper.remove(inWorkInstruction, Updater.ECN4);
                LOGGER.info("...done removing work instruction");
            }

        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    /**
     * Values of zero or less skip the sleep entirely, so zero means no delay, and negative values
     * do not reach sleepMillis.
     */
    public static void delayIfNeeded(int inInsertDelay) {
        if (inInsertDelay > 0) {
            CacheHelper.sleepMillis(inInsertDelay);
        }
    }


    /**
     * Read only when an action runs, so declaring it after the methods has no effect on startup
     * order.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkInstructionTestHelper.class);

}
