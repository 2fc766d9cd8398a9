// Stand-in for the cache library's TbdUnitBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached TbdUnit objects (domain object TbdUnit), used as keys of the value maps the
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
public interface TbdUnitBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId TBDU_EQUIP_ID = MetafieldIdFactory.valueOf("tbduEquipID");
    MetafieldId TBDU_CATEGORY = MetafieldIdFactory.valueOf("tbduCategory");
    MetafieldId TBDU_FREIGHT_KIND = MetafieldIdFactory.valueOf("tbduFreightKind");
    MetafieldId TBDU_VISIT_STATE = MetafieldIdFactory.valueOf("tbduVisitState");
    MetafieldId TBDU_RESTOW_TYPE = MetafieldIdFactory.valueOf("tbduRestowType");
    MetafieldId TBDU_CLASS = MetafieldIdFactory.valueOf("tbduClass");
    MetafieldId TBDU_PICK_INSTRUCTION = MetafieldIdFactory.valueOf("tbduPickInstruction");
    MetafieldId TBDU_SERIAL_RANGES = MetafieldIdFactory.valueOf("tbduSerialRanges");
    MetafieldId TBDU_BILL_OF_LADING_NBR = MetafieldIdFactory.valueOf("tbduBillOfLadingNbr");
    MetafieldId TBDU_BOOKING_NBR = MetafieldIdFactory.valueOf("tbduBookingNbr");
    MetafieldId TBDU_DAMAGE_SEVERITY = MetafieldIdFactory.valueOf("tbduDamageSeverity");
    MetafieldId TBDU_REQUIRES_POWER = MetafieldIdFactory.valueOf("tbduRequiresPower");
    MetafieldId TBDU_TEMP_1C = MetafieldIdFactory.valueOf("tbduTemp1C");
    MetafieldId TBDU_GOODS_AND_CTR_WT_KG = MetafieldIdFactory.valueOf("tbduGoodsAndCtrWtKg");
    MetafieldId TBDU_IS_OOG = MetafieldIdFactory.valueOf("tbduIsOog");
    MetafieldId TBDU_OOG_BACK_CM = MetafieldIdFactory.valueOf("tbduOogBackCm");
    MetafieldId TBDU_OOG_FRONT_CM = MetafieldIdFactory.valueOf("tbduOogFrontCm");
    MetafieldId TBDU_OOG_LEFT_CM = MetafieldIdFactory.valueOf("tbduOogLeftCm");
    MetafieldId TBDU_OOG_RIGHT_CM = MetafieldIdFactory.valueOf("tbduOogRightCm");
    MetafieldId TBDU_OOG_TOP_CM = MetafieldIdFactory.valueOf("tbduOogTopCm");
    MetafieldId TBDU_IS_HAZARDOUS = MetafieldIdFactory.valueOf("tbduIsHazardous");
    MetafieldId TBDU_IMDG_TYPES = MetafieldIdFactory.valueOf("tbduImdgTypes");
    MetafieldId TBDU_DRAY_STATUS = MetafieldIdFactory.valueOf("tbduDrayStatus");
    MetafieldId TBDU_REMARKS = MetafieldIdFactory.valueOf("tbduRemarks");
    MetafieldId TBDU_FLEX_STRING_01 = MetafieldIdFactory.valueOf("tbduFlexString01");
    MetafieldId TBDU_FLEX_STRING_02 = MetafieldIdFactory.valueOf("tbduFlexString02");
    MetafieldId TBDU_FLEX_STRING_03 = MetafieldIdFactory.valueOf("tbduFlexString03");
    MetafieldId TBDU_FLEX_STRING_04 = MetafieldIdFactory.valueOf("tbduFlexString04");
    MetafieldId TBDU_FLEX_DATE_01 = MetafieldIdFactory.valueOf("tbduFlexDate01");
    MetafieldId TBDU_FLEX_DATE_02 = MetafieldIdFactory.valueOf("tbduFlexDate02");
    MetafieldId TBDU_FLEX_DATE_03 = MetafieldIdFactory.valueOf("tbduFlexDate03");
    MetafieldId TBDU_FLEX_DATE_04 = MetafieldIdFactory.valueOf("tbduFlexDate04");
    MetafieldId TBDU_FACILITY = MetafieldIdFactory.valueOf("tbduFacility");
    MetafieldId TBDU_SPECIAL_STOW = MetafieldIdFactory.valueOf("tbduSpecialStow");
    MetafieldId TBDU_EQUIP_TYPE = MetafieldIdFactory.valueOf("tbduEquipType");
    MetafieldId TBDU_GRADE_ID = MetafieldIdFactory.valueOf("tbduGradeID");
    MetafieldId TBDU_COMMODITY = MetafieldIdFactory.valueOf("tbduCommodity");
    MetafieldId TBDU_LINE_OPERATOR = MetafieldIdFactory.valueOf("tbduLineOperator");
    MetafieldId TBDU_EQ_OPERATOR = MetafieldIdFactory.valueOf("tbduEqOperator");
    MetafieldId TBDU_CONSIGNEE_BZU = MetafieldIdFactory.valueOf("tbduConsigneeBzu");
    MetafieldId TBDU_IB_CV = MetafieldIdFactory.valueOf("tbduIbCv");
    MetafieldId TBDU_OB_CV = MetafieldIdFactory.valueOf("tbduObCv");
    MetafieldId TBDU_POD1 = MetafieldIdFactory.valueOf("tbduPOD1");
    MetafieldId TBDU_POD2 = MetafieldIdFactory.valueOf("tbduPOD2");
    MetafieldId TBDU_ROUTING_GROUP = MetafieldIdFactory.valueOf("tbduRoutingGroup");
    MetafieldId TBDU_TRUCKING_COMPANY = MetafieldIdFactory.valueOf("tbduTruckingCompany");
    MetafieldId TBDU_DEPARTURE_ORDER_ITEM = MetafieldIdFactory.valueOf("tbduDepartureOrderItem");
    MetafieldId TBDU_CONDITION = MetafieldIdFactory.valueOf("tbduCondition");
    MetafieldId TBDU_MIN_SAFE_WEIGHT_KG = MetafieldIdFactory.valueOf("tbduMinSafeWeightKg");
    MetafieldId TBDU_TRUCK_LICENSE = MetafieldIdFactory.valueOf("tbduTruckLicense");
    MetafieldId TBDU_TRANS_ID = MetafieldIdFactory.valueOf("tbduTransId");
    MetafieldId TBDU_POSITION_ON_TRUCK = MetafieldIdFactory.valueOf("tbduPositionOnTruck");
    MetafieldId TBDU_STOW_FACTOR = MetafieldIdFactory.valueOf("tbduStowFactor");
    MetafieldId TBDU_IS_PENDING_DELETE = MetafieldIdFactory.valueOf("tbduIsPendingDelete");
    MetafieldId TBDU_YARD_POSITION = MetafieldIdFactory.valueOf("tbduYardPosition");
    MetafieldId TBDU_CARRIER_INCOMPAT_REASON = MetafieldIdFactory.valueOf("tbduCarrierIncompatReason");
}
