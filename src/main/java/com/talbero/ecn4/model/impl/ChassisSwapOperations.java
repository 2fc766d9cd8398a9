package com.talbero.ecn4.model.impl;

import com.google.common.base.Optional;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides chassis swap functionality:
 *
 * <ul>
 *     <li>Decide if two chassis can be swapped: an unplanned bare chassis with a planned bare chassis</li>
 *     <li>Swap between two chassis: an unplanned bare chassis with a planned bare chassis</li>
 * </ul>
 *
 */
public final class ChassisSwapOperations extends ChassisOperations {

    /**
     * Checks validity of the chassis swap, if 2 chassis can swap.
     *
     * @param inChe Che to check against. Cannot be null.
     * @param inSwapChassis The chassis to swap with dispatched chassis. Cannot be null.
     * @param inDispatchedChassis The dispatched chassis. Can be null.
     * @param inContext Current Ecn4 context. Cannot be null.
     * @return True, if both chassis can swap; false, otherwise, including cases when non-fatal error(s) occurred.
     */
    public static boolean canSwapBareChassisWithDispatchedChassis(@NotNull Che inChe, @NotNull Container inSwapChassis,
                                                                  @Nullable Container inDispatchedChassis, @NotNull IEcn4Context inContext) {

        if (!isUnplannedBareChassis(inSwapChassis, inContext)) {
            return false;
        }

        if (inDispatchedChassis == null || !isPlannedBareChassis(inDispatchedChassis, inContext)) {
            return false;
        }

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        final Optional<List<WorkInstruction>> dispatchChassisWIs =
                workInstructionHandler.getWorkInstructionsForGivenChassis(inDispatchedChassis.getEquipmentId());
        // An absent Optional means no work instructions reference the dispatched chassis, so there
        // is nothing to validate against and the swap is refused.
        if (dispatchChassisWIs != null && dispatchChassisWIs.isPresent()) {
            final List<WorkInstruction> wiList = dispatchChassisWIs.get();
            // A present Optional holding a null list is treated the same as an absent one rather
            // than passed on to the pull validation.
            if (wiList == null) {
                return false;
            }

            // Both prechecks passed, so what remains is whether the existing pull validation
            // accepts the swap chassis for the dispatched chassis's work instructions on this CHE.
            // Any error code other than OK makes the answer false without throwing.
            final XmlRdtError xmlRdtError = ChassisOperations.getValidChassisForPull(inSwapChassis.getEquipmentId(),
                    inChe, wiList, inContext);
            if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
                return false;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Swap chassis %s can be swapped with dispatched chassis %s",
                        inSwapChassis.getEquipmentId(), inDispatchedChassis.getEquipmentId()));
            }

            return true;
        }
        return false;
    }

    /**
     * Swaps the chassis.
     *
     * @param inSwapChassis Chassis to swap. Cannot be null.
     * @param inDispatchedChassis The dispatched chassis. Cannot be null.
     * @param inContext Current Ecn4 context. Cannot be null.
     * @throws Ecn4Exception Is thrown when the chassis cannot be swapped.
     */
    @Nullable
    public static void swapBareChassisWithDispatchedChassis(final Container inSwapChassis,
                                                            final Container inDispatchedChassis,
                                                            final IEcn4Context inContext) throws Ecn4Exception {

        if (!isUnplannedBareChassis(inSwapChassis, inContext)) {
            throw new Ecn4Exception("Swap chassis has active plans");
        }

        if (!isPlannedBareChassis(inDispatchedChassis, inContext)) {
            throw new Ecn4Exception("Dispatch chassis has no active plans");
        }

        // The active work instruction is read inside a read action against the current version of
        // the dispatched chassis. The instance passed in may be stale by the time the swap runs.
        final AbstractReadAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(final ActionResult<WorkInstruction> inResult) {
                final ContainerHandler containerHandler = new ContainerHandler(inContext);
                final Container currentDispatchedChassis = containerHandler.getCurrentVersion(inDispatchedChassis);
                // A missing current version or a missing active plan leaves the result value null.
                // That null is turned into the "no active plan" exception below, not into an
                // action failure.
                if (currentDispatchedChassis == null) {
                    return;
                }

                final WorkInstruction dispatchedChassisWI = currentDispatchedChassis.getActiveWorkInstruction(inContext);
                if (dispatchedChassisWI == null) {
                    return;
                }

                inResult.setResultValue(dispatchedChassisWI);
            }
        };

        // The plan checks above ran on the caller's instance, while this read uses the current
        // version, so the plan may have disappeared in between.
        final ActionResult<WorkInstruction> actionResult = action.execute();

        // A failed read is logged with its cause and rethrown as an Ecn4Exception, so callers see
        // a single exception type for every failure path.
        if (actionResult.hasException()) {
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage("Retrieval of dispatched chassis WI failed", actionException),
                    actionException);
            throw new Ecn4Exception("Retrieval of dispatched chassis WI failed", actionException);
        }

        final WorkInstruction dispatchedWI = actionResult.getResultValue();
        if (dispatchedWI == null) {
            throw new Ecn4Exception("Dispatch chassis has no active plan");
        }

        final SwapOperations swpOperations = new SwapOperations(inContext);
        // A non-null error from swapChassis means the swap was rejected, and its description
        // becomes the exception message. A null return is the only success path.
        final XmlRdtError swappableError = swpOperations.swapChassis(dispatchedWI, inSwapChassis, inContext);
        if (swappableError != null) {
            throw new Ecn4Exception(swappableError.getDescription());
        }
    }

    /**
     * Checks if the chassis is bare: chassis-like, not mounted and not attached to an ITV, irrespective of its
     * assignment to plans.
     *
     * @param inChassis The chassis to be tested - cannot be null.
     * @return True, if the chassis is bare; false otherwise.
     */
    public static boolean isBareChassis(@NotNull Container inChassis, @NotNull IEcn4Context inContext) {

        // is not chassis-like?
        if (!inChassis.isChassisLike()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Equipment %s is not chassis-like - not a bare chassis",
                        inChassis.getEquipmentId()));
            }

            return false;
        }

        // is mounted?
        if (inChassis.getUnitCombo() != 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis %s is mounted (unit combo=%d) - not a bare chassis",
                        inChassis.getEquipmentId(), inChassis.getUnitCombo()));
            }
            return false;
        }

        String inChassisId = inChassis.getEquipmentId();

        // in tow?
        final Che chassisITV = getConnectedItvToAGivenChassis(inChassisId, inContext);
        if (chassisITV != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis %s is attached to ITV %s - not a bare chassis",
                        inChassis.getEquipmentId(), chassisITV.getFullName()));
            }

            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Chassis %s is a bare chassis", inChassis.getEquipmentId()));
        }
        return true;
    }

    /**
     * Checks if the chassis is bare and if it has no active plans nor has other plans referring to it as WIAC.
     *
     * @param inChassis The chassis to be tested - cannot be null.
     * @return True, if the chassis is an unplanned bare chassis; false otherwise.
     */
    public static boolean isUnplannedBareChassis(@NotNull Container inChassis, @NotNull final IEcn4Context inContext) {
        if (!isBareChassis(inChassis, inContext)) {
            return false;
        }

        // is planned (as active)?
        final AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                final WorkInstruction wi = inChassis.getActiveWorkInstruction(inContext);
                inResult.setResultValue(wi);
            }
        };
        ActionResult<WorkInstruction> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        final WorkInstruction chassisWI = actionResult.getResultValue();
        if (chassisWI != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis %s has an active plan - not an unplanned bare chassis",
                        inChassis.getEquipmentId()));
            }

            return false;
        }

        String chassisId = inChassis.getEquipmentId();

        // is WIAC for other plans?
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        final Optional<List<WorkInstruction>> chassisAssignedWIs =
                workInstructionHandler.getWorkInstructionsForGivenChassis(chassisId);
        // Unlike canSwapBareChassisWithDispatchedChassis, this result is not null-checked, so the
        // handler is expected to return a non-null Optional here.
        if (chassisAssignedWIs.isPresent()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis %s is the WIAC for other plans - not an unplanned bare chassis",
                        inChassis.getEquipmentId()));
            }

            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Chassis %s is an unplanned bare chassis", inChassis.getEquipmentId()));
        }
        return true;
    }

    /**
     * Checks if the chassis is bare and if it has an active plan. Whether other plans refer to it as WIAC is only
     * logged.
     *
     * @param inChassis The chassis to be tested - cannot be null.
     * @return True, if the chassis is currently assigned to a plan; false otherwise.
     */
    public static boolean isPlannedBareChassis(@NotNull Container inChassis, @NotNull IEcn4Context inContext) {
        if (!isBareChassis(inChassis, inContext)) {
            return false;
        }

        // This read mirrors the one in isUnplannedBareChassis. An exception from the read
        // propagates instead of giving false.
        final AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                final WorkInstruction wi = inChassis.getActiveWorkInstruction(inContext);
                inResult.setResultValue(wi);
            }
        };
        final ActionResult<WorkInstruction> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        final WorkInstruction chassisWI = actionResult.getResultValue();
        // Having an active plan is the only condition beyond bareness that decides the result.
        if (chassisWI == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis %s does not have an active plan - not a planned bare chassis",
                        inChassis.getEquipmentId()));
            }

            return false;
        }

        String chassisId = inChassis.getEquipmentId();

        // is WIAC for other plans?
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

        final Optional<List<WorkInstruction>> chassisAssignedWIs =
                workInstructionHandler.getWorkInstructionsForGivenChassis(chassisId);
        // Not being the WIAC of other plans is only logged. Despite the message, the method still
        // goes on to return true.
        if (!chassisAssignedWIs.isPresent()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis %s is not the WIAC for other plans - not a planned bare chassis",
                        inChassis.getEquipmentId()));
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Chassis %s is a planned bare chassis", inChassis.getEquipmentId()));
        }
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(ChassisSwapOperations.class);
}
