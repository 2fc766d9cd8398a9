package com.talbero.ecn4.ocr.server;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.ocr.messages.OcrCorrection;
import com.talbero.ecn4.ocr.messages.OcrVesselDischarge;
import com.talbero.ecn4.ocr.messages.OcrVesselLoad;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * @see OcrRequestProcessor
 */
public interface IOcrRequestProcessor {

    /**
     * Sends a 'Vessel Load' built from the given OCR vessel load.
     *
     * @param inVesselLoad the OCR vessel load
     * @param inContext    the application context
     * @throws IOException         if an I/O error occurred
     * @throws ValidationException if a standard message does not validate
     */
    void vesselLoad(@NotNull OcrVesselLoad inVesselLoad, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException;

    /**
     * Sends a 'Vessel Discharge' built from the given OCR vessel discharge.
     *
     * @param inVesselDischarge the OCR vessel discharge
     * @param inContext         the application context
     * @throws IOException         if an I/O error occurred
     * @throws ValidationException if a standard message does not validate
     */
    void vesselDischarge(@NotNull OcrVesselDischarge inVesselDischarge, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException;

    /**
     * Applies the given corrections to a CHE or a container and re-sends the corrected message.
     *
     * @param inCorrection the OCR correction
     * @param inContext    the application context
     * @throws IOException         if an I/O error occurred
     * @throws ValidationException if a standard message does not validate
     */
    void correction(@NotNull OcrCorrection inCorrection, @NotNull IEcn4Context inContext)
            throws IOException, ValidationException;
}
