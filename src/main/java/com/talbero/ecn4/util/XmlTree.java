/*
 * Holds one XML message as either a string or a JDOM Document, depending on which constructor was
 * used, and builds the other form lazily on first request. getTreeString renders the document, and
 * getTreeDocument parses the string with the injected IDocumentBuilder. getComparableTreeString
 * caches a compact rendering without MSID and ack on the root message element and without age on
 * job elements. setDisplayMessage edits the document and clears both cached strings. All public
 * methods lock on the instance, which guards these cached fields.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;

import org.intellij.lang.annotations.Language;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlTree {

    /**
     * The string is parsed only when getTreeDocument is first called, and the builder is the only
     * way this instance gets a Document.
     */
    public XmlTree(@NotNull @Language("XML") String inTree, @NotNull IDocumentBuilder inDocumentBuilder) {
        _treeString = inTree;
        _comparableTreeString = null;
        _documentBuilder = inDocumentBuilder;
        _treeDocument = null;
    }

    /**
     * There is no builder, so the string forms are always rendered from this document.
     */
    public XmlTree(@NotNull Document inTree) {
        _treeString = null;
        _comparableTreeString = null;
        _documentBuilder = null;
        _treeDocument = inTree;
    }

    @NotNull
    @Language("XML")
    public synchronized String getTreeString() {
        // This runs for document-built trees, or after setDisplayMessage has cleared the string;
        // in both cases the document already exists.
        if (_treeString == null) {
            assert _treeDocument != null;
            _treeString = Ecn4Util.buildString(_treeDocument.getRootElement());
        }

        return _treeString;
    }

    /**
     * Returns a version of this tree that's appropriate for string comparison.
     * @return A version of this tree that's appropriate for string comparison.
     */
    @NotNull
    @Language("XML")
    public synchronized String getComparableTreeString() {
        if (_comparableTreeString == null) {
            Format format = Format.getCompactFormat();
            // The encoding is the same as XmlOutputFormat's, so comparable strings share one
            // encoding declaration.
            format.setEncoding(XmlOutputFormat.ENCODING);

            // This extension of XMLOutputter excludes certain attributes.
            XMLOutputter outputter = new XMLOutputter(format) {

                @Override
                public Object clone() {
                    return super.clone();
                }

                @Override
                protected void printAttributes(Writer inWriter, List inAttributes, Element inParent, NamespaceStack inNamespaces) throws IOException {
                    List attributes;
                    // This applies only to a message element that is the document root; for
                    // example, <message MSID="7" ack="1" type="x"> prints as <message type="x">.
                    if ("message".equals(inParent.getQualifiedName()) && inParent.getParent() instanceof Document) {
                        attributes = new ArrayList();
                        for (Object attr : inAttributes) {
                            if (attr instanceof Attribute) {
                                if ("MSID".equals(((Attribute) attr).getQualifiedName()) || "ack".equals(((Attribute) attr).getQualifiedName())) {
                                    continue;
                                }
                            }

                            attributes.add(attr);
                        }
                    } else if (JOB_ELEMENT_NAME.equals(inParent.getQualifiedName()) && inParent instanceof Element) {
                        attributes = new ArrayList();
                        for (Object attr : inAttributes) {
                            if (attr instanceof Attribute) {
                                if (JOB_ATTRIBUTE_AGE.equals(((Attribute) attr).getQualifiedName())) {
                                    continue;
                                }
                            }

                            attributes.add(attr);
                        }
                    } else {
                        // Other elements keep their attribute list exactly as it is.
                        attributes = inAttributes;
                    }

                    super.printAttributes(inWriter, attributes, inParent, inNamespaces);
                }
            };

            // This goes through getTreeDocument, so a string-built tree is parsed here, and a
            // parse failure comes out as RuntimeException.
            _comparableTreeString = outputter.outputString(getTreeDocument().getRootElement());
        }

        return _comparableTreeString;
    }

    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    @NotNull
    public synchronized Document getTreeDocument() {
        if (_treeDocument == null) {
            try {
                assert _treeString != null;
                assert _documentBuilder != null;

                // Any exception from the builder is turned into a RuntimeException whose message
                // comes from Ecn4Util.buildErrorMessage.
                _treeDocument = _documentBuilder.build(_treeString);
            } catch (Exception e) {
                String errorMessage = Ecn4Util.buildErrorMessage("Cannot build document from XML string", e);
                throw new RuntimeException(errorMessage);
            }
        }

        return _treeDocument;
    }

    public synchronized void setDisplayMessage(@NotNull String inMessage) {
        // The document's first content node must be the root element for this cast to work.
        Element root = (Element) getTreeDocument().getContent().get(0);

        @SuppressWarnings("ConstantConditions")
        Element che = root.getChild("che");
        if (che == null) {
            // There is no <che/> element. Thus, this XmlTree does not represent an RDT message.
            return;
        }

        // A che element is expected to hold a displayMsg child.
        Element displayMsg = che.getChild(DISPLAYMSG_ELEMENT_NAME);
        Attribute msgId = displayMsg.getAttribute(MSGID_ATTRIBUTE);
        try {
            // A missing msgID or msgID="0" allows the overwrite; msgID="12" leaves the message as
            // it is, and a non-integer value raises IllegalArgumentException.
            if ((msgId != null) && (msgId.getIntValue() != 0)) {
                // Can't set a displayMessage unless the value of msgId is equal to zero.
                return;
            }
        } catch (DataConversionException e) {
            throw new IllegalArgumentException("/message/che/displayMessage/@msgId must be an integer!", e);
        }

        displayMsg.setAttribute(MSGID_ATTRIBUTE, String.valueOf(XmlRdtErrorCode.CUSTOM_MESSAGE.getId()));
        displayMsg.setText(inMessage);
        // Both cached strings are now out of date, so clearing them makes the next getter render
        // the edited document again.
        _treeString = null;
        _comparableTreeString = null;
    }

    //
    // Defined classes.
    //

    public static interface IDocumentBuilder {

        /**
         * Whatever exception build throws, getTreeDocument wraps it, so implementations do not
         * need to catch their own errors.
         */
        @NotNull
        Document build(@NotNull String inXmlString);
    }

    @GuardedBy("this")
    @SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")
    @Nullable
    private String _treeString;

    @GuardedBy("this")
    @Nullable
    private String _comparableTreeString;

    @GuardedBy("this")
    @Nullable
    private Document _treeDocument;

    /**
     * This is null for trees built from a Document, which never need to parse.
     */
    @Nullable
    private final IDocumentBuilder _documentBuilder;

    //
    // Static XML constants.
    //

    private static final String DISPLAYMSG_ELEMENT_NAME = "displayMsg";

    /**
     * The name is msgID, spelled differently from MSID, which is the message attribute removed for
     * comparison.
     */
    private static final String MSGID_ATTRIBUTE = "msgID";

    /**
     * This is public along with JOB_ATTRIBUTE_AGE, and both choose what the comparable string
     * leaves out.
     */
    public static final String JOB_ELEMENT_NAME = "job";

    public static final String JOB_ATTRIBUTE_AGE = "age";
}
