package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionList;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionListType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Checks for SelectJobListSortType conditions
 */
public final class IsSelectJobListSortTypeCondition extends AbstractStateTransitionCondition {
  /**
   * @param inFrom         From StateId
   * @param inTo           To StateId
   * @param inStateContext State Context
   * @return true if it is a sort type
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

    // A missing MESSAGE throws rather than returning false.
    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null)
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");

    final XmlRdtOptionList rdtOptionList = message.getOptionList();
    // A message with no option list is not a sort request; only the sortType option list type
    // accepts.
    return rdtOptionList != null && rdtOptionList.getOptionListType() == XmlRdtOptionListType.sortType;
  }
}
