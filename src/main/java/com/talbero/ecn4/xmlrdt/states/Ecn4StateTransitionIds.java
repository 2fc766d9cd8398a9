/*
 * Holds named StateTransitionId constants for the transitions of the CHE state machine, each
 * obtained once through StateTransitionId.get with a string key. Code elsewhere refers to
 * transitions through these fields rather than repeating the strings.
 */
package com.talbero.ecn4.xmlrdt.states;

/**
 * Being abstract with only a private constructor, the class can neither be instantiated nor
 * extended from outside; it only carries constants.
 */
public abstract class Ecn4StateTransitionIds {

    /**
     * The body is empty, so creating the class inside itself would do nothing either.
     */
    private Ecn4StateTransitionIds() {
        // Private constructor to prevent instantiation.
    }

    /**
     * All fields are initialized in declaration order when the class is first loaded, each through
     * a single StateTransitionId.get call.
     */
    public static final StateTransitionId INITIALIZE = StateTransitionId.get("initialize");
    public static final StateTransitionId LOGIN = StateTransitionId.get("login");
    public static final StateTransitionId LOGOFF = StateTransitionId.get("logoff");
    public static final StateTransitionId BECOME_AVAILABLE = StateTransitionId.get("becomeAvailable");
    public static final StateTransitionId BECOME_UNAVAILABLE = StateTransitionId.get("becomeUnavailable");
    public static final StateTransitionId PROMOTE_JOB = StateTransitionId.get("promoteJob");
    public static final StateTransitionId SHOW_JOBS = StateTransitionId.get("showJobs");
    public static final StateTransitionId SELECT_OPTION = StateTransitionId.get("selectOption");
    public static final StateTransitionId CHANGE_LIST_MODE = StateTransitionId.get("changeListMode");
    public static final StateTransitionId SEARCH = StateTransitionId.get("search");
    public static final StateTransitionId DISPATCH = StateTransitionId.get("dispatch");
    public static final StateTransitionId DISPATCH_ITV = StateTransitionId.get("dispatchItv");
    public static final StateTransitionId SELECT_EMPTY_DELIVERY_JOB = StateTransitionId.get("selectEmptyDeliveryJob");
    public static final StateTransitionId COMPLETE = StateTransitionId.get("complete");
    public static final StateTransitionId CANCEL = StateTransitionId.get("cancel");
    public static final StateTransitionId REROUTE = StateTransitionId.get("reroute");
    public static final StateTransitionId MANUAL_REHANDLE = StateTransitionId.get("manualRehandle");
    public static final StateTransitionId AUTO_REHANDLE = StateTransitionId.get("autoRehandle");
    public static final StateTransitionId UPDATE_POSITION = StateTransitionId.get("updatePosition");
    public static final StateTransitionId SWAP_POSITION = StateTransitionId.get("swapPosition");
    public static final StateTransitionId LIFT = StateTransitionId.get("lift");
    public static final StateTransitionId CONFIRM_CONTAINER = StateTransitionId.get("confirmContainer");
    public static final StateTransitionId DROP = StateTransitionId.get("drop");
    public static final StateTransitionId CLEAR_MESSAGE = StateTransitionId.get("clearMessage");
    public static final StateTransitionId PULL = StateTransitionId.get("pull");
    public static final StateTransitionId PARK = StateTransitionId.get("park");
    public static final StateTransitionId PARK_AND_WAIT = StateTransitionId.get("parkAndWait");
    public static final StateTransitionId REFRESH = StateTransitionId.get("refresh");
    public static final StateTransitionId CONFIRM_TRUCK = StateTransitionId.get("confirmTruck");
    public static final StateTransitionId MERGE = StateTransitionId.get("merge");
    /**
     * Unlike most keys here, this key and the one for CANCEL_ALL start with an upper-case letter;
     * each string is passed to get exactly as written.
     */
    public static final StateTransitionId CHE_STATUS = StateTransitionId.get("CheStatus");
    public static final StateTransitionId UPDATE_UNIT_WEIGHT = StateTransitionId.get("updateUnitWeight");
    public static final StateTransitionId BACK = StateTransitionId.get("back");
    public static final StateTransitionId CORRECT_LIFT = StateTransitionId.get("correctLift");
    /**
     * Last constant; new transitions are added as further fields of the same form.
     */
    public static final StateTransitionId CANCEL_ALL = StateTransitionId.get("CancelAll");
}
