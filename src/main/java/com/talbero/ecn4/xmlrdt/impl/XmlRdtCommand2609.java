/*
 * Answers a 2609 message for a CHE in one of three ways. If the message carries no CHE id, it
 * replies at once with a FORM_SELECT_CHE form holding the OK display message. If the id names no
 * known CHE, it replies with the same form holding an UNKNOWN_CHE error message. Otherwise it
 * hands the message to the state machine bridge and returns that response. Replies are built by
 * filling a string template with XML-escaped values and parsing it through DOCUMENT_BUILDER.
 * newInstance returns null for any other message type, so a caller can try the next command.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;

import java.io.StringReader;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class XmlRdtCommand2609 extends AbstractXmlRdtCommand {
    /**
     * The five placeholders are filled in order: message id, CHE id, locale, numeric message code
     * and description text. The error template below differs only in using an errmsg element
     * instead of displayMsg.
     */
    private static final String SELECT_CHE_TEMPLATE =
            "<message formId=\"FORM_SELECT_CHE\" ack=\"Y\" MSID=\"%s\">\n" +
                    "\t<che CHID=\"%s\" locale=\"%s\">\n" +
                    "\t\t<displayMsg msgID=\"%s\">%s</displayMsg>\n" +
                    "\t</che>\n" +
                    "</message>";

    private static final String SELECT_CHE_TEMPLATE_ERROR =
            "<message formId=\"FORM_SELECT_CHE\" ack=\"Y\" MSID=\"%s\">\n" +
                    "\t<che CHID=\"%s\" locale=\"%s\">\n" +
                    "\t\t<errmsg msgID=\"%s\">%s</errmsg>\n" +
                    "\t</che>\n" +
                    "</message>";


    private XmlRdtCommand2609(@NotNull final XmlRdtMessage inXmlRdtMessage, @NotNull final IEcn4Context inContext) {
        super(inXmlRdtMessage, inContext);
    }

    @NotNull
    @Override
    public XmlTree internalExecute() {
        final XmlRdtMessage message = getXmlRdtMessage();
        final XmlRdtChe xmlRdtChe = message.getChe();
        // This check runs only when assertions are enabled; otherwise a null CHE fails on the next
        // line with a NullPointerException.
        assert xmlRdtChe != null : "Che element must not be null in 2609 ping message";
        final CheNaturalKey cheId = xmlRdtChe.getCheId();

        // StringUtils.isEmpty treats null and "" alike, so a missing CHE id takes the select-CHE
        // path without any lookup.
        if (StringUtils.isEmpty(cheId.value())) {
            // The locale is set from the message before CheLocale.get() is read back into the
            // reply's locale attribute.
            CheLocale.set(xmlRdtChe.getLocale());
            // Every text value is escaped so that quotes, ampersands or angle brackets in ids
            // cannot break the attribute or element; the numeric code from getId() is inserted as
            // is.
            final String message2609 = String.format(SELECT_CHE_TEMPLATE, escapeXml(message.getMessageId()),
	                                                 escapeXml(cheId), escapeXml(CheLocale.get()), XmlRdtErrorCode.OK.getId(),
                                                     escapeXml(XmlRdtError.getDescription(XmlRdtErrorCode.OK)));
            return new XmlTree(message2609, DOCUMENT_BUILDER);
        }

        // The lookup runs inside a read action and needs the outer instance's context via
        // XmlRdtCommand2609.this; the CHE counts as known when getCheByNaturalKey returns
        // non-null.
        boolean knownChe = new AbstractReadAction<Boolean>(getContext()) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                inResult.setResultValue(new CheHandler(XmlRdtCommand2609.this.getContext()).getCheByNaturalKey(cheId) != null);
            }
        }.execute().getResultValue();

        if (!knownChe) {
            CheLocale.set(xmlRdtChe.getLocale());
            // Here CheLocale.get() is also passed as the format locale. The string is then parsed
            // explicitly, and the resulting Document is wrapped, rather than handing the builder
            // to XmlTree.
            final String errorMessage = String.format(CheLocale.get(), SELECT_CHE_TEMPLATE_ERROR,
                                                      escapeXml(message.getMessageId()), escapeXml(cheId),
                                                      escapeXml(CheLocale.get()),
	                                                  XmlRdtErrorCode.UNKNOWN_CHE.getId(),
                                                      escapeXml(XmlRdtError.getDescription(XmlRdtErrorCode.UNKNOWN_CHE,
                                                                                 cheId)));
            final Document inTreeDocument = DOCUMENT_BUILDER.build(errorMessage);
            return new XmlTree(inTreeDocument);
        }
        // For a known CHE, the reply is whatever the bridge produces for this message with the
        // flag false.
        XmlRdtStateMachineBridge xmlRdtStateMachineBridge = new XmlRdtStateMachineBridge(getContext());
        return xmlRdtStateMachineBridge.feedMessageForCurrentResponse(getXmlRdtMessage(), false);
    }

    @Nullable
    public static IXmlRdtCommand newInstance(@NotNull final XmlRdtMessage inXmlRdtMessage,
                                             @NotNull final IEcn4Context inContext) {
        if (XmlRdtMessageType.TYPE_2609.equals(inXmlRdtMessage.getMessageTypeEnum())) {
            return new XmlRdtCommand2609(inXmlRdtMessage, inContext);
        }

        return null;
    }

    /**
     * String.valueOf turns null into the text "null" and renders other objects, such as the
     * CheNaturalKey, through toString, so the escaper never receives null.
     */
    private static String escapeXml(@Nullable final Object inValue) {
        return StringEscapeUtils.escapeXml(String.valueOf(inValue));
    }

    /**
     * The builder has no fields, so a single shared instance parses every reply string through
     * Ecn4XmlFactory with the flag false.
     */
    private static final XmlTree.IDocumentBuilder DOCUMENT_BUILDER = new XmlTree.IDocumentBuilder() {
        @NotNull
        @Override
        public Document build(@NotNull final String inDocumentString) {
            return Ecn4XmlFactory.buildDocument(new StringReader(inDocumentString), false);
        }
    };

}
