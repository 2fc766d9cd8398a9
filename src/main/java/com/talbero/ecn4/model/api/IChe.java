/*
 * Extends the CHE data contract with typed views. It adds enum forms of the kind, lane, operating
 * mode and accepted chassis type, the EC state, and lookups of current work assignments that need
 * an IDataProvider passed in. The enum getters and the single current assignment are marked
 * @Nullable, while getECState and the list form are marked @NotNull.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.xpscache.constants.CheAcceptsChassisType;
import com.talbero.xpscache.constants.CheLane;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API for a CHE.
 */
public interface IChe extends IAbstractChe {

    @NotNull CheECState getECState();

    @Nullable CheKind getCheKindEnum();

    @Nullable CheLane getCheLaneEnum();

    @Nullable CheOperatingMode getCheOperatingModeEnum();

    @Nullable CheAcceptsChassisType getCheAcceptsChassisTypeEnum();

    @Nullable
    WorkAssignment getCurrentWorkAssignment(@NotNull final IDataProvider dataProvider);

    @NotNull List<WorkAssignment> getCurrentWorkAssignments(@NotNull IDataProvider dataProvider);

    boolean isWantsToQuit();
}
