package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.IAscComponentProviderBuilder;
import com.talbero.ecn4.esb.api.IComponentProvider;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * The component factory that use the local TosAems walker code.
 */
public final class LocalAemsAscComponentProvider extends AemsAscComponentProvider {

    /**
     * Creates the local TOS AEMS emulator component.
     * @param inContext  the ECN4 context
     * @param inAscSettings  the ASC settings used to configure the local operations
     */
    public LocalAemsAscComponentProvider(@NotNull final IEcn4Context inContext, @NotNull final AppSettings inAscSettings) {
        // The operations factory reads its sleep times from these settings at construction, so a
        // missing required setting fails here.
        super(inContext, inAscSettings, new LocalTosAemsOperationsFactory(inAscSettings));
    }

    public static class Builder implements IAscComponentProviderBuilder {

        public Builder(@NotNull final AppSettings inSettings) {
            _settings = inSettings;
        }

        @Override
        public IComponentProvider build(final IEcn4Context inContext) {
            // Each build makes a new provider and with it a new factory and operations instance.
            return new LocalAemsAscComponentProvider(inContext, _settings);
        }

        private AppSettings _settings;
    }
}
