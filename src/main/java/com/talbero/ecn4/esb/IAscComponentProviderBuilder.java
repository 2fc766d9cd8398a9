package com.talbero.ecn4.esb;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.api.IComponentProvider;

/**
 * All classes capable of constructing {@link com.talbero.ecn4.esb.api.IComponentProvider} should implement this interface
 */

public interface IAscComponentProviderBuilder
{
	/**
	 * Build the {@link com.talbero.ecn4.esb.api.IComponentProvider}.
	 *
	 * @param inContext       the context used to configure the provided components
	 *
	 * @return the built {@link com.talbero.ecn4.esb.api.IComponentProvider}
	 */
	IComponentProvider build(IEcn4Context inContext);
}
