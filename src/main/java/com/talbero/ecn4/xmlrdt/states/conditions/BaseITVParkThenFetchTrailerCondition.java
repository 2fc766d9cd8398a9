/*
 * Decides whether a CHE should go and fetch a parked trailer rather than keep the one it has.
 * accept first throws if the request attributes or the CHE name are missing. It then looks up the
 * CHE and refuses unless the CHE is attached to a specific trailer with a non-blank chassis id. A
 * read action then checks the current work assignment's first work instruction: it must have an
 * assigned chassis, and its unit must be a container that is neither chassis-like nor married. Any
 * failed business check logs the reason and returns false rather than throwing.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This condition right now only validates if we are on a speciifc chassis and the parked trailer should be fetched rather than same Trailer of previous assignment
 *
 */
public abstract class BaseITVParkThenFetchTrailerCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        // Missing request attributes or a missing CHE name are treated as errors and throw
        // IllegalArgumentException; the business checks further down only return false.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name is invalid during dispatch");
        }
        final Che che = Ecn4Util.lookupChe(cheName, context);

        final CheECState cheECState = che.getCheECState();
        // Only a CHE already attached to a specific trailer can be sent to fetch a parked one; in
        // every other case the transition is refused, logged only at debug level.
        if (!cheECState.isAttachedToSpecificTrailer()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("che %s is not attached to a specific chassis ", che.getFullName()));
            }
            return false;
        }

        final String chassisId = che.getECState().getAttachedChassisId();
        // A specific attachment without a chassis id is logged as an error but still only refuses
        // the transition.
        if (StringUtils.isBlank(chassisId)) {
            LOGGER.error(String.format("che %s does not have an expected chassis reference", che.getFullName()));
            return false;
        }

        if (!shouldFetchChassisAfterParkChassis(che, context)) {
            return false;
        }

        return true;
    }

    /**
     * The work-model lookups run inside an AbstractReadAction. Each early exit in run sets false
     * before returning, so a value is always present when run completes normally. Any exception
     * raised inside run is passed to throwExceptionIfExists before the Boolean is read.
     */
    private boolean shouldFetchChassisAfterParkChassis(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {

        final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {

            @Override
            protected void run(final @NotNull ActionResult<Boolean> inResult) {
                final WorkAssignment wa = inChe.getCurrentWorkAssignment(inContext);
                if (wa == null) {
                    LOGGER.debug(String.format("Che %s does not have a work assignment - don't fetch chassis", inChe.getFullName()));
                    inResult.setResultValue(false);
                    return;
                }
                final WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
                if (wi == null) {
                    LOGGER.error(String.format("Cannot determine work instruction from Che %s work assignment %s - don't fetch chassis", inChe.getFullName(), wa
                            .toLogString()));
                    inResult.setResultValue(false);
                    return;
                }
                // StringUtils.isEmpty only rejects null and "", so a whitespace-only chassis id
                // passes this check.
                if (StringUtils.isEmpty(wi.getAssignedChassId())) {
                    LOGGER.debug(String.format("Che %s work instruction %s does not have an assigned chassis - don't fetch chassis", inChe.getFullName(), wi
                            .toLogString()));
                    inResult.setResultValue(false);
                    return;
                }

                if (!shouldUnitRequireChassisFetch(wi, inChe)) {
                    inResult.setResultValue(false);
                    return;
                }

                LOGGER.info(String.format("Che %s work instruction %s has assigned chassis %s to fetch", inChe.getFullName(), wi.toLogString(), wi
                        .getAssignedChassId()));
                inResult.setResultValue(true);

            }
        };

        final ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * A unit qualifies only if it exists, is a container, is not chassis-like and is not married.
     */
    private boolean shouldUnitRequireChassisFetch(@NotNull WorkInstruction inWorkInstruction, @NotNull final Che inChe) {

        final IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            LOGGER.error(String.format("Cannot determine container from Che %s work instruction %s - don't fetch chassis", inChe.getFullName(), inWorkInstruction
                    .toLogString()));
            return false;
        }

        // A unit that is not a container becomes null here, so it is refused with the same "null
        // or a chassis" debug message.
        final Container cntr = unit.isAContainer() ? (Container) unit : null;
        if (cntr == null || cntr.isChassisLike()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che %s dispatched container %s is either null or a chassis - don't fetch chassis", inChe.getFullName(),
                        cntr == null ? "(null)" : cntr.getEquipmentId()));
            }
            return false;
        }

        if (isMarriedContainer(cntr)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che %s dispatched container %s is married (combo=%d/chassis=%s) - don't fetch chassis", inChe.getFullName(), cntr
                        .getEquipmentId(), cntr.getUnitCombo(), cntr.getChassis()));
            }
            return false;
        }
        return true;

    }

    /**
     * A container counts as married if either test holds. For example, combo 0 with chassis "" is
     * not married, while combo 3 is married whatever its chassis field says.
     */
    private boolean isMarriedContainer(@NotNull final Container inContainer) {

        if (inContainer.getUnitCombo() != 0) {
            return true;
        }
        if (!StringUtils.isEmpty(inContainer.getChassis())) {
            return true;
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(BaseITVParkThenFetchTrailerCondition.class);
}
