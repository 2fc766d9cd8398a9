// Stand-in for the maker's JVM diagnostics MBean (not served by any registry).
package com.talbero.util.diagnostics.jvm;

import com.talbero.carina.diagnostic.system.JvmUtils;

import java.lang.management.ManagementFactory;

/**
 * A standard MBean with memory, thread and uptime figures of this JVM, a thread dump and a GC trigger.
 */
public class JvmDiagnostics implements JvmDiagnosticsMBean {

    @Override
    public long getHeapUsedBytes() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    @Override
    public long getHeapMaxBytes() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
    }

    @Override
    public long getNonHeapUsedBytes() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
    }

    @Override
    public int getThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    @Override
    public int getPeakThreadCount() {
        return ManagementFactory.getThreadMXBean().getPeakThreadCount();
    }

    @Override
    public long getUptimeMillis() {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    @Override
    public String threadDump() {
        return JvmUtils.getThreadDump();
    }

    @Override
    public void gc() {
        System.gc();
    }
}
