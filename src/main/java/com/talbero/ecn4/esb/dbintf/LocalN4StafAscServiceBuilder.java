/*
 * Builds a LocalN4StafAscService in the same way LocalAscServiceBuilder builds its service. A
 * component provider built for the context supplies the CHE operations factory, domain object
 * listener and notifier, and this builder is passed along. The default component provider builder
 * name is inherited.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * Service builder that creates a {@link LocalN4StafAscService} instance
 *
 */
public class LocalN4StafAscServiceBuilder extends LocalAscServiceBuilder {


    public LocalN4StafAscServiceBuilder(@NotNull final AppSettings inSettings) {
        super(inSettings);
    }

    @Override
    public IAscService build(@NotNull final Ecn4Context inEcn4Context) {
        final AscComponentProvider componentProvider =  _componentProviderBuilder.build(inEcn4Context);
        return new LocalN4StafAscService(inEcn4Context,
                componentProvider.getCheOperationsFactory(),
                componentProvider.getDomainObjectListener(),
                componentProvider.getNotifier(),
                this);
    }
}
