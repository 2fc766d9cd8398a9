/*
 * Supplies ITV validators: the built-in default validator plus those provided as extensions, and
 * it resolves the one named by a configuration property. Each validator that createExtension hands
 * out is a fresh instance of the given validator's class. It is wrapped in a logging wrapper and
 * then set up with context, locale and init(). getDefault throws an IllegalArgumentException
 * instead of returning null when the configured class cannot be found.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.equipment.impl.DefaultItvValidator;
import com.talbero.ecn4.equipment.impl.ItvValidatorLoggingWrapper;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Responsible for managing ITV validator extensions.
 */
public final class ItvValidatorManager<T extends IDomainObject> extends AbstractExtensionManager<IItvValidator<T>> {

  private static final Logger LOGGER = Logger.getLogger(ItvValidatorManager.class);

  @NonNls
  private static final String COM_NAVIS_ECN4_ITV_VALIDATOR = "com.talbero.ecn4.equipment.ITV_VALIDATOR";

  @NotNull
  public static <T extends IDomainObject> ItvValidatorManager<T> create() {
    return new ItvValidatorManager<>();
  }

  private ItvValidatorManager() {
  }

  @Override
  @NotNull
  public Collection<IItvValidator<T>> getAll(@NotNull final IEcn4Context inContext) {
    final ImmutableList.Builder<IItvValidator<T>> builder = ImmutableList.builder();
    // The built-in default validator always comes first, ahead of the extension validators.
    builder.add(Ecn4Util.instanceForName(IItvValidator.class, DefaultItvValidator.class.getName(), null, null));
    // The raw List cast lets the factory's collection be added despite the generic parameter T;
    // because of erasure the elements are not checked against T at runtime.
    builder.addAll(List.class.cast(ExtensionManagerFactory.getAllExtensionItvValidators()));
    return builder.build();
  }

  @Override
  public void initializeConfiguredClasses(@NotNull final IEcn4Context inContext) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Initializing configured ITV validator...");
    }

    final String configuredClassName = getConfiguredClassName(COM_NAVIS_ECN4_ITV_VALIDATOR, inContext);

    //Add it to the class names so that it is used in subsequent calls to get all implementation class names
    addConfiguredClassName(COM_NAVIS_ECN4_ITV_VALIDATOR, configuredClassName);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("... initialized configured ITV validator property: >%s< class: >%s<", COM_NAVIS_ECN4_ITV_VALIDATOR, configuredClassName));
    }
  }

  @Override
  @NotNull
  @SuppressWarnings("unchecked")
  protected IItvValidator<T> createExtension(@NotNull final IItvValidator<T> inExtension, @NotNull final IExtensionInitializer<IItvValidator<T>> inExtensionInitializer) {
    try {
      // We need to use reflection to be able to return an IItvValidator<T>
      final Class<? extends IItvValidator<T>> aClass = (Class<? extends IItvValidator<T>>) inExtension.getClass();
      // A new instance is created from the class rather than reusing inExtension, so each caller
      // gets its own validator; the class needs an accessible no-argument constructor. The
      // wrapper, not the bare instance, is what gets initialized and returned.
      final IItvValidator<T> itvValidator = new ItvValidatorLoggingWrapper<>(aClass.newInstance());
      inExtensionInitializer.init(itvValidator);
      return itvValidator;
    } catch (final Throwable inE) {
      // Any failure, including one thrown from the initializer, surfaces as
      // IllegalArgumentException with the original as cause.
      throw new IllegalArgumentException(String.format("unable to create new itv validator >%s<", inExtension.toLogString()), inE);
    }
  }

  @Override
  @NotNull
  public IItvValidator<T> getDefault(@NotNull final IEcn4Context inContext) {
    final String validatorClassName = getConfiguredClassName(COM_NAVIS_ECN4_ITV_VALIDATOR, inContext);

    // Looks the configured class name up through the inherited get, using an initializer bound to
    // this context.
    final IItvValidator<T> configuredValidator = get(validatorClassName, createInitializer(inContext), inContext);
    if (configuredValidator == null) {
      //when the configured validator implementation class does not exist throw an exception
      throw new IllegalArgumentException(String.format("unable to find configured itv validator >%s<", validatorClassName));
    }
    return configuredValidator;
  }

  /**
   * Context and locale are set before init() is called, so init() can rely on both.
   */
  public static <T extends IDomainObject> IExtensionInitializer<IItvValidator<T>> createInitializer(@NotNull final IEcn4Context inContext) {
    return new IExtensionInitializer<IItvValidator<T>>() {
      @Override
      public void init(@NotNull final IItvValidator<T> inExtension) {
        inExtension.setContext(inContext);
        inExtension.setLocale(CheLocale.get());
        inExtension.init();
      }
    };
  }
}
