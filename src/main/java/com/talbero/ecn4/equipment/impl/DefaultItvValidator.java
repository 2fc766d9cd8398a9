/*
 * Accepts an ITV Che unless its EC state's job step status is LOGGED_OUT.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.JobStepStatus;

import org.jetbrains.annotations.NotNull;

/**
 * The default implementation for <tt>IItvValidator</tt> interface
 *
 */
public final class DefaultItvValidator extends AbstractItvValidator<Che>
{
  @Override
  public boolean accept(@NotNull final Che inItv)
  {
    return isItvLoggedIn(inItv);
  }

  private boolean isItvLoggedIn(@NotNull final Che inItv)
  {
    // Any other status, including a null one, counts as logged in, because LOGGED_OUT.equals(null)
    // is false.
    JobStepStatus jobStepStatus = inItv.getECState().getJobStepStateEnum();
    return !JobStepStatus.LOGGED_OUT.equals(jobStepStatus);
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
