/*
 * Checks a selected container for a rehandle, then hands off to two other transitions. A first
 * read action resolves the CHE and the container, from the message's container id or else from the
 * CHE's reported positions, and returns replicated objects. Outside the action, any rehandle
 * container found is stored in the CHE state. A second read action fetches the container's next
 * work instruction, and the empty delivery selection runs only when one exists. The auto rehandle
 * transition runs whenever perform gets that far, and both delegates receive the same from, to and
 * state context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.RehandleOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *
 * A state transition action that resolves the input container, checks it for a rehandle, selects the empty delivery
 * work instruction if there is one and then performs the auto rehandle transition.
 *
 * @see AutoRehandleStateTransitionEvent
 */
public final class SelectEmptyAndAutoRehandleStateTransitionEvent extends AbstractStateTransitionEvent
{
  private static final Logger LOGGER = Logger.getLogger( SelectEmptyAndAutoRehandleStateTransitionEvent.class );

  /**
   * The delegates are held per instance and called in sequence from perform with the same
   * arguments perform received.
   */
  private final SelectEmptyDeliveryContainerStateTransitionEvent _selectEmptyDeliveryStateTransition =
      new SelectEmptyDeliveryContainerStateTransitionEvent();

  private final AutoRehandleStateTransitionEvent _autoRehandleStateTransition =
                    new AutoRehandleStateTransitionEvent();

  /**
   *
   * Performs a state transition action.
   *
   * @param inFrom from state id
   * @param inStateContext state context
   */
  @Override
  public void perform( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext )
    throws XmlRdtStateTransitionException
  {
    if ( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug( String.format( "Performing auto rehandle transition action from [%s] to [%s]", inFrom, inTo ) );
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
    // Checked only when Java assertions are enabled.
    assert ( cheName != null );
    // Only the first container id of the message is used.
    final ContainerNaturalKey containerNaturalKey = message.getFirstContainerId();
    EcOperations ecOperations =   new EcOperations( context );
    RehandleOperations rehandleOperations =  new RehandleOperations( context );

    AbstractAction<DoubleValue<Che, Container>> readAction =
    new AbstractReadAction<DoubleValue<Che, Container>>( context )
    {
      @Override
      protected void run( @NotNull final ActionResult<DoubleValue<Che, Container>> inResult ) throws XmlRdtStateTransitionException
      {
        CheHandler cheHandler = new CheHandler( context );

        Che che = cheHandler.getCheByNaturalKey( cheName );

        if ( che == null )
        {
          final XmlRdtError xmlRdtError = XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_CHE, null, cheName);
          throw new XmlRdtStateTransitionException( xmlRdtError, true );
        }

        XmlRdtChe xmlChe = message.getChe();

        assert ( xmlChe != null );

        final List<Container> containers = new ArrayList<Container>();
        ContainerHandler containerHandler = new ContainerHandler( context );



        // A container id takes precedence, and the positions are used only when the message
        // carries no id.
        if ( containerNaturalKey != null )
        {
          List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey( containerNaturalKey );
          containerHandler.doUniqueContainerValidation( matchingContainers, containerNaturalKey );
          containers.addAll( matchingContainers );
        }
        else if ( ! xmlChe.getPositions().isEmpty() )
        {
          // The position path fails with CANNOT_FIND_CONTAINER_FOR_JOB_POS, naming the first
          // reported position, when no container resolves.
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

        // containers.get(0) relies on one of the two branches above having added a container. The
        // replicate(0) results are what the rest of perform uses after the read action ends.
        DoubleValue<Che, Container> result = new DoubleValue<Che, Container>((Che) che.replicate( 0 ),
        (Container) containers.get(0).replicate( 0 ));
        inResult.setResultValue( result );
      }
    };

    ActionResult<DoubleValue<Che, Container>> actionResult = readAction.execute();
    // Errors recorded by the read action surface here, before the pair is unpacked.
    actionResult.throwExceptionIfExists();

    DoubleValue<Che, Container> resultValues = actionResult.getResultValue();
    Che che = resultValues.getFirst();
    Container container = resultValues.getSecond();

    assert ( che != null );
    assert ( container != null );

    try {
      // The check receives a one-element list holding the resolved container, and a rehandle
      // container it returns is stored as a singleton key collection under
      // REHANDLED_CONTAINER_IDS. An Ecn4Exception is only logged, so a failed check does not stop
      // the transitions below.
      Container rehandle = rehandleOperations.checkContainerForRehandle( che, Arrays.asList( container ) );
      if (rehandle != null) {
        Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(rehandle.getNaturalKey());
        XmlRdtHelper.setStateAttribute( che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, context);
      }
    } catch (Ecn4Exception e) {
      LOGGER.error(e);
    }

    AbstractAction<WorkInstruction> containerReadAction =
        new AbstractReadAction<WorkInstruction>( context )
    {
      @Override
      protected void run( @NotNull final ActionResult<WorkInstruction> inResult )
      {
        // Reads from the replicated container inside a second read action. The container local is
        // effectively final, which lets the anonymous run use it.
        WorkInstruction workInstruction = container.getNextWorkInstruction( context );

        inResult.setResultValue( DomainObjectHandler.replicate( workInstruction, 0 ) );
      }
    };

    // read the next work instruction of the selected container
    ActionResult<WorkInstruction> containerActionResult = containerReadAction.execute();
    // check the error condition here
    containerActionResult.throwExceptionIfExists();
    WorkInstruction workInstruction = containerActionResult.getResultValue();

    // The empty delivery transition resolves the container again from the same message and reports
    // CANNOT_FIND_JOB_FOR_CONTAINER when there is no next work instruction, so it is called only
    // when this read found one. The auto rehandle below runs either way.
    if (workInstruction != null) {
      // select the empty delivery work instruction
      _selectEmptyDeliveryStateTransition.perform( inFrom, inTo, inStateContext );
    }

    _autoRehandleStateTransition.perform( inFrom, inTo, inStateContext );

    if ( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug( String.format( "...performed dispatch and auto rehandle transition action from [%s] to [%s]", inFrom, inTo ) );
    }
  }
}
