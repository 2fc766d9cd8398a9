package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.LoggingWrapper;
import com.talbero.ecn4.model.impl.WorkInstructionPromoter;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A manager for the work instruction promoter extensions, including the built-in default promoter.
 */
public final class WorkInstructionPromotionManager extends AbstractExtensionManager<IWorkInstructionPromoter> {

  @NonNls
  private static final String COM_NAVIS_ECN4_WORK_INSTRUCTION_PROMOTER = "com.talbero.ecn4.equipment.WORK_INSTRUCTION_PROMOTER";

  public static WorkInstructionPromotionManager create() {
    return new WorkInstructionPromotionManager();
  }

  private WorkInstructionPromotionManager() {
  }

  @Override
  @NotNull
  public Collection<IWorkInstructionPromoter> getAll(@NotNull IEcn4Context inContext) {

    // The built-in promoter goes first, so a registered extension with the same getName() can
    // never shadow it in the name lookup.
    final ImmutableList.Builder<IWorkInstructionPromoter> builder = ImmutableList.builder();

    builder.add(_defaultWorkInstructionPromoter);

    // The list is rebuilt on each call, so later registrations show up without caching.
    builder.addAll(ExtensionManagerFactory.getAllWorkInstructionPromoters());

    return builder.build();
  }

  /**
   * Initializes all the configured strategy objects of the different classes associated with the
   * default strategy for the work instruction promoting.
   */
  @Override
  public void initializeConfiguredClasses(@NotNull IEcn4Context inContext) {

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Initializing configured work instruction promoter...");
    }

    // The configured value is matched against getName() of the promoters, not loaded as a class,
    // in spite of the variable name.
    final String configuredClassName = getConfiguredClassName(COM_NAVIS_ECN4_WORK_INSTRUCTION_PROMOTER, inContext);

    addConfiguredClassName(COM_NAVIS_ECN4_WORK_INSTRUCTION_PROMOTER, configuredClassName);

    // The super lookup is used here, not this class's getName() search, so startup validation may
    // resolve names by a different rule than getDefault does.
    final IWorkInstructionPromoter configuredStrategy = super.get(configuredClassName,
                                                                  createInitializer(),
                                                                  inContext);

    // A setting that resolves to nothing stops initialization instead of deferring the failure to
    // first use.
    if (configuredStrategy == null) {
      throw new IllegalArgumentException(String.format("unable to initialize work instruction promoter class >%s<",
                                                       configuredClassName));
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("... initialized configured work instruction promoter property: >%s< class: >%s<",
                                COM_NAVIS_ECN4_WORK_INSTRUCTION_PROMOTER,
                                configuredClassName));
    }
  }

  @NotNull
  public static IExtensionInitializer<IWorkInstructionPromoter> createInitializer() {
    return EXTENSION_INITIALIZER;
  }

  @Override
  @NotNull
  protected IWorkInstructionPromoter createExtension(@NotNull IWorkInstructionPromoter inExtension,
                                                     @NotNull IExtensionInitializer<IWorkInstructionPromoter> inExtensionInitializer) {

    // Every promoter handed out is wrapped in a LoggingWrapper, and the initializer runs on the
    // wrapper.
    final IWorkInstructionPromoter workInstructionPromoter = new LoggingWrapper(inExtension);

    inExtensionInitializer.init(workInstructionPromoter);

    return workInstructionPromoter;
  }

  /**
   * Gets a specific work instruction promoter associated with a specific name.
   *
   * @param inExtensionName - the name of the work instruction promoter
   * @param inContext       - the eCN4 context
   * @return the work instruction promoter instance
   */
  @Nullable
  public IWorkInstructionPromoter get(@NotNull String inExtensionName,
                                      @NotNull IEcn4Context inContext) {
    // Uses the shared initializer, but the getName() lookup below ignores it and returns the
    // stored instance as it is.
    return get(inExtensionName, createInitializer(), inContext);
  }

  /**
   * Chases through the available work instruction promoter associated with the name passed in. For the
   * name to be found it must match the 'getName()' call associated with the extension. Will not
   * result in a call out to the super.
   *
   * @param inExtensionName        - the name of the extension for locating it
   * @param inExtensionInitializer - the initializer for the extension
   * @param inContext              - the eCN4 context that is active for this interaction
   * @return the matching work instruction promoter, or null if none matches
   */
  @Override
  @Nullable
  public IWorkInstructionPromoter get(@NotNull String inExtensionName,
                                      @NotNull IExtensionInitializer<IWorkInstructionPromoter> inExtensionInitializer,
                                      @NotNull IEcn4Context inContext) {

    // Matching is exact and case-sensitive, and the first match wins, so the built-in promoter
    // takes precedence over a registered one with the same name.
    for (IWorkInstructionPromoter workInstructionPromoter : getAll(inContext)) {
      // The stored instance is returned without wrapping or running the initializer, so every
      // caller shares the same object.
      if (inExtensionName.equals(workInstructionPromoter.getName())) {
        return workInstructionPromoter;
      }
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("Unable to find an extension associated with name >%s<", inExtensionName));
    }

    return null;
  }

  /**
   * Simply locates a configured work instruction promoter. Using this pattern of simply returning the
   * default set work instruction promoter does not allow for an array or set of them to be returned for
   * interrogation.
   */
  @Override
  @NotNull
  public IWorkInstructionPromoter getDefault(@NotNull IEcn4Context inContext) {

    //1st get the configured name of the work instruction promoter
    final String configuredClassName = getConfiguredClassName(COM_NAVIS_ECN4_WORK_INSTRUCTION_PROMOTER, inContext);

    // The configured name must match some getName(); a class name only works if a promoter reports
    // it as its name.
    final IWorkInstructionPromoter configuredWorkInstructionPromoter = get(configuredClassName, createInitializer(), inContext);

    if (configuredWorkInstructionPromoter == null) {
      throw new IllegalArgumentException(String.format("unable to find configured work instruction promoter >%s<",
                                                       configuredClassName));
    }

    return configuredWorkInstructionPromoter;
  }

  /**
   * Created once per manager by reflection with null parameter types and arguments, and held
   * unwrapped.
   */
  @NotNull
  private final IWorkInstructionPromoter _defaultWorkInstructionPromoter =
      Ecn4Util.instanceForName(IWorkInstructionPromoter.class,
                               WorkInstructionPromoter.class.getName(),
                               null,
                               null);

  /**
   * Shared and stateless: the locale is read from CheLocale at each init call, and it is set
   * before init.
   */
  private static final IExtensionInitializer<IWorkInstructionPromoter> EXTENSION_INITIALIZER = new IExtensionInitializer<IWorkInstructionPromoter>() {
    @Override
    public void init(@NotNull IWorkInstructionPromoter inExtension) {
      inExtension.setLocale(CheLocale.get());
      inExtension.init();
    }
  };

  private static final Logger LOGGER = Logger.getLogger(WorkInstructionPromotionManager.class);

}
