/*
 * Serves as the single access point from which domain code obtains the mapper for each kind of
 * yard entity, plus the equipment queue manager. Domain interfaces such as IPointOfWork, IPool,
 * ITbdUnit, IUnit and IWorkQueue take an IDataProvider argument. They resolve related objects
 * through these accessors instead of holding the mapper themselves. Every getter is annotated
 * @NotNull, so callers can use the result without a null check.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.equipment.api.IEquipmentQueueManager;
import com.talbero.ecn4.mapper.api.ICarMapper;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IDialogBasedCntrFilterMapper;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.mapper.api.IEcUserMapper;
import com.talbero.ecn4.mapper.api.IEquipmentTypeMapper;
import com.talbero.ecn4.mapper.api.IMoveKindAllowedMapper;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.mapper.api.IPoolMapper;
import com.talbero.ecn4.mapper.api.ISharedParameterMapper;
import com.talbero.ecn4.mapper.api.IStackStatusMapper;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.ITransferPointMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.IWorkQueueMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;

import org.jetbrains.annotations.NotNull;

/**
 * The interface declares only getters and no setters, so each implementation decides how its
 * mappers are created and wired.
 */
public interface IDataProvider {

    @NotNull
    IWorkAssignmentMapper getWorkAssignmentMapper();

    @NotNull
    IContainerMapper getContainerMapper();

    @NotNull
    IContainerPositionMapper getContainerPositionMapper();

    @NotNull
    ITbdUnitMapper getTbdUnitMapper();

    @NotNull
    ICheMapper getCheMapper();

    @NotNull
    ICheECStateMapper getCheECStateMapper();

    @NotNull
    IPoolMapper getPoolMapper();

    @NotNull
    IPointOfWorkMapper getPointOfWorkMapper();


    @NotNull
    IWorkShiftMapper getWorkShiftMapper();

    @NotNull
    IWorkQueueMapper getWorkQueueMapper();

    @NotNull
    IWorkInstructionMapper getWorkInstructionMapper();

    @NotNull
    IWorkExecutionMapper getWorkExecutionMapper();

    @NotNull
    IEquipmentTypeMapper getEquipmentTypeMapper();

    @NotNull
    IEcEventMapper getEcEventMapper();

    @NotNull
    IEcUserMapper getEcUserMapper();

    @NotNull
    IStackStatusMapper getStackStatusMapper();

    @NotNull
    ISharedParameterMapper getSharedParameterMapper();


    @NotNull
    ICheZoneMapper getCheZoneMapper();


    /**
     * Returns an IDialogBasedCntrFilterMapper even though the method name does not follow that
     * type's name, so search by return type when looking for this mapper.
     */
    @NotNull
    IDialogBasedCntrFilterMapper getStowFactorFilterMapper();

    /**
     * The only accessor here that returns a manager rather than a mapper; its type comes from the
     * equipment package, not the mapper package.
     */
    @NotNull
    IEquipmentQueueManager getEquipmentQueueManager();

    @NotNull
    ITransferPointMapper getTransferPointMapper();

    @NotNull
    ICarMapper getCarMapper();

    @NotNull
    IMoveKindAllowedMapper getMoveKindAllowedMapper();

}
