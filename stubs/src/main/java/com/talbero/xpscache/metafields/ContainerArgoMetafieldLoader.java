// Stand-in for the cache library's ContainerArgoMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.ContainerArgoBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link ContainerArgoBizMetafield} under the entity name "Container".
 */
public class ContainerArgoMetafieldLoader extends AbstractBizMetafieldLoader {

    public ContainerArgoMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "Container", ContainerArgoBizMetafield.class);
    }
}
