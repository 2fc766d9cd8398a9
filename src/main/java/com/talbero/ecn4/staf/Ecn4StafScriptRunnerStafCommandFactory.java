/*
 * Adds a Shutdown operation, bound to the owning maker, in front of the general ECN4 command set.
 * Every other operation goes to the parent factory.
 */
package com.talbero.ecn4.staf;

import com.talbero.ecn4.staf.command.ShutdownStafCommand;
import com.talbero.xpscache.staf.command.IStafCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Command factory used by {@link com.talbero.ecn4.staf.Ecn4StafScriptRunner}.
 * @see com.talbero.xpscache.staf.StafCommandFactory
 */
public final class Ecn4StafScriptRunnerStafCommandFactory extends Ecn4StafCommandFactory {

  public Ecn4StafScriptRunnerStafCommandFactory(@NotNull Ecn4StafScriptRunnerMaker inStafScriptRunnerMaker) {
    super(inStafScriptRunnerMaker.getEcn4Bootstrap());
    _stafScriptRunnerMaker = inStafScriptRunnerMaker;
  }

  @NotNull
  private final Ecn4StafScriptRunnerMaker _stafScriptRunnerMaker;

  /**
   * {@inheritDoc}
   */
  @Override
  public IStafCommand createCommand(@NotNull String inCommandString) {

    // The operation is extracted here as well because Shutdown must be caught before the parent's
    // chain sees it.
    String operation = extractOperation(inCommandString);

    //SYSTEM
    if ("Shutdown".equals(operation)) {
      // Shutdown takes no parameters; the command receives only the maker it belongs to.
      return ShutdownStafCommand.createCommand(_stafScriptRunnerMaker);
    }

    // Anything other than Shutdown is resolved by the general ECN4 factory and then its base
    // class.
    return super.createCommand(inCommandString);
  }
}
