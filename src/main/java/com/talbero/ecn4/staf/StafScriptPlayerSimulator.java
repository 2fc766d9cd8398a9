/*
 * Drives a script runner over STAF queues for one instance id. start registers a STAF handle,
 * starts a script runner maker, and sends this handle's number to the maker. It then polls for a
 * MakeScriptRunner reply carrying the runner's handle number. For each command, executeCommand
 * sends it to that handle and waits for one ScriptOutput reply, which it adds to the response
 * list. A terminate flag under the instance lock ends both wait loops, and start sets it itself
 * after the last command.
 */
package com.talbero.ecn4.staf;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFQueueMessage;
import com.ibm.staf.STAFResult;
import com.talbero.xpscache.staf.StafHelper;
import com.talbero.xpscache.staf.StafScriptRunnerMaker;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StafScriptPlayerSimulator {

  private static final Logger LOGGER = Logger.getLogger(StafScriptPlayerSimulator.class);

  /**
   * Deadline in milliseconds for each wait loop; with 5000 ms queue GETs this allows about six
   * polls before a RuntimeException.
   */
  private static final int MAX_QUEUE_WAIT_TIME = 30000;

  @NotNull
  private final String _instanceId;

  @NotNull
  private final List<String> _commands;
  @NotNull
  private final List<String> _responses;

  /**
   * Read and written only under the instance lock, so another thread can call terminate() to stop
   * the wait loops in start and executeCommand.
   */
  @GuardedBy("this")
  private boolean _terminate;

  public StafScriptPlayerSimulator(@NotNull String inInstanceId, @NotNull List<String> inCommands) {
    _instanceId = inInstanceId;
    // The list is copied, so later changes to the caller's list do not alter the commands that are
    // sent.
    _commands = new ArrayList<String>(inCommands);
    _responses = new ArrayList<String>();
    _terminate = false;
  }

  /**
   * Start the script player. The main thread is blocked in waiting for messages. At maximum the waiting timeout is 30 sec for each command.
   *
   * @throws STAFException
   */
  public final void start() throws STAFException {
    STAFHandle handle;
    STAFResult result;

    try {
      handle = new STAFHandle("output handle");
      LOGGER.info("registered script player simulator with handle id >"+ handle.getHandle() +"< with STAF");
    } catch (STAFException se) {
      LOGGER.error("error creating output handle, response code: " + se.rc + " / " + se.toString(), se);
      // If registration fails, start logs and returns without throwing, and no maker is created.
      return;
    }

    final StafScriptRunnerMaker scriptRunnerMaker = createScriptRunnerMaker();
    // The maker is created and initialised before the request is sent; after the wait loop it is
    // terminated and awaited.
    scriptRunnerMaker.init();

    // The message body is this handle's number as text, so handle 42 sends "42".
    String message = String.valueOf(handle.getHandle());
    result = StafHelper.sendMsgToQueueByName(
      message,
      "MakeScriptRunner",
      _instanceId + "/ScriptRunnerMaker",
      handle
    );
    if (result.rc != 0) {
      LOGGER.error("error sending output handle to ScriptRunnerMaker, response code: " + result.rc);
      unregisterHandle(handle);
      throw new STAFException(result.rc, result.result);
    }

    // The deadline is fixed once, before the loop, so every poll together has 30 seconds in all.
    long maxWait = System.currentTimeMillis() + MAX_QUEUE_WAIT_TIME;
    while (!isTerminate()) {
      if (System.currentTimeMillis() >= maxWait) {
        throw new RuntimeException("Timed out waiting for message on queue");
      }

      // Each GET blocks up to 5000 ms; a non-zero rc, such as no message yet, just loops again
      // until the deadline or termination.
      result = handle.submit2("LOCAL", "QUEUE", "GET TYPE MakeScriptRunner WAIT 5000");
      if (result.rc == 0) {
        STAFQueueMessage queueMessage = new STAFQueueMessage(result.result);
        String scriptRunnerHandleId = (String)queueMessage.message;
        // The reply body must be a decimal handle number; any other text throws
        // NumberFormatException.
        int handleId = Integer.parseInt(scriptRunnerHandleId);

        for (String command : _commands) {
          executeCommand(command, handleId, handle);
        }

        // stop the master script player
        terminate();
      }
    }

    // Reached only after the terminate flag is set; it waits until the maker has finished shutting
    // down.
    scriptRunnerMaker.terminate();
    scriptRunnerMaker.waitForTerminationCompleted();
  }

  /**
   * Protected so a subclass can supply a different maker.
   */
  protected StafScriptRunnerMaker createScriptRunnerMaker() {
    return new StafScriptRunnerMaker(_instanceId);
  }

  /**
   * Sends one command and waits for its single reply, adding it to _responses, so responses follow
   * command order; if terminate is set first, it returns without adding anything.
   */
  private void executeCommand(String inCommand, int inHandleId, STAFHandle inHandle) throws STAFException {
    LOGGER.info("Sending command >"+ inCommand +"< to ScriptRunner...");
    STAFResult result = StafHelper.sendMsgToQueueByHandleId(
      inCommand,
      _instanceId + "/Script",
      inHandleId,
      inHandle
    );
    if (result.rc != 0) {
      LOGGER.error("error sending command >"+ inCommand +"< to ScriptRunner, response code: " + result.rc);
      unregisterHandle(inHandle);
      throw new STAFException(result.rc, result.result);
    }
    LOGGER.info("...successfully sent command >"+ inCommand +"< to ScriptRunner");

    LOGGER.info("Waiting for response for command >"+ inCommand +"<...");
    long maxWait = System.currentTimeMillis() + MAX_QUEUE_WAIT_TIME;
    while (!isTerminate()) {
      if (System.currentTimeMillis() >= maxWait) {
        throw new RuntimeException("Timed out waiting for message on queue");
      }

      // The reply type depends on the instance, e.g. "MAIN/ScriptOutput" for instance MAIN.
      result = inHandle.submit2("LOCAL", "QUEUE", "GET TYPE " + _instanceId + "/ScriptOutput WAIT 5000");
      if (result.rc == 0) {
        STAFQueueMessage responseMessage = new STAFQueueMessage(result.result);
        String response = (String) responseMessage.message;

        LOGGER.info("...received response >"+ response +"< for command >"+ inCommand +"< from ScriptRunner");
        _responses.add(response);
        return;
      }
    }
  }

  private void unregisterHandle(@NotNull STAFHandle inHandle) {
    try {
      inHandle.unRegister();
    } catch (STAFException se) {
      LOGGER.error("error unregistering script player simulator, response code: " + se.rc + " / " + se.toString(), se);
    }
  }

  @NotNull
  public final List<String> getResponses() {
    // Returns a copy, so callers cannot change the collected responses.
    return new ArrayList<String>(_responses);
  }

  public final void terminate() {
    synchronized (this) {
      _terminate = true;
    }
  }

  public final boolean isTerminate() {
    synchronized (this) {
      return _terminate;
    }
  }

  @NotNull
  public final String getInstanceId() {
    return _instanceId;
  }

  /**
   * Runs one session with instance MAIN and the single command "ping".
   */
  public static void main(String[] inArgs) throws STAFException {
    String instaneId = "MAIN";
    List<String> commands = new ArrayList<String>();
    commands.add("ping");

    StafScriptPlayerSimulator simulator = new StafScriptPlayerSimulator(instaneId, commands);
    simulator.start();
  }
}
