/*
 * Handles a request to complete one job by hand. It loads the single work instruction named in the
 * message, finds its one active work assignment and hands both to the subclass's
 * manuallyCompleteJob. The instruction is read and replicated inside a read action, and the
 * assignment is chosen from the CHE and ITV assignments of the instruction's work execution. A
 * missing instruction, a missing assignment, two assignments or a finalized assignment each end in
 * CANNOT_COMPLETE_JOB. A finalized assignment is first removed through a write action. An
 * Ecn4Exception from the subclass is wrapped with the same code.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractManualJobCompletionTransitionEvent extends AbstractStateTransitionEvent {

	@Override
	public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {

		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

		if (message == null) {
			throw new IllegalArgumentException("stateContext does not have a valid MESSAGE attribute");
		}

		if (context == null) {
			throw new IllegalArgumentException("stateContext does not have a valid CONTEXT attribute");
		}

		// The message must carry exactly one key holder. Guava's getOnlyElement throws
		// NoSuchElementException for none and IllegalArgumentException for more than one, before
		// any lookup takes place.
		final List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = message.getWorkInstructionKeyHolders();
		IKeyHolder<WorkInstruction> workInstructionKeyHolder = Iterables.getOnlyElement(workInstructionKeyHolders);
		WorkInstruction workInstruction = lookupWorkInstruction(workInstructionKeyHolder, context);

		if (workInstruction == null) {
			String error = String.format("...can not complete job, no work instruction found for work instruction key >%s<", workInstructionKeyHolder);
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_JOB, null, error));
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Handling manual job completion for %s", workInstruction.toLogString()));
		}

		// Assignments come back CHE first, then ITV, so the list has zero, one or two entries;
		// zero is reported as completion before dispatch.
		WorkExecution workExecution = workInstruction.getWorkExecution();
		List<WorkAssignment> workAssignments = getWorkAssignments(workExecution);
		if (workAssignments.isEmpty()) {
			String error = String.format("...manual completion of %s before dispatch", workInstruction.toLogString());
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_JOB, null, error));
		}

		// If both a CHE and an ITV assignment exist, the request is rejected as CANNOT_COMPLETE_JOB.
		if (workAssignments.size() > 1) {
			String error = String.format("...can not complete job, more than one work assignment found for %s", workInstruction.toLogString());
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_JOB, null, error));
		}
		// The list now holds exactly one entry, for example a CHE assignment with no ITV
		// assignment, so getOnlyElement cannot throw here.
		WorkAssignment workAssignment = Iterables.getOnlyElement(workAssignments);

		// A finalized assignment is removed from the work assignment mapper before the rejection
		// is thrown, so the removal stands even though the request fails. If the removal itself
		// fails, its exception is rethrown in place of the CANNOT_COMPLETE_JOB error.
		if (workAssignment.isFinalized()) {
			handleNoActiveWorkAssignment(workAssignment, context);
			String error = String.format("...%s is not active, it has been completed or rejected", workAssignment.toLogString());
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_JOB, null, error));
		}

		try {
			manuallyCompleteJob(workInstruction, workAssignment, context);
		}
		catch (Ecn4Exception ecn4Exception) {
			String error = String.format("unable to handle the manual job completion for %s and %s", workInstruction.toLogString(), workAssignment.toLogString());
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_JOB, ecn4Exception, error));
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...successfully handled manual job completion for %s and %s", workInstruction.toLogString(), workAssignment.toLogString()));
		}
	}

	/**
	 * Subclasses do the actual completion. They are called only with a found instruction and a
	 * single non-finalized assignment, and they signal failure with Ecn4Exception.
	 */
	abstract void manuallyCompleteJob(@NotNull WorkInstruction inWorkInstruction,
	                                  @NotNull WorkAssignment inWorkAssignment,
	                                  @NotNull IEcn4Context inContext) throws Ecn4Exception;

	@Nullable
	private WorkInstruction lookupWorkInstruction(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, @NotNull final IEcn4Context inContext) {
		AbstractAction<WorkInstruction> findWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
			@Override
			protected void run(ActionResult<WorkInstruction> inResult) {
				WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
				WorkInstruction workInstruction = workInstructionHandler.get(inWorkInstructionKeyHolder);
				WorkInstruction workInstructionReplicate = null == workInstruction ? null : (WorkInstruction) workInstruction.replicate(1);
				inResult.setResultValue(workInstructionReplicate);
			}
		};
		ActionResult<WorkInstruction> readResult = findWorkInstruction.execute();
		readResult.throwExceptionIfExists();
		WorkInstruction workInstruction = readResult.getResultValue();
		return workInstruction;
	}

	@NotNull
	private List<WorkAssignment> getWorkAssignments(@NotNull WorkExecution inWorkExecution) {

		List<WorkAssignment> workAssignments = new LinkedList<WorkAssignment>();

		WorkAssignment cheWorkAssignment = inWorkExecution.getCheWorkAssignment();
		if (cheWorkAssignment != null) {
			workAssignments.add(cheWorkAssignment);
		}

		WorkAssignment itvWorkAssignment = inWorkExecution.getItvWorkAssignment();
		if (itvWorkAssignment != null) {
			workAssignments.add(itvWorkAssignment);
		}

		return workAssignments;
	}

	/**
	 * Runs the removal as its own write action, separate from the earlier read action, and
	 * rethrows any exception the action recorded.
	 */
	private void handleNoActiveWorkAssignment(@NotNull final WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext) {

		AbstractAction<Void> removeAction = new AbstractWriteAction<Void>(inContext) {

			@Override
			protected void run(ActionResult<Void> inResult) {
				inContext.getWorkAssignmentMapper().remove(inWorkAssignment);
			}
		};

		ActionResult<Void> writeResult = removeAction.execute();
		writeResult.throwExceptionIfExists();
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractManualJobCompletionTransitionEvent.class);
}
