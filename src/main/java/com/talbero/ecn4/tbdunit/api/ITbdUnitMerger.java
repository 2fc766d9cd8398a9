package com.talbero.ecn4.tbdunit.api;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IService;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * ITbdUnitMerger interface
 */
public interface ITbdUnitMerger extends IService {
    /**
     * IFT truck has now reached the rail car. Inform Mapper about any other information
     * regarding the new unit associated.
     *
     * @param inTruckLicenseNbr details about the truck.
     * @param inUYV              details about the new unit.
     * @throws ValidationException in case of failure.
     */
    void notifyIFTMove(@NotNull String inTruckLicenseNbr, @NotNull Container inUYV) throws ValidationException, IOException;


    /**
     * asks for permission to do the replace/swap.
     *
     * @param inTbdUnit given to be merged.
     * @param inUYV     new unit being seen.
     * @throws ValidationException in case of failure.
     */
    void validate(@NotNull TbdUnit inTbdUnit, @NotNull Container inUYV) throws ValidationException, IOException;

    /**
     * does the merge of the units
     *
     * @param inTbdUnit merging that.
     * @param inUYV     actually coming in.
     * @throws ValidationException in case of failure.
     */
    void substitute(@NotNull TbdUnit inTbdUnit, @NotNull Container inUYV) throws ValidationException, IOException;

    /**
     * moves the work instruction
     *
     * @param inFromTbdUnit from where the WI needs to be moved.
     * @param inToContainer to which the WI needs to be moved.
     * @return the resulting work instruction.
     */
    @NotNull
    WorkInstruction moveWorkInstruction(@NotNull TbdUnit inFromTbdUnit, @NotNull Container inToContainer) throws Ecn4Exception, IOException;


    /**
     * Checks if the swap is possible for the delivery.
     *
     * @param inWorkInstruction for concerned delivery.
     * @param inUYV             container tried to be swapped with.
     * @throws ValidationException in case of failure.
     */
    void validateDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inUYV) throws ValidationException, IOException;
}
