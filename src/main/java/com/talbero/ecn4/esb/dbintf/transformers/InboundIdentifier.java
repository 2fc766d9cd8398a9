/*
 * Turns the generated key held in a Spring KeyHolder into a "prefix:key" string, using the prefix
 * set through setKeyPrefix, and returns null when there is no key.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.springframework.jdbc.support.KeyHolder;

public class InboundIdentifier extends AbstractTransformer {

    static final Logger LOGGER = Logger.getLogger(InboundIdentifier.class);

    private String _keyPrefix;

    @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        Number key = ((KeyHolder) inSrc).getKey();
        // Prefix "ASC" and key 42 give "ASC:42". The string is built even for a null key, giving
        // "ASC:null", but the next line then discards it.
        String formattedKey = String.format(KEY_PREFIX_FORMAT, _keyPrefix, key);
        return key == null ? null : formattedKey;
    }

    public void setKeyPrefix(@NotNull String inKeyPrefix) {
        _keyPrefix = inKeyPrefix;
    }

    private static final String KEY_PREFIX_FORMAT = "%s:%s";
}
