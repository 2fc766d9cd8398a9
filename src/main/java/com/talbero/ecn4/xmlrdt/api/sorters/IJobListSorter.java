package com.talbero.ecn4.xmlrdt.api.sorters;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Orders work instructions in a CHE job list; setUserParameter lets one sorter class be tuned per
 * configuration.
 */
public interface IJobListSorter extends Comparator<WorkInstruction>, IEcn4ContextDependent, IExtension {

    /**
     * Must be consistent and symmetric, as list sorting relies on the comparator contract.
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
