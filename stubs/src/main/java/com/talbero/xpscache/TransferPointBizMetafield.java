// Stand-in for the cache library's TransferPointBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached TransferPoint objects (domain object TransferPoint), used as keys of the value maps the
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
public interface TransferPointBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId NAME = MetafieldIdFactory.valueOf("name");
    MetafieldId TYPE = MetafieldIdFactory.valueOf("type");
    MetafieldId BLOCK_NAME = MetafieldIdFactory.valueOf("blockName");
    MetafieldId TP_NUMBER = MetafieldIdFactory.valueOf("tpNumber");
    MetafieldId CLAIM_OWNER = MetafieldIdFactory.valueOf("claimOwner");
    MetafieldId FUTURE_RESERVATION_OWNER = MetafieldIdFactory.valueOf("futureReservationOwner");
    MetafieldId FUTURE_RESERVATION_TIME = MetafieldIdFactory.valueOf("futureReservationTime");
    MetafieldId IMMEDIATE_RESERVATION_OWNER = MetafieldIdFactory.valueOf("immediateReservationOwner");
    MetafieldId OCCUPANT_CHE = MetafieldIdFactory.valueOf("occupantChe");
    MetafieldId ASSIGNABLE = MetafieldIdFactory.valueOf("assignable");
    MetafieldId BLOCKED = MetafieldIdFactory.valueOf("blocked");
    MetafieldId RESERVATION_SENT = MetafieldIdFactory.valueOf("reservationSent");
    MetafieldId RESERVATION_GRANTED = MetafieldIdFactory.valueOf("reservationGranted");
    MetafieldId DIRECTION = MetafieldIdFactory.valueOf("direction");
    MetafieldId STACKING = MetafieldIdFactory.valueOf("stacking");
    MetafieldId ENLARGEMENT = MetafieldIdFactory.valueOf("enlargement");
    MetafieldId TWIN_CARRY = MetafieldIdFactory.valueOf("twinCarry");
    MetafieldId ENLARGEABLE = MetafieldIdFactory.valueOf("enlargeable");
    MetafieldId GROUP_NAME = MetafieldIdFactory.valueOf("groupName");
}
