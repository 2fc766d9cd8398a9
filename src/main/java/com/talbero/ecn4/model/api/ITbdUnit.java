/*
 * Adds an ISO group lookup through IDataProvider to the ITbdUnit contract. It also adds a getter
 * and setter pair for a nullable Che recorded against the unit.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Che;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITbdUnit extends IAbstractTbdUnit {

    @NotNull
    String getISOGroup(@NotNull final IDataProvider dataProvider);

    @Nullable
    Che getConsideredByChe();

    void setIsConsideredByChe(@Nullable Che chassisChe);
}
