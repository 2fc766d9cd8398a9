/*
 * Prefixes the TO_GKEY value in a payload map with the configured key prefix and a colon, writes
 * the result back into the same map, and returns that map.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class InboundIdentifierFromPayload extends AbstractTransformer {

    private String _keyPrefix;

    @SuppressWarnings("unchecked")
    @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        Map results = (Map)inSrc;
        // String.valueOf turns a missing or null entry into the text "null", which is why the
        // check below rejects that text. A Long 42 becomes "42", and then "ASC:42" with prefix
        // "ASC".
        String key = String.valueOf(results.get(TO_GKEY));

        if(!StringUtils.isEmpty(key) && !"null".equals(key)){
            String prefixedIdentifier = String.format(KEY_PREFIX_FORMAT, _keyPrefix, key);
            results.put(TO_GKEY, prefixedIdentifier);
        }
        return results;
    }

    private static final String TO_GKEY = "TO_GKEY";

    public void setKeyPrefix(@NotNull String inKeyPrefix) {
        _keyPrefix = inKeyPrefix;
    }


    private static final String KEY_PREFIX_FORMAT = "%s:%s";
}
