/*
 * Adapts IStatusListener to an IDataSource by passing each registered or updated network node
 * straight to it.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.cache.api.IStatusListener;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.xpscache.cache.NetworkNode;

import org.jetbrains.annotations.NotNull;

public class StatusListener implements IStatusListener{

    @NotNull
    private final IDataSource _dataSource;

    public StatusListener(
        @NotNull
        IDataSource inDataSource
    ){
        _dataSource = inDataSource;
    }

    @Override
    public void register(
        @NotNull
        NetworkNode inNetworkNode
    ) {
        // Registers the node with a null second argument; update passes the node alone.
        _dataSource.register(inNetworkNode, null);
    }

    @Override
    public void update(
        @NotNull
        NetworkNode inNetworkNode
    ) {
        _dataSource.update(inNetworkNode);
    }
}
