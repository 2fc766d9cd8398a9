/*
 * Lets a driver keep one work instruction of a twin pair. perform reads the context, message and
 * CHE name from the state context, then getDetwinWorkInstructions runs a read action that finds
 * the first selected container's next work instruction and its twin companion. When a companion is
 * found, perform undispatches it from the CHE's planned work assignment through EcOperations. It
 * then replaces the payload work instruction keys stored in the state with the ones the planned
 * view reports. getDetwinWorkInstructionsForPds offers the same lookup to callers outside a state
 * transition.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoveOneWIFromTwinWIsTransitionEvent extends AbstractStateTransitionEvent{
	public RemoveOneWIFromTwinWIsTransitionEvent()
  {
  }

  /**
   * Resolves the container selected by the driver, undispatches the twin companion work instruction
   * and stores the remaining payload work instruction keys in the state.
   *
   * @param inFrom from state id
   * @param inStateContext state context
   */
  @Override
  public void perform( @NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext )
  throws XmlRdtStateTransitionException
  {
    if ( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug(String.format( "Performing remove non selected wi by driver from twin wis transition action from [%s] to [%s]", inFrom, inTo ) );
    }

    // The context and message are request attributes set by the caller, and nothing can be
    // resolved without either, so the transition fails at once with an IllegalArgumentException
    // instead of a state error.
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );
    if ( context == null )
    {
      throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute" );
    }

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );
    if ( message == null )
    {
      throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute" );
    }

    final CheNaturalKey cheName = message.getCheName();
    if ( cheName == null )
    {
      throw new IllegalArgumentException( "State context does not have a valid CHE attribute" );
    }
    // The container ids are passed on as received. An empty list leaves the lookup's result value
    // unset, and a null or empty result skips the undispatch step below.
    final List<ContainerNaturalKey> containerIDs = message.getContainerIds();

    EcOperations ecOperations = new EcOperations( context );
    List<WorkInstruction> workInstructions = getDetwinWorkInstructions( context, cheName, containerIDs );

    // Container in selection will be the one being main wi in the twin wis payload
    // create Workassignment for the main WI from the payload
    WorkAssignmentPayloadView planned = new WorkAssignmentPayloadView( cheName, context );

    if(workInstructions != null && !workInstructions.isEmpty()){
    	// Index 0 is the selected container's work instruction and index 1 is its twin companion,
    	// so only a non-null second entry is undispatched. Example: ids [A] with next work
    	// instruction w1 and companion w2 give [w1, w2], and w2 is undispatched while w1 stays.
    	if (workInstructions.size() > 1 && workInstructions.get(1) != null)
    	{
    		try
    		{
    			// Remove the other wi from payload and set the work assignment status
    			ecOperations.undispatchWorkInstructionLeaveMoveStage( planned.getWorkAssignment(),workInstructions.get(1));
    		}
    		catch ( Ecn4Exception e )
    		{
    			// An Ecn4Exception from the undispatch goes to the inherited handler with the
    			// CANNOT_LIFT_CONTAINER code instead of propagating directly.
    			handleExecutionException( e, "Error handling liftContainer message", XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, LOGGER );
    		}
    	}
    }

			// NEED to store the new WI payload summary in state
    PayloadSummary.clearPayloadWorkInstructionKeys( inStateContext );

		// The old keys are cleared before this map is set, so positions missing from the planned
		// view do not keep keys from the previous payload. Each entry maps a position type to that
		// work instruction's key holder, so the state holds keys rather than work instruction
		// objects.
		Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> wiKeyMap = new EnumMap<XmlRdtJposType, IKeyHolder<WorkInstruction>>( XmlRdtJposType.class );
		for ( Map.Entry<XmlRdtJposType, WorkInstruction> entry : planned.asWIs().entrySet() )
		{
			wiKeyMap.put( entry.getKey(), ( entry.getValue() ).getKeyHolder() );
		}
		PayloadSummary.setPayloadWorkInstructionKeys( wiKeyMap, inStateContext );
  }

	@Nullable
	private List<WorkInstruction> getDetwinWorkInstructions( @NotNull final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey, @NotNull final List<ContainerNaturalKey> inContainerIDs )
	{
		// The handlers and both lists live outside the anonymous read action because its run
		// method can only capture effectively final locals, and run fills the lists in place.
		final CheHandler cheHandler = new CheHandler( inContext );
		final ContainerHandler containerHandler = new ContainerHandler( inContext );
		final List<Container> containers = new ArrayList<Container>();
		final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();

		AbstractAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(
				inContext )
		{
			@Override
			protected void run( ActionResult<List<WorkInstruction>> inResult )
				throws XmlRdtStateTransitionException
      {
        // A CHE name that matches no CHE ends run with an UNKNOWN_CHE transition exception.
        final Che che = cheHandler.getCheByNaturalKey( inCheNaturalKey );
        if ( che == null )
        {
          final XmlRdtError xmlRdtError = XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey);
          throw new XmlRdtStateTransitionException( xmlRdtError, true );
        }

        // The work assignment is looked up only for the info log, and a missing one does not stop
        // the lookup.
        final WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
        if ( cheWorkAssignment == null)
        {
          if(LOGGER.isInfoEnabled())
          LOGGER.info(String.format( "No work assignment found for the Che > %s", che.getFullName() ));
        }

        if ( ! inContainerIDs.isEmpty() ){
        	for (ContainerNaturalKey containerID : inContainerIDs)
          {
              // Each id may match several containers by partial key. doUniqueContainerValidation
              // is applied to each id's matches before they are added, so the list keeps the order
              // of the ids.
              List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey( containerID );
              containerHandler.doUniqueContainerValidation( matchingContainers, containerID );
              containers.addAll(matchingContainers);
          }

        	// Only the first collected container is used. With ids [A, B], the work instruction
        	// comes from A's match, and B's matches only go through validation.
        	WorkInstruction selContainerWorkInstruction = containers.get(0).getNextWorkInstruction( inContext );
        	workInstructions.add(selContainerWorkInstruction);
        	 WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler( inContext );

        	// The companion is looked up only for a non-null work instruction. Otherwise the list
        	// holds a single null entry, and perform skips the undispatch.
        	if(selContainerWorkInstruction != null){
              	WorkInstruction relatedWorkInstruction = workInstructionHandler.getTwinCompanionForYardChe(selContainerWorkInstruction);
              	workInstructions.add(relatedWorkInstruction);
        	}
        	inResult.setResultValue( workInstructions );
        }
        else {
    			// No result value is set in this branch, which is why the method is marked
    			// @Nullable.
    			if (LOGGER.isInfoEnabled())
    			{
    				LOGGER.info( String.format( "No container is Selected by driver for Che > %s", inCheNaturalKey ));
    			}
    		}
			}
		};

    // throwExceptionIfExists rethrows any error recorded by the read action before the result
    // value is read.
    ActionResult<List<WorkInstruction>> result = readAction.execute();
    result.throwExceptionIfExists();
    return result.getResultValue();
	}

  /**
   * Given a Che and the selected containers, this method will attempt to resolve the WI of the first selected container and its twin companion.
   * @param inContext Current context
   * @param inCheNaturalKey che
   * @param inContainerIDs Selected Containers for which WIs need to be resolved
   * @return resolved WIs for the given containers, if there were any, null otherwise
   */
  @Nullable
  public List<WorkInstruction> getDetwinWorkInstructionsForPds(
      @NotNull final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey,
      @NotNull final List<ContainerNaturalKey> inContainerIDs ) {

	  // Runs the same lookup perform uses, in its own read action, so it needs only the context,
	  // CHE key and container ids and no state context.
	  return getDetwinWorkInstructions( inContext, inCheNaturalKey, inContainerIDs );
  }

  private static final Logger LOGGER = Logger.getLogger( RemoveOneWIFromTwinWIsTransitionEvent.class );
}
