package com.talbero.ecn4.datasource.api;

import org.jetbrains.annotations.NotNull;

/**
 * A IDataSourceComponentProvider provides the datasource.
 */
public interface IDataSourceComponentProvider {

	/**
	 * Factory method for IDataSource implementations.
	 * 
	 * @return the datasource for this component provider.
	 */
	@NotNull
	IDataSource getDataSource();

}
