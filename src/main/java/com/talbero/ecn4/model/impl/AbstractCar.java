/*
 * Holds one car's data in private fields and exposes it read-only in several forms: typed getters,
 * a map keyed by metafield id from getValues, an escaped dump from toString, short log and error
 * strings, and an inner Fields view tied to one instance. After construction, only clone and
 * replicate write any field, and only on the copy they return; every other method just reads.
 * clone gives the copy its own collection lists and its own Fields view, and replicate also marks
 * the copy so isReplicate can tell it from the original. The class is marked not thread-safe, so
 * reading a car while it changes needs outside locking.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractCar;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets car (railcar) information.
 *
 * Base implementation.
 *
 */
@NotThreadSafe
public abstract class AbstractCar implements IAbstractCar, Cloneable {

  /**
   * Protected and empty, so only subclasses create cars. Every data field starts null and
   * _replicated starts false; the only exception is _fields, which its initializer binds to the
   * new instance.
   */
  protected AbstractCar() {
  }

  @Override
  @NotNull
  public Long getKey() {
    return _key;
  }

  /**
   * The unique key is typed as Object, so callers must know its concrete type before using it.
   */
  @Override
  @NotNull
  public Object getUKey() {
    return _uKey;
  }

  /**
   * The version is never compared in this class; it only appears in getValues, in toString and
   * inside the braces of toLogString.
   */
  @Override
  @NotNull
  public Long getObjectVersion() {
    return _objectVersion;
  }

  @Override
  public String getCarId() {
    return _carId;
  }

  @Override
  public String getSlot() {
    return _slot;
  }

  @Override
  public String getCarType() {
    return _carType;
  }

  @Override
  public Long getPlannedWeight() {
    // Like every Long getter here, this may return null because fields start null, and
    // auto-unboxing a null into long throws NullPointerException.
    return _plannedWeight;
  }

  @Override
  public Long getGrossWeight() {
    return _grossWeight;
  }

  @Override
  public Long getTareWeight() {
    return _tareWeight;
  }

  @Override
  public String getTrack() {
    return _track;
  }

  @Override
  public String getInTrain() {
    return _inTrain;
  }

  @Override
  public String getOutTrain() {
    return _outTrain;
  }

  @Override
  public String getOrigin() {
    return _origin;
  }

  @Override
  public String getDestination() {
    return _destination;
  }

  @Override
  public String getDischarge() {
    return _discharge;
  }

  @Override
  public String getTagStatus() {
    return _tagStatus;
  }

  @Override
  public Long getOrderInBound() {
    return _orderInBound;
  }

  @Override
  public Long getOrderOutBound() {
    return _orderOutBound;
  }

  @Override
  public String getCarOwner() {
    return _carOwner;
  }

  @Override
  public Long getFlatCarType() {
    return _flatCarType;
  }

  @Override
  public Long getFullLength() {
    return _fullLength;
  }

  @Override
  public Long getTiersHigh() {
    return _tiersHigh;
  }

  @Override
  public Long getNumPlatforms() {
    return _numPlatforms;
  }

  @Override
  public Long getNum20sPerPlatform() {
    return _num20sPerPlatform;
  }

  /**
   * Boolean rather than boolean, so null is a third state separate from false; unboxing a null
   * flag in a condition throws NullPointerException.
   */
  @Override
  public Boolean getCarIsHighSided() {
    return _carIsHighSided;
  }

  @Override
  public Long getFloorHeight() {
    return _floorHeight;
  }

  @Override
  public String getCarCurrentPinSettings() {
    return _carCurrentPinSettings;
  }

  @Override
  public String getCarFuturePinSettings() {
    return _carFuturePinSettings;
  }

  /**
   * Returns a new ArrayList on each call, so callers can add or remove entries without touching
   * the car. The Object[] entries are shared, though, so writing into one changes the car's data.
   * _platformInfo must be non-null, because the ArrayList copy constructor throws
   * NullPointerException on null, and clone calls this method too.
   */
  @Override
  public Collection<Object[]> getPlatformInfo() {
    return new ArrayList<Object[]>(_platformInfo);
  }

  @Override
  public Boolean getMajorField() {
    return _majorField;
  }

  @Override
  public Boolean getConfirmedToHost() {
    return _confirmedToHost;
  }

  @Override
  public Boolean getDelivered() {
    return _delivered;
  }

  @Override
  public Boolean getUpperCarLocked() {
    return _upperCarLocked;
  }

  @Override
  public Boolean getLowerCarLocked() {
    return _lowerCarLocked;
  }

  @Override
  public Boolean getIdNeedsResolving() {
    return _idNeedsResolving;
  }

  @Override
  public Boolean getIsInspected() {
    return _isInspected;
  }

  @Override
  public Boolean getIsDamaged() {
    return _isDamaged;
  }

  @Override
  public Long getValidColumns() {
    return _validColumns;
  }

  /**
   * Follows the same copy rule as getPlatformInfo: a fresh list holding shared Object[] entries. A
   * null _slotArray makes both this call and clone throw NullPointerException.
   */
  @Override
  public Collection<Object[]> getSlotArray() {
    return new ArrayList<Object[]>(_slotArray);
  }

  @Override
  public Long getCreated() {
    return _created;
  }

  @Override
  public Long getLastDelivered() {
    return _lastDelivered;
  }

  @Override
  public Long getTimesDelivered() {
    return _timesDelivered;
  }

  @Override
  public Long getOrderOnTrack() {
    return _orderOnTrack;
  }

  @Override
  public Long getWeightLimit() {
    return _weightLimit;
  }

  @Override
  public Boolean getDirectionFlipped() {
    return _directionFlipped;
  }

  @Override
  public Long getTrackXCoord() {
    return _trackXCoord;
  }

  @Override
  public String getTofcConfig() {
    return _tofcConfig;
  }

  @Override
  public String getInTrainCusName1() {
    return _inTrainCusName1;
  }

  @Override
  public String getInTrainCusName2() {
    return _inTrainCusName2;
  }

  @Override
  public String getOutTrainCusName1() {
    return _outTrainCusName1;
  }

  @Override
  public String getOutTrainCusName2() {
    return _outTrainCusName2;
  }

  @Override
  public String getTrainNotes() {
    return _trainNotes;
  }

  @Override
  public Long getLoadPattern() {
    return _loadPattern;
  }

  @Override
  public String getCarUser1() {
    return _carUser1;
  }

  @Override
  public String getCarUser2() {
    return _carUser2;
  }

  @Override
  public String getCarUser3() {
    return _carUser3;
  }

  @Override
  public Boolean getDisconnectedAtLow() {
    return _disconnectedAtLow;
  }

  @Override
  public Long getSpottingStatus() {
    return _spottingStatus;
  }

  @Override
  public String getPlatTransferPoints() {
    return _platTransferPoints;
  }

  /**
   * Object.clone makes a field-by-field shallow copy. The two collection fields are then replaced
   * so the clone and the original no longer share them. The Object[] entries inside are still the
   * same array instances in both cars. The clone also gets its own Fields view bound to itself,
   * and every other field is copied by reference.
   */
  @Override
  @NotNull
  protected final Object clone() {
    // Clone ourself.
    AbstractCar result;
    // Object.clone cannot throw here because the class implements Cloneable; the catch still logs
    // and rethrows the checked exception as an Error, so callers need not declare it.
    try {
      result = (AbstractCar)super.clone();
    }
    catch (CloneNotSupportedException e) {
      String message = "Unable to clone AbstractCar instance: " + e.getMessage();
      LOGGER.error(message, e);
      throw new Error(message, e);
    }
    // Give the clone its own copies of the mutable collections.
    result._platformInfo = getPlatformInfo();
    // These copies are ArrayLists whatever collection type the source held, so a clone's lists may
    // be of a different type from the original's.
    result._slotArray = getSlotArray();
    // Bind the clone's view to the clone rather than to this car.
    result._fields = result.new Fields();

    // The clone keeps this car's _replicated value as it is; only replicate sets it to true.
    return result;
  }

  @Override
  @NotNull
  public IDomainObject replicate(int inDepth) {
    // Any depth from zero up yields the same shallow clone, so the value only chooses between
    // copying and returning this. For example, replicate(0) and replicate(5) both return a clone,
    // while replicate(-1) returns this car itself.
    if (inDepth < 0) {
      // A negative depth means no copy is needed.
      return this;
    }

    // Clone ourself and record the fact that we're not the original thing...
    AbstractCar result = (AbstractCar)clone();
    // Set on the clone only, so the source's isReplicate result is unchanged; a replicate made
    // from a replicate is marked true as well.
    result._replicated = true;
    return result;
  }

  @Override
  public boolean isReplicate() {
    // True for a car returned by replicate with a non-negative depth, and for any clone of such a
    // car, because clone copies the flag.
    return _replicated;
  }

  /**
   * Only keys count, compared with Long.equals. Two cars with key 42 match even if every other
   * field differs, while a non-car object with key 42 does not.
   */
  @Override
  public boolean equalsByKey(@Nullable IIdentifiable inOther) {
    // Anything that isn't a car, including null, yields 'false'; otherwise compare keys.
    return inOther instanceof IAbstractCar && _key.equals(inOther.getKey());
  }

  @Override
  @Nullable
  public Object getValue(@Nullable MetafieldId inFieldId) {
    // Builds the whole map through getValues and then does one lookup, so each call allocates an
    // entry per metafield. A field holding null and an id absent from the map both give null, so
    // the result cannot tell them apart.
    return getValues().get(inFieldId);
  }

  @Override
  @NotNull
  public Map<MetafieldId, Object> getValues() {
    // A new HashMap is filled on each call, so the returned map reflects the fields at call time
    // and does not follow later changes. _key, _uKey and _replicated have no entry; every other
    // data field appears under its shared or car metafield id, null values included.
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
    values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
    values.put(CarBizMetafield.CAR_ID, _carId);
    values.put(CarBizMetafield.SLOT, _slot);
    values.put(CarBizMetafield.CAR_TYPE, _carType);
    values.put(CarBizMetafield.PLANNED_WEIGHT, _plannedWeight);
    values.put(CarBizMetafield.GROSS_WEIGHT, _grossWeight);
    values.put(CarBizMetafield.TARE_WEIGHT, _tareWeight);
    values.put(CarBizMetafield.TRACK, _track);
    values.put(CarBizMetafield.IN_TRAIN, _inTrain);
    values.put(CarBizMetafield.OUT_TRAIN, _outTrain);
    values.put(CarBizMetafield.ORIGIN, _origin);
    values.put(CarBizMetafield.DESTINATION, _destination);
    values.put(CarBizMetafield.DISCHARGE, _discharge);
    values.put(CarBizMetafield.TAG_STATUS, _tagStatus);
    values.put(CarBizMetafield.ORDER_IN_BOUND, _orderInBound);
    values.put(CarBizMetafield.ORDER_OUT_BOUND, _orderOutBound);
    values.put(CarBizMetafield.CAR_OWNER, _carOwner);
    values.put(CarBizMetafield.FLAT_CAR_TYPE, _flatCarType);
    values.put(CarBizMetafield.FULL_LENGTH, _fullLength);
    values.put(CarBizMetafield.TIERS_HIGH, _tiersHigh);
    values.put(CarBizMetafield.NUM_PLATFORMS, _numPlatforms);
    values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, _num20sPerPlatform);
    values.put(CarBizMetafield.CAR_IS_HIGH_SIDED, _carIsHighSided);
    values.put(CarBizMetafield.FLOOR_HEIGHT, _floorHeight);
    values.put(CarBizMetafield.CAR_CURRENT_PIN_SETTINGS, _carCurrentPinSettings);
    values.put(CarBizMetafield.CAR_FUTURE_PIN_SETTINGS, _carFuturePinSettings);
    // Stores the car's own collection rather than the copy that getPlatformInfo returns; the
    // unmodifiable wrapper guards only the map, not the collections inside it.
    values.put(CarBizMetafield.PLATFORM_INFO, _platformInfo);
    values.put(CarBizMetafield.MAJOR_FIELD, _majorField);
    values.put(CarBizMetafield.CONFIRMED_TO_HOST, _confirmedToHost);
    values.put(CarBizMetafield.DELIVERED, _delivered);
    values.put(CarBizMetafield.UPPER_CAR_LOCKED, _upperCarLocked);
    values.put(CarBizMetafield.LOWER_CAR_LOCKED, _lowerCarLocked);
    values.put(CarBizMetafield.ID_NEEDS_RESOLVING, _idNeedsResolving);
    values.put(CarBizMetafield.IS_INSPECTED, _isInspected);
    values.put(CarBizMetafield.IS_DAMAGED, _isDamaged);
    values.put(CarBizMetafield.VALID_COLUMNS, _validColumns);
    // The slot array goes in the same way, as the live collection rather than the copy from
    // getSlotArray.
    values.put(CarBizMetafield.SLOT_ARRAY, _slotArray);
    values.put(CarBizMetafield.CREATED, _created);
    values.put(CarBizMetafield.LAST_DELIVERED, _lastDelivered);
    values.put(CarBizMetafield.TIMES_DELIVERED, _timesDelivered);
    values.put(CarBizMetafield.ORDER_ON_TRACK, _orderOnTrack);
    values.put(CarBizMetafield.WEIGHT_LIMIT, _weightLimit);
    values.put(CarBizMetafield.DIRECTION_FLIPPED, _directionFlipped);
    values.put(CarBizMetafield.TRACK_X_COORD, _trackXCoord);
    values.put(CarBizMetafield.TOFC_CONFIG, _tofcConfig);
    values.put(CarBizMetafield.IN_TRAIN_CUS_NAME_1, _inTrainCusName1);
    values.put(CarBizMetafield.IN_TRAIN_CUS_NAME_2, _inTrainCusName2);
    values.put(CarBizMetafield.OUT_TRAIN_CUS_NAME_1, _outTrainCusName1);
    values.put(CarBizMetafield.OUT_TRAIN_CUS_NAME_2, _outTrainCusName2);
    values.put(CarBizMetafield.TRAIN_NOTES, _trainNotes);
    values.put(CarBizMetafield.LOAD_PATTERN, _loadPattern);
    values.put(CarBizMetafield.CAR_USER_1, _carUser1);
    values.put(CarBizMetafield.CAR_USER_2, _carUser2);
    values.put(CarBizMetafield.CAR_USER_3, _carUser3);
    values.put(CarBizMetafield.DISCONNECTED_AT_LOW, _disconnectedAtLow);
    values.put(CarBizMetafield.SPOTTING_STATUS, _spottingStatus);
    values.put(CarBizMetafield.PLAT_TRANSFER_POINTS, _platTransferPoints);
    // The wrapper makes put, remove and clear throw UnsupportedOperationException, but the values
    // it holds are still the car's own objects.
    return Collections.unmodifiableMap(values);
  }

  /**
   * Returns a string containing the values of the car's data fields.
   *
   */
  @Override
  public String toString() {
    // Uses ToStringBuilder's default style: the class name and identity hash, then name=value
    // pairs, with a null value printed as <null>.
    ToStringBuilder builder = new ToStringBuilder(this);

    builder.append("key", _key);
    builder.append("gKey", _gKey);
    builder.append("tableId", _tableId);
    builder.append("pKey", _pKey);
    builder.append("entityName", _entityName);
    builder.append("objectVersion", _objectVersion);
    // Each String field passes through escapeJava, so quotes, backslashes, newlines and non-ASCII
    // characters appear as Java escapes and a car stays on one line of output. escapeJava returns
    // null for null, which then prints as <null>.
    builder.append("carId", StringEscapeUtils.escapeJava(_carId));
    builder.append("slot", StringEscapeUtils.escapeJava(_slot));
    builder.append("carType", StringEscapeUtils.escapeJava(_carType));
    builder.append("plannedWeight", _plannedWeight);
    builder.append("grossWeight", _grossWeight);
    builder.append("tareWeight", _tareWeight);
    builder.append("track", StringEscapeUtils.escapeJava(_track));
    builder.append("inTrain", StringEscapeUtils.escapeJava(_inTrain));
    builder.append("outTrain", StringEscapeUtils.escapeJava(_outTrain));
    builder.append("origin", StringEscapeUtils.escapeJava(_origin));
    builder.append("destination", StringEscapeUtils.escapeJava(_destination));
    builder.append("discharge", StringEscapeUtils.escapeJava(_discharge));
    builder.append("tagStatus", StringEscapeUtils.escapeJava(_tagStatus));
    builder.append("orderInBound", _orderInBound);
    builder.append("orderOutBound", _orderOutBound);
    builder.append("carOwner", StringEscapeUtils.escapeJava(_carOwner));
    builder.append("flatCarType", _flatCarType);
    builder.append("fullLength", _fullLength);
    builder.append("tiersHigh", _tiersHigh);
    builder.append("numPlatforms", _numPlatforms);
    builder.append("num20sPerPlatform", _num20sPerPlatform);
    builder.append("carIsHighSided", _carIsHighSided);
    builder.append("floorHeight", _floorHeight);
    builder.append("carCurrentPinSettings", StringEscapeUtils.escapeJava(_carCurrentPinSettings));
    builder.append("carFuturePinSettings", StringEscapeUtils.escapeJava(_carFuturePinSettings));
    // The two collections are appended without escaping, unlike the String fields, and are printed
    // through the collection's own toString.
    builder.append("platformInfo", _platformInfo);
    builder.append("majorField", _majorField);
    builder.append("confirmedToHost", _confirmedToHost);
    builder.append("delivered", _delivered);
    builder.append("upperCarLocked", _upperCarLocked);
    builder.append("lowerCarLocked", _lowerCarLocked);
    builder.append("idNeedsResolving", _idNeedsResolving);
    builder.append("isInspected", _isInspected);
    builder.append("isDamaged", _isDamaged);
    builder.append("validColumns", _validColumns);
    builder.append("slotArray", _slotArray);
    builder.append("created", _created);
    builder.append("lastDelivered", _lastDelivered);
    builder.append("timesDelivered", _timesDelivered);
    builder.append("orderOnTrack", _orderOnTrack);
    builder.append("weightLimit", _weightLimit);
    builder.append("directionFlipped", _directionFlipped);
    builder.append("trackXCoord", _trackXCoord);
    builder.append("tofcConfig", StringEscapeUtils.escapeJava(_tofcConfig));
    builder.append("inTrainCusName1", StringEscapeUtils.escapeJava(_inTrainCusName1));
    builder.append("inTrainCusName2", StringEscapeUtils.escapeJava(_inTrainCusName2));
    builder.append("outTrainCusName1", StringEscapeUtils.escapeJava(_outTrainCusName1));
    builder.append("outTrainCusName2", StringEscapeUtils.escapeJava(_outTrainCusName2));
    builder.append("trainNotes", StringEscapeUtils.escapeJava(_trainNotes));
    builder.append("loadPattern", _loadPattern);
    builder.append("carUser1", StringEscapeUtils.escapeJava(_carUser1));
    builder.append("carUser2", StringEscapeUtils.escapeJava(_carUser2));
    builder.append("carUser3", StringEscapeUtils.escapeJava(_carUser3));
    builder.append("disconnectedAtLow", _disconnectedAtLow);
    builder.append("spottingStatus", _spottingStatus);
    builder.append("platTransferPoints", StringEscapeUtils.escapeJava(_platTransferPoints));

    return builder.toString();
  }

  @Override
  @NotNull
  public String getEntityName() {
    // Returns a fixed name that is independent of the stored _entityName, which
    // Fields.getEntityName and getValues report instead.
    return "Car";
  }

  @Override
  @NotNull
  public String toLogString() {
    // For example, a natural key of ABC123, key 42 and version 3 give "Car >ABC123< 42{3}". %d
    // accepts the Long values, and a null key or version prints as null.
    String logString = String.format("Car >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
    return logString;
  }

  @Override
  @NotNull
  public String toErrorString() {
    // Leaves out key and version, so the same car gives just "Car >ABC123<" and the text depends
    // only on the natural key.
    String errString = String.format("Car >%s<", getNaturalKey());
    return errString;
  }

  @NotNull
  public Fields getAllFields() {
    // Returns the same Fields object on every call. It reads through to this car, so values seen
    // through it change whenever the car's fields change.
    return _fields;
  }

  /**
   * A non-static inner class whose getters read the enclosing car's fields directly, with no
   * copies. Its getters are package-private, so although the class is public, only code in this
   * package can call them.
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
    /**
     * Returns the stored _entityName, not the fixed "Car" that the outer getEntityName gives.
     */
    String getEntityName() {
      return _entityName;
    }
    Long getObjectVersion() {
      return _objectVersion;
    }
    String getCarId() {
      return _carId;
    }
    String getSlot() {
      return _slot;
    }
    String getCarType() {
      return _carType;
    }
    Long getPlannedWeight() {
      return _plannedWeight;
    }
    Long getGrossWeight() {
      return _grossWeight;
    }
    Long getTareWeight() {
      return _tareWeight;
    }
    String getTrack() {
      return _track;
    }
    String getInTrain() {
      return _inTrain;
    }
    String getOutTrain() {
      return _outTrain;
    }
    String getOrigin() {
      return _origin;
    }
    String getDestination() {
      return _destination;
    }
    String getDischarge() {
      return _discharge;
    }
    String getTagStatus() {
      return _tagStatus;
    }
    Long getOrderInBound() {
      return _orderInBound;
    }
    Long getOrderOutBound() {
      return _orderOutBound;
    }
    String getCarOwner() {
      return _carOwner;
    }
    Long getFlatCarType() {
      return _flatCarType;
    }
    Long getFullLength() {
      return _fullLength;
    }
    Long getTiersHigh() {
      return _tiersHigh;
    }
    Long getNumPlatforms() {
      return _numPlatforms;
    }
    Long getNum20sPerPlatform() {
      return _num20sPerPlatform;
    }
    Boolean getCarIsHighSided() {
      return _carIsHighSided;
    }
    Long getFloorHeight() {
      return _floorHeight;
    }
    String getCarCurrentPinSettings() {
      return _carCurrentPinSettings;
    }
    String getCarFuturePinSettings() {
      return _carFuturePinSettings;
    }
    /**
     * Hands back the car's own collection, unlike the outer getter, so changing it changes this
     * car's data. Clones made earlier hold separate lists and are not affected.
     */
    Collection<Object[]> getPlatformInfo() {
      return _platformInfo;
    }
    Boolean getMajorField() {
      return _majorField;
    }
    Boolean getConfirmedToHost() {
      return _confirmedToHost;
    }
    Boolean getDelivered() {
      return _delivered;
    }
    Boolean getUpperCarLocked() {
      return _upperCarLocked;
    }
    Boolean getLowerCarLocked() {
      return _lowerCarLocked;
    }
    Boolean getIdNeedsResolving() {
      return _idNeedsResolving;
    }
    Boolean getIsInspected() {
      return _isInspected;
    }
    Boolean getIsDamaged() {
      return _isDamaged;
    }
    Long getValidColumns() {
      return _validColumns;
    }
    /**
     * The live slot-array reference, with the same sharing rule as getPlatformInfo in this view.
     */
    Collection<Object[]> getSlotArray() {
      return _slotArray;
    }
    Long getCreated() {
      return _created;
    }
    Long getLastDelivered() {
      return _lastDelivered;
    }
    Long getTimesDelivered() {
      return _timesDelivered;
    }
    Long getOrderOnTrack() {
      return _orderOnTrack;
    }
    Long getWeightLimit() {
      return _weightLimit;
    }
    Boolean getDirectionFlipped() {
      return _directionFlipped;
    }
    Long getTrackXCoord() {
      return _trackXCoord;
    }
    String getTofcConfig() {
      return _tofcConfig;
    }
    String getInTrainCusName1() {
      return _inTrainCusName1;
    }
    String getInTrainCusName2() {
      return _inTrainCusName2;
    }
    String getOutTrainCusName1() {
      return _outTrainCusName1;
    }
    String getOutTrainCusName2() {
      return _outTrainCusName2;
    }
    String getTrainNotes() {
      return _trainNotes;
    }
    Long getLoadPattern() {
      return _loadPattern;
    }
    String getCarUser1() {
      return _carUser1;
    }
    String getCarUser2() {
      return _carUser2;
    }
    String getCarUser3() {
      return _carUser3;
    }
    Boolean getDisconnectedAtLow() {
      return _disconnectedAtLow;
    }
    Long getSpottingStatus() {
      return _spottingStatus;
    }
    String getPlatTransferPoints() {
      return _platTransferPoints;
    }
  }

  /**
   * Created once per instance and bound to that instance, including on a clone.
   */
  private Fields _fields = new Fields();
  /**
   * Read by getKey, equalsByKey, toLogString and toString, but given no entry in getValues.
   */
  private Long _key;
  /**
   * Read only by getUKey; it appears in neither getValues nor toString.
   */
  private Object _uKey;
  /**
   * This field and the next four are reported under the shared metafield ids in getValues, not the
   * car ones.
   */
  private Long _gKey;
  private Long _tableId;
  private Long _pKey;
  private String _entityName;
  private Long _objectVersion;
  private String _carId;
  private String _slot;
  private String _carType;
  private Long _plannedWeight;
  private Long _grossWeight;
  private Long _tareWeight;
  private String _track;
  private String _inTrain;
  private String _outTrain;
  private String _origin;
  private String _destination;
  private String _discharge;
  private String _tagStatus;
  private Long _orderInBound;
  private Long _orderOutBound;
  private String _carOwner;
  private Long _flatCarType;
  private Long _fullLength;
  private Long _tiersHigh;
  private Long _numPlatforms;
  private Long _num20sPerPlatform;
  private Boolean _carIsHighSided;
  private Long _floorHeight;
  private String _carCurrentPinSettings;
  private String _carFuturePinSettings;
  /**
   * Must hold a non-null collection before getPlatformInfo or clone is called; in a clone it is
   * always an ArrayList.
   */
  private Collection<Object[]> _platformInfo;
  private Boolean _majorField;
  private Boolean _confirmedToHost;
  private Boolean _delivered;
  private Boolean _upperCarLocked;
  private Boolean _lowerCarLocked;
  private Boolean _idNeedsResolving;
  private Boolean _isInspected;
  private Boolean _isDamaged;
  private Long _validColumns;
  /**
   * The same non-null rule as _platformInfo applies here, for getSlotArray and clone.
   */
  private Collection<Object[]> _slotArray;
  private Long _created;
  private Long _lastDelivered;
  private Long _timesDelivered;
  private Long _orderOnTrack;
  private Long _weightLimit;
  private Boolean _directionFlipped;
  private Long _trackXCoord;
  private String _tofcConfig;
  private String _inTrainCusName1;
  private String _inTrainCusName2;
  private String _outTrainCusName1;
  private String _outTrainCusName2;
  private String _trainNotes;
  private Long _loadPattern;
  private String _carUser1;
  private String _carUser2;
  private String _carUser3;
  private Boolean _disconnectedAtLow;
  private Long _spottingStatus;
  private String _platTransferPoints;
  /**
   * False when constructed and copied by clone; replicate is the only method that sets it to true.
   */
  private boolean _replicated;
  /**
   * Used only by clone, to log the failure before it is rethrown as an Error.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractCar.class);
}
