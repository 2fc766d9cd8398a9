/*
 * Pre events are found by trying the name as a class name first, loaded through Ecn4Util, and
 * falling back to the inherited lookup when that throws. The fallback is logged only at trace
 * level. All pre events handed out, the default included, are wrapped in the pre-event
 * LoggingWrapper. The shared initializer then runs on the wrapper, setting the locale before init.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.pre.DefaultPreEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.pre.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event manager for managing the pre events for the work state transition.
 */
public final class StateTransitionPreEventManager extends AbstractExtensionManager<IStateTransitionPreEvent> {

  @NotNull
  public static StateTransitionPreEventManager create() {
    return new StateTransitionPreEventManager();
  }

  private StateTransitionPreEventManager() {
  }

  @Override
  @NotNull
  public Collection<IStateTransitionPreEvent> getAll(@NotNull IEcn4Context inContext) {
    return ExtensionManagerFactory.getAllExtensionStateTransitionPreEvents();
  }

  @Override
  @Nullable
  public IStateTransitionPreEvent get(@NotNull String inExtensionName,
                                      @NotNull IExtensionInitializer<IStateTransitionPreEvent> inExtensionInitializer,
                                      @NotNull IEcn4Context inContext) {

    // Catching Throwable covers a missing class, a failed construction and an exception thrown by
    // the initializer alike, and all of them lead to the inherited lookup.
    try {
      return createExtension(Ecn4Util.instanceForName(IStateTransitionPreEvent.class,
                                                      inExtensionName,
                                                      new Class<?>[]{},
                                                      new Object[]{}),
                             inExtensionInitializer);
    } catch (Throwable ex) {
      // not a loadable class name, fall back to the registered extensions
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Extension >%s< not found through reflection", inExtensionName));
    }

    return super.get(inExtensionName, inExtensionInitializer, inContext);
  }

  @Override
  @NotNull
  protected IStateTransitionPreEvent createExtension(@NotNull IStateTransitionPreEvent inExtension,
                                                     IExtensionInitializer<IStateTransitionPreEvent> inExtensionInitializer) {
    LoggingWrapper wrapper = new LoggingWrapper(inExtension);
    inExtensionInitializer.init(wrapper);
    return wrapper;
  }

  @Override
  @NotNull
  public IStateTransitionPreEvent getDefault(@NotNull IEcn4Context inContext) {
    // No instance is cached: each call wraps and initializes a new DefaultPreEvent.
    return createExtension(new DefaultPreEvent(), createInitializer());
  }

  @NotNull
  public static IExtensionInitializer<IStateTransitionPreEvent> createInitializer() {
    return EXTENSION_INITIALIZER;
  }

  /**
   * One stateless initializer serves every pre event. The locale is fetched at initialization time
   * and set before init is called.
   */
  private static final IExtensionInitializer<IStateTransitionPreEvent> EXTENSION_INITIALIZER = new IExtensionInitializer<IStateTransitionPreEvent>() {
    @Override
    public void init(@NotNull IStateTransitionPreEvent inExtension) {
      inExtension.setLocale(CheLocale.get());
      inExtension.init();
    }
  };

  private static final Logger LOGGER = Logger.getLogger(StateTransitionPreEventManager.class);

}
