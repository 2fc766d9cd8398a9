/*
 * Reports whether the containers named on an ITV pull message fail to merge with the TBD units on
 * that ITV's pull work assignment. accept reads the CONTEXT and MESSAGE request attributes,
 * returns false when the message lists no containers, gets the work assignment from
 * TbdUnitStateTransitionHelper and hands off to isFailedTBDUnitMerger. That method runs a read
 * action that walks the assignment's work instructions and the message containers side by side by
 * index. Each TBD unit is validated against the container in the same slot, and the first failure
 * makes the condition true.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

//An XML RDT State transition condition that validates for TBD - container merge capability feature
public class IsTbdUnitMergeFailedCondition extends AbstractITVContainersCondition
{
    /**
     * Validate that incoming containers can be merged with the TBD units on the ITV work assignment
     *
     * @param inFrom         Incoming RDT State ID
     * @param inTo           Outgoing RDT State ID
     * @param inStateContext State context
     * @return true, if the merge failed
     */
    @Override
    public boolean accept( @NotNull StateId inFrom,
                           @NotNull StateId inTo,
                           @NotNull IStateContext inStateContext )
    {
        // Both the CONTEXT and MESSAGE attributes are required; if either is missing, an
        // IllegalArgumentException is thrown instead of a result being returned.
        IEcn4Context context = ( IEcn4Context ) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );

        if ( context == null )
            throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute" );

        XmlRdtMessageWrapper message = ( XmlRdtMessageWrapper ) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );

        if ( message == null )
            throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute" );

        CheNaturalKey itvName = message.getCheName();

        //Get containers present on the ITV pull message
        List<XmlRdtContainer> xmlrdtContainers = message.getContainers();

        // With no containers there is nothing to merge, so the merge is not reported as failed.
        if ( xmlrdtContainers.isEmpty() )
        {
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug( "No containers are present on the incoming truck pull message" );
            return false;
        }

        WorkAssignment workAssignment = TbdUnitStateTransitionHelper.getITVPullWorkAssignment( itvName, context );

        return isFailedTBDUnitMerger( xmlrdtContainers, workAssignment, itvName, context );
    }

    /**
     * Do validation of TBD against incoming containers
     *
     * @param inXmlrdtContainers containers on the pull message
     * @param inWorkAssignment   ITV work assignment holding the TBD units
     * @param inCheName          ITV name
     * @param inContext          context
     * @return true, if a TBD unit could not be validated against its container
     */
    private boolean isFailedTBDUnitMerger( @NotNull final List<XmlRdtContainer> inXmlrdtContainers, @NotNull final WorkAssignment inWorkAssignment,
                                           final CheNaturalKey inCheName, final IEcn4Context inContext )
    {
        final ContainerHandler containerHandler = new ContainerHandler( inContext );

        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler( inContext );

        AbstractAction<Boolean> action =
                new AbstractReadAction<Boolean>( inContext )
                {
                    @Override
                    protected void run( ActionResult<Boolean> inResult )
                    {
                        // The current version of the assignment is read inside the read action
                        // before its work instructions are listed.
                        WorkAssignment currentWorkAssignment = workAssignmentHandler.getRequiredCurrentVersion( inWorkAssignment );
                        List<WorkInstruction> workAssignmentWorkInstructions = currentWorkAssignment.getWorkInstructions( inContext );
                        ListIterator<WorkInstruction> wiItr = workAssignmentWorkInstructions.listIterator();
                        ListIterator<XmlRdtContainer> containerItr = inXmlrdtContainers.listIterator();

                        // Pairs are matched by index, and the loop stops at the shorter list. For
                        // example, with 2 work instructions and 1 container only the first
                        // instruction is checked, and the extra entries on either side are
                        // ignored.
                        while ( wiItr.hasNext() && containerItr.hasNext() )
                        {
                            WorkInstruction workInstruction = wiItr.next();
                            XmlRdtContainer xmlRdtContainer = containerItr.next();

                            // A null instruction, a null unit, a unit that is already a container,
                            // or an unknown equipment id each skips its pair and never counts as a
                            // failure.
                            if ( workInstruction == null )
                            {
                                LOGGER.error( "Found key which has no valid work instruction" );
                                continue;
                            }

                            IUnit unit = workInstruction.getUnit();
                            if ( unit == null )
                            {
                                LOGGER.error( String.format( "Found %s which has no valid unit", workInstruction.toErrorString() ) );
                                continue;
                            }
                            // Units that are already containers need no merge, so only
                            // non-container units reach the TBD validation.
                            if ( unit.isAContainer() )
                            {
                                continue;
                            }
                            //Get the container for the input equipment id
                            String equipmentID = xmlRdtContainer.getEquipmentId();
                            ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get( equipmentID );
                            Container container = containerHandler.getContainerByNaturalKey( containerNaturalKey );
                            if ( container == null )
                            {
                                LOGGER.warn( String.format( "%s in pull message is not a valid container", equipmentID ) );
                                continue;
                            }

                            //Check to see if TBD - container combination is not valid
                            if ( !TbdUnitStateTransitionHelper.validateTbdUnit( inCheName, ( TbdUnit ) unit, container, inContext ) )
                            {
                                // The first pair that fails validation ends the walk with true,
                                // and later pairs are not checked.
                                inResult.setResultValue( true );
                                return;
                            }
                        }

                        inResult.setResultValue( false );
                    }
                };
        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        // Boolean.TRUE.equals treats a result with no value as not failed.
        return Boolean.TRUE.equals( actionResult.getResultValue() );
    }

    private static final Logger LOGGER = Logger.getLogger( IsTbdUnitMergeFailedCondition.class );
}
