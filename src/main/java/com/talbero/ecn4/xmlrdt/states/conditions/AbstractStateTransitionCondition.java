/*
 * Gives state transition conditions their shared behaviour: applyCondition wraps the subclass's
 * accept with debug logging, and the class also supplies a name, a log string and a locale. The
 * protected helpers each do their database reads inside an AbstractReadAction and replicate the
 * objects before returning them. getDispatchData resolves a che, container and work instruction
 * triple, either from a container key or from a work instruction key. The getAllWorkInstructions
 * helpers merge the work instructions of the che's current work assignment with those named in the
 * message, then filter them by move stage. getPositionFromPullMessage picks the position from a
 * pull message, preferring the che position over the container position.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtWorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStateTransitionCondition implements IStateTransitionCondition
{

	@Override
	public void init()
	{
		//default
	}

	@Override
	@NotNull
	public String getName()
	{
		// Uses the canonical class name (dots for nested classes), whereas toLogString uses the
		// binary name, so the two strings can differ for nested subclasses.
		return this.getClass().getCanonicalName();
	}

	@NotNull
	@Override
	public String toLogString()
	{
		return getClass().getName();
	}

	/**
	 * The decorator controlling the decision flow
	 */
	@Override
	public boolean applyCondition(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
	{
		// The finally block writes the "processed" debug line even when accept throws, so an
		// exception still leaves a closing log entry.
		try
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("Processing condition >%s<...", toLogString()));

			boolean condition = accept(inFrom, inTo, inStateContext);

			if (LOGGER.isDebugEnabled())
			{
				// The message is a format pattern; the toLogString value is substituted for %s on
				// the next line.
				String message = condition ? "...%s evaluated successfully" : "...%s evaluated unsuccessfully";
				LOGGER.debug(String.format(message, toLogString()));
			}
			return condition;
		}
		finally
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("...processed condition >%s<", toLogString()));
		}
	}

	@Override
	public void setLocale(@NotNull Locale inLocale)
	{
		// The locale is only stored here; getLocale returns whatever value was last set.
		_locale = inLocale;
	}

	@SuppressWarnings("WeakerAccess")
	@NotNull
	public Locale getLocale()
	{
		return _locale;
	}

	@Override
	public String toString()
	{
		return toLogString();
	}

	/**
	 * Looks up the che, then the container, and raises IllegalArgumentException inside the action
	 * if either is missing. The returned triple holds replicas, and its work instruction is null
	 * when the container has no next work instruction.
	 */
	@Nullable
	protected TripleValue<Container, Che, WorkInstruction> getDispatchData(@NotNull IEcn4Context inContext,
																		   @NotNull final CheNaturalKey inCheNaturalKey,
								   @Nullable final ContainerNaturalKey inContainerNaturalKey)
	{
		AbstractAction<TripleValue<Container, Che, WorkInstruction>> getData =
				new AbstractReadAction<TripleValue<Container, Che, WorkInstruction>>(inContext)
		{
			@Override
			protected void run(ActionResult<TripleValue<Container, Che, WorkInstruction>> inResult)
			{
				CheHandler cheHandler = new CheHandler(inContext);
				Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
				if (che == null)
				{
					throw new IllegalArgumentException("Invalid che with key " + inCheNaturalKey);
				}
				ContainerHandler containerHandler = new ContainerHandler(inContext);
				Container container = containerHandler.getContainerByNaturalKey(inContainerNaturalKey);
				if (container == null)
				{
					throw new IllegalArgumentException("unknown container from PDS message");
				}
				// A null next work instruction is not an error; it only leaves the third element
				// of the triple empty.
				WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
				if (workInstruction != null)
				{
					inResult.setResultValue(
							new TripleValue<>(
									(Container) container.replicate(0),
									(Che) che.replicate(0),
									(WorkInstruction) workInstruction.replicate(0)));
				}
				else
				{
					inResult.setResultValue(
							new TripleValue<>(
									(Container) container.replicate(0),
									(Che) che.replicate(0),
									null));
				}
			}
		};
		ActionResult<TripleValue<Container, Che, WorkInstruction>> actionResult = getData.execute();
		return actionResult.getResultValue();
	}

	/**
	 * Resolves the work instruction from the key holder among the active work instructions and
	 * takes the container from it. A missing che or active work instruction raises
	 * IllegalArgumentException, which throwExceptionIfExists then rethrows to the caller.
	 */
	@Nullable
	protected TripleValue<Container, Che, WorkInstruction> getDispatchData(IEcn4Context inContext,
																		   final CheNaturalKey inCheNaturalKey,
																		   final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder)
	{
		AbstractAction<TripleValue<Container, Che, WorkInstruction>> getData =
				new AbstractReadAction<TripleValue<Container, Che, WorkInstruction>>(inContext)
				{
					@Override
					protected void run(ActionResult<TripleValue<Container, Che, WorkInstruction>> inResult)
					{
						CheHandler cheHandler = new CheHandler(inContext);
						Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
						if (che == null)
						{
							throw new IllegalArgumentException("Invalid che with key " + inCheNaturalKey);
						}
						WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
						List<WorkInstruction> workInstructions = workInstructionHandler.getActiveWorkInstructions(
								Collections.singletonList(inWorkInstructionIKeyHolder));
						if (workInstructions.isEmpty())
						{
							throw new IllegalArgumentException(String.format("No active WorkInstruction found for key %s from PDS message",
									inWorkInstructionIKeyHolder.getKey()));
						}
						// When several active work instructions match the key, only the first one
						// is used.
						WorkInstruction workInstruction = workInstructions.get(0);
						Container container = workInstruction.getContainer();
						inResult.setResultValue(
								new TripleValue<>(
										container == null ? null : (Container) container.replicate(0),
										(Che) che.replicate(0),
										(WorkInstruction) workInstruction.replicate(0)));
					}
				};
		ActionResult<TripleValue<Container, Che, WorkInstruction>> actionResult = getData.execute();
		actionResult.throwExceptionIfExists();
		return actionResult.getResultValue();
	}


	/**
     * Gets the work instructions of the che's current work assignment and of the message,
     * filtered by the given move stages.
     *
     * @param inWorkExecutionMoveStages Move stage filters for work instructions list.
     * @param inStateContext The state context.
     * @return The list.
     */
    protected List<WorkInstruction> getAllWorkInstructionsByMoveStage(
			@NotNull List<WorkExecutionMoveStage> inWorkExecutionMoveStages,
            @NotNull IStateContext inStateContext)
    {
        // Keeps every work instruction whose move stage matches one of the given stages, using the
        // handler's filterWIListByMoveStage.
        return getAllWorkInstructionsForMessage(inWorkExecutionMoveStages, FilterBy.FILTER_BY_MOVE_STAGE,
            inStateContext);
    }
    /**
     * For a {@link WorkExecutionMoveStage},
     * get work instructions associated in the list (see {@link #processMessageWorkInstructions(List, IEcn4Context, List, List)})
     * with lift container message.
     *
     * @param inWorkExecutionMoveStage Move stage filter for work instructions list.
     * @param inStateContext The state context.
     * @return The list.
     */

    protected List<WorkInstruction> getAllWorkInstructionsByMoveStage(@NotNull WorkExecutionMoveStage inWorkExecutionMoveStage,
                                                                        @NotNull IStateContext inStateContext)
    {
        // Wraps the single stage in a list and delegates to the list overload.
        return getAllWorkInstructionsByMoveStage(Arrays.asList(inWorkExecutionMoveStage), inStateContext);
    }
    /**
     * For a {@link WorkExecutionMoveStage},
     * get work instructions associated in the list (see {@link #processMessageWorkInstructions(List, IEcn4Context, List, List)})
     * with lift container message, and then filter for ones <em>before</em> the move stage.
     *
     * @param inWorkExecutionMoveStage Required filter for work instructions list.
     * @param inStateContext The state context.
     * @return The list.
     */
    protected List<WorkInstruction> getAllWorkInstructionsBeforeMoveStage(@NotNull WorkExecutionMoveStage inWorkExecutionMoveStage,
                                                                          @NotNull IStateContext inStateContext)
    {
		List<WorkExecutionMoveStage> filters =  new ArrayList<>();
		filters.add(inWorkExecutionMoveStage);
        // Although a list is passed, the BEFORE filter uses only its first element, which here is
        // the one given stage.
        return getAllWorkInstructionsForMessage(filters, FilterBy.FILTER_BY_BEFORE_MOVE_STAGE,
                inStateContext);
    }

    /**
     * Selects how getAllWorkInstructionsForMessage applies the move stage list to the merged work
     * instructions.
     */
    private enum FilterBy
    {
        FILTER_BY_MOVE_STAGE,
        FILTER_BY_BEFORE_MOVE_STAGE,
        DO_NOT_FILTER_BY_MOVE_STAGE
    }

    /**
     * Reads the context and the message from the request attributes, and throws if either is
     * missing. Inside a read action it resolves the che named in the message, merges the
     * assignment's work instructions with those referenced in the message, filters the merged list
     * in place, and returns replicas.
     */
    private List<WorkInstruction> getAllWorkInstructionsForMessage(@NotNull final List<WorkExecutionMoveStage> inWorkExecutionMoveStages,
                                                                   @NotNull final FilterBy inFilterByMoveStage,
                                                                   @NotNull IStateContext inStateContext)
    {
        final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null)
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null)
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");

        // The che name is read from the message outside the action, so the anonymous action only
        // captures final values.
        final CheNaturalKey cheName = message.getCheName();
        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(context)
        {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult)
            {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null)
                    throw new IllegalArgumentException(String.format("Che %s in lift transition is invalid", cheName));

                WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                if (workAssignment == null)
                {
                    // A che with no current work assignment gives an empty list, and the message's
                    // work instructions are not looked at.
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                    return ;
                }

                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(context);
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

                List<XmlRdtWorkInstruction> xmlRdtWorkInstructions = message.getWorkInstructions();
                List<XmlRdtContainer> xmlRdtContainers = message.getContainers();
                processMessageWorkInstructions(workInstructions, context, xmlRdtContainers, xmlRdtWorkInstructions);

                // An empty stage list only logs an error; the merged list is then returned
                // unfiltered.
                if (inWorkExecutionMoveStages.isEmpty())
                {
                    LOGGER.error(String.format("No move stages were specified to filter WIs %s",
                            Ecn4Util.concatenateLogStrings(workInstructions)));
                }
                else if (FilterBy.FILTER_BY_MOVE_STAGE.equals(inFilterByMoveStage))
                {
                    workInstructionHandler.filterWIListByMoveStage(workInstructions, inWorkExecutionMoveStages);
                }
                else if (FilterBy.FILTER_BY_BEFORE_MOVE_STAGE.equals(inFilterByMoveStage))
                {
                    // Only the first stage drives the BEFORE filter. For example, with stages [A,
                    // B] the list is filtered to instructions before A, and B is reported only in
                    // a warning.
                    if (inWorkExecutionMoveStages.size() > 1)
                    {
                        LOGGER.warn(String.format("Multiple move stages (%s) provided for BEFORE filter, only using the first",
                                inWorkExecutionMoveStages));
                    }
                    workInstructionHandler.filterWIListBeforeMoveStage(workInstructions, inWorkExecutionMoveStages.get(0));
                }
                // Replicated at depth 0 before leaving the action, so callers receive copies
                // rather than the handler's objects.
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };

        ActionResult<List<WorkInstruction>> result = action.execute();
        result.throwExceptionIfExists();
        List<WorkInstruction> retVal = result.getResultValue();
        // The assertion holds because every path through run that does not throw sets a result
        // value.
        assert retVal != null;
        return retVal;
    }

    /**
     * Adds work instructions referenced in Xml RDT message.
     * The id of each XmlRdtWorkInstruction is used to look up the work instruction object,
     * which is added unless an equal one by key is already in the list.
     *
     * @param inOutWorkInstructions List of work instructions to add to.
     * @param inXmlRdtWorkInstructions The XmlRdt messages.
     */
    void processMessageWorkInstructions(@NotNull List<WorkInstruction> inOutWorkInstructions,
                                                @NotNull IEcn4Context inContext,
                                                @NotNull List<XmlRdtContainer> inXmlRdtContainers,
                                                @NotNull List<XmlRdtWorkInstruction> inXmlRdtWorkInstructions)
    {
        // Each work instruction referenced in the message is resolved by its id and appended only
        // if no entry already in the list matches it by key. Because appended entries are included
        // in later scans, an id repeated in the message is added once. For example, an assignment
        // [W1] and message ids [W1, W2, W2] give [W1, W2].
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        for (XmlRdtWorkInstruction xmlRdtWorkInstruction : inXmlRdtWorkInstructions)
        {
            IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(xmlRdtWorkInstruction.getWorkInstructionId());

            WorkInstruction workInstruction = workInstructionHandler.get(workInstructionKeyHolder);

            boolean addToList = true;
            for (WorkInstruction existingWorkInstruction : inOutWorkInstructions)
            {
                if (existingWorkInstruction.equalsByKey(workInstruction))
                {
                    addToList = false;
                    break;
                }
            }

            if (addToList)
            {
                inOutWorkInstructions.add(workInstruction);
            }
        }
    }

	/**
	 * Gets the position string from the PDS pull message.
	 * Uses first che position if available, otherwise first container's position.
	 * @param inXmlRdtChe The che element of the pull message.
	 * @return The position, or null
	 */
	@SuppressWarnings("WeakerAccess")
	@Nullable
	protected String getPositionFromPullMessage(XmlRdtChe inXmlRdtChe)
	{
		// The first che position wins. The first container's position is used only when there is
		// no che position, and null is returned when neither exists. For example, with no che
		// positions and a first container at position X, the result is X.
		List<XmlRdtPosition> xmlRdtPositions = inXmlRdtChe.getPositions();
		List<XmlRdtContainer> xmlContainerList = inXmlRdtChe.getContainers();
		// Each of these lists may be empty on its own; the emptiness is only logged at debug level
		// here and handled by the fallback below.
		if (xmlRdtPositions.isEmpty() && LOGGER.isDebugEnabled())
			LOGGER.debug("Pull message did not contain che position elements");
		if (xmlContainerList.isEmpty() && LOGGER.isDebugEnabled())
			LOGGER.debug("Pull message did not contain container elements");

		// Only the first entry of each list is considered; any further positions or containers are
		// ignored.
		XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
		String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;
		XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
		XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null;
		String containerPositionValue = xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName() : null;

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("Resolving PDS pull: che position >%s<, container position >%s<", chePositionValue, containerPositionValue));
		if (chePositionValue == null && containerPositionValue == null)
		{
			// The warning is raised only when both sources are absent, so a pull message with just
			// a container position still resolves without a warning.
			LOGGER.warn(String.format("Che %s attempted PDS pull with null position", inXmlRdtChe.toLogString()));
			return null;
		}

		return chePositionValue != null ? chePositionValue : containerPositionValue;
	}

	private Locale _locale;

	private static final Logger LOGGER = Logger.getLogger(AbstractStateTransitionCondition.class);
}
