package com.talbero.ecn4.presentation.util;

import com.talbero.framework.presentation.util.UserAction;

/**
 * This class simply holds all {@link UserAction} instances that can be used inside the ECN4 module.
 * There are no public static finals in this class that are not part of the ECN4 application.
 */
public abstract class Ecn4UserActions {

    /**
     * The constructor is private, so this abstract class can never be subclassed or instantiated;
     * it only carries the static user actions.
     */
    private Ecn4UserActions() {
        // Only static members
    }

    //
    // Public static finals (only user actions that are part of the ecn4 application)
    //

    /**
     * Dispatches containers.
     */
    public static final UserAction DISPATCH_CONTAINER = UserAction.valueOf("DISPATCH_CONTAINER");

}
