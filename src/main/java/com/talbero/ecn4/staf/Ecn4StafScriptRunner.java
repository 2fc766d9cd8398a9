/*
 * A script runner whose commands come from its own factory, built from the maker that created it.
 * That factory extends the general ECN4 factory and adds a Shutdown command tied to the maker.
 */
package com.talbero.ecn4.staf;

import com.talbero.xpscache.staf.StafCommandFactory;
import com.talbero.xpscache.staf.StafScriptRunner;
import com.talbero.xpscache.staf.command.IStafCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see StafScriptRunner
 */
public final class Ecn4StafScriptRunner extends StafScriptRunner {

  /**
   * Kept as a field so that each findCommand call reuses one factory for this runner.
   */
  @NotNull
  private final StafCommandFactory _commandFactory;

  //-------------------------------------------------------------------
  //         CONSTRUCTION
  //-------------------------------------------------------------------

  /**
   * @see StafScriptRunner#StafScriptRunner(String, int)
   */
  public Ecn4StafScriptRunner(@NotNull String inInstanceId, int inScriptPlayerHandleId, @NotNull Ecn4StafScriptRunnerMaker inStafScriptRunnerMaker) {
    super(inInstanceId, inScriptPlayerHandleId);
    // The maker is passed on so that commands made here can reach the maker and, through it, the
    // ECN4 bootstrap.
    _commandFactory = new Ecn4StafScriptRunnerStafCommandFactory(inStafScriptRunnerMaker);
  }

  //------------------------------------------------------------------
  //                  OVERRIDDEN METHODS
  //------------------------------------------------------------------

  /**
   * Just creates commands. Does not really execute them.
   */
  @Nullable
  protected IStafCommand findCommand(@NotNull String inCommandString) {
    // The lookup is pure creation, so every call builds a new command object for the string.
    final IStafCommand command = _commandFactory.createCommand(inCommandString);
    return command;
  }
}
