package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Che;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API for a physical container.
 */
public interface IContainer extends IAbstractContainer {

    /**
     * Height needs a data provider, so it is not a simple stored field.
     */
    int getPhysicalHeight(@NotNull IDataProvider dataProvider);

    boolean isLiveReefer();

    boolean isChassisLike();

    boolean isChassis();

    boolean isBombcart();

    boolean isCassette();

    boolean hasHold();

    /**
     * Returned in whole days as a primitive long.
     */
    long getDwellTimeInDays();

    /**
     * Never returns null.
     */
    @NotNull String getRelease();

    /**
     * @return the CHE this container is inventoried by, if any
     */
    @Nullable Che getInventoriedByChe();

    boolean hasHazards();

    boolean isReefer();

    boolean isSpecialContainer();

}
