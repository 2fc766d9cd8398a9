package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.ILockable;

import org.jetbrains.annotations.NotNull;

/**
 * <p>The <code>AbstractAction</code> class provides a general wrapper for actions.<br>
 * The purpose of this class is to give a simple way to provide a return object and run an arbitrary
 * action without overwhelming client code with the syntax required by the Callable class used by the
 * <code>ILockProvider</code>, so that anonymous methods can be used directly instead.</br>
 * Other features include providing and encapsulating a single location for storing thrown exceptions
 * and for returning typed values from within read/write actions.</br>
 * Since this class exposes the lockable object used to perform the action with, special types of derived property
 * containers can define read and write methods in order with the locking provider already defined, so that
 * client code will not have to deal with the lock provider.</p>
 * <p>The following example shows how to write a property set method for a client object such that the property set
 * method builds the action instance and executes it in order to get the result :
 * <pre>
 * public class MyClientObject implements ILockable {
 *   private IAction&lt;String&lt; setPropertyAction;
 *
 *   public void setProeprty(String inPropertyToSet) {
 *     setPropertyAction = _lockSupport.getWriteAction(new Runnable() {
 *       public void run() {
 *         // We are inside the critical code ... set the property
 *         _property = inPropertyToSet;
 *       }
 *     });
 *     setPropertyAction.execute(); // We have to execute the action in a thread-safe manner ...
 *   }
 *
 *   public String getProperty() {
 *     String result = _lockSupport.getReadActionResult(new Callable&lt;String&gt;() {
 *       public String call() {
 *         // We are inside the critical code ... set the property
 *         return _property;
 *       }
 *     });
 *     return result; // We have to execute the action in a thread-safe manner ...
 *   }
 * }
 * </pre>
 * <p>
 * In order to get the action result and check it's value directly (for example for setActionResult for example), client method would look like this instead :
 * <pre>
 * public class MyClientObject implements ILockable {
 *   private String setProeprty = "";
 *
 *   public void setProeprty(String inPropertyToSet) {
 *     IAction&lt;String&gt; setPropertyAction = _lockSupport.getActionWithResult(
 *       new Callable&lt;String&gt;() {
 *         public String call() {
 *           // We are inside the critical code ... set the property
 *           setProperty = inPropertyToSet;
 *           return setProperty;
 *         }
 *       });
 *       setPropertyAction.execute(); // We have to execute the action in a thread-safe manner ...
 *       ActionResult&lt;String&gt; actionResult = setPropertyAction.getActionResult();
 *       actionResult.throwExceptionIfExists();
 *       if (!(setProperty.equals(inProperty)) {
 *         throw new RuntimeException("result is different that what's expected.);
 *       }
 *   }
 * }
 * </pre>
 * </p>
 *
 */
public abstract class AbstractAction<T> {

    /**
     * Default constructor.
     *
     * @param inLockable the lockable instance using this action (cannot be null)
     */
    protected AbstractAction(@NotNull ILockable inLockable) {
        // Stored as given; every later lock provider lookup goes through this lockable.
        _lockable = inLockable;
    }

    /**
     * Executes the action. This method must be called so the action result gets back to the caller.
     *
     * @return the action result
     */
    public abstract ActionResult<T> execute();

    /**
     * Actually executes the action within a SYNCHRONIZED context.
     * Implementing classes must respect the Runnable nature of this method so that correct return types are supported.
     *
     * @throws Throwable can be throw by the action that will be encapsulated in the ActionResult.
     */
    protected abstract void run(ActionResult<T> inResult) throws Throwable;

    /**
     * Returns the lock provider related to this action.
     *
     * @return the lock provider (cannot be null)
     */
    @NotNull
    public ILockProvider getLockProvider() {
        // Asked each time rather than cached, so a lockable that swaps its provider is followed on
        // the next call.
        return _lockable.getLockProvider();
    }

    /**
     * Returns the lockable object that this action was generated from.
     *
     * @return the lockable object (cannot be null)
     */
    @NotNull
    public ILockable getLockable() {
        // The same instance passed to the constructor, never replaced.
        return _lockable;
    }

    /**
     * The lockable object used by this action to call run operations on.
     */
    @NotNull
    private final ILockable _lockable;
}
