/*
 * Handles the transition that makes a CHE unavailable, optionally releasing it to a pool named in
 * the message. perform reads the context and message. It fetches the CHE and pool through
 * getCheAndPool, hands them to the overridable becomeUnavailable step, and then refreshes the
 * CHE's dynamic VMT messages. The base step runs EcOperations.becomeUnavailable and then clears
 * the CHE's CONTAINER_KEYS state attribute. Input failures go to handleInputException and
 * operation failures to handleExecutionException, both with CANNOT_BECOME_UNAVAILABLE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolHandler;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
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
import org.jetbrains.annotations.Nullable;

public class BecomeUnAvailableStateTransitionEvent extends AbstractStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
        throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming become unavailable transition action from [%s] to [%s]...", inFrom, inTo));
        }
        // A missing CONTEXT or MESSAGE attribute fails with IllegalArgumentException before any
        // lookup.
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        DoubleValue<Che, Pool> result = getCheAndPool(message, context);
        Che che = result.getFirst();
        Pool pool = result.getSecond();
        // getCheAndPool already rejects an unknown CHE inside its action. This check also covers a
        // null first value in the returned pair.
        if (che == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, message.getCheName()), true);
        }

        // Allow subclasses to override become unavailable behavior by overriding this method
        becomeUnavailable(che, pool, context);

        // Update the dynamic VMT messages for this che
        DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
        // Runs after becomeUnavailable, including an overriding subclass's version, so the
        // messages reflect the updated CHE.
        msgHandler.updateDynamicVMTMessages(che);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed become unavailable transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Returns the CHE and pool as produced inside a read action. The pool is null when the message
     * names none.
     */
    @NotNull
    private DoubleValue<Che, Pool> getCheAndPool(@NotNull XmlRdtMessageWrapper inMessage, @NotNull IEcn4Context inContext)
        throws XmlRdtStateTransitionException {
        final CheNaturalKey cheNaturalKey = inMessage.getCheName();
        final PoolNaturalKey poolNaturalKey = inMessage.getPoolName();

        AbstractAction<DoubleValue<Che, Pool>> validateBecomeUnAvailableAction = new AbstractReadAction<DoubleValue<Che, Pool>>(inContext) {
            @Override
            protected void run(ActionResult<DoubleValue<Che, Pool>> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(cheNaturalKey);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheNaturalKey), true);
                }
                PoolHandler poolHandler = new PoolHandler(inContext);
                Pool pool = poolHandler.getPoolByNaturalKey(poolNaturalKey);
                // A null pool is rejected only when the message actually named a pool.
                if ((poolNaturalKey != null) && (pool == null)){
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_POOL, null, poolNaturalKey), true);
                }
                // The results of replicate(0) are what reach perform and becomeUnavailable, not
                // the objects looked up inside the action.
                DoubleValue<Che, Pool> result = new DoubleValue<Che, Pool>((Che)che.replicate(0), DomainObjectHandler.replicate(pool, 0));
                inResult.setResultValue(result);
            }
        };
        ActionResult<DoubleValue<Che, Pool>> actionResult = validateBecomeUnAvailableAction.execute();
        // Has to come before getResultValue, since a failed lookup leaves the result unset.
        handleInputException(actionResult, "Error processing become unavailable request", XmlRdtErrorCode.CANNOT_BECOME_UNAVAILABLE, LOGGER);

        DoubleValue<Che, Pool> result = actionResult.getResultValue();
        Che che = result.getFirst();
        Pool pool = result.getSecond();
        // Repackages the first and second values of the action's result into a new DoubleValue for
        // the caller.
        return new DoubleValue<Che, Pool>(che, pool);
    }

    /**
     * Subclasses override this to change how a CHE becomes unavailable. perform still does the
     * lookup beforehand and the VMT update afterwards.
     */
    protected void becomeUnavailable(@NotNull Che inChe, @Nullable Pool inPool, @NotNull IEcn4Context inContext)
        throws XmlRdtStateTransitionException {
        try {
            EcOperations ecOperations = new EcOperations(inContext);
            ecOperations.becomeUnavailable(inChe, inPool);
        } catch (Exception e) {
            handleExecutionException(e, "Error becoming unavailable", XmlRdtErrorCode.CANNOT_BECOME_UNAVAILABLE, LOGGER);
        }

        // Reached only if becomeUnavailable succeeds or handleExecutionException returns without
        // throwing. It drops the CONTAINER_KEYS state attribute kept for this CHE.
        XmlRdtHelper.clearStateAttribute(inChe.getNaturalKey(), StateAttributeKey.CONTAINER_KEYS, inContext);
    }

    private static final Logger LOGGER = Logger.getLogger(BecomeUnAvailableStateTransitionEvent.class);
}
