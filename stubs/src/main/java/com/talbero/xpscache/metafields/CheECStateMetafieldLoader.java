// Stand-in for the cache library's CheECStateMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.CheECStateBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link CheECStateBizMetafield} under the entity name "CheECState".
 */
public class CheECStateMetafieldLoader extends AbstractBizMetafieldLoader {

    public CheECStateMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "CheECState", CheECStateBizMetafield.class);
    }
}
