// Stand-in for the cache library's STAF script runner (not served by any registry).
package com.talbero.xpscache.staf;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFQueueMessage;
import com.ibm.staf.STAFResult;
import com.talbero.xpscache.staf.command.IStafCommand;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the script of one script player: reads each command from its queue (type <code>&lt;id&gt;/Script</code>),
 * executes it and queues the answer to the player's handle (type <code>&lt;id&gt;/ScriptOutput</code>).
 * A leading <code>#</code> and surrounding blanks of a command line are ignored. Answers for failures are
 * <code>---Unknown command &gt;x&lt;---</code>, <code>---Error creating command &gt;x&lt;: msg---</code> and
 * <code>---Error executing command &gt;x&lt;: msg---</code>.
 */
public class StafScriptRunner extends AbstractStafQueueReader {

    private static final Logger LOGGER = Logger.getLogger(StafScriptRunner.class);

    private final int _scriptPlayerHandleId;

    /**
     * @param inInstanceId the instance id that prefixes the queue types.
     * @param inScriptPlayerHandleId the STAF handle of the script player that gets the answers.
     */
    public StafScriptRunner(@NotNull String inInstanceId, int inScriptPlayerHandleId) {
        super(inInstanceId);
        _scriptPlayerHandleId = inScriptPlayerHandleId;
    }

    /**
     * Creates the command for a command string; the base knows only the commands of {@link StafCommandFactory}.
     * @return the command or <code>null</code> if unknown.
     */
    @Nullable
    protected IStafCommand findCommand(@NotNull String inCommandString) {
        return new StafCommandFactory().createCommand(inCommandString);
    }

    /**
     * Executes one script line and returns the answer for the player.
     */
    @NotNull
    public String executeCommand(@NotNull String inCommandLine) {
        String commandString = inCommandLine.trim();
        if (commandString.startsWith("#")) {
            commandString = commandString.substring(1).trim();
        }
        final IStafCommand command;
        try {
            command = findCommand(commandString);
        } catch (RuntimeException e) {
            LOGGER.error("Error creating command >" + commandString + "<", e);
            return "---Error creating command >" + commandString + "<: " + e.getMessage() + "---";
        }
        if (command == null) {
            return "---Unknown command >" + commandString + "<---";
        }
        try {
            final String result = command.execute();
            return result != null ? result : "";
        } catch (RuntimeException e) {
            LOGGER.error("Error executing command >" + commandString + "<", e);
            return "---Error executing command >" + commandString + "<: " + e.getMessage() + "---";
        }
    }

    @NotNull
    @Override
    protected String getHandleName() {
        return getInstanceId() + "/ScriptRunner";
    }

    @NotNull
    @Override
    protected String getMessageType() {
        return getInstanceId() + "/Script";
    }

    @Override
    protected void processMessage(@NotNull STAFQueueMessage inMessage, @NotNull STAFHandle inHandle) {
        final String commandLine = String.valueOf(inMessage.message);
        final String answer = executeCommand(commandLine);
        final STAFResult result = StafHelper.sendMsgToQueueByHandleId(answer, getInstanceId() + "/ScriptOutput",
                                                                     _scriptPlayerHandleId, inHandle);
        if (result.rc != 0) {
            LOGGER.error("Could not send the answer of >" + commandLine + "< to handle " + _scriptPlayerHandleId
                         + ", rc " + result.rc + " " + result.result);
        }
    }

    public int getScriptPlayerHandleId() {
        return _scriptPlayerHandleId;
    }
}
