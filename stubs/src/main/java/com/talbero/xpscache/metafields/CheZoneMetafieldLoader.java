// Stand-in for the cache library's CheZoneMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.CheZoneBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link CheZoneBizMetafield} under the entity name "CheZone".
 */
public class CheZoneMetafieldLoader extends AbstractBizMetafieldLoader {

    public CheZoneMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "CheZone", CheZoneBizMetafield.class);
    }
}
