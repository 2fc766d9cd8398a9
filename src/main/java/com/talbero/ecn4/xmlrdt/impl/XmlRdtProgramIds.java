/*
 * Holds the string identifiers of the programs as constants, and each constant's value is spelled
 * exactly like its own name.
 */
package com.talbero.ecn4.xmlrdt.impl;

/**
 * Program IDs.
 */
@SuppressWarnings({"UnusedDeclaration"})
public abstract class XmlRdtProgramIds {
    // With the class abstract and its only constructor private, no instance can be created and no
    // outside class can extend it. The class therefore serves only as a holder for the constants
    // below.
    private XmlRdtProgramIds() {}

    public static final String PROG_LOGIN = "PROG_LOGIN";
    public static final String PROG_OPERATOR = "PROG_OPERATOR";
    public static final String PROG_DISPATCH = "PROG_DISPATCH";
    public static final String PROG_DO_WORK = "PROG_DO_WORK";
    public static final String PROG_TBDUNIT = "PROG_TBDUNIT";
    public static final String PROG_REHANDLE = "PROG_REHANDLE";
    public static final String PROG_AUTO_REHANDLE = "PROG_AUTO_REHANDLE";
    public static final String PROG_SELECT_EMPTY_AUTO_REHANDLE = "PROG_SELECT_EMPTY_AUTO_REHANDLE";
    public static final String PROG_CONFIRM_CONTAINER = "PROG_CONFIRM_CONTAINER";
    public static final String PROG_STRADDLE_DISPATCH = "PROG_STRADDLE_DISPATCH";
    public static final String PROG_STRADDLE_PAYLOAD_REHANDLE = "PROG_STRADDLE_PAYLOAD_REHANDLE";
    public static final String PROG_TRUCK = "PROG_TRUCK";
    public static final String PROG_TRUCK_DISPATCH = "PROG_TRUCK_DISPATCH";
    public static final String PROG_CONFIRM_CONTAINER_PULLED = "PROG_CONFIRM_CONTAINER_PULLED";
    public static final String PROG_SURROGATE = "PROG_SURROGATE";
}
