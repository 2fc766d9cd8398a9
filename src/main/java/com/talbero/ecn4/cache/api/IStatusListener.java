/*
 * Declares two callbacks, register and update, each given a non-null NetworkNode.
 */
package com.talbero.ecn4.cache.api;

import com.talbero.xpscache.cache.NetworkNode;

import org.jetbrains.annotations.NotNull;

public interface IStatusListener {

    void register(@NotNull NetworkNode inNetworkNode);

    void update(@NotNull NetworkNode inNetworkNode);


}
