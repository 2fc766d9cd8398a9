// Stand-in for the cache library's WorkExecutionMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.WorkExecutionBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link WorkExecutionBizMetafield} under the entity name "WorkExecution".
 */
public class WorkExecutionMetafieldLoader extends AbstractBizMetafieldLoader {

    public WorkExecutionMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "WorkExecution", WorkExecutionBizMetafield.class);
    }
}
