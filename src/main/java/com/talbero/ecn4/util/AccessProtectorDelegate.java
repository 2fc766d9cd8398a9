package com.talbero.ecn4.util;

import com.talbero.ecn4.core.api.IAccessProtector;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.Nullable;

/**
 * Holds an optional IAccessProtector. The field is volatile, so checks running on any thread see
 * the latest protector.
 */
@ThreadSafe
public final class AccessProtectorDelegate
{
  @Nullable
  private volatile IAccessProtector /* null allowed */ _accessProtector;

//------------------------------------------------------------------------------------------------------------------
//-----------------------------------------  Constructor(s)  -------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  public AccessProtectorDelegate(@Nullable final IAccessProtector inAccessProtector)
  {
    _accessProtector = inAccessProtector;
  }

//------------------------------------------------------------------------------------------------------------------

  public AccessProtectorDelegate()
  {
  }

//------------------------------------------------------------------------------------------------------------------
//---------------------------------------------  Methods  ----------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  @Nullable
  public IAccessProtector getAccessProtector()
  {
    return _accessProtector;
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Protects read access using the <code>IAcessProtector</code> currently registered with this class instance.
   *
   * @see IAccessProtector#assertReadAccessGranted()
   */
  public void protectReadAccess()
  {
    // Reads the volatile field once, so the null check and the call below use the same protector
    // even if it is swapped in between.
    final IAccessProtector protector = getAccessProtector();

    // With no protector, access is allowed without any check.
    if (protector != null)
    {
      protector.assertReadAccessGranted();
    }
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Protects write access using the <code>IAcessProtector</code> currently registered with this class instance.
   *
   * @see IAccessProtector#assertWriteAccessGranted()
   */
  public void protectWriteAccess()
  {
    final IAccessProtector protector = getAccessProtector();

    if (protector != null)
    {
      protector.assertWriteAccessGranted();
    }
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Protects the non-existence of read access using the <code>IAcessProtector</code> currently registered with this
   * class instance.
   *
   * @see IAccessProtector#assertNoReadAccessGranted()
   */
  public void protectNoReadAccess()
  {
    final IAccessProtector protector = getAccessProtector();

    if (protector != null)
    {
      protector.assertNoReadAccessGranted();
    }
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Protects the non-existence of write access using the <code>IAcessProtector</code> currently registered with this
   * class instance.
   *
   * @see IAccessProtector#assertNoWriteAccessGranted()
   */
  public void protectNoWriteAccess()
  {
    final IAccessProtector protector = getAccessProtector();

    if (protector != null)
    {
      protector.assertNoWriteAccessGranted();
    }
  }

//------------------------------------------------------------------------------------------------------------------
}
