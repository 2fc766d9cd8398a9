/*
 * Exposes the context's task scheduler as a management bean. Each getter and setter fetches the
 * scheduler from the context on every call, casts it to Ecn4TaskScheduler and delegates to it. No
 * scheduler reference is kept here, so a scheduler swapped in the context is seen on the next
 * call.
 */
package com.talbero.ecn4.util.diagnostics;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.Ecn4TaskScheduler;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class Ecn4TaskSchedulerMonitor implements Ecn4TaskSchedulerMonitorMBean
{
	/***
	 * Initialize with an ECN4 context for accessing management data.
	 *
	 * @param inContext whose task scheduler carries management data.
	 */
	public Ecn4TaskSchedulerMonitor(@NotNull final IEcn4Context inContext)
	{
		_context = inContext;
	}

	@Override
	public int getMinimumCorePoolSize()
	{
		// The cast throws ClassCastException if the context's scheduler is not an
		// Ecn4TaskScheduler; every accessor below repeats this cast.
		final Ecn4TaskScheduler ecn4TSched =
			(Ecn4TaskScheduler) _context.getTaskScheduler();
		return ecn4TSched.getMinimumCorePoolSize();
	}

	@Override
	public int getMaximumCorePoolSize()
	{
		final Ecn4TaskScheduler ecn4TSched =
			(Ecn4TaskScheduler) _context.getTaskScheduler();
		return ecn4TSched.getMaximumCorePoolSize();
	}

	@Override
	public int getCurrentCorePoolSize()
	{
		final Ecn4TaskScheduler ecn4TSched =
			(Ecn4TaskScheduler) _context.getTaskScheduler();

		// Reports the number of active tasks rather than a pool size held by the scheduler; three
		// active tasks report 3.
		return ecn4TSched.getActiveTasks().size();
	}

	@Override
	public void setMaximumCorePoolSize(final int inMaximumCorePoolSize)
	{
		final Ecn4TaskScheduler ecn4TSched =
			(Ecn4TaskScheduler) _context.getTaskScheduler();
		ecn4TSched.setMaximumCorePoolSize(inMaximumCorePoolSize);
	}

	@Override
	public void setMinimumCorePoolSize(final int inMinimumCorePoolSize)
	{
		final Ecn4TaskScheduler ecn4TSched =
			(Ecn4TaskScheduler) _context.getTaskScheduler();

		ecn4TSched.setMinimumCorePoolSize(inMinimumCorePoolSize);
	}

	@NotNull
	private final IEcn4Context _context;
	private static final Logger LOGGER =
		Logger.getLogger(Ecn4TaskSchedulerMonitor.class);
}
