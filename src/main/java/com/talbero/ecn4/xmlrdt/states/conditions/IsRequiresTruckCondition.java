/*
 * Decides whether a CHE's move must be routed to a path that requires a truck. It reads the Ecn4
 * context, the message and the CHE key from the state context. accept validates those inputs and
 * returns false for messages that carry TBD units or no container. isTruckRequired then loads the
 * container, CHE and work instruction through the inherited getDispatchData and applies the rules
 * in order. An outbound move needs a truck outright; otherwise the CHE must be in REQUIRE_HANDLER
 * mode, the move must be a yard move, the target bin must lie outside the CHE's coverage, and no
 * TT may already be carrying it.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple condition to see if we need to route path to require a truck.
 * Requires truck
 *  - for an outbound move
 *  - or when operating mode is REQUIRE_HANDLER
 *  - and the move is a yard move
 *  - and not in right bin
 *  - and not already carried by a TT
 *  else truck is not required
 */
public class IsRequiresTruckCondition extends AbstractStateTransitionCondition {
  /**
   * @return true if TT is required
   * @throws IllegalArgumentException if the context, message or che is not set properly
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    // validate the parameters
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    // The context, the message and the CHE key are checked in that order, and a missing one throws
    // instead of returning false.
    if (context == null)
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null)
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    // The CHE key comes from the state attributes, while the context and message come from the
    // request attributes.
    CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
    if (cheNaturalKey == null)
      throw new IllegalArgumentException("State context does not have a valid CHE attribute");

    // do not proceed when TBDs are in message or no container is found
    List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
    // Any TBD unit in the message, even alongside containers, means no truck is required.
    if (!tbdNaturalKeys.isEmpty()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
      }
      return false;
    }

    // Only the first container in the message is evaluated, so the decision rests on that one
    // unit.
    ContainerNaturalKey containerNaturalKey = message.getFirstContainerId();
    if (containerNaturalKey == null) {
      LOGGER.trace("No ContainerId found in message");
      return false;
    }
    return isTruckRequired(context, cheNaturalKey, containerNaturalKey);
  }

  /**
   * Returns false when dispatch data, the container or the work instruction is missing. Throws
   * when the CHE is missing or the move kind is null, so bad CHE data is treated more strictly
   * than missing work.
   */
  private boolean isTruckRequired(@NotNull IEcn4Context inContext,
                                  @NotNull CheNaturalKey inCheNaturalKey,
                                  @Nullable ContainerNaturalKey inContainerNaturalKey) {

    TripleValue<Container, Che, WorkInstruction> returnValue = getDispatchData(inContext, inCheNaturalKey, inContainerNaturalKey);

    if (returnValue == null) {
      LOGGER.error(String.format("No dispatch data found for CheKey %s and ContainerKey %s", inCheNaturalKey, inContainerNaturalKey));
      return false;
    }

    Container container = returnValue.getFirst();
    Che che = returnValue.getSecond();
    WorkInstruction workInstruction = returnValue.getThird();

    if (che == null) {
      throw new IllegalArgumentException("unknown che from xmlrdt message");
    }

    if (container == null) {
      LOGGER.error("unknown container from dispatch");
      return false;
    }

    if (workInstruction == null) {
      LOGGER.error(String.format("No workinstruction found for %s", container.toLogString()));
      return false;
    }
    // an outbound move always requires a truck
    WorkInstructionMoveKind moveKind = workInstruction.getMoveKindEnum();

    if (moveKind == null) {
        throw new IllegalStateException(String.format("%s movekind is null", workInstruction.toErrorString()));
    }

    // Outbound moves return true before the operating mode, bin range and carrier are looked at,
    // so those rules apply only to non-outbound moves.
    if (moveKind.isOutboundMove()) {
      return true;
    }

    // Any other mode, including null, means the CHE does not need a handler, so no truck.
    CheOperatingMode mode = che.getCheOperatingModeEnum();
    if (!CheOperatingMode.REQUIRE_HANDLER.equals(mode)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("%s mode is not REQUIRE_HANDLER, %s", che.toLogString(), mode));
      }
      return false;
    }

    // Only yard moves go on to the range and carrier checks; any other non-outbound kind needs no
    // truck.
    if (!moveKind.equals(WorkInstructionMoveKind.YARD)) {
      return false;
    }

    // no truck needed when the work instruction's bin is in range of the che
    boolean isInCheRange = isWorkInstructionInCheRange(inContext, che, workInstruction);
    // Example: a yard move by a REQUIRE_HANDLER CHE whose slot is covered stops here with false;
    // if the slot is not covered, it goes on to the carrier check.
    if (isInCheRange) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Truck not required: %s in the range of %s", workInstruction.toLogString(), che.toLogString()));
      }
      return false;
    }

    //Check if already carried by TT
    WorkExecution workExecution = workInstruction.getWorkExecution();
    // The carrier is read from the work execution's carry CHE name, not from the dispatch CHE.
    boolean isItCarriedByTT = isWorkInstructionCarriedByTT(workExecution, inContext);

    if (isItCarriedByTT) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Truck not required: %s already carried by TT", workExecution.getCarryCheName()));
      }
      return false;
    }
    // The carried-by-TT case has already returned, so this always yields true.
    return !isItCarriedByTT;
  }

  /**
   * A work instruction with no slot counts as out of range, which lets a yard move in
   * REQUIRE_HANDLER mode go on to need a truck.
   */
  private boolean isWorkInstructionInCheRange(@NotNull IEcn4Context inContext,
                                              @NotNull Che inChe,
                                              @NotNull WorkInstruction inWorkInstruction) {
    if (inWorkInstruction.getLocSlot() != null) {
      // Each call builds its own CheHandler from the context; no handler is kept between calls.
      CheHandler cheHandler = new CheHandler(inContext);

      boolean cheInRange = cheHandler.isBinCoveredByChe(inWorkInstruction.getLocSlot(), inChe.getNaturalKey());
      if (!cheInRange && LOGGER.isTraceEnabled())
        LOGGER.trace(inChe.toLogString() + " is out of Range of bin >" + inWorkInstruction.getLocSlot() + "<");
      return cheInRange;
    }
    return false;
  }

  /**
   * Returns true only when a carry CHE name is set and the CHE looked up by that name is of a TT
   * kind.
   */
  private boolean isWorkInstructionCarriedByTT(@NotNull WorkExecution inWorkExecution, @NotNull IEcn4Context inContext) {
    String carryChe = inWorkExecution.getCarryCheName();
    // A null, empty or whitespace-only name counts as no carrier.
    if (StringUtils.isBlank(carryChe)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("No carry che found in %s", inWorkExecution.toLogString()));
      }
      return false;
    }
    CheHandler cheHandler = new CheHandler(inContext);
    Che che = cheHandler.getChe(CheNaturalKey.get(carryChe));
    // The kind test uses the raw getCheKind value through CheKind.isTT, while the trace below logs
    // the enum form.
    boolean isTT = CheKind.isTT(che.getCheKind());
    if (!isTT) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Carry che %s Kind %s is not TT", che.toLogString(), (che.getCheKindEnum())));
      }
      return false;
    }
    return true;
  }

  private static final Logger LOGGER = Logger.getLogger(IsRequiresTruckCondition.class);
}
