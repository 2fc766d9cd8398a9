package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.model.impl.VesselDischarge;
import com.talbero.ecn4.model.impl.VesselLoad;
import com.talbero.ecn4.model.impl.WheeledRequestType;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A final service that can be registered wherever a messenger is required but that never sends
 * anything.
 */
public final class EmptyStandardMessenger extends AbstractService implements IStandardMessenger {

	/**
	 * Each call from here down to unsetTwinCarry fails with a checked IOException, which callers
	 * already have to handle under the interface contract.
	 */
	@Override
	public void setStackStatus(@NotNull String inStackStatusAreas, @NotNull List<StackStatusArea> inStackStatusAreas1, boolean inReset) throws IOException {
		// The exception text names the operation that was rejected, so a log shows which call
		// reached this messenger.
		throw new IOException("EmptyStandardMessenger does not support setStackStatus");
	}

	@Override
	public void setStackStatus(@NotNull String inStackStatusAreas, @NotNull StackStatusArea inStackStatusAreas1, boolean inReset) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support setStackStatus");
	}

	@Override
	public void swapPlannedPositions(@NotNull WorkInstruction inFirstInstruction, @NotNull WorkInstruction inSecondInstruction) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support swapPlannedPositions");
	}

    @Override
    public void pingExternalSystem(@NotNull String inMessage, int inRequiredResponseCode, @NotNull NavisEndPoint inEndPoint) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support pingExternalSystem");
	}

	@Override
	public void setTwinCarry(@NotNull WorkInstruction inFirstInstruction, @NotNull WorkInstruction inSecondInstruction) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support setTwinCarry");
	}

	@Override
	public void unsetTwinCarry(@NotNull WorkInstruction inInstruction) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support unsetTwinCarry");
	}

	/**
	 * The lifecycle hooks are empty, so starting or stopping this service has no side effects and
	 * cannot fail.
	 */
	@Override
	protected void initService() {
	}

	@Override
	protected void destroyService() {
	}

	/**
	 * The XD request methods also throw IOException, which matches the checked type that their
	 * callers expect.
	 */
	@Override
	@NotNull
	public String sendXDRequestGeneralDecking(@NotNull List<Container> inContainerId, long inTwinId, @NotNull TimeFrame inTimeFrame, @NotNull WheeledRequestType inWheeled, boolean inSendAsTwins) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support sendXDRequestGeneralDecking");
	}

	@Override
	@NotNull
	public DoubleValue<String, String> sendXDRequestDropFloatingPos(@NotNull List<Container> inContainer, long inTwinId, boolean inSendAsTwins, boolean inEpsPlan) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support sendXDRequestDropFloatingPos");
	}

	@Override
	@NotNull
	public DoubleValue<String, String> sendXDRequestRefinePos(@NotNull List<Container> inContainer, long inTwinId, @NotNull TimeFrame inTimeFrame, boolean inSendAsTwins, @NotNull String inInvalidPosition, boolean inEpsPlan) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support sendXDRequestRefinePos");
	}

	@Override
	@NotNull
	public String sendXDRequestRehandle(@NotNull List<Container> inContainer, long inTwinId, @NotNull TimeFrame inTimeFrame, boolean inSendAsTwins, @NotNull String inInvalidPosition) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support sendXDRequestRehandle");
	}

	@Override
	@NotNull
	public List<String> sendXDRequestDeckOnDispatch(@NotNull List<Container> inContainer, long inTwinId) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support sendXDRequestRefinePos");
	}

	@Override
	@NotNull
	public List<String> sendXDRequestDeckOnDispatch(@NotNull List<Container> inContainer, long inTwinId, @NotNull TimeFrame inTimeFrame) throws IOException {
		throw new IOException("EmptyStandardMessenger does not support sendXDRequestRefinePos");
	}

	/**
	 * From here on, each method throws the unchecked UnsupportedOperationException. A caller that
	 * only catches IOException or ValidationException will let this exception propagate.
	 */
	@Override
	public long swapDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long swapChassis(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) {
		throw new UnsupportedOperationException();
	}

    @Override
    public void vesselLoad(@NotNull VesselLoad inVesselLoad) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void vesselDischarge(@NotNull VesselDischarge inVesselDischarge) {
        throw new UnsupportedOperationException();
    }

    /**
     * The parameter names differ from the interface, but overriding matches on type, so only the
     * order of the two longs counts.
     */
    @Override
    public boolean sendMarryDivorceValidationMsg(long inContainer, long inChassis) {
	    throw new UnsupportedOperationException();
	}

	/**
	 * The throws clause is wider than the body needs, and it leaves callers with the same checked
	 * exceptions as the interface declares.
	 */
	@Override
	public boolean sendMarryMsg(long inTwinServiceNbr,
								long inSingleWorkGkey,
								String inSlotOnTractorStack) throws IOException, ValidationException {
	    throw new UnsupportedOperationException();
	}


	@Override
	public boolean sendDivorceMsg(long inWiCarriedGkey, @Nullable Long inWi2CarriedGkey, String inStackName) throws IOException, ValidationException {
		throw new UnsupportedOperationException();
	}

    @Override
    public void revertPlan(@NotNull WorkInstruction inWorkInstruction) {
        throw new UnsupportedOperationException();
    }

    /**
     * Even this getter throws, so code must not ask this messenger for a stream provider factory.
     */
    @Override
    @NotNull
    public IStreamProviderFactory getXdStreamProviderFactory() {
        throw new UnsupportedOperationException();
    }

	/**
	 * This is the four-argument sendMarryMsg overload, and it fails in the same unchecked way as
	 * the other.
	 */
	@Override
	public boolean sendMarryMsg(long inSingleWi, long inChassisGkey, String inStackName, @Nullable String inHookArea) throws IOException, ValidationException {
		throw new UnsupportedOperationException();
	}

}
