/*
 * Supplies data sources for the Mule test setup: the provider keeps only the context and builds a
 * new MuleTestDataSource from it on each getDataSource call.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceComponentProvider;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

public class MuleTestDataSourceComponentProvider
        implements IDataSourceComponentProvider {

    // ------------------------------------------------------------
    // Instance Data
    // ------------------------------------------------------------

    private final IEcn4Context _context;

    // ------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------

    public MuleTestDataSourceComponentProvider(@NotNull IEcn4Context inContext,
                                               @NotNull AppSettings inDataSourceSettings) {
        // The settings argument is not stored, so only the context reaches the data sources this
        // provider creates.
        _context = inContext;
    }

    // ------------------------------------------------------------
    // Implementation of IDataSourceComponentProvider Interface
    // ------------------------------------------------------------

    @NotNull
    @Override
    public IDataSource getDataSource() {
        // Each call builds a new instance with its own empty listener lists, so a caller that
        // needs the same listeners must keep the returned instance.
        return new MuleTestDataSource(_context);
    }
}
