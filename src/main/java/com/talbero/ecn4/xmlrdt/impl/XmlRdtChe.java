package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.model.impl.CheNaturalKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides methods for creating and parsing the XML "che" element that is sent to the host.
 */
public final class XmlRdtChe extends AbstractXmlRdtMessage
{
    @NotNull
    private final CheNaturalKey _cheId;
    @Nullable
    private final String _action;
    @Nullable
    private final String _spreaderPosition;
    @Nullable
    private final String _originID;
    @Nullable
    private final List<XmlRdtUnit> _units;
    @NotNull
    private final List<XmlRdtWorkInstruction> _workInstructions;
    @Nullable
    private final XmlRdtUser _user;
    @Nullable
    private final XmlRdtJobList _jobList;
    @Nullable
    private final XmlRdtPds _pds;
    @NotNull
    private final ImmutableList<XmlRdtPosition> _positions;
    @Nullable
    private final String _truckLicense;
    @Nullable
    private final String _containerWeight;
    @Nullable
    private final String _internalTruckId;
    @Nullable
    private final String _hasTrailer;
    @Nullable
    private final String _chassisID;
    @Nullable
    private final String _isCassette;
    @Nullable
    private final String _isBombcart;
    @Nullable
    private final Locale _locale;
    @Nullable
    private final XmlRdtOptionList _optionList;
    @Nullable
    private final XmlRdtTruck _truck;
    @Nullable
    private final CheNaturalKey _acheId;
    @Nullable
    private final String _manuallyDispatched;
    @Nullable
    private final XmlRdtCheStatus _cheStatus;

    @NonNls
    static final String ATTRIBUTE_WEIGHT = "QWGT";
    @NonNls
    static final String ATTRIBUTE_YARD_ORIGIN_ID = "OriginID";
    @NonNls
    static final String ATTRIBUTE_CHID = "CHID";
    @NonNls
    static final String ATTRIBUTE_ACTION = "action";
    @NonNls
    static final String ATTRIBUTE_SPOS = "SPOS";
    @NonNls
    static final String ATTRIBUTE_TRAILER = "TRAL";
    @NonNls
    static final String ATTRIBUTE_CHASSIS = "CHASSIS";
    @NonNls
    static final String ATTRIBUTE_IS_CASSETTE = "isCassette";
    @NonNls
    static final String ATTRIBUTE_IS_BOMBCART = "isBombcart";
    @NonNls
    static final String ATTRIBUTE_LOCALE = "locale";
    @NonNls
    static final String ATTRIBUTE_ACHE = "ACHE";
    @NonNls
    static final String ATTRIBUTE_TRKL = "TRKL";
    @NonNls
    static final String ATTRIBUTE_STATUS = "status";
    @NonNls
    static final String ATTRIBUTE_MANUALLY_DISPATCHED = "ManuallyDispatched";
    @NonNls
    public static final String ELEMENT_NAME = "che";

    /**
     * Create an instance of the XmlRdtChe given the "che" element.
     * @param inElement CHE element.
     * @return instance of XmlRdtChe if inElement is != null, otherwise null
     */
    @Nullable
    public static XmlRdtChe create(@Nullable final Element inElement)
    {
        return inElement == null ? null : new XmlRdtChe(inElement);
    }

    private XmlRdtChe(@NotNull final Element inElement)
    {
        super(inElement);

        // CHID is read twice: once as a CHE key here and once as a raw string for
        // getInternalCheId.
        _cheId = CheNaturalKey.get(inElement.getAttributeValue(ATTRIBUTE_CHID));
        _action = inElement.getAttributeValue(ATTRIBUTE_ACTION);
        _spreaderPosition = inElement.getAttributeValue(ATTRIBUTE_SPOS);
        _containerWeight = inElement.getAttributeValue(ATTRIBUTE_WEIGHT);
        _hasTrailer = inElement.getAttributeValue(ATTRIBUTE_TRAILER);
        _chassisID = inElement.getAttributeValue(ATTRIBUTE_CHASSIS);
        _isCassette = inElement.getAttributeValue(ATTRIBUTE_IS_CASSETTE);
        _isBombcart = inElement.getAttributeValue(ATTRIBUTE_IS_BOMBCART);
        _truckLicense = inElement.getAttributeValue(ATTRIBUTE_TRKL);
        _internalTruckId = inElement.getAttributeValue(ATTRIBUTE_CHID);
        _originID = inElement.getAttributeValue(ATTRIBUTE_YARD_ORIGIN_ID);
        // Locale parsing is left to XmlRdtHelper; the result may be null.
        _locale = XmlRdtHelper.parseLocale(inElement.getAttributeValue(ATTRIBUTE_LOCALE));
        _manuallyDispatched = inElement.getAttributeValue(ATTRIBUTE_MANUALLY_DISPATCHED);
        // An unknown or missing status value gives null, not UNKNOWN.
        _cheStatus = XmlRdtCheStatus.fromXmlRdtString(inElement.getAttributeValue(ATTRIBUTE_STATUS));

        // Only "container" and "tbdunit" children count as units, in document order; other
        // children are skipped here.
        _units = new ArrayList<XmlRdtUnit>();

        // getChildren with no name returns every direct child, so the names are checked in the
        // loop.
        final List<Element> unitElements = (List<Element>) inElement.getChildren();

        for (final Element unitElement : unitElements)
        {
            if ("container".equals(unitElement.getName()))
            {
                _units.add(XmlRdtContainer.create(unitElement));
            }
            else if ("tbdunit".equals(unitElement.getName()))
            {
                _units.add(XmlRdtTbdUnit.create(unitElement));
            }
        }

        _workInstructions = new ArrayList<XmlRdtWorkInstruction>();

        // Only direct children named "workinstruction" are read; nested ones are ignored.
        final List<Element> workInstructionElements = (List<Element>) inElement.getChildren("workinstruction");

        for (final Element workInstructionElement : workInstructionElements)
        {
            _workInstructions.add(XmlRdtWorkInstruction.create(workInstructionElement));
        }

        // Each single child is read with getChild, so only the first of any repeated user,
        // joblist, pds, option-list or truck element is used.
        _user = XmlRdtUser.create(inElement.getChild("user"));
        _jobList = XmlRdtJobList.create(inElement.getChild("joblist"));
        _pds = XmlRdtPds.create(inElement.getChild("pds"));
        // The list is copied at once, so the positions do not change if the element is edited
        // later.
        _positions = ImmutableList.copyOf(
                Lists.transform(inElement.getChildren("position"), new Function<Element, XmlRdtPosition>()
                {
                    @Override
                    @NotNull
                    public XmlRdtPosition apply(@NotNull final Element inPositionElement)
                    {
                        return XmlRdtPosition.create(inPositionElement);
                    }
                }));
        _optionList = XmlRdtOptionList.create(inElement.getChild("option-list"));
        _truck = XmlRdtTruck.create(inElement.getChild("truck"));
        // ACHE is only turned into a key when the attribute exists; otherwise the ID stays null.
        _acheId = inElement.getAttribute(ATTRIBUTE_ACHE) == null ? null :
                CheNaturalKey.get(inElement.getAttributeValue(ATTRIBUTE_ACHE));
    }

    /**
     * Return the CHE ID.
     * @return the CHE ID
     */
    @NotNull
    public CheNaturalKey getCheId()
    {
        return _cheId;
    }

    /**
     * Return the CHE action if present, either the enum name or string.
     * @return the CHE action, or null if not present
     */
    @Nullable
    public String getAction()
    {
        return _action;
    }

    /**
     * Return the CHE action enum if present.
     * @return the CHE action, always either the enum name or null
     */
    @Nullable
    public XmlRdtActionType getActionEnum()
    {
        // A null or blank action gives null; an unknown action with a colon gives a newly
        // registered type.
        return _action == null ? null : XmlRdtActionType.fromXmlRdtString(_action);
    }

    /**
     * Return the CHE SPOS, either the enum name or string.
     * @return the CHE SPOS, or null if not present
     */
    @Nullable
    public String getSpreaderPosition()
    {
        return _spreaderPosition;
    }

    /**
     * Return the CHE SPOS enum if present.
     * @return the CHE SPOS, always either the enum name or null
     */
    @Nullable
    public XmlRdtSposType getSpreaderPositionEnum()
    {
        return _spreaderPosition == null ? null : XmlRdtSposType.fromXmlRdtString(_spreaderPosition);
    }

    /**
     * Splits _units by isAContainer; the cast assumes containers and TBD units are the only unit
     * kinds added.
     */
    @NotNull
    private <T> List<T> getUnitsOfType(final boolean inIsAContainer)
    {
        //noinspection unchecked
        return ImmutableList.copyOf(Iterables.transform(
                ImmutableList.copyOf(Iterables.filter(_units,
                        new Predicate<XmlRdtUnit>()
                        {
                            @Override
                            public boolean apply(@Nullable final XmlRdtUnit inXmlRdtUnit)
                            {
                                // Null entries are skipped, so null results from the unit
                                // factories do not appear in the filtered lists.
                                return inXmlRdtUnit != null && inXmlRdtUnit.isAContainer() == inIsAContainer;
                            }
                        })),
                new Function<XmlRdtUnit, T>()
                {
                    @Override
                    @NotNull
                    public T apply(@NotNull final XmlRdtUnit inXmlRdtUnit)
                    {
                        // The cast is unchecked; callers must ask for the type that matches the
                        // flag.
                        return (T) inXmlRdtUnit;
                    }
                }));
    }


    /**
     * Return the units (containers or TBD units) associated with this CHE.
     * @return the units
     */
    public List<XmlRdtUnit> getUnits()
    {
        // A read-only view; it can hold null entries that getContainers and getTbdUnits leave out.
        return Collections.unmodifiableList(_units);
    }

    /**
     * Return the containers associated with this CHE.
     * @return the containers
     */
    @NotNull
    public List<XmlRdtContainer> getContainers()
    {
        return getUnitsOfType(true);
    }

    /**
     * Return the TBD units associated with this CHE.
     * @return the TBD units
     */
    @NotNull
    public List<XmlRdtTbdUnit> getTbdUnits()
    {
        return getUnitsOfType(false);
    }

    /**
     * Return the TBD unit associated with this CHE, or null if none.
     * @return the TBD unit
     */
    @Nullable
    public XmlRdtTbdUnit getTbdUnit()
    {
        final List<XmlRdtTbdUnit> tbdUnits = getUnitsOfType(false);
        // Returns the first TBD unit in document order; any others are ignored here.
        return tbdUnits.isEmpty() ? null : tbdUnits.get(0);
    }

    /**
     * Return the work instructions associated with this CHE.
     * @return the work instructions
     */
    @NotNull
    public List<XmlRdtWorkInstruction> getWorkInstructions()
    {
        return Collections.unmodifiableList(_workInstructions);
    }

    /**
     * Return the user associated with this CHE.
     * @return the user
     */
    @Nullable
    public XmlRdtUser getUser()
    {
        return _user;
    }

    /**
     * Return the job list associated with this CHE.
     * @return the job list
     */
    @Nullable
    public XmlRdtJobList getJobList()
    {
        return _jobList;
    }

    /**
     * Return the positions associated with this CHE.
     * @return the positions
     */
    @NotNull
    public List<XmlRdtPosition> getPositions()
    {
        return Collections.unmodifiableList(_positions);
    }

    /**
     * Return indication of whether this CHE has a trailer as a string.
     * @return whether this CHE has a trailer
     */
    @Nullable
    public String getHasTrailerString()
    {
        return _hasTrailer;
    }

    /**
     * Return the chassis ID associated with the CHE.
     * @return the chassis ID associated with this CHE
     */
    @Nullable
    public String getChassisID()
    {
        return _chassisID;
    }

    /**
     * Return whether this CHE is picking a cassette.
     * @return whether this CHE is picking a cassette
     */
    @Nullable
    public String isCassette()
    {
        return _isCassette;
    }

    /**
     * Return whether this CHE is picking a bombcart.
     * @return whether this CHE is picking a bombcart
     */
    @Nullable
    public String isBombcart()
    {
        return _isBombcart;
    }

    /**
     * Checks if the job is  manually dispatched.
     * @return manually dispatched status
     */
    @Nullable
    public String isManuallyDispatched()
    {
        return _manuallyDispatched;
    }

    /**
     * Return the PDS associated with the CHE.
     * @return the PDS associated with the CHE
     */
    @Nullable
    public XmlRdtPds getPds()
    {
        return _pds;
    }

    /**
     * Return the TRUCK associated with the CHE.
     * @return the TRUCK associated with the CHE
     */
    @Nullable
    public XmlRdtTruck getTruck()
    {
        return _truck;
    }

    /**
     * Return the ACHE associated with the CHE.
     * @return the ACHE associated with the CHE
     */
    @Nullable
    public CheNaturalKey getAcheId()
    {
        return _acheId;
    }

    /**
     * Return the status associated with the CHE.
     * @return the CHE status
     */
    @Nullable
    public XmlRdtCheStatus getCheStatus()
    {
        return _cheStatus;
    }

    /**
     * Units are listed containers first, then TBD units, not in their mixed document order.
     */
    @Override
    public String toString()
    {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(ATTRIBUTE_CHID, _cheId);
        builder.append(ATTRIBUTE_ACTION, _action);
        builder.append(ATTRIBUTE_SPOS, _spreaderPosition);
        builder.append(ATTRIBUTE_YARD_ORIGIN_ID, _originID);
        builder.append(ATTRIBUTE_WEIGHT, _containerWeight);
        builder.append(ATTRIBUTE_TRAILER, _hasTrailer);
        builder.append(ATTRIBUTE_CHASSIS, _chassisID);
        builder.append(ATTRIBUTE_IS_CASSETTE, _isCassette);
        builder.append(ATTRIBUTE_IS_BOMBCART, _isBombcart);
        builder.append(ATTRIBUTE_LOCALE, _locale);
        builder.append(ATTRIBUTE_MANUALLY_DISPATCHED, _manuallyDispatched);

        for (final XmlRdtContainer container : getContainers())
        {
            builder.append("container", container);
        }

        for (final XmlRdtTbdUnit tbdUnit : getTbdUnits())
        {
            builder.append("tbdunit", tbdUnit);
        }

        for (final XmlRdtWorkInstruction workInstruction : _workInstructions)
        {
            builder.append("workinstruction", workInstruction);
        }

        builder.append("user", _user);
        builder.append("joblist", _jobList);
        builder.append("pds", _pds);

        for (final XmlRdtPosition position : _positions)
        {
            builder.append("position", position);
        }

        builder.append("truck", _truck);
        builder.append(ATTRIBUTE_ACHE, _acheId);
        builder.append(ATTRIBUTE_STATUS, _cheStatus);

        return builder.toString();
    }

    /**
     * Return the option list associated with the CHE.
     * @return the option list associated with the CHE
     */
    @Nullable
    public XmlRdtOptionList getOptionList()
    {
        return _optionList;
    }

    /**
     * Return the locale associated with the CHE.
     * @return the locale, which may be null
     */
    @Nullable
    public Locale getLocale()
    {
        return _locale;
    }

    /**
     * Return truck license.
     * @return the truck license
     */
    @Nullable
    public String getTruckLicense()
    {
        return _truckLicense;
    }

    /**
     * Return container weight.
     * @return the container weight
     */
    @Nullable
    public String getContainerWeight()
    {
        return _containerWeight;
    }

    /**
     * Return origin ID.
     * @return the origin if present
     */
    @Nullable
    public String getOriginID()
    {
        return _originID;
    }

    /**
     * Return the internal CHE ID, read from the CHID attribute.
     * @return the internal CHE ID
     */
    @Nullable
    public String getInternalCheId()
    {
        return _internalTruckId;
    }
}
