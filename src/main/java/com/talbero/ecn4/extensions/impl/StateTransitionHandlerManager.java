/*
 * Looks up state transition handlers by name. get first treats the name as a class name and
 * instantiates it through Ecn4Util, and if that throws anything it logs at trace level and hands
 * the name to the inherited lookup. Every handler returned here, the default included, goes
 * through createExtension, which wraps it in a LoggingWrapper and runs an initializer on that
 * wrapper. The shared initializer sets the current locale and then calls init.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.handlers.DefaultStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.handlers.IStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.handlers.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateTransitionHandlerManager extends AbstractExtensionManager<IStateTransitionHandler> {

  @NotNull
  public static StateTransitionHandlerManager create() {
    return new StateTransitionHandlerManager();
  }

  private StateTransitionHandlerManager() {
  }

  @Override
  @NotNull
  public Collection<IStateTransitionHandler> getAll(@NotNull IEcn4Context inContext) {
    return ExtensionManagerFactory.getAllExtensionStateTransitionHandlers();
  }

  @Override
  @Nullable
  public IStateTransitionHandler get(@NotNull String inExtensionName,
                                     @NotNull IExtensionInitializer<IStateTransitionHandler> inExtensionInitializer,
                                     @NotNull IEcn4Context inContext) {

    // Because Throwable is caught, a failure inside the initializer also sends the name on to the
    // inherited lookup, not only a name that is no loadable class.
    try {
      return createExtension(Ecn4Util.instanceForName(IStateTransitionHandler.class,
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
  protected IStateTransitionHandler createExtension(@NotNull IStateTransitionHandler inExtension,
                                                    IExtensionInitializer<IStateTransitionHandler> inExtensionInitializer) {
    LoggingWrapper wrapper = new LoggingWrapper(inExtension);
    inExtensionInitializer.init(wrapper);
    return wrapper;
  }

  @Override
  @NotNull
  public IStateTransitionHandler getDefault(@NotNull IEcn4Context inContext) {
    // Builds, wraps and initializes a new DefaultStateTransitionHandler on every call, always with
    // the shared initializer.
    return createExtension(new DefaultStateTransitionHandler(), createInitializer());
  }

  @NotNull
  public static IExtensionInitializer<IStateTransitionHandler> createInitializer() {
    return EXTENSION_INITIALIZER;
  }

  /**
   * Holds no state and is shared by every caller. The locale is read when each handler is
   * initialized, and it is set before init runs.
   */
  private static final IExtensionInitializer<IStateTransitionHandler> EXTENSION_INITIALIZER = new IExtensionInitializer<IStateTransitionHandler>() {
    @Override
    public void init(@NotNull IStateTransitionHandler inExtension) {
      inExtension.setLocale(CheLocale.get());
      inExtension.init();
    }
  };

  private static final Logger LOGGER = Logger.getLogger(StateTransitionHandlerManager.class);

}
