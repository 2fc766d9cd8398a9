// Stand-in for the cache library's WorkExecutionBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached WorkExecution objects (domain object WorkExecution), used as keys of the value maps the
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
public interface WorkExecutionBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId YARD_SHIFT_TARGET = MetafieldIdFactory.valueOf("yardShiftTarget");
    MetafieldId SET_ASIDE = MetafieldIdFactory.valueOf("setAside");
    MetafieldId MESSAGE_REFERENCE = MetafieldIdFactory.valueOf("messageReference");
    MetafieldId CHE_DISPATCH_ORDER = MetafieldIdFactory.valueOf("cheDispatchOrder");
    MetafieldId TRUCK_CHE_DISPATCH_ORDER = MetafieldIdFactory.valueOf("truckCheDispatchOrder");
    MetafieldId CRANE_LANE = MetafieldIdFactory.valueOf("craneLane");
    MetafieldId MOVE_STAGE = MetafieldIdFactory.valueOf("moveStage");
    MetafieldId CONF_MOVE_STAGE = MetafieldIdFactory.valueOf("confMoveStage");
    MetafieldId IS_EXECUTABLE = MetafieldIdFactory.valueOf("isExecutable");
    MetafieldId IS_BEING_REHANDLED = MetafieldIdFactory.valueOf("isBeingRehandled");
    MetafieldId IS_ASC_ABORTED_ONCE_ALREADY = MetafieldIdFactory.valueOf("isAscAbortedOnceAlready");
    MetafieldId FETCH_CHE_ID = MetafieldIdFactory.valueOf("fetchCheId");
    MetafieldId CARRY_CHE_ID = MetafieldIdFactory.valueOf("carryCheId");
    MetafieldId PUT_CHE_ID = MetafieldIdFactory.valueOf("putCheId");
    MetafieldId FETCH_CHE_NAME = MetafieldIdFactory.valueOf("fetchCheName");
    MetafieldId CARRY_CHE_NAME = MetafieldIdFactory.valueOf("carryCheName");
    MetafieldId PUT_CHE_NAME = MetafieldIdFactory.valueOf("putCheName");
    MetafieldId HISTORY_DISCHARGE_TIME = MetafieldIdFactory.valueOf("historyDischargeTime");
    MetafieldId HISTORY_FETCH_TIME = MetafieldIdFactory.valueOf("historyFetchTime");
    MetafieldId HISTORY_PUT_TIME = MetafieldIdFactory.valueOf("historyPutTime");
    MetafieldId HISTORY_DISPATCH_TIME = MetafieldIdFactory.valueOf("historyDispatchTime");
    MetafieldId HISTORY_CARRY_COMPLETE_TIME = MetafieldIdFactory.valueOf("historyCarryCompleteTime");
    MetafieldId CARRY_CHE_FETCH_READY_TIME = MetafieldIdFactory.valueOf("carryCheFetchReadyTime");
    MetafieldId CARRY_CHE_PUT_READY_TIME = MetafieldIdFactory.valueOf("carryChePutReadyTime");
    MetafieldId CARRY_CHE_DISPATCH_TIME = MetafieldIdFactory.valueOf("carryCheDispatchTime");
    MetafieldId FETCH_CHE_DISPATCH_TIME = MetafieldIdFactory.valueOf("fetchCheDispatchTime");
    MetafieldId PUT_CHE_DISPATCH_TIME = MetafieldIdFactory.valueOf("putCheDispatchTime");
    MetafieldId CARRY_CHE_EST_FETCH_READY_TIME = MetafieldIdFactory.valueOf("carryCheEstFetchReadyTime");
    MetafieldId CARRY_CHE_EST_PUT_READY_TIME = MetafieldIdFactory.valueOf("carryCheEstPutReadyTime");
    MetafieldId HISTORY_CARRY_DISTANCE = MetafieldIdFactory.valueOf("historyCarryDistance");
    MetafieldId HISTORY_FETCH_CHE_DISTANCE = MetafieldIdFactory.valueOf("historyFetchCheDistance");
    MetafieldId HISTORY_PUT_CHE_DISTANCE = MetafieldIdFactory.valueOf("historyPutCheDistance");
    MetafieldId HISTORY_CARRY_CHE_DISTANCE = MetafieldIdFactory.valueOf("historyCarryCheDistance");
    MetafieldId EC_STATE_DISPATCH = MetafieldIdFactory.valueOf("ecStateDispatch");
    MetafieldId EC_STATE_ITV_DISPATCH = MetafieldIdFactory.valueOf("ecStateItvDispatch");
    MetafieldId TWIN_EXECUTED_FETCH = MetafieldIdFactory.valueOf("twinExecutedFetch");
    MetafieldId TWIN_EXECUTED_CARRY = MetafieldIdFactory.valueOf("twinExecutedCarry");
    MetafieldId TWIN_EXECUTED_PUT = MetafieldIdFactory.valueOf("twinExecutedPut");
    MetafieldId HISTORY_REHANDLE_COUNT = MetafieldIdFactory.valueOf("historyRehandleCount");
    MetafieldId CHE = MetafieldIdFactory.valueOf("che");
    MetafieldId TRUCK_CHE = MetafieldIdFactory.valueOf("truckChe");
    MetafieldId CHE_WORK_ASSIGNMENT_PKEY = MetafieldIdFactory.valueOf("cheWorkAssignmentPkey");
    MetafieldId ITV_WORK_ASSIGNMENT_PKEY = MetafieldIdFactory.valueOf("itvWorkAssignmentPkey");
    MetafieldId CRANE_LANE_TIER = MetafieldIdFactory.valueOf("craneLaneTier");
    MetafieldId TANDEM_EXECUTED_FETCH = MetafieldIdFactory.valueOf("tandemExecutedFetch");
    MetafieldId TANDEM_EXECUTED_PUT = MetafieldIdFactory.valueOf("tandemExecutedPut");
    MetafieldId SET_FETCH = MetafieldIdFactory.valueOf("setFetch");
    MetafieldId SET_BYPASS = MetafieldIdFactory.valueOf("setBypass");
    MetafieldId SET_SYSTEM_BYPASS = MetafieldIdFactory.valueOf("setSystemBypass");
    MetafieldId SET_AUTO_CHE_FETCH = MetafieldIdFactory.valueOf("setAutoCheFetch");
    MetafieldId NOMINATED_CHE = MetafieldIdFactory.valueOf("nominatedChe");
    MetafieldId SET_COMPLETE_MOVE = MetafieldIdFactory.valueOf("setCompleteMove");
    MetafieldId IS_N4_TO_COMPLETE_MOVE = MetafieldIdFactory.valueOf("isN4ToCompleteMove");
}
