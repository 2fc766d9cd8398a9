// Stand-in for the installer host program's com.zerog.ia.api.pub.CustomCodeRuleProxy (not served by any registry).
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives custom rules access to the installer's services, looked up by their interface.
 */
public class CustomCodeRuleProxy {

    private final Map<Class<?>, Object> _services;

    /**
     * @param inServices the services the installer offers, by interface
     */
    public CustomCodeRuleProxy(Map<Class<?>, Object> inServices) {
        _services = new HashMap<Class<?>, Object>(inServices);
    }

    /**
     * The service registered for inServiceClass, or null when the installer offers none.
     */
    public Object getService(Class<?> inServiceClass) {
        return _services.get(inServiceClass);
    }
}
