/*
 * Static helpers that RDT state transitions use to merge a tbd unit into a real container and to
 * read an ITV's work assignment. Both the validation check and the full dispatch get the merger
 * from the context's tbd unit manager and call validate first. The check reports failure only as a
 * boolean and a user message for the CHE. The dispatch then moves the work instruction onto the
 * container, substitutes the tbd unit, and dispatches that one instruction to the CHE. It turns a
 * failure at any stage into an XmlRdtStateTransitionException through one shared private handler.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class to hold state transition logic against tbdUnit
 *
 */
public class TbdUnitStateTransitionHelper {

	/**
	 * Private so the class cannot be created; every member is static.
	 */
	private TbdUnitStateTransitionHelper() {
	}

	/**
	 * Validates the merge of tbdUnit with container
	 *
	 * @param inCheName
	 * @param inTbdUnit
	 * @param inContainer
	 * @param inContext
	 * @return true if validation is successful false otherwise
	 */
	public static boolean validateTbdUnit(@NotNull CheNaturalKey inCheName, @NotNull TbdUnit inTbdUnit,
	                                      @NotNull Container inContainer, @NotNull IEcn4Context inContext) {
		ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
		ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();
		try {
			// A ValidationException here means the merge rules rejected the pair; any other
			// exception is handled as a system failure by the second catch.
			tbdUnitMerger.validate(inTbdUnit, inContainer);
			return true;
		} catch (ValidationException ve) {
			// log an error
			String message = String.format("Error handling tbdUnit validation message: Unable to validate %s against %s",
					inTbdUnit.toLogString(), inContainer.toLogString());
			// validation failed
			Ecn4Util.logException(ve, message, LOGGER);
			XmlRdtError xmlRdtUserMessage;
			// The exact exception message picks the error code. The line-operator case passes both
			// natural keys and both line operators, while any other message gets the generic code
			// with a text built from the tbd unit key and the exception.
			if ("MERGE_NOT_ALLOWED_AS_THE_LINE_OPPERATORS_ARE_NOT_SAME".equals(ve.getMessage())) {
				xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CANNOT_VALIDATE_TBDUNIT_FOR_MERGE, ve,
						inContainer.getNaturalKey().toString(), inContainer.getLineOperator(),
						inTbdUnit.getNaturalKey().toString(), inTbdUnit.getLineOperator());
			} else {
				xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CANNOT_VALIDATE_TBDUNIT, ve,
						inContainer.getNaturalKey(), Ecn4Util.buildErrorMessage(inTbdUnit.getNaturalKey().toString(), ve));
			}
			// The error is attached to the CHE as a user message and the method returns false
			// instead of throwing, so callers only test the boolean.
			XmlRdtHelper.setUserMessage(inCheName, xmlRdtUserMessage, inContext);
			return false;
		} catch (Exception exception) {
			// log an error
			String message = String.format("Error handling tbdUnit validation message: Unable to validate %s against %s",
					inTbdUnit.toLogString(), inContainer.toLogString());
			// validation failed
			Throwable cause = (exception.getCause() != null) ? exception.getCause() : exception;
			String causeMessage = cause.getMessage();
			// A user message is set only for a connection failure or a cause whose message
			// contains the SPARCS_N4 correction text. Other exceptions are logged and return false
			// with no message shown to the CHE.
			if (cause instanceof ConnectException
					|| (causeMessage != null && causeMessage.contains(NavisEndPoint.SPARCS_N4.correctionMessage()))) {
				// Overwriting message means the log entry below uses this text instead of the
				// validation description.
				message = "System error in merge, contact operator";
				XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT, exception,
						inContainer.getNaturalKey(), message);
				XmlRdtHelper.setUserMessage(inCheName, xmlRdtUserMessage, inContext);
			}
			Ecn4Util.logException(exception, message, LOGGER);
			return false;
		}
	}

	/**
	 * Always throws, never returns normally. An XmlRdtStateTransitionException is rethrown as is,
	 * so an error already built is not wrapped twice. Anything else becomes a new one, built from
	 * its cause (or the exception itself) and the natural keys joined by ", ".
	 */
	private static void handleDispatchContainerExecutionException(@NotNull Exception inException,
	                                                              @NotNull final String inDescription,
	                                                              @NotNull XmlRdtErrorCode inErrorCode, @NotNull final AbstractNaturalKey[] inNaturalKeys,
	                                                              boolean inUserError) throws XmlRdtStateTransitionException {
		Ecn4Util.logException(inException, inDescription, LOGGER);
		if (inException instanceof XmlRdtStateTransitionException) {
			throw (XmlRdtStateTransitionException) inException;
		}
		String naturalKeysString = StringUtils.join(inNaturalKeys, ", ");
		Throwable cause = (inException.getCause() != null) ? inException.getCause() : inException;
		// inUserError is passed straight through; callers set it to true only when a
		// ValidationException was caught.
		throw new XmlRdtStateTransitionException(XmlRdtError.create(inErrorCode, cause, naturalKeysString, cause.getMessage()),
				inUserError);
	}

	/**
	 * Merges the workInstruction derived from tbdUnit to container and after merge associates the new workInstruction
	 * to itv and completes the merge
	 *
	 * @param inCheNaturalkey
	 * @param inContainer
	 * @param inTbdUnit
	 * @param inContext
	 * @throws XmlRdtStateTransitionException
	 */
	public static void handleTbdUnitDispatch(@NotNull CheNaturalKey inCheNaturalkey, @NotNull Container inContainer,
	                                         @NotNull TbdUnit inTbdUnit, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
		ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
		ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();
		try {
			tbdUnitMerger.validate(inTbdUnit, inContainer);
		} catch (ValidationException ve) {
			String message = String.format("Error handling tbdUnit dispatch message: Unable to validate %s against %s",
					inTbdUnit.toLogString(), inContainer.toLogString());
			// Rule failures are flagged as user errors (true), unlike the system failures below.
			handleDispatchContainerExecutionException(ve, message, XmlRdtErrorCode.CANNOT_VALIDATE_TBDUNIT,
					new AbstractNaturalKey[]{inContainer.getNaturalKey()}, true);
			return;
		} catch (Exception e) {
			// log an error
			String message = String.format("Error handling tbdUnit dispatch message: Unable to validate %s against %s",
					inTbdUnit.toLogString(), inContainer.toLogString());
			handleDispatchContainerExecutionException(e, message, XmlRdtErrorCode.CANNOT_VALIDATE_TBDUNIT,
					new AbstractNaturalKey[]{inContainer.getNaturalKey()}, false);
			return;
		}

		WorkInstruction wiToDispatch;
		try {
			// The moved work instruction is the one dispatched later; substitution follows the
			// move. If either throws, dispatch is skipped.
			wiToDispatch = tbdUnitMerger.moveWorkInstruction(inTbdUnit, inContainer);
			tbdUnitMerger.substitute(inTbdUnit, inContainer);
		} catch (Exception e) {
			String message = String.format("Error handling tbdUnit dispatch message: Unable to merge %s with %s",
					inTbdUnit.toLogString(), inContainer.toLogString());
			handleDispatchContainerExecutionException(e, message, XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT,
					new AbstractNaturalKey[]{inContainer.getNaturalKey()}, false);
			// The handler always throws, but without this return the compiler would not treat
			// wiToDispatch as assigned when it is used below.
			return;
		}
		Dispatcher dispatcher = new Dispatcher(inContext);
		List<IKeyHolder<WorkInstruction>> workInstructionNaturalKeys = new ArrayList<IKeyHolder<WorkInstruction>>();
		// Exactly one work instruction is dispatched: the one just moved onto the container.
		workInstructionNaturalKeys.add(wiToDispatch.getKeyHolder());
		try {
			WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(inCheNaturalkey, false,
					workInstructionNaturalKeys, null, false);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Dispatched %s", workAssignment.toLogString()));
			}
		} catch (Exception e) {
			String message = String.format("Error handling tbdUnit dispatch message: Unable to dispatch %s to %s",
					wiToDispatch.toLogString(), inCheNaturalkey);
			// The error carries the container's natural key, not the CHE's, even though dispatch
			// to the CHE failed.
			handleDispatchContainerExecutionException(e, message, XmlRdtErrorCode.CANNOT_DISPATCH_TBDUNIT,
					new AbstractNaturalKey[]{inContainer.getNaturalKey()}, false);
		}
	}

	/**
	 * The lookup runs inside a read action; a missing ITV or a missing work assignment is raised
	 * as an IllegalArgumentException inside run.
	 */
	public static WorkAssignment getITVPullWorkAssignment(CheNaturalKey inItvName, @NotNull IEcn4Context inContext) {
		AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(inContext) {
			@Override
			protected void run(ActionResult<WorkAssignment> inResult) {
				CheHandler cheHandler = new CheHandler(inContext);
				Che itv = cheHandler.getCheByNaturalKey(inItvName);
				if (itv == null) {
					throw new IllegalArgumentException(String.format("Itv %s in pull transition is invalid", inItvName));
				}
				WorkAssignment workAssignment = itv.getCurrentWorkAssignment(inContext);
				if (workAssignment == null) {
					throw new IllegalArgumentException(String.format("Itv %s has no workAssignment", inItvName));
				}
				// The replicate(0) result, not the object read in the action, is what the caller
				// receives.
				inResult.setResultValue((WorkAssignment) workAssignment.replicate(0));
			}


		};
		ActionResult<WorkAssignment> actionResult = action.execute();
		// This makes a failure recorded while run executed reach the caller here, instead of
		// showing up as a null result.
		actionResult.throwExceptionIfExists();
		WorkAssignment workAssignment = actionResult.getResultValue();
		// A last guard, in case the action completed without setting a value.
		if (workAssignment == null) {
			throw new IllegalArgumentException(String.format("Itv %s has null workAssignment", inItvName));
		}
		return workAssignment;
	}


	private static final Logger LOGGER = Logger.getLogger(TbdUnitStateTransitionHelper.class);
}
