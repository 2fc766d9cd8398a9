/*
 * Resolves the message's container and records it for the CHE. A read action finds the container
 * by the message's first container id, or from the CHE's reported positions when there is no id,
 * takes its next work instruction and returns a replicate of it. perform then stores the resolved
 * container key under CONTAINER_KEYS and the work instruction's key holder under
 * SWAP_WI_KEY_HOLDER in the CHE state, and finally marks the job step transition.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *
 * A state transition action that resolves the input container to an actual container and stores its key and the
 * key of its next work instruction in the Che state.
 */
public final class SelectEmptyDeliveryContainerStateTransitionEvent extends AbstractStateTransitionEvent
{
  private static final Logger LOGGER = Logger.getLogger( SelectEmptyDeliveryContainerStateTransitionEvent.class );

  /**
   *
   * Performs a state transition action.
   *
   * @param inFrom from state id
   * @param inStateContext state context
   */
  @Override
  public void perform( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext )
  {
    if ( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug( String.format( "Performing dispatch transition action from [%s] to [%s]...", inFrom, inTo ) );
    }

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
    // Both asserts are checked only when Java assertions are enabled. The CHE element is needed
    // later for the position path.
    assert ( cheName != null );
    final ContainerNaturalKey containerNaturalKey = message.getFirstContainerId();
    final XmlRdtChe xmlChe = message.getChe();

    assert ( xmlChe != null );

    // Filled in the read action with the key of the container it resolves.
    final ContainerNaturalKey[] resolvedContainerKeys = new ContainerNaturalKey[1];
    final ActionResult<WorkInstruction> actionResult =
        new AbstractReadAction<WorkInstruction>( context )
    {
      @Override
      protected void run( @NotNull final ActionResult<WorkInstruction> inResult ) throws XmlRdtStateTransitionException
      {
        final List<Container> containers = new ArrayList<Container>();
        ContainerHandler containerHandler = new ContainerHandler( context );



        // The container id takes precedence over positions. Example: a partial id that matches one
        // container X adds X, after doUniqueContainerValidation has been applied to the matches.
        if ( containerNaturalKey != null )
        {
          List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey( containerNaturalKey );
          containerHandler.doUniqueContainerValidation( matchingContainers, containerNaturalKey );
          containers.addAll( matchingContainers );
        }
        else if ( ! xmlChe.getPositions().isEmpty() )
        {
          EcOperations ecOperations =   new EcOperations( context );
          // Used only when no container id was sent. A position that resolves to no container
          // fails with CANNOT_FIND_CONTAINER_FOR_JOB_POS, naming the first position.
          Container container = ecOperations.resolveContainerFromPDS( xmlChe );
          if ( container == null )
          {
            List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
            XmlRdtPosition xmlRdtPosition  = xmlRdtPositions.get( 0 );

            final XmlRdtError xmlRdtError =
            XmlRdtError.create( XmlRdtErrorCode.CANNOT_FIND_CONTAINER_FOR_JOB_POS, null, xmlRdtPosition.getPositionName() );
            throw new XmlRdtStateTransitionException( xmlRdtError, false );
          }
          containers.add( container );
        }

        // Relies on one of the branches above having added a container.
        final Container firstContainer = containers.get( 0 );
        // The key is written through the one-element array because run cannot assign a local
        // variable of perform.
        resolvedContainerKeys[0] = firstContainer.getNaturalKey();

        WorkInstruction workInstruction = firstContainer.getNextWorkInstruction( context );

        if ( workInstruction == null )
        {
          // The error is placed on the result instead of thrown so the caller's
          // throwExceptionIfExists raises it after the read action finishes.
          inResult.setException( new XmlRdtException( XmlRdtError.create( XmlRdtErrorCode.CANNOT_FIND_JOB_FOR_CONTAINER, null, resolvedContainerKeys[0] ) ) );
        }
        else
        {
          // A replicate(0) result is returned, and perform reads only its key holder after the
          // read action has finished.
          inResult.setResultValue( (WorkInstruction) workInstruction.replicate( 0 ) );
        }
      }
    }.execute();

    // check the error condition here
    actionResult.throwExceptionIfExists();

    WorkInstruction workInstruction = actionResult.getResultValue();

    // throwExceptionIfExists has already raised the missing-job error, so a null is not expected
    // here.
    assert ( workInstruction != null ) : "...work instruction not found";

    // The stored key is the resolved container's, also when it was resolved from a position.
    XmlRdtHelper.setStateAttribute( cheName, StateAttributeKey.CONTAINER_KEYS, resolvedContainerKeys, context );

    // Stored after CONTAINER_KEYS. markJobStepStateTransition runs last, once both attributes are
    // in the CHE state.
    XmlRdtHelper.setStateAttribute( cheName, StateAttributeKey.SWAP_WI_KEY_HOLDER, workInstruction.getKeyHolder(), context );

    markJobStepStateTransition( cheName, context );

    if ( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug( String.format( "...performed dispatch transition action from [%s] to [%s]", inFrom, inTo ) );
    }
  }
}
