/*
 * Creates a new AemsManager on each build call. It obtains a component provider and wires the
 * provider's observer, notifier, synchronizer and CHE operations factory into the manager as its
 * status observer, order processor, inventory synchronizer and operations factory.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.esb.IAscComponentProviderBuilder;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IComponentProvider;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the AEMS ASC service from the components of a component provider. The provider builder is either set
 * explicitly or instantiated from the COMPONENT_PROVIDER_BUILDER setting.
 */
public class AemsServiceBuilder implements IAscServiceBuilder {
  @NotNull
  private IInventorySynchronizer _inventorySynchronizer;
  @NotNull
  private IStatusObserver _statusObserver;
  @NotNull
  private IOrderProcessor _orderProcessor;
  /**
   * When non-null, this provider builder takes precedence over the settings lookup in build.
   */
  @Nullable
  private IAscComponentProviderBuilder _iAscComponentProviderBuilder;
  @NotNull
  private ICheOperationsFactory _cheOperationsFactory;
  private final AppSettings _settings;
  private IAscComponentProviderBuilder _ascComponentProviderBuilder;
  /**
   * Passed as the default to the COMPONENT_PROVIDER_BUILDER setting lookup. It names a nested
   * Builder class that is loaded reflectively.
   */
  private static final String DEFAULT_COMPONENT_PROVIDER_BUILDER = "com.talbero.ecn4.esb.aems.AemsAscComponentProvider$Builder";

  public AemsServiceBuilder( final AppSettings inSettings ) {
    _settings = inSettings;
  }

  @Override
  public IAscService build( final Ecn4Context inEcn4Context ) {
    final IComponentProvider componentProvider;
    // An explicitly set provider builder is reused on every build call. Otherwise a fresh provider
    // builder is instantiated from settings on each call.
    if (_iAscComponentProviderBuilder != null) {
      componentProvider = _iAscComponentProviderBuilder.build(inEcn4Context);
    } else {
      String componentProviderBuilderClassName = _settings.getSetting("COMPONENT_PROVIDER_BUILDER").asString(getDefaultComponentProviderBuilder());
      // The named class must implement IAscComponentProviderBuilder and have a constructor taking
      // a single AppSettings, which receives this builder's settings.
      IAscComponentProviderBuilder componentProviderBuilder = Ecn4Util.instanceForName( IAscComponentProviderBuilder.class, componentProviderBuilderClassName,
          new Class[]{AppSettings.class}, new Object[]{_settings});
      componentProvider = componentProviderBuilder.build(inEcn4Context);
    }
    // The provider's notifier becomes the manager's order processor; the other three components
    // map by name.
    return new AemsManager( inEcn4Context,
        componentProvider.getObserver(),
        componentProvider.getNotifier(),
        componentProvider.getSynchronizer(),
        componentProvider.getCheOperationsFactory());
  }

  public void setInventorySynchronizer( @NotNull IInventorySynchronizer inInventorySynchronizer ) {
    _inventorySynchronizer = inInventorySynchronizer;
  }

  public void setStatusObserver( @NotNull IStatusObserver inStatusObserver ) {
    _statusObserver = inStatusObserver;
  }

  public void setOrderProcessor( @NotNull IOrderProcessor inOrderProcessor ) {
    _orderProcessor = inOrderProcessor;
  }

  public void setCheOperationsFactory( @NotNull ICheOperationsFactory inCheOperationsFactory ) {
    _cheOperationsFactory = inCheOperationsFactory;
  }

  /**
   * Passing null restores the settings-driven lookup from the next build onward.
   */
  public void setComponentProviderBuilder(@Nullable IAscComponentProviderBuilder inComponentProviderBuilder) {
    _iAscComponentProviderBuilder = inComponentProviderBuilder;
  }

  /**
   * Subclasses can override this to change the fallback class name while keeping the same setting
   * key.
   */
  protected String getDefaultComponentProviderBuilder() {
    return DEFAULT_COMPONENT_PROVIDER_BUILDER;
  }
}
