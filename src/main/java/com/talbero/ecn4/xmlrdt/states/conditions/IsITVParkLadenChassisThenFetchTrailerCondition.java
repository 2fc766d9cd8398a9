/*
 * Accepts a transition when the base park-then-fetch-trailer check passes and the ITV named in the
 * message is attached to a specific trailer whose chassis ChassisOperations reports as laden. It
 * follows the bare-chassis condition step for step and differs only in the final test. A missing
 * CONTEXT or MESSAGE attribute or a missing CHE name throws IllegalArgumentException instead of
 * rejecting.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class to check whether an ITV parks a laden chassis and then fetches a new trailer.
 */
public final class IsITVParkLadenChassisThenFetchTrailerCondition extends BaseITVParkThenFetchTrailerCondition {

  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    // The base check runs first, and the request attributes are read only when it accepts.
    if (!super.accept(inFrom, inTo, inStateContext)) {
      return false;
    }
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

    CheECState cheECState = che.getCheECState();
    // An ITV with no specific trailer has no chassis to test and is rejected.
    if (!cheECState.isAttachedToSpecificTrailer()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("che %s is not attached to a specific chassis ", che.getFullName()));
      }
      return false;
    }

    String chassisId = che.getECState().getAttachedChassisId();

    // Laden means ChassisOperations returns a laden chassis for the attached chassis id, and a
    // null return means the chassis is bare.
    return ChassisOperations.getLadenChassis(chassisId, context) != null;
  }

  private static final Logger LOGGER = Logger.getLogger(IsITVParkLadenChassisThenFetchTrailerCondition.class);

  }
