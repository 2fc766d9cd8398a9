/*
 * Polls the AEMS web service on a task scheduler, with one repeating task per ASC crane and one
 * per yard module, and turns the answers into CHE state updates and stack status reports. Each
 * task keeps its own sequence holder: the sequence AEMS returns from one call is passed into the
 * next, and a null status in the reply means nothing changed. ASC changes run in a write action
 * that finds the CHE by full name and updates its EC state through the mapper. Module changes are
 * converted to stack status areas and sent through the standard messenger. destroyService stops
 * both task groups.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

import javax.xml.rpc.holders.LongHolder;

import nl.obbedor.aems.TosAemsOperations;
import nl.obbedor.aems.types.Wstype_AscStatus;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_ModuleStatus;
import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ModuleStatusHolder;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents a service that monitors the statuses of AEMS ASCs and modules. It does so by regularly calling
 * AEMS API.
 */
final class AemsStatusObserver extends AbstractStatusObserver {

	/**
	 * Constructor.
	 */
	AemsStatusObserver(
			@NotNull IEcn4Context inContext,
			@NotNull ICheOperationsFactory inTosAemsOperationsFactory,
			long inPollingInterval, int inTimeoutInterval) {

		super(inContext.getTaskScheduler());

		_context = inContext;
		_tosAemsOperationsFactory = inTosAemsOperationsFactory;
		_pollingInterval = inPollingInterval;
		_timeoutInterval = inTimeoutInterval;
		// One converter is built here and shared by every module task this observer creates.
		_aemsDataConverter = new AemsDataConverter(_context);
	}

	/**
	 * Stopping by group name ends every observe task, because each task below is created with one
	 * of these two group names.
	 */
	@Override
	protected void destroyService() {

		ITaskScheduler taskScheduler = getTaskScheduler();
		taskScheduler.stopTasksByGroup(AEMS_ASC_OBSERVER_GROUP);
		taskScheduler.stopTasksByGroup(AEMS_MODULE_OBSERVER_GROUP);
	}

	/**
	 * Returns null, so no task exists, when the CHE has no full name, because that name is the ASC
	 * id sent to AEMS and matched in fault messages; otherwise builds a repeating task that runs
	 * every polling interval.
	 */
	@Override
	@Nullable
	protected ITask createAscObserveCommand(@NotNull final String inTaskId, @NotNull final Che inChe) {

		final String cheFullName = inChe.getFullName();
		if (cheFullName == null) {
			LOGGER.warn("CHE without a full name cannot be observed: " + inChe.getNaturalKey());
			return null;
		}

		ITask command = new AbstractTask(inTaskId, AEMS_ASC_OBSERVER_GROUP, cheFullName, _pollingInterval) {

			@Override
			public void execute() {

				MDC.put("ThreadNameDetail", cheFullName);

				// The CHE is set as transaction owner for this poll and cleared after the status
				// has been processed.
				TransactionOwner.set(inChe);

				Wstype_AscStatusHolder ascStatusResult = new Wstype_AscStatusHolder();

				try {

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("About to query AEMS for ASC >" + cheFullName + "< status...");
					}

					// A new operations stub is obtained from the factory on every poll.
					TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
					// The first argument is the sequence from the previous reply, 0 on the first
					// poll; AEMS writes the next sequence into the same holder and any changed
					// status into ascStatusResult. Example: the first poll sends 0, and if AEMS
					// returns 17 the next poll sends 17.
					tosAemsOperations.getAscStatus(_nextSequenceResult.value, _timeoutInterval, cheFullName,
							_nextSequenceResult, ascStatusResult);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("...successfully queried AEMS for ASC >" + cheFullName + "< status, ASC status has " +
								(ascStatusResult.value != null ? "changed" : "not changed"));
					}

				} catch (AxisFault afe) {

					String message = afe.getMessage();

					// An AxisFault counts as an unknown ASC only when its message contains this
					// exact text with this CHE's full name; the CHE is then set out of service and
					// the task removed, so polling stops. Any other fault is only logged and
					// polling goes on.
					if (message != null && message.contains("unknown resource : ascid=" + cheFullName)) {
						String loggedErrorMessage = "ASC >" + cheFullName + "< is not known to AEMS";
						LOGGER.error(loggedErrorMessage);

						processUnknownAsc(cheFullName);
						getTaskScheduler().removeTask(this);

						return;

					} else {
						LOGGER.error(Ecn4Util.buildErrorMessage("Axis error querying AEMS for getAscStatus", afe), afe);
					}

				} catch (RemoteException re) {
					LOGGER.error(Ecn4Util.buildErrorMessage("General error querying AEMS for getAscStatus", re), re);
				}

				Wstype_AscStatus ascStatus = ascStatusResult.value;

				if (ascStatus != null) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Status of ASC >" + ascStatus.getAscid() + "< has changed, assignable >" + ascStatus.isAssignable() +
								"<, operational status is >" + ascStatus.getOperationalStatus() + "<, crane status is >" + ascStatus.getCraneStatus() +
								"<, technical status is >" + ascStatus.getTechnicalStatus() + "<");
					}
					// Runs only when AEMS reported a change, which keeps unchanged polls from
					// writing to the CHE state.
					processAscStatusChange(ascStatus);
				}

				TransactionOwner.remove();
				MDC.remove("ThreadNameDetail");
			}

			private final LongHolder _nextSequenceResult = new LongHolder(0L);
		};

		return command;
	}

	@Override
	@NotNull
	protected String getAscObserverTaskId(@NotNull Che inChe) {
		// The id is derived from the CHE key and the ASC group, so the same CHE always maps to the
		// same task id.
		String cheId = String.valueOf(inChe.getKey());
		return Ecn4Util.getUniqueTaskId(cheId, AEMS_ASC_OBSERVER_GROUP);
	}

	/**
	 * Looks the CHE up by full name inside a write action and sets only its status enum to
	 * OUT_OF_SERVICE; the auto technical, operational and work statuses are left as they were.
	 */
	void processUnknownAsc(@NotNull final String inCheFullName) {

		AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {

			@Override
			protected void run(ActionResult<Void> inResult) {

				ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
				CheHandler cheHandler = new CheHandler(_context);

				Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(inCheFullName));
				if (che == null) {
					// this should not happen
					throw new IllegalArgumentException("Cannot find CHE for ASC: " + inCheFullName);
				}

				CheECState ecState = che.getECState();

				ecState.setCheStatusEnum(CheStatus.OUT_OF_SERVICE);

				cheECStateMapper.update(ecState);
			}
		};

		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Copies one AEMS ASC status into the matching CHE's EC state inside a write action, throwing
	 * IllegalArgumentException when no CHE has the ASC id as its full name.
	 */
	void processAscStatusChange(final Wstype_AscStatus inAscStatus) {

		AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {

			@Override
			protected void run(ActionResult<Void> inResult) {

				ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
				CheHandler cheHandler = new CheHandler(_context);

				String ascId = inAscStatus.getAscid();
				Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(ascId));
				if (che == null) {
					// this should not happen
					throw new IllegalArgumentException("Cannot find CHE for ASC: " + ascId);
				}

				CheECState ecState = che.getECState();

				// An assignable ASC becomes WORKING and any other ASC becomes UNAVAILABLE; the
				// three AEMS status codes are stored as their raw values.
				ecState.setCheStatusEnum(inAscStatus.isAssignable() ? CheStatus.WORKING : CheStatus.UNAVAILABLE);
				ecState.setAutoCheTechnicalStatus(inAscStatus.getTechnicalStatus().getValue());
				ecState.setAutoCheOperationalStatus(inAscStatus.getOperationalStatus().getValue());
				ecState.setAutoCheWorkStatus(inAscStatus.getCraneStatus().getValue());
				// The AEMS timestamp is stored as epoch milliseconds.
				ecState.setLastTime(inAscStatus.getTime().getTime());

				String ascPosition = inAscStatus.getPosition();
				// The AEMS position is translated into an area name using a 20-foot basic length;
				// when that returns null, the raw AEMS position is stored instead.
				String uiFullPositionWithTier = Ecn4Util.getAreaNameForYardSlot(ascPosition, EquipBasicLengthEnum.BASIC20, _context);
				ecState.setLastYardPosition(uiFullPositionWithTier != null ? uiFullPositionWithTier : ascPosition);

				cheECStateMapper.update(ecState);
			}
		};

		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}

	@Override
	@Nullable
	protected ITask createModuleObserveCommand(@NotNull final String inTaskId, @NotNull final IXpsYardBlock inYardBlock) {

		// The converter derives the AEMS module id from the block; a null id means no task is
		// created for the block.
		final String moduleName = _aemsDataConverter.getModule(inYardBlock);
		if (moduleName == null) {
			LOGGER.warn("Module without a block name cannot be observed.");
			return null;
		}

		ITask command = new AbstractTask(inTaskId, AEMS_MODULE_OBSERVER_GROUP, moduleName, _pollingInterval) {

			@Override
			public void execute() {

				// Logging context for module polls uses the block name, not the AEMS module id.
				MDC.put("ThreadNameDetail", inYardBlock.getBlockName());

				Wstype_ModuleStatusHolder moduleStatusResult = new Wstype_ModuleStatusHolder();

				try {

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("About to query AEMS for module >" + moduleName + "< status...");
					}

					TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
					tosAemsOperations.getModuleStatus(_nextSequenceResult.value, _timeoutInterval, moduleName, _nextSequenceResult,
							moduleStatusResult);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("...successfully queried AEMS for module >" + moduleName + "< status, module status has " +
								(moduleStatusResult.value != null ? "changed" : "not changed"));
					}

				} catch (AxisFault afe) {

					String message = afe.getMessage();

					// For an unknown module, the only effect is that the task is removed; unlike
					// the ASC case, no yard or CHE state is changed.
					if (message != null && message.contains("unknown resource : moduleId=" + moduleName)) {
						String loggedErrorMessage = "module >" + moduleName + "< is not known to AEMS";
						LOGGER.error(loggedErrorMessage);

						getTaskScheduler().removeTask(this);

						return;
					} else {
						LOGGER.error(Ecn4Util.buildErrorMessage("Axis error querying AEMS for getModuleStatus", afe), afe);
					}

				} catch (RemoteException re) {
					LOGGER.error(Ecn4Util.buildErrorMessage("General error querying AEMS for getModuleStatus", re), re);
				}

				Wstype_ModuleStatus status = moduleStatusResult.value;

				if (status != null) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Status of module >" + status.getModuleid() + "< has changed, number of blocked areas is " +
								(status.getAreaStatus() != null ? status.getAreaStatus().length : 0));
					}
					// Stack status is reported under the yard block name, while AEMS is queried by
					// module id.
					processModuleStatusChange(inYardBlock.getBlockName(), status);
				}

				MDC.remove("ThreadNameDetail");
			}

			private final LongHolder _nextSequenceResult = new LongHolder(0L);

			private void processModuleStatusChange(@NotNull final String inBlockName, @NotNull Wstype_ModuleStatus inModuleStatus) {

				IStandardMessageManager standardMessageManager = _context.getStandardMessageManager();
				IStandardMessenger messenger = standardMessageManager.getStandardMessenger();

				Wstype_ModuleAreaStatus[] areaStatuses = inModuleStatus.getAreaStatus();

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(AemsDataConverter.logAreaStatuses(areaStatuses));
				}

				// Converts the AEMS blocked areas into the stack status list and compares it with
				// the last list handled by this task using List.equals. The first list kept is
				// empty, so an empty first result is skipped.
				final List<StackStatusArea> stackStatusAreas = _aemsDataConverter.convertToStackStatusArea(areaStatuses);

				//We do not want to duplicate previous stack status
				if (stackStatusAreas.equals(_previousAreaStatus)) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format(
								"Previous stack status was the same as current - not processing >%s<  >%s<",
								inBlockName, AemsDataConverter.logAreaStatuses(areaStatuses)));
					}
				} else {

					// The new list is remembered before the send, so if the send fails, the same
					// areas are not sent again until they change.
					_previousAreaStatus = stackStatusAreas;

					try {
						// set stack status
						messenger.setStackStatus(inBlockName, stackStatusAreas, true);

					} catch (ValidationException ve) {
						LOGGER.error("StackStatus report has not been set: " + ve.getMessage(), ve);

					} catch (IOException ioe) {
						LOGGER.error("Unable to send StackStatus report: " + ioe.getMessage(), ioe);

					} catch (Throwable t) {
						LOGGER.error("Unexpected error while setting StackStatus: " + t.getMessage(), t);
					}
				}
			}

			// This state belongs to one task instance, so each block is compared only with its own
			// previous report.
			private List<StackStatusArea> _previousAreaStatus = Collections.emptyList();

		};

		return command;
	}

	@Override
	@NotNull
	protected String getModuleObserverTaskId(@NotNull IXpsYardBlock inYardBlock) {
		String yardBlockName = inYardBlock.getBlockName();
		// The id is derived from the block name and the module group, so a block always maps to
		// the same task id.
		return Ecn4Util.getUniqueTaskId(yardBlockName, AEMS_MODULE_OBSERVER_GROUP);
	}

	@NotNull
	private final IEcn4Context _context;

	@NotNull
	private final ICheOperationsFactory _tosAemsOperationsFactory;

	/**
	 * Passed to every observe task as its repeat interval.
	 */
	private final long _pollingInterval;

	/**
	 * Passed to every AEMS status call as its timeout argument.
	 */
	private final int _timeoutInterval;

	private final AemsDataConverter _aemsDataConverter;

	/**
	 * Group names used both when tasks are created and when destroyService stops them.
	 */
	static final String AEMS_ASC_OBSERVER_GROUP = "AEMS ASC Observer";

	static final String AEMS_MODULE_OBSERVER_GROUP = "AEMS Module Observer";

	private static final Logger LOGGER = Logger.getLogger(AemsStatusObserver.class);
}
