/*
 * Decides whether a put is being performed on an RDT CHE. accept takes the context and message
 * from the state context's request attributes but the CHE key from its state attributes, and it
 * refuses messages that name any TBD unit. It resolves a container, CHE and work instruction
 * through getDispatchData, keyed by either the message's first container or its first work
 * instruction key holder. The final verdict comes from CheHandler.isPutChe.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Condition to check if a put work is being performed on an RDT CHE
 */
public class IsPutCheCondition extends AbstractStateTransitionCondition
{

	/**
	 * Default constructor.
	 */
	public IsPutCheCondition()
	{
		//Empty.
	}


	@Override
	public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
	{
		final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}
		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null)
		{
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}
		// Unlike CONTEXT and MESSAGE, the CHE key is read with getAttribute, not
		// getRequestAttribute, so it must have been set on the state itself.
		final CheNaturalKey cheNaturalKey = (CheNaturalKey)inStateContext.getAttribute(StateAttributeKey.CHE_ID);
		if (cheNaturalKey == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CHE attribute");
		}
		List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
		// Any TBD unit id in the message rejects the put, even when container ids are also
		// present.
		if (!tbdNaturalKeys.isEmpty())
		{
			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
			}
			return false;
		}
		ContainerNaturalKey containerNaturalKey = message.getFirstContainerId();
		TripleValue<Container, Che, WorkInstruction> returnValue;
		// The container key takes precedence. Work instruction key holders are consulted only when
		// the message carries no container id, and then only the first one.
		if (containerNaturalKey != null)
		{
			returnValue = getDispatchData(context, cheNaturalKey, containerNaturalKey);
		}
		else
		{
			List<IKeyHolder<WorkInstruction>> iKeyHolders = message.getWorkInstructionKeyHolders();
			if (iKeyHolders.isEmpty())
			{
				LOGGER.error("No Container or WorkInstruction Key found");
				return false;
			}
			IKeyHolder<WorkInstruction> workInstructionIKeyHolder = iKeyHolders.get(0);
			returnValue = getDispatchData(context, cheNaturalKey, workInstructionIKeyHolder);
		}

		// A null triple or any null member means the dispatch data is incomplete, and each such
		// case returns false rather than throwing.
		if (returnValue == null)
		{
			return false;
		}
		Container container = returnValue.getFirst();
		if (container == null)
		{
			return false;
		}
		Che che = returnValue.getSecond();
		if (che == null)
		{
			return false;
		}
		WorkInstruction workInstruction = returnValue.getThird();
		if (workInstruction == null)
		{
			return false;
		}
		CheHandler cheHandler = new CheHandler(context);
		return cheHandler.isPutChe(che, workInstruction);
	}

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(IsPutCheCondition.class);


}
