/*
 * An abstract, mutable record of one container movement, identified by a numeric key. It holds
 * location, distance, timing, twin-handling and equipment-index values, each behind a plain getter
 * and setter. The same values can also be read as a map keyed by metafield ids, or through the
 * inner Fields view. Date values pass through Ecn4Util.copyNullSafe on every public get and set.
 * replicate() builds on the final clone(), which gives the copy its own Fields view, and marks the
 * copy as a replicate. Identity checks compare keys only.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.model.api.IAbstractContainerMovement;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerMovementBizMetafield;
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
 * Setters write fields with no synchronization, so an instance shared between threads needs
 * locking by its callers.
 */
@NotThreadSafe
public abstract class AbstractContainerMovement implements IAbstractContainerMovement, Cloneable {
  /**
   * Leaves every field null and _replicated false. Only the keyed constructor fills in the key and
   * the cached shared fields.
   */
  protected AbstractContainerMovement() {
  }

  /**
   * Derives the cached fields from the key. For example, key 42 gives uKey "ContainerMovement:42",
   * gKey 42, tableId 1000, pKey 0, entityName "" and objectVersion 0. No setter exists for any of
   * these, so they keep these values for the life of the object.
   */
  protected AbstractContainerMovement(@NotNull Long inKey) {
    _key = inKey;
    _uKey = "ContainerMovement:" + _key;
    _gKey = _key;
    _tableId = 1000L;
    _pKey = 0L;
    _entityName = "";
    _objectVersion = 0L;
  }

  /**
   * Declared package-private and abstract, so any concrete subclass must live in this package to
   * implement it.
   */
  @NotNull
  abstract String computeEntityName();

  @Override
  @NotNull
  public Long getKey() {
    return _key;
  }

  @Override
  @NotNull
  public Object getUKey() {
    return _uKey;
  }

  @Override
  @NotNull
  public Long getObjectVersion() {
    // Stays 0 once set by the keyed constructor, because no method here changes it.
    return _objectVersion;
  }

  @Override
  public Character getLocType() {
    // May be null. toString prints a null value as the text "null" rather than omitting it.
    return _locType;
  }

  public void setLocType(Character inLocType) {
    _locType = inLocType;
  }

  @Override
  public String getLocId() {
    return _locId;
  }

  public void setLocId(String inLocId) {
    _locId = inLocId;
  }

  @Override
  public String getLocSlot() {
    return _locSlot;
  }

  public void setLocSlot(String inLocSlot) {
    _locSlot = inLocSlot;
  }

  @Override
  public Long getLocOrientation() {
    return _locOrientation;
  }

  public void setLocOrientation(Long inLocOrientation) {
    _locOrientation = inLocOrientation;
  }

  @Override
  public Point3D getLocPdsCoordinates() {
    return _locPdsCoordinates;
  }

  public void setLocPdsCoordinates(Point3D inLocPdsCoordinates) {
    _locPdsCoordinates = inLocPdsCoordinates;
  }

  @Override
  public Boolean getCorrectionOnly() {
    return _correctionOnly;
  }

  public void setCorrectionOnly(Boolean inCorrectionOnly) {
    _correctionOnly = inCorrectionOnly;
  }

  @Override
  public Boolean getHasMoveInfo() {
    return _hasMoveInfo;
  }

  public void setHasMoveInfo(Boolean inHasMoveInfo) {
    _hasMoveInfo = inHasMoveInfo;
  }

  @Override
  public String getMoveKind() {
    return _moveKind;
  }

  public void setMoveKind(String inMoveKind) {
    _moveKind = inMoveKind;
  }

  @Override
  public Long getDistToStart() {
    return _distToStart;
  }

  public void setDistToStart(Long inDistToStart) {
    _distToStart = inDistToStart;
  }

  @Override
  public Long getDistOfCarry() {
    return _distOfCarry;
  }

  public void setDistOfCarry(Long inDistOfCarry) {
    _distOfCarry = inDistOfCarry;
  }

  /**
   * Every date getter and setter sends its value through Ecn4Util.copyNullSafe in both directions.
   * New date fields should follow the same pattern so that clone() can rely on the getters.
   */
  @Override
  public Date getTimeCarryComplete() {
    return Ecn4Util.copyNullSafe(_timeCarryComplete);
  }

  public void setTimeCarryComplete(Date inTimeCarryComplete) {
    _timeCarryComplete = Ecn4Util.copyNullSafe(inTimeCarryComplete);
  }

  @Override
  public Date getTimeDispatch() {
    return Ecn4Util.copyNullSafe(_timeDispatch);
  }

  public void setTimeDispatch(Date inTimeDispatch) {
    _timeDispatch = Ecn4Util.copyNullSafe(inTimeDispatch);
  }

  @Override
  public Date getTimeFetch() {
    return Ecn4Util.copyNullSafe(_timeFetch);
  }

  public void setTimeFetch(Date inTimeFetch) {
    _timeFetch = Ecn4Util.copyNullSafe(inTimeFetch);
  }

  @Override
  public Date getTimeDischarge() {
    return Ecn4Util.copyNullSafe(_timeDischarge);
  }

  public void setTimeDischarge(Date inTimeDischarge) {
    _timeDischarge = Ecn4Util.copyNullSafe(inTimeDischarge);
  }

  @Override
  public Date getTimePut() {
    return Ecn4Util.copyNullSafe(_timePut);
  }

  public void setTimePut(Date inTimePut) {
    _timePut = Ecn4Util.copyNullSafe(inTimePut);
  }

  @Override
  public Date getTimeCarryCheFetchReady() {
    return Ecn4Util.copyNullSafe(_timeCarryCheFetchReady);
  }

  public void setTimeCarryCheFetchReady(Date inTimeCarryCheFetchReady) {
    _timeCarryCheFetchReady = Ecn4Util.copyNullSafe(inTimeCarryCheFetchReady);
  }

  @Override
  public Date getTimeCarryChePutReady() {
    return Ecn4Util.copyNullSafe(_timeCarryChePutReady);
  }

  public void setTimeCarryChePutReady(Date inTimeCarryChePutReady) {
    _timeCarryChePutReady = Ecn4Util.copyNullSafe(inTimeCarryChePutReady);
  }

  @Override
  public Date getTimeCarryCheDispatch() {
    return Ecn4Util.copyNullSafe(_timeCarryCheDispatch);
  }

  public void setTimeCarryCheDispatch(Date inTimeCarryCheDispatch) {
    _timeCarryCheDispatch = Ecn4Util.copyNullSafe(inTimeCarryCheDispatch);
  }

  @Override
  public Long getRehandleCount() {
    return _rehandleCount;
  }

  public void setRehandleCount(Long inRehandleCount) {
    _rehandleCount = inRehandleCount;
  }

  @Override
  public Boolean getTwinFetch() {
    return _twinFetch;
  }

  public void setTwinFetch(Boolean inTwinFetch) {
    _twinFetch = inTwinFetch;
  }

  @Override
  public Boolean getTwinCarry() {
    return _twinCarry;
  }

  public void setTwinCarry(Boolean inTwinCarry) {
    _twinCarry = inTwinCarry;
  }

  @Override
  public Boolean getTwinPut() {
    return _twinPut;
  }

  public void setTwinPut(Boolean inTwinPut) {
    _twinPut = inTwinPut;
  }

  @Override
  public String getServiceOrder() {
    return _serviceOrder;
  }

  public void setServiceOrder(String inServiceOrder) {
    _serviceOrder = inServiceOrder;
  }

  @Override
  public Long getCheIndexFetch() {
    return _cheIndexFetch;
  }

  public void setCheIndexFetch(Long inCheIndexFetch) {
    _cheIndexFetch = inCheIndexFetch;
  }

  @Override
  public Long getCheIndexCarry() {
    return _cheIndexCarry;
  }

  public void setCheIndexCarry(Long inCheIndexCarry) {
    _cheIndexCarry = inCheIndexCarry;
  }

  @Override
  public Long getCheIndexPut() {
    return _cheIndexPut;
  }

  public void setCheIndexPut(Long inCheIndexPut) {
    _cheIndexPut = inCheIndexPut;
  }

  @Override
  public String getWiPow() {
    return _wiPow;
  }

  public void setWiPow(String inWiPow) {
    _wiPow = inWiPow;
  }

  @Override
  public Long getLocSlotOnCarriage() {
    return _locSlotOnCarriage;
  }

  public void setLocSlotOnCarriage(Long inLocSlotOnCarriage) {
    _locSlotOnCarriage = inLocSlotOnCarriage;
  }

  @Override
  @NotNull
  protected final Object clone() {
    // Declared final so subclasses cannot skip the steps below. super.clone() copies each field as
    // a reference, so Point3D and the strings are shared with the original.
    AbstractContainerMovement result;
    // Object.clone raises CloneNotSupportedException only for classes that do not implement
    // Cloneable, and this class implements it.
    try {
      result = (AbstractContainerMovement) super.clone();
    } catch (CloneNotSupportedException e) {
      String message = "Unable to clone AbstractContainerMovement instance: " + e.getMessage();
      LOGGER.error(message, e);
      throw new Error(message, e);  // should not happen
    }
    // Dates are reassigned through the getters so they go through copyNullSafe instead of keeping
    // the references that super.clone() copied.
    result._timeCarryComplete = getTimeCarryComplete();
    result._timeDispatch = getTimeDispatch();
    result._timeFetch = getTimeFetch();
    result._timeDischarge = getTimeDischarge();
    result._timePut = getTimePut();
    result._timeCarryCheFetchReady = getTimeCarryCheFetchReady();
    result._timeCarryChePutReady = getTimeCarryChePutReady();
    result._timeCarryCheDispatch = getTimeCarryCheDispatch();
    // Without this line the copy's _fields would still be the original's inner instance, bound to
    // the original outer object, and getAllFields() on the copy would read the original's values.
    result._fields = result.new Fields();
    return result;
  }

  @Override
  @NotNull
  public IDomainObject replicate(int inDepth) {
    // Only the sign of inDepth matters: depth 0 and depth 5 both produce the same single-level
    // clone.
    if (inDepth < 0)
      // negative depth: no copy, this instance itself
      return this;
    // clone with its own Date instances
    AbstractContainerMovement result = (AbstractContainerMovement) clone();
    // Only the copy is flagged. A copy made from a replicate also arrives with the flag already
    // set by super.clone().
    result._replicated = true;
    return result;
  }

  @Override
  public boolean isReplicate() {
    return _replicated;
  }

  @Override
  public boolean equalsByKey(@Nullable IIdentifiable inOther) {
    // A null argument fails the instanceof test and yields false. Objects with equal keys match
    // even when their versions or other fields differ.
    return ((inOther instanceof IAbstractContainerMovement) && _key.equals(inOther.getKey()));
  }

  @Override
  @Nullable
  public Object getValue(@Nullable MetafieldId inFieldId) {
    // Rebuilds the whole map on every call. An unknown id, a null id and a field whose value is
    // null all return null, so these cases cannot be told apart.
    return getValues().get(inFieldId);
  }

  @Override
  @NotNull
  public Map<MetafieldId, Object> getValues() {
    // HashMap is used because it accepts the many null values these fields can hold. Dates go in
    // as the stored references, not through the getters.
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    // cached fields
    values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
    // The five shared entries come from the keyed constructor, so ENTITY_NAME here is "" even
    // though getEntityName() returns "ContainerMovement".
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
    values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
    // ContainerMovement fields
    values.put(ContainerMovementBizMetafield.LOC_TYPE, _locType);
    values.put(ContainerMovementBizMetafield.LOC_ID, _locId);
    values.put(ContainerMovementBizMetafield.LOC_SLOT, _locSlot);
    values.put(ContainerMovementBizMetafield.LOC_ORIENTATION, _locOrientation);
    values.put(ContainerMovementBizMetafield.LOC_PDS_COORDINATES, _locPdsCoordinates);
    values.put(ContainerMovementBizMetafield.CORRECTION_ONLY, _correctionOnly);
    values.put(ContainerMovementBizMetafield.HAS_MOVE_INFO, _hasMoveInfo);
    values.put(ContainerMovementBizMetafield.MOVE_KIND, _moveKind);
    values.put(ContainerMovementBizMetafield.DIST_TO_START, _distToStart);
    values.put(ContainerMovementBizMetafield.DIST_OF_CARRY, _distOfCarry);
    values.put(ContainerMovementBizMetafield.TIME_CARRY_COMPLETE, _timeCarryComplete);
    values.put(ContainerMovementBizMetafield.TIME_DISPATCH, _timeDispatch);
    values.put(ContainerMovementBizMetafield.TIME_FETCH, _timeFetch);
    values.put(ContainerMovementBizMetafield.TIME_DISCHARGE, _timeDischarge);
    values.put(ContainerMovementBizMetafield.TIME_PUT, _timePut);
    values.put(ContainerMovementBizMetafield.TIME_CARRY_CHE_FETCH_READY, _timeCarryCheFetchReady);
    values.put(ContainerMovementBizMetafield.TIME_CARRY_CHE_PUT_READY, _timeCarryChePutReady);
    values.put(ContainerMovementBizMetafield.TIME_CARRY_CHE_DISPATCH, _timeCarryCheDispatch);
    values.put(ContainerMovementBizMetafield.REHANDLE_COUNT, _rehandleCount);
    values.put(ContainerMovementBizMetafield.TWIN_FETCH, _twinFetch);
    values.put(ContainerMovementBizMetafield.TWIN_CARRY, _twinCarry);
    values.put(ContainerMovementBizMetafield.TWIN_PUT, _twinPut);
    values.put(ContainerMovementBizMetafield.SERVICE_ORDER, _serviceOrder);
    values.put(ContainerMovementBizMetafield.CHE_INDEX_FETCH, _cheIndexFetch);
    values.put(ContainerMovementBizMetafield.CHE_INDEX_CARRY, _cheIndexCarry);
    values.put(ContainerMovementBizMetafield.CHE_INDEX_PUT, _cheIndexPut);
    values.put(ContainerMovementBizMetafield.WI_POW, _wiPow);
    values.put(ContainerMovementBizMetafield.LOC_SLOT_ON_CARRIAGE, _locSlotOnCarriage);
    // The wrapper blocks changes to the map, but the Date and Point3D values inside it are the
    // live objects.
    return Collections.unmodifiableMap(values);
  }

  @Override
  public String toString() {
    // String values go through escapeJava, so control characters and quotes print as Java escapes.
    // escapeJava returns null for null input. uKey and the replicate flag are left out of the
    // output.
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("key", _key);
    builder.append("gKey", _gKey);
    builder.append("tableId", _tableId);
    builder.append("pKey", _pKey);
    builder.append("entityName", _entityName);
    builder.append("objectVersion", _objectVersion);
    // A Character argument resolves to String.valueOf(Object), so a null locType becomes the text
    // "null" before it is escaped.
    builder.append("locType", StringEscapeUtils.escapeJava(String.valueOf(_locType)));
    builder.append("locId", StringEscapeUtils.escapeJava(_locId));
    builder.append("locSlot", StringEscapeUtils.escapeJava(_locSlot));
    builder.append("locOrientation", _locOrientation);
    builder.append("locPdsCoordinates", _locPdsCoordinates);
    builder.append("correctionOnly", _correctionOnly);
    builder.append("hasMoveInfo", _hasMoveInfo);
    builder.append("moveKind", StringEscapeUtils.escapeJava(_moveKind));
    builder.append("distToStart", _distToStart);
    builder.append("distOfCarry", _distOfCarry);
    builder.append("timeCarryComplete", _timeCarryComplete);
    builder.append("timeDispatch", _timeDispatch);
    builder.append("timeFetch", _timeFetch);
    builder.append("timeDischarge", _timeDischarge);
    builder.append("timePut", _timePut);
    builder.append("timeCarryCheFetchReady", _timeCarryCheFetchReady);
    builder.append("timeCarryChePutReady", _timeCarryChePutReady);
    builder.append("timeCarryCheDispatch", _timeCarryCheDispatch);
    builder.append("rehandleCount", _rehandleCount);
    builder.append("twinFetch", _twinFetch);
    builder.append("twinCarry", _twinCarry);
    builder.append("twinPut", _twinPut);
    builder.append("serviceOrder", StringEscapeUtils.escapeJava(_serviceOrder));
    builder.append("cheIndexFetch", _cheIndexFetch);
    builder.append("cheIndexCarry", _cheIndexCarry);
    builder.append("cheIndexPut", _cheIndexPut);
    builder.append("wiPow", StringEscapeUtils.escapeJava(_wiPow));
    builder.append("locSlotOnCarriage", _locSlotOnCarriage);
    return builder.toString();
  }

  @Override
  @NotNull
  public String getEntityName() {
    // Returns a constant, independent of the cached _entityName field.
    return "ContainerMovement";
  }

  @Override
  @NotNull
  public String toLogString() {
    // For example, natural key "ABC", key 42 and version 0 give "ContainerMovement >ABC< 42{0}". A
    // null Long formatted with %d prints "null".
    String logString = String.format(
            "ContainerMovement >%s< %d{%d}",
            getNaturalKey(),
            getKey(),
            getObjectVersion()
    );
    return logString;
  }

  @Override
  @NotNull
  public String toErrorString() {
    // Only the natural key appears here, without the key and version that toLogString adds.
    String errString = String.format(
            "ContainerMovement >%s<",
            getNaturalKey()
    );
    return errString;
  }

  @NotNull
  public Fields getAllFields() {
    // Always the view bound to this instance, because clone() replaces it on copies.
    return _fields;
  }

  /**
   * An inner, non-static class, so each view reads its outer object's current fields live. Its
   * getters are package-private, which limits them to this package. Unlike the public getters, it
   * also exposes gKey, tableId, pKey and the cached entityName, and it returns dates without
   * copyNullSafe.
   */
  public class Fields {
    Long getGKey() {
      return _gKey;
    }

    Long getTableId() {
      return _tableId;
    }

    Long getPKey() {
      return _pKey;
    }

    String getEntityName() {
      return _entityName;
    }

    Long getObjectVersion() {
      return _objectVersion;
    }

    Character getLocType() {
      return _locType;
    }

    String getLocId() {
      return _locId;
    }

    String getLocSlot() {
      return _locSlot;
    }

    Long getLocOrientation() {
      return _locOrientation;
    }

    Point3D getLocPdsCoordinates() {
      return _locPdsCoordinates;
    }

    Boolean getCorrectionOnly() {
      return _correctionOnly;
    }

    Boolean getHasMoveInfo() {
      return _hasMoveInfo;
    }

    String getMoveKind() {
      return _moveKind;
    }

    Long getDistToStart() {
      return _distToStart;
    }

    Long getDistOfCarry() {
      return _distOfCarry;
    }

    Date getTimeCarryComplete() {
      return _timeCarryComplete;
    }

    Date getTimeDispatch() {
      return _timeDispatch;
    }

    Date getTimeFetch() {
      return _timeFetch;
    }

    Date getTimeDischarge() {
      return _timeDischarge;
    }

    Date getTimePut() {
      return _timePut;
    }

    Date getTimeCarryCheFetchReady() {
      return _timeCarryCheFetchReady;
    }

    Date getTimeCarryChePutReady() {
      return _timeCarryChePutReady;
    }

    Date getTimeCarryCheDispatch() {
      return _timeCarryCheDispatch;
    }

    Long getRehandleCount() {
      return _rehandleCount;
    }

    Boolean getTwinFetch() {
      return _twinFetch;
    }

    Boolean getTwinCarry() {
      return _twinCarry;
    }

    Boolean getTwinPut() {
      return _twinPut;
    }

    String getServiceOrder() {
      return _serviceOrder;
    }

    Long getCheIndexFetch() {
      return _cheIndexFetch;
    }

    Long getCheIndexCarry() {
      return _cheIndexCarry;
    }

    Long getCheIndexPut() {
      return _cheIndexPut;
    }

    String getWiPow() {
      return _wiPow;
    }

    Long getLocSlotOnCarriage() {
      return _locSlotOnCarriage;
    }
  }

  /**
   * Created once per constructed instance. clone() gives the copy its own view, bound to the
   * copy.
   */
  private Fields _fields = new Fields();

  /**
   * Set only by the keyed constructor and compared by equalsByKey.
   */
  private Long _key;
  /**
   * Declared as Object, but the keyed constructor always stores a String of the form
   * "ContainerMovement:" followed by the key.
   */
  private Object _uKey;
  private Long _gKey;
  private Long _tableId;
  private Long _pKey;
  private String _entityName;
  private Long _objectVersion;
  private Character _locType;
  private String _locId;
  private String _locSlot;
  private Long _locOrientation;
  private Point3D _locPdsCoordinates;
  private Boolean _correctionOnly;
  private Boolean _hasMoveInfo;
  private String _moveKind;
  private Long _distToStart;
  private Long _distOfCarry;
  private Date _timeCarryComplete;
  private Date _timeDispatch;
  private Date _timeFetch;
  private Date _timeDischarge;
  private Date _timePut;
  private Date _timeCarryCheFetchReady;
  private Date _timeCarryChePutReady;
  private Date _timeCarryCheDispatch;
  private Long _rehandleCount;
  private Boolean _twinFetch;
  private Boolean _twinCarry;
  private Boolean _twinPut;
  private String _serviceOrder;
  private Long _cheIndexFetch;
  private Long _cheIndexCarry;
  private Long _cheIndexPut;
  private String _wiPow;
  private Long _locSlotOnCarriage;
  /**
   * Set to true only on copies made by replicate(); a fresh instance starts false.
   */
  private boolean _replicated;

  /**
   * Used only to log the clone failure before the Error is thrown.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractContainerMovement.class);
}
