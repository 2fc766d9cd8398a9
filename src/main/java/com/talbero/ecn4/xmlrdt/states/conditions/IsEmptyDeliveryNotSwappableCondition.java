/*
 * Evaluates an empty-delivery transition by checking whether the delivered container needs a
 * rehandle and whether that rehandle blocks the swap. The private check reads the context and
 * message from the request and resolves the container from the payload or from PDS. It then loads
 * a work instruction through a read action, preferring the key stored for the CHE under
 * SWAP_WI_KEY_HOLDER. RehandleOperations and SwapOperations decide the outcome. On acceptance, the
 * rehandled container key and the swap error are written back as CHE state.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.RehandleOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Accepts when the delivered container needs a rehandle and the rehandled container cannot be
 * swapped for the empty delivery. The rehandled container and the swap error are then stored for the CHE.
 */
public class IsEmptyDeliveryNotSwappableCondition extends AbstractStateTransitionCondition
{

	/**
	 * Delegates entirely to the private check, so the from and to states never affect the result.
	 */
	@Override
	public boolean accept( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext )
	{
		return checkRehandleAndNotSwappableCondition( inStateContext );
	}

	public Logger getLogger()
	{
		return LOGGER;
	}


	/**
	 * Checks the state arguments, then whether the container needs a rehandle that cannot be swapped
	 * for the empty delivery.
	 *
	 * @return true if a rehandle is detected and the swap is not allowed
	 */
	private boolean checkRehandleAndNotSwappableCondition( @NotNull IStateContext inStateContext )
	{

		// A missing CONTEXT, MESSAGE or CHE name throws IllegalArgumentException rather than
		// rejecting the transition.
		final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );
		if ( context == null )
		{
			throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute" );
		}

		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );
		if ( message == null )
		{
			throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute" );
		}

		CheNaturalKey cheName = message.getCheName();
		if ( cheName == null )
		{
			throw new IllegalArgumentException( "CHE Name missing from MESSAGE" );
		}

		XmlRdtChe xmlChe = message.getChe();
		assert ( xmlChe != null );

		// The payload quadruple supplies the CHE as its first value and the resolved containers as
		// its third; the TbdUnit and the work instructions are not used here.
		QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload( message, context );
		assert ( payload != null );

		Che che = payload.getFirst();
		List<Container> containers = payload.getThird();
		assert ( containers != null );

		EcOperations ecOperations = new EcOperations( context );
		SwapOperations swpOperations = new SwapOperations( context );
		RehandleOperations rehandleOperations = new RehandleOperations( context );

		// When the payload has no containers, the container is resolved from the reported CHE's
		// PDS data; otherwise only the first container is checked.
		Container container = containers.isEmpty() ? ecOperations.resolveContainerFromPDS( xmlChe ) : containers.get( 0 );
		if ( container == null )
		{
			// An unknown container is logged as UNKNOWN_CONTAINER, using the first reported
			// equipment id if one exists, and the transition is rejected instead of thrown.
			Ecn4Util.logException( new XmlRdtStateTransitionException( XmlRdtError.create( XmlRdtErrorCode.UNKNOWN_CONTAINER, null, ( xmlChe.getContainers().isEmpty() ? "" : xmlChe.getContainers().get( 0 ).getEquipmentId() ) ), true ), " ", LOGGER );
			return false;
		}

		// work instruction key selected for the swap, if any

		final IKeyHolder<WorkInstruction> selectEmptyWorkInstructionKeyHolder = (IKeyHolder)XmlRdtHelper.getStateAttribute( cheName, StateAttributeKey.SWAP_WI_KEY_HOLDER, context );

		// A selected key that no longer resolves falls back to the container's next work
		// instruction. If neither exists, the action fails with NO_ACTIVE_WORKINSTRUCTION.
		AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>( context )
		{
			@Override
			protected void run( ActionResult<WorkInstruction> inResult ) throws XmlRdtStateTransitionException
			{
				WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler( context );

				WorkInstruction workInstruction = null;

				if ( null != selectEmptyWorkInstructionKeyHolder )
				{
					workInstruction = workInstructionHandler.get( selectEmptyWorkInstructionKeyHolder );
				}
				//Without a selected work instruction, the container's next work instruction is used.
				if ( null == workInstruction )
				{
					workInstruction = container.getNextWorkInstruction( context );
					if ( null == workInstruction )
					{
						XmlRdtError xmlRdtError =
								XmlRdtError.create( XmlRdtErrorCode.NO_ACTIVE_WORKINSTRUCTION, null, container.getNaturalKey() );
						throw new XmlRdtStateTransitionException( xmlRdtError );
					}
				}

				// The current version is fetched before replicate, so the result reflects the
				// instruction's latest state rather than the version the key or container referred
				// to.
				WorkInstruction currentWorkInstruction = workInstructionHandler.getCurrentVersion( workInstruction );
				inResult.setResultValue( DomainObjectHandler.replicate( currentWorkInstruction, 0 ) );
			}
		};

		ActionResult<WorkInstruction> actionResult = readAction.execute();
		// A NO_ACTIVE_WORKINSTRUCTION error raised inside run surfaces here, so that case throws
		// instead of returning false.
		actionResult.throwExceptionIfExists();
		WorkInstruction workInstruction = actionResult.getResultValue();
		assert ( workInstruction != null );
		assert ( che != null );

		try
		{

			// Only this one container is checked for a rehandle against the CHE; a null answer
			// means no rehandle is needed and the condition is false.
			Container rehandle = rehandleOperations.checkContainerForRehandle( che, Arrays.asList( container ) );

			//No rehandle needed
			if ( null == rehandle )
			{
				return false;
			}

			if ( LOGGER.isDebugEnabled() )
			{
				LOGGER.debug( String.format( "Detected rehandle : %s", rehandle.getNaturalKey() ) );
			}

			// A null error means the swap is allowed and the method falls through to false; only a
			// returned error makes the condition true.
			XmlRdtError swappableError = swpOperations.checkSwapEmptyDelivery( workInstruction, rehandle, context );

			//An error means the rehandled container cannot be swapped for the empty delivery
			if ( null != swappableError )
			{
				Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList( rehandle.getNaturalKey() );
				// The rehandled container key is stored under REHANDLED_CONTAINER_IDS as a
				// one-element collection, and the swap error becomes the user message. Both are
				// keyed by the CHE's natural key.
				XmlRdtHelper.setStateAttribute( che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, context );
				XmlRdtHelper.setUserMessage( che.getNaturalKey(), swappableError, context );
				return true;
			}

		}
		catch ( Ecn4Exception e )
		{
			// A checked Ecn4Exception from the rehandle or swap checks is wrapped in an unchecked
			// RuntimeException that keeps its message and cause.
			throw new RuntimeException( e.getMessage(), e );
		}

		return false;
	}

	private static final Logger LOGGER = Logger.getLogger( IsEmptyDeliveryNotSwappableCondition.class );


}
