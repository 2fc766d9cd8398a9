/*
 * Strips the configured "prefix:" from the _toGkey entry of a payload map and stores the remainder
 * as a long in the same map, which is returned. An empty or missing entry is left as it is.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class OutboundIdentifier extends AbstractTransformer {

    private String _keyPrefix;

    @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) inSrc;
        String identifier = (String) results.get(TO_GKEY);
        if (!StringUtils.isEmpty(identifier)) {
            // The prefix is used inside a regular expression anchored at the start, so prefix
            // "ASC" turns "ASC:42" into 42. A different prefix or a non-numeric remainder throws
            // NumberFormatException.
            long toGkey = Long.parseLong(identifier.replaceFirst(String.format("^%s:", _keyPrefix), ""));
            results.put(TO_GKEY, toGkey);

        }
        return results;
    }

    private static final String TO_GKEY = "_toGkey";

    public void setKeyPrefix(@NotNull String inKeyPrefix) {
        _keyPrefix = inKeyPrefix;
    }
}
