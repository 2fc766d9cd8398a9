/*
 * Decides, for the truck named in an incoming message, whether it will park or fetch a chassis for
 * its dispatched work. parkOrFetchTrailer takes the context and message from the state request
 * attributes. It then collects work instruction keys, from the message or else the first
 * instruction the CHE holds. Next it runs a read action that reloads the CHE and those
 * instructions and asks CheHandler for the park or fetch verdict. The inPark flag selects the park
 * check when true and the fetch check when false. For a fetch, the deciding instruction can be
 * replaced by the container's earlier rail discharge move.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base whose only logic here is the shared parkOrFetchTrailer helper and its lookups; it
 * adds no accept logic of its own.
 */
public abstract class AbstractITVTrailerDropOrFetchCondition extends AbstractStateTransitionCondition {

  /**
   * Returns true only when CheHandler confirms a chassis park or fetch. A missing CONTEXT, MESSAGE
   * or CHE name throws IllegalArgumentException. Having no work instruction keys returns false
   * before any read action runs.
   */
  boolean parkOrFetchTrailer(@NotNull final IStateContext inStateContext, final boolean inPark) {
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    final CheNaturalKey cheName = message.getCheName();
    if (cheName == null)  {
      throw new IllegalArgumentException("Che Name is invalid during dispatch");
    }
    // An empty key list means there is nothing to judge the trailer by, so the answer defaults to
    // false.
    final List<IKeyHolder<WorkInstruction>> workInstructionIDs = getWorkInstructionIDs(cheName, message, context);
    if (workInstructionIDs.isEmpty()) {
      return false;
    }

    // The CHE and instructions are re-read inside this read action. The anonymous class captures
    // context, cheName, workInstructionIDs and inPark, which is why they are final or effectively
    // final.
    AbstractAction<Boolean> processMessageAction = new AbstractReadAction<Boolean>(context) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        CheHandler cheHandler = new CheHandler(context);
        // The lookup here is by short name, whereas getChe looks the CHE up by full natural key.
        Che che = cheHandler.getCheByShortName(cheName.value());
        if (che == null) {
          throw new IllegalArgumentException(String.format("Could not find Che of name %s during dispatch", cheName.value()));
        }
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        List<WorkInstruction> workInstructions = workInstructionHandler.getActiveWorkInstructions(workInstructionIDs);
        // Every requested key must resolve to an active instruction; if any is no longer active
        // the counts differ and the dispatch is rejected instead of being judged on a partial set.
        if (workInstructions.size() != workInstructionIDs.size()) {
          throw new IllegalArgumentException(String.format("Could not find dispatched work instructions at dispatch for %s", cheName.value()));
        }
        if (workInstructions.isEmpty()) {
          LOGGER.warn(String.format("Performing a dispatch to a truck %s could not work out trailer status - assuming it is ok to carry out the job", cheName.value()));
          inResult.setResultValue(false);
          return;
        }
        if (inPark) {
          // Parking is judged from the first dispatched instruction only.
          WorkInstruction workInstruction = workInstructions.get(0);
          inResult.setResultValue(cheHandler.isCheParkingChassis(che, workInstruction));
        }
        else {
          WorkInstruction workInstruction = getFetchingDecisionWorkInstruction(workInstructions);
          inResult.setResultValue(cheHandler.isCheFetchingChassis(che, workInstruction));
        }
      }

      // Picks the instruction that decides a fetch. It returns the first dispatched instruction
      // unless all of these hold: that instruction is a YARD move, its unit is a container, and
      // the container has exactly two active instructions ordered by move stage and number. In
      // addition, the dispatched instruction must be the second of those two and the first must be
      // an RDSC move. Example: container instructions [RDSC, YARD] with the truck sent to the YARD
      // one return the RDSC instruction, so the fetch check uses the preceding rail discharge.
      @NotNull
      private WorkInstruction getFetchingDecisionWorkInstruction(@NotNull List<WorkInstruction> inWorkInstructions) {
        WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
        WorkInstructionMoveKind firstWorkInstructionMoveKind = firstWorkInstruction.getMoveKindEnum();
        if (!WorkInstructionMoveKind.YARD.equals(firstWorkInstructionMoveKind)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("For %s ITV dispatched to non yard move %s, There will not be prior unit move", firstWorkInstruction.toLogString(), firstWorkInstructionMoveKind));
          }
          return firstWorkInstruction;
        }
        IUnit unit = firstWorkInstruction.getUnit();
        if (unit == null) {
          // A null unit is logged as an error but still falls back to the dispatched instruction
          // rather than failing.
          LOGGER.error(String.format("%s is dispatched to null unit assume it is not a rail discharge case", firstWorkInstruction.toLogString()));
          return firstWorkInstruction;
        }
        if (!unit.isAContainer()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is dispatched to tbd unit unit assume it is not a rail discharge case", firstWorkInstruction));
          }
          return firstWorkInstruction;
        }
        List<WorkInstruction> unitWorkInstructions = unit.getActiveWorkInstructionsByMoveStageAndMoveNumber(context);
        int numberOfUnitWorkInstructions = unitWorkInstructions.size();
        if (numberOfUnitWorkInstructions != 2) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is part of a group of %d WIs - not a rail discharge case", firstWorkInstruction.toLogString(), numberOfUnitWorkInstructions));
          }
          return firstWorkInstruction;
        }
        if (!unitWorkInstructions.get(1).equalsByKey(firstWorkInstruction)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Truck is dispatched to %s, not the 2nd move in a group of 2", firstWorkInstruction.toLogString()));
          }
          return firstWorkInstruction;
        }
        WorkInstruction firstUnitWorkInstruction = unitWorkInstructions.get(0);
        WorkInstructionMoveKind firstWorkInstructionMoveKindEnum = firstUnitWorkInstruction.getMoveKindEnum();
        if (!WorkInstructionMoveKind.RDSC.equals(firstWorkInstructionMoveKindEnum)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Previous move %s, Move Kind %s, not a rail discharge", firstUnitWorkInstruction.toLogString(), firstWorkInstructionMoveKindEnum));
          }
          return firstWorkInstruction;
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Utr dispatched %s, detected %s rail discharge - changing the park decision wi ", firstWorkInstruction.toLogString(), firstUnitWorkInstruction.toLogString()));
        }
        return firstUnitWorkInstruction;
      }
    };

    // throwExceptionIfExists is called before the value is read. A null value then counts as
    // false, so the Boolean is never unboxed from null.
    ActionResult<Boolean> actionResult = processMessageAction.execute();
    actionResult.throwExceptionIfExists();
    Boolean fetchOrDitch = actionResult.getResultValue();
    return fetchOrDitch != null && fetchOrDitch;
  }

  private List<IKeyHolder<WorkInstruction>> getWorkInstructionIDs(CheNaturalKey inCheName, XmlRdtMessageWrapper inMessage, IEcn4Context inContext) {
    // Keys carried by the message take priority; only when that list is empty is the CHE queried,
    // which costs a separate read action in getChe.
    List<IKeyHolder<WorkInstruction>> workInstructionIDs = inMessage.getWorkInstructionKeyHolders().isEmpty() ? getCheWorkInstructionIDs(inCheName, inMessage, inContext) : inMessage.getWorkInstructionKeyHolders();
    if (workInstructionIDs.isEmpty()) {
      // Both paths return the same list; the empty case only adds a warning, and
      // parkOrFetchTrailer turns it into false.
      LOGGER.warn("No containers present on Truck Laden transition - assuming no Park");
      return workInstructionIDs;
    }

    return workInstructionIDs;

  }

  /**
   * Builds a new list holding at most one key: that of the first instruction EcOperations reports
   * for the CHE, or no key when it reports none. The CHE itself comes from getChe, so an unknown
   * natural key fails there before any instruction lookup.
   */
  public List<IKeyHolder<WorkInstruction>> getCheWorkInstructionIDs(CheNaturalKey inCheNaturalKey, XmlRdtMessageWrapper inMessage, IEcn4Context inContext)  {
    EcOperations ecOperations  = new EcOperations(inContext);
    final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
    Che che = getChe(inCheNaturalKey, inContext);
    List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(che);
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Found number of workinstructions %s for che %s", cheWorkInstructions.size(), che));
    }
    if(cheWorkInstructions.isEmpty()) {
      return keyHolders;
    }
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Found workinstruction key  %s for che %s", cheWorkInstructions.get(0).getKeyHolder(), che));
    }
    // Add only the first workinstruction.
    keyHolders.add(cheWorkInstructions.get(0).getKeyHolder());
    return keyHolders;
  }

  /**
   * Looks up the CHE by natural key inside a read action. An unknown key throws
   * IllegalArgumentException from run. What is handed back is che.replicate(0) cast to Che, not
   * the object the handler returned.
   */
  @NotNull
  private Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
    // run it  in a read action.
    AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(ActionResult<Che> inResult) {
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
          throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
        } else {
          inResult.setResultValue((Che) che.replicate(0));
        }
      }
    };
    ActionResult<Che> actionResult = action.execute();
    assert actionResult != null;
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }


  /**
   * Shared by all methods here, including the anonymous read action in parkOrFetchTrailer.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractITVTrailerDropOrFetchCondition.class);
}
