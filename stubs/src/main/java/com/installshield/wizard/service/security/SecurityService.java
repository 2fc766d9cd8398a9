// Stand-in for the installer host program's com.installshield.wizard.service.security.SecurityService (not served by any registry).
package com.installshield.wizard.service.security;

/**
 * Security queries about the user running the installer; implemented by the installer.
 */
public interface SecurityService {

    boolean isCurrentUserAdmin() throws Exception;
}
