/*
 * One command queue update, run against the context and returning its results as a map of named
 * values.
 */
package com.talbero.ecn4.esb.dbintf.api;

import com.talbero.ecn4.IEcn4Context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAscCommandQueueUpdate {

    Map<String, Object> execute(@NotNull IEcn4Context inContext);
}
