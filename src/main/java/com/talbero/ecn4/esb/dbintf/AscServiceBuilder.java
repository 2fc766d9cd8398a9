/*
 * Reads a component-provider class name and two feature flags from the settings, then builds
 * AscService instances wired from that provider. The provider builder is instantiated by class
 * name in the constructor, so a bad COMPONENT_PROVIDER_BUILDER fails before any build. build
 * passes this builder into the service, which casts it back to read the flags.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * Builder class for instantiating a AscService
 */
public class AscServiceBuilder implements IAscServiceBuilder {

    public AscServiceBuilder(@NotNull final AppSettings inSettings) {
        // When COMPONENT_PROVIDER_BUILDER is unset, the default nested Builder class is used;
        // subclasses can change the default through getDefaultComponentProviderBuilder.
        String componentProviderBuilderClassName = inSettings.getSetting("COMPONENT_PROVIDER_BUILDER").asString(getDefaultComponentProviderBuilder());
        // The class is instantiated with AppSettings as the constructor parameter type and these
        // same settings as the argument.
        _componentProviderBuilder = Ecn4Util.<AscComponentProvider.Builder>instanceForName(AscComponentProvider.Builder.class, componentProviderBuilderClassName, new Class[]{AppSettings.class}, new Object[]{inSettings});
        _areaStatusEnabled = inSettings.getSetting(AREA_STATUS_ENABLED).booleanValue(false);
        _transferPointStatusEnabled = inSettings.getSetting(TRANSFER_POINT_STATUS_ENABLED).booleanValue(false);
    }

    protected String getDefaultComponentProviderBuilder() {
        return DEFAULT_COMPONENT_PROVIDER_BUILDER;
    }

    @Override
    public IAscService build(@NotNull final Ecn4Context inEcn4Context) {
        // Each build call creates a provider for the given context.
        final AscComponentProvider componentProvider = _componentProviderBuilder.build(inEcn4Context);

        // The provider's notifier fills the order-processor parameter.
        return new AscService(
                inEcn4Context,
                componentProvider.getCheOperationsFactory(),
                componentProvider.getDomainObjectListener(),
                componentProvider.getNotifier(),
                this);
    }

    public boolean isAreaStatusEnabled() {
        return _areaStatusEnabled;
    }

    public boolean isTransferPointStatusEnabled() {
        return _transferPointStatusEnabled;
    }

    protected final AscComponentProvider.Builder _componentProviderBuilder;
    private final boolean _areaStatusEnabled;
    private final boolean _transferPointStatusEnabled;
    /**
     * The $ form is the binary name of the nested Builder class, which loading a class by name
     * requires.
     */
    private static final String DEFAULT_COMPONENT_PROVIDER_BUILDER = "com.talbero.ecn4.esb.dbintf.AscComponentProvider$Builder";

    // Settings
    private static final String AREA_STATUS_ENABLED = "AREA_STATUS_ENABLED";
    private static final String TRANSFER_POINT_STATUS_ENABLED = "TRANSFER_POINT_STATUS_ENABLED";
}
