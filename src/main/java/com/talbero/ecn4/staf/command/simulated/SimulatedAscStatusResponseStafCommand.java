/*
 * Builds and runs a simulated ASC status response. The static create method checks that exactly
 * four string parameters are present, parses an assignable flag and three AEMS status enum values
 * from them, and hands everything to the private constructor. The ASC id, operation, operations
 * object and context go to the base class; the four parsed values are kept in final fields.
 * execute resolves the ASC id to its full name, passes the stored values to
 * LocalTosAemsOperations.setAscStatus and returns a readable summary. An invalid status string
 * fails in create with an IllegalArgumentException that lists the allowed values, so no command is
 * built from bad input.
 */
package com.talbero.ecn4.staf.command.simulated;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;
import com.talbero.ecn4.staf.command.SimulateExternalResponseStafCommand;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.List;

import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are made only through create, so every instance holds parsed, non-null status values.
 */
public final class SimulatedAscStatusResponseStafCommand extends SimulateExternalResponseStafCommand {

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
    // The list holds only the values after AscId and the operation, so exactly four are required;
    // both more and fewer are rejected with the syntax message.
    if (inParameters.size() != 4) {
      throw new IllegalArgumentException(String.format("Argument(s) missing. "
          + "Syntax is: SimulateExternalResponse(AscId, %s, assignable, operationalStatus, craneStatus, technicalStatus)",
                                                       inOperation.name()));
    }
    // Boolean.parseBoolean yields true only for "true" in any letter case; any other text, such as
    // "yes" or "1", quietly gives false instead of an error.
    boolean assignable = Boolean.parseBoolean(inParameters.get(0));
    // The parameters are parsed in list order, so the first unknown value throws and the ones
    // after it are not checked.
    Wstype_TEAscOperationalStatus ascOperationalStatus = getOperationalStatus(inParameters.get(1));
    Wstype_TECraneStatus craneStatus = getCraneStatus(inParameters.get(2));
    Wstype_TETechnicalStatus technicalStatus = getTechnicalStatus(inParameters.get(3));
    SimulatedAscStatusResponseStafCommand command = new SimulatedAscStatusResponseStafCommand(inAscId,
                                                                                              inOperation,
                                                                                              inLocalTosAemsOperations,
                                                                                              assignable,
                                                                                              ascOperationalStatus,
                                                                                              craneStatus,
                                                                                              technicalStatus,
                                                                                              inContext);
    return command;
  }

  /**
   * Prevent constructor invocation except through the factory method create.
   *
   * @param inAscId                the logical id of the ASC.
   * @param inOperation            the operation these parameters are for.
   * @param inLocalTosAemsOperations LocalTosAemsOperations
   * @param inAssignable           is this ASC assignable?
   * @param inAscOperationalStatus the operational status of this ASC.
   * @param inCraneStatus          the crane status of this ASC.
   * @param inTechnicalStatus      the technical status of this ASC.
   * @param inContext              IEcn4Context
   */
  private SimulatedAscStatusResponseStafCommand(@NotNull String inAscId,
                                                @NotNull Operation inOperation,
                                                @NotNull LocalTosAemsOperations inLocalTosAemsOperations,
                                                boolean inAssignable,
                                                @NotNull Wstype_TEAscOperationalStatus inAscOperationalStatus,
                                                @NotNull Wstype_TECraneStatus inCraneStatus,
                                                @NotNull Wstype_TETechnicalStatus inTechnicalStatus,
                                                @NotNull IEcn4Context inContext) {
    // The base class keeps the ASC id, operation, operations object and context; execute reads
    // them back through getAscId and getLocalTosAemsOperations.
    super(inAscId, inOperation, inLocalTosAemsOperations, inContext);
    _assignable = inAssignable;
    _ascOperationalStatus = inAscOperationalStatus;
    _craneStatus = inCraneStatus;
    _technicalStatus = inTechnicalStatus;
  }

  @Override
  @Nullable
  public String execute() {
    LocalTosAemsOperations localTosAemsOperations = getLocalTosAemsOperations();
    // setAscStatus receives the full name resolved from the natural key, while the returned
    // summary still shows the short ASC id.
    String fullName = getFullNameForNaturalKey(getAscId());
    // The argument order here puts the technical status before the crane status, which differs
    // from the order of the input parameters and the constructor.
    localTosAemsOperations.setAscStatus(fullName,
                                        _assignable,
                                        _ascOperationalStatus,
                                        _technicalStatus,
                                        _craneStatus);
    // The summary lists the values in input-parameter order, assignable, operational, crane,
    // technical, so it reads like the command that was given, e.g. "Status for <id> set to (true,
    // <op>, <crane>, <tech>)".
    return String.format("Status for %s set to (%b, %s, %s, %s)",
                         getAscId(),
                         _assignable,
                         _ascOperationalStatus,
                         _craneStatus,
                         _technicalStatus
    );
  }

  @NotNull
  public Wstype_TEAscOperationalStatus getAscOperationalStatus() {
    return _ascOperationalStatus;
  }

  @NotNull
  public Wstype_TECraneStatus getCraneStatus() {
    return _craneStatus;
  }

  @NotNull
  public Wstype_TETechnicalStatus getTechnicalStatus() {
    return _technicalStatus;
  }

  public boolean isAssignable() {
    return _assignable;
  }

  /**
   * fromString throws IllegalArgumentException for an unknown name; it is replaced by one naming
   * the bad value and all enum values joined with commas, and the original exception is not
   * attached.
   */
  @NotNull
  @SuppressWarnings({"MagicCharacter"})
  private static Wstype_TEAscOperationalStatus getOperationalStatus(@NotNull String inValue) {
    try {
      return Wstype_TEAscOperationalStatus.fromString(inValue);
    } catch (IllegalArgumentException ignored) {
      throw new IllegalArgumentException(String.format("Unknown Operational Status '%s'. (%s)",
                                                       inValue,
                                                       StringUtils.join(Ecn4Util.getEnumValues(Wstype_TEAscOperationalStatus.class), ',')));
    }
  }

  /**
   * Converts the third parameter, with the same rethrow-and-list-values handling as the
   * operational status.
   */
  @NotNull
  @SuppressWarnings({"MagicCharacter"})
  private static Wstype_TECraneStatus getCraneStatus(@NotNull String inValue) {
    try {
      return Wstype_TECraneStatus.fromString(inValue);
    } catch (IllegalArgumentException ignored) {
      throw new IllegalArgumentException(String.format("Unknown Crane Status '%s'. (%s)",
                                                       inValue,
                                                       StringUtils.join(Ecn4Util.getEnumValues(Wstype_TECraneStatus.class), ',')));
    }
  }

  /**
   * Converts the fourth parameter, with the same rethrow-and-list-values handling as the other
   * statuses.
   */
  @NotNull
  @SuppressWarnings({"MagicCharacter"})
  private static Wstype_TETechnicalStatus getTechnicalStatus(@NotNull String inValue) {
    try {
      return Wstype_TETechnicalStatus.fromString(inValue);
    } catch (IllegalArgumentException ignored) {
      throw new IllegalArgumentException(String.format("Unknown Technical Status '%s'. (%s)",
                                                       inValue,
                                                       StringUtils.join(Ecn4Util.getEnumValues(Wstype_TETechnicalStatus.class), ',')));
    }
  }

  /**
   * Set once in the constructor and only read afterwards, by execute and the getters.
   */
  private final boolean _assignable;
  @NotNull
  private final Wstype_TEAscOperationalStatus _ascOperationalStatus;
  @NotNull
  private final Wstype_TECraneStatus _craneStatus;
  @NotNull
  private final Wstype_TETechnicalStatus _technicalStatus;

}
