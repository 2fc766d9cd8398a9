package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.dbintf.api.IAscCheStatus;
import com.talbero.ecn4.esb.dbintf.api.ITransportOrder;
import com.talbero.ecn4.esb.dbintf.impl.AscTransportOrder;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/*
 * ASC order processing for TOS ASC communication via DBINTF.
 */
final class AscOrderProcessor {
	
		// ----------------------------------------------------------------------
		// Constructors.
		// ----------------------------------------------------------------------
		
		/**
		 * Creates a new instance.
		 *
		 * @param inContext  the Context of this engine. Non-null.
		 * @param inTmgeOperationsFactory  the factory for TMGE operations. Non-null.
		 */
		AscOrderProcessor(@NotNull IEcn4Context inContext, @NotNull ICheOperationsFactory inTmgeOperationsFactory) {
			_context = inContext;
			_tosTmgeOperationsFactory = inTmgeOperationsFactory;
			
			_taskScheduler = _context.getTaskScheduler();
			_workAssignmentHandler = new WorkAssignmentHandler(_context);
			_ascDataConverter = new AscDataConverter(_context);
		}
		
		
		// ----------------------------------------------------------------------
		// Public Methods.
		// ----------------------------------------------------------------------
		
		/**
		 * Returns <code>true</code> if the specified CHE is an ASC.
		 *
		 * @param inChe  the CHE (or null). Nullable.
		 * @return        <code>true</code> if the specified CHE is an ASC.
		 */
		public boolean
		isAsc(@Nullable Che inChe) {
			if (inChe == null) return false;
			else {
				final boolean isAsc =
					inChe.getCheKindEnum() == CheKind.ASC;
					
				return isAsc;
			}
		}
		/**
		 * Handles the case when the specified ASC became online again and we need to check the current position of the
		 * container/spreader and if the WA needs to be reissued.
		 *
		 * @param inCheNaturalKey  the natural key of the ASC. Non-null.
		 * @param inWAIdentifier      identifier of the WA. Non-null.
		 */
		public void
		handleAscBecameOnline(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inWAIdentifier) {
			// First we prepare all the data while having open read transactions...
			final AbstractReadAction<Runnable> readAction = new AbstractReadAction<Runnable>(_context) {
				@Override
				protected void
				run(final ActionResult<Runnable> inResult) {
					// Check parameters
					final CheHandler cheHandler = new CheHandler(_context);
					final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
					if (che == null) {
						final String message =
							"Unknown che id >" + inCheNaturalKey + "<";

						throw new IllegalArgumentException(message);
					}
					if (!isAsc(che)) {
						throw new IllegalArgumentException(
								String.format("Che >%s< of provided WA >%s< is not an ASC", che.getNaturalKey(), inWAIdentifier));
					}

					// Load associated WA
					final WorkAssignment currentWorkAssignment = _workAssignmentHandler.getWorkAssignmentByIdentifier(
							inWAIdentifier);
					if (currentWorkAssignment == null) {
						LOGGER.warn(
							String.format(
							"ASC >%s< became online again but WA >%s< does not exist anymore. No further actions are taken.",
							inCheNaturalKey,
							inWAIdentifier));

						return;
					}

					// Check current status of the WA
					if (WorkAssignmentStatus.PENDING_REJECTION != currentWorkAssignment.getStatusEnum()) {
						LOGGER.warn(
							String.format(
							"ASC >%s< became online again but WA >%s< is not in state %s anymore. No further actions are taken.",
							inCheNaturalKey,
							inWAIdentifier,
							WorkAssignmentStatus.PENDING_REJECTION));

						return;
					}

					// Load WI
					final WorkInstruction firstWorkInstruction =
						currentWorkAssignment.getFirstWorkInstruction(_context);

					if (firstWorkInstruction == null) {
						LOGGER.error(
							String.format(
							"ASC >%s< became online again but no WI associated with %s",
							inCheNaturalKey,
							currentWorkAssignment.toLogString()));

						return;
					}

					// Load Container
					final Container container =
						firstWorkInstruction.getContainer();

					if (container == null) {
						LOGGER.error(
							String.format(
							"ASC >%s< became online again but no Container referenced by %s associated with %s",
							inCheNaturalKey,
							firstWorkInstruction.toLogString(),
							currentWorkAssignment.toLogString()));

						return;
					}

					// Retrieve container position: (1) if it's unknown -> finish WA, (2) if its @CHE -> reissue, (3) if different -> finish WA
					final String lastContainerPosition = container.getLocSlot();
					// Null means DBINTF returned no status for the container; a blank value means
					// it returned one but the position is unknown. The two lead to different
					// outcomes below.
					final String currentContainerPosition = requestContainerPosition(container.getEquipmentId());

					// Utilize container position
					if (null == currentContainerPosition) {
						LOGGER.error(
							String.format(
							"ASC >%s< became online again but current container %s position invalid",
							inCheNaturalKey,
							container.toLogString()));
					} else {
						// Handle situations
						if (LOGGER.isInfoEnabled()) {
							LOGGER.info(
								String.format(
								"ASC >%s< became online again and %s referenced by %s of %s is now at position >%s<",
								inCheNaturalKey,
								container.toLogString(),
								firstWorkInstruction.toLogString(),
								currentWorkAssignment.toLogString(),
								currentContainerPosition));
						}

						// Order matters: blank is tested before equality, so an empty position is
						// never compared with the CHE name or the last slot.
						if (StringUtils.isBlank(currentContainerPosition)) {// Completing the WA by leaving the container untouched in an unknown position
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(
									String.format(
									"Handle Exception Case: Position of %s is unknown. Completing the WA.",
									container.toLogString()));
							}

							handleContainerInUnknownPosition(
								currentWorkAssignment,
								inResult);
						} else if (currentContainerPosition.equals(che.getFullName())) {// Re-issue the order for the container on the spreader
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(
									String.format(
									"Handle Exception Case: %s is still on the spreader. Re-issuing the order.",
									container.toLogString()));
							}

							handleContainerOnSpreader(
								currentWorkAssignment,
								inResult);
						} else if (ObjectUtils.equals(lastContainerPosition, currentContainerPosition)) {// Re-send the container
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(
									String.format(
									"Handle Exception Case: %s is in the same yard position. Re-issuing the order.",
									container.toLogString()));
							}

							handleContainerInSamePosition(
								currentWorkAssignment,
								inResult);
						} else {// Completing the WA by leaving the container in 'currentContainerPosition'
							// Handle situation
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(
									String.format(
									"Handle Exception Case: %s is in a different yard position. Completing the WA.",
									container.toLogString()));
							}

							handleContainerInNewPosition(
								currentWorkAssignment,
								currentContainerPosition,
								inResult);
						}
					}
				}
			};

			// Execute the read-only transaction and throw exception if occurred
			final ActionResult<Runnable> actionResult = readAction.execute();
			// The decision built inside the read transaction runs only after that transaction has
			// ended, so handlers that open write actions or talk to DBINTF never run inside the
			// read action.
			actionResult.throwExceptionIfExists();

			// Take decision step out of the read-transaction and execute otherwise
			final Runnable result =
				actionResult.getResultValue();

			// Null when an earlier check logged and returned, or when the container position was
			// null; in those cases nothing further happens.
			if (result != null)
				result.run();
		}
		private void
		handleContainerInUnknownPosition(
				@NotNull final WorkAssignment inWorkAssignment,
				@NotNull final ActionResult<Runnable> inResult) {
			// Create replicate
			final WorkAssignment workAssignment =
				(WorkAssignment)inWorkAssignment.replicate(1);

			// Handle situation
			inResult.setResultValue(
				new Runnable() {
					/*
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void
					run() {
						try {
							// Completes to a placeholder position string, since the real position
							// is unknown.
							completeWorkAssignment(workAssignment, "ASC???");
						} catch (final Ecn4Exception e) {
							// TODO: process exception
							throw new RuntimeException(e);
						}
					}
				});
		}
		private void
		handleContainerOnSpreader(
				@NotNull final WorkAssignment inWorkAssignment,
				@NotNull final ActionResult<Runnable> inResult) {
			// Handle situation
			inResult.setResultValue(
				new Runnable() {
					/*
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void
					run() {
						try {
							// The original WA is passed on; submitJob loads its current version
							// again before it validates anything.
							submitJob(inWorkAssignment);
						} catch (final Ecn4Exception e) {
							// TODO: process exception
							throw new RuntimeException(e);
						}
					}
				});
		}
		private void
		handleContainerInSamePosition(
				@NotNull final WorkAssignment inWorkAssignment,
				@NotNull final ActionResult<Runnable> inResult) {
			// Handle situation
			inResult.setResultValue(
				new Runnable() {
					/*
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void
					run() {
						try {
							submitJob(inWorkAssignment);
						} catch (final Ecn4Exception e) {
							// TODO: process exception
							throw new RuntimeException(e);
						}
					}
				});
		}
		private void
		handleContainerInNewPosition(
				@NotNull final WorkAssignment inWorkAssignment,
				@NotNull final String inCurrentPosition,
				@NotNull final ActionResult<Runnable> inResult) {
			// Create replicate
			final WorkAssignment workAssignment =
				(WorkAssignment)inWorkAssignment.replicate(1);

			// Handle situation
			inResult.setResultValue(
				new Runnable() {
					/*
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void
					run() {
						try {
							completeWorkAssignment(workAssignment, inCurrentPosition);
						} catch (final Ecn4Exception e) {
							// TODO: process exception
							throw new RuntimeException(e);
						}
					}
				});
		}
		/**
		 * Requests the current position of the specified container from DBINTF. Returns null if the position could
		 * not be determined.
		 *
		 * @param inEquipmentId  the equipment id of the container. Non-null.
		 * @return                  the current position of the specified container or <code>null</code>. Nullable.
		 */
		@Nullable
		private String
		requestContainerPosition(@NotNull final String inEquipmentId) {
			// Query DBINTF
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
					String.format(
					"About to query DBINTF for position of container >%s<",
					inEquipmentId));
			}

			// The factory is expected to return the ASC implementation; any other type fails this
			// cast with a ClassCastException.
			final AscOperations ascOperations =
				(AscOperations)_tosTmgeOperationsFactory.create();
			final IAscCheStatus ascCheStatus =
				ascOperations.getCheStatusByContainerId(inEquipmentId);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
					String.format(
					"...successfully queried DBINTF for position of container >%s<",
					inEquipmentId));
			}

			// Process response
			if (ascCheStatus != null) {
				// Retrieve DBINTF position of container
				final String dbintfPosition =
					ascCheStatus.getLocPos();

				// Convert DBINTF position to yard model position
				final String modelPosition =
					_ascDataConverter.getModelPosition(dbintfPosition);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(
						String.format(
						"DBINTF position >%s< converted to yard model position >%s< for container >%s<",
						dbintfPosition,
						modelPosition,
						inEquipmentId));
				}

				// May be whatever the converter yields for the DBINTF position, including a blank
				// string, which callers treat as an unknown position.
				return modelPosition;
			} else {
				return null;
			}
		}
		/**
		 * Validates the specified ASC WA and issues an order for it to DBINTF. Cancels the WA if this fails.
		 *
		 * @param inWorkAssignment  the WA containing the single work instruction of the job. Non-null.
		 */
		public void
		submitJob(@NotNull final WorkAssignment inWorkAssignment)
			throws Ecn4Exception {
			// Load and validate the current version of the WA
			final AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(_context) {
				@Override
				protected void
				run(final ActionResult<WorkAssignment> inResult) {
					// The caller's copy may be older than the stored version, so all checks run
					// against the current version.
					final WorkAssignment currentWorkAssignment =	// needed due to input could be stale
						_workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);

					final Che che = currentWorkAssignment.getChe();
					if (che == null)
						throw new IllegalArgumentException("WA has no CHE: " + currentWorkAssignment.getNaturalKey());
					if (!isAsc(che)) {
						throw new IllegalArgumentException(
								String.format("Che >%s< of provided WA >%s< is not an ASC", che.getNaturalKey(), currentWorkAssignment.getNaturalKey()));
					}
					final List<WorkInstruction> workInstructions =
						currentWorkAssignment.getWorkInstructions(_context);
					if (workInstructions.isEmpty())
						throw new IllegalArgumentException("WA has no WI: " + currentWorkAssignment.getNaturalKey());
					// Only a WA with exactly one WI is accepted; both zero and more than one are
					// rejected.
					if (workInstructions.size() > 1) {
						// Only single-WI WAs are supported
						throw new IllegalArgumentException("WA has muliple WIs: " + currentWorkAssignment.getNaturalKey());
					}

					final WorkInstruction workInstruction = workInstructions.get(0);
					final Container container = workInstruction.getContainer();
					if (container == null)
						throw new IllegalArgumentException("WI has no CNTR: " + workInstruction.toLogString());

					// Check ID availability
					if (StringUtils.isBlank(che.getFullName())) {
						throw new IllegalArgumentException("CHE without a full name cannot be notified: " + che.getNaturalKey());
					}

					// A replicate is returned so the WA can be used after the read transaction
					// closes.
					inResult.setResultValue((WorkAssignment)currentWorkAssignment.replicate(0));
				}
			};

			final ActionResult<WorkAssignment> actionResult = action.execute();
			if (actionResult.hasException()) {
				final String message = "Error preparing DBINTF data for ASC order";
				LOGGER.error(
					Ecn4Util.buildErrorMessage(message, actionResult.getException()),
					actionResult.getException());

				// On a validation failure the error is stored first, then the WA is cancelled, and
				// only then does the checked exception go to the caller.
				processOrderRejection(
					inWorkAssignment,
					Ecn4Util.buildErrorMessage(message, actionResult.getException()));
				cancelWorkAssignment(inWorkAssignment);

				throw new Ecn4Exception(message, actionResult.getException());
			} else {
				final WorkAssignment workAssignment = actionResult.getResultValue();
				assert workAssignment != null;

				try {
					issueOrder(workAssignment);
				} catch (final Ecn4Exception e) {
					// Cancels the WA on a checked failure. An Ecn4RuntimeException from issueOrder
					// is not caught here, so it skips the cancel.
					cancelWorkAssignment(workAssignment);

					throw e;
				}
			}
		}
		private void
		processChassis(@NotNull final WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext) {
			// find the Work Instruction of the first selected container
			final WorkInstruction earliestWorkInstruction =
				inWorkAssignment.getEarliestWorkInstruction(inContext);

			if (earliestWorkInstruction == null) {
				// we are not able to process the chassis with a WA, that has no WI, so we discard it
				final String errorMessage =
					String.format("No WorkInstruction in >%s<", inWorkAssignment.toLogString());
				LOGGER.error(errorMessage);
				throw new Ecn4RuntimeException(errorMessage);
			}

			final Container container = earliestWorkInstruction.getContainer();
			if (container == null) {
				// we are not able to process the chassis with a WA, that has no equipment, so we discard it
				return;
			}

			final List<WorkInstruction> workInstructions = container.getWorkInstructionsByMoveNumber(inContext);

			for (final WorkInstruction workInstruction : workInstructions) {
				// we are just processing the other WIs of the container
				if (workInstruction.equalsByKey(inWorkAssignment)) {
					continue;
				}

				// is it executing?
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				// Assumes every WI listed by move number has a WorkExecution; a null one would
				// throw here.
				final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

				// if a spreader handled the WI, there's nothing to change
				if (itvWorkAssignment == null) {
					continue;
				}

				// only WIs in an ASC transfer zone are validated
				if (!TruckOperations.isASCTransferZonePosition(workInstruction.getLocSlot(), inContext)) {
					continue;
				}

				// Find the chassis of the ITV
				final Che itv = itvWorkAssignment.getChe();
				final Container chassis = ChassisOperations.getChassisFromCheOrWorkInstruction(workInstruction, itv, inContext);

				// continue if there is no Chassis...
				if (chassis == null) {
					continue;
				}

				final XmlRdtError xmlRdtError = ChassisOperations.preDropContainerOntoChassisValidation(
						chassis.getEquipmentId(),
						Arrays.asList(workInstruction.getContainer()),
						null,
						AbstractChassisValidator.ValidationType.DROP_FROM_CHE,
						inContext);
				// Any result code other than OK aborts the whole write action, so the WA never
				// reaches SENDING.
				if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
					final String errorMessage =
						String.format("Chassis validation failed for >%s< : %d - %s", inWorkAssignment.toLogString(), xmlRdtError.getId(), xmlRdtError.getDescription());
					LOGGER.error(errorMessage);
					throw new Ecn4RuntimeException(errorMessage, null);
				}
			}
		}
		/**
		 * Issues a new order to DBINTF ASC. Updates the state of
		 * the underlying work assignment if needed.
		 *
		 * @param inWorkAssignment work assignment. Non-null.
		 * @throws com.talbero.ecn4.Ecn4Exception Problem with passed <code>inWorkAssignment</code>.
		 */
		private
		void
		issueOrder(@NotNull final WorkAssignment inWorkAssignment)
			throws Ecn4Exception {
			// Persist 'SENDING' state
			final ActionResult<WorkAssignment> result = new AbstractWriteAction<WorkAssignment>(_context) {
				@Override
				protected void
				run(final ActionResult<WorkAssignment> inResult) {
					final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
					final WorkAssignment requiredCurrentVersion = workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);

					// Chassis validation runs in the same write transaction as the SENDING update,
					// so a failure leaves the status unchanged.
					processChassis(requiredCurrentVersion, _context);

					requiredCurrentVersion.setStatusEnum(WorkAssignmentStatus.SENDING);
					requiredCurrentVersion.setLastStatusUpdate(new Date());

					_context.getWorkAssignmentMapper().update(requiredCurrentVersion, Updater.ECN4);

					inResult.setResultValue((WorkAssignment)requiredCurrentVersion.replicate(0));
				}
			}.execute();
			result.throwExceptionIfExists();

			final WorkAssignment currentWorkAssignment = result.getResultValue();
			assert currentWorkAssignment != null;

			// Build new Order
			final ITransportOrder newTransportOrder = new AscTransportOrder.Builder(currentWorkAssignment, _context).build();

			// ...and process
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("About to send new order to DBINTF for ASC >" + inWorkAssignment.toLogString() + "<");
				}

				final IAscOperations cheOperations =
					(IAscOperations)_tosTmgeOperationsFactory.create();
				final String dbintfIdentifier =
					cheOperations.issueOrder(newTransportOrder);

				// The status and identifier are set on the local replicate only;
				// updateWorkAssignment copies them onto the stored version.
				currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.SENT);

				final String currentIdentifier =
					inWorkAssignment.getIdentifier();

				// A WA whose identifier already has the dbintf: prefix has been sent before; it
				// gets the new identifier, and only a warning is logged.
				if (currentIdentifier != null && currentIdentifier.startsWith("dbintf:")) {
					LOGGER.warn(
						String.format(
						"Reusing %s with new identifier %s",
						inWorkAssignment.toLogString(),
						dbintfIdentifier));
				}

				currentWorkAssignment.setIdentifier(dbintfIdentifier);

				updateWorkAssignment(currentWorkAssignment);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("...successfully sent new order to DBINTF for ASC >" + inWorkAssignment.toLogString() + "<");
				}
			} catch (final MuleException e) {
				// Only MuleException is handled here: the error details are stored, and it is
				// rethrown as an unchecked exception, so submitJob does not cancel the WA.
				processOrderRejection(inWorkAssignment, "Error during issueOrder() processing");

				final String errorMessage =
					String.format("Cannot issue ASC order for >%s<", inWorkAssignment.toLogString());

				LOGGER.error(errorMessage);
				throw new Ecn4RuntimeException(errorMessage, e);
			}
		}
		/**
		 * Stores the error details on the current version of the WA.
		 *
		 * @param inWorkAssignment work assignment. Non-null.
		 * @param inErrorDetails     the error details. Non-null.
		 */
		private
		void
		processOrderRejection(@NotNull final WorkAssignment inWorkAssignment, @NotNull final String inErrorDetails) {
			final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
				@Override
				protected void
				run(final ActionResult<Void> inResult) {
					final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
					final WorkAssignment currentWorkAssignment =
						_workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
					currentWorkAssignment.setErrorDetails(inErrorDetails);
					workAssignmentMapper.update(currentWorkAssignment, Updater.ECN4);
				}
			};
			final ActionResult<Void> actionResult = action.execute();
			actionResult.throwExceptionIfExists();
		}
		/**
		 * Updates status, last status update and identifier of the specified WA.
		 *
		 * @param inWorkAssignmentReplicate  the WA to update. Non-null.
		 */
		private void
		updateWorkAssignment(@NotNull final WorkAssignment inWorkAssignmentReplicate) {
			final AbstractWriteAction<Void> updateWorkAssignment = new AbstractWriteAction<Void>(_context) {
				@Override
				protected void run(final ActionResult<Void> inResult) {
					final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
					final WorkAssignment currentWorkAssignment =
						workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignmentReplicate);

					// Update WA
					currentWorkAssignment.setStatusEnum(inWorkAssignmentReplicate.getStatusEnum());
					currentWorkAssignment.setLastStatusUpdate(new Date());
					currentWorkAssignment.setIdentifier(inWorkAssignmentReplicate.getIdentifier());

					_context.getWorkAssignmentMapper().update(currentWorkAssignment, Updater.ECN4);
				}
			};

			// The result is checked, so a failure in this write action is reported to the
			// caller.
			updateWorkAssignment.execute().throwExceptionIfExists();
		}
		/**
		 * Cancels the specified WA. Updates the state of the
		 * underlying work assignment if needed.
		 *
		 * @param inCurrentWorkAssignment work assignment. Non-null.
		 */
		private void
		cancelWorkAssignment(@NotNull final WorkAssignment inCurrentWorkAssignment)
			throws Ecn4Exception {
			/**
			 * 1. Waits at most 2 seconds for the CHE to leave the WORKING/ONLINE state
			 * 2. If the CHE left that state, the WA becomes pending rejection until the ASC is online again
			 * 3. If the CHE is still WORKING/ONLINE, then cancel the WA
			 */
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format(
						"Job >%s< experiences problems. Canceling the WA...",
						inCurrentWorkAssignment.getIdentifier()));
			}

			// Wait at most 2 seconds if CHE is ONLINE
			final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
			// Returns a CHE whose EC state matches the WA's CHE and is not WORKING, or null if
			// none appears within 2000 ms. Null is read as the ASC still being online.
			final Che offlineChe = gate.waitFor(
					2000L, TimeUnit.MILLISECONDS, Che.class, new IDomainObjectFilter() {
				/*
				 * @see IDomainObjectFilter#accept(IDomainObject)
				 */
				@Override
				public boolean
				accept(final IDomainObject inCandidate) {
					final Che che = (Che)inCandidate;
					final CheECState cheECState = che.getCheECState();

					// Compares EC states by key, so only the CHE assigned to this WA can satisfy
					// the filter.
					return cheECState.equalsByKey(inCurrentWorkAssignment.getChe().getCheECState()) && !CheStatus.WORKING.equals(cheECState.getCheStatusEnum());
				}
			});

			// Handle result
			if (offlineChe == null) {// Cancel the complete WA
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(
						String.format(
						"Handling cancelation scenario for ASC >%s< being ONLINE(%s)",
						inCurrentWorkAssignment.getChe().getNaturalKey(),
						CheStatus.WORKING));
				}

				final EcOperations ecOperations =
					new EcOperations(_context);
				ecOperations.cancelWorkAssignment(
					inCurrentWorkAssignment,
					CheResetStyle.ABANDON_JOB);

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(
						String.format(
						"...canceled the WA for job >%s<.",
						inCurrentWorkAssignment.getIdentifier()));
				}
			} else {// Pending rejected the WA and wait for ASC to become online again
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(
						String.format(
						"Handling cancelation scenario for ASC >%s< being OFFLINE(%s)",
						inCurrentWorkAssignment.getChe().getNaturalKey(),
						offlineChe.getCheECState().getCheStatusEnum()));
				}

				// The status is set on the caller's object and then persisted through
				// updateWorkAssignment, which reloads the current version.
				inCurrentWorkAssignment.setStatusEnum(WorkAssignmentStatus.PENDING_REJECTION);

				updateWorkAssignment(inCurrentWorkAssignment);
				// A recovery task is scheduled so the WA stays PENDING_REJECTION until the ASC
				// reports WORKING again.
				waitForAscBecomeOnline(offlineChe.getNaturalKey(), inCurrentWorkAssignment.getIdentifier());

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(
						String.format(
						"...pending rejected the WA for job >%s<",
						inCurrentWorkAssignment.getIdentifier()));
				}
			}
		}
		/**
		 * Completes the specified WA.
		 *
		 * @param inWorkAssignment
		 *           work assignment. Non-null.
		 * @param inPosition
		 *          to set the final position of the container. Nullable.
		 * @throws com.talbero.ecn4.Ecn4Exception
		 *           indicating a problem with the concurrent processing.
		 */
		private void
		completeWorkAssignment(@NotNull final WorkAssignment inWorkAssignment, @Nullable final String inPosition)
			throws Ecn4Exception {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(
					String.format(
					"Job >%s< has finished. Completing the WA to position %s...",
					inWorkAssignment.getIdentifier(),
					inPosition));
			}

			// Check whether WA was in 'PENDING_REJECTION' state and if so, set earlier updated 'CARRY_READY' WI to 'PLANNED'
			final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
				/*
				 * @see com.talbero.ecn4.core.impl.AbstractWriteAction#run(ActionResult)
				 */
				@Override
				protected void
				run(final ActionResult<Void> inResult) {
					final WorkAssignment workAssignment =
						_workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
					// WIs at CARRY_READY are reset to PLANNED only when the WA is
					// PENDING_REJECTION; in any other status this action changes nothing.
					if (WorkAssignmentStatus.PENDING_REJECTION == workAssignment.getStatusEnum()) {
						final List<WorkInstruction> currentWorkInstructions = workAssignment.getWorkInstructions(_context);
						for (final WorkInstruction workInstruction : currentWorkInstructions) {
							final WorkExecution workExecution = workInstruction.getWorkExecution();
							if (WorkExecutionMoveStage.CARRY_READY.equals(workExecution.getMoveStageEnum())) {
								workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
								_context.getWorkExecutionMapper().update(workExecution);
								if (LOGGER.isInfoEnabled()) {
									LOGGER.info(
											String.format(
													"Move Stage for job >%s< set to PLANNED due to completion of rejected work assignment", workInstruction
														.toLogString()));
								}
							}
						}
					}
				}
			};
			// The reset is committed in its own transaction before EcOperations completes the WA.
			final ActionResult<Void> actionResult = action.execute();
			actionResult.throwExceptionIfExists();

			final EcOperations ecOperations =
				new EcOperations(_context);
			ecOperations.completeWorkAssignment(
				inWorkAssignment,
				Arrays.asList(
					new UnitAndPosition.Builder(
						null,
						inPosition,
						null,
						_context)
						.build()),
				new IPositionRefiner() {
					/*
					 * @see com.talbero.ecn4.model.api.IPositionRefiner#refine(String)
					 */
					@Override
					@Nullable
					public String
					refine(@Nullable final String inSlot) {
						// Check whether position is LS transfer zone
						final boolean isLSTransferZone =
							_ascDataConverter.isInLSTransferZone(inSlot);

						// Refine position if requested
						if (isLSTransferZone) {
							// Retrieve block containing position
							final IXpsYardModel xpsYardModel =
								_context.getStorageIndexManager().getYardModel();
							// A missing yard model or an unknown bin falls through, and the slot
							// is returned unchanged.
							final IXpsYardBin yardBin =
								xpsYardModel != null ? xpsYardModel.getBinFromSlot(inSlot) : null;

							if (yardBin != null) {
								final IXpsYardBlock block =
									yardBin.getBlock();

								// Compute block level position
								if (block != null && block.isWheeled()) {
									// In a wheeled block inside the LS transfer zone, the slot is
									// replaced by a block-level position for basic 20 length.
									final String blockLevelPosition = block.getUiFullPositionWithTier(
											EquipBasicLengthEnum.BASIC20,
											"");

									return blockLevelPosition;
								}
							}
						}

						return inSlot;
					}
				});

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(
					String.format(
					"...completed the WA for job >%s< to position %s",
					inWorkAssignment.getIdentifier(),
					inPosition));
			}
		}
		/**
		 * Waits for the specified ASC to become online and then calls {@link #handleAscBecameOnline(CheNaturalKey, String)}.
		 *
		 * @param inCheNaturalKey  the natural key of the ASC which is expected to become online. Non-null.
		 * @param inWAIdentifier      the identifier of the associated WA. Non-null.
		 */
		private void
		waitForAscBecomeOnline(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inWAIdentifier) {
			// The task id is derived from the CHE key and the recovery group.
			final String taskId =
				Ecn4Util.getUniqueTaskId(inCheNaturalKey.value(), DBINTF_ASC_NOTIFIER_RECOVERY_GROUP);

			_taskScheduler.addTask(
				new AbstractTask(
					taskId,
					DBINTF_ASC_NOTIFIER_RECOVERY_GROUP,
					inCheNaturalKey.value(),
					1L) { // Polling interval

					/*
					 * @see ITask#execute()
					 */
					@Override
					public void
					execute() {
						MDC.put("ThreadNameDetail", inCheNaturalKey.value());

						final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
						final IDomainObjectFilter<Che> filter = new IDomainObjectFilter<Che>() {
							/*
							 * @see IDomainObjectFilter#accept(IDomainObject)
							 */
							@Override
							public boolean
							accept(final Che inCandidate) {
								// The CHE counts as online again only when its status is WORKING.
								return inCheNaturalKey.equals(
										inCandidate.getNaturalKey())
										&& CheStatus.WORKING.equals(
										inCandidate.getCheECState().getCheStatusEnum());
							}
						};

						// Wait for the ASC to become online again
						if (LOGGER.isInfoEnabled()) {
							LOGGER.info(
								String.format(
								"Waiting for ASC >%s< associated with WA >%s< to become online again...",
								inCheNaturalKey,
								inWAIdentifier));
						}

						final Che cheBecameOnline =
							gate.waitFor(10000L, TimeUnit.MILLISECONDS, Che.class, filter);

						if (cheBecameOnline != null) {
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(
									String.format(
									"...ASC >%s< associated with WA >%s< has become online again",
									inCheNaturalKey,
									inWAIdentifier));
							}

							// The task is removed before the handling runs, so a later poll cannot
							// handle the same WA a second time.
							_taskScheduler.removeTask(this);

							// Sets the transaction owner so that handleAscBecameOnline can open
							// transactions on this thread.
							TransactionOwner.set(cheBecameOnline);	// Set su user so that transaction
																	// actions can be executed
							try {
								handleAscBecameOnline(inCheNaturalKey, inWAIdentifier);
							} finally {
								// In a finally block, so an exception from handleAscBecameOnline
								// does not leave the owner set or the MDC entry in place.
								TransactionOwner.remove();	// Reset su user
								MDC.remove("ThreadNameDetail");
							}
						} else {
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(
									String.format(
									"...ASC >%s< associated with >%s< has not become online yet",
									inCheNaturalKey,
									inWAIdentifier));
							}
						}

						MDC.remove("ThreadNameDetail");
					}
				});
		}
		
		
	// ----------------------------------------------------------------------
	// Fields.
	// ----------------------------------------------------------------------
		
		/**
		 * ECN4 engine context. Used to access framework.
		 */
		@NotNull
		private final IEcn4Context _context;
		/**
		 * Communication interface factory for interfacing with the TMGE/TOS system
		 */
		@NotNull
		private final ICheOperationsFactory _tosTmgeOperationsFactory;
		/**
		 * Task scheduler instance.
		 */
		@NotNull
		private final ITaskScheduler _taskScheduler;
		/**
		 * Workassignment handler instance
		 */
		@NotNull
		private final WorkAssignmentHandler _workAssignmentHandler;
		/**
		 * Data converter for ASC messages
		 */
		@NotNull
		private final AscDataConverter _ascDataConverter;
		/**
		 * Name of the background task group which performs the DBINTF ASC notifications.
		 */
		@NonNls
		static final String DBINTF_ASC_NOTIFIER_GROUP = "DBINTF ASC Notifier";
		/**
		 * Name of the background task group which performs the DBINTF ASC recovery.
		 */
		@NonNls
		static final String DBINTF_ASC_NOTIFIER_RECOVERY_GROUP = "DBINTF ASC Notifier Recovery";
		/**
		 * Logger instance.
		 */
		private static final Logger LOGGER = Logger.getLogger(AscOrderProcessor.class);
}
