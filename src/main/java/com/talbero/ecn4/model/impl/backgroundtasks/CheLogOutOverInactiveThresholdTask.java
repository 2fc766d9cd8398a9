/*
 * Logs out CHEs that have sat idle longer than a threshold configured per CHE kind, as a scheduled
 * background task. Each execute() runs a read action that filters every CHE from the mapper. A CHE
 * is kept only if its kind is not ignored, its status is WORKING, its current form is one of three
 * logout forms, its kind is one of seven listed kinds, and its idle time is over the threshold.
 * The CHEs kept are then reset one at a time with the LOGOUT style. startCheLogOutTask adds this
 * instance to the context's task scheduler.
 */
package com.talbero.ecn4.model.impl.backgroundtasks;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.util.DateUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CheLogOutOverInactiveThresholdTask extends AbstractTask {


  public CheLogOutOverInactiveThresholdTask(@NotNull final String inTaskId, @NotNull final String inGroupId,
                                            @NotNull final String inTaskName, final long inTaskPollingInterval,
                                            @NotNull final IEcn4Context inContext) {
    super(inTaskId, inGroupId, inTaskName, inTaskPollingInterval);
    _context = inContext;
  }

  @Override
  public void execute() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("...execute the Che LogOut Over Inactive Threshold task"));
    }
    // The list is fully built inside the read action before any reset starts, so the resets run
    // after that action has returned.
    List<Che> logOutCheList = getLogOutCheList();
    if (logOutCheList.isEmpty()) {
      //no Che for log out
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("log out che list is Empty..."));
      }
      return;
    }
    doLogout(logOutCheList);
  }

  private List<Che> getLogOutCheList() {
    // The filtering runs inside an AbstractReadAction, and the filtered list comes back through
    // its ActionResult.
    AbstractAction<List<Che>> logOutCheList = new AbstractReadAction<List<Che>>(_context) {
      @Override
      protected void run(final ActionResult<List<Che>> inResult) {
        List<Che> cheList = _context.getCheMapper().getByFilter(new ICheFilter() {
          @Override
          public boolean accept(@NotNull final Che inCandidate) {
            CheKind cheKind = inCandidate.getCheKindEnum();
            // Ignored kinds are rejected first, before any state or timing lookup is done for
            // them.
            if (CheKind.isCheIgnoredByEcn4(inCandidate.getCheKind(), _context)) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("cheKind >%s< of %s is Ignored By ECN4, not to log out", cheKind,
                        inCandidate.toLogString()));
              }
              return false;
            }
            boolean invalidStateToLogout = isCheInInvalidStateToLogout(inCandidate);
            if (invalidStateToLogout) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s can not log out", inCandidate.toLogString()));
              }
              return false;
            }
            // The idle check comes last, so the last request time is only looked up for CHEs that
            // passed every state check.
            return isCheOverIdleThreshold(inCandidate);

          }

        });

        inResult.setResultValue(cheList);
      }
    };
    ActionResult<List<Che>> result = logOutCheList.execute();
    // Any exception the read action captured is rethrown here, so execute() stops before logging
    // anyone out.
    result.throwExceptionIfExists();
    return result.getResultValue();
  }

  public void startCheLogOutTask() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("...Adding the Che LogOut Over Inactive Threshold task to scheduler"));
    }
    ITaskScheduler taskScheduler = _context.getTaskScheduler();
    taskScheduler.addTask(this);
  }

  private void doLogout(@NotNull final List<Che> inCheLogoutList) {
    CheResetRequestProcessor cheResetRequestProcessor = new CheResetRequestProcessor(_context);
    for (Che eachChe : inCheLogoutList) {
      try {
        cheResetRequestProcessor.resetChe(eachChe.getNaturalKey(), CheResetStyle.LOGOUT, ImmutableList.of());
      } catch (Ecn4Exception exp) {
        LOGGER.error(String.format("Error while resetting %s :%s", eachChe.toLogString(), exp));
      }
    }
  }


  private boolean isCheOverIdleThreshold(@NotNull final Che inChe) {
    int cheIdleThresholdS = getCheThresholdIntervalSeconds(inChe.getCheKindEnum());
    // A threshold of zero or less turns logout off for that kind. The default is 0, so a kind with
    // no setting is never logged out.
    if (cheIdleThresholdS <= 0) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(
                String.format("%s cheIdleThreshold in seconds >%d< not to log out", inChe.toLogString(), cheIdleThresholdS));
      }
      return false;
    }
    long cheLastRequestTimeMs = XmlRdtHelper.getLastRequestTime(inChe.getNaturalKey(), _context);
    long systemCurrentTimeMs = DateUtil.getStartTime();
    // The value from DateUtil.getStartTime() is used as the current time. Example: a threshold of
    // 300 s gives 300000 ms; a last request at 1000000 with a current time of 1400000 gives 400000
    // ms idle, which is over 300000, so the CHE is logged out. An idle time exactly equal to the
    // threshold is not.
    long cheIdleTimeMs = systemCurrentTimeMs - cheLastRequestTimeMs;
    // Multiplying by 1000L makes the product a long, so a large seconds value cannot overflow int.
    long cheIdleThresholdMs = cheIdleThresholdS * 1000L;
    if (cheIdleThresholdMs < cheIdleTimeMs) {
      String lastCheTimeString = DateUtil.getMillisecondFormattedDate(new Date(cheLastRequestTimeMs));
      LOGGER.warn(String.format(
              "%s cheIdleThreshold in seconds >%d<, Idle time in milliseconds >%s< and lastCheTime >%s<, log out",
              inChe.toLogString(), cheIdleThresholdS, cheIdleTimeMs, lastCheTimeString));
      return true;
    }
    return false;
  }

  private boolean isCheInInvalidStateToLogout(@NotNull
                                              final Che inChe) {
    // Returning true means the CHE must not be logged out. Three checks apply in order: status,
    // current form, then kind.
    CheECState ecState = inChe.getECState();
    CheStatus cheStatus = ecState.getCheStatusEnum();
    if (!CheStatus.WORKING.equals(cheStatus)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Che >%s< is on >%s< status, can not log out", inChe.toLogString(),
                ecState.getCheStatusEnum()));
      }
      return true;
    }
    IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), _context);
    StateId stateId = stateContext.getCurrentState();
    if (!CHES_LOGOUT_FORMS.contains(stateId)) {
      // Only CHEs on one of the logout forms may be logged out.
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Che >%s< is on form >%s<, can not log out", inChe.toLogString(), stateId));
      }
      return true;
    }
    CheKind cheKind = inChe.getCheKindEnum();
    // Only these seven kinds may be logged out; every other kind counts as invalid.
    switch (cheKind) {
      case TRUCK:
      case STRAD:
      case RTG:
      case RMG:
      case FORK:
      case REACHSTACKER:
      case WSVGC:
        return false;
      default:
        return true;
    }
  }

  /**
   * The setting key is the prefix plus the kind's toString(), for example
   * "com.talbero.ecn4.cheInactiveThreshold.TRUCK". The value is in seconds.
   */
  public int getCheThresholdIntervalSeconds(@NotNull final CheKind inCheKind) {
    AppSettings appSettings = _context.getAppSettings();
    return appSettings.getSetting(CHE_LOGOUT_THRESHOLD + inCheKind.toString()).integerValue(DEFAULT_CHE_LOGOUT_THRESHOLD);
  }


  /**
   * A fixed, unmodifiable set of the forms a CHE must be on to be logged out.
   */
  private static final Set<StateId> CHES_LOGOUT_FORMS = Collections.unmodifiableSet(new HashSet<StateId>(Arrays.asList(
          StateId.get("FORM_IDLE"),
          StateId.get("FORM_JOB_LIST"),
          StateId.get("FORM_TRUCK_IDLE"))));


  private static final Logger LOGGER = Logger.getLogger(CheLogOutOverInactiveThresholdTask.class);
  @NotNull
  private final IEcn4Context _context;
  @NotNull
  public static final String CHE_LOGOUT_THRESHOLD = "com.talbero.ecn4.cheInactiveThreshold.";
  /**
   * Zero is the value that turns logout off in isCheOverIdleThreshold.
   */
  public static final int DEFAULT_CHE_LOGOUT_THRESHOLD = 0;

}
