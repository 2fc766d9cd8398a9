/*
 * Single-method contract for producing an IIndexer from an IEcn4Context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IIndexer;

import org.jetbrains.annotations.NotNull;

public interface IIndexerBuilder {

  IIndexer build(@NotNull IEcn4Context inContext);
}
