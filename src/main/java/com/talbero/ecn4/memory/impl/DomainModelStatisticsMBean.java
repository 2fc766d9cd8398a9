package com.talbero.ecn4.memory.impl;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public interface DomainModelStatisticsMBean {
    
    /**
     * JMX object name for registering these statistics.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    String MBEAN_NAME = "com.talbero.ecn4.memory.impl.DomainModelStatistics:type=Statistics";
    
    /**
     * Get the total count of given table
     *
     * @param inTableId table id
     * @return total count of given table
     */
    int count(int inTableId);
    
    /**
     * Get statistics of all tables available
     *
     * @return statistics of all tables
     */
    @NotNull
    List<String> statistics();
    
    /**
     * Average object size for the table in bytes, rounded to two decimals; 0 for an unknown table
     * id.
     */
    double movingAverage(int inTableId);
    
    /**
     * Reset statistics for table
     *
     * @param inTableId table id
     */
    void resetStatistics(int inTableId);
    
    /**
     * Reset statistics for all tables
     */
    void resetAllStatistics();
}
