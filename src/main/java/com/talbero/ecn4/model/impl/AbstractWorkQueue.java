/*
 * Holds the state of one work queue in private fields and exposes it read-only through typed
 * public getters, a metafield-keyed map from getValues, the package-level Fields view, and the
 * toString, toLogString and toErrorString texts. Copies come from clone, which shares every field
 * of the source but rebinds the Fields view. replicate builds on clone, optionally replicates the
 * related WorkShift one level shallower, and marks the copy. No method here writes a field of an
 * existing instance; clone and replicate write only the new object they return.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractWorkQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkQueueBizMetafield;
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
 * Marked not thread safe because getValues and toString read dozens of fields one after another
 * with no locking, so an instance must not be shared across threads while its state can change.
 */
@NotThreadSafe
public abstract class AbstractWorkQueue implements IAbstractWorkQueue, Cloneable {

	/**
	 * Only subclasses can create instances. Every field starts null and _replicated starts false,
	 * except the Fields view, which its initializer sets.
	 */
	protected AbstractWorkQueue() {}

	@NotNull
	@Override
	public Long getKey() {
		return _key;
	}

	@NotNull
	@Override
	public Object getUKey() {
		return _uKey;
	}

	@NotNull
	@Override
	public Long getObjectVersion() {
		return _objectVersion;
	}

	@Override
	public Float getObjectOrder() {
		return _objectOrder;
	}

	@Override
	public Long getType() {
		return _type;
	}

	@Override
	public Long getFission() {
		return _fission;
	}

	/**
	 * Returns the WorkShift object held in _firstRelatedShiftRef, not the Long _firstRelatedShift
	 * that getValues and the Fields view report under FIRST_RELATED_SHIFT. The two fields are
	 * separate, and nothing here keeps them in step.
	 */
	@Override
	public WorkShift getFirstRelatedShift() {
		return _firstRelatedShiftRef;
	}

	@Override
	public Character getLocationQualifier() {
		return _locationQualifier;
	}

	@Override
	public String getLocation() {
		return _location;
	}

	@Override
	public String getCode() {
		return _code;
	}

	@Override
	public String getDeck() {
		return _deck;
	}

	@Override
	public String getRow() {
		return _row;
	}

	@Override
	public String getName() {
		return _name;
	}

	/**
	 * Unlike the other getters, passes the stored Date through Ecn4Util.copyNullSafe instead of
	 * returning the field. The Fields view and getValues hand out the field itself.
	 */
	@Override
	public Date getDeleteReadinessTime() {
		return Ecn4Util.copyNullSafe(_deleteReadinessTime);
	}

	@Override
	public Long getDoubleCycleFromSequence() {
		return _doubleCycleFromSequence;
	}

	@Override
	public String getNote() {
		return _note;
	}

	@Override
	public Long getComputed20sProjectionCount() {
		return _computed20sProjectionCount;
	}

	@Override
	public Long getComputed40sProjectionCount() {
		return _computed40sProjectionCount;
	}

	@Override
	public Long getVesselLcg() {
		return _vesselLcg;
	}

	@Override
	public Long getDoubleCycleToSequence() {
		return _doubleCycleToSequence;
	}

	@Override
	public Long getDoubleCycleCompanion() {
		return _doubleCycleCompanion;
	}

	@Override
	public Boolean getUseProductivity() {
		return _useProductivity;
	}

	@Override
	public Long getProductivity() {
		return _productivity;
	}

	@Override
	public Long getDualProductivity() {
		return _dualProductivity;
	}

	@Override
	public Long getAbsBerthCallSlaveId() {
		return _absBerthCallSlaveId;
	}

	@Override
	public Long getMaximumTeuCap() {
		return _maximumTeuCap;
	}

	@Override
	public Long getPercentCapToStartPriority() {
		return _percentCapToStartPriority;
	}

	@Override
	public Long getPenaltyForExceedingPerCap() {
		return _penaltyForExceedingPerCap;
	}

	@Override
	public Long getTwinProductivity() {
		return _twinProductivity;
	}

	@Override
	public Long getTlsWqSortKey() {
		return _tlsWqSortKey;
	}

	@Override
	public Long getTlsWqIdKey() {
		return _tlsWqIdKey;
	}

	@Override
	public Boolean getQhasWIsSentToTLS() {
		return _qhasWIsSentToTLS;
	}

	@Override
	public Boolean getQSaveCompletedMoves() {
		return _qSaveCompletedMoves;
	}

	@Override
	public Boolean getQIsBlue() {
		return _qIsBlue;
	}

	@Override
	public Boolean getQPermanent() {
		return _qPermanent;
	}

	@Override
	public Boolean getQServiceOrderQueue() {
		return _qServiceOrderQueue;
	}

	@Override
	public Boolean getQAllowCntr40() {
		return _qAllowCntr40;
	}

	@Override
	public Boolean getQAllowCntr20() {
		return _qAllowCntr20;
	}

	@Override
	public Boolean getQManualSequenceMode() {
		return _qManualSequenceMode;
	}

	@Override
	public Boolean getQYardLoadbackQueue() {
		return _qYardLoadbackQueue;
	}

	@Override
	public Long getTandemProductivity() {
		return _tandemProductivity;
	}

	@Override
	public Long getQuadProductivity() {
		return _quadProductivity;
	}

	@Override
	public Long getDriveInstructionPlannedCount() {
		return _driveInstructionPlannedCount;
	}

	@Override
	public Long getDriveInstructionUnderwayCount() {
		return _driveInstructionUnderwayCount;
	}

	/**
	 * Shallow field copy from Object.clone, so every field, including _firstRelatedShiftRef, is
	 * shared with this instance except the delete readiness time and the Fields view. Final, so subclasses cannot
	 * change how copies are made; replicate relies on this.
	 */
	@NotNull
	@Override
	protected final Object clone() {
		AbstractWorkQueue result;
		// Object.clone throws only when Cloneable is missing, and this class implements it. The
		// catch therefore logs and rethrows as an Error, so callers have no checked exception to
		// handle.
		try {
			result = (AbstractWorkQueue) super.clone();
		} catch (CloneNotSupportedException e) {
			final String message = "Unable to clone AbstractWorkQueue instance: " + e.getMessage();
			LOGGER.error(message, e);
			throw new Error(message, e);
		}
		// Sets the copy's time from getDeleteReadinessTime instead of keeping the reference that
		// Object.clone carried over.
		result._deleteReadinessTime = getDeleteReadinessTime();
		// Needed because Fields is an inner class bound to its outer instance. The copied _fields
		// would still read the source object, so getAllFields on the copy would report the
		// source's values; result.new ties the view to the copy.
		result._fields = result.new Fields();
		return result;
	}

	@NotNull
	@Override
	public IDomainObject replicate(final int inDepth) {
		// A negative depth copies nothing and returns this same instance with its _replicated flag
		// unchanged, so replicate(-1) on an original still reports isReplicate false.
		if (inDepth < 0) {
			return this;
		}

		// At depth 0 this is the whole copy, and it shares the source's WorkShift. For example,
		// replicate(0) yields a new work queue whose getFirstRelatedShift is the identical object.
		final AbstractWorkQueue result = (AbstractWorkQueue) clone();
		if (inDepth > 0) {
			// Above zero, the shift is replicated one level shallower, so replicate(2) calls the
			// WorkShift's replicate(1). A null reference stays null.
			result._firstRelatedShiftRef = _firstRelatedShiftRef == null ? null : (WorkShift) _firstRelatedShiftRef.replicate(inDepth - 1);
		}
		// Set after clone because clone copies the flag from the source. A plain clone keeps
		// whatever flag the source had.
		result._replicated = true;
		return result;
	}

	@Override
	public boolean isReplicate() {
		return this._replicated;
	}

	@Override
	public boolean equalsByKey(@Nullable final IIdentifiable inOther) {
		// Returns false for null, since instanceof fails, and for any object that is not an
		// IAbstractWorkQueue even when its key matches. Compares keys only, ignoring version and
		// all other fields, and expects _key to be set, as the NotNull on getKey promises.
		return inOther instanceof IAbstractWorkQueue && _key.equals(inOther.getKey());
	}

	@Nullable
	@Override
	public Object getValue(@Nullable final MetafieldId inFieldId) {
		// Rebuilds the full map from getValues on every call just to read one entry. An unknown
		// id, a null id and a field whose value is null all return null, so a caller cannot tell
		// these cases apart.
		return getValues().get(inFieldId);
	}

	@NotNull
	@Override
	public Map<MetafieldId, Object> getValues() {
		// A new map per call holds the field values current at that moment. The unmodifiable
		// wrapper at the end stops callers from adding or removing entries.
		final Map<MetafieldId, Object> values = new HashMap<>();
		// Null field values are still put, so each listed id is present as a key even when unset.
		// _key, _uKey, _firstRelatedShiftRef and _replicated are left out, and the shift appears
		// only as the Long _firstRelatedShift.
		values.put(XpsObjectSharedBizMetafield.G_KEY, this._gKey);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, this._tableId);
		values.put(XpsObjectSharedBizMetafield.P_KEY, this._pKey);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, this._entityName);
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, this._objectVersion);
		values.put(WorkQueueBizMetafield.OBJECT_ORDER, this._objectOrder);
		values.put(WorkQueueBizMetafield.TYPE, this._type);
		values.put(WorkQueueBizMetafield.FISSION, this._fission);
		values.put(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, this._firstRelatedShift);
		values.put(WorkQueueBizMetafield.LOCATION_QUALIFIER, this._locationQualifier);
		values.put(WorkQueueBizMetafield.LOCATION, this._location);
		values.put(WorkQueueBizMetafield.CODE, this._code);
		values.put(WorkQueueBizMetafield.DECK, this._deck);
		values.put(WorkQueueBizMetafield.ROW, this._row);
		values.put(WorkQueueBizMetafield.NAME, this._name);
		// Puts the Date field itself, not the result of getDeleteReadinessTime.
		values.put(WorkQueueBizMetafield.DELETE_READINESS_TIME, this._deleteReadinessTime);
		values.put(WorkQueueBizMetafield.DOUBLE_CYCLE_FROM_SEQUENCE, this._doubleCycleFromSequence);
		values.put(WorkQueueBizMetafield.NOTE, this._note);
		values.put(WorkQueueBizMetafield.COMPUTED_20S_PROJECTION_COUNT, this._computed20sProjectionCount);
		values.put(WorkQueueBizMetafield.COMPUTED_40S_PROJECTION_COUNT, this._computed40sProjectionCount);
		values.put(WorkQueueBizMetafield.VESSEL_LCG, this._vesselLcg);
		values.put(WorkQueueBizMetafield.DOUBLE_CYCLE_TO_SEQUENCE, this._doubleCycleToSequence);
		values.put(WorkQueueBizMetafield.DOUBLE_CYCLE_COMPANION, this._doubleCycleCompanion);
		values.put(WorkQueueBizMetafield.USE_PRODUCTIVITY, this._useProductivity);
		values.put(WorkQueueBizMetafield.PRODUCTIVITY, this._productivity);
		values.put(WorkQueueBizMetafield.DUAL_PRODUCTIVITY, this._dualProductivity);
		values.put(WorkQueueBizMetafield.ABS_BERTH_CALL_SLAVE_ID, this._absBerthCallSlaveId);
		values.put(WorkQueueBizMetafield.MAXIMUM_TEU_CAP, this._maximumTeuCap);
		values.put(WorkQueueBizMetafield.PERCENT_CAP_TO_START_PRIORITY, this._percentCapToStartPriority);
		values.put(WorkQueueBizMetafield.PENALTY_FOR_EXCEEDING_PER_CAP, this._penaltyForExceedingPerCap);
		values.put(WorkQueueBizMetafield.TWIN_PRODUCTIVITY, this._twinProductivity);
		values.put(WorkQueueBizMetafield.TLS_WQ_SORT_KEY, this._tlsWqSortKey);
		values.put(WorkQueueBizMetafield.TLS_WQ_ID_KEY, this._tlsWqIdKey);
		values.put(WorkQueueBizMetafield.QHAS_W_IS_SENT_TO_TLS, this._qhasWIsSentToTLS);
		values.put(WorkQueueBizMetafield.Q_SAVE_COMPLETED_MOVES, this._qSaveCompletedMoves);
		values.put(WorkQueueBizMetafield.Q_IS_BLUE, this._qIsBlue);
		values.put(WorkQueueBizMetafield.Q_PERMANENT, this._qPermanent);
		values.put(WorkQueueBizMetafield.Q_SERVICE_ORDER_QUEUE, this._qServiceOrderQueue);
		values.put(WorkQueueBizMetafield.Q_ALLOW_CNTR_40, this._qAllowCntr40);
		values.put(WorkQueueBizMetafield.Q_ALLOW_CNTR_20, this._qAllowCntr20);
		values.put(WorkQueueBizMetafield.Q_MANUAL_SEQUENCE_MODE, this._qManualSequenceMode);
		values.put(WorkQueueBizMetafield.Q_YARD_LOADBACK_QUEUE, this._qYardLoadbackQueue);
		values.put(WorkQueueBizMetafield.TANDEM_PRODUCTIVITY, this._tandemProductivity);
		values.put(WorkQueueBizMetafield.QUAD_PRODUCTIVITY, this._quadProductivity);
		values.put(WorkQueueBizMetafield.DRIVE_INSTRUCTION_PLANNED_COUNT, this._driveInstructionPlannedCount);
		values.put(WorkQueueBizMetafield.DRIVE_INSTRUCTION_UNDERWAY_COUNT, this._driveInstructionUnderwayCount);
		return Collections.unmodifiableMap(values);
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this);

		// Lists _key, which getValues omits, but leaves out _uKey, the WorkShift reference and the
		// replicate flag.
		builder.append("key", this._key);
		builder.append("gKey", this._gKey);
		builder.append("tableId", this._tableId);
		builder.append("pKey", this._pKey);
		builder.append("entityName", this._entityName);
		builder.append("objectVersion", this._objectVersion);
		builder.append("objectOrder", this._objectOrder);
		builder.append("type", this._type);
		builder.append("fission", this._fission);
		builder.append("firstRelatedShift", this._firstRelatedShift);
		// String.valueOf turns a null qualifier into the text null before escaping. The string
		// fields below pass null straight to escapeJava, which returns null. Escaping writes
		// control characters in Java form, so a name holding a newline prints as backslash n and
		// the output stays on one line.
		builder.append("locationQualifier", StringEscapeUtils.escapeJava(String.valueOf(this._locationQualifier)));
		builder.append("location", StringEscapeUtils.escapeJava(this._location));
		builder.append("code", StringEscapeUtils.escapeJava(this._code));
		builder.append("deck", StringEscapeUtils.escapeJava(this._deck));
		builder.append("row", StringEscapeUtils.escapeJava(this._row));
		builder.append("name", StringEscapeUtils.escapeJava(this._name));
		builder.append("deleteReadinessTime", this._deleteReadinessTime);
		builder.append("doubleCycleFromSequence", this._doubleCycleFromSequence);
		builder.append("note", StringEscapeUtils.escapeJava(this._note));
		builder.append("computed20sProjectionCount", this._computed20sProjectionCount);
		builder.append("computed40sProjectionCount", this._computed40sProjectionCount);
		builder.append("vesselLcg", this._vesselLcg);
		builder.append("doubleCycleToSequence", this._doubleCycleToSequence);
		builder.append("doubleCycleCompanion", this._doubleCycleCompanion);
		builder.append("useProductivity", this._useProductivity);
		builder.append("productivity", this._productivity);
		builder.append("dualProductivity", this._dualProductivity);
		builder.append("absBerthCallSlaveId", this._absBerthCallSlaveId);
		builder.append("maximumTeuCap", this._maximumTeuCap);
		builder.append("percentCapToStartPriority", this._percentCapToStartPriority);
		builder.append("penaltyForExceedingPerCap", this._penaltyForExceedingPerCap);
		builder.append("twinProductivity", this._twinProductivity);
		builder.append("tlsWqSortKey", this._tlsWqSortKey);
		builder.append("tlsWqIdKey", this._tlsWqIdKey);
		builder.append("qhasWIsSentToTLS", this._qhasWIsSentToTLS);
		builder.append("qSaveCompletedMoves", this._qSaveCompletedMoves);
		builder.append("qIsBlue", this._qIsBlue);
		builder.append("qPermanent", this._qPermanent);
		builder.append("qServiceOrderQueue", this._qServiceOrderQueue);
		builder.append("qAllowCntr40", this._qAllowCntr40);
		builder.append("qAllowCntr20", this._qAllowCntr20);
		builder.append("qManualSequenceMode", this._qManualSequenceMode);
		builder.append("qYardLoadbackQueue", this._qYardLoadbackQueue);
		builder.append("tandemProductivity", this._tandemProductivity);
		builder.append("quadProductivity", this._quadProductivity);
		builder.append("driveInstructionPlannedCount", this._driveInstructionPlannedCount);
		builder.append("driveInstructionUnderwayCount", this._driveInstructionUnderwayCount);

		return builder.toString();
	}

	@NotNull
	@Override
	public String getEntityName() {
		// Returns a constant that does not depend on the _entityName field reported by getValues
		// and toString. A subclass needing another name has to override this method.
		return "WorkQueue";
	}

	@NotNull
	@Override
	public String toLogString() {
		// For example, a natural key of Q1, key 42 and version 3 give WorkQueue >Q1< 42{3}; the
		// boxed Longs from getKey and getObjectVersion feed the two %d slots.
		final String logString = String.format("WorkQueue >%s< %d{%d}",
				getNaturalKey(),
				getKey(),
				getObjectVersion());
		return logString;
	}

	@NotNull
	@Override
	public String toErrorString() {
		// Carries only the natural key and leaves out the key and version that toLogString adds.
		final String errString = String.format("WorkQueue >%s<",
				getNaturalKey());
		return errString;
	}


	@NotNull
	public Fields getAllFields() {
		// Returns this instance's single Fields view rather than a new object. On a clone, this is
		// the view that clone rebound to the copy.
		return _fields;
	}

	/**
	 * Created per instance by the initializer, so constructors need not set it. clone replaces it
	 * because Object.clone would otherwise copy this reference.
	 */
	private Fields _fields = new Fields();
	
	/**
	 * An inner, not static, view whose getters read the enclosing object's fields on each call, so
	 * it reflects the current state rather than a snapshot. Its package-private getters also cover
	 * fields with no public getter, such as _gKey, _tableId, _pKey and _entityName.
	 */
	public class Fields {
		Long getGKey() {
			return AbstractWorkQueue.this._gKey;
		}
		Long getTableId() {
			return AbstractWorkQueue.this._tableId;
		}
		Long getPKey() {
			return AbstractWorkQueue.this._pKey;
		}
		String getEntityName() {
			return AbstractWorkQueue.this._entityName;
		}
		Long getObjectVersion() {
			return AbstractWorkQueue.this._objectVersion;
		}
		Float getObjectOrder() {
			return AbstractWorkQueue.this._objectOrder;
		}
		Long getType() {
			return AbstractWorkQueue.this._type;
		}
		Long getFission() {
			return AbstractWorkQueue.this._fission;
		}
		/**
		 * Returns the Long field, not the WorkShift object that the outer getFirstRelatedShift
		 * returns.
		 */
		Long getFirstRelatedShift() {
			return AbstractWorkQueue.this._firstRelatedShift;
		}
		Character getLocationQualifier() {
			return AbstractWorkQueue.this._locationQualifier;
		}
		String getLocation() {
			return AbstractWorkQueue.this._location;
		}
		String getCode() {
			return AbstractWorkQueue.this._code;
		}
		String getDeck() {
			return AbstractWorkQueue.this._deck;
		}
		String getRow() {
			return AbstractWorkQueue.this._row;
		}
		String getName() {
			return AbstractWorkQueue.this._name;
		}
		/**
		 * Returns the stored Date directly, skipping the Ecn4Util.copyNullSafe call that the outer
		 * getter makes.
		 */
		Date getDeleteReadinessTime() {
			return AbstractWorkQueue.this._deleteReadinessTime;
		}
		Long getDoubleCycleFromSequence() {
			return AbstractWorkQueue.this._doubleCycleFromSequence;
		}
		String getNote() {
			return AbstractWorkQueue.this._note;
		}
		Long getComputed20sProjectionCount() {
			return AbstractWorkQueue.this._computed20sProjectionCount;
		}
		Long getComputed40sProjectionCount() {
			return AbstractWorkQueue.this._computed40sProjectionCount;
		}
		Long getVesselLcg() {
			return AbstractWorkQueue.this._vesselLcg;
		}
		Long getDoubleCycleToSequence() {
			return AbstractWorkQueue.this._doubleCycleToSequence;
		}
		Long getDoubleCycleCompanion() {
			return AbstractWorkQueue.this._doubleCycleCompanion;
		}
		Boolean getUseProductivity() {
			return AbstractWorkQueue.this._useProductivity;
		}
		Long getProductivity() {
			return AbstractWorkQueue.this._productivity;
		}
		Long getDualProductivity() {
			return AbstractWorkQueue.this._dualProductivity;
		}
		Long getAbsBerthCallSlaveId() {
			return AbstractWorkQueue.this._absBerthCallSlaveId;
		}
		Long getMaximumTeuCap() {
			return AbstractWorkQueue.this._maximumTeuCap;
		}
		Long getPercentCapToStartPriority() {
			return AbstractWorkQueue.this._percentCapToStartPriority;
		}
		Long getPenaltyForExceedingPerCap() {
			return AbstractWorkQueue.this._penaltyForExceedingPerCap;
		}
		Long getTwinProductivity() {
			return AbstractWorkQueue.this._twinProductivity;
		}
		Long getTlsWqSortKey() {
			return AbstractWorkQueue.this._tlsWqSortKey;
		}
		Long getTlsWqIdKey() {
			return AbstractWorkQueue.this._tlsWqIdKey;
		}
		Boolean getQhasWIsSentToTLS() {
			return AbstractWorkQueue.this._qhasWIsSentToTLS;
		}
		Boolean getQSaveCompletedMoves() {
			return AbstractWorkQueue.this._qSaveCompletedMoves;
		}
		Boolean getQIsBlue() {
			return AbstractWorkQueue.this._qIsBlue;
		}
		Boolean getQPermanent() {
			return AbstractWorkQueue.this._qPermanent;
		}
		Boolean getQServiceOrderQueue() {
			return AbstractWorkQueue.this._qServiceOrderQueue;
		}
		Boolean getQAllowCntr40() {
			return AbstractWorkQueue.this._qAllowCntr40;
		}
		Boolean getQAllowCntr20() {
			return AbstractWorkQueue.this._qAllowCntr20;
		}
		Boolean getQManualSequenceMode() {
			return AbstractWorkQueue.this._qManualSequenceMode;
		}
		Boolean getQYardLoadbackQueue() {
			return AbstractWorkQueue.this._qYardLoadbackQueue;
		}
		Long getTandemProductivity() {
			return AbstractWorkQueue.this._tandemProductivity;
		}
		Long getQuadProductivity() {
			return AbstractWorkQueue.this._quadProductivity;
		}
		Long getDriveInstructionPlannedCount() {
			return AbstractWorkQueue.this._driveInstructionPlannedCount;
		}
		Long getDriveInstructionUnderwayCount() {
			return AbstractWorkQueue.this._driveInstructionUnderwayCount;
		}
	}

	/**
	 * Returned by getKey and the only value equalsByKey compares. It is kept apart from _gKey and
	 * _pKey, which getValues reports, while _key is absent from that map.
	 */
	private Long _key;
	/**
	 * Returned only by getUKey and carried over by reference in clone. It appears in no map, view
	 * or string built here.
	 */
	private Object _uKey;
	private Long _gKey;
	private Long _tableId;
	private Long _pKey;
	private String _entityName;
	private Long _objectVersion;
	private Float _objectOrder;
	private Long _type;
	private Long _fission;
	/**
	 * The Long reported under FIRST_RELATED_SHIFT, which is distinct from _firstRelatedShiftRef
	 * below.
	 */
	private Long _firstRelatedShift;
	private Character _locationQualifier;
	private String _location;
	private String _code;
	private String _deck;
	private String _row;
	private String _name;
	private Date _deleteReadinessTime;
	private Long _doubleCycleFromSequence;
	private String _note;
	private Long _computed20sProjectionCount;
	private Long _computed40sProjectionCount;
	private Long _vesselLcg;
	private Long _doubleCycleToSequence;
	private Long _doubleCycleCompanion;
	private Boolean _useProductivity;
	private Long _productivity;
	private Long _dualProductivity;
	private Long _absBerthCallSlaveId;
	private Long _maximumTeuCap;
	private Long _percentCapToStartPriority;
	private Long _penaltyForExceedingPerCap;
	private Long _twinProductivity;
	private Long _tlsWqSortKey;
	private Long _tlsWqIdKey;
	private Boolean _qhasWIsSentToTLS;
	private Boolean _qSaveCompletedMoves;
	private Boolean _qIsBlue;
	private Boolean _qPermanent;
	private Boolean _qServiceOrderQueue;
	private Boolean _qAllowCntr40;
	private Boolean _qAllowCntr20;
	private Boolean _qManualSequenceMode;
	private Boolean _qYardLoadbackQueue;
	private Long _tandemProductivity;
	private Long _quadProductivity;
	private Long _driveInstructionPlannedCount;
	private Long _driveInstructionUnderwayCount;
	/**
	 * The object getFirstRelatedShift returns, and the only field replicate rewrites according to
	 * depth. At depth 0 a copy shares it with its source.
	 */
	private WorkShift _firstRelatedShiftRef;
	/**
	 * Set true only by replicate on the copy it returns. It is false after construction and is
	 * copied as is by clone.
	 */
	private boolean _replicated;

	/**
	 * Used only in clone, to log the CloneNotSupportedException before rethrowing it as an Error.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractWorkQueue.class);


}
