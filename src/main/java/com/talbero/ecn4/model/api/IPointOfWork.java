/*
 * Extends the point-of-work contract with a nullable typed dispatch mode and a non-null list of
 * its cranes, resolved through IDataProvider.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PowDispatchMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IPointOfWork extends IAbstractPointOfWork {

    @Nullable
    PowDispatchMode getDispatchModeEnum();

    @NotNull
    List<Che> getCranes(@NotNull IDataProvider dataProvider);
}
