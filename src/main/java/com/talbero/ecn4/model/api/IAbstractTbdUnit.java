/*
 * Exposes the read-only description of a to-be-delivered unit: equipment, freight and visit state,
 * hazard and out-of-gauge details, weights and temperature, operators, carriers and ports, truck
 * and transaction data, yard position, and four string and four date flex fields. All getters
 * return reference types, so each may be null. None takes an argument or returns another domain
 * object.
 */
package com.talbero.ecn4.model.api;

import java.util.Date;

/**
 * API for an abstract representation of a to-be-delivered unit (TBDU).
 */
public interface IAbstractTbdUnit extends IDomainObject {

    String getTbduEquipID();

    String getTbduCategory();

    String getTbduFreightKind();

    String getTbduVisitState();

    String getTbduRestowType();

    String getTbduClass();

    String getTbduPickInstruction();

    String getTbduSerialRanges();

    String getTbduBillOfLadingNbr();

    String getTbduBookingNbr();

    String getTbduDamageSeverity();

    Boolean getTbduRequiresPower();

    Double getTbduTemp1C();

    Double getTbduGoodsAndCtrWtKg();

    Boolean getTbduIsOog();

    /**
     * The out-of-gauge extents are five separate Long getters, one per side plus the top. Nothing
     * in this interface ties them to getTbduIsOog, so a caller cannot read the flag from them or
     * them from the flag.
     */
    Long getTbduOogBackCm();

    Long getTbduOogFrontCm();

    Long getTbduOogLeftCm();

    Long getTbduOogRightCm();

    Long getTbduOogTopCm();

    Boolean getTbduIsHazardous();

    String getTbduImdgTypes();

    String getTbduDrayStatus();

    String getTbduRemarks();

    /**
     * Flex values come as four strings and four dates with no indexed accessor, so each one must
     * be read through its own getter.
     */
    String getTbduFlexString01();

    String getTbduFlexString02();

    String getTbduFlexString03();

    String getTbduFlexString04();

    Date getTbduFlexDate01();

    Date getTbduFlexDate02();

    Date getTbduFlexDate03();

    Date getTbduFlexDate04();

    String getTbduFacility();

    String getTbduSpecialStow();

    String getTbduEquipType();

    String getTbduGradeID();

    String getTbduCommodity();

    String getTbduLineOperator();

    String getTbduEqOperator();

    String getTbduConsigneeBzu();

    String getTbduIbCv();

    String getTbduObCv();

    String getTbduPOD1();

    String getTbduPOD2();

    String getTbduRoutingGroup();

    String getTbduTruckingCompany();

    String getTbduDepartureOrderItem();

    String getTbduCondition();

    Double getTbduMinSafeWeightKg();

    String getTbduTruckLicense();

    String getTbduTransId();

    String getTbduPositionOnTruck();

    String getTbduStowFactor();

    Boolean getTbduIsPendingDelete();

    String getTbduYardPosition();

    Long getTbduCarrierIncompatReason();
}
