/*
 * Decides whether a straddle carrier reporting at a row is blocked there by a different straddle.
 * The context and message come from the state context's request attributes, and the whole check is
 * skipped, returning false, when the VMT messaging setting is off. Inside a read action it finds
 * the reporting che's first work instruction and the yard bin of its from-slot. That bin's block
 * must be of type 5 or 18. DynamicVMTMessageHandler then supplies the straddles blocking that bin,
 * and the result is true only when the first of them is another che and the DYN_OVR parameter is
 * false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsStraddleRowBlockedCondition extends AbstractStateTransitionCondition {

  private static final Logger LOGGER = Logger.getLogger(IsStraddleRowBlockedCondition.class);

  public IsStraddleRowBlockedCondition() {
  }


  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

    //we should check if
    //    -the state is at row
    //    -there is a straddle blocking
    //if so, compare current straddle who is blocking with current straddle the message was received from
    //if they are different return true

    final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }

    // The setting is read with a default of false, so an absent setting disables the condition.
    // Because it is tested before MESSAGE is read, a missing message never throws while VMT
    // messaging is off.
    if (!context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {
      return false;
    }

    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    final CheNaturalKey cheName = message.getCheName();
    if (cheName == null) {
      throw new IllegalArgumentException("Null che name in message");
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("VMT (SC At-Row): Evaluate if %s is blocked at row", cheName));
    }


    // Returning from run without setting a result leaves the bin unset, which the later null check
    // treats as nothing to test. That happens when the che has no work instructions or its slot
    // maps to no bin.
    AbstractReadAction<IXpsYardBin> action = new AbstractReadAction<IXpsYardBin>(context) {
      @Override
      protected void run(ActionResult <IXpsYardBin> inResult) {
        CheHandler cheHandler = new CheHandler(context);
        Che che = cheHandler.getCheByNaturalKey(cheName);
        if (che == null) {
          throw new IllegalArgumentException("No che found with natural key >" + cheName + "<");
        }

        List<WorkInstruction> cheWIList = cheHandler.getCheWorkInstructions(che);
        if (cheWIList.isEmpty()) {
          return;
        }

        // Only the first work instruction counts. For a che holding two instructions, only the
        // first one's pickup bin is checked for blocking.
        WorkInstruction workInstruction = cheWIList.get(0);
        IXpsYardBin wiFromBin = Ecn4Util.getBinFromSlot(workInstruction.getFromLocSlot(), context);
        if (wiFromBin == null) {
          return;
        }

        inResult.setResultValue(wiFromBin);
      }
    };

    ActionResult<IXpsYardBin> actionResult = action.execute();
    // An exception raised inside run, such as the one for an unknown che name, surfaces here
    // before any result is used.
    actionResult.throwExceptionIfExists();
    IXpsYardBin cheBin = actionResult.getResultValue();

    if (cheBin == null) {
      return false;
    }

    IXpsYardBlock block = cheBin.getBlock();
    if (block == null) {
      return false;
    }

    // Only blocks of type 5 or 18 get the blocking check; any other block type returns false.
    if (5 != block.getBlockType() &&
            18 != block.getBlockType()) {
      return false;
    }

    DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
    List<Che> blockingStradList = msgHandler.getStraddleBlockingPositionList(cheBin);

    // Only the first blocking straddle is compared, and an empty list means nobody blocks the row.
    Che blockingStradChe = blockingStradList.isEmpty()? null : blockingStradList.get(0);
    if (blockingStradChe == null) {
      return false;
    }

    Che che = getChe(cheName, context);
    // When the blocker's id equals the reporting che's id, the che is only blocking itself, so the
    // transition is refused.
    if (blockingStradChe.getCheId().equals(che.getCheId())) {
      return false;
    }

    SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);
    // With DYN_OVR true, a real block is logged and still answered false, so the block never stops
    // the transition.
    boolean canOverrideDynVMTMsg = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.DYN_OVR);
    if (canOverrideDynVMTMsg){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("VMT (SC At-Row):  %s blocked at row, but OVERRIDE allowed", cheName));
      }
      return false;
    }

    return true;
  }

  /**
   * Looks up the che by natural key in its own read action and returns replicate(0) of it. An
   * unknown key throws inside the action and is rethrown by throwExceptionIfExists, so a normal
   * return always carries a che; the assert only runs when assertions are enabled.
   */
  @NotNull
  private Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
    AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(com.talbero.ecn4.core.impl.ActionResult<Che> inResult) {
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
          throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
        }
        inResult.setResultValue((Che) che.replicate(0));
      }
    };

    ActionResult<Che> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    Che che = actionResult.getResultValue();
    assert che != null;
    return che;
  }
}
