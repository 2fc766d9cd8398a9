/*
 * Management interface with a table's count and moving average, implemented by DomainModelCount.
 */
package com.talbero.ecn4.memory.impl;

public interface DomainModelCountMBean {
    
    int getCount();
    
    double getMovingAverage();
}
