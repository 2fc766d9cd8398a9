/*
 * Read-only view of a transport order: its own and command queue keys as strings, status, CHE,
 * container data, origin and destination in separate parts, move purpose, timestamps and an
 * acknowledgement time.
 */
package com.talbero.ecn4.esb.dbintf.api;

import java.sql.Timestamp;
import java.util.Date;

public interface ITransportOrder {
    //TO GKEY
    String getTOGkey();

    //CQ GKEY
    String getCQGkey();

    String getToStatus();

    String getCheId();

    String getContainerId();

    Date getPTA();

    int getContainerLengthCm();

    int getContainerHeightCm();

    String getContainerISO();

    String getContainerDoorDirection();

    //Orig (Source) position
    String getOrigBlock(); //Stack block

    String getOrigBayType();

    String getOrigBay();

    String getOrigCell();

    String getOrigTier();

    int getOrigFloorHeightCm();

    String getOrigVehicleType();

    String getOrigPosTruck();

    //Dest (Target) Position
    String getDestBlock();  //Stack block

    String getDestBayType();

    String getDestBay();

    String getDestCell();

    String getDestTier();

    int getDestFloorHeightCm();

    String getDestVehicleType();

    String getDestPosTruck();

    String getMovePurpose();

    Date getCreated();

    Date getUpdated();

    /**
     * Origin and destination are also offered as single strings besides their separate parts.
     */
    String getOrigPos();

    String getDestPos();

    Timestamp getAck();


}
