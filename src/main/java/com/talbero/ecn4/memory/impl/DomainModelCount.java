/*
 * Management bean exposing one table's object count and moving average, read live from the shared
 * DomainModelStatistics on every call. An unknown table id gives 0 and 0.0, the defaults that the
 * statistics object logs and returns.
 */
package com.talbero.ecn4.memory.impl;

import org.jetbrains.annotations.NotNull;

public final class DomainModelCount implements DomainModelCountMBean {

    private final int _tableId;
    
    @NotNull
    private final DomainModelStatistics _domainModelStatistics;

    public DomainModelCount(int inTableId, @NotNull DomainModelStatistics inDomainModelStatistics) {
        this._tableId = inTableId;
        this._domainModelStatistics = inDomainModelStatistics;
    }

    @Override
    public int getCount() {
        return _domainModelStatistics.count(_tableId);
    }

    @Override
    public double getMovingAverage() {
        return _domainModelStatistics.movingAverage(_tableId);
    }
}
