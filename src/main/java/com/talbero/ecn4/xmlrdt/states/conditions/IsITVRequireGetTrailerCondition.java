package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * This class verifies if an ITV requires a new trailer.
 */

public final class IsITVRequireGetTrailerCondition extends AbstractITVTrailerDropOrFetchCondition {

  /**
   * Passes false to the shared drop-or-fetch test, which selects the fetch-trailer case.
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    return parkOrFetchTrailer(inStateContext, false);
  }
}
