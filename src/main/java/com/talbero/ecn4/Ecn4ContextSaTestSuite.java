/*
 * Tests the context's read locking and its lock provider, using contexts from
 * Ecn4TestCase.createEcn4Context().
 */
package com.talbero.ecn4;

import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.LockKind;

import java.util.concurrent.Callable;

import org.testng.annotations.Test;

@Test(groups = "core")
public class Ecn4ContextSaTestSuite extends Ecn4TestCase {
    /**
     * Checks that no access is held before runReadAction, read but not write access is held inside
     * the callable, and neither afterwards.
     */
    @Test
    public void testReadAccessCallable() {
        final Ecn4Context context = createEcn4Context();
        assertFalse("current thread has not acquired permission for read or write access",
                context.getLockProvider().isReadOrWriteAccessGranted());
        assertFalse("current thread has not acquired permission for write access",
                context.getLockProvider().isWriteAccessGranted());

        // The flags are captured inside call(), because only there does the thread hold read
        // access.
        final boolean[] result = context.runReadAction(new Callable<boolean[]>() {
            @Override
            public boolean[] call() {
                final boolean[] readWriteAccess = new boolean[2];
                readWriteAccess[0] = context.getLockProvider().isReadOrWriteAccessGranted();
                readWriteAccess[1] = context.getLockProvider().isWriteAccessGranted();
                return readWriteAccess;
            }
        });
        assertTrue("current thread has acquired permission for read or write access", result[0]);
        assertFalse("current thread has not acquired permission for write access", result[1]);

        // Confirms runReadAction releases read access once the callable returns.
        assertFalse("current thread does not hold permission for read or write access anymore",
                context.getLockProvider().isReadOrWriteAccessGranted());
        assertFalse("current thread does not hold permission for read or write access anymore",
                context.getLockProvider().isWriteAccessGranted());
    }

    /**
     * Checks that the context's lock provider reports the DomainModel lock kind.
     */
    @Test
    public void getLockProvider() {
        final IEcn4Context context = createEcn4Context();
        final ILockProvider lockProvider = context.getLockProvider();
        assertNotNull(lockProvider);
        assertEquals(LockKind.DomainModel, lockProvider.getKind());
    }
}
