// Stand-in for the cache library's WorkShiftMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.WorkShiftBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link WorkShiftBizMetafield} under the entity name "WorkShift".
 */
public class WorkShiftMetafieldLoader extends AbstractBizMetafieldLoader {

    public WorkShiftMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "WorkShift", WorkShiftBizMetafield.class);
    }
}
