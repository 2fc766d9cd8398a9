// Stand-in for the cache library's Bento converter interface (not served by any registry).
package com.talbero.xpscache;

import com.talbero.community.bento.BentoNode;

import org.jetbrains.annotations.NotNull;

/**
 * Converts cached objects of one kind to Bento nodes and back; <code>toXpsObject(toBento(o))</code> equals
 * <code>o</code>.
 */
public interface IBentoConverter {

    @NotNull
    BentoNode toBento(@NotNull XpsObject inXpsObject);

    /**
     * @throws IllegalArgumentException if the node is not in the form {@link #toBento} writes.
     */
    @NotNull
    XpsObject toXpsObject(@NotNull BentoNode inBentoNode);
}
