/*
 * Cancels an auto rehandle started from a che and decides whether more auto rehandles must follow.
 * A write action detaches the container inventoried on the che and collects the che, the work
 * assignment's handled containers, that container and the work assignment. checkForRehandle then
 * runs the swap check and works out the remaining rehandle containers, keeping two per-che state
 * attributes up to date: REHANDLED_CONTAINER_IDS for the next rehandle and
 * BAD_INVENTORY_CONTAINER_IDS for rehandles already cancelled. When a next rehandle is found it
 * ends with a RejectedStateTransitionException, so the transition fails while rehandles remain.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.RehandleOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.util.TripleValue;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class CancelAutoRehandleStateTransitionEvent extends AbstractStateTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext )
            throws StateMachineException
    {
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( String.format(
                    "Performing cancel auto rehandle transition action from [%s] to [%s]...",
                    inFrom, inTo ) );
        }

        // Get Context and Message so that we can find the crane and container
        IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );

        // Context and message are required; a missing one raises IllegalArgumentException before
        // the write action starts.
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

        final CheNaturalKey cheName = message.getCheName();

        // A write action is used because the lookup also clears the che's inventoried container;
        // its result carries everything checkForRehandle needs.
        AbstractAction<QuadrupleValue<Che, List<Container>, Container, WorkAssignment>> validateCancelAction =
                new AbstractWriteAction<QuadrupleValue<Che, List<Container>, Container, WorkAssignment>>( context )
                {
                    @Override
                    protected void run( ActionResult<QuadrupleValue<Che, List<Container>, Container, WorkAssignment>>
                                                inResult ) throws XmlRdtStateTransitionException
                    {
                        // Make sure that the Che exists. Reject the move if we do not have the che.
                        CheHandler cheHandler = new CheHandler( context );
                        Che che = cheHandler.getCheByNaturalKey( cheName );

                        if ( che == null )
                        {
                            throw new XmlRdtStateTransitionException(
                                    XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_CHE, null, cheName ), true );
                        }

                        // Get the container inventoried on the crane from which the auto Rehandle was initiated.
                        ContainerHandler containerHandler = new ContainerHandler( context );
                        // Read before clearIsInventoriedByChe below, so the container is captured
                        // while still associated with the che.
                        Container currentRehandle = containerHandler.getContainerInventoriedByChe(
                                                                        che.getNaturalKey() );
                        // Disassociate the container from the che
                        containerHandler.clearIsInventoriedByChe( che );

                        // Get the Che WorkAssignment so that we know which Order the Rehandle container is part of.
                        // If we cannot find the WorkAssignment, then there is nothing more for us to do.
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment( context );

                        // Stays empty when the che has no work assignment or the assignment has
                        // handled no containers.
                        List<Container> targetContainers = Collections.emptyList();

                        if ( workAssignment != null )
                        {
                            List<Container> containers = workAssignment.getHandledContainers( context );

                            if ( !containers.isEmpty() )
                            {
                                // Use the containers handled by the Work Assignment
                                targetContainers = containers;
                            }
                        }

                        // The che, container and work assignment are passed on as replicate( 0 )
                        // values, and the nullable container and assignment stay null; the target
                        // list is passed on as it is.
                        QuadrupleValue<Che, List<Container>, Container, WorkAssignment> resultValue =
                                new QuadrupleValue<Che, List<Container>, Container, WorkAssignment>(
                                        (Che) che.replicate( 0 ),
                                        targetContainers,
                                        currentRehandle != null ? (Container) currentRehandle.replicate( 0 ) : null,
                                        workAssignment != null ? (WorkAssignment) workAssignment.replicate( 0 ) : null );
                        inResult.setResultValue( resultValue );
                    }
                };

        ActionResult<QuadrupleValue<Che, List<Container>, Container, WorkAssignment>> actionResult =
                validateCancelAction.execute();

        // Errors recorded by the write action are reported with
        // CANNOT_CANCEL_AUTO_REHANDLE_CONTAINER before the result is read.
        handleInputException( actionResult, "Error processing cancel auto rehandle request",
                    XmlRdtErrorCode.CANNOT_CANCEL_AUTO_REHANDLE_CONTAINER, LOGGER );

        QuadrupleValue<Che, List<Container>, Container, WorkAssignment> resultValue =
                actionResult.getResultValue();

        assert ( resultValue != null );

        Che che = resultValue.getFirst();

        List<Container> targetContainer = resultValue.getSecond();

        Container rehandleContainer = resultValue.getThird();

        WorkAssignment workAssignment = resultValue.getForth();

        assert ( che != null );

        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( String.format(
                    "...performed cancel manual rehandle transition action from [%s] to [%s]",
                    inFrom, inTo ) );
        }

        // Without a work assignment or a container detached from the che, the cancel finishes with
        // no rehandle check and no rejection.
        if ( workAssignment == null || targetContainer == null || rehandleContainer == null )
        {
            return;
        }

        // Check whether further auto rehandles are required
        checkForRehandle( che, targetContainer, rehandleContainer, workAssignment, context );
    }

    /**
     * Shared logger for both perform and checkForRehandle.
     */
    private static final Logger LOGGER = Logger.getLogger( CancelAutoRehandleStateTransitionEvent.class );

    /**
     * checks for auto rehandle
     */
    private void checkForRehandle( @NotNull Che inChe,
                                   @NotNull List<Container> inTargetContainer,
                                   @NotNull Container inRehandleContainer,
                                   @NotNull WorkAssignment inWorkAssignment,
                                   @NotNull IEcn4Context inContext )
            throws XmlRdtStateTransitionException, RejectedStateTransitionException
    {
        // Returns normally when at most one rehandle remains or no next rehandle exists, and
        // throws RejectedStateTransitionException after recording the next rehandle.
        LOGGER.debug( "Checking for rehandle..." );
        RehandleOperations rehandleOperations = new RehandleOperations( inContext );
        // The swap check runs in its own try, so its failure is reported apart from the rehandle
        // lookup.
        SwapOperations swpOperations = new SwapOperations( inContext );

        try
        {
            // Check whether the work assignment needs a swap
            swpOperations.checkForWorkAssignmentSwap( inWorkAssignment );
        }
        catch ( Exception e )
        {
            handleExecutionException( e, "Error checking for rehandle in complete rehandle message",
                    XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER );
        }

        try
        {
            // Only the key set of the returned triple is used here; the two Long values are
            // ignored.
            TripleValue<Set<ContainerNaturalKey>, Long, Long>
                    rehandleContainers =
                    rehandleOperations.getRehandleContainers( inChe, inTargetContainer );
            assert ( rehandleContainers != null );
            Set<ContainerNaturalKey> rehandleContainerNaturalKeys = rehandleContainers.getFirst();

            // BAD_INVENTORY_CONTAINER_IDS lists rehandle containers whose rehandle was already
            // cancelled for this che.
            List<ContainerNaturalKey> cancelContainerNaturalKeys = (List<ContainerNaturalKey>)
                    XmlRdtHelper.getStateAttribute( inChe.getNaturalKey(),
                            StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, inContext );

            //Remove the Container already cancelled
            if ( cancelContainerNaturalKeys != null )
            {
                // Removes those keys from the set returned by getRehandleContainers, changing that
                // set in place. Example: rehandles {A, B, C} with bad inventory [B] leave {A, C}.
                for ( ContainerNaturalKey containerKey : cancelContainerNaturalKeys )
                {
                    if ( rehandleContainerNaturalKeys.contains( containerKey ) )
                    {
                        rehandleContainerNaturalKeys.remove( containerKey );
                    }
                }
            }

            // At most one rehandle remains
            if ( rehandleContainerNaturalKeys.size() <= 1 )
            {
                // Example: rehandles {A, B} with bad inventory [B] leave {A}, a single rehandle
                // that is recorded below.
                if ( !rehandleContainerNaturalKeys.isEmpty() )
                {
                    // The set holds exactly one key here, so the first element from the iterator
                    // is that key.
                    final ContainerNaturalKey rehandleContainerNaturalKey = rehandleContainerNaturalKeys.iterator()
                            .next();

                    // The single remaining rehandle replaces whatever REHANDLED_CONTAINER_IDS held
                    // before, as a one-element list.
                    XmlRdtHelper.setStateAttribute( inChe.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS,
                            Collections.singletonList(
                                    rehandleContainerNaturalKey ), inContext );

                    List<ContainerNaturalKey> cancelContainerIds = (List<ContainerNaturalKey>)
                            XmlRdtHelper.getStateAttribute( inChe.getNaturalKey(),
                                    StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, inContext );

                    if ( cancelContainerIds != null )
                    {
                        // The stored list is emptied in place and the attribute is then removed,
                        // so the cancelled history is reset once a single rehandle is left.
                        cancelContainerIds.clear();
                    }

                    XmlRdtHelper.clearStateAttribute( inChe.getNaturalKey(),
                            StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, inContext );

                    if ( LOGGER.isDebugEnabled() )
                    {
                        LOGGER.debug( String.format(
                                "...single auto rehandle %s.", rehandleContainerNaturalKey.toString() ) );
                    }
                    // Returning without the rejection lets the transition complete with one
                    // rehandle recorded.
                    return;
                }
                else
                {
                    if ( LOGGER.isDebugEnabled() )
                    {
                        LOGGER.debug( String.format( "...checked for rehandle. No Rehandle is required for %s.",
                                inTargetContainer.get( 0 ).toLogString() ) );
                    }
                    // No rehandles remain at all, so nothing is recorded and the transition
                    // completes.
                    return;
                }
            }
            else
            {
                if ( LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug( String.format(
                            "checking for multiple auto rehandle %s.", inTargetContainer.get( 0 ).toLogString() ) );
                }

                // With two or more rehandles left, the next one is looked up relative to the
                // container just cancelled.
                final ContainerNaturalKey nextRehandleCtrNaturalKey = rehandleOperations.getNextRehandle( inChe,
                        inTargetContainer, inRehandleContainer.getNaturalKey() );

                if ( nextRehandleCtrNaturalKey == null )
                {
                    // No next rehandle was found
                    List<ContainerNaturalKey> badInventoryContainerKeys = (List<ContainerNaturalKey>)
                            XmlRdtHelper.getStateAttribute( inChe.getNaturalKey(),
                                    StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, inContext );
                    // Both branches return without a rejection; the scan for the cancelled
                    // container only picks which debug message is written.
                    if ( badInventoryContainerKeys != null && badInventoryContainerKeys.size() > 1 )
                    {
                        for ( ContainerNaturalKey cancelContainerNaturalKey : badInventoryContainerKeys )
                        {
                            if ( cancelContainerNaturalKey.equals( inRehandleContainer.getNaturalKey() ) )
                            {
                                if ( LOGGER.isDebugEnabled() )
                                {
                                    LOGGER.debug( String.format( "...checked for rehandle. No Rehandle is required " +
                                            "for %s, already cancelled %s.", inTargetContainer.get( 0 ).toLogString(),
                                            cancelContainerNaturalKey.toString() ) );
                                }
                                return;
                            }
                        }
                        return;
                    }
                    else
                    {
                        if ( LOGGER.isDebugEnabled() )
                        {
                            LOGGER.debug( String.format( "...checked for rehandle. No Rehandle is required for %s.",
                                    inTargetContainer.get( 0 ).toLogString() ) );
                        }
                        return;
                    }
                }
                else
                {
                    // Add the cancelled rehandle container into Bad Inventory
                    List<ContainerNaturalKey> badInventoryContainerNaturalKeys = (List<ContainerNaturalKey>)
                            XmlRdtHelper.getStateAttribute( inChe.getNaturalKey(),
                                    StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, inContext );
                    if ( badInventoryContainerNaturalKeys == null )
                    {
                        // First cancellation for this che: a new list is started, and the
                        // setStateAttribute call below stores it.
                        badInventoryContainerNaturalKeys = new ArrayList<ContainerNaturalKey>();
                    }
                    // Do not add container into Bad Inventory if the container is already present in it.
                    if ( !badInventoryContainerNaturalKeys.contains( inRehandleContainer.getNaturalKey() ) )
                    {
                        // The contains check keeps a container from being listed twice when the
                        // same rehandle is cancelled again.
                        if ( LOGGER.isDebugEnabled() )
                        {
                            LOGGER.debug( String.format( "...adding rehandle %s to Bad Inventory.",
                                    inRehandleContainer.getNaturalKey() ) );
                        }
                        badInventoryContainerNaturalKeys.add( inRehandleContainer.getNaturalKey() );
                    }
                    // Stored back every time, so a newly created list is kept and an existing one
                    // is written again.
                    XmlRdtHelper.setStateAttribute( inChe.getNaturalKey(),
                            StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, badInventoryContainerNaturalKeys,
                            inContext );
                    // The next rehandle becomes the only entry in REHANDLED_CONTAINER_IDS; this
                    // path then falls through to the rejection at the end.
                    XmlRdtHelper.setStateAttribute( inChe.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS,
                            Collections.singletonList(
                                    nextRehandleCtrNaturalKey ), inContext );
                    if ( LOGGER.isDebugEnabled() )
                    {
                        LOGGER.debug( String.format( "...next auto rehandle is %s.",
                                nextRehandleCtrNaturalKey.toString() ) );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // A failure in the lookup or attribute updates is reported with
            // CANNOT_UPDATE_INVENTORY, the same code as the swap check.
            handleExecutionException( e, "Error checking for next rehandle in complete rehandle message",
                    XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER );
        }

        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( String.format( "...checked for rehandle. Rehandle of %s required.",
                    inTargetContainer.get( 0 ).toLogString() ) );
        }

        // Reached after a next rehandle was recorded.
        // CancelAutoRehandleAndCompleteJobStateTransitionEvent catches this exception and absorbs
        // it only when the current instruction is already complete.
        throw new RejectedStateTransitionException( "Rehandle(s) required" );
    }
}
