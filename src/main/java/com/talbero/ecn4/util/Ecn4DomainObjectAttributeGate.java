package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IWaitForFilter;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AccessProtector;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.xpscache.util.SparcsTableNamingConvention;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conditionally fails or waits accordingly.
 * <p>
 * It first checks whether a first domain object matching the given filter expression is already in the domain model.
 * In any case it registers a domain model listener checking each changed domain object against the filter, and the
 * calling thread waits until a matching domain object has been reported or the timeout has elapsed.
 * </p>
 * <p>
 * The listener is created and registered within a read action, so no domain model update is missed.
 * </p>
 * <p>
 * The wait will return immediately if an already matching domain object is available within the domain model at the
 * beginning of the call.
 * </p>
 * 
 * @see com.talbero.ecn4.util.Ecn4DomainObjectAttributeGateSaTestSuite
 */
public final class Ecn4DomainObjectAttributeGate {

    private static final Logger LOGGER = Logger.getLogger(Ecn4DomainObjectAttributeGate.class);

    @NotNull
    private final IEcn4Context _context;

    /**
     * Create gate controlling the current process by blocking the current thread.
     * 
     * @param inContext
     *            context
     */
    public Ecn4DomainObjectAttributeGate(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    /**
     * Returns the first domain object matching the given filter expression.
     * 
     * @param inTimeout
     * @param inTimeUnit
     * @param inClass
     *            domain object class
     * @param inFilter
     * @param inDeletionExpected
     * @param <T>
     *            domain object class
     * @return first domain object matching the given filter expression
     * @throws Ecn4Exception
     *             thrown if proper domain object is not available
     */
    public <T extends IDomainObject> T waitForRequired(final long inTimeout,
                                                       @NotNull final TimeUnit inTimeUnit,
                                                       @NotNull final Class<T> inClass,
                                                       @NotNull final IWaitForFilter inFilter,
                                                       final boolean inDeletionExpected)
                                                                                        throws Ecn4Exception {
        // Fails fast with IllegalArgumentException when no bundle serves the class, before any
        // waiting starts.
        final IBundle bundle = _context.getBundleManager().getBundleByDomainObjectClass(inClass);
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown domain object class: " + inClass);
        }
        @SuppressWarnings("unchecked")
        final T resultingDomainObject = (T) waitFor(inTimeout, inTimeUnit, bundle, inFilter, inDeletionExpected);
        // A null from the wait means timeout without a match; the filter builds the exception so
        // the message carries its own description and rejection reason.
        if (resultingDomainObject == null) {
            throw inFilter.createException(String.format("...Awaited cache update of %s - rejected %s.", inFilter.describe(),
                                                         inFilter.getRejectionMessage()));
        }
        return resultingDomainObject;
    }

    /**
     * Returns the first domain object matching the given filter expression or {@code null}.
     * 
     * @param inTimeout
     * @param inTimeUnit
     * @param inTableName
     *            caching domain object table name
     * @param inDeletionExpected
     *            all objects will be collected for which state {@code deleted} is expected, otherwise deleted are
     *            suppressed
     * @param inFilter
     * @return first matching object or {@code null}
     */
    @Nullable
    public IDomainObject waitFor(final long inTimeout,
                                 @NotNull final TimeUnit inTimeUnit,
                                 @NotNull final String inTableName,
                                 final boolean inDeletionExpected,
                                 @NotNull final IDomainObjectFilter inFilter) {
        // The table name is converted to its id first; a name with no bundle is rejected with
        // IllegalArgumentException.
        final int tableId = SparcsTableNamingConvention.convert(inTableName);
        final IBundle bundle = _context.getBundleManager().getBundleByTableId(tableId);
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown table name: " + inTableName);
        }
        final IDomainObject resultingDomainObject = waitFor(inTimeout, inTimeUnit, bundle, inFilter, inDeletionExpected);
        return resultingDomainObject;
    }

    /**
     * Returns the first domain object of given class matching the given filter expression or {@code null}.
     * 
     * @param inTimeout
     * @param inTimeUnit
     * @param inClass
     *            domain object class
     * @param inFilter
     * @param <T>
     *            domain object class
     * @return first matching object or {@code null}
     */
    @Nullable
    public <T extends IDomainObject> T waitFor(final long inTimeout,
                                               @NotNull final TimeUnit inTimeUnit,
                                               @NotNull final Class<T> inClass,
                                               @NotNull final IDomainObjectFilter inFilter) {
        final IBundle bundle = _context.getBundleManager().getBundleByDomainObjectClass(inClass);
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown domain object class: " + inClass);
        }
        @SuppressWarnings("unchecked")
        final T resultingDomainObject = (T) waitFor(inTimeout, inTimeUnit, bundle, inFilter, false);
        return resultingDomainObject;
    }

    /**
     * Returns the first domain object matching the given filter expression.
     * <p>
     * It blocks and waits at most the specified amount of time {@code inTimeout} until the first domain object matching
     * the filter has been found. It ignores other objects created or updated meanwhile. If there is already one matching
     * the given filter at the beginning of this call available, then it is returned immediately.
     * </p>
     * <p>
     * It throws a {@link IllegalStateException} if the method has been invoked within read or write action, that is
     * inside {@link com.talbero.ecn4.core.impl.AbstractAction#run(ActionResult)}.
     * </p>
     * 
     * @param inTimeout
     *            the time to wait at maximum
     * @param inTimeUnit
     * @param inBundle
     * @param inFilter
     *            to identify a relevant DO
     * @param inDeletionExpected
     *            if deletion is expected, e.g. need to wait for delete shortcoming an already existing DO manifested
     *            within the domain model
     * @return first match or {@code null} if no matching domain object has occurred after timeout
     */
    @Nullable
    private IDomainObject waitFor(final long inTimeout,
                                  final TimeUnit inTimeUnit,
                                  @NotNull final IBundle inBundle,
                                  @NotNull final IDomainObjectFilter inFilter,
                                  final boolean inDeletionExpected) {
        // Must run first: waiting inside a read or write action would block while the domain model
        // is held, so such calls throw IllegalStateException before anything is registered.
        AccessProtector.assertNoAccessGranted(_context);

        // A component bundle's changes are watched too, so the listener covers both the parent and
        // its components.
        final IBundle componentBundle = inBundle.getComponentBundle();
        final List<IBundle> bundles;
        if (componentBundle != null) {
            bundles = Arrays.asList(inBundle, componentBundle);
        } else {
            bundles = Arrays.asList(inBundle);
        }
        @SuppressWarnings("unchecked")
        final FilterMatchAwaitingDomainModelListener<IDomainObject, IDomainObject> checker = protectedRegisterDomainModelListener(bundles,
                                                                                                                   inDeletionExpected,
                                                                                                                   inFilter);
        try {
            // Blocks the calling thread until a match arrives or the timeout elapses; returns null
            // on timeout.
            return checker.awaitResult(inTimeout, inTimeUnit); // will wait until matching domain object received, blocks
                                                               // thread if not
        } finally {
            // Always deregister from every bundle, even on timeout or exception, so finished
            // listeners do not stay attached to the mappers.
            for (final IBundle bundle : bundles) {
                final IDomainObjectMapper mapper = bundle.getMapper(_context);
                mapper.removeDomainModelListener(checker);
            }
        }
    }

    /**
     * Protected create of a listener.
     * <p>
     * Creates and registers a {@link FilterMatchAwaitingDomainModelListener} within a read action, which holds the
     * domain model read lock temporarily. Without this lock there would be the danger of missing some appearing domain
     * object updates necessary for this listener to work properly.
     * </p>
     * 
     * @param inBundles
     * @param inDeletionExpected
     *            flags the listener to either return the first matching domain model object or in case
     *            {@code inDeletionExpected == true} only the first matching deleted domain model object
     * @param inFilter
     * @return {@link FilterMatchAwaitingDomainModelListener} instance registered as domain model listener against all
     *         given bundles
     */
    @NotNull
    private FilterMatchAwaitingDomainModelListener protectedRegisterDomainModelListener(@NotNull final List<IBundle> inBundles,
                                                                                        final boolean inDeletionExpected,
                                                                                        @NotNull final IDomainObjectFilter inFilter) {
        LOGGER.trace("Creating FilterMatchAwaitingDomainModelListener in read action");

        // Runs inside a read action so the initial lookup and the listener registration happen
        // under the read lock with no update slipping in between.
        final AbstractReadAction<FilterMatchAwaitingDomainModelListener> createCheckerAction = new AbstractReadAction<FilterMatchAwaitingDomainModelListener>(_context) {

            @Override
            protected void run(final ActionResult<FilterMatchAwaitingDomainModelListener> inResult) {
                // The first list entry is always the parent bundle, as built by the caller.
                final IBundle parentBundle = inBundles.get(0);
                final FilterMatchAwaitingDomainModelListener checker = new FilterMatchAwaitingDomainModelListener(
                                                                                                                  inDeletionExpected,
                                                                                                                  inFilter,
                                                                                                                  parentBundle,
                                                                                                                  _context);
                // check for existing identical DO
                final IDomainObjectMapper parentMapper = parentBundle.getMapper(_context);
                // Checks the current model first so an object that already matches releases the
                // wait immediately; a null candidate is passed through for the checker to handle.
                final IDomainObject candidate = parentMapper.getFirstByFilter(inFilter);
                checker.checkFilterAndReleaseBlockIfNeeded(candidate);

                // add listener anyway to prevent queuing inbetween of added DO
                for (final IBundle bundle : inBundles) {
                    final IDomainObjectMapper mapper = bundle.getMapper(_context);
                    // Registered even when a match already exists, so no update between the lookup
                    // and the wait is lost.
                    mapper.addDomainModelListener(checker);
                }
                inResult.setResultValue(checker);
            }
        };
        final ActionResult<FilterMatchAwaitingDomainModelListener> result = createCheckerAction.execute();
        // Rethrows any failure from the read action before the listener is used.
        result.throwExceptionIfExists();
        final FilterMatchAwaitingDomainModelListener checker = result.getResultValue();
        LOGGER.trace("Created FilterMatchAwaitingDomainModelListener");
        return checker;
    }
}
