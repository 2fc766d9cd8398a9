/*
 * Keeps per-table object counts and a cumulative moving average of object size, exposed as a
 * management bean. Entries live in a Guava LoadingCache that creates a zeroed Statistics on first
 * access for a table id. Every public method taking a table id first checks it against
 * XpsDbManagerId, and for unknown ids it only logs an error. calculateStatistics feeds the
 * numbers, and the readers and resets act on the same cached entries.
 */
package com.talbero.ecn4.memory.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.xpscache.XpsDbManagerId;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@ThreadSafe
public final class DomainModelStatistics implements DomainModelStatisticsMBean {
    
    private static final Logger LOGGER = Logger.getLogger(DomainModelStatistics.class);
    
    /**
     * No size limit or expiry is set, so entries stay until resetAllStatistics. Merely reading a
     * count or average for a valid table creates its entry, which then shows up in statistics and
     * domainStatisticTables.
     */
    private final LoadingCache<Integer, Statistics> _domainModelStatistics = CacheBuilder.newBuilder().build(new CacheLoader<Integer, Statistics>() {
        @Override
        public Statistics load(Integer inTableId) throws Exception {
            return new Statistics();
        }
    });
    
    public void calculateStatistics(int inTableId, long inObjectSize) {
        boolean xpsTableIdExist = XpsDbManagerId.isXpsTableId(inTableId);
        if (!xpsTableIdExist) {
            LOGGER.error(String.format("unable to calculate statistics, table Id >%s< does not exist", inTableId));
            return;
        }
        Statistics statistics = _domainModelStatistics.getUnchecked(inTableId);
        // cumulative moving average
        int count = statistics.incrementCount();
        // The average is stored as raw double bits in an AtomicLong, and each new size moves it by
        // its difference from the old average divided by the new count. Example: sizes 100 then
        // 200 give 0 + 100/1 = 100, then 100 + 100/2 = 150.
        double existingAvg = Double.longBitsToDouble(statistics.movingAverage());
        double delta = inObjectSize - existingAvg;
        double newAverage = existingAvg + (delta / count);
        statistics.movingAverage(Double.doubleToLongBits(newAverage));
    }
    
    @Override
    public int count(int inTableId) {
        boolean xpsTableIdExist = XpsDbManagerId.isXpsTableId(inTableId);
        if (!xpsTableIdExist) {
            LOGGER.error(String.format("unable to get count, table Id >%s< does not exist", inTableId));
            return 0;
        }
        Statistics statistics = _domainModelStatistics.getUnchecked(inTableId);
        int count = statistics.count();
        return count;
    }
    
    @Override
    @NotNull
    public List<String> statistics() {
        List<String> all = Lists.newLinkedList();
        // Copies the current keys first so the loop works on a fixed set; the order is hash order,
        // not insertion order.
        Set<Integer> tableIds = Sets.newHashSet(_domainModelStatistics.asMap().keySet());
        for (Integer tableId : tableIds) {
            String info = String.format("%s count: %s avg size: %s (bytes)", XpsDbManagerId.getTableName(tableId), count(tableId), movingAverage(tableId));
            all.add(info);
        }
        return all;
    }
    
    @Override
    public double movingAverage(int inTableId) {
        boolean xpsTableIdExist = XpsDbManagerId.isXpsTableId(inTableId);
        if (!xpsTableIdExist) {
            LOGGER.error(String.format("unable to calculate moving average, table Id >%s< does not exist", inTableId));
            return 0.00;
        }
        Statistics statistics = _domainModelStatistics.getUnchecked(inTableId);
        double avg = Double.longBitsToDouble(statistics.movingAverage());
        return round(avg);
    }
    
    @Override
    public void resetStatistics(int inTableId) {
        boolean xpsTableIdExist = XpsDbManagerId.isXpsTableId(inTableId);
        if (!xpsTableIdExist) {
            LOGGER.error(String.format("unable to reset statistics, table Id >%s< does not exist", inTableId));
            return;
        }
        Statistics statistics = _domainModelStatistics.getUnchecked(inTableId);
        // Zero long bits decode to 0.0, so the entry restarts as if new but stays in the cache.
        statistics.count(0);
        statistics.movingAverage(0);
    }
    
    @Override
    public void resetAllStatistics() {
        // Drops every entry, and the next access for a table starts again from a fresh Statistics.
        _domainModelStatistics.invalidateAll();
    }
    
    @NotNull
    public List<Integer> domainStatisticTables() {
        return Lists.newLinkedList(_domainModelStatistics.asMap().keySet());
    }
    
    private double round(double inDouble) {
        // Rounds to the nearest hundredth; e.g. 150.456 becomes 15045.6, rounds to 15046 and
        // returns 150.46.
        return Math.round(inDouble * 100.0) / 100.0;
    }
    
    /**
     * Count and average bits sit in separate atomics, and each is read or set on its own.
     */
    public static final class Statistics {
        
        private final AtomicInteger _count = new AtomicInteger();
        
        private final AtomicLong _movingAverage = new AtomicLong();
        
        public int count() {
            return _count.get();
        }
        
        public void count(int inCount) {
            _count.set(inCount);
        }
        
        public int incrementCount() {
            return _count.incrementAndGet();
        }
        
        public long movingAverage() {
            return _movingAverage.get();
        }
        
        public void movingAverage(long inMovingAverage) {
            _movingAverage.set(inMovingAverage);
        }
    }
    
}
