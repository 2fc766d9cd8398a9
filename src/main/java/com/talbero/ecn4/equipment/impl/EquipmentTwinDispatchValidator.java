package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.equipment.api.IEquipmentTwinDispatchValidator;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Collection;
import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * EquipmentTwinDispatchValidator validation for twin out moves
 *
 */
public class EquipmentTwinDispatchValidator extends AbstractEquipmentTwinDispatchValidator implements IEquipmentTwinDispatchValidator {

    /**
     * Reference validator which checks the following conditions to allow twin dispatch:<ul>
     * <li>Checks if the pair of containers is allowed to twin based on Container.isTwinHazardDispatchAllowed property</li>
     * <li>Reefer property check is disabled by setting ALLOW_TWIN_REEFER_DISPATCH</li></ul>
     *
     * @param inFirstContainer the first Container being selected
     * @param inSecondContainer the second Container being selected
     */
    @Override
    public void validateEquipmentType(@NotNull Container inFirstContainer, @NotNull Container inSecondContainer, WorkInstruction inWorkInstruction) throws XmlRdtStateTransitionException {

        // Containers already on trucks skip both the hazard check and the reefer check.
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inFirstContainer.getLocType()) && AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inSecondContainer.getLocType())) {
            //Skip all validation if both containers are already on trucks
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skipping  validation of Twin equipment dispatch, Since the jobs are in truck already"));
            }
            return;
        }
        String error = "";
        // Both containers are checked; if both disallow twinning, the message names only the
        // second.
        for (Container container : new Container[]{inFirstContainer, inSecondContainer}) {
            if (!container.isTwinHazardDispatchAllowed(getContext())) {
                error = String.format("the containers. %s does not allow twining.", container.getNaturalKey());
            }
        }

        // The empty string means no failure, so the exception is raised only when a container
        // refused.
        if (error.length() > 0) {
            XmlRdtError xmlError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED_UNKNOWN_REASON, null, error);
            throw new XmlRdtStateTransitionException(xmlError, true);
        }

        // check reefer mismatch unless twin reefer dispatch is allowed
        boolean allowTwin = getContext().getAppSettings().getSetting("com.talbero.ecn4.equipment.ALLOW_TWIN_REEFER_DISPATCH")
                .booleanValue(false);
        // When the setting is absent it defaults to false, so the reefer check runs unless
        // explicitly enabled.
        if (!allowTwin) {
            // XOR fails only when exactly one container is a reefer; two reefers or two
            // non-reefers pass.
            if (!OUTBOUND_MOVE.contains(inWorkInstruction.getMoveKindEnum()) //Do not do reefer check for outbound containers
                    && inFirstContainer.isReefer() ^ inSecondContainer.isReefer()) {
                for (Container container : new Container[]{inFirstContainer, inSecondContainer}) {
                    if (container.isReefer()) {
                        error = String.format("the containers. %s is a reefer, the other is not.", container.getNaturalKey());
                    }
                }
                XmlRdtError xmlError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED_UNKNOWN_REASON, null, error);
                throw new XmlRdtStateTransitionException(xmlError, true);
            }
        } else {
            // Logged at warn on every validation while the setting is enabled.
            LOGGER.warn("Reefer check is set to be true");
        }

    }

    /**
     * Moves of these kinds skip the reefer mismatch check.
     */
    public static final Collection<WorkInstructionMoveKind> OUTBOUND_MOVE = EnumSet.of(WorkInstructionMoveKind.LOAD,
            WorkInstructionMoveKind.RLOD, WorkInstructionMoveKind.DLVR);

    @NotNull
    private final static Logger LOGGER = Logger.getLogger(AbstractEquipmentTwinDispatchValidator.class);

}
