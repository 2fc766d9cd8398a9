/*
 * Base for yard shift calculators: it holds the context, yard section and locale that a caller
 * hands in through the setters, and each getter returns whatever its setter last stored, or null
 * before that. init is an empty hook, and toString reuses toLogString.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation of {@link IYardShiftCalculator}.
 */
public abstract class AbstractYardShiftCalculator implements IYardShiftCalculator
{
  /**
   * Does nothing by default.
   */
  @Override
  public void init()
  {
  }

	@Override
	@NotNull
	public IEcn4Context getContext()
	{
		return _context;
	}

	@Override
	public void setContext(@NotNull IEcn4Context inContext)
	{
		// Stores the reference as given, with no copy and no null check.
		_context = inContext;
	}

  @Override
  @NotNull
  public XpsYardSection getYardSection()
  {
    return _yardSection;
  }

  @Override
  public void setYardSection(@NotNull XpsYardSection inYardSection)
  {
    _yardSection = inYardSection;
  }

    @Override
  public void setLocale(@NotNull Locale inLocale)
  {
    _locale = inLocale;
  }

    @Nullable
    public Locale getLocale()
	{
		return _locale;
	}

	@Override
	public String toString()
	{
		// Delegates so printed and logged forms of a calculator read the same.
		return toLogString();
	}

	/**
	 * Current context.
	 */
	@SuppressWarnings({ "NullableProblems" })
	@NotNull
	private IEcn4Context _context;

	private @NotNull XpsYardSection _yardSection;

  private @NotNull Locale _locale;
}
