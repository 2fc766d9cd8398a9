package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Che;

import java.util.Date;

/**
 * API for an abstract representation of a work assignment of a CHE.
 */
public interface IAbstractWorkAssignment extends IDomainObject {

    String getIdentifier();

    /**
     * The numeric status is kept alongside a raw status string, and each has its own update time.
     */
    Long getStatus();

    Date getLastStatusUpdate();

    String getRawStatus();

    Date getLastRawStatusUpdate();

    String getErrorDetails();

    /**
     * Both the Che object and its gkey are exposed; when both are set they should refer to the
     * same CHE.
     */
    Che getChe();

    Long getCheGkey();

    Long getMovePurpose();

}
