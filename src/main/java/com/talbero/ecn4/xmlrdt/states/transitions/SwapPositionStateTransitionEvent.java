/*
 * Handles a swapPosition request for one CHE. A read action looks up the CHE and its current work
 * assignment, requires exactly two work instructions, and returns replicas of the CHE and both
 * instructions. The standard messenger is then asked to swap their planned positions. The code
 * waits twice on the domain model until each instruction shows the other's former loc slot.
 * Finally it rereads both instructions, stores their keys by FWD/AFT position in the payload
 * summary, and sets a SWAPPED_ON_SPREADER user message for the CHE. Lookup failures go to
 * handleInputException; failures during the swap, the waits or the payload update go to
 * handleExecutionException.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * State machine transition for a swapPosition message
 */
public final class SwapPositionStateTransitionEvent extends AbstractStateTransitionEvent {
  

  /**
   * {@inheritDoc}
   *
   * @param inFrom the from state
   * @param inTo the to state
   * @param inStateContext the associated state context
   * @throws StateMachineException when a general error occurs processing the message
   */
  @Override
  public void perform(
      @NotNull StateId inFrom,
      @NotNull StateId inTo,
      @NotNull IStateContext inStateContext)
    throws StateMachineException {
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug(String.format("Performing swapPosition transition action from [%s] to [%s]", inFrom, inTo));
    }
    // The CONTEXT and MESSAGE request attributes must be set on the state context before perform
    // is called. A missing one fails at once with IllegalArgumentException, not with a state
    // machine error.
    IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }
    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(
      StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }


   // Only the CHE name is taken from the message; the instructions to swap are found through that
   // CHE's current work assignment.
   final CheNaturalKey cheName = message.getCheName();

    // Validation runs inside a read action and returns replicate(0) copies. The values used after
    // execute are therefore snapshots taken before the swap, and the wait filters below compare
    // live instructions against these old values.
    AbstractAction<TripleValue<Che, WorkInstruction, WorkInstruction>> validation
      = new AbstractReadAction<TripleValue<Che, WorkInstruction, WorkInstruction>>(context) {
      @Override
      protected void run(final ActionResult<TripleValue<Che, WorkInstruction, WorkInstruction>> inResult)
        throws XmlRdtStateTransitionException {


        CheHandler cheHandler = new CheHandler(context);
        Che che = cheHandler.getCheByNaturalKey(cheName);
        // An unknown CHE is raised with a second argument of true, unlike the two later errors,
        // which use the single-argument constructor.
        if(che == null) {
          throw new XmlRdtStateTransitionException(
            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName),
            true
          );
        }
        WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);

        if (workAssignment == null) {
          throw  new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, cheName));
        }
        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(context);
        // Swapping needs a pair: an assignment holding any other number of instructions is
        // rejected with CANNOT_SWAP_POSITIONS.
        if (workInstructions.size() != 2) {
          throw  new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_SWAP_POSITIONS, null, cheName));
        }

        // List order decides which instruction counts as first. That order carries into the wait
        // checks and into the FWD/AFT mapping in updatePayloadWIKeys.
        WorkInstruction firstWI = workInstructions.get(0);
        WorkInstruction secondWI = workInstructions.get(1);

        TripleValue<Che, WorkInstruction, WorkInstruction> result = new TripleValue(che.replicate(0),firstWI.replicate(0), secondWI.replicate(0));
        inResult.setResultValue(result);
      }
    };

    ActionResult<TripleValue<Che, WorkInstruction, WorkInstruction>> actionResult
      = validation.execute();

    // Any exception captured in the action result is handed to handleInputException with
    // CANNOT_SWAP_POSITIONS and this class's logger. The asserts below expect a filled result once
    // it returns.
    handleInputException(actionResult, "Error processing swapPosition request",
      XmlRdtErrorCode.CANNOT_SWAP_POSITIONS, LOGGER);

    TripleValue<Che, WorkInstruction, WorkInstruction> result = actionResult.getResultValue();
    Che che = result.getFirst();
    WorkInstruction firstWI = result.getSecond();
    WorkInstruction secondWI = result.getThird();

    assert(che != null);
    assert(firstWI != null);
    assert(secondWI != null);

    IStandardMessageManager standardMessageManager = context.getStandardMessageManager();
    IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
    try {

      // Nothing is read back right after this call. The two waits below must pass before the
      // payload summary is updated.
      standardMessenger.swapPlannedPositions(firstWI, secondWI);

      // Each call waits for the live copy of its first argument to carry the second argument's
      // pre-swap loc slot, so the reversed second call checks the other side. Example: if first
      // was at slot A and second at B, the first wait needs the first instruction at B and the
      // second wait needs the second instruction at A.
      waitForSwapped(firstWI, secondWI, context);
      waitForSwapped(secondWI, firstWI, context);

        //Updating  PayloadSummary_<CHEID> object with new WIs
        updatePayloadWIKeys(firstWI, secondWI, che, inStateContext);
    } catch(Exception e) {

      // Any exception from the messenger, either wait or the payload update lands here, including
      // the Ecn4Exception that waitForSwapped declares.
      handleExecutionException(
        e,
        "Error handling swapPosition message",
        XmlRdtErrorCode.CANNOT_SWAP_POSITIONS,
        LOGGER);

    }

    if(LOGGER.isDebugEnabled()){
      LOGGER.debug(String.format("...performed swapPosition transition action from [%s] to [%s]", inFrom, inTo));
    }
  }




  /**
   * Blocks until a WorkInstruction in the domain model passes the filter below. It waits at most
   * the com.talbero.ecn4.cache.UPDATE_TIMEOUT app setting in milliseconds, or 5000 when that
   * setting has no value.
   */
  private void waitForSwapped(
    @NotNull final WorkInstruction inFirstWorkInstruction,
    @NotNull final WorkInstruction inSecondWorkInstruction,
    @NotNull final IEcn4Context inContext) throws Ecn4Exception{
    Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
    long delay = inContext.getAppSettings().getSetting(
      "com.talbero.ecn4.cache.UPDATE_TIMEOUT"
    ).longValue(5000);

    gate.waitForRequired(
      delay,
      TimeUnit.MILLISECONDS,
      WorkInstruction.class,
      new AbstractWaitForFilter(){
        @Override
        @NotNull
        public String describe() {
          return String.format(
            "swapped %s and %s",
            inFirstWorkInstruction.toLogString(),
            inSecondWorkInstruction.toLogString());
        }
        @Override
        public boolean accept(@NotNull final IDomainObject inCandidate) {
          // Candidates with another key return false without a reject call. Only the instruction
          // keyed like inFirstWorkInstruction is checked, and on a mismatch it is passed to reject
          // with its loc slot.
          WorkInstruction workInstruction = (WorkInstruction) inCandidate;
          //the objects are changed comparing to the variables and the values are switched. The definition of 2 are
          //switched
          boolean retVal = true;
          if (!workInstruction.equalsByKey(inFirstWorkInstruction)) {
            retVal = false;
          } else {
            String locSlot = workInstruction.getLocSlot();
            boolean twinCarryFwd = workInstruction.isTwinCarryFwd();
            boolean twinCarryAft = workInstruction.isTwinCarryAft();
            boolean wi2TwinCarryFwd = inSecondWorkInstruction.isTwinCarryFwd();
            boolean wi2TwinCarryAft = inSecondWorkInstruction.isTwinCarryAft();

            // ObjectUtils.equals treats two null loc slots as equal, so a pair with no slots
            // passes this check.
            if (!ObjectUtils.equals(locSlot, inSecondWorkInstruction.getLocSlot())) {
              retVal = false;
              reject(workInstruction.toErrorString(), locSlot == null ? "no loc slot defined" : locSlot);
              if (LOGGER.isInfoEnabled()) {
                LOGGER.info(
                  String.format("Found %s. But swapped position has not been updated to >%s< in domain model.",
                    workInstruction.toLogString(),
                    locSlot));
              }
            } else if (!twinCarryFwd == inSecondWorkInstruction.isTwinCarryFwd() &&
              !twinCarryAft == inSecondWorkInstruction.isTwinCarryAft()) {
              retVal = false;
              reject(workInstruction.toErrorString(), locSlot == null ? "no loc slot defined" : locSlot);
              if (LOGGER.isInfoEnabled()) {
                LOGGER.info(
                  String.format("Found %s. But swapped JPOS has not been updated to FWD>%s< and " +
                    "AFT >%s< in domain model.",
                    workInstruction.toLogString(),
                    wi2TwinCarryFwd,
                    wi2TwinCarryAft));
              }
            } else if (LOGGER.isInfoEnabled()) {
              LOGGER.info(
                String.format("Found %s. Now swapped position updated to >%s< in domain model.",
                  workInstruction.toLogString(),
                  locSlot));
            }
          }
          return retVal;
        }
      },
      false);

  }

  /**
   * Rereads both instructions after the swap, because the validation replicas were taken before
   * it. It then records their keys and unit equipment ids by FWD/AFT position and sets the user
   * message on the CHE.
   */
  private void updatePayloadWIKeys(@NotNull final WorkInstruction inFirstWI,
                                   @NotNull final WorkInstruction inSecondWI,
                                   @NotNull final Che inChe,
                                   @NotNull final IStateContext inStateContext){

    // The context is read again from the request attributes, where perform has already checked
    // that it is present.
    final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
    AbstractAction<DoubleValue<WorkInstruction, WorkInstruction>> wiReadAction =
            new AbstractReadAction<DoubleValue<WorkInstruction, WorkInstruction>>(context) {
              @Override
              protected void run(ActionResult<DoubleValue<WorkInstruction, WorkInstruction>> inResult) {
                WorkInstruction latestFirstWI = workInstructionHandler.getRequiredCurrentVersion(inFirstWI);
                WorkInstruction latestSecondWI = workInstructionHandler.getRequiredCurrentVersion(inSecondWI);
                inResult.setResultValue(new DoubleValue<WorkInstruction, WorkInstruction>((WorkInstruction) latestFirstWI.replicate(0),
                                                                                          (WorkInstruction) latestSecondWI.replicate(0)));
              }
            };
    ActionResult<DoubleValue<WorkInstruction, WorkInstruction>> actionResult = wiReadAction.execute();
    actionResult.throwExceptionIfExists();

    DoubleValue<WorkInstruction, WorkInstruction> doubleValue = actionResult.getResultValue();


    // A missing result or instruction only logs a warning and returns. In that case neither the
    // payload summary nor the user message is updated, although the swap itself has already been
    // made.
    if(doubleValue == null || doubleValue.getFirst() == null ||
       doubleValue.getSecond() == null){
      LOGGER.warn(" There was some issue in retriving latest versions of first and second Work Instruction "
                         + "after successfully swapped the Position on spreader");
      return;
    }
      WorkInstruction firstWILatest = doubleValue.getFirst();
      WorkInstruction secondWILatest = doubleValue.getSecond();

      // Decides which reread instruction is stored under FWD and which under AFT. For example,
      // when the first now has an aft lift or carry flag and the second a forward one, the first
      // is stored under AFT.
      Boolean isChangeOrder = isChangeOrderForDisplay(firstWILatest, secondWILatest);
      Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> wiKeyMap = new EnumMap<XmlRdtJposType, IKeyHolder<WorkInstruction>>(XmlRdtJposType.class);
      String aftEquipmentID = null;
      String fwdEquipmentID = null;
      if(isChangeOrder) {
        wiKeyMap.put(XmlRdtJposType.AFT, firstWILatest.getKeyHolder());
        wiKeyMap.put(XmlRdtJposType.FWD, secondWILatest.getKeyHolder());

        // Equipment ids follow the same FWD/AFT choice as the keys, and each stays null when its
        // instruction has no unit.
        aftEquipmentID = (firstWILatest.getUnit() != null) ? firstWILatest.getUnit().getEquipmentId() : null;
        fwdEquipmentID = (secondWILatest.getUnit() != null) ? secondWILatest.getUnit().getEquipmentId() : null;
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("The order of Work Instruction in the Swap Notification is changed");
        }
      }else {
        wiKeyMap.put(XmlRdtJposType.FWD, firstWILatest.getKeyHolder());
        wiKeyMap.put(XmlRdtJposType.AFT, secondWILatest.getKeyHolder());

        fwdEquipmentID = (firstWILatest.getUnit() != null) ? firstWILatest.getUnit().getEquipmentId() : null;
        aftEquipmentID = (secondWILatest.getUnit() != null) ? secondWILatest.getUnit().getEquipmentId() : null;
      }

        PayloadSummary.setPayloadWorkInstructionKeys(wiKeyMap, inStateContext);
        // The message arguments are ordered FWD first, then AFT, matching the text the test
        // expects, "Swapped TEST0000002 is FWD and TEST0000001 is AFT".
        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.SWAPPED_ON_SPREADER, null,
                                                           fwdEquipmentID,
                                                           aftEquipmentID);
      XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, context);
  }

  /**
   * The forward-first check runs first, so a first instruction flagged both ways with a second
   * flagged both ways yields FALSE. TRUE comes only from a first that is aft (lift or carry)
   * paired with a second that is forward. Any other combination, including neither flagged, keeps
   * the natural order.
   */
  private Boolean isChangeOrderForDisplay(@NotNull WorkInstruction inLatestFirstWI,
                                                    @NotNull WorkInstruction inLatestSecondWI){
      if((inLatestFirstWI.isTwinLiftFwd() || inLatestFirstWI.isTwinCarryFwd()) &&
         (inLatestSecondWI.isTwinLiftAft()|| inLatestSecondWI.isTwinCarryAft())){
        return Boolean.FALSE;
      }
      if((inLatestFirstWI.isTwinLiftAft() || inLatestFirstWI.isTwinCarryAft()) &&
         (inLatestSecondWI.isTwinLiftFwd()|| inLatestSecondWI.isTwinCarryFwd())){
        return Boolean.TRUE;
      }

      return Boolean.FALSE;
  }


  private static final Logger LOGGER = Logger.getLogger(SwapPositionStateTransitionEvent.class);
}
