/*
 * Sets TO_GKEY to null in the payload map and returns the same map, so the key is present
 * afterwards with no value. The map must accept null values, or put throws.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class NullOutboundIdentifier extends AbstractTransformer {

    @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) inSrc;
        results.put(TO_GKEY, null);
        return results;
    }

    private static final String TO_GKEY = "TO_GKEY";
}
