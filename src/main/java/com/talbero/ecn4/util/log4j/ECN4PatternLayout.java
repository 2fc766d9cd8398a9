package com.talbero.ecn4.util.log4j;

import com.talbero.framework.util.CarinaUtils;

import java.util.jar.Manifest;

import org.apache.log4j.PatternLayout;

/**
 * ECN4 implementation to add memory usage and ecn4 header information into the head of the log4j rolling file.
 */
public class ECN4PatternLayout extends PatternLayout
{
    /**
     * Header written at the top of each log file: build info when a manifest is found, then heap
     * usage.
     */
    @Override
    public String getHeader()
    {
        // Generate memory usage statistics.
        final String memoryUsageInfo = getMemoryUsage();

        final Manifest manifest = CarinaUtils.getManifest(this.getClass());
        // No manifest, as when running outside a packaged service, gives memory figures only.
        if(manifest == null)
        {
            //if manifest information is missing; jar ran outside of valid carina service; e.g. junit test.
            return memoryUsageInfo;
        }

        final String versionInfo = CarinaUtils.extractVersionInfoString(manifest);
        final String ecn4Info = String.format("%s %n %s %n" , versionInfo , memoryUsageInfo );
        return ecn4Info;
    }

    /**
     * Determine the Heap usage in the memory pool. Values are converted to Mega-Byte
     *
     * @return current heap statistics in used memory, free memory, and total memory
     */
    private String getMemoryUsage()
    {
        // Integer division truncates, so 1.9 MB shows as 1MB.
        final int mb = 1024 * 1024;

        //getting the runtime reference from system
        final Runtime runtime = Runtime.getRuntime();

        final String totalMemory = Long.toString( runtime.totalMemory() / mb);
        // Used memory is the allocated heap minus its free part, not the maximum heap.
        final String usedMemory  = Long.toString( (runtime.totalMemory() - runtime.freeMemory() ) / mb);
        final String  freeMemory = Long.toString( runtime.freeMemory() / mb);

        final StringBuilder  memoryUsageInfo = new StringBuilder();
        memoryUsageInfo.append("##### ECN4 Heap utilization statistics in Megabyte #####").append( System.getProperty("line.separator") );
        memoryUsageInfo.append( " Used Memory:").append(  usedMemory   ).append("MB");
        memoryUsageInfo.append( "  Free Memory:").append( freeMemory ).append("MB");
        memoryUsageInfo.append( "  Total Memory:").append(totalMemory  ).append("MB");
        memoryUsageInfo.append( System.getProperty("line.separator") );

        return memoryUsageInfo.toString();
    }

}
