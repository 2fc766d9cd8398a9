/*
 * Exercises ActiveLocks' ordering checks with EasyMock lock providers, where each expected
 * compareTo result fixes the order of the two mocks. add compares the new lock against every lock
 * the thread already holds, and verify confirms those comparisons happened.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockProvider;

import junit.framework.TestCase;

import org.testng.annotations.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Unit tests for {@link ActiveLocks}.
 *
 */
@Test(groups = {"core"})
public class ActiveLocksSaTestSuite extends TestCase {

    /**
     * Goal: checks you can lock following the order and unlock in any order
     */
    @Test
    public void testGoodCase() {
        ILockProvider dmLock = createMock("domainModel", ILockProvider.class);
        ILockProvider eqLock = createMock("equipmentQueue", ILockProvider.class);
        // A positive result puts equipmentQueue after domainModel; it is the only comparison
        // expected, because adding dmLock to an empty list compares nothing.
        expect(eqLock.compareTo(dmLock)).andReturn(1);
        replay(dmLock, eqLock);
        // get returns this thread's shared instance, so each test removes what it adds to leave
        // the list empty for later tests on the same thread.
        ActiveLocks activeLocks = ActiveLocks.get();
        activeLocks.add(dmLock);
        activeLocks.remove(dmLock);
        activeLocks.add(dmLock);
        activeLocks.add(eqLock);
        activeLocks.remove(eqLock);
        activeLocks.remove(dmLock);
        verify(dmLock, eqLock);
    }

    /**
     * Goal: checks a lock cannot be added twice nor in the wrong order.
     */
    @Test
    public void testRemove() {
        ILockProvider dmLock = createMock("domainModel", ILockProvider.class);
        ILockProvider eqLock = createMock("equipmentQueue", ILockProvider.class);
        // Zero makes the second add of eqLock fail as a duplicate; -1 makes dmLock fail as coming
        // before the already held eqLock.
        expect(eqLock.compareTo(eqLock)).andReturn(0);
        expect(dmLock.compareTo(eqLock)).andReturn(-1);
        replay(dmLock, eqLock);
        ActiveLocks activeLocks = ActiveLocks.get();
        activeLocks.add(eqLock);
        try {
            activeLocks.add(eqLock);
            fail("accept same lock twice");
        } catch (IllegalStateException e) {
        }
        try {
            activeLocks.add(dmLock);
            fail("accept lock in woring order");
        } catch (IllegalStateException e) {
        }
        activeLocks.remove(eqLock);
        verify(dmLock, eqLock);
    }
}
