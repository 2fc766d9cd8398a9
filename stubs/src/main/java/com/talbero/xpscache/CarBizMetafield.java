// Stand-in for the cache library's CarBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached Car objects (domain object Car), used as keys of the value maps the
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
public interface CarBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId CAR_ID = MetafieldIdFactory.valueOf("carId");
    MetafieldId SLOT = MetafieldIdFactory.valueOf("slot");
    MetafieldId CAR_TYPE = MetafieldIdFactory.valueOf("carType");
    MetafieldId PLANNED_WEIGHT = MetafieldIdFactory.valueOf("plannedWeight");
    MetafieldId GROSS_WEIGHT = MetafieldIdFactory.valueOf("grossWeight");
    MetafieldId TARE_WEIGHT = MetafieldIdFactory.valueOf("tareWeight");
    MetafieldId TRACK = MetafieldIdFactory.valueOf("track");
    MetafieldId IN_TRAIN = MetafieldIdFactory.valueOf("inTrain");
    MetafieldId OUT_TRAIN = MetafieldIdFactory.valueOf("outTrain");
    MetafieldId ORIGIN = MetafieldIdFactory.valueOf("origin");
    MetafieldId DESTINATION = MetafieldIdFactory.valueOf("destination");
    MetafieldId DISCHARGE = MetafieldIdFactory.valueOf("discharge");
    MetafieldId TAG_STATUS = MetafieldIdFactory.valueOf("tagStatus");
    MetafieldId ORDER_IN_BOUND = MetafieldIdFactory.valueOf("orderInBound");
    MetafieldId ORDER_OUT_BOUND = MetafieldIdFactory.valueOf("orderOutBound");
    MetafieldId CAR_OWNER = MetafieldIdFactory.valueOf("carOwner");
    MetafieldId FLAT_CAR_TYPE = MetafieldIdFactory.valueOf("flatCarType");
    MetafieldId FULL_LENGTH = MetafieldIdFactory.valueOf("fullLength");
    MetafieldId TIERS_HIGH = MetafieldIdFactory.valueOf("tiersHigh");
    MetafieldId NUM_PLATFORMS = MetafieldIdFactory.valueOf("numPlatforms");
    MetafieldId NUM_20S_PER_PLATFORM = MetafieldIdFactory.valueOf("num20sPerPlatform");
    MetafieldId CAR_IS_HIGH_SIDED = MetafieldIdFactory.valueOf("carIsHighSided");
    MetafieldId FLOOR_HEIGHT = MetafieldIdFactory.valueOf("floorHeight");
    MetafieldId CAR_CURRENT_PIN_SETTINGS = MetafieldIdFactory.valueOf("carCurrentPinSettings");
    MetafieldId CAR_FUTURE_PIN_SETTINGS = MetafieldIdFactory.valueOf("carFuturePinSettings");
    MetafieldId PLATFORM_INFO = MetafieldIdFactory.valueOf("platformInfo");
    MetafieldId MAJOR_FIELD = MetafieldIdFactory.valueOf("majorField");
    MetafieldId CONFIRMED_TO_HOST = MetafieldIdFactory.valueOf("confirmedToHost");
    MetafieldId DELIVERED = MetafieldIdFactory.valueOf("delivered");
    MetafieldId UPPER_CAR_LOCKED = MetafieldIdFactory.valueOf("upperCarLocked");
    MetafieldId LOWER_CAR_LOCKED = MetafieldIdFactory.valueOf("lowerCarLocked");
    MetafieldId ID_NEEDS_RESOLVING = MetafieldIdFactory.valueOf("idNeedsResolving");
    MetafieldId IS_INSPECTED = MetafieldIdFactory.valueOf("isInspected");
    MetafieldId IS_DAMAGED = MetafieldIdFactory.valueOf("isDamaged");
    MetafieldId VALID_COLUMNS = MetafieldIdFactory.valueOf("validColumns");
    MetafieldId SLOT_ARRAY = MetafieldIdFactory.valueOf("slotArray");
    MetafieldId CREATED = MetafieldIdFactory.valueOf("created");
    MetafieldId LAST_DELIVERED = MetafieldIdFactory.valueOf("lastDelivered");
    MetafieldId TIMES_DELIVERED = MetafieldIdFactory.valueOf("timesDelivered");
    MetafieldId ORDER_ON_TRACK = MetafieldIdFactory.valueOf("orderOnTrack");
    MetafieldId WEIGHT_LIMIT = MetafieldIdFactory.valueOf("weightLimit");
    MetafieldId DIRECTION_FLIPPED = MetafieldIdFactory.valueOf("directionFlipped");
    MetafieldId TRACK_X_COORD = MetafieldIdFactory.valueOf("trackXCoord");
    MetafieldId TOFC_CONFIG = MetafieldIdFactory.valueOf("tofcConfig");
    MetafieldId IN_TRAIN_CUS_NAME_1 = MetafieldIdFactory.valueOf("inTrainCusName1");
    MetafieldId IN_TRAIN_CUS_NAME_2 = MetafieldIdFactory.valueOf("inTrainCusName2");
    MetafieldId OUT_TRAIN_CUS_NAME_1 = MetafieldIdFactory.valueOf("outTrainCusName1");
    MetafieldId OUT_TRAIN_CUS_NAME_2 = MetafieldIdFactory.valueOf("outTrainCusName2");
    MetafieldId TRAIN_NOTES = MetafieldIdFactory.valueOf("trainNotes");
    MetafieldId LOAD_PATTERN = MetafieldIdFactory.valueOf("loadPattern");
    MetafieldId CAR_USER_1 = MetafieldIdFactory.valueOf("carUser1");
    MetafieldId CAR_USER_2 = MetafieldIdFactory.valueOf("carUser2");
    MetafieldId CAR_USER_3 = MetafieldIdFactory.valueOf("carUser3");
    MetafieldId DISCONNECTED_AT_LOW = MetafieldIdFactory.valueOf("disconnectedAtLow");
    MetafieldId SPOTTING_STATUS = MetafieldIdFactory.valueOf("spottingStatus");
    MetafieldId PLAT_TRANSFER_POINTS = MetafieldIdFactory.valueOf("platTransferPoints");
}
