// Stand-in for the cache library's yard stack (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stack (column) of a section.
 */
public class XpsYardStack extends AbstractXpsYardStack {

    public XpsYardStack(@NotNull AbstractXpsYardSection inSection, @NotNull String inColumnName20,
                        @NotNull String inColumnName40, int inColumnIndex) {
        super(inSection, inColumnName20, inColumnName40, inColumnIndex);
    }

    /**
     * @return this stack
     */
    @NotNull
    public XpsYardStack getStack() {
        return this;
    }

    /**
     * @return true when the slot (with or without tier) names a stack of the yard
     */
    public static boolean isSlotFullyQualifiedStack(@Nullable IXpsYardModel inYardModel, @Nullable String inSlot) {
        return inYardModel != null && inYardModel.getBinFromSlot(inSlot) instanceof XpsYardStack;
    }
}
