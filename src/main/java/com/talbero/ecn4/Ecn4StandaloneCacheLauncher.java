/*
 * Runs ECN4 with a standard Ecn4Bootstrap on the calling thread and lets other threads wait for
 * its startup and its end through two one-shot latches. The anonymous Ecn4Launcher's execute()
 * opens the start latch and then blocks until the bootstrap gets a shutdown request. Because of
 * this, start() stays inside initAndExecute for the whole run, and its finally block opens the
 * stop latch. stop() is called from another thread to end that wait. main and windowsService are
 * command-line and service entry points that turn a "start" or "stop" argument into these calls.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.remotecommand.RemoteCommander;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Developed a class like Ecn4StandaloneTestLauncher for invoking ECN4 StandAlone Caches .
 */
public final class Ecn4StandaloneCacheLauncher {
  private final Ecn4Launcher _ecn4Launcher ;
  @NotNull
  private final CountDownLatch _startedLatch = new CountDownLatch(1);
  /**
   * Counted down in start()'s finally block, so waitForStopCompleted returns even when
   * initialization throws.
   */
  @NotNull
  private final CountDownLatch _stoppedLatch = new CountDownLatch(1);

  public Ecn4StandaloneCacheLauncher() {
    _ecn4Launcher = new Ecn4Launcher(new Ecn4Bootstrap()) {
      @Override
      public void execute() {
        _startedLatch.countDown();
        // Blocking here keeps start() from returning until stop() or another caller requests
        // shutdown.
        getBootstrap().waitForShutdownRequested();
      }
    };
  }

  public void start() {
    try {
    	_ecn4Launcher.initAndExecute();
      LOGGER.info("ECN4 is starting...");
    } finally {
      // The finally block releases stop waiters both on normal termination and on an exception
      // from initAndExecute.
      _stoppedLatch.countDown();
    }
    LOGGER.info("...ECN4 has terminated");
  }

  public void stop() {

	  // Requesting shutdown ends the wait inside execute(), which lets start() return on its own
	  // thread. The JMS log appender is destroyed afterwards.
	  _ecn4Launcher.getBootstrap().requestShutdown();
    LogUtils.destroyJmsLogAppender();
  }

  public void waitForStartupCompleted() throws InterruptedException {
    try {
      // The interruption is logged and then rethrown, so the caller still sees it.
      _startedLatch.await();
    } catch (InterruptedException ie) {
      LOGGER.error("Error while waiting at startup latch: " + ie.toString(), ie);
      throw ie;
    }
  }

  public void waitForStopCompleted() throws InterruptedException {
    try {
      _stoppedLatch.await();
    } catch (InterruptedException ie) {
      LOGGER.error("Error while waiting at shutdown latch: " + ie.toString(), ie);
      throw ie;
    }
  }

  @NotNull
  public Ecn4Bootstrap getBootstrap() {
    return _ecn4Launcher.getBootstrap();
  }

  public static void main(@NotNull String[] inArgs) {

      // No argument or "start" runs ECN4 on this thread until it shuts down. "stop" asks a running
      // instance to shut down through RemoteCommander. Any other argument does nothing. Every path
      // then exits with status -1.
      if (inArgs.length == 0 || "start".equals(inArgs[0]) ) {
        Ecn4StandaloneCacheLauncher ecn4Launcher = new Ecn4StandaloneCacheLauncher();
        ecn4Launcher.start();
      } else if (inArgs.length > 0 && "stop".equals(inArgs[0])) {
        new RemoteCommander().shutdown();
      }
      System.exit(-1);
    }



  public static void windowsService(@Nullable String[] inArgs) {
      // A null or empty argument array becomes "", which the check below rejects. Matching here
      // ignores case, while main matches exactly.
      String command = inArgs != null && inArgs.length > 0 ? inArgs[0] : "";
      boolean expectedCommand = "start".equalsIgnoreCase(command) || "stop".equalsIgnoreCase(command);
      if (!expectedCommand) {
          LOGGER.error(String.format("Unexpected command >%s< sent by the ECN4 window service", command));
          return;
      }

      // Both service calls use the same shared launcher, so a later "stop" reaches the instance
      // that an earlier "start" is running.
      Ecn4StandaloneCacheLauncher windowServiceLauncher = Ecn4WindowServiceLauncher.WINDOW_SERVICE_LAUNCHER_INSTANCE.getWindowServiceLauncher();
      if ("start".equalsIgnoreCase(command)) {
          Thread main = Thread.currentThread();
          ClassLoader mainClassLoader = main.getContextClassLoader();
          // A context class loader is set only when the thread has none; an existing loader is
          // left untouched.
          if (mainClassLoader == null) {
              ClassLoader cl = Ecn4StandaloneCacheLauncher.class.getClassLoader();
              main.setContextClassLoader(cl);
              if (LOGGER.isInfoEnabled()) {
                  LOGGER.info(String.format("Setting the class loader to the >%s<", cl));
              }
          }
          // This call blocks until a separate "stop" call requests shutdown.
          windowServiceLauncher.start();
      }

      if ("stop".equalsIgnoreCase(command)) {
          windowServiceLauncher.stop();
      }
  }

  private static final Logger LOGGER = Logger.getLogger(Ecn4StandaloneCacheLauncher.class);

}
