package com.talbero.ecn4.staf;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.staf.StafScriptRunnerMaker;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see AppSettings#getSetting(String) for more information of those settings.
 */
public final class Ecn4StafBootstrap extends AbstractBootstrapService {

  /**
   * Creates a staf bootstrap.
   * @param inBootstrap this bootstrap is the parent.
   */
  public Ecn4StafBootstrap(@NotNull Ecn4Bootstrap inBootstrap) {
    super(inBootstrap);
  }

  @Override
  protected void initService() {
    final AppSettings appSettings = getBootstrap().getContext().getAppSettings();
    // Staf is opt-in: a missing setting counts as disabled, so the runner maker is only built when
    // the flag is explicitly true.
    final boolean stafEnabled = appSettings.getSetting(COM_NAVIS_ECN4_STAF_ENABLED).booleanValue(false);
    // When disabled the field stays null, so getStafScriptRunnerMaker returns null and
    // destroyService does nothing.
    if (!stafEnabled) {
      LOGGER.info("Staf runner disabled");
      return;
    }

    final String stafInstanceId = appSettings.getSetting(COM_NAVIS_ECN4_STAF_INSTANCE_ID).asString();
    // The instance id is read only after the enabled check, so a disabled setup needs no instance
    // id at all.
    _stafScriptRunnerMaker = new Ecn4StafScriptRunnerMaker(stafInstanceId, getBootstrap());
    // The maker is stored before init is called, so if init throws, destroyService can still
    // terminate it.
    _stafScriptRunnerMaker.init();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Launched ECN4 script runner maker with instance id >" + stafInstanceId + "<");
    }
  }

  @Override
  protected void destroyService() {
    // The null check covers both a disabled staf and a second destroy call, since the field is
    // cleared below.
    if (_stafScriptRunnerMaker != null) {
      _stafScriptRunnerMaker.terminate();
      // Termination is only requested by terminate; waiting here keeps shutdown from returning
      // while runner threads are still active.
      _stafScriptRunnerMaker.waitForTerminationCompleted();
      _stafScriptRunnerMaker = null;
    }
  }

  //------------------------------------------------------------------
  //                       INTERNAL STATE
  //------------------------------------------------------------------

  /**
   * The staf script runner maker, may be <code>null</code> if staf is not enabled.
   */
  @Nullable
  private StafScriptRunnerMaker _stafScriptRunnerMaker = null;

  //------------------------------------------------------------------
  //                       PUBLIC INTERFACE
  //------------------------------------------------------------------

  /**
   * Returns the staf script runner maker.
   * @return the instance or <code>null</code> if staf is not enabled.
   */
  @Nullable
  public StafScriptRunnerMaker getStafScriptRunnerMaker() {
    // Null until initService has run with staf enabled, and again after destroyService.
    return _stafScriptRunnerMaker;
  }

  //------------------------------------------------------------------
  //                       CONSTANTS
  //------------------------------------------------------------------

  private static final Logger LOGGER = Logger.getLogger(Ecn4StafBootstrap.class);
  @NonNls
  private static final String COM_NAVIS_ECN4_STAF_ENABLED = "com.talbero.ecn4.staf.ENABLED";
  @NonNls
  private static final String COM_NAVIS_ECN4_STAF_INSTANCE_ID = "com.talbero.ecn4.staf.INSTANCE_ID";
}
