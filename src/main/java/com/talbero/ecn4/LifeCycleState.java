/*
 * Names the four life cycle phases an IEcn4Context reports through getLifeCycleState.
 */
package com.talbero.ecn4;

public enum LifeCycleState {
    UNKNOWN,
    INITIALIZING,
    RUNNING,
    TERMINATING;
}
