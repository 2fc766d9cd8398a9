/*
 * Runs an XMLRDT request for STAF: the command holds a raw XML message, and execute passes it to
 * an XmlRdtRequestProcessor, replaces configured attribute values in the response document, then
 * renders the document as a string. The replacement list, output format and output validation flag
 * are read from application settings once, in the constructor, so a later settings change affects
 * only commands created afterwards. Both factory methods go through the private constructor; the
 * list form also requires exactly one parameter.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlOutputFormat;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtStafCommand implements IStafCommand {

    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final String _message;
    /**
     * _xPaths and _placeHolders are parallel: entry i of each comes from the same shadow setting,
     * so the XPath at index i is paired with the placeholder at index i.
     */
    @NotNull
    private final List<String> _xPaths;
    @NotNull
    private final List<String> _placeHolders;
    @NotNull
    private final XmlOutputFormat _xmlOutputFormat;
    /**
     * Passed to the XmlRdtRequestProcessor that each execute call creates.
     */
    private final boolean _validateOutput;

    @NonNls
    private static final String COM_NAVIS_ECN4_STAF_SHADOW = "com.talbero.ecn4.staf.shadow";
    @NonNls
    private static final String COM_NAVIS_ECN4_STAF_XMLRDT_FORMAT = "com.talbero.ecn4.staf.XMLRDT_FORMAT";


    /**
     * Use this method to create a new <code>XmlRdtStafCommand</code> instance. First check the
     * parameter count for correctness.
     *
     * @param inParameters Parameters received from STAF, will be checked for correctness
     * @param inContext    ECN4 context
     * @return Instance of the command parameterized accordingly
     */
    @NotNull
    public static XmlRdtStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        // A STAF call with zero or two parameters is rejected; a single parameter is taken as the
        // whole XML message.
        if (inParameters.size() != 1) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: XmlRdt(Message)");
        }

        XmlRdtStafCommand command = new XmlRdtStafCommand(inContext, inParameters.get(0));
        return command;
    }

    /**
     * Use this method to create a new <code>XmlRdtStafCommand</code> instance for the given message.
     *
     * @param inMessage   raw XML message
     * @param inContext   ECN4 context
     * @return Instance of the command parameterized accordingly
     */
    @NotNull
    public static XmlRdtStafCommand createCommand(@NotNull String inMessage, @NotNull IEcn4Context inContext) {
        XmlRdtStafCommand command = new XmlRdtStafCommand(inContext, inMessage);
        return command;
    }


    private XmlRdtStafCommand(@NotNull IEcn4Context inContext, @NotNull String inMessage) {
        _context = inContext;
        _message = inMessage;

        _xPaths = new ArrayList<String>();
        _placeHolders = new ArrayList<String>();
        AppSettings appSettings = _context.getAppSettings();
        AppSettings shadowSettings = appSettings.getComponent(COM_NAVIS_ECN4_STAF_SHADOW);
        // Each setting in the shadow component adds one pair, its name used as an XPath and its
        // value as the placeholder, in the order the settings are returned.
        for (AppSetting shadow : shadowSettings.getSettings()) {
            _xPaths.add(shadow.getName());
            _placeHolders.add(shadow.getValue());
        }

        String outputFormat = appSettings.getSetting(COM_NAVIS_ECN4_STAF_XMLRDT_FORMAT).getValue();
        // A missing format falls back to COMPACT; otherwise the value is upper-cased before
        // Enum.valueOf, so "pretty" selects PRETTY, while a name with no matching constant makes
        // valueOf throw IllegalArgumentException.
        _xmlOutputFormat = (outputFormat != null) ? XmlOutputFormat.valueOf(outputFormat.toUpperCase()) : XmlOutputFormat.COMPACT;
        _validateOutput = appSettings.getSetting("com.talbero.ecn4.xmlrdt.OUTPUT_VALIDATION").booleanValue();
    }
    

    @Override
    @Nullable
    public String execute() {
        // Send the message to the XMLRDT message processor. The response is returned as an XML document.
        XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(_validateOutput, _context);
        // A new processor is built on each call, using the validation flag read at construction.
        XmlTree responseXmlTree = xmlRdtRequestProcessor.handleMessage(_message);
        Document shadowedResponseDocument = responseXmlTree.getTreeDocument();
        // Attribute substitution changes the response document in place, so the rendered string
        // below already holds the placeholders.
        shadow(shadowedResponseDocument);
        // Only the root element is rendered, in the format chosen at construction.
        String shadowedResponseMessage = Ecn4Util.buildString(shadowedResponseDocument.getRootElement(), _xmlOutputFormat.getFormat());
        return shadowedResponseMessage;
    }

    private void shadow(@NotNull Document inResponseMessage) {
        try {
            Ecn4Util.substituteAttributeValues(inResponseMessage, _xPaths, _placeHolders);
        } catch (JDOMException jde) {
            // A JDOMException during substitution becomes an IllegalArgumentException, so execute
            // fails instead of returning an unsubstituted response.
            throw new IllegalArgumentException("Unable to shadow DOM tree attribute values", jde);
        }
    }


    @NotNull
    public String getMessage() {
        return _message;
    }

    @NotNull
    public XmlOutputFormat getXmlOutputFormat() {
        return _xmlOutputFormat;
    }
}
