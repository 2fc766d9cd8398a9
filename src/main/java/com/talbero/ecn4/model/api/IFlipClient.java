package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.model.impl.Che;

import org.jetbrains.annotations.NotNull;

/**
 * This interface allows the flipping of carriers.
 */
public interface IFlipClient extends IEcn4ContextDependent {

    /**
     * Checks if the movement of a carrier is considered a flip.
     *
     * @param userData the user data (i.e. CHE) for which the flip is checked.
     * @return true iff the carrier's move is considered a flip.
     */
    boolean isFlipClient(@NotNull Che userData);
}
