/*
 * Decides whether merging lifted containers with TBD units on a pick lift must be rejected (true)
 * or allowed (false). doAccept fills TBD and container lists from the payload, then rejects on a
 * bad payload or on no TBD units. It also rejects when any lifted container already has a next
 * work instruction, which isPlannedContainer checks in a read action and reports to the driver.
 * isOnlyOneContainerProvided handles two TBD units with a single container by keeping a driver
 * message in the state context, so the first such lift is rejected and a repeat goes through.
 * Finally, each TBD unit is paired by index with a container and validated.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

//When a TBD is merging against container which is planned for it, we reject it
public class IsTbdUnitNotAllowedMergeCondition extends AbstractPickTbdUnitStateTransitionCondition
{
	@Override
	boolean doAccept( @NotNull XmlRdtPayloadView inReported,
					  @NotNull List<XmlRdtPosition> inChePositions,
					  @NotNull IStateContext inStateContext,
					  @NotNull IEcn4Context inContext,
					  StateId inFrom, StateId inTo )
	{
		//Get lifted tbd units and containers from payload
		List<TbdUnit> tbdUnits = new ArrayList<TbdUnit>();
		List<Container> containers = new ArrayList<Container>();
		final CheNaturalKey cheNaturalKey = inReported.getCheName();
		// getDataFromPayload fills the two empty lists passed to it, and their order decides the
		// TBD-to-container pairing further down.
		boolean goodPayload = getDataFromPayload( inReported, tbdUnits, containers, inStateContext, inContext );
		if ( !goodPayload )
		{
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug( "Bad payload for lifted containers" );
			return true;
		}

		// A lift with no TBD units is rejected even when containers were lifted.
		if ( tbdUnits.isEmpty() )
		{
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug( "No TBD planned to be lifted" );
			return true;
		}

		//Ensure that we are not lifting a planned container along with tbd
		final Boolean isPlanned = isPlannedContainer( cheNaturalKey, tbdUnits, inContext, containers );
		if ( isPlanned )
			return true;

		//Special case: When we send the driver to perform a de-twin job because it has 2 tbd's and only one container
		//So if driver drops off that date, we allow them to do a validate tbd against that container
		final Boolean isOnlyContainerProvided = isOnlyOneContainerProvided( cheNaturalKey, inStateContext, containers, inContext, tbdUnits );
		// On the first 2-TBD/1-container lift, the driver message is set and the lift is rejected.
		// The next such lift finds the stored message, clears the driver message and continues to
		// validation.
		if ( isOnlyContainerProvided )
		{
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug( "Failed to validate Detwin Of Twin Tbd Jobs, As Only single container is provided" );
			
			return true;
		}

		// The index starts at -1 and is incremented at the top of the loop, so the first TBD unit
		// pairs with container 0.
		int containerIndex = -1;
		for ( TbdUnit tbdUnit : tbdUnits )
		{
			containerIndex++;
			// There are more TBD units than containers here, and only the 2-to-1 case is let
			// through as a de-twin. For example, 3 TBD units with 2 containers gives true.
			// Containers beyond the TBD count are never validated.
			if ( containerIndex >= containers.size() )
			{
				if ( tbdUnits.size() == 2 && containers.size() == 1 )
				{
					//Driver wants to de-twin instead
					if ( LOGGER.isDebugEnabled() )
						LOGGER.debug( String.format( "Need to Detwin: Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings( containers ), Ecn4Util.concatenateLogStrings( tbdUnits ) ) );
					// This is reached only after the first TBD unit has validated against the
					// single container.
					return false;
				}
				LOGGER.error( String.format( "Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings( containers ), Ecn4Util.concatenateLogStrings( tbdUnits ) ) );
				return true;
			}
			Container container = containers.get( containerIndex );
			//Validate that the container is assignable to the tbd
			boolean goodValidate = TbdUnitStateTransitionHelper.validateTbdUnit( cheNaturalKey, tbdUnit, container, inContext );
			if ( !goodValidate )
			{
				if ( LOGGER.isDebugEnabled() )
					LOGGER.debug( String.format( "Failed to validate %s against %s", container.toLogString(), tbdUnit.toLogString() ) );
				return true;
			}
		}
		if ( LOGGER.isDebugEnabled() )
			LOGGER.debug( String.format( ">%s< were successfully validated against >%s< return true", Ecn4Util.concatenateLogStrings( containers ), Ecn4Util.concatenateLogStrings( tbdUnits ) ) );

		return false;
	}

	private boolean isPlannedContainer( @NotNull final CheNaturalKey inCheNaturalKey,
										@NotNull final List<TbdUnit> inTbdUnits,
										final IEcn4Context inContext,
										final List<Container> inContainers )
	{
		final ContainerHandler containerHandler = new ContainerHandler( inContext );
		AbstractAction<Boolean> action =
				new AbstractReadAction<Boolean>( inContext )
				{
					@Override
					protected void run( ActionResult<Boolean> inResult ) throws XmlRdtStateTransitionException
					{
						// The current versions of the lifted containers are read inside the action
						// before their next work instructions are looked up.
						List<Container> currentContainers = containerHandler.getRequiredCurrentVersions( inContainers );

						List<WorkInstruction> workInstructions = containerHandler.getFirstNextWorkInstructionsFromContainers( currentContainers );

						// A next instruction on any lifted container counts as planned. The error
						// and the log name only the first instruction's container and the first
						// TBD unit.
						if ( !workInstructions.isEmpty() )
						{
							LOGGER.warn( String.format( "Error handling tbdUnit validation message: Unable to merge the TBD %s against the planned %s", inTbdUnits.get( 0 ).toString(), workInstructions.get( 0 ).getContainer() ) );

							XmlRdtError xmlRdtError = XmlRdtError.create( XmlRdtErrorCode.MERGE_NOT_ALLOWED_FOR_PLANNED_CONTAINER, null, workInstructions.get( 0 ).getContainer().getEquipmentId() );

							// Continue to constrain to same driver message
							XmlRdtHelper.setUserMessage( inCheNaturalKey, xmlRdtError, inContext );

							inResult.setResultValue( true );
							return;
						}
						inResult.setResultValue( false );
					}
				};
		ActionResult<Boolean> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		// A result with no value counts as not planned.
		return actionResult.getResultValue() != null ? actionResult.getResultValue() : false;
	}

	private boolean isOnlyOneContainerProvided( @NotNull final CheNaturalKey inCheNaturalKey,
												final IStateContext inStateContext,
												final List<Container> inContainers,
												final IEcn4Context inContext,
												final List<TbdUnit> inTbdUnits )
	{
		// The CONTAINER_MESSAGE state attribute holds the message kept from an earlier request,
		// which tells whether the driver was already warned about the single container.
		XmlRdtError xmlRdtPreUserMessag = ( XmlRdtError ) inStateContext.getAttribute( StateAttributeKey.CONTAINER_MESSAGE );

		int containerCount = inContainers.size();

		int tbdUnitCount = inTbdUnits.size();

		// The stored message is matched by the description text for this error code, not by object
		// identity.
		String rdtErrorMessage = XmlRdtError.getDescription( XmlRdtErrorCode.DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE, null );

		if ( LOGGER.isDebugEnabled() )
			LOGGER.debug( String.format( "PreUser Message in statecontext >%s< No of containers provide by driver >%s< No of tbd units is >%s<", xmlRdtPreUserMessag, containerCount, tbdUnitCount ) );

		if ( ( tbdUnitCount == 2 ) && ( containerCount == 1 ) )
		{
			// With no stored message or a different one, the driver is warned and the message is
			// stored. The first TBD unit and first container are also put as the
			// TBDUNIT_CONTAINER_MAP request attribute.
			if ( xmlRdtPreUserMessag == null || ( !rdtErrorMessage.equals( xmlRdtPreUserMessag.getDescription() ) ) )
			{
				XmlRdtError xmlRdtUserMessage = XmlRdtError.create( XmlRdtErrorCode.DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE, null );
				XmlRdtHelper.setUserMessage( inCheNaturalKey, xmlRdtUserMessage, inContext );
				inStateContext.setAttribute( StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage );
				inStateContext.setRequestAttribute( StateRequestAttributeKey.TBDUNIT_CONTAINER_MAP, new DoubleValue<TbdUnit, Container>(inTbdUnits.get(0),inContainers.get(0)));
				return true;
			}
			else if ( rdtErrorMessage.equals( xmlRdtPreUserMessag.getDescription() ) )
			{
				// When the stored message matches, only the driver message is cleared; the state
				// attribute is left as set, and the method falls through to false.
				XmlRdtHelper.clearUserMessage( inCheNaturalKey, inContext );
			}
		}
		// Any count other than two TBD units with one container returns false without touching
		// messages.
		return false;
	}

	private static final Logger LOGGER = Logger.getLogger( IsTbdUnitNotAllowedMergeCondition.class );

}
