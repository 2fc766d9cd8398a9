package com.talbero.ecn4.util.restapi.api;

/**
 * Holds the current component provider; the provider may be null until one is set.
 */
public interface IRestManager {
    /**
     * Gets N4 component provider as is currently set in rest module
     * @return instance of rest component provider
     */
    IRestComponentProvider getRestComponentProvider();

    /**
     * Sets a N4 component provider to a rest module
     * @param inRestComponentProvider new instance of rest component provider
     */
    void setComponentProvider(IRestComponentProvider inRestComponentProvider);
}
