package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.esb.api.IAscService;

/**
 * Instantiates service implementations to access DCS and ASCs
 */
public interface IAscServiceBuilder {
    /**
     * Build an instance of DCS-service or ASC-service using the information provided by the Ecn4Context.
     * @param inContext service-context, containing the necessary objects and settings for creating the service
     * @return instance of IAscService
     */
    IAscService build(Ecn4Context inContext);
}
