/*
 * Logs a user off a CHE as a state-machine transition action. perform takes the wrapped message
 * and the context from the state context's request attributes, then runs a read action that
 * resolves the CHE and the optional pool named in the message and returns the results of replicate
 * on both as a pair. The action result is passed to handleInputException before its value is read,
 * and an exception from the logoff call goes to handleExecutionException, both with the
 * CANNOT_LOGOFF code. The CHE and pool reach EcOperations.logoffUserFromChe only after the read
 * action has returned.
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
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for handling logoff for CHE.
 */
public final class LogoffStateTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Performs the logoff action as specified in the <code>inStateContext</code>.
     *
     * @param inFrom         Initial state
     * @param inTo           New state
     * @param inStateContext State context
     * @throws XmlRdtStateTransitionException
     *          Exception on failure to perform state machine transition
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming logoff transition action from [%s] to [%s]...", inFrom, inTo));
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        // A missing MESSAGE or CONTEXT attribute raises IllegalArgumentException, not
        // XmlRdtStateTransitionException.
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        // Both keys come from the message; the pool key may be null, which the pool check below
        // allows.
        final CheNaturalKey cheName = message.getCheName();
        final PoolNaturalKey poolName = message.getPoolName();

        // The CHE and pool lookups run inside an AbstractReadAction on the context, and the pair
        // it builds is read out of the ActionResult after execute returns.
        AbstractAction<DoubleValue<Che, Pool>> validateLogoffAction = new AbstractReadAction<DoubleValue<Che, Pool>>(context) {
            @Override
            protected void run(ActionResult<DoubleValue<Che, Pool>> inResult) throws XmlRdtStateTransitionException {
                /*
                * Find if the che with Che name exists, else report error.
                */
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                // An unknown CHE aborts the action with UNKNOWN_CHE, carrying the requested key.
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }
                /*
                * Find if the pool with given name exists, else report error.
                */
                PoolHandler poolHandler = new PoolHandler(context);
                Pool pool = poolHandler.getPoolByNaturalKey(poolName);

                // A pool must exist only when the message names one; with no pool name, the lookup
                // result is passed on unchecked.
                if (poolName != null && pool == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_POOL, null, poolName), true);
                }

                // The pair holds the results of che.replicate(0) and
                // DomainObjectHandler.replicate(pool, 0), not the looked-up objects, and the
                // logoff below works on these.
                DoubleValue<Che, Pool> result = new DoubleValue<Che, Pool>((Che) che.replicate(0), DomainObjectHandler.replicate(pool, 0));
                inResult.setResultValue(result);
            }
        };

        ActionResult<DoubleValue<Che, Pool>> actionResult = validateLogoffAction.execute();
        // The CANNOT_LOGOFF code and the message "Error processing logoff request" go to
        // handleInputException along with the action result, before getResultValue is called.
        handleInputException(actionResult, "Error processing logoff request", XmlRdtErrorCode.CANNOT_LOGOFF, LOGGER);
        DoubleValue<Che, Pool> result = actionResult.getResultValue();
        Che che = result.getFirst();
        Pool pool = result.getSecond();

        // Checked only when the JVM runs with assertions enabled; the read action throws before it
        // can store a null CHE.
        assert (che != null);
        try {
            // Any exception from the logoff, checked or unchecked, is passed to
            // handleExecutionException with CANNOT_LOGOFF.
            EcOperations ecOperations = new EcOperations(context);
            ecOperations.logoffUserFromChe(che, pool);
        } catch (Exception e) {
            handleExecutionException(e, "Error logging off", XmlRdtErrorCode.CANNOT_LOGOFF, LOGGER);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed logoff transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Shared static logger used by the debug traces and passed to both error handlers.
     */
    private static final Logger LOGGER = Logger.getLogger(LogoffStateTransitionEvent.class);
}
