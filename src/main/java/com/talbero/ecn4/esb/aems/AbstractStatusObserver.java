package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.esb.impl.AscHelper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract implementation of {@link IStatusObserver} that has to be implemented
 * by each {@link com.talbero.ecn4.esb.api.IAscManager} implementation.
 */
public abstract class AbstractStatusObserver extends AbstractService implements IStatusObserver
{
	@NotNull
	private final ITaskScheduler _taskScheduler;
	/**
	 * Subclasses return this from the task id methods to opt a block or CHE out of observation.
	 */
	protected static final String NO_TASK = "NO_TASK";

	protected AbstractStatusObserver(@NotNull ITaskScheduler inTaskScheduler)
	{
		_taskScheduler = inTaskScheduler;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({"RefusedBequest"})
	@Override
	protected void initService()
	{
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void destroyService()
	{
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void offer(@NotNull IXpsYardModel inYardModel)
	{
		for (IXpsYardBlock yardBlock : AscHelper.getModuleBlocks(inYardModel))
		{
			offer(yardBlock);
		}
	}

	/**
	 * Schedules an observer task for the given module block, or removes it if the block is no module.
	 */
	public void offer(@NotNull IXpsYardBlock inYardBlock)
	{
		// A block that is no longer a module has its observer dropped, so re-offering the yard
		// model also cleans up stale tasks.
		if (!isModule(inYardBlock))
		{
			remove(inYardBlock);
			return;
		}

		// NO_TASK is a sentinel from the subclass meaning this block needs no observer; nothing is
		// scheduled for it.
		String taskId = getModuleObserverTaskId(inYardBlock);
		if (NO_TASK.equals(taskId))
		{
			return;
		}

		// A task id already known to the scheduler is left alone, so offering the same block
		// repeatedly never adds a duplicate task.
		if (_taskScheduler.containsTaskId(taskId))
		{
			return;
		}

		ITask command = createModuleObserveCommand(taskId, inYardBlock);
		// The subclass may decline to build a command even for a valid id; in that case nothing is
		// scheduled.
		if (null == command)
		{
			return;
		}

		_taskScheduler.addTask(command);
	}

	public boolean isModule(@Nullable IXpsYardBlock inYardBlock)
	{
		return AscHelper.isModule(inYardBlock);
	}

	/**
	 * Removes the observer task of the given module block, if scheduled.
	 */
	public void remove(@NotNull IXpsYardBlock inYardBlock)
	{
		String taskId = getModuleObserverTaskId(inYardBlock);
		// Removal is guarded so an id that was never scheduled, including NO_TASK, is skipped
		// without touching the scheduler.
		if (_taskScheduler.containsTaskId(taskId))
		{
			_taskScheduler.removeTaskById(taskId);
		}
	}

	@Override
	public void offer(@NotNull List<Che> inChes)
	{
		for (Che che : inChes)
		{
			offer(che);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void offer(@NotNull Che inChe)
	{
		// A CHE that is no ASC (or has changed kind) loses any observer task it had, rather than
		// being ignored.
		if (!isAsc(inChe))
		{
			remove(inChe);
			return;
		}

		String taskId = getAscObserverTaskId(inChe);
		if (NO_TASK.equals(taskId))
		{
			return;
		}

		if (_taskScheduler.containsTaskId(taskId))
		{
			return;
		}

		ITask command = createAscObserveCommand(taskId, inChe);
		if (null == command)
		{
			return;
		}

		_taskScheduler.addTask(command);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(@NotNull Che inChe)
	{
		String taskId = getAscObserverTaskId(inChe);
		if (_taskScheduler.containsTaskId(taskId))
		{
			_taskScheduler.removeTaskById(taskId);
		}
	}

	/**
	 * Returns the task ids managed by the underlying task scheduler.
	 *
	 * @return Set of active task ids
	 */
	protected Set<String> getTaskIds()
	{
		Set<String> taskIds = _taskScheduler.getActiveTaskIds();
		return taskIds;
	}

	/**
	 * @see IStatusObserver#isAsc(com.talbero.ecn4.model.impl.Che)
	 */
	@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
	@Override
	public boolean isAsc(@Nullable Che inChe)
	{
		// A null CHE counts as no ASC, so offer removes rather than schedules.
		if (null == inChe)
		{
			return false;
		}

		CheKind cheKind = inChe.getCheKindEnum();
		boolean isAsc = cheKind == CheKind.ASC;
		return isAsc;
	}

	@NotNull
	protected ITaskScheduler getTaskScheduler()
	{
		return _taskScheduler;
	}

	/**
	 * Creates the observer task for the given ASC, or null if none is needed.
	 */
	@Nullable
	protected abstract ITask createAscObserveCommand(@NotNull String inTaskId, @NotNull Che inChe);

	/**
	 * Returns the observer task id for the given ASC, or NO_TASK.
	 */
	@NotNull
	protected abstract String getAscObserverTaskId(@NotNull Che inChe);

	/**
	 * Creates the observer task for the given module block, or null if none is needed.
	 */
	@Nullable
	protected abstract ITask createModuleObserveCommand(@NotNull String inTaskId, @NotNull IXpsYardBlock inYardBlock);

	/**
	 * Returns the observer task id for the given module block, or NO_TASK.
	 */
	@NotNull
	protected abstract String getModuleObserverTaskId(@NotNull IXpsYardBlock inYardBlock);
}
