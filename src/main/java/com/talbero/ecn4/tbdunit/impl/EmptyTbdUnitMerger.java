/*
 * Implements ITbdUnitMerger as a service that refuses all work. Each of its five merger methods
 * throws an IOException naming the refused operation, without reading its arguments. The lifecycle
 * hooks do nothing, so the service can start and stop normally while every merge call fails.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * EmptyTbdUnitMerger implementation, rejects every operation with an IOException.
 */
public final class EmptyTbdUnitMerger extends AbstractService implements ITbdUnitMerger {
    /**
     * Nothing is set up or released, so starting or stopping this service cannot fail here.
     */
    @Override
    protected void initService() {
    }

    @Override
    protected void destroyService() {
    }

    /**
     * The exception is thrown before any argument is read, so a caller gets no partial effect.
     */
    public void notifyIFTMove(@NotNull String inTruckLicenseNbr, @NotNull Container inUYV) throws IOException {
        throw new IOException("EmptyTbdUnitMerger does not support notify IFT move");
    }

    public void validate(@NotNull TbdUnit inTbdUnit, @NotNull Container inUYV) throws IOException {
        throw new IOException("EmptyTbdUnitMerger does not support validation");
    }

    public void substitute(@NotNull TbdUnit inTbdUnit, @NotNull Container inUYV) throws IOException {
        throw new IOException("EmptyTbdUnitMerger does not support substitution");
    }

    @NotNull
    public WorkInstruction moveWorkInstruction(@NotNull TbdUnit inFromTbdUnit, @NotNull Container inToContainer) throws IOException {
        throw new IOException("EmptyTbdUnitMerger does not support moving work instruction");
    }

    public void validateDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inUYV) throws IOException {
        throw new IOException("EmptyTbdUnitMerger does not support moving Validating the delivery");
    }
}
