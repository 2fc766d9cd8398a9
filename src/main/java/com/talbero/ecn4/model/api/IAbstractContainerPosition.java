/*
 * Declares the location getters of a container position: type, id, slot, orientation, PDS
 * coordinates and slot on carriage.
 */
package com.talbero.ecn4.model.api;

import com.talbero.community.bento.datatypes.Point3D;

public interface IAbstractContainerPosition extends IDomainObject
{
    Character getLocType();

    String getLocId();

    String getLocSlot();

    Long getLocOrientation();

    Point3D getLocPdsCoordinates();

    Long getLocSlotOnCarriage();
}
