package com.talbero.ecn4.model.impl;

/**
 * Composite values group other frames, so code matching on a single frame must also handle
 * COMPOSITE and CURRENT_FUTURE_PREPLAN; UNKNOWN means not set yet.
 */
public enum TimeFrame {

    /**
     * Time Frame is the current time frame.
     */
    CURRENT,

    /**
     * Time Frame is the imminent time frame.
     */
    IMMINENT,
    
    /**
     * Time Frame is the future time frame.
     */
    FUTURE,

    /**
     * Time Frame is a composite of the other time frame objects set forth in this enumerated type.
     */
    COMPOSITE,
    
    /**
     * Time Frame is the future pre-plan time frame.
     */
    FUTURE_PREPLAN,

    /**
     * Time Frame is the pre-plan time frame.
     */
    PREPLAN,

    /**
     * TimeFrame is a composite of the current, future, and pre-plan time frames
     */
    CURRENT_FUTURE_PREPLAN,

    /**
     * The TimeFrame hasn't been set yet, so it is also unknown.
     */
    UNKNOWN

}
