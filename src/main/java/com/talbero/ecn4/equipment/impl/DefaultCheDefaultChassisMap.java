package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.xpscache.constants.HasTrailer;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation for <tt> ICheDefaultChassisMap</tt> interface.
 * 
 */
public class DefaultCheDefaultChassisMap extends AbstractCheDefaultChassisMap
{

  @Override
  public String getDefaultChassis(@NotNull final Che inChe)
  {
    // By default, the chassis is based on the attached chassis Id, if exists.
    String defaultChassis = "";

    // Only terminal tractors get a default chassis; any other CHE, or null, yields the empty
    // string.
    if (inChe != null && CheKind.isTT(inChe.getCheKind()) )
    {
      CheECState ecState = inChe.getCheECState();
      // A chassis id is used only when the trailer state is known to be present and the CHE is not
      // available.
      if (ecState != null && !HasTrailer.DOES_NOT_HAVE_TRAILER.equals(ecState.getHasTrailerEnum())
        && !HasTrailer.UNKNOWN.equals(ecState.getHasTrailerEnum()) && !ecState.isAvailable())
      {
        // Example: attached chassis "CH1" on CHE "TT05" gives "CH1TT05"; an empty attached id
        // stays empty with no CHE id appended.
        defaultChassis = ecState.getAttachedChassisId();
        // Append the CHE Id to the attached chassis Id.
        if (!defaultChassis.isEmpty())
          defaultChassis = defaultChassis + inChe.getCheId();
      }
    }

    return defaultChassis;
  }

  @Override
  @NotNull
  public String getName()
  {
    return getClass().getCanonicalName();
  }

  @Override
  @NotNull
  public String toLogString()
  {
    return getName();
  }

}
