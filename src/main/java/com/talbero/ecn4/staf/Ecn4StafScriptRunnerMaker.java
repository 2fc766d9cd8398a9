/*
 * The maker creates ECN4 script runners and holds the ECN4 bootstrap that their command factories
 * need. The base class passes each script player handle id as a string. createScriptRunner
 * converts it to an int and hands itself to the new runner. The runner's factory reads the
 * bootstrap back through getEcn4Bootstrap.
 */
package com.talbero.ecn4.staf;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.xpscache.staf.StafScriptRunner;
import com.talbero.xpscache.staf.StafScriptRunnerMaker;

import org.jetbrains.annotations.NotNull;

/**
 * @see StafScriptRunnerMaker
 */
public final class Ecn4StafScriptRunnerMaker extends StafScriptRunnerMaker {

  //-------------------------------------------------------------------
  //         CONSTRUCTION
  //-------------------------------------------------------------------

  /**
   * Constructor.
   * @param inInstanceId instance id, must not be <code>null</code>.
   * @param inBootstrap {@link Ecn4Bootstrap}, must not be <code>null</code>.
   */
  public Ecn4StafScriptRunnerMaker(@NotNull String inInstanceId, @NotNull Ecn4Bootstrap inBootstrap) {
    // The instance id is given to the base class, and getInstanceId returns it again for every
    // runner created.
    super(inInstanceId);
    _ecn4Bootstrap = inBootstrap;
  }

  /**
   * {@inheritDoc}
   */
  protected StafScriptRunner createScriptRunner(String inScriptPlayerHandleId) {
    // Integer.parseInt throws NumberFormatException for a handle id that is not a decimal integer,
    // so no runner is created for it.
    final StafScriptRunner scriptRunner = new Ecn4StafScriptRunner(getInstanceId(), Integer.parseInt(inScriptPlayerHandleId), this);
    return scriptRunner;
  }

  //-------------------------------------------------------------------
  //         INTERNAL STATE
  //-------------------------------------------------------------------

  /**
   * {@link Ecn4Bootstrap}.
   */
  @NotNull
  private final Ecn4Bootstrap _ecn4Bootstrap;

  //-------------------------------------------------------------------
  //         ACCESSORS
  //-------------------------------------------------------------------

  /**
   * @return {@link #_ecn4Bootstrap}
   */
  @NotNull
  public Ecn4Bootstrap getEcn4Bootstrap() {
    // Used by Ecn4StafScriptRunnerStafCommandFactory to build its parent factory with the same
    // bootstrap.
    return _ecn4Bootstrap;
  }
}
