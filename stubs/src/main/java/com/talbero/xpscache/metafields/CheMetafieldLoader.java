// Stand-in for the cache library's CheMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.CheBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link CheBizMetafield} under the entity name "Che".
 */
public class CheMetafieldLoader extends AbstractBizMetafieldLoader {

    public CheMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "Che", CheBizMetafield.class);
    }
}
