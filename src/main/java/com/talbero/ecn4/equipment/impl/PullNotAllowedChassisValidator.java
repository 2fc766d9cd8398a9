/*
 * Decides whether a truck may pull a given chassis or container in a swap, overriding only this
 * check of DefaultChassisValidator. Equipment with a blank chassis field that is not chassis-like
 * is refused at once. Otherwise the containers mounted on the pulled unit are looked up. The pull
 * is accepted only when the first mounted container, or the unit itself when nothing is mounted,
 * has active work instructions.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PullNotAllowedChassisValidator extends DefaultChassisValidator {

    /**
     * Returns an XmlRdtError whose code is OK, INVALID_TRAILER or TRAILER_INVALID_FOR_JOB; the CHE
     * parameter is read only for the debug log.
     */
    @Override
    @NotNull
    public XmlRdtError isPulledChassisHasPlan(@NotNull final Container inPulledChassisOrContainer, @NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("check if truck has trailer attached %s",inChe.getCheECState().isTrailerAttached()));
        }
        // Refusal here needs both conditions: a container with a chassis id passes, and so does
        // chassis-like equipment with a blank chassis field.
        if (StringUtils.isBlank(inPulledChassisOrContainer.getChassis()) && !inPulledChassisOrContainer.isChassisLike()) {
            XmlRdtError xmlRdtError;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("swap failed pulled container %s is not mounted on chassis %s", inPulledChassisOrContainer.getEquipmentId(), inPulledChassisOrContainer.getChassis()));
            }
            xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, inPulledChassisOrContainer.getEquipmentId());
            return xmlRdtError;
        }
        // The lookup is keyed by the pulled unit's own equipment id, so a pulled chassis yields
        // the containers mounted on it.
        final List<Container> containerList = ChassisOperations.getContainersFromChassis(inPulledChassisOrContainer.getEquipmentId(), inContext);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("pulled equipment is chassis like %s has mounted containers %s", inPulledChassisOrContainer.isChassisLike(), containerList.isEmpty()));
        }
        // Only the first mounted container's work instructions are consulted; with nothing mounted
        // this list is empty.
        List<WorkInstruction> pulledUnitWorkInstructions = !containerList.isEmpty() ? containerList.get(0).getActiveWorkInstructionsByMoveStageAndMoveNumber(inContext) : Collections.<WorkInstruction>emptyList();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("check container has plan %s", pulledUnitWorkInstructions.isEmpty()));
        }
        // The chassis' own instructions are fetched only when nothing is mounted, so at most one
        // of the two lists comes from a real lookup.
        List<WorkInstruction> pulledChassisWorkInstructions = containerList.isEmpty() ? inPulledChassisOrContainer.getActiveWorkInstructionsByMoveStageAndMoveNumber(inContext) : Collections.<WorkInstruction>emptyList();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("check chassis has plan %s", pulledChassisWorkInstructions.isEmpty()));
        }
        XmlRdtError xmlRdtError;
        // For example, a bare chassis with no mounted containers and no active work instructions
        // leaves both lists empty and is refused; one instruction on either source is enough to
        // pass.
        if (pulledUnitWorkInstructions.isEmpty() && pulledChassisWorkInstructions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pulledUnitWorkInstructions found empty %s hence not able to swap the pulled equipment %s", pulledUnitWorkInstructions.size(), inPulledChassisOrContainer.getEquipmentId()));
            }
            xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_FOR_JOB, null, inPulledChassisOrContainer.getEquipmentId());
            return xmlRdtError;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("dispatched equipment is able to swap with pulled equipment %s ", inPulledChassisOrContainer.getEquipmentId()));

        }
        // Unlike the refusals, the OK result carries no equipment id.
        return XmlRdtError.create(XmlRdtErrorCode.OK, null);
    }

    private static final Logger LOGGER = Logger.getLogger(PullNotAllowedChassisValidator.class);
}
