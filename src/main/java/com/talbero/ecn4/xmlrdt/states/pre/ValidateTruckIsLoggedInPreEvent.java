/*
 * Blocks a state transition when a truck named in the message is unknown or not active. Each CHE
 * position and unit position whose name fully matches the no-slot pattern counts as a truck
 * chassis. Its non-blank CHE id is looked up through one shared CheHandler inside a read action.
 * The first truck that fails raises XmlRdtStateTransitionException with TRUCK_NOT_AVAILABLE, so
 * later positions are not checked; when no position matches, the method returns with no effect.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ValidateTruckIsLoggedInPreEvent extends AbstractPreEvent {

    @Override
    public void preProcess(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                           @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State drop context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State drop context does not have a valid MESSAGE attribute");
        }

        // The message must carry a CHE element, even though the trucks checked below come from
        // position data.
        final XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("State drop context message does not have a valid XML-CHE attribute");
        }
        // Created once and reused for every lookup in both loops.
        CheHandler cheHandler = new CheHandler(context);

        List<XmlRdtPosition> chePositions = message.getChePositions();
        for (XmlRdtPosition position : chePositions) {
            // matches() needs the whole position name to fit the pattern, not just a prefix; CHE
            // positions that do not match are ignored.
            final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
            if (m.matches()) // it is truck chassis
            {
                String cheId = position.getCheId();
                // A chassis position with a blank or missing CHE id is skipped rather than
                // rejected.
                if (StringUtils.isNotBlank(cheId)) {
                    assert cheId != null;
                    CheNaturalKey cheKey = CheNaturalKey.get(cheId);
                    validateTruck(context, cheHandler, cheKey);
                }
            }
        }
        List<XmlRdtUnit> containers = message.getUnits();
        // Unit positions are checked the same way, using the CHID on the unit's position; units
        // without a position are skipped. A truck named in both loops is looked up twice.
        for (XmlRdtUnit container : containers) {
            XmlRdtContainerPosition xmlRdtContainerPosition = container.getPosition();
            if (xmlRdtContainerPosition != null) {
                String position = xmlRdtContainerPosition.getPositionName();

                final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position);
                if (m.matches()) // it is truck chassis
                {
                    String cheId = xmlRdtContainerPosition.getCHID();
                    if (StringUtils.isNotBlank(cheId)) {
                        assert cheId != null;
                        CheNaturalKey cheKey = CheNaturalKey.get(cheId);
                        validateTruck(context, cheHandler, cheKey);
                    }
                }
            }
        }
    }

    /**
     * Runs the CHE lookup inside an AbstractReadAction and throws TRUCK_NOT_AVAILABLE unless the
     * CHE exists and its EC state reports an active status.
     */
    private void validateTruck(final IEcn4Context inContext, final CheHandler inCheHandler, final CheNaturalKey inCheKey) throws XmlRdtStateTransitionException {
        final AbstractAction<Che> actionChe = new AbstractReadAction<Che>(inContext) {
            @Override
            protected void run(final ActionResult<Che> inResult) {
                // The handler and key are captured from this method's final parameters.
                inResult.setResultValue(inCheHandler.getCheByNaturalKey(inCheKey));
            }
        };
        ActionResult<Che> resultChe = actionChe.execute();
        Che che = resultChe.getResultValue();
        if (che != null) {
            CheECState ecState = che.getECState();
            CheStatus cheStatus = ecState.getCheStatusEnum();
            // A null status is treated like an inactive one, so a truck with no recorded status is
            // rejected; the error carries the CHE's error string.
            if (cheStatus == null || !cheStatus.isActiveChe()) {
                XmlRdtStateTransitionException truckNotLoggedIn = new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TRUCK_NOT_AVAILABLE, null, che.toErrorString()));
                throw truckNotLoggedIn;
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Valid truck has been found: " + che.toLogString());
            }
        } else {
            // An unknown CHE key gets the fixed text "undefined truck", since there is no CHE
            // object to describe.
            XmlRdtStateTransitionException truckNotLoggedIn = new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TRUCK_NOT_AVAILABLE, null, "undefined truck"));
            throw truckNotLoggedIn;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ValidateTruckIsLoggedInPreEvent.class);

}
