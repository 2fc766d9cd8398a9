package com.talbero.ecn4.core.api;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Objects that implement the <code>ILockable</code> interface must provide a lock provider
 * instance through the {@link #getLockProvider()} method.
 * </p> * Sample write action:
 * <pre> private void myWriteMethod() {
<p/>
 * ILockProvider lockProvider = myLockable.getLockProvider();
 * <p/>
 * lockProvider.runWriteAction(new Callable&lt;Object&gt;() {
 * public Object call() {
 * // Do write operations here
 * return null;
 * }
 * });
 * <p/>
 * }</pre>
 * Sample read action:
 * <pre> private void myReadMethod() {
<p/>
 * ILockProvider lockProvider = myLockable.getLockProvider();
 * <p/>
 * lockProvider.runReadAction(new Callable&lt;Object&gt;() {
 * public Object call() {
 * // Do read-only operations here
 * return null;
 * }
 * });
 * <p/>
 * }</pre>
 *
 */
public interface ILockable {

    /**
     * Gets the lock provider from this lockable.
     *
     * @return the provider (cannot be null)
     */
    @NotNull
    ILockProvider getLockProvider();
}
