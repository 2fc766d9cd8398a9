/*
 * Installer rule that passes only when the current user is an administrator, as reported by the
 * security service fetched through the rule proxy.
 */
package com.talbero.ecn4.installer;

import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeRule;

import org.apache.log4j.Logger;

public class AdminRule extends CustomCodeRule {

    // Overridden CustomCodeRule methods
    /////------------------------------------------------------------------------------

    @Override
    public boolean evaluateRule() {
        CustomCodeRule.setCustomCodeRuleProxy(ruleProxy);
        SecurityService securityService = (SecurityService) ruleProxy.getService(SecurityService.class);
        boolean result = false;
        try {
            result = securityService.isCurrentUserAdmin();
        } catch (Throwable t) {
            // A null service or any error thrown by the check is logged and leaves the result
            // false, so the rule fails rather than throwing.
            LOGGER.error(t);
        }
        return result;
    }


    // Data members
    /////------------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(AdminRule.class);
}
