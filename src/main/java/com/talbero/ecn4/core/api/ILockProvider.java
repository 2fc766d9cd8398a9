package com.talbero.ecn4.core.api;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that provides read and write locks for objects implementing {@link ILockable}.
 *
 * These locks may be considered in the same way as Eclipse platform 'jobs'.
 * These locks can only perform single functions at a time; they cannot be interrupted.
 * They do not spawn new threads (unlike Eclipse jobs) or support progress monitors for reporting back
 * to a GUI.
 *
 */
public interface ILockProvider extends Comparable<ILockProvider> {

    /**
     * Executes the specified runnable in a locked context.
     * <p>
     * The currently executing thread does not acquire any specific permissions.
     * This method acknowledges all requests for a lock to be processed in priority order,
     * and returns as soon as the lock is acquired. Following invocations of the method
     * (from non-highest priority threads) wait until any preceding lock holding action
     * releases the lock.
     *
     * @param inAction the runnable to execute
     */
    void runReadAction(@NotNull Runnable inAction);

    /**
     * Executes the specified callable in a locked context returning a value.
     * <p>
     * The currently executing thread does not acquire any specific permissions.
     * This method acknowledges all requests for a lock to be processed in priority order,
     * and returns as soon as the lock is acquired. Following invocations of the method
     * (from non-highest priority threads) wait until any preceding lock holding action
     * releases the lock.
     *
     * @param inAction the runnable to execute
     * @param <T>      type of object being returned when calling the runnable
     * @return the return type from the runnable
     */
    <T> T runReadAction(@NotNull Callable<T> inAction);

    /**
     * Executes the specified runnable in a locked context.
     * <p>
     * The currently executing thread does not acquire any specific permissions.
     * This method acknowledges all requests for a lock to be processed in priority order,
     * and returns as soon as the lock is acquired. The method will also wait for any current
     * read action to finish. Following invocations of the method (from non-highest priority
     * threads) wait until any preceding lock holding action releases the lock.
     *
     * @param inAction the runnable to execute
     */
    void runWriteAction(@NotNull Runnable inAction);

    /**
     * Executes the specified callable in a locked context returning a value.
     * <p>
     * The currently executing thread does not acquire any specific permissions.
     * This method acknowledges all requests for a lock to be processed in priority order,
     * and returns as soon as the lock is acquired. The method will also wait for any current
     * read action to finish. Following invocations of the method (from non-highest priority
     * threads) wait until any preceding lock holding action releases the lock.
     *
     * @param inAction the callable to execute
     * @param <T>      type of object being returned when calling the callable
     * @return the return type from the runnable
     */
    <T> T runWriteAction(@NotNull Callable<T> inAction);

    /**
     * Returns whether the current thread is performing a read or write action on this lock provider.
     *
     * @return true if we are in a read or write action, false otherwise
     */
    boolean isReadOrWriteAccessGranted();

    /**
     * Returns whether the current thread is performing a write action on this lock provider.
     *
     * @return true if we are in a write action, false otherwise
     */
    boolean isWriteAccessGranted();

    /**
     * Returns the kind of the lock provided by this provider.
     *
     * @return the kind of the lock
     */
    @NotNull
    LockKind getKind();

    /**
     * Returns the priority of this lock provider.
     * <p>
     * A lock with the highest priority gets the first access chance.
     *
     * @return the priority of this lock provider
     */
    long getPriority();

    /**
     * Returns the maximum time spent waiting for access to this lock across all calls so far.
     *
     * @return the maximum in <code>ms</code>
     */
    long getMaxWaitingTime();


    /**
     * Returns the maximum time spent holding this lock across all calls so far.
     *
     * @return the maximum in <code>ms</code>
     */
    long getMaxLockingTime();

    /**
     * Returns the last time spent waiting for access to this lock.
     *
     * @return the last time spent waiting for access
     */
    long getLastWaitingTime();

    /**
     * Returns the last time spent holding this lock.
     *
     * @return the last time spent holding the lock
     */
    long getLastLockingTime();

}
