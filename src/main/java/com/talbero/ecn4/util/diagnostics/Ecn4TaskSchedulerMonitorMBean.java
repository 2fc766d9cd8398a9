package com.talbero.ecn4.util.diagnostics;

/**
 * Standard MBean interface: the attribute names exposed over JMX come from these getter and setter
 * names.
 */
public interface Ecn4TaskSchedulerMonitorMBean
{
	/**
	 * ObjectName under which the monitor is registered; changing it breaks existing JMX clients.
	 */
	public static final String MBEAN_NAME =
		"com.talbero.ecn4.util.diagnostics.Ecn4TaskSchedulerMonitor:type=Tasks";

	/***
	 *  @return minimal ecn4 task scheduler -- core pool size.
	 */
	public int getMinimumCorePoolSize();

	/***
	 *  @return max ecn4 task scheduler -- core pool size.
	 */
	public int getMaximumCorePoolSize();

	/***
	 *  @return current ecn4 task scheduler -- number of active tasks.
	 */
	public int getCurrentCorePoolSize();

	/***
	 * Set max core pool size for ecn4's task scheduler.
	 *
	 * @param inMaximumCorePoolSize the new maximum core pool size
	 */
	public void setMaximumCorePoolSize(final int inMaximumCorePoolSize);

	/***
	 * Set min core pool size for ecn4's task scheduler.
	 *
	 * @param inMinimumCorePoolSize the new minimum core pool size
	 */
	public void setMinimumCorePoolSize(final int inMinimumCorePoolSize);
}
