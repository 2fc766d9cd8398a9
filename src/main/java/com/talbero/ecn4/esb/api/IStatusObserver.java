package com.talbero.ecn4.esb.api;

import com.talbero.ecn4.IService;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for implementations that observe status updates and report those to the observers of such events.
 *
 */
public interface IStatusObserver extends IService {

    /**
     * Stores the passed information from Snapshot and sends update reports to the globally registered listeners.
     *
     * @param inModel the model from Snapshot.
     */
    void offer(@NotNull IXpsYardModel inModel);

    /**
     * Stores the passed information from Snapshot and sends update reports to the globally registered listeners.
     *
     * @param inChes the CHEs from Snapshot.
     */
    void offer(@NotNull List<Che> inChes);

    /**
     * Stores the passed information from Snapshot and sends update reports to the globally registered listeners.
     *
     * @param inChe the CHE from Snapshot.
     */
    void offer(@NotNull Che inChe);

    /**
     * Announces the removal of the passed CHE object.
     *
     * @param inChe the CHE to remove.
     */
    void remove(@NotNull Che inChe);

    /**
     * Checks if the passed CHE is the ASC.
     *
     * @param inChe the CHE.
     * @return true if ASC, false otherwise.
     */
    boolean isAsc(@Nullable Che inChe);
}
