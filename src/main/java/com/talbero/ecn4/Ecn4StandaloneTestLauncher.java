/*
 * Launches ECN4 with the same latch-based lifecycle as Ecn4StandaloneCacheLauncher, but uses an
 * Ecn4TestBootstrap built for TestConfiguration.DPWA_ECN4WEB_MULE_TEST. Ecn4StandaloneProcess
 * drives it from a worker thread: start() blocks for the whole run, waitForStartupCompleted
 * returns once execute() begins, and stop() requests shutdown, after which start() returns and
 * opens the stop latch. Unlike the cache launcher, stop() does not destroy the JMS log appender.
 * The windowsService entry point works on the shared Ecn4StandaloneCacheLauncher instance rather
 * than on this class.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.remotecommand.RemoteCommander;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Ecn4StandaloneTestLauncher {
   private final Ecn4Launcher _ecn4Launcher ;
   @NotNull
   private final CountDownLatch _startedLatch = new CountDownLatch(1);
   @NotNull
   private final CountDownLatch _stoppedLatch = new CountDownLatch(1);

   public Ecn4StandaloneTestLauncher() {
	   _ecn4Launcher= new Ecn4Launcher(new Ecn4TestBootstrap(TestConfiguration.DPWA_ECN4WEB_MULE_TEST)) {
		   @Override
		   public void execute() {
			   // Opening the start latch here means startup counts as complete only after
			   // initialization has finished and execute() has begun.
			   _startedLatch.countDown();
			   getBootstrap().waitForShutdownRequested();
		   }
	   };
   }

   public void start() {
     try {
    	 _ecn4Launcher.initAndExecute();
       LOGGER.info("ECN4 is starting...");
     } finally {
       // The stop latch opens in a finally block, so waiters are released even when initialization
       // throws.
       _stoppedLatch.countDown();
     }
     LOGGER.info("...ECN4 has terminated");
   }

   public void stop() {

	   // This ends the wait inside execute(), which lets start() return on the launcher thread.
	   _ecn4Launcher.getBootstrap().requestShutdown();
   }

   public void waitForStartupCompleted() throws InterruptedException {
     try {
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
   public Ecn4TestBootstrap getBootstrap() {
	   // The cast holds because the constructor always passes an Ecn4TestBootstrap to the
	   // launcher.
	   return (Ecn4TestBootstrap)_ecn4Launcher.getBootstrap();
   }

   public static void main(@NotNull String[] inArgs) {

       // No argument or "start" runs ECN4 here, and "stop" goes through RemoteCommander. Every
       // path then exits with status -1.
       if (inArgs.length == 0 || "start".equals(inArgs[0]) ) {
         Ecn4StandaloneTestLauncher ecn4Launcher = new Ecn4StandaloneTestLauncher();
         ecn4Launcher.start();
       } else if (inArgs.length > 0 && "stop".equals(inArgs[0])) {
         new RemoteCommander().shutdown();
       }
       System.exit(-1);
     }



   public static void windowsService(@Nullable String[] inArgs) {
       // Null or empty arguments become "", which the check below rejects.
       String command = inArgs != null && inArgs.length > 0 ? inArgs[0] : "";
       boolean expectedCommand = "start".equalsIgnoreCase(command) || "stop".equalsIgnoreCase(command);
       if (!expectedCommand) {
           LOGGER.error(String.format("Unexpected command >%s< sent by the ECN4 window service", command));
           return;
       }

       // This gets the shared cache launcher instance, so "start" and "stop" act on the same
       // object.
       Ecn4StandaloneCacheLauncher windowServiceLauncher = Ecn4WindowServiceLauncher.WINDOW_SERVICE_LAUNCHER_INSTANCE.getWindowServiceLauncher();
       if ("start".equalsIgnoreCase(command)) {
           Thread main = Thread.currentThread();
           ClassLoader mainClassLoader = main.getContextClassLoader();
           if (mainClassLoader == null) {
               ClassLoader cl = Ecn4StandaloneCacheLauncher.class.getClassLoader();
               main.setContextClassLoader(cl);
               if (LOGGER.isInfoEnabled()) {
                   LOGGER.info(String.format("Setting the class loader to the >%s<", cl));
               }
           }
           windowServiceLauncher.start();
       }

       if ("stop".equalsIgnoreCase(command)) {
           windowServiceLauncher.stop();
       }
   }

   private static final Logger LOGGER = Logger.getLogger(Ecn4StandaloneCacheLauncher.class);

}
