package com.talbero.ecn4.util.diagnostics;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.ILockProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * JMX view of the context's lock provider timings plus an on-demand JVM deadlock report.
 */
public final class LockProviderMonitor implements LockProviderMonitorMBean
{
	/***
	 * Initialize with an ECN4 context for accessing management data.
	 *
	 * @param inContext who's -- lock provider -- carries management data.
	 */
	public LockProviderMonitor(@NotNull final IEcn4Context inContext)
	{
		_context = inContext;
	}

	@Override
	public long getMaxLockingTime()
	{
		final ILockProvider lockProvider = _context.getLockProvider();
		return lockProvider.getMaxLockingTime();
	}

	@Override
	public long getMaxWaitingTime()
	{
		final ILockProvider lockProvider = _context.getLockProvider();
		return lockProvider.getMaxWaitingTime();
	}

	@Override
	public long getCurrentLockingTime()
	{
		final ILockProvider lockProvider = _context.getLockProvider();
		// "Current" attributes map to the provider's last recorded times, not to a lock held right
		// now.
		return lockProvider.getLastLockingTime();
	}

	@Override
	public long getCurrentWaitingTime()
	{
		final ILockProvider lockProvider = _context.getLockProvider();
		return lockProvider.getLastWaitingTime();
	}

	/***
	 *  Java java.lang.Thread based deadlock detection. Returns formatted information.
	 */
	@Override
	public String getDeadLockDiagnostics()
	{
		final StringBuilder buffer = new StringBuilder("Deadlock Report:\n");

		try
		{
			// Null from the JVM means no deadlock was found, and the report is then null rather
			// than an empty string.
			final long[] ids = findDeadlockedThreads(ManagementFactory.getThreadMXBean());
			if (ids == null) { return null;}
			StackTraceElement[] firstStackTrace = null;
			final ThreadInfo[] allThreadInfo = getThreadInfo(ids);
			for (final ThreadInfo info : allThreadInfo)
			{
				// "thread-name" (id=42)
				buffer.append(String.format("\"%s\" (id=%s)",
											info.getThreadName(), info.getThreadId()));
				// BLOCKED on <lock> owned by "owner-name" (id=4)
				buffer.append(String.format(" %s on %s owned by ",
											info.getThreadState(), info.getLockName()));
				buffer.append(String.format("\"%s\" (id=%s)",
											info.getLockOwnerName(), info.getLockOwnerId()));

				if (info.isSuspended()) { buffer.append(" (suspended)");}
				if (info.isInNative()) { buffer.append(" (in native)");}

				buffer.append("\n");
				final StackTraceElement[] trace = info.getStackTrace();
				// Only the first thread's trace is kept, to give the logged exception a
				// representative stack.
				if (firstStackTrace == null) { firstStackTrace = trace;}

				for (int i = 0; i < trace.length; i++)
				{
					buffer.append(String.format("\tat %s\n", trace[i].toString()));
					// Lock info belongs to the top frame only, so it is printed right after frame
					// 0.
					if (i == 0) { addLockInfo(info, buffer);}
					// Monitors are matched to frames by stack depth, so this runs for every frame
					// index.
					addMonitorInfo(info, buffer, i);
				}
				addLockedSynchronizers(info, buffer);
				buffer.append("\n");
			} // for

			final Exception deadlock = new Exception();
			if (firstStackTrace != null) { deadlock.setStackTrace(firstStackTrace);} // could be null...
			// The deadlock exception is never passed to the logger; only the text report is
			// logged.
			LOGGER.error(String.format("DEADLOCK!%s\n", buffer.toString()));
			return buffer.toString();
		}
		catch (final Exception e)
		{
			// Any failure while building the report is rethrown unchecked so the JMX caller sees
			// it.
			throw new RuntimeException(e);
		}
	}

	/***
	 *  Appends a tab prefixed entry listing the synchronizers locked by the thread.
	 *  Does nothing if synchronizers are not available.
	 */
	private static void addLockedSynchronizers(final ThreadInfo inThreadInfo, final StringBuilder inBuilder)
	{
		try
		{
			// MANAGEMENT API COMPATIBILITY ACROSS 1.5 and 1.6
			final Method method = ThreadInfo.class.getMethod("getLockedSynchronizers");
			final Object object = method.invoke(inThreadInfo);
			if (object != null)
			{
				final int length = Array.getLength(object);
				if (length > 0)
				{
					inBuilder.append("\n\tNumber of locked synchronizers = " + length + "\n");
					for (int i = 0; i < length; i++)
					{
						inBuilder.append("\t- " + Array.get(object, i) + "\n");
					}
				}
			} // else null
		}
		catch (final Throwable e) {}
	}

	/***
	 *  Appends a tab prefixed entry for each monitor locked at the given stack depth.
	 *  Does nothing if monitor information is not available.
	 */
	private static void addMonitorInfo(final ThreadInfo inThreadInfo, final StringBuilder inBuilder, final int inStackDepth)
	{
		try
		{
			// MANAGEMENT API COMPATIBILITY ACROSS 1.5 and 1.6
			final Method method = ThreadInfo.class.getMethod("getLockedMonitors");
			final Object object = method.invoke(inThreadInfo);
			if (object != null)
			{
				final Class<?> monitorInfoClass =
					Class.forName("java.lang.management.MonitorInfo");

				final int length = Array.getLength(object);
				for (int i = 0; i < length; i++)
				{
					final Object monitorInfo = Array.get(object, i);

					final Method depthMethod = monitorInfoClass.getMethod("getLockedStackDepth");
					final Object depth = depthMethod.invoke(monitorInfo);
					// The depth comes back boxed as an Integer, so equals against the autoboxed
					// int matches only the same depth.
					if ((depth != null) && depth.equals(inStackDepth))
					{
						inBuilder.append(String.format("\t-  locked %s\n", monitorInfo));
					}
				}
			} // else null
		}
		catch (final Throwable e) {}
	}

	/***
	 *  Appends the lock the thread is blocked or waiting on. Other thread states are ignored.
	 */
	private static void addLockInfo(final ThreadInfo inThreadInfo, final StringBuilder inBuilder)
	{
		try
		{
			// MANAGEMENT API COMPATIBILITY ACROSS 1.5 and 1.6
			final Method method = ThreadInfo.class.getMethod("getLockInfo");
			final Object object = method.invoke(inThreadInfo);
			if (object != null)
			{
				final Thread.State ts = inThreadInfo.getThreadState();
				switch (ts)
				{
					case BLOCKED:
						inBuilder.append("\t-  blocked on " + object + "\n");
						break;

					case WAITING:
					case TIMED_WAITING:
						inBuilder.append("\t-  waiting on " + object + "\n");

						break;

					// RUNNABLE and other states have no lock to print.
					default: break;
				}
			} // else drop if null.
		}
		catch (final Throwable e) {}
	}

	/**
	 * Prefers findDeadlockedThreads, which also covers ownable synchronizers; falls back to
	 * monitor-only detection if the reflective call fails or returns another type.
	 */
	private static long[] findDeadlockedThreads(final ThreadMXBean inMXBean)
	{
		try
		{
			// MANAGEMENT API COMPATIBILITY ACROSS 1.5 and 1.6
			final Method method = ThreadMXBean.class.getMethod("findDeadlockedThreads");
			final Object object = method.invoke(inMXBean);
			// A null result is passed on as "no deadlock" without trying the fallback.
			if ((object instanceof long[]) || (object == null)) { return (long[]) object;}
		}
		catch (final Throwable e) {}

		return inMXBean.findMonitorDeadlockedThreads();
	}

	private static ThreadInfo[] getThreadInfo(final long[] inLongIds)
	{
		// MANAGEMENT API COMPATIBILITY ACROSS 1.5 and 1.6
		try
		{
			final Method method = ThreadMXBean.class.getDeclaredMethod("getThreadInfo",
																	   long[].class,
																	   boolean.class,
																	   boolean.class);

			// Requests locked monitors and synchronizers; the fallback below gets full stacks but
			// no lock details.
			final Object object = method.invoke(ManagementFactory.getThreadMXBean(), inLongIds, true, true);
			return (ThreadInfo[]) object;
		}
		catch (final Throwable e)
		{
			return ManagementFactory.getThreadMXBean().getThreadInfo(inLongIds, Integer.MAX_VALUE);
		}
	}

	@NotNull
	private final IEcn4Context _context;
	private static final Logger LOGGER =
		Logger.getLogger(LockProviderMonitor.class);
}
