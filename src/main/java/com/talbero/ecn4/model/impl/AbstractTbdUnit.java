/*
 * Holds one unit record as a flat set of private fields and exposes it read-only in several ways:
 * typed getters, a metafield-keyed map from getValues, the Fields inner view, and text forms for
 * debugging, logging and errors. The record fields are listed in one fixed order, and the getters,
 * getValues, toString and Fields all follow that order. clone copies the whole record, gives the
 * copy its own Fields view, and refills its four Date members from the date getters. replicate
 * builds on clone to mark a copy as a replicate. The class takes no locks, in line with its
 * NotThreadSafe marking.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractTbdUnit;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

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
 * Instances hold no locks, so any sharing across threads must be synchronized by the caller.
 * clone, getValues and toString each read many fields one after another, so a concurrent writer
 * could leave them with a mix of old and new values.
 */
@NotThreadSafe
public abstract class AbstractTbdUnit extends AbstractUnit implements IAbstractTbdUnit, Cloneable {

  /**
   * The constructor is protected and empty. Every record field starts as null and _replicated as
   * false; only _fields is filled in, by its own initializer.
   */
  protected AbstractTbdUnit() {
  }

  /**
   * Returns the stored _key with no check of its own. equalsByKey compares this same field, so the
   * two always agree on identity.
   */
  @Override
  public @NotNull Long getKey() { return _key; }

  /**
   * _uKey is reachable only through this getter. getValues, toString and the Fields view all leave
   * it out.
   */
  @Override
  public @NotNull Object getUKey() { return _uKey; }

  /**
   * The same _objectVersion also appears in getValues under OBJECT_VERSION and inside the braces
   * of toLogString.
   */
  @Override
  public @NotNull Long getObjectVersion() { return _objectVersion; }

  @Override
  public String getTbduEquipID() { return _tbduEquipID; }

  @Override
  public String getTbduCategory() { return _tbduCategory; }

  @Override
  public String getTbduFreightKind() { return _tbduFreightKind; }

  @Override
  public String getTbduVisitState() { return _tbduVisitState; }

  @Override
  public String getTbduRestowType() { return _tbduRestowType; }

  @Override
  public String getTbduClass() { return _tbduClass; }

  @Override
  public String getTbduPickInstruction() { return _tbduPickInstruction; }

  @Override
  public String getTbduSerialRanges() { return _tbduSerialRanges; }

  @Override
  public String getTbduBillOfLadingNbr() { return _tbduBillOfLadingNbr; }

  @Override
  public String getTbduBookingNbr() { return _tbduBookingNbr; }

  @Override
  public String getTbduDamageSeverity() { return _tbduDamageSeverity; }

  /**
   * The Boolean wrapper means an unset value comes back as null rather than false, so callers that
   * unbox it must handle null first.
   */
  @Override
  public Boolean getTbduRequiresPower() { return _tbduRequiresPower; }

  /**
   * Double wrapper: an unset temperature is null, not 0.0.
   */
  @Override
  public Double getTbduTemp1C() { return _tbduTemp1C; }

  @Override
  public Double getTbduGoodsAndCtrWtKg() { return _tbduGoodsAndCtrWtKg; }

  @Override
  public Boolean getTbduIsOog() { return _tbduIsOog; }

  /**
   * The five Cm getters return Long wrappers, so each one is null until its field is set.
   */
  @Override
  public Long getTbduOogBackCm() { return _tbduOogBackCm; }

  @Override
  public Long getTbduOogFrontCm() { return _tbduOogFrontCm; }

  @Override
  public Long getTbduOogLeftCm() { return _tbduOogLeftCm; }

  @Override
  public Long getTbduOogRightCm() { return _tbduOogRightCm; }

  @Override
  public Long getTbduOogTopCm() { return _tbduOogTopCm; }

  @Override
  public Boolean getTbduIsHazardous() { return _tbduIsHazardous; }

  @Override
  public String getTbduImdgTypes() { return _tbduImdgTypes; }

  @Override
  public String getTbduDrayStatus() { return _tbduDrayStatus; }

  @Override
  public String getTbduRemarks() { return _tbduRemarks; }

  @Override
  public String getTbduFlexString01() { return _tbduFlexString01; }

  @Override
  public String getTbduFlexString02() { return _tbduFlexString02; }

  @Override
  public String getTbduFlexString03() { return _tbduFlexString03; }

  @Override
  public String getTbduFlexString04() { return _tbduFlexString04; }

  /**
   * The four date getters do not return the stored reference; they pass the field through
   * Ecn4Util.copyNullSafe. clone relies on these getters to fill in the copy's dates.
   */
  @Override
  public Date getTbduFlexDate01() { return Ecn4Util.copyNullSafe(_tbduFlexDate01); }

  @Override
  public Date getTbduFlexDate02() { return Ecn4Util.copyNullSafe(_tbduFlexDate02); }

  @Override
  public Date getTbduFlexDate03() { return Ecn4Util.copyNullSafe(_tbduFlexDate03); }

  @Override
  public Date getTbduFlexDate04() { return Ecn4Util.copyNullSafe(_tbduFlexDate04); }

  @Override
  public String getTbduFacility() { return _tbduFacility; }

  @Override
  public String getTbduSpecialStow() { return _tbduSpecialStow; }

  @Override
  public String getTbduEquipType() { return _tbduEquipType; }

  @Override
  public String getTbduGradeID() { return _tbduGradeID; }

  @Override
  public String getTbduCommodity() { return _tbduCommodity; }

  @Override
  public String getTbduLineOperator() { return _tbduLineOperator; }

  @Override
  public String getTbduEqOperator() { return _tbduEqOperator; }

  @Override
  public String getTbduConsigneeBzu() { return _tbduConsigneeBzu; }

  @Override
  public String getTbduIbCv() { return _tbduIbCv; }

  @Override
  public String getTbduObCv() { return _tbduObCv; }

  @Override
  public String getTbduPOD1() { return _tbduPOD1; }

  @Override
  public String getTbduPOD2() { return _tbduPOD2; }

  @Override
  public String getTbduRoutingGroup() { return _tbduRoutingGroup; }

  @Override
  public String getTbduTruckingCompany() { return _tbduTruckingCompany; }

  @Override
  public String getTbduDepartureOrderItem() { return _tbduDepartureOrderItem; }

  @Override
  public String getTbduCondition() { return _tbduCondition; }

  @Override
  public Double getTbduMinSafeWeightKg() { return _tbduMinSafeWeightKg; }

  @Override
  public String getTbduTruckLicense() { return _tbduTruckLicense; }

  @Override
  public String getTbduTransId() { return _tbduTransId; }

  @Override
  public String getTbduPositionOnTruck() { return _tbduPositionOnTruck; }

  @Override
  public String getTbduStowFactor() { return _tbduStowFactor; }

  @Override
  public Boolean getTbduIsPendingDelete() { return _tbduIsPendingDelete; }

  @Override
  public String getTbduYardPosition() { return _tbduYardPosition; }

  @Override
  public Long getTbduCarrierIncompatReason() { return _tbduCarrierIncompatReason; }

  /**
   * Declared final so a subclass cannot replace the copy logic that keeps each clone's Fields view
   * bound to the clone itself.
   */
  @Override
  protected final @NotNull Object clone() {
    final AbstractTbdUnit result;
    // Object.clone copies every field by reference, including _fields and the Date members, and
    // carries _replicated over unchanged.
    try { result = (AbstractTbdUnit) super.clone(); }
    catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so this branch should not be reached. The checked
      // exception is still caught, logged and rethrown as an Error, so callers need no throws
      // clause.
      final String message = "Unable to clone AbstractTbdUnit instance: " + e.getMessage();
      LOGGER.error(message, e);
      throw new Error(message, e);
    }
    // deep-copy any mutable members
    result._tbduFlexDate01 = getTbduFlexDate01();
    // These getters run on the original object, so each date on the copy is what copyNullSafe
    // returns for the source value. They run after super.clone, so they overwrite the shared
    // references it copied.
    result._tbduFlexDate02 = getTbduFlexDate02();
    result._tbduFlexDate03 = getTbduFlexDate03();
    result._tbduFlexDate04 = getTbduFlexDate04();
    // Fields is a non-static inner class, so the _fields copied by super.clone would still read
    // the original object's members. result.new Fields() binds a fresh view to the clone, so
    // getAllFields on the copy reports the copy's own values.
    result._fields = result.new Fields();
    return result;
  }

  /**
   * Return ourself for a negative depth; else a clone of ourself marked as a replicate.
   *
   * @param inDepth The traversal-depth.
   * @return This object or a clone of it.
   */
  @Override
  public @NotNull IDomainObject replicate(final int inDepth) {
    // Only the sign of inDepth matters. replicate(-1) returns this same instance unchanged, while
    // replicate(0) and replicate(5) both return a clone. The depth is not passed on anywhere.
    if (inDepth < 0) { return this; }
    AbstractTbdUnit result = (AbstractTbdUnit) clone();
    // The flag is set on the clone only, so the source object keeps its own value. Replicating a
    // replicate still gives a replicate, because clone carries the flag over.
    result._replicated = true;
    return result;
  }

  /**
   * Return <code>true</code> iff this object is a partial-replicate; else <code>false</code>.
   *
   * @see #replicate(int)
   */
  @Override
  public boolean isReplicate() { return _replicated; }

  /**
   * @see IIdentifiable#equalsByKey(com.talbero.ecn4.model.api.IIdentifiable)
   */
  @Override
  public boolean equalsByKey(final @Nullable IIdentifiable inOther) {
    // A null argument, or one that is not an IAbstractTbdUnit, fails the instanceof test and
    // returns false before getKey is called. Otherwise the keys are compared by value, not
    // identity, so two distinct Long objects holding 42 count as equal.
    return (inOther instanceof IAbstractTbdUnit) && _key.equals( inOther.getKey() );
  }

  /**
   * @see IDomainObject#getValue(com.talbero.framework.metafields.MetafieldId)
   */
  @Override
  public @Nullable Object getValue(final @Nullable MetafieldId inFieldId) {
    // Builds the full map through getValues on every call and then reads one entry, so repeated
    // lookups rebuild the map each time. A null id, an id that is not in the map (such as one for
    // _key or _uKey) and an unset field all return null, and callers cannot tell these cases
    // apart.
    return getValues().get(inFieldId);
  }

  /**
   * @see IDomainObject#getValues()
   */
  @Override
  public @NotNull Map<MetafieldId, Object> getValues() {
    // HashMap accepts null values, so every listed metafield is present in the result even when
    // its field is unset.
    final Map<MetafieldId, Object> values = new HashMap<>();

    // The five shared entries come first. _key and _uKey are not put into the map.
    values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
    values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
    values.put(TbdUnitBizMetafield.TBDU_EQUIP_ID, _tbduEquipID);
    values.put(TbdUnitBizMetafield.TBDU_CATEGORY, _tbduCategory);
    values.put(TbdUnitBizMetafield.TBDU_FREIGHT_KIND, _tbduFreightKind);
    values.put(TbdUnitBizMetafield.TBDU_VISIT_STATE, _tbduVisitState);
    values.put(TbdUnitBizMetafield.TBDU_RESTOW_TYPE, _tbduRestowType);
    values.put(TbdUnitBizMetafield.TBDU_CLASS, _tbduClass);
    values.put(TbdUnitBizMetafield.TBDU_PICK_INSTRUCTION, _tbduPickInstruction);
    values.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, _tbduSerialRanges);
    values.put(TbdUnitBizMetafield.TBDU_BILL_OF_LADING_NBR, _tbduBillOfLadingNbr);
    values.put(TbdUnitBizMetafield.TBDU_BOOKING_NBR, _tbduBookingNbr);
    values.put(TbdUnitBizMetafield.TBDU_DAMAGE_SEVERITY, _tbduDamageSeverity);
    values.put(TbdUnitBizMetafield.TBDU_REQUIRES_POWER, _tbduRequiresPower);
    values.put(TbdUnitBizMetafield.TBDU_TEMP_1C, _tbduTemp1C);
    values.put(TbdUnitBizMetafield.TBDU_GOODS_AND_CTR_WT_KG, _tbduGoodsAndCtrWtKg);
    values.put(TbdUnitBizMetafield.TBDU_IS_OOG, _tbduIsOog);
    values.put(TbdUnitBizMetafield.TBDU_OOG_BACK_CM, _tbduOogBackCm);
    values.put(TbdUnitBizMetafield.TBDU_OOG_FRONT_CM, _tbduOogFrontCm);
    values.put(TbdUnitBizMetafield.TBDU_OOG_LEFT_CM, _tbduOogLeftCm);
    values.put(TbdUnitBizMetafield.TBDU_OOG_RIGHT_CM, _tbduOogRightCm);
    values.put(TbdUnitBizMetafield.TBDU_OOG_TOP_CM, _tbduOogTopCm);
    values.put(TbdUnitBizMetafield.TBDU_IS_HAZARDOUS, _tbduIsHazardous);
    values.put(TbdUnitBizMetafield.TBDU_IMDG_TYPES, _tbduImdgTypes);
    values.put(TbdUnitBizMetafield.TBDU_DRAY_STATUS, _tbduDrayStatus);
    values.put(TbdUnitBizMetafield.TBDU_REMARKS, _tbduRemarks);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_01, _tbduFlexString01);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_02, _tbduFlexString02);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_03, _tbduFlexString03);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_04, _tbduFlexString04);
    // The Date fields go into the map as stored, not through copyNullSafe as the public date
    // getters do.
    values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_01, _tbduFlexDate01);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_02, _tbduFlexDate02);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_03, _tbduFlexDate03);
    values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_04, _tbduFlexDate04);
    values.put(TbdUnitBizMetafield.TBDU_FACILITY, _tbduFacility);
    values.put(TbdUnitBizMetafield.TBDU_SPECIAL_STOW, _tbduSpecialStow);
    values.put(TbdUnitBizMetafield.TBDU_EQUIP_TYPE, _tbduEquipType);
    values.put(TbdUnitBizMetafield.TBDU_GRADE_ID, _tbduGradeID);
    values.put(TbdUnitBizMetafield.TBDU_COMMODITY, _tbduCommodity);
    values.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, _tbduLineOperator);
    values.put(TbdUnitBizMetafield.TBDU_EQ_OPERATOR, _tbduEqOperator);
    values.put(TbdUnitBizMetafield.TBDU_CONSIGNEE_BZU, _tbduConsigneeBzu);
    values.put(TbdUnitBizMetafield.TBDU_IB_CV, _tbduIbCv);
    values.put(TbdUnitBizMetafield.TBDU_OB_CV, _tbduObCv);
    values.put(TbdUnitBizMetafield.TBDU_POD1, _tbduPOD1);
    values.put(TbdUnitBizMetafield.TBDU_POD2, _tbduPOD2);
    values.put(TbdUnitBizMetafield.TBDU_ROUTING_GROUP, _tbduRoutingGroup);
    values.put(TbdUnitBizMetafield.TBDU_TRUCKING_COMPANY, _tbduTruckingCompany);
    values.put(TbdUnitBizMetafield.TBDU_DEPARTURE_ORDER_ITEM, _tbduDepartureOrderItem);
    values.put(TbdUnitBizMetafield.TBDU_CONDITION, _tbduCondition);
    values.put(TbdUnitBizMetafield.TBDU_MIN_SAFE_WEIGHT_KG, _tbduMinSafeWeightKg);
    values.put(TbdUnitBizMetafield.TBDU_TRUCK_LICENSE, _tbduTruckLicense);
    values.put(TbdUnitBizMetafield.TBDU_TRANS_ID, _tbduTransId);
    values.put(TbdUnitBizMetafield.TBDU_POSITION_ON_TRUCK, _tbduPositionOnTruck);
    values.put(TbdUnitBizMetafield.TBDU_STOW_FACTOR, _tbduStowFactor);
    values.put(TbdUnitBizMetafield.TBDU_IS_PENDING_DELETE, _tbduIsPendingDelete);
    values.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, _tbduYardPosition);
    values.put(TbdUnitBizMetafield.TBDU_CARRIER_INCOMPAT_REASON, _tbduCarrierIncompatReason);

    // The map is wrapped so callers cannot put or remove entries. Because a new map is built on
    // each call, later changes to the fields do not show in a map that was already returned.
    return Collections.unmodifiableMap(values);
  }

  @Override
  public String toString() {
    // With ToStringBuilder's default style, the text starts with the class name and identity hash
    // and then lists name=value pairs. Here the fields follow the getValues order, with key added
    // at the front.
    final ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("key", _key);
    builder.append("gKey", _gKey);
    builder.append("tableId", _tableId);
    builder.append("pKey", _pKey);
    builder.append("entityName", _entityName);
    builder.append("objectVersion", _objectVersion);
    // String fields go through escapeJava, so line breaks, tabs and quotes show as escapes such as
    // \n and the whole result stays on one line. escapeJava gives null for null, and the builder
    // prints that as its null marker.
    builder.append("tbduEquipID", StringEscapeUtils.escapeJava(_tbduEquipID));
    builder.append("tbduCategory", StringEscapeUtils.escapeJava(_tbduCategory));
    builder.append("tbduFreightKind", StringEscapeUtils.escapeJava(_tbduFreightKind));
    builder.append("tbduVisitState", StringEscapeUtils.escapeJava(_tbduVisitState));
    builder.append("tbduRestowType", StringEscapeUtils.escapeJava(_tbduRestowType));
    builder.append("tbduClass", StringEscapeUtils.escapeJava(_tbduClass));
    builder.append("tbduPickInstruction", StringEscapeUtils.escapeJava(_tbduPickInstruction));
    builder.append("tbduSerialRanges", StringEscapeUtils.escapeJava(_tbduSerialRanges));
    builder.append("tbduBillOfLadingNbr", StringEscapeUtils.escapeJava(_tbduBillOfLadingNbr));
    builder.append("tbduBookingNbr", StringEscapeUtils.escapeJava(_tbduBookingNbr));
    builder.append("tbduDamageSeverity", StringEscapeUtils.escapeJava(_tbduDamageSeverity));
    // Boolean, number and Date fields are appended as they are and rendered by their own toString.
    builder.append("tbduRequiresPower", _tbduRequiresPower);
    builder.append("tbduTemp1C", _tbduTemp1C);
    builder.append("tbduGoodsAndCtrWtKg", _tbduGoodsAndCtrWtKg);
    builder.append("tbduIsOog", _tbduIsOog);
    builder.append("tbduOogBackCm", _tbduOogBackCm);
    builder.append("tbduOogFrontCm", _tbduOogFrontCm);
    builder.append("tbduOogLeftCm", _tbduOogLeftCm);
    builder.append("tbduOogRightCm", _tbduOogRightCm);
    builder.append("tbduOogTopCm", _tbduOogTopCm);
    builder.append("tbduIsHazardous", _tbduIsHazardous);
    builder.append("tbduImdgTypes", StringEscapeUtils.escapeJava(_tbduImdgTypes));
    builder.append("tbduDrayStatus", StringEscapeUtils.escapeJava(_tbduDrayStatus));
    builder.append("tbduRemarks", StringEscapeUtils.escapeJava(_tbduRemarks));
    builder.append("tbduFlexString01", StringEscapeUtils.escapeJava(_tbduFlexString01));
    builder.append("tbduFlexString02", StringEscapeUtils.escapeJava(_tbduFlexString02));
    builder.append("tbduFlexString03", StringEscapeUtils.escapeJava(_tbduFlexString03));
    builder.append("tbduFlexString04", StringEscapeUtils.escapeJava(_tbduFlexString04));
    builder.append("tbduFlexDate01", _tbduFlexDate01);
    builder.append("tbduFlexDate02", _tbduFlexDate02);
    builder.append("tbduFlexDate03", _tbduFlexDate03);
    builder.append("tbduFlexDate04", _tbduFlexDate04);
    builder.append("tbduFacility", StringEscapeUtils.escapeJava(_tbduFacility));
    builder.append("tbduSpecialStow", StringEscapeUtils.escapeJava(_tbduSpecialStow));
    builder.append("tbduEquipType", StringEscapeUtils.escapeJava(_tbduEquipType));
    builder.append("tbduGradeID", StringEscapeUtils.escapeJava(_tbduGradeID));
    builder.append("tbduCommodity", StringEscapeUtils.escapeJava(_tbduCommodity));
    builder.append("tbduLineOperator", StringEscapeUtils.escapeJava(_tbduLineOperator));
    builder.append("tbduEqOperator", StringEscapeUtils.escapeJava(_tbduEqOperator));
    builder.append("tbduConsigneeBzu", StringEscapeUtils.escapeJava(_tbduConsigneeBzu));
    builder.append("tbduIbCv", StringEscapeUtils.escapeJava(_tbduIbCv));
    builder.append("tbduObCv", StringEscapeUtils.escapeJava(_tbduObCv));
    builder.append("tbduPOD1", StringEscapeUtils.escapeJava(_tbduPOD1));
    builder.append("tbduPOD2", StringEscapeUtils.escapeJava(_tbduPOD2));
    builder.append("tbduRoutingGroup", StringEscapeUtils.escapeJava(_tbduRoutingGroup));
    builder.append("tbduTruckingCompany", StringEscapeUtils.escapeJava(_tbduTruckingCompany));
    builder.append("tbduDepartureOrderItem", StringEscapeUtils.escapeJava(_tbduDepartureOrderItem));
    builder.append("tbduCondition", StringEscapeUtils.escapeJava(_tbduCondition));
    builder.append("tbduMinSafeWeightKg", _tbduMinSafeWeightKg);
    builder.append("tbduTruckLicense", StringEscapeUtils.escapeJava(_tbduTruckLicense));
    builder.append("tbduTransId", StringEscapeUtils.escapeJava(_tbduTransId));
    builder.append("tbduPositionOnTruck", StringEscapeUtils.escapeJava(_tbduPositionOnTruck));
    builder.append("tbduStowFactor", StringEscapeUtils.escapeJava(_tbduStowFactor));
    builder.append("tbduIsPendingDelete", _tbduIsPendingDelete);
    builder.append("tbduYardPosition", StringEscapeUtils.escapeJava(_tbduYardPosition));
    builder.append("tbduCarrierIncompatReason", _tbduCarrierIncompatReason);

    return builder.toString();
  }

  /**
   * Returns a constant, independent of the _entityName field that getValues reports under
   * ENTITY_NAME.
   */
  @Override
  public @NotNull String getEntityName() { return "TbdUnit"; }

  @Override
  public @NotNull String toLogString() {
    // With natural key ABC, key 42 and version 3 the result is TbdUnit >ABC< 42{3}. A null
    // argument prints as null, because Formatter accepts null for %d.
    final String logString = String.format("TbdUnit >%s< %d{%d}"
    ,  getNaturalKey(), getKey(), getObjectVersion()
    );
    return logString;
  }

  @Override
  public @NotNull String toErrorString() {
    // Carries only the natural key. With natural key ABC the result is TbdUnit >ABC<, with no key
    // or version.
    final String errString = String.format("TbdUnit >%s<"
    ,  getNaturalKey()
    );
    return errString;
  }

  /**
   * Returns the view bound to this instance. clone replaces the view so that every copy reads its
   * own fields.
   */
  public @NotNull Fields getAllFields() { return _fields; }

  /**
   * A non-static inner view whose package-private getters read the enclosing object's fields live,
   * with no snapshot. It also covers _gKey, _tableId, _pKey and _entityName, which have no public
   * getter in the outer class, and it returns Date members as stored, without copyNullSafe.
   */
  public class Fields {
    Long getGKey() { return _gKey; }
    Long getTableId() { return _tableId; }
    Long getPKey() { return _pKey; }
    String getEntityName() { return _entityName; }
    Long getObjectVersion() { return _objectVersion; }
    String getTbduEquipID() { return _tbduEquipID; }
    String getTbduCategory() { return _tbduCategory; }
    String getTbduFreightKind() { return _tbduFreightKind; }
    String getTbduVisitState() { return _tbduVisitState; }
    String getTbduRestowType() { return _tbduRestowType; }
    String getTbduClass() { return _tbduClass; }
    String getTbduPickInstruction() { return _tbduPickInstruction; }
    String getTbduSerialRanges() { return _tbduSerialRanges; }
    String getTbduBillOfLadingNbr() { return _tbduBillOfLadingNbr; }
    String getTbduBookingNbr() { return _tbduBookingNbr; }
    String getTbduDamageSeverity() { return _tbduDamageSeverity; }
    Boolean getTbduRequiresPower() { return _tbduRequiresPower; }
    Double getTbduTemp1C() { return _tbduTemp1C; }
    Double getTbduGoodsAndCtrWtKg() { return _tbduGoodsAndCtrWtKg; }
    Boolean getTbduIsOog() { return _tbduIsOog; }
    Long getTbduOogBackCm() { return _tbduOogBackCm; }
    Long getTbduOogFrontCm() { return _tbduOogFrontCm; }
    Long getTbduOogLeftCm() { return _tbduOogLeftCm; }
    Long getTbduOogRightCm() { return _tbduOogRightCm; }
    Long getTbduOogTopCm() { return _tbduOogTopCm; }
    Boolean getTbduIsHazardous() { return _tbduIsHazardous; }
    String getTbduImdgTypes() { return _tbduImdgTypes; }
    String getTbduDrayStatus() { return _tbduDrayStatus; }
    String getTbduRemarks() { return _tbduRemarks; }
    String getTbduFlexString01() { return _tbduFlexString01; }
    String getTbduFlexString02() { return _tbduFlexString02; }
    String getTbduFlexString03() { return _tbduFlexString03; }
    String getTbduFlexString04() { return _tbduFlexString04; }
    Date getTbduFlexDate01() { return _tbduFlexDate01; }
    Date getTbduFlexDate02() { return _tbduFlexDate02; }
    Date getTbduFlexDate03() { return _tbduFlexDate03; }
    Date getTbduFlexDate04() { return _tbduFlexDate04; }
    String getTbduFacility() { return _tbduFacility; }
    String getTbduSpecialStow() { return _tbduSpecialStow; }
    String getTbduEquipType() { return _tbduEquipType; }
    String getTbduGradeID() { return _tbduGradeID; }
    String getTbduCommodity() { return _tbduCommodity; }
    String getTbduLineOperator() { return _tbduLineOperator; }
    String getTbduEqOperator() { return _tbduEqOperator; }
    String getTbduConsigneeBzu() { return _tbduConsigneeBzu; }
    String getTbduIbCv() { return _tbduIbCv; }
    String getTbduObCv() { return _tbduObCv; }
    String getTbduPOD1() { return _tbduPOD1; }
    String getTbduPOD2() { return _tbduPOD2; }
    String getTbduRoutingGroup() { return _tbduRoutingGroup; }
    String getTbduTruckingCompany() { return _tbduTruckingCompany; }
    String getTbduDepartureOrderItem() { return _tbduDepartureOrderItem; }
    String getTbduCondition() { return _tbduCondition; }
    Double getTbduMinSafeWeightKg() { return _tbduMinSafeWeightKg; }
    String getTbduTruckLicense() { return _tbduTruckLicense; }
    String getTbduTransId() { return _tbduTransId; }
    String getTbduPositionOnTruck() { return _tbduPositionOnTruck; }
    String getTbduStowFactor() { return _tbduStowFactor; }
    Boolean getTbduIsPendingDelete() { return _tbduIsPendingDelete; }
    String getTbduYardPosition() { return _tbduYardPosition; }
    Long getTbduCarrierIncompatReason() { return _tbduCarrierIncompatReason; }
  } // Fields

  /**
   * Created once per instance, while the object is constructed or in clone().
   */
  private Fields _fields = new Fields();

  /** Primary-key. */
  private Long _key;
  /**
   * Reachable only through getUKey; it is not part of getValues, toString or Fields.
   */
  private Object _uKey;
  /**
   * _gKey, _tableId and _pKey have no public getter in this class. They are read through
   * getValues, toString and the Fields view.
   */
  private Long _gKey;
  private Long _tableId;
  private Long _pKey;
  /** Object type name. */
  private String _entityName;
  /** Current object-version. */
  private Long _objectVersion;
  /**
   * Each field from here down has a public getter, a getValues entry, a toString entry and a
   * Fields getter, all in the same order. Adding or removing a field means changing all four
   * places, plus clone if the new value is mutable.
   */
  private String _tbduEquipID;
  private String _tbduCategory;
  private String _tbduFreightKind;
  private String _tbduVisitState;
  private String _tbduRestowType;
  private String _tbduClass;
  private String _tbduPickInstruction;
  private String _tbduSerialRanges;
  private String _tbduBillOfLadingNbr;
  private String _tbduBookingNbr;
  private String _tbduDamageSeverity;
  private Boolean _tbduRequiresPower;
  private Double _tbduTemp1C;
  private Double _tbduGoodsAndCtrWtKg;
  private Boolean _tbduIsOog;
  private Long _tbduOogBackCm;
  private Long _tbduOogFrontCm;
  private Long _tbduOogLeftCm;
  private Long _tbduOogRightCm;
  private Long _tbduOogTopCm;
  private Boolean _tbduIsHazardous;
  private String _tbduImdgTypes;
  private String _tbduDrayStatus;
  private String _tbduRemarks;
  private String _tbduFlexString01;
  private String _tbduFlexString02;
  private String _tbduFlexString03;
  private String _tbduFlexString04;
  /**
   * These are the only Date members. clone and the public getters pass them through copyNullSafe,
   * while getValues, toString and Fields use them as stored.
   */
  private Date _tbduFlexDate01;
  private Date _tbduFlexDate02;
  private Date _tbduFlexDate03;
  private Date _tbduFlexDate04;
  private String _tbduFacility;
  private String _tbduSpecialStow;
  private String _tbduEquipType;
  private String _tbduGradeID;
  private String _tbduCommodity;
  private String _tbduLineOperator;
  private String _tbduEqOperator;
  private String _tbduConsigneeBzu;
  private String _tbduIbCv;
  private String _tbduObCv;
  private String _tbduPOD1;
  private String _tbduPOD2;
  private String _tbduRoutingGroup;
  private String _tbduTruckingCompany;
  private String _tbduDepartureOrderItem;
  private String _tbduCondition;
  private Double _tbduMinSafeWeightKg;
  private String _tbduTruckLicense;
  private String _tbduTransId;
  private String _tbduPositionOnTruck;
  private String _tbduStowFactor;
  private Boolean _tbduIsPendingDelete;
  private String _tbduYardPosition;
  private Long _tbduCarrierIncompatReason;

  /** If <code>true</code> then object is a partial-replicate. */
  private boolean _replicated;

  /** Class-logger instance. */
  private static final Logger LOGGER = Logger.getLogger( AbstractTbdUnit.class );

} // EOF
