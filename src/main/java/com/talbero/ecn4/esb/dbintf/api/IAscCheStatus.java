/*
 * Read-only status of a CHE: online, work and sequence state, its transport order and command
 * queue keys, location parts, up to two container getters, an ECN4 status and update time.
 */
package com.talbero.ecn4.esb.dbintf.api;

import java.util.Date;

public interface IAscCheStatus {
    String getCheId();

    String getOnlineStatus();

    String getWorkStatus();

    long getTOGkey();

    long getCQkey();

    String getLocBlock();

    String getLocBayType();

    String getLocBay();

    Date getUpdated();

    String getSequenceStatus();

    String getContainer1();

    String getContainer2();

    String getEcn4CheStatus();

    String getLocPos();


}
