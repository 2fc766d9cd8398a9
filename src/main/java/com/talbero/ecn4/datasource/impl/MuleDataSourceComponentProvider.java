/*
 * Supplies the Mule-backed IDataSource. Each request builds a new MuleDataSource over the stored
 * context, and the settings argument is accepted but not kept.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceComponentProvider;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

public class MuleDataSourceComponentProvider implements IDataSourceComponentProvider {
    public MuleDataSourceComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inDataSourceSettings) {
        _context = inContext;
    }

    @NotNull
    @Override
    public IDataSource getDataSource() {
        // No caching: each call creates a separate MuleDataSource with its own ClientHelper.
        return new MuleDataSource(_context);
    }

    private final IEcn4Context _context;
}
