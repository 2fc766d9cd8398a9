/*
 * Cancels the work assignment dispatched to a che after bypassing its unfinished work
 * instructions, as a state transition action. It reads the message and context from the state
 * context, resolves the che, work assignment and instruction list through the inherited
 * validateDispatchAction, then runs the TBD-unit pick clearing, the bypass, the cancellation and
 * the equipment queue update in that order.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * StateTransitionEvent that bypasses the incomplete work instructions of the dispatched work assignment
 * and then cancels the work assignment.
 */
public class CancelAndBypassWorkAssignmentStateTransitionEvent extends CancelDispatchWorkAssignmentStateTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext )
            throws XmlRdtStateTransitionException
    {
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( String.format(
                "Peforming cancel dispatch transition action from [%s] to [%s]...", inFrom, inTo ) );
        }

        // Both request attributes are required: the message supplies the che name and the context
        // is passed to every later operation.
        XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );
        IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );

        // Missing inputs raise IllegalArgumentException right away, before any operation touches
        // the model.
        if ( message == null )
        {
            throw new IllegalArgumentException( "inStateContext does not have a valid MESSAGE attribute" );
        }

        if ( context == null )
        {
            throw new IllegalArgumentException( "inStateContext does not have a valid CONTEXT attribute" );
        }

        CheNaturalKey cheName = message.getCheName();

        if ( cheName == null )
        {
            throw new IllegalArgumentException( "Message does not have a valid Che element" );
        }

        // validateDispatchAction is inherited from the parent transition; a null result is treated
        // here as a failed validation rather than as an empty assignment.
        TripleValue<Che, WorkAssignment, List<WorkInstruction>> result = validateDispatchAction( context, cheName );

        if ( result == null )
        {
            throw new IllegalArgumentException( "dispatch workInstruction validation FAILED" );
        }

        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<WorkInstruction> workInstructions = result.getThird();

        // These asserts only run when JVM assertions are enabled; otherwise the non-null values
        // are assumed from validateDispatchAction.
        assert ( che != null );
        assert ( workAssignment != null );
        assert ( workInstructions != null );

        // The instruction list was read before the cancellation, so the queue update at the end
        // still sees the instructions the assignment had.
        try
        {
            // If Work Assignment in tbd-unit, it needs to be picked and set to null unit
            if ( !workInstructions.isEmpty() && workInstructions.get( 0 ).isDispatchedToTbdUnit() )
            {
                clearPickTBDUnit( che, context );
            }

            // Bypass any incomplete work instructions
            bypassWorkInstructions( cheName, context );

            // Cancel the work assignment
            EcOperations ecOperations = new EcOperations( context );
            // ABANDON_JOB is the reset style passed with the cancellation.
            ecOperations.cancelWorkAssignment( workAssignment, CheResetStyle.ABANDON_JOB );

            updateEquipmentQueue( che, workInstructions, context );
        }
        catch ( Exception e )
        {
            // Any exception from the four steps is reported through handleExecutionException with
            // CANNOT_CANCEL_JOB as the error code.
            handleExecutionException( e, "Error handling cancel dispatch message",
                    XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER );
        }

        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( String.format( "...performed cancel dispatch transition action from [%s] to [%s]",
                    inFrom, inTo ) );
        }
    }

    private static final Logger LOGGER = Logger.getLogger( CancelAndBypassWorkAssignmentStateTransitionEvent.class );
}
