/*
 * Accepts only when the CHE named in the request message is of kind RMG and its point of work is
 * flagged as a rail point of work. The CHE is loaded by natural key through CheHandler inside an
 * AbstractReadAction, and its kind and point of work are checked after the action returns. Missing
 * CONTEXT or MESSAGE attributes throw IllegalArgumentException. A message without a CHE name, a
 * CHE that is not RMG, or a null or non-rail point of work each return false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsCheRailEquipmentCondition extends AbstractStateTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // Declared final so the anonymous action below can capture it.
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Che Information not found in xmlrdt");
            }
            return false;
        }
        // The lookup runs inside an AbstractReadAction, which hands its answer back through an
        // ActionResult rather than a return value.
        AbstractReadAction<Che> action = new AbstractReadAction<Che>(context) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che resultChe = cheHandler.getCheByNaturalKey(cheName);

                // If not found Che supplied in login message, this is an error condition.
                if (resultChe == null) {
                    // An unknown natural key is treated as an error here, not as a plain false
                    // result.
                    throw new IllegalArgumentException("No che found with natural key >" + cheName + "<");
                }
                inResult.setResultValue(resultChe);
            }
        };
        ActionResult<Che> actionResult = action.execute();
        Che che = actionResult.getResultValue();

        // Guards a null result value from the action; it is logged at info level and rejected.
        if (che == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Che >" + cheName + "< not found in Domain Model");
            }
            return false;
        }

        // equals is called on the constant, so a null kind from getCheKindEnum gives false instead
        // of throwing.
        if (!CheKind.RMG.equals(che.getCheKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che >%s< is not a rail-mounted gantry crane", cheName));
            }
            return false;
        }

        PointOfWork pointOfWork = che.getPow();
        // A null point of work rejects, and getIsRailPow is called only on a non-null one.
        if (pointOfWork != null && pointOfWork.getIsRailPow()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che is a Rail Equipment CheName >%s<", cheName));
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che is NOT a Rail Equipment CheName >%s<", cheName));
            }
            return false;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(IsCheRailEquipmentCondition.class);
}
