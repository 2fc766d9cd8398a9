package com.talbero.ecn4.presentation.view;

/**
 * The class holds no constants yet; the private constructor keeps it from ever being instantiated
 * or extended.
 */
public abstract class Ecn4Icons {

    private Ecn4Icons() {
        // Only static constants
    }
}
