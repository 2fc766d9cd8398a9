/*
 * Tests the delegating listener with EasyMock mocks for the listeners, context and lock provider.
 * Each test records the expected listener calls, replays them, drives the delegating listener,
 * then verifies. The context and lock provider mocks count write actions: every public call is
 * expected to fetch the lock provider once and check write access once. The "AlwaysCallAll" tests
 * make the middle of three listeners throw and check that the other two still get their calls and
 * that nothing escapes the delegating listener.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.cache.api.ITerminableDataSourceListener;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.impl.DataSourceEventSaTestSuite;

import org.testng.annotations.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createStrictMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

@Test(groups = {"core"})
public class DelegatingDataSourceListenerSaTestSuite extends Ecn4TestCase {
    // With no listeners, the four calls below still each run one write action.
    @Test
    public void testNoCacheListener() {
        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        // Four calls, each fetching the lock provider once, give the count of four; a fifth call
        // or one fewer fails verify().
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(4);
        expect(lockProvider.isWriteAccessGranted()).andReturn(Boolean.TRUE).times(4);
        replay(ecn4Context, lockProvider);
        // No varargs are passed, so the delegate arrays are empty.
        DelegatingDataSourceListener delegatingMapListener = new DelegatingDataSourceListener(ecn4Context);
        delegatingMapListener.handleInsert(DataSourceEventSaTestSuite.createInsertEvent());
        delegatingMapListener.handleUpdate(DataSourceEventSaTestSuite.createUpdateEvent());
        delegatingMapListener.handleDelete(DataSourceEventSaTestSuite.createDeleteEvent());
        delegatingMapListener.terminate();
        verify(ecn4Context, lockProvider);
    }

    @Test
    public void testMethodDelegateInsert() {
        // A strict mock checks the order of its own calls, so handleInsert must arrive before
        // terminate.
        ITerminableDataSourceListener dataSourceListener = createStrictMock(ITerminableDataSourceListener.class);
        IDataSourceEvent insertEvent = DataSourceEventSaTestSuite.createInsertEvent();
        dataSourceListener.handleInsert(insertEvent);
        dataSourceListener.terminate();
        replay(dataSourceListener);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        // Two write actions, one for handleInsert and one for terminate, give two lookups and two
        // write-access checks.
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(2);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true).times(2);
        replay(ecn4Context, lockProvider);

        DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListener);
        compositeListener.handleInsert(insertEvent);
        compositeListener.terminate();
        verify(dataSourceListener);
        verify(ecn4Context, lockProvider);
    }

    @Test
    public void testMethodDelegateUpdate() {
        // Same shape as the insert test, with handleUpdate as the only expected event call.
        ITerminableDataSourceListener dataSourceListener = createStrictMock(ITerminableDataSourceListener.class);
        IDataSourceEvent updateEvent = DataSourceEventSaTestSuite.createUpdateEvent();
        dataSourceListener.handleUpdate(updateEvent);
        dataSourceListener.terminate();
        replay(dataSourceListener);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(2);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true).times(2);
        replay(ecn4Context, lockProvider);

        DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListener);
        compositeListener.handleUpdate(updateEvent);
        compositeListener.terminate();
        verify(dataSourceListener);
        verify(ecn4Context, lockProvider);
    }

    @Test
    public void testMethodDelegateDelete() {
        // With one listener, the reversed array equals the forward one, so this checks only that
        // handleDelete is passed through.
        ITerminableDataSourceListener dataSourceListener = createStrictMock(ITerminableDataSourceListener.class);
        IDataSourceEvent deleteEvent = DataSourceEventSaTestSuite.createDeleteEvent();
        dataSourceListener.handleDelete(deleteEvent);
        dataSourceListener.terminate();
        replay(dataSourceListener);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(2);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true).times(2);
        replay(ecn4Context, lockProvider);

        DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListener);
        compositeListener.handleDelete(deleteEvent);
        compositeListener.terminate();
        verify(dataSourceListener);
        verify(ecn4Context, lockProvider);
    }

    @Test
    public void testMethodDelegateTerminate() {
        ITerminableDataSourceListener dataSourceListener = createStrictMock(ITerminableDataSourceListener.class);
        dataSourceListener.terminate();
        replay(dataSourceListener);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        // With no times() the expectation is once, matching the single write action terminate
        // runs.
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true);
        replay(ecn4Context, lockProvider);

        DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListener);
        compositeListener.terminate();
        verify(dataSourceListener);
        verify(ecn4Context, lockProvider);
    }

    @Test
    public void testAlwaysCallAllListenersInsert() {
        // The mock names are used in EasyMock failure messages to identify which listener got an
        // unexpected call.
        ITerminableDataSourceListener[] dataSourceListeners = new ITerminableDataSourceListener[]{
                createStrictMock("firstSuccess", ITerminableDataSourceListener.class),
                createStrictMock("secondFail", ITerminableDataSourceListener.class),
                createStrictMock("thirdSuccess", ITerminableDataSourceListener.class)
        };
        final IDataSourceEvent mapEvent = DataSourceEventSaTestSuite.createInsertEvent();
        dataSourceListeners[0].handleInsert(mapEvent);
        dataSourceListeners[1].handleInsert(mapEvent);
        // The second listener throws; the delegating listener must log it and still call the
        // third.
        expectLastCall().andThrow(new NullPointerException("Expected NPE in unit test"));
        dataSourceListeners[2].handleInsert(mapEvent);
        // Each listener also expects terminate after its insert, so the strict mocks check that
        // the failure did not skip any later call.
        dataSourceListeners[0].terminate();
        dataSourceListeners[1].terminate();
        dataSourceListeners[2].terminate();

        // Casting to Object[] makes the array the varargs itself, so each mock is replayed and not
        // the array as a single object.
        replay((Object[]) dataSourceListeners);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(2);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true).times(2);
        replay(ecn4Context, lockProvider);

        final DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListeners);
        // The error that the failing listener causes is logged while inside this wrapper, which is
        // keyed to the delegating listener's class.
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(DelegatingDataSourceListener.class) {
            @Override
            protected void execute() {
                compositeListener.handleInsert(mapEvent);
                compositeListener.terminate();
            }
        };
        loggingSuppressor.initAndExecute();
        // Passing verify proves the third listener got its event despite the second throwing;
        // reaching this line also shows nothing was rethrown.
        verify((Object[]) dataSourceListeners);
        verify(ecn4Context, lockProvider);
    }
    
    @Test
    public void testAlwaysCallAllListenersDelete() {
        ITerminableDataSourceListener[] dataSourceListeners = new ITerminableDataSourceListener[]{
                createStrictMock("firstSuccess", ITerminableDataSourceListener.class),
                createStrictMock("secondFail", ITerminableDataSourceListener.class),
                createStrictMock("thirdSuccess", ITerminableDataSourceListener.class)
        };
        final IDataSourceEvent mapEvent = DataSourceEventSaTestSuite.createDeleteEvent();
        // Expectations are recorded in the reverse order that handleDelete uses: third listener,
        // then second, then first.
        dataSourceListeners[2].handleDelete(mapEvent);
        dataSourceListeners[1].handleDelete(mapEvent);
        expectLastCall().andThrow(new NullPointerException());
        // The first listener is called last in the delete walk, after the failing second one, so
        // its expectation shows that the walk went on.
        dataSourceListeners[0].handleDelete(mapEvent);
        // Terminates are then expected in forward order, matching terminate()'s loop over the
        // unreversed array.
        dataSourceListeners[0].terminate();
        dataSourceListeners[1].terminate();
        dataSourceListeners[2].terminate();

        replay((Object[]) dataSourceListeners);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        // Two lookups: one for handleDelete and one for terminate.
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(2);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true).times(2);
        replay(ecn4Context, lockProvider);

        final DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListeners);
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(DelegatingDataSourceListener.class) {
            @Override
            protected void execute() {
                compositeListener.handleDelete(mapEvent);
                compositeListener.terminate();
            }
        };
        loggingSuppressor.initAndExecute();
        verify((Object[]) dataSourceListeners);
        verify(ecn4Context, lockProvider);
    }

    @Test
    public void testAlwaysCallAllListenersUpdate() {
        ITerminableDataSourceListener[] dataSourceListeners = new ITerminableDataSourceListener[]{
                createStrictMock("firstSuccess", ITerminableDataSourceListener.class),
                createStrictMock("secondFail", ITerminableDataSourceListener.class),
                createStrictMock("thirdSuccess", ITerminableDataSourceListener.class)
        };
        // The same event object is recorded and passed, so the mocks match it by equality in
        // handleUpdate below.
        final IDataSourceEvent mapEvent = DataSourceEventSaTestSuite.createInsertEvent();
        dataSourceListeners[0].handleUpdate(mapEvent);
        dataSourceListeners[1].handleUpdate(mapEvent);
        // The middle listener fails on update; the third must still be updated and all three
        // terminated.
        expectLastCall().andThrow(new NullPointerException());
        dataSourceListeners[2].handleUpdate(mapEvent);
        dataSourceListeners[0].terminate();
        dataSourceListeners[1].terminate();
        dataSourceListeners[2].terminate();

        replay((Object[]) dataSourceListeners);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider).times(2);
        expect(lockProvider.isWriteAccessGranted()).andReturn(true).times(2);
        replay(ecn4Context, lockProvider);

        final DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListeners);
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(DelegatingDataSourceListener.class) {
            @Override
            protected void execute() {
                compositeListener.handleUpdate(mapEvent);
                compositeListener.terminate();
            }
        };
        loggingSuppressor.initAndExecute();
        verify((Object[]) dataSourceListeners);
        verify(ecn4Context, lockProvider);
    }

    // Only terminate is called here, so the failure happens in the terminate loop itself.
    @Test
    public void testAlwaysCallAllListenersTerminate() {
        ITerminableDataSourceListener[] dataSourceListeners = new ITerminableDataSourceListener[]{
                createStrictMock("firstSuccess", ITerminableDataSourceListener.class),
                createStrictMock("secondFail", ITerminableDataSourceListener.class),
                createStrictMock("thirdSuccess", ITerminableDataSourceListener.class)
        };
        dataSourceListeners[0].terminate();
        dataSourceListeners[1].terminate();
        // Without the per-listener catch in terminate(), this exception would stop the third
        // listener from being terminated.
        expectLastCall().andThrow(new NullPointerException());
        dataSourceListeners[2].terminate();

        replay((Object[]) dataSourceListeners);

        IEcn4Context ecn4Context = createMock(IEcn4Context.class);
        ILockProvider lockProvider = createMock(ILockProvider.class);
        // One terminate call runs one write action, so the lookup and the access check are each
        // expected once.
        expect(ecn4Context.getLockProvider()).andReturn(lockProvider);
        expect(lockProvider.isWriteAccessGranted()).andReturn(Boolean.TRUE);
        replay(ecn4Context, lockProvider);

        final DelegatingDataSourceListener compositeListener = new DelegatingDataSourceListener(ecn4Context, dataSourceListeners);
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(DelegatingDataSourceListener.class) {
            @Override
            protected void execute() {
                compositeListener.terminate();
            }
        };
        // Verify below then proves all three listeners saw terminate even though the second threw.
        loggingSuppressor.initAndExecute();
        verify((Object[]) dataSourceListeners);
        verify(ecn4Context, lockProvider);
    }
}
