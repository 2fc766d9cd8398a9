package com.talbero.ecn4.staf.command.simulated;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsDataConverter;
import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;
import com.talbero.ecn4.staf.command.SimulateExternalResponseStafCommand;

import java.util.List;

import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This command sets the status of the areas of a given module.
 */
public final class SimulatedModuleStatusResponseStafCommand extends SimulateExternalResponseStafCommand {

  /**
   * Creates a new instance of this command. Throws an exception if the parameters are invalid.
   *
   * @param inAscId                the logical id of the ASC.
   * @param inOperation            the operation these parameters are for.
   * @param inLocalTosAemsOperations LocalTosAemsOperations
   * @param inParameters           the additional parameters as a List.
   * @param inContext              IEcn4Context
   * @return a command with these parameters.
   */
  @NotNull
  public static SimulateExternalResponseStafCommand create(@NotNull String inAscId,
                                                           @NotNull Operation inOperation,
                                                           @NotNull LocalTosAemsOperations inLocalTosAemsOperations,
                                                           @NotNull List<String> inParameters,
                                                           @NotNull IEcn4Context inContext) {
    // Built before validation so the same text can be thrown when the parameter count is wrong.
    String commandSyntax =
            String.format("Argument(s) missing. " +
                    "Syntax is: SimulateExternalResponse(AscId, %s, ModuleId, { area type, from, to, { blocked device type } })",
                    inOperation.name());
    // One module id followed by whole groups of four area values: 1, 5 or 9 parameters pass, while
    // 0, 2 or 6 are rejected.
    if (inParameters.size() < 1 || (inParameters.size() - 1) % 4 != 0) {
      throw new IllegalArgumentException(commandSyntax);
    }

    // Extract the module ID.
    String moduleId = inParameters.get(0);

    // Then combine all parameters after the module ID into a format suitable for creation of area statuses.
    Wstype_ModuleAreaStatus[] moduleAreaStatus =
            LocalTosAemsOperations.createModuleAreaStatus(inParameters.subList(1, inParameters.size()));

    SimulatedModuleStatusResponseStafCommand command =
            new SimulatedModuleStatusResponseStafCommand(inAscId,
                                                         inOperation,
                                                         inLocalTosAemsOperations,
                                                         moduleId,
                                                         moduleAreaStatus,
                                                         inContext);
    return command;
  }

  /**
   * Prevent constructor invocation except through the factory method create.
   *
   * @param inAscId                the logical id of the ASC.
   * @param inOperation            the operation these parameters are for.
   * @param inLocalTosAemsOperations LocalTosAemsOperations
   * @param inModuleId             the report's module id.
   * @param inModuleAreaStatus     the status of each module area.
   * @param inContext              IEcn4Context
   */
  private SimulatedModuleStatusResponseStafCommand(@NotNull String inAscId,
                                                   @NotNull Operation inOperation,
                                                   @NotNull LocalTosAemsOperations inLocalTosAemsOperations,
                                                   @NotNull String inModuleId,
                                                   @NotNull Wstype_ModuleAreaStatus[] inModuleAreaStatus,
                                                   @NotNull IEcn4Context inContext) {
    super(inAscId, inOperation, inLocalTosAemsOperations, inContext);
    _moduleId = inModuleId;
    // The array is kept as given, without a copy; only the getter protects it against later
    // changes.
    _moduleAreaStatus = inModuleAreaStatus;
  }

  @Override
  @Nullable
  public String execute() {
    LocalTosAemsOperations localTosAemsOperations = getLocalTosAemsOperations();
    // The module id is passed as given, unlike the ASC commands, which first translate the id to a
    // full name.
    localTosAemsOperations.setModuleStatus(_moduleId, _moduleAreaStatus);
    return String.format("SetModuleStatus for %s: %s",
            _moduleId, AemsDataConverter.logAreaStatuses(_moduleAreaStatus));
  }

  @NotNull
  public String getModuleId() {
    return _moduleId;
  }

  @NotNull
  public Wstype_ModuleAreaStatus[] getModuleAreaStatus() {
    // Return a copy so callers cannot modify the internal array.
    Wstype_ModuleAreaStatus[] values = new Wstype_ModuleAreaStatus[_moduleAreaStatus.length];
    System.arraycopy(_moduleAreaStatus, 0, values, 0, _moduleAreaStatus.length);
    return values;
  }

  @NotNull
  private final String _moduleId;
  @NotNull
  private final Wstype_ModuleAreaStatus[] _moduleAreaStatus;

}
