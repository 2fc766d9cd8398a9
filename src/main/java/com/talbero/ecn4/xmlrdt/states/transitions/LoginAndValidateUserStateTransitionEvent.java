/*
 * A login transition that refuses a login when the user is already logged into another CHE, unless
 * that other CHE is a surrogate clerk. perform reads the context and the XML RDT message from the
 * state context's request attributes, and in a read action finds the CHE the user is logged into.
 * In every allowed case it defers to the inherited login logic.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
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
 * <p>
 * This is the special login transition event that checks if the same user has logged into a different Che.
 * </p>
 *
 */
public class LoginAndValidateUserStateTransitionEvent extends LoginStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing login and validate transition action from [%s] to [%s]...", inFrom, inTo));
        }
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // A missing context or message attribute raises IllegalArgumentException. A message with
        // no user id or no CHE name raises an XmlRdtStateTransitionException with UNKNOWN_USER or
        // UNKNOWN_CHE.
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final String userId = message.getUserId();
        if (userId == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_USER, null), true);
        }
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null), true);
        }
        // The lookup runs in a read action, and the found CHE is returned through
        // DomainObjectHandler.replicate with 0 rather than directly; any exception from the action
        // is rethrown at once.
        AbstractAction<Che> readAction = new AbstractReadAction<Che>(context) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che otherChe = cheHandler.isACheLoggedInWithCurrentUser(userId);
                inResult.setResultValue(DomainObjectHandler.replicate(otherChe, 0));
            }
        };
        ActionResult<Che> otherChe = readAction.execute();
        otherChe.throwExceptionIfExists();

        // There are four outcomes. If no CHE is found, or the found CHE is the one being logged
        // into, the login is allowed. Another CHE that is not a surrogate clerk rejects it. A
        // surrogate clerk CHE allows it.
        Che resultChe = otherChe.getResultValue();
        if (resultChe == null) {
            super.perform(inFrom, inTo, inStateContext);
        } else if (resultChe.getShortName().equalsIgnoreCase(cheName.value())) {
            // Short names are compared without regard to case, so a logged-in CHE "rtg01" matches
            // a request for "RTG01" and the user may log in again.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("User %s is already logged into che %s, allowing login again ", userId, resultChe.getShortName()));
            }
            super.perform(inFrom, inTo, inStateContext);

        } else if (!CheKind.isSurrogateClerk(resultChe.getCheKind())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Rejecting attempted login: User %s is already logged into che %s, attempted login to che %s ", userId, resultChe.getShortName(), cheName.value()));
            }
            // The error carries the user id and the other CHE's short name, and super.perform is
            // not called.
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_LOG_USER_ALREADY_DIFF_CHE, null, userId, resultChe.getShortName()));
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("User %s is logged into Surrogate che %s, allowing login %s", userId, resultChe.getShortName(), cheName.value()));
            }
            super.perform(inFrom, inTo, inStateContext);
        }
    }

    // //////////////
    // Constants //
    // //////////////

    private static final Logger LOGGER = Logger.getLogger(LoginAndValidateUserStateTransitionEvent.class);
}
