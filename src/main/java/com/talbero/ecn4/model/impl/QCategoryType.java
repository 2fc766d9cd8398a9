/*
 * Gives each QCategory type a one-character code and resolves a type from its ordinal.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Enum to derive the QCategory Type.
 */
public enum QCategoryType {

    IMPORT('I'), EXPORT('E'), TRANSSHIP('T'), DOMESTIC('D'), STORAGE('M'), THROUGH('S'), RESTOW('R');

    QCategoryType(Character inQCatType) {
        _qCatType = inQCatType;
    }

    private final Character _qCatType;

    public Character getQCatType() {
        return _qCatType;
    }

    @NotNull
    public static QCategoryType getQCateTypeByOrdinal(@NotNull Long inIdx) {
        // The index is the declaration position, so 2 gives TRANSSHIP. A value outside 0 to 6
        // throws ArrayIndexOutOfBoundsException, and reordering the constants changes which type
        // an index returns.
        return values()[inIdx.intValue()];
    }
}
