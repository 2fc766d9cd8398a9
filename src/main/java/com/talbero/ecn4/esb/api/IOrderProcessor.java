package com.talbero.ecn4.esb.api;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IService;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkAssignment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes ECN4 work assignments/orders for the ASC.
 *
 */
public interface IOrderProcessor extends IService {

    /**
     * Sends the order/wi to the ANT.
     *
     * @param inJob     the order/WI to submit.
     * @throws Ecn4Exception in case of problems.
     */
    void submitJob(@NotNull WorkAssignment inJob) throws Ecn4Exception;

    /**
     * Checks if the passed CHE is the ASC.
     *
     * @param inChe the CHE.
     * @return true if ASC, false otherwise.
     */
    boolean isAsc(@Nullable Che inChe);
}
