/*
 * Checks that QueuingDataSourceListener passes insert, update and delete events on to the
 * listeners behind it, and that it buffers events while an earlier one is still being handled.
 * Each delegation test builds a chain: QueuingDataSourceListener, then
 * DelegatingDataSourceListener, then CountingDataSourceListener, then a strict EasyMock mock. It
 * pushes one event in at the front, waits on the counting wrapper's latch, terminates the chain
 * and verifies that the mock saw the event and then terminate, in that order. The delayed-insert
 * test uses three latches to hold the consumer on its first event and read the queue size
 * meanwhile.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.cache.api.ITerminableDataSourceListener;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.impl.DataSourceEventSaTestSuite;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Integration tests for {@link QueuingDataSourceListener}.
 *
 */
@Test
(
        groups = "core"
)
public class QueuingDataSourceListenerSaTestSuite extends Ecn4TestCase {

    // Logger level in force before setUp, kept so tearDown can restore it; it may be null when the
    // logger inherits its level.
    private Level _level;

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();

        // Saves the current level first, then raises it to ALL so every log statement in
        // QueuingDataSourceListener is enabled while the test runs.
        _level = Logger.getLogger(QueuingDataSourceListener.class).getLevel();
        Logger.getLogger(QueuingDataSourceListener.class)
              .setLevel(Level.ALL);
    }

    @Override
    @AfterMethod
    protected void tearDown() throws Exception {
        // Restores the saved level before the base teardown; in log4j a null level makes the
        // logger inherit again, so a logger that had no level of its own goes back to that state.
        Logger.getLogger(QueuingDataSourceListener.class)
              .setLevel(_level);

        super.tearDown();
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    @org.testng.annotations.Test
    public void testMethodDelegateInsert() throws InterruptedException {
        IDataSourceEvent insertEvent = DataSourceEventSaTestSuite.createInsertEvent();

        ITerminableDataSourceListener cacheListener =
            EasyMock.createStrictMock(ITerminableDataSourceListener.class);

        // Records the expected calls; a strict mock also checks their order, so handleInsert must
        // arrive before terminate.
        cacheListener.handleInsert(insertEvent);

        cacheListener.terminate();

        // Switches the mock from recording to replay; calls made after this point are checked
        // against the recording.
        EasyMock.replay(cacheListener);

        Ecn4Context context = createEcn4Context();
        // Forwards each event and counts down after it, so with a count of 1, drainQueue returns
        // once the mock has received the single insert.
        CountingDataSourceListener latchingMapListener = new CountingDataSourceListener(
            cacheListener,
            1
        );
        DelegatingDataSourceListener delegatingMapListener = new DelegatingDataSourceListener(
            context,
            latchingMapListener
        );
        QueuingDataSourceListener queuingDataSourceListener = new QueuingDataSourceListener(
            delegatingMapListener,
            context
        );

        queuingDataSourceListener.handleInsert(insertEvent);

        // Without this wait, terminate could reach the mock before the queued insert does, and the
        // strict order check in verify would fail.
        latchingMapListener.drainQueue();

        queuingDataSourceListener.terminate();

        // Fails if any recorded call was not made.
        EasyMock.verify(cacheListener);
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    @org.testng.annotations.Test
    public void testMethodDelegateUpdate() throws InterruptedException {
        IDataSourceEvent updateEvent = DataSourceEventSaTestSuite.createUpdateEvent();

        ITerminableDataSourceListener cacheListener =
            EasyMock.createStrictMock(ITerminableDataSourceListener.class);

        cacheListener.handleUpdate(
            updateEvent
        );

        cacheListener.terminate();

        EasyMock.replay(cacheListener);

        Ecn4Context context = createEcn4Context();
        CountingDataSourceListener latchingMapListener = new CountingDataSourceListener(
            cacheListener,
            1
        );
        DelegatingDataSourceListener delegatingMapListener = new DelegatingDataSourceListener(
            context,
            latchingMapListener
        );
        QueuingDataSourceListener queuingDataSourceListener = new QueuingDataSourceListener(
            delegatingMapListener,
            context
        );

        // Same chain and call order as the insert test, here covering the update path.
        queuingDataSourceListener.handleUpdate(updateEvent);

        latchingMapListener.drainQueue();

        queuingDataSourceListener.terminate();

        EasyMock.verify(cacheListener);
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    @org.testng.annotations.Test
    public void testMethodDelegateDelete() throws InterruptedException {
        IDataSourceEvent deleteEvent = DataSourceEventSaTestSuite.createDeleteEvent();

        ITerminableDataSourceListener cacheListener =
            EasyMock.createStrictMock(ITerminableDataSourceListener.class);

        cacheListener.handleDelete(
            deleteEvent
        );

        cacheListener.terminate();

        EasyMock.replay(cacheListener);

        Ecn4Context context = createEcn4Context();
        CountingDataSourceListener latchingMapListener = new CountingDataSourceListener(
            cacheListener,
            1
        );
        DelegatingDataSourceListener delegatingMapListener = new DelegatingDataSourceListener(
            context,
            latchingMapListener
        );
        QueuingDataSourceListener queuingDataSourceListener = new QueuingDataSourceListener(
            delegatingMapListener,
            context
        );

        // Same chain and call order as the insert test, here covering the delete path.
        queuingDataSourceListener.handleDelete(deleteEvent);

        latchingMapListener.drainQueue();

        queuingDataSourceListener.terminate();

        EasyMock.verify(cacheListener);
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    @org.testng.annotations.Test
    public void testDelayedInsert() throws InterruptedException {
        // A JVM-wide system property, so it stays in effect after this test returns.
        System.setProperty("com.talbero.ecn4.datasource.BATCH_SIZE", "0");

        // Released by the test once all 101 events are queued; until then the first handleInsert
        // blocks and holds the consumer on that event.
        final CountDownLatch listenerWaitsUntilAllEventHaveBeenQueueud = new CountDownLatch(1);
        // Opened by handleUpdate; the update is queued after all inserts, so this assumes events
        // are handled in the order they were queued.
        final CountDownLatch testWaitsUntilLastEventHasBeenProcessed  = new CountDownLatch(1);
        // Opened by the first handleInsert, which tells the test that the consumer has taken one
        // event off the queue.
        final CountDownLatch testWaitsUntilFirstEventHasBeenProcessed = new CountDownLatch(1);

        ITerminableDataSourceListener cacheListener = new ITerminableDataSourceListener() {
            @Override
            public void terminate() {

            }

            @Override
            public void handleInsert(
                @NotNull
                final IDataSourceEvent inDataSourceEvent
            ) {
                // Later inserts count down again on a latch already at zero, which has no effect,
                // and their await returns at once because the release latch is open by then.
                testWaitsUntilFirstEventHasBeenProcessed.countDown();

                try {
                    // Interruption is swallowed, so an interrupted consumer simply returns from
                    // this insert.
                    listenerWaitsUntilAllEventHaveBeenQueueud.await();
                } catch (InterruptedException consumed) {
                    // nothing to do
                }
            }

            @Override
            public void handleUpdate(
                @NotNull
                final IDataSourceEvent inDataSourceEvent
            ) {
                testWaitsUntilLastEventHasBeenProcessed.countDown();
            }

            @Override
            public void handleDelete(
                @NotNull
                final IDataSourceEvent inDataSourceEvent
            ) {

            }
        };

        Ecn4Context context = createEcn4Context();
        DelegatingDataSourceListener delegatingMapListener = new DelegatingDataSourceListener(
            context,
            cacheListener
        );
        QueuingDataSourceListener queuingDataSourceListener = new QueuingDataSourceListener(
            delegatingMapListener,
            context
        );

        // A new listener starts with nothing queued.
        assertEquals(
            0,
            queuingDataSourceListener.getQueueSize()
        );

        // Queues 100 inserts and then 1 update, 101 events in total.
        for (int i = 0 ; i < 100 ; i++) {
            queuingDataSourceListener.handleInsert(
                DataSourceEventSaTestSuite.createInsertEvent()
            );
        }

        queuingDataSourceListener.handleUpdate(
            DataSourceEventSaTestSuite.createUpdateEvent()
        );

        testWaitsUntilFirstEventHasBeenProcessed.await();

        // The exact count relies on the consumer taking one event at a time: 101 queued, minus the
        // first held in handleInsert, leaves 100.
        assertEquals(
            "1 insert being processed, 99 inserts and 1 update in the queue",
            100,
            queuingDataSourceListener.getQueueSize()
        );

        // The order matters: the consumer is released before the test waits on the update latch,
        // so the remaining 99 inserts and the update can drain; waiting first would deadlock.
        listenerWaitsUntilAllEventHaveBeenQueueud.countDown();
        testWaitsUntilLastEventHasBeenProcessed.await();

        // The update is the last event, so once handleUpdate has run the queue must be empty.
        assertEquals(
            0,
            queuingDataSourceListener.getQueueSize()
        );
    }

    // Test helper that forwards every call to the wrapped listener and lets a test block until a
    // set number of events have gone through.
    protected static class CountingDataSourceListener implements ITerminableDataSourceListener {

        private final ITerminableDataSourceListener _listener;
        private final CountDownLatch _countDownLatch;

        protected CountingDataSourceListener(
            @NotNull
            final ITerminableDataSourceListener inListener,
            final int inEventCount
        ) {
            _listener = inListener;
            // The count sets how many handle calls drainQueue waits for; terminate is not counted.
            _countDownLatch = new CountDownLatch(inEventCount);
        }

        @Override
        public void terminate() {
            _listener.terminate();
        }

        @Override
        public void handleInsert(
            @NotNull
            final IDataSourceEvent inDataSourceEvent
        ) {
            _listener.handleInsert(inDataSourceEvent);

            // Counted after the delegate returns, so an open latch means the wrapped listener has
            // finished the call.
            _countDownLatch.countDown();
        }

        @Override
        public void handleUpdate(
            @NotNull
            final IDataSourceEvent inDataSourceEvent
        ) {
            _listener.handleUpdate(inDataSourceEvent);

            _countDownLatch.countDown();
        }

        @Override
        public void handleDelete(
            @NotNull
            final IDataSourceEvent inDataSourceEvent
        ) {
            _listener.handleDelete(inDataSourceEvent);

            _countDownLatch.countDown();
        }

        public void drainQueue() throws InterruptedException {
            // Blocks with no timeout; if fewer events than the count arrive, the test waits here
            // indefinitely.
            _countDownLatch.await();
        }
    }
}
