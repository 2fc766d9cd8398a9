/*
 * Carries out a truck driver's pull of a bare chassis. The chassis ID is taken from the first
 * reported position, or, when that gives none, from the inherited pull-chassis request handling.
 * When no positions were reported and the ID is still blank, the chassis already attached to the
 * ITV is used instead. A non-null, non-blank ID is validated against the ITV's work instructions,
 * and on success the chassis location is moved to the CITC block. A finally block always posts any
 * error to the ITV user, updates the transfer point inside a transfer zone, and, for a valid
 * chassis or a PDS message, sets the trailer status and passes the old chassis to any other CHE
 * that had nominated the pulled one.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition action for a truck driver pulling a bare chassis.
 */
public final class TruckPullBareChassisTransitionEvent extends BasePullParkTransitionEvent {

    /**
     * Class-wide log4j logger shared by perform and the write action in updateOtherChassis.
     */
    private static final Logger LOGGER = Logger.getLogger(TruckPullBareChassisTransitionEvent.class);

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck pull transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // Retrieve attributes from the state context

        final IEcn4Context context = inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid " + StateRequestAttributeKey.CONTEXT + " attribute");
        }
        final XmlRdtMessageWrapper message = inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid " + StateRequestAttributeKey.MESSAGE + " attribute");
        }

        // Without CHE data neither the ITV nor its positions can be resolved, so the pull is
        // refused at once.
        final XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("Unable to perform truck pull because the CHE data is invalid");
        }
        final String formId = message.getFormId();

        // This is a hack !!!! We do not want to create a traditional message wrapper we didn't get here by posting
        // A formID. We may need to create a PDS message factory or something similar down the road.
        final boolean isPdsMessage = StringUtils.isBlank(formId);
        final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();

        final CheHandler cheHandler = new CheHandler(context);
        // The resolved ITV is used for its work instructions, its EC state, user messages and the
        // nomination swap.
        final Che itv = cheHandler.getChe(xmlRdtChe);

        final String chassisIdFromPositions = getChassisIdFromPositions(xmlRdtPositions);
        final String chassisIdFromPDS = handlePullChassisRequest(xmlRdtChe, context, itv);
        // A non-null ID from the positions wins over the PDS one, even if it is blank. The PDS
        // result is used only when the positions give null.
        String chassisID = chassisIdFromPositions == null ? chassisIdFromPDS : chassisIdFromPositions;

        // Computed before the try so that the finally block can still update the transfer point
        // after an error.
        final boolean isTransferZone = getIsTransferZone(xmlRdtPositions, context);

        EcOperations ecOperations = new EcOperations(context);
        List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(itv);

        // The error starts as OK, and the finally block posts a user message only if it has been
        // replaced by a failure.
        XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.OK, null, "");
        // Set only after validation passes, so that the finally block knows whether a non-PDS pull
        // may set the trailer status.
        boolean isValidChassis = false;
        CheECState itvState = itv.getECState();
        // The chassis attached before this pull. It serves as a fallback ID and later as the old
        // chassis handed to another nominating CHE.
        String dispatchedChassis = itvState.getAttachedChassisId();

        try {

            // Fallback example: there are no positions, the PDS ID is blank and the ITV has "C1"
            // attached, so chassisID becomes "C1".
            if (StringUtils.isBlank(chassisID) && xmlRdtPositions.isEmpty() && StringUtils.isNotBlank(dispatchedChassis)) {
                chassisID = dispatchedChassis;
            }
            // A null ID is handed to the inherited handler. The finally block still runs, but it
            // skips the trailer status because the ID is null.
            if (chassisID == null) {
                handleNullChassisId(xmlRdtChe, isPdsMessage, inStateContext);
                return;
            }
            // Here the ID is non-null but blank, so the pull fails with INVALID_TRAILER and the
            // empty value shown in quotes.
            if (!StringUtils.isNotBlank(chassisID)) {
                error = XmlRdtError.createQuoteEmptyStrings(XmlRdtErrorCode.INVALID_TRAILER, null, chassisID);
                throw new XmlRdtStateTransitionException(error, true);
            }
            // Validation returns an error object rather than throwing, and only the OK code lets
            // the pull continue.
            error = ChassisOperations.getValidChassisForPull(chassisID, itv, cheWorkInstructions, context);
            if (XmlRdtErrorCode.OK.getId() != error.getId()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Chassis pull validation failed for %s %s %s", itv.toLogString(), chassisID, error.getDescription()));
                }
                // a chassis should be a container already in our system, but just in case we hit one that is not, there will not be a natural key!
                if (isPdsMessage && StringUtils.isNotBlank(chassisID)) {
                    // On a PDS message the chassis container is only looked up and logged here.
                    // The pull still fails below, while the finally block sets the trailer status
                    // for PDS messages anyway.
                    Container chassis = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context);
                    if (chassis != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...Error during pull, but setting to has trailer %s", chassisID));
                        }
                    }
                }
                // The finally block runs before this exception propagates, so the failure reaches
                // the user and the transfer point is still updated.
                throw new XmlRdtStateTransitionException(error, true);
            }

            // Reached only after validation returned OK.
            isValidChassis = true;
            //Set's new chassis location
            ChassisOperations.updateBareChassisLocation(itv, XpsLogicalBlockPurpose.CITC.name(), chassisID, isPdsMessage, context);
            //If No specific chassis is specified then set CHE location to current chassis location
            if (StringUtils.isBlank(chassisID) && StringUtils.isNotBlank(dispatchedChassis)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("request to pull new chassis %s and  itv %s is already connected with chassis %s", chassisID, itv.toLogString(), dispatchedChassis));
                }
                ChassisOperations.updateBareChassisLocation(itv, XpsLogicalBlockPurpose.CITC.getName(), dispatchedChassis, isPdsMessage, context);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("..Che specific trailer %s pull", chassisID));
            }
        } finally {


            // The error is reported to the ITV user on both thrown and validation failures.
            if (XmlRdtErrorCode.OK.getId() != error.getId()) {
                XmlRdtHelper.setUserMessage(itv.getNaturalKey(), error, context);
            }

            // The transfer point is updated whether or not the pull succeeded.
            if (isTransferZone) {
                updateTransferPointIfNeeded(cheWorkInstructions, xmlRdtPositions, context);
            }
            if (StringUtils.isNotBlank(chassisID)) {
                // A form-based pull sets the trailer status only when validation passed, while a
                // PDS message sets it in any case.
                if (isPdsMessage || isValidChassis) {
                    setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, inStateContext, chassisID);

                    //  This method updates the chassis of other nominated carriers if they exist.
                    updateOtherChassis(itv, dispatchedChassis, context);
                }
            }
        }
    }

    /**
     * This method updates the chassis of other nominated carriers if they exist.  We detect nominated chassis by looking at other CHEs that have a nominal chassis of the one
     * passed into this method.
     *
     * @param inCarryChe       The Carry CHE doing the pull.
     * @param inOldChassisId   The Carry CHE chassis it attached before the pull.
     * @param inContext        a valid context instance
     */
    private void updateOtherChassis(@NotNull final Che inCarryChe, @NotNull final String inOldChassisId, @NotNull final IEcn4Context inContext) {
        // A write action that hands the ITV's previous chassis to another CHE that had nominated
        // the pulled chassis. Example: ITV A had X attached and pulls Y, which B had nominated, so
        // B's attached chassis becomes X when X and Y match in basic nominal length and in
        // equipment type. Any exception from the action is rethrown to the caller.
        final CheHandler cheHandler = new CheHandler(inContext);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The current version is read because the location update ran in an earlier
                // action, and its attached chassis should now be the pulled one.
                Che carryChe = cheHandler.getRequiredCurrentVersion(inCarryChe);
                CheECState carryCheECState = carryChe.getCheECState();
                // A null attached chassis is replaced by an empty string before the natural key is
                // built.
                String pulledChassisId = carryCheECState.getAttachedChassisId() != null ? carryCheECState.getAttachedChassisId() : "";

                CheNaturalKey affectedCheName = ChassisOperations.otherCheNominatedChassis(inCarryChe, ContainerNaturalKey.get(pulledChassisId), inContext);
                // Returning from run leaves the action result empty, so nothing is written.
                if (affectedCheName == null) {
                    return;  // nobody else had nominated the pulled chassis.
                }

                ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();

                Che affectedChe = cheHandler.getCheByNaturalKey(affectedCheName);
                if (affectedChe == null) {
                    LOGGER.error(String.format("Not Setting chassis status, unable to find che %s ", affectedCheName));
                    return;
                }
                CheECState affectedCheECState = affectedChe.getECState();

                // With no old chassis there is nothing to hand over. This check comes after the
                // CHE lookups, so those lookups run even in this case.
                if (!StringUtils.isNotBlank(inOldChassisId)) {
                    return;
                }
                Container newTrailer = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(pulledChassisId), inContext);
                Container oldTrailer = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(inOldChassisId), inContext);

                // Both chassis must exist as containers, because their size and type are compared
                // next.
                if (newTrailer == null || oldTrailer == null) {
                    return;  // one of the chassis is not a known container.
                }

                // A chassis is handed over only if its basic nominal length is the same, which
                // keeps the swap within the same size.
                if (!newTrailer.getNominalLength(inContext).getBasicLength().equals(oldTrailer.getNominalLength(inContext).getBasicLength())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Detected chassis should swap for %s, but not right size and type %s %s", affectedChe.toLogString(), pulledChassisId.toString(), oldTrailer.toLogString()));
                    }
                    return;  // not the same nominated size and type.
                }

                // The equipment type must match as well; otherwise the other CHE keeps its state
                // unchanged.
                if (!newTrailer.getQEquipmentType().equals(oldTrailer.getQEquipmentType())) {
                    return;  // not the same nominated size and type.
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Same size and type of nominated chassis, swapping %s %s", pulledChassisId.toString(), oldTrailer.toLogString()));
                    LOGGER.debug(String.format("Because %s pulled a trailer, setting %s to have trailer %s and status %s", carryChe.toLogString(), affectedChe.toLogString(), inOldChassisId, HasTrailer.HAS_NOMINATED_TRAILER));
                }

                // Only the attached chassis ID is changed, and the mapper persists the updated EC
                // state inside the write action.
                affectedCheECState.setAttachedChassisId(inOldChassisId);
                cheECStateMapper.update(affectedCheECState);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    @Nullable
    private String getChassisIdFromPositions(@NotNull final List<XmlRdtPosition> inXmlRdtPositions) {

        // An empty list yields null, which lets perform fall back to the ID from the PDS request.
        if (inXmlRdtPositions.isEmpty()) {
            return null;
        }

        // Return the chassis id for the first position
        final XmlRdtPosition xmlRdtPosition = inXmlRdtPositions.get(0);
        // Only the first position is consulted, and any later positions are ignored for the
        // chassis ID.
        return xmlRdtPosition.getChassisID();
    }
}
