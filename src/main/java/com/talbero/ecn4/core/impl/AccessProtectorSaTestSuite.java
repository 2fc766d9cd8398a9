/*
 * Checks AccessProtector's static asserts and its instance methods against one lockable: outside
 * any lock, inside a read action and inside a write action. A failing assert throws
 * IllegalStateException, so outside a lock the expected throws are caught and ignored, and fail is
 * reached only when no exception came. Inside the locked callables, exceptions are stored in final
 * arrays and checked after the action returns.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockable;

import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.testng.annotations.Test;

/**
 * Test class for the {@link com.talbero.ecn4.core.impl.AccessProtector} class.
 *
 */
public class AccessProtectorSaTestSuite extends TestCase {

    /**
     * Tests the behavior of the <code>assertReadAccessGranted</code> and <code>assertNoReadAccessGranted</code> calls.
     */
    @Test
    public void testAssertReadAccess() {
        // The same lockable feeds both the static asserts and the protector, so both paths are
        // checked against one lock provider.
        final ILockable lockable = WriteActionSaTestSuite.createLockable();
        final AccessProtector protector = new AccessProtector(lockable);

        // Check we cannot perform read or write action outside the locked context
        try {
            // assertReadAccessGranted throws when neither isReadOrWriteAccessGranted nor
            // isWriteAccessGranted is true; reaching fail means it returned normally.
            AccessProtector.assertReadAccessGranted(lockable);
            fail("Should have thrown exception since current thread has not acquired permission for read or write access");
        } catch (IllegalStateException ex) {
        }
        try {
            protector.assertReadAccessGranted();
            fail("Should have thrown exception since current thread has not acquired permission for read or write access");
        } catch (IllegalStateException ex) {
        }
        // Outside any action neither read nor write is granted, so these negative asserts must
        // return without throwing.
        AccessProtector.assertNoReadAccessGranted(lockable);
        protector.assertNoReadAccessGranted();

        // Check we can perform read or write action while in a read locked context
        final Exception[] readExc = new Exception[2];
        lockable.getLockProvider().runReadAction(new Callable<Object>() {
            public Object call() {
                try {
                    // This runs on the thread that holds the read lock, which is the thread the
                    // grant checks look at.
                    AccessProtector.assertReadAccessGranted(lockable);
                } catch (Exception ex) {
                    readExc[0] = ex;
                }
                try {
                    protector.assertReadAccessGranted();
                } catch (Exception ex) {
                    readExc[1] = ex;
                }
                // The return value is unused; a Callable simply selects the runReadAction overload
                // that takes one.
                return null;
            }
        });
        // Null means the read assert found a grant inside the read action.
        assertNull("Should not have thrown exception since current thread has acquired permission for read access: " +
                readExc[0], readExc[0]);
        assertNull("Should not have thrown exception since current thread has acquired permission for read access: " +
                readExc[1], readExc[1]);

        // Check we can perform read or write action while in a write locked context
        final Exception[] writeExc = new Exception[2];
        // A write action must also satisfy the read assert, since that assert accepts either
        // grant.
        lockable.getLockProvider().runWriteAction(new Callable<Object>() {
            public Object call() {
                try {
                    AccessProtector.assertReadAccessGranted(lockable);
                } catch (Exception ex) {
                    writeExc[0] = ex;
                }
                try {
                    protector.assertReadAccessGranted();
                } catch (Exception ex) {
                    writeExc[1] = ex;
                }
                return null;
            }
        });
        assertNull("Should not have thrown exception since current thread has acquired permission for read access: " +
                writeExc[0], writeExc[0]);
        assertNull("Should not have thrown exception since current thread has acquired permission for read access: " +
                writeExc[1], writeExc[1]);
    }

    /**
     * Tests the behavior of the <code>assertWriteAccessGranted</code> and <code>assertNoWriteAccessGranted</code> calls.
     */
    @Test
    public void testAssertWriteAccess() {
        final ILockable lockable = WriteActionSaTestSuite.createLockable();
        final AccessProtector protector = new AccessProtector(lockable);

        // Check we cannot perform write action outside the locked context
        try {
            AccessProtector.assertWriteAccessGranted(lockable);
            fail("Should have thrown exception since current thread has not acquired permission for write access");
        } catch (IllegalStateException ex) {
        }
        try {
            protector.assertReadAccessGranted();
            fail("Should have thrown exception since current thread has not acquired permission for write access");
        } catch (IllegalStateException ex) {
        }
        // Outside any action isWriteAccessGranted is false, so the negative write asserts pass.
        AccessProtector.assertNoWriteAccessGranted(lockable);
        protector.assertNoWriteAccessGranted();

        // Check we cannot perform write action while in a read locked context
        final Exception[] readExc = new Exception[2];
        // Read access alone must not satisfy assertWriteAccessGranted, which checks only
        // isWriteAccessGranted; both slots should therefore end up holding an
        // IllegalStateException.
        lockable.getLockProvider().runReadAction(new Callable<Object>() {
            public Object call() {
                try {
                    AccessProtector.assertWriteAccessGranted(lockable);
                } catch (Exception ex) {
                    readExc[0] = ex;
                }
                try {
                    protector.assertWriteAccessGranted();
                } catch (Exception ex) {
                    readExc[1] = ex;
                }
                return null;
            }
        });
        assertNotNull("Should have thrown exception since current thread has acquired permission for read access but not for write access: " +
                readExc[0], readExc[0]);
        assertNotNull("Should have thrown exception since current thread has acquired permission for read access but not for write access " +
                readExc[1], readExc[1]);

        // Check we can perform write action while in a write locked context
        final Exception[] writeExc = new Exception[2];
        // Inside the write action both forms of the write assert must pass, leaving both slots
        // null.
        lockable.getLockProvider().runWriteAction(new Callable<Object>() {
            public Object call() {
                try {
                    AccessProtector.assertWriteAccessGranted(lockable);
                } catch (Exception ex) {
                    writeExc[0] = ex;
                }
                try {
                    protector.assertWriteAccessGranted();
                } catch (Exception ex) {
                    writeExc[1] = ex;
                }
                return null;
            }
        });
        // These checks run after runWriteAction returns, so a failure inside the callable is
        // reported here rather than inside the locked section.
        assertNull("Should not have thrown exception since current thread has acquired permission for write access: " +
                writeExc[0], writeExc[0]);
        assertNull("Should not have thrown exception since current thread has acquired permission for write access: " +
                writeExc[1], writeExc[1]);
    }
}
