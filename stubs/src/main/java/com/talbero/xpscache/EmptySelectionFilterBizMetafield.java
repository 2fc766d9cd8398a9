// Stand-in for the cache library's EmptySelectionFilterBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached DialogBasedCntrFilter objects (domain object DialogBasedCntrFilter), used as keys of the value maps the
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
public interface EmptySelectionFilterBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId NAME = MetafieldIdFactory.valueOf("name");
    MetafieldId USER_GROUP = MetafieldIdFactory.valueOf("userGroup");
    MetafieldId RECT_LEFT = MetafieldIdFactory.valueOf("rectLeft");
    MetafieldId RECT_TOP = MetafieldIdFactory.valueOf("rectTop");
    MetafieldId RECT_RIGHT = MetafieldIdFactory.valueOf("rectRight");
    MetafieldId RECT_BOTTOM = MetafieldIdFactory.valueOf("rectBottom");
    MetafieldId CATEGORY_SET_1 = MetafieldIdFactory.valueOf("categorySet1");
    MetafieldId CATEGORY_SET_2 = MetafieldIdFactory.valueOf("categorySet2");
    MetafieldId CATEGORY_SET_3 = MetafieldIdFactory.valueOf("categorySet3");
    MetafieldId CATEGORY_SET_4 = MetafieldIdFactory.valueOf("categorySet4");
    MetafieldId CATEGORY_SET_5 = MetafieldIdFactory.valueOf("categorySet5");
    MetafieldId CATEGORY_SET_6 = MetafieldIdFactory.valueOf("categorySet6");
    MetafieldId CATEGORY_SET_7 = MetafieldIdFactory.valueOf("categorySet7");
    MetafieldId CATEGORY_SET_8 = MetafieldIdFactory.valueOf("categorySet8");
    MetafieldId REAL_POS_SET = MetafieldIdFactory.valueOf("realPosSet");
    MetafieldId SEQ_POS_SET = MetafieldIdFactory.valueOf("seqPosSet");
    MetafieldId TEXT_FIELDS = MetafieldIdFactory.valueOf("textFields");
    MetafieldId CARE_BOOLEANS = MetafieldIdFactory.valueOf("careBooleans");
    MetafieldId INCL_BOOLEANS = MetafieldIdFactory.valueOf("inclBooleans");
    MetafieldId ONLY_40 = MetafieldIdFactory.valueOf("only40");
    MetafieldId WT_ARRAY = MetafieldIdFactory.valueOf("wtArray");
    MetafieldId FULL_WARN = MetafieldIdFactory.valueOf("fullWarn");
    MetafieldId TIER_LIMIT = MetafieldIdFactory.valueOf("tierLimit");
    MetafieldId SORT_CRITERIA = MetafieldIdFactory.valueOf("sortCriteria");
    MetafieldId DIRECT = MetafieldIdFactory.valueOf("direct");
    MetafieldId IGNORE_WEIGHT_GROUPS = MetafieldIdFactory.valueOf("ignoreWeightGroups");
    MetafieldId SUPER = MetafieldIdFactory.valueOf("super");
    MetafieldId VERSION = MetafieldIdFactory.valueOf("version");
    MetafieldId WHEELED_EMPTY = MetafieldIdFactory.valueOf("wheeledEmpty");
    MetafieldId QUOTA = MetafieldIdFactory.valueOf("quota");
    MetafieldId CARE_BOOLEANS_2 = MetafieldIdFactory.valueOf("careBooleans2");
    MetafieldId INCL_BOOLEANS_2 = MetafieldIdFactory.valueOf("inclBooleans2");
    MetafieldId QUOTA_PRIORITY = MetafieldIdFactory.valueOf("quotaPriority");
    MetafieldId WQ = MetafieldIdFactory.valueOf("wq");
    MetafieldId IS_ACTIVE = MetafieldIdFactory.valueOf("isActive");
    MetafieldId LIMIT_NUMBER_PLANNED = MetafieldIdFactory.valueOf("limitNumberPlanned");
    MetafieldId NUM_OF_PLANS_GENERATED = MetafieldIdFactory.valueOf("numOfPlansGenerated");
    MetafieldId CHASSIS_TYPE = MetafieldIdFactory.valueOf("chassisType");
    MetafieldId PRIORITY = MetafieldIdFactory.valueOf("priority");
    MetafieldId LAST_RUN_HAD_ERRORS = MetafieldIdFactory.valueOf("lastRunHadErrors");
    MetafieldId LAST_RUN_TIME = MetafieldIdFactory.valueOf("lastRunTime");
    MetafieldId TURN_OVER_TIME = MetafieldIdFactory.valueOf("turnOverTime");
    MetafieldId IS_TWIN_UP = MetafieldIdFactory.valueOf("isTwinUp");
    MetafieldId EMT_TIME_HORIZON_MIN = MetafieldIdFactory.valueOf("emtTimeHorizonMin");
}
