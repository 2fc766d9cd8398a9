// Stand-in for the cache library's WorkQueueBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached WorkQueue objects (domain object WorkQueue), used as keys of the value maps the
 * domain object factories build and read. The header fields (G_KEY, TABLE_ID, P_KEY, ENTITY_NAME,
 * OBJECT_VERSION) are inherited from {@link XpsObjectSharedBizMetafield}.
 * <p/>
 * Naming rule (all *BizMetafield interfaces): the field name of a constant is the name of the domain
 * object's field without its leading underscore, which is the constant in lowerCamelCase (G_KEY -> "gKey",
 * WORK_EXECUTION_GKEY -> "workExecutionGkey") except where the field keeps capitals of an abbreviation
 * (IS_BIM_SWAPPABLE -> "isBIMSwappable", TBDU_EQUIP_ID -> "tbduEquipID", USERA -> "userA"). The same
 * constant name means the same field name in every interface. Seed data files name fields by these
 * strings.
 */
public interface WorkQueueBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId OBJECT_ORDER = MetafieldIdFactory.valueOf("objectOrder");
    MetafieldId TYPE = MetafieldIdFactory.valueOf("type");
    MetafieldId FISSION = MetafieldIdFactory.valueOf("fission");
    MetafieldId FIRST_RELATED_SHIFT = MetafieldIdFactory.valueOf("firstRelatedShift");
    MetafieldId LOCATION_QUALIFIER = MetafieldIdFactory.valueOf("locationQualifier");
    MetafieldId LOCATION = MetafieldIdFactory.valueOf("location");
    MetafieldId CODE = MetafieldIdFactory.valueOf("code");
    MetafieldId DECK = MetafieldIdFactory.valueOf("deck");
    MetafieldId ROW = MetafieldIdFactory.valueOf("row");
    MetafieldId NAME = MetafieldIdFactory.valueOf("name");
    MetafieldId DELETE_READINESS_TIME = MetafieldIdFactory.valueOf("deleteReadinessTime");
    MetafieldId DOUBLE_CYCLE_FROM_SEQUENCE = MetafieldIdFactory.valueOf("doubleCycleFromSequence");
    MetafieldId NOTE = MetafieldIdFactory.valueOf("note");
    MetafieldId COMPUTED_20S_PROJECTION_COUNT = MetafieldIdFactory.valueOf("computed20sProjectionCount");
    MetafieldId COMPUTED_40S_PROJECTION_COUNT = MetafieldIdFactory.valueOf("computed40sProjectionCount");
    MetafieldId VESSEL_LCG = MetafieldIdFactory.valueOf("vesselLcg");
    MetafieldId DOUBLE_CYCLE_TO_SEQUENCE = MetafieldIdFactory.valueOf("doubleCycleToSequence");
    MetafieldId DOUBLE_CYCLE_COMPANION = MetafieldIdFactory.valueOf("doubleCycleCompanion");
    MetafieldId USE_PRODUCTIVITY = MetafieldIdFactory.valueOf("useProductivity");
    MetafieldId PRODUCTIVITY = MetafieldIdFactory.valueOf("productivity");
    MetafieldId DUAL_PRODUCTIVITY = MetafieldIdFactory.valueOf("dualProductivity");
    MetafieldId ABS_BERTH_CALL_SLAVE_ID = MetafieldIdFactory.valueOf("absBerthCallSlaveId");
    MetafieldId MAXIMUM_TEU_CAP = MetafieldIdFactory.valueOf("maximumTeuCap");
    MetafieldId PERCENT_CAP_TO_START_PRIORITY = MetafieldIdFactory.valueOf("percentCapToStartPriority");
    MetafieldId PENALTY_FOR_EXCEEDING_PER_CAP = MetafieldIdFactory.valueOf("penaltyForExceedingPerCap");
    MetafieldId TWIN_PRODUCTIVITY = MetafieldIdFactory.valueOf("twinProductivity");
    MetafieldId TLS_WQ_SORT_KEY = MetafieldIdFactory.valueOf("tlsWqSortKey");
    MetafieldId TLS_WQ_ID_KEY = MetafieldIdFactory.valueOf("tlsWqIdKey");
    MetafieldId QHAS_W_IS_SENT_TO_TLS = MetafieldIdFactory.valueOf("qhasWIsSentToTLS");
    MetafieldId Q_SAVE_COMPLETED_MOVES = MetafieldIdFactory.valueOf("qSaveCompletedMoves");
    MetafieldId Q_IS_BLUE = MetafieldIdFactory.valueOf("qIsBlue");
    MetafieldId Q_PERMANENT = MetafieldIdFactory.valueOf("qPermanent");
    MetafieldId Q_SERVICE_ORDER_QUEUE = MetafieldIdFactory.valueOf("qServiceOrderQueue");
    MetafieldId Q_ALLOW_CNTR_40 = MetafieldIdFactory.valueOf("qAllowCntr40");
    MetafieldId Q_ALLOW_CNTR_20 = MetafieldIdFactory.valueOf("qAllowCntr20");
    MetafieldId Q_MANUAL_SEQUENCE_MODE = MetafieldIdFactory.valueOf("qManualSequenceMode");
    MetafieldId Q_YARD_LOADBACK_QUEUE = MetafieldIdFactory.valueOf("qYardLoadbackQueue");
    MetafieldId TANDEM_PRODUCTIVITY = MetafieldIdFactory.valueOf("tandemProductivity");
    MetafieldId QUAD_PRODUCTIVITY = MetafieldIdFactory.valueOf("quadProductivity");
    MetafieldId DRIVE_INSTRUCTION_PLANNED_COUNT = MetafieldIdFactory.valueOf("driveInstructionPlannedCount");
    MetafieldId DRIVE_INSTRUCTION_UNDERWAY_COUNT = MetafieldIdFactory.valueOf("driveInstructionUnderwayCount");
}
