// Stand-in for the cache library's StowFactorFilterMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.EmptySelectionFilterBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link EmptySelectionFilterBizMetafield} under the entity name "DialogBasedCntrFilter".
 */
public class StowFactorFilterMetafieldLoader extends AbstractBizMetafieldLoader {

    public StowFactorFilterMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "DialogBasedCntrFilter", EmptySelectionFilterBizMetafield.class);
    }
}
