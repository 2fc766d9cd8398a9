/*
 * Adds a no-argument terminate method to the data-source event listener contract.
 */
package com.talbero.ecn4.cache.api;

import com.talbero.ecn4.datasource.api.IDataSourceEventListener;

public interface ITerminableDataSourceListener extends IDataSourceEventListener {

    void terminate();
}
