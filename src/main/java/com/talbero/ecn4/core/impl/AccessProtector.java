package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.ILockable;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the {@link IAccessProtector} interface.
 *
 */
public final class AccessProtector implements IAccessProtector {
    /**
     * Default constructor.
     *
     * @param inLockable the lockable instance of the caller (cannot be null)
     */
    public AccessProtector(@NotNull ILockable inLockable) {
        _lockable = inLockable;
    }

    /**
     * See interface doc.
     */
    @Override
    public void assertReadAccessGranted() {
        assertReadAccessGranted(_lockable);
    }

    /**
     * See interface doc.
     */
    @Override
    public void assertWriteAccessGranted() {
        assertWriteAccessGranted(_lockable);
    }

    /**
     * See interface doc.
     */
    @Override
    public void assertNoReadAccessGranted() {
        assertNoReadAccessGranted(_lockable);
    }

    /**
     * See interface doc.
     */
    @Override
    public void assertNoWriteAccessGranted() {
        assertNoWriteAccessGranted(_lockable);
    }


    /**
     * Asserts whether read access is granted or not.
     *
     * @param inLockable the lockable object protected by a lock protector (cannot be null)
     */
    public static void assertReadAccessGranted(@NotNull final ILockable inLockable) {
        ILockProvider lockProvider = inLockable.getLockProvider();
        // The second check is subsumed by the first, since read-or-write already includes write.
        if (!(lockProvider.isReadOrWriteAccessGranted() || lockProvider.isWriteAccessGranted())) {
            throw new IllegalStateException("Read permission must have been granted!");
        }
    }

    /**
     * Asserts whether write access is granted or not.
     *
     * @param inLockProvider the lockable object protected by a lock protector (cannot be null)
     */
    public static void assertWriteAccessGranted(@NotNull final ILockable inLockProvider) {
        // Read access alone fails this check; only write access passes.
        if (!inLockProvider.getLockProvider().isWriteAccessGranted()) {
            throw new IllegalStateException("Write permission must have been granted!");
        }
    }

    /**
     * Asserts that no access is granted.
     */
    public static void assertNoAccessGranted(@NotNull final ILockable inLockProvider) {
        ILockProvider lockProvider = inLockProvider.getLockProvider();
        // Throws if either read or write access is held, so it passes only outside every action.
        if (lockProvider.isReadOrWriteAccessGranted() || lockProvider.isWriteAccessGranted()) {
            throw new IllegalStateException("Call must NOT be made within a read or write action");
        }
    }

    /**
     * Asserts whether read access is not granted.
     *
     * @param inLockProvider the lockable object protected by a lock protector (cannot be null)
     */
    public static void assertNoReadAccessGranted(@NotNull final ILockable inLockProvider) {
        ILockProvider lockProvider = inLockProvider.getLockProvider();
        // Same test as assertNoAccessGranted: holding write access also fails this check.
        if (lockProvider.isReadOrWriteAccessGranted() || lockProvider.isWriteAccessGranted()) {
            throw new IllegalStateException("Read permission must not have been granted!");
        }
    }

    /**
     * Asserts whether write access is not granted.
     *
     * @param inLockable the lockable object protected by a lock protector (cannot be null)
     */
    public static void assertNoWriteAccessGranted(@NotNull final ILockable inLockable) {
        // Read access alone passes; only held write access throws.
        if (inLockable.getLockProvider().isWriteAccessGranted()) {
            throw new IllegalStateException("Write permission must not have been granted!");
        }
    }

    /**
     * The lockable instance of the caller.
     */
    private final ILockable _lockable;

}
