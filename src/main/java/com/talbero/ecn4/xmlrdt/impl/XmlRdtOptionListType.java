/*
 * Option-list names that XmlRdtOptionList accepts, matched exactly against the name attribute.
 */
package com.talbero.ecn4.xmlrdt.impl;

/**
 * XmlRdtOptionListType supported types
 */
public enum XmlRdtOptionListType {
    filterType,
    sortType,
    Container
}
