package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for managing {@link IYardShiftCalculator}s.
 *
 */
public interface IYardShiftCalculatorManager extends IExtensionManager<IYardShiftCalculator> {

    /**
     * Returns the default yard shift calculator.
     *
     * @return the default yard shift calculator.
     */
    @NotNull
    IYardShiftCalculator getDefault(@NotNull final Che chassisChe,
                                    @NotNull final XpsYardSection xpsYardSection,
                                    @NotNull final IEcn4Context context);
}
