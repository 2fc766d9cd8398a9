package com.talbero.ecn4.util.diagnostics;

/**
 * Standard MBean interface for lock timing and deadlock diagnostics.
 */
public interface LockProviderMonitorMBean
{
	/**
	 * ObjectName under which the monitor is registered.
	 */
	public static final String MBEAN_NAME =
		"com.talbero.ecn4.util.diagnostics.LockProviderMonitor:type=Locking";

	/***
	 *  @return maximum Locking time
	 */
	public long getMaxLockingTime();

	/***
	 *  @return maximum Await|waiting time
	 */
	public long getMaxWaitingTime();

	/***
	 *  @return last Locking time
	 */
	public long getCurrentLockingTime();

	/***
	 *  @return last Await|waiting time
	 */
	public long getCurrentWaitingTime();

	/***
	 *  Java java.lang.Thread based deadlock detection. Returns formatted information.
	 */
	public String getDeadLockDiagnostics();
}
