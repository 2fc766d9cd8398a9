// Stand-in for the installer host program's com.zerog.ia.api.pub.CustomCodeRule (not served by any registry).
package com.zerog.ia.api.pub;

/**
 * A rule whose outcome is computed by custom code; the installer calls {@link #evaluateRule()} and
 * offers its services through {@link #ruleProxy}.
 */
public abstract class CustomCodeRule {

    protected static CustomCodeRuleProxy ruleProxy;

    public static void setCustomCodeRuleProxy(CustomCodeRuleProxy inProxy) {
        ruleProxy = inProxy;
    }

    public abstract boolean evaluateRule();
}
