/*
 * Gives a read-only view of one planned container move: the container and to-be-delivered unit it
 * concerns, the queue that holds it and the execution that tracks it, along with its sequence,
 * location, planning, gate, twin and tandem data. The container and the unit are each offered both
 * as an object and as a Long key, while the queue and the execution are offered only as objects.
 * Location types and several states are Character codes. Every getter returns a reference type, so
 * any of them may be null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkQueue;

import java.util.Date;

/**
 * API for an abstract representation of a work instruction.
 */
public interface IAbstractWorkInstruction extends IDomainObject {

    Container getContainer();

    Long getContainerPkey();

    /**
     * @return to-be-delivered unit (TBDU) of this work instruction
     */
    TbdUnit getTbd();

    Long getTbdPkey();

    /**
     * The move number is a Double, while getSequence and getActualSequence are Long, so ordering
     * by it must compare fractional values.
     */
    Double getMoveNumber();

    Long getTranGkey();

    WorkQueue getQueue();

    Date getTimeStamp();

    Long getSequence();

    Long getRangeReference();

    Long getECHold();

    Long getIntendedCheId();

    String getMoveKind();

    /**
     * The carrier location and the current location each split into a Character type code and a
     * String id, and only the current location adds a slot, an orientation and a slot on the
     * carriage.
     */
    Character getCarrierLocType();

    String getCarrierLocId();

    Character getLocType();

    String getLocId();

    String getLocSlot();

    Long getLocOrientation();

    Long getLocSlotOnCarriage();

    Long getPlannerId();

    Date getPlanTime();

    Long getHistoryPowReference();

    Long getHistoryCarryDistance();

    Long getTruckVisitReference();

    Long getModifierId();

    Date getModifiedTime();

    Long getConfMoveStage();

    Long getCreatedByTool();

    Date getEstimatedMoveTime();

    String getServiceOrder();

    Long getPoolLevel();

    Long getHistoryPoolRef();

    String getChassisType();

    String getOriginalFromQual();

    String getAssignedChassId();

    Character getDeckingRestrict();

    Character getTwinWith();

    Character getSuspendState();

    Character getEcStateFetch();

    Boolean getEcStateDispatchRequest();

    Boolean getEcStateItvDispatchRequest();

    Boolean getTwinIntendedFetch();

    Boolean getTwinIntendedCarry();

    Boolean getTwinIntendedPut();

    Boolean getIsLocked();

    Boolean getIsConfirmed();

    Boolean getIsDefiniteMove();

    Boolean getIsIncrementCraneLane();

    Boolean getIsBeingDeleted();

    Boolean getIsShouldBeSent();

    Boolean getIsSequencedByPwp();

    Boolean getIsIgnoreGateHold();

    WorkExecution getWorkExecution();

    String getGateTruckLicense();

    String getGateBatNumber();

    String getGateDoorDirection();

    String getGatePositionOnTruck();

    Long getGateTruckVisitGkey();

    Long getGateTruckTransactionGkey();

    Boolean getIsSwappableDelivery();

    Boolean getIsN4PickedQueue();

    Long getGateTranSeq();

    Boolean getIsWaterSide();

    /**
     * Tandem pairing is exposed as two separate flags, one toward the next instruction and one
     * toward the previous, so finding a partner means checking the matching direction on each
     * side.
     */
    Boolean getIsTandemWithNext();

    Boolean getIsTandemWithPrevious();

    Long getActualSequence();

    Long getActualVesselTwin();

    Long getHistoryStartDistance();

    Boolean getIsStrictLoad();

    /**
     * Here the nominated CHE is a Long, whereas IAbstractWorkExecution.getNominatedChe returns a
     * Che object.
     */
    Long getNominatedChe();

    Date getTZArrivalTime();

    Long getXpsObjectVersion();

    Long getEmtTimeHorizonMin();

    Boolean getCanPair();

    String getPairWith();

    Boolean getIsBIMSwappable();

    Boolean getHasActiveAlarm();
}
