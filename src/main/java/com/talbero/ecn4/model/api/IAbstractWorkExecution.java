/*
 * Gives a read-only view of how one work instruction is being carried out. For each leg it exposes
 * a CHE id, a CHE name, a dispatch time and a twin flag, plus history timestamps, distances and a
 * rehandle count. The CHE and ITV work assignments and the nominated CHE come back as concrete
 * objects, while getChe and getTruckChe return only Long values. Every getter returns a reference
 * type, so any of them may be null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkAssignment;

import java.util.Date;

/**
 * API for an abstract representation of a work instruction being executed, split into fetch, carry and put.
 */
public interface IAbstractWorkExecution extends IDomainObject {

    Long getYardShiftTarget();

    Long getSetAside();

    Long getMessageReference();

    Long getCheDispatchOrder();

    Long getTruckCheDispatchOrder();

    Long getCraneLane();

    Long getMoveStage();

    Long getConfMoveStage();

    Boolean getIsExecutable();

    Boolean getIsBeingRehandled();

    Boolean getIsAscAbortedOnceAlready();

    Long getFetchCheId();

    Long getCarryCheId();

    Long getPutCheId();

    String getFetchCheName();

    String getCarryCheName();

    String getPutCheName();

    Date getHistoryDischargeTime();

    Date getHistoryFetchTime();

    Date getHistoryPutTime();

    Date getHistoryDispatchTime();

    Date getHistoryCarryCompleteTime();

    /**
     * Carry CHE readiness is kept both as actual times and as estimates in separate getters, so
     * comparing plan with actual means reading both pairs.
     */
    Date getCarryCheFetchReadyTime();

    Date getCarryChePutReadyTime();

    Date getCarryCheDispatchTime();

    Date getFetchCheDispatchTime();

    Date getPutCheDispatchTime();

    Date getCarryCheEstFetchReadyTime();

    Date getCarryCheEstPutReadyTime();

    Long getHistoryCarryDistance();

    Long getHistoryFetchCheDistance();

    Long getHistoryPutCheDistance();

    Long getHistoryCarryCheDistance();

    Boolean getEcStateDispatch();

    Boolean getEcStateItvDispatch();

    Boolean getTwinExecutedFetch();

    Boolean getTwinExecutedCarry();

    Boolean getTwinExecutedPut();

    Long getHistoryRehandleCount();

    /**
     * Unlike getNominatedChe, which returns a Che object, this returns a Long, and nothing in this
     * interface maps one to the other.
     */
    Long getChe();

    Long getTruckChe();

    /**
     * @return assignment for CHE
     */
    WorkAssignment getCheWorkAssignment();

    /**
     * @return assignment for ITV
     */
    WorkAssignment getItvWorkAssignment();

    /**
     * This sits beside getCraneLane as its own Long, so a full crane lane position needs both
     * values.
     */
    Long getCraneLaneTier();

    Boolean getTandemExecutedFetch();

    Boolean getTandemExecutedPut();

    Boolean getSetFetch();

    Boolean getSetBypass();

    Boolean getSetSystemBypass();

    Boolean getSetAutoCheFetch();

    Che getNominatedChe();

    Boolean getSetCompleteMove();

    Boolean getIsN4ToCompleteMove();

}
