/*
 * Post events are resolved by name in two steps. The name is first loaded as a class through
 * Ecn4Util with empty argument arrays, and the inherited name lookup is used only if that attempt
 * throws. Each event created here is wrapped in the post-event LoggingWrapper, and the wrapper is
 * then initialized with a locale before init. getDefault follows the same wrapping path with a
 * DefaultPostEvent.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.post.DefaultPostEvent;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.post.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event manager for managing the post events for the work state transition.
 */
public final class StateTransitionPostEventManager extends AbstractExtensionManager<IStateTransitionPostEvent> {

  @NotNull
  public static StateTransitionPostEventManager create() {
    return new StateTransitionPostEventManager();
  }

  private StateTransitionPostEventManager() {
  }

  @Override
  @NotNull
  public Collection<IStateTransitionPostEvent> getAll(@NotNull IEcn4Context inContext) {
    return ExtensionManagerFactory.getAllExtensionStateTransitionPostEvents();
  }

  @Override
  @Nullable
  public IStateTransitionPostEvent get(@NotNull String inExtensionName,
                                       @NotNull IExtensionInitializer<IStateTransitionPostEvent> inExtensionInitializer,
                                       @NotNull IEcn4Context inContext) {

    // Any Throwable from loading, wrapping or initializing is swallowed here, so the inherited
    // lookup below is reached in all of those cases.
    try {
      return createExtension(Ecn4Util.instanceForName(IStateTransitionPostEvent.class,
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
  protected IStateTransitionPostEvent createExtension(@NotNull IStateTransitionPostEvent inExtension,
                                                      IExtensionInitializer<IStateTransitionPostEvent> inExtensionInitializer) {
    LoggingWrapper wrapper = new LoggingWrapper(inExtension);
    inExtensionInitializer.init(wrapper);
    return wrapper;
  }

  @Override
  @NotNull
  public IStateTransitionPostEvent getDefault(@NotNull IEcn4Context inContext) {
    // Each call yields a freshly built and initialized DefaultPostEvent behind its own wrapper.
    return createExtension(new DefaultPostEvent(), createInitializer());
  }

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(StateTransitionPostEventManager.class);
  /**
   * Returns the one shared initializer rather than building a new one.
   */
  public static IExtensionInitializer<IStateTransitionPostEvent> createInitializer() {
    return EXTENSION_INITIALIZER;
  }

  /**
   * Stateless and reused for every event. setLocale takes whatever CheLocale.get returns at that
   * moment, and it is called before init.
   */
  private static final IExtensionInitializer<IStateTransitionPostEvent> EXTENSION_INITIALIZER = new IExtensionInitializer<IStateTransitionPostEvent>() {
    @Override
    public void init(@NotNull IStateTransitionPostEvent inExtension) {
      inExtension.setLocale(CheLocale.get());
      inExtension.init();
    }
  };

}
