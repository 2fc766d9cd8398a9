/*
 * Chassis validator that limits pulling a reserved chassis. Drops from a CHE or a clerk are always
 * allowed. Pulls are checked in order against a gate transaction, a missing slot and the ASC
 * check. A pull is then allowed when a dispatched instruction names the chassis. Otherwise it is
 * allowed only when no work instruction is found through the chassis nomination. Allowed results
 * carry the chassis natural key, and refusals carry its equipment id.
 */
package com.talbero.ecn4.equipment.impl;

import com.google.common.base.Joiner;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReservedPullNotAllowedChassisValidator extends DefaultChassisValidator {

    @Override
    protected XmlRdtError isReservedChassisAllowed(@NotNull final Container inChassis,
                                                   @NotNull final ValidationType inValidationType,
                                                   @Nullable final Che inCarryChe,
                                                   @Nullable final List<WorkInstruction> inWorkInstructions) {
        // The inherited context is kept for the nomination lookup further down.
        final IEcn4Context context = getContext();
        // Drop validations return before any reservation check, so a reserved chassis can always
        // be set down.
        if (ValidationType.DROP_FROM_CHE.equals(inValidationType) ||
            ValidationType.DROP_FROM_CLERK.equals(inValidationType)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Non TT Che drops %s always allowed on reserved", inChassis.getEquipmentId()));
            }
            return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
        } else {
            // The chassis' own active work instruction is looked up before the slot and ASC
            // checks, so a gate reservation takes precedence over them.
            final WorkInstruction chassisWorkInstruction = inChassis.getActiveWorkInstruction(getContext());
            // A nonzero gate truck transaction gkey means the instruction belongs to a gate
            // transaction; a gkey of 0 is treated as none, and the checks continue.
            if (chassisWorkInstruction != null && chassisWorkInstruction.getGateTruckTransactionGkey() != 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s of delivery (has transaction gkey) is not allowed, reserved for %s",
                                               inChassis.getEquipmentId(), chassisWorkInstruction.toLogString()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_GATE, null, inChassis.getEquipmentId());
            }
            final String chassisLocation = inChassis.getLocSlot();
            // A chassis with no slot location cannot be checked further and is refused as
            // reserved.
            if (chassisLocation == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...isReservedChassisAllowed chassis location is null for %s", inChassis.toLogString()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_RESERVED, null, inChassis.getEquipmentId());
            }
            // A true result from isASCRelatedChassisAllowed leads to refusal with
            // PULL_NOT_ALLOWED_ASC, before any dispatched instruction is considered.
            if (isASCRelatedChassisAllowed(inChassis, inValidationType, inWorkInstructions, chassisWorkInstruction, chassisLocation)) {
                return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_ASC, null, inChassis.getEquipmentId());
            }
            // Only a pull that carries a non-null list of work instructions can be allowed by a
            // match here. For example, chassis C1 with a dispatched instruction whose assigned
            // chassis id is C1 returns OK.
            if (ValidationType.PULL_WITH_WORK_INSTRUCTION.equals(inValidationType) && inWorkInstructions != null) {
                for (final WorkInstruction dispatchedWorkInstruction : inWorkInstructions) {
                    if (inChassis.getEquipmentId().equals(dispatchedWorkInstruction.getAssignedChassId())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...Che pulls %s for reserved  WI %s",
                                                       inChassis.getEquipmentId(),
                                                       Joiner.on(", ").join(inWorkInstructions)));
                        }
                        return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
                    }
                }
            }
            // Anything still undecided depends on the nomination: no instruction found means the
            // chassis is free to pull, and any instruction means it is reserved.
            final WorkInstruction workInstruction = ChassisOperations.getWorkInstructionFromNominatedChassis(inChassis, context);
            if (workInstruction == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s is allowed, no WI associated with it", inChassis.getEquipmentId()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s is allowed, no WI associated with it", inChassis.getEquipmentId()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_RESERVED, null, inChassis.getEquipmentId());
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ReservedPullNotAllowedChassisValidator.class);

}
