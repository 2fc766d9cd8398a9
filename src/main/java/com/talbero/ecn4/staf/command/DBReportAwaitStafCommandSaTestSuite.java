/*
 * Exercises DBReportAwaitStafCommand, which waits up to a timeout for an entity in a named table
 * to reach given attribute values, or to exist, or to be deleted, and then reports on it. Each
 * cache-backed test builds a CacheTemplate whose execute override gets a context from the
 * bootstrap, creates the command through createCommand, and often starts a helper thread that
 * inserts, updates or removes the entity while execute blocks. Elapsed time is measured around
 * execute and compared with the timeout, after both pass through the ClockTestUtil adjustment
 * helpers. This tells whether the command returned early because the condition held, or waited out
 * the whole timeout. The returned text is then checked against the expected report format.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcUser;
import com.talbero.ecn4.model.impl.EcUserNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.ClockTestUtil;
import com.talbero.ecn4.util.WorkInstructionTestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The TestNG group "staf" on the class puts every test method here in that group.
 */
@Test (groups = "staf")
public class DBReportAwaitStafCommandSaTestSuite extends Ecn4TestCase {

    // Needs no cache: the timeout string is parsed when the command is created.
    @Test
    public void testWrongTimeout() {
        try {
            Ecn4Context context = createEcn4Context();
            // "2000ms" is not a plain number, so parsing the timeout throws NumberFormatException,
            // and the test expects exactly that exception.
            DBReportAwaitStafCommand.createCommand("2000ms", "work.instructions",
                "TEST0000001 wq seq",
                Arrays.asList("att", "val"), context);
            fail("should throw NFE");
        } catch (NumberFormatException nfe) {
            // expected behaviour
        }
    }

    // A single value with no attribute partner must be rejected. Because creation and execute
    // share the try block, the IllegalArgumentException may come from either one.
    @Test
    public void testNumberOfAttributeValuePairs() {
        try {
            Ecn4Context context = createEcn4Context();
            // "2000" parses cleanly here, so any failure comes from the lone "val" entry and not
            // from the timeout.
            DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand("2000",
                "work.instructions", "TEST0000001 wq seq",
                Arrays.asList("val"), context);
            command.execute();
            fail("should throw IAE");
        } catch (IllegalArgumentException iae) {
            // expected behaviour
        }
    }

    // Awaits a parameter row in the "parms" table whose current value is expected to match
    // already, so execute returns the report at once.
    @Test
    public void testAwaitEcParameter() {
        // The anonymous CacheTemplate holds the test body; initAndExecute drives the overridden
        // execute with a bootstrap whose context the command reads.
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                final int timeoutInMs = 500;
                final String tableName = "parms";
                final String entityKey = "ECPRM1";
                // The list is read as alternating attribute name and expected value: here
                // attribute GENSST must equal "3".
                List<String> entityAttrValPairs = Arrays.asList("GENSST", "3");
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey, entityAttrValPairs, context);
                String commandResult = command.execute();
                // The report format is two spaces, the attribute name, a colon, a space and the
                // current value, so one pair gives "  GENSST: 3".
                TestCase.assertEquals("  GENSST: 3", commandResult);
            }
        };
        t.initAndExecute();
    }

    // Awaits a stage that is never reached, so the command must wait out the full 500 ms and then
    // report the value it still sees.
    @Test
    public void testAwaitWithTimeout() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                // Picks an instruction in the start stage. Nothing moves it to the complete stage,
                // which is why the wait cannot succeed early.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                final int timeoutInMs = 500;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                // STAGE_COMPLETE is turned into its text form, because the command compares
                // against text values.
                List<String> entityAttrValPairs = Arrays.asList(
                    "MSTG", STAGE_COMPLETE.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), entityAttrValPairs, context);

                // nanoTime is taken right before execute, so the measured span covers only the
                // blocking wait.
                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                // Reaching at least the adjusted 500 ms shows the command waited for the timeout
                // instead of returning early.
                assertGreaterThanOrEqual("execution time must have been longer than timeout.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                // On timeout the command still reports the attribute's current value, here the
                // start stage, and does not return an error.
                TestCase.assertEquals("since timeout occured before a new value has been set, the old stage is expected",
                    "  MSTG: " + STAGE_START.getStafString(), commandResult);
            }
        };
        t.initAndExecute();
    }

    // A helper thread changes the stage while the command waits, so the command should return well
    // before its long 10000 ms timeout.
    @Test
    public void testAwaitWithRightStatusAfterSomeTime() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                // The 10000 ms timeout sits far above the 500 ms given to the update helper, so
                // slow scheduling cannot make the test fail on time.
                final int timeoutInMs = 10000;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> entityAttrValPairs = Arrays.asList(
                    "MSTG", STAGE_COMPLETE.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), entityAttrValPairs, context);

                // The helper thread is started before execute, and 500 is the delay it is given
                // before writing the complete stage.
                Thread updateThread = WorkInstructionTestHelper.asynchUpdateWorkInstruction(context, workInstruction, STAGE_COMPLETE, 500);
                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                // The join is bounded at 20000 ms so a stuck helper cannot hang the suite, and
                // assertThreadNotAlive then fails the test if it is still running.
                updateThread.join(20000);
                assertThreadNotAlive(updateThread);
                // Finishing under the adjusted 10000 ms shows the command noticed the update and
                // stopped waiting.
                assertLessThan("execution time must have been shorter than timeout, as expected stage has been reached.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                TestCase.assertEquals("the most recent stage is expected",
                    "  MSTG: " + STAGE_COMPLETE.getStafString(), commandResult);
            }
        };
        t.initAndExecute();
    }

    // Covers conditions that already hold when the wait starts, on three kinds of targets: a
    // work-instruction attribute, a container attribute in another table, and a deletion of a
    // container that never existed.
    @Test
    public void testAwaitWithRightStatusFromTheBeginning() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                final int timeoutInMs = 500;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> entityAttrValPairs = Arrays.asList(
                    "MSTG", STAGE_COMPLETE.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), entityAttrValPairs, context);
                // The stage is set synchronously before execute, so the awaited value is present
                // from the start and the command should return almost at once.
                WorkInstructionTestHelper.updateWorkInstruction(workInstruction, STAGE_COMPLETE, context);
                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                // Coming in under the 500 ms timeout is the proof that no waiting took place.
                assertLessThan(
                    "execution time must have been shorter than timeout, as expected stage has been there from the beginning.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                TestCase.assertEquals("the stage, that has been right from the beginning is expected",
                    "  MSTG: " + STAGE_COMPLETE.getStafString(),
                    commandResult);

                // check, that awaiting an attribute of another table works as well:
                // we need a work instruction that has a container, to get a container identifier
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
                    WorkInstruction.class,
                    new IDomainObjectFilter<WorkInstruction>() {
                        // The filter keeps only instructions that have a container, because the
                        // next check needs the container's natural key.
                        @Override
                        public boolean accept(WorkInstruction inCandidate) {
                            return inCandidate.getContainer() != null;
                        }
                    },
                    context);
                // If no instruction with a container exists, the second check cannot run, so the
                // test fails here with a clear message.
                TestCase.assertNotNull(workInstruction2);
                final Container container = workInstruction2.getContainer();
                final int timeoutInMs2 = 500;
                final String tableName2 = "containers";
                // Containers are addressed by the value of their natural key, while work
                // instructions above use the key holder's string form.
                ContainerNaturalKey entityKey2 = container.getNaturalKey();
                List<String> entityAttrValPairs2 = Arrays.asList(
                    "PPOS", workInstruction2.getLocSlot());
                // The expected PPOS value is the instruction's location slot, so the test relies
                // on the container's PPOS already equalling that slot.
                final DBReportAwaitStafCommand command2 = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs2),
                    tableName2, entityKey2.value(), entityAttrValPairs2, context);
                long startInNano2 = System.nanoTime();
                String commandResult2 = command2.execute();
                long measuredTime2 = ClockTestUtil.adjustMeasuredTime(startInNano2, System.nanoTime(), TimeUnit.NANOSECONDS);
                assertLessThan(
                    "execution time must have been shorter than timeout, as expected stage has been there from the beginning.",
                    measuredTime2, ClockTestUtil.adjustTimeoutTime(timeoutInMs2, TimeUnit.MILLISECONDS, 1));
                // The report for the container follows the same "  NAME: value" format as for work
                // instructions.
                TestCase.assertEquals("the stage, that has been right from the beginning is expected",
                    "  PPOS: " + workInstruction2.getLocSlot(),
                    commandResult2);

                // check, that awaiting any deletion of an object works as well:
                // no container exists for "-unknown-", so it counts as deleted from the beginning
                ContainerNaturalKey containerKey = ContainerNaturalKey.get("-unknown-");
                // Looks up the "-unknown-" key and asserts that nothing comes back, which is the
                // precondition for the deletion check below.
                Container unknownContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerKey, context);
                TestCase.assertNull(unknownContainer);
                final int timeoutInMs3 = 500;
                final String tableName3 = "containers";
                // A lone "DELETED" entry requests a wait for the object to be absent, unlike the
                // name and value pairs that attribute checks pass.
                final DBReportAwaitStafCommand command3 = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs3),
                    tableName3, containerKey.value(), Arrays.asList("DELETED"), context);
                long startInNano3 = System.nanoTime();
                String commandResult3 = command3.execute();
                long measuredTime3 = ClockTestUtil.adjustMeasuredTime(startInNano3, System.nanoTime(), TimeUnit.NANOSECONDS);
                assertLessThan(
                    "execution time must have been shorter than timeout, as expected object has been deleted beforehand.",
                    measuredTime3, ClockTestUtil.adjustTimeoutTime(timeoutInMs3, TimeUnit.MILLISECONDS, 1));
                // The expected text comes from the command's own formatDeletionMessage with a null
                // third argument, so the test follows that method's format instead of fixing a
                // literal.
                TestCase.assertEquals("the stage, that has been right from the beginning is expected",
                    DBReportAwaitStafCommand.formatDeletionMessage(tableName3, containerKey.value(), null),
                    commandResult3);

            }
        };
        t.initAndExecute();
    }

    // The instruction is removed first and then re-inserted and updated by a helper thread, so the
    // command must keep waiting through the object's absence. A second part waits for a user to be
    // deleted.
    @Test
    public void testAwaitWithEventAfterSomeTime() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                // Removing the instruction before the command is created means execute starts with
                // no object for this key.
                WorkInstructionTestHelper.removeWorkInstruction(workInstruction, context);
                final int timeoutInMs = 10000;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> entityAttrValPairs = Arrays.asList(
                    "MSTG", STAGE_COMPLETE.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), entityAttrValPairs, context);

                // The two 500 values are the insert and update delays given to the helper, both
                // well inside the 10000 ms timeout.
                Thread updateThread = WorkInstructionTestHelper.asynchInsertThenUpdateWorkInstruction(context, workInstruction, STAGE_COMPLETE, 500, 500);
                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                updateThread.join(20000);
                assertThreadNotAlive(updateThread);
                // Returning early shows that an insert followed by an update to the awaited stage
                // ends the wait.
                assertLessThan("execution time must have been shorter than timeout, as expected stage has been reached before.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                TestCase.assertEquals("the stage has been updated after an insert",
                    "  MSTG: " + STAGE_COMPLETE.getStafString(), commandResult);

                // check, that awaiting any deletion of an object works as well
                EcUser ecUser = DomainObjectHandlerTestUtil.getFirstDomainObject(EcUser.class, context);
                // Fails the test if no user exists, since the deletion wait needs a real key.
                TestCase.assertNotNull(ecUser);
                final int timeoutInMs4 = 10000;
                final String tableName4 = "ec.users";
                EcUserNaturalKey userKey = ecUser.getNaturalKey();
                final DBReportAwaitStafCommand command4 = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs4),
                    tableName4, userKey.value(), Arrays.asList("DELETED"), context);
                // This thread removes the user after about a second. It captures ecUser and
                // context, which works because both locals are effectively final.
                Thread updateThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // wait a little so that the awaiting command has started
                        WorkInstructionTestHelper.delayIfNeeded(1000);
                        // The removal is done inside a write action running on the shared context,
                        // the same way the helpers make their changes.
                        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
                            @Override
                            protected void run(ActionResult<Void> inResult) {
                                context.getEcUserMapper().remove(ecUser, Updater.ECN4);
                            }
                        };
                        // The action is run on this helper thread, and checking its result means a
                        // failed removal does not pass silently.
                        ActionResult<Void> result = action.execute();
                        result.throwExceptionIfExists();
                    }
                });
                // The thread starts just before execute, and its 1000 ms delay gives the command
                // time to begin waiting before the user disappears.
                updateThread2.start();
                long startInNano2 = System.nanoTime();
                String commandResult2 = command4.execute();
                long measuredTime2 = ClockTestUtil.adjustMeasuredTime(startInNano2, System.nanoTime(), TimeUnit.NANOSECONDS);
                updateThread2.join(20000);
                assertThreadNotAlive(updateThread2);
                // The 10000 ms bound here is numerically the same as timeoutInMs4, the timeout
                // this command actually uses.
                assertLessThan("execution time must have been shorter than timeout, as expected stage has been reached before.",
                    measuredTime2, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                // A completed deletion wait reports through formatDeletionMessage for the users
                // table and key, with a null third argument.
                TestCase.assertEquals(
                    DBReportAwaitStafCommand.formatDeletionMessage(tableName4, userKey.value(), null),
                    commandResult2);

            }
        };
        t.initAndExecute();
    }

    // The insert (500 ms) falls inside the 1000 ms timeout and the update (2000) falls outside it,
    // so the object exists but never reaches the awaited stage in time.
    @Test
    public void testAwaitWithInsertAfterSomeTimeButUpdateAfterTimeout() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                WorkInstructionTestHelper.removeWorkInstruction(workInstruction, context);
                final int timeoutInMs = 1000;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> entityAttrValPairs = Arrays.asList(
                    "MSTG", STAGE_COMPLETE.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), entityAttrValPairs, context);

                // Delays of 500 and 2000 place the insert before the timeout and the stage update
                // after it.
                Thread updateThread = WorkInstructionTestHelper.asynchInsertThenUpdateWorkInstruction(context, workInstruction, STAGE_COMPLETE, 500, 2000);
                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                updateThread.join(20000);
                // Waiting the full timeout shows the insert alone did not end the wait, because
                // the attribute still had the wrong value.
                assertGreaterThanOrEqual("execution time must have been longer than timeout, as update occurs after timeout.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                // The report shows the start stage: the re-inserted object kept its initial stage
                // until after the command returned.
                TestCase.assertEquals("the object has been inserted, but still has its initial state, because a timeout occured",
                    "  MSTG: " + STAGE_START.getStafString(), commandResult);
            }
        };
        t.initAndExecute();
    }


    // Both the insert (1500) and the update (2500) come after the 500 ms timeout, so the object
    // never exists while the command waits.
    @Test
    public void testAwaitWithNeverInsertedObject() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                WorkInstructionTestHelper.removeWorkInstruction(workInstruction, context);
                final int timeoutInMs = 500;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> entityAttrValPairs = Arrays.asList(
                    "MSTG", STAGE_COMPLETE.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), entityAttrValPairs, context);

                // The helper is still joined afterwards, so its late insert and update do not run
                // on into later tests.
                Thread updateThread = WorkInstructionTestHelper.asynchInsertThenUpdateWorkInstruction(context, workInstruction, STAGE_COMPLETE, 1500, 2500);
                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                updateThread.join(20000);
                assertThreadNotAlive(updateThread);
                assertGreaterThanOrEqual("execution time must have been longer than timeout, as insert occurs after timeout.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                // When the object never appears, the result is formatErrorMessage for the table
                // and key, not an attribute report.
                TestCase.assertEquals("no object has been inserted ever, the error message has to be returned.",
                    DBReportAwaitStafCommand.formatErrorMessage(tableName, entityKey.toString()), commandResult);
            }
        };
        t.initAndExecute();
    }

    // With no attributes the command only awaits the object's existence, which already holds, so
    // the concurrent stage update has no effect on the result.
    @Test
    public void testAwaitWithoutAttributesAndInitiallyAvailableObject() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                final int timeoutInMs = 1000;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                // An empty list means no attribute is checked. It is accepted, unlike the single
                // unpaired value in testNumberOfAttributeValuePairs.
                List<String> emptyList = new ArrayList<String>();
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), emptyList, context);

                // This update runs alongside the command, but the command should return before it
                // matters.
                Thread updateThread = WorkInstructionTestHelper.asynchUpdateWorkInstruction(context, workInstruction, STAGE_COMPLETE, 500);

                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                updateThread.join(20000);
                assertThreadNotAlive(updateThread);
                // Returning under the adjusted 1000 ms timeout shows existence alone ends the
                // wait.
                assertLessThan("execution time must have been shorter than timeout, as object already is there.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                // With nothing to report, the result is an empty string.
                TestCase.assertEquals("the object already has been there, no attribute had to be checked, so the report should be empty",
                    "", commandResult);
            }
        };
        t.initAndExecute();
    }

    // The object is absent at first and inserted after 500 ms, so the command must wait for the
    // insert and return before the 10000 ms timeout.
    @Test
    public void testAwaitWithoutAttributesAndInsertedObject() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstWorkInstructionInStage(STAGE_START, context);
                WorkInstructionTestHelper.removeWorkInstruction(workInstruction, context);
                final int timeoutInMs = 10000;
                final int insertTimeInMs = 500;
                final String tableName = "work.instructions";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> emptyList = new ArrayList<String>();
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, entityKey.toString(), emptyList, context);

                // The update delay equals timeoutInMs, so the stage change happens only after the
                // command should already have returned on the insert.
                Thread updateThread = WorkInstructionTestHelper.asynchInsertThenUpdateWorkInstruction(context, workInstruction, STAGE_COMPLETE, insertTimeInMs, timeoutInMs);

                long startInNano = System.nanoTime();
                String commandResult = command.execute();
                long measuredTime = ClockTestUtil.adjustMeasuredTime(startInNano, System.nanoTime(), TimeUnit.NANOSECONDS);
                assertLessThan("execution time must have been shorter than timeout, as object has been inserted before.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(timeoutInMs, TimeUnit.MILLISECONDS, 1));
                // The lower bound at the insert time shows the command really waited for the
                // object instead of returning at once when it was missing.
                assertGreaterThanOrEqual("execution time must have been longer than insert time, as insert is the expected state.",
                    measuredTime, ClockTestUtil.adjustTimeoutTime(insertTimeInMs, TimeUnit.MILLISECONDS, 1));
                TestCase.assertEquals("the object has been inserted, no attribute had to be checked, so the report should be empty",
                    "", commandResult);

                // The join comes after the result checks, because the helper's update is scheduled
                // around the full timeout and would otherwise hold up the assertions.
                updateThread.join(20000);
                assertThreadNotAlive(updateThread);
            }
        };
        t.initAndExecute();
    }

    // Creates a work assignment that links the first CHE to the first instruction, then awaits the
    // assignment's status in the "work.assignments" table.
    @Test
    public void testWorkAssignmentCommand() {
        CacheTemplate t = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                // The assignment must exist before the command is created, so the awaited INITIAL
                // status can be found without any concurrent change.
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(
                    che.getNaturalKey(), workInstruction.getKeyHolder(), context);

                final int timeoutInMs = 10000;
                final String tableName = "work.assignments";
                // The first instruction must have a container, because its container's natural key
                // is the key passed to the command.
                final ContainerNaturalKey containerNaturalKey = workInstruction.getContainer().getNaturalKey();
                List<String> entityAttributes = Arrays.asList(
                    "WAST",
                    WorkAssignmentStatus.INITIAL.getStafString());
                final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(String.valueOf(timeoutInMs),
                    tableName, containerNaturalKey.toString(), entityAttributes, inBootstrap.getContext());
                String commandResult = command.execute();

                // The expected text is built from the assignment's actual status and not from the
                // INITIAL constant, so the test stays tied to what createWorkAssignment produced.
                String status = workAssignment.getStatusEnum().getStafString();
                String expectedCommandResult = "  WAST: " + status;
                TestCase.assertEquals(expectedCommandResult, commandResult);
            }
        };
        t.initAndExecute();
    }

    // The stage that the chosen instructions start in and fall back to in the timeout cases.
    @NotNull
    private static final WorkExecutionMoveStage STAGE_START = WorkExecutionMoveStage.PLANNED;

    // The target stage that the tests await and that the helpers write. Its getStafString form
    // appears both in the pairs and in the expected reports.
    @NotNull
    private static final WorkExecutionMoveStage STAGE_COMPLETE = WorkExecutionMoveStage.CARRY_COMPLETE;


}
