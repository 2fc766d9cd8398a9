/*
 * Insert, update and delete events are all appended on the caller's thread to one blocking queue,
 * and a single background thread started in the constructor passes them in batches to the
 * delegating listener's handleBatch. The consumer blocks until one event arrives, then drains up
 * to the batch size more without waiting, so a batch holds between 1 and batchSize + 1 events. A
 * batch that throws is retried once and then dropped. terminate stops the delegate and interrupts
 * the consumer, which discards any queued events and exits. Queue size and batch size are exposed
 * through the MBean interface.
 */
package com.talbero.ecn4.cache.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.api.ITerminableDataSourceListener;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Data source listener that queues data source events and hands them in batches to a
 * {@link DelegatingDataSourceListener} on a separate thread.
 */
public final class QueuingDataSourceListener implements ITerminableDataSourceListener, QueuingDataSourceListenerMBean {

  /**
   * Single-thread executor, so batches reach the delegate one at a time and in queue order.
   */
  private final ExecutorService _executorService;

  /**
   * Created without a capacity, so its bound is Integer.MAX_VALUE and add from the data source
   * thread does not block.
   */
  private final LinkedBlockingQueue<IDataSourceEvent> _eventQueue = new LinkedBlockingQueue<IDataSourceEvent>();
  private final DelegatingDataSourceListener _mapListener;
  private final EventConsumer _eventConsumer;
  /**
   * Queue-size step at which growth and shrinkage are logged at info level, e.g. at 5000 and
   * 10000.
   */
  private static final int LOG_THRESHOLD = 5000;
  private static final int DEFAULT_BATCH_SIZE = 2000;
  @NonNls
  private static final String COM_NAVIS_ECN4_DATASOURCE_BATCH_SIZE = "com.talbero.ecn4.datasource.BATCH_SIZE";

  public QueuingDataSourceListener(@NotNull final DelegatingDataSourceListener inMapListener, @NotNull final IEcn4Context inContext) {
    _executorService = Executors.newSingleThreadExecutor();

    _mapListener = inMapListener;

    // Batch size comes from the named app setting, with 2000 passed as the default value.
    int batchSize = inContext.getAppSettings().getSetting(COM_NAVIS_ECN4_DATASOURCE_BATCH_SIZE).integerValue(DEFAULT_BATCH_SIZE);
    _eventConsumer = new EventConsumer(_eventQueue, _mapListener, batchSize);
    // The consumer starts here, so events can be taken as soon as the constructor returns.
    _executorService.submit(_eventConsumer);
  }

  @Override
  public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
    submitEvent(inDataSourceEvent);
  }

  @Override
  public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
    submitEvent(inDataSourceEvent);
  }

  @Override
  public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
    submitEvent(inDataSourceEvent);
  }

  private void submitEvent(@NotNull final IDataSourceEvent inDataSourceEvent) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(inDataSourceEvent);
    }
    _eventQueue.add(inDataSourceEvent);

    int eventQueueSize = _eventQueue.size();
    // Logs only when the size is an exact multiple of 5000, not on every add; the consumer may
    // already have taken events since the add.
    if (LOGGER.isInfoEnabled() && (eventQueueSize > 0) && (eventQueueSize % LOG_THRESHOLD) == 0) {
      LOGGER.info(String.format("Event input queue grows to %d elements", eventQueueSize));
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Event input queue size is " + eventQueueSize);
    }
  }

  @Override
  public void terminate() {
    // shutdownNow interrupts the consumer, which is usually blocked in take and then clears both
    // the queue and its batch before ending.
    _mapListener.terminate();
    _executorService.shutdownNow();
  }

  @Override
  public int getQueueSize() {
    return _eventQueue.size();
  }

  @Override
  public int getBatchSize() {
    return _eventConsumer.getBatchSize();
  }

  private static final Logger LOGGER = Logger.getLogger(QueuingDataSourceListener.class);

  private static class EventConsumer implements Runnable {

    private final LinkedBlockingQueue<IDataSourceEvent> _eventQueue;
    private final List<IDataSourceEvent> _eventQueueBatch;
    private final int _batchSize;
    private final DelegatingDataSourceListener _mapListener;

    EventConsumer(@NotNull final LinkedBlockingQueue<IDataSourceEvent> inEventQueue, @NotNull final DelegatingDataSourceListener inMapListener, final int inBatchSize) {
      _eventQueue = inEventQueue;
      _mapListener = inMapListener;
      _batchSize = inBatchSize;
      // Capacity is batchSize + 1: one event from take plus up to batchSize from drainTo.
      _eventQueueBatch = Lists.newArrayListWithCapacity(_batchSize + 1);
    }

    @Override
    public void run() {
      while (true) {
        try {
          // take blocks until an event arrives, so the loop does not spin while the queue is
          // empty.
          _eventQueueBatch.add(_eventQueue.take());
        } catch (InterruptedException ignored) {
          if (INTERNAL_LOGGER.isInfoEnabled()) {
            INTERNAL_LOGGER.info(String.format("Interrupted while waiting for event; event queue has %d element(s).", _eventQueue.size()));
          }
          // On interrupt, pending and partly batched events are discarded, not processed.
          _eventQueue.clear();
          _eventQueueBatch.clear();
          return; // terminate loop
        }

        int eventQueueSize = _eventQueue.size();
        // The + 1 counts the event just taken, so with 4999 left the queue held 5000 before take
        // and the line is logged.
        if (INTERNAL_LOGGER.isInfoEnabled() && (eventQueueSize + 1) % LOG_THRESHOLD == 0) {
          INTERNAL_LOGGER.info(String.format("Event input queue shrinks to %d elements", eventQueueSize));
        }

        if (INTERNAL_LOGGER.isTraceEnabled()) {
          INTERNAL_LOGGER.trace("Event input queue size is " + eventQueueSize);
        }

        try {
          // Adds up to _batchSize more events without waiting; it may add none, e.g. a lone event
          // forms a batch of 1.
          int batchedObjectSize = _eventQueue.drainTo(_eventQueueBatch, _batchSize);
          if (INTERNAL_LOGGER.isTraceEnabled()) {
            INTERNAL_LOGGER.trace(String.format("Number of events batched >%s<", batchedObjectSize));
          }

          _mapListener.handleBatch(_eventQueueBatch);
        } catch (Throwable t) {
          INTERNAL_LOGGER.error(t, t);
          INTERNAL_LOGGER.error(String.format("Unexpected error processing events, trying to process events >%s< again", _eventQueueBatch));
          retryBatchProcessing();
        } finally {
          // Clears the batch whether or not processing or the retry succeeded, so failed events
          // never carry into the next batch.
          _eventQueueBatch.clear();
        }
      }
    }

    /**
     * Retries the same batch once; a second failure is only logged and the batch is then
     * discarded.
     */
    private void retryBatchProcessing() {
      final boolean shouldRetry = !_eventQueueBatch.isEmpty();
      if (shouldRetry) {
        try {
          _mapListener.handleBatch(_eventQueueBatch);
        } catch (Throwable t) {
          INTERNAL_LOGGER.error(t, t);
        } finally {
          _eventQueueBatch.clear();
        }
      }
    }

    private static final Logger INTERNAL_LOGGER = Logger.getLogger(EventConsumer.class);

    public int getBatchSize() {
      return _batchSize;
    }
  }
}
