/*
 * Read-only view of one command queue entry for a CHE: its transport order and queue keys, status,
 * container identity and size, origin and destination positions split into block, bay type, bay,
 * cell and tier with floor height and vehicle data, timestamps, priority, operators, wait values
 * and truck chassis data. Lengths and heights are in centimetres, as the Cm suffixes show.
 */
package com.talbero.ecn4.esb.dbintf.api;

import java.util.Date;

public interface ICommandQueue {
    /**
     * Keys are int here, while ITransportOrder returns them as strings and IAscCheStatus as long.
     */
    int getTOGkey();

    int getCQkey();

    String getCQStatus();

    String getCheId();

    String getContainerId();

    Date getATA();

    int getContainerLengthCm();

    int getContainerHeightCm();

    String getContainerISO();

    String getContainerDoorDirection();

    //Orig (Source) position
    String getOrigBlock();

    String getOrigBayType();

    String getOrigBay();

    String getOrigCell();

    String getOrigTier();

    int getOrigFloorHeightCm();

    String getOrigVehicleType();

    String getOrigPosTruck();

    //Dest (Target) Position
    String getDestBlock();

    String getDestBayType();

    String getDestBay();

    String getDestCell();

    String getDestTier();

    int getDestFloorHeightCm();

    String getDestVehicleType();

    String getDestPosTruck();

    Date getCreated();

    Date getUpdated();

    String getPriority();

    String getOperator1();

    String getOperator2();

    boolean isSuperUser();

    Date getPickupTime();

    String getMeasuredWeight();

    int getWaitForOpr();

    int getWaitForWs();

    int getWaitForCrn();


    String getChassisId();

    int getChassisLengthCm();

    int getChassisHeightCm();

    int getTrkChassisTEU();

    boolean isTrkChassisCrane();

    int getTrkChassis2TEU();

    boolean isTrkChassis2Crane();

    int getTrkChassisLengthOACm();


}
