/*
 * Builds AemsEcn4Operations instances bound to the AEMS URI held in the settings. The constructor
 * reads the URI only to log it, while create reads it again on each call and so uses the setting's
 * current value. create parses the URI, makes a new service locator, sets Axis pretty-printing
 * from ENABLE_XML_FORMATTING and wraps the resulting port. A malformed URI raises
 * IllegalArgumentException, and a failed port lookup raises IllegalStateException.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import net.jcip.annotations.ThreadSafe;

import nl.obbedor.aems.TosAemsServiceLocator;

import org.apache.axis.AxisEngine;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Creates {@code AemsEcn4Operations} connected to the configured AEMS URI.
 */
@ThreadSafe
final class AemsEcn4OperationsFactory implements ICheOperationsFactory {

    @NotNull
    private final AppSettings _ascSettings;

    AemsEcn4OperationsFactory( @NotNull final AppSettings inAscSettings ) {
        _ascSettings = inAscSettings;

        String aemsUri = getAemsUri();
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info( "Configured AEMS URI: " + aemsUri );
    }

    @Override
    @NotNull
    public ICheOperations create() {
        String aemsUri = getAemsUri();

        URL url;
        try {
            url = new URL( aemsUri );
        } catch ( MalformedURLException e ) {
            throw new IllegalArgumentException( "AEMS URI is not valid: " + e.getMessage(), e );
        }
        try {
            TosAemsServiceLocator service = new TosAemsServiceLocator();

            // pretty printing of the XML sent to AEMS is off unless enabled in the settings
            boolean enablePrettyPrint = _ascSettings.getSetting( ENABLE_XML_FORMATTING ).booleanValue( false );
            AxisEngine axisEngine = service.getEngine();
            // The option is set on this call's new locator engine. Pretty-printing stays off
            // unless ENABLE_XML_FORMATTING is true, because the option is the negation of that
            // setting.
            axisEngine.setOption( "disablePrettyXML", !enablePrettyPrint );
            return new AemsEcn4Operations( _ascSettings, service.getTosAemsPort( url ) );
        } catch ( ServiceException e ) {
            throw new IllegalStateException( "Cannot get AEMS port for URI >" + aemsUri + "<: " + e.getMessage(), e );
        }
    }

    /**
     * Reads the URI setting as a string; there is no local default or validation here, so a bad
     * value surfaces when create parses it.
     */
    private String getAemsUri() {
        return _ascSettings.getSetting( URI ).asString();
    }

    private static final Logger LOGGER = Logger.getLogger( AemsEcn4OperationsFactory.class );
    @NonNls
    private static final String ENABLE_XML_FORMATTING = "ENABLE_XML_FORMATTING";
    @NonNls
    private static final String URI = "URI";
}
