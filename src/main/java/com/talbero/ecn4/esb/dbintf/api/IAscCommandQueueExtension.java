/*
 * Extension contract that joins a command queue update, its onExecute wrapper, context dependence
 * and extension identity; init takes a map of named parameters.
 */
package com.talbero.ecn4.esb.dbintf.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAscCommandQueueExtension extends IAscCommandQueueUpdateWrapper, IAscCommandQueueUpdate, IEcn4ContextDependent, IExtension {
    void init(@NotNull Map<String, Object> inBillGenParams);
}
