package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IMoveKindAllowedMapper;
import com.talbero.ecn4.memory.impl.CarNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.Indexer;
import com.talbero.ecn4.model.api.ICar;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.forms.AbstractXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.impl.ChePositionKindType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociation;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A DomainObjectHandler for a Positionable.
 */
public class PositionableHandler extends DomainObjectHandler {

	/**
	 * Ctor.
	 *
	 * @param inContext The E context to use, must not be <code>null</code>.
	 */
	public PositionableHandler(@NotNull final IEcn4Context inContext) {
		super(inContext);
	}
	
	/**
	 * Gets the tier for a Positionable.
	 *
	 * @param inPositionable positionable, must not be <code>null</code>.
	 * @return the tier for the positionable
	 */
	public int getTier(@NotNull final IPositionable inPositionable) {

		String slot = inPositionable.getLocSlot();
		String binName = StorageIndex.getBinNameForSlot(slot);
		String tierName = StorageIndex.getTierNameForSlot(slot);

		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		// With no yard model, no bin or no block, the tier is taken as 0 instead of failing.
		if (xpsYardModel == null){
			LOGGER.error(String.format("Can not find yard model to get the tier of %s - assuming tier is 0",
					inPositionable.toErrorString()));
			return 0;
		}

		IXpsYardBin bin = xpsYardModel.getBin(binName);
		if (bin == null){
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Can not find tier because the bin name %s does " +
								"not match to any bin - assuming tier is 0",
						inPositionable.toErrorString()));
			}
			return 0;
		}
		IXpsYardBlock block = bin.getBlock();
		if (block == null){
			LOGGER.error(String.format("Can not find tier because the bin does not have a valid block %s - assuming tier is 0",
					inPositionable.toErrorString()));
			return 0;
		}

		// The tier comes from the block's own naming, so the same tier name can give different
		// numbers in different blocks.
		int tier = block.convertTierNameToTier(tierName);
		int blockType = block.getBlockType();

		/*
		 If tier is 0 and its wheeled block change it to 1
		 */
		if((tier == 0 && blockType == 3 && tierName == null)
				|| blockType == 19){
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Changing the tier from 0 to 1 for bin %s for wheeled blocks.", binName));
			}
			return 1;
		}

		return tier;
	}


	/**
	 * Gets the bin corresponding to the location slot of the positionable
	 * @param inPositionable an object with a position
	 * @return the corresponding bin
	 */
	@Nullable
	public IXpsYardBin getBin(@NotNull final IPositionable inPositionable){
		String slot = inPositionable.getLocSlot();
		String binName = StorageIndex.getBinNameForSlot(slot);
		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		IXpsYardBin bin = xpsYardModel != null ? xpsYardModel.getBin(binName): null;
		return bin;
	}

	/**
	 * Get the Bin of a location slot
	 * @param inPositionable the unit
	 * @return the corresponding bin or null if not found
	 */
	@Nullable
	public IXpsYardBin getUnitBin(@NotNull final IPositionable inPositionable){
		return getBin(inPositionable);
	}


	/**
	 * Get the Bin or virtual Bin of a location slot
	 * @param inIUnit the unit
	 * @return the corresponding bin or null if not found
	 */
	@Nullable
	public IXpsYardBin getUnitBin(@NotNull final IUnit inIUnit){
		String slot = inIUnit.getLocSlot(_context);
		String binName = StorageIndex.getBinNameForSlot(slot);
		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		IXpsYardBin bin = xpsYardModel != null ? xpsYardModel.getBin(binName): null;
		return bin;
	}


	/**
	 * Gets the Vessel bay coordinate from the location slot
	 * @param inPositionable a IPositionable that can give the slot and location type
	 * @return the vessel bay from the Positionable position
	 */
	@Nullable
	public String getVesselBay(@NotNull final IPositionable inPositionable) {
		Character locType = inPositionable.getLocType();
		String slot = inPositionable.getLocSlot();

		if(slot == null){
			LOGGER.error(String.format("The Slot position of %s is null", inPositionable.toLogString()));
			return null;
		}

		if(locType == null){
			LOGGER.error(String.format("The location type of %s is null", inPositionable.toLogString()));
			return null;
		}

		if(!AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType)){
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Trying to get the Vessel bay of location type %c for %s",
							locType, inPositionable.toLogString()));
			}
			return null;
		}

		if("???".equals(slot)){
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Trying to get the Vessel bay of the 'unknown position' for %s", inPositionable.toLogString()));
			}
			return null;
		}

		final String [] coordinates = getVesselCoordinates(slot);

		// An empty bay field means the slot could not be parsed, and it is reported the same way
		// as a null result.
		if(coordinates != null && !coordinates[1].isEmpty()){
			return coordinates[1];
		}

		LOGGER.error(String.format("Completely failed to get the bay position of slot string >%s< for %s", slot, inPositionable.toLogString()));
		return null;
	}


	/**
	 * Gets the Vessel coordinates from the location slot
	 * @param inLocSlot the location slot
	 * @return an array of deck, bay, row and tier
	 */
	@Nullable
	private String[] getVesselCoordinates(@Nullable String inLocSlot) {
		if(inLocSlot == null){
			LOGGER.error("The Slot position of %s is null");
			return null;
		}

		if("???".equals(inLocSlot)){
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Trying to get the Vessel bay of the 'unknown position' for %s", inLocSlot));
			}
			return null;
		}

		// A dotted slot is either bay.row.tier or gets its dots stripped
		if(inLocSlot.indexOf('.') > 0){
			String [] components = inLocSlot.split("\\.");
			if(components.length == 0){
				LOGGER.error(String.format("Failed to get the bay position of slot string >%s<", inLocSlot));
				return null;
			}
			
			// A three-part slot is read as bay.row.tier, for example "12.04.82" gives deck A, bay
			// 12, row 04 and tier 82. A dotted slot with any other number of parts has its dots
			// removed and is then parsed by length.
			if(components.length == 3){
				return new String[]{getVesselDeck(components[2]), components[0], components[1], components[2]};
			}
			
			inLocSlot = StringUtils.remove(inLocSlot,'.');
		}

        // The widths of bay, row and tier depend on the slot length
        switch(inLocSlot.length()) {

            // A four-character slot has no tier, so its deck is left empty as well.
            case 4:    {
                return new String[]{"", inLocSlot.substring(0,  2), inLocSlot.substring(2,4), ""};
            }
            case 5:   {
                return new String[]{getVesselDeck(inLocSlot.substring(3,5)),
                        inLocSlot.substring(0, 1), inLocSlot.substring(1, 3), inLocSlot.substring(3, 5)};
            }
            case 6:    {
                return new String[]{getVesselDeck(inLocSlot.substring(4,6)),
                        inLocSlot.substring(0, 2), inLocSlot.substring(2, 4), inLocSlot.substring(4, 6)};
            }
            default:
                /*
                 * Seven or more characters give a three character bay,
                 * shorter slots only give a one character bay
                 */
                if(inLocSlot.length() >=7){
                    return new String[]{getVesselDeck(inLocSlot.substring(5,7)),
                            inLocSlot.substring(0, 3), inLocSlot.substring(3, 5),
                            inLocSlot.substring(5, 7)};
                } else if (inLocSlot.length() >=1) {
                    // A slot of 1 to 3 characters gives only a one-character bay, with the other
                    // fields empty.
                    return new String[]{"", inLocSlot.substring(0, 1), "", ""};
                } else {
                    LOGGER.error(String.format("Completely failed to get the vessel position of slot string >%s<", inLocSlot));
                    return null;
                }
        }
	}

	/**
	 * Gets the Vessel A or B deck from the tier string
	 * @param inTierName the vessel tier string
	 * @return the vessel deck from the tier string
	 */
	@NotNull
	private String getVesselDeck(@NotNull final String inTierName){
		String deckName = "";

		try{
			// A tier that is not an integer gives an empty deck name instead of an exception.
			final int tierValue = Integer.parseInt(inTierName) ;
			/*
				Tier 70 or above is on deck A, lower tiers on deck B
			 */
			if(tierValue >= 70){
				deckName = "A";
			} else {
				deckName = "B";
			}
		} catch (NumberFormatException e){
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Vessel tier coordinate >%s< is not an integer value message %s",
						inTierName, e.getMessage()));
			}
		}
		return deckName;
	}

	/**
	 * Checks whether the bin is a logical block whose purpose has the location type of the given purpose
	 */
	public boolean isBinOfLogicalPurposeType(IXpsYardBin inBin, @NotNull XpsLogicalBlockPurpose inLogicalPurpose){
		if(inBin instanceof XpsLogicalBlock){
			XpsLogicalBlock xpsLogicalBlock = (XpsLogicalBlock) inBin;
			String logicalBlockPurpose = xpsLogicalBlock.getLogicalBlockPurpose();
			Character logicalBlockLocationType = XpsLogicalBlockPurpose.getLocationTypeFromName(logicalBlockPurpose);
			// The match is on the location type derived from the purpose name, so two different
			// purposes that share a location type both match.
			if(logicalBlockLocationType.equals(inLogicalPurpose.getType())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the bin is a logical block of the given purpose
	 */
	public boolean isBinOfLogicalPurpose(IXpsYardBin inBin, @NotNull XpsLogicalBlockPurpose inLogicalPurpose){
		if(inBin instanceof XpsLogicalBlock){
			XpsLogicalBlock xpsLogicalBlock = (XpsLogicalBlock) inBin;
			String logicalBlockPurpose = xpsLogicalBlock.getLogicalBlockPurpose();
			// The match is on the exact purpose name, which is stricter than the location-type
			// check above.
			if(logicalBlockPurpose.equals(inLogicalPurpose.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the associated block and it position ref ID
	 *
	 */
	@Nullable
	public DoubleValue<String, String> getAssociatedTZBlock(final int inYardBlockType,
															@Nullable final String inSlotPosition,
															@NotNull final Che inChe){

		if(inSlotPosition == null){
			LOGGER.error("Can not find an associated transfer zone when the inSlot is null");
			return null;
		}

		final CheHandler cheHandler = new CheHandler(_context);
		/*
				Find the associated transferzone from the storage index
		 */
		AbstractAction<DoubleValue<IXpsYardModel, IXpsYardBlock>> action =
			new AbstractReadAction<DoubleValue<IXpsYardModel, IXpsYardBlock>>(_context) {
				@Override
				protected void run(@NotNull ActionResult<DoubleValue<IXpsYardModel, IXpsYardBlock>> inResult) {
					final IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
					if (theYard == null) {
						LOGGER.error("Could not find yard to find associated block");
						inResult.setResultValue(null);
						return;
					}

					// For block type 19, the transfer zone is the associated block whose name is a
					// prefix of the CHE's last yard position. Other block types take the first
					// landside zone for type 3 and the first waterside zone for anything else.
					if (inYardBlockType == 19) {
						final List<IXpsYardBlock> associatedTransferZones = theYard.getAssociatedTransferZones(inSlotPosition);

                        /*
                         If the block type that came in is a CARMG block we look for the block where the
                         CHE is and set it as the associated block
                         */
						final Che che = cheHandler.getRequiredCurrentVersion(inChe);
						final String lastYardPosition = che.getECState().getLastYardPosition();

						final IXpsYardBlock carmgTzBlock = filterSideTZBlockByCheLocation(associatedTransferZones,
								lastYardPosition);

						if (carmgTzBlock == null) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("Can not find associated block for %s", che.toErrorString()));
							}
							inResult.setResultValue(null);
							return;
						}

						inResult.setResultValue(new DoubleValue<IXpsYardModel, IXpsYardBlock>(theYard, carmgTzBlock));
					} else {
						TransferZoneKind transferZoneKind = inYardBlockType == 3
								? TransferZoneKind.LANDSIDE : TransferZoneKind.WATERSIDE;
						IXpsYardBlock transferBlock = theYard.getFirstAssociatedTransferZone(inSlotPosition,
								transferZoneKind);
						// The transfer block may be null here, and the null is checked after the
						// action has run.
						inResult.setResultValue(new DoubleValue<IXpsYardModel, IXpsYardBlock>(theYard, transferBlock));
					}
				}
		};

		final ActionResult<DoubleValue<IXpsYardModel, IXpsYardBlock>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		final DoubleValue<IXpsYardModel, IXpsYardBlock> result = actionResult.getResultValue();
		if(result != null) {

			final PositionHandler positionHandler = new PositionHandler(_context);
			final IXpsYardModel yardModel = result.getFirst();
			final IXpsYardBlock tzBlock = result.getSecond();
			if(yardModel != null && tzBlock != null){

				// The position ref id is always built for a 20-foot basic length at the block
				// name.
				return new DoubleValue<String, String>(tzBlock.getBlockName(),
						positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, yardModel.getYardCode(),
								tzBlock.getBlockName(), EquipBasicLengthEnum.BASIC20));
			}
		}
		return null;
	}

	/**
	 * Gets the associated tz block and its position ref ID for the position of the CHE
	 *
	 */
	@Nullable
	public DoubleValue<String, String> geTZBlock(@Nullable final String inSlotPosition, @NotNull final Che inChe){

		if(inSlotPosition == null) {
			LOGGER.error("Can not find an associated transfer zone when the inSlot is null");
			return null;
		}

		AbstractAction<DoubleValue<String, String>> action =
			new AbstractReadAction<DoubleValue<String, String>>(_context) {
				@Override
				protected void run(@NotNull ActionResult<DoubleValue<String, String>> inResult) {
					final IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
					if (theYard == null) {
						inResult.setResultValue(null);
						return;
					}
					ChePositionKindType chePositionType = ChePositionKindType.getChePositionType(inChe,
							inSlotPosition,
							theYard);
					final int yardBlockType;
					// Only a UTR_CARMG position searches the type 19 transfer zones; every other
					// position kind is treated as a landside (type 3) lookup.
					switch (chePositionType) {
						case UTR_CARMG:
							yardBlockType = 19;
							break;
						default:
							yardBlockType = 3;
							break;
					}
					// This calls getAssociatedTZBlock, which runs a second read action inside this
					// one.
					inResult.setResultValue(getAssociatedTZBlock(yardBlockType, inSlotPosition, inChe));
				}
			};

		final ActionResult<DoubleValue<String, String>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		return actionResult.getResultValue();
	}

    /**
     * Gets the land side transfer zone slot to lift/drop  for a ASC stack and the lane selected on the UTR
     *
     */
    @Nullable
    public DoubleValue<String, String> getLandSideTZSlotFromASCStack(@NotNull final String inASCSlotPosition,
            @NotNull final String inTruckLane){

        final IXpsYardModel yardModel = _context.getStorageIndexManager().getYardModel();
        if(yardModel == null){
            LOGGER.error("Could not find the yard model");
            return null;
        }

        AbstractAction<String> action =
            new AbstractReadAction<String>(_context) {
                @Override
                protected void run(@NotNull ActionResult<String> inResult) {
                    IXpsYardBlock lsTransferZone = yardModel.
                            getFirstAssociatedTransferZone(inASCSlotPosition,TransferZoneKind.LANDSIDE);

                    if(lsTransferZone == null){
                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug(String.format("Unable to find transfer zone for %s", inASCSlotPosition));
                        }
                        inResult.setResultValue(null);
                        return;
                    }
                    // A lane that does not match any stack makes toLandSideTZSlot raise an
                    // exception, so this result is either a slot or an exception, and null only
                    // when no zone is found.
                    String tzSlot = toLandSideTZSlot(lsTransferZone.getBlockName(), inTruckLane);
                    inResult.setResultValue(tzSlot);
                }
            };

        final ActionResult<String> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        String tzSlot = actionResult.getResultValue();

        if(tzSlot == null) {
            //tz slot not found
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("unable to find the TZ slot position for %s", inASCSlotPosition));
            }
            return null;
        }

        final PositionHandler positionHandler = new PositionHandler(_context);
        String posRefId = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, yardModel.getYardCode(),
                tzSlot, EquipBasicLengthEnum.BASIC20);

        return new DoubleValue<>(tzSlot,posRefId);
    }

    /**
     * @param inTZBlock,    Id 22
     * @param inTZLane,     Id 2
     * @return the TZ slot position where the ASC stack lift/drops the container
     */
    @Nullable
    public String toLandSideTZSlot(@NotNull final String inTZBlock, @Nullable final String inTZLane){

        AbstractAction<String> yardBinAction =
            new AbstractReadAction<String>(_context) {
                @Override
                protected void run(@NotNull ActionResult<String> inResult) {

                    IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                    if(xpsYardModel == null){
                        inResult.setException(new Ecn4Exception("Unable to get YardModel from Storage"));
                        return;
                    }

                    AbstractXpsYardBlock yardBlock = (AbstractXpsYardBlock)xpsYardModel.getYardBlock(inTZBlock);
                    if(yardBlock == null){
                        inResult.setException(new Ecn4Exception(String.format(
                                "Unable to find Block %s in yard model", inTZBlock)));
                        return;
                    }

                    if(yardBlock.isWheeledOrYardTransTZ() == false){
                        final int blockType = yardBlock.getBlockType();
                        inResult.setException(new Ecn4Exception(String.format(
                                "The block %s is not a Landside Transfer Zone, instead it is %d - %s",
                                inTZBlock, blockType, AbstractXpsYardBlock.yardBlockTypeToString(blockType))));
                        return;
                    }

                    List<AbstractXpsYardSection> sections = yardBlock.getSections();
                    if(sections.isEmpty()){
                        inResult.setException(new Ecn4Exception(String.format(
                                "Unable to find sections for block %s in yard model", inTZBlock)));
                        return;
                    }

                    // Only the first section of the block is searched for the lane, so lanes in
                    // other sections are never matched.
                    AbstractXpsYardSection xpsYardSection = sections.get(0);

                    List<AbstractXpsYardStack> stacks = xpsYardSection.getStacks();
                    for(AbstractXpsYardStack yardStack : stacks){
                        String columnName = yardStack.getColumnName(EquipBasicLengthEnum.BASIC20);
                        // The lane is compared ignoring case against each stack's 20-foot column
                        // name, and the first match wins.
                        if(columnName.compareToIgnoreCase(inTZLane) == 0){
                            inResult.setResultValue(yardStack.getBinName(EquipBasicLengthEnum.BASIC20));
                            return;
                        }
                    }

                    inResult.setException(new Ecn4Exception(String.format("Invalid %s lane in Landside Transfer Zone", inTZLane)));
                }
            };

        final ActionResult<String> actionResult = yardBinAction.execute();
        actionResult.throwExceptionIfExists();

        return actionResult.getResultValue();
    }

    /**
     * @param inPpos,   6.46.65
     * @param inTZLane, 22
     * @return the TZ slot position where the ASC stack lift/drops the container for CARMG
     */
    @Nullable
    public String toCarmgTZSlot(@NotNull final String inPpos, @Nullable final String inTZLane,
                                @NotNull EquipBasicLengthEnum inEquipBasicLength) {
        // With no lane given, the caller's own position is used, reduced to its bin name when a
        // bin name can be derived from it.
        if (StringUtils.isEmpty(inTZLane)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No TP lane. User stopping in provided TP slot");
            }
            String slotString = StorageIndex.getBinNameForSlot(inPpos);
            return slotString != null ? slotString : inPpos;
        }

        AbstractAction<String> tzSlotAction =
                new AbstractReadAction<String>(_context) {
                    @Override
                    protected void run(ActionResult<String> inResult) {
                        IXpsYardBin yardBin = Ecn4Util.getBin(inPpos, _context);
                        if (yardBin == null) {
                            inResult.setException(new Ecn4Exception(String.format("Unable to find yard bin for %s", inPpos)));
                            return;
                        }
                        AbstractXpsYardBlock tzBlock = (AbstractXpsYardBlock) yardBin.getBlock();
                        if (tzBlock == null) {
                            inResult.setException(new Ecn4Exception(String.format(
                                    "Unable to find Block for %s in yard model", inPpos)));
                            return;
                        }
                        String fullPosition;
                        try {
                            fullPosition = getFullUiPositionForLane(tzBlock, inTZLane, inEquipBasicLength);
                        } catch (Ecn4Exception ecn4Execption) {
                            inResult.setException(ecn4Execption);
                            return;
                        }
                        // A blank position sets the exception but still stores the blank value;
                        // throwExceptionIfExists then raises the exception.
                        if (StringUtils.isBlank(fullPosition)) {
                            inResult.setException(new Ecn4Exception(String.format(
                                    "Invalid %s lane in Transfer Zone block %s", inTZLane, tzBlock)));
                        }
                        inResult.setResultValue(fullPosition);
                    }
                };

        final ActionResult<String> actionResult = tzSlotAction.execute();
        actionResult.throwExceptionIfExists();

        return actionResult.getResultValue();
    }

	/**
	 * @param inPositionName, 6.46.65
	 * @param inLane, 56.46.65 - typically 56 for UTR
	 * @param inContext the context
	 * @return true if the lane or the position lies in a CARMG transfer zone block
	 */
	public boolean isGetCarmgBlock(@NotNull final String inPositionName, @Nullable final String inLane, @NotNull IEcn4Context inContext) {
		// The lane is checked before the position, and a type 19 block at either one gives true.
		final String[] positionsToCheck = {inLane, inPositionName};
		AbstractAction<Boolean> blockAction =
				new AbstractReadAction<Boolean>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Boolean> inResult) {
						for (String positionToCheck : positionsToCheck) {
							String slotForBin = StorageIndex.getBinNameForSlot(positionToCheck);
							IXpsYardBin xpsYardBin = Ecn4Util.getBin(slotForBin, inContext);
							if (xpsYardBin != null) {
								IXpsYardBlock block = xpsYardBin.getBlock();
								if (block != null && 19 == block.getBlockType()) {
									inResult.setResultValue(Boolean.TRUE);
									return;
								}
							}
						}
						inResult.setResultValue(Boolean.FALSE);
					}
				};
		ActionResult<Boolean> resultValue = blockAction.execute();
		// A null result, for example one left by an exception inside the action, is reported as
		// false; the exception is not rethrown here.
		return resultValue.getResultValue() != null ? resultValue.getResultValue().booleanValue() : false;
	}

	/**
	 * @param inSlot the slot
	 * @param inContext the context
	 * @return the block type, or 0 if not found
	 */
    public int getBlockType(@Nullable final String inSlot, @NotNull final IEcn4Context inContext) {
		String binName = StorageIndex.getBinNameForSlot(inSlot);
		IXpsYardBin bin = Ecn4Util.getBin(binName, inContext);
		if (bin == null) {
			LOGGER.error(String.format("Position >%s< is an unknown bin", inSlot));
			return 0;
		}
		IXpsYardBlock block = bin.getBlock();
		return block == null ? 0 : block.getBlockType();
	}

	/** Returns the full UI position, including the bin and the tier, for the truck lane of a CARMG TZ block.
	 *
	 * @param inTzBlock a CARMG TZ block
	 * @param inTZLane the lane column name, or the full or bin name of a section of the CARMG TZ block
	 * @param inEquipBasicLengthEnum the basic equipment length used for the section names
     * @return the UI full position, including bin and tier, for the container(s) of the truck lane or an empty string if not found
	 * @throws Ecn4Exception if the block is not a CARMG transfer zone
     */
    @NotNull
    public String getFullUiPositionForLane(@NotNull final IXpsYardBlock inTzBlock, @NotNull final String inTZLane,
                                           @NotNull final EquipBasicLengthEnum inEquipBasicLengthEnum)
            throws Ecn4Exception {
		final int blockType = inTzBlock.getBlockType();
		if (blockType != 19) {
			throw new Ecn4Exception(String.format("The block %s is not a CARMG Transfer Zone", inTzBlock));
		}
		String trimmedTzLane = inTZLane.trim();
		
		List<AbstractXpsYardSection> tzBlockSections = ((AbstractXpsYardBlock)inTzBlock).getSections();

		// Each section is tried in order, by its column name, then by its full bin-and-tier name,
		// then by the bin part of the lane, and the first match wins.
		for (AbstractXpsYardSection yardSection : tzBlockSections) {
			String columnName = yardSection.getCoordinateName(inEquipBasicLengthEnum); // where the lane is
            String sectionName = yardSection.getBinName(inEquipBasicLengthEnum); // where the container is: bin and tier
			
			if(compareLaneToSectionColumnName(trimmedTzLane,columnName)){
				return sectionName;
			}
			
			if (sectionName.equals(trimmedTzLane)){ // try with the full name (bin and tier)
				return sectionName;
			}
			
			String binName = StorageIndex.getBinNameForSlot(trimmedTzLane); // try with the bin name if only bin is provided
			if (sectionName.equals(binName)) {
				return sectionName;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Could not find section for lane %s in %s", inTZLane, inTzBlock.toString()));
		}
		return "";
	}



	private boolean compareLaneToSectionColumnName(@NotNull final String inTZLane, @NotNull final String columnName) {
		try{
			// Numeric lanes are compared as numbers, so "05" matches column "5". If either value
			// is not a number, they are compared as text ignoring case.
			int lane = Integer.parseInt(inTZLane);
			int col = Integer.parseInt(columnName);

			return lane==col;
		}catch (NumberFormatException e){
			return columnName.equalsIgnoreCase(inTZLane);
		}
	}

	/**
	 * @return a List of the Candidate CARMG Transferzone block names associated
	 * with given ASC block
	 */
	@NotNull
	public List<String> getCandidateCarmgTzBlockName(@NotNull WorkInstructionMoveKind inMoveKindEnum,
													 @NotNull IXpsYardBlock inAscBlock) {
			// Only protected-bin blocks are treated as ASC blocks; any other block gives no
			// candidates.
			if(!inAscBlock.isProtectedBin()){
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Given block >%s< is not an ASC block", inAscBlock.getBlockName()));
				}
				return Collections.emptyList();
			}


			List<IXpsYardBlock> allAscTzBlocks = getAllTransferZones(inAscBlock);

			Collection<IXpsYardBlock> carmgTzBlocks = filterSideTzBlocks(allAscTzBlocks);

			return getMoveKindAllowedTzBlockNames(inMoveKindEnum, carmgTzBlocks);

	}

	/**
	 * @return the Preferred Carmg Transferzone block name associated withgiven ASC block
	 */
	@Nullable
	public String getPreferredCarmgTzBlockName(@NotNull WorkInstructionMoveKind inMoveKindEnum,
											   @NotNull IXpsYardBlock inAscBlock) {
		if(!inAscBlock.isProtectedBin()){
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Given block >%s< is not an ASC block", inAscBlock.getBlockName()));
			}
			return null;
		}

		List<IXpsYardBlock> allAscTzBlocks = getAllTransferZones(inAscBlock);

		Collection<IXpsYardBlock> carmgTzBlocks = filterSideTzBlocks(allAscTzBlocks);

		return getMoveKindPreferredTZBlockName(inMoveKindEnum, carmgTzBlocks);
	}

	@NotNull
	public List<String> getAllAllowedCarmgTzBlockName(@NotNull WorkInstructionMoveKind inMoveKindEnum,
													  @NotNull IXpsYardBlock inAscBlock) {
		// If no candidate allows the move kind, the preferred block is used instead; this may be
		// the default low block, which does not have to allow the move kind.
		List<String> allowedTzBlocks = getCandidateCarmgTzBlockName(inMoveKindEnum, inAscBlock);
		if(allowedTzBlocks.isEmpty()){
			String preferredBlock = getPreferredCarmgTzBlockName(inMoveKindEnum, inAscBlock);
			if(preferredBlock != null){
				// This adds to the list returned above, which can be the immutable empty list, so
				// the add can throw UnsupportedOperationException.
				allowedTzBlocks.add(preferredBlock);
			}
		}

		return allowedTzBlocks;
	}

	/**
	 * @return the list of Movekind allowed block names.
     */
	@NotNull
	private List<String> getMoveKindAllowedTzBlockNames(@NotNull WorkInstructionMoveKind inMoveKindEnum,
                                                        @NotNull Collection<IXpsYardBlock> inCarmgTzBlocks) {

		if (inCarmgTzBlocks.isEmpty()) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("No CARMG TZ blocks. Can't find any candidate TZ blocks.");
			}
			return Collections.emptyList();
		} else {
			List<String> tzBlocks = new ArrayList<String>();
			for (IXpsYardBlock xpsYardBlock : inCarmgTzBlocks){
				boolean moveKindAllowed = isMovekindAllowedInBlock(xpsYardBlock, inMoveKindEnum);
				if (moveKindAllowed) {
					tzBlocks.add(xpsYardBlock.getBlockName());
				}
			}
			return tzBlocks;
		}
	}

	/**
	 * @return the collection of Side TZ blocks.
	 */
	private Collection<IXpsYardBlock> filterSideTzBlocks(@NotNull List<IXpsYardBlock> inAllAscTzBlocks) {

		// This is a live filtered view of the source list and not a copy.
		Collection<IXpsYardBlock> carmgTzBlocks = Collections2.filter(inAllAscTzBlocks, new Predicate<IXpsYardBlock>() {
            @Override
            public boolean apply(IXpsYardBlock inIXpsYardBlock) {
                return inIXpsYardBlock.getBlockType() == 19;
            }
        });
		return carmgTzBlocks;
	}

	/**
	 * @return the XpsYardBlock whose name starts the CHE location
	 */
	@Nullable
	private IXpsYardBlock filterSideTZBlockByCheLocation(@NotNull List<IXpsYardBlock> inIXpsYardBlocks,
														 @Nullable String inCheBlock) {
		if(StringUtils.isBlank(inCheBlock)){
			LOGGER.debug("Cannot find the associated block because the che block is null or blank");
			return  null;
		}
		for (IXpsYardBlock xpsYardBlock : inIXpsYardBlocks) {
			if(xpsYardBlock == null){
				LOGGER.error(String.format("Associated yard block is null skipping"));
				continue;
			}
			// The match is by name prefix, so when one block name is a prefix of another, the
			// block listed first wins.
			if (inCheBlock.startsWith(xpsYardBlock.getBlockName())) {
				return  xpsYardBlock;
			}
		}
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug(String.format("Did not find an associated yard block for %s", inCheBlock));
		}
		return null;
	}

	/**
	 * @param inAscBlock, ASC protected block
	 * @return all the TZs associated with given ASC protected block
     */
	@NotNull
	public List<IXpsYardBlock> getAllTransferZones(IXpsYardBlock inAscBlock) {
		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		if(xpsYardModel == null){
			LOGGER.error("Unable to get YardModel from Storage");
			return Collections.emptyList();
		}

		IXpsTransferZoneAssociationManager xpsTransferZoneAssociationManager = xpsYardModel.getTZAssociationManager();
		return xpsTransferZoneAssociationManager.getAssociatedTransferZoneBlocks(inAscBlock, xpsYardModel);
	}

	/**
	 * @return the Preferred Movekind allowed block name.
	 */
	@Nullable
	private String getMoveKindPreferredTZBlockName(@NotNull WorkInstructionMoveKind inMoveKindEnum,
												   @NotNull Collection<IXpsYardBlock> inCarmgTzBlocks) {

		if (inCarmgTzBlocks.isEmpty()) {

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("No CARMG TZ blocks. Can't find any candidate TZ blocks.");
			}
			return null;

		} else {

			for (IXpsYardBlock xpsYardBlock : inCarmgTzBlocks){

				boolean moveKindAllowed = isMovekindAllowedInBlock(xpsYardBlock, inMoveKindEnum);

				if (moveKindAllowed) {
					if(LOGGER.isInfoEnabled()){
						LOGGER.info(String.format("Selected CARMG TZ zone  >%s<", xpsYardBlock.getBlockName()));
					}

					return xpsYardBlock.getBlockName();
				}
			}

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Can not find preferred CARMG TZ zone, trying to get the default one...");
			}

			IXpsYardBlock xpsYardBlock = getDefaultPreferredTZ(inCarmgTzBlocks);

			if (xpsYardBlock != null) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Using default CARMG TZ block >%s<", xpsYardBlock.getBlockName()));
				}
				return xpsYardBlock.getBlockName();
			}
		}

		return null;
	}

	/**
	 * @return true if the movekind exists in the allowed movekind table.
	 */
	public boolean isMovekindAllowedInBlock(@NotNull IXpsYardBlock inTransferZoneBlock,
                                            @NotNull WorkInstructionMoveKind inMoveKindEnum) {
		List<IXpsYardSection> tZsections = ((AbstractXpsYardBlock) inTransferZoneBlock).getSections();

		for (IXpsYardSection yardSection : tZsections) {

			List<AbstractXpsYardStack> stacks = ((AbstractXpsYardSection) yardSection).getStacks();

			for (AbstractXpsYardStack xpsYardStack : stacks) {
				/*
					Get the slot work position for the bin
				 */
				String slot = xpsYardStack.getBinName(EquipBasicLengthEnum.BASIC20);
				// A block allows a move kind when any 20-foot stack bin in any of its sections has
				// an allowing entry.
				if (StringUtils.isNotEmpty(slot)) {
					if (isMoveKindAllowed(slot, inMoveKindEnum)) {
						return true;
					}
				}
			}

       }

		return false;
	}

	public boolean isMoveKindAllowed(@NotNull final String inSlot, @NotNull final WorkInstructionMoveKind inMoveKind) {

		IMoveKindAllowedMapper moveKindAllowedMapper = _context.getMoveKindAllowedMapper();
		MoveKindAllowed moveKindAllowed = moveKindAllowedMapper
				.getFirstByFilter(new IDomainObjectFilter<MoveKindAllowed>() {
					@Override
					public boolean accept(@NotNull MoveKindAllowed inCandidate) {

						// Only entries for this exact bin name are accepted, and the first one
						// that allows the move kind decides the result.
						if (!inSlot.equals(inCandidate.getBinName())) {
							return false;
						}
						return inCandidate.getMoveKindAllowedFor(inMoveKind);
					}
				});

		return moveKindAllowed != null;
	}

	/**
	 * @return the default preferred CARMG TZ
	 */
	@Nullable
	private IXpsYardBlock getDefaultPreferredTZ(@NotNull Collection<IXpsYardBlock> inCarmgTzBlocks) {

		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		if (xpsYardModel == null) {
			LOGGER.error("Can not find the yard model.");
			return null;
		}
		IXpsTransferZoneAssociationManager xpsTransferZoneAssociationManager = xpsYardModel.getTZAssociationManager();

		for (IXpsYardBlock xpsYardBlock : inCarmgTzBlocks) {
			IXpsTransferZoneAssociation xpsTransferZoneAssociation = xpsTransferZoneAssociationManager.getRecord(xpsYardBlock);
			if (xpsTransferZoneAssociation == null) {
				LOGGER.error(String.format("Associated Transfer zone for %s is null", xpsYardBlock));
				continue;
			}
			// The first associated block that is not marked high is taken as the default; blocks
			// without an association record are skipped.
			if (!xpsTransferZoneAssociation.isHigh()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Using block >%s< as a default transfer Zone", xpsTransferZoneAssociation.getTZBlock()));
				}
				return xpsYardBlock;
			}
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Can not find the default preferred CARMG TZ zone among >%s<", inCarmgTzBlocks.
					toString()));
		}
		return null;
	}

	/**
	 * @return true if men are working in any of the sections of the given block
	 */
	public boolean areMenWorking(String inBlock) {

		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		if (xpsYardModel == null){
			LOGGER.error("Can not find the yard model.");
			return false;
		}

		final IXpsYardBlock xpsYardBlock = xpsYardModel.getYardBlock(inBlock);

		if (xpsYardBlock == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Can not resolve yard block for given block name %s", inBlock));
			}
			return false;
		}
		return areMenWorkingInBlock((AbstractXpsYardBlock) xpsYardBlock);
	}


	/**
	 * @return true if men are working in any of the sections of the given block
	 */
	public boolean areMenWorkingInBlock(@NotNull final AbstractXpsYardBlock inXpsYardBlock){

		final List<IXpsYardSection> xpsYardSection = inXpsYardBlock.getSections();

		final StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);

		// The first section with men working ends the search, and a single StackStatusHandler is
		// shared across all sections.
		return Iterables.any(xpsYardSection, new Predicate<IXpsYardSection>() {
			@Override
			public boolean apply(IXpsYardSection inXpsYardSection) {
				return areMenWorkingInSection(stackStatusHandler, (AbstractXpsYardSection)inXpsYardSection);
			}
		});

	}

	/**
	 * @return true if any of the sections of the block is temporarily blocked
	 */
	public boolean isBlockBlockedTemporarily(@NotNull final AbstractXpsYardBlock inXpsYardBlock){
		final List<IXpsYardSection> xpsYardSection = inXpsYardBlock.getSections();

		final StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);

		return Iterables.any(xpsYardSection, new Predicate<IXpsYardSection>() {
			@Override
			public boolean apply(IXpsYardSection inXpsYardSection) {
				return isSectionBlockedTemporarily(stackStatusHandler, (AbstractXpsYardSection)inXpsYardSection);
			}
		});
	}

	/**
	 * @return true if men are working in any of the stacks of the given section
	 */
	public boolean areMenWorkingInSection(@NotNull final AbstractXpsYardSection inXpsYardSection){
		final StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);
		return areMenWorkingInSection(stackStatusHandler, inXpsYardSection);
	}

	/**
	 * @return true if men are working in any of the stacks
	 */
	private boolean areMenWorkingInSection(@NotNull final StackStatusHandler inStackStatusHandler,
										   @NotNull final AbstractXpsYardSection inXpsYardSection){
		final List<IXpsYardStack> xpsYardStack = inXpsYardSection.getStacks();

		return Iterables.any(xpsYardStack, new Predicate<IXpsYardStack>() {
			@Override
			public boolean apply(IXpsYardStack inIXpsYardStack) {
				return inStackStatusHandler.areMenWorking(inIXpsYardStack);
			}
		});
	}

	/**
	 * @return true if any of the stacks of the given section is temporarily blocked
	 */
	public boolean isSectionBlockedTemporarily(@NotNull final AbstractXpsYardSection inXpsYardSection){
		final StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);
		return isSectionBlockedTemporarily(stackStatusHandler, inXpsYardSection);
	}


	/**
	 * @return true if any of the stack are temporarily blocked
	 */
	private boolean isSectionBlockedTemporarily(@NotNull final StackStatusHandler inStackStatusHandler,
												@NotNull final AbstractXpsYardSection inXpsYardSection){
		final List<IXpsYardStack> xpsYardStack = inXpsYardSection.getStacks();

		return Iterables.any(xpsYardStack, new Predicate<IXpsYardStack>() {
			@Override
			public boolean apply(IXpsYardStack inIXpsYardStack) {
				return inStackStatusHandler.isBlockedTemporarily(inIXpsYardStack);
			}
		});
	}

	/**
	 * Adds Tier if required to the slot
	 *
	 * @param inLocSlot     loc slot, must not be <code>null</code>.
	 * @param inUnit        the unit, may be <code>null</code>.
	 * @return the slot, with the tier appended or replaced where required
	 */
	@NotNull
	public String getAppendedTierRequired(@NotNull String inLocSlot, @Nullable IUnit inUnit) throws Ecn4Exception {

		// A slot that matches the no-slot pattern has no bin, so it is returned as it is before
		// any yard lookup.
		Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inLocSlot);
		if (m.matches()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("The inlocSlot is NO_SLOT and hence has no appended tier");
			}
			return inLocSlot;
		}

		// Rail car slots carry their own tier, so they must be returned before the yard bin
		// lookup.
		if (isValidRailCarSlot(inLocSlot)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("The inlocSlot is a RAIL slot and has an embedded tier");
			}
			return inLocSlot;
		}

		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		// The yard model is assumed to be present here; if assertions are disabled and it is
		// missing, the next line throws a NullPointerException.
		assert (theYard != null);
		 IXpsYardBin bin = theYard.getBinFromSlot(inLocSlot);
		if (bin == null) {
			LOGGER.warn(String.format("Invalid loc slot: >%s< bin is null", inLocSlot));
			return inLocSlot;
		}
		 IXpsYardBlock block = bin.getBlock();
		if (block == null) {
			LOGGER.warn(String.format("Invalid loc slot: >%s< the block is null", inLocSlot));
			return inLocSlot;
		}

		// Only a stack block whose bin is an XpsYardStack has tiers to count; every other bin
		// keeps the slot unchanged.
		if (!(block instanceof XpsStackBlock)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s is not a XpsStackBlock so has no appended tier", block));
			}
			return inLocSlot;
		}

		if (!(bin instanceof XpsYardStack)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s is not a XpsYardStack so has no appended tier", bin));
			}
			return inLocSlot;
		}
		 XpsYardStack stack = (XpsYardStack)bin;


		int currTier = getCurrentTier(inLocSlot, stack, inUnit);

		 String tierName = block.getConvertedTierName(currTier);

		 String tierInLocSlot = XpsYardModel.getTierNameForSlot(inLocSlot);
		 AreaType areaType = AreaType.forLocType(AbstractXpsYardBin.LOC_TYPE_YARD, inLocSlot, _context);

		// A tiered yard area whose slot has no tier gets the computed tier appended, for example a
		// bin "A01" with tier name "3" becomes "A01.3"; this check runs before the PDS_TRT
		// parameter is read, so it applies whatever that parameter says.
		if (StringUtils.isBlank(tierInLocSlot) && AbstractXmlRdtFormHandler.ALL_YARD_TIERED_AREAS.contains(areaType)) {
			String returnSlot = String.format("%s.%s", inLocSlot, tierName);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Replacing the ppos of %s with %s", inLocSlot, returnSlot));
			}
			return returnSlot;
		}

		 SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
		final boolean pdsTRT = Ecn4Util.toPrimitiveDefaultFalse(sharedParameterHandler.getEcParameterAsBoolean(EcParameter.PDS_TRT));

		/*
		 * Tiered area without PDS_TRT: the tier in the slot is replaced by the computed one
		 */
		if (AbstractXmlRdtFormHandler.ALL_YARD_TIERED_AREAS.contains(areaType) && !pdsTRT) {
			// Without PDS_TRT, a tier already in the slot is dropped and the computed tier is put
			// in its place.
			String binName = XpsYardModel.getBinNameForSlot(inLocSlot);
			String returnSlot = String.format("%s.%s", binName, tierName);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Replacing the ppos of %s with %s", inLocSlot, returnSlot));
			}
			return returnSlot;
		}

		// Both branches return the slot unchanged; the split only decides whether the non-tiered
		// area is logged.
		if (!AbstractXmlRdtFormHandler.ALL_YARD_TIERED_AREAS.contains(areaType)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("The inlocSlot of %s is of type %s and hence has no appended tier", inLocSlot,
						areaType));
			}
			return inLocSlot;
		} else {
			return inLocSlot;
		}
	}

	private int getCurrentTier(@NotNull String inLocSlot, @NotNull XpsYardStack inStack, @Nullable IUnit inUnit) {

		// Don't count the tier holding the unit itself
		IPositionable existingPositionable = null;
		if (inUnit != null) {
			// Only a container is matched against the stowed tiers, because the iterator walks
			// Container contents only.
			existingPositionable = inUnit.isAContainer() ? (IPositionable)inUnit : null;
		}

		int currTier = 0;
		StowedTierIterator upwardIterator = StowedTierIterator.createUpwardIterator(inStack, Container.class,
				_context);
		while (upwardIterator.hasUp()) {
			StowedTier stowedTier = upwardIterator.up();
			List<IPositionable> contents = stowedTier.getContents();
			// A tier holding only the unit being placed is not counted, so a drop back onto the
			// unit's own lift position yields the tier it already holds rather than the tier above
			// it.
			if (contentsMatchExistingPositionable(contents, existingPositionable)){

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Don't increment the tier because %s is present in this tier",
							existingPositionable.toLogString()));
				}
			} else {
				// Empty tiers are skipped, so a gap in the stack does not raise the computed tier.
				if (!contents.isEmpty()) {
					currTier++;
				}
			}
		}

		// When the count of occupied tiers equals the stack's last tier the stack is full, so the
		// returned tier is one lower; for a stack whose last tier is 4 with 4 occupied tiers, this
		// returns 3 instead of 4.
		if (currTier == inStack.getLastTier()) {
			LOGGER.warn(String.format("The slot %s is full of containers size %d", inLocSlot, currTier));
			return currTier - 1;
		} else {
			return currTier;
		}
	}

	private  boolean contentsMatchExistingPositionable(@NotNull List<IPositionable> inContents,
														@Nullable IPositionable inExistingPositionable) {
		// A null positionable never matches, so every non-empty tier is counted; this is the case
		// for a null unit and for a unit that is not a container.
		if (inExistingPositionable == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("The existing positionable was not matched because it was a TBD unit");
			}
			return false;
		}
		// A tier with more than one item never counts as the unit's own tier, even if the unit is
		// one of those items.
		if (inContents.size() > 1) {
			return false;
		}
		for (IPositionable content : inContents) {
			if (content.equalsByKey(inExistingPositionable)) {
				if  (LOGGER.isInfoEnabled()){
					LOGGER.info(String.format("Probably a drop to the same location as the lift for unit in location >%s<",
							inExistingPositionable.getLocSlot()));
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * Gets the Car by ID.
	 *
	 * @param inCarId the car ID, must not be <code>null</code>.
	 * @return a Car or <code>null</code> if not found
	 */
	@Nullable
	public Car getCarByID(@NotNull final String inCarId) {
		Indexer<Car, CarNaturalKey> keyIndexer = (Indexer<Car, CarNaturalKey>)_context.getIndexer(CarNaturalKeyIndexer.NAME);
		List<Car> carList = keyIndexer.getDomainObjects(CarNaturalKey.get(inCarId));
		if (carList.isEmpty()) {
			LOGGER.warn(String.format("Did not find any Car for carId %s", inCarId));
			return null;
		}
		// When several cars share the ID, the first car not yet delivered is returned; if all of
		// them are delivered, the first one in the list is returned.
		if (carList.size() > 1) {
			for (Car car : carList) {
				if (car.getDelivered()) {
					if (LOGGER.isDebugEnabled()){
						LOGGER.debug(String.format(" Skipping %s, as it was delivered", car.toLogString()));
					}
					continue;
				} else {
					return car;
				}
			}
		}
		return carList.get(0);    // Only one car, or all of them have been delivered
	}

	/**
	 * Gets the Rail Car containing the location of the slot supplied.
	 *
	 * @param inSlot to get the Rail Car from, must not be <code>null</code>.
	 * @return a Rail Car or <code>null</code> if it didn't contain the slot
	 */
	@Nullable
	public Car getRailCar(@NotNull final String inSlot) {
		if (EcOperations.NO_SLOT_PATTERN.matcher(inSlot).matches()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Location slot >%s< matches no slot - not a rail car position", inSlot));
			}
			return null;
		}

		String carName = CarHandler.getCarNameFromLocSlot(inSlot);
		if (StringUtils.isBlank(carName)) {
			LOGGER.warn(String.format("Could not find car at slot %s.", inSlot));
			return null;
		}

		return getCarByID(carName);
	}

	/**
	 * Checks if the string for position referrs to an actual car or not
	 *
	 * @param inSlot to get the Rail Car from, must not be <code>null</code>.
	 * @return true if a Rail Car was found for the slot
	 */
	public boolean isValidRailCarSlot(@NotNull final String inSlot) {
		// Any slot from which a car name is taken and found in the car index counts as a rail car
		// slot.
		ICar car = getRailCar(inSlot);
		return car != null;
	}

	/**
	 * Gets a count of every rail car
	 *
	 * @return a count of all rail cars
	 */
	public int getAllRailCarCount() {
		return _context.getCarMapper().getSize();
	}

	public boolean isBinApron(@NotNull final String inLocSlot) {
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		// As in getAppendedTierRequired, a missing yard model is not handled and the following
		// lookup fails.
		assert (theYard != null);
		 IXpsYardBin binToLoad = theYard.getBin(inLocSlot);
		return isBinApron(binToLoad);
	}

	/**
	 * Indicates whether given bin is an apron bin
	 */
	public boolean isBinApron(@Nullable IXpsYardBin inBin) {
		// Only logical blocks can be apron or ramp bins; a null bin also returns false here.
		if (!(inBin instanceof XpsLogicalBlock)){
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Divert to apron %s is not a logical block", inBin));
			}
			return false;
		}

		 final XpsLogicalBlock lBlock = (XpsLogicalBlock)inBin;
		final boolean isAnApronBin = XpsLogicalBlockPurpose.APRON.getName().equals(lBlock.getLogicalBlockPurpose());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Divert to Apron, comparing >%s< to >%s<  %s", XpsLogicalBlockPurpose.APRON,
					lBlock.getLogicalBlockPurpose(), isAnApronBin ? "matches" : "does not match"));
		}
		return isAnApronBin;
	}

	/**
	 * Indicates whether given bin is ramp bin
	 */
	public boolean isBinRamp(@Nullable IXpsYardBin inBin) {
		if (!(inBin instanceof XpsLogicalBlock)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Divert to RAMP %s is not a logical block", inBin));
			}
			return false;
		}

		final XpsLogicalBlock lBlock = (XpsLogicalBlock) inBin;
		final boolean isARampBin = XpsLogicalBlockPurpose.RAMP.getName().equals(lBlock.getLogicalBlockPurpose());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Divert to RAMP, comparing >%s< to >%s<  %s", XpsLogicalBlockPurpose.RAMP,
					lBlock.getLogicalBlockPurpose(), isARampBin ? "matches" : "does not match"));
		}
		return isARampBin;
	}

	public boolean isBinRamp(@NotNull final String inLocSlot) {
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because the yard model could not be found", inLocSlot));
			return false;
		}
		 IXpsYardBin bin = theYard.getBin(inLocSlot);
		if (bin == null) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Assuming that position %s is NOT a valid yard spot as Bin could not be found", inLocSlot));
			}
			return false;
		}
		return isBinRamp(bin);

	}
	/**
	 * @param inPPOs, locSlot
	 * @param inContext the context
	 * @return if it has tier removes tier else returns the same locSlot
     */
	@NotNull
	public static String removeTierIfWheeledOrCARMGZTransferZone(@NotNull final String inPPOs,
                                                                 @NotNull final IEcn4Context inContext) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("check the position %s for tier information and for CARMG block", inPPOs));
		}

		IXpsYardBin locSlotBin = Ecn4Util.getBinFromSlot(inPPOs, inContext);
		if(locSlotBin == null) {
			//no bin found for given pos
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Unable to resolve bin from location %s", inPPOs));
			}

			return inPPOs;
		}

		if (locSlotBin instanceof XpsYardStack) {
			XpsYardStack xpsYardStack = (XpsYardStack) locSlotBin;
			IXpsYardBlock block = xpsYardStack.getBlock();

			if(block == null){
				//block not found for given pos
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug(String.format("Unable to resolve block from bin %s", locSlotBin));
				}
				return inPPOs;
			}

			// The tier is stripped only from slots in wheeled or yard transfer zone blocks that
			// are stacks and that carry a tier, for example "TZ1.2" becomes "TZ1". Every other
			// slot is returned unchanged.
			if(!block.isWheeledOrYardTransTZ()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("  block type %s for the bin %s is not wheeled and CARMG transferzone ",
							block.getBlockType(), locSlotBin));
				}

				// Block is not Wheeled type
				return inPPOs;
			}

			boolean isTieredLocSlot = XpsYardModel.hasTier(inPPOs);
			if (isTieredLocSlot == false) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(" tier information is not found in the bin %s  ", inPPOs));
				}

				return inPPOs;
			}

			String locSlotBinName = StorageIndex.getBinNameForSlot(inPPOs);
			if (StringUtils.isBlank(locSlotBinName)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("locSlotBinName %s found invalid", block.getBlockName()));
				}
				return inPPOs;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("block type %s block %s is transferZone block has tier",
						block.getBlockType(), block.getBlockName()));
			}

			return locSlotBinName;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Unable to resolve stack from bin %s", locSlotBin));
		}

		return inPPOs;
	}


	private static final Logger LOGGER = Logger.getLogger(PositionableHandler.class);
}
