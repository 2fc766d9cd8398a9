/*
 * Base for XMLRDT commands that carry a parsed XmlRdtMessage and a context. Callers run a command
 * through the final execute method, which delegates to the subclass's internalExecute. Anything
 * thrown there is turned into an error document built from the same message and context. The
 * message accessors forward to the stored message.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for commands under the {@link com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand IXmlRdtCommand} interface.
 *
 */
abstract class AbstractXmlRdtCommand implements IXmlRdtCommand {

    @Override
    @NotNull
    public final XmlTree execute() {
        // Throwable is caught, not just Exception, so even an Error from internalExecute ends in a
        // log entry and an error reply with CANNOT_EXECUTE_COMMAND instead of reaching the caller.
        // The log text includes the message's MSID to tie the failure to its request.
        try {
            final XmlTree xmlTree = internalExecute();
            return xmlTree;
        } catch (Throwable t) {
            final String errorMessage = String.format(
                    "Unable to execute XMLRDT command (MSID=%s)",
                    _xmlRdtMessage.getMessageId());
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, t), t);

            final XmlTree xmlTree = createErrorDocument(t);
            return xmlTree;
        }
    }

    /**
     * Should be implemented by derived classes.
     *
     * @return an XML document representing the answer for this command
     */
    @NotNull
    protected abstract XmlTree internalExecute();

    private XmlTree createErrorDocument(@NotNull final Throwable inThrowable) {
        return XmlRdtHelper.createErrorMessage(
                XmlRdtErrorCode.CANNOT_EXECUTE_COMMAND,
                inThrowable,
                _xmlRdtMessage,
                _context);
    }

    /**
     * Package-private, so only subclasses in this package can be built; both arguments are stored
     * once and used by every later call.
     */
    AbstractXmlRdtCommand(
            @NotNull final XmlRdtMessage inXmlRdtMessage,
            @NotNull final IEcn4Context inContext) {

        _xmlRdtMessage = inXmlRdtMessage;
        _context = inContext;
    }

    public @NotNull XmlRdtMessage getXmlRdtMessage() {
        return _xmlRdtMessage;
    }

    /**
     * Returns #getXmlRdtMessage().getMessageType().
     * @return #getXmlRdtMessage().getMessageType()
     */
    @Override
    public final @NotNull String getMessageType() {
        return _xmlRdtMessage.getMessageType();
    }

    /**
     * Unlike getMessageType, this method and getFormId are not final, so a subclass may answer
     * differently from the stored message.
     */
    @Override
    public @NotNull XmlRdtMessageType getMessageTypeEnum() {
        return _xmlRdtMessage.getMessageTypeEnum();
    }

    /**
     * Returns #getXmlRdtMessage().getFormId().
     * @return #getXmlRdtMessage().getFormId()
     */
    @Override
    public @Nullable String getFormId() {
        return _xmlRdtMessage.getFormId();
    }

    public final @NotNull IEcn4Context getContext() {
        return _context;
    }

    private final @NotNull XmlRdtMessage _xmlRdtMessage;
    private final @NotNull IEcn4Context _context;

    private static final Logger LOGGER = Logger.getLogger(AbstractXmlRdtCommand.class);
}
