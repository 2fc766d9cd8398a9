// Stand-in for the cache library's ContainerMovementBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached ContainerMovement objects (domain object ContainerMovement), used as keys of the value maps the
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
public interface ContainerMovementBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId LOC_TYPE = MetafieldIdFactory.valueOf("locType");
    MetafieldId LOC_ID = MetafieldIdFactory.valueOf("locId");
    MetafieldId LOC_SLOT = MetafieldIdFactory.valueOf("locSlot");
    MetafieldId LOC_ORIENTATION = MetafieldIdFactory.valueOf("locOrientation");
    MetafieldId LOC_PDS_COORDINATES = MetafieldIdFactory.valueOf("locPdsCoordinates");
    MetafieldId CORRECTION_ONLY = MetafieldIdFactory.valueOf("correctionOnly");
    MetafieldId HAS_MOVE_INFO = MetafieldIdFactory.valueOf("hasMoveInfo");
    MetafieldId MOVE_KIND = MetafieldIdFactory.valueOf("moveKind");
    MetafieldId DIST_TO_START = MetafieldIdFactory.valueOf("distToStart");
    MetafieldId DIST_OF_CARRY = MetafieldIdFactory.valueOf("distOfCarry");
    MetafieldId TIME_CARRY_COMPLETE = MetafieldIdFactory.valueOf("timeCarryComplete");
    MetafieldId TIME_DISPATCH = MetafieldIdFactory.valueOf("timeDispatch");
    MetafieldId TIME_FETCH = MetafieldIdFactory.valueOf("timeFetch");
    MetafieldId TIME_DISCHARGE = MetafieldIdFactory.valueOf("timeDischarge");
    MetafieldId TIME_PUT = MetafieldIdFactory.valueOf("timePut");
    MetafieldId TIME_CARRY_CHE_FETCH_READY = MetafieldIdFactory.valueOf("timeCarryCheFetchReady");
    MetafieldId TIME_CARRY_CHE_PUT_READY = MetafieldIdFactory.valueOf("timeCarryChePutReady");
    MetafieldId TIME_CARRY_CHE_DISPATCH = MetafieldIdFactory.valueOf("timeCarryCheDispatch");
    MetafieldId REHANDLE_COUNT = MetafieldIdFactory.valueOf("rehandleCount");
    MetafieldId TWIN_FETCH = MetafieldIdFactory.valueOf("twinFetch");
    MetafieldId TWIN_CARRY = MetafieldIdFactory.valueOf("twinCarry");
    MetafieldId TWIN_PUT = MetafieldIdFactory.valueOf("twinPut");
    MetafieldId SERVICE_ORDER = MetafieldIdFactory.valueOf("serviceOrder");
    MetafieldId CHE_INDEX_FETCH = MetafieldIdFactory.valueOf("cheIndexFetch");
    MetafieldId CHE_INDEX_CARRY = MetafieldIdFactory.valueOf("cheIndexCarry");
    MetafieldId CHE_INDEX_PUT = MetafieldIdFactory.valueOf("cheIndexPut");
    MetafieldId WI_POW = MetafieldIdFactory.valueOf("wiPow");
    MetafieldId LOC_SLOT_ON_CARRIAGE = MetafieldIdFactory.valueOf("locSlotOnCarriage");
}
