package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.esb.aems.AbstractStatusObserver;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Mock-implementation</b> of the status-observer that starts an observer for each
 * <code>Che</code> of the configured kind or <code>IXpsYardBlock</code>.
 * <p>Each observer-command increments an internal counter which value can be retrieved by using the methods
 * {@link #getAscCommands()} and {@link #getModuleCommands()}.</p>
 * <p><i>Note that this is NOT intended to be used by real applications!</i></p>
 *
 */
public final class MockStatusObserver extends AbstractStatusObserver {
    /**
     * Separate group names keep ASC and module task ids apart even when a CHE key and a block name
     * are the same string.
     */
    static final String AEMS_ASC_OBSERVER_GROUP = "MockCommandAscGroup";
    static final String AEMS_MODULE_OBSERVER_GROUP = "MockCommandModuleGroup";

    /**
     * Stored as long because the task base class takes a long interval, while the constructor
     * accepts an int.
     */
    private final long _pollingInterval;
    private final CheKind _cheKind;
    /**
     * Plain lists with no synchronization; every created command is kept for inspection and none
     * is ever removed.
     */
    private final List<MockCommand> _ascCommands;
    private final List<MockCommand> _moduleCommands;

    /**
     * Constructor.
     *
     * @param inTaskScheduler   task scheduler.
     * @param inPollingInterval polling interval.
     * @param inCheKind         the type of che the we monitor.
     */
    public MockStatusObserver(@NotNull ITaskScheduler inTaskScheduler, int inPollingInterval, @NotNull CheKind inCheKind) {
        super(inTaskScheduler);
        _pollingInterval = inPollingInterval;
        _cheKind = inCheKind;
        _ascCommands = new ArrayList<MockCommand>();
        _moduleCommands = new ArrayList<MockCommand>();
    }

    /**
     * Returns true if the che has {@link #_cheKind} as its kind, else returns false.
     *
     * @param inChe che to check
     * @return true of the che is of type {@link #_cheKind}, false in all other cases
     */
    @Override
    public boolean isAsc(@Nullable Che inChe) {
        // Only CHEs of the configured kind are treated as ASCs, so the base class observes just
        // that kind.
        return inChe != null && inChe.getCheKindEnum() == _cheKind;
    }

    /**
     * Returns a <code>MockCommand</code>.
     *
     * @param inTaskId the task id.
     * @param inChe    the <code>Che</code> to observe.
     * @return the command.
     */
    @Nullable
    @Override
    protected ITask createAscObserveCommand(@NotNull String inTaskId, @NotNull Che inChe) {
        // Each command is recorded before it is returned, so tests can count how many ASC
        // observers were created and check how often each one ran.
        MockCommand command = new MockCommand(AEMS_ASC_OBSERVER_GROUP, inTaskId, _pollingInterval);
        _ascCommands.add(command);
        return command;
    }

    /**
     * Returns a task id for an ASC.
     *
     * @param inChe the <code>Che</code> to create a task id for.
     * @return the task id.
     */
    @NotNull
    @Override
    protected String getAscObserverTaskId(@NotNull Che inChe) {
        // The task id is built from the CHE key and the ASC group; isCheObserved must build it
        // exactly the same way to find the task.
        final String cheId = String.valueOf(inChe.getKey());
        return Ecn4Util.getUniqueTaskId(cheId, AEMS_ASC_OBSERVER_GROUP);
    }

    /**
     * Returns a <code>MockCommand</code>.
     *
     * @param inTaskId    the task id.
     * @param inYardBlock the <code>IXpsYardBlock</code> to observe.
     * @return the command.
     */
    @Nullable
    @Override
    protected ITask createModuleObserveCommand(@NotNull String inTaskId, @NotNull IXpsYardBlock inYardBlock) {
        MockCommand command = new MockCommand(AEMS_MODULE_OBSERVER_GROUP, inTaskId, _pollingInterval);
        _moduleCommands.add(command);
        return command;
    }

    /**
     * Returns a task id for a block command.
     *
     * @param inYardBlock the <code>IXpsYardBlock</code> to create a task id for.
     * @return the task id.
     */
    @NotNull
    @Override
    protected String getModuleObserverTaskId(@NotNull IXpsYardBlock inYardBlock) {
        // Module task ids come from the block name, so two blocks with the same name would share
        // one task id.
        final String yardBlockName = inYardBlock.getBlockName();
        return Ecn4Util.getUniqueTaskId(yardBlockName, AEMS_MODULE_OBSERVER_GROUP);
    }

    /**
     * Returns a read-only list of <code>MockCommand</code>s for the ASC's.
     *
     * @return the ASC commands.
     */
    public List<MockCommand> getAscCommands() {
        // A read-only view over the live list: later commands show up in it, but callers cannot
        // change it.
        return Collections.unmodifiableList(_ascCommands);
    }

    /**
     * Returns a read-only list of <code>MockCommand</code>s for the blocks.
     *
     * @return the Block commands.
     */
    public List<MockCommand> getModuleCommands() {
        return Collections.unmodifiableList(_moduleCommands);
    }

    /**
     * Returns true if there is an ASC with the <code>inKey</code> and an active observer.
     *
     * @param inKey the <code>Che</code> key.
     * @return true if there is an observer, else false.
     */
    public boolean isCheObserved(@NotNull Long inKey) {
        // Rebuilds the id that getAscObserverTaskId makes for the same key, then checks it against
        // the scheduler's current task ids.
        String taskId = Ecn4Util.getUniqueTaskId(String.valueOf(inKey), AEMS_ASC_OBSERVER_GROUP);
        return getTaskIds().contains(taskId);
    }

    /**
     * <b>Mock</b> task to observe an entity. This object only increments an internal counter when executed.
     * <p>The <i>dummy</i> code is only to supply this task with an known-entity and to give it
     * <i>something</i> to do when executed.</p>
     * <p><i>Note that this is NOT intended to be used by real applications!</i></p>
     */
    public static class MockCommand extends AbstractTask {
        private int _count;

        /**
         * Constructor.
         *
         * @param inGroupId  the group id to use for this task.
         * @param inTaskId   the task id to use for this task.
         * @param inInterval polling rate used once this command is submitted to the <code>AbstractStatusObserver</code>.
         */
        public MockCommand(@NotNull String inGroupId, @NotNull String inTaskId, long inInterval) {
            // The constructor takes group then task id, and the base class takes them in the
            // opposite order.
            super(inTaskId, inGroupId, "MockCommand", inInterval);
        }

        @Override
        public void execute() {
            // Each run only adds one to the counter, with no synchronization, so the count is
            // reliable only if the task is never run concurrently.
            ++_count;
        }

        /**
         * Returns the number of times executed.
         *
         * @return the number of time this task has been executed.
         */
        public int getCount() {
            return _count;
        }
    }
}
