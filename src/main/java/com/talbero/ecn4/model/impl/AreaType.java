package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AreaType
 * <p>Consolidates all XPS areas into a single enum type for the reading
 * of a work instruction.
 *
 */
public enum AreaType {

    //In a yard block.
    YardRow,
    YardBlock,
    YardRowWheeled,
    YardLSTZ,
    YardWSTZ,
    //In Rail transfer zone
    YardRailTZ,
    YardRailStackTZ,
    YardVesselTZ,
    YardTransTZ,
    Vessel,
    Rail,
    //On a grid
    Grid,
    //On an ITV.
    ITV;


    /**
     * Converts from MCS locTypes as a character into an instance of AreaTypes
     *
     * @param inLocType The type value of the MCS slot
     * @param inSlot    The text component of an MCS slot
     * @param inContext The context used to read the yard model
     * @return the area type of the slot
     */
    @NotNull
    public static AreaType forLocType(@Nullable Character inLocType, @Nullable String inSlot, @NotNull IEcn4Context inContext) {
        // Only yard locations consult the yard model; the other location types map directly to a
        // fixed area type.
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
            // Detect transfer zones first
            AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(inContext) {
                @Override
                protected void run(ActionResult<IXpsYardModel> inResult) {
                    inResult.setResultValue(inContext.getStorageIndexManager().getYardModel());
                }
            };
            // Any exception recorded in the result is not rethrown, and a null model falls back to
            // YardBlock.
            ActionResult<IXpsYardModel> result = action.execute();


            IXpsYardModel xpsYardModel = result.getResultValue();

            if (xpsYardModel != null) {

                TransferZoneKind returnedTransferZoneKind = xpsYardModel.getTransferZoneKind(inSlot);
                // Switching on a null transfer zone kind would throw a NullPointerException.
                switch (returnedTransferZoneKind) {
                    case LANDSIDE: {
                        return YardLSTZ;
                    }
                    case WATERSIDE: {
                        return YardWSTZ;
                    }
                    case RAIL: {
                        AreaType slotAreaType = getAreaTypeFromSlot(inSlot, xpsYardModel);
                        // Wheeled rail transfer zone slots map to YardRailTZ; all other rail slots
                        // map to YardRailStackTZ.
                        return YardRowWheeled.equals(slotAreaType) ? YardRailTZ : YardRailStackTZ;
                    }
                    case VESSEL: {
                        return YardVesselTZ;
                    }
                    case CARMG: {
                        return YardTransTZ;
                    }
                    default: {
                        return getAreaTypeFromSlot(inSlot, xpsYardModel);
                    }
                }

            } else {
                return YardBlock;
            }
        } else if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            return Vessel;
        } else if (AbstractXpsYardBin.LOC_TYPE_CHE.equals(inLocType)) {
            return ITV;
        } else if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType)) {
            return Grid;
        } else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inLocType)) {
            return Rail;
        } else {
            return YardRow;
        }
    }

    /**
     * An unknown slot or a bin without a block gives YardBlock.
     */
    public static AreaType getAreaTypeFromSlot(@Nullable String inSlot, @NotNull IXpsYardModel inIXpsYardModel) {
        IXpsYardBin bin = inIXpsYardModel.getBinFromSlot(inSlot);
        IXpsYardBlock block = bin != null ? bin.getBlock() : null;
        if (block != null) {
            // In chassis blocks, bins other than XpsStackBlock are wheeled rows.
            if (block.isChassisBin()) {
                if (!(bin instanceof XpsStackBlock)) {
                    return YardRowWheeled;
                } else {
                    return YardBlock;
                }
            } else if (block.getBlockType() == 4 || block.getBlockType() == 9) {
                return YardBlock;
            } else {
                // Bins of type XpsStackBlock in ordinary blocks fall through to YardBlock.
                if (!(bin instanceof XpsStackBlock)) {
                    return YardRow;
                }
            }
        }
        return YardBlock;
    }


    /**
     * getXmlRdtString
     *
     * @return A String value that represents the enum name.
     */
    @NotNull
    public String getXmlRdtString() {
        return name();
    }

    //Verbose string form of this area type.
    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    //Constructs enum constant from the xmlrdtInt value
    //return enum constant
    @NotNull
    public static AreaType valueOf(int inIndex) {
        // Maps by declaration order, so reordering or inserting constants changes the mapping; an
        // index outside 0 to 13 throws ArrayIndexOutOfBoundsException.
        return values()[inIndex];
    }
}
