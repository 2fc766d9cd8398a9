package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

/** An indication of the mode with which work can be put up for a POW. */
public enum PowDispatchMode
{
    /** Advertise no work. Available for work from any Stradle Carrier advertising any PoolProperty. */
    STOP
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "Stop";
            }
        },

    /** Advertise available work to Stradle Carriers. Available for work from any Stradle Carrier advertising any PoolProperty. */
    MANUAL
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "Manual";
            }
        },

    /** Advertise available work to Stradle Carriers. Available for work from any Stradle Carrier. */
    AUTO
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "Auto";
            }
        },

    /** Placeholder value that keeps the ordinals of the following values stable. */
    UNUSED_1
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                // Its string comes from its ordinal, so with its current position it reads
                // "---3---".
                return "---" + ordinal() + "---";
            }
        },

    /** Indicate that the POW has a custom dispatch algorithm, and RDT should not dispatch. */
    CUSTOM
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "Custom";
            }
        },

    /** Available for work only from Strad Carriers advertising TrucksOnly. */
    TRUCKS_ONLY
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "TrucksOnly";
            }
        },

    /** Indicates that the POW should dispatch via the A4 Dispatch machinery. ****/
    A4
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "A4";
            }
        },

    /** Available for work only from Strad Carriers advertising AutoAny OR any PoolProperty OR any mode other than Stop.
     * These asset will be optimized by RDT according to their cost. ****/
    OPTIMIZE
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "OptimizeStrads";
            }
        },

    /** Available for work only from Strad Carriers advertising AutoAny in earlier version (Strad Carriers that do not understand OptimizeTrucks)
     * or from Strad Carriers advertising AutoAny OR TrucksOnly OR OptimizeTrucks OR any PoolProperty. These asset will be optimized by RDT according
     * to their cost.***/
    OPTIMIZE_TRUCKS
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                return "OptimizeTrucks";
            }
        },

    // This is always at the end.
    // Its string is derived from its ordinal, so it need NOT be updated in case we add values to this enum.
    DONT_CARE
        {
            @Override
            @NotNull
            public String getXmlRdtString()
            {
                // Its string comes from its ordinal, so it stays correct as values are added
                // before it; with nine values ahead it reads "---9---".
                return "---" + ordinal() + "---";
            }
        };

    /**
     * @return the XML string for this enumerated value.
     */
    @NotNull
    abstract public String getXmlRdtString();

    /**
     * @return the STAF string for this enumerated value.
     */
    @NotNull
    public String getStafString()
    {
        return Ecn4Util.getVerboseToString(this);
    }

    /**
     * This method returns the enum value of the given ordinal.
     *
     * @param inIndex an index
     * @return the corresponding enum constant
     */
    @NotNull
    public static PowDispatchMode valueOf(int inIndex)
    {
        // The ordinal is used directly as an array index, so an index below 0 or at least the
        // number of values throws ArrayIndexOutOfBoundsException; reordering or removing constants
        // changes what each index means.
        return PowDispatchMode.values()[inIndex];
    }
}
