package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Optional;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PulledData;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition condition that is decided on a pull message from a CHE. It gathers the unit keys
 * involved in the pull, builds PulledData, and returns the result of isSwappable. Any checks that
 * return early yield false.
 */
public class IsPulledSwapNotAllowedCondition extends AbstractStateTransitionCondition {

    /**
     * Determine if the current message is being transitioned from the specified state to the specified state. If the goal
     * is to just specify within a state who the next states could be, then set inTo to null.
     *
     * @param inFrom  The state from which the system is transitioning
     * @param inTo    The state to which the system is transitioning
     * @param inStateContext context properties that supply key data needed for the decision
     * @return true if the transition can / should occur, false otherwise
     */
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull IStateContext inStateContext) {


        // The CONTEXT and MESSAGE attributes, the CHE tag and the CHE name are all required. If
        // any is missing, the method throws instead of returning false.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        if (message.getChe() == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE tag information has not been supplied.");
        }
        CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
        }
        //Load actual pull and get all the units in CHE
        List<String> unitKeys = new ArrayList<String>();
        //collect the primary units at the pull position
        String pullPosition = getPositionFromPullMessage(message.getChe());
        if (pullPosition != null) {

            AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(context) {
                @Override
                protected void run(@NotNull ActionResult<List<Container>> inResult) {
                    ContainerHandler containerHandler = new ContainerHandler(context);
                    List<Container> cntrList = containerHandler.getPrimaryUnitsFromLocSlot(pullPosition, context);
                    inResult.setResultValue(cntrList);
                }
            };
            ActionResult<List<Container>> actionResult = action.execute();
            List<Container> primaryUnitsInPos = actionResult.getResultValue();
            // A null list from the read action adds no keys. It does not raise an error.
            if (primaryUnitsInPos != null) {
                for (Container primaryUnit : primaryUnitsInPos) {
                    unitKeys.add(primaryUnit.getEquipmentId());
                }
            }
        }
        //get all units at the time of pull from rdt message
        List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
        for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits) {
            // Message units with a blank equipment id are skipped.
            if (StringUtils.isNotBlank(xmlRdtUnit.getEquipmentId())) {
                unitKeys.add(xmlRdtUnit.getEquipmentId());
            }
        }
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        // handle PDS chassis pull request by position
        if (unitKeys.isEmpty()) {
            // Chassis ids from the CHE positions are used only when neither the pull position nor
            // the message units gave any key. An id is added only if it is not blank and resolves
            // to a known container.
            for (XmlRdtPosition position : xmlRdtPositions) {
                String chassisID = position.getChassisID();
                if (StringUtils.isNotBlank(chassisID) && ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context) != null) {
                    unitKeys.add(chassisID);
                }
            }
        }
        CheHandler cheHandler = new CheHandler(context);
        Che itv = cheHandler.getChe(message.getChe());
        // The trailer state is only logged. It does not affect the decision.
        boolean isTrailerAttached = itv.getCheECState().isTrailerAttached();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("trailer status for %s is %s", itv.toLogString(), isTrailerAttached));
        }
        // The keys are gathered in a fixed order: primary units at the pull position, then message
        // units, then position chassis. The same id can appear more than once, for example when a
        // message unit also sits at the pull position.
        PulledData pulledData = PulledData.getPulledData(itvName, unitKeys, context);
        //validate for intended unit with pulled unit
        boolean isSwappAllowed = isSwappable(pulledData, context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("validate for swappable  %s ", isSwappAllowed));
        }
        return isSwappAllowed;
    }

    /**
     * Returns if swap is allowed for the pulled data
     *
     * @param inPulledData PulledData for transaction
     * @param inContext    Context instance
     * @return true if swap allowed
     */
    private boolean isSwappable(PulledData inPulledData, IEcn4Context inContext) {
        if (!isValidPulledData(inPulledData)) {
            return false;
        }
        // If no container in transaction, cannot perform a swap. It is a straight pull
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        // The get(0) calls cannot fail on an empty list, because isValidPulledData has already
        // required at least one pulled unit. Only the first pulled unit is examined.
        Container pulledContainer = unitToSwap.isAContainer() ? (Container) unitToSwap : null;
        if (pulledContainer == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No container pull, nothing to swap");
            }
            return false;
        }
        // There is a container pull in transaction and a WI is also assigned. swapping needs to be checked
        IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
        // isValidPulledData guarantees exactly one dispatched unit, so index 0 is that unit.
        Container dispatchedContainer = dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
        if (dispatchedContainer == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No intended container, nothing to swap");
            }
            return false;
        }

        // If the carrying CHE cannot be resolved from the pulled data, the swap is refused and an
        // error is logged.
        Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
        if (carryChe == null) {
            LOGGER.error(String.format(
                    "Pulling CHE cannot be determined from CheNaturalKey %s",
                    inPulledData.getChe()));
            return false;
        }

        // If the intended movement matches pulled then proceed.
        // The transaction is a swap, pull intended move and later the PDS will detect the
        // move matches intended, and proceed.
        if (dispatchedContainer.equalsByKey(pulledContainer)) {
            // Here the dispatched and pulled units are the same unit, and the outcome is reversed.
            // If the pulled unit is not chassis-like, or no other CHE holds it, the result is
            // false. The result is true only when isChassisPulledAttachedAllowed refuses, for
            // example when another CHE is already attached to the pulled chassis.
            if (isChassisPulledAttachedAllowed(inContext, carryChe, pulledContainer)) {
                return false;
            } else {
                return true;
            }
        }
        //Pulling dispatched chassis with other container, proceed to pull
        Container dispatchedUnitChassis = getAssociatedContainerChassis(dispatchedContainer, inContext);
        Container pulledUnitChassis = getAssociatedContainerChassis(pulledContainer, inContext);
        // A dispatched container with no resolvable chassis never matches here, even when the
        // pulled side also has none.
        if (dispatchedUnitChassis != null && dispatchedUnitChassis.equals(pulledUnitChassis)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "... Pulling dispatched chassis %s, nothing to swap",
                        dispatchedUnitChassis.getEquipmentId()));
            }
            return false;
        }

        //A container and laden chassis pull, dispatched another container and laden chassis to same yard destination
        String dispatchedChassisID = dispatchedContainer.getChassis();
        String pulledChassisID = inPulledData.getChassisId();
        // Matching is by chassis id string. A blank dispatched chassis id skips this case, so a
        // blank pulled chassis id cannot match.
        if (dispatchedContainer.isAContainer() && StringUtils.isNotBlank(dispatchedChassisID) && dispatchedChassisID.equals(pulledChassisID)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("dispatched container %s and pulled laden container %s are same", dispatchedContainer.getEquipmentId(), inPulledData.getChassisId()));
            }
            return false;
        }
        // No container move and no chassis container move but dispatched chassis move is there
        // assign different chassis and proceed to gate
        // If no such chassis plan, proceed to chassis move
        if (inPulledData.getPulledWorkInstructions().isEmpty() && StringUtils.isNotBlank(pulledChassisID) && !inPulledData.getDispatchedUnits().isEmpty()) {
            //No Container pull but Dispatch Container to be pulled --
            //Possible uloaded container taken out of chassis
            if (canSwapBareChassis(carryChe, pulledContainer, dispatchedContainer, inContext)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Can swap pulled bare chassis %s with %s ", pulledContainer.getEquipmentId(),
                            dispatchedUnitChassis != null ? dispatchedUnitChassis.getEquipmentId() : "<bad chassis>"));
                }
                return false;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("proceed to park the chassis %s which has no plan ", inPulledData.getChassisId()));
                }
                return true;
            }
        }

        // Safeguard against swapping container with FAKE Chassis move
        if ((dispatchedContainer.isChassisLike() && !pulledContainer.isChassisLike())
                || (!dispatchedContainer.isChassisLike() && pulledContainer.isChassisLike())) {
            // A chassis-like unit is never swapped for a non-chassis unit, or the reverse. This
            // mismatch returns true.
            LOGGER.warn(String.format(
                    "...Trying to swap %s for %s which is a not supported case",
                    dispatchedContainer.toLogString(), pulledContainer.toLogString()));
            return true;
        }

        // Don't bother with checking for the assigned chassis. If swapping,
        // the possible assigned chassis will be available for swapping
        return false;
    }

    /**
     * @param inChe            Reference to carry CHE
     * @param inSwapChassis    Reference chassis being used
     * @param inDispatchedContainer  Container dispatched for the move
     * @return true if the chassis can be swapped
     */
    private boolean canSwapBareChassis(@NotNull final Che inChe, @NotNull final Container inSwapChassis, @NotNull final Container inDispatchedContainer, @NotNull final IEcn4Context inContext) {
        // The dispatched container must be bare: unit combo 0 and an empty chassis id. Either a
        // nonzero combo or any chassis id blocks the swap.
        if (inDispatchedContainer.getUnitCombo() != 0 || !StringUtils.isEmpty(inDispatchedContainer.getChassis())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Dispatched container %s is mounted (chassis=%s / unit combo=%d) - cannot swap", inDispatchedContainer.getEquipmentId(), inDispatchedContainer.getChassis(), inDispatchedContainer.getUnitCombo()));
            }
            return false;
        }

        // Safegard against the chassis being mounted to another container
        if (inSwapChassis.getUnitCombo() != 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Swap chassis %s is mounted (unit combo=%d) - cannot swap", inSwapChassis.getEquipmentId(), inSwapChassis.getUnitCombo()));
            }
            return false;
        }

        // Safeguard against the case where the swap chassis has an active plan
        AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                WorkInstruction wi = inSwapChassis.getActiveWorkInstruction(inContext);
                inResult.setResultValue(wi);
            }
        };
        ActionResult<WorkInstruction> actionResult = readAction.execute();
        // Errors from the read action are rethrown here. They are not read as "no active plan".
        actionResult.throwExceptionIfExists();
        WorkInstruction chassisWI = actionResult.getResultValue();
        if (chassisWI != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Swap (%s) chassis has an active plan %s - cannot swap", inSwapChassis.getEquipmentId(), chassisWI.toLogString()));
            }
            return false;
        }

        // A false result here means the CHE is null, or another CHE is attached to this chassis.
        if (!isChassisPulledAttachedAllowed(inContext, inChe, inSwapChassis)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Swap(%s) chassis is attached to another truck - cannot swap", inSwapChassis.getEquipmentId()));
            }
            return false;
        }
        EcOperations ecOperations = new EcOperations(inContext);
        List<WorkInstruction> wiList = ecOperations.getCheWorkInstructions(inChe);
        String chassisId = inSwapChassis.getEquipmentId();
        // With an empty chassis id, both the plan lookup and the pull validation are skipped, and
        // the method returns true.
        if (!StringUtils.isEmpty(chassisId)) {
            WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
            Optional<List<WorkInstruction>> nextWorkInstructions = workInstructionHandler.getWorkInstructionsForGivenChassis(chassisId);
            //check for pull chassis is any previous move exist or not
            if (nextWorkInstructions.isPresent()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(
                            "CHE %s has pulled chassis %s with existing plans - cannot swap",
                            inChe.getFullName(), inSwapChassis.getEquipmentId()));
                }
                return false;
            }
            XmlRdtError error = ChassisOperations.getValidChassisForPull(chassisId, inChe, wiList, inContext);
            // Any code other than OK rejects the swap. As a side effect, the error is also shown
            // to the CHE user.
            if (XmlRdtErrorCode.OK.getId() != error.getId()) {
                XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), error, inContext);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(
                            "Swap chassis %s pulled by CHE %s *cannot* be swapped for use  with dispatched container %s",
                            inSwapChassis.getEquipmentId(), inChe.getFullName(), inDispatchedContainer.getEquipmentId()));
                }
                return false;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "Swap chassis %s pulled by CHE %s can be swapped for use with dispatched container %s",
                    inSwapChassis.getEquipmentId(), inChe.getFullName(), inDispatchedContainer.getEquipmentId()));
        }
        return true;
    }


    /**
     * Checks the validity of PullData (if there is only one unit to be pulled, and another to be dispatched)
     *
     * @param inPulledData
     * @return true if the data is practical for handling chassis housekeeping
     */
    private boolean isValidPulledData(PulledData inPulledData) {
        // The rules are checked in this order: at most one pulled work instruction, exactly one
        // dispatched unit, and at least one pulled unit. Breaking any rule makes isSwappable
        // return false.
        if (inPulledData.getPulledWorkInstructions().size() > 1) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");
            return false;
        }
        if (inPulledData.getDispatchedUnits().isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");
            }
            return false;
        }
        if (inPulledData.getDispatchedUnits().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis housekeeping move");
            }
            return false;
        }
        if (inPulledData.getPulledUnits().size() == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No units to pull, nothing to swap");
            }
            return false;
        }
        return true;
    }


    /**
     * Return false -if other CHE is pulled chassis already attached to ITV
     *
     * @param inContext          IContetxt Instance
     * @param inCarryChe         Carrying Che instance
     * @param inPulledContainer  Pulled Container
     * @return boolean return if swap allowed
     */
    private boolean isChassisPulledAttachedAllowed(@NotNull final IEcn4Context inContext, @Nullable final Che inCarryChe, @NotNull final Container inPulledContainer) throws IllegalStateException {
        // A null carry CHE always refuses.
        if (inCarryChe == null) {
            LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
            return false;
        }
        // Only chassis-like units are checked for another attached CHE. Any other unit with a
        // non-null CHE passes.
        if (inPulledContainer.isChassisLike()) {
            CheNaturalKey cheNaturalKey = getOtherCheAttachedToChassis(inContext, inPulledContainer, inCarryChe);
            if (cheNaturalKey != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(
                            "Pulled chassis %s is already being used",
                            inPulledContainer.getEquipmentId()));
                }
                return false;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("....Pulling dispatched container");
        }
        return true;
    }


    /**
     * Checks if a CHE other than the carrying CHE is attached to the pulled chassis.
     *
     * @param inContext          context instance
     * @param inPulledContainer  Pulled chassis
     * @param inCarryChe         Carrying Che instance
     * @return natural key of the other CHE attached to the chassis, or null if there is none
     */
    @Nullable
    private CheNaturalKey getOtherCheAttachedToChassis(IEcn4Context inContext, final Container inPulledContainer, final Che inCarryChe) {
        AbstractAction<CheNaturalKey> abstractAction = new AbstractReadAction<CheNaturalKey>(inContext) {
            @Override
            protected void run(ActionResult<CheNaturalKey> inResult) {
                CheNaturalKey cheNaturalKey = ChassisOperations.otherCheAttachedToChassis(inCarryChe, inPulledContainer.getNaturalKey(), inContext);
                inResult.setResultValue(cheNaturalKey);
            }
        };
        ActionResult<CheNaturalKey> actionResult = abstractAction.execute();
        actionResult.throwExceptionIfExists();
        // The result is null when no other CHE is attached. Exceptions from the read are rethrown.
        return actionResult.getResultValue();
    }


    /**
     * Handles PDS chassis pull by position
     *
     * @param inXmlRdtChe incoming rdt che message
     * @param inContext   Context instance
     * @param inChe       che instance
     * @return String containing chassis id
     */
    @Nullable
    protected String handlePDSChassisPullByPosition(final XmlRdtChe inXmlRdtChe, IEcn4Context inContext, @NotNull Che inChe) {
        List<XmlRdtPosition> xmlRdtPositions = inXmlRdtChe.getPositions();
        List<XmlRdtContainer> xmlContainerList = inXmlRdtChe.getContainers();

        if (xmlRdtPositions.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Pull message did not contain che position %s elements", xmlRdtPositions));
        }
        if (xmlContainerList.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Pull message did not contain container position %s elements", xmlContainerList));
        }

        // Only the first position element and the first container element are used. The rest are
        // ignored.
        XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
        XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
        XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null;

        final String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;
        final String containerPositionValue = xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName() : null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("che position value %s and container position value %s in PDS pull message", chePositionValue, containerPositionValue));
        }

        AbstractAction<String> readAction = new AbstractReadAction<String>(inContext) {
            @Override
            protected void run(ActionResult<String> inResult) {
                //Null checks for <pos> and <container><pos> in PDS message
                if (chePositionValue == null && containerPositionValue == null) {
                    LOGGER.warn(String.format("PDS pull on %s has null position", inChe.toLogString()));
                    inResult.setResultValue(null);
                    return;
                }
                // The CHE position takes precedence over the container position. At least one of
                // the two is non-null at this point.
                final String positionName = chePositionValue != null ? chePositionValue : containerPositionValue;
                if (positionName.isEmpty()) {
                    LOGGER.warn(String.format("PDS pull on %s has empty position value", inChe.toLogString()));
                    inResult.setResultValue(null);
                    return;
                }
                // check for no slot and return null
                Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(positionName);
                // A NO_SLOT position sets a user message, while an invalid yard slot is only
                // logged. Both return null.
                if (m.matches()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Cannot resolve chassis from NO_SLOT");
                    }
                    inResult.setResultValue(null);
                    XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION, null, positionName), inContext);
                    return;
                }
                // check for invalid position
                EcOperations ecOperations = new EcOperations(inContext);
                if (!ecOperations.isValidYardSlotPosition(positionName)) {
                    LOGGER.error(String.format("%s is a invalid yard slot", positionName));
                    inResult.setResultValue(null);
                    return;
                }
                List<Container> chassisList = ChassisOperations.getChassisListFromPosition(positionName, inContext);
                if (chassisList.isEmpty() && LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("PDS pull from location %s no chassis found ", positionName));
                }
                // The method resolves only when exactly one chassis is at the position. With zero
                // or several chassis it returns null, because the choice would be ambiguous.
                if (chassisList.size() == 1) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("PDS pull from location %s found one chassis %s ", positionName, chassisList.get(0).getEquipmentId()));
                    }
                    inResult.setResultValue(chassisList.get(0).getEquipmentId());
                    return;
                }
                inResult.setResultValue(null);
            }
        };

        ActionResult<String> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        String retval = actionResult.getResultValue();
        return retval;
    }

    /**
     * Returns currently associated chassis.
     *
     * @param inContainer        Container to find chassis against
     * @return Chassis container
     */
    @Nullable
    private Container getAssociatedContainerChassis(@NotNull final Container inContainer, @NotNull IEcn4Context inContext) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        AbstractAction<Container> action = new AbstractReadAction<Container>(inContext) {
            @Override
            protected void run(ActionResult<Container> inResult) throws XmlRdtStateTransitionException {
                // A chassis-like unit is treated as its own chassis, using its current version.
                if (inContainer.isChassisLike()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Unit container %s is a chassis type", inContainer.getEquipmentId()));
                    }
                    inResult.setResultValue(containerHandler.getRequiredCurrentVersion(inContainer));
                    return;
                }
                // For a container, the mounted chassis comes first. The assigned chassis of its
                // first next work instruction is used only as a fallback.
                Container mountedChassis = ChassisOperations.getAttachedChassis(inContainer.getChassis(), inContext);
                if (mountedChassis != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Unit container %s is mounted on chassis %s", inContainer.getEquipmentId(), mountedChassis.getEquipmentId()));
                    }
                    inResult.setResultValue(containerHandler.getRequiredCurrentVersion(mountedChassis));
                    return;
                }
                List<Container> currentContainers = new ArrayList<Container>();
                currentContainers.add(containerHandler.getRequiredCurrentVersion(inContainer));
                List<WorkInstruction> workInstructions = containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);
                if (!workInstructions.isEmpty()) {
                    WorkInstruction wi = workInstructions.get(0);
                    // The assigned chassis id may not resolve, and then the result is null. If
                    // there is no next work instruction at all, no value is set and the result is
                    // also null.
                    Container assignedChassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(wi.getAssignedChassId()));
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(
                                "Unit container %s has work instruction %s with assigned chassis %s",
                                inContainer.getEquipmentId(), wi.toLogString(), assignedChassis == null ? "none" : assignedChassis.getEquipmentId()));
                    }
                    inResult.setResultValue(assignedChassis);
                }
            }
        };
        ActionResult<Container> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Container chassis = actionResult.getResultValue();
        return chassis == null ? null : chassis;
    }

    private static final Logger LOGGER = Logger.getLogger(IsPulledSwapNotAllowedCondition.class);
}
