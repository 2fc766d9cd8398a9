/*
 * Extends the pool contract with a non-null list of its points of work, resolved through
 * IDataProvider.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.PointOfWork;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IPool extends IAbstractPool {

    @NotNull
    List<PointOfWork> getPointOfWorks(@NotNull final IDataProvider dataProvider);
}
