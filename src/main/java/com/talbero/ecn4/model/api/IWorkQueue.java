/*
 * Extends the work queue contract with lookups of its current point of work and of the work shift
 * at a given date. Both lookups are resolved through IDataProvider and may return null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkShift;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkQueue extends IAbstractWorkQueue {

    @Nullable
    PointOfWork getCurrentPointOfWork(@NotNull final IDataProvider dataProvider);

    @Nullable
    WorkShift getWorkShiftAtTime(@NotNull final Date date, @NotNull final IDataProvider dataProvider);
}
