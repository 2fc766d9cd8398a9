/*
 * Creates a new local ping stream provider on each call and hands it the bootstrap that it reads
 * from the context attribute ECN4_BOOTSTRAP. The context is fixed at construction.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

public final class LocalEcn4StandardMessageStreamProviderFactory implements IStreamProviderFactory {

	LocalEcn4StandardMessageStreamProviderFactory(@NotNull IEcn4Context inEcn4Context) {
		_ecn4Context = inEcn4Context;
	}

	@Override
	@NotNull
	public IStreamProvider createStreamProvider() {
		// The attribute is cast directly, so a value of another type causes a ClassCastException,
		// and a missing attribute passes null to the provider.
		Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) _ecn4Context.getAttribute("ECN4_BOOTSTRAP");
		AbstractLocalStreamProvider streamProvider = new LocalEcn4StandardMessageStreamProvider(ecn4Bootstrap);
		return streamProvider;
	}

	@NotNull
	private final IEcn4Context _ecn4Context;

	/**
	 * Public name under which this factory can be stored and looked up.
	 */
	public static final String ATTRIBUTE_KEY = "LOCAL_ECN4_STANDARD_MESSAGE_STREAM_PROVIDER_FACTORY";

}
