/*
 * Wraps another form handler and forwards createResponse to it, logging the call before and the
 * return after. Arguments and results pass through unchanged; the base wrapper holds the wrapped
 * handler and the logger.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoggingWrapper
        extends AbstractLoggingWrapper<IXmlRdtFormHandler>
        implements IXmlRdtFormHandler
{
    public LoggingWrapper(@NotNull IXmlRdtFormHandler inFormHandler)
    {
        // The wrapped handler and this class's logger go to the base, which getExtension and the
        // log calls use.
        super(inFormHandler, LOGGER);
    }
    
    @Override
    @NotNull
    public XmlTree createResponse(@NotNull CheNaturalKey inCheId,
                                  @Nullable String inMessageId,
                                  boolean inIsPushMessage,
                                  @NotNull IXmlRdtForm inForm,
                                  @NotNull IEcn4Context inContext)
            throws XmlRdtException
    {
        // The finally block makes logReturn run even when the wrapped handler throws; the
        // exception still propagates to the caller unchanged.
        try
        {
            logCall();
            return getExtension().createResponse(inCheId, inMessageId, inIsPushMessage, inForm, inContext);
        }
        finally
        {
            logReturn();
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
