/*
 * Defines the string ids of XML RDT forms plus three special prompt ids, as public constants.
 * Every value is identical to its field name, so an id read from a message can be compared
 * directly against a constant with equals. The class is abstract and its only constructor is
 * private, so it holds constants only: it can never be instantiated and no outside class can
 * extend it.
 */
package com.talbero.ecn4.xmlrdt.impl;

/**
 * Suppresses unused-declaration inspections, because many of these constants are only referenced
 * from other classes or not at all.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class XmlRdtFormIds {

    /**
     * A special prompt id to always display the same message.
     */
    public static final String ANY = "ANY";
    /**
     * A special prompt id that display the same message as the found in the target prompt.
     */
    public static final String SELF = "SELF";
    /**
     * A special next prompt id.
     */
    public static final String PREVIOUS = "PREVIOUS";


    // *****************************************************************************
    //  Form names.
    // *****************************************************************************

    public static final String FORM_SELECT_CHE = "FORM_SELECT_CHE";
    /**
     * Each form id below has the same value as its constant name, so renaming a constant does not
     * change the id unless its value is edited too.
     */
    public static final String FORM_LOGIN = "FORM_LOGIN";
    public static final String SYSTEM_REFRESH = "SYSTEM_REFRESH";
    public static final String FORM_SURROGATE_CHE_SELECTION = "FORM_SURROGATE_CHE_SELECTION";
    public static final String FORM_UNAVAILABLE = "FORM_UNAVAILABLE";
    public static final String FORM_IDLE = "FORM_IDLE";
    public static final String FORM_JOB_LIST = "FORM_JOB_LIST";
    public static final String FORM_SELECT_JOB_LIST_FILTER = "FORM_SELECT_JOB_LIST_FILTER";
    public static final String FORM_SELECT_JOB_LIST_SORT = "FORM_SELECT_JOB_LIST_SORT";
    public static final String FORM_SELECT_EMPTY_DELIVERY = "FORM_SELECT_EMPTY_DELIVERY";
    public static final String FORM_DISPATCH = "FORM_DISPATCH";
    public static final String FORM_DISPATCH_LIFTED = "FORM_DISPATCH_LIFTED";

    /**
     * The container-confirmation ids come in variants for the job-list and TBD-unit screens. Any
     * code that branches on form id has to test each variant separately.
     */
    public static final String FORM_JOB_LIST_CONFIRM_CONTAINER = "FORM_JOB_LIST_CONFIRM_CONTAINER";
    public static final String FORM_TBDUNIT_CONFIRM_CONTAINER = "FORM_TBDUNIT_CONFIRM_CONTAINER";

    public static final String FORM_TBDUNIT = "FORM_TBDUNIT";
    public static final String FORM_REHANDLE = "FORM_REHANDLE";
    public static final String FORM_REHANDLE_NO_SLOT = "FORM_REHANDLE_NO_SLOT";
    public static final String FORM_AUTO_REHANDLE = "FORM_AUTO_REHANDLE";
    public static final String FORM_SELECT_EMPTY_AUTO_REHANDLE = "FORM_SELECT_EMPTY_AUTO_REHANDLE";
    public static final String FORM_EMPTY_TO_ORIGIN = "FORM_EMPTY_TO_ORIGIN";
    public static final String FORM_EMPTY_AT_ORIGIN = "FORM_EMPTY_AT_ORIGIN";
    public static final String FORM_LADEN_TO_DEST = "FORM_LADEN_TO_DEST";
    public static final String FORM_LADEN_AT_DEST = "FORM_LADEN_AT_DEST";
    public static final String FORM_STRADDLE_REHANDLE_LIFT = "FORM_STRADDLE_REHANDLE_LIFT";
    public static final String FORM_CONFIRM_CONTAINER = "FORM_CONFIRM_CONTAINER";

    /**
     * FORM_PARTIAL_TWIN_LIFT stands alone between the straddle and container groups and shares no
     * prefix with them.
     */
    public static final String FORM_PARTIAL_TWIN_LIFT = "FORM_PARTIAL_TWIN_LIFT";

    public static final String FORM_STRADDLE_SELECT_EMPTY_DELIVERY = "FORM_STRADDLE_SELECT_EMPTY_DELIVERY";
    public static final String FORM_STRADDLE_SELECT_EMPTY_AUTO_REHANDLE = "FORM_STRADDLE_SELECT_EMPTY_AUTO_REHANDLE";

    /**
     * Truck forms share the FORM_TRUCK_ prefix and mirror the general empty/laden to
     * origin/destination ids with separate values. Truck and non-truck ids are therefore never
     * equal.
     */
    public static final String FORM_TRUCK_UNAVAILABLE = "FORM_TRUCK_UNAVAILABLE";
    public static final String FORM_TRUCK_TRAILER_SELECTION = "FORM_TRUCK_TRAILER_SELECTION";
    public static final String FORM_TRUCK_IDLE = "FORM_TRUCK_IDLE";
    public static final String FORM_TRUCK_FETCH_TRAILER = "FORM_TRUCK_FETCH_TRAILER";
    public static final String FORM_TRUCK_PARK_TRAILER = "FORM_TRUCK_PARK_TRAILER";
    public static final String FORM_TRUCK_EMPTY_TO_ORIGIN = "FORM_TRUCK_EMPTY_TO_ORIGIN";
    public static final String FORM_TRUCK_EMPTY_AT_ORIGIN = "FORM_TRUCK_EMPTY_AT_ORIGIN";
    public static final String FORM_TRUCK_LADEN_TO_DEST = "FORM_TRUCK_LADEN_TO_DEST";
    public static final String FORM_TRUCK_LADEN_AT_DEST = "FORM_TRUCK_LADEN_AT_DEST";
    public static final String FORM_CONFIRM_TRUCK = "FORM_CONFIRM_TRUCK";
    public static final String FORM_CONFIRM_TRUCK_LANE = "FORM_CONFIRM_TRUCK_LANE";

    public static final String FORM_CONFIRM_CONTAINER_PULLED = "FORM_CONFIRM_CONTAINER_PULLED";

    /**
     * A private constructor combined with abstract blocks both instances and subclasses that are
     * declared outside this class.
     */
    private XmlRdtFormIds() {
    }
}
