/*
 * Extends the work instruction contract with typed move-kind and EC hold enums, boolean flags for
 * twinning, planning and completion state, and location and vessel queries. Queries that resolve
 * other objects, such as the current point of work, vessel bays or planning targets, take an
 * IEcn4Context. Plain flags and the unit, from-location and vessel reference getters take no
 * context. Reference-returning getters are @Nullable, so callers must handle a missing unit,
 * location or point of work.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstructionECHold;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkInstruction extends IAbstractWorkInstruction {

    @Nullable
    WorkInstructionMoveKind getMoveKindEnum();

    @Nullable
    WorkInstructionECHold getEcHoldEnum();

    /**
     * Four separate twin flags, split by carry versus lift and fwd versus aft.
     */
    boolean isTwinCarryFwd();

    boolean isTwinCarryAft();

    boolean isTwinLiftFwd();

    boolean isTwinLiftAft();

    boolean isPrioritized();

    boolean isMarkedForFetch();

    boolean isPlanned();

    boolean isSuspended();

    boolean isComplete();

    boolean isPutComplete();

    boolean isCompleteOrPutComplete();

    boolean isCarryReady();

    boolean isCarryUnderway();

    boolean isPlannedToIFT(@NotNull final IEcn4Context ecn4Context);

    boolean isPlannedToFLD(@NotNull final IEcn4Context ecn4Context);

    boolean isPlannedToInvalidLogicalBlock(@NotNull final IEcn4Context ecn4Context);

    /**
     * @return The orientation to which the trolley has to slew (if applicable).
     *         In other words: the required orientation of the TO-side of the current work instruction.
     */
    @Nullable
    LocOrientation getLocOrientationEnum();

    @Nullable
    String getFromVesselBay(@NotNull final IEcn4Context ecn4Context);

    @Nullable
    String getVesselBay(@NotNull final IEcn4Context ecn4Context);

    /**
     * Returns the same DoubleValue<String, String> pair type that
     * IYardShiftCalculator.buildIngressString produces, or null.
     */
    @Nullable
    DoubleValue<String, String> getRowIngressPoint(@NotNull IEcn4Context ecn4Context);

    @Nullable
    IUnit getUnit();

    /**
     * One of two getFromLocType overloads, with and without a context; they are distinct methods,
     * so do not assume they return the same value.
     */
    @Nullable
    Character getFromLocType(@NotNull IEcn4Context ecn4Context);

    @Nullable
    Character getFromLocType();

    @Nullable
    String getFromLocId();

    @Nullable
    String getFromLocSlot();

    @Nullable
    PointOfWork getCurrentPow(@NotNull final IEcn4Context ecn4Context);

    /**
     * Returns a primitive int and takes the Che passed as carrierToExclude, which the caller must
     * always supply.
     */
    int getRehandlesToFetch(@NotNull final IEcn4Context ecn4Context, @NotNull final Che carrierToExclude);

    @Nullable
    String getVesselReference();
}
