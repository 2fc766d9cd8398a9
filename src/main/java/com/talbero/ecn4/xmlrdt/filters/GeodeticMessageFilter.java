package com.talbero.ecn4.xmlrdt.filters;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.geodetic.impl.GeodeticEntity;
import com.talbero.ecn4.geodetic.impl.GeodeticPosition;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.CarHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.StowedTierIterator;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.rest.beans.BlockTypeEnum;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.RefIDPosition;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Filter for converting Geodetic positions to slot identifiers.
 */
public class GeodeticMessageFilter extends AbstractGeodeticMessageFilter {

	private static enum GeodeticPositionType {
		GEODETIC_POSITION, GEODETIC_ALT_POSITION, GEODETIC_NO_SLOT_POSITION;
	}

	private static final Logger LOGGER = Logger.getLogger(GeodeticMessageFilter.class);

	@NonNls
	private static final Collection<XmlRdtMessageType> GEODETIC_MSG_TYPES = EnumSet.of(
			XmlRdtMessageType.TYPE_2630, XmlRdtMessageType.TYPE_2635
	);
	private static final String COM_NAVIS_ECN4_GEODETIC_CONTAINER_HEIGHT_TOLERANCE = "com.talbero.ecn4.geodetic.CONTAINER_HEIGHT_TOLERANCE";
	private static final String COM_NAVIS_ECN4_GEODETIC_CONTAINER_HEIGHT_TOLERANCE_RAIL = "com.talbero.ecn4.geodetic.CONTAINER_HEIGHT_TOLERANCE_RAIL";
	private static final String COM_NAVIS_ECN4_GEODETIC_RAIL_CAR_HEIGHT = "com.talbero.ecn4.geodetic.RAIL_CAR_HEIGHT";

	private static final String NO_SLOT = "NO_SLOT";

	private static final int DEFAULT_CONTAINER_HEIGHT_TOLERANCE_IN_MM   = 50;
	private static final int DEFAULT_CONTAINER_HEIGHT_TOLERANCE_RAIL_IN_MM    = 50;
	private static final int DEFAULT_RAIL_CAR_HEIGHT_IN_MM = 1500;
private static final long DEFAULT_CHE_PROXIMITY_RADIUS_IN_CMS = 60;
private static final  long DEFAULT_CONTAINER_HEIGHT_IN_MM = 2900;

	private static final String PPOS = "PPOS";


	@Override
	@NotNull
	@SuppressWarnings("OverlyComplexMethod")
	public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException {
		AppSettings appSettings = getContext().getAppSettings();

		if (!appSettings.containsSetting("com.talbero.ecn4.geodetic.OPERATION")) {
			return inElement;
		}

		String geodeticOperation = appSettings.getSetting("com.talbero.ecn4.geodetic.OPERATION").asString();
		if ("none".compareToIgnoreCase(geodeticOperation) == 0) {
			return inElement;
		}

		XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inElement);
		XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
		String cheId = (xmlRdtChe != null) ? xmlRdtChe.getCheId().value() : null;

		// Set the yard origin ID from the che element before working with positions, whose 'origin-id'
		// may overwrite it
		if ((xmlRdtChe != null) && (xmlRdtMessage.getMessageTypeEnum() != XmlRdtMessageType.TYPE_2609)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Setting yard origin ID from che element, note that this could be overwritten by yard origin ID in CartesianData element");
			}
			setYardOriginIdFromChe(inStateContext, xmlRdtChe.getOriginID(), cheId);
		}

		// Only message types 2630 and 2635 are rewritten. The yard origin above is still set for
		// every other type, except 2609.
		if (!GEODETIC_MSG_TYPES.contains(xmlRdtMessage.getMessageTypeEnum())) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("XmlRdtMessage is not of type 2635:  %s", xmlRdtMessage.toTreeString()));
			}
			return inElement;
		}
		XmlRdtMessageWrapper messageWrapper = new XmlRdtMessageWrapper(xmlRdtMessage);

		// Only LIFT, DROP, PROGRESS_UPDATE and PULL_CHASSIS reach bin resolution. Other actions
		// return the input unchanged.
		if (!isValidXmlRdtAction(messageWrapper)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Action '%s' not supported by filter %s", messageWrapper.getActionEnum(), xmlRdtMessage.toTreeString()));
			}
			return inElement;
		}

		XmlRdtSposType sPostype = messageWrapper.getSpreaderPositionEnum();
		AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(getContext());


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Received Message %s...", xmlRdtMessage.toLogString()));
        }
		IGeodeticManager geodeticManager = getContext().getGeodeticManager();
		IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

		List<XmlRdtPosition> chePositions = messageWrapper.getChePositions();
		List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
		int index = 0;
		for (XmlRdtPosition chePosition : chePositions) {
			// One position without geodetic or cartesian data makes the whole method return the
			// original element. PPOS values already written for earlier positions are dropped.
			if (!(chePosition.isGeodeticPosition() || chePosition.isCartesianPosition())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Bypass PDS filtering:  missing PDS information.");
				}
				return inElement;
			}

			// A position that already has a name is taken as an override. The original element is
			// returned for the whole message, even if earlier positions were already processed.
			boolean positionOverride = StringUtils.isNotBlank(chePosition.getPositionName());
			if (positionOverride) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Bypass geodetic filtering:  PPOS '%s' already supplied", chePosition.getPositionName()));
				}
				return inElement;
			}

			IGeodeticPosition requestPosition = GeodeticPosition.create(chePosition, xmlRdtChe);

			// Update the yard originID from the position, overriding original settings from the 'che' element
			setYardOriginIdFromPosition(inStateContext, requestPosition.getOriginID(), cheId);
			try {

				List<IGeodeticEntity> binList = getBins(messageWrapper, messenger, requestPosition);

				DoubleValue<IGeodeticPosition, IGeodeticPosition>restResponse = resolveBinName(binList, messageWrapper, requestPosition);
				// The message is rebuilt for each position, and the index points at the same
				// position element in the new DOM. The index has to stay in step with the loop.
				xmlRdtMessage = createNewMessage(index, xmlRdtMessage, messageWrapper, requestPosition, restResponse);

				List<WorkInstruction> currWorkInstructions = new ArrayList<WorkInstruction>();
				if (isLiftAction(messageWrapper)) {
					currWorkInstructions = resolveWorkInstructionsForLiftAction(binList, messageWrapper);
					// Work instructions from every position go into one list, which is grouped by
					// spreader position once the loop is done.
					workInstructions.addAll(currWorkInstructions); // @TODO disassociate WIs from positions - this might contain more WIs than there are positions
				}

				if (shouldPostPositionUpdate(binList, chePosition, messageWrapper)) {
					postPositionUpdate(requestPosition, restResponse, messenger, currWorkInstructions);
				}
			} catch (RuntimeException e) {
				LOGGER.error(String.format("Exception : %s", e.toString()));
			}
			index++;
		}

		// The accept-container list for the CHE is replaced on every LIFT, even when no work
		// instructions were found.
		if (isLiftAction(messageWrapper)) {
			List<List<WorkInstruction>> wiListOfList = acceptContainerOperations.getWIListOfList(workInstructions,sPostype);
			AcceptContainerOperations.setAcceptContainerList(messageWrapper.getCheName(), wiListOfList,getContext());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...Filtered Message %s", xmlRdtMessage.toLogString()));
		}

		// The returned element is rebuilt from the message after every position was processed, so
		// it carries each PPOS value written by createNewMessage, not the caller's element.
		return xmlRdtMessage.toDomElement();
	}




//===============================================
// Geodetic Operations
//===============================================

    /**
     * Sets the yardOriginID in the state context.
     *
     * @param inStateContext  The state context to be updated.
     * @param inYardOriginId  The yard origin id used by the geodetic client POST interface to distinguish Yard requested from other yards. Can be null when no origin ID supplied, in which case the 'clear' empties any previous origin.
     * @param inCheId         The CHE ID.
     *
     * @see #setYardOriginId(IStateContext, String, String)
     */
    private void setYardOriginIdFromChe(@NotNull final IStateContext inStateContext, @Nullable final String  inYardOriginId, @NotNull final String inCheId) {
        // The old origin is cleared first, so a che with no origin leaves the context empty
        // instead of keeping the origin of the previous message.
        inStateContext.clearAttribute(StateAttributeKey.YARD_ORIGIN_ID);
        setYardOriginId(inStateContext, inYardOriginId, inCheId);
    }

    /**
     * Updates the yardOriginID in the state context.
     *
     * @param inStateContext  The state context to be updated.
     * @param inYardOriginId  The yard origin id used by the geodetic client POST interface to distinguish Yard requested from other yards. Can be null when no origin-id supplied, in which case state context will retain previous origin.
     * @param inCheId         The CHE ID.
     *
     * @see #setYardOriginId(IStateContext, String, String)
     */
    private void setYardOriginIdFromPosition(@NotNull final IStateContext inStateContext, @Nullable final String  inYardOriginId, @NotNull final String inCheId) {
        setYardOriginId(inStateContext, inYardOriginId, inCheId);
    }

    /**
     * Updates the yardOriginID in the state context.
     *
     * @param inStateContext  The state context to be updated.
     * @param inYardOriginId  The yard origin id used by the geodetic client POST interface to distinguish Yard requested from other yards.
     * @param inCheId         The CHE ID.
     *
     * @see #setYardOriginIdFromChe(IStateContext, String, String)
     * @see #setYardOriginIdFromPosition(IStateContext, String, String)
     */
    private void setYardOriginId(@NotNull final IStateContext inStateContext, @Nullable final String inYardOriginId, @NotNull final String inCheId) {
        // A null origin is ignored, so the value set earlier, from the che or from an earlier
        // position, stays in place.
        if (inYardOriginId != null) {
            // set the yardOriginID only if non-null - else if a previous one exists, use that one
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Setting yard origin Id for CHE >%s< to >%s< for request", inCheId, inYardOriginId));
            }
            inStateContext.setAttribute(StateAttributeKey.YARD_ORIGIN_ID, inYardOriginId);
        }
    }

    /**
     * Gets the list of 'bins' for the specified geodetic position.
     *
     * @param inMessageWrapper         An message wrapper object.
     * @param inMessenger              The geodetic messenger interface.
     * @param inGeodeticPosition         A geodetic position.
     *
     * @return A list of 'bins' (slots / zones) for the specified position, or an empty list.
     */
    @NotNull
    private List<IGeodeticEntity> getBins(@NotNull final XmlRdtMessageWrapper inMessageWrapper, @NotNull final IGeodeticMessenger inMessenger, @NotNull final IGeodeticPosition inGeodeticPosition) {
        // Any failure in the messenger call or in slot resolution is logged and turns into an
        // empty list. Callers then skip posting and resolve to an empty pair.
        try {
            Collection<IGeodeticEntity> bins = inMessenger.getBins(inGeodeticPosition, getCheRadiusInCms(inMessageWrapper));
            // The bins are copied into an immutable list, so this call cannot change the
            // messenger's collection.
            List<IGeodeticEntity> slotPositions = resolveBinsToSlots(ImmutableList.copyOf(bins), inGeodeticPosition);
            return slotPositions;
        } catch (Exception e) {
            LOGGER.error(String.format("Exception getBins : %s", e.toString()));
        }
        return ImmutableList.of();
    }
    /**
     * The update is posted only for a LIFT whose first resolved bin is a rail bin with a real slot
     * key.
     */
    private boolean shouldPostPositionUpdate(@NotNull final List<IGeodeticEntity> inGeodeticEntityList, @NotNull final XmlRdtPosition inChePosition, @NotNull final XmlRdtMessageWrapper inMessageWrapper) {

        // no geo-slot map
        if (inGeodeticEntityList.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skip POST position update: no geo/slot mappings for XMLRDT position >%s<", inChePosition.toLogString()));
            }
            return false;
        }

        // not cartesian or geodetic
        if (!inChePosition.isCartesianPosition() && !inChePosition.isGeodeticPosition()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skip POST position update: skipped for non-cartesian/non-geodetic XMLRDT position >%s<", inChePosition.toLogString()));
            }
            return false;
        }

        // non-rail
        IGeodeticEntity geodeticEntity = inGeodeticEntityList.get(0);
        if (!isGeodeticRailBlockType(geodeticEntity.getBlockTypeEnum())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skip POST position update: skipped for non-rail position >%s<", inChePosition.toLogString()));
            }
            return false;
        }

        // not a lift
        if (!isLiftAction(inMessageWrapper)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skip POST position update: not a LIFT by >%s<", inChePosition.toLogString()));
            }
            return false;
        }

        // no mapping of rail position to slot
        if (NO_SLOT.equals(geodeticEntity.getEntityKey())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skip POST position update: undefined slot mapping for >%s<", inChePosition.toLogString()));
            }
            return false;
        }

        return true;
    }

    private void postPositionUpdate(@NotNull final IGeodeticPosition inRequestPosition,
                                    @NotNull final DoubleValue<IGeodeticPosition, IGeodeticPosition> inGeodeticRestResponse,
                                    @NotNull final IGeodeticMessenger inMessenger,
                                    @NotNull final List<WorkInstruction> inLiftWorkInstructionList) {

        // @CONVENTION current handling assumes only 1 work instruction

        WorkInstruction liftWorkInstruction = inLiftWorkInstructionList.isEmpty() ? null : inLiftWorkInstructionList.get(0);
        if (liftWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Skip POST position update for request position >%s< - no LIFT workinstruction", inRequestPosition.toString()));
            }
            return;
        }

        String locSlot = liftWorkInstruction.getFromLocSlot();
        if (StringUtils.isEmpty(locSlot)) {
            LOGGER.error(String.format("Skip POST position update: undefined from-slot mapping for LIFT workinstruction >%s<",
                    liftWorkInstruction.toLogString())
            );
            return;
        }

        Container liftContainer = liftWorkInstruction.getContainer();
        if (liftContainer == null) {
            LOGGER.error(String.format("Skip POST position update: undefined container for LIFT workinstruction >%s<", liftWorkInstruction.toLogString()));
            return;
        }

        // Compute the size of container
        ContainerHandler containerHandler = new ContainerHandler(getContext());
        // Any container that is not nominal 20 is sent as a 40 ft slot, and the rail ref ID is
        // built for BASIC40.
        boolean is40ftSlot = !containerHandler.isNOMContainer(liftContainer, NominalLength.NOM20);

        try {
            WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(getContext());
            String postPositionRefID = workInstructionHandler.getRailRefId(XmlRdtPositionFormatType.FROM_POSITION, liftWorkInstruction,
                    is40ftSlot ? EquipBasicLengthEnum.BASIC40 : EquipBasicLengthEnum.BASIC20
            );
            inMessenger.sendPositionUpdate(postPositionRefID, inRequestPosition, is40ftSlot);
        } catch (Throwable e) {
            LOGGER.error(String.format(
                    "POST position update: error occurred for position >%s< : %s", inRequestPosition.toString(), e.getMessage()
            ));
        }
    }

//===============================================
// Helper functions
//===============================================

    private long getCheRadiusInCms(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
        final XmlRdtChe xmlRdtChe = inXmlRdtMessageWrapper.getChe();

        final AbstractAction<Long> readAction = new AbstractReadAction<Long>(getContext()) {
            @Override
            protected void run(final ActionResult<Long> inResult) {
                CheHandler handler = new CheHandler(GeodeticMessageFilter.this.getContext());
                assert xmlRdtChe != null;
                Che che = handler.getCheByNaturalKey(xmlRdtChe.getCheId());

                // If the CHE is unknown, the default proximity radius of 60 cm is used.
                long cheRadius =  che != null ? che.getProximityRadius().longValue() : DEFAULT_CHE_PROXIMITY_RADIUS_IN_CMS;

                inResult.setResultValue(cheRadius);
            }
        };
        ActionResult<Long> actionResult = readAction.execute();
        // A failure in the read action is rethrown here. In filter it is caught per position
        // through getBins.
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Validates the XmlRdtMessageWrapper object.
     *
     * @param inMessageWrapper  A message wrapper object.
     *
     * @return A boolean.
     */
    private boolean isValidXmlRdtAction(@NotNull final XmlRdtMessageWrapper inMessageWrapper) {
        return XmlRdtActionType.LIFT.equals(inMessageWrapper.getActionEnum()) ||
               XmlRdtActionType.DROP.equals(inMessageWrapper.getActionEnum()) ||
               XmlRdtActionType.PROGRESS_UPDATE.equals(inMessageWrapper.getActionEnum()) ||
               XmlRdtActionType.PULL_CHASSIS.equals(inMessageWrapper.getActionEnum());
    }

    /**
     * Checks for LIFT action type.
     *
     * @param inMessageWrapper  A message wrapper object.
     *
     * @return A boolean.
     */
    private boolean isLiftAction(@NotNull final XmlRdtMessageWrapper inMessageWrapper) {
        return XmlRdtActionType.LIFT.equals(inMessageWrapper.getActionEnum());
    }

    /**
     * Checks for DROP action type.
     *
     * @param inMessageWrapper A message wrapper object.
     *
     * @return A boolean.
     */
    private boolean isDropAction(@NotNull final XmlRdtMessageWrapper inMessageWrapper) {
        return XmlRdtActionType.DROP.equals(inMessageWrapper.getActionEnum());
    }

    /**
     * Checks whether the specified container is NOMINAL 20.
     *
     * @param inContainer  A container.
     *
     * @return A boolean.
     */
    private boolean isNOM20Container(@NotNull final Container inContainer) {
        final AbstractAction<NominalLength> readAction = new AbstractReadAction<NominalLength>(getContext()) {
            @Override
            protected void run(final ActionResult<NominalLength> inResult) {
                NominalLength nominalLength = inContainer.getNominalLength(GeodeticMessageFilter.this.getContext());

                inResult.setResultValue(nominalLength);
            }
        };

        final ActionResult<NominalLength> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // A null nominal length counts as not 20.
        return NominalLength.NOM20.equals(actionResult.getResultValue());
    }

    /**
     * Finds the Container assigned to the specified target slot position.
     *
     * @param inTargetSlot  A slot position.
     *
     * @return A container if one exists, otherwise null.
     */
    @Nullable
    private Container findSlotContainer(@NotNull final String inTargetSlot) {
        final ContainerHandler containerHandler = new ContainerHandler(getContext());
        // Only the first container in the slot is used.
        List<Container> slotContainerList = containerHandler.getContainerListFromLocSlot(inTargetSlot, getContext());

        if (!slotContainerList.isEmpty()) {
            final Container targetContainer = slotContainerList.get(0);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Target slot >%s< container >%s<)", inTargetSlot, targetContainer.getEquipmentId()));
            }
            return targetContainer;
        }
        else if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Target slot >%s< contains no container", inTargetSlot));
        }
        return null;
    }


    /**
     * Determines the type of Geodetic position for LIFT and DROP actions.
     *
     * @param inXmlRdtChe             A XMLRDT Che object.
     * @param inMessageWrapper        A message wrapper object.
     * @param inGeodeticPosition         A geodetic position.
     * @param inAltGeodeticPosition         An alternate geodetic position.
     *
     * @return The type of resulting (filtered) position.
     */
    private GeodeticPositionType determineGeodeticPositionTypeForLiftOrDrop(@Nullable final XmlRdtChe inXmlRdtChe, @NotNull final XmlRdtMessageWrapper inMessageWrapper, final @Nullable IGeodeticPosition inGeodeticPosition, final @Nullable IGeodeticPosition inAltGeodeticPosition) {

        // if no CHE information go with a default 'no-slot' position.
        if (inXmlRdtChe == null) {
            LOGGER.error(String.format("No CHE reference to determine LIFT/DROP position type - default to NO_SLOT - %s", inMessageWrapper.toString()));
            return GeodeticPositionType.GEODETIC_NO_SLOT_POSITION;
        }

        final AbstractAction<GeodeticPositionType> readAction = new AbstractReadAction<GeodeticPositionType>(getContext()) {
            @Override
            protected void run(final ActionResult<GeodeticPositionType> inResult) {

                final ContainerHandler containerHandler = new ContainerHandler(GeodeticMessageFilter.this.getContext());
                final CheHandler cheHandler = new CheHandler(GeodeticMessageFilter.this.getContext());
                Che che = cheHandler.getCheByNaturalKey(inXmlRdtChe.getCheId());

                // Returning without a result leaves the value null, which is turned into
                // GEODETIC_NO_SLOT_POSITION below.
                if (che == null) {
                    LOGGER.error(String.format("Cannot determine CHE from XmlRdtChe %s ", inXmlRdtChe.toLogString()));
                    return;
                }

                Container targetContainer = null;

                List<Container> cheContainerList = cheHandler.getCheContainers(che);
                if (!cheContainerList.isEmpty()) {
                    targetContainer = cheContainerList.get(0);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Target CHE container >%s<", targetContainer.getEquipmentId()));
                    }
                }

                String slotPosition = (inGeodeticPosition != null) ? inGeodeticPosition.getSlotName() : NO_SLOT;
                if (targetContainer == null) {
                    // slotPosition may be null
                    targetContainer = findSlotContainer(slotPosition);
                }

                String altSlotPosition = (inAltGeodeticPosition != null) ? inAltGeodeticPosition.getSlotName() : NO_SLOT;
                if (targetContainer == null) {
                    // altSlotPosition may be null
                    targetContainer = findSlotContainer(altSlotPosition);
                }

                GeodeticPositionType returnType;
                // With no container to judge by, the main slot is preferred, then the alternate.
                // Slot names are compared with NO_SLOT ignoring case.
                if (targetContainer == null) {
                    // default to non-NO_SLOT position if we have one available
                    if (!NO_SLOT.equalsIgnoreCase(slotPosition)) {
                        returnType = GeodeticPositionType.GEODETIC_POSITION;
                    } else if (!NO_SLOT.equalsIgnoreCase(altSlotPosition)) {
                        returnType = GeodeticPositionType.GEODETIC_ALT_POSITION;
                    } else {
                        returnType = GeodeticPositionType.GEODETIC_NO_SLOT_POSITION;
                    }
                } else {
                    final boolean isAltRailMove = containerHandler.isValidRailCarSlot(altSlotPosition);
                    // Only a container that is not nominal 20 can be mapped to the alternate rail
                    // position. A 20 ft container always uses the main slot.
                    if (!isNOM20Container(targetContainer) && isAltRailMove) {
                        // ** NOT NOM20 and ALT is a Rail move **
                        // The alternate position could be NO_SLOT, if that is so, then set to
                        // GEODETIC_NO_SLOT_POSITION, so it would not map the request to a rail position
                        returnType = NO_SLOT.equalsIgnoreCase(altSlotPosition) ?
                                GeodeticPositionType.GEODETIC_NO_SLOT_POSITION :
                                GeodeticPositionType.GEODETIC_ALT_POSITION;
                    } else {
                        /* ** NOM20 or NOT Rail alt move **
                         * The slot position could be NO_SLOT, if that is so, then set to
						 * GEODETIC_NO_SLOT_POSITION, so it would not map the request to a rail position
						*/
                        returnType = NO_SLOT.equalsIgnoreCase(slotPosition) ?
                                GeodeticPositionType.GEODETIC_NO_SLOT_POSITION :
                                GeodeticPositionType.GEODETIC_POSITION;
                    }
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format(
                            "Geodetic position type >%s< derived from (Pos: %s) (Alt-pos: %s) (Container %s)",
                            returnType.name(),
                            (inGeodeticPosition != null)    ? inGeodeticPosition.toString() : "<none>",
                            (inAltGeodeticPosition != null) ? inAltGeodeticPosition.toString() : "<none>",
                            (targetContainer == null)       ? "none>" : targetContainer.toLogString()
                            ));
                }

                inResult.setResultValue(returnType);
            }
        };

        final ActionResult<GeodeticPositionType> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        GeodeticPositionType resultValue = actionResult.getResultValue();
        // A null result, including the unknown-CHE case, falls back to no slot.
        if (resultValue == null) {
            return GeodeticPositionType.GEODETIC_NO_SLOT_POSITION;
        }
        return resultValue;
    }

    /**
     * Determines the type of Geodetic position.
     *
     * @param inXmlRdtChe           A XMLRDT Che object.
     * @param inMessageWrapper      A message wrapper object.
     * @param inGeodeticPosition         A geodetic position.
     * @param inAltGeodeticPosition      An alternate geodetic position.
     *
     * @return The type of resulting port position.
     */
    private GeodeticPositionType determineGeodeticPositionType(@Nullable final XmlRdtChe inXmlRdtChe, @NotNull final XmlRdtMessageWrapper inMessageWrapper, final @Nullable IGeodeticPosition inGeodeticPosition, final @Nullable IGeodeticPosition inAltGeodeticPosition) {

        // Evaluate 'LIFT' and 'DROP' actions differently, taking into account the container
        // on the CHE or in the candidate slots.
        if (isLiftAction(inMessageWrapper) || isDropAction(inMessageWrapper)) {
            return determineGeodeticPositionTypeForLiftOrDrop(inXmlRdtChe, inMessageWrapper, inGeodeticPosition, inAltGeodeticPosition);
        }

        // Otherwise a POSITION takes precedence over an ALT_POSITION
        GeodeticPositionType returnType;
        // For other actions the type only depends on which positions are present, not on their
        // slot names.
        if (inGeodeticPosition != null) {
            returnType = GeodeticPositionType.GEODETIC_POSITION;
        } else if (inAltGeodeticPosition != null) {
            returnType = GeodeticPositionType.GEODETIC_ALT_POSITION;
        } else {
            returnType = GeodeticPositionType.GEODETIC_NO_SLOT_POSITION;
        }

        return returnType;
    }

    /**
     * Creates a new XMLRDT message.
     *
     * @param inIndex             The XMLRDT position index.
     * @param inMessage           An original XMLRDT  message.
     * @param inMessageWrapper    A message wrapper object.
     * @param inRequest            A geodetic position.
     * @param inRESTResponse     A geo position-alt-position pair.
     *
     * @return A new XMLRDT message.
     */
    private XmlRdtMessage createNewMessage(final int inIndex,
                                           @NotNull final XmlRdtMessage inMessage,
                                           @NotNull final XmlRdtMessageWrapper inMessageWrapper,
                                           @NotNull final IGeodeticPosition inRequest,
                                           @NotNull final DoubleValue<IGeodeticPosition, IGeodeticPosition> inRESTResponse) {

        Element messageDom = inMessage.toDomElement();

        Element cheElem = messageDom.getChild("che");
        XmlRdtChe xmlRdtChe = inMessage.getChe();

        IGeodeticPosition geodeticPosition = inRESTResponse.getFirst();
        IGeodeticPosition altGeodeticPosition = inRESTResponse.getSecond();

        List<Element> positionElements = cheElem.getChildren("position");
        // An index outside the position list leaves the message unchanged and only logs an error.
        Element positionElement = (((inIndex >= 0) && (inIndex < positionElements.size()))) ? positionElements.get(inIndex) : null;

        if (positionElement != null) {
            GeodeticPositionType filteredPositionType = determineGeodeticPositionType(xmlRdtChe, inMessageWrapper, geodeticPosition, altGeodeticPosition);

            final IGeodeticPosition targetGeodeticPosition;
            final String positionSlotName;
            switch (filteredPositionType) {
                case GEODETIC_POSITION:
                    targetGeodeticPosition = geodeticPosition;
                    positionSlotName = (geodeticPosition == null) ? NO_SLOT : geodeticPosition.getSlotName();
                    break;
                case GEODETIC_ALT_POSITION:
                    targetGeodeticPosition = altGeodeticPosition;
                    positionSlotName = (altGeodeticPosition == null) ? NO_SLOT : altGeodeticPosition.getSlotName();
                    break;
                default:
                    // Even when no slot is assigned, the coordinates of whichever position exists
                    // are still added below.
                    targetGeodeticPosition = (geodeticPosition != null) ? geodeticPosition : altGeodeticPosition;
                    positionSlotName = NO_SLOT;
                    break;
            }
            // A null slot name from a resolved position is written as NO_SLOT, so PPOS is never
            // null.
            String messageSlotName = (positionSlotName == null) ? NO_SLOT : positionSlotName;

            if (LOGGER.isDebugEnabled()) {
                String geoString = (geodeticPosition != null) ? String.format("(Pos: %s)",     geodeticPosition.toString())    : "(Pos: none)";
                String altGeoString = (altGeodeticPosition != null) ? String.format("(Alt-pos: %s)", altGeodeticPosition.toString()) : "(Alt-pos: none)";
                LOGGER.debug(String.format("Message position >%s< N4-derived (pos type: %s) from %s %s", messageSlotName, filteredPositionType.name(), geoString, altGeoString));
            }

            positionElement.setAttribute(PPOS, messageSlotName);

            if (targetGeodeticPosition != null) {
                // Coordinates are added only in the forms the request lacked. Data the device sent
                // is never replaced.
                if (!inRequest.hasGeoPosition()) {
                    positionElement.addContent(getGeodeticElement(targetGeodeticPosition));
                }

                if (!inRequest.hasCartesianPosition()) {
                    positionElement.addContent(getCartesianElement(targetGeodeticPosition.getCartesianCoord()));
                }
            }
        } else {
            // This should never happen
            LOGGER.error(String.format("Invalid index >%d< referencing Che position list (size=%d): %s:", inIndex,positionElements.size(), inMessage.toString()));
        }

        return XmlRdtMessage.create(messageDom);
    }

//===============================================
// Overridden Methods
//===============================================

    @Override
    public void init() {

    }

    @Override
    @NotNull
    public String getName() {
        return this.getClass().getCanonicalName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return getName();
    }

//===============================================
// Bin Resolver Functions
//===============================================

    /**
     * Resolves the appropriate bin entity(ies) for the specified list of bin entities and a set of state context attributes.
     * <br/><br/><em>Note: An appropriate bin is the one where the working CHE is likely to be present or is being driven to.</em><br/><br/>
     *
     * @param inBins             A list of candidate bins.
     * @param inXmlRdtMessageWrapper  A message wrapper object.
     * @param inGeodeticPosition         A geo position.
     *
     * @return A geo position-alt-position pair.
     */
    @NotNull
    private DoubleValue<IGeodeticPosition, IGeodeticPosition> resolveBinName(@NotNull final List<IGeodeticEntity> inBins, @NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper, @NotNull final IGeodeticPosition inGeodeticPosition) {

        if (inBins.isEmpty()) {
            return new DoubleValue<IGeodeticPosition, IGeodeticPosition>(null, null);
        }

        final XmlRdtActionType actionEnum = inXmlRdtMessageWrapper.getActionEnum();

        // LIFT, PULL_CHASSIS and PROGRESS_UPDATE resolve against every candidate bin. Only DROP
        // narrows the list first.
        if (XmlRdtActionType.LIFT.equals(actionEnum) || XmlRdtActionType.PULL_CHASSIS.equals(actionEnum)
                || XmlRdtActionType.PROGRESS_UPDATE.equals(actionEnum)) {
            return resolveBinAction(inBins, inGeodeticPosition);
        } else if (XmlRdtActionType.DROP.equals(actionEnum)) {
			/* if more than 1 bin, prefer the bins planned by the che work instructions, then the first
			 intersected bin, otherwise consider all the bins
			   */
            return resolveBinForDropAction(inBins, inGeodeticPosition, inXmlRdtMessageWrapper);
        } else {
            if (LOGGER.isDebugEnabled()) {
                final String action = actionEnum == null ? "<Undefined action type>" : actionEnum.toString();
                LOGGER.debug(String.format("Bypass geodetic bin resolution: Unsupported action type '%s'", action));
            }
        }

        return new DoubleValue<IGeodeticPosition, IGeodeticPosition>(null, null);
    }

    /**
     * Resolves the bin entity for the {@code LIFT}, {@code PULL_CHASSIS} and {@code PROGRESS_UPDATE} action types.
     *
     * @param inBins         A list of candidate bins.
     * @param inGeodeticPosition  A geo position.
     */
    private DoubleValue<IGeodeticPosition, IGeodeticPosition> resolveBinAction(@NotNull final List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition) {
        return doResolveBinFromGeodetic(inBins, inGeodeticPosition);
    }

    /**
     * Resolves the bin entity for the {@code DROP} action type.
     *
     * @param inBins         A list of candidate bins.
     * @param inGeodeticPosition  A geo position.
     * @param inXmlRdtMessageWrapper  A message wrapper object.
     */
    private DoubleValue<IGeodeticPosition, IGeodeticPosition> resolveBinForDropAction(@NotNull final List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition, @NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {


        List<IGeodeticEntity> inResolvedBins = new ArrayList<IGeodeticEntity>();

        // A single bin is used as it is. With several bins, the slots planned by the CHE's work
        // instructions are tried first, then the first bin that intersects the point, and if
        // neither gives anything, all the bins.
        if(1 == inBins.size()) {
            inResolvedBins.add(inBins.get(0));
        } else {
            List<WorkInstruction> workInstructions = getCheWorkInstructions(inXmlRdtMessageWrapper);

            for (WorkInstruction workInstruction : workInstructions) {
                IGeodeticEntity plannedPos = findPosition(workInstruction.getLocSlot(), inBins);
                if (plannedPos != null) {
                    inResolvedBins.add(plannedPos);
                }
            }

            if (inResolvedBins.isEmpty()) {
                IGeodeticEntity firstIntersectedPos = findFirstIntersectedPosition(inBins);
                if (firstIntersectedPos != null) {
                    inResolvedBins.add(firstIntersectedPos);
                }
            }

            if (inResolvedBins.isEmpty()) {
                inResolvedBins.addAll(inBins);
            }
        }
        return doResolveBinFromGeodetic(inResolvedBins, inGeodeticPosition);
    }

    private boolean isGeodeticRailBlockType(BlockTypeEnum inGeodeticBlockType) {
        return BlockTypeEnum.RAIL.equals(inGeodeticBlockType);
    }

    private boolean isGeodeticYardBlockType(BlockTypeEnum inGeodeticBlockType) {

        boolean retVal;
        // Only the listed stacked and wheeled yard types are resolved as yard bins. Rail is
        // handled separately by the caller, and every other type is skipped.
        switch (inGeodeticBlockType) {
            case ASC:
            case BUFFER_PARALLEL:
            case BUFFER_SERIAL:
            case FORK:
            case GRID:
            case RTG:
            case STRADDLE:
            case WHEELED:
                retVal = true;
                break;

            case RAIL:
            case BUILDING:
            case LOGICAL:

            case BUFFER_HEAP:
            case STACKED_HEAP:
            case WARE_HOUSE_HEAP_INSIDE:
            case WARE_HOUSE_HEAP_OUTSIDE:
            case WARE_HOUSE_STACKED_INSIDE:
            case WARE_HOUSE_STACKED_OUTSIDE:
            case WHEELED_HEAP:
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Geodetic bin type: unsupported YARD bin type '%s'", inGeodeticBlockType.value()));
                }
                retVal = false;
                break;
            default:
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Geodetic bin type: unspecified bin type"));
                }
                retVal = false;
                break;
        }
        return retVal;
    }

    /**
     * @param inGeodeticEntities  List of bins to check block type for
     * @return Bin block type
     */
    @NotNull
    private BlockTypeEnum determineGeodeticBlockType(@NotNull final List<IGeodeticEntity> inGeodeticEntities ) {

        // An empty list, or a first bin with no block type string, gives UNKNOWN. This keeps the
        // switch in isGeodeticYardBlockType from receiving null.
        if (inGeodeticEntities.isEmpty()) {
            return BlockTypeEnum.UNKNOWN;
        }

        // Only the first entity is checked. Mixed lists are not detected.
        final String blockType = inGeodeticEntities.get(0).getBlockType();

        if (blockType == null) {
            return BlockTypeEnum.UNKNOWN;
        }

        return inGeodeticEntities.get(0).getBlockTypeEnum();
    }

    @NotNull
    private List<WorkInstruction> getCheWorkInstructions(XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
        final CheHandler cheHandler = new CheHandler(getContext());
        final XmlRdtChe xmlRdtChe = inXmlRdtMessageWrapper.getChe();

        final AbstractAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(getContext()) {
            @Override
            protected void run(final ActionResult<List<WorkInstruction>> inResult) {
                // The CHE found here is passed to getCheWorkInstructions even when it is null.
                Che che = cheHandler.getCheByNaturalKey(xmlRdtChe.getCheId());
                List<WorkInstruction> workInstructions = cheHandler.getCheWorkInstructions(che);

                inResult.setResultValue(workInstructions);
            }
        };

        final ActionResult<List<WorkInstruction>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        return actionResult.getResultValue();
    }

    @Nullable
    private IGeodeticEntity findPosition(@NotNull final String inSlotPosition, @NotNull final List<IGeodeticEntity> inGeodeticEntities) {
        // This relies on equals matching an entity built only from the slot name. Only the first
        // match is returned.
        int index = inGeodeticEntities.indexOf(GeodeticEntity.create(inSlotPosition));
        return (index != -1) ? inGeodeticEntities.get(index) : null;
    }

    @Nullable
    private IGeodeticEntity findFirstIntersectedPosition(@NotNull final List<IGeodeticEntity> inGeodeticEntities) {
        for (IGeodeticEntity geodeticEntity : inGeodeticEntities) {
            if (geodeticEntity.getPointIntersects()) {
                return geodeticEntity;
            }
        }
        return null;
    }

    /**
     * Determines the geo position-alt-position pair for the specified list of geo positions and request positions.
     *
     * @param inBins            A list of geo positions.
     * @param inGeodeticPosition     A request geo position.
     *
     * @return A geo position-alt-position pair for the specified list of geo positions and request positions.
     */
    @NotNull
    private DoubleValue<IGeodeticPosition, IGeodeticPosition> doResolveBinFromGeodetic(@NotNull final List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition) {
        DoubleValue<IGeodeticPosition, IGeodeticPosition> retVal;

        final BlockTypeEnum targetBlockType = determineGeodeticBlockType(inBins);
        if (isGeodeticYardBlockType(targetBlockType)) {
            retVal = doResolveYardBinFromGeodetic(inBins, EquipBasicLengthEnum.BASIC20, inGeodeticPosition);
        } else if (isGeodeticRailBlockType(targetBlockType)) {
            retVal = doResolveRailBinFromGeodetic(inBins, inGeodeticPosition);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bypass geodetic bin resolution: Unsupported bin type '%s'", targetBlockType.value()));
            }
            retVal = new DoubleValue<IGeodeticPosition, IGeodeticPosition>(null, null);
        }
        return retVal;
    }

    /**
     * Determines the yard bin entity for the specified list of geo positions
     * @param inBins            A list of geo positions.
     * @param inBasicEquipmentLength Basic equipment length used for container.
     * @param inGeodeticPosition     A request geo position.
     * @return A geo position-alt-position pair for the specified list of geo positions and request positions.
     */
    @NotNull
    private DoubleValue<IGeodeticPosition, IGeodeticPosition> doResolveYardBinFromGeodetic(@NotNull final List<IGeodeticEntity> inBins, @NotNull final EquipBasicLengthEnum inBasicEquipmentLength, @NotNull final IGeodeticPosition inGeodeticPosition) {

        String binName = NO_SLOT;
        IGeodeticPosition geodeticPosition = null;
        IXpsYardBin retBin = null;
        List<IXpsYardBin> bins = new ArrayList<IXpsYardBin>();

        for (IGeodeticEntity geodeticEntity : inBins) {
            IXpsYardBin bin = getYardBin(geodeticEntity.getEntityKey());
            if (bin == null) {
                continue;
            }

            if (!isValidatedBlockType(bin)) {
                LOGGER.error(String.format("Exclude invalid yard geodetic position >%s< from %s", geodeticEntity.getEntityKey(), geodeticEntity.toString()));
                continue;
            }

            // A second bin of a class already accepted makes the result ambiguous, so the name is
            // forced to NO_SLOT. The position taken from the bin accepted before stays set and
            // gets the NO_SLOT name below.
            if (!isBinTypeUnique(bin, bins)) {
                // bin type not unique: no slot can be resolved
                binName = NO_SLOT;
                break;
            }

            // Otherwise the last valid bin of a distinct class wins. Its key, position and bin are
            // used for the tier lookup.
            bins.add(bin);
            binName = geodeticEntity.getEntityKey();
            geodeticPosition = geodeticEntity.getGeodeticPosition();
            retBin = bin;
        }


        // Convert the default value from N4 to a 'reported' value
        String returnSlotName = binName.equals(NO_SLOT) ? binName : getYardBinNameWithTier(binName, retBin, inBasicEquipmentLength, inGeodeticPosition);

        if (geodeticPosition != null) {
            geodeticPosition.setSlotName(returnSlotName);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Resolved N4-derived yard position >%s< from %s", returnSlotName, inGeodeticPosition.toString()));
        }

        // Yard resolution never produces an alternate position. The second value is always null.
        return new DoubleValue<IGeodeticPosition, IGeodeticPosition>(geodeticPosition, null);
    }


    /**
     * Determines the rail bin entity for the specified list of geo positions and request positions.
     *
     * @param inBins            A list of geo positions.
     * @param inGeodeticPosition     A request geo position.
     *
     * @return A geo position-alt-position pair for the specified list of geo positions and request positions.
     */
    @NotNull
    private DoubleValue<IGeodeticPosition, IGeodeticPosition> doResolveRailBinFromGeodetic(@NotNull final List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition) {

        String binName = NO_SLOT;
        String altBinName = NO_SLOT;
        IGeodeticPosition geodeticPosition = null;
        IGeodeticPosition altGeodeticPosition = null;
        IGeodeticEntity entityBin = null, altEntityBin = null;
		/* The entity list may contain multiple rail cars; always pick the first entity with a key
        and the first entity with only a secondary key. */
        for (final IGeodeticEntity geodeticEntity : inBins) {
            if (!BlockTypeEnum.RAIL.equals(geodeticEntity.getBlockTypeEnum())) {
                LOGGER.error(String.format("Exclude invalid rail geodetic position >%s< from %s", geodeticEntity.getEntityKey(), geodeticEntity.toString()));
                continue;
            }

            final String entityName = geodeticEntity.getEntityKey();
            final String altEntityName = geodeticEntity.getEntitySecondaryKey();

            // An entity with a primary key only ever fills the main position, even if it also has
            // a secondary key. Only entities without a primary key can fill the alternate.
            if (!StringUtils.isEmpty(entityName)) {
                // The first match is kept and later rail cars are ignored, so the order of the
                // bins decides the result.
                if (geodeticPosition == null) {
                    geodeticPosition = geodeticEntity.getGeodeticPosition();
                    entityBin = geodeticEntity;
                    binName = entityName;
                }
            } else if (!StringUtils.isEmpty(altEntityName)) {
                if (altGeodeticPosition == null) {
                    altGeodeticPosition = geodeticEntity.getGeodeticPosition();
                    altEntityBin = geodeticEntity;
                    altBinName = altEntityName;
                }
            }
        }


        if (geodeticPosition != null) {
            String posName = getRailBinNameWithTier(binName, entityBin, inGeodeticPosition);
            geodeticPosition.setSlotName(posName);
        }

        if (altGeodeticPosition != null) {
            String altPosName = getRailBinNameWithTier(altBinName, altEntityBin, inGeodeticPosition);
            altGeodeticPosition.setSlotName(altPosName);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Resolved N4-derived rail position >%s< alt-position >%s< from %s",
                    (geodeticPosition == null)    ? NO_SLOT : geodeticPosition.getSlotName(),
                    (altGeodeticPosition == null) ? NO_SLOT : altGeodeticPosition.getSlotName(),
                    inGeodeticPosition.toString()
                    ));
        }

        return new DoubleValue<IGeodeticPosition, IGeodeticPosition>(geodeticPosition, altGeodeticPosition);
    }

    @NotNull
    private String getYardBinNameWithTier(@NotNull final String inBinName, @Nullable final IXpsYardBin inBin, @NotNull final EquipBasicLengthEnum inEquipmentLength, @NotNull final IGeodeticPosition inGeodeticPosition) {

        Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inBinName);
        if ((!m.matches()) && (inBin != null)) {
            IXpsYardBlock block = inBin.getBlock();
                // Tiers are only added for stacked blocks that are not wheeled and for bins that
                // are stacks. Every other case keeps the plain bin name.
                if (!(block instanceof XpsStackBlock)) {
                    return inBinName;
                }

                // Wheeled blocks keep the bin name without a tier
                if (block.isWheeled()) {
                    return inBinName;
                }

                if (!(inBin instanceof XpsYardStack)) {
                    return inBinName;
                }
                XpsYardStack stack = (XpsYardStack) inBin;

                // The stack name below comes from the requested equipment length. Every caller in
                // this class passes BASIC20.
                int currTier = determineStackTier(inGeodeticPosition, stack);

                String tierName = block.getConvertedTierName(currTier);
                String stackName = stack.getBinName(inEquipmentLength);
                String binName;
                // The name format is "<stack>.<tier>". A blank converted tier name gives just the
                // stack name.
                if (StringUtils.isNotBlank(tierName)) {
                    binName = String.format("%s.%s", stackName, tierName);
                }
                else {
                    binName = stackName;
                }
                return binName;
            }

        return inBinName;
    }

    @Nullable
    private String determineRailTrain(@NotNull final Car inCar)
    {
        // if we get one from the CAR then good, otherwise use whatever we can get
        if (!StringUtils.isEmpty(inCar.getInTrain())) {
            return inCar.getInTrain();
        } else if (!StringUtils.isEmpty(inCar.getOutTrain())) {
            return inCar.getOutTrain();
        } else {
            // no train known for the car
            return null;
        }
    }

    @NotNull
    private String getRailBinNameWithTier(@NotNull final String inBinName, @Nullable final IGeodeticEntity inGeodeticEntity, @NotNull final IGeodeticPosition inGeodeticPosition) {

        // check if inBinName is a valid 'slot name'
        Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inBinName);
        // Names that already match the NO_SLOT pattern, and calls with no entity, are returned
        // unchanged without a rail car lookup.
        if (!m.matches() && (inGeodeticEntity != null)) {
            final IEcn4Context context = getContext();
            AbstractAction<Car> action = new AbstractReadAction<Car>(context) {
                @Override
                protected void run(ActionResult<Car> inResult) {
                    CarHandler carHandler = new CarHandler(context);
                    inResult.setResultValue(carHandler.getRailCar(inBinName));
                }
            };

            ActionResult<Car> retVal = action.execute();
            retVal.throwExceptionIfExists();
            Car railCar = retVal.getResultValue();

            // An unknown car gives a fixed NO_SLOT, so the caller never sees a slot name that
            // failed to resolve.
            if (railCar == null) {
                LOGGER.error(String.format("Bypass rail bin resolution: invalid rail car reference '%s'", inBinName));
                // make sure we return a definitive NO_SLOT, especially if this was called with a value we did not want
                return NO_SLOT;
            }

            final String trainVisit = determineRailTrain(railCar);
            PositionHandler posHandler = new PositionHandler(context);

            // if a train was specified, this is the value used to look up refID. Otherwise null
            // value is passed which may cause refID not found by the getPositionRefID().
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Create rail refID using visit >%s< slot >%s<", trainVisit, inBinName));
            }

            // get the internal refID for the rail position if any
            String railRefIDName = posHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_RAIL, trainVisit, inBinName, EquipBasicLengthEnum.BASIC20);

            // A null refID means the ref ID string could not be parsed. That can happen when no
            // train visit is known and the position lookup found nothing.
            RefIDPosition railRefID = RefIDPosition.create(railRefIDName);
            if (railRefID == null) {
                LOGGER.error(String.format("Bypass rail bin resolution: refID mapping failed for visit >%s< slot >%s<", trainVisit, inBinName));
                // make sure we return a definitive NO_SLOT, especially if this was called with a value we did not want
                return NO_SLOT;
            }

            if (!AbstractXpsYardBin.LOC_TYPE_RAIL.equals(railRefID.getQualifier())) {
                LOGGER.error(String.format("Bypass rail bin resolution: error during parsing of ref ID '%s'", railRefIDName));
                // make sure we return a definitive NO_SLOT, especially if this was called with a value we did not want
                return NO_SLOT;
            }

            String railBinName;

            String geodticRailTier = determineRailTier(inGeodeticPosition);
            String railRefIDTier = railRefID.getTier();

            // when the target position is equal to the position, pass it unchanged
            if (geodticRailTier.equals(railRefIDTier)) {
                railBinName = inBinName;
            }
            else {
                // modify the tier leaving carName and column intact
                RefIDPosition convertedRefID = RefIDPosition.create(railRefIDName, railRefID.getColumn(), geodticRailTier);
                railBinName = posHandler.getSlotNameByRefID(convertedRefID);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Rail bin converted from '%s' -> to '%s'", inBinName, railBinName));
                }
            }
            return railBinName;
        }
        else {
            return inBinName;
        }
    }

    /**
     * Converts the list of geo positions to a list of slots.
     *
     * @param inBins         A list of candidate geo positions.
     * @param inGeodeticPosition  A request geo position.
     *
     * @return A list of converted geo positions.
     */
    private List<IGeodeticEntity> resolveBinsToSlots(@NotNull List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition) {

        // The route is chosen from the block type of the first bin only. The whole list is then
        // resolved as yard or rail.
        List<IGeodeticEntity> retVal;
        final BlockTypeEnum blockType = determineGeodeticBlockType(inBins);
        if (isGeodeticYardBlockType(blockType)) {
            retVal = resolveBinsToYardSlots(inBins, inGeodeticPosition);
        } else if (isGeodeticRailBlockType(blockType)) {
            retVal = resolveBinsToRailSlots(inBins, inGeodeticPosition);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bypass geodetic bin resolution: Unsupported bin type '%s'", blockType.value()));
            }
            retVal = new ArrayList<IGeodeticEntity>();
        }
        return retVal;
    }

    private List<IGeodeticEntity> resolveBinsToYardSlots(@NotNull List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition) {
        List<IGeodeticEntity> slots = new ArrayList<IGeodeticEntity>();

        for (IGeodeticEntity geodeticEntity : inBins) {
            // slots to be returned as a GeodeticPosition object,
            IXpsYardBin bin = getYardBin(geodeticEntity.getEntityKey());
            // Bins that are not found, or whose block is not grounded, wheeled or a heap, are
            // passed through with their original key and no tier.
            if ((bin != null) && isValidatedBlockType(bin)) {
                String binNameWithTier = getYardBinNameWithTier(geodeticEntity.getEntityKey(), bin, EquipBasicLengthEnum.BASIC20, inGeodeticPosition);

                IGeodeticPosition geodeticPosition = geodeticEntity.getGeodeticPosition();
                slots.add(GeodeticEntity.create(binNameWithTier, geodeticPosition, geodeticEntity.getPointIntersects(), geodeticEntity.getBlockType()));

            } else {
                slots.add(geodeticEntity);
            }
        }

        return slots;
    }

    private List<IGeodeticEntity> resolveBinsToRailSlots(@NotNull List<IGeodeticEntity> inBins, @NotNull final IGeodeticPosition inGeodeticPosition) {
        List<IGeodeticEntity> slots = new ArrayList<IGeodeticEntity>();
        for (IGeodeticEntity geodeticEntity : inBins) {

            // slots to be returned as a GeodeticPosition object,
            String entityKey = geodeticEntity.getEntityKey();
            // A key that is missing or empty gives a null name instead of a lookup. The entity is
            // dropped only when both the main and the alternate name come out empty.
            String binNameWithTier = StringUtils.isEmpty(entityKey) ? null : getRailBinNameWithTier(entityKey, geodeticEntity, inGeodeticPosition);

            String altEntityKey = geodeticEntity.getEntitySecondaryKey();
            String altBinNameWithTier = StringUtils.isEmpty(altEntityKey) ? null : getRailBinNameWithTier(altEntityKey, geodeticEntity, inGeodeticPosition);

            if (StringUtils.isEmpty(binNameWithTier) && StringUtils.isEmpty(altBinNameWithTier)) {
                LOGGER.error(String.format("Could not resolve rail bin slot for >%s<", geodeticEntity.toString()));
                continue;
            }

            IGeodeticPosition geodeticPosition = geodeticEntity.getGeodeticPosition();
            // The rebuilt entity keeps the original position, the intersection flag and the block
            // type, but uses the resolved names.
            slots.add(GeodeticEntity.create(binNameWithTier, geodeticPosition, geodeticEntity.getPointIntersects(), geodeticEntity.getBlockType(), altBinNameWithTier));
        }

        return slots;
    }

    /**
     * Finds the tier the spreader is at by stacking the physical heights of the stowed containers
     * from the ground up. The result is 0-based and never goes past the highest tier the iterator
     * can reach.
     */
    private int determineStackTier(IGeodeticPosition inGeodeticPosition, XpsYardStack inStack) {
        int tier;

        AppSettings appSettings = getContext().getAppSettings();

        Amount<Length> heightToleranceMM = Amount.valueOf(appSettings.getSetting(COM_NAVIS_ECN4_GEODETIC_CONTAINER_HEIGHT_TOLERANCE).integerValue(DEFAULT_CONTAINER_HEIGHT_TOLERANCE_IN_MM), SI.MILLIMETER);

        // For example, with the default tolerance of 50 mm and a spreader reported at 2920 mm over
        // a 2900 mm container, the first step leaves a 20 mm difference and stops at tier 0. A
        // spreader at 5900 mm over two 2900 mm containers leaves 3000 mm after the first
        // container, so the tier goes up by one, as long as a tier exists above.
        tier = 0;
        Amount<Length> totalHeightMM = Amount.valueOf(0L, SI.MILLIMETER);

        Amount<Length> spreaderHeightMM = getReportedSpreaderHeight(inGeodeticPosition);

        StowedTierIterator upIter = StowedTierIterator.createUpwardIterator(inStack, Container.class, getContext());
        while (upIter.hasUp()) {
            List<IPositionable> tierContents = upIter.up().getContents();
            // An empty tier ends the walk, so containers above a gap are never counted.
            if (tierContents.isEmpty()) {
                break;
            }

            // Only the first item in a tier is used for its height. The cast assumes the iterator
            // was built for Container.class.
            Container container = (Container) tierContents.get(0);

            Amount<Length> containerHeight = Amount.valueOf(container.getPhysicalHeight(getContext()), SI.MILLIMETER);
            totalHeightMM = totalHeightMM.plus(containerHeight);

            if (spreaderHeightMM.equals(totalHeightMM)) {
                break;
            }

            Amount<Length> diff = spreaderHeightMM.minus(totalHeightMM);
            // The difference can be negative once the stacked height passes the spreader, so any
            // spreader at or below the top of the stack plus the tolerance stops the walk.
            if (diff.isLessThan(heightToleranceMM)) {
                break;
            }

            // The tier only goes up when there is a tier above, which caps the result at the top
            // of the stack.
            if (upIter.hasUp()) {
                tier++;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("heightTolerance %s, spreaderHeight %s,totalHeightMM %s, tier %d", heightToleranceMM, spreaderHeightMM, totalHeightMM, tier));
        }
        return tier;
    }

    /**
     * Returns "B" or "T" only. At most two default-height containers are stacked on top of the
     * rail car height.
     */
    @NotNull
    private String determineRailTier(IGeodeticPosition inGeodeticPosition) {
        String railTier;
        int tier;

        AppSettings appSettings = getContext().getAppSettings();

        Amount<Length> railCarHeightMM = Amount.valueOf(appSettings.getSetting(COM_NAVIS_ECN4_GEODETIC_RAIL_CAR_HEIGHT).integerValue(DEFAULT_RAIL_CAR_HEIGHT_IN_MM), SI.MILLIMETER);

        Amount<Length> heightToleranceMM = Amount.valueOf(appSettings.getSetting(COM_NAVIS_ECN4_GEODETIC_CONTAINER_HEIGHT_TOLERANCE_RAIL).integerValue(DEFAULT_CONTAINER_HEIGHT_TOLERANCE_RAIL_IN_MM), SI.MILLIMETER);

        final Amount<Length> defContainerHeightMM = Amount.valueOf(DEFAULT_CONTAINER_HEIGHT_IN_MM, SI.MILLIMETER);

        Amount<Length> reportedSpreaderHeightMM = getReportedSpreaderHeight(inGeodeticPosition);
        // The car's deck height is taken off before the spreader height is compared with the
        // container stack.
        Amount<Length> effectiveSpreaderHeightMM = reportedSpreaderHeightMM.minus(railCarHeightMM);

        // For example, with the defaults (car 1500 mm, container 2900 mm, tolerance 50 mm), a
        // spreader at 4400 mm leaves 2900 mm. The first step leaves a difference of 0, so the loop
        // stops at tier 0 and the result is "B". A spreader at 7300 mm leaves 5800 mm, which
        // reaches tier 1 and gives "T".
        tier = 0;
        Amount<Length> totalHeight = Amount.valueOf(0L, SI.MILLIMETER);

        for (int i = 0; i < 2; i++) {
            totalHeight = totalHeight.plus(defContainerHeightMM);
            // This check uses the reported height, not the height left after the rail car deck is
            // taken off, so it matches only when the spreader is level with the containers without
            // the car deck height added.
            if (reportedSpreaderHeightMM.approximates(totalHeight)) {
                break;
            }
            Amount<Length> diff = effectiveSpreaderHeightMM.minus(totalHeight);
            if (diff.isLessThan(heightToleranceMM)) {
                break;
            }
            tier++;
        }

        //possibility that container height may not reflect tier, so assume to max of two tiers
        railTier = tier > 0 ? "T" : "B";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("RailcarHeight %s,heightTolerance %s, defContainerHeight %s,effectiveSpreaderHeight %s, railTier %s", railCarHeightMM, heightToleranceMM, defContainerHeightMM, effectiveSpreaderHeightMM, railTier));
        }

        return railTier;
    }

    private Amount<Length> getReportedSpreaderHeight(IGeodeticPosition inGeodeticPosition) {
        String reportedSpreaderHeight;
        if (inGeodeticPosition.hasGeoPosition()) {
            reportedSpreaderHeight = (inGeodeticPosition.getHeight() != null) ? inGeodeticPosition.getHeight() : "0.0";
        } else if (inGeodeticPosition.hasCartesianPosition()) {
            reportedSpreaderHeight = (inGeodeticPosition.getZcoord() != null) ? inGeodeticPosition.getZcoord() : "0.0";
        } else {
            reportedSpreaderHeight = "0.0";
        }

        // The reported height is read as centimetres, rounded to a whole centimetre and then
        // converted to millimetres. For example, "123.6" becomes 124 cm, which is 1240 mm. A
        // missing height or Z coordinate counts as "0.0", which gives 0 mm. A string that is not a
        // number throws NumberFormatException.
        return Amount.valueOf(Math.round(Double.parseDouble(reportedSpreaderHeight)), SI.CENTIMETER).to(SI.MILLIMETER);
    }

    /**
     * Resolves the 'bin' entity using the specified {@code A.LIFT} action type.
     *
     * @param inBins                  A list of geo positions.
     * @param inXmlRdtMessageWrapper  A message wrapper object.
     *
     * @return A List of possible work instructions for the lift action.
     */
    @NotNull
    private List<WorkInstruction> resolveWorkInstructionsForLiftAction(@NotNull List<IGeodeticEntity> inBins, @NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
        List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
        for (IGeodeticEntity geodeticEntity : inBins) {
            IXpsYardBin bin = getYardBin(geodeticEntity.getEntityKey());
            if ((bin != null) && (isValidatedBlockType(bin))) {
                //read work instruction for the container at the slot
                doResolveWorkInstruction(workInstructions, geodeticEntity.getEntityKey());
            }
        }
        // Work instructions for the containers in the nearby valid yard slots come first. The
        // CHE's own work instructions are used only when none are found.
        if (!workInstructions.isEmpty()) {
            return workInstructions;
        }
        workInstructions = getCheWorkInstructions(inXmlRdtMessageWrapper);
        return workInstructions;
    }

    private void doResolveWorkInstruction(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final String inBinName) {

        final AbstractAction<Void> readAction = new AbstractReadAction<Void>(getContext()) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final ContainerHandler handler = new ContainerHandler(GeodeticMessageFilter.this.getContext());
                List<Container> containers = handler.getContainerListFromLocSlot(inBinName ,GeodeticMessageFilter.this.getContext());
                for (Container container : containers) {
                    // Only containers that have a next work instruction are added. The list given
                    // in is changed in place.
                    WorkInstruction workInstruction = container.getNextWorkInstruction(GeodeticMessageFilter.this.getContext());
                    if (workInstruction != null) {
                        inWorkInstructions.add(workInstruction);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Container with WI %s found in proximity at %s", container.getNaturalKey(), inBinName));
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Skipped Container without WI %s found in proximity at %s", container.getNaturalKey(), inBinName));
                        }
                    }
                }
            }
        };
        final ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
    }
//===============================================
// Ecn4 Helper Functions
//===============================================

    /**
     * Checks for block types which has to be included.
     *
     * @param inBlock  A block object
     *
     * @return A boolean.
     */
    private boolean isHeap(@NotNull final IXpsYardBlock inBlock) {
        // Only the block type codes listed here count as heap blocks for validation. Any other
        // code does not.
        switch (inBlock.getBlockType()) {
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
                return true;
        }
        return false;
    }

    /**
     * Determines whether the specified XpsYardBin object is unique within the specified group of bins.
     *
     * @param inBin   An XpsYardBin object.
     * @param inBins  A list of XpsYardBin objects.
     *
     * @return A boolean.
     */
    private boolean isBinTypeUnique(@NotNull final IXpsYardBin inBin, @NotNull final List<IXpsYardBin> inBins) {
        for (IXpsYardBin bin : inBins) {
            if (bin.getClass().equals(inBin.getClass())) {
                return false;
            }
        }
        return true;

    }

    /**
     * Determines whether the block of the specified XpsYardBin object is grounded, wheeled or a heap.
     *
     * @param inBin  A XpsYardBin.
     *
     * @return A boolean.
     */
    private boolean isValidatedBlockType(@NotNull final IXpsYardBin inBin) {
        IXpsYardBlock block = inBin.getBlock();
        // A bin with no block is never valid.
        return (block != null) && (block.isGrounded() || block.isWheeled() || isHeap(block));
    }

    @Nullable
    private IXpsYardBin getYardBin(@NotNull final String inSlotPosition) {
        final AbstractAction<IXpsYardModel> yardBinAction = new AbstractReadAction<IXpsYardModel>(getContext()) {
            @Override
            protected void run(@NotNull final ActionResult<IXpsYardModel> inResult) {
                IXpsYardModel xpsYardModel = GeodeticMessageFilter.this.getContext().getStorageIndexManager().getYardModel();
                inResult.setResultValue(xpsYardModel);
            }
        };

        final ActionResult<IXpsYardModel> actionResult = yardBinAction.execute();
        actionResult.throwExceptionIfExists();

        IXpsYardModel xpsYardModel = actionResult.getResultValue();
        // A missing yard model gives null, and callers treat that the same as an unknown slot.
        if (xpsYardModel == null) {
            LOGGER.error(String.format("The yard model is null for %s ", inSlotPosition));
            return null;
        }
        IXpsYardBin yardBin = xpsYardModel.getBinFromSlot(inSlotPosition);
        return yardBin;
    }

}
