/*
 * Declares the shared MetafieldId constants that ECN4 code uses to name fields, grouped into
 * enum-valued fields, natural keys and scheduled task fields. Each constant is an interface field,
 * so it is built once when the interface is initialized, by passing its camel-case name to
 * MetafieldIdFactory.valueOf, and every class that implements or references the interface reads
 * those same instances.
 */
package com.talbero.ecn4.web;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Contains the list of all framework MetafieldId instances used by ECN4.
 */
public interface Ecn4GuiMetafield {
    /**
     * DomainQuery/HLQL metafields
     */
    MetafieldId WORK_ASSIGNMENT_STATUS_ENUM = MetafieldIdFactory.valueOf("workAssignmentStatusEnum");
    /**
     * The string given to valueOf is the identifier itself, so renaming a constant is harmless but
     * changing its string changes which field it names.
     */
    MetafieldId CHE_CHE_KIND_ENUM = MetafieldIdFactory.valueOf("cheCheKindEnum");
    MetafieldId CHE_CHE_STATUS_ENUM = MetafieldIdFactory.valueOf("cheCheStatusEnum");
    MetafieldId CHE_JOB_STEP_STATE_ENUM = MetafieldIdFactory.valueOf("cheJobStepStateEnum");
    MetafieldId CHE_IN_PROGRAM_ENUM = MetafieldIdFactory.valueOf("cheInProgramEnum");
    MetafieldId CHE_OPERATING_MODE_ENUM = MetafieldIdFactory.valueOf("cheOperatingModeEnum");
    MetafieldId WORK_EXECUTION_MOVE_STAGE_ENUM = MetafieldIdFactory.valueOf("workExecutionMoveStageEnum");
    MetafieldId WORK_INSTRUCTION_MOVE_KIND_ENUM = MetafieldIdFactory.valueOf("workInstructionMoveKindEnum");
    MetafieldId WORK_INSTRUCTION_E_C_HOLD_ENUM = MetafieldIdFactory.valueOf("workInstructionECHoldEnum");
    MetafieldId POINT_OF_WORK_DISPATCH_MODE_ENUM = MetafieldIdFactory.valueOf("pointOfWorkDispatchModeEnum");

    /**
     * Natural-key metafields follow, one per entity, each named by an entity prefix plus
     * "NaturalKey".
     */
    MetafieldId WORK_ASSIGNMENT_NATURAL_KEY = MetafieldIdFactory.valueOf("workAssignmentNaturalKey");
    MetafieldId CONTAINER_NATURAL_KEY = MetafieldIdFactory.valueOf("containerNaturalKey");
    MetafieldId TBD_UNIT_NATURAL_KEY = MetafieldIdFactory.valueOf("tbdUnitNaturalKey");
    MetafieldId CHE_NATURAL_KEY = MetafieldIdFactory.valueOf("cheNaturalKey");
    MetafieldId POOL_NATURAL_KEY = MetafieldIdFactory.valueOf("poolNaturalKey");
    MetafieldId POINT_OF_WORK_NATURAL_KEY = MetafieldIdFactory.valueOf("pointOfWorkNaturalKey");
    MetafieldId CRANE_SHIFT_NATURAL_KEY = MetafieldIdFactory.valueOf("craneShiftNaturalKey");
    MetafieldId WORK_QUEUE_NATURAL_KEY = MetafieldIdFactory.valueOf("workQueueNaturalKey");
    MetafieldId WORK_INSTRUCTION_NATURAL_KEY = MetafieldIdFactory.valueOf("workInstructionNaturalKey");
    MetafieldId REF_DATA_EQUIPMENT_TYPE_NATURAL_KEY = MetafieldIdFactory.valueOf("refDataEquipmentTypeNaturalKey");
    MetafieldId EC_USER_NATURAL_KEY = MetafieldIdFactory.valueOf("ecUserNaturalKey");
    MetafieldId CAR_NATURAL_KEY = MetafieldIdFactory.valueOf("carNaturalKey");

    /**
     * Scheduled task metafields
     */
    MetafieldId TASK_ID = MetafieldIdFactory.valueOf("taskId");
    /**
     * Members of the scheduled task group, which like the rest are resolved only through the names
     * passed here.
     */
    MetafieldId GROUP_ID = MetafieldIdFactory.valueOf("groupId");
    MetafieldId TASK_NAME = MetafieldIdFactory.valueOf("taskName");
    MetafieldId POLLING_INTERVAL = MetafieldIdFactory.valueOf("pollingInterval");
    MetafieldId LAST_TASK_EXECUTION = MetafieldIdFactory.valueOf("lastTaskExecution");
    MetafieldId EXECUTION_STATE = MetafieldIdFactory.valueOf("executionState");

}
