/*
 * Decides whether a PDS lift of a TBD unit needs the driver to confirm the lifted container. A
 * lift counts as PDS when its form id is blank, and only those lifts are evaluated. Two read
 * actions run in order, and each reports through an ActionResult whose stored exception is
 * rethrown before its value is read. The first action looks at the CHE's current work assignment
 * and ends the check with false when the first handled unit is a container. Otherwise the reported
 * units are checked, and the second action repeats the work-assignment test before counting
 * containers at each CHE position through the shared ContainerHandler.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a PDS lift of a TBD unit needs the driver to confirm the container.
 * Returns false when the dispatched work already handles a container; otherwise true when nothing was reported,
 * when a lifted position holds no container or more than one container.
 */
public class IsTbdUnitConfirmContainerCondition extends AbstractPickTbdUnitStateTransitionCondition
{
	@Override
	boolean doAccept( @NotNull XmlRdtPayloadView inReported,
					  @NotNull List<XmlRdtPosition> inChePositions,
					  @NotNull IStateContext inStateContext,
					  @NotNull IEcn4Context inContext,
					  StateId inFrom, StateId inTo )
	{
		// The MESSAGE request attribute is a precondition; if it is missing, an
		// IllegalArgumentException is thrown rather than false returned.
		XmlRdtMessageWrapper message = ( XmlRdtMessageWrapper ) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );
		if ( message == null )
			throw new IllegalArgumentException( "inStateContext does not have a valid MESSAGE attribute" );

		String formId = message.getFormId();
		// StringUtils.isBlank treats null, empty and whitespace-only form ids alike, so any of
		// them marks the message as PDS.
		boolean isPdsMessage = StringUtils.isBlank( formId );

		XmlRdtActionType rdtActionType = message.getActionEnum();
		if ( XmlRdtActionType.LIFT.equals( rdtActionType ) && isPdsMessage )
		{
			final CheNaturalKey cheName = message.getCheName();
			// The assert only runs with assertions enabled; otherwise a null name would fail at
			// cheName.value() inside the read actions.
			assert ( cheName != null );
			ContainerHandler containerHandler = new ContainerHandler( inContext );
			//Process lift action here
			final AbstractAction<Boolean> isContainerMove =
					new AbstractReadAction<Boolean>( inContext )
					{
						// Here true means the dispatched work already moves a container, the
						// opposite sense of the condition's result. A missing CHE, no work
						// assignment or an empty unit list all give false, so the check goes on.
						@Override
						protected void run( ActionResult<Boolean> inResult ) throws XmlRdtStateTransitionException
						{
							CheHandler cheHandler = new CheHandler( inContext );
							Che che = cheHandler.getCheByShortName( cheName.value() );
							if ( che != null )
							{
								WorkAssignment workAssignment = che.getCurrentWorkAssignment( inContext );
								if ( workAssignment != null )
								{
									List<IUnit> units = workAssignment.getHandledUnits( inContext );
									if ( !units.isEmpty() )
									{
										// Only the first handled unit is inspected, so an
										// assignment whose container is not listed first does not
										// count as a container move.
										IUnit firstUnit = units.get( 0 );
										if ( firstUnit.isAContainer() )
										{
											if ( LOGGER.isDebugEnabled() )
												LOGGER.debug( String.format( "Found containers in dispatch so not TBDConfirm condition %s", cheName ) );
											inResult.setResultValue( true );
											return;
										}
									}
								}
							}
							else
								LOGGER.warn( String.format( "No Che found for %s", cheName ) );
							inResult.setResultValue( false );
						}
					};

			// execute runs the read action, and throwExceptionIfExists rethrows any failure
			// captured in the result before the value is trusted.
			ActionResult<Boolean> actionResult = isContainerMove.execute();
			actionResult.throwExceptionIfExists();
			// A null result value is treated like false, so the lift still goes on to the payload
			// checks.
			if ( actionResult.getResultValue() != null && actionResult.getResultValue() )
			{
				if ( LOGGER.isDebugEnabled() )
					LOGGER.debug( String.format( "Action for %s determined container was lifted", cheName ) );
				return false;
			}

			// When no units were reported at all, confirmation is needed and the second read
			// action is never run.
			if ( inReported.asUnits().isEmpty() )
			{
				if ( LOGGER.isDebugEnabled() )
					LOGGER.debug( String.format( "Found Empty containers for lift of  %s inReported.asUnits is empty", cheName ) );
				return true;
			}

			//Check how many containers are at each lifted position
			final AbstractAction<Boolean> readAction =
					new AbstractReadAction<Boolean>( inContext )
					{
						// The result is false for a dispatched container, true for no positions or
						// for any position with zero or several containers, and false when every
						// position holds exactly one.
						@Override
						protected void run( ActionResult<Boolean> inResult ) throws XmlRdtStateTransitionException
						{
							CheHandler cheHandler = new CheHandler( inContext );
							Che che = cheHandler.getCheByShortName( cheName.value() );
							if ( che != null )
							{
								WorkAssignment workAssignment = che.getCurrentWorkAssignment( inContext );
								if ( workAssignment != null )
								{
									List<IUnit> units = workAssignment.getHandledUnits( inContext );
									if ( !units.isEmpty() )
									{
										IUnit firstUnit = units.get( 0 );
										if ( firstUnit.isAContainer() )
										{
											if ( LOGGER.isDebugEnabled() )
												LOGGER.debug( String.format( "Found containers in dispatch so not TBDConfirm condition %s", cheName ) );
											inResult.setResultValue( false );
											return;
										}
									}
								}
							}
							else
								LOGGER.warn( String.format( "No Che found for %s", cheName ) );

							// A missing CHE only logs a warning above, and evaluation still
							// reaches the position checks.
							if ( inChePositions.isEmpty() )
							{
								LOGGER.warn( String.format( "PDS lift on %s has null position, returning true, needs confirmation", cheName ) );
								inResult.setResultValue( true );
								return;
							}

							// The loop stops at the first position that breaks the one-container
							// rule. For example, position A with 1 container and position B with 2
							// gives true at B.
							for ( XmlRdtPosition chePosition : inChePositions )
							{
								List<Container> containers = containerHandler.getContainerListFromLocSlot( chePosition.getPositionName(), inContext );
								if ( containers.isEmpty() )
								{
									if ( LOGGER.isDebugEnabled() )
										LOGGER.debug( String.format( "Found Empty containers for lift of %s has %s position", cheName, chePosition.getPositionName() ) );

									inResult.setResultValue( true );
									return;
								}
								if ( containers.size() > 1 )
								{
									if ( LOGGER.isDebugEnabled() )
										LOGGER.debug( String.format( "Found Multiple containers for lift of %s in %s", cheName, chePosition.getPositionName() ) );
									inResult.setResultValue( true );
									return;
								}
							}
							if ( LOGGER.isDebugEnabled() )
								LOGGER.debug( String.format( "Found one container per position of lift %s", cheName ) );

							inResult.setResultValue( false );
						}
					};

			ActionResult<Boolean> actionResult2 = readAction.execute();
			actionResult2.throwExceptionIfExists();
			// A result with no value means no confirmation is asked for.
			if ( actionResult2.getResultValue() == null )
			{
				LOGGER.warn( String.format( "Action for %s to determine what was lifted is null", cheName ) );
				return false;
			}

			return actionResult2.getResultValue();
		}
		return false;
	}

	private static final Logger LOGGER = Logger.getLogger( IsTbdUnitConfirmContainerCondition.class );
}
