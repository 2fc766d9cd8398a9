package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.YardShiftCalculator;
import com.talbero.ecn4.model.impl.YardShiftCalculatorLoggerWrapper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Manages the yard shift calculator extensions; a calculator class is configured per CHE kind and each
 * requested calculator is a fresh instance initialized for a yard section.
 */
public final class YardShiftCalculatorManager extends AbstractExtensionManager<IYardShiftCalculator>
    implements IYardShiftCalculatorManager {

  /**
   * The built-in calculator serves only as a template: createExtension makes a new instance of its
   * class each time.
   */
  @NotNull
  private final IYardShiftCalculator _defaultYardShiftCalculator =
      Ecn4Util.instanceForName(IYardShiftCalculator.class,
                               YardShiftCalculator.class.getName(),
                               null,
                               null);

  /**
   * Each CHE kind has a property of the form path plus "." plus the kind; for kind X the key is
   * "com.talbero.ecn4.yardshiftcalculators.X".
   */
  private static final String EQUIPMENT_PATH = "com.talbero.ecn4.yardshiftcalculators";

  public static IYardShiftCalculatorManager create() {
    return new YardShiftCalculatorManager();
  }

  private YardShiftCalculatorManager() {
  }

  @Override
  @NotNull
  public Collection<IYardShiftCalculator> getAll(@NotNull IEcn4Context inContext) {

    final ImmutableList.Builder<IYardShiftCalculator> builder = ImmutableList.builder();

    // The built-in calculator goes first in the list, ahead of the registered extensions.
    builder.add(_defaultYardShiftCalculator);

    builder.addAll(ExtensionManagerFactory.getAllExtensionYardShiftCalculators());

    return builder.build();
  }

  /**
   * Registers the configured yard shift calculator class for each CHE kind, using the default
   * calculator for kinds that are not configured.
   */
  @Override
  public void initializeConfiguredClasses(@NotNull IEcn4Context inContext) {

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Initializing configured YardShiftCalculators...");
    }

    // Every kind gets a registered class name, so getDefault can look up the name for any kind.
    for (CheKind cheKind : CheKind.values()) {

      final String yardShiftCalculatorProperty = String.format("%s.%s", EQUIPMENT_PATH, cheKind);

      try {

        final String configuredClassName = getConfiguredClassName(yardShiftCalculatorProperty, inContext);

        addConfiguredClassName(yardShiftCalculatorProperty, configuredClassName);

        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Che kind >%s< configured YardShiftCalculator >%s<", cheKind, configuredClassName));
        }
      } catch (IllegalArgumentException classException) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("Che kind >%s< not configured, it will be configured to use the default " +
                                     "YardShiftCalculator", cheKind));
        }

        // The default is registered by its class name, so a later lookup resolves it like any
        // configured class.
        final String configuredClassName = YardShiftCalculator.class.getName();

        addConfiguredClassName(yardShiftCalculatorProperty, configuredClassName);

        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Che kind >%s< configured YardShiftCalculator >%s<", cheKind, configuredClassName));
        }
      }
    }
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("... initialized YardShiftCalculators");
    }
  }

  /**
   * Gets the configured yard shift calculator for this CHE based upon the kind of CHE it is.
   * @param inChe ECN for which we want to use the yard shift time.
   * @param inYardSection yard section the ECN is associated with.
   * @param inContext eCN4 context which gives us the needed configured services.
   * @return an initialized yard shift calculator
   */
  @Override
  @NotNull
  public IYardShiftCalculator getDefault(@NotNull Che inChe, @NotNull XpsYardSection inYardSection, @NotNull IEcn4Context inContext) {
    //1st get the configured name of the yard shift calculator
    final CheKind cheKind = inChe.getCheKindEnum();
    final String yardShiftCalculatorProperty = String.format("%s.%s", EQUIPMENT_PATH, cheKind);
    // The per-kind key built here must match the format used in initializeConfiguredClasses.
    final String yardShiftCalculatorClassName = getConfiguredClassName(yardShiftCalculatorProperty, inContext);

    // The initializer is built for this call, so each calculator is bound to the given yard
    // section and context.
    final IYardShiftCalculator yardShiftCalculator = get(yardShiftCalculatorClassName,
                                                         createInitializer(inYardSection, inContext),
                                                         inContext);
    if (yardShiftCalculator == null) {
      throw new IllegalArgumentException(String.format("unable to find configured yard shift calculator >%s<",
                                                       yardShiftCalculatorClassName));
    }

    return yardShiftCalculator;
  }

  @Override
  @NotNull
  protected IYardShiftCalculator createExtension(@NotNull IYardShiftCalculator inExtension, @NotNull IExtensionInitializer<IYardShiftCalculator> inExtensionInitializer) {
    try {
      // A fresh no-argument instance of the class is made, so calculators bound to different yard
      // sections never share state; the class must have an accessible no-argument constructor.
      IYardShiftCalculator yardShiftCalculator = new YardShiftCalculatorLoggerWrapper(inExtension.getClass().newInstance());
      inExtensionInitializer.init(yardShiftCalculator);

      return yardShiftCalculator;
    } catch (Throwable classException) {
      throw new IllegalArgumentException(String.format("unable to create new yard shift calculator >%s<",
                                                       inExtension.toLogString()), classException);
    }
  }

  @NotNull
  private static IExtensionInitializer<IYardShiftCalculator> createInitializer(@NotNull final XpsYardSection inYardSection,
                                                                               @NotNull final IEcn4Context inContext) {

    return new IExtensionInitializer<IYardShiftCalculator>() {
      @Override
      public void init(@NotNull IYardShiftCalculator inExtension) {
        // The context and yard section are set before init so that init can use both.
        inExtension.setContext(inContext);
        inExtension.setYardSection(inYardSection);
        inExtension.init();
      }
    };
  }

  @Override
  @NotNull
  public IYardShiftCalculator getDefault(@NotNull IEcn4Context inContext) {
    // A calculator needs a CHE and a yard section, so only the three-argument overload is
    // supported.
    throw new UnsupportedOperationException(
        "method not supported, use method getDefault(Che, XpsYardSection, IEcn4Context)");
  }

  private static final Logger LOGGER = Logger.getLogger(YardShiftCalculatorManager.class);

}
