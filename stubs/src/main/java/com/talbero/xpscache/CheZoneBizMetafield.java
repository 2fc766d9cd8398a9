// Stand-in for the cache library's CheZoneBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached CheZone objects (domain object CheZone), used as keys of the value maps the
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
public interface CheZoneBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId CHE_ID = MetafieldIdFactory.valueOf("cheId");
    MetafieldId SEL_BLOCK = MetafieldIdFactory.valueOf("selBlock");
    MetafieldId SEL_FIRST_ROW = MetafieldIdFactory.valueOf("selFirstRow");
    MetafieldId SEL_LAST_ROW = MetafieldIdFactory.valueOf("selLastRow");
    MetafieldId SEL_FIRST_COLUMN = MetafieldIdFactory.valueOf("selFirstColumn");
    MetafieldId SEL_LAST_COLUMN = MetafieldIdFactory.valueOf("selLastColumn");
    MetafieldId ORD_FIRST_ROW = MetafieldIdFactory.valueOf("ordFirstRow");
    MetafieldId ORD_LAST_ROW = MetafieldIdFactory.valueOf("ordLastRow");
    MetafieldId ORD_FIRST_COLUMN = MetafieldIdFactory.valueOf("ordFirstColumn");
    MetafieldId ORD_LAST_COLUMN = MetafieldIdFactory.valueOf("ordLastColumn");
    MetafieldId ORD_FIRST_TRACK = MetafieldIdFactory.valueOf("ordFirstTrack");
    MetafieldId ORD_LAST_TRACK = MetafieldIdFactory.valueOf("ordLastTrack");
}
