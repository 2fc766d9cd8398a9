/*
 * Mutable position given as bay type, stack block, row, column and tier strings; each setter
 * accepts null. getBayTypeEnum returns the bay type as an AscBayType and is annotated nullable.
 */
package com.talbero.ecn4.esb.dbintf.api;

import com.talbero.ecn4.esb.dbintf.AscBayType;

import org.jetbrains.annotations.Nullable;

public interface IAscPosition {
    String getBayType();

    @Nullable
    AscBayType getBayTypeEnum();

    String getStackBlock();

    String getRow();

    String getCol();

    String getTier();

    void setBayType(@Nullable String inBayType);

    void setStackBlock(@Nullable String inStackBlock);

    void setRow(@Nullable String inRow);

    void setCol(@Nullable String inCol);

    void setTier(@Nullable String inTier);
}
