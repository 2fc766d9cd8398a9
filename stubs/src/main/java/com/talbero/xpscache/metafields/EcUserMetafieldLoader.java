// Stand-in for the cache library's EcUserMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.EcUserBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link EcUserBizMetafield} under the entity name "EcUser".
 */
public class EcUserMetafieldLoader extends AbstractBizMetafieldLoader {

    public EcUserMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "EcUser", EcUserBizMetafield.class);
    }
}
