/*
 * Collects per-filter running statistics in a Guava cache keyed by the filter's class name, or for
 * anonymous filters by a trimmed stack trace string, and exposes them through
 * DomainObjectFilterStatisticsMBean. Each calculateStatistics call fetches or creates a Statistics
 * entry, bumps its counters, folds the new values into incremental means stored as double bit
 * patterns, then writes the entry back with put. statistics() formats one line per entry and
 * resetAllStatistics() empties the cache.
 */
package com.talbero.ecn4.mapper.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ThreadSafe
public final class DomainObjectFilterStatistics implements DomainObjectFilterStatisticsMBean {

    /**
     * Holds the cache's live map view; each public method reassigns it from asMap() before using
     * it.
     */
    private ConcurrentMap<String, Statistics> _domainObjectFilterStatistics;
    /**
     * The loader yields an empty Statistics, but the code reads through asMap(), whose get does
     * not invoke the loader, so missing entries are created explicitly in calculateStatistics.
     */
    private final Cache<String, Statistics> _domainObjectFilterCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, Statistics>() {
                @Override
                public Statistics load(@Nullable final String inDomainObjectName) {
                    return new Statistics();
                }
            });

    public  void calculateStatistics(IDomainObjectFilter<? extends IDomainObject> inDomainObject,
                                             final long inReturnSize,
                                             final String inStackTrace,
                                             final int inDataSize,
                                             final boolean inIsParallelSearch,
                                             final long inTotalProcessTime) {
        _domainObjectFilterStatistics = _domainObjectFilterCache.asMap();
        String uniqueKey;
        // Anonymous classes have an empty simple name, so their entries fall back to the supplied
        // stack trace text; named filter classes share one entry per class name.
        if (!inDomainObject.getClass().getSimpleName().isEmpty()) {
            uniqueKey = inDomainObject.getClass().getSimpleName();
        } else {
            uniqueKey = inStackTrace.replaceAll(".java", "");
            uniqueKey = uniqueKey.replaceAll(", ", "");
        }
        //Retrieve statistic for calling object and update
        Statistics statistics;
        // An unseen key starts from a zeroed Statistics, which only enters the cache through the
        // put at the end of the method.
        if (_domainObjectFilterStatistics.get(uniqueKey) != null) {
            statistics = _domainObjectFilterStatistics.get(uniqueKey);
        } else {
            statistics = new Statistics();
        }
        statistics.incrementCount();
        //Averages are kept as double bits inside the atomic longs
        if (inIsParallelSearch) {
            // The return-size mean counts only parallel searches and divides by the parallel
            // counter, so sequential calls leave it untouched. Example: mean 10 after one parallel
            // call, a second returns 20, giving 10 + (20 - 10) / 2 = 15.
            final double existingFilterAvg = Double.longBitsToDouble(statistics.filterAverage());
            final int parallelCount = statistics._parallelCount.incrementAndGet();
            final double newFilterAverage = existingFilterAvg + (inReturnSize - existingFilterAvg) / parallelCount;
            statistics.filterAverage(Double.doubleToLongBits(newFilterAverage));
        }
        // All-zero bits decode to 0.0, and count() already includes this call, so the first call
        // sets the mean to the input itself because the divisor is then 1.
        final double existingDataAvg = Double.longBitsToDouble(statistics.dataAverage());
        final double newDataAverage = existingDataAvg + (inDataSize - existingDataAvg) / statistics.count();
        statistics.dataAverage(Double.doubleToLongBits(newDataAverage));
        // The parallel flag reflects only the most recent call.
        statistics.setIsParallelFilter(inIsParallelSearch);
        final double totalProcessTimeAvg = Double.longBitsToDouble(statistics.totalProcessTime());
        final double newTotalProcessAverage = totalProcessTimeAvg + (inTotalProcessTime - totalProcessTimeAvg) / statistics.count();
        statistics.totalProcessTime(Double.doubleToLongBits(newTotalProcessAverage));
        // This compares the bit patterns of the stored average and the max, which for non-negative
        // doubles order the same way as the values; the max therefore tracks the highest running
        // average reached, not the longest single call.
        if (statistics.totalProcessTime() > statistics.getMaxProcessTime()) {
            statistics.setMaxProcessTime(statistics.totalProcessTime());
        }

        //Update cache statistics with new statistics
        _domainObjectFilterCache.put(uniqueKey, statistics);
    }

    @NotNull
    @Override
    public List<String> statistics() {
        final List<String> all = Lists.newLinkedList();
        _domainObjectFilterStatistics = _domainObjectFilterCache.asMap();
        // Copying the key set into a separate HashSet gives a snapshot to iterate; output order
        // follows that set and is not sorted.
        final Set<String> domainObjectNames = Sets.newHashSet(_domainObjectFilterStatistics.keySet());
        for (String domainObjectName : domainObjectNames) {
            final Statistics statistics = _domainObjectFilterStatistics.get(domainObjectName);
            final String info = String.format("%s: count %s avg size %s avg return %s avg total processing %s max processing %s is parallel %s",
                    domainObjectName,
                    statistics.count(),
                    Double.longBitsToDouble(statistics.dataAverage()),
                    Double.longBitsToDouble(statistics.filterAverage()),
                    Double.longBitsToDouble(statistics.totalProcessTime()),
                    Double.longBitsToDouble(statistics.getMaxProcessTime()),
                    statistics.getIsParallelFilter()
            );
            all.add(info);
        }
        return all;
    }

    @Override
    public void resetAllStatistics() {
        // Dropping every entry means the next calculateStatistics call for any key starts again
        // from a count of one.
        _domainObjectFilterCache.invalidateAll();
    }

    private double round(final double inDouble) {
        return ((double) Math.round(inDouble * 100)) / 100;
    }

    private static final Logger LOGGER = Logger.getLogger(DomainObjectFilterStatistics.class);

    /**
     * Mutable counters for one key; the three averages and the max hold double values encoded with
     * Double.doubleToLongBits, while count and parallel count are the divisors for the running
     * means.
     */
    public static final class Statistics {
        private final AtomicLong _filterAverage = new AtomicLong();
        private final AtomicLong _dataAverage = new AtomicLong();
        private boolean _isParallerFilter;
        private final AtomicInteger _count;
        private final AtomicInteger _parallelCount = new AtomicInteger();
        private long _maxProcessTime;
        private final AtomicLong _totalProcessTime = new AtomicLong();

        public Statistics() {
            this._count = new AtomicInteger();
        }

        public int count() {
            return _count.get();
        }

        public long filterAverage() {
            return _filterAverage.get();
        }

        public void filterAverage(final long inFilterAverage) {
            _filterAverage.set(inFilterAverage);
        }

        public long dataAverage() {
            return _dataAverage.get();
        }

        public void dataAverage(final long inDataAverage) {
            _dataAverage.set(inDataAverage);
        }

        public boolean getIsParallelFilter() {
            return _isParallerFilter;
        }

        public void setIsParallelFilter(final boolean inIsParallelFilter) {
            _isParallerFilter = inIsParallelFilter;
        }

        public long totalProcessTime() {
            return _totalProcessTime.get();
        }

        public void totalProcessTime(final long inTotalProcessTime) {
            _totalProcessTime.set(inTotalProcessTime);
        }

        public long getMaxProcessTime() {
            return _maxProcessTime;
        }

        public void setMaxProcessTime(final long inMaxProcessTime) {
            _maxProcessTime = inMaxProcessTime;
        }

        public int incrementCount() {
            return _count.incrementAndGet();
        }
    }
}
