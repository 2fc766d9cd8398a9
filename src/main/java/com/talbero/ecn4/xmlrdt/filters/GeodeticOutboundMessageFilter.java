package com.talbero.ecn4.xmlrdt.filters;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtMessageOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtMessageWrapperOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtPositionOutbound;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.plantuml.StringUtils;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class adds Geodetic information to all appropriate Position information in an outbound message.
 */
public class GeodeticOutboundMessageFilter extends AbstractGeodeticMessageFilter {

    @Override
    @NotNull
    public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException {

        AppSettings appSettings = getContext().getAppSettings();

        // Without the geodetic operation setting the message passes through unchanged.
        if (!appSettings.containsSetting("com.talbero.ecn4.geodetic.OPERATION")) {
            return inElement;
        }
        final String geodeticOperation = appSettings.getSetting("com.talbero.ecn4.geodetic.OPERATION").asString();
        // The comparison ignores case, so "NONE" also disables the filter.
        if ("none".equalsIgnoreCase(geodeticOperation)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Geodetic setting is set to none, returning original element >%s<", inElement.toString()));
            }
            return inElement;
        }

        //Create the RDT message Object
        XmlRdtMessageOutbound xmlRdtMessageOutbound = XmlRdtMessageOutbound.create(inElement);
        final XmlRdtMessageWrapperOutbound messageWrapper = new XmlRdtMessageWrapperOutbound(xmlRdtMessageOutbound);

        String filterMessage = "...Filtering message %s";
        Ecn4Util.logTruncatedMessage(LOGGER, xmlRdtMessageOutbound.toLogString(), null, filterMessage);

        IGeodeticManager geodeticManager = getContext().getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

        List<XmlRdtPositionOutbound> rdtPositionOutboundList = messageWrapper.getPositions();

        // A null position list means the message has no position elements, so there is nothing to
        // enrich.
        if (rdtPositionOutboundList == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Returning from outbound filter: no position elements in xmlrdt message");
            }
            return inElement;
        }
        for (XmlRdtPositionOutbound rdtPositionOutbound : rdtPositionOutboundList) {
            //If this element is valid to be added to an outbound message, look up its Cartesian information
            if (isValidAreaType(rdtPositionOutbound)) {
                // Only positions of a supported area type are sent to the geodetic messenger.
                List<IGeodeticEntity> geodeticEntities = getGeometry(messenger, rdtPositionOutbound, messageWrapper.getContainerIds(), inStateContext);

                //Add the retrieved Cartesian information to the outbound message
                addGeometryToPosition(geodeticEntities, rdtPositionOutbound, messageWrapper.getContainerIds());
            }
        }
        String filteredMessage = "...Filtered message %s";
        Ecn4Util.logTruncatedMessage(LOGGER, xmlRdtMessageOutbound.toLogString(), null, filteredMessage);

        // The positions are modified through the wrapper, which is built on the message object
        // created from this element, and the same element instance is returned.
        return inElement;
    }

    /**
     * Only rail and rail transfer-zone positions receive geodetic data; the map is keyed by each
     * area type's xml rdt string and is filled once at class load.
     */
    private static final Map<String,AreaType> VALID_MAP_OF_XMLRDT_AREA_TYPES = new HashMap<String,AreaType>();
    static {
        VALID_MAP_OF_XMLRDT_AREA_TYPES.put(AreaType.Rail.getXmlRdtString(), AreaType.Rail);
        VALID_MAP_OF_XMLRDT_AREA_TYPES.put(AreaType.YardRailStackTZ.getXmlRdtString(), AreaType.YardRailStackTZ);
        VALID_MAP_OF_XMLRDT_AREA_TYPES.put(AreaType.YardRailTZ.getXmlRdtString(), AreaType.YardRailTZ);
    }

    /**
     * Determines if this xmlRdt position object contains Area Type field which is valid to include geometry information
     *
     * @param inRdtPositionOutbound xml rdt position
     * @return valid or not
     */
    private boolean isValidAreaType(@NotNull final XmlRdtPositionOutbound inRdtPositionOutbound) {
        // first determine if valid AreaType has been provided in the Position element
        String areaType = inRdtPositionOutbound.getAreaType();
        boolean supportedAreaType;

        if (areaType != null) {
            AreaType areaTypeFromMap = VALID_MAP_OF_XMLRDT_AREA_TYPES.get(areaType);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("AreaType >%s< is %s supported type for Outbound Geodetic message filter",
                        areaType, areaTypeFromMap != null ? "" : "not"));
            }
            supportedAreaType = (areaTypeFromMap != null);
        }
        // next determine if valid AreaType can be inferred from the position information
        else {
            // Without an explicit area type, the first character of the ref id is taken as the
            // location type for inferring one.
            String refID = inRdtPositionOutbound.getRefID();
            final AreaType areaTypeFromPosition = AreaType.forLocType(refID != null ? refID.charAt(0): null,
                    inRdtPositionOutbound.getPpos(), getContext());

            // containsValue is used because the inferred value is an AreaType, not its xml rdt
            // string.
            supportedAreaType = VALID_MAP_OF_XMLRDT_AREA_TYPES.containsValue(areaTypeFromPosition);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("AreaType >%s< is %s supported type for Outbound Geodetic message filter",
                        areaTypeFromPosition.getXmlRdtString(),supportedAreaType ? "" : "not"));
            }
        }
        return supportedAreaType;
    }

    /**
     *
     * Adds Cartesian information to this xmlRdt position object's List of geometries
     *
     * @param inGeodeticEntities geometry list for outbound RDT
     * @param inRdtPositionOutbound RDT position receiving the geometry
     * @param inContainerNaturalKeys container keys of the message
     *
     */
    private void addGeometryToPosition(@NotNull final List<IGeodeticEntity> inGeodeticEntities,
                                       @NotNull final XmlRdtPositionOutbound inRdtPositionOutbound,
                                       @NotNull List<ContainerNaturalKey> inContainerNaturalKeys) {

        IGeodeticEntity geodeticEntity = getGeodeticEntityForPosition(inGeodeticEntities, inRdtPositionOutbound, inContainerNaturalKeys);

        if (geodeticEntity == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Didn't add Cartesian element for %s as the response was resolved to null",
                        inRdtPositionOutbound.toString()));
            }
            return;
        }

        //  Set the actual geometry on the outbound RDT
        inRdtPositionOutbound.addGeometryElements(geodeticEntity);
    }

    /**
     * Get the single geodetic entity from the list that matches the RDT position.
     * If no entity matches, the first entity of the list is used.
     *
     * @param inGeodeticEntities geodetic entities
     * @param inRdtPositionOutbound RDT position
     * @return resolved geodetic entity or null
     */


    @SuppressWarnings("ConstantConditions")
    @Nullable
    private IGeodeticEntity getGeodeticEntityForPosition(@NotNull final List<IGeodeticEntity> inGeodeticEntities, @NotNull final XmlRdtPositionOutbound inRdtPositionOutbound, @NotNull List<ContainerNaturalKey> inContainerNaturalKeys) {

        // Slots that carry a tier are reduced to their bin name, because geodetic entities are
        // keyed by bin rather than by tier.
        final String position = extractTierInfo(inRdtPositionOutbound.getPpos());

        if (position == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No PPOS found for determining geodetic position in RDT position %s", (inRdtPositionOutbound.toString())));
            }
            return null;
        }

        // The container is looked up by the message's first natural key and, failing that, by the
        // first container found at this slot.
        Container entityContainer = getMessageContainer(inContainerNaturalKeys, position);

        // get nominal length of the container and whether the position is a rail car slot
        AbstractAction<DoubleValue<NominalLength, Boolean>> readAction = new AbstractReadAction<DoubleValue<NominalLength, Boolean>>(getContext()) {
            @Override
            @SuppressWarnings("ConstantConditions")
            protected void run(ActionResult<DoubleValue<NominalLength, Boolean>> inResult) {

                // With no container resolved, the nominal length defaults to 20 feet, so the
                // entity is then matched on its primary key even at a rail car slot.
                NominalLength nominalLength = (entityContainer == null) ? NominalLength.NOM20 : entityContainer.getNominalLength(GeodeticOutboundMessageFilter.this.getContext());
                Boolean validRailCarSLot = (position == null) ? Boolean.FALSE : _containerHandler.isValidRailCarSlot(position);

                inResult.setResultValue(new DoubleValue<NominalLength, Boolean>(nominalLength, validRailCarSLot));
            }
        };

        // Container length and rail-slot check run inside a read action; any exception it recorded
        // is rethrown before its result is used.
        final ActionResult<DoubleValue<NominalLength, Boolean>> readActionResult = readAction.execute();
        readActionResult.throwExceptionIfExists();
        final DoubleValue<NominalLength, Boolean> resultValue = readActionResult.getResultValue();
        final NominalLength nominalLength = resultValue.getFirst();
        // Only lengths strictly above 20 feet count as long; for example, a 40-foot container
        // gives true and a 20-foot container gives false.
        final boolean isOver20Ft = (nominalLength.getLengthInFeet() > 20);
        final Boolean isRailCarSlot = resultValue.getSecond();

        // filter geodetic entities by either primary key, secondary key or a combination of both
        // containers with length over 20 feet are located at the secondary key of Cartesian information for rail slots only
        List<IGeodeticEntity> geodeticEntity = ImmutableList.copyOf(Iterables.filter(inGeodeticEntities, new Predicate<IGeodeticEntity>() {
            @Override
            public boolean apply(@NotNull IGeodeticEntity inIGeodeticEntity) {
                String altName = inIGeodeticEntity.getEntitySecondaryKey();

                // For rail car slots only one key is consulted: containers longer than 20 feet
                // match the secondary key, others match the primary key. Elsewhere the primary key
                // is tried first and the secondary key is the fallback, so a mismatched primary
                // key never excludes an entity.
                if (isRailCarSlot) {
                    if (isOver20Ft) {
                        return (position.equalsIgnoreCase(altName));
                    } else {
                        return (position.equalsIgnoreCase(inIGeodeticEntity.getEntityKey()));
                    }
                } else {
                    if (position.equalsIgnoreCase(inIGeodeticEntity.getEntityKey())) {
                        return true;
                    } else {
                        return position.equalsIgnoreCase(altName);
                    }
                }
            }
        }));
        // Several entities can match; the first in the messenger's order wins.
        if (!geodeticEntity.isEmpty()) {
            return geodeticEntity.get(0);
        }

        //  Backup plan -- no match, use the first item if there is one
        return (inGeodeticEntities.size() >= 1) ? inGeodeticEntities.get(0) : null;

    }

    /**
     * Resolves the bin name of a slot that carries a tier
     *
     * @param inPosition contained in RDT
     * @return bin name for the slot if the position has a tier, otherwise the position itself
     */
    @Nullable
    private String extractTierInfo(String inPosition) {

        if (XpsYardModel.hasTier(inPosition)) {
            String binNameForSlot = XpsYardModel.getBinNameForSlot(inPosition);

            // Falls back to the full slot when the yard model cannot resolve a bin name for it.
            return (binNameForSlot != null) ? binNameForSlot : inPosition;
        }

        return inPosition;
    }

    /**
     * Passes RDT Position information to the geodetic messenger and requests Cartesian
     * information in result based on the supplied information.
     *
     * @param inMessenger geodetic messenger
     * @param inXmlRdtPosition RDT position
     * @return List of Cartesian information objects corresponding to the supplied RDT position
     *
     */
    @NotNull
    private List<IGeodeticEntity> getGeometry(@NotNull final IGeodeticMessenger inMessenger,
                                              @NotNull final XmlRdtPositionOutbound inXmlRdtPosition,
                                              @NotNull List<ContainerNaturalKey> inContainerNaturalKeys, IStateContext inStateContext) {

        // Only the first container key is used, and the slot lookup is skipped here by passing a
        // null slot.
        Container entityContainer = inContainerNaturalKeys.isEmpty() ? null : getMessageContainer(inContainerNaturalKeys, null);

        // An explicit ref id on the position takes precedence; it is calculated from the PPOS only
        // when absent.
        String refID = (inXmlRdtPosition.getRefID() == null) ?
                calculateRefIdFromPPOS(inXmlRdtPosition, entityContainer) : inXmlRdtPosition.getRefID();

        try {
            // The yard origin id is read from the state context and passed with the ref id, so the
            // same ref id can resolve differently per yard origin.
            String yardOriginId = (String) inStateContext.getAttribute(StateAttributeKey.YARD_ORIGIN_ID);
            final Collection<IGeodeticEntity> bins = (inMessenger.getGeometryByRefID(refID, yardOriginId));
            return Lists.newArrayList(bins);
        } catch (ValidationException | IOException e) {

            LOGGER.error(String.format("Exception getGeometryByRefID : %s", e.toString()));

            return ImmutableList.of();
        }
    }

    /**
     * Calculates the reference id of the RDT position from its PPOS, or from the slot of the
     * container when the location id cannot be determined.
     *
     * @param inXmlRdtPosition position
     * @param inContainer container involved in the geometry
     * @return calculated ref Id from the corresponding PPOS
     */
    @NotNull
    private String calculateRefIdFromPPOS(@NotNull final XmlRdtPositionOutbound inXmlRdtPosition, @Nullable final Container inContainer) {
        String ppos = inXmlRdtPosition.getPpos();
        DoubleValue<Character, String> locTypeAndId = getLocTypeAndLocIDByXmlRdtPosition(inXmlRdtPosition);
        // When no location can be determined, the yard location type and the "???" location id are
        // used so that a ref id is still produced.
        Character locType = (locTypeAndId != null) ? locTypeAndId.getFirst() : AbstractXpsYardBin.LOC_TYPE_YARD;
        String locId = (locTypeAndId != null) ? locTypeAndId.getSecond() : "???";
        PositionHandler positionHandler =  new PositionHandler(getContext());

        // "???" marks an unresolved location id; the container's own slot is then used as the PPOS
        // and the lookup is repeated with it.
        if ("???".equalsIgnoreCase(locId) && inContainer != null) {
            String areaType = inXmlRdtPosition.getAreaType();
            ppos = inContainer.getLocSlot();

            locTypeAndId = (ppos == null) ? null : getLocTypeAndLocID(areaType, ppos, inXmlRdtPosition.getPositionType());
            locType = (locTypeAndId != null) ? locTypeAndId.getFirst() : AbstractXpsYardBin.LOC_TYPE_YARD;
            locId = (locTypeAndId != null) ? locTypeAndId.getSecond() : "???";
        }

        // unknown locations still get a refId, using the YARD loc type and the ??? loc id
        EquipBasicLengthEnum equipLength =  (inContainer == null) ?
                NominalLength.OTHER.getBasicLength() : inContainer.getNominalLength(getContext()).getBasicLength();

        String refID = positionHandler.getPositionRefId(locType, locId, ppos, equipLength);
        if(LOGGER.isDebugEnabled()) {

            LOGGER.debug(String.format("Calculated refId >%s< from message PPOS >%s< Entity Container >%s<",
                    refID, ppos, inContainer!=null ?inContainer.getEquipmentId():null));
        }

        return refID;
    }

    /**
     * Query Yard model and return loc type and loc id by xml RDT position
     *
     * @param inXmlRdtPosition rdt position
     * @return LocType, LocId pair
     */
    @Nullable
    private DoubleValue<Character, String> getLocTypeAndLocIDByXmlRdtPosition(@NotNull final XmlRdtPositionOutbound inXmlRdtPosition) {
        final String areaTypeOfPosition = inXmlRdtPosition.getAreaType();
        final String posiiton = inXmlRdtPosition.getPpos();
        return getLocTypeAndLocID(areaTypeOfPosition, posiiton, inXmlRdtPosition.getPositionType());
    }

    /**
     * Query Yard model and return loc type and loc id by input rdt position
     *
     * @param inAreaType rdt area type
     * @param inPPOS rdt ppos
     * @return LocType, LocId pair
     */
    @Nullable
    private DoubleValue<Character, String> getLocTypeAndLocID(@Nullable final String inAreaType, @NotNull final String inPPOS, @NotNull final String inPositionType) {
        IEcn4Context context = getContext();
        IXpsYardModel xpsYardModel = getXpsYardModel(inPPOS, context);

        // determine the position based on the RDT position contents
        // first determine if valid AreaType has been provided in the Position element
        PositionableHandler positionableHandler = new PositionableHandler(context);

        if (inAreaType != null) {

            AreaType areaType = VALID_MAP_OF_XMLRDT_AREA_TYPES.get(inAreaType);

            if (areaType != null) {
                // Both transfer-zone area types map to the yard location type with the yard code
                // as location id.
                if ((areaType == AreaType.YardRailStackTZ) || (areaType == AreaType.YardRailTZ)) {

                    return new DoubleValue<Character, String>(AbstractXpsYardBin.LOC_TYPE_YARD, xpsYardModel != null ? xpsYardModel.getYardCode() : "???");

                } else if (areaType == AreaType.Rail) {

                    Car railCar = positionableHandler.getRailCar(inPPOS);
                    String inTrainVisit = null;
                    if(railCar != null){
                        // From-positions prefer the car's inbound train and to-positions prefer
                        // its outbound train, each falling back to the other when empty.
                        if (inPositionType.equals(XmlRdtPositionFormatType.FROM_POSITION.name())) {
                            inTrainVisit = (!StringUtils.isEmpty(railCar.getInTrain())) ? railCar.getInTrain() : railCar.getOutTrain();
                        } else {
                            inTrainVisit = (!StringUtils.isEmpty(railCar.getOutTrain())) ? railCar.getOutTrain() : railCar.getInTrain();
                        }
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Determine Loc Id >%s< from PPOS >%s< [type = %s] using [Rail car = %s][car gkey=%s][IB=%s][OB=%s]",
                                inTrainVisit, inPPOS, inPositionType,
                                railCar != null ? railCar.getCarId() : "unknown railcar",
                                railCar != null ? railCar.getKey() : "unknown gkey",
                                railCar != null ? railCar.getInTrain() : "unknown IB train",
                                railCar != null ? railCar.getOutTrain() : "unknown OB train"));
                    }
                    // A rail position without a resolvable car or train still yields the rail
                    // location type with "???" as location id.
                    return new DoubleValue<Character, String>(AbstractXpsYardBin.LOC_TYPE_RAIL, inTrainVisit != null ? inTrainVisit : "???");
                }
            }

            // this filter ignores messages with an unknown area type or an area type from other zones
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Returning null as locType because the Area type of the position element is not one of the supported Area types");
            }
            // An area type that is present but not one of the three supported types yields null
            // rather than an inferred location.
            return null;

        }

        // if valid AreaType cannot be found in the Position element then an inference must be made based on the value of the ppos
        // next determine if valid AreaType can be inferred from the position information
        else {

            // Inference needs the yard model; without it no location can be inferred.
            if (xpsYardModel == null) {
                return null;
            }
            // A slot known to the yard model is treated as a yard position before any rail car
            // lookup is tried.
            IXpsYardBin bin = xpsYardModel.getBinFromSlot(inPPOS);
            if (bin != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Inferred position to Yard slot");
                }
                return new DoubleValue<Character, String>(AbstractXpsYardBin.LOC_TYPE_YARD, xpsYardModel.getYardCode());
            } else {

                Car railCar = positionableHandler.getRailCar(inPPOS);
                if (railCar != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Inferred position to Rail slot");
                    }
                    String inferTrainVisit = null;
                    // The constant is compared against the argument here, so a null position type
                    // selects the outbound-train preference.
                    if (XmlRdtPositionFormatType.FROM_POSITION.name().equals(inPositionType)) {
                        inferTrainVisit = (!StringUtils.isEmpty(railCar.getInTrain())) ? railCar.getInTrain() : railCar.getOutTrain();
                    } else {
                        inferTrainVisit = (!StringUtils.isEmpty(railCar.getOutTrain())) ? railCar.getOutTrain() : railCar.getInTrain();
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Infer Loc Id >%s< from PPOS >%s< [type = %s] using [Rail car = %s][car gkey=%s][IB=%s][OB=%s]",
                                inferTrainVisit, inPPOS, inPositionType, railCar.getCarId(), railCar.getKey(),
                                railCar.getInTrain(), railCar.getOutTrain()));
                    }
                    return new DoubleValue<Character, String>(AbstractXpsYardBin.LOC_TYPE_RAIL, inferTrainVisit != null ? inferTrainVisit : "???");
                }
            }
        }

        return null;
    }

    /**
     * return active constructed XpsYardModel.
     * @param inPosition - position string: ppos.
     * @param inContext - context for yard model retrieval.
     * @return XpsYardModel.
     */
    @Nullable
    private IXpsYardModel getXpsYardModel(String inPosition, @NotNull final IEcn4Context inContext){
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<IXpsYardModel> inResult) {
                // The yard model is read from the storage index manager inside a read action; a
                // missing model is logged and reported as null.
                inResult.setResultValue(inContext.getStorageIndexManager().getYardModel());
            }
        };

        IXpsYardModel xpsYardModel = action.execute().getResultValue();
        if(xpsYardModel == null){
            LOGGER.error(String.format("Yard Model not present using inLocSlot: %s for PPOS", inPosition));
            return null;
        }
        return xpsYardModel;
    }

    /**
     * Get container from list of naturals keys or from location slot.
     * @param inContainerNaturalKeys - list of natural keys.
     * @param inLocSlot - slot to find containers.
     * @return container or null if not found.
     */
    @Nullable
    private Container getMessageContainer(@NotNull final List<ContainerNaturalKey> inContainerNaturalKeys, @Nullable final String inLocSlot) {
        AbstractAction<Container> readAction = new AbstractReadAction<Container>(getContext()) {
            @Override
             protected void  run(ActionResult<Container> inResult) {
                // The first natural key wins; the slot search runs only when that yields no
                // container and a slot was given.
                Container container = inContainerNaturalKeys.isEmpty() ? null : _containerHandler.getContainerByNaturalKey(inContainerNaturalKeys.get(0));
                if(container == null && inLocSlot != null){
                    List<Container> containerList = _containerHandler.getContainerListFromLocSlot(inLocSlot,GeodeticOutboundMessageFilter.this.getContext());
                    if(!containerList.isEmpty()){
                        container = containerList.get(0);
                    }
                }
                inResult.setResultValue(container);
            }
        };

        final ActionResult<Container> readActionResult = readAction.execute();
        // Exceptions raised inside the read action are rethrown here instead of being returned as
        // a null container.
        readActionResult.throwExceptionIfExists();
        return readActionResult.getResultValue();
    }

    @Override
    public void init() {
        // The container handler is created here, so the filter must be initialised before filter
        // is called.
        _containerHandler = new ContainerHandler(getContext());
    }

    @Override
    @NotNull
    public String getName() {
        // The canonical class name serves as both the filter name and its log string.
        return getClass().getCanonicalName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return getName();
    }

    private ContainerHandler _containerHandler;

    private static final Logger LOGGER = Logger.getLogger(GeodeticOutboundMessageFilter.class);
}
