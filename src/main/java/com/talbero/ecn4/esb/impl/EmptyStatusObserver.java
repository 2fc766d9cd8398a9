/*
 * Disables status observation: every offer and remove override ignores its input without calling
 * the parent, and the command and task-id hooks return null or an empty string. The parent still
 * gets a task scheduler, an EmptyTaskScheduler, through the constructor.
 */
package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.esb.aems.AbstractStatusObserver;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.util.EmptyTaskScheduler;
import com.talbero.ecn4.util.ITask;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that does nothing.
 * <p>Used when the intent is to disable all observations of ASC- and Module statuses.</p>
 *
 */
public final class EmptyStatusObserver extends AbstractStatusObserver {

    /**
     * Constructor.
     */
    public EmptyStatusObserver() {
        // The parent constructor needs a scheduler, and no command is ever built for it to run.
        super(new EmptyTaskScheduler());
    }

    /**
     * Does not call super, so the parent's handling of a whole yard model is skipped.
     */
    @Override
    public void offer(@NotNull IXpsYardModel inYardModel) {
        // do nothing
    }

    @Override
    public void offer(@NotNull IXpsYardBlock inYardBlock) {
        // do nothing
    }

    @Override
    public void remove(@NotNull IXpsYardBlock inYardBlock) {
        // do nothing
    }

    /**
     * Likewise skipped for a list of CHEs, so no CHE gets an observer.
     */
    @Override
    public void offer(@NotNull List<Che> inChes) {
        // do nothing
    }

    @Override
    public void offer(@NotNull Che inChe) {
        // do nothing
    }

    @Override
    public void remove(@NotNull Che inChe) {
        // do nothing
    }

    @Nullable
    @Override
    protected ITask createModuleObserveCommand(@NotNull String inTaskId, @NotNull IXpsYardBlock inYardBlock) {
        // Null instead of a command for every block.
        return null;
    }

    @NotNull
    @Override
    protected String getAscObserverTaskId(@NotNull Che inChe) {
        // The same empty id for every CHE, since no task is registered under it.
        return "";
    }

    @Nullable
    @Override
    protected ITask createAscObserveCommand(@NotNull String inTaskId, @NotNull Che inChe) {
        return null;
    }

    @NotNull
    @Override
    protected String getModuleObserverTaskId(@NotNull IXpsYardBlock inYardBlock) {
        return "";
    }
}
