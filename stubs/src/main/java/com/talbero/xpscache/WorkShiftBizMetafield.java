// Stand-in for the cache library's WorkShiftBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached WorkShift objects (domain object WorkShift), used as keys of the value maps the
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
public interface WorkShiftBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId VISIT = MetafieldIdFactory.valueOf("visit");
    MetafieldId OWNER_POW = MetafieldIdFactory.valueOf("ownerPow");
    MetafieldId PRODUCTION = MetafieldIdFactory.valueOf("production");
    MetafieldId DUAL_PRODUCTION = MetafieldIdFactory.valueOf("dualProduction");
    MetafieldId ABOVE_DECK_PENALTY = MetafieldIdFactory.valueOf("aboveDeckPenalty");
    MetafieldId START_TIME = MetafieldIdFactory.valueOf("startTime");
    MetafieldId DURATION = MetafieldIdFactory.valueOf("duration");
    MetafieldId COST = MetafieldIdFactory.valueOf("cost");
    MetafieldId CRANE_OPERATOR = MetafieldIdFactory.valueOf("craneOperator");
    MetafieldId CLERK_1 = MetafieldIdFactory.valueOf("clerk1");
    MetafieldId CLERK_2 = MetafieldIdFactory.valueOf("clerk2");
    MetafieldId CRANE_OPERATOR_LOGIN = MetafieldIdFactory.valueOf("craneOperatorLogin");
    MetafieldId CLERK_1_LOGIN = MetafieldIdFactory.valueOf("clerk1Login");
    MetafieldId RADIO_ID = MetafieldIdFactory.valueOf("radioId");
    MetafieldId NEXT_SHIFT = MetafieldIdFactory.valueOf("nextShift");
    MetafieldId NEXT_SHIFT_PRIORITY = MetafieldIdFactory.valueOf("nextShiftPriority");
    MetafieldId WORK_STATE = MetafieldIdFactory.valueOf("workState");
    MetafieldId BERTH_LOCATION = MetafieldIdFactory.valueOf("berthLocation");
    MetafieldId SHIFT_NAME = MetafieldIdFactory.valueOf("shiftName");
    MetafieldId FIRST_LIFT_TIME = MetafieldIdFactory.valueOf("firstLiftTime");
    MetafieldId LAST_LIFT_TIME = MetafieldIdFactory.valueOf("lastLiftTime");
    MetafieldId TWIN_PRODUCTION = MetafieldIdFactory.valueOf("twinProduction");
    MetafieldId SHIFT_RT_GS = MetafieldIdFactory.valueOf("shiftRTGs");
    MetafieldId SHIFT_FORKS = MetafieldIdFactory.valueOf("shiftForks");
    MetafieldId SHIFT_RTG_ASSIGNMENT = MetafieldIdFactory.valueOf("shiftRTGAssignment");
    MetafieldId SHIFT_FORK_ASSIGNMENT = MetafieldIdFactory.valueOf("shiftForkAssignment");
    MetafieldId SHIFT_RTG_FOLLOW_QC = MetafieldIdFactory.valueOf("shiftRTGFollowQC");
    MetafieldId SHIFT_FORK_FOLLOW_QC = MetafieldIdFactory.valueOf("shiftForkFollowQC");
    MetafieldId TANDEM_PRODUCTION = MetafieldIdFactory.valueOf("tandemProduction");
    MetafieldId QUAD_PRODUCTION = MetafieldIdFactory.valueOf("quadProduction");
}
