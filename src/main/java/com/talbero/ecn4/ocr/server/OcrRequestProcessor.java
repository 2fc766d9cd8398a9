/*
 * Turns OCR vessel load, discharge and correction messages into vessel operation events and sends
 * them through the standard messenger taken from the application context. vesselLoad and
 * vesselDischarge each build one event for the crane and vessel reference, add one operation per
 * entry and send it; an empty entry list is logged and nothing is sent. correction walks each
 * correction, replaces a matching ghost container or CHE key inside the wrapped load or discharge,
 * and then calls vesselLoad or vesselDischarge again with the changed message, so corrections go
 * out by the same send path. The class keeps no state of its own between calls.
 */
package com.talbero.ecn4.ocr.server;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.AbstractVesselOperation;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.VesselDischarge;
import com.talbero.ecn4.model.impl.VesselLoad;
import com.talbero.ecn4.ocr.messages.OcrCorrection;
import com.talbero.ecn4.ocr.messages.OcrVesselDischarge;
import com.talbero.ecn4.ocr.messages.OcrVesselLoad;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class OcrRequestProcessor implements IOcrRequestProcessor {

    @Override
    public void vesselLoad(@NotNull OcrVesselLoad inVesselLoad, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException {
        // The level check avoids formatting the whole message into a string when info logging is
        // off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...sending 'Vessel Load' >%s<", inVesselLoad));
        }
        String vesselRef = inVesselLoad.eventVesselRef();
        // A blank vessel reference is only logged; processing goes on and the blank value is
        // passed into the event and into every operation.
        if (StringUtils.isBlank(vesselRef)) {
            LOGGER.info(String.format("'Vessel Ref' not contained within >%s<", inVesselLoad));
        }
        CheNaturalKey crane = inVesselLoad.crane();
        String scope = Ecn4Util.getCacheScope(inContext.getAppSettings());
        // The event is created before the empty check below, so an empty load list still builds it
        // but returns before anything is sent.
        VesselLoad vesselLoad = VesselLoad.create(crane, VESSEL_LOAD_EVENT_TYPE, vesselRef, scope, USER,
                VESSEL_LOAD_EVENT_DESCRIPTION);
        List<OcrVesselLoad.Load> loadList = inVesselLoad.loads();
        // An empty list is logged as an error and the method returns normally, so the caller
        // cannot tell this case from a successful send.
        if (loadList.isEmpty()) {
            LOGGER.error(String.format("Unexpected Error: Vessel Load >%s< does not contain load information", inVesselLoad));
            return;
        }
        for (OcrVesselLoad.Load load : loadList) {
            CheNaturalKey che = load.che();
            ContainerNaturalKey container = load.container();
            String locSlot = load.locSlot();
            // Each load becomes one operation located on the vessel, at the given vessel reference
            // and slot; the third argument is left null here, unlike the discharge case.
            vesselLoad.addLoad(AbstractVesselOperation.Operation.create(container, che, null, vesselRef,
                    AbstractXpsYardBin.LOC_TYPE_VESSEL, locSlot));
        }
        IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
        IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
        // Sent only after every load has been added; an IOException or ValidationException from
        // the messenger propagates to the caller and the success line below is not logged.
        standardMessenger.vesselLoad(vesselLoad);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("...successfully sent 'Vessel Load'");
        }
    }

    @Override
    public void vesselDischarge(@NotNull OcrVesselDischarge inVesselDischarge, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...sending 'Vessel Discharge' >%s<", inVesselDischarge));
        }
        String vesselRef = inVesselDischarge.eventVesselRef();
        // Unlike vesselLoad, this blank-reference message is itself gated on the info level.
        if (StringUtils.isBlank(vesselRef) && LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("'Vessel Ref' not contained within >%s<", inVesselDischarge));
        }
        CheNaturalKey crane = inVesselDischarge.crane();
        String scope = Ecn4Util.getCacheScope(inContext.getAppSettings());
        VesselDischarge vesselDischarge = VesselDischarge.create(crane, VESSEL_DISCHARGE_EVENT_TYPE,
                vesselRef, scope, USER, VESSEL_DISCHARGE_EVENT_DESCRIPTION);
        List<OcrVesselDischarge.Discharge> dischargeList = inVesselDischarge.discharges();
        if (dischargeList.isEmpty()) {
            LOGGER.error(String.format("Unexpected Error: Vessel Discharge >%s< does not contain discharge information", inVesselDischarge));
            return;
        }
        for (OcrVesselDischarge.Discharge discharge : dischargeList) {
            CheNaturalKey che = discharge.che();
            ContainerNaturalKey container = discharge.container();
            String locSlot = discharge.locSlot();
            // The presence of a CHE decides the operation's shape: with a CHE the operation gets
            // "0", an empty vessel reference, an unknown location type and the slot; without one
            // it gets the vessel reference, the yard location type and the crane's key value in
            // place of the slot.
            if (che != null) {
                vesselDischarge.addDischarge(AbstractVesselOperation.Operation.create(container, che,
                        "0", "", AbstractXpsYardBin.LOC_TYPE_UNKNOWN, locSlot));
            } else {
                // Here che is always null, since the branch above took every non-null case.
                vesselDischarge.addDischarge(AbstractVesselOperation.Operation.create(container, che,
                        null, vesselRef, AbstractXpsYardBin.LOC_TYPE_YARD, crane.value()));
            }

        }
        IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
        IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
        // Sent only after every discharge has been added; messenger failures propagate to the
        // caller.
        standardMessenger.vesselDischarge(vesselDischarge);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("...successfully sent 'Vessel Discharge'");
        }
    }

    @Override
    public void correction(@NotNull OcrCorrection inCorrection, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException {
        List<OcrCorrection.Correction> corrections = inCorrection.corrections();
        // As with loads and discharges, an empty list is logged and the method returns without
        // throwing.
        if (corrections.isEmpty()) {
            LOGGER.error(String.format("Unexpected Error: Correction >%s < does not contain correction information", inCorrection));
            return;
        }
        // Corrections are handled one after another; a single correction may carry both a load and
        // a discharge, and the load is handled first. An exception from any of them stops the
        // remaining corrections.
        for (OcrCorrection.Correction correction : corrections) {
            String ghostId = correction.ghostId();
            String ghostIdValue = correction.ghostIdValue();
            OcrCorrection.CorrectionType correctionType = correction.type();
            OcrVesselLoad vesselLoad = correction.vesselLoad();
            if (vesselLoad != null) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...attempting to correct Vessel Load >%s<", vesselLoad));
                }
                handleVesselLoadCorrection(ghostId, ghostIdValue, correctionType, vesselLoad, inContext);
                if (LOGGER.isInfoEnabled()) {
                    // Logged whenever the handler returns normally, which includes the case where
                    // no entry matched the ghost id and nothing was re-sent.
                    LOGGER.info("...successfully corrected");
                }
            }
            OcrVesselDischarge vesselDischarge = correction.vesselDischarge();
            if (vesselDischarge != null) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...attempting to correct Vessel Discharge >%s<", vesselDischarge));
                }
                handleVesselDischargeCorrection(ghostId, ghostIdValue, correctionType, vesselDischarge, inContext);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("...successfully corrected");
                }
            }
        }
    }

    /**
     * Scans the loads in list order and fixes only the first entry whose container (CONTAINER
     * type) or CHE (MATCH_MAKER type) key equals the ghost id, then re-sends the whole load
     * message and returns. If nothing matches, nothing is sent. Any other correction type passes
     * through the loop without effect.
     */
    private void handleVesselLoadCorrection(@NotNull String inGhostId, @NotNull String inGhostIdValue, @NotNull OcrCorrection.CorrectionType inCorrectionType,
                                            @NotNull OcrVesselLoad inVesselLoad, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException {
        List<OcrVesselLoad.Load> loads = inVesselLoad.loads();
        for (OcrVesselLoad.Load load : loads) {
            if (OcrCorrection.CorrectionType.CONTAINER == inCorrectionType) {
                ContainerNaturalKey containerToUpdateNaturalKey = load.container();
                String containerToUpdateNaturalKeyValue = containerToUpdateNaturalKey.value();
                // Example: with ghost id "G1" and value "C9", the first load whose container key
                // is "G1" gets container "C9", and the full vessel load, including all untouched
                // loads, is sent again.
                if (inGhostId.equals(containerToUpdateNaturalKeyValue)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...changing container ghostId >%s< to containerId >%s<", inGhostId, inGhostIdValue));
                    }
                    // The load is changed in place, so inVesselLoad, which the correction also
                    // holds, now carries the new key when it is re-sent.
                    load.container(ContainerNaturalKey.get(inGhostIdValue));
                    //we need to update the memory image and re-launch the vesselLoad
                    vesselLoad(inVesselLoad, inContext);
                    // Returning here limits each correction to one re-send; later loads with the
                    // same ghost id keep the old key.
                    return;
                } else if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...container ghostId >%s< does not match containerId >%s< contained within 'Vessel Load' >%s<",
                            inGhostId, containerToUpdateNaturalKeyValue, load));
                }
            }
            // A separate if rather than an else, but the two types are exclusive, so only one
            // block acts on each load.
            if (OcrCorrection.CorrectionType.MATCH_MAKER == inCorrectionType) {
                CheNaturalKey cheToUpdateNaturalKey = load.che();
                // A load without a CHE is skipped, and the search goes on with the remaining
                // loads.
                if (cheToUpdateNaturalKey == null) {
                    LOGGER.error(String.format("...che ghostId not found within the 'Vessel Load' >%s<", load));
                    continue;
                }
                String cheToUpdateNaturalKeyValue = cheToUpdateNaturalKey.value();
                // Example: with ghost id "CHE-G" and value "QC1", the first load whose CHE key is
                // "CHE-G" gets CHE "QC1" and the load is re-sent.
                if (inGhostId.equals(cheToUpdateNaturalKeyValue)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...changing che ghostId >%s< to cheId >%s<", inGhostId, inGhostIdValue));
                    }
                    load.che(CheNaturalKey.get(inGhostIdValue));
                    //we need to update the memory image and re-launch the vesselLoad
                    vesselLoad(inVesselLoad, inContext);
                    return;
                } else if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...che ghostId >%s< does not match cheId >%s< contained within 'Vessel Load' >%s<",
                            inGhostId, cheToUpdateNaturalKeyValue, load));
                }
            }
        }
    }

    /**
     * Mirrors the load correction for discharges: the first discharge whose container or CHE key
     * matches the ghost id is fixed in place, the whole discharge message is re-sent through
     * vesselDischarge, and the method returns; no match means no send.
     */
    private void handleVesselDischargeCorrection(@NotNull String inGhostId, @NotNull String inGhostIdValue, @NotNull OcrCorrection.CorrectionType inCorrectionType,
                                                 @NotNull OcrVesselDischarge inVesselDischarge, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException {
        List<OcrVesselDischarge.Discharge> discharges = inVesselDischarge.discharges();
        for (OcrVesselDischarge.Discharge discharge : discharges) {
            if (OcrCorrection.CorrectionType.CONTAINER == inCorrectionType) {
                ContainerNaturalKey containerToUpdateNaturalKey = discharge.container();
                String containerToUpdateNaturalKeyValue = containerToUpdateNaturalKey.value();
                if (inGhostId.equals(containerToUpdateNaturalKeyValue)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...changing container ghostId >%s< to containerId >%s<", inGhostId, inGhostIdValue));
                    }
                    // Because the CHE is left as it was, the re-sent discharge takes the same
                    // branch in vesselDischarge as before the fix.
                    discharge.container(ContainerNaturalKey.get(inGhostIdValue));
                    //we need to update the memory image and re-launch the vesselDischarge
                    vesselDischarge(inVesselDischarge, inContext);
                    // Only the first matching discharge is corrected and re-sent.
                    return;
                } else if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...container ghostId >%s< does not match containerId >%s< contained within 'Vessel Discharge' >%s<",
                            inGhostId, containerToUpdateNaturalKeyValue, discharge));
                }
            }
            if (OcrCorrection.CorrectionType.MATCH_MAKER == inCorrectionType) {
                CheNaturalKey cheToUpdateNaturalKey = discharge.che();
                // A discharge without a CHE is skipped, and the search goes on with the remaining discharges.
                if (cheToUpdateNaturalKey == null) {
                    LOGGER.error(String.format("...che ghostId not found within the 'Vessel Discharge' >%s<", discharge));
                    continue;
                }
                String cheToUpdateNaturalKeyValue = cheToUpdateNaturalKey.value();
                if (inGhostId.equals(cheToUpdateNaturalKeyValue)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...changing che ghostId >%s< to cheId >%s<", inGhostId, inGhostIdValue));
                    }
                    // After this change the discharge still has a CHE, so vesselDischarge again
                    // builds it with the unknown location type and the slot.
                    discharge.che(CheNaturalKey.get(inGhostIdValue));
                    //we need to update the memory image and re-launch the vesselDischarge
                    vesselDischarge(inVesselDischarge, inContext);
                    // Only the first matching discharge is corrected and re-sent.
                    return;
                } else if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...che ghostId >%s< does not match cheId >%s< contained within 'Vessel Discharge' >%s<",
                            inGhostId, cheToUpdateNaturalKeyValue, discharge));
                }
            }
        }
    }

    /**
     * Passed as the user of every load and discharge event created here.
     */
    private static final String USER = "admin";
    /**
     * Event type given to each vessel load event; the discharge type below plays the same part for
     * discharges.
     */
    private static final String VESSEL_LOAD_EVENT_TYPE = "vesselLoad";
    private static final String VESSEL_LOAD_EVENT_DESCRIPTION = "Load container to vessel";
    private static final String VESSEL_DISCHARGE_EVENT_TYPE = "vesselDischarge";
    /**
     * Description attached to every discharge event, whatever branch built its operations.
     */
    private static final String VESSEL_DISCHARGE_EVENT_DESCRIPTION = "Discharge container to lane";
    private static final Logger LOGGER = Logger.getLogger(OcrRequestProcessor.class);
}
