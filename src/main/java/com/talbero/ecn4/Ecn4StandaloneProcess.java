/*
 * Runs an embedded ECN4 test instance on its own worker thread so a JUnit thread can start it, use
 * its bootstrap and stop it. forkEcn4 sets system properties, hands an Ecn4StandaloneTestLauncher
 * wrapper to a one-thread executor and blocks until the launcher's startup latch opens. joinEcn4
 * requests shutdown, waits for the stop latch, shuts down the executor and resets the system
 * properties. The expected order is forkEcn4, then getBootstrap as needed, then joinEcn4. If run()
 * on the worker thread throws, the executor interrupts the thread that called forkEcn4, which ends
 * a pending latch wait with InterruptedException.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.util.SystemPropertyKeeper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Executes Ecn4StandaloneTestLauncherWrapper and takes care about exceptions from it.
 * Resets system settings in the end.
 *
 * Normally it is used, when we need E-CrossNet 4 to start in test mode during some JUnit tests.
 */
public final class Ecn4StandaloneProcess {
    /**
     * reset() is called in joinEcn4's finally block, after forkEcn4 has changed the ECN4 settings
     * and interactive properties.
     */
    private final SystemPropertyKeeper _systemPropertyKeeper = new SystemPropertyKeeper();
    private ExecutorService _ecn4Executor;
    /**
     * Null before forkEcn4 and after a completed joinEcn4. getBootstrap and joinEcn4 use it as the
     * "running" flag.
     */
    private Ecn4StandaloneTestLauncherWrapper _ecn4Wrapper;

    @NotNull
    public Ecn4Bootstrap getBootstrap() {
        if (_ecn4Wrapper == null) {
            throw new IllegalStateException("ECN4 wrapper not initialized");
        }
        return _ecn4Wrapper.getBootstrap();
    }

    /**
     * Emulates execution of runnable process E-CrossNet 4 from JUNIT.
     */
    public void forkEcn4(@NotNull String inEcn4SettingFile) throws InterruptedException {

        // These properties are set before the launcher is created and submitted.
        System.getProperties().setProperty("com.talbero.ecn4.settings.file", inEcn4SettingFile);
        System.getProperties().setProperty("com.talbero.ecn4.INTERACTIVE", "false");
        _ecn4Wrapper = new Ecn4StandaloneTestLauncherWrapper();
        // The executor is created here, so its constructor captures the forkEcn4 caller as the
        // thread to interrupt on failure.
        _ecn4Executor = Executors.unconfigurableExecutorService(new InterruptingThreadPoolExecutor());
        _ecn4Executor.execute(_ecn4Wrapper);
        // If this wait is interrupted, the wrapper requests shutdown before rethrowing.
        _ecn4Wrapper.waitForStartupCompleted();
    }

     /**
     * Requests shutdown of ECN4, waits for it to stop and resets the system properties.
     */
    public void joinEcn4() throws InterruptedException {
        try {
            // Without a running instance, nothing is stopped, but the finally block still resets
            // the properties.
            if (_ecn4Wrapper != null) {
                _ecn4Wrapper.stop();
                _ecn4Wrapper.waitForStopCompleted();
                _ecn4Wrapper = null;
                try {
                    _ecn4Executor.shutdown();
                    // This waits at most 30 seconds, and the result is not checked. If the wait is
                    // interrupted, the exception is only logged and _ecn4Executor stays set.
                    _ecn4Executor.awaitTermination(30, TimeUnit.SECONDS);
                    _ecn4Executor = null;
                } catch (InterruptedException ie) {
                    LOGGER.error("Error while awaiting termination of executor: " + ie.toString(), ie);
                }
            }
        } finally {
            _systemPropertyKeeper.reset();
        }
    }

    /**
     * Runs the standalone test launcher on the executor thread.
     */
    private static final class Ecn4StandaloneTestLauncherWrapper implements Runnable {
        @NotNull
        private final Ecn4StandaloneTestLauncher _ecn4StandaloneTestLauncher;

        Ecn4StandaloneTestLauncherWrapper() {
            _ecn4StandaloneTestLauncher = new Ecn4StandaloneTestLauncher();
        }

        @Override
        public void run() {
            Thread.currentThread().setName("embedded ecn4");
            // This call blocks on the worker thread until shutdown is requested; afterwards the
            // stop latch opens.
            _ecn4StandaloneTestLauncher.start();
        }

        public void stop() {
            _ecn4StandaloneTestLauncher.stop();
        }

        /**
         * On interruption, shutdown is requested first so the embedded instance does not keep
         * running, and then the exception is rethrown.
         */
        public void waitForStartupCompleted() throws InterruptedException {
            try {
                _ecn4StandaloneTestLauncher.waitForStartupCompleted();
            } catch (InterruptedException ie) {
                _ecn4StandaloneTestLauncher.stop();
                throw ie;
            }
        }

        @NotNull
        Ecn4TestBootstrap getBootstrap() {
            return _ecn4StandaloneTestLauncher.getBootstrap();
        }

        public void waitForStopCompleted() throws InterruptedException {
            try {
                _ecn4StandaloneTestLauncher.waitForStopCompleted();
            } catch (InterruptedException ie) {
                _ecn4StandaloneTestLauncher.stop();
                throw ie;
            }

        }

    }

    private static final class InterruptingThreadPoolExecutor extends ThreadPoolExecutor {
        private final Thread _junitThread;

        private InterruptingThreadPoolExecutor() {
            // One core thread, one maximum thread and an unbounded queue mean the single wrapper
            // runs on exactly one worker thread.
            super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            _junitThread = Thread.currentThread();
        }

        @Override
        protected void afterExecute(@NotNull Runnable inRunnable, @Nullable Throwable inThrowable) {
            super.afterExecute(inRunnable, inThrowable);
            // A throwable is non-null only when run() ended with an exception. Interrupting the
            // JUnit thread breaks its wait on either latch.
            if (inThrowable != null) {
                LOGGER.error("Error while running: " + inThrowable.toString(), inThrowable);
                _junitThread.interrupt();
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(Ecn4Process.class);
}
