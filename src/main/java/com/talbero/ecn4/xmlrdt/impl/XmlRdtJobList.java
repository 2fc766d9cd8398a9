/*
 * Wraps a joblist JDOM element. Its constructor reads six optional attributes once into final
 * fields: filter type and user parameter, sort type and user parameter, fromEQID, and size. The
 * getters return these raw strings, and getSizeInt parses size with a fallback. create maps a null
 * element to null. createEmpty builds an element with no attributes, so every getter on it returns
 * null.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtJobList extends AbstractXmlRdtMessage {

    /**
     * Create a XML RDT job list.
     *
     * @param inElement XML RDT JDOM job list element
     * @return XML RDT job list (null if argument is null)
     */
    @Nullable
    public static XmlRdtJobList create(@Nullable Element inElement) {
        XmlRdtJobList xmlRdtJobList = null;
        // A null element yields null instead of a job list, so callers must check the result.
        if (inElement != null) {
            xmlRdtJobList = new XmlRdtJobList(inElement);
        }
        return xmlRdtJobList;
    }

    /**
     * Creates an empty job list.
     *
     * @return an empty job list
     */
    @NotNull
    public static XmlRdtJobList createEmpty() {
        // A fresh element has no attributes, so getSizeInt on this list always returns the
        // caller's default.
        return new XmlRdtJobList(new Element(ELEMENT_NAME));
    }

    @Nullable
    private final String _sortType;

    @Nullable
    private final String _filterType;

    @Nullable
    private final String _fromEQID;
    
    @Nullable
    private final String _size;

    private XmlRdtJobList(@NotNull Element inElement) {
        super(inElement);
        // JDOM returns null for an absent attribute, which is why every field here is nullable.
        _filterType = inElement.getAttributeValue(ATTRIBUTE_FILTER_TYPE);
        _filterUserParameter = inElement.getAttributeValue(ATTRIBUTE_FILTER_USER_PARAMETER);
        _sortType = inElement.getAttributeValue(ATTRIBUTE_SORT_TYPE);
        _sortUserParameter = inElement.getAttributeValue(ATTRIBUTE_SORT_USER_PARAMETER);
        _fromEQID = inElement.getAttributeValue(ATTRIBUTE_FROM_EQID);
        _size = inElement.getAttributeValue(ATTRIBUTE_SIZE);
    }

    @Nullable
    public String getFilterType() {
        return _filterType;
    }

    @Nullable
    public String getFilterUserParameter() {
        return _filterUserParameter;
    }

    @Nullable
    public String getSortType() {
        return _sortType;
    }

    @Nullable
    public String getSortUserParameter() {
        return _sortUserParameter;
    }

    @Nullable
    public String getFromEQID() {
        return _fromEQID;
    }
    
    @Nullable
    public String getSize() {
        return _size;
    }

    public int getSizeInt(int inDefault) {
        // size="20" gives 20, while an absent size with a default of 10 gives 10. A present but
        // non-numeric size throws NumberFormatException instead of falling back.
        return _size != null ? Integer.parseInt(_size) : inDefault;
    }
    
    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        // The two user parameters are left out of this string, so log output does not show them.
        builder.append(ATTRIBUTE_SORT_TYPE, _sortType);
        builder.append(ATTRIBUTE_FILTER_TYPE, _filterType);
        builder.append(ATTRIBUTE_FROM_EQID, _fromEQID);
        builder.append(ATTRIBUTE_SIZE, _size);
        return builder.toString();
    }

    @NonNls
    static final String ATTRIBUTE_SORT_TYPE = "sortType";
    @NonNls
    static final String ATTRIBUTE_FILTER_TYPE = "filterType";
    @NonNls
    static final String ATTRIBUTE_FROM_EQID = "fromEQID";
    @NonNls
    static final String ATTRIBUTE_SIZE = "size";
    @NonNls
    static final String ELEMENT_NAME = "joblist";
    
    /**
     * These two attribute names are private, unlike the package-visible ones above, so only this
     * class reads them.
     */
    private static final String ATTRIBUTE_FILTER_USER_PARAMETER = "filterUserParameter";
    private final String _filterUserParameter;
    private static final String ATTRIBUTE_SORT_USER_PARAMETER = "sortUserParameter";
    private final String _sortUserParameter;
}
