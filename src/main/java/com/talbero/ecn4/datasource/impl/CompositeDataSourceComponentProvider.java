package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceComponentProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Provider of the composite datasource implemented by this package.
 * 
 * @see CompositeDataSource
 */
public class CompositeDataSourceComponentProvider implements
		IDataSourceComponentProvider {

	private final IEcn4Context _context;

	public CompositeDataSourceComponentProvider(
			@NotNull final IEcn4Context inContext) {
		_context = inContext;
	}

	/**
	 * Factory method for the composite datasource.
	 * 
	 * @return the datasource implementation
	 */
	@Override
	@NotNull
	public IDataSource getDataSource() {
		// Every call builds a new CompositeDataSource and MuleDataSource; callers should keep the
		// instance they get.
		final CompositeDataSource compositeDataSource = new CompositeDataSource(
				_context);
		return compositeDataSource;
	}
}
