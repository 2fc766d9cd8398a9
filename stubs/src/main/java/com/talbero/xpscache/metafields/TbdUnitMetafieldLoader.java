// Stand-in for the cache library's TbdUnitMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.TbdUnitBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link TbdUnitBizMetafield} under the entity name "TbdUnit".
 */
public class TbdUnitMetafieldLoader extends AbstractBizMetafieldLoader {

    public TbdUnitMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "TbdUnit", TbdUnitBizMetafield.class);
    }
}
