/*
 * Watches broker advisory messages and turns a lost connection into a delayed shutdown, acting on
 * the type code of the advisory's data structure. One code schedules a shutdown request on a
 * single-thread scheduler after _shutdownDelaySeconds; another cancels a pending one and logs a
 * reconnect. The shutdown future is read and written only under _shutdownlock, so overlapping
 * advisories can't both schedule or both cancel.
 */
package com.talbero.ecn4.esb.mule;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.DataStructure;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public class BrokerAdvisory implements Callable {
  /**
   * {@inheritDoc}
   */
  @Nullable
  public Object onCall(MuleEventContext inEventContext) {
    final ActiveMQMessage msg = (ActiveMQMessage)inEventContext.getMessage().getPayload();
    Map properties;
    try {
      // If the properties can't be read they are logged as an empty map, and processing goes on
      // with the data structure.
      properties = msg.getProperties();
    } catch (IOException ignored) {
      properties = Collections.EMPTY_MAP;
    }
    final DataStructure ds = msg.getDataStructure();
    if (LOGGER.isDebugEnabled())
      LOGGER.debug((ds != null ? String.valueOf(ds.getDataStructureType()) : "null") + ": " + properties);
    // Advisories without a data structure are only logged.
    if (ds != null) {
      synchronized (_shutdownlock) {
        // data structure type codes of the advisory payload
        switch (ds.getDataStructureType()) {
          // Code 2 is accepted with no action.
          case 2:
            break;
          case 3:
            // No pending shutdown, or an already cancelled one, is logged as a first connect.
            // Otherwise the pending shutdown is cancelled without interrupting it if already
            // running, and the field is cleared so a later disconnect can schedule again.
            if (_scheduledShutdownFuture == null || _scheduledShutdownFuture.isCancelled()) {
              if (LOGGER.isInfoEnabled())
                LOGGER.info("ECN4 connected to Bridge");
            } else {
              _scheduledShutdownFuture.cancel(false);
              _scheduledShutdownFuture = null;
              if (LOGGER.isInfoEnabled())
                LOGGER.info("ECN4 reconnected to Bridge");
            }
            break;
          case 12:
            // Only one shutdown is scheduled; repeated disconnect advisories while one is pending
            // are ignored. The task asks the bootstrap to shut down once the delay passes with no
            // cancelling advisory; if the delay was never set it is 0 and the request runs at
            // once.
            if (_scheduledShutdownFuture == null) {
              LOGGER.warn("ECN4 disconnected from Bridge. Awaiting reconnect attempts before initiating shutdown...");
              _scheduledShutdownFuture = _executorService.schedule(new FutureTask<Boolean>(new Runnable() {
                public void run() {
                  LOGGER.fatal("ECN4 failed to reconnect to Bridge and must shut down.");
                  MuleUtils.getEcn4Bootstrap().requestShutdown();
                }
              }, true), _shutdownDelaySeconds, TimeUnit.SECONDS);
            }
            break;
          default:
            LOGGER.warn("UNKNOWN TYPE: " + ds.getDataStructureType());
        }
      }
    }

    return null;
  }

  public void setShutdownDelaySeconds(long inShutdownDelaySeconds) {
    _shutdownDelaySeconds = inShutdownDelaySeconds;
  }

  private final ScheduledExecutorService _executorService = Executors.newSingleThreadScheduledExecutor();
  private final Object _shutdownlock = new Object();
  @GuardedBy("_shutdownlock") private ScheduledFuture<?> _scheduledShutdownFuture;
  private long _shutdownDelaySeconds;
  private static final Logger LOGGER = Logger.getLogger(BrokerAdvisory.class);

}
