/*
 * Read-only status of one transfer point, located by block, bay type, bay, cell and tier, with its
 * vehicle type, status code, CHE and transaction key. Four container groups each repeat the same
 * seven fields: id, ISO code, truck position, length, height, door direction and weight.
 */
package com.talbero.ecn4.esb.dbintf.api;

import java.sql.Date;
import java.util.List;

public interface ITransferPointStatus {
    String getBlock();

    String getBayType();

    String getBay();

    String getCell();

    String getTier();

    String getVehicleType();

    Integer getStatus();

    /**
     * Created and updated use java.sql.Date, unlike the java.util.Date of the other interfaces in
     * this package.
     */
    Date getCreated();

    Date getUpdated();

    String getCheId();


    //First
    String getContainer1Id();

    String getContainer1ISO();

    String getContainer1truckPos();

    Integer getContainer1LengthCm();

    Integer getContainer1HeightCm();

    String getContainer1DoorDirection();

    Integer getContainer1WeightKg();


    //Second
    String getContainer2Id();

    String getContainer2ISO();

    String getContainer2truckPos();

    Integer getContainer2LengthCm();

    Integer getContainer2HeightCm();

    String getContainer2DoorDirection();

    Integer getContainer2WeightKg();

    //Third
    String getContainer3Id();

    String getContainer3ISO();

    String getContainer3truckPos();

    Integer getContainer3LengthCm();

    Integer getContainer3HeightCm();

    String getContainer3DoorDirection();

    Integer getContainer3WeightKg();

    //Fourth
    String getContainer4Id();

    String getContainer4ISO();

    String getContainer4truckPos();

    Integer getContainer4LengthCm();

    Integer getContainer4HeightCm();

    String getContainer4DoorDirection();

    Integer getContainer4WeightKg();

    /**
     * The single chassis fields sit beside getChassisIds, which lists the chassis ids of the
     * truck.
     */
    String getChassisId();

    Integer getChassisLengthCm();

    Integer getChassisHeightCm();

    Integer getTrkChassisTEU();

    boolean isTrkChassisCrane();

    Integer getTrkChassis2TEU();

    boolean isTrkChassis2Crane();

    Integer getTrkChassisLengthOACm();

    Long getTranGkey();

    // Chassis Ids of the Truck
    List<String> getChassisIds();

    String getContainerIdx();
}
