// Stand-in for the cache library's STAF script runner maker (not served by any registry).
package com.talbero.xpscache.staf;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFQueueMessage;
import com.ibm.staf.STAFResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Makes script runners on request. Registers a STAF handle named <code>&lt;id&gt;/ScriptRunnerMaker</code> and
 * reads messages of type <code>MakeScriptRunner</code>; the message text is the handle number of a script player.
 * For each one it creates and starts a {@link StafScriptRunner} and answers the player with a message of type
 * <code>MakeScriptRunner</code> whose text is the runner's handle number. {@link #terminate()} also stops every
 * runner made.
 */
public class StafScriptRunnerMaker extends AbstractStafQueueReader {

    private static final Logger LOGGER = Logger.getLogger(StafScriptRunnerMaker.class);

    public static final String MAKE_SCRIPT_RUNNER = "MakeScriptRunner";

    private final List<StafScriptRunner> _scriptRunners = new ArrayList<StafScriptRunner>();

    public StafScriptRunnerMaker(@NotNull String inInstanceId) {
        super(inInstanceId);
    }

    /**
     * Creates the runner for a script player.
     * @param inScriptPlayerHandleId the player's handle number as text.
     */
    protected StafScriptRunner createScriptRunner(String inScriptPlayerHandleId) {
        return new StafScriptRunner(getInstanceId(), Integer.parseInt(inScriptPlayerHandleId.trim()));
    }

    @NotNull
    @Override
    protected String getHandleName() {
        return getInstanceId() + "/ScriptRunnerMaker";
    }

    @NotNull
    @Override
    protected String getMessageType() {
        return MAKE_SCRIPT_RUNNER;
    }

    @Override
    protected void processMessage(@NotNull STAFQueueMessage inMessage, @NotNull STAFHandle inHandle) {
        final String playerHandleId = String.valueOf(inMessage.message).trim();
        final StafScriptRunner runner = createScriptRunner(playerHandleId);
        synchronized (this) {
            if (isTerminate()) {
                return;
            }
            _scriptRunners.add(runner);
        }
        runner.init();
        final STAFResult result = StafHelper.sendMsgToQueueByHandleId(String.valueOf(runner.getHandleId()),
                                                                     MAKE_SCRIPT_RUNNER,
                                                                     Integer.parseInt(playerHandleId), inHandle);
        if (result.rc != 0) {
            LOGGER.error("Could not answer script player " + playerHandleId + ", rc " + result.rc + " " + result.result);
        } else {
            LOGGER.info("Made script runner with handle " + runner.getHandleId() + " for script player " + playerHandleId);
        }
    }

    @Override
    public void terminate() {
        final List<StafScriptRunner> runners;
        synchronized (this) {
            super.terminate();
            runners = new ArrayList<StafScriptRunner>(_scriptRunners);
        }
        for (StafScriptRunner runner : runners) {
            runner.terminate();
        }
    }

    @Override
    public void waitForTerminationCompleted() {
        super.waitForTerminationCompleted();
        final List<StafScriptRunner> runners;
        synchronized (this) {
            runners = new ArrayList<StafScriptRunner>(_scriptRunners);
        }
        for (StafScriptRunner runner : runners) {
            runner.waitForTerminationCompleted();
        }
    }
}
