// Stand-in for the cache library's PointOfWorkMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.PointOfWorkBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link PointOfWorkBizMetafield} under the entity name "PointOfWork".
 */
public class PointOfWorkMetafieldLoader extends AbstractBizMetafieldLoader {

    public PointOfWorkMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "PointOfWork", PointOfWorkBizMetafield.class);
    }
}
