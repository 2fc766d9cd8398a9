/*
 * Declares getters for one EC event record: timestamp, type and subtype codes, the CHE and
 * operator, unit, point of work, pool and queue names, travel data, work assignment ids and three
 * location triples.
 */
package com.talbero.ecn4.model.api;

import java.util.Date;

public interface IAbstractEcEvent extends IDomainObject
{
    Date getTimestamp();

    Long getType();

    Long getCheId();

    String getCheName();

    String getOperatorName();

    Long getSubType();

    String getTypeDescription();

    /**
     * FromCheIdName and ToCheIdName return Long despite the Name suffix, while getCheName returns
     * a String.
     */
    Long getFromCheIdName();

    Long getToCheIdName();

    String getUnitIdName();

    String getPowName();

    String getPoolName();

    String getWorkQueue();

    Long getTravelDistance();

    String getMoveKind();

    Boolean getIsTwinMove();

    Long getStartDistance();

    Long getWorkAssignmentGkey();

    String getWorkAssignmentId();

    String getUnitReference();

    String getTransactionId();

    Long getXpsLocType();

    String getLocId();

    String getLocSlot();

    Long getXpsUnladenLocType();

    String getUnladenLocId();

    String getUnladenLocSlot();

    Long getXpsLadenLocType();

    String getLadenLocId();

    String getLadenLocSlot();
}
