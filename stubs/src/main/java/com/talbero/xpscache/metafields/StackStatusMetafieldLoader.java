// Stand-in for the cache library's StackStatusMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.StackStatusBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link StackStatusBizMetafield} under the entity name "StackStatus".
 */
public class StackStatusMetafieldLoader extends AbstractBizMetafieldLoader {

    public StackStatusMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "StackStatus", StackStatusBizMetafield.class);
    }
}
