/*
 * Declares the standard messaging operations as a service, covering stack status, work instruction
 * pairing, pings, XD requests, swaps, vessel load and discharge, marry and divorce messages, and
 * plan reverts. Every operation except the stream provider factory getter declares both
 * IOException and ValidationException, so callers must handle both. Several operations come as
 * overloads that differ only in whether a list or a single item, or an extra TimeFrame, is passed.
 */
package com.talbero.ecn4.standardmessage.api;

import com.talbero.ecn4.IService;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.model.impl.VesselDischarge;
import com.talbero.ecn4.model.impl.VesselLoad;
import com.talbero.ecn4.model.impl.WheeledRequestType;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IStandardMessenger extends IService {

	/**
	 * This overload takes a list of areas and the next takes a single area. Both pass the String
	 * and the reset flag alongside.
	 */
	void setStackStatus(@NotNull String inStackStatusAreas, @NotNull List<StackStatusArea> inStackStatusAreas1, boolean inReset) throws IOException, ValidationException;

	void setStackStatus(@NotNull String inStackStatusAreas, @NotNull StackStatusArea inStackStatusAreas1, boolean inReset) throws IOException, ValidationException;

	/**
	 * Takes two work instructions, and the order of the pair is part of the call.
	 */
	void swapPlannedPositions(@NotNull WorkInstruction inFirstInstruction, @NotNull WorkInstruction inSecondInstruction) throws IOException, ValidationException;

	void setTwinCarry(@NotNull WorkInstruction inFirstInstruction, @NotNull WorkInstruction inSecondInstruction) throws IOException, ValidationException;

	void unsetTwinCarry(@NotNull WorkInstruction inInstruction) throws IOException, ValidationException;

    /**
     * Sends inMessage to the given endpoint together with the response code that the caller
     * requires.
     */
    void pingExternalSystem(@NotNull String inMessage, int inRequiredResponseCode, @NotNull NavisEndPoint inEndPoint) throws IOException, ValidationException;

    /**
     * Returns a non-null String result built from the containers, twin id, time frame and wheeled
     * request type.
     */
    @NotNull
    String sendXDRequestGeneralDecking(@NotNull List<Container> inContainerId, long inTwinId, @NotNull TimeFrame inTimeFrame, @NotNull WheeledRequestType inWheeled, boolean inSendAsTwins) throws IOException, ValidationException;

    /**
     * Returns a non-null pair of strings and takes an EPS plan flag in addition to the twin
     * settings.
     */
    @NotNull
    DoubleValue<String, String> sendXDRequestDropFloatingPos(@NotNull List<Container> inContainer, long inTwinId, boolean inSendAsTwins, boolean inEpsPlan) throws IOException, ValidationException;

    /**
     * Like the drop-floating request, but it also takes a time frame and an invalid position
     * string.
     */
    @NotNull
    DoubleValue<String, String> sendXDRequestRefinePos(@NotNull List<Container> inContainer, long inTwinId, @NotNull TimeFrame inTimeFrame, boolean inSendAsTwins, @NotNull String inInvalidPosition, boolean inEpsPlan) throws IOException, ValidationException;

    @NotNull
    String sendXDRequestRehandle(@NotNull List<Container> inContainer, long inTwinId, @NotNull TimeFrame inTimeFrame, boolean inSendAsTwins, @NotNull String inInvalidPosition) throws IOException, ValidationException;

    /**
     * The two DeckOnDispatch overloads differ only in whether a TimeFrame is supplied, and each
     * returns a non-null list of strings.
     */
    @NotNull
    List<String> sendXDRequestDeckOnDispatch(@NotNull List<Container> inContainer, long inTwinId) throws IOException, ValidationException;

    @NotNull
    List<String> sendXDRequestDeckOnDispatch(@NotNull List<Container> inContainer, long inTwinId, @NotNull TimeFrame inTimeFrame) throws IOException, ValidationException;

    /**
     * Both swap operations take a work instruction and a container and return a long.
     */
    long swapDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) throws ValidationException, IOException;

    long swapChassis(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) throws ValidationException, IOException;

    public void vesselLoad(@NotNull VesselLoad inVesselLoad) throws IOException, ValidationException;

    void vesselDischarge(@NotNull VesselDischarge inVesselDischarge) throws IOException, ValidationException;

    /**
     * Takes two gkeys and reports the outcome as a boolean.
     */
    boolean sendMarryDivorceValidationMsg(long inWorkInstructionGkey, long inWqCheGkey) throws IOException, ValidationException;

    /**
     * @param inTwinServiceNbr     The twin service number
     * @param inSingleWorkGkey     The gkey of the single work
     * @param inSlotOnTractorStack The slot on the tractor stack
     *
     * @return True if the message was sent successfully, false otherwise
     *
     * @throws java.io.IOException        If there is an error sending the message
     * @throws ValidationException If there is an error validating the message
     */
    boolean sendMarryMsg(long inTwinServiceNbr, long inSingleWorkGkey, String inSlotOnTractorStack) throws IOException, ValidationException;

    /**
     * This overload identifies the work by a single id and a chassis gkey, and it allows a null
     * hook area.
     */
    boolean sendMarryMsg(long inSingleWi, long inChassisGkey, String inStackName, @Nullable String inHookArea) throws IOException, ValidationException;

    /**
     * Only the second carried gkey may be null, which covers a divorce that involves a single work
     * instruction.
     */
    boolean sendDivorceMsg(long inWiCarriedGkey, @Nullable Long inWi2CarriedGkey, String inStackName)  throws IOException, ValidationException;

    void revertPlan(@NotNull WorkInstruction inWorkInstruction) throws IOException, ValidationException;

    /**
     * @return the StreamProviderFactory used to generate the stream provider involved in sending the xd messages
     */
    @NotNull
    IStreamProviderFactory getXdStreamProviderFactory();
}
