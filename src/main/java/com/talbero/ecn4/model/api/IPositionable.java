/*
 * A domain object with a location type, id, slot and orientation, each of which may be null.
 */
package com.talbero.ecn4.model.api;

import org.jetbrains.annotations.Nullable;

public interface IPositionable extends IDomainObject {

    @Nullable
    Character getLocType();

    @Nullable
    String getLocId();

    @Nullable
    String getLocSlot();

    @Nullable
    Long getLocOrientation();
}
