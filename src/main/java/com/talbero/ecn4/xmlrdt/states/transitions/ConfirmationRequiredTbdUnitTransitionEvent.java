/*
 * Runs as a state-machine transition step before a TBD unit container is confirmed. It takes the
 * execution context and the RDT message from the state context and wraps them in a payload view of
 * what the CHE reported. It then resolves the reporting CHE inside one read action. A second read
 * action checks the job step transition, and its result is handed to handleInputException with the
 * CANNOT_LIFT_CONTAINER code. The reported units and payload weight are then stored in the state
 * context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Validates the job step transition for the reporting CHE and records the reported payload containers and weight
 * before a TBD unit container is confirmed.
 */
public final class ConfirmationRequiredTbdUnitTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Checking if container needs to be confirmed before MergeTdbUnit transition action from [%s] to [%s]", inFrom, inTo));
        }
        // Both the CONTEXT and MESSAGE request attributes are required; a missing one is reported
        // as an IllegalArgumentException rather than as an RDT error.
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null){
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (contextMessage == null){
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final XmlRdtPayloadView reported = new XmlRdtPayloadView(contextMessage, context);


        final CheNaturalKey cheName = reported.getCheName();
        // A message with no form id sets ignoreCheF1Delay to true, and that flag is passed on to
        // the job step check.
        final boolean ignoreCheF1Delay = contextMessage.getFormId() == null;

        // The CHE lookup runs inside a read action; a CHE that cannot be found by its natural key
        // makes run throw instead of setting a result.
        AbstractReadAction<Che> action = new AbstractReadAction<Che>(context) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che resultChe = cheHandler.getCheByNaturalKey(cheName);
                if (resultChe == null){
                    throw new IllegalArgumentException("No che found with natural key >" + cheName + "<");
                }
                inResult.setResultValue(resultChe);
            }
        };
        ActionResult<Che> actionResult = action.execute();
        Che che = actionResult.getResultValue();
        // If the read action yields no CHE, the step stops with an UNKNOWN_CHE error naming the
        // reported CHE key.
        if( che == null ) {
            throw new XmlRdtStateTransitionException( XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_CHE, null, cheName ), true );
        }

        AbstractAction<Void> validateJobStepIntervalAction = new AbstractReadAction<Void>(context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                // cheName, ignoreCheF1Delay and context are final locals, so the anonymous action
                // can capture them.
                checkJobStepStateTransition(cheName, ignoreCheF1Delay, context);
            }
        };
        ActionResult<Void> validateJobStepIntervalActionResult = validateJobStepIntervalAction.execute();
        // The action result goes to handleInputException, so an error raised by the job step check
        // is reported with the CANNOT_LIFT_CONTAINER code and this class's logger.
        handleInputException(validateJobStepIntervalActionResult, "Error processing ConfirmContainer(tbdunit) request", XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, getLogger());

        // Storing the reported units and weight in the state context through PayloadSummary makes
        // them available to later states.
        PayloadSummary.setPayloadContainers(reported.asUnits(), inStateContext);

        PayloadSummary.setPayloadContainerWeight(reported.getPayloadWeightAttributes(), inStateContext);

        if (LOGGER.isInfoEnabled()){
            LOGGER.info("Proceed to confirm container (TbdUnit)");
        }
    }

    /**
     * Exposes the class logger, which perform uses for its debug message and passes to
     * handleInputException.
     */
    public Logger getLogger(){
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(ConfirmationRequiredTbdUnitTransitionEvent.class);

}
