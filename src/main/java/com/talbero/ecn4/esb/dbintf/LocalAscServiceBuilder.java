/*
 * Builds a LocalAscService in place of the base service. The inherited component provider builder
 * creates a provider for the given context, and the provider's CHE operations factory, domain
 * object listener and notifier are passed to the service together with this builder.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * Same as super, but builds a {@link LocalAscService}
 *
 */
public class LocalAscServiceBuilder extends AscServiceBuilder {

    @Override
    public String getDefaultComponentProviderBuilder() {
        return DEFAULT_COMPONENT_PROVIDER_BUILDER;
    }

    public LocalAscServiceBuilder(@NotNull final AppSettings inSettings) {
        super(inSettings);
    }

    @Override
    public IAscService build(@NotNull final Ecn4Context inEcn4Context) {
        final AscComponentProvider componentProvider =  _componentProviderBuilder.build(inEcn4Context);
        return new LocalAscService(inEcn4Context,
                componentProvider.getCheOperationsFactory(),
                componentProvider.getDomainObjectListener(),
                componentProvider.getNotifier(),
                this);
    }

    /**
     * The '$' form is the binary name of the nested Builder class inside AscComponentProvider.
     */
    private static final String DEFAULT_COMPONENT_PROVIDER_BUILDER =
            "com.talbero.ecn4.esb.dbintf.AscComponentProvider$Builder";


}
