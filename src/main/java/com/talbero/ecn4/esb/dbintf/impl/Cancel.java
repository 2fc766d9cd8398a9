package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"EmptyClass"})
public class Cancel extends AbstractCommandQueueUpdate {

    /**
     * Constructor that takes an already processed map of values
     * and returns the results
     *
     * @param inResults - Map
     */
    public Cancel(@NotNull Map<String, Object> inResults) {
        super(inResults);
    }


    @Override
    public Map<String, Object> execute(@NotNull IEcn4Context inContext) {
        //no cancel processing; the results are returned unchanged
        return Collections.unmodifiableMap(_resultsMap);
    }

    // -------------------------------------------
    //Privates
    // -------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(Cancel.class);
}
