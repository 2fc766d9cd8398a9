// Stand-in for the cache library's CheBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached Che objects (domain object Che), used as keys of the value maps the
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
public interface CheBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId POOL = MetafieldIdFactory.valueOf("pool");
    MetafieldId POW = MetafieldIdFactory.valueOf("pow");
    MetafieldId VESSEL_CODE = MetafieldIdFactory.valueOf("vesselCode");
    MetafieldId MTS_STATUS = MetafieldIdFactory.valueOf("mtsStatus");
    MetafieldId ITT_DISPATCH_MODE = MetafieldIdFactory.valueOf("ittDispatchMode");
    MetafieldId TERMINAL = MetafieldIdFactory.valueOf("terminal");
    MetafieldId PLANNED_TERMINAL = MetafieldIdFactory.valueOf("plannedTerminal");
    MetafieldId MTS_PLATFORM_SIZE = MetafieldIdFactory.valueOf("mtsPlatformSize");
    MetafieldId RANGE_SEL_BLOCK = MetafieldIdFactory.valueOf("rangeSelBlock");
    MetafieldId RANGE_FIRST_ROW = MetafieldIdFactory.valueOf("rangeFirstRow");
    MetafieldId RANGE_LAST_ROW = MetafieldIdFactory.valueOf("rangeLastRow");
    MetafieldId RANGE_FIRST_COLUMN = MetafieldIdFactory.valueOf("rangeFirstColumn");
    MetafieldId RANGE_LAST_COLUMN = MetafieldIdFactory.valueOf("rangeLastColumn");
    MetafieldId ALLOWED_BOXES = MetafieldIdFactory.valueOf("allowedBoxes");
    MetafieldId NOMINATED_CHASSIS_SECTION_INDEX = MetafieldIdFactory.valueOf("nominatedChassisSectionIndex");
    MetafieldId ALTERNATIVE_RADIO_ID = MetafieldIdFactory.valueOf("alternativeRadioId");
    MetafieldId DEFAULT_EC_COMMUNICATOR = MetafieldIdFactory.valueOf("defaultEcCommunicator");
    MetafieldId CURRENT_EC_COMMUNICATOR = MetafieldIdFactory.valueOf("currentEcCommunicator");
    MetafieldId MAXIMUM_WEIGHT = MetafieldIdFactory.valueOf("maximumWeight");
    MetafieldId FULL_NAME = MetafieldIdFactory.valueOf("fullName");
    MetafieldId SHORT_NAME = MetafieldIdFactory.valueOf("shortName");
    MetafieldId DEFAULT_PROGRAM = MetafieldIdFactory.valueOf("defaultProgram");
    MetafieldId CHE_KIND = MetafieldIdFactory.valueOf("cheKind");
    MetafieldId CHE_OPERATING_MODE = MetafieldIdFactory.valueOf("cheOperatingMode");
    MetafieldId HAS_MDT = MetafieldIdFactory.valueOf("hasMdt");
    MetafieldId MAXIMUM_HEIGHT = MetafieldIdFactory.valueOf("maximumHeight");
    MetafieldId ICON = MetafieldIdFactory.valueOf("icon");
    MetafieldId CHE_ID = MetafieldIdFactory.valueOf("cheId");
    MetafieldId SCREEN_TYPE = MetafieldIdFactory.valueOf("screenType");
    MetafieldId SCREEN_HORIZONTAL = MetafieldIdFactory.valueOf("screenHorizontal");
    MetafieldId SCREEN_VERTICAL = MetafieldIdFactory.valueOf("screenVertical");
    MetafieldId NUM_FUNCTION_KEYS = MetafieldIdFactory.valueOf("numFunctionKeys");
    MetafieldId EXTENDED_ADDRESS = MetafieldIdFactory.valueOf("extendedAddress");
    MetafieldId MAXIMUM_TEU = MetafieldIdFactory.valueOf("maximumTeu");
    MetafieldId IS_IN_JOB_STEP_MODE = MetafieldIdFactory.valueOf("isInJobStepMode");
    MetafieldId ASSIST_STATE = MetafieldIdFactory.valueOf("assistState");
    MetafieldId SCALE_ON = MetafieldIdFactory.valueOf("scaleOn");
    MetafieldId NO_LOGIN_REQUIRED = MetafieldIdFactory.valueOf("noLoginRequired");
    MetafieldId AUTOMATION_ACTIVE = MetafieldIdFactory.valueOf("automationActive");
    MetafieldId DISPATCH_REQUESTED = MetafieldIdFactory.valueOf("dispatchRequested");
    MetafieldId SENDS_PDS_WEIGHT = MetafieldIdFactory.valueOf("sendsPdsWeight");
    MetafieldId SUSPEND_AUTO_DISPATCH = MetafieldIdFactory.valueOf("suspendAutoDispatch");
    MetafieldId TWIN_CARRY_CAPABLE = MetafieldIdFactory.valueOf("twinCarryCapable");
    MetafieldId MANUAL_DISPATCH_PENDING = MetafieldIdFactory.valueOf("manualDispatchPending");
    MetafieldId TWIN_LIFT_CAPABLE = MetafieldIdFactory.valueOf("twinLiftCapable");
    MetafieldId MTS_DAMAGED = MetafieldIdFactory.valueOf("mtsDamaged");
    MetafieldId USES_PDS = MetafieldIdFactory.valueOf("usesPds");
    MetafieldId CONFIGURABLE_TRAILER = MetafieldIdFactory.valueOf("configurableTrailer");
    MetafieldId INACTIVE_Q_JOB_PENDING = MetafieldIdFactory.valueOf("inactiveQJobPending");
    MetafieldId NOMINAL_LENGTH_20_CAPABLE = MetafieldIdFactory.valueOf("nominalLength20Capable");
    MetafieldId NOMINAL_LENGTH_40_CAPABLE = MetafieldIdFactory.valueOf("nominalLength40Capable");
    MetafieldId NOMINAL_LENGTH_45_CAPABLE = MetafieldIdFactory.valueOf("nominalLength45Capable");
    MetafieldId NOMINAL_LENGTH_24_CAPABLE = MetafieldIdFactory.valueOf("nominalLength24Capable");
    MetafieldId NOMINAL_LENGTH_48_CAPABLE = MetafieldIdFactory.valueOf("nominalLength48Capable");
    MetafieldId NOMINAL_LENGTH_53_CAPABLE = MetafieldIdFactory.valueOf("nominalLength53Capable");
    MetafieldId NOMINAL_LENGTH_30_CAPABLE = MetafieldIdFactory.valueOf("nominalLength30Capable");
    MetafieldId NOMINAL_LENGTH_60_CAPABLE = MetafieldIdFactory.valueOf("nominalLength60Capable");
    MetafieldId CHE_EC_STATE_PKEY = MetafieldIdFactory.valueOf("cheECStatePkey");
    MetafieldId TWIN_DIFF_WGT_ALLOWANCE = MetafieldIdFactory.valueOf("twinDiffWgtAllowance");
    MetafieldId SCALE_WEIGHT_UNIT = MetafieldIdFactory.valueOf("scaleWeightUnit");
    MetafieldId TANDEM_LIFT_CAPABLE = MetafieldIdFactory.valueOf("tandemLiftCapable");
    MetafieldId MAX_TANDEM_WEIGHT = MetafieldIdFactory.valueOf("maxTandemWeight");
    MetafieldId PROXIMITY_RADIUS = MetafieldIdFactory.valueOf("proximityRadius");
    MetafieldId QUAD_LIFT_CAPABLE = MetafieldIdFactory.valueOf("quadLiftCapable");
    MetafieldId MAX_QUAD_WEIGHT = MetafieldIdFactory.valueOf("maxQuadWeight");
    MetafieldId DISPATCH_INFO = MetafieldIdFactory.valueOf("dispatchInfo");
    MetafieldId LIFT_CAPACITY = MetafieldIdFactory.valueOf("liftCapacity");
    MetafieldId MAXIMUM_WEIGHT_IN_KG = MetafieldIdFactory.valueOf("maximumWeightInKg");
    MetafieldId MAX_QUAD_WEIGHT_IN_KG = MetafieldIdFactory.valueOf("maxQuadWeightInKg");
    MetafieldId MAX_TANDEM_WEIGHT_IN_KG = MetafieldIdFactory.valueOf("maxTandemWeightInKg");
    MetafieldId LIFT_CAPACITY_IN_KG = MetafieldIdFactory.valueOf("liftCapacityInKg");
    MetafieldId TWIN_DIFF_WGT_ALLOWANCE_IN_KG = MetafieldIdFactory.valueOf("twinDiffWgtAllowanceInKg");
    MetafieldId ALLOWED_CHASSIS_KINDS = MetafieldIdFactory.valueOf("allowedChassisKinds");
    MetafieldId IS_AUTOMATED = MetafieldIdFactory.valueOf("isAutomated");
}
