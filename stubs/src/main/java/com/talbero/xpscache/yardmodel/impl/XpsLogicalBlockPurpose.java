// Stand-in for the cache library's logical block purposes (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The purposes of logical blocks, each with its name and the location type of a unit placed there. A unit placed
 * in a TIP or FLIP block is on a road truck; GQ and TQ are the gate and truck queues.
 */
public enum XpsLogicalBlockPurpose {
    UNKNOWN(AbstractXpsYardBin.LOC_TYPE_UNKNOWN),
    TERMINAL(AbstractXpsYardBin.LOC_TYPE_YARD),
    APRON(AbstractXpsYardBin.LOC_TYPE_YARD),
    RAMP(AbstractXpsYardBin.LOC_TYPE_YARD),
    TIP(AbstractXpsYardBin.LOC_TYPE_TRUCK),
    FLIP(AbstractXpsYardBin.LOC_TYPE_TRUCK),
    EC(AbstractXpsYardBin.LOC_TYPE_YARD),
    FAIL_TO_DECK(AbstractXpsYardBin.LOC_TYPE_YARD),
    CITC(AbstractXpsYardBin.LOC_TYPE_YARD),
    GQ(AbstractXpsYardBin.LOC_TYPE_TRUCK),
    TQ(AbstractXpsYardBin.LOC_TYPE_TRUCK),
    COMMUNITY(AbstractXpsYardBin.LOC_TYPE_COMMUNITY);

    @NotNull
    private final Character _type;

    XpsLogicalBlockPurpose(@NotNull Character inType) {
        _type = inType;
    }

    @NotNull
    public String getName() {
        return name();
    }

    /**
     * @return the location type of a unit in a logical block of this purpose
     */
    @NotNull
    public Character getType() {
        return _type;
    }

    /**
     * @return the purpose with that name (case-insensitive), UNKNOWN when none
     */
    @NotNull
    public static XpsLogicalBlockPurpose fromName(@Nullable String inName) {
        for (XpsLogicalBlockPurpose purpose : values()) {
            if (purpose.name().equalsIgnoreCase(inName)) {
                return purpose;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return the location type for the purpose name, the unknown location type for an unknown name
     */
    @NotNull
    public static Character getLocationTypeFromName(@Nullable String inName) {
        return fromName(inName).getType();
    }
}
