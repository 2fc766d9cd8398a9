package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class represents the enum values for "status" attribute of "CHE" element.
 */
public enum XmlRdtCheStatus
{
    /**
     * Unknown
     */
    UNKNOWN("Unknown"),
    /**
     * Ready to work
     */
    WORKING("Working"),
    /**
     * Doing nothing
     */
    UNAVAILABLE("Unavail"),
    /**
     * Want to quit
     */
    WANTOQUIT("WantToQuit"),
    /**
     * Out of the domain
     */
    OUTOFSERVICE("OutOfService"),
    /**
     * Want to have a break temporarily
     */
    ONBREAK("OnBreak"),
    /**
     * Get ready for offline (breakdown)
     */
    OFFLINEBREAKDOWN("OfflineBreakdown"),
    /**
     * Get ready for offline (maintenance)
     */
    OFFLINEMAINTENANCE("OfflineMaintenance"),
    /**
     * Get ready for offline (safety)
     */
    OFFLINESAFETY("OfflineSafety"),
    /**
     * Get ready for repairing online
     */
    ONLINEREPAIR("OnlineRepair"),
    /**
     * Initializing online
     */
    ONLINEINIT("OnlineInit"),
    /**
     * Rehandling
     */
    REHANDLING("Rehandling"),
    /**
     * Manual
     */
    MANUAL("Manual");
    
    @NotNull
    private final String _type;
    
    /**
     * Each value, e.g. "Unavail" for UNAVAILABLE, is the exact text of the status attribute.
     */
    private XmlRdtCheStatus(@NotNull final String inType)
    {
        _type = inType;
    }

    /**
     * Return the type.
     * @return the type
     */
    @NotNull
    public String getType()
    {
        return _type;
    }
    
    /**
     * Return the "status" attribute for CHE element.
     * @return XML string for CHE status value
     */
    @NotNull
    public String getXmlRdtString()
    {
        return _type;
    }
    
    /**
     * Get the CHE status value, given a status string obtained from parsing the XML RDT.
     * @param inXmlRdtString input status string to convert, usually obtained from XML RDT
     * @return the CHE status value
     */
    @Nullable
    public static XmlRdtCheStatus fromXmlRdtString(@Nullable final String inXmlRdtString)
    {
        // values() gives a new array on each call; the scan is linear in declaration order.
        final XmlRdtCheStatus[] xmlRdtCheStatuses = XmlRdtCheStatus.values();
        
        for (final XmlRdtCheStatus xmlRdtCheStatus : xmlRdtCheStatuses)
        {
            // Matching is case-sensitive: "working" does not match WORKING.
            if (xmlRdtCheStatus.getXmlRdtString().equals(inXmlRdtString))
            {
                return xmlRdtCheStatus;
            }
        }

        // Null or an unknown status returns null rather than UNKNOWN.
        return null;
    } 
}
