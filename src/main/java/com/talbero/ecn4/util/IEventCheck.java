package com.talbero.ecn4.util;

/**
 * Used to check for successful outcome of external arrangements.
 */
public interface IEventCheck {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////
    boolean eventOccured();
}
