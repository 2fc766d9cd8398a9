// Stand-in for the cache library's RefDataEquipmentTypeBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached EquipmentType objects (domain object EquipmentType), used as keys of the value maps the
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
public interface RefDataEquipmentTypeBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId REFERENCE_CODE = MetafieldIdFactory.valueOf("referenceCode");
    MetafieldId LENGTH = MetafieldIdFactory.valueOf("length");
    MetafieldId HEIGHT = MetafieldIdFactory.valueOf("height");
    MetafieldId TARE_WEIGHT = MetafieldIdFactory.valueOf("tareWeight");
    MetafieldId ICON_ID = MetafieldIdFactory.valueOf("iconId");
    MetafieldId FULL_NAME = MetafieldIdFactory.valueOf("fullName");
    MetafieldId RESTRICTIONS = MetafieldIdFactory.valueOf("restrictions");
    MetafieldId EQUIPMENT_CLASS = MetafieldIdFactory.valueOf("equipmentClass");
    MetafieldId EQUIPMENT_TYPE = MetafieldIdFactory.valueOf("equipmentType");
    MetafieldId ISO_GROUP = MetafieldIdFactory.valueOf("isoGroup");
    MetafieldId NOMINAL_LENGTH = MetafieldIdFactory.valueOf("nominalLength");
    MetafieldId NOMINAL_HEIGHT = MetafieldIdFactory.valueOf("nominalHeight");
    MetafieldId IS_ACTIVE = MetafieldIdFactory.valueOf("isActive");
    MetafieldId SAFE_WEIGHT = MetafieldIdFactory.valueOf("safeWeight");
    MetafieldId MAX_TEU = MetafieldIdFactory.valueOf("maxTeu");
    MetafieldId TEU_CAPACITY = MetafieldIdFactory.valueOf("teuCapacity");
    MetafieldId CHS_SLOT_LABELS = MetafieldIdFactory.valueOf("chsSlotLabels");
}
