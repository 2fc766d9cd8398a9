/*
 * Runs the cancel auto rehandle transition and then the complete job transition against the same
 * state context. A RejectedStateTransitionException from the first step is tolerated only when the
 * che's current work assignment has a first work instruction whose move stage is COMPLETE;
 * otherwise it is rethrown and the job is not completed. Both steps are delegated to event
 * instances held in fields.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Action that performs both the action of the {@link CancelAutoRehandleStateTransitionEvent} and
 * {@link CompleteJobTransitionEvent}
 */
public class CancelAutoRehandleAndCompleteJobStateTransitionEvent extends AbstractStateTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext )
            throws StateMachineException
    {
        // Context, message and che name are checked up front so a missing attribute fails before
        // either delegate runs.
        IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );

        if ( context == null )
        {
            throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute" );
        }

        XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );

        if ( message == null )
        {
            throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute" );
        }

        CheNaturalKey cheName = message.getCheName();

        if ( cheName == null )
        {
            throw new IllegalArgumentException( "State context does not have a valid CHE attribute" );
        }

        try
        {
            // Rejection here means further rehandles are still required; it is routed to the
            // handler instead of ending the transition.
            _cancelAutoRehandleStateTransitionEvent.perform( inFrom, inTo, inStateContext );
        }
        catch ( RejectedStateTransitionException rejectedStateTransitionException )
        {
            handleRejectedStateTransitionException( cheName, context, rejectedStateTransitionException );
        }
        // Reached only when the cancel step succeeded or its rejection was absorbed by the
        // handler.
        _completeJobTransitionEvent.perform( inFrom, inTo, inStateContext );
    }


    /**
     * Handles a rejected cancel auto rehandle: the rejection is ignored if the current work instruction
     * of the che is already complete.
     *
     * @param inCheNaturalKey - the natural key of the che
     * @param inContext - the context to use
     * @param inRejectedStateTransitionExeption - the original exception
     * @throws RejectedStateTransitionException - the original exception, if the work instruction is not complete
     */
    private void handleRejectedStateTransitionException(
            @NotNull final CheNaturalKey inCheNaturalKey,
            @NotNull final IEcn4Context inContext,
            @NotNull RejectedStateTransitionException inRejectedStateTransitionExeption )
            throws RejectedStateTransitionException
    {
        // Read only to name the pending rehandles in the info log below; the decision does not
        // depend on it.
        @SuppressWarnings( "unchecked" )
        Collection<ContainerNaturalKey> containerNaturalKeys =
                (Collection<ContainerNaturalKey>) XmlRdtHelper.getStateAttribute( inCheNaturalKey,
                        StateAttributeKey.REHANDLED_CONTAINER_IDS, inContext );

        // The lookup runs inside a read action: che, then its current work assignment, then that
        // assignment's first work instruction, each missing step raising its own
        // XmlRdtStateTransitionException code.
        AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>( inContext )
        {
            @Override
            protected void run( ActionResult<WorkInstruction> inResult )
                    throws XmlRdtStateTransitionException
            {
                // Get the Che and its WorkAssignment, finally the WorkInstruction
                CheHandler cheHandler = new CheHandler( inContext );
                Che che = cheHandler.getCheByNaturalKey( inCheNaturalKey );

                if ( che == null )
                {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey ), true );
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment( inContext );

                if ( workAssignment == null )
                {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create( XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheNaturalKey ) );
                }

                WorkInstruction workInstruction = workAssignment.getFirstWorkInstruction( inContext );

                if ( workInstruction == null )
                {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION, null ) );
                }

                // The value of replicate( 0 ) is stored as the result, not the instruction read
                // inside the action.
                inResult.setResultValue( (WorkInstruction) workInstruction.replicate( 0 )
                );
            }
        };

        ActionResult<WorkInstruction> actionResult = readAction.execute();
        // Called before getResultValue, so a failure raised in run ends the method here instead of
        // reaching the completion check.
        actionResult.throwExceptionIfExists();
        WorkInstruction workInstruction = actionResult.getResultValue();

        // Example: a first instruction whose move stage is COMPLETE makes the method return, so
        // perform goes on to complete the job; any other stage rethrows the original rejection.
        if ( workInstruction != null &&
                WorkExecutionMoveStage.COMPLETE.equals( workInstruction.getWorkExecution().getMoveStageEnum() ) )
        {
            if ( LOGGER.isInfoEnabled() )
            {
                LOGGER.info( String.format( "Avoiding remaining rehandles for %s intentionally, " +
                        "since %s already completed.", containerNaturalKeys, workInstruction ) );
            }
            return;
        }

        // The exception passed in is rethrown as is, keeping the rejection message from the cancel
        // step.
        throw inRejectedStateTransitionExeption;
    }

    /**
     * The delegate events are created once per instance and reused for every perform call.
     */
    private final CancelAutoRehandleStateTransitionEvent _cancelAutoRehandleStateTransitionEvent =
            new CancelAutoRehandleStateTransitionEvent();

    private final CompleteJobTransitionEvent _completeJobTransitionEvent =
            new CompleteJobTransitionEvent();

    private static final Logger LOGGER =
            Logger.getLogger( CancelAutoRehandleAndCompleteJobStateTransitionEvent.class );
}
