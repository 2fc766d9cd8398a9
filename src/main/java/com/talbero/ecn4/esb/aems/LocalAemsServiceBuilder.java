package com.talbero.ecn4.esb.aems;

import com.talbero.framework.configuration.setting.AppSettings;

/**
 * Encapsulates building the AemsService and setting up all component factories.
 */
public class LocalAemsServiceBuilder extends AemsServiceBuilder {
    /**
     * Binary class name of the nested builder; it must stay in step with
     * LocalAemsAscComponentProvider.Builder.
     */
    private static final String DEFAULT_COMPONENT_PROVIDER_BUILDER = "com.talbero.ecn4.esb.aems.LocalAemsAscComponentProvider$Builder";
    
    public LocalAemsServiceBuilder(final AppSettings inSettings) {
        super(inSettings);
    }

    /**
     * Default component provider builder. Override this to suit your project.
     * @return  the class name of the builder of the component factory that provides the ASC integration component
     */
    @Override
    public String getDefaultComponentProviderBuilder() {
        return DEFAULT_COMPONENT_PROVIDER_BUILDER;
    }
}
