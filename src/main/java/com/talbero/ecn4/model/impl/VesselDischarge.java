package com.talbero.ecn4.model.impl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A vessel operation whose operations are the discharges; all state lives in
 * AbstractVesselOperation.
 */
public final class VesselDischarge extends AbstractVesselOperation {

    /**
     * Creates a {@link VesselDischarge} instance.
     * @param inCrane The natural crane key
     * @param inType The type
     * @param inVesselRef The vessel reference, may be null
     * @param inScope The scope
     * @param inUser The user
     * @param inDescription User description
     * @return The new instance
     */
    @NotNull
    public static VesselDischarge create(@NotNull CheNaturalKey inCrane,
                                         @NotNull String inType,
                                         @Nullable String inVesselRef,
                                         @NotNull String inScope,
                                         @NotNull String inUser,
                                         @NotNull String inDescription) {
        // The static factory is the only way to construct an instance, since the constructor is
        // private.
        return new VesselDischarge(inCrane, inType, inVesselRef, inScope, inUser, inDescription);
    }

    private VesselDischarge(@NotNull CheNaturalKey inCrane,
                            @NotNull String inType,
                            @Nullable String inVesselRef,
                            @NotNull String inScope,
                            @NotNull String inUser,
                            @NotNull String inDescription) {
        super(inCrane, inType, inVesselRef, inScope, inUser, inDescription);
    }

    @NotNull
    public List<Operation> discharges() {
        // Returns the same list the superclass holds as its operations; discharges and operations
        // are one collection.
        return operations();
    }

    /**
     * Adds to the shared operation list, so it also appears in operations().
     */
    public void addDischarge(@NotNull Operation inDischarge) {
        addOperation(inDischarge);
    }
}
