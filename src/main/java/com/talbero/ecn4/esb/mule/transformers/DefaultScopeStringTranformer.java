/*
 * Mule transformer that takes a NetworkNode, changes its scope and key in place and returns the
 * same instance.
 */
package com.talbero.ecn4.esb.mule.transformers;

import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.xpscache.cache.NetworkNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class DefaultScopeStringTranformer extends AbstractTransformer {
	@Override
	protected Object doTransform(@NotNull final Object inSrc, @Nullable final String inEnc) throws TransformerException {
		final NetworkNode networkNode = (NetworkNode)inSrc;

		// A node with global scope takes the current scope from the status manager, replacing its
		// own.
		if (networkNode.hasGlobalScope()) {
            networkNode._scope = MuleUtils.getEcn4Context().getStatusManager().getScope();
        }

		// If the endpoint key doesn't contain a scope
		if (!networkNode._key.contains(networkNode._scope)) {
            // contains is a plain substring test; when the scope text is absent, the key is
            // rebuilt from scope and type.
            networkNode._key = NetworkNode.calculateScopeSingletonNodeKey(networkNode._scope, networkNode._type);
		}

		return networkNode;
	}
}
