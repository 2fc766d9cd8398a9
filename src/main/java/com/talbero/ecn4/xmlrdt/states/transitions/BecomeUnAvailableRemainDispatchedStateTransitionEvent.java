/*
 * Variant of the become-unavailable transition that only marks the CHE's EC state unavailable
 * through CheHandler.updateCheEcStateUnavailable. It does not run EcOperations.becomeUnavailable
 * and does not clear CONTAINER_KEYS, which the parent step does. The lookup, the UNKNOWN_CHE check
 * and the dynamic VMT message update still come from the parent's perform.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BecomeUnAvailableRemainDispatchedStateTransitionEvent extends BecomeUnAvailableStateTransitionEvent {

    /**
     * The pool is ignored here. Only the CHE's EC state is changed.
     */
    @Override
    protected void becomeUnavailable(@NotNull Che inChe, @Nullable Pool inPool, @NotNull IEcn4Context inContext)
        throws XmlRdtStateTransitionException {
        try {
            becomeUnavailableAndRemainDispatched(inChe, inContext);
        } catch (Exception e) {
            // Any failure is mapped to CANNOT_BECOME_UNAVAILABLE, the same code the parent step
            // uses.
            handleExecutionException(e, "Error becoming unavailable", XmlRdtErrorCode.CANNOT_BECOME_UNAVAILABLE, LOGGER);
        }
    }

    /**
     * Puts the che in UNAVAILABLE state
     * @param inChe the Che that becomes unavailable
     * @param inContext reference to IEcn4Context
     */
    public void becomeUnavailableAndRemainDispatched(@NotNull Che inChe, @NotNull IEcn4Context inContext) throws Ecn4Exception {
        CheHandler cheHandler = new CheHandler(inContext);
        cheHandler.updateCheEcStateUnavailable(inChe);
    }
    /**
     * Log output from this class is written under the logger category of
     * BecomeUnAvailableStateTransitionEvent.
     */
    private static final Logger LOGGER = Logger.getLogger(BecomeUnAvailableStateTransitionEvent.class);
}
