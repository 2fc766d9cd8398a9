/*
 * Declares getters for a CHE zone: a CHE key plus selected and ordered row, column and track
 * bounds, each a nullable Long.
 */
package com.talbero.ecn4.model.api;

public interface IAbstractCheZone extends IDomainObject
{
    Long getCheId();

    String getSelBlock();

    Long getSelFirstRow();

    Long getSelLastRow();

    Long getSelFirstColumn();

    Long getSelLastColumn();

    Long getOrdFirstRow();

    Long getOrdLastRow();

    Long getOrdFirstColumn();

    Long getOrdLastColumn();

    Long getOrdFirstTrack();

    Long getOrdLastTrack();
}
