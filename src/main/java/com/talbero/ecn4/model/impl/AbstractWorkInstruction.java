/*
 * Holds one work instruction as nullable wrapper fields plus four object references (container,
 * tbd, queue, work execution), and exposes them through interface getters, a metafield-keyed map,
 * the inner Fields view and several string renderings. Getters return fields directly, except the
 * Date getters, which pass through Ecn4Util.copyNullSafe. clone() makes a shallow copy with its
 * own Date fields and its own Fields view. replicate(int) builds on clone() and replicates the
 * four references recursively while the depth stays above zero. getValues() and toString() each
 * read every scalar field, so a new field has to be added to both, to Fields and to a getter to be
 * visible everywhere; the class is marked not thread-safe and does no locking.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractWorkInstruction;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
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
 * This abstract class acts as the base class for work instructions.
 * It provides the implementation of all methods and fields common to all Work Instructions.
 *
 */
@NotThreadSafe
public abstract class AbstractWorkInstruction implements IAbstractWorkInstruction, Cloneable
{
	/*
	 * ================================== Protected Constructor  =============================================
	 */

	/**
	 * Creates a new WorkInstruction.
	 */
	protected AbstractWorkInstruction()
	{
		// Only delegates to Object; after it returns, the field initializers leave every field
		// null, _replicated false and _fields set to a Fields view bound to this new instance.
		super();
	}

	/*
	 * ======================== Implementation of IAbstractWorkInstruction interface ============================
	 */

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public Long getKey()
	{
		// Returns the stored row key as is; equalsByKey dereferences this same field, so it relies
		// on the @NotNull contract declared here.
		return _key;
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public Object getUKey()
	{
		// The natural key object is typed only as Object and appears in neither getValues() nor
		// toString() nor Fields, so this getter is its only reader in the class.
		return _uKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public Long getObjectVersion()
	{
		// The same value getValues() reports under OBJECT_VERSION and toLogString() prints inside
		// braces.
		return _objectVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	public Container getContainer()
	{
		// Returns the shared reference, not a copy, so a clone or a depth-0 replicate points at
		// the same Container; only replicate with a depth of 1 or more substitutes a replicated
		// one. Nothing in this class keeps it consistent with getContainerPkey().
		return _containerRef;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getContainerPkey()
	{
		// Raw key field, independent of _containerRef; getValues() also publishes the companion
		// _containerGkey, which has no public getter and is readable only through Fields or the
		// map.
		return _containerPkey;
	}

	/**
	 * {@inheritDoc}
	 */
	public TbdUnit getTbd()
	{
		// Follows the same sharing rules as getContainer(): replicate at depth 1 or more replaces
		// it with _tbdRef.replicate(depth - 1), otherwise copies share it.
		return _tbdRef;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getTbdPkey()
	{
		return _tbdPkey;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Double getMoveNumber()
	{
		// The only floating-point field in the class, so getValues() and toString() carry it as a
		// Double rather than a Long.
		return _moveNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getTranGkey()
	{
		return _tranGkey;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WorkQueue getQueue()
	{
		// Returns the WorkQueue object; the numeric _queueReference that getValues() publishes
		// under QUEUE_REFERENCE is a separate field with no public getter, and nothing here keeps
		// the two in step.
		return _queueRef;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Date getTimeStamp()
	{
		// Returns the result of Ecn4Util.copyNullSafe instead of the stored Date; clone() uses
		// this getter to give the copy its own Date. getValues() and Fields.getTimeStamp() instead
		// hand out the stored Date object itself.
		return Ecn4Util.copyNullSafe(_timeStamp);
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getSequence()
	{
		return _sequence;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Long getRangeReference()
	{
		return _rangeReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getECHold()
	{
		return _ecHold;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getIntendedCheId()
	{
		return _intendedCheId;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMoveKind()
	{
		// A String field; toString() runs it through escapeJava, and a null value prints as
		// ToStringBuilder's default null marker.
		return _moveKind;
	}

	/**
	 * {@inheritDoc}
	 */
	public Character getCarrierLocType()
	{
		// Boxed Character, so it may be null; toString() first converts it with String.valueOf,
		// which turns null into the literal text null rather than the builder's null marker.
		return _carrierLocType;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCarrierLocId()
	{
		return _carrierLocId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Character getLocType()
	{
		return _locType;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLocId()
	{
		return _locId;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLocSlot()
	{
		// The slot is kept as a String, unlike the numeric getLocSlotOnCarriage(), and toString()
		// escapes it.
		return _locSlot;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getLocOrientation()
	{
		return _locOrientation;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getLocSlotOnCarriage()
	{
		return _locSlotOnCarriage;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getPlannerId()
	{
		return _plannerId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getPlanTime()
	{
		// Uses the same copying rule as getTimeStamp(); getValues() and Fields.getPlanTime()
		// expose the stored planTime Date itself.
		return Ecn4Util.copyNullSafe(_planTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getHistoryPowReference()
	{
		return _historyPowReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getHistoryCarryDistance()
	{
		return _historyCarryDistance;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getTruckVisitReference()
	{
		return _truckVisitReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getModifierId()
	{
		return _modifierId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getModifiedTime()
	{
		// Copied through Ecn4Util.copyNullSafe like the other Date getters; clone() reads it to
		// fill the copy's _modifiedTime.
		return Ecn4Util.copyNullSafe(_modifiedTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getConfMoveStage()
	{
		return _confMoveStage;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getCreatedByTool()
	{
		return _createdByTool;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getEstimatedMoveTime()
	{
		// Copied through Ecn4Util.copyNullSafe; clone() reads it to fill the copy's
		// _estimatedMoveTime.
		return Ecn4Util.copyNullSafe(_estimatedMoveTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getServiceOrder()
	{
		return _serviceOrder;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getPoolLevel()
	{
		return _poolLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getHistoryPoolRef()
	{
		return _historyPoolRef;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getChassisType()
	{
		return _chassisType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getOriginalFromQual() {
		return _originalFromQual;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAssignedChassId()
	{
		return _assignedChassId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Character getDeckingRestrict()
	{
		return _deckingRestrict;
	}

	/**
	 * {@inheritDoc}
	 */
	public Character getTwinWith()
	{
		return _twinWith;
	}

	/**
	 * {@inheritDoc}
	 */
	public Character getSuspendState()
	{
		return _suspendState;
	}

	/**
	 * {@inheritDoc}
	 */
	public Character getEcStateFetch()
	{
		return _ecStateFetch;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getEcStateDispatchRequest()
	{
		// A Boolean wrapper, not a primitive, so it can be null; callers that unbox it must handle
		// null, which is the value until the field is assigned.
		return _ecStateDispatchRequest;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getEcStateItvDispatchRequest()
	{
		return _ecStateItvDispatchRequest;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getTwinIntendedFetch()
	{
		return _twinIntendedFetch;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getTwinIntendedCarry()
	{
		return _twinIntendedCarry;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getTwinIntendedPut()
	{
		return _twinIntendedPut;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsLocked()
	{
		return _isLocked;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsConfirmed()
	{
		return _isConfirmed;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsDefiniteMove()
	{
		return _isDefiniteMove;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsIncrementCraneLane()
	{
		return _isIncrementCraneLane;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsBeingDeleted()
	{
		// This flag is plain data for this class: clone() and replicate copy it like any other
		// field and no method here changes behaviour on it.
		return _isBeingDeleted;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsShouldBeSent()
	{
		return _isShouldBeSent;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsSequencedByPwp()
	{
		return _isSequencedByPwp;
	}

	/**
	 * {@inheritDoc}
	 */
    public Boolean getIsIgnoreGateHold() {
        return _isIgnoreGateHold;
    }
    
	/**
	 * {@inheritDoc}
	 */
    public WorkExecution getWorkExecution() {
        // Returns the WorkExecution reference; getValues() reports the separate _workExecutionGkey
        // under WORK_EXECUTION_GKEY, and only replicate at depth 1 or more gives a copy its own
        // WorkExecution.
        return _workExecutionRef;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getGateTruckLicense() {
		return _gateTruckLicense;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getGateBatNumber() {
		return _gateBatNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getGateDoorDirection() {
		return _gateDoorDirection;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getGatePositionOnTruck() {
		return _gatePositionOnTruck;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getGateTruckVisitGkey() {
		return _gateTruckVisitGkey;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getGateTruckTransactionGkey() {
		return _gateTruckTransactionGkey;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsSwappableDelivery() {
		return _isSwappableDelivery;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsN4PickedQueue()
	{
		return _isN4PickedQueue;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getGateTranSeq()
	{
		return _gateTranSeq;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsWaterSide()
	{
		return _isWaterSide;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsTandemWithNext()
	{
		return _isTandemWithNext;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsTandemWithPrevious()
	{
		return _isTandemWithPrevious;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getActualSequence()
	{
		return _actualSequence;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getActualVesselTwin()
	{
		return _actualVesselTwin;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getHistoryStartDistance()
	{
		return _historyStartDistance;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsStrictLoad()
	{
		return _isStrictLoad;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getNominatedChe()
	{
		return _nominatedChe;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getTZArrivalTime()
	{
		// Copied through Ecn4Util.copyNullSafe; this is the last Date that clone() reassigns for
		// the copy.
		return Ecn4Util.copyNullSafe(_tzArrivalTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getXpsObjectVersion()
	{
		// Separate from getObjectVersion(): getValues() carries both, under OBJECT_VERSION and
		// XPS_OBJECT_VERSION, while toLogString() prints only getObjectVersion().
		return _xpsObjectVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getEmtTimeHorizonMin()
	{
		return _emtTimeHorizonMin;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getCanPair()
	{
		return _canPair;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPairWith()
	{
		// A String, so toString() escapes it like the other String fields, while getValues()
		// stores it unescaped.
		return _pairWith;
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean getIsBIMSwappable()
	{
		return _isBIMSwappable;
	}

	/**
	 * Returns the raw Boolean; getValues() publishes it under HAS_ACTIVE_ALARM and toString()
	 * prints it last.
	 */
	public Boolean getHasActiveAlarm() {
		return _hasActiveAlarm;
	}

	/*
	 * ===================== Implementation of cloneable and infrastructure interfaces ===========================
	 */

	/**
	 * Overrides the method in Object to allow the creation of a identical copy of this object. The result is a
	 * 'shallow clone' of this object.  That is, referenced objects (such as IDomainObjects) are NOT cloned - both
	 * the original and the clone will point to the same objects.  The Date fields are copied, so changes to them
	 * in either object are not reflected in the other.
	 *
	 * @return a clone of this object
     * @throws Error if the clone operation is not supported (should not happen)
	 */
	@NotNull
    protected final Object clone()
    {
		AbstractWorkInstruction result;
		try
		{
			// Object.clone copies every field by value, so references, Strings, boxed numbers, the
			// _replicated flag and _fields stay shared with this object until the lines below
			// replace some of them; subclass fields are copied the same way, and because clone()
			// is final they get no deeper copy step.
			result = (AbstractWorkInstruction) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This should not happen since we are cloneable
			String message = "Unable to clone AbstractWorkInstruction instance: " + e.getMessage();
			// Object.clone throws this only for classes that do not implement Cloneable; the
			// failure is logged with its cause and rethrown as an unchecked Error, so clone()
			// declares no checked exception.
			LOGGER.error(message, e);
			throw new Error(message, e);
		}

		// Copy the mutable Date fields individually; their getters
		// return copies.
		result._timeStamp = getTimeStamp();
		// Each Date is read through this object's getter, so the copy receives the value from
		// Ecn4Util.copyNullSafe rather than the Date that super.clone() left shared.
		result._planTime = getPlanTime();
		result._modifiedTime = getModifiedTime();
		result._estimatedMoveTime = getEstimatedMoveTime();
		result._tzArrivalTime = getTZArrivalTime();
		// Fields is an inner class bound to its enclosing instance; without this line the clone's
		// getAllFields() would return the original's view and read the original's values, so
		// result.new binds a fresh view to the clone.
		result._fields = result.new Fields();
		
		// The result is an AbstractWorkInstruction of the same concrete class as this one, with
		// its own Dates and Fields view but the same four object references.
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public IDomainObject replicate(final int inDepth)
	{
		// A negative depth returns this very object: nothing is copied and _replicated keeps its
		// old value, so isReplicate() on the result may still be false.
		if (inDepth < 0)
		{
			return this;	// no replication for a negative depth
		}
		
		// Clone the object
		AbstractWorkInstruction result = (AbstractWorkInstruction) clone();
		
		// If we have any depth, eagerly replicate fields of interest.  This is somewhat specific to each type of
		// domain object class.  We will, of course, depth first search all of the cloned references.  The replicate(int) method
		// will be recursively called until the depth parameter decrements to -1.

		if (inDepth > 0)
		{
			// Depth counts down one per level: replicate(2) passes 1 to each non-null reference,
			// and replicate(0) skips this block, so the four references stay shared with the
			// original. A null reference stays null and is never asked to replicate.
			result._containerRef = (_containerRef != null) ? (Container) _containerRef.replicate(inDepth - 1) : null;
			result._tbdRef = (_tbdRef != null) ? (TbdUnit) _tbdRef.replicate(inDepth - 1) : null;
			result._queueRef = (_queueRef != null) ? (WorkQueue) _queueRef.replicate(inDepth - 1) : null;
			result._workExecutionRef = (_workExecutionRef != null) ? (WorkExecution) _workExecutionRef.replicate(inDepth - 1) : null;

		}
		
		// The flag is set for every non-negative depth, so a replicate of a replicate is flagged
		// too; clone() on its own just copies whatever flag the source had.
		result._replicated = true;	// marks the copy as a replicate of the original
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReplicate()
	{
		// True for objects returned by replicate with a depth of 0 or more, and for clones of
		// them; a freshly constructed instance reports false.
		return _replicated;
	}
	
	/*
	 * ================== Key comparison =====================================
	 */

	/**
	 * {@inheritDoc}
	 */
    public boolean equalsByKey(@Nullable IIdentifiable inOther)
    {
    	// instanceof rejects null, so a null argument yields false. Any IAbstractWorkInstruction
    	// with an equal key matches, whatever its concrete class, and Long.equals compares by
    	// value: keys 42 and 42 match even when boxed separately. The call requires _key to be
    	// set.
    	return (inOther instanceof IAbstractWorkInstruction) && _key.equals(inOther.getKey());
	}

	/*
	 * ======================= Field value access =============================
	 */

	/**
	 * {@inheritDoc}
	 */
	@Nullable
	public Object getValue(@Nullable final MetafieldId inFieldId)
	{
		// Builds the whole map from getValues() on every call just to read one entry. An unknown
		// or null id returns null, the same as a known field whose value is null; only containsKey
		// on getValues() tells the two apart.
		return getValues().get(inFieldId);
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public Map<MetafieldId,Object> getValues()
	{
		Map<MetafieldId,Object> values;
		
		// A new HashMap on every call, so the result is a snapshot: later reassignments of fields
		// on this object do not show up in a map already returned.
		values = new HashMap<MetafieldId,Object>();
		// Keys come from the shared object metafields first, then the work-instruction metafields;
		// _key, _uKey, _replicated and the four object references are left out, and only
		// key-valued fields such as _containerGkey and _workExecutionGkey appear.
		values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
		values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
		values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, _containerGkey);
		values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, _containerPkey);
		values.put(WorkInstructionBizMetafield.TBD_GKEY, _tbdGkey);
		values.put(WorkInstructionBizMetafield.TBD_PKEY, _tbdPkey);
		values.put(WorkInstructionBizMetafield.MOVE_NUMBER, _moveNumber);
		values.put(WorkInstructionBizMetafield.TRAN_GKEY, _tranGkey);
		values.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, _queueReference);
		// Date values go in as the stored objects, not through the copying getters, so a caller
		// that mutates a Date taken from this map changes this instance.
		values.put(WorkInstructionBizMetafield.TIME_STAMP, _timeStamp);
		values.put(WorkInstructionBizMetafield.SEQUENCE, _sequence);
		values.put(WorkInstructionBizMetafield.RANGE_REFERENCE, _rangeReference);
		values.put(WorkInstructionBizMetafield.EC_HOLD, _ecHold);
		values.put(WorkInstructionBizMetafield.INTENDED_CHE_ID, _intendedCheId);
		values.put(WorkInstructionBizMetafield.MOVE_KIND, _moveKind);
		values.put(WorkInstructionBizMetafield.CARRIER_LOC_TYPE, _carrierLocType);
		values.put(WorkInstructionBizMetafield.CARRIER_LOC_ID, _carrierLocId);
		values.put(WorkInstructionBizMetafield.LOC_TYPE, _locType);
		values.put(WorkInstructionBizMetafield.LOC_ID, _locId);
		values.put(WorkInstructionBizMetafield.LOC_SLOT, _locSlot);
		values.put(WorkInstructionBizMetafield.LOC_ORIENTATION, _locOrientation);
		values.put(WorkInstructionBizMetafield.LOC_SLOT_ON_CARRIAGE, _locSlotOnCarriage);
		values.put(WorkInstructionBizMetafield.PLANNER_ID, _plannerId);
		values.put(WorkInstructionBizMetafield.PLAN_TIME, _planTime);
		values.put(WorkInstructionBizMetafield.HISTORY_POW_REFERENCE, _historyPowReference);
		values.put(WorkInstructionBizMetafield.HISTORY_CARRY_DISTANCE, _historyCarryDistance);
		values.put(WorkInstructionBizMetafield.TRUCK_VISIT_REFERENCE, _truckVisitReference);
		values.put(WorkInstructionBizMetafield.MODIFIER_ID, _modifierId);
		values.put(WorkInstructionBizMetafield.MODIFIED_TIME, _modifiedTime);
		values.put(WorkInstructionBizMetafield.CONF_MOVE_STAGE, _confMoveStage);
		values.put(WorkInstructionBizMetafield.CREATED_BY_TOOL, _createdByTool);
		values.put(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, _estimatedMoveTime);
		values.put(WorkInstructionBizMetafield.SERVICE_ORDER, _serviceOrder);
		values.put(WorkInstructionBizMetafield.POOL_LEVEL, _poolLevel);
		values.put(WorkInstructionBizMetafield.HISTORY_POOL_REF, _historyPoolRef);
		values.put(WorkInstructionBizMetafield.CHASSIS_TYPE, _chassisType);
		values.put(WorkInstructionBizMetafield.ORIGINAL_FROM_QUAL, _originalFromQual);
		values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _assignedChassId);
		values.put(WorkInstructionBizMetafield.DECKING_RESTRICT, _deckingRestrict);
		values.put(WorkInstructionBizMetafield.TWIN_WITH, _twinWith);
		values.put(WorkInstructionBizMetafield.SUSPEND_STATE, _suspendState);
		values.put(WorkInstructionBizMetafield.EC_STATE_FETCH, _ecStateFetch);
		values.put(WorkInstructionBizMetafield.EC_STATE_DISPATCH_REQUEST, _ecStateDispatchRequest);
		values.put(WorkInstructionBizMetafield.EC_STATE_ITV_DISPATCH_REQUEST, _ecStateItvDispatchRequest);
		values.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, _twinIntendedFetch);
		values.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, _twinIntendedCarry);
		values.put(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, _twinIntendedPut);
		values.put(WorkInstructionBizMetafield.IS_LOCKED, _isLocked);
		values.put(WorkInstructionBizMetafield.IS_CONFIRMED, _isConfirmed);
		values.put(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, _isDefiniteMove);
		values.put(WorkInstructionBizMetafield.IS_INCREMENT_CRANE_LANE, _isIncrementCraneLane);
		values.put(WorkInstructionBizMetafield.IS_BEING_DELETED, _isBeingDeleted);
		values.put(WorkInstructionBizMetafield.IS_SHOULD_BE_SENT, _isShouldBeSent);
		values.put(WorkInstructionBizMetafield.IS_SEQUENCED_BY_PWP, _isSequencedByPwp);
		values.put(WorkInstructionBizMetafield.IS_IGNORE_GATE_HOLD, _isIgnoreGateHold);
		values.put(WorkInstructionBizMetafield.WORK_EXECUTION_GKEY, _workExecutionGkey);
		values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, _gateTruckLicense);
		values.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, _gateBatNumber);
		values.put(WorkInstructionBizMetafield.GATE_DOOR_DIRECTION, _gateDoorDirection);
		values.put(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, _gatePositionOnTruck);
		values.put(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, _gateTruckVisitGkey);
		values.put(WorkInstructionBizMetafield.GATE_TRUCK_TRANSACTION_GKEY, _gateTruckTransactionGkey);
		values.put(WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY, _isSwappableDelivery);
		values.put(WorkInstructionBizMetafield.IS_N4_PICKED_QUEUE, _isN4PickedQueue);
		values.put(WorkInstructionBizMetafield.GATE_TRAN_SEQ, _gateTranSeq);
		values.put(WorkInstructionBizMetafield.IS_WATER_SIDE, _isWaterSide);
		values.put(WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, _isTandemWithNext);
		values.put(WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, _isTandemWithPrevious);
		values.put(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, _actualSequence);
		values.put(WorkInstructionBizMetafield.ACTUAL_VESSEL_TWIN, _actualVesselTwin);
		values.put(WorkInstructionBizMetafield.HISTORY_START_DISTANCE, _historyStartDistance);
		values.put(WorkInstructionBizMetafield.IS_STRICT_LOAD, _isStrictLoad);
		values.put(WorkInstructionBizMetafield.NOMINATED_CHE, _nominatedChe);
		values.put(WorkInstructionBizMetafield.TZ_ARRIVAL_TIME, _tzArrivalTime);
		values.put(WorkInstructionBizMetafield.XPS_OBJECT_VERSION, _xpsObjectVersion);
		values.put(WorkInstructionBizMetafield.EMT_TIME_HORIZON_MIN, _emtTimeHorizonMin);
		values.put(WorkInstructionBizMetafield.CAN_PAIR, _canPair);
		values.put(WorkInstructionBizMetafield.PAIR_WITH, _pairWith);
		values.put(WorkInstructionBizMetafield.IS_BIM_SWAPPABLE, _isBIMSwappable);
		// HashMap keeps entries whose value is null, so every listed key is present even when its
		// field is unset.
		values.put(WorkInstructionBizMetafield.HAS_ACTIVE_ALARM, _hasActiveAlarm);
		
		// Read-only wrapper: put, remove or clear on the result throw
		// UnsupportedOperationException, although the Date objects inside can still be mutated.
		return Collections.unmodifiableMap(values);
	}

	/**
	 * Lists all field values; string values are Java-escaped.
	 */
	@Override
	public String toString()
	{
		// ToStringBuilder(this) uses the default style, which starts with the class name and
		// identity hash and lists the fields in the order they are appended below.
		final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("containerGkey", _containerGkey);
        builder.append("containerPkey", _containerPkey);
        builder.append("tbdGkey", _tbdGkey);
        builder.append("tbdPkey", _tbdPkey);
        builder.append("moveNumber", _moveNumber);
        builder.append("tranGkey", _tranGkey);
        builder.append("queueReference", _queueReference);
        // Dates are appended as objects and rendered by Date.toString(); they are not copied or
        // escaped.
        builder.append("timeStamp", _timeStamp);
        builder.append("sequence", _sequence);
        builder.append("rangeReference", _rangeReference);
        builder.append("ecHold", _ecHold);
        builder.append("intendedCheId", _intendedCheId);
        // escapeJava turns quotes, backslashes and control characters into escape sequences, so a
        // newline inside a value becomes a backslash followed by n and the output stays on one
        // line; a null String passes through as null.
        builder.append("moveKind", StringEscapeUtils.escapeJava(_moveKind));
        // Character fields go through String.valueOf first, so a null Character prints as null
        // while a null String field prints as the builder's default null marker.
        builder.append("carrierLocType", StringEscapeUtils.escapeJava(String.valueOf(_carrierLocType)));
        builder.append("carrierLocId", StringEscapeUtils.escapeJava(_carrierLocId));
        builder.append("locType", StringEscapeUtils.escapeJava(String.valueOf(_locType)));
        builder.append("locId", StringEscapeUtils.escapeJava(_locId));
        builder.append("locSlot", StringEscapeUtils.escapeJava(_locSlot));
        builder.append("locOrientation", _locOrientation);
        builder.append("locSlotOnCarriage", _locSlotOnCarriage);
        builder.append("plannerId", _plannerId);
        builder.append("planTime", _planTime);
        builder.append("historyPowReference", _historyPowReference);
        builder.append("historyCarryDistance", _historyCarryDistance);
        builder.append("truckVisitReference", _truckVisitReference);
        builder.append("modifierId", _modifierId);
        builder.append("modifiedTime", _modifiedTime);
        builder.append("confMoveStage", _confMoveStage);
        builder.append("createdByTool", _createdByTool);
        builder.append("estimatedMoveTime", _estimatedMoveTime);
        builder.append("serviceOrder", StringEscapeUtils.escapeJava(_serviceOrder));
        builder.append("poolLevel", _poolLevel);
        builder.append("historyPoolRef", _historyPoolRef);
        builder.append("chassisType", StringEscapeUtils.escapeJava(_chassisType));
        builder.append("originalFromQual", StringEscapeUtils.escapeJava(_originalFromQual));
        builder.append("assignedChassId", StringEscapeUtils.escapeJava(_assignedChassId));
        builder.append("deckingRestrict", StringEscapeUtils.escapeJava(String.valueOf(_deckingRestrict)));
        builder.append("twinWith", StringEscapeUtils.escapeJava(String.valueOf(_twinWith)));
        builder.append("suspendState", StringEscapeUtils.escapeJava(String.valueOf(_suspendState)));
        builder.append("ecStateFetch", StringEscapeUtils.escapeJava(String.valueOf(_ecStateFetch)));
        builder.append("ecStateDispatchRequest", _ecStateDispatchRequest);
        builder.append("ecStateItvDispatchRequest", _ecStateItvDispatchRequest);
        builder.append("twinIntendedFetch", _twinIntendedFetch);
        builder.append("twinIntendedCarry", _twinIntendedCarry);
        builder.append("twinIntendedPut", _twinIntendedPut);
        builder.append("isLocked", _isLocked);
        builder.append("isConfirmed", _isConfirmed);
        builder.append("isDefiniteMove", _isDefiniteMove);
        builder.append("isIncrementCraneLane", _isIncrementCraneLane);
        builder.append("isBeingDeleted", _isBeingDeleted);
        builder.append("isShouldBeSent", _isShouldBeSent);
        builder.append("isSequencedByPwp", _isSequencedByPwp);
        builder.append("isIgnoreGateHold", _isIgnoreGateHold);
        builder.append("workExecutionGkey", _workExecutionGkey);
        builder.append("gateTruckLicense", StringEscapeUtils.escapeJava(_gateTruckLicense));
        builder.append("gateBatNumber", StringEscapeUtils.escapeJava(_gateBatNumber));
        builder.append("gateDoorDirection", StringEscapeUtils.escapeJava(_gateDoorDirection));
        builder.append("gatePositionOnTruck", StringEscapeUtils.escapeJava(_gatePositionOnTruck));
        builder.append("gateTruckVisitGkey", _gateTruckVisitGkey);
        builder.append("gateTruckTransactionGkey", _gateTruckTransactionGkey);
        builder.append("isSwappableDelivery", _isSwappableDelivery);
        builder.append("isN4PickedQueue", _isN4PickedQueue);
        builder.append("gateTranSeq", _gateTranSeq);
        builder.append("isWaterSide", _isWaterSide);
        builder.append("isTandemWithNext", _isTandemWithNext);
        builder.append("isTandemWithPrevious", _isTandemWithPrevious);
        builder.append("actualSequence", _actualSequence);
        builder.append("actualVesselTwin", _actualVesselTwin);
        builder.append("historyStartDistance", _historyStartDistance);
        builder.append("isStrictLoad", _isStrictLoad);
        builder.append("nominatedChe", _nominatedChe);
        builder.append("tzArrivalTime", _tzArrivalTime);
        builder.append("xpsObjectVersion", _xpsObjectVersion);
        builder.append("emtTimeHorizonMin", _emtTimeHorizonMin);
        builder.append("canPair", _canPair);
        builder.append("pairWith", StringEscapeUtils.escapeJava(_pairWith));
        builder.append("isBIMSwappable", _isBIMSwappable);
        builder.append("hasActiveAlarm", _hasActiveAlarm);
		// _uKey, the four object references and _replicated are not in the output, so two copies
		// that differ only in those print the same text apart from the identity hash.
		return builder.toString();
	}

	/**
	 * Return WorkInstruction.
	 */
	@NotNull
	public String getEntityName()
	{
		// Constant text, independent of the _entityName field that getValues() reports under
		// ENTITY_NAME and Fields.getEntityName() returns; nothing here keeps the two equal.
		return "WorkInstruction";
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public String toLogString()
	{
		// Example: natural key ABC, key 42 and version 3 give WorkInstruction >ABC< 42{3}; a null
		// Long passed to %d is formatted as the text null instead of raising an error.
		String logString = String.format("WorkInstruction >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
		return logString;
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public String toErrorString()
	{
		// Uses the same prefix as toLogString() but omits the key and version, so for natural key
		// ABC it gives WorkInstruction >ABC<.
		String errString = String.format("WorkInstruction >%s<", getNaturalKey());
		return errString;
	}

	/**
	 * Returns the single Fields view owned by this instance; it reads the current field values on
	 * each call rather than a snapshot, and clone() gives every copy its own view.
	 */
	@NotNull
	public Fields getAllFields()
	{
		return _fields;
	}

	/**
	 * Read access to the raw field values of this entity.
	 */
	private Fields _fields = new Fields();

	/**
	 * Non-static inner class: every Fields object reads the fields of the instance that created
	 * it. Its getters are package-private, so only code in this package can call them; unlike the
	 * public getters its Date getters return the stored objects, and it also reaches fields with
	 * no public getter, such as _gKey, _tableId, _pKey and _queueReference.
	 */
	public class Fields
	{

	    Long getGKey()
	    {
	        return _gKey;
	    }
	
	    Long getTableId()
	    {
	        return _tableId;
	    }
	
	    Long getPKey()
	    {
	        return _pKey;
	    }
	
	    /**
	     * Returns the stored _entityName, which can differ from the constant returned by the outer
	     * getEntityName().
	     */
	    String getEntityName()
	    {
	        return _entityName;
	    }
	
	    Long getObjectVersion()
	    {
	        return _objectVersion;
	    }
	
	    Long getContainerGkey()
	    {
	        return _containerGkey;
	    }
	
	    Long getContainerPkey()
	    {
	        return _containerPkey;
	    }
	
	    Long getTbdGkey()
	    {
	        return _tbdGkey;
	    }
	
	    Long getTbdPkey()
	    {
	        return _tbdPkey;
	    }
	
	    Double getMoveNumber()
	    {
	        return _moveNumber;
	    }
	
	    Long getTranGkey()
	    {
	        return _tranGkey;
	    }
	
	    Long getQueueReference()
	    {
	        return _queueReference;
	    }
	
	    /**
	     * Returns the stored Date itself, so a caller that mutates it changes this instance.
	     */
	    Date getTimeStamp()
	    {
	        return _timeStamp;
	    }
	
	    Long getSequence()
	    {
	        return _sequence;
	    }
	
	    Long getRangeReference()
	    {
	        return _rangeReference;
	    }
	
	    Long getECHold()
	    {
	        return _ecHold;
	    }
	
	    Long getIntendedCheId()
	    {
	        return _intendedCheId;
	    }
	
	    String getMoveKind()
	    {
	        return _moveKind;
	    }
	
	    Character getCarrierLocType()
	    {
	        return _carrierLocType;
	    }
	
	    String getCarrierLocId()
	    {
	        return _carrierLocId;
	    }
	
	    Character getLocType()
	    {
	        return _locType;
	    }
	
	    String getLocId()
	    {
	        return _locId;
	    }
	
	    String getLocSlot()
	    {
	        return _locSlot;
	    }
	
	    Long getLocOrientation()
	    {
	        return _locOrientation;
	    }
	
	    Long getLocSlotOnCarriage()
	    {
	        return _locSlotOnCarriage;
	    }
	
	    Long getPlannerId()
	    {
	        return _plannerId;
	    }
	
	    Date getPlanTime()
	    {
	        return _planTime;
	    }
	
	    Long getHistoryPowReference()
	    {
	        return _historyPowReference;
	    }
	
	    Long getHistoryCarryDistance()
	    {
	        return _historyCarryDistance;
	    }
	
	    Long getTruckVisitReference()
	    {
	        return _truckVisitReference;
	    }
	
	    Long getModifierId()
	    {
	        return _modifierId;
	    }
	
	    Date getModifiedTime()
	    {
	        return _modifiedTime;
	    }
	
	    Long getConfMoveStage()
	    {
	        return _confMoveStage;
	    }
	
	    Long getCreatedByTool()
	    {
	        return _createdByTool;
	    }
	
	    Date getEstimatedMoveTime()
	    {
	        return _estimatedMoveTime;
	    }
	
	    String getServiceOrder()
	    {
	        return _serviceOrder;
	    }
	
	    Long getPoolLevel()
	    {
	        return _poolLevel;
	    }
	
	    Long getHistoryPoolRef()
	    {
	        return _historyPoolRef;
	    }
	
	    String getChassisType()
	    {
	        return _chassisType;
	    }
	    
	    String getOriginalFromQual()
	    {
	    	return _originalFromQual;
	    }
	
	    String getAssignedChassId()
	    {
	        return _assignedChassId;
	    }
	
	    Character getDeckingRestrict()
	    {
	        return _deckingRestrict;
	    }
	
	    Character getTwinWith()
	    {
	        return _twinWith;
	    }
	
	    Character getSuspendState()
	    {
	        return _suspendState;
	    }
	
	    Character getEcStateFetch()
	    {
	        return _ecStateFetch;
	    }
	
	    Boolean getEcStateDispatchRequest()
	    {
	        return _ecStateDispatchRequest;
	    }
	
	    Boolean getEcStateItvDispatchRequest()
	    {
	        return _ecStateItvDispatchRequest;
	    }
	
	    Boolean getTwinIntendedFetch()
	    {
	        return _twinIntendedFetch;
	    }
	
	    Boolean getTwinIntendedCarry()
	    {
	        return _twinIntendedCarry;
	    }
	
	    Boolean getTwinIntendedPut()
	    {
	        return _twinIntendedPut;
	    }
	
	    Boolean getIsLocked()
	    {
	        return _isLocked;
	    }
	
	    Boolean getIsConfirmed()
	    {
	        return _isConfirmed;
	    }
	
	    Boolean getIsDefiniteMove()
	    {
	        return _isDefiniteMove;
	    }
	
	    Boolean getIsIncrementCraneLane()
	    {
	        return _isIncrementCraneLane;
	    }
	
	    Boolean getIsBeingDeleted()
	    {
	        return _isBeingDeleted;
	    }
	
	    Boolean getIsShouldBeSent()
	    {
	        return _isShouldBeSent;
	    }
	
	    Boolean getIsSequencedByPwp()
	    {
	        return _isSequencedByPwp;
	    }
	
	    Boolean getIsIgnoreGateHold()
	    {
	        return _isIgnoreGateHold;
	    }
	
	    /**
	     * Besides getValues() and toString(), this is the only reader of _workExecutionGkey, which
	     * is kept separately from _workExecutionRef.
	     */
	    Long getWorkExecutionGkey()
	    {
	        return _workExecutionGkey;
	    }
	
	    String getGateTruckLicense()
	    {
	        return _gateTruckLicense;
	    }
	
	    String getGateBatNumber()
	    {
	        return _gateBatNumber;
	    }
	
	    String getGateDoorDirection()
	    {
	        return _gateDoorDirection;
	    }
	
	    String getGatePositionOnTruck()
	    {
	        return _gatePositionOnTruck;
	    }
	
	    Long getGateTruckVisitGkey()
	    {
	        return _gateTruckVisitGkey;
	    }
	
	    Long getGateTruckTransactionGkey()
	    {
	        return _gateTruckTransactionGkey;
	    }
	
	    Boolean getIsSwappableDelivery()
	    {
	        return _isSwappableDelivery;
	    }
	
	    Boolean getIsN4PickedQueue()
	    {
	        return _isN4PickedQueue;
	    }
	
	    Long getGateTranSeq()
	    {
	        return _gateTranSeq;
	    }
	
	    Boolean getIsWaterSide()
	    {
	        return _isWaterSide;
	    }
	
	    Boolean getIsTandemWithNext()
	    {
	        return _isTandemWithNext;
	    }
	
	    Boolean getIsTandemWithPrevious()
	    {
	        return _isTandemWithPrevious;
	    }
	
	    Long getActualSequence()
	    {
	        return _actualSequence;
	    }
	
	    Long getActualVesselTwin()
	    {
	        return _actualVesselTwin;
	    }
	
	    Long getHistoryStartDistance()
	    {
	        return _historyStartDistance;
	    }
	
	    Boolean getIsStrictLoad()
	    {
	        return _isStrictLoad;
	    }
	
	    Long getNominatedChe()
	    {
	        return _nominatedChe;
	    }
	
	    Date getTZArrivalTime()
	    {
	        return _tzArrivalTime;
	    }
	
	    Long getXpsObjectVersion()
	    {
	        return _xpsObjectVersion;
	    }
	
	    Long getEmtTimeHorizonMin()
	    {
	        return _emtTimeHorizonMin;
	    }
	
	    Boolean getCanPair()
	    {
	        return _canPair;
	    }
	
	    String getPairWith()
	    {
	        return _pairWith;
	    }
	
	    Boolean getIsBIMSwappable()
	    {
	        return _isBIMSwappable;
	    }
	
	    Boolean getHasActiveAlarm()
	    {
	        return _hasActiveAlarm;
	    }
	}
	/*
	 * ================================ Instance (non-static) Fields =================================================
	 */

	/** The internal key value for this row */
	private Long _key;

	/** The unique natural key. */
	private Object _uKey;

	// Field values
	/** The gKey. */
    private Long _gKey;
    /** The tableId. */
    private Long _tableId;
    /** The pKey. */
    private Long _pKey;
    /** The entityName. */
    private String _entityName;
    /** The objectVersion. */
	private Long _objectVersion;
    /** The containerGkey. */
    private Long _containerGkey;
    /** The containerPkey. */
    private Long _containerPkey;
    /** The tbdGkey. */
    private Long _tbdGkey;
    /** The tbdPkey. */
    private Long _tbdPkey;
    /** The moveNumber. */
    private Double _moveNumber;
    /** The tranGkey. */
    private Long _tranGkey;
    /** The queueReference. */
    private Long _queueReference;
    /** The timeStamp. */
    private Date _timeStamp;
    /** The sequence. */
    private Long _sequence;
    /** The rangeReference. */
    private Long _rangeReference;
    /** The ecHold. */
    private Long _ecHold;
    /** The intendedCheId. */
    private Long _intendedCheId;
    /** The moveKind. */
    private String _moveKind;
    /** The carrierLocType. */
    private Character _carrierLocType;
    /** The carrierLocId. */
    private String _carrierLocId;
    /** The locType. */
    private Character _locType;
    /** The locId. */
    private String _locId;
    /** The locSlot. */
    private String _locSlot;
    /** The locOrientation. */
    private Long _locOrientation;
    /** The locSlotOnCarriage. */
    private Long _locSlotOnCarriage;
    /** The plannerId. */
    private Long _plannerId;
    /** The planTime. */
    private Date _planTime;
    /** The historyPowReference. */
    private Long _historyPowReference;
    /** The historyCarryDistance. */
    private Long _historyCarryDistance;
    /** The truckVisitReference. */
    private Long _truckVisitReference;
    /** The modifierId. */
    private Long _modifierId;
    /** The modifiedTime. */
    private Date _modifiedTime;
    /** The confMoveStage. */
    private Long _confMoveStage;
    /** The createdByTool. */
    private Long _createdByTool;
    /** The estimatedMoveTime. */
    private Date _estimatedMoveTime;
    /** The serviceOrder. */
    private String _serviceOrder;
    /** The poolLevel. */
    private Long _poolLevel;
    /** The historyPoolRef. */
    private Long _historyPoolRef;
    /** The chassisType. */
    private String _chassisType;
    
    /**
     * Read by getOriginalFromQual(), by Fields, by getValues() under ORIGINAL_FROM_QUAL and by
     * toString(), where it is escaped.
     */
    private String _originalFromQual;
    /** The assignedChassId. */
    private String _assignedChassId;
    /** The deckingRestrict. */
    private Character _deckingRestrict;
    /** The twinWith. */
    private Character _twinWith;
    /** The suspendState. */
    private Character _suspendState;
    /** The ecStateFetch. */
    private Character _ecStateFetch;
    /** The ecStateDispatchRequest. */
    private Boolean _ecStateDispatchRequest;
    /** The ecStateItvDispatchRequest. */
    private Boolean _ecStateItvDispatchRequest;
    /** The twinIntendedFetch. */
    private Boolean _twinIntendedFetch;
    /** The twinIntendedCarry. */
    private Boolean _twinIntendedCarry;
    /** The twinIntendedPut. */
    private Boolean _twinIntendedPut;
    /** The isLocked. */
    private Boolean _isLocked;
    /** The isConfirmed. */
    private Boolean _isConfirmed;
    /** The isDefiniteMove. */
    private Boolean _isDefiniteMove;
    /** The isIncrementCraneLane. */
    private Boolean _isIncrementCraneLane;
    /** The isBeingDeleted. */
    private Boolean _isBeingDeleted;
    /** The isShouldBeSent. */
	private Boolean _isShouldBeSent;
    /** The isSequencedByPwp. */
    private Boolean _isSequencedByPwp;
    /**
     * Boolean flag that stays null until assigned; getValues() publishes it under
     * IS_IGNORE_GATE_HOLD.
     */
    private Boolean _isIgnoreGateHold;
    /** The workExecutionGkey. */
    private Long _workExecutionGkey;
    /** The gateTruckLicense. */
    private String _gateTruckLicense;
    /** The gateBatNumber. */
    private String _gateBatNumber;
    /** The gateDoorDirection. */
    private String _gateDoorDirection;
    /** The gatePositionOnTruck. */
    private String _gatePositionOnTruck;
    /** The gateTruckVisitGkey. */
    private Long _gateTruckVisitGkey;
    /** The gateTruckTransactionGkey. */
    private Long _gateTruckTransactionGkey;
    /** The isSwappableDelivery. */
    private Boolean _isSwappableDelivery;
    /** The isN4PickedQueue. */
    private Boolean _isN4PickedQueue;
    /** The gateTranSeq. */
    private Long _gateTranSeq;
    /** The isWaterSide. */
    private Boolean _isWaterSide;
    /** The isTandemWithNext. */
    private Boolean _isTandemWithNext;
    /** The isTandemWithPrevious. */
    private Boolean _isTandemWithPrevious;
    /** The actualSequence. */
    private Long _actualSequence;
    /** The actualVesselTwin. */
    private Long _actualVesselTwin;
    /** The historyStartDistance. */
    private Long _historyStartDistance;
    /** The isStrictLoad. */
    private Boolean _isStrictLoad;
    /** The nominatedChe. */
    private Long _nominatedChe;
    /** The tzArrivalTime. */
    private Date _tzArrivalTime;
    /** The xpsObjectVersion. */
    private Long _xpsObjectVersion;
    /** The emtTimeHorizonMin. */
    private Long _emtTimeHorizonMin;
    /** The canPair. */
    private Boolean _canPair;
    /** The pairWith. */
    private String _pairWith;
    /** The isBIMSwappable. */
	private Boolean _isBIMSwappable;
	/**
	 * The last scalar field; getValues(), toString() and Fields also end with it, so a new field
	 * added after it should be added at the end of each of them.
	 */
	private Boolean _hasActiveAlarm;

	/*
	 * references
	 */

	/** The container for this work instruction. */
	private Container _containerRef;

    /** The tbd for this work instruction. */
    private TbdUnit _tbdRef;

	/** The queue for this work instruction. */
	private WorkQueue _queueRef;
	
	/** The workExecution for this work instruction. */
	private WorkExecution _workExecutionRef;

	/** Flag indicates whether this object is replicated.  False means this is original object */
	private boolean _replicated;

	/*
	 * ============================= Static Fields ===============================================
	 */
	
	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger(AbstractWorkInstruction.class);
}
