/*
 * Decides whether a TT may take a pull transition because it is pulling a bare chassis that has an
 * active work instruction. accept reads the context and RDT message from the state context's
 * request attributes, resolves the CHE and rejects non-TT kinds, then picks a position name from
 * the message. The TT must also be idle with no dispatched work instructions. Only then does a
 * read action scan the primary units at that position for a chassis-like unit with an active work
 * instruction.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks if an RDT TT is performing a pull transaction.
 * The state transition should be allowed only if
 * <ol>
 * <li>TT is pulling a bare chassis that is part of a housekeeping move.</li>
 * </ol>
 */
public class IsPullingBareChassisWithWorkInstructionCondition extends AbstractStateTransitionCondition
{
	/**
	 * Default constructor.
	 */
	public IsPullingBareChassisWithWorkInstructionCondition()
	{
		// empty, super does all the work
	}

	/**
	 * Returns true only when every check below passes. A missing CONTEXT, MESSAGE or CHE, or a
	 * non-TT CHE, is treated as a caller error and throws IllegalArgumentException instead of
	 * returning false.
	 */
	@Override
	public boolean accept(
			@NotNull final StateId inFrom,
			@NotNull final StateId inTo,
			@NotNull final IStateContext inStateContext)
	{
		final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null)
		{
			throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
		}
		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null)
		{
			throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
		}
		final XmlRdtChe xmlChe = message.getChe();
		if (xmlChe == null)
		{
			throw new IllegalArgumentException("inStateContext does not have a valid CHE attribute");
		}
		CheHandler cheHandler = new CheHandler(context);
		final Che itv = cheHandler.getChe(xmlChe);
		if (!CheKind.isTT(itv.getCheKind()))
		{
			throw new IllegalArgumentException("Can't process pull transition with a non-TT CHE");
		}
		// Check position from the CHE and the Container
		// CHE position takes precedence over the Container position.
		//
		List<XmlRdtContainer> xmlContainerList = xmlChe.getContainers();
		List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
		// Only the first reported position is used, so for positions [P1, P2] the name comes from
		// P1. An empty list yields null.
		XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
		String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null; // could be empty string
		XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
		XmlRdtContainerPosition xmlRdtContainerPosition = (xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null);
		String containerPositionValue = xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName() : null; // could be empty string
		// The CHE position wins whenever it is non-null, and the container's position is used only
		// when the CHE gave none: CHE null and container "Y1" yields "Y1".
		final String positionName = chePositionValue != null ? chePositionValue : containerPositionValue;
		if (positionName == null || positionName.isEmpty())
		{
			LOGGER.warn("No position or blank position supplied");
			return false;
		}
		EcOperations ecOperations = new EcOperations(context);
		List<WorkInstruction> dispatchedWIs = ecOperations.getCheWorkInstructions(itv);
		CheECState cheECState = itv.getCheECState();
		// A pull is refused if the TT already has dispatched work instructions or if its job step
		// state is anything other than IDLE.
		if (!dispatchedWIs.isEmpty() ||
			!JobStepStatus.IDLE.equals(cheECState.getJobStepStateEnum()))
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("Pull not allowed from non idle state. TT %s is not idle and has got dispatched work instructions", itv.toLogString()));
			}
			return false;
		}
		// Created outside the read action and captured by it, so the anonymous action can use it
		// together with the final context and positionName.
		final ContainerHandler containerHandler = new ContainerHandler(context);
		// Acquire a read lock to access the domain object during condition processing.
		//
		AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context)
		{
			@Override
			protected void run(ActionResult<Boolean> inResult) throws IllegalArgumentException
			{
				List<Container> unitList = containerHandler.getPrimaryUnitsFromLocSlot(positionName, context);
				if (unitList.isEmpty())
				{
					if (LOGGER.isInfoEnabled())
					{
						LOGGER.info(String.format("Nothing to pull found in location %s", positionName));
					}
					inResult.setResultValue(false);
					return;
				}
				for (Container aUnit : unitList)
				{
					// Non-chassis units are skipped. The first chassis-like unit with an active
					// work instruction ends the scan with true, and a chassis without one is only
					// logged.
					if (aUnit.isChassisLike())
					{
						// If this is a chassis and we find a housekeeping move return true.
						//
						WorkInstruction housekeepingWorkInstruction = aUnit.getActiveWorkInstruction(context);
						if (housekeepingWorkInstruction != null)
						{
							LOGGER.warn(String.format("Found bare chassis %s with housekeeping move to %s", aUnit.getEquipmentId(), housekeepingWorkInstruction.getLocSlot()));
							inResult.setResultValue(true);
							return;
						}
						else if (LOGGER.isDebugEnabled())
						{
							LOGGER.debug(String.format("Found bare chassis %s", aUnit.getEquipmentId()));
						}
					}
				}
				// Reached when no chassis-like unit had an active work instruction, including when
				// the list holds only non-chassis units.
				inResult.setResultValue(false);
			}

		};
		final ActionResult<Boolean> actionResult = readAction.execute();
		// Rethrows any exception captured while the read action ran, so a failed lookup reaches
		// the caller instead of reading as false.
		actionResult.throwExceptionIfExists();

		// A null result value, as when run did not set one, is treated as false.
		return actionResult.getResultValue() != null ? actionResult.getResultValue() : false;
	}


	private static final Logger LOGGER = Logger.getLogger(IsPullingBareChassisWithWorkInstructionCondition.class);
}
