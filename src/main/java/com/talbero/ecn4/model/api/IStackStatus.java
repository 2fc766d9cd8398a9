/*
 * Adds boolean checks and non-null character codes for impediment, height limit, reefer, chassis
 * and protect status to the stack status contract.
 */
package com.talbero.ecn4.model.api;

import org.jetbrains.annotations.NotNull;

public interface IStackStatus extends IAbstractStackStatus {

    public boolean areMenWorking();

    public boolean hasImpediments();

    public boolean isTemporarilyBlocked();

    @NotNull
    Character getImpediment();

    @NotNull
    Character getHeightLimit();

    @NotNull
    Character getReeferStatus();

    @NotNull
    Character getChassisStatus();

    @NotNull
    Character getProtectStatus();
}
