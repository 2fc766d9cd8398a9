package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts when the ITV has to move to a different RMG, judged by the from-position of its work.
 */
public class IsITVNeedMoreContainersAndNotAtOriginCondition extends AbstractITVContainersCondition {

  /**
   * Uses the same from-position test as the after-pull variant, but leaves the message's work
   * instructions as they are.
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    return hasITVToMoveToDifferentRMG(XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
  }

  }
