/*
 * Handles the transition that puts a CHE into the pending-unavailable state, optionally tied to a
 * pool named in the message. A read action first looks up the CHE and pool. Its results pass
 * through handleInputException before they are used outside the action.
 * EcOperations.becomePendingUnavailable is then applied. If the CHE reports that it wants to quit
 * afterwards, a BECOME_UNAVAILABLE_PENDING user message is set for it. Failures in that second
 * phase go to handleExecutionException with CANNOT_BECOME_UNAVAILABLE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolHandler;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class BecomePendingUnAvailableStateTransitionEvent extends AbstractStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
        throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming become pending unavailable transition action from [%s] to [%s]...", inFrom, inTo));
        }
        // Both attributes are required, and a missing one raises IllegalArgumentException before
        // any lookup.
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        // The pool name may be absent. A null pool then travels through to
        // becomePendingUnavailable.
        final PoolNaturalKey poolName = message.getPoolName();

        // A read action only validates and fetches. The state change happens afterwards, outside
        // this action.
        AbstractAction<DoubleValue<Che, Pool>> validateBecomeUnAvailableAction = new AbstractReadAction<DoubleValue<Che, Pool>>(context) {
            @Override
            protected void run(ActionResult<DoubleValue<Che, Pool>> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }
                PoolHandler poolHandler = new PoolHandler(context);
                Pool pool = poolHandler.getPoolByNaturalKey(poolName);
                // A missing pool is an error only when the message named one. With no pool name, a
                // null pool is accepted.
                if ((poolName != null) && (pool == null)){
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_POOL, null, poolName), true);
                }
                // What leaves the action is the result of replicate(0) on the CHE and of
                // DomainObjectHandler.replicate on the pool, which may be null. Everything after
                // execute() works on these values.
                DoubleValue<Che, Pool> result = new DoubleValue<Che, Pool>((Che)che.replicate(0), DomainObjectHandler.replicate(pool, 0));
                inResult.setResultValue(result);
            }
        };
        ActionResult<DoubleValue<Che, Pool>> actionResult = validateBecomeUnAvailableAction.execute();
        // Must come before getResultValue, because an UNKNOWN_CHE or UNKNOWN_POOL failure leaves
        // the result unset.
        handleInputException(actionResult, "Error processing become pending unavailable request", XmlRdtErrorCode.CANNOT_BECOME_UNAVAILABLE, LOGGER);

        DoubleValue<Che, Pool> result = actionResult.getResultValue();
        Che che = result.getFirst();
        Pool pool = result.getSecond();
        assert che != null;
        try {
            EcOperations ecOperations = new EcOperations(context);
            ecOperations.becomePendingUnavailable(che, pool);
            // Checked after becomePendingUnavailable, so it reads the flag as it stands on this
            // Che object once that operation has run.
            if(che.isWantsToQuit()) {
                XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.BECOME_UNAVAILABLE_PENDING, null, cheName);
                assert cheName != null;
                XmlRdtHelper.setUserMessage(cheName, xmlRdtUserMessage, context);
            }
        } catch (Exception e) {
            // Any exception from the operation or the user-message step ends up here. A failed
            // becomePendingUnavailable skips the user message.
            handleExecutionException(e, "Error becoming pending unavailable", XmlRdtErrorCode.CANNOT_BECOME_UNAVAILABLE, LOGGER);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed become pending unavailable transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(BecomePendingUnAvailableStateTransitionEvent.class);
}
