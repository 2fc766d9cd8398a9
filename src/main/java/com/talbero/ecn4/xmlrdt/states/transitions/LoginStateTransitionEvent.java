/*
 * Handles the login step of a state machine by pulling the ECN4 context and the parsed request
 * message out of the state context, then checking the request inside a read action before acting
 * on it. The read action checks the program type, the user and password, program access, the CHE
 * and the optional pool, and returns them as a triple. Only after that result passes
 * handleInputException does the code log the user into the CHE through EcOperations and set the
 * locale language. Finally it stores the user id under USER_NAME for later states.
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
import com.talbero.ecn4.model.impl.EcUser;
import com.talbero.ecn4.model.impl.EcUserHandler;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolHandler;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUserProgramType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Description: Transition action that performs login
 *
 * @noinspection unchecked
 */

public class LoginStateTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Shared by the static debug traces and passed to the base-class handlers so their reports
     * appear under this class.
     */
    private static final Logger LOGGER = Logger.getLogger(LoginStateTransitionEvent.class);

    public LoginStateTransitionEvent() {
    }

    /**
     * Performs the transition behaviour of logging user into the system
     *
     * @param inFrom the from state ID
     * @param inTo the to state ID
     * @param inStateContext the state context used to retrieve inputs and set outputs
     * @throws com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException thrown if error performing this transition
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
        // The level check skips building the String.format message when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming login transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // A missing CONTEXT or MESSAGE attribute raises IllegalArgumentException, not an
        // XmlRdtStateTransitionException.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // These values are held in final locals so the anonymous read action below can read them.
        final String userId = message.getUserId();
        final String password = message.getUserPassword();
        final String program = message.getUserProgram();
        final XmlRdtUserProgramType programType = message.getUserProgramType();
        final CheNaturalKey cheName = message.getCheName();
        final PoolNaturalKey poolName = message.getPoolName();
        final XmlRdtChe xmlChe = message.getChe();

        //validate inputs and objects
        AbstractAction<TripleValue<EcUser, Che, Pool>> validateLoginAction = new AbstractReadAction<TripleValue<EcUser, Che, Pool>>(context) {
            // The checks run in a fixed order, and the first failure throws with its own error
            // code. So a request with no program type reports NO_PROGRAM_SPECIFIED even if the
            // user is also unknown.
            @Override
            protected void run(ActionResult<TripleValue<EcUser, Che, Pool>> inResult) throws XmlRdtStateTransitionException {
                //validate program type is specified
                if (programType == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_PROGRAM_SPECIFIED, null), true);
                }

                //validate user
                EcUserHandler ecUserHandler = new EcUserHandler(context);
                EcUser ecUser = ecUserHandler.getEcUserByUserId(userId);
                if (ecUser == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_USER, null, userId), true);
                }
                if (!ecUserHandler.authenticateUser(ecUser, password)) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_PASSWORD, null, userId), true);
                }
                Collection<String> availablePrograms = ecUser.getProgramNames();
                // Program access is only enforced when the program type is not CHE. For example, a
                // CHE-type login whose program is absent from the user's program names still
                // passes.
                if (!availablePrograms.contains(program) && !XmlRdtUserProgramType.CHE.equals(programType)) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.PROGRAM_ACCESS_NOT_GRANTED, null, program), true);
                }

                //validate Che
                Che che = validateChe();

                //validate pool
                PoolHandler poolHandler = new PoolHandler(context);
                // A null poolName is allowed and leaves pool null without error. UNKNOWN_POOL is
                // raised only when a name was given and no pool matched it.
                Pool pool = poolHandler.getPoolByNaturalKey(poolName);
                if (poolName != null && pool == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_POOL, null, poolName), true);
                }
                // The triple holds the values returned by replicate(0), not the looked-up
                // instances. The pool goes through DomainObjectHandler.replicate because pool can
                // be null here, and a direct call on it would throw.
                TripleValue<EcUser, Che, Pool> result = new TripleValue<EcUser, Che, Pool>((EcUser) ecUser.replicate(0), (Che) che.replicate(0), DomainObjectHandler.replicate(pool, 0));
                inResult.setResultValue(result);
            }

            @NotNull
            private Che validateChe() throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(context);
                // A null cheName sends a null short name to the lookup. If nothing is found,
                // UNKNOWN_CHE is raised with the natural key, which may itself be null.
                Che che = cheHandler.getCheByShortName(cheName != null ? cheName.value() : null);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }
                // A CHE whose kind does not support login is rejected, and the kind's enum name
                // goes into the error.
                if (!che.getCheKindEnum().isLoginSupported()) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_CHE_KIND_LOGIN, null, che.getCheKindEnum().name()), true);
                }
                return che;
            }
        };
        // execute runs the validation above. Its result is handed to handleInputException with
        // CANNOT_LOGIN before its value is read below.
        ActionResult<TripleValue<EcUser, Che, Pool>> actionResult = validateLoginAction.execute();
        handleInputException(actionResult, "Error processing login request", XmlRdtErrorCode.CANNOT_LOGIN, LOGGER);

        TripleValue<EcUser, Che, Pool> result = actionResult.getResultValue();
        EcUser ecUser = result.getFirst();
        Che che = result.getSecond();
        Pool pool = result.getThird();

        // These asserts only run when the JVM is started with assertions enabled. They restate
        // what the validation action guarantees.
        assert ecUser != null;
        assert che != null;
        assert programType != null;

        //perform the login request
        try {
            EcOperations ecOperations = new EcOperations(context);
            // The login uses the domain model type taken from the message's program type, not the
            // program name.
            ecOperations.loginUserToChe(che, ecUser, pool, programType.getDomainModelType());
            // The locale language is set from the CHE's natural key and the CHE data sent in the
            // message.
            XmlRdtHelper.setLocaleLanguage(che.getNaturalKey(), xmlChe, context);
        } catch (Exception e) {
            // Any exception from the login call or from setting the locale is passed to
            // handleExecutionException under CANNOT_LOGIN.
            handleExecutionException(e, "Error logging into system", XmlRdtErrorCode.CANNOT_LOGIN, LOGGER);
        }

        //set outputs
        inStateContext.setAttribute(StateAttributeKey.USER_NAME, ecUser.getUserId());

        // Marks the end of the transition, after USER_NAME has been set on the state context.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed login transition action from [%s] to [%s]", inFrom, inTo));
        }
    }
}
