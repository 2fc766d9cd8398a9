/*
 * Holds one transfer point's state in private fields and exposes it read-only through the
 * interface getters, a metafield-keyed map, an inner Fields view and log and error strings.
 * Nothing in this class assigns the data fields except clone, which starts from a field-for-field
 * copy. Cloning then gives the copy its own future-reservation Date and its own Fields view, and
 * replicate builds on clone and flags the result. Not thread-safe, so callers must not read it
 * while another thread clones or changes it.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractTransferPoint;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.TransferPointBizMetafield;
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
 * @see com.talbero.ecn4.model.api.IAbstractTransferPoint
 */
@SuppressWarnings({"CloneableClassWithoutClone", "CloneableClassInSecureContext"})
@NotThreadSafe
public abstract class AbstractTransferPoint implements IAbstractTransferPoint, Cloneable {
  /**
   * Do not instantiate this abstract base class developer, thank you -- this is
   * for factory subclass use.
   */
  protected AbstractTransferPoint() {
  }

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
    return _objectVersion;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public Long getType() {
    return _type;
  }

  @Override
  public String getBlockName() {
    return _blockName;
  }

  @Override
  public Long getTpNumber() {
    return _tpNumber;
  }

  @Override
  public String getClaimOwner() {
    return _claimOwner;
  }

  @Override
  public String getFutureReservationOwner() {
    return _futureReservationOwner;
  }

  @Override
  public Date getFutureReservationTime() {
    // The stored Date is mutable, so it is passed through Ecn4Util.copyNullSafe rather than handed
    // out directly; clone relies on this getter for the same reason.
    return Ecn4Util.copyNullSafe(_futureReservationTime);
  }

  @Override
  public String getImmediateReservationOwner() {
    return _immediateReservationOwner;
  }

  @Override
  public String getOccupantChe() {
    return _occupantChe;
  }

  @Override
  public Boolean getAssignable() {
    return _assignable;
  }

  @Override
  public Long getBlocked() {
    return _blocked;
  }

  @Override
  public Long getReservationSent() {
    return _reservationSent;
  }

  @Override
  public Long getReservationGranted() {
    return _reservationGranted;
  }

  @Override
  public Long getDirection() {
    return _direction;
  }

  @Override
  public Long getStacking() {
    return _stacking;
  }

  @Override
  public Long getEnlargement() {
    return _enlargement;
  }

  @Override
  public Long getTwinCarry() {
    return _twinCarry;
  }

  @Override
  public Boolean getEnlargeable() {
    return _enlargeable;
  }

  @Override
  public String getGroupName() {
    return _groupName;
  }

  @NotNull
  @Override
  protected final Object clone() {
    // Object.clone copies every field by reference, including _fields and _futureReservationTime,
    // so both are replaced below before the copy is returned.
    final AbstractTransferPoint result;
    try {
      result = (AbstractTransferPoint)super.clone();
    }
    catch(CloneNotSupportedException e) {
      // The class implements Cloneable, so this branch is not expected; it is raised as an Error
      // rather than a checked exception, which lets clone keep a signature without throws.
      final String message = "Unable to clone AbstractTransferPoint instance: " + e.getMessage();
      LOGGER.error(message, e);
      throw new Error(message, e);
    }
    // Without this the original and the clone would share one Date, and changing it through one
    // object would change the other.
    result._futureReservationTime = getFutureReservationTime();
    // An inner-class instance keeps the enclosing object it was created with, so the copied
    // _fields would still read the original; result.new binds the new view to the clone.
    result._fields = result.new Fields();
    return result;
  }

  @NotNull
  @Override
  public IDomainObject replicate(int inDepth) {
    // A negative depth returns this same object, not flagged as a replicate; any depth of zero or
    // more returns a flagged clone, and the value is not otherwise used.
    if(inDepth < 0) {
      return this;
    }
    final AbstractTransferPoint result = (AbstractTransferPoint)clone();
    // Set after clone, which copies the flag, so a replicate of a replicate is also flagged.
    result._replicated = true;
    return result;
  }

  @Override
  public boolean isReplicate() {
    return _replicated;
  }

  @Override
  public boolean equalsByKey(@Nullable IIdentifiable inOther) {
    // A null argument fails the instanceof test and gives false; any other object of the interface
    // type matches when its key equals _key.
    return inOther instanceof IAbstractTransferPoint && _key.equals(inOther.getKey());
  }

  @Nullable
  @Override
  public Object getValue(@Nullable MetafieldId inFieldId) {
    // Builds the whole map on each call. A field id not in the map and a field whose value is null
    // both give null, so callers cannot tell them apart.
    return getValues().get(inFieldId);
  }

  @NotNull
  @Override
  public Map<MetafieldId, Object> getValues() {
    // A HashMap is used because it accepts null values, and most of these fields may be null.
    // _key, _uKey and _replicated are left out; there are 24 entries in all.
    final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
    values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
    values.put(TransferPointBizMetafield.NAME, _name);
    values.put(TransferPointBizMetafield.TYPE, _type);
    values.put(TransferPointBizMetafield.BLOCK_NAME, _blockName);
    values.put(TransferPointBizMetafield.TP_NUMBER, _tpNumber);
    values.put(TransferPointBizMetafield.CLAIM_OWNER, _claimOwner);
    values.put(TransferPointBizMetafield.FUTURE_RESERVATION_OWNER, _futureReservationOwner);
    values.put(TransferPointBizMetafield.FUTURE_RESERVATION_TIME, _futureReservationTime);
    values.put(TransferPointBizMetafield.IMMEDIATE_RESERVATION_OWNER, _immediateReservationOwner);
    values.put(TransferPointBizMetafield.OCCUPANT_CHE, _occupantChe);
    values.put(TransferPointBizMetafield.ASSIGNABLE, _assignable);
    values.put(TransferPointBizMetafield.BLOCKED, _blocked);
    values.put(TransferPointBizMetafield.RESERVATION_SENT, _reservationSent);
    values.put(TransferPointBizMetafield.RESERVATION_GRANTED, _reservationGranted);
    values.put(TransferPointBizMetafield.DIRECTION, _direction);
    values.put(TransferPointBizMetafield.STACKING, _stacking);
    values.put(TransferPointBizMetafield.ENLARGEMENT, _enlargement);
    values.put(TransferPointBizMetafield.TWIN_CARRY, _twinCarry);
    values.put(TransferPointBizMetafield.ENLARGEABLE, _enlargeable);
    values.put(TransferPointBizMetafield.GROUP_NAME, _groupName);
    // The wrapper stops callers changing the map; a fresh map per call means two calls never share
    // one.
    return Collections.unmodifiableMap(values);
  }

  @Override
  public String toString() {
    // escapeJava makes control characters and quotes in the string fields visible, so a name with
    // a line break prints as a backslash followed by n. It also keeps the output on one line.
    final ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("key", _key);
    builder.append("gKey", _gKey);
    builder.append("tableId", _tableId);
    builder.append("pKey", _pKey);
    builder.append("entityName", _entityName);
    builder.append("objectVersion", _objectVersion);
    builder.append("name", StringEscapeUtils.escapeJava(_name));
    builder.append("type", _type);
    builder.append("blockName", StringEscapeUtils.escapeJava(_blockName));
    builder.append("tpNumber", _tpNumber);
    builder.append("claimOwner", StringEscapeUtils.escapeJava(_claimOwner));
    builder.append("futureReservationOwner", StringEscapeUtils.escapeJava(_futureReservationOwner));
    builder.append("futureReservationTime", _futureReservationTime);
    builder.append("immediateReservationOwner", StringEscapeUtils.escapeJava(_immediateReservationOwner));
    builder.append("occupantChe", StringEscapeUtils.escapeJava(_occupantChe));
    builder.append("assignable", _assignable);
    builder.append("blocked", _blocked);
    builder.append("reservationSent", _reservationSent);
    builder.append("reservationGranted", _reservationGranted);
    builder.append("direction", _direction);
    builder.append("stacking", _stacking);
    builder.append("enlargement", _enlargement);
    builder.append("twinCarry", _twinCarry);
    builder.append("enlargeable", _enlargeable);
    builder.append("groupName", StringEscapeUtils.escapeJava(_groupName));
    return builder.toString();
  }

  @NotNull
  @Override
  public String getEntityName() {
    // Returns a constant, not the _entityName field, which is exposed only through getValues and
    // Fields.
    return "TransferPoint";
  }

  @NotNull
  @Override
  public String toLogString() {
    // With natural key TP1, key 42 and version 3 this gives "TransferPoint >TP1< 42{3}". A null
    // Long prints as null under %d.
    final String logString = String.format("TransferPoint >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
    return logString;
  }

  @NotNull
  @Override
  public String toErrorString() {
    // Omits key and version, so the text names the point only by its natural key.
    final String errString = String.format("TransferPoint >%s<", getNaturalKey());
    return errString;
  }

  /**
   * A field struct giving access to all fields.
   */
  public class Fields {
    /**
     * These getters are package-private, so only code in this package can use the view.
     */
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

    String getName() {
      return _name;
    }

    Long getType() {
      return _type;
    }

    String getBlockName() {
      return _blockName;
    }

    Long getTpNumber() {
      return _tpNumber;
    }

    String getClaimOwner() {
      return _claimOwner;
    }

    String getFutureReservationOwner() {
      return _futureReservationOwner;
    }

    /**
     * Returns the stored Date itself, unlike the outer getter, so changing it changes this object.
     */
    Date getFutureReservationTime() {
      return _futureReservationTime;
    }

    String getImmediateReservationOwner() {
      return _immediateReservationOwner;
    }

    String getOccupantChe() {
      return _occupantChe;
    }

    Boolean getAssignable() {
      return _assignable;
    }

    Long getBlocked() {
      return _blocked;
    }

    Long getReservationSent() {
      return _reservationSent;
    }

    Long getReservationGranted() {
      return _reservationGranted;
    }

    Long getDirection() {
      return _direction;
    }

    Long getStacking() {
      return _stacking;
    }

    Long getEnlargement() {
      return _enlargement;
    }

    Long getTwinCarry() {
      return _twinCarry;
    }

    Boolean getEnlargeable() {
      return _enlargeable;
    }

    String getGroupName() {
      return _groupName;
    }
  }


  @NotNull
  public Fields getAllFields() {
    // Returns the one view owned by this object; callers get the same instance each time.
    return _fields;
  }

  // One Fields view per object; a clone gets its own view, so getAllFields on a clone reads the
  // clone's fields.
  private Fields _fields = new Fields();
  // Compared by equalsByKey; it is left out of the getValues map.
  private Long    _key;
  // Read only by getUKey; it appears in neither getValues nor toString.
  private Object  _uKey;
  private Long    _gKey;
  private Long    _tableId;
  private Long    _pKey;
  private String  _entityName;
  private Long    _objectVersion;
  private String  _name;
  private Long    _type;
  private String  _blockName;
  private Long    _tpNumber;
  private String  _claimOwner;
  private String  _futureReservationOwner;
  // The only mutable field; clone replaces it so the original and the copy do not share it.
  private Date    _futureReservationTime;
  private String  _immediateReservationOwner;
  private String  _occupantChe;
  private Boolean _assignable;
  private Long    _blocked;
  private Long    _reservationSent;
  private Long    _reservationGranted;
  private Long    _direction;
  private Long    _stacking;
  private Long    _enlargement;
  private Long    _twinCarry;
  private Boolean _enlargeable;
  private String  _groupName;
  // Set only in replicate; a fresh object starts as false.
  private boolean _replicated;

  // Used only when clone fails.
  private static final Logger LOGGER = Logger.getLogger(AbstractTransferPoint.class);
}
