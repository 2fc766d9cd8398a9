package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.EquipmentType;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface for domain objects that may trade as Units, i.e Container and TbdUnit. Note that this interface defines a common set of attributes which should
 * be implemented by applicable domain objects, but it does not enforce anything.
 */
public interface IUnit extends IDomainObject {

    /**
     * Returns the containers equipment ID.
     **/
    public String getEquipmentId();


    /**
     * The return may be null, since it is a boxed Long.
     */
    public Long getWeight();


    public String getLineOperator();

    public String getTruckLicense();

    public String getCondition();

    public String getRemarks();

    /**
     * Returns the equipment type.
     */
    public String getEquipmentType();

    /**
     * The overload that takes a data provider resolves the type code into an EquipmentType object.
     */
    public EquipmentType getEquipmentType(@NotNull final IDataProvider dataProvider);

    public NominalLength getNominalLength(@NotNull final IDataProvider dataProvider);

    /**
     * Orientation as an enum, unlike the raw Long orientation on positionables.
     */
    public LocOrientation getLocOrientationEnum();

    /**
     * Returns the ISO group. The ISO Group is also referred to as Equipment Type.
     */
    public String getISOGroup(@NotNull IDataProvider dataProvider);

    /**
     * Compares this unit with another unit by their keys.
     */
    public boolean equalsByKeyUnit(@Nullable final IUnit otherIdentifiable);

    /**
     * Gets the next Work Instruction for this TBD Unit, or null if there is none.
     */
    @Nullable
    public WorkInstruction getNextWorkInstruction(@NotNull final IDataProvider dataProvider);

    /**
     * Gets the active Work Instruction for this TBD Unit, or null if there is none.
     */
    @Nullable
    public WorkInstruction getActiveWorkInstruction(@NotNull final IDataProvider dataProvider);

    /**
     * Gets the most recent Work Instruction for this TBD Unit, or null if there is none.
     */
    @Nullable
    public WorkInstruction getLastWorkInstruction(@NotNull final IDataProvider dataProvider);

    /**
     * Return all of the work instructions for this TBD Unit, sorted first by MoveStage and then by MoveNumber.
     * Maybe an empty list but never null;
     */
    @NotNull
    public List<WorkInstruction> getWorkInstructionsByMoveStageAndMoveNumber(@NotNull final IDataProvider dataProvider);

    /**
     * Return all the active work instructions for this TBD Unit, sorted first by MoveStage, then by MoveNumber.
     * May be an empty list but never null.
     */
    @NotNull
    public List<WorkInstruction> getActiveWorkInstructionsByMoveStageAndMoveNumber(@NotNull final IDataProvider dataProvider);

    /**
     * Return all of the work instructions for this TBD Unit, sorted first by MoveNumber.
     * Maybe an empty list but never null;
     */
    @NotNull
    public List<WorkInstruction> getWorkInstructionsByMoveNumber(@NotNull final IDataProvider dataProvider);

    /**
     * Return all of the work instructions for this TBD Unit, sorted first by reverse MoveStage.
     * Maybe an empty list but never null;
     */
    @NotNull
    public List<WorkInstruction> getWorkInstructionsByReverseMoveStage(@NotNull final IDataProvider dataProvider);

    /**
     * Lets callers tell a Container from a TbdUnit, since both implement this interface.
     */
    public boolean isAContainer();

    /**
     * May be null when no incompatibility reason is set.
     */
    @Nullable
    public CarrierIncompatibilityReason getCarrierIncompatibilityReasonEnum();

    /**
     * May be null when no rail cone status is set.
     */
    @Nullable
    public RailConeStatus getRailConeStatusEnum();


    /**
     * Takes the context because the slot may be derived and not simply stored.
     */
    @Nullable
    public String getLocSlot(@NotNull final IEcn4Context ecn4Context);

}
