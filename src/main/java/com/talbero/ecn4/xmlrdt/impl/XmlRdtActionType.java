package com.talbero.ecn4.xmlrdt.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.enums.Enum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class represents the XmlRdt action type.
 * In XML contained in "action" attribute of "che" element, e.g. action="C".
 * Also may be long string, e.g., CancelAll.
 */
// CHECKSTYLE:OFF0
public final class XmlRdtActionType extends Enum
{
    // CHECKSTYLE:ON0

    /**
     * Use to accept a job currently offered to the operator.  In XML contained in "action" attribute of "che" element,
     * e.g. action="A".
     * Also may be long string, Accept.
     */
    public static final XmlRdtActionType ACCEPT = new XmlRdtActionType("A", "Accept");

    /**
     * Use to create a new advised empty delivery job
     */
    public static final XmlRdtActionType SELECT_EMPTY_DELIVERY_CONTAINER = new XmlRdtActionType("SelectEmptyDeliveryJob", "SelectEmptyDeliveryJob");

    /**
     * Progress update action.  In XML contained in "action" attribute of "che" element, e.g. action="B".
     * Also may be long string, ProgressUpdate.
     */
    public static final XmlRdtActionType PROGRESS_UPDATE = new XmlRdtActionType("B", "ProgressUpdate");

    /**
     * Use to complete a job currently worked by the operator.  In XML contained in "action" attribute of "che"
     * element, e.g. action="C".
     * Also may be long string, CompleteJob.
     */
    public static final XmlRdtActionType COMPLETE = new XmlRdtActionType("C", "CompleteJob");

    /**
     * Use to inform host that job has been dropped by Deployer.  In XML contained in "action" attribute of "che"
     * element, e.g. action="D".
     * Also may be long string, Set.
     */
    public static final XmlRdtActionType DROP = new XmlRdtActionType("D", "Set");

    /**
     * Use to inform host that job has been lifted by Deployer.  In XML contained in "action" attribute of "che"
     * element, e.g. action="L".
     * Also may be long string, Lift.
     */
    public static final XmlRdtActionType LIFT = new XmlRdtActionType("L", "Lift");

    /**
     * Use to inform host that Deploy should merge two jobs currently under the spreader.  In XML contained in "action"
     * attribute of "che" element, e.g. action="G".
     * Also may be long string, MergeTBDUnit.
     */
    public static final XmlRdtActionType MERGE = new XmlRdtActionType("G", "MergeTBDUnit");

    /**
     * Use to inform host that Deploy should reassign itself to another job currently under the spreader.  In XML
     * contained in "action" attribute of "che" element, e.g. action="S".
     * Also may be long string, ReRoute.
     */
    public static final XmlRdtActionType REROUTE = new XmlRdtActionType("S", "ReRoute");

    /**
     * Use to inform host that Deploy should manual dig a unit under the spreader.  In XML contained in "action"
     * attribute of "che" element, e.g. action="M".
     * Also may be long string, ManualRehandle.
     */
    public static final XmlRdtActionType MANUAL_REHANDLE = new XmlRdtActionType("M", "ManualRehandle");

    /**
     * Use to inform host that Deploy should swap itself to another job currently under the spreader.  In XML contained
     * in "action" attribute of "che" element, e.g. action="T".
     * Also may be long string, SwapPosition.
     */
    public static final XmlRdtActionType SWAP_POSITION = new XmlRdtActionType("T", "SwapPosition");

    /**
     * Use to inform host that the operator wants to cancel the job currently offered to the operator.  In
     * XML contained in "action" attribute of "che" element, e.g. action="X".
     * Also may be long string, Cancel.
     */
    public static final XmlRdtActionType CANCEL = new XmlRdtActionType("X", "Cancel");

    /**
     * Use to inform host that the operator wants to cancel all request for job currently offered to the operator.  In
     * XML contained in "action" attribute of "che" element, e.g. action="CancelAll".
     * Also may be long string, CancelAll.
     */
    public static final XmlRdtActionType CANCEL_ALL = new XmlRdtActionType("CancelAll", "CancelAll");

    /**
     * Use to inform the host that the Deploy wants to clear message on screen.  In XML contained in "action" attribute
     * of "che" element, e.g. action="K".
     * Also may be long string, ClearMessage.
     */
    public static final XmlRdtActionType CLEAR_MESSAGE = new XmlRdtActionType("K", "ClearMessage");

    /**
     * Use to inform host that Deploy should pull a chassis.  In XML contained in "action" attribute of "che" element,
     * e.g. action="U".
     * Also may be long string, Pull.
     */
    public static final XmlRdtActionType PULL_CHASSIS = new XmlRdtActionType("U", "Pull");

    /**
     * Use to inform host that Deploy should park a chassis.  In XML contained in "action" attribute of "che" element,
     * e.g. action="R".
     * Also may be long string, Park.
     */
    public static final XmlRdtActionType PARK_CHASSIS = new XmlRdtActionType("R", "Park");

    /**
     * Use to inform host that Deploy should park a chassis and wait for the next job.
     * In XML contained in "action" attribute of "che" element,
     * e.g. action="W".
     * Also may be long string, ParkAndWait.
     */
    public static final XmlRdtActionType PARK_CHASSIS_AND_WAIT = new XmlRdtActionType("W", "ParkAndWait");

    /**
     * Use to inform host that Deploy should prioritize a certain job to the top of the job list.  In XML contained in
     * "action" attribute of "che" element, e.g. action="J".
     * Also may be long string, PromoteJob.
     */
    public static final XmlRdtActionType PROMOTE_JOB = new XmlRdtActionType("J", "PromoteJob");

    /**
     * Use to inform host that Deploy disconnects and reconnects job list.  In XML contained in "action" attribute of
     * "che" element, e.g. action="Refresh".
     * Also may be long string, Refresh.
     */
    public static final XmlRdtActionType REFRESH = new XmlRdtActionType("Refresh", "Refresh");

    /**
     * Use to inform host that Deploy did Change List Mode.  In XML contained in "action" attribute of "che" element,
     * e.g. action="ChangeListMode".
     * Also may be long string, ChangeListMode.
     */
    public static final XmlRdtActionType CHANGE_LIST_MODE = new XmlRdtActionType("ChangeListMode", "ChangeListMode");

    /**
     * Use to inform host that Deploy has completed dispatching an ITV.  In XML contained in "action" attribute of "che"
     * element, e.g. action="I".
     * Also may be long string, DispatchITV.
     */
    public static final XmlRdtActionType DISPATCH_ITV = new XmlRdtActionType("I", "DispatchITV");

    /**
     * Use to inform host that the Deploy initiates a search request.  In XML contained in "action" attribute of "che"
     * element.
     * Also may be long string, Search.
     */
    public static final XmlRdtActionType SEARCH = new XmlRdtActionType("Search", "Search");

    /**
     * Use to inform host that Deploy wants to change control state or status.  In XML contained in
     * "action" attribute of "che" element, e.g. action="CheStatus".
     * Also may be long string, CheStatus.
     */
    public static final XmlRdtActionType CHE_STATUS = new XmlRdtActionType("CheStatus", "CheStatus");

    /**
     * The action to ask the host to update the unit weight.
     *
     * In XML contained in "action" attribute of "che" element, e.g. action="Y".
     * Also may be long string, updateUnitWeight.
     */
    public static final XmlRdtActionType UPDATE_UNIT_WEIGHT = new XmlRdtActionType("Y", "updateUnitWeight");

    /**
     * Use to inform the host that the operator selects back action.
     * In XML contained in "action" attribute of "che" element, e.g. action="back".
     * Also may be long string, back.
     */
    public static final XmlRdtActionType BACK = new XmlRdtActionType("back", "back");

    /**
     * The action to ask the host to correct the lift.
     * Also may be long string, correctLift.
     */
    public static final XmlRdtActionType CORRECT_LIFT = new XmlRdtActionType("correctLift", "correctLift");

    @NotNull
    private final String _longName;

    private XmlRdtActionType(@NotNull String inType, @NotNull String inLongName)
    {
        // The short string becomes the commons-lang enum name, so it must be unique across all
        // constants; get and fromXmlRdtString look up by it.
        super(inType);
        // The long name is matched case-insensitively by fromXmlRdtString, so two constants should
        // not share one ignoring case.
        _longName = inLongName;
    }

    /**
     * Return the XML string for an action.
     *
     * @return XML string for an action
     */
    @NotNull
    public String getXmlRdtString()
    {
        // The short string, e.g. "A" for ACCEPT, is what gets written to the action attribute,
        // never the long name.
        return getName();
    }

    /**
     * Package-private: only lookups within this package see the long name.
     */
    @NotNull
    String getLongName()
    {
        return _longName;
    }

    /**
     * Get the action type, given an action string obtained from parsing the XML RDT.
     *
     * @param inXmlRdtString input string to convert, usually obtained from XML RDT
     * @return corresponding XmlRdtActionType
     */
    @Nullable
    public static XmlRdtActionType fromXmlRdtString(@Nullable final String inXmlRdtString)
    {
        // Null, empty and whitespace-only input all yield null without touching the enum list.
        if (StringUtils.isNotBlank(inXmlRdtString))
        {
            // The list holds constants in declaration order, plus any created later by get, so the
            // first match wins.
            final List<XmlRdtActionType> xmlRdtActionTypes = getEnumList(XmlRdtActionType.class);

            // Clients may send either the short string or the long string.
            for (final XmlRdtActionType xmlRdtActionType : xmlRdtActionTypes)
            {
                // The short string match is case-sensitive: "a" does not match ACCEPT, though
                // "accept" matches its long name.
                if (xmlRdtActionType.getXmlRdtString().equals(inXmlRdtString))
                {
                    return xmlRdtActionType;
                }
                else if (xmlRdtActionType.getLongName().equalsIgnoreCase(inXmlRdtString))
                {
                    // Long names match ignoring case, so "ACCEPT", "accept" and "Accept" all give
                    // ACCEPT.
                    return xmlRdtActionType;
                }
            }

            final XmlRdtActionType xmlRdtActionType;

            // Only an unknown string containing a colon gets its own instance; any other unknown
            // string gives null.
            if (XmlRdtHelper.actionTypeContainsColon(inXmlRdtString))
            {
                // Each distinct such string is registered once and reused on later calls, so the
                // set of constants grows with the input.
                xmlRdtActionType = get(inXmlRdtString);
            }
            else
            {
                xmlRdtActionType = null;
            }

            return xmlRdtActionType;
        }

        return null;
    }

    /**
     * Get the XmlRdtActionType corresponding to the specified string.
     * @param inName string from action attribute
     * @return XmlRdtActionType corresponding to the string
     */
    private static XmlRdtActionType get(@NotNull final String inName)
    {
        // Looking up and creating under one lock keeps two threads from registering the same name
        // twice.
        final XmlRdtActionType result;
        synchronized (LOCK)
        {
            // Returns an instance already registered under this exact name, including one made by
            // an earlier call.
            final XmlRdtActionType actionType = (XmlRdtActionType) Enum.getEnum(XmlRdtActionType.class, inName);
            // A new instance uses the input as both short and long name and is added to the enum
            // list by the Enum constructor.
            result = actionType == null ? new XmlRdtActionType(inName, inName) : actionType;
        }
        return result;
    }

    /**
     * Declared after the constants but initialised before any call to get can run, since the
     * constants never call get.
     */
    private static final Object LOCK = new Object();
}
