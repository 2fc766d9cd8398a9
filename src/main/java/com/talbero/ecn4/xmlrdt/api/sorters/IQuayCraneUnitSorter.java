package com.talbero.ecn4.xmlrdt.api.sorters;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The interface for special sorters for multiple units on the QuayCrane.
 */
public interface IQuayCraneUnitSorter extends Comparator<WorkInstruction>, IEcn4ContextDependent, IExtension {

    /**
     * Orders several units handled together on a quay crane; the result must follow the Comparator
     * contract so sorting stays stable.
     */
    @Override
    int compare(final @NotNull WorkInstruction inLeft, final @NotNull WorkInstruction inRight);

    /**
     * Sets the user parameter.
     *
     * @param inUserParameter user's parameter.
     */
    void setUserParameter(final @NotNull String inUserParameter);

    /**
     * Returns previously stored (by setUserParameter) value of user parameter.
     *
     * @return user's parameter.
     */
    @Nullable
    String getUserParameter();
}
