/*
 * Accepts a transition when the ITV named in the message is parking equipment that carries
 * nothing. The CHE's state picks one of two tests. With no attached chassis id but a trailer
 * attached, a read action asks the CHE handler whether the CHE has any carried work instructions.
 * Otherwise ChassisOperations is asked whether the attached chassis is laden. A missing CONTEXT or
 * MESSAGE attribute or CHE name throws IllegalArgumentException.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks whether an ITV parks bare equipment: an empty trailer or a chassis that is not laden.
 */
public final class IsITVParkBareEquipmentCondition extends AbstractStateTransitionCondition {

  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    CheNaturalKey cheName = message.getCheName();
    if (cheName == null) {
      throw new IllegalArgumentException("Che Name is invalid during dispatch");
    }

    Che che = Ecn4Util.lookupChe(cheName, context);
    String chassisId = che.getECState().getAttachedChassisId();
    // A blank chassis id is only logged here, and the decision is made below.
    if (StringUtils.isBlank(chassisId)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("che %s is not attached to chassis ", che.toLogString()));
      }
    }

    // The handler is final because the anonymous read action below uses it.
    final CheHandler cheHandler = new CheHandler(context);
    if (StringUtils.isBlank(chassisId) && che.getECState().isTrailerAttached()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("che %s is attached to trailer ", che.toLogString()));
      }
      AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
        @Override
        protected void run(@NotNull ActionResult<Boolean> inResult) {
          // isEmpty() is true when the CHE has no carried work instructions, so a true result
          // means the trailer is empty and counts as bare.
          boolean isCheCarryingContainer = cheHandler.getCheCarriedWorkInstructions(che).isEmpty();
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("validate the che %s for carrying container %s",
                                       che.toLogString(), isCheCarryingContainer));
          }
          inResult.setResultValue(isCheCarryingContainer);
        }
      };
      ActionResult<Boolean> actionResult = readAction.execute();
      // Any exception recorded by the read action is rethrown here instead of being read as a
      // false result.
      actionResult.throwExceptionIfExists();
      // A null result is treated as not bare.
      return actionResult.getResultValue() != null && actionResult.getResultValue();
    }

    // Reached when a chassis id is set or no trailer is attached, and here bare means no laden
    // chassis is found for the id.
    return ChassisOperations.getLadenChassis(chassisId, context) == null;
  }

  private static final Logger LOGGER = Logger.getLogger(IsITVParkBareEquipmentCondition.class);

  }
