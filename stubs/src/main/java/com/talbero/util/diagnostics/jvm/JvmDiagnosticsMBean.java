// Stand-in for the maker's JVM diagnostics management interface (not served by any registry).
package com.talbero.util.diagnostics.jvm;

/**
 * JMX view of {@link JvmDiagnostics}.
 */
public interface JvmDiagnosticsMBean {

    long getHeapUsedBytes();

    long getHeapMaxBytes();

    long getNonHeapUsedBytes();

    int getThreadCount();

    int getPeakThreadCount();

    long getUptimeMillis();

    String threadDump();

    void gc();
}
