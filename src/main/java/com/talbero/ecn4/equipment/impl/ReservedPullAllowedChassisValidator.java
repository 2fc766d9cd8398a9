/*
 * Chassis validator that always allows a reserved chassis to be pulled. Its
 * isReservedChassisAllowed override returns OK whatever the chassis, validation type, carrying CHE
 * or work instructions are.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReservedPullAllowedChassisValidator extends DefaultChassisValidator {

    /**
     * None of the parameters are read apart from the log message, so null inCarryChe or
     * inWorkInstructions are harmless.
     */
    @Override
    protected XmlRdtError isReservedChassisAllowed(@NotNull final Container inChassis,
                                                   @NotNull final ValidationType inValidationType,
                                                   @Nullable final Che inCarryChe,
                                                   @Nullable final List<WorkInstruction> inWorkInstructions) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Reserved chassis pull allowed under >%s< class", ReservedPullAllowedChassisValidator.class.getSimpleName()));

        }
        // The OK result carries no equipment id or natural key.
        return XmlRdtError.create(XmlRdtErrorCode.OK, null);
    }

    private static final Logger LOGGER = Logger.getLogger(ReservedPullAllowedChassisValidator.class);


}
