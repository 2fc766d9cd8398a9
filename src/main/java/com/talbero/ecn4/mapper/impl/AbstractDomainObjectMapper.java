package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectStore;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.AccessProtectorDelegate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.StopWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AbstractDomainObjectMapper is an abstract super class for {@link IDomainObjectMapper} implementations.
 *
 */
public abstract class AbstractDomainObjectMapper<T extends IDomainObject> implements IDomainObjectMapper<T> {



    /**
     * Creates a {@code AbstractDomainObjectMapper} with the given {@code IDomainObjectStore}, {@code IEcn4Context} and {@code IAccessProtector}.
     *
     * @param inNaturalKeyDomainObjectStore the {@link IDomainObjectStore} to use
     * @param inContext                     the {@link IEcn4Context} to use
     * @param inProtector                   the {@link IAccessProtector} to use
     */
    protected AbstractDomainObjectMapper(@NotNull IDomainObjectStore<T> inNaturalKeyDomainObjectStore,
                                         @NotNull IEcn4Context inContext,
                                         @NotNull IAccessProtector inProtector) {

        _domainObjectStore = inNaturalKeyDomainObjectStore;
        _context = inContext;
        // Copy-on-write lets fireEvent iterate while listeners are added or removed on other
        // threads, at the cost of copying the array on every change.
        _listeners = new CopyOnWriteArrayList<IDomainModelEventListener>();
        _protectorDelegate = new AccessProtectorDelegate(inProtector);
        // The threshold is read once here, so changing the setting later has no effect on an
        // existing mapper; a threshold of 1 sends every non-empty store to the parallel path.
        _parallelFilterThreshold = _context.getAppSettings().getSetting(PARALLEL_FILTER_THRESHOLD_SETTING)
                                           .longValue(DEFAULT_PARALLEL_FILTER_THRESHOLD);
    }

    /**
     * Adds the given {@code inDomainObject} to the map for the given {@code inUpdater}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inDomainObject the {@code T} object to add
     * @param inUpdater      the {@code Updater} to use
     * @throws java.lang.IllegalArgumentException if an object is already stored with the given key
     * @throws java.lang.NullPointerException     if {@code inDomainObject} or {@code inUpdater} is null
     */
    @Override
    public void add(@NotNull T inDomainObject, @NotNull Updater inUpdater) {
        // Write protection and the replicate check both run before the store is touched, so a
        // rejected call leaves the store unchanged and fires no event.
        _protectorDelegate.protectWriteAccess();
        checkNotReplicate(inDomainObject);

        // The store is changed before listeners are told, so a listener that reads back through
        // this mapper already sees the new object.
        _domainObjectStore.put(inDomainObject);
        fireInsert(inDomainObject, inUpdater);
    }

    /**
     * Updates the given {@code inDomainObject} to the map for the given {@code inUpdater}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inDomainObject the {@code T} object to update
     * @param inUpdater      the {@code Updater} to use
     * @throws java.lang.NullPointerException if {@code inDomainObject} or {@code inUpdater} is null
     */
    @Override
    public void update(@NotNull T inDomainObject, @NotNull Updater inUpdater) {
        _protectorDelegate.protectWriteAccess();
        checkNotReplicate(inDomainObject);

        _domainObjectStore.put(inDomainObject);
        fireUpdate(inDomainObject, inUpdater);
    }

    /**
     * Removes the given {@code inDomainObject} from the map for the given {@code inUpdater}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inDomainObject the {@code T} object to remove
     * @param inUpdater      the {@code Updater} to use
     * @throws java.lang.NullPointerException if {@code inDomainObject} or {@code inUpdater} is null
     */
    @Override
    public void remove(@NotNull T inDomainObject, @NotNull Updater inUpdater) {
        _protectorDelegate.protectWriteAccess();
        checkNotReplicate(inDomainObject);

        // The removal goes by the key of the given object, and the event carries the instance that
        // was stored, which need not be the argument itself.
        T domainObject = _domainObjectStore.remove(inDomainObject.getKey());

        // Nothing is fired when no object was stored under the key, so removing twice yields only
        // one REMOVE event.
        if (domainObject != null) {
            fireRemove(domainObject, inUpdater);
        }
    }

    /**
     * Removes the domain object with the given {@code inKey} from the map for the given {@code inUpdater}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inKey     the key of the domain object to remove
     * @param inUpdater the {@code Updater} to use
     * @throws java.lang.NullPointerException if {@code inUpdater} is null
     */
    @Override
    public void removeByKey(@Nullable Long inKey, @NotNull Updater inUpdater) {
        // No replicate check here, since only a key is given; a null key is passed to the store as
        // it stands.
        _protectorDelegate.protectWriteAccess();

        T domainObject = _domainObjectStore.remove(inKey);

        if (domainObject != null) {
            fireRemove(domainObject, inUpdater);
        }
    }

    /**
     * Returns a {@link java.util.List} containing all values from the map.
     * <p/>
     * If an access protector is set for this mapper, the mapper will perform a
     * {@link com.talbero.ecn4.core.api.IAccessProtector#protectReadAccess() read protection} before reading.
     *
     * @return a new {@code List} containing all values from the map
     * @throws com.talbero.ecn4.core.api.AccessProtectionException
     *          a {@link com.talbero.ecn4.core.api.AccessProtectionException} is thrown if the current thread does not
     *          have access to the protected objects anymore
     */
    @Override
    @NotNull
    public List<T> getAll() {
        _protectorDelegate.protectReadAccess();
        // The copy decouples the caller from the live store, so later adds and removes do not show
        // up in the returned list.
        return new ArrayList<T>(_domainObjectStore.values());
    }

    /**
     * Returns a {@link java.util.List} containing all keys from the map.
     * <p/>
     * If an access protector is set for this mapper, the mapper will perform a
     * {@link com.talbero.ecn4.core.api.IAccessProtector#protectReadAccess() read protection} before reading.
     *
     * @return a new {@code List} containing all keys from the map
     * @throws com.talbero.ecn4.core.api.AccessProtectionException
     *          a {@link com.talbero.ecn4.core.api.AccessProtectionException} is thrown if the current thread does not
     *          have access to the protected objects anymore
     */
    @Override
    @NotNull
    public List<Long> getAllKeys() {
        _protectorDelegate.protectReadAccess();
        return new ArrayList<Long>(_domainObjectStore.keySet());
    }

    /**
     * Returns the domain object with the given {@code inKey}.
     * <p/>
     * If an access protector is set for this mapper, the mapper will perform a
     * {@link com.talbero.ecn4.core.api.IAccessProtector#protectReadAccess() read protection} before reading.
     *
     * @param inKey the key to use
     * @return {@code T} or {@code null} if nothing was found
     * @throws com.talbero.ecn4.core.api.AccessProtectionException
     *          a {@link com.talbero.ecn4.core.api.AccessProtectionException} is thrown if the current thread does not
     *          have access to the protected objects anymore
     */
    @Override
    @Nullable
    public T getByKey(@Nullable Long inKey) {
        _protectorDelegate.protectReadAccess();

        @Nullable
        T domainObject = _domainObjectStore.getByDomainObjectKey(inKey);

        return domainObject;
    }

    /**
     * <p>Returns the first accepted domain object after applying the filter {@code inFilter}</p>
     * <p/>
     * <p/>
     * If an access protector is set for this mapper, the mapper will perform a
     * {@link com.talbero.ecn4.core.api.IAccessProtector#protectReadAccess() read protection} before reading.</p>
     *
     * @param inFilter {@link IDomainObjectFilter} that will filter the result list
     * @return {@code T} or {@code null} if nothing was found
     */
    @Nullable
    @Override
    public T getFirstByFilter(@NotNull IDomainObjectFilter<T> inFilter) {
        _protectorDelegate.protectReadAccess();

        // The size is taken once and decides the path; objects added after this point may or may
        // not be seen by the scan.
        int size = _domainObjectStore.values().size();
        boolean inParallelSearch = false;

        // The compact call stack is captured for the filter statistics only and does not affect
        // the result.
        String inStackTrace = Ecn4Util.getCompactCallStackInformation(3,
                "com.talbero.ecn4.Ecn4Context",
                "com.talbero.ecn4.mapper.impl.AbstractDomainObjectMapper",
                "com.talbero.ecn4.core.impl.AbstractWriteAction"
        );

        StopWatch stopWatch = startTimeTracking("getFirstByFilter(inFilter)");

        T result;

        // With the default threshold of 10000, a store of 9999 objects is scanned sequentially and
        // one of 10000 in parallel.
        if (size < _parallelFilterThreshold) {
            result = findFirstSequentially(inFilter);
        } else {
            inParallelSearch = true;
            result = findFirstInParallel(inFilter);
        }

        // Timing ends before statistics are recorded, so the statistics cost is not part of the
        // measured time.
        finishTimeTracking(stopWatch);

        // A hit count of 1 is recorded even when no object matched.
        _context.getDomainObjectFilterStatistics().calculateStatistics(
                inFilter,
                1L,
                inStackTrace,
                size,
                inParallelSearch,
                _totalProcessTime
        );

        return result;
    }

    @Nullable
    private T findFirstSequentially(IDomainObjectFilter<T> inFilter) {
        for (T domainObject : _domainObjectStore.values()) {
            if (inFilter.accept(domainObject)) {
                return domainObject;
            }
        }
        return null;
    }

    /**
     * <p>Returns all accepted domain objects after applying the filter {@code inFilter}.</P>
     * <p/>
     * <p/>
     * If an access protector is set for this mapper, the mapper will perform a
     * {@link com.talbero.ecn4.core.api.IAccessProtector#protectReadAccess() read protection} before reading.</p>
     *
     * @param inFilter {@link IDomainObjectFilter} that will filter the result list
     * @return {@code List<T>}
     */
    @Override
    @NotNull
    public List<T> getByFilter(@NotNull IDomainObjectFilter<T> inFilter) {
        _protectorDelegate.protectReadAccess();

        int size = _domainObjectStore.values().size();
        boolean inParallelSearch = false;

        String inStackTrace = Ecn4Util.getCompactCallStackInformation(3,
                "com.talbero.ecn4.Ecn4Context",
                "com.talbero.ecn4.mapper.impl.AbstractDomainObjectMapper",
                "com.talbero.ecn4.core.impl.AbstractWriteAction"
        );

        StopWatch stopWatch = startTimeTracking("getByFilter(inFilter)");

        List<T> result;

        if (size < _parallelFilterThreshold) {
            result = filterSequentially(inFilter);
        } else {
            inParallelSearch = true;
            result = filterInParallel(inFilter);
        }

        finishTimeTracking(stopWatch);

        // _totalProcessTime is an instance field set by finishTimeTracking, so concurrent filter
        // calls on one mapper can report each other's timing.
        _context.getDomainObjectFilterStatistics().calculateStatistics(
                inFilter,
                result.size(),
                inStackTrace,
                size,
                inParallelSearch,
                _totalProcessTime
        );

        return result;
    }

    private List<T> filterSequentially(IDomainObjectFilter<T> inFilter) {
        List<T> result = new ArrayList<T>();

        for (T domainObject : _domainObjectStore.values()) {
            if (inFilter.accept(domainObject)) {
                result.add(domainObject);
            }
        }
        return result;
    }

    /**
     *
     * Uses parallel Java 8 stream API to find the first domain object that is filtered by {@code inFilter}.
     *
     * <p/>
     * Returning null will indicate that no domain object was found.
     *
     * @param inFilter The filter to be used
     * @return the first accepted domain object or {@code null} if nothing was found
     */
    @Nullable
    @Override
    public T findFirstInParallel(@NotNull IDomainObjectFilter<T> inFilter) {
        // findFirst on a parallel stream keeps encounter order when the store's collection is
        // ordered, so it can cost more than an unordered search.
        Stream<T> items = createParallelStreamWithFilter(inFilter);
        Optional<T> findFirst = items.findFirst();
        return findFirst.isPresent() ? findFirst.get() : null;
    }


    /**
     *
     * Uses parallel Java 8 stream API to filter all {@code List<T>} items in the map.
     *
     * @param inFilter the filter to be used
     * @return a new {@code List} containing all accepted domain objects
     */
    @NotNull
    @Override
    public List<T> filterInParallel(@NotNull IDomainObjectFilter<T> inFilter) {
        Stream<T> items = createParallelStreamWithFilter(inFilter);

        return items.collect(Collectors.toList());
    }

    /**
     * The filter is called from several worker threads at once, so it must not depend on
     * per-thread state or change shared data without synchronization.
     */
    private Stream<T> createParallelStreamWithFilter(IDomainObjectFilter<T> inFilter) {
        Collection<T> values = _domainObjectStore.values();

        return values.parallelStream().filter(inIDomainObject -> inFilter.accept(inIDomainObject));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean addDomainModelListener(@NotNull IDomainModelEventListener inListener) {
        // The contains check and the add are not atomic; two threads adding the same listener at
        // the same time can both register it.
        if (!_listeners.contains(inListener)) {
            _listeners.add(inListener);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean removeDomainModelListener(@NotNull IDomainModelEventListener inListener) {
        return _listeners.remove(inListener);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public final IDomainModelEventListener[] getDomainModelListeners() {
        IDomainModelEventListener[] listeners = _listeners.toArray(
                new IDomainModelEventListener[_listeners.size()]);
        return listeners;
    }

    /**
     * Sends the given {@code inEvent} to the current {@code IDomainModelEventListener listeners}.
     *
     * @param inEvent {@code IDomainModelEvent} to send
     */
    protected final void fireEvent(@NotNull DomainModelEvent inEvent) {
        // Iterates over an array snapshot, so a listener that adds or removes listeners while
        // handling an event does not affect this round.
        for (IDomainModelEventListener listener : getDomainModelListeners()) {
            listener.domainModelChanged(inEvent);
        }
    }

    /**
     * Creates and fires a {@link com.talbero.ecn4.memory.impl.DomainModelEvent} form the given {@code inDomainObject}
     * and {@code inUpdater}.
     *
     * @param inDomainObject {@code T} to use as subject and affected domain object
     * @param inUpdater      {@code Updater} to use
     */
    protected final void fireInsert(T inDomainObject, Updater inUpdater) {
        DomainModelEvent domainModelEvent = new DomainModelEvent(inDomainObject, DomainModelEvent.DomainModelEventType.INSERT, inUpdater);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(domainModelEvent);
        }
        fireEvent(domainModelEvent);
    }

    /**
     * Creates and fires a {@link com.talbero.ecn4.memory.impl.DomainModelEvent} form the given {@code inDomainObject}
     * and {@code inUpdater}.
     *
     * @param inDomainObject {@code T} to use as subject and affected domain object
     * @param inUpdater      {@code Updater} to use
     */
    protected final void fireUpdate(T inDomainObject, Updater inUpdater) {
        DomainModelEvent domainModelEvent = new DomainModelEvent(inDomainObject, DomainModelEvent.DomainModelEventType.UPDATE, inUpdater);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(domainModelEvent);
        }
        fireEvent(domainModelEvent);
    }

    /**
     * Creates and fires a {@link com.talbero.ecn4.memory.impl.DomainModelEvent} form the given {@code inDomainObject}
     * and {@code inUpdater}.
     *
     * @param inDomainObject {@code T} to use as subject and affected domain object
     * @param inUpdater      {@code Updater} to use
     */
    protected final void fireRemove(T inDomainObject, Updater inUpdater) {
        DomainModelEvent domainModelEvent = new DomainModelEvent(inDomainObject, DomainModelEvent.DomainModelEventType.REMOVE, inUpdater);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(domainModelEvent);
        }
        fireEvent(domainModelEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public IAccessProtector getAccessProtector() {
        return _protectorDelegate.getAccessProtector();
    }
    
    /**
     * Replicates are rejected for add, update and remove, so only original objects ever reach the
     * store.
     */
    private static void checkNotReplicate(@NotNull IDomainObject inDomainObject) {
        if (inDomainObject.isReplicate()){
            String f = "Cannot handle object replicate: %s";
            throw new IllegalStateException(String.format(f, inDomainObject.toLogString()));
        }
    }

    private StopWatch startTimeTracking(@NotNull String inMethodName) {
        StopWatch stopWatch = new StopWatch("Ecn4Context");
        stopWatch.start(inMethodName);
        return stopWatch;
    }

    private void finishTimeTracking(@NotNull StopWatch inStopWatch) {
        inStopWatch.stop();
        // Only the first task is read, which is the single task started in startTimeTracking.
        long lockingTime = inStopWatch.getTaskInfo()[0].getTime(TimeUnit.MILLISECONDS);
        // Runs longer than 50 ms are stored in milliseconds and shorter ones in nanoseconds, so
        // the value's unit depends on its size: 60 ms is stored as 60, 10 ms as 10000000.
        TimeUnit lockingTu = lockingTime > 50 ? TimeUnit.MILLISECONDS : TimeUnit.NANOSECONDS;
        _totalProcessTime = inStopWatch.getTotalTime(lockingTu);
    }
    
    /**
     * Returns the number of items in the map.
     *
     * @return the number of items in the map
     */
    @Override
    public int getSize() {
        return _domainObjectStore.size();
    }

    @NotNull
    private final IDomainObjectStore<T> _domainObjectStore; //should be thread safe

    @NotNull
    private final List<IDomainModelEventListener> _listeners; //should be thread safe

    @NotNull
    private final AccessProtectorDelegate _protectorDelegate;

    private final IEcn4Context _context;
    private static final Logger LOGGER = Logger.getLogger(AbstractDomainObjectMapper.class);

    private final long _parallelFilterThreshold;
    private static final String PARALLEL_FILTER_THRESHOLD_SETTING = "com.talbero.ecn4.PARALLEL_FILTER_THRESHOLD";

    /**
     * Stores with fewer objects than this are filtered sequentially.
     */
    private static final int DEFAULT_PARALLEL_FILTER_THRESHOLD = 10000;
    private long _totalProcessTime;
}
