package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractXmlRdtMessage implements IXmlRdtMessage {

    protected AbstractXmlRdtMessage(@NotNull final Element inElement) {
        _element = inElement;
        _treeString = null;
    }

    /**
     * This implementation simply clones the internally stored element.
     *
     * @return {@inheritDoc}
     *
     * @see org.jdom.Element#clone()
     */
    @Override
    public final @NotNull Element toDomElement() {
        // A clone is returned so callers cannot change the stored element or the cached tree
        // string.
        return (Element) _element.clone();
    }

    /**
     * This implementation returns the XML representation of the internally stored element, built once and cached.
     *
     * @return the XML representation of the stored element
     */
    public synchronized @NotNull String toTreeString() {
        // Built on first call and reused; synchronized so concurrent callers build it once. This
        // rests on the element never being changed.
        if (_treeString == null) {
            _treeString = Ecn4Util.buildString(_element);
        }
        return _treeString;
    }

    /**
     * Builds the XML representation of the internally stored element for logging.
     *
     * @return the XML representation of the stored element
     */
    public synchronized String toLogString() {
        // Unlike toTreeString, this rebuilds the string every time and caches nothing.
        return Ecn4Util.buildString(_element);
    }

    private final @NotNull Element _element;
    private @Nullable String _treeString;

}
