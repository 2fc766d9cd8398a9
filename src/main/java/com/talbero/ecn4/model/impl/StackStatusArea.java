/*
 * Holds a from/to range with a category and a category setting as four strings. Equality and the
 * hash code are based on all four strings. A static helper formats a whole list on one line.
 */
package com.talbero.ecn4.model.impl;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

/**
* Stack status area.
*/
@Immutable
public final class StackStatusArea {

    public StackStatusArea(
            @NotNull final String inFrom,
            @NotNull final String inTo,
            @NotNull final String inCategory,
            @NotNull final String inCategorySetting) {
        _from = inFrom;
        _to = inTo;
        _category = inCategory;
        _categorySetting = inCategorySetting;
    }

    @NotNull
    public String getFrom() {
        return _from;
    }

    @NotNull
    public String getTo() {
        return _to;
    }

    @NotNull
    public String getCategory() {
        return _category;
    }

    @NotNull
    public String getCategorySetting() {
        return _categorySetting;
    }

    @Override
    @NotNull
    public String toString() {
        return String.format("StackStatusArea(%s, %s, %s, %s)", _from, _to, _category, _categorySetting);
    }

    @NotNull
    public static String toString(@NotNull final List<StackStatusArea> inStackStatusAreas) {
        final StringBuilder sb = new StringBuilder();
        // The count comes first, then each area in parentheses followed by a space. An empty list
        // gives "0 StackStatusArea(s) [ ]".
        sb.append(inStackStatusAreas.size()).append(" StackStatusArea(s) [ ");
        for (StackStatusArea ssa : inStackStatusAreas) {
            sb.append("(").append(ssa.getFrom());
            sb.append(", ").append(ssa.getTo());
            sb.append(", ").append(ssa.getCategory());
            sb.append(", ").append(ssa.getCategorySetting());
            sb.append(") ");
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(
        final Object inStackStatusAreaObject){
        // Same-reference objects are equal at once. A null argument fails the instanceof test and
        // returns false.
        if (this == inStackStatusAreaObject){
            return true;
        }
        if (!(inStackStatusAreaObject instanceof StackStatusArea)){
            return false;
        }
        final StackStatusArea stackStatusArea = (StackStatusArea)inStackStatusAreaObject;

        return _category.equals(stackStatusArea.getCategory()) &&
                _categorySetting.equals(stackStatusArea.getCategorySetting()) &&
                _from.equals(stackStatusArea.getFrom()) &&
                _to.equals(stackStatusArea.getTo());
    }

    @Override
    public int hashCode(){
        // The same four fields as equals are combined with the 31 multiplier, so equal areas
        // always share a hash code.
        int result = _from.hashCode();
        result = 31 * result + _to.hashCode();
        result = 31 * result + _category.hashCode();
        result = 31 * result + _categorySetting.hashCode();
        return result;
    }

    @NotNull
    private final String _from;
    @NotNull
    private final String _to;
    @NotNull
    private final String _category;
    @NotNull
    private final String _categorySetting;

    /**
     * The category value and the two setting values used with it. The tests build areas from these
     * constants.
     */
    public static final String CATEGORY_STATUS = "STATUS";
    public static final String CATEGORY_SETTING_TEMPBLOCK = "TEMPBLOCK";
    public static final String CATEGORY_SETTING_CLEAR = "CLEAR";
}
