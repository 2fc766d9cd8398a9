// Stand-in for the cache library's PointOfWorkBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached PointOfWork objects (domain object PointOfWork), used as keys of the value maps the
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
public interface PointOfWorkBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId OWNER_POOL_REFERENCE = MetafieldIdFactory.valueOf("ownerPoolReference");
    MetafieldId NAME = MetafieldIdFactory.valueOf("name");
    MetafieldId CLERK = MetafieldIdFactory.valueOf("clerk");
    MetafieldId VISIT = MetafieldIdFactory.valueOf("visit");
    MetafieldId CHE_ID = MetafieldIdFactory.valueOf("cheId");
    MetafieldId CRANE_WIDTH = MetafieldIdFactory.valueOf("craneWidth");
    MetafieldId PRODUCTION = MetafieldIdFactory.valueOf("production");
    MetafieldId DUAL_PRODUCTION = MetafieldIdFactory.valueOf("dualProduction");
    MetafieldId DISPATCH_MODE = MetafieldIdFactory.valueOf("dispatchMode");
    MetafieldId DOUBLE_CYCLING = MetafieldIdFactory.valueOf("doubleCycling");
    MetafieldId NEED_SEND_VISIT_TO_ABB = MetafieldIdFactory.valueOf("needSendVisitToAbb");
    MetafieldId IS_BULK_RUN_POW = MetafieldIdFactory.valueOf("isBulkRunPow");
    MetafieldId IS_RAIL_POW = MetafieldIdFactory.valueOf("isRailPow");
    MetafieldId DOES_TWO_TWENTIES_LOAD = MetafieldIdFactory.valueOf("doesTwoTwentiesLoad");
    MetafieldId DOES_TWO_TWENTIES_DISCHARGE = MetafieldIdFactory.valueOf("doesTwoTwentiesDischarge");
    MetafieldId IS_DISCHARGING_TO_BUFFER = MetafieldIdFactory.valueOf("isDischargingToBuffer");
    MetafieldId IS_ROAD_POW = MetafieldIdFactory.valueOf("isRoadPow");
    MetafieldId LANE_NAME = MetafieldIdFactory.valueOf("laneName");
    MetafieldId QUAY_ORDER = MetafieldIdFactory.valueOf("quayOrder");
    MetafieldId LOAD_REQUEST = MetafieldIdFactory.valueOf("loadRequest");
    MetafieldId LOAD_ACK = MetafieldIdFactory.valueOf("loadAck");
    MetafieldId YARD_CRANE_1 = MetafieldIdFactory.valueOf("yardCrane1");
    MetafieldId YARD_CRANE_2 = MetafieldIdFactory.valueOf("yardCrane2");
    MetafieldId YARD_CRANE_3 = MetafieldIdFactory.valueOf("yardCrane3");
    MetafieldId YARD_CRANE_4 = MetafieldIdFactory.valueOf("yardCrane4");
    MetafieldId YARD_CRANE_5 = MetafieldIdFactory.valueOf("yardCrane5");
    MetafieldId MAXIMUM_PMS = MetafieldIdFactory.valueOf("maximumPms");
    MetafieldId PUSH_RATE = MetafieldIdFactory.valueOf("pushRate");
    MetafieldId AUTO_PUSH_RATE = MetafieldIdFactory.valueOf("autoPushRate");
    MetafieldId RELATIVE_PRIORITY = MetafieldIdFactory.valueOf("relativePriority");
    MetafieldId VOICE_CHANNEL = MetafieldIdFactory.valueOf("voiceChannel");
    MetafieldId LAST_QUAY_OR_RAIL_ACCESS = MetafieldIdFactory.valueOf("lastQuayOrRailAccess");
    MetafieldId QC_VESSEL_REFERENCE = MetafieldIdFactory.valueOf("qcVesselReference");
    MetafieldId QC_LAST_MOVE_TYPE = MetafieldIdFactory.valueOf("qcLastMoveType");
    MetafieldId QC_VESSEL_BAY = MetafieldIdFactory.valueOf("qcVesselBay");
    MetafieldId ROAD_OBJECTIVE = MetafieldIdFactory.valueOf("roadObjective");
    MetafieldId BUFFER_NAME = MetafieldIdFactory.valueOf("bufferName");
    MetafieldId CRANE_REACH_LEFT = MetafieldIdFactory.valueOf("craneReachLeft");
    MetafieldId CRANE_REACH_RIGHT = MetafieldIdFactory.valueOf("craneReachRight");
    MetafieldId DO_NOT_MAKE_LATE = MetafieldIdFactory.valueOf("doNotMakeLate");
    MetafieldId TERMINAL_CODE = MetafieldIdFactory.valueOf("terminalCode");
    MetafieldId TWIN_PRODUCTION = MetafieldIdFactory.valueOf("twinProduction");
    MetafieldId LAST_DISPATCH_TIME = MetafieldIdFactory.valueOf("lastDispatchTime");
    MetafieldId MINIMUM_PMS = MetafieldIdFactory.valueOf("minimumPms");
    MetafieldId JOB_LIST_PRIORITY = MetafieldIdFactory.valueOf("jobListPriority");
    MetafieldId CHE_WAITING_AT_POW = MetafieldIdFactory.valueOf("cheWaitingAtPow");
    MetafieldId TANDEM_PRODUCTION = MetafieldIdFactory.valueOf("tandemProduction");
    MetafieldId QUAD_PRODUCTION = MetafieldIdFactory.valueOf("quadProduction");
    MetafieldId POW_DRIVE_DIRECTION = MetafieldIdFactory.valueOf("powDriveDirection");
    MetafieldId POW_UNCOMPLETED_WORK_SORT = MetafieldIdFactory.valueOf("powUncompletedWorkSort");
}
