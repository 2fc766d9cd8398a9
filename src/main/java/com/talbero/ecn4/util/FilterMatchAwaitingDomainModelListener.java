/*
 * Lets a thread block until the domain model reaches an expected state: either an object accepted
 * by a filter is removed, or a change yields an accepted object in a given result bundle. Events
 * arrive through domainModelChanged, while checkFilterAndReleaseBlockIfNeeded applies the same
 * test to an object the caller already holds. The first match from either path releases a
 * single-count latch. awaitResult waits on that latch and returns the matched object, which stays
 * null in deletion mode or when the wait times out. The latch and the result field are the state
 * shared between the notifying thread and the waiting one.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.DomainObjectHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * S is the type the filter accepts; T is the element type of the bundle in which matches are
 * looked up.
 */
final class FilterMatchAwaitingDomainModelListener<S extends IDomainObject, T extends IDomainObject> implements IDomainModelEventListener {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////
    FilterMatchAwaitingDomainModelListener(boolean inDeletionExpected,
                                           @NotNull IDomainObjectFilter<S> inFilter,
                                           @NotNull IBundle<T> inResultBundle,
                                           @NotNull IEcn4Context inContext) {
        _deletionExpected = inDeletionExpected;
        _filter = inFilter;
        _inResultBundle = inResultBundle;
        _domainObjectHandler = new DomainObjectHandler(inContext);
        // The count is one, so the first match opens the latch. Later matches only overwrite the
        // result, because countDown on a latch already at zero does nothing.
        _doneSignal = new CountDownLatch(1);
    }

    @Override
    public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
        // In deletion mode only REMOVE events count, and the event source itself goes through the
        // filter; no result is stored.
        if (_deletionExpected && DomainModelEvent.DomainModelEventType.REMOVE.equals(inEvent.getType())  /* remove */) {
            S domainObject = (S) inEvent.getSource();
            if (_filter.accept(domainObject)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Latch count down, remaining: %s", _doneSignal.getCount()));
                }
                _doneSignal.countDown();
            }
        } else if (!_deletionExpected && !DomainModelEvent.DomainModelEventType.REMOVE.equals(inEvent.getType())  /* anything but remove */) {
            // Otherwise DomainObjectHandler maps the source of each non-REMOVE event to the
            // related object in the result bundle; a null mapping or a filter rejection leaves the
            // latch closed.
            S domainObject = (S) _domainObjectHandler.getDomainObjectForRelatedBundle(inEvent.getSource(), _inResultBundle);
            if (domainObject != null && _filter.accept(domainObject)) {
                _result = domainObject;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Latch count down, remaining: %s", _doneSignal.getCount()));
                }
                _doneSignal.countDown();
            }
        }
    }

    @Override
    public void attach() {
    }

    @Override
    public void detach() {
    }

    @Override
    @NotNull
    public String describe() {
        return "waits for a domain model change";
    }

    public void checkFilterAndReleaseBlockIfNeeded(@Nullable IDomainObject inSource) {
        if (_deletionExpected) {
            // In deletion mode a null source opens the latch without any filter test.
            if (inSource == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Latch count down, remaining: %s", _doneSignal.getCount()));
                }
                _doneSignal.countDown();
            }
        } else {
            // This is the same lookup and filter as for change events, so an object that already
            // matches can release the wait without any event.
            S domainObject = (S) _domainObjectHandler.getDomainObjectForRelatedBundle(inSource, _inResultBundle);
            if (domainObject != null && _filter.accept(domainObject)) {
                _result = domainObject;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Latch count down, remaining: %s", _doneSignal.getCount()));
                }
                _doneSignal.countDown();
            }
        }
    }

    @Nullable
    public IDomainObject awaitResult(long inTimeout, @NotNull TimeUnit inTimeUnit) {
        try {
            // A positive timeout bounds the wait. Its boolean outcome is only logged, so in
            // non-deletion mode the caller sees a timeout only as a null result.
            if (inTimeout > 0) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Awaiting result, timeout: %s, latch count: %s", inTimeout, _doneSignal.getCount()));
                }
                boolean awaitResult = _doneSignal.await(inTimeout, inTimeUnit);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Await result: %s", awaitResult));
                }
            } else {
                // A zero or negative timeout waits without limit. It is logged at warn level
                // because the call blocks until some match arrives.
                LOGGER.warn(String.format("Awaiting result indefinitely, latch count: %s", _doneSignal.getCount()));
                _doneSignal.await();
                LOGGER.trace("Indefinite await is over");
            }
        } catch (InterruptedException ie) {
            // Interruption is rethrown as an unchecked exception that carries the
            // InterruptedException as its cause.
            throw new RuntimeException("Interrupted while awaiting domain object state", ie);
        }
        // In deletion mode this is always null, even after the latch opens, so a caller can't use
        // it to tell that a deletion happened.
        return _result;
    }

    ///////////////////////////
    //   PRIVATE         //
    ///////////////////////////
    private final boolean _deletionExpected;
    @NotNull
    private final IDomainObjectFilter<S> _filter;
    @NotNull
    private final IBundle<T> _inResultBundle;
    @NotNull
    private final DomainObjectHandler _domainObjectHandler;
    @NotNull
    private final CountDownLatch _doneSignal;
    @Nullable
    private IDomainObject _result;


    ///////////////////////////
    //   STATIC          //
    ///////////////////////////
    private static final Logger LOGGER = Logger.getLogger(FilterMatchAwaitingDomainModelListener.class);
}
