// Stand-in for the cache library's WorkInstructionBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached WorkInstruction objects (domain object WorkInstruction), used as keys of the value maps the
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
public interface WorkInstructionBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId CONTAINER_GKEY = MetafieldIdFactory.valueOf("containerGkey");
    MetafieldId CONTAINER_PKEY = MetafieldIdFactory.valueOf("containerPkey");
    MetafieldId TBD_GKEY = MetafieldIdFactory.valueOf("tbdGkey");
    MetafieldId TBD_PKEY = MetafieldIdFactory.valueOf("tbdPkey");
    MetafieldId MOVE_NUMBER = MetafieldIdFactory.valueOf("moveNumber");
    MetafieldId TRAN_GKEY = MetafieldIdFactory.valueOf("tranGkey");
    MetafieldId QUEUE_REFERENCE = MetafieldIdFactory.valueOf("queueReference");
    MetafieldId TIME_STAMP = MetafieldIdFactory.valueOf("timeStamp");
    MetafieldId SEQUENCE = MetafieldIdFactory.valueOf("sequence");
    MetafieldId RANGE_REFERENCE = MetafieldIdFactory.valueOf("rangeReference");
    MetafieldId EC_HOLD = MetafieldIdFactory.valueOf("ecHold");
    MetafieldId INTENDED_CHE_ID = MetafieldIdFactory.valueOf("intendedCheId");
    MetafieldId MOVE_KIND = MetafieldIdFactory.valueOf("moveKind");
    MetafieldId CARRIER_LOC_TYPE = MetafieldIdFactory.valueOf("carrierLocType");
    MetafieldId CARRIER_LOC_ID = MetafieldIdFactory.valueOf("carrierLocId");
    MetafieldId LOC_TYPE = MetafieldIdFactory.valueOf("locType");
    MetafieldId LOC_ID = MetafieldIdFactory.valueOf("locId");
    MetafieldId LOC_SLOT = MetafieldIdFactory.valueOf("locSlot");
    MetafieldId LOC_ORIENTATION = MetafieldIdFactory.valueOf("locOrientation");
    MetafieldId LOC_SLOT_ON_CARRIAGE = MetafieldIdFactory.valueOf("locSlotOnCarriage");
    MetafieldId PLANNER_ID = MetafieldIdFactory.valueOf("plannerId");
    MetafieldId PLAN_TIME = MetafieldIdFactory.valueOf("planTime");
    MetafieldId HISTORY_POW_REFERENCE = MetafieldIdFactory.valueOf("historyPowReference");
    MetafieldId HISTORY_CARRY_DISTANCE = MetafieldIdFactory.valueOf("historyCarryDistance");
    MetafieldId TRUCK_VISIT_REFERENCE = MetafieldIdFactory.valueOf("truckVisitReference");
    MetafieldId MODIFIER_ID = MetafieldIdFactory.valueOf("modifierId");
    MetafieldId MODIFIED_TIME = MetafieldIdFactory.valueOf("modifiedTime");
    MetafieldId CONF_MOVE_STAGE = MetafieldIdFactory.valueOf("confMoveStage");
    MetafieldId CREATED_BY_TOOL = MetafieldIdFactory.valueOf("createdByTool");
    MetafieldId ESTIMATED_MOVE_TIME = MetafieldIdFactory.valueOf("estimatedMoveTime");
    MetafieldId SERVICE_ORDER = MetafieldIdFactory.valueOf("serviceOrder");
    MetafieldId POOL_LEVEL = MetafieldIdFactory.valueOf("poolLevel");
    MetafieldId HISTORY_POOL_REF = MetafieldIdFactory.valueOf("historyPoolRef");
    MetafieldId CHASSIS_TYPE = MetafieldIdFactory.valueOf("chassisType");
    MetafieldId ORIGINAL_FROM_QUAL = MetafieldIdFactory.valueOf("originalFromQual");
    MetafieldId ASSIGNED_CHASS_ID = MetafieldIdFactory.valueOf("assignedChassId");
    MetafieldId DECKING_RESTRICT = MetafieldIdFactory.valueOf("deckingRestrict");
    MetafieldId TWIN_WITH = MetafieldIdFactory.valueOf("twinWith");
    MetafieldId SUSPEND_STATE = MetafieldIdFactory.valueOf("suspendState");
    MetafieldId EC_STATE_FETCH = MetafieldIdFactory.valueOf("ecStateFetch");
    MetafieldId EC_STATE_DISPATCH_REQUEST = MetafieldIdFactory.valueOf("ecStateDispatchRequest");
    MetafieldId EC_STATE_ITV_DISPATCH_REQUEST = MetafieldIdFactory.valueOf("ecStateItvDispatchRequest");
    MetafieldId TWIN_INTENDED_FETCH = MetafieldIdFactory.valueOf("twinIntendedFetch");
    MetafieldId TWIN_INTENDED_CARRY = MetafieldIdFactory.valueOf("twinIntendedCarry");
    MetafieldId TWIN_INTENDED_PUT = MetafieldIdFactory.valueOf("twinIntendedPut");
    MetafieldId IS_LOCKED = MetafieldIdFactory.valueOf("isLocked");
    MetafieldId IS_CONFIRMED = MetafieldIdFactory.valueOf("isConfirmed");
    MetafieldId IS_DEFINITE_MOVE = MetafieldIdFactory.valueOf("isDefiniteMove");
    MetafieldId IS_INCREMENT_CRANE_LANE = MetafieldIdFactory.valueOf("isIncrementCraneLane");
    MetafieldId IS_BEING_DELETED = MetafieldIdFactory.valueOf("isBeingDeleted");
    MetafieldId IS_SHOULD_BE_SENT = MetafieldIdFactory.valueOf("isShouldBeSent");
    MetafieldId IS_SEQUENCED_BY_PWP = MetafieldIdFactory.valueOf("isSequencedByPwp");
    MetafieldId IS_IGNORE_GATE_HOLD = MetafieldIdFactory.valueOf("isIgnoreGateHold");
    MetafieldId WORK_EXECUTION_GKEY = MetafieldIdFactory.valueOf("workExecutionGkey");
    MetafieldId GATE_TRUCK_LICENSE = MetafieldIdFactory.valueOf("gateTruckLicense");
    MetafieldId GATE_BAT_NUMBER = MetafieldIdFactory.valueOf("gateBatNumber");
    MetafieldId GATE_DOOR_DIRECTION = MetafieldIdFactory.valueOf("gateDoorDirection");
    MetafieldId GATE_POSITION_ON_TRUCK = MetafieldIdFactory.valueOf("gatePositionOnTruck");
    MetafieldId GATE_TRUCK_VISIT_GKEY = MetafieldIdFactory.valueOf("gateTruckVisitGkey");
    MetafieldId GATE_TRUCK_TRANSACTION_GKEY = MetafieldIdFactory.valueOf("gateTruckTransactionGkey");
    MetafieldId IS_SWAPPABLE_DELIVERY = MetafieldIdFactory.valueOf("isSwappableDelivery");
    MetafieldId IS_N4_PICKED_QUEUE = MetafieldIdFactory.valueOf("isN4PickedQueue");
    MetafieldId GATE_TRAN_SEQ = MetafieldIdFactory.valueOf("gateTranSeq");
    MetafieldId IS_WATER_SIDE = MetafieldIdFactory.valueOf("isWaterSide");
    MetafieldId IS_TANDEM_WITH_NEXT = MetafieldIdFactory.valueOf("isTandemWithNext");
    MetafieldId IS_TANDEM_WITH_PREVIOUS = MetafieldIdFactory.valueOf("isTandemWithPrevious");
    MetafieldId ACTUAL_SEQUENCE = MetafieldIdFactory.valueOf("actualSequence");
    MetafieldId ACTUAL_VESSEL_TWIN = MetafieldIdFactory.valueOf("actualVesselTwin");
    MetafieldId HISTORY_START_DISTANCE = MetafieldIdFactory.valueOf("historyStartDistance");
    MetafieldId IS_STRICT_LOAD = MetafieldIdFactory.valueOf("isStrictLoad");
    MetafieldId NOMINATED_CHE = MetafieldIdFactory.valueOf("nominatedChe");
    MetafieldId TZ_ARRIVAL_TIME = MetafieldIdFactory.valueOf("tzArrivalTime");
    MetafieldId XPS_OBJECT_VERSION = MetafieldIdFactory.valueOf("xpsObjectVersion");
    MetafieldId EMT_TIME_HORIZON_MIN = MetafieldIdFactory.valueOf("emtTimeHorizonMin");
    MetafieldId CAN_PAIR = MetafieldIdFactory.valueOf("canPair");
    MetafieldId PAIR_WITH = MetafieldIdFactory.valueOf("pairWith");
    MetafieldId IS_BIM_SWAPPABLE = MetafieldIdFactory.valueOf("isBIMSwappable");
    MetafieldId HAS_ACTIVE_ALARM = MetafieldIdFactory.valueOf("hasActiveAlarm");
}
