// Stand-in for the cache library's WorkAssignmentBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached WorkAssignment objects (domain object WorkAssignment), used as keys of the value maps the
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
public interface WorkAssignmentBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId IDENTIFIER = MetafieldIdFactory.valueOf("identifier");
    MetafieldId STATUS = MetafieldIdFactory.valueOf("status");
    MetafieldId LAST_STATUS_UPDATE = MetafieldIdFactory.valueOf("lastStatusUpdate");
    MetafieldId RAW_STATUS = MetafieldIdFactory.valueOf("rawStatus");
    MetafieldId LAST_RAW_STATUS_UPDATE = MetafieldIdFactory.valueOf("lastRawStatusUpdate");
    MetafieldId ERROR_DETAILS = MetafieldIdFactory.valueOf("errorDetails");
    MetafieldId CHE_PKEY = MetafieldIdFactory.valueOf("chePkey");
    MetafieldId CHE_GKEY = MetafieldIdFactory.valueOf("cheGkey");
    MetafieldId MOVE_PURPOSE = MetafieldIdFactory.valueOf("movePurpose");
}
