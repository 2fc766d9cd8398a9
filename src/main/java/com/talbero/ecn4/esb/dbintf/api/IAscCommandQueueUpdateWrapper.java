/*
 * Single hook, onExecute, run against the context and returning a map of named values.
 */
package com.talbero.ecn4.esb.dbintf.api;

import com.talbero.ecn4.IEcn4Context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAscCommandQueueUpdateWrapper {
    Map<String, Object> onExecute(@NotNull IEcn4Context inContext);
}
