/*
 * Supplies the IDataSource that reads its seed and yard files through the given context. The
 * settings argument is accepted but not stored.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceComponentProvider;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

public class ECN4DataSourceComponentProvider implements IDataSourceComponentProvider {
    public ECN4DataSourceComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inDataSourceSettings) {
        _context = inContext;
    }

    @NotNull
    @Override
    public IDataSource getDataSource() {
        // Each call builds a new data source, so callers never share one instance through this
        // provider.
        return new ECN4TestDataSource(_context);
    }

    private final IEcn4Context _context;
}
