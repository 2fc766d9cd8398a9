// Stand-in for the cache library's XpsObjectSharedBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields every cached object has: its header (see {@link XpsObjectMetadata}). The other *BizMetafield
 * interfaces extend this one, so e.g. ContainerArgoBizMetafield.ENTITY_NAME is {@link #ENTITY_NAME}.
 * <p/>
 * Naming rule (all *BizMetafield interfaces): the field name of a constant is the name of the domain
 * object's field without its leading underscore, which is the constant in lowerCamelCase (G_KEY -> "gKey",
 * WORK_EXECUTION_GKEY -> "workExecutionGkey") except where the field keeps capitals of an abbreviation
 * (IS_BIM_SWAPPABLE -> "isBIMSwappable", TBDU_EQUIP_ID -> "tbduEquipID", USERA -> "userA"). The same
 * constant name means the same field name in every interface. Seed data files name fields by these
 * strings.
 */
public interface XpsObjectSharedBizMetafield {

    MetafieldId G_KEY = MetafieldIdFactory.valueOf("gKey");
    MetafieldId TABLE_ID = MetafieldIdFactory.valueOf("tableId");
    MetafieldId P_KEY = MetafieldIdFactory.valueOf("pKey");
    MetafieldId ENTITY_NAME = MetafieldIdFactory.valueOf("entityName");
    MetafieldId OBJECT_VERSION = MetafieldIdFactory.valueOf("objectVersion");
}
