/*
 * Message filter that parses the incoming element into an XmlRdtMessage, adds a namespaced
 * attribute to its "che" child, and returns the rebuilt element. Debug logging records the message
 * before and after the change. getName reads a localized name from the "messageFilters" bundle,
 * while toLogString returns a fixed label.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.xmlrdt.filters.impl.AbstractMessageFilter;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Sample plugin to test the dynamic loading of an message filter.
 */
@Test(groups = {"xmlrdt"})
public class MockMessageFilter extends AbstractMessageFilter {
    @Override
    @NotNull
    public Element filter(@NotNull final Element inElement,
                          @NotNull final IStateContext inStateContext)
            throws StateMachineException {
        // The element is parsed, changed as a DOM, parsed again, and turned back into a DOM for
        // the caller.
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inElement);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Received Message %s...", xmlRdtMessage.toLogString()));
        }
        final XmlRdtMessage modifiedMessage = createNewMessage(xmlRdtMessage);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Filtered Message %s", modifiedMessage.toLogString()));
        }
        return modifiedMessage.toDomElement();
    }

    private XmlRdtMessage createNewMessage(@NotNull final XmlRdtMessage inMessage) {
        final Element messageDom = inMessage.toDomElement();
        // Only a direct "che" child is looked at; without one, the message is rebuilt with no
        // change to its content.
        final Element cheElem = messageDom.getChild("che");
        if (cheElem != null) {
            // The namespace is declared on the che element so that its "test" prefix is bound
            // there, and setAttribute then writes test:mock="attrib".
            cheElem.addNamespaceDeclaration(_extensionNamespace);
            cheElem.setAttribute("mock", "attrib", _extensionNamespace);
        }
        // Creating the message again makes the returned message reflect the changed DOM.
        return XmlRdtMessage.create(messageDom);
    }

    @Override
    public void init() {
        if (LOGGER.isInfoEnabled()) {
            {
                LOGGER.info(String.format("%s is initialized", toLogString()));
            }
        }
    }

    @Override
    @NotNull
    public String getName() {
        // The name is looked up on each call for the current CHE locale.
        return ResourceBundleLoader.INSTANCE.getString(BASE, CheLocale.get(), MOCK_MESSAGE_FILTER_NAME_PROPERTY);
    }

    @NotNull
    @Override
    public String toLogString() {
        return MOCK_MESSAGE_FILTER;
    }

    // Built per instance and used both to declare the prefix and to qualify the added attribute.
    private final Namespace _extensionNamespace = Namespace.getNamespace("test", "http://www.mockfilter.example");
    public static final String BASE = "messageFilters";
    public static final String MOCK_MESSAGE_FILTER = "Mock Message Filter";
    public static final String MOCK_MESSAGE_FILTER_NAME_PROPERTY = "name.Mock_Message_Filter";


    private static final Logger LOGGER = Logger.getLogger(MockMessageFilter.class);

}
