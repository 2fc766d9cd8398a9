/*
 * Read-only availability of an area located by block, bay, bay type and cell, with its update
 * time.
 */
package com.talbero.ecn4.esb.dbintf.api;

import com.talbero.ecn4.esb.dbintf.impl.AvailableStatus;

import java.sql.Timestamp;

public interface IAreaStatus {

    String getBlock();
    String getBay();
    String getBayType();
    String getCell();

    AvailableStatus getAvailable();

    Timestamp getUpdated();

}
