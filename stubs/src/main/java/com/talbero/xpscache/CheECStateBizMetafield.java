// Stand-in for the cache library's CheECStateBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cached CheECState objects (domain object CheECState), used as keys of the value maps the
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
public interface CheECStateBizMetafield extends XpsObjectSharedBizMetafield {

    MetafieldId CHE_STATUS = MetafieldIdFactory.valueOf("cheStatus");
    MetafieldId TALK_STATUS = MetafieldIdFactory.valueOf("talkStatus");
    MetafieldId MESSAGE_STATUS = MetafieldIdFactory.valueOf("messageStatus");
    MetafieldId LAST_TIME = MetafieldIdFactory.valueOf("lastTime");
    MetafieldId TIME_COMPLETE_LAST_JOB = MetafieldIdFactory.valueOf("timeCompleteLastJob");
    MetafieldId TIME_LOG_IN_OUT = MetafieldIdFactory.valueOf("timeLogInOut");
    MetafieldId TIME_AVAILABLE_UNAVAILABLE = MetafieldIdFactory.valueOf("timeAvailableUnavailable");
    MetafieldId TIME_OUT_OF_SERVICE = MetafieldIdFactory.valueOf("timeOutOfService");
    MetafieldId TIME_LIFT = MetafieldIdFactory.valueOf("timeLift");
    MetafieldId TIME_FINISH = MetafieldIdFactory.valueOf("timeFinish");
    MetafieldId TIME_DISPATCH = MetafieldIdFactory.valueOf("timeDispatch");
    MetafieldId JOB_DISTANCE = MetafieldIdFactory.valueOf("jobDistance");
    MetafieldId TO_JOB_DISTANCE = MetafieldIdFactory.valueOf("toJobDistance");
    MetafieldId LADEN_TRAVEL = MetafieldIdFactory.valueOf("ladenTravel");
    MetafieldId EMPTY_TRAVEL = MetafieldIdFactory.valueOf("emptyTravel");
    MetafieldId LAST_POSITION = MetafieldIdFactory.valueOf("lastPosition");
    MetafieldId LAST_PUT = MetafieldIdFactory.valueOf("lastPut");
    MetafieldId PLAN_POSITION = MetafieldIdFactory.valueOf("planPosition");
    MetafieldId CURRENT_POSITION_SECTION_INDEX = MetafieldIdFactory.valueOf("currentPositionSectionIndex");
    MetafieldId LAST_POSITION_SECTION_INDEX = MetafieldIdFactory.valueOf("lastPositionSectionIndex");
    MetafieldId ASSIGNED_CHE = MetafieldIdFactory.valueOf("assignedChe");
    MetafieldId CHE_QUALIFIERS = MetafieldIdFactory.valueOf("cheQualifiers");
    MetafieldId LAST_WORK_INSTRUCTION_REFERENCE = MetafieldIdFactory.valueOf("lastWorkInstructionReference");
    MetafieldId IN_PROGRAM = MetafieldIdFactory.valueOf("inProgram");
    MetafieldId JOB_STEP_STATE = MetafieldIdFactory.valueOf("jobStepState");
    MetafieldId JOB_STEP_COMPLETE_TIME = MetafieldIdFactory.valueOf("jobStepCompleteTime");
    MetafieldId LAST_JOBSTEP_TRANSITION = MetafieldIdFactory.valueOf("lastJobstepTransition");
    MetafieldId CURRENTLY_TOGGLED_WI_REF = MetafieldIdFactory.valueOf("currentlyToggledWiRef");
    MetafieldId ACCEPT_JOB_DONE_PRESS_TIME = MetafieldIdFactory.valueOf("acceptJobDonePressTime");
    MetafieldId CLERK_POW_REFERENCE = MetafieldIdFactory.valueOf("clerkPowReference");
    MetafieldId CLERK_VESSEL_CODE = MetafieldIdFactory.valueOf("clerkVesselCode");
    MetafieldId CLERK_CONTAINER_KEY = MetafieldIdFactory.valueOf("clerkContainerKey");
    MetafieldId CLERK_LAST_LANDED_CHE = MetafieldIdFactory.valueOf("clerkLastLandedChe");
    MetafieldId CLERK_TEU_LANDED = MetafieldIdFactory.valueOf("clerkTeuLanded");
    MetafieldId CHE_TRAILER = MetafieldIdFactory.valueOf("cheTrailer");
    MetafieldId IN_COMMS_FAIL = MetafieldIdFactory.valueOf("inCommsFail");
    MetafieldId CHASSIS_FETCH_REQ = MetafieldIdFactory.valueOf("chassisFetchReq");
    MetafieldId MANUAL_DISPATCH = MetafieldIdFactory.valueOf("manualDispatch");
    MetafieldId HAS_OVERHEIGHT_GEAR = MetafieldIdFactory.valueOf("hasOverheightGear");
    MetafieldId FIRST_LIFT_TOOK_PLACE = MetafieldIdFactory.valueOf("firstLiftTookPlace");
    MetafieldId LOGIN_NAME = MetafieldIdFactory.valueOf("loginName");
    MetafieldId AUTO_CHE_TECHNICAL_STATUS = MetafieldIdFactory.valueOf("autoCheTechnicalStatus");
    MetafieldId AUTO_CHE_OPERATIONAL_STATUS = MetafieldIdFactory.valueOf("autoCheOperationalStatus");
    MetafieldId AUTO_CHE_WORK_STATUS = MetafieldIdFactory.valueOf("autoCheWorkStatus");
    MetafieldId ATTACHED_CHASSIS_ID = MetafieldIdFactory.valueOf("attachedChassisId");
    MetafieldId RELATIVE_QUEUE_POSITION_FOR_QC = MetafieldIdFactory.valueOf("relativeQueuePositionForQC");
    MetafieldId WAITING_FOR_TRUCK_INSERT = MetafieldIdFactory.valueOf("waitingForTruckInsert");
    MetafieldId CHE_LANE = MetafieldIdFactory.valueOf("cheLane");
    MetafieldId HAS_TRAILER = MetafieldIdFactory.valueOf("hasTrailer");
    MetafieldId WORK_LOAD = MetafieldIdFactory.valueOf("workLoad");
    MetafieldId AUTO_CHE_BATTERY_STATE = MetafieldIdFactory.valueOf("autoCheBatteryState");
    MetafieldId AUTO_CHE_RUNNING_HOURS = MetafieldIdFactory.valueOf("autoCheRunningHours");
    MetafieldId LIFT_OPERATIONAL_STATUS = MetafieldIdFactory.valueOf("liftOperationalStatus");
    MetafieldId IS_OCR_DATA_BEING_ACCEPTED = MetafieldIdFactory.valueOf("isOcrDataBeingAccepted");
    MetafieldId CHE_LOC_PDS_COORDINATES = MetafieldIdFactory.valueOf("cheLocPDSCoordinates");
    MetafieldId EC_STATE_FLEX_STRING_1 = MetafieldIdFactory.valueOf("ecStateFlexString1");
    MetafieldId EC_STATE_FLEX_STRING_2 = MetafieldIdFactory.valueOf("ecStateFlexString2");
    MetafieldId EC_STATE_FLEX_STRING_3 = MetafieldIdFactory.valueOf("ecStateFlexString3");
    MetafieldId CHE_USER_VISIBLE_SORT_STRING = MetafieldIdFactory.valueOf("cheUserVisibleSortString");
    MetafieldId IS_CHARGING = MetafieldIdFactory.valueOf("isCharging");
}
