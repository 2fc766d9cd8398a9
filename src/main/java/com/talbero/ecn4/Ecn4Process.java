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
 * A wrapper for the ECN4 process. Use in a testing environment to avoid restarting the virtual machine.
 * Use it only within a single testing class or a testing suite, otherwise things don't go well.. <BR/>
 */
public final class Ecn4Process {

    private final SystemPropertyKeeper _systemPropertyKeeper;
    private ExecutorService _ecn4Executor;
    private Ecn4StandaloneCacheLauncherWrapper _ecn4Wrapper;

    private static final Logger LOGGER = Logger.getLogger(Ecn4Process.class);

    public Ecn4Process() {
        _systemPropertyKeeper = new SystemPropertyKeeper();
    }

    /**
     * Starts the ECN4.
     *
     * @throws InterruptedException if this thread is interrupted while waiting for ECN4 to come up
     */
    public void forkEcn4(@NotNull String inEcn4SettingFile) throws InterruptedException {
        // These are global system properties; the keeper created in the constructor restores them
        // on joinEcn4.
        System.getProperties().setProperty("com.talbero.ecn4.settings.file", inEcn4SettingFile);
        System.getProperties().setProperty("com.talbero.ecn4.INTERACTIVE", "false");
        _ecn4Wrapper = new Ecn4StandaloneCacheLauncherWrapper();
        // A single-thread executor; its afterExecute interrupts the calling test thread if ECN4
        // dies, which releases the wait below.
        _ecn4Executor = Executors.unconfigurableExecutorService(new InterruptingThreadPoolExecutor());
        _ecn4Executor.execute(_ecn4Wrapper);
        // Blocks until startup completes; if interrupted, the launcher is stopped before the
        // exception is rethrown.
        _ecn4Wrapper.waitForStartupCompleted();
    }

    /**
     * Shuts down the ECN4.
     *
     * @throws InterruptedException if this thread is interrupted while waiting for ECN4 to come down
     */
    public void joinEcn4() throws InterruptedException {
        try {
            if (_ecn4Wrapper != null) {
                // Does nothing when ECN4 was never forked, but the system properties are always
                // reset.
                _ecn4Wrapper.stop();
                _ecn4Wrapper.waitForStopCompleted();
                _ecn4Wrapper = null;
                try {
                    _ecn4Executor.shutdown();
                    // Waits at most 30 seconds; if the executor has not terminated by then, it is
                    // still set to null.
                    _ecn4Executor.awaitTermination(30, TimeUnit.SECONDS);
                    _ecn4Executor = null;
                } catch (InterruptedException ie) {
                    // An interrupt here is logged and swallowed, so the executor reference is
                    // kept.
                    LOGGER.error("Error while awaiting termination of executor: " + ie.toString() , ie);
                }
            }
        } finally {
            _systemPropertyKeeper.reset();
        }
    }

    /**
     * Returns the Bootstrap of the ECN4 running within this JVM
     * @return the Bootstrap
     */
    @NotNull
    public Ecn4Bootstrap getBootstrap() {
        if (_ecn4Wrapper == null) {
            throw new IllegalStateException("ECN4 wrapper not initialized");
        }
        return _ecn4Wrapper.getBootstrap();
    }

    /**
     * Wrapper for Ecn4StandaloneCacheLauncher that calls stop() on the launcher when waiting for
     * startup or shutdown is interrupted, so the ECN4 process can be shut down cleanly.
     */
    private static final class Ecn4StandaloneCacheLauncherWrapper implements Runnable {

        @NotNull
        private final Ecn4StandaloneCacheLauncher _ecn4StandaloneCacheLauncher;

        Ecn4StandaloneCacheLauncherWrapper() {
            _ecn4StandaloneCacheLauncher = new Ecn4StandaloneCacheLauncher();
        }

        @Override
        public void run() {
            Thread.currentThread().setName("embedded ecn4");
            _ecn4StandaloneCacheLauncher.start();
        }

        public void stop() {
            _ecn4StandaloneCacheLauncher.stop();
        }

        public void waitForStartupCompleted() throws InterruptedException {
            try {
                _ecn4StandaloneCacheLauncher.waitForStartupCompleted();
            } catch (InterruptedException ie) {
                _ecn4StandaloneCacheLauncher.stop();
                throw ie;
            }
        }

        @NotNull
        Ecn4Bootstrap getBootstrap() {
            return _ecn4StandaloneCacheLauncher.getBootstrap();
        }

        public void waitForStopCompleted() throws InterruptedException {
            try {
                _ecn4StandaloneCacheLauncher.waitForStopCompleted();
            } catch (InterruptedException ie) {
                _ecn4StandaloneCacheLauncher.stop();
                throw ie;
            }
        }
    }

    /**
     * In case that one of the ECN4 thread dies on uncaught exception, exception is displayed
     * and main testing thread gets interrupted.
     */
    private static final class InterruptingThreadPoolExecutor extends ThreadPoolExecutor {

        private final Thread _junitThread;

        private InterruptingThreadPoolExecutor() {
            super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            // Captures the thread that constructs the executor, which is the test thread that
            // called forkEcn4.
            _junitThread = Thread.currentThread();
        }

        @Override
        protected void afterExecute(@NotNull Runnable inRunnable, @Nullable Throwable inThrowable) {
            super.afterExecute(inRunnable, inThrowable);

            if (inThrowable != null) {
                LOGGER.error("Error while running: " + inThrowable.toString(), inThrowable);
                _junitThread.interrupt();
            }
        }
    }
}
