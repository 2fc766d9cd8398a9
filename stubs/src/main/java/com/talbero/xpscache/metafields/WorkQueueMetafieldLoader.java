// Stand-in for the cache library's WorkQueueMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.WorkQueueBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link WorkQueueBizMetafield} under the entity name "WorkQueue".
 */
public class WorkQueueMetafieldLoader extends AbstractBizMetafieldLoader {

    public WorkQueueMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "WorkQueue", WorkQueueBizMetafield.class);
    }
}
