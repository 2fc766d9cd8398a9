// Stand-in for the cache library's yard bin with child bins (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bin holding child bins in order: the yard holds blocks, a block sections, a section stacks.
 */
public abstract class AbstractParentXpsYardBin extends AbstractXpsYardBin {

    private final List<AbstractXpsYardBin> _children = new ArrayList<AbstractXpsYardBin>();

    protected AbstractParentXpsYardBin(@Nullable AbstractParentXpsYardBin inParent) {
        super(inParent);
    }

    protected void addChild(@NotNull AbstractXpsYardBin inChild) {
        _children.add(inChild);
    }

    @NotNull
    public List<AbstractXpsYardBin> getChildren() {
        return Collections.unmodifiableList(_children);
    }
}
