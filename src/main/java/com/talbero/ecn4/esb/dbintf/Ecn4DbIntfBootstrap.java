/*
 * Startup and shutdown hook for the DBINTF interface, plus the settings keys that control it.
 * initService enables the interface when either of the two ENABLED settings is true. When both are
 * false or unset, it logs and returns without touching the ESB. When enabled, it only checks that
 * a Mule context can be obtained, and turns its absence into an IllegalStateException that stops
 * initialization. destroyService stops status reporting under the service name whether or not the
 * interface was enabled.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.framework.configuration.setting.AppSettings;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Bootstraps the ECN4 DBINTF interface, which depends on the Mule based ESB.
 *
 */
public final class Ecn4DbIntfBootstrap extends AbstractBootstrapService {

    // ------------------------------------------------------------------------
    // Public Constants
    // ------------------------------------------------------------------------
    @NonNls
    public static final String COM_NAVIS_ECN4_DBINTF_ENABLED
                                    = "com.talbero.ecn4.asc.dbintf.ENABLED";

    /**
     * The local variant; setting either this key or the one above to true is enough for
     * initService to proceed.
     */
    @NonNls
    public static final String COM_NAVIS_ECN4_DBINTF_LOCAL_ENABLED
                                    = "com.talbero.ecn4.asc.dbintf_local.ENABLED";

    /**
     * Not read by initService; only the two ENABLED keys above gate startup.
     */
    @NonNls
    public static final String COM_NAVIS_ECN4_ASC_DBINTF_LOCAL_TRANSFER_POINT_STATUS_ENABLED
                                    = "com.talbero.ecn4.asc.dbintf_local.TRANSFER_POINT_STATUS_ENABLED";

    @NonNls
    public static final String COM_NAVIS_ECN4_ASC_DBINTF_LOCAL_AREA_STATUS_ENABLED
                                    = "com.talbero.ecn4.asc.dbintf_local.AREA_STATUS_ENABLED";


    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    @NotNull
    private static final String SERVICE_NAME = "DBIntfService";

    @NonNls
    public static final String AREA_STATUS_ENABLED = "AREA_STATUS_ENABLED";
    @NonNls
    public static final String UPDATEDTIME = "updatedtime";
    @NonNls
    public static final String TRANSFER_POINT_STATUS_ENABLED = "TRANSFER_POINT_STATUS_ENABLED";


    /**
     * Instantiates a new service.
     *
     * @param inBootstrap the bootstrap that this service reports to
     */
    public Ecn4DbIntfBootstrap(@NotNull final Ecn4Bootstrap inBootstrap) {
        super(inBootstrap);
    }


    /**
     * Performs initialization specific to this service.
     */
    protected void initService() {
        final IEcn4Context context = getBootstrap().getContext();

        AppSettings dbintfSettings = context.getAppSettings();

        // If the first key is true, the || short-circuits and the local key is never read. A
        // missing or unparsable value falls back to false through booleanValue(false).
        boolean dbintfEnabled
            = dbintfSettings.getSetting(COM_NAVIS_ECN4_DBINTF_ENABLED)
            .booleanValue(false)
                || dbintfSettings.getSetting(COM_NAVIS_ECN4_DBINTF_LOCAL_ENABLED)
                .booleanValue(false);
        // check whether this interface is enabled
        if (!dbintfEnabled) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("DBINTF interface disabled");
            }
            // Leaving here skips the ESB check entirely, so a disabled interface starts even when
            // Mule is not running.
            return;
        }

        try {
            // Called only for the IllegalStateException it may throw; the returned context is
            // discarded.
            MuleUtils.muleContext();
        } catch(IllegalStateException ignore) {
            // Replaces the original exception with one that tells how to enable the ESB; the
            // original is not attached as the cause.
            throw new IllegalStateException("DBINTF depends on the ESB. Enable it in the 'ecn4_settings_*.xml' file.");
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("DBINTF interface initialized"));
        }
    }


    /**
     * Performs de-initialization specific to this service.
     */
    protected void destroyService() {
        // Runs even when initService returned early because the interface was disabled, so stop is
        // called for a service that may never have reported status.
        final IEcn4Context context = getBootstrap().getContext();

        // stop status reporting for this service
        context.getStatusManager().stop(SERVICE_NAME);
    }

    // ------------------------------------------------------------------------
    // Private Constants
    // ------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(Ecn4DbIntfBootstrap.class);


}
