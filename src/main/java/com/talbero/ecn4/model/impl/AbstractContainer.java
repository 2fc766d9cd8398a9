/*
 * Holds one container's state in many nullable wrapper, String, Date and collection fields, and
 * exposes that state in four ways. The public getters pass Date values through
 * Ecn4Util.copyNullSafe and return collections as new ArrayLists. The inner Fields view hands out
 * the raw references, getValues builds an unmodifiable map keyed by metafield ids, and toString,
 * toLogString and toErrorString render text. clone makes a field-by-field copy, then refills the
 * copy's Date and collection fields through the public getters and gives it its own Fields object.
 * replicate builds on clone and, for a positive depth, also replicates the referenced container
 * position one level shallower.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractContainer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class which maps to Container.
 *
 */
@NotThreadSafe
public abstract class AbstractContainer extends AbstractUnit implements IAbstractContainer, Cloneable {

    /**
     * The constructor assigns nothing, so each field starts at its Java default. That is null for
     * every reference, false for _replicated, and a Fields object for _fields from its
     * initializer. The three collection fields stay null until something assigns them, and
     * getHazards, getBundleSlaves, getFlexStringsCntr and clone all need them non-null.
     */
    protected AbstractContainer() {}

    /**
     * @inheritDoc
     */
    @NotNull
    public Long getKey() {
         // The getter passes _key through unchecked, so the @NotNull promise holds only once _key
         // has been filled. equalsByKey dereferences the same field directly, so it shares this
         // precondition.
         return _key;
    }

    /**
     * @inheritDoc
     */
    @NotNull
    public Object getUKey() {
         // Declared as Object rather than a number type. Neither getValues nor toString includes
         // _uKey, so this getter is the only way this class exposes it.
         return _uKey;
    }

    /**
     * @inheritDoc
     */
    @NotNull
    public Long getObjectVersion() {
         // The same Long is printed inside the braces of toLogString's output, after the key.
         return _objectVersion;
    }

    /**
     * @inheritDoc
     */
    public Long getBundleKey() {
         // Returned as the stored Long wrapper, so the result is null when no bundle key is held.
         // Callers that unbox it into a long must check for null first.
         return _bundleKey;
    }

    /**
     * @inheritDoc
     */
    public Date getUpdateTime() {
         // Returns the result of Ecn4Util.copyNullSafe rather than the raw field; every public
         // Date getter in this class follows the same pattern. clone relies on these getter calls,
         // not plain field reads, to fill the copy's Date fields. Fields.getUpdateTime and
         // getValues hand out the stored Date object itself.
         return Ecn4Util.copyNullSafe(_updateTime);
    }

    /**
     * @inheritDoc
     */
    public Date getLastMoveTime() {
         // Same pattern as getUpdateTime: the value goes through Ecn4Util.copyNullSafe. clone
         // calls this getter to set the copy's _lastMoveTime.
         return Ecn4Util.copyNullSafe(_lastMoveTime);
    }

    /**
     * @inheritDoc
     */
    public Boolean getPreferCelsiusTemp() {
         // The first of many Boolean getters. Each returns the wrapper as stored, so it can be
         // true, false or null. Unboxing a null result into a primitive boolean at the call site
         // throws NullPointerException, so callers must test for null or compare with
         // Boolean.TRUE.
         return _preferCelsiusTemp;
    }

    /**
     * @inheritDoc
     */
    public Boolean getDesiredOnPowerState() {
         return _desiredOnPowerState;
    }

    /**
     * @inheritDoc
     */
    public Boolean getSentReeferRequest() {
         return _sentReeferRequest;
    }

    /**
     * @inheritDoc
     */
    public Boolean getOD() {
         // Reads _od, which getValues publishes under the OD metafield and toString labels "od".
         return _od;
    }

    /**
     * @inheritDoc
     */
    public Boolean getTynes() {
         return _tynes;
    }

    /**
     * @inheritDoc
     */
    public Boolean getLiveReefer() {
         return _liveReefer;
    }

    /**
     * @inheritDoc
     */
    public Boolean getDamage() {
         return _damage;
    }

    /**
     * @inheritDoc
     */
    public Boolean getHold1() {
         // The three hold flags are separate Boolean fields with no link between them in this
         // class. Each can be null independently, and getValues and toString list them in the
         // order 1, 2, 3.
         return _hold1;
    }

    /**
     * @inheritDoc
     */
    public Boolean getHold2() {
         return _hold2;
    }

    /**
     * @inheritDoc
     */
    public Boolean getHold3() {
         return _hold3;
    }

    /**
     * @inheritDoc
     */
    public Boolean getChanged() {
         return _changed;
    }

    /**
     * @inheritDoc
     */
    public Boolean getFolded() {
         return _folded;
    }

    /**
     * @inheritDoc
     */
    public Boolean getCOU() {
         return _cou;
    }

    /**
     * @inheritDoc
     */
    public Boolean getUnVerified() {
         return _unVerified;
    }

    /**
     * @inheritDoc
     */
    public Boolean getMultHazard() {
         return _multHazard;
    }

    /**
     * @inheritDoc
     */
    public Boolean getOnPower() {
         return _onPower;
    }

    /**
     * @inheritDoc
     */
    public Boolean getWasDelivered() {
         return _wasDelivered;
    }

    /**
     * @inheritDoc
     */
    public Boolean getAddSlaveHeights() {
         return _addSlaveHeights;
    }

    /**
     * @inheritDoc
     */
    public Boolean getTransferableRelease() {
         return _transferableRelease;
    }

    /**
     * @inheritDoc
     */
    public Boolean getValidateReleaseGroup() {
         return _validateReleaseGroup;
    }

    /**
     * @inheritDoc
     */
    public Boolean getWheeledCare() {
         return _wheeledCare;
    }

    /**
     * @inheritDoc
     */
    public Boolean getMustPlanToWheels() {
         return _mustPlanToWheels;
    }

    /**
     * @inheritDoc
     */
    public Boolean getSpecialBox() {
         return _specialBox;
    }

    /**
     * @inheritDoc
     */
    public Boolean getAddSlaveWeights() {
         return _addSlaveWeights;
    }

    /**
     * @inheritDoc
     */
    public Boolean getVerifiedLoadList() {
         return _verifiedLoadList;
    }

    /**
     * @inheritDoc
     */
    public Boolean getPlugProjection() {
         return _plugProjection;
    }

    /**
     * @inheritDoc
     */
    public Boolean getStop() {
         return _stop;
    }

    /**
     * @inheritDoc
     */
    public Long getEquipmentHeight() {
         // The first Long getter. Like the Boolean ones, it returns the shared immutable wrapper,
         // which may be null. clone leaves such wrappers shared between original and copy, because
         // a Long cannot be changed in place.
         return _equipmentHeight;
    }

    /**
     * @inheritDoc
     */
    public Long getWeight() {
         // The four weight values, plain, advised, gate measured and yard measured, are stored and
         // returned independently. None is derived from another here, so a caller wanting a
         // fallback order has to apply it itself.
         return _weight;
    }

    /**
     * @inheritDoc
     */
    public Long getWeightAdvised() {
         return _weightAdvised;
    }

    /**
     * @inheritDoc
     */
    public Long getWeightGateMeasured() {
         return _weightGateMeasured;
    }

    /**
     * @inheritDoc
     */
    public Long getWeightYardMeasured() {
         return _weightYardMeasured;
    }

    /**
     * @inheritDoc
     */
    public Float getReeferTemp() {
         // Float wrappers, like the upper and lower variants after it, may be null. toString
         // appends them raw, so a null prints as the builder's null text rather than as a number.
         return _reeferTemp;
    }

    /**
     * @inheritDoc
     */
    public Float getUpperReeferTemp() {
         return _upperReeferTemp;
    }

    /**
     * @inheritDoc
     */
    public Float getLowerReeferTemp() {
         return _lowerReeferTemp;
    }

    /**
     * @inheritDoc
     */
    public Long getOverdimensionTop() {
         // The five overdimension values, top, right, left, front and back, are independent Long
         // fields. None is computed from another, and each may be null on its own.
         return _overdimensionTop;
    }

    /**
     * @inheritDoc
     */
    public Long getOverdimensionRight() {
         return _overdimensionRight;
    }

    /**
     * @inheritDoc
     */
    public Long getOverdimensionLeft() {
         return _overdimensionLeft;
    }

    /**
     * @inheritDoc
     */
    public Long getOverdimensionFront() {
         return _overdimensionFront;
    }

    /**
     * @inheritDoc
     */
    public Long getOverdimensionBack() {
         return _overdimensionBack;
    }

    /**
     * @inheritDoc
     */
    public String getArriveVisit() {
         return _arriveVisit;
    }

    /**
     * @inheritDoc
     */
    public String getDepartVisit() {
         return _departVisit;
    }

    /**
     * @inheritDoc
     */
    public Character getQArrive() {
         // The first of ten Character getters. The wrapper may be null. toString renders each
         // through String.valueOf, so a null appears there as the four letters "null" rather than
         // as an absent value.
         return _qArrive;
    }

    /**
     * @inheritDoc
     */
    public Character getQDepart() {
         return _qDepart;
    }

    /**
     * @inheritDoc
     */
    public Character getQCategory() {
         return _qCategory;
    }

    /**
     * @inheritDoc
     */
    public Character getQStatus() {
         return _qStatus;
    }

    /**
     * @inheritDoc
     */
    public Character getQReeferType() {
         return _qReeferType;
    }

    /**
     * @inheritDoc
     */
    public Character getQRehandle() {
         return _qRehandle;
    }

    /**
     * @inheritDoc
     */
    public Character getQHazStowReq() {
         return _qHazStowReq;
    }

    /**
     * @inheritDoc
     */
    public Character getQEquipmentType() {
         return _qEquipmentType;
    }

    /**
     * @inheritDoc
     */
    public Character getQCheckDigit() {
         return _qCheckDigit;
    }

    /**
     * @inheritDoc
     */
    public Character getQFtxQualifier() {
         return _qFtxQualifier;
    }

    /**
     * @inheritDoc
     */
    public String getEquipmentId() {
         return _equipmentId;
    }

    /**
     * @inheritDoc
     */
    public String getBookingNumber() {
         return _bookingNumber;
    }

    /**
     * @inheritDoc
     */
    public String getService() {
         return _service;
    }

    /**
     * @inheritDoc
     */
    public String getEquipmentType() {
         return _equipmentType;
    }

    /**
     * @inheritDoc
     */
    public String getLoadPort() {
         return _loadPort;
    }

    /**
     * @inheritDoc
     */
    public String getDischargePort() {
         return _dischargePort;
    }

    /**
     * @inheritDoc
     */
    public String getDestination() {
         return _destination;
    }

    /**
     * @inheritDoc
     */
    public String getOrigin() {
         return _origin;
    }

    /**
     * @inheritDoc
     */
    public String getEquipmentFeature() {
         return _equipmentFeature;
    }

    /**
     * @inheritDoc
     */
    public String getLineOperator() {
         return _lineOperator;
    }

    /**
     * @inheritDoc
     */
    public String getGroup() {
         return _group;
    }

    /**
     * @inheritDoc
     */
    public String getStow1() {
         return _stow1;
    }

    /**
     * @inheritDoc
     */
    public String getStow2() {
         return _stow2;
    }

    /**
     * @inheritDoc
     */
    public String getStow3() {
         return _stow3;
    }

    /**
     * @inheritDoc
     */
    public String getCommodity() {
         return _commodity;
    }

    /**
     * @inheritDoc
     */
    public String getRemarks() {
         return _remarks;
    }

    /**
     * @inheritDoc
     */
    public Collection<String> getHazards() {
         // Builds a new ArrayList from _hazards on every call, so adding to or removing from the
         // result never touches this container. The String elements themselves are shared, which
         // is harmless because strings are immutable. The ArrayList copy constructor throws
         // NullPointerException when _hazards is null. clone calls this getter, so the copy's
         // _hazards is always an ArrayList in the source's iteration order, whatever Collection
         // type the original held.
         return new ArrayList<String>(_hazards);
    }

    /**
     * @inheritDoc
     */
    public String getUserValidated1() {
         return _userValidated1;
    }

    /**
     * @inheritDoc
     */
    public String getUserValidated2() {
         return _userValidated2;
    }

    /**
     * @inheritDoc
     */
    public String getUserValidated3() {
         return _userValidated3;
    }

    /**
     * @inheritDoc
     */
    public String getUser1() {
         return _user1;
    }

    /**
     * @inheritDoc
     */
    public String getUser2() {
         return _user2;
    }

    /**
     * @inheritDoc
     */
    public String getUser3() {
         return _user3;
    }

    /**
     * @inheritDoc
     */
    public String getUser4() {
         return _user4;
    }

    /**
     * @inheritDoc
     */
    public String getUser5() {
         return _user5;
    }

    /**
     * @inheritDoc
     */
    public String getUser6() {
         return _user6;
    }

    /**
     * @inheritDoc
     */
    public String getUser7() {
         return _user7;
    }

    /**
     * @inheritDoc
     */
    public String getUser8() {
         return _user8;
    }

    /**
     * @inheritDoc
     */
    public String getUser9() {
         return _user9;
    }

    /**
     * @inheritDoc
     */
    public String getUser10() {
         return _user10;
    }

    /**
     * @inheritDoc
     */
    public String getUserA() {
         return _userA;
    }

    /**
     * @inheritDoc
     */
    public String getUserB() {
         return _userB;
    }

    /**
     * @inheritDoc
     */
    public String getUserC() {
         return _userC;
    }

    /**
     * @inheritDoc
     */
    public String getUserD() {
         return _userD;
    }

    /**
     * @inheritDoc
     */
    public String getUserE() {
         return _userE;
    }

    /**
     * @inheritDoc
     */
    public String getUserF() {
         return _userF;
    }

    /**
     * @inheritDoc
     */
    public String getUserG() {
         return _userG;
    }

    /**
     * @inheritDoc
     */
    public String getUserH() {
         return _userH;
    }

    /**
     * @inheritDoc
     */
    public String getUserI() {
         return _userI;
    }

    /**
     * @inheritDoc
     */
    public String getUserJ() {
         return _userJ;
    }

    /**
     * @inheritDoc
     */
    public String getUserK() {
         return _userK;
    }

    /**
     * @inheritDoc
     */
    public String getUserL() {
         return _userL;
    }

    /**
     * @inheritDoc
     */
    public String getUserM() {
         return _userM;
    }

    /**
     * @inheritDoc
     */
    public String getUserN() {
         return _userN;
    }

    /**
     * @inheritDoc
     */
    public String getUserO() {
         return _userO;
    }

    /**
     * @inheritDoc
     */
    public String getHostKey() {
         return _hostKey;
    }

    /**
     * @inheritDoc
     */
    public String getChassis() {
         return _chassis;
    }

    /**
     * @inheritDoc
     */
    public String getTransId() {
         return _transId;
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate1() {
         // The first of eight flex date getters. Each one passes its field through
         // Ecn4Util.copyNullSafe, and clone reassigns all eight on the copy from these getters, in
         // order 1 to 8.
         return Ecn4Util.copyNullSafe(_ufvFlexDate1);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate2() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate2);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate3() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate3);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate4() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate4);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate5() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate5);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate6() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate6);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate7() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate7);
    }

    /**
     * @inheritDoc
     */
    public Date getUfvFlexDate8() {
         return Ecn4Util.copyNullSafe(_ufvFlexDate8);
    }

    /**
     * @inheritDoc
     */
    public Date getRnDTime() {
         // Another Date getter routed through Ecn4Util.copyNullSafe. clone uses it for the copy's
         // _rnDTime, and the yard in, yard out, appointment, user, last reefer and inventory times
         // below follow the same pattern.
         return Ecn4Util.copyNullSafe(_rnDTime);
    }

    /**
     * @inheritDoc
     */
    public Date getYardInTime() {
         return Ecn4Util.copyNullSafe(_yardInTime);
    }

    /**
     * @inheritDoc
     */
    public Date getYardOutTime() {
         return Ecn4Util.copyNullSafe(_yardOutTime);
    }

    /**
     * @inheritDoc
     */
    public Date getAppointmentTime() {
         return Ecn4Util.copyNullSafe(_appointmentTime);
    }

    /**
     * @inheritDoc
     */
    public Date getUserTime() {
         return Ecn4Util.copyNullSafe(_userTime);
    }

    /**
     * @inheritDoc
     */
    public Date getLastReeferTime() {
         return Ecn4Util.copyNullSafe(_lastReeferTime);
    }

    /**
     * @inheritDoc
     */
    public Float getLastReeferTemp() {
         // Unlike the Date getters around it, this returns the Float wrapper directly. No copy is
         // needed, because a Float cannot be changed in place.
         return _lastReeferTemp;
    }

    /**
     * @inheritDoc
     */
    public Date getInventoryTime() {
         return Ecn4Util.copyNullSafe(_inventoryTime);
    }

    /**
     * @inheritDoc
     */
    public String getBundledOn() {
         return _bundledOn;
    }

    /**
     * @inheritDoc
     */
    public Long getTareWeight() {
         return _tareWeight;
    }

    /**
     * @inheritDoc
     */
    public Long getPayload() {
         return _payload;
    }

    /**
     * @inheritDoc
     */
    public String getEquipRequestId() {
         return _equipRequestId;
    }

    /**
     * @inheritDoc
     */
    public ContainerPosition getContainerPosition() {
         // Returns the referenced ContainerPosition object itself, not a copy, so changes made
         // through the result reach every holder of that reference. This object reference is
         // separate from _containerPositionGkey. replicate copies the reference, while getValues,
         // toString and Fields expose only the gkey.
         return _containerPositionRef;
    }

    /**
     * @inheritDoc
     */
    public String getNote() {
         return _note;
    }

    /**
     * @inheritDoc
     */
    public Collection<Object[]> getBundleSlaves() {
         // Returns a new ArrayList, but each Object[] element is the same array the container
         // holds. Writing into an element array through the result changes this container's data,
         // and clone's copy shares those arrays too. A null _bundleSlaves makes the ArrayList
         // constructor throw NullPointerException.
         return new ArrayList<Object[]>(_bundleSlaves);
    }

    /**
     * @inheritDoc
     */
    public String getDamageCode() {
         return _damageCode;
    }

    /**
     * @inheritDoc
     */
    public Long getVisitState() {
         return _visitState;
    }

    /**
     * @inheritDoc
     */
    public Long getTransitState() {
         return _transitState;
    }

    /**
     * @inheritDoc
     */
    public String getFireCode() {
         return _fireCode;
    }

    /**
     * @inheritDoc
     */
    public Long getDrayStatus() {
         return _drayStatus;
    }

    /**
     * @inheritDoc
     */
    public String getSeal1() {
         return _seal1;
    }

    /**
     * @inheritDoc
     */
    public String getSeal2() {
         return _seal2;
    }

    /**
     * @inheritDoc
     */
    public String getSeal3() {
         return _seal3;
    }

    /**
     * @inheritDoc
     */
    public String getSeal4() {
         return _seal4;
    }

    /**
     * @inheritDoc
     */
    public String getPositionOnTruck() {
         return _positionOnTruck;
    }

    /**
     * @inheritDoc
     */
    public String getTruckLicense() {
         return _truckLicense;
    }

    /**
     * @inheritDoc
     */
    public String getTruckCompany() {
         return _truckCompany;
    }

    /**
     * @inheritDoc
     */
    public String getTruckDriver() {
         return _truckDriver;
    }

    /**
     * @inheritDoc
     */
    public String getCustomsAgent() {
         return _customsAgent;
    }

    /**
     * @inheritDoc
     */
    public String getShipper() {
         return _shipper;
    }

    /**
     * @inheritDoc
     */
    public String getConsignee() {
         return _consignee;
    }

    /**
     * @inheritDoc
     */
    public String getExchangeLane() {
         return _exchangeLane;
    }

    /**
     * @inheritDoc
     */
    public String getContainerGrade() {
         return _containerGrade;
    }

    /**
     * @inheritDoc
     */
    public String getImportDelivGroup() {
         return _importDelivGroup;
    }

    /**
     * @inheritDoc
     */
    public String getECn() {
         return _eCn;
    }

    /**
     * @inheritDoc
     */
    public String getReeferComment() {
         return _reeferComment;
    }

    /**
     * @inheritDoc
     */
    public String getDeliveryTask() {
         return _deliveryTask;
    }

    /**
     * @inheritDoc
     */
    public String getOpdPort1() {
         return _opdPort1;
    }

    /**
     * @inheritDoc
     */
    public String getBillOfLading() {
         return _billOfLading;
    }

    /**
     * @inheritDoc
     */
    public String getBoxStrength() {
         return _boxStrength;
    }

    /**
     * @inheritDoc
     */
    public String getLowBillOfLading() {
         return _lowBillOfLading;
    }

    /**
     * @inheritDoc
     */
    public String getBookingRelease() {
         return _bookingRelease;
    }

    /**
     * @inheritDoc
     */
    public String getContainerCondition() {
         return _containerCondition;
    }

    /**
     * @inheritDoc
     */
    public String getFacilityId() {
         return _facilityId;
    }

    /**
     * @inheritDoc
     */
    public Long getLocOrientation() {
         return _locOrientation;
    }

    /**
     * @inheritDoc
     */
    public Collection<String> getFlexStringsCntr() {
         // Same shallow-copy rule as getHazards: the list is new, the strings are shared, and a
         // null field makes the constructor throw. The copy clone receives is therefore always an
         // ArrayList.
         return new ArrayList<String>(_flexStringsCntr);
    }

    /**
     * @inheritDoc
     */
    public String getUserValidated4() {
         return _userValidated4;
    }

    /**
     * @inheritDoc
     */
    public String getUserValidated5() {
         return _userValidated5;
    }

    /**
     * @inheritDoc
     */
    public String getMnRStatus() {
         return _mnRStatus;
    }

    /**
     * @inheritDoc
     */
    public Boolean getDirectHandling() {
         return _directHandling;
    }

    /**
     * @inheritDoc
     */
    public String getChassisType() {
         return _chassisType;
    }

    /**
     * @inheritDoc
     */
    public String getChassisLineOp() {
         return _chassisLineOp;
    }

    /**
     * @inheritDoc
     */
    public String getN4StowFactor() {
         return _n4StowFactor;
    }

    /**
     * @inheritDoc
     */
    public Boolean getRailRASPriorityContainer() {
         return _railRASPriorityContainer;
    }

    /**
     * @inheritDoc
     */
    public Long getReservedForCheId() {
         // Returned as a possibly null Long; no range check or default is applied here.
         return _reservedForCheId;
    }

    /**
     * @inheritDoc
     */
    public String getHousekeepingCurrentSlot() {
         return _housekeepingCurrentSlot;
    }

    /**
     * @inheritDoc
     */
    public String getHousekeepingFutureSlot() {
         return _housekeepingFutureSlot;
    }

    /**
     * @inheritDoc
     */
    public Long getHousekeepingCurrentScore() {
         return _housekeepingCurrentScore;
    }

    /**
     * @inheritDoc
     */
    public Long getHousekeepingFutureScore() {
         return _housekeepingFutureScore;
    }

    /**
     * @inheritDoc
     */
    public Date getHousekeepingTimeStamp() {
         // The only housekeeping value that is a Date. It alone goes through
         // Ecn4Util.copyNullSafe; the slot strings and score Longs are returned as stored.
         return Ecn4Util.copyNullSafe(_housekeepingTimeStamp);
    }

    /**
     * @inheritDoc
     */
    public String getN4StackingFactor() {
         return _n4StackingFactor;
    }

    /**
     * @inheritDoc
     */
    public String getN4SectionFactor() {
         return _n4SectionFactor;
    }

    /**
     * @inheritDoc
     */
    public Long getTankRailType() {
         return _tankRailType;
    }

    /**
     * @inheritDoc
     */
    public String getN4OptimalRailTZSlot() {
         return _n4OptimalRailTZSlot;
    }

    /**
     * @inheritDoc
     */
    public Date getEmptySelectionTime() {
         // Routed through Ecn4Util.copyNullSafe like the other Date getters. It is also the last
         // Date field that clone refills on the copy.
         return Ecn4Util.copyNullSafe(_emptySelectionTime);
    }

    /**
     * @inheritDoc
     */
    public String getOpdPort2() {
         return _opdPort2;
    }

    /**
     * @inheritDoc
     */
    public String getOpdPort3() {
         return _opdPort3;
    }

    /**
     * @inheritDoc
     */
    public Long getCarrierIncompatibilityReason() {
         return _carrierIncompatibilityReason;
    }

    /**
     * @inheritDoc
     */
    public String getProjDischPort() {
         return _projDischPort;
    }

    /**
     * @inheritDoc
     */
    public String getArchCommodity() {
         return _archCommodity;
    }

    /**
     * @inheritDoc
     */
    public Long getRailConeStatus() {
         return _railConeStatus;
    }

    /**
     * @inheritDoc
     */
    public Long getUnitCombo() {
         return _unitCombo;
    }

    /**
     * @inheritDoc
     */
    public Long getEqUnitRole() {
         return _eqUnitRole;
    }

    /**
     * @inheritDoc
     */
    public String getN4SegregationFactor() {
         return _n4SegregationFactor;
    }

    /**
     * Returns Object, declared final so subclasses cannot alter how copies are made. First a
     * field-by-field copy is taken. Then every Date and collection field on the copy is
     * overwritten with the value the original's public getter returns. Finally the copy gets its
     * own Fields object. Immutable wrappers and Strings stay shared. _containerPositionRef also
     * stays shared here; only replicate with a positive depth swaps it out.
     */
    @Override
    @NotNull
    @SuppressWarnings({"CloneDoesntCallSuperClone", "CloneDoesntDeclareCloneNotSupportedException"})
    protected final /*AbstractContainer*/Object clone() {
        // Declared final and assigned only inside the try. Because the catch always throws, Java
        // knows result is definitely assigned once the try block completes.
        final AbstractContainer result;
        try {
            // The cast assumes super.clone() yields an instance of this object's runtime class,
            // which is what lets the later field writes on result compile and run.
            result = (AbstractContainer) super.clone();
        } catch (CloneNotSupportedException e) {
            // ASSUMPTION: We implement Cloneable, so CNSE should not happen.
            final String message = "Unable to clone AbstractContainer instance: " + e.getMessage();
            // Logged before the throw, so the failure and its cause are recorded with LOGGER even
            // if the Error is later caught and dropped.
            LOGGER.error(message, e);
            throw new Error(message, e); // NOTE: Non-checked is on purpose; should only come from bug.
        }
        // Mutable references (P wrappers are immutable, so they should be OK):
        result._updateTime = getUpdateTime();
        // Each getter here runs on the original (this), not on result. The copy therefore receives
        // values taken from the original's fields, not from the fields it inherited through
        // super.clone().
        result._lastMoveTime = getLastMoveTime();
        // Replaces the shared collection with an ArrayList copy, so list changes on either object
        // stay on that object. This line throws NullPointerException if the original's _hazards is
        // null, and clone then fails with no copy returned.
        result._hazards = getHazards();
        // The eight flex dates are refilled one by one. A Date field added to this class later
        // needs its own line here, or the copy keeps the original's Date object.
        result._ufvFlexDate1 = getUfvFlexDate1();
        result._ufvFlexDate2 = getUfvFlexDate2();
        result._ufvFlexDate3 = getUfvFlexDate3();
        result._ufvFlexDate4 = getUfvFlexDate4();
        result._ufvFlexDate5 = getUfvFlexDate5();
        result._ufvFlexDate6 = getUfvFlexDate6();
        result._ufvFlexDate7 = getUfvFlexDate7();
        result._ufvFlexDate8 = getUfvFlexDate8();
        result._rnDTime = getRnDTime();
        result._yardInTime = getYardInTime();
        result._yardOutTime = getYardOutTime();
        result._appointmentTime = getAppointmentTime();
        result._userTime = getUserTime();
        result._lastReeferTime = getLastReeferTime();
        result._inventoryTime = getInventoryTime();
        // Gives the copy its own list, but the Object[] elements inside it are still the
        // original's arrays, so writes into an element array show up in both objects.
        result._bundleSlaves = getBundleSlaves();
        // Same handling as _hazards: the copy ends up with an ArrayList, and a null source makes
        // the getter throw.
        result._flexStringsCntr = getFlexStringsCntr();
        result._housekeepingTimeStamp = getHousekeepingTimeStamp();
        result._emptySelectionTime = getEmptySelectionTime();
        // A Fields instance is tied to the object that created it. After super.clone() the copy's
        // _fields still belongs to the original, so getAllFields on the copy would read the
        // original's data. The qualified creation result.new Fields() binds the new view to the
        // copy instead.
        result._fields = result.new Fields();
        // _replicated is not touched here, so the copy keeps whatever value super.clone() gave it.
        // Only replicate sets the flag.
        return result;
    }

    /**
     * Returns a mutable copy of this instance. A negative depth returns this instance itself; otherwise a clone is
     * made, and with a positive depth the referenced container position is replicated with one level less.
     * <p/>
     * See {@link com.talbero.ecn4.model.api.IDomainObject#replicate(int)}.
     *
     * @inheritDoc
     */
    @NotNull
    public IDomainObject replicate(int inDepth) {
        // A negative depth returns this same object, not a copy, and does not set _replicated.
        // Changes a caller makes to the returned object therefore change the original as well.
        if (inDepth < 0) return this;

        // Every depth of zero or more starts from clone, so the result already has its own Date
        // values, collection lists and Fields object.
        final AbstractContainer result = (AbstractContainer) clone();

        // REPLICATE-mark (i.e., properly copy) cloned reference-typed fields:
        if (inDepth > 0) {
            // Worked example: replicate(2) clones this container and calls replicate(1) on its
            // position. replicate(0) clones but keeps the same ContainerPosition object as the
            // original. A null position stays null at any depth. Each nested level receives a
            // depth one lower than its caller.
            result._containerPositionRef = _containerPositionRef != null
                    ? (ContainerPosition) _containerPositionRef.replicate(inDepth - 1) : null;
        }

        // Set on the copy only; the original's flag is never changed. A depth-zero copy is flagged
        // as well, even though it still shares its container position with the original.
        result._replicated = true;
        return result;
    }

    /**
     * @inheritDoc
     */
    public boolean isReplicate() {
        // True for any object that replicate returned for a depth of zero or more. It is false for
        // a fresh instance and for this same object returned at a negative depth.
        return _replicated;
    }

    /**
     * @see #equals(Object)
     * @param inOther Other object to compare for key-equality.
     * @return {@code true} if and only if {@code inOther} is a container whose key equals {@link #_key}; {@code false} otherwise.
     */
    public boolean equalsByKey(@Nullable IIdentifiable inOther) {
        // Worked example: if this container's key is 42 and inOther is any IAbstractContainer
        // whose getKey returns 42, the result is true whatever its other fields or concrete class.
        // A null inOther fails the instanceof test and gives false without touching _key. A null
        // _key with a non-null container argument throws NullPointerException.
        return inOther instanceof IAbstractContainer && _key.equals(inOther.getKey());
    }

    /**
     * {@inheritDoc}
     *
     * Looks the value up in the map built by {@link #getValues()}.
     */
    @Nullable
    public Object getValue(@Nullable MetafieldId inFieldId) {
        // Builds the whole map from getValues on every call and then looks up one entry, so each
        // single-field lookup costs as much as building the full map. A null result can mean
        // either an unknown field id or a known field whose value is null. A null inFieldId also
        // gives null, since the map is a HashMap holding no null key.
        return getValues().get(inFieldId);
    }

    /**
     * {@inheritDoc}
     *
     * @see #getValue(com.talbero.framework.metafields.MetafieldId) 
     */
    @NotNull
    public Map<MetafieldId, Object> getValues() {
        // A fresh HashMap per call. HashMap accepts null values, so every field gets an entry even
        // when it is null; the entry count does not depend on which fields are set.
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // Starts with the five identity fields. _key and _uKey are not put in the map, so getValue
        // cannot return them; callers use getKey and getUKey.
        values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
        values.put(ContainerArgoBizMetafield.BUNDLE_KEY, _bundleKey);
        // Puts the stored Date object itself, not the copy getUpdateTime returns. The unmodifiable
        // wrapper does not stop a caller from changing this Date, and such a change alters the
        // container. All Date fields in this map follow this rule.
        values.put(ContainerArgoBizMetafield.UPDATE_TIME, _updateTime);
        values.put(ContainerArgoBizMetafield.LAST_MOVE_TIME, _lastMoveTime);
        values.put(ContainerArgoBizMetafield.PREFER_CELSIUS_TEMP, _preferCelsiusTemp);
        values.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, _desiredOnPowerState);
        values.put(ContainerArgoBizMetafield.SENT_REEFER_REQUEST, _sentReeferRequest);
        values.put(ContainerArgoBizMetafield.OD, _od);
        values.put(ContainerArgoBizMetafield.TYNES, _tynes);
        values.put(ContainerArgoBizMetafield.LIVE_REEFER, _liveReefer);
        values.put(ContainerArgoBizMetafield.DAMAGE, _damage);
        values.put(ContainerArgoBizMetafield.HOLD_1, _hold1);
        values.put(ContainerArgoBizMetafield.HOLD_2, _hold2);
        values.put(ContainerArgoBizMetafield.HOLD_3, _hold3);
        values.put(ContainerArgoBizMetafield.CHANGED, _changed);
        values.put(ContainerArgoBizMetafield.FOLDED, _folded);
        values.put(ContainerArgoBizMetafield.COU, _cou);
        values.put(ContainerArgoBizMetafield.UN_VERIFIED, _unVerified);
        values.put(ContainerArgoBizMetafield.MULT_HAZARD, _multHazard);
        values.put(ContainerArgoBizMetafield.ON_POWER, _onPower);
        values.put(ContainerArgoBizMetafield.WAS_DELIVERED, _wasDelivered);
        values.put(ContainerArgoBizMetafield.ADD_SLAVE_HEIGHTS, _addSlaveHeights);
        values.put(ContainerArgoBizMetafield.TRANSFERABLE_RELEASE, _transferableRelease);
        values.put(ContainerArgoBizMetafield.VALIDATE_RELEASE_GROUP, _validateReleaseGroup);
        values.put(ContainerArgoBizMetafield.WHEELED_CARE, _wheeledCare);
        values.put(ContainerArgoBizMetafield.MUST_PLAN_TO_WHEELS, _mustPlanToWheels);
        values.put(ContainerArgoBizMetafield.SPECIAL_BOX, _specialBox);
        values.put(ContainerArgoBizMetafield.ADD_SLAVE_WEIGHTS, _addSlaveWeights);
        values.put(ContainerArgoBizMetafield.VERIFIED_LOAD_LIST, _verifiedLoadList);
        values.put(ContainerArgoBizMetafield.PLUG_PROJECTION, _plugProjection);
        values.put(ContainerArgoBizMetafield.STOP, _stop);
        values.put(ContainerArgoBizMetafield.EQUIPMENT_HEIGHT, _equipmentHeight);
        values.put(ContainerArgoBizMetafield.WEIGHT, _weight);
        values.put(ContainerArgoBizMetafield.WEIGHT_ADVISED, _weightAdvised);
        values.put(ContainerArgoBizMetafield.WEIGHT_GATE_MEASURED, _weightGateMeasured);
        values.put(ContainerArgoBizMetafield.WEIGHT_YARD_MEASURED, _weightYardMeasured);
        values.put(ContainerArgoBizMetafield.REEFER_TEMP, _reeferTemp);
        values.put(ContainerArgoBizMetafield.UPPER_REEFER_TEMP, _upperReeferTemp);
        values.put(ContainerArgoBizMetafield.LOWER_REEFER_TEMP, _lowerReeferTemp);
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_TOP, _overdimensionTop);
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_RIGHT, _overdimensionRight);
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_LEFT, _overdimensionLeft);
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_FRONT, _overdimensionFront);
        values.put(ContainerArgoBizMetafield.OVERDIMENSION_BACK, _overdimensionBack);
        values.put(ContainerArgoBizMetafield.ARRIVE_VISIT, _arriveVisit);
        values.put(ContainerArgoBizMetafield.DEPART_VISIT, _departVisit);
        values.put(ContainerArgoBizMetafield.Q_ARRIVE, _qArrive);
        values.put(ContainerArgoBizMetafield.Q_DEPART, _qDepart);
        values.put(ContainerArgoBizMetafield.Q_CATEGORY, _qCategory);
        values.put(ContainerArgoBizMetafield.Q_STATUS, _qStatus);
        values.put(ContainerArgoBizMetafield.Q_REEFER_TYPE, _qReeferType);
        values.put(ContainerArgoBizMetafield.Q_REHANDLE, _qRehandle);
        values.put(ContainerArgoBizMetafield.Q_HAZ_STOW_REQ, _qHazStowReq);
        values.put(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, _qEquipmentType);
        values.put(ContainerArgoBizMetafield.Q_CHECK_DIGIT, _qCheckDigit);
        values.put(ContainerArgoBizMetafield.Q_FTX_QUALIFIER, _qFtxQualifier);
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, _equipmentId);
        values.put(ContainerArgoBizMetafield.BOOKING_NUMBER, _bookingNumber);
        values.put(ContainerArgoBizMetafield.SERVICE, _service);
        values.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, _equipmentType);
        values.put(ContainerArgoBizMetafield.LOAD_PORT, _loadPort);
        values.put(ContainerArgoBizMetafield.DISCHARGE_PORT, _dischargePort);
        values.put(ContainerArgoBizMetafield.DESTINATION, _destination);
        values.put(ContainerArgoBizMetafield.ORIGIN, _origin);
        values.put(ContainerArgoBizMetafield.EQUIPMENT_FEATURE, _equipmentFeature);
        values.put(ContainerArgoBizMetafield.LINE_OPERATOR, _lineOperator);
        values.put(ContainerArgoBizMetafield.GROUP, _group);
        values.put(ContainerArgoBizMetafield.STOW_1, _stow1);
        values.put(ContainerArgoBizMetafield.STOW_2, _stow2);
        values.put(ContainerArgoBizMetafield.STOW_3, _stow3);
        values.put(ContainerArgoBizMetafield.COMMODITY, _commodity);
        values.put(ContainerArgoBizMetafield.REMARKS, _remarks);
        // The live _hazards collection goes into the map unwrapped. The outer map is read-only,
        // but this collection can still be changed through it. _bundleSlaves and _flexStringsCntr
        // below are handled the same way.
        values.put(ContainerArgoBizMetafield.HAZARDS, _hazards);
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_1, _userValidated1);
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_2, _userValidated2);
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_3, _userValidated3);
        values.put(ContainerArgoBizMetafield.USER_1, _user1);
        values.put(ContainerArgoBizMetafield.USER_2, _user2);
        values.put(ContainerArgoBizMetafield.USER_3, _user3);
        values.put(ContainerArgoBizMetafield.USER_4, _user4);
        values.put(ContainerArgoBizMetafield.USER_5, _user5);
        values.put(ContainerArgoBizMetafield.USER_6, _user6);
        values.put(ContainerArgoBizMetafield.USER_7, _user7);
        values.put(ContainerArgoBizMetafield.USER_8, _user8);
        values.put(ContainerArgoBizMetafield.USER_9, _user9);
        values.put(ContainerArgoBizMetafield.USER_10, _user10);
        values.put(ContainerArgoBizMetafield.USERA, _userA);
        values.put(ContainerArgoBizMetafield.USERB, _userB);
        values.put(ContainerArgoBizMetafield.USERC, _userC);
        values.put(ContainerArgoBizMetafield.USERD, _userD);
        values.put(ContainerArgoBizMetafield.USERE, _userE);
        values.put(ContainerArgoBizMetafield.USERF, _userF);
        values.put(ContainerArgoBizMetafield.USERG, _userG);
        values.put(ContainerArgoBizMetafield.USERH, _userH);
        values.put(ContainerArgoBizMetafield.USERI, _userI);
        values.put(ContainerArgoBizMetafield.USERJ, _userJ);
        values.put(ContainerArgoBizMetafield.USERK, _userK);
        values.put(ContainerArgoBizMetafield.USERL, _userL);
        values.put(ContainerArgoBizMetafield.USERM, _userM);
        values.put(ContainerArgoBizMetafield.USERN, _userN);
        values.put(ContainerArgoBizMetafield.USERO, _userO);
        values.put(ContainerArgoBizMetafield.HOST_KEY, _hostKey);
        values.put(ContainerArgoBizMetafield.CHASSIS, _chassis);
        values.put(ContainerArgoBizMetafield.TRANS_ID, _transId);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_1, _ufvFlexDate1);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_2, _ufvFlexDate2);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_3, _ufvFlexDate3);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_4, _ufvFlexDate4);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_5, _ufvFlexDate5);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_6, _ufvFlexDate6);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_7, _ufvFlexDate7);
        values.put(ContainerArgoBizMetafield.UFV_FLEX_DATE_8, _ufvFlexDate8);
        values.put(ContainerArgoBizMetafield.RN_D_TIME, _rnDTime);
        values.put(ContainerArgoBizMetafield.YARD_IN_TIME, _yardInTime);
        values.put(ContainerArgoBizMetafield.YARD_OUT_TIME, _yardOutTime);
        values.put(ContainerArgoBizMetafield.APPOINTMENT_TIME, _appointmentTime);
        values.put(ContainerArgoBizMetafield.USER_TIME, _userTime);
        values.put(ContainerArgoBizMetafield.LAST_REEFER_TIME, _lastReeferTime);
        values.put(ContainerArgoBizMetafield.LAST_REEFER_TEMP, _lastReeferTemp);
        values.put(ContainerArgoBizMetafield.INVENTORY_TIME, _inventoryTime);
        values.put(ContainerArgoBizMetafield.BUNDLED_ON, _bundledOn);
        values.put(ContainerArgoBizMetafield.TARE_WEIGHT, _tareWeight);
        values.put(ContainerArgoBizMetafield.PAYLOAD, _payload);
        values.put(ContainerArgoBizMetafield.EQUIP_REQUEST_ID, _equipRequestId);
        // The container position is exposed only by its gkey, not as an object.
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, _containerPositionGkey);
        values.put(ContainerArgoBizMetafield.NOTE, _note);
        // The raw collection of Object[] goes in; neither the list nor its arrays are copied.
        values.put(ContainerArgoBizMetafield.BUNDLE_SLAVES, _bundleSlaves);
        values.put(ContainerArgoBizMetafield.DAMAGE_CODE, _damageCode);
        values.put(ContainerArgoBizMetafield.VISIT_STATE, _visitState);
        values.put(ContainerArgoBizMetafield.TRANSIT_STATE, _transitState);
        values.put(ContainerArgoBizMetafield.FIRE_CODE, _fireCode);
        values.put(ContainerArgoBizMetafield.DRAY_STATUS, _drayStatus);
        values.put(ContainerArgoBizMetafield.SEAL_1, _seal1);
        values.put(ContainerArgoBizMetafield.SEAL_2, _seal2);
        values.put(ContainerArgoBizMetafield.SEAL_3, _seal3);
        values.put(ContainerArgoBizMetafield.SEAL_4, _seal4);
        values.put(ContainerArgoBizMetafield.POSITION_ON_TRUCK, _positionOnTruck);
        values.put(ContainerArgoBizMetafield.TRUCK_LICENSE, _truckLicense);
        values.put(ContainerArgoBizMetafield.TRUCK_COMPANY, _truckCompany);
        values.put(ContainerArgoBizMetafield.TRUCK_DRIVER, _truckDriver);
        values.put(ContainerArgoBizMetafield.CUSTOMS_AGENT, _customsAgent);
        values.put(ContainerArgoBizMetafield.SHIPPER, _shipper);
        values.put(ContainerArgoBizMetafield.CONSIGNEE, _consignee);
        values.put(ContainerArgoBizMetafield.EXCHANGE_LANE, _exchangeLane);
        values.put(ContainerArgoBizMetafield.CONTAINER_GRADE, _containerGrade);
        values.put(ContainerArgoBizMetafield.IMPORT_DELIV_GROUP, _importDelivGroup);
        values.put(ContainerArgoBizMetafield.E_CN, _eCn);
        values.put(ContainerArgoBizMetafield.REEFER_COMMENT, _reeferComment);
        values.put(ContainerArgoBizMetafield.DELIVERY_TASK, _deliveryTask);
        values.put(ContainerArgoBizMetafield.OPD_PORT_1, _opdPort1);
        values.put(ContainerArgoBizMetafield.BILL_OF_LADING, _billOfLading);
        values.put(ContainerArgoBizMetafield.BOX_STRENGTH, _boxStrength);
        values.put(ContainerArgoBizMetafield.LOW_BILL_OF_LADING, _lowBillOfLading);
        values.put(ContainerArgoBizMetafield.BOOKING_RELEASE, _bookingRelease);
        values.put(ContainerArgoBizMetafield.CONTAINER_CONDITION, _containerCondition);
        values.put(ContainerArgoBizMetafield.FACILITY_ID, _facilityId);
        values.put(ContainerArgoBizMetafield.LOC_ORIENTATION, _locOrientation);
        values.put(ContainerArgoBizMetafield.FLEX_STRINGS_CNTR, _flexStringsCntr);
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_4, _userValidated4);
        values.put(ContainerArgoBizMetafield.USER_VALIDATED_5, _userValidated5);
        values.put(ContainerArgoBizMetafield.MN_R_STATUS, _mnRStatus);
        values.put(ContainerArgoBizMetafield.DIRECT_HANDLING, _directHandling);
        values.put(ContainerArgoBizMetafield.CHASSIS_TYPE, _chassisType);
        values.put(ContainerArgoBizMetafield.CHASSIS_LINE_OP, _chassisLineOp);
        values.put(ContainerArgoBizMetafield.N4_STOW_FACTOR, _n4StowFactor);
        values.put(ContainerArgoBizMetafield.RAIL_RAS_PRIORITY_CONTAINER, _railRASPriorityContainer);
        values.put(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, _reservedForCheId);
        values.put(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SLOT, _housekeepingCurrentSlot);
        values.put(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SLOT, _housekeepingFutureSlot);
        values.put(ContainerArgoBizMetafield.HOUSEKEEPING_CURRENT_SCORE, _housekeepingCurrentScore);
        values.put(ContainerArgoBizMetafield.HOUSEKEEPING_FUTURE_SCORE, _housekeepingFutureScore);
        values.put(ContainerArgoBizMetafield.HOUSEKEEPING_TIME_STAMP, _housekeepingTimeStamp);
        values.put(ContainerArgoBizMetafield.N4_STACKING_FACTOR, _n4StackingFactor);
        values.put(ContainerArgoBizMetafield.N4_SECTION_FACTOR, _n4SectionFactor);
        values.put(ContainerArgoBizMetafield.TANK_RAIL_TYPE, _tankRailType);
        values.put(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, _n4OptimalRailTZSlot);
        values.put(ContainerArgoBizMetafield.EMPTY_SELECTION_TIME, _emptySelectionTime);
        values.put(ContainerArgoBizMetafield.OPD_PORT_2, _opdPort2);
        values.put(ContainerArgoBizMetafield.OPD_PORT_3, _opdPort3);
        values.put(ContainerArgoBizMetafield.CARRIER_INCOMPATIBILITY_REASON, _carrierIncompatibilityReason);
        values.put(ContainerArgoBizMetafield.PROJ_DISCH_PORT, _projDischPort);
        values.put(ContainerArgoBizMetafield.ARCH_COMMODITY, _archCommodity);
        values.put(ContainerArgoBizMetafield.RAIL_CONE_STATUS, _railConeStatus);
        values.put(ContainerArgoBizMetafield.UNIT_COMBO, _unitCombo);
        values.put(ContainerArgoBizMetafield.EQ_UNIT_ROLE, _eqUnitRole);
        values.put(ContainerArgoBizMetafield.N4_SEGREGATION_FACTOR, _n4SegregationFactor);
        // The unmodifiable view makes put, remove and clear on the result throw
        // UnsupportedOperationException. The backing HashMap is new each time, so reassigning a
        // field later does not change a map already returned. Changing a Date or collection in
        // place does show through it.
        return Collections.unmodifiableMap(values);
    }

    /**
     * String representation of instance state using {@link org.apache.commons.lang.builder.ToStringBuilder}.
     *
     * @inheritDoc
     */
    @Override
    public String toString() {
        // ToStringBuilder's default style gives the class name and identity hash followed by
        // name=value pairs in brackets. Fields appear in the order they are appended below, which
        // matches the getValues order with key first.
        final ToStringBuilder builder = new ToStringBuilder(this);
        // key is appended here even though getValues leaves it out, so the text form shows one
        // more identity value than the map.
        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("bundleKey", _bundleKey);
        builder.append("updateTime", _updateTime);
        builder.append("lastMoveTime", _lastMoveTime);
        builder.append("preferCelsiusTemp", _preferCelsiusTemp);
        builder.append("desiredOnPowerState", _desiredOnPowerState);
        builder.append("sentReeferRequest", _sentReeferRequest);
        builder.append("od", _od);
        builder.append("tynes", _tynes);
        builder.append("liveReefer", _liveReefer);
        builder.append("damage", _damage);
        builder.append("hold1", _hold1);
        builder.append("hold2", _hold2);
        builder.append("hold3", _hold3);
        builder.append("changed", _changed);
        builder.append("folded", _folded);
        builder.append("cou", _cou);
        builder.append("unVerified", _unVerified);
        builder.append("multHazard", _multHazard);
        builder.append("onPower", _onPower);
        builder.append("wasDelivered", _wasDelivered);
        builder.append("addSlaveHeights", _addSlaveHeights);
        builder.append("transferableRelease", _transferableRelease);
        builder.append("validateReleaseGroup", _validateReleaseGroup);
        builder.append("wheeledCare", _wheeledCare);
        builder.append("mustPlanToWheels", _mustPlanToWheels);
        builder.append("specialBox", _specialBox);
        builder.append("addSlaveWeights", _addSlaveWeights);
        builder.append("verifiedLoadList", _verifiedLoadList);
        builder.append("plugProjection", _plugProjection);
        builder.append("stop", _stop);
        builder.append("equipmentHeight", _equipmentHeight);
        builder.append("weight", _weight);
        builder.append("weightAdvised", _weightAdvised);
        builder.append("weightGateMeasured", _weightGateMeasured);
        builder.append("weightYardMeasured", _weightYardMeasured);
        builder.append("reeferTemp", _reeferTemp);
        builder.append("upperReeferTemp", _upperReeferTemp);
        builder.append("lowerReeferTemp", _lowerReeferTemp);
        builder.append("overdimensionTop", _overdimensionTop);
        builder.append("overdimensionRight", _overdimensionRight);
        builder.append("overdimensionLeft", _overdimensionLeft);
        builder.append("overdimensionFront", _overdimensionFront);
        builder.append("overdimensionBack", _overdimensionBack);
        // escapeJava turns control characters, quotes and backslashes into Java escape sequences,
        // so a newline inside a value prints as backslash-n and the output stays on one line. A
        // null string comes back as null and is shown as such by the builder.
        builder.append("arriveVisit", StringEscapeUtils.escapeJava(_arriveVisit));
        builder.append("departVisit", StringEscapeUtils.escapeJava(_departVisit));
        // String.valueOf on a Character uses the Object overload, so a null wrapper becomes the
        // text "null" before escaping. Worked example: a null _qArrive prints as qArrive=null. A
        // newline character prints as backslash-n.
        builder.append("qArrive", StringEscapeUtils.escapeJava(String.valueOf(_qArrive)));
        builder.append("qDepart", StringEscapeUtils.escapeJava(String.valueOf(_qDepart)));
        builder.append("qCategory", StringEscapeUtils.escapeJava(String.valueOf(_qCategory)));
        builder.append("qStatus", StringEscapeUtils.escapeJava(String.valueOf(_qStatus)));
        builder.append("qReeferType", StringEscapeUtils.escapeJava(String.valueOf(_qReeferType)));
        builder.append("qRehandle", StringEscapeUtils.escapeJava(String.valueOf(_qRehandle)));
        builder.append("qHazStowReq", StringEscapeUtils.escapeJava(String.valueOf(_qHazStowReq)));
        builder.append("qEquipmentType", StringEscapeUtils.escapeJava(String.valueOf(_qEquipmentType)));
        builder.append("qCheckDigit", StringEscapeUtils.escapeJava(String.valueOf(_qCheckDigit)));
        builder.append("qFtxQualifier", StringEscapeUtils.escapeJava(String.valueOf(_qFtxQualifier)));
        builder.append("equipmentId", StringEscapeUtils.escapeJava(_equipmentId));
        builder.append("bookingNumber", StringEscapeUtils.escapeJava(_bookingNumber));
        builder.append("service", StringEscapeUtils.escapeJava(_service));
        builder.append("equipmentType", StringEscapeUtils.escapeJava(_equipmentType));
        builder.append("loadPort", StringEscapeUtils.escapeJava(_loadPort));
        builder.append("dischargePort", StringEscapeUtils.escapeJava(_dischargePort));
        builder.append("destination", StringEscapeUtils.escapeJava(_destination));
        builder.append("origin", StringEscapeUtils.escapeJava(_origin));
        builder.append("equipmentFeature", StringEscapeUtils.escapeJava(_equipmentFeature));
        builder.append("lineOperator", StringEscapeUtils.escapeJava(_lineOperator));
        builder.append("group", StringEscapeUtils.escapeJava(_group));
        builder.append("stow1", StringEscapeUtils.escapeJava(_stow1));
        builder.append("stow2", StringEscapeUtils.escapeJava(_stow2));
        builder.append("stow3", StringEscapeUtils.escapeJava(_stow3));
        builder.append("commodity", StringEscapeUtils.escapeJava(_commodity));
        builder.append("remarks", StringEscapeUtils.escapeJava(_remarks));
        builder.append("hazards",_hazards); // NOTE: Collections are appended unescaped.
        builder.append("userValidated1", StringEscapeUtils.escapeJava(_userValidated1));
        builder.append("userValidated2", StringEscapeUtils.escapeJava(_userValidated2));
        builder.append("userValidated3", StringEscapeUtils.escapeJava(_userValidated3));
        builder.append("user1", StringEscapeUtils.escapeJava(_user1));
        builder.append("user2", StringEscapeUtils.escapeJava(_user2));
        builder.append("user3", StringEscapeUtils.escapeJava(_user3));
        builder.append("user4", StringEscapeUtils.escapeJava(_user4));
        builder.append("user5", StringEscapeUtils.escapeJava(_user5));
        builder.append("user6", StringEscapeUtils.escapeJava(_user6));
        builder.append("user7", StringEscapeUtils.escapeJava(_user7));
        builder.append("user8", StringEscapeUtils.escapeJava(_user8));
        builder.append("user9", StringEscapeUtils.escapeJava(_user9));
        builder.append("user10", StringEscapeUtils.escapeJava(_user10));
        builder.append("userA", StringEscapeUtils.escapeJava(_userA));
        builder.append("userB", StringEscapeUtils.escapeJava(_userB));
        builder.append("userC", StringEscapeUtils.escapeJava(_userC));
        builder.append("userD", StringEscapeUtils.escapeJava(_userD));
        builder.append("userE", StringEscapeUtils.escapeJava(_userE));
        builder.append("userF", StringEscapeUtils.escapeJava(_userF));
        builder.append("userG", StringEscapeUtils.escapeJava(_userG));
        builder.append("userH", StringEscapeUtils.escapeJava(_userH));
        builder.append("userI", StringEscapeUtils.escapeJava(_userI));
        builder.append("userJ", StringEscapeUtils.escapeJava(_userJ));
        builder.append("userK", StringEscapeUtils.escapeJava(_userK));
        builder.append("userL", StringEscapeUtils.escapeJava(_userL));
        builder.append("userM", StringEscapeUtils.escapeJava(_userM));
        builder.append("userN", StringEscapeUtils.escapeJava(_userN));
        builder.append("userO", StringEscapeUtils.escapeJava(_userO));
        builder.append("hostKey", StringEscapeUtils.escapeJava(_hostKey));
        builder.append("chassis", StringEscapeUtils.escapeJava(_chassis));
        builder.append("transId", StringEscapeUtils.escapeJava(_transId));
        // Date values are appended without escaping, so they print in Date.toString's format using
        // the default time zone.
        builder.append("ufvFlexDate1", _ufvFlexDate1);
        builder.append("ufvFlexDate2", _ufvFlexDate2);
        builder.append("ufvFlexDate3", _ufvFlexDate3);
        builder.append("ufvFlexDate4", _ufvFlexDate4);
        builder.append("ufvFlexDate5", _ufvFlexDate5);
        builder.append("ufvFlexDate6", _ufvFlexDate6);
        builder.append("ufvFlexDate7", _ufvFlexDate7);
        builder.append("ufvFlexDate8", _ufvFlexDate8);
        builder.append("rnDTime", _rnDTime);
        builder.append("yardInTime", _yardInTime);
        builder.append("yardOutTime", _yardOutTime);
        builder.append("appointmentTime", _appointmentTime);
        builder.append("userTime", _userTime);
        builder.append("lastReeferTime", _lastReeferTime);
        builder.append("lastReeferTemp", _lastReeferTemp);
        builder.append("inventoryTime", _inventoryTime);
        builder.append("bundledOn", StringEscapeUtils.escapeJava(_bundledOn));
        builder.append("tareWeight", _tareWeight);
        builder.append("payload", _payload);
        builder.append("equipRequestId", StringEscapeUtils.escapeJava(_equipRequestId));
        // Only the position's gkey is printed; the ContainerPosition object itself is left out of
        // this text.
        builder.append("containerPositionGkey", _containerPositionGkey);
        builder.append("note", StringEscapeUtils.escapeJava(_note));
        builder.append("bundleSlaves", _bundleSlaves); // NOTE: Collections are appended unescaped.
        builder.append("damageCode", StringEscapeUtils.escapeJava(_damageCode));
        builder.append("visitState", _visitState);
        builder.append("transitState", _transitState);
        builder.append("fireCode", StringEscapeUtils.escapeJava(_fireCode));
        builder.append("drayStatus", _drayStatus);
        builder.append("seal1", StringEscapeUtils.escapeJava(_seal1));
        builder.append("seal2", StringEscapeUtils.escapeJava(_seal2));
        builder.append("seal3", StringEscapeUtils.escapeJava(_seal3));
        builder.append("seal4", StringEscapeUtils.escapeJava(_seal4));
        builder.append("positionOnTruck", StringEscapeUtils.escapeJava(_positionOnTruck));
        builder.append("truckLicense", StringEscapeUtils.escapeJava(_truckLicense));
        builder.append("truckCompany", StringEscapeUtils.escapeJava(_truckCompany));
        builder.append("truckDriver", StringEscapeUtils.escapeJava(_truckDriver));
        builder.append("customsAgent", StringEscapeUtils.escapeJava(_customsAgent));
        builder.append("shipper", StringEscapeUtils.escapeJava(_shipper));
        builder.append("consignee", StringEscapeUtils.escapeJava(_consignee));
        builder.append("exchangeLane", StringEscapeUtils.escapeJava(_exchangeLane));
        builder.append("containerGrade", StringEscapeUtils.escapeJava(_containerGrade));
        builder.append("importDelivGroup", StringEscapeUtils.escapeJava(_importDelivGroup));
        builder.append("eCn", StringEscapeUtils.escapeJava(_eCn));
        builder.append("reeferComment", StringEscapeUtils.escapeJava(_reeferComment));
        builder.append("deliveryTask", StringEscapeUtils.escapeJava(_deliveryTask));
        builder.append("opdPort1", StringEscapeUtils.escapeJava(_opdPort1));
        builder.append("billOfLading", StringEscapeUtils.escapeJava(_billOfLading));
        builder.append("boxStrength", StringEscapeUtils.escapeJava(_boxStrength));
        builder.append("lowBillOfLading", StringEscapeUtils.escapeJava(_lowBillOfLading));
        builder.append("bookingRelease", StringEscapeUtils.escapeJava(_bookingRelease));
        builder.append("containerCondition", StringEscapeUtils.escapeJava(_containerCondition));
        builder.append("facilityId", StringEscapeUtils.escapeJava(_facilityId));
        builder.append("locOrientation", _locOrientation);
        builder.append("flexStringsCntr", _flexStringsCntr); // NOTE: Collections are appended unescaped.
        builder.append("userValidated4", StringEscapeUtils.escapeJava(_userValidated4));
        builder.append("userValidated5", StringEscapeUtils.escapeJava(_userValidated5));
        builder.append("mnRStatus", StringEscapeUtils.escapeJava(_mnRStatus));
        builder.append("directHandling", _directHandling);
        builder.append("chassisType", StringEscapeUtils.escapeJava(_chassisType));
        builder.append("chassisLineOp", StringEscapeUtils.escapeJava(_chassisLineOp));
        builder.append("n4StowFactor", StringEscapeUtils.escapeJava(_n4StowFactor));
        builder.append("railRASPriorityContainer", _railRASPriorityContainer);
        builder.append("reservedForCheId", _reservedForCheId);
        builder.append("housekeepingCurrentSlot", StringEscapeUtils.escapeJava(_housekeepingCurrentSlot));
        builder.append("housekeepingFutureSlot", StringEscapeUtils.escapeJava(_housekeepingFutureSlot));
        builder.append("housekeepingCurrentScore", _housekeepingCurrentScore);
        builder.append("housekeepingFutureScore", _housekeepingFutureScore);
        builder.append("housekeepingTimeStamp", _housekeepingTimeStamp);
        builder.append("n4StackingFactor", StringEscapeUtils.escapeJava(_n4StackingFactor));
        builder.append("n4SectionFactor", StringEscapeUtils.escapeJava(_n4SectionFactor));
        builder.append("tankRailType", _tankRailType);
        builder.append("n4OptimalRailTZSlot", StringEscapeUtils.escapeJava(_n4OptimalRailTZSlot));
        builder.append("emptySelectionTime", _emptySelectionTime);
        builder.append("opdPort2", StringEscapeUtils.escapeJava(_opdPort2));
        builder.append("opdPort3", StringEscapeUtils.escapeJava(_opdPort3));
        builder.append("carrierIncompatibilityReason", _carrierIncompatibilityReason);
        builder.append("projDischPort", StringEscapeUtils.escapeJava(_projDischPort));
        builder.append("archCommodity", StringEscapeUtils.escapeJava(_archCommodity));
        builder.append("railConeStatus", _railConeStatus);
        builder.append("unitCombo", _unitCombo);
        builder.append("eqUnitRole", _eqUnitRole);
        builder.append("n4SegregationFactor", StringEscapeUtils.escapeJava(_n4SegregationFactor));
        // The builder's output is returned as is; nothing is cached, so every call walks all the
        // fields again.
        return builder.toString();
    }

    @NotNull
    public String getEntityName() {
        // Always returns the constant "Container", whatever _entityName holds. getValues and
        // Fields.getEntityName return the field instead, so the two can differ.
        return "Container";
    }

    /**
     * @inheritDoc
     */
    @NotNull
    public String toLogString() {
        // Worked example: with getNaturalKey() returning K1, key 42 and object version 3, the
        // result is Container >K1< 42{3}. The angle brackets mark where the natural key starts and
        // ends even when it contains spaces.
        final String logString = String.format("Container >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
        return logString;
    }

    /**
     * @inheritDoc
     */
    @NotNull
    public String toErrorString() {
        // Shows only the natural key. With getNaturalKey() returning K1, the result is Container
        // >K1<, without the key or object version that toLogString adds.
        final String errString = String.format("Container >%s<", getNaturalKey());
        return errString;
    }

    /**
     * Gives back all the fields of this object.
     * @return accessor for the raw internal state of this instance.
     */
    @NotNull
    public Fields getAllFields() {
        // Returns the same Fields object on every call. It stays bound to this instance, and after
        // clone each copy has its own.
        return _fields;
    }

    /**
     * Direct access to the raw field values of the enclosing container, without defensive copies.
     */
    @SuppressWarnings({"ClassReferencesSubclass"})
    public class Fields {

        // The Fields getters are package-private, so although Fields and getAllFields are public,
        // only code in com.talbero.ecn4.model.impl can call them. Each getter reads the enclosing
        // container's field through AbstractContainer.this at call time, so it always sees the
        // current value, never a snapshot.
        Long getGKey() {
            return _gKey;
        }

        Long getTableId() {
            return _tableId;
        }

        Long getPKey() {
            return _pKey;
        }

        // Returns the stored _entityName, not the constant "Container" that the outer
        // getEntityName gives.
        String getEntityName() {
            return _entityName;
        }

        Long getObjectVersion() {
            return _objectVersion;
        }

        Long getBundleKey() {
            return _bundleKey;
        }

        // Returns the stored Date object without going through Ecn4Util.copyNullSafe. Changing the
        // result changes the container's _updateTime directly. Every Date getter in Fields works
        // this way.
        Date getUpdateTime() {
            return _updateTime;
        }

        Date getLastMoveTime() {
            return _lastMoveTime;
        }

        Boolean getPreferCelsiusTemp() {
            return _preferCelsiusTemp;
        }

        Boolean getDesiredOnPowerState() {
            return _desiredOnPowerState;
        }

        Boolean getSentReeferRequest() {
            return _sentReeferRequest;
        }

        Boolean getOD() {
            return _od;
        }

        Boolean getTynes() {
            return _tynes;
        }

        Boolean getLiveReefer() {
            return _liveReefer;
        }

        Boolean getDamage() {
            return _damage;
        }

        Boolean getHold1() {
            return _hold1;
        }

        Boolean getHold2() {
            return _hold2;
        }

        Boolean getHold3() {
            return _hold3;
        }

        Boolean getChanged() {
            return _changed;
        }

        Boolean getFolded() {
            return _folded;
        }

        Boolean getCOU() {
            return _cou;
        }

        Boolean getUnVerified() {
            return _unVerified;
        }

        Boolean getMultHazard() {
            return _multHazard;
        }

        Boolean getOnPower() {
            return _onPower;
        }

        Boolean getWasDelivered() {
            return _wasDelivered;
        }

        Boolean getAddSlaveHeights() {
            return _addSlaveHeights;
        }

        Boolean getTransferableRelease() {
            return _transferableRelease;
        }

        Boolean getValidateReleaseGroup() {
            return _validateReleaseGroup;
        }

        Boolean getWheeledCare() {
            return _wheeledCare;
        }

        Boolean getMustPlanToWheels() {
            return _mustPlanToWheels;
        }

        Boolean getSpecialBox() {
            return _specialBox;
        }

        Boolean getAddSlaveWeights() {
            return _addSlaveWeights;
        }

        Boolean getVerifiedLoadList() {
            return _verifiedLoadList;
        }

        Boolean getPlugProjection() {
            return _plugProjection;
        }

        Boolean getStop() {
            return _stop;
        }

        Long getEquipmentHeight() {
            return _equipmentHeight;
        }

        Long getWeight() {
            return _weight;
        }

        Long getWeightAdvised() {
            return _weightAdvised;
        }

        Long getWeightGateMeasured() {
            return _weightGateMeasured;
        }

        Long getWeightYardMeasured() {
            return _weightYardMeasured;
        }

        Float getReeferTemp() {
            return _reeferTemp;
        }

        Float getUpperReeferTemp() {
            return _upperReeferTemp;
        }

        Float getLowerReeferTemp() {
            return _lowerReeferTemp;
        }

        Long getOverdimensionTop() {
            return _overdimensionTop;
        }

        Long getOverdimensionRight() {
            return _overdimensionRight;
        }

        Long getOverdimensionLeft() {
            return _overdimensionLeft;
        }

        Long getOverdimensionFront() {
            return _overdimensionFront;
        }

        Long getOverdimensionBack() {
            return _overdimensionBack;
        }

        String getArriveVisit() {
            return _arriveVisit;
        }

        String getDepartVisit() {
            return _departVisit;
        }

        Character getQArrive() {
            return _qArrive;
        }

        Character getQDepart() {
            return _qDepart;
        }

        Character getQCategory() {
            return _qCategory;
        }

        Character getQStatus() {
            return _qStatus;
        }

        Character getQReeferType() {
            return _qReeferType;
        }

        Character getQRehandle() {
            return _qRehandle;
        }

        Character getQHazStowReq() {
            return _qHazStowReq;
        }

        Character getQEquipmentType() {
            return _qEquipmentType;
        }

        Character getQCheckDigit() {
            return _qCheckDigit;
        }

        Character getQFtxQualifier() {
            return _qFtxQualifier;
        }

        String getEquipmentId() {
            return _equipmentId;
        }

        String getBookingNumber() {
            return _bookingNumber;
        }

        String getService() {
            return _service;
        }

        String getEquipmentType() {
            return _equipmentType;
        }

        String getLoadPort() {
            return _loadPort;
        }

        String getDischargePort() {
            return _dischargePort;
        }

        String getDestination() {
            return _destination;
        }

        String getOrigin() {
            return _origin;
        }

        String getEquipmentFeature() {
            return _equipmentFeature;
        }

        String getLineOperator() {
            return _lineOperator;
        }

        String getGroup() {
            return _group;
        }

        String getStow1() {
            return _stow1;
        }

        String getStow2() {
            return _stow2;
        }

        String getStow3() {
            return _stow3;
        }

        String getCommodity() {
            return _commodity;
        }

        String getRemarks() {
            return _remarks;
        }

        // Hands out the live collection, not a copy. Adding to it changes the container, and the
        // change also shows in later getHazards copies and in clones taken afterwards.
        Collection<String> getHazards() {
            return _hazards;
        }

        String getUserValidated1() {
            return _userValidated1;
        }

        String getUserValidated2() {
            return _userValidated2;
        }

        String getUserValidated3() {
            return _userValidated3;
        }

        String getUser1() {
            return _user1;
        }

        String getUser2() {
            return _user2;
        }

        String getUser3() {
            return _user3;
        }

        String getUser4() {
            return _user4;
        }

        String getUser5() {
            return _user5;
        }

        String getUser6() {
            return _user6;
        }

        String getUser7() {
            return _user7;
        }

        String getUser8() {
            return _user8;
        }

        String getUser9() {
            return _user9;
        }

        String getUser10() {
            return _user10;
        }

        String getUserA() {
            return _userA;
        }

        String getUserB() {
            return _userB;
        }

        String getUserC() {
            return _userC;
        }

        String getUserD() {
            return _userD;
        }

        String getUserE() {
            return _userE;
        }

        String getUserF() {
            return _userF;
        }

        String getUserG() {
            return _userG;
        }

        String getUserH() {
            return _userH;
        }

        String getUserI() {
            return _userI;
        }

        String getUserJ() {
            return _userJ;
        }

        String getUserK() {
            return _userK;
        }

        String getUserL() {
            return _userL;
        }

        String getUserM() {
            return _userM;
        }

        String getUserN() {
            return _userN;
        }

        String getUserO() {
            return _userO;
        }

        String getHostKey() {
            return _hostKey;
        }

        String getChassis() {
            return _chassis;
        }

        String getTransId() {
            return _transId;
        }

        Date getUfvFlexDate1() {
            return _ufvFlexDate1;
        }

        Date getUfvFlexDate2() {
            return _ufvFlexDate2;
        }

        Date getUfvFlexDate3() {
            return _ufvFlexDate3;
        }

        Date getUfvFlexDate4() {
            return _ufvFlexDate4;
        }

        Date getUfvFlexDate5() {
            return _ufvFlexDate5;
        }

        Date getUfvFlexDate6() {
            return _ufvFlexDate6;
        }

        Date getUfvFlexDate7() {
            return _ufvFlexDate7;
        }

        Date getUfvFlexDate8() {
            return _ufvFlexDate8;
        }

        Date getRnDTime() {
            return _rnDTime;
        }

        Date getYardInTime() {
            return _yardInTime;
        }

        Date getYardOutTime() {
            return _yardOutTime;
        }

        Date getAppointmentTime() {
            return _appointmentTime;
        }

        Date getUserTime() {
            return _userTime;
        }

        Date getLastReeferTime() {
            return _lastReeferTime;
        }

        Float getLastReeferTemp() {
            return _lastReeferTemp;
        }

        Date getInventoryTime() {
            return _inventoryTime;
        }

        String getBundledOn() {
            return _bundledOn;
        }

        Long getTareWeight() {
            return _tareWeight;
        }

        Long getPayload() {
            return _payload;
        }

        String getEquipRequestId() {
            return _equipRequestId;
        }

        // Apart from getValues, this is the only accessor for the stored gkey; the outer class has
        // a public getter only for the ContainerPosition object.
        Long getContainerPositionGkey() {
            return _containerPositionGkey;
        }

        String getNote() {
            return _note;
        }

        // The live collection and its live Object[] elements; nothing is copied at either level.
        Collection<Object[]> getBundleSlaves() {
            return _bundleSlaves;
        }

        String getDamageCode() {
            return _damageCode;
        }

        Long getVisitState() {
            return _visitState;
        }

        Long getTransitState() {
            return _transitState;
        }

        String getFireCode() {
            return _fireCode;
        }

        Long getDrayStatus() {
            return _drayStatus;
        }

        String getSeal1() {
            return _seal1;
        }

        String getSeal2() {
            return _seal2;
        }

        String getSeal3() {
            return _seal3;
        }

        String getSeal4() {
            return _seal4;
        }

        String getPositionOnTruck() {
            return _positionOnTruck;
        }

        String getTruckLicense() {
            return _truckLicense;
        }

        String getTruckCompany() {
            return _truckCompany;
        }

        String getTruckDriver() {
            return _truckDriver;
        }

        String getCustomsAgent() {
            return _customsAgent;
        }

        String getShipper() {
            return _shipper;
        }

        String getConsignee() {
            return _consignee;
        }

        String getExchangeLane() {
            return _exchangeLane;
        }

        String getContainerGrade() {
            return _containerGrade;
        }

        String getImportDelivGroup() {
            return _importDelivGroup;
        }

        String getECn() {
            return _eCn;
        }

        String getReeferComment() {
            return _reeferComment;
        }

        String getDeliveryTask() {
            return _deliveryTask;
        }

        String getOpdPort1() {
            return _opdPort1;
        }

        String getBillOfLading() {
            return _billOfLading;
        }

        String getBoxStrength() {
            return _boxStrength;
        }

        String getLowBillOfLading() {
            return _lowBillOfLading;
        }

        String getBookingRelease() {
            return _bookingRelease;
        }

        String getContainerCondition() {
            return _containerCondition;
        }

        String getFacilityId() {
            return _facilityId;
        }

        Long getLocOrientation() {
            return _locOrientation;
        }

        // Returns the stored collection itself, unlike the outer getFlexStringsCntr, which returns
        // an ArrayList copy.
        Collection<String> getFlexStringsCntr() {

            return _flexStringsCntr;
        }

        String getUserValidated4() {
            return _userValidated4;
        }

        String getUserValidated5() {
            return _userValidated5;
        }

        String getMnRStatus() {
            return _mnRStatus;
        }

        Boolean getDirectHandling() {
            return _directHandling;
        }

        String getChassisType() {
            return _chassisType;
        }

        String getChassisLineOp() {
            return _chassisLineOp;
        }

        String getN4StowFactor() {
            return _n4StowFactor;
        }

        Boolean getRailRASPriorityContainer() {
            return _railRASPriorityContainer;
        }

        Long getReservedForCheId() {
            return _reservedForCheId;
        }

        String getHousekeepingCurrentSlot() {
            return _housekeepingCurrentSlot;
        }

        String getHousekeepingFutureSlot() {
            return _housekeepingFutureSlot;
        }

        Long getHousekeepingCurrentScore() {
            return _housekeepingCurrentScore;
        }

        Long getHousekeepingFutureScore() {
            return _housekeepingFutureScore;
        }

        // The raw housekeeping Date, without the copyNullSafe call the outer getter makes.
        Date getHousekeepingTimeStamp() {
            return _housekeepingTimeStamp;
        }

        String getN4StackingFactor() {
            return _n4StackingFactor;
        }

        String getN4SectionFactor() {
            return _n4SectionFactor;
        }

        Long getTankRailType() {
            return _tankRailType;
        }

        String getN4OptimalRailTZSlot() {
            return _n4OptimalRailTZSlot;
        }

        Date getEmptySelectionTime() {
            return _emptySelectionTime;
        }

        String getOpdPort2() {
            return _opdPort2;
        }

        String getOpdPort3() {
            return _opdPort3;
        }

        Long getCarrierIncompatibilityReason() {
            return _carrierIncompatibilityReason;
        }

        String getProjDischPort() {
            return _projDischPort;
        }

        String getArchCommodity() {
            return _archCommodity;
        }

        Long getRailConeStatus() {
            return _railConeStatus;
        }

        Long getUnitCombo() {
            return _unitCombo;
        }

        Long getEqUnitRole() {
            return _eqUnitRole;
        }

        // The final accessor in Fields; its order mirrors the last entry of getValues and
        // toString.
        String getN4SegregationFactor() {
            return _n4SegregationFactor;
        }
    }

    /**
     * This is created once per instance as an inner-class object tied to that instance; clone()
     * gives each copy its own.
     */
    private Fields _fields = new Fields();

    /**
     * Read by getKey, equalsByKey and toString, but left out of getValues and Fields. equalsByKey
     * needs it non-null.
     */
    private Long _key;

    /**
     * Typed Object and reachable only through getUKey. toString and getValues leave it out.
     */
    private Object _uKey;

    /**
     * There is no outer getter for this field here. It is exposed through getValues under G_KEY,
     * through toString and through Fields.getGKey.
     */
    private Long _gKey;

    private Long _tableId;

    private Long _pKey;

    /**
     * Only getValues, toString and Fields read this field; the outer getEntityName ignores it.
     */
    private String _entityName;

    /**
     * Printed in braces by toLogString and returned unchanged by getObjectVersion.
     */
    private Long _objectVersion;

    private Long _bundleKey;

    /**
     * A mutable Date. The public getter routes it through Ecn4Util.copyNullSafe, while Fields and
     * getValues hand out this object itself. clone reassigns it on the copy.
     */
    private Date _updateTime;

    private Date _lastMoveTime;

    /**
     * Each Boolean field has three states: true, false and null. Nothing in this class replaces
     * null with a default, so null passes unchanged through getters, getValues and toString.
     */
    private Boolean _preferCelsiusTemp;

    private Boolean _desiredOnPowerState;

    private Boolean _sentReeferRequest;

    private Boolean _od;

    private Boolean _tynes;

    private Boolean _liveReefer;

    private Boolean _damage;

    private Boolean _hold1;

    private Boolean _hold2;

    private Boolean _hold3;

    private Boolean _changed;

    private Boolean _folded;

    private Boolean _cou;

    private Boolean _unVerified;

    private Boolean _multHazard;

    private Boolean _onPower;

    private Boolean _wasDelivered;

    private Boolean _addSlaveHeights;

    private Boolean _transferableRelease;

    private Boolean _validateReleaseGroup;

    private Boolean _wheeledCare;

    private Boolean _mustPlanToWheels;

    private Boolean _specialBox;

    private Boolean _addSlaveWeights;

    private Boolean _verifiedLoadList;

    private Boolean _plugProjection;

    private Boolean _stop;

    private Long _equipmentHeight;

    private Long _weight;

    private Long _weightAdvised;

    private Long _weightGateMeasured;

    private Long _weightYardMeasured;

    private Float _reeferTemp;

    private Float _upperReeferTemp;

    private Float _lowerReeferTemp;

    private Long _overdimensionTop;

    private Long _overdimensionRight;

    private Long _overdimensionLeft;

    private Long _overdimensionFront;

    private Long _overdimensionBack;

    private String _arriveVisit;

    private String _departVisit;

    /**
     * Ten Character fields, each nullable. toString converts them with String.valueOf before
     * escaping, so null becomes the text "null".
     */
    private Character _qArrive;

    private Character _qDepart;

    private Character _qCategory;

    private Character _qStatus;

    private Character _qReeferType;

    private Character _qRehandle;

    private Character _qHazStowReq;

    private Character _qEquipmentType;

    private Character _qCheckDigit;

    private Character _qFtxQualifier;

    private String _equipmentId;

    private String _bookingNumber;

    private String _service;

    private String _equipmentType;

    private String _loadPort;

    private String _dischargePort;

    private String _destination;

    private String _origin;

    private String _equipmentFeature;

    private String _lineOperator;

    private String _group;

    private String _stow1;

    private String _stow2;

    private String _stow3;

    private String _commodity;

    private String _remarks;

    /**
     * Must be non-null before getHazards or clone is called, since both copy it into a new
     * ArrayList.
     */
    private Collection<String> _hazards;

    private String _userValidated1;

    private String _userValidated2;

    private String _userValidated3;

    private String _user1;

    private String _user2;

    private String _user3;

    private String _user4;

    private String _user5;

    private String _user6;

    private String _user7;

    private String _user8;

    private String _user9;

    private String _user10;

    private String _userA;

    private String _userB;

    private String _userC;

    private String _userD;

    private String _userE;

    private String _userF;

    private String _userG;

    private String _userH;

    private String _userI;

    private String _userJ;

    private String _userK;

    private String _userL;

    private String _userM;

    private String _userN;

    private String _userO;

    private String _hostKey;

    private String _chassis;

    private String _transId;

    /**
     * The first of eight flex Date fields. Each has a copyNullSafe getter, a raw Fields getter, a
     * getValues entry and a clone reassignment.
     */
    private Date _ufvFlexDate1;

    private Date _ufvFlexDate2;

    private Date _ufvFlexDate3;

    private Date _ufvFlexDate4;

    private Date _ufvFlexDate5;

    private Date _ufvFlexDate6;

    private Date _ufvFlexDate7;

    private Date _ufvFlexDate8;

    private Date _rnDTime;

    private Date _yardInTime;

    private Date _yardOutTime;

    private Date _appointmentTime;

    private Date _userTime;

    private Date _lastReeferTime;

    private Float _lastReeferTemp;

    private Date _inventoryTime;

    private String _bundledOn;

    private Long _tareWeight;

    private Long _payload;

    private String _equipRequestId;

    /**
     * Exposed through getValues, toString and Fields. This class does not derive it from
     * _containerPositionRef, nor the other way round.
     */
    private Long _containerPositionGkey;

    private String _note;

    /**
     * Each element is an Object[] whose layout is not defined in this class. Copies made by
     * getBundleSlaves and clone share these arrays.
     */
    private Collection<Object[]> _bundleSlaves;

    private String _damageCode;

    private Long _visitState;

    private Long _transitState;

    private String _fireCode;

    private Long _drayStatus;

    private String _seal1;

    private String _seal2;

    private String _seal3;

    private String _seal4;

    private String _positionOnTruck;

    private String _truckLicense;

    private String _truckCompany;

    private String _truckDriver;

    private String _customsAgent;

    private String _shipper;

    private String _consignee;

    private String _exchangeLane;

    private String _containerGrade;

    private String _importDelivGroup;

    private String _eCn;

    private String _reeferComment;

    private String _deliveryTask;

    private String _opdPort1;

    private String _billOfLading;

    private String _boxStrength;

    private String _lowBillOfLading;

    private String _bookingRelease;

    private String _containerCondition;

    private String _facilityId;

    private Long _locOrientation;

    /**
     * Must be non-null for getFlexStringsCntr and clone, which both pass it to the ArrayList copy
     * constructor.
     */
    private Collection<String> _flexStringsCntr;

    private String _userValidated4;

    private String _userValidated5;

    private String _mnRStatus;

    private Boolean _directHandling;

    private String _chassisType;

    private String _chassisLineOp;

    private String _n4StowFactor;

    private Boolean _railRASPriorityContainer;

    private Long _reservedForCheId;

    private String _housekeepingCurrentSlot;

    private String _housekeepingFutureSlot;

    private Long _housekeepingCurrentScore;

    private Long _housekeepingFutureScore;

    /**
     * The only Date among the housekeeping fields; clone refills it on the copy.
     */
    private Date _housekeepingTimeStamp;

    private String _n4StackingFactor;

    private String _n4SectionFactor;

    private Long _tankRailType;

    private String _n4OptimalRailTZSlot;

    private Date _emptySelectionTime;

    private String _opdPort2;

    private String _opdPort3;

    private Long _carrierIncompatibilityReason;

    private String _projDischPort;

    private String _archCommodity;

    private Long _railConeStatus;

    private Long _unitCombo;

    private Long _eqUnitRole;

    private String _n4SegregationFactor;

    /**
     * Not included in getValues, toString or Fields. Only getContainerPosition reads it and only
     * replicate replaces it, so a plain clone shares the same ContainerPosition object with the
     * original.
     */
    private ContainerPosition _containerPositionRef;

    /**
     * Primitive, so it starts false. Only replicate sets it, and only on the copy it returns.
     */
    private boolean _replicated;

    /**
     * Used only in clone's catch block to record the failure before the Error is thrown.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractContainer.class);
}
