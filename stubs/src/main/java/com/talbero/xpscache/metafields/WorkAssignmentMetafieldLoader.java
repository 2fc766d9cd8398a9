// Stand-in for the cache library's WorkAssignmentMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.WorkAssignmentBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link WorkAssignmentBizMetafield} under the entity name "WorkAssignment".
 */
public class WorkAssignmentMetafieldLoader extends AbstractBizMetafieldLoader {

    public WorkAssignmentMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "WorkAssignment", WorkAssignmentBizMetafield.class);
    }
}
