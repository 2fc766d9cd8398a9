package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts the internal inventory door orientation of an ECN4 container into door direction values, taking the
 * direction of the yard block the container is in into account.
 * <p/>
 * <p>Use the {@link #DoorDirectionConverter(com.talbero.ecn4.model.impl.ContainerPosition, String,
 * com.talbero.ecn4.IEcn4Context)} to create an instance of this utility class and then call {@link #toAemsDoorDir ()}
 * to get the door direction value used in esb & aems ECN4, or {@link #toDbIntfDoorDir()} to get the door direction
 * value used by the database interface.</p>
 *
 */
public class DoorDirectionConverter {

    /**
     * The container position in the internal ECN4 model.
     */
    private ContainerPosition _containerPosition;

    /**
     * Default door direction used in case when it is not possible to determine it.
     */
    private String _defaultDoorDirection;

    /**
     * ECN4 service context.
     */
    private IEcn4Context _ecn4Context;

    /**
     * Constructor.
     *
     * @param inContainerPosition  The container position in the internal ECN4 model.
     * @param inDefaultDoorDirection Default door direction used in case when it is not possible to determine it.
     * @param inContext           Ecn4 service context.
     */
    public DoorDirectionConverter(@NotNull ContainerPosition inContainerPosition, @Nullable String inDefaultDoorDirection, @NotNull IEcn4Context inContext) {
        _containerPosition = inContainerPosition;
        _defaultDoorDirection = inDefaultDoorDirection;
        _ecn4Context = inContext;
    }

    /**
     * Convert to the database interface door direction.
     *
     * @return <code>FWD</code> for door facing forward, <code>AFT</code> for door facing aft and the default door
     * direction otherwise
     */
    public String toDbIntfDoorDir() {
        // The block direction decides which stored orientation means forward; without a stack
        // block the forward orientation is simply FWD.
        LocOrientation locOrientationCorrespondingToFwd = getBlockOrientation();
        String outDoorDirection = _defaultDoorDirection;
        // The position stores its orientation as a serial value, so it is compared against the
        // serial form of the block orientation rather than the enum itself.
        if (_containerPosition.getLocOrientation() == locOrientationCorrespondingToFwd.toSerialValue()) {
            outDoorDirection = "FWD";
        } else if (_containerPosition.getLocOrientation() == locOrientationCorrespondingToFwd.getOppositeOrientation().toSerialValue()) {
            outDoorDirection = "AFT";
        }
        return outDoorDirection;
    }

    /**
     * Convert to ECN4 CTOS aems door direction.
     *
     * @return <code>F</code> for door facing forward, <code>A</code> for door facing aft and the default door
     * direction otherwise
     */
    public String toAemsDoorDir() {
        // Same mapping as the database interface conversion, only with single-letter codes, so
        // both methods must change together if the rule changes.
        LocOrientation locOrientationCorrespondingToFwd = getBlockOrientation();
        String outDoorDirection = _defaultDoorDirection;
        if (_containerPosition.getLocOrientation() == locOrientationCorrespondingToFwd.toSerialValue()) {
            outDoorDirection = "F";
        } else if (_containerPosition.getLocOrientation() == locOrientationCorrespondingToFwd.getOppositeOrientation().toSerialValue()) {
            outDoorDirection = "A";
        }
        return outDoorDirection;
    }

    /**
     * Returns the orientation that counts as forward for the container's block, falling back to
     * FWD when the position is not a yard slot, the slot has no bin, or the bin's block is not a
     * stack block.
     */
    private LocOrientation getBlockOrientation() {
        LocOrientation outLocOrientation = LocOrientation.FWD; // FWD by default when no stack block direction is available
        final Character locType = _containerPosition.getLocType();
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
            final IXpsYardModel theYard = _ecn4Context.getStorageIndexManager().getYardModel();
            // A slot that does not resolve to a bin yields null here and leaves the FWD fallback
            // in place.
            final IXpsYardBin bin = theYard.getBinFromSlot(_containerPosition.getLocSlot());
            final IXpsYardBlock block = bin != null ? bin.getBlock() : null;
            if (block != null && block instanceof XpsStackBlock) {
                final XpsStackBlock yardBlock = (XpsStackBlock) block;
                // The block direction character is turned into a string and parsed, so the block's
                // direction code must be one that LocOrientation.fromString accepts.
                final Character blockDirection = yardBlock.getDirection();
                outLocOrientation = LocOrientation.fromString(blockDirection.toString());
            }
        }
        return outLocOrientation;
    }
}
