/*
 * Decides whether the message's CHE is dispatched to a TBD unit, using the payload XmlRdtHelper
 * resolves from the message. It accepts when the payload holds exactly one work instruction
 * flagged as dispatched to a TBD unit. It also accepts when the payload holds an empty work
 * instruction list together with a TBD unit. Every other case returns false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsDispatchedToTbdUnitCondition extends AbstractStateTransitionCondition
{
	private static final Logger LOGGER = Logger.getLogger(IsDispatchedToTbdUnitCondition.class);

	@Override
	public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
	{
		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null)
		{
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		// The quadruple carries the CHE first, the TBD unit second and the work instructions
		// fourth; the container list is not used by this check.
		QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload(message, context);
		List<WorkInstruction> workInstructions = payload.getForth();

		// With two work instructions, even if both are dispatched to a TBD unit, this branch is
		// skipped and the later empty-list test also fails, so the result is false.
		if (workInstructions != null && workInstructions.size() == 1)
		{
			WorkInstruction workInstruction = workInstructions.get(0);

			if (workInstruction.isDispatchedToTbdUnit())
			{
				if (LOGGER.isDebugEnabled())
				{
					// The CHE is fetched only for the debug line and may be null, in which case an
					// empty string is logged in its place.
					Che che = payload.getFirst();
					LOGGER.debug(String.format("... %s is dispatched to a TBD unit via %s", che != null ? che.toLogString() :  "", workInstruction.toLogString()));
				}
				return true;
			}
		}

		TbdUnit tbdUnit = payload.getSecond();

		// A null list never passes; the list must exist and be empty, and only then does the
		// payload's TBD unit decide the result.
		if (workInstructions != null && workInstructions.isEmpty() && tbdUnit != null)
		{

			if (LOGGER.isDebugEnabled())
			{
				Che che = payload.getFirst();
				LOGGER.debug(String.format("... from a single TBD unit %s is dispatched to %s", che != null ? che.toLogString() :  "", tbdUnit.toLogString()));
			}

			return true;
		}

		if (LOGGER.isDebugEnabled())
		{
			Che che = payload.getFirst();
			LOGGER.debug(String.format("... %s is not dispatched to a TBD unit", che != null ? che.toLogString() : ""));
		}

		return false;
	}
}
