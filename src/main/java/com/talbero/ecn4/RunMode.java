/*
 * Declares two run modes, PROD and TEST, with no behaviour attached.
 */
package com.talbero.ecn4;

public enum RunMode {
    PROD, TEST;
}
