// Stand-in for the cache library's EcEventBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached EcEvent objects (domain object EcEvent), used as keys of the value maps the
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
public interface EcEventBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId TIMESTAMP = MetafieldIdFactory.valueOf("timestamp");
    MetafieldId TYPE = MetafieldIdFactory.valueOf("type");
    MetafieldId CHE_ID = MetafieldIdFactory.valueOf("cheId");
    MetafieldId CHE_NAME = MetafieldIdFactory.valueOf("cheName");
    MetafieldId OPERATOR_NAME = MetafieldIdFactory.valueOf("operatorName");
    MetafieldId SUB_TYPE = MetafieldIdFactory.valueOf("subType");
    MetafieldId TYPE_DESCRIPTION = MetafieldIdFactory.valueOf("typeDescription");
    MetafieldId FROM_CHE_ID_NAME = MetafieldIdFactory.valueOf("fromCheIdName");
    MetafieldId TO_CHE_ID_NAME = MetafieldIdFactory.valueOf("toCheIdName");
    MetafieldId UNIT_ID_NAME = MetafieldIdFactory.valueOf("unitIdName");
    MetafieldId POW_NAME = MetafieldIdFactory.valueOf("powName");
    MetafieldId POOL_NAME = MetafieldIdFactory.valueOf("poolName");
    MetafieldId WORK_QUEUE = MetafieldIdFactory.valueOf("workQueue");
    MetafieldId TRAVEL_DISTANCE = MetafieldIdFactory.valueOf("travelDistance");
    MetafieldId MOVE_KIND = MetafieldIdFactory.valueOf("moveKind");
    MetafieldId IS_TWIN_MOVE = MetafieldIdFactory.valueOf("isTwinMove");
    MetafieldId START_DISTANCE = MetafieldIdFactory.valueOf("startDistance");
    MetafieldId WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("workAssignmentGkey");
    MetafieldId WORK_ASSIGNMENT_ID = MetafieldIdFactory.valueOf("workAssignmentId");
    MetafieldId UNIT_REFERENCE = MetafieldIdFactory.valueOf("unitReference");
    MetafieldId TRANSACTION_ID = MetafieldIdFactory.valueOf("transactionId");
    MetafieldId XPS_LOC_TYPE = MetafieldIdFactory.valueOf("xpsLocType");
    MetafieldId LOC_ID = MetafieldIdFactory.valueOf("locId");
    MetafieldId LOC_SLOT = MetafieldIdFactory.valueOf("locSlot");
    MetafieldId XPS_UNLADEN_LOC_TYPE = MetafieldIdFactory.valueOf("xpsUnladenLocType");
    MetafieldId UNLADEN_LOC_ID = MetafieldIdFactory.valueOf("unladenLocId");
    MetafieldId UNLADEN_LOC_SLOT = MetafieldIdFactory.valueOf("unladenLocSlot");
    MetafieldId XPS_LADEN_LOC_TYPE = MetafieldIdFactory.valueOf("xpsLadenLocType");
    MetafieldId LADEN_LOC_ID = MetafieldIdFactory.valueOf("ladenLocId");
    MetafieldId LADEN_LOC_SLOT = MetafieldIdFactory.valueOf("ladenLocSlot");
}
