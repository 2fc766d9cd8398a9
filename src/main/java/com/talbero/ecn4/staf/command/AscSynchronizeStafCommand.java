/*
 * Runs a full ASC inventory synchronization as a STAF command. It takes no parameters and, on each
 * execute, looks up the AemsManager behind the context's ASC service and calls synchronize on its
 * inventory synchronizer. It returns a fixed OK text, or on Ecn4Exception an error message that is
 * built and also logged.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AscSynchronizeStafCommand implements IStafCommand {

  private static final Logger LOGGER = Logger.getLogger(AscSynchronizeStafCommand.class);

  private final IEcn4Context _context;

  @NotNull
  public static AscSynchronizeStafCommand createCommand(@NotNull IEcn4Context inContext) {
    AscSynchronizeStafCommand command = new AscSynchronizeStafCommand(inContext);
    return command;
  }

  @NotNull
  public static AscSynchronizeStafCommand createCommand(@NotNull List<String> inParameters,
                                                        @NotNull IEcn4Context inContext) {
    // Any parameter is rejected; an empty list is the only accepted form.
    if (!inParameters.isEmpty()) {
      throw new IllegalArgumentException("No argument allowed. Syntax is: AscSynchronize or AscSynchronize()");
    }
    AscSynchronizeStafCommand command = createCommand(inContext);
    return command;
  }

  private AscSynchronizeStafCommand(@NotNull IEcn4Context inContext) {
    _context = inContext;
  }


  @Override
  @Nullable
  public String execute() {
    try {
      // The ASC service must be an AemsManager. Only Ecn4Exception is caught, so a failed cast or
      // any other runtime failure propagates to the caller.
      AemsManager ascManager = (AemsManager) _context.getAscService();
      IInventorySynchronizer inventorySynchronizer = ascManager.getInventorySynchronizer();
      inventorySynchronizer.synchronize();
      return "ASC inventory synchronization OK";
    } catch (Ecn4Exception e) {
      // Errors are returned as the reply rather than thrown, so a STAF caller sees the message
      // text.
      String errorMessage = Ecn4Util.buildErrorMessage("Error synchronizing stack inventory with the ASC system", e);
      LOGGER.error(errorMessage, e);
      return errorMessage;
    }
  }
}
