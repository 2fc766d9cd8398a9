/*
 * Takes Mule events whose payload is an OcrEventWrapper, decides whether they describe a
 * correction, a vessel load or a vessel discharge, builds the matching OCR operation and passes it
 * with the ECN4 context to an OcrRequestProcessor. A correction is recognised by a CODX event;
 * load and discharge are told apart by the CODA move type, and the correction path also needs that
 * move type. Building an operation checks that the CODA crane exists as a crane-kind Che, then
 * adds one entry per scanned container. Missing vessel references and load slots are read from the
 * container's active work instruction in ECN4 read actions. Once processing has started, every
 * outcome returns null. Validation and lookup errors are logged, and the transaction's persisted
 * queue messages are always removed afterwards.
 */
package com.talbero.ecn4.ocr.server.aps;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.beans.CEDA;
import com.talbero.ecn4.beans.CODA;
import com.talbero.ecn4.beans.CODC;
import com.talbero.ecn4.beans.CODX;
import com.talbero.ecn4.beans.CraneContainerScanElemType;
import com.talbero.ecn4.beans.CraneMMScanElemType;
import com.talbero.ecn4.beans.CraneMoveType;
import com.talbero.ecn4.beans.CraneType;
import com.talbero.ecn4.beans.InventoryItemType;
import com.talbero.ecn4.beans.VesselPositionType;
import com.talbero.ecn4.beans.VesselVoyageType;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.esb.mule.persistence.QueuePersistenceStrategyDelegate;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.ocr.messages.AbstractOcrOperation;
import com.talbero.ecn4.ocr.messages.OcrCorrection;
import com.talbero.ecn4.ocr.messages.OcrEventWrapper;
import com.talbero.ecn4.ocr.messages.OcrVesselDischarge;
import com.talbero.ecn4.ocr.messages.OcrVesselLoad;
import com.talbero.ecn4.ocr.server.IOcrRequestProcessor;
import com.talbero.ecn4.ocr.server.OcrRequestProcessor;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.processor.ExceptionHandlingMessageProcessor;

/**
 * ApsMessageProcessor consumes OCR event messages in Mule ESB and forwards them to ECN4.
 */
public final class ApsMessageProcessor extends ExceptionHandlingMessageProcessor {

	/**
	 * Built once with the processor and shared by every event it handles.
	 */
	@NotNull
	private final IOcrRequestProcessor  _ocrRequestProcessor = new OcrRequestProcessor();
	/**
	 * Injected through setQueuePersistenceStrategyDelegate. It must be set before the first event,
	 * because the finally block of process dereferences it unconditionally.
	 */
	@NotNull
    private QueuePersistenceStrategyDelegate _queuePersistenceStrategyDelegate;

	/**
     * Method to process incoming APS messages and push to ECN4
     * {@inheritDoc}
     */
	@Nullable
	@Override
	public MuleEvent process(@NotNull final MuleEvent inEvent) {

        // The ECN4 context is looked up per event from the Mule context and passed to the request
        // processor.
        final IEcn4Context context = MuleUtils.getEcn4Context(getMuleContext());
        final MuleMessage message = inEvent.getMessage();
		final Object payload = message.getPayload();

		// This check runs before the try block. A wrong payload type therefore propagates to the
		// caller, gets no MDC tag and has no persisted messages removed.
		if (!(payload instanceof OcrEventWrapper)) {
            throw new IllegalArgumentException(String.format("Unexpected Error: received unsupported event >%s<", inEvent));
		}

        final OcrEventWrapper ocrEventMessages = (OcrEventWrapper)payload;

		// Set Transaction Id
        final String transactionId = message.getCorrelationId();
        // The correlation id keys the removal of persisted messages in the finally block. A blank
        // id is rejected before the try, so no cleanup is attempted with it.
        if (StringUtils.isBlank(transactionId)) {
			throw new IllegalArgumentException("Unexpected Error: 'null' transaction Id");
		}

        try {

            // Tags every log line written by this thread with the transaction id until the finally
            // block removes the key.
            MDC.put("ThreadNameDetail",transactionId);

			// Process 'Correction' event
			boolean isCorrection = isCorrection(ocrEventMessages);
			// Corrections are tested first. A wrapper carrying a CODX is handled only as a
			// correction, even when its CODA also has a load or discharge move type.
			if (isCorrection) {

                if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Processing 'Correction' with transactionId >%s<", ocrEventMessages.transactionId()));
				}

				final OcrCorrection correction = buildCorrection(ocrEventMessages);
				_ocrRequestProcessor.correction(correction,context);

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Successfully processed 'Correction' with transactionId >%s<", ocrEventMessages.transactionId()));
				}
				return null;
			}

			// Process 'Vessel Load' event
			boolean isVesselLoad = isVesselLoad(ocrEventMessages);
			// isVesselLoad throws rather than returning false when the CODA or its move type is
			// missing. The catch below then ends the event without trying the discharge check.
			if (isVesselLoad) {

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Processing 'Vessel Load' with transactionId >%s<", ocrEventMessages.transactionId()));
				}

				// For LOAD, buildVesselOperation builds through OcrVesselLoad.Builder, which is
				// what this cast relies on.
				final OcrVesselLoad vesselLoad = (OcrVesselLoad)buildVesselOperation(ocrEventMessages, CraneMoveType.LOAD);
                _ocrRequestProcessor.vesselLoad(vesselLoad,context);

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Successfully processed 'Vessel Load' with transactionId >%s<", ocrEventMessages.transactionId()));
				}
				return null;
			}

			// Process 'Vessel Discharge' event
			boolean isVesselDischarge = isVesselDischarge(ocrEventMessages);
			// Reached only when the CODA move type is present but is not LOAD, since a missing one
			// has already thrown.
			if (isVesselDischarge) {

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Processing 'Vessel Discharge'with transactionId >%s<", ocrEventMessages.transactionId()));
				}

				// For DISCHARGE, buildVesselOperation builds through OcrVesselDischarge.Builder,
				// matching this cast.
				final OcrVesselDischarge vesselDischarge = (OcrVesselDischarge)buildVesselOperation(ocrEventMessages, CraneMoveType.DISCHARGE);
                _ocrRequestProcessor.vesselDischarge(vesselDischarge,context);

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Successfully processed 'Vessel Discharge' with transactionId >%s<", ocrEventMessages.transactionId()));
				}
				return null;
			}

			// A move type other than LOAD or DISCHARGE with no CODX ends up here. It is only
			// logged, and control falls through to the finally block and the final return.
			LOGGER.error(String.format("Unexpected Error: OCR events >%s< are not a Correction, Vessel Load, or a Vessel Discharge", ocrEventMessages));

		}
        catch (Throwable all) {
            // Any failure is logged and swallowed, including validation IllegalArgumentExceptions,
            // lookup Ecn4Exceptions and runtime errors from the request processor. The finally
            // block still deletes the persisted messages, so a failed transaction is not kept for
            // retry by this class.
            LOGGER.error(String.format("Unexpected Exception: processing OCR events >%s<", payload), all);
            return null;
        }
       finally {
			// Always ensure that the transaction's files are removed from persistence storage
			final String endpointQueue = inEvent.getEndpoint().getEndpointURI().getAddress();
			// Runs on success and on failure. The endpoint address serves as the queue name for
			// the persistence delegate.
			removeAllPersistedMessages(endpointQueue, transactionId);
            // Cleared only after the cleanup, so the cleanup's own error log still carries the
            // transaction id.
            MDC.remove("ThreadNameDetail");
		}

		// Reached only when no branch matched; the error has already been logged at that point.
		return null;
	}

	/**
	 * Remove all messages based associated with the specified transaction id
	 *
	 * @param inQueue
	 * @param inTransactionId
	 */
	private void removeAllPersistedMessages(@NotNull final String inQueue, @NotNull final String inTransactionId) {

		try {
			// Deletes every stored message for this queue and transaction. An IOException is
			// logged, not thrown, so it cannot escape the finally block of process and replace its
			// null result.
			_queuePersistenceStrategyDelegate.removeAll(inQueue, inTransactionId);
		}
		catch (IOException ioe) {
			LOGGER.error(String.format("Unexpected Error: removing processed files based on tranasction id >%s<. Remove manually...", inTransactionId), ioe);
		}
	}

    /**
     * Plain setter with no validation. Passing null leaves process failing in its finally block.
     */
    public void setQueuePersistenceStrategyDelegate(@NotNull final QueuePersistenceStrategyDelegate inQueuePersistenceStrategyDelegate) {
		_queuePersistenceStrategyDelegate = inQueuePersistenceStrategyDelegate;
	}

	/**
	 * Determines if these OCR messages have a 'Correction' event
	 *
	 * @param inEventWrapper
     * @return
     */
	private boolean isCorrection(@NotNull final OcrEventWrapper inEventWrapper) {

		final CODX codx = inEventWrapper.correctionEvent();
        // Only the presence of a CODX matters; its content is checked later in buildCorrection.
        return codx != null;
	}

	/**
	 * Determines if these OCR messages are part of a 'Vessel Load' event
	 *
	 * @param inEventWrapper
     * @return
     */
	private boolean isVesselLoad(@NotNull final OcrEventWrapper inEventWrapper) {

        final CraneMoveType craneMove = craneMoveType(inEventWrapper);
        // Delegates to craneMoveType, which throws on a missing CODA, move or move type.
        return craneMove == CraneMoveType.LOAD;
	}

	/**
	 * Determines if these OCR messages are part of a 'Vessel Discharge' event
	 *
	 * @param inEventWrapper
     * @return
     */
	private boolean isVesselDischarge(@NotNull final OcrEventWrapper inEventWrapper) {

        final CraneMoveType craneMove = craneMoveType(inEventWrapper);
		// Same lookup as isVesselLoad, so the CODA is read and validated a second time on the
		// discharge path.
		return craneMove == CraneMoveType.DISCHARGE;
	}

	/**
     * Reads the crane move type from the CODA event, failing if it is missing
     *
	 * @param inEventWrapper
	 * @return
	 */
	@NotNull
	private CraneMoveType craneMoveType(@NotNull final OcrEventWrapper inEventWrapper) {

		// The three checks cover each level of CODA → Move → move type. Each missing level throws
		// with the object that lacked it.
		final CODA coda = inEventWrapper.craneMovementEvent();
		if (coda == null) {
			throw new IllegalArgumentException(String.format("OCR messages >%s< does not contain a 'CODA' event", inEventWrapper));
		}

		final CODA.Move move = coda.getMove();
		if (move == null) {
			throw new IllegalArgumentException(String.format("OCR CODA.Move message >%s< does not contain a 'Move' information", coda));
		}

		final CraneMoveType craneMoveType = move.getMovetype();
		if (craneMoveType == null) {
			throw new IllegalArgumentException(String.format("OCR CODA.Move.craneMoveType message >%s< does not contain 'CraneMove' information", coda));
		}

        return craneMoveType;
	}

	/**
	 * Builds an OcrCorrection object to be consumed by OcrRequestProcessor
	 *
	 * @param inEventWrapper
	 * @return
	 */
	@NotNull
	private OcrCorrection buildCorrection(@NotNull final OcrEventWrapper inEventWrapper) {

		// Rechecked here even though isCorrection already tested it, so this method keeps its own
		// precondition.
		final CODX codx = inEventWrapper.correctionEvent();
        if (codx == null) {
            throw new IllegalArgumentException(String.format("OCR messages >%s< does not contain a 'CODX' event", inEventWrapper));
        }

		// The correction's event time comes from the CODX. Any vessel operations built below take
		// their time from the CODA instead.
		final String eventTime = codx.getMsgtime();

		final List<CODX.Correction> corrections = codx.getCorrection();
        // A CODX with an empty correction list is rejected, so the builder never produces a
        // correction with zero entries.
        if (corrections.isEmpty()) {
            throw new IllegalArgumentException(String.format("Unexpected Error: %s does not contain a 'Correction' information", codx));
        }

        // The builder is seeded with the CODX message time before any corrections are added.
        final OcrCorrection.Builder builder = OcrCorrection.builder(eventTime);

        // A correction also requires a CODA with a move type. Without one, craneMoveType throws
        // and the whole correction fails.
        final CraneMoveType craneMoveType = craneMoveType(inEventWrapper);

		for (final CODX.Correction correction : corrections) {

			final String ghostId = correction.getGhostID();
			final String ghostIdValue = correction.getValue();
            final InventoryItemType inventoryCorrectionType = correction.getType();

			// Maps the inventory item type to a CorrectionType by constant name. A value with no
			// constant of that name makes valueOf throw IllegalArgumentException, which process
			// catches.
			final OcrCorrection.CorrectionType correctionType = OcrCorrection.CorrectionType.valueOf(inventoryCorrectionType.value());
			// The whole vessel operation is rebuilt from the same CODA on every iteration. For
			// example, three CODX corrections on a LOAD rebuild the load three times, re-running
			// the crane check and any work-instruction lookups each time.
			if (CraneMoveType.LOAD == craneMoveType){

				final OcrVesselLoad vesselLoad = (OcrVesselLoad)buildVesselOperation(inEventWrapper, craneMoveType);

				// For a load, the discharge slot is passed as null.
				builder.addCorrection(ghostId, ghostIdValue, correctionType, vesselLoad, null);
			}
            else if (CraneMoveType.DISCHARGE == craneMoveType){

				final OcrVesselDischarge vesselDischarge = (OcrVesselDischarge)buildVesselOperation(inEventWrapper, craneMoveType);

				// For a discharge, the load slot is passed as null.
				builder.addCorrection(ghostId, ghostIdValue, correctionType, null, vesselDischarge);
			}
            else {
				// Only reachable for a move type other than LOAD or DISCHARGE.
				throw new IllegalArgumentException(String.format("Unexpected Error: %s does not contain a correction for a 'Vessel Load' or 'Vessel Discharge'", inEventWrapper));
			}
		}

		return builder.build();
	}

	/**
	 * Validates the OCR events and builds a vessel load or discharge operation from them
	 *
	 * @param inEventWrapper
	 * @return
	 */
	@NotNull
	private AbstractOcrOperation buildVesselOperation(
            @NotNull final OcrEventWrapper inEventWrapper, @NotNull final CraneMoveType inMoveType) {

		final List<CEDA> cedaList = inEventWrapper.spreaderStatesStatus();
		// The CEDA and CODC lists are only required to be present; their contents are not read in
		// this method.
		if (cedaList == null) {
			throw new IllegalArgumentException(String.format("OCR CEDA messages >%s< does not exist", inEventWrapper));
		}

		final List<CODC> codcList = inEventWrapper.craneContainerImageEvents();
        if (codcList == null) {
			throw new IllegalArgumentException(String.format("OCR CODC messages >%s< does not exist", inEventWrapper));
		}

		final CODA coda = inEventWrapper.craneMovementEvent();
		if (coda == null) {
			throw new IllegalArgumentException(String.format("OCR CODA message >%s< does not exist", inEventWrapper));
		}

        // CRANE - validation.
		final CraneType crane = coda.getCrane();
		// The crane must be present before the ECN4 lookup below can use its name.
		if (crane == null) {
			throw new IllegalArgumentException(String.format("OCR CODA message >%s< does not contain crane information", coda));
		}

        // Runs an ECN4 read action. A crane name with no Che, or a Che whose kind is not CRANE,
        // rejects the whole event.
        if (!isValidCodaCrane(crane)) {
            throw new IllegalArgumentException(String.format("OCR CODA message >%s< contains invalid crane name '%s'", coda, crane.getName()));
        }

		final CODA.Move move = coda.getMove();
		if (move == null) {
			throw new IllegalArgumentException(String.format("OCR CODA.Move message >%s< does not contain Move information", coda));
		}

		// The CODA message time becomes the operation's event time.
		final String eventTime = coda.getMsgtime();

        final VesselVoyageType vesselVoyage = coda.getVesselVoyage();
        // The vessel may be null when the CODA has no voyage. The load and discharge builders then
        // find no eventVesselRef and fill it from the first container's active work instruction.
        final String vessel = vesselVoyage != null ? vesselVoyage.getVessel() : null;

		if (CraneMoveType.LOAD == inMoveType) {

            final OcrVesselLoad.Builder builder = OcrVesselLoad.builder(eventTime, vessel);
            buildVesselLoad(coda, crane, builder);

			return builder.build();
		}

		if (CraneMoveType.DISCHARGE == inMoveType) {

            final OcrVesselDischarge.Builder builder = OcrVesselDischarge.builder(eventTime, vessel);
            buildVesselDischarge(coda, crane, builder);

			return builder.build();
		}

        // The callers only pass LOAD or DISCHARGE, so this line is reached only if a new caller
        // passes another type.
        throw new IllegalArgumentException(String.format("Crane move type >%s< not supported", inMoveType));
	}

	/**
	 * Adds the crane and every scanned container of the CODA spreaders to a vessel load
	 *
	 * @param inCoda
	 * @param inCrane
	 * @param inBuilder
     */
	private void buildVesselLoad(@NotNull final CODA inCoda, @NotNull final CraneType inCrane,
                                 final OcrVesselLoad.Builder inBuilder) {

		// The CODA crane name becomes a Che natural key, the same conversion isValidCodaCrane used
		// to accept it.
		final CheNaturalKey craneName = CheNaturalKey.get(inCrane.getName());
        inBuilder.crane(craneName);

		final List<CODA.Spreader> spreaderList = inCoda.getSpreader();
		// An empty spreader list fails the load, so every built load has at least one entry.
		if (spreaderList.isEmpty()) {
			throw new IllegalArgumentException(String.format("Unexpected Error: %s 'Load' does not contain 'Spreader' information", inCoda));
		}

		for (final CODA.Spreader spreader : spreaderList) {

			final List<CraneContainerScanElemType> containerScanList = spreader.getContainer();
			// Each spreader must carry at least one container scan. One empty spreader fails the
			// whole load even when others have scans.
			if (containerScanList.isEmpty()) {
				throw new IllegalArgumentException(String.format("Unexpected Error: %s 'Load' does not contain 'Crane Container Scan' information", inCoda));
			}

			for (final CraneContainerScanElemType containerScan : containerScanList) {

                final String containerNumber;
                // A non-blank container number wins; otherwise the ghost id is used. For example,
                // a number of "  " with a ghost id present yields the ghost id.
                if (StringUtils.isNotBlank(containerScan.getNumber())) {
                    containerNumber = containerScan.getNumber();
                }
                else {
                    containerNumber = containerScan.getGhostID();
                }
                if (StringUtils.isBlank(containerNumber)) {
					throw new IllegalArgumentException(String.format("Container Scan >%s< 'Load' does not contain a 'Container Number' or 'Ghost Id'", containerScan));
				}

				final List<CraneMMScanElemType> matchMakerScanList = spreader.getMatchMaker();
				// getOnlyElement throws unless the spreader's matchmaker list has exactly one
				// element. All containers on one spreader are therefore paired with the same CHE.
				final CraneMMScanElemType matchMakerScan = Iterables.getOnlyElement(matchMakerScanList);

                final String cheId;
                // Same preference as for containers: the scanned CHE number, falling back to the
                // ghost id.
                if (StringUtils.isNotBlank(matchMakerScan.getNumber())) {
                    cheId = matchMakerScan.getNumber();
                }
                else {
                    cheId = matchMakerScan.getGhostID();
                }
                if (StringUtils.isBlank(cheId)) {
					throw new IllegalArgumentException(String.format("MatchMaker Scan >%s< 'Load' does not contain a 'Che Number'or 'Ghost Id'", matchMakerScan));
				}

                // Uses the end vessel position when the scan has one. Otherwise it asks ECN4 for
                // the active load work instruction's slot, and that lookup can fail the event.
                final String locSlot = locSlot(CraneMoveType.LOAD, containerScan);

                // The operation is built only to read its current vessel reference. Once the first
                // container fills it in, later containers skip the lookup. The lookup uses the raw
                // scanned number, not the ghost-id fallback chosen above.
                if (inBuilder.build().eventVesselRef() == null) {
                    final String vesselRef = getVesselReferenceByType(containerScan.getNumber(), CraneMoveType.LOAD);
                    // A matching work instruction with no vessel reference also ends here, failing
                    // the load.
                    if (vesselRef == null) {
                        final String message = String.format("Unexpected Error: %s 'Load' is missing 'vessel' information (no replacement found)", inCoda);
                        throw new IllegalArgumentException(message);
                    }
                    inBuilder.eventVesselRef(vesselRef);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s 'Load' is missing 'vessel' information (replace with '%s')", inCoda, vesselRef));
                    }
                }

                final CheNaturalKey cheNaturalKey = CheNaturalKey.get(cheId);
                final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(containerNumber);

                // Adds one load entry per container scan, keyed by CHE and container with the
                // computed slot.
                inBuilder.addLoad(cheNaturalKey, containerNaturalKey, locSlot);
			}
		}
	}

	/**
	 * Adds the crane and every scanned container of the CODA spreaders to a vessel discharge
	 *
	 * @param inCoda
	 * @param inCrane
	 * @param inBuilder
     */
	private void buildVesselDischarge(@NotNull final CODA inCoda, @NotNull final CraneType inCrane,
                                      final OcrVesselDischarge.Builder inBuilder) {

        // The discharge is built the same way as the load, except that slots come from locSlot
        // with DISCHARGE.
        final CheNaturalKey craneName = CheNaturalKey.get(inCrane.getName());
        inBuilder.crane(craneName);

		final List<CODA.Spreader> spreaderList = inCoda.getSpreader();
		// An empty spreader list fails the discharge.
		if (spreaderList.isEmpty()) {
			throw new IllegalArgumentException(String.format("Unexpected Error: %s 'Discharge' does not contain 'Spreader' information", inCoda));
		}

		for (final CODA.Spreader spreader : spreaderList) {

			final List<CraneContainerScanElemType> containerScanList = spreader.getContainer();
			// Every spreader needs at least one container scan, otherwise the whole discharge is
			// rejected.
			if (containerScanList.isEmpty()) {
				throw new IllegalArgumentException(String.format("Unexpected Error: %s 'Discharge' does not contain 'Crane Container Scan' information", inCoda));
			}

			for (final CraneContainerScanElemType containerScan : containerScanList) {

                final String containerNumber;
                // Prefers the scanned number and falls back to the ghost id when the number is
                // blank.
                if (StringUtils.isNotBlank(containerScan.getNumber())) {
                    containerNumber = containerScan.getNumber();
                }
                else {
                    containerNumber = containerScan.getGhostID();
                }
                if (StringUtils.isBlank(containerNumber)) {
					throw new IllegalArgumentException(String.format("Container Scan >%s< 'Discharge' does not contain a 'Container Number' or 'Ghost Id'", containerScan));
				}

				final List<CraneMMScanElemType> matchMakerScanList = spreader.getMatchMaker();
				// Exactly one matchmaker scan per spreader is required; zero or several make
				// getOnlyElement throw.
				final CraneMMScanElemType matchMakerScan = Iterables.getOnlyElement(matchMakerScanList);

                final String cheId;
                // Prefers the CHE number and falls back to the ghost id when the number is blank.
                if (StringUtils.isNotBlank(matchMakerScan.getNumber())) {
                    cheId = matchMakerScan.getNumber();
                }
                else {
                    cheId = matchMakerScan.getGhostID();
                }
                if (StringUtils.isBlank(cheId)) {
					throw new IllegalArgumentException(String.format("MatchMaker Scan >%s< 'Discharge' does not contain a 'Che Number' or 'Ghost Id'", matchMakerScan));
				}

                // locSlot returns null for DISCHARGE, so every discharge entry carries a null
                // slot.
                final String locSlot = locSlot(CraneMoveType.DISCHARGE, containerScan);

                if (inBuilder.build().eventVesselRef() == null) {
                    // Only the first container without a vessel reference triggers this lookup,
                    // which requires an active DSCH work instruction.
                    final String vesselRef = getVesselReferenceByType(containerScan.getNumber(), CraneMoveType.DISCHARGE);
                    if (vesselRef == null) {
                        final String message = String.format("Unexpected Error: %s 'Discharge' is missing 'vessel' information (no replacement found)", inCoda);
                        throw new IllegalArgumentException(message);
                    }
                    inBuilder.eventVesselRef(vesselRef);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s 'Discharge' is missing 'vessel' information (replace with '%s')", inCoda, vesselRef));
                    }
                }

                final CheNaturalKey cheNaturalKey = CheNaturalKey.get(cheId);
                final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(containerNumber);

                // Adds one discharge entry per container scan.
                inBuilder.addDischarge(cheNaturalKey, containerNaturalKey, locSlot);
			}
		}
	}

	/**
	 * Checks that the CODA crane is a known Che of kind crane
	 *
	 * @param inCrane
	 * @return
	 */
	private boolean isValidCodaCrane(@NotNull final CraneType inCrane) {

        // A new CheHandler is created on each call. The lookup runs inside an ECN4 read action,
        // whose result is read back after execute.
        final IEcn4Context context = MuleUtils.getEcn4Context(getMuleContext());
        final CheHandler cheHandler = new CheHandler(context);
        final AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>(context) {

            @Override
            protected void run(final @NotNull ActionResult<Boolean> inResult) {

                // note that CODA event 'crane' is equivalent to ECN4 Che entity
                final CheNaturalKey craneName = CheNaturalKey.get(inCrane.getName());

                // A crane name unknown to ECN4 is reported as invalid rather than thrown.
                final Che craneChe = cheHandler.getCheByNaturalKey(craneName);
                if (craneChe == null) {
                    inResult.setResultValue(Boolean.FALSE);
                   return;
                }

                // Only a Che of kind CRANE passes; for example, a name that matches a Che of
                // another kind yields FALSE.
                if (!CheKind.CRANE.equals(craneChe.getCheKindEnum())) {
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                inResult.setResultValue(Boolean.TRUE);
            }
        };

        final ActionResult<Boolean> actionResult = action.execute();

        final Boolean validCodaCrane = actionResult.getResultValue();
        // A null result value is treated as an invalid crane.
        return validCodaCrane != null ? validCodaCrane : false;
	}

    /**
     * Determines the vessel slot of a loaded container; null for other move types
     *
     * @param inCraneMoveType
     * @param inCntrScan
     * @return
     */
    @Nullable
    private String locSlot(@NotNull final CraneMoveType inCraneMoveType,
                                 @NotNull final CraneContainerScanElemType inCntrScan) {

        // Only loads compute a slot; discharges fall through to null.
        if (inCraneMoveType.equals(CraneMoveType.LOAD)) {
            final VesselPositionType vesselPosType = inCntrScan.getEndVesselPosition();
            if (vesselPosType != null) {
                // Bay, cell and tier are each zero-padded to two digits. For example, bay 3, cell
                // 12 and tier 82 give "031282", while bay 105 with the same cell and tier gives
                // "1051282".
                return String.format("%02d%02d%02d", vesselPosType.getBay(), vesselPosType.getCell(), vesselPosType.getTier());
            }

            // With no end position on the scan, the slot comes from the container's active LOAD
            // work instruction. A lookup failure propagates out through getVesselPositionByType.
            final String vesselPosition = getVesselPositionByType(inCntrScan.getNumber(), inCraneMoveType);
            return vesselPosition;
        }

        return null;
    }

    /**
     * Uses the container number to find the active work instruction's vessel position of the proper type
     *
     * @param inContainerNumber
     * @param inMoveType
     * @return the vessel location slot of the active work instruction
     * @throws com.talbero.ecn4.Ecn4Exception
     */
    @Nullable
    private String getVesselPositionByType(@NotNull final String inContainerNumber,
                                              @NotNull final CraneMoveType inMoveType) {

        // The key is built outside the read action from the raw scanned number.
        final ContainerNaturalKey containerNumber = ContainerNaturalKey.get(inContainerNumber);

        final IEcn4Context context = MuleUtils.getEcn4Context(getMuleContext());
        final ContainerHandler containerHandler = new ContainerHandler(context);
        final AbstractReadAction<String> action = new AbstractReadAction<String>(context) {

            @Override
            protected void run(final @NotNull ActionResult<String> inResult) {

                // An unknown container records an Ecn4Exception in the result instead of throwing
                // inside the action.
                final Container container = containerHandler.getContainerByNaturalKey(containerNumber);
                if (container == null) {
                    final String message = String.format("Could not determine vessel position - container number >%s< is invalid.", containerNumber);
                    LOGGER.error(message);
                    inResult.setException(new Ecn4Exception(message));
                    return;
                }

                // The active work instruction is read with the same context the action runs under.
                final WorkInstruction currentWorkInstruction = container.getActiveWorkInstruction(context);
                if (currentWorkInstruction == null) {
                    final String message = String.format("Could not determine vessel position - no active work instruction found for container >%s<.", containerNumber);
                    LOGGER.error(message);
                    inResult.setException(new Ecn4Exception(message));
                    return;
                }

                // The instruction's move kind must match the requested move: DSCH for DISCHARGE,
                // LOAD for LOAD.
                if (CraneMoveType.DISCHARGE.equals(inMoveType) &&
                        WorkInstructionMoveKind.DSCH.equals(currentWorkInstruction.getMoveKindEnum())) {
                    inResult.setResultValue(currentWorkInstruction.getLocSlot());
                }
                else if (CraneMoveType.LOAD.equals(inMoveType) &&
                        WorkInstructionMoveKind.LOAD.equals(currentWorkInstruction.getMoveKindEnum())) {
                    inResult.setResultValue(currentWorkInstruction.getLocSlot());
                }
                else {
                    // A mismatched move kind is an error, not a null slot. For example, a LOAD
                    // scan against an active DSCH instruction fails here.
                    final String message = String.format("Could not determine vessel position - active work instruction >%s< not of type '%s'.", currentWorkInstruction.toLogString(), inMoveType.toString());
                    LOGGER.error(message);
                    inResult.setException(new Ecn4Exception(message));
                }
            }
        };

        final ActionResult<String> actionResult = action.execute();
        // Need to check if exception exists.
        actionResult.throwExceptionIfExists();
        // Can still be null when the matching work instruction itself has no slot.
        return actionResult.getResultValue();
    }

    /**
     * Uses the container number to find the active work instruction's vessel reference of the proper type
     *
     * @param inContainerNumber
     * @param inMoveType
     * @return the vessel reference of the active work instruction
     * @throws com.talbero.ecn4.Ecn4Exception
     */
    @Nullable
    private String getVesselReferenceByType(@NotNull final String inContainerNumber,
                                            @NotNull final CraneMoveType inMoveType) {

        // The key is built from the raw scanned number, which may be blank when only a ghost id
        // was scanned.
        final ContainerNaturalKey containerNumber = ContainerNaturalKey.get(inContainerNumber);

        final IEcn4Context context = MuleUtils.getEcn4Context(getMuleContext());
        final ContainerHandler containerHandler = new ContainerHandler(context);
        final AbstractReadAction<String> action = new AbstractReadAction<String>(context) {

            @Override
            protected void run(final @NotNull ActionResult<String> inResult) {

                // An unknown container records an Ecn4Exception, which throwExceptionIfExists
                // surfaces after execute.
                final Container container = containerHandler.getContainerByNaturalKey(containerNumber);
                if (container == null) {
                    final String message = String.format("Could not determine vessel reference - container number >%s< is invalid.", containerNumber);
                    LOGGER.error(message);
                    inResult.setException(new Ecn4Exception(message));
                    return;
                }

                // Without an active work instruction, no vessel reference can be derived.
                final WorkInstruction currentWorkInstruction = container.getActiveWorkInstruction(context);
                if (currentWorkInstruction == null) {
                    final String message = String.format("Could not determine vessel reference - no active work instruction found for container >%s<.", containerNumber);
                    LOGGER.error(message);
                    inResult.setException(new Ecn4Exception(message));
                    return;
                }

                // A single combined test: the move type and the instruction's move kind must
                // agree, as DISCHARGE with DSCH or LOAD with LOAD.
                if ((CraneMoveType.DISCHARGE.equals(inMoveType) &&
                        WorkInstructionMoveKind.DSCH.equals(currentWorkInstruction.getMoveKindEnum())) ||
                    (CraneMoveType.LOAD.equals(inMoveType) &&
                        WorkInstructionMoveKind.LOAD.equals(currentWorkInstruction.getMoveKindEnum()))) {

                    // The result can be null if the instruction has no vessel reference. The
                    // callers treat that as a missing replacement and throw.
                    inResult.setResultValue(currentWorkInstruction.getVesselReference());
                }
                else {
                    final String message = String.format("Could not determine vessel reference - active work instruction >%s< not of type '%s'.", currentWorkInstruction.toLogString(), inMoveType.toString());
                    LOGGER.error(message);
                    // A mismatched move kind records an error instead of returning null.
                    inResult.setException(new Ecn4Exception(message));
                }
            }
        };

        final ActionResult<String> actionResult = action.execute();
        // Need to check if exception exists.
        actionResult.throwExceptionIfExists();
        // Returns the work instruction's vessel reference, or null when the instruction has none.
        return actionResult.getResultValue();
    }

	/**
	 * Class variables.
	 */
	private static final Logger LOGGER = Logger.getLogger(ApsMessageProcessor.class);
}
