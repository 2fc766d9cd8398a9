/*
 * Adds typed readings to a CHE's EC state. The program, CHE status and job step state come as
 * @Nullable enums, while trailer attachment and availability are primitive booleans and so can
 * never be null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;

import org.jetbrains.annotations.Nullable;

/**
 * API for a CHE's EC state.
 */
public interface ICheECState extends IAbstractCheECState {

    @Nullable XmlRdtProgramType getInProgramEnum();

    @Nullable CheStatus getCheStatusEnum();

    @Nullable JobStepStatus getJobStepStateEnum();

    boolean isTrailerAttached();

    boolean isAttachedToSpecificTrailer();

    boolean isTrailerStatusUnknown();

    boolean isAvailable();
}
