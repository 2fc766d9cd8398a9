// Stand-in for the cache library's WorkInstructionMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.WorkInstructionBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link WorkInstructionBizMetafield} under the entity name "WorkInstruction".
 */
public class WorkInstructionMetafieldLoader extends AbstractBizMetafieldLoader {

    public WorkInstructionMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "WorkInstruction", WorkInstructionBizMetafield.class);
    }
}
