package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.model.api.ICarmgTZDecker;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CarmgTZDecker implements ICarmgTZDecker {

  public CarmgTZDecker(@NotNull IEcn4Context inContext) {

    _context = inContext;

    IXpsYardModel yard = inContext.getStorageIndexManager().getYardModel();

    if (yard == null) {
      throw new IllegalArgumentException("Can not create a decker with a null yard");
    }

    _theYard = yard;

  }

  /**
   * Find the equivalent slots in the transferZone to the equipment position in the CARMG
   * 
   * @param inTZBlock
   *          - The block number of the tranfer zone
   * @param inCARMGPPoses
   *          - the cont position within the CARMG block
   * @param inBasicLength
   *          - Equipment basic length (20/38 ect)
   * @return - a list of DouublevValue with the equivalent slot and the row index for each slot
   */
  @NotNull
  private List<DoubleValue<String, Integer>> findRawSlotsInCARMGTZ(@NotNull String inTZBlock,
                                                                   @NotNull List<String> inCARMGPPoses,
                                                                   @NotNull EquipBasicLengthEnum inBasicLength) {

    IXpsYardBlock tzBlock = getTzBlockFromBlockString(inTZBlock);

    if (tzBlock == null) {
      // Block is invalid or is not a TZ
      return ImmutableList.copyOf(Iterables.transform(inCARMGPPoses,
          new Function<String, DoubleValue<String, Integer>>() {

            @Override
            public DoubleValue<String, Integer> apply(@Nullable String inCARMGPos) {
              //There is no need to figure the real row index at this stage
              return new DoubleValue<String, Integer>(inCARMGPos, 0);
            }

          }));

    }

    // The cast cannot fail because getTzBlockFromBlockString returns only XpsTransferZoneBlock
    // instances or null.
    final XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock)tzBlock;
    final List<AbstractXpsYardSection> tzBlockSections = xpsTransferZoneBlock.getSections();

    final String invalidSlotTag = "InvalidSlotTag";
    List<DoubleValue<String, Integer>> unFilteredListOfSlotsAndRows =
        ImmutableList.copyOf(Iterables.transform(inCARMGPPoses,
            new Function<String, DoubleValue<String, Integer>>() {

              @Override
              public DoubleValue<String, Integer> apply(@Nullable String inCARMGPpos) {
                //In order to make this robust each slot is checked to see it is part of the yard TZ block
                if (!isTZBlockForCARMGBlock(tzBlock, inCARMGPpos)) {
                  //We have to return something and so return an invalid slot marker that this code looks for
                  if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String
                        .format("The CARMG PPOS %s is not for that block equivalent position in the TZ cannot be found",
                            inCARMGPpos));
                  }
                  // The marker is filtered out after the transform. The result therefore holds
                  // only positions that resolved, and may be shorter than the input or empty.
                  return new DoubleValue<String, Integer>(invalidSlotTag, 0);
                }
                int carmgRowIndex = getSectionRowIndex(inCARMGPpos);
                // Row 0 is rejected along with FAILED_ROW, so a CARMG position in row 0 never maps
                // to a TZ slot.
                if (carmgRowIndex != 0 && carmgRowIndex != FAILED_ROW) {
                  int carmgOffsetRowIndex = carmgRowIndex;
                  // Try each candidate row in turn until a matching TZ section is found
                  int[] rowIndexToUse = {carmgOffsetRowIndex, carmgRowIndex} ;
                  for(int rowIndex :  rowIndexToUse ){                   
                    IXpsYardSection sectionInTZ = getSectionInTzBlockBasedOnRow(rowIndex);
                    if (sectionInTZ != null) {
                      return new DoubleValue<String, Integer>(sectionInTZ.getUiFullPosition(inBasicLength), rowIndex);
                    } 
                  }
                  
                  return new DoubleValue<String, Integer>(invalidSlotTag, 0);

                } else {
                  if (LOGGER.isDebugEnabled()) {
                    LOGGER
                        .debug(String
                            .format("The section row index for %s in invalid and therefor an equivalent position in the TZ cannot be found",
                                inCARMGPpos));
                  }
                }
                return new DoubleValue<String, Integer>(invalidSlotTag, 0);
              }

              @Nullable
              private IXpsYardSection getSectionInTzBlockBasedOnRow(final int inCarmgRowIndex) {

                Optional<AbstractXpsYardSection> foundBlock =
                    Iterables.tryFind(tzBlockSections, new Predicate<AbstractXpsYardSection>() {

                      @Override
                      public boolean apply(@NotNull AbstractXpsYardSection inTZBlockSection) {
                        int tzRowIndex = inTZBlockSection.getSectionRowIndex();
                        return tzRowIndex == inCarmgRowIndex;
                      }
                    });

                if (!foundBlock.isPresent()) {
                  if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Could not find section for row index %d", inCarmgRowIndex));
                  }
                  return null;
                }
                return foundBlock.get();

              }
            }));

    // The order of the input positions is kept, and the later lift-off sort reorders by row only.
    List<DoubleValue<String, Integer>> filteredData =
        ImmutableList.copyOf(Iterables.filter(unFilteredListOfSlotsAndRows,
            new Predicate<DoubleValue<String, Integer>>() {

              @Override
              public boolean apply(@NotNull DoubleValue<String, Integer> inInput) {
                String slotString = inInput.getFirst();
                return !invalidSlotTag.equals(slotString);
              }
            }));
    return filteredData;
  }

  /**
   * Find either the next (by row) slot in the transfer zone or the previous (by row) slot in the transfer zone.
   * The adjacent slot is checked that it is in the block. Whether it is before or after depends on the flow
   * of traffic
   * @param inTPSlot The current slot for which the adjacent needs to be found
   */
  @Override
  @NotNull
  public String findAdjacentSlotInCARMGTP(@NotNull String inTPSlot, boolean inIsBeforeCurrentSlot) {

    String tpSlotBinName = StorageIndex.getBinNameForSlot(inTPSlot);
    IXpsYardBin tzbin = _theYard.getBinFromSlot(tpSlotBinName);

    if (!(tzbin instanceof XpsYardStack)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The tz bin for %s is %s and is not valid.", inTPSlot, tzbin));
      }
      return inTPSlot;
    }

    IXpsYardBlock tzBlock = tzbin.getBlock();

    if (tzBlock == null) {
      LOGGER.error(String.format("No tzBlock can be found from %s", inTPSlot));
      return inTPSlot;
    }
    boolean isAscending = getTrafficFlow(tzBlock);
    // XOR flips the direction when the wanted slot lies before the current one. Ascending flow and
    // "after" gives next. Ascending and "before" gives previous. Descending flow inverts both.
    boolean getNextSlot = isAscending ^ inIsBeforeCurrentSlot; // Either get the next, the previous
                                                               // depending on the traffic flow and
                                                               // if the adjacent is before

    XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock)tzBlock;
    final List<AbstractXpsYardSection> tzBlockSections = xpsTransferZoneBlock.getSections();

    String currentLocSlot = "";
    String previousLocSlot = "";

    for (AbstractXpsYardSection abstractXpsYardSection : tzBlockSections) {
      String nextLocSlot = abstractXpsYardSection.getUiFullPosition(EquipBasicLengthEnum.BASIC20);

      // The loop is one step behind the sections. currentLocSlot is the section before
      // nextLocSlot, so when currentLocSlot matches, previousLocSlot and nextLocSlot are its two
      // neighbours. The match is a prefix test, so the input may be a bin name without the length
      // suffix.
      if (currentLocSlot.startsWith(inTPSlot)) {
        return getReturnSlot(inTPSlot, getNextSlot, previousLocSlot, nextLocSlot);
      }
      // On the first iteration currentLocSlot is "", so a match cannot occur until at least one
      // section has been read. The first section therefore gets a blank previous slot.
      previousLocSlot = currentLocSlot;
      currentLocSlot = nextLocSlot;

    }

    // Handles a match on the last section, whose next neighbour is blank. The check below only
    // runs when no section matched and the empty nextLocSlot is tested with startsWith. That test
    // is true only when inTPSlot itself is empty.
    String nextLocSlot = "";
    if (currentLocSlot.startsWith(inTPSlot)) {
      return getReturnSlot(inTPSlot, getNextSlot, previousLocSlot, nextLocSlot);
    }

    // Check if Adjacent slot above the TZ block specified
    if (nextLocSlot.startsWith(inTPSlot)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Adjacent %s slot for %s is above the TZ range using blank slot",
            (getNextSlot ? "next" : "Previous"), inTPSlot));
      }
      return "";
    }

    LOGGER.error(String.format("Could not find adjacent slot to %s using inTPSlot", inTPSlot));
    return inTPSlot;

  }

  /**
   * Pick the next or the previous slot; a blank slot means there is no adjacent slot in that direction
   */
  @NotNull
  private String getReturnSlot(@NotNull String inTPSlot,
                               boolean inGetNextSlot,
                               @NotNull String inPreviousLocSlot,
                               @NotNull String inNextLocSlot) {
    String returnSlot = (inGetNextSlot) ? inNextLocSlot : inPreviousLocSlot;
    if (returnSlot.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Adjacent %s slot for %s is below the TZ range using blank slot",
            (inGetNextSlot ? "next" : "Previous"), inTPSlot));
      }
    }
    return returnSlot;
  }

  /**
   * Find the equivalent slot in the transferZone to the equipment position in the CARMG
   * 
   * @param inTZ
   *          - The block number of the tranfer zone
   * @param inCARMGPpos
   *          - the cont position within the CARMG block
   * @param inBasicLength
   *          - Equipment basic length (20/38 ect)
   * @return - A slot tag inside of the transferZone
   */
  @NotNull
  @Override
  public String findSlotInCARMGTZ(@NotNull String inTZ,
                                  @NotNull String inCARMGPpos,
                                  @NotNull EquipBasicLengthEnum inBasicLength) {

    DoubleValue<List<String>, Boolean> foundSlotData =
        findSlotsInCARMGTZ(inTZ, Arrays.asList(inCARMGPpos), inBasicLength, true);
    List<String> listOfSlots = foundSlotData.getFirst();

    // Callers compare the returned value with the CARMG position to detect failure, so every
    // failure path returns inCARMGPpos unchanged.
    if (listOfSlots == null) {
      LOGGER.error(String.format("Error finding slot for %s", inCARMGPpos));
      return inCARMGPpos;
    } else if (listOfSlots.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("No Slots found for  %s", inCARMGPpos));
      }
      return inCARMGPpos;
    } else {
      String firstSlot = listOfSlots.get(0);
      // More than one slot should not happen for a single position. If it does, the first slot by
      // lift-off merge order is used and an error is logged.
      if (listOfSlots.size() > 1) {
        LOGGER.error(String.format("Found more than one slot %s for position %s taking the 1st slot %s", listOfSlots,
            inCARMGPpos, firstSlot));
        return firstSlot;
      }
      if (LOGGER.isDebugEnabled()) {
        String message = String.format("Found TZ position %s for tz >%s< and PPOS %s", firstSlot, inTZ, inCARMGPpos);
        LOGGER.debug(message);
      }
      return firstSlot;
    }

  }

  /**
   * Find the equivalent slots in the transferZone to the equipment position in the CARMG
   * 
   * @param inTZBlockName
   *          - the block number of the tranfer zone
   * @param inCARMGPos
   *          - List of positions to find slots for
   * @return - Pair of the slot list and a boolean to indicate if an error occurred
   */
  @NotNull
  @Override
  public DoubleValue<List<String>, Boolean> findSlotsInCARMGTZ(@NotNull String inTZBlockName,
                                                               @NotNull List<String> inCARMGPos,
                                                               @NotNull EquipBasicLengthEnum inEquipLength,
                                                               boolean inIsInbound) {
    List<DoubleValue<String, Integer>> slotData =
        findRawSlotsInCARMGTZ(inTZBlockName, inCARMGPos, inEquipLength);

    //If there are no slots this is put into data error, the assumption being that the system is in a bad state and we can't recover
    if (slotData.isEmpty()) {
      LOGGER.error(String.format("No Slot Data Could be found for %s", inCARMGPos.toString()));
      //In this case send it back to host with return CARMG code
      return new DoubleValue<List<String>, Boolean>(inCARMGPos, false);
    } else if (slotData.size() == 1) {
      //If there is only one slot this is a simple case
      return new DoubleValue<List<String>, Boolean>(Arrays.asList(slotData.get(0).getFirst()), false);
    } else {

      //We have a more complex situation that we need to solve
      List<DoubleValue<String, Integer>> sortedLiftSlotData = sortSlotDataAccordingToLiftOff(slotData, inIsInbound);
      //The lift off order needs to be used to calculate what slot is the preffered slot within a given tolerance

      List<String> sortedLiftSlotStrings = ImmutableList.copyOf(Iterables.transform(sortedLiftSlotData,
          new Function<DoubleValue<String, Integer>, String>() {

            @Override
            public String apply(DoubleValue<String, Integer> inFromData) {
              return inFromData.getFirst();
            }

          }));

      // Each sorted slot becomes the set of TZ positions within the row tolerance of it. The walk
      // below merges neighbouring sets while they overlap. It emits one middle slot per run of
      // overlapping sets, so nearby containers share a lift-off position.
      List<Set<String>> positionsBasedOnSlotTolerance =
          getPositionsBasedOnSlotTolerance(inTZBlockName, sortedLiftSlotStrings, inEquipLength);

      //Finally need to find the most stable position for the lift off to pick up the most amount of containers
      Iterator<Set<String>> iterator = positionsBasedOnSlotTolerance.iterator();

      Set<String> firstItem = null;
      Set<String> retSet = new LinkedHashSet<String>();
      while (iterator.hasNext()) {

        if (firstItem == null) {
          //First set can never conflict to the previous as there is no previous
          firstItem = iterator.next();
        } else {
          Set<String> nextItem = iterator.next();
          //There is a next item to check against
          Set<String> intersection = Sets.intersection(firstItem, nextItem);
          if (intersection.isEmpty()) {
            //In this case take the middle value of the first item and add to the ret set 

            if (!firstItem.isEmpty()) {
              // Picks the middle element of a set in iteration order, rounding down for even
              // sizes. A set of 5 gives index (5-1)/2 = 2, and a set of 4 gives index 1. The
              // ImmutableSet built from the tolerance filter keeps section order, so this is the
              // middle row of the run.
              String midItem = (String)firstItem.toArray()[(firstItem.size() - 1) / 2];
              retSet.add(midItem);
            }
            firstItem = nextItem; //Start a new sequence

          } else {
            //We have a valid intersection, add the middle element to the return set
            String midItem = (String)intersection.toArray()[(intersection.size() - 1) / 2];
            // Each overlapping pair adds its middle slot straight away. A chain of three
            // overlapping sets can therefore add up to three entries. The LinkedHashSet drops
            // repeats and keeps insertion order.
            retSet.add(midItem);
            // Copies the intersection because Sets.intersection returns a live view over
            // firstItem. Keeping the view while firstItem is reassigned would tie the next
            // comparison to the old sets.
            firstItem = ImmutableSet.copyOf(intersection);

            //The intersection continues to the next item a loop can repeat if there are more items
          }
        }
      }
      //We have the last item handle that
      if (firstItem != null && !firstItem.isEmpty()) {
        String midItem = (String)firstItem.toArray()[(firstItem.size() - 1) / 2];
        retSet.add(midItem);
      }
      List<String> retList = new ArrayList<String>(retSet);
      return new DoubleValue<List<String>, Boolean>(retList, false);
    }
  }

  /**
   * 
   * @param inTPSlot
   *          - The transferZone slot for which we need to find decking
   * @param inCARMGPpos
   *          - the position within the CARMG block of the equipment
   * @return - True if valid - false if the slot cant be found in the valid set of positions that canbe selected for the
   *         CARMG pos
   */
  @Override
  public boolean isSlotValidForCARMGPPos(@NotNull String inTPSlot,
                                         @NotNull String inCARMGPpos,
                                         @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
    CarmgTZDeckerResult carmgTZDeckerResult = isSlotValidForCARMG(inTPSlot, inCARMGPpos, inBasicLengthEnum, null);
    return carmgTZDeckerResult.isValid();
  }

  /**
   * 
   * @param inTPSlot
   *          - The transferZone slot for which we need to find decking
   * @param inCARMGPpos
   *          - the position within the CARMG block of the equipment
   * @return - True if valid - false if the slot cant be found in the valid set of positions that canbe selected for the
   *         CARMG pos
   */
  @Override
  public boolean isSlotValidForCARMGPPos(@NotNull String inTPSlot,
                                         @NotNull String inCARMGPpos,
                                         @NotNull EquipBasicLengthEnum inBasicLengthEnum,
                                         @NotNull WorkInstructionMoveKind inMoveKindAllowed) {
    CarmgTZDeckerResult carmgTZDeckerResult =
        isSlotValidForCARMG(inTPSlot, inCARMGPpos, inBasicLengthEnum, inMoveKindAllowed);
    return carmgTZDeckerResult.isValid();
  }

  /**
   * 
   * @param inTPSlot
   *          - The transferZone slot for which we need to find decking
   * @param inCARMGPpos
   *          - the position within the CARMG block of the equipment
   * @return - The result of the validation, valid if the slot can be found in the valid set of positions that can be
   *         selected for the CARMG pos
   */
  @Override
  public CarmgTZDeckerResult isSlotValidForCARMGPos(@NotNull String inTPSlot,
                                                    @NotNull String inCARMGPpos,
                                                    @NotNull EquipBasicLengthEnum inBasicLengthEnum,
                                                    @NotNull WorkInstructionMoveKind inMoveKindAllowed) {
    return isSlotValidForCARMG(inTPSlot, inCARMGPpos, inBasicLengthEnum, inMoveKindAllowed);
  }

  /**
   * 
   * @param inTPSlot
   *          - The transferZone slot for which we need to find decking
   * @param inCARMGPpos
   *          - the position within the CARMG block of the equipment
   * @return - The result of the validation, valid if the slot can be found in the valid set of positions that can be
   *         selected for the CARMG pos
   */
  @NotNull
  private CarmgTZDeckerResult isSlotValidForCARMG(@NotNull String inTPSlot,
                                                  @NotNull String inCARMGPpos,
                                                  @NotNull EquipBasicLengthEnum inBasicLengthEnum,
                                                  @Nullable WorkInstructionMoveKind inMoveKindAllowed) {
    String tpSlotBinName = StorageIndex.getBinNameForSlot(inTPSlot);
    IXpsYardBin tzbin = _theYard.getBinFromSlot(tpSlotBinName);

    if (!(tzbin instanceof XpsYardStack)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The tz bin for >%s< is %s and is not valid for CARMG %s.", inTPSlot, tzbin,
            inCARMGPpos));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);
    }

    String tzBlockName = ((XpsYardStack)tzbin).getBlockName();
    IXpsYardBlock tzBlock = getTzBlockFromBlockString(tzBlockName);

    // Block type 19 is required in addition to being a transfer zone block.
    if (tzBlock == null || tzBlock.getBlockType() != 19) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The tz block calculated %s is not a valid CARMG TZ", tzBlockName));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);
    }

    IXpsYardBin carmgBin = _theYard.getBinFromSlot(inCARMGPpos);

    if (carmgBin == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Can not find the CARMG bin for %s", inCARMGPpos));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);
    }
    IXpsYardBlock carmgBlock = carmgBin.getBlock();

    if (carmgBlock == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The CARMG block for %s is null", inCARMGPpos));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);

    }

    if (!isTZBlockForCARMGBlock(tzBlock, carmgBlock)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The TZ block is not valid for the CARMG block %s", inCARMGPpos));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);
    }

    // A null move kind skips this check. That is how the three-argument overload validates without
    // a move-kind restriction.
    if (inMoveKindAllowed != null) {
      PositionableHandler positionableHandler = new PositionableHandler(_context);
      List<String> candiateBlocks =
          positionableHandler.getAllAllowedCarmgTzBlockName(inMoveKindAllowed, carmgBlock);
      if (!candiateBlocks.contains(tzBlockName)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("The move kinds allowed do not allow %s to be a valid slot", inTPSlot));
        }
        return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);
      }
    }

    String optimalTPSlot = findSlotInCARMGTZ(tzBlockName, inCARMGPpos, inBasicLengthEnum);

    // A returned value equal to the CARMG position is findSlotInCARMGTZ's failure signal. A blank
    // value is treated the same way.
    if (inCARMGPpos.equals(optimalTPSlot) || StringUtils.isBlank(optimalTPSlot)) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Can not find optimal slot for %s block %s", inCARMGPpos, tzBlockName));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);

    }

    List<Set<String>> slotData =
        getPositionsBasedOnSlotTolerance(tzBlockName, Arrays.asList(optimalTPSlot), inBasicLengthEnum);
    // A single-slot input yields exactly one set here. Both the error fallback and the normal path
    // return one entry per input.
    if (!slotData.isEmpty() && slotData.size() <= 1) {
      Set<String> firstSlotData = slotData.get(0);

      // Compares the bin name of the given slot against the positions in the tolerance set. A slot
      // passes when its bin lies within the row tolerance of the optimal slot. The rejection
      // carries the allowed set back to the caller.
      if (firstSlotData.contains(tpSlotBinName)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Success: The tz bin for %s is %s and is valid for CARMG %s.", inTPSlot, tzbin,
              inCARMGPpos));
        }
        return new CarmgTZDeckerResult(XmlRdtErrorCode.OK);
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Position is outside of row tolerance - The tz bin for %s is %s and is not " +
              "valid for CARMG %s.",
              inTPSlot, tzbin,
              inCARMGPpos));
        }
        return new CarmgTZDeckerResult(XmlRdtErrorCode.TRUCK_POSITION_OUTSIDE_ROW_TOLERANCE, tpSlotBinName,
            firstSlotData);

      }

    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String
            .format("Valid slot data could not be found - The tz bin for %s is %s and is not valid for CARMG %s.",
                inTPSlot, tzbin,
                inCARMGPpos));
      }
      return new CarmgTZDeckerResult(XmlRdtErrorCode.INVALID_LANE);
    }
  }

  /**
   * Find unoccupied TZ slot like container/TT. right now it will not consider HELD containers in TZ block
   */
  @NotNull
  @Override
  public String findUnOccupiedSlotInCARMGTZ(@NotNull String inTZ,
                                            @NotNull String inCARMGPpos,
                                            @NotNull EquipBasicLengthEnum inBasicLength) {

    IXpsYardBlock tzBlock = getTzBlockFromBlockString(inTZ);

    if (tzBlock == null) {
      // Block is invalid or is not a TZ
      return inCARMGPpos;

    }
    // The occupancy map is computed but its result is not used for the returned value.
    getOccupiedBinsInBlock(tzBlock, inBasicLength);

    return "AL01";
  }

  /**
   * Add the tolerance to all the slots and remove any duplicates
   */
  @NotNull
  public List<Set<String>> getPositionsBasedOnSlotTolerance(@NotNull String inTZBlockName,
                                                            @NotNull List<String> inSortedTPSlotData,
                                                            @NotNull final EquipBasicLengthEnum inEquipBasicLengthEnum) {
    //In case of an error this simplistic return is used
    List<Set<String>> simpleReturnValue = ImmutableList.copyOf(Iterables.transform(inSortedTPSlotData,
        new Function<String, Set<String>>() {

          @Override
          public Set<String> apply(@NotNull String inFrom) {
            return ImmutableSet.of(inFrom);
          }
        }));

    IXpsYardBlock tzBlock = getTzBlockFromBlockString(inTZBlockName);

    if (tzBlock == null) {
      LOGGER.error(String.format("No tzBlock can be found from %s", inTZBlockName));
      return simpleReturnValue;
    }

    final int rowTolerance = getValidRowTolerance();

    XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock)tzBlock;
    final List<AbstractXpsYardSection> tzBlockSections = xpsTransferZoneBlock.getSections();
    List<Set<String>> retval = ImmutableList.copyOf(Iterables.transform(inSortedTPSlotData,
        new Function<String, Set<String>>() {

          @Override
          public Set<String> apply(final String inBaseTPSlot) {
            // Should be a valid slot
            XpsYardStack baseTpYardStack = (XpsYardStack)_theYard.getBin(inBaseTPSlot);
            IXpsYardSection baseTpYardSection = baseTpYardStack.getParentSection();
            final int baseTpRowIndex = baseTpYardSection.getSectionRowIndex();

            List<AbstractXpsYardSection> filteredSections = ImmutableList.copyOf(
                Iterables.filter(tzBlockSections, new Predicate<AbstractXpsYardSection>() {

                  @Override
                  public boolean apply(AbstractXpsYardSection inExpandedTpRowSection) {
                    int expandedTpRowIndex = inExpandedTpRowSection.getSectionRowIndex();
                    // The tolerance is inclusive. With a tolerance of 1 and a base row of 5,
                    // sections on rows 4, 5 and 6 are kept.
                    return (Math.abs(expandedTpRowIndex - baseTpRowIndex) <= rowTolerance);
                  }

                }));

            Set<String> retval = ImmutableSet.copyOf(Iterables.transform(filteredSections,
                new Function<AbstractXpsYardSection, String>() {

                  @Override
                  public String apply(AbstractXpsYardSection inXpsYardSection) {
                    return inXpsYardSection.getUiFullPosition(inEquipBasicLengthEnum);
                  }
                }));

            return retval;
          }
        }));
    return retval;
  }

  /**
   * Get a valid row tolerance for the system - This defaults to 0
   */
  private int getValidRowTolerance() {
    SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);

    Integer rowTolerance = sharedParameterHandler.getEcParameter(EcParameter.ASC_DRT);

    // A missing or negative parameter collapses to 0, so only sections on the exact same row
    // count.
    if (rowTolerance == null) {
      //No Tolerance in system normally not possible. return 0
      LOGGER.error("Can not find row tolerance parameter ASC_DRT, assuming it to be 0");
      return 0;
    }
    if (rowTolerance < 0) {
      LOGGER.error(
          "ASC_DRT is less than 0 (" + rowTolerance + ") assuming the row tolerance to be " + "0");
      return 0;
    }
    return rowTolerance;
  }

  /**
   * Get the data sorted by row in ascending or descending order
   */
  @NotNull
  private List<DoubleValue<String, Integer>> getSlotDataBasedOnOrder(@NotNull List<DoubleValue<String, Integer>> inSlotData,
                                                                     final boolean inAscending) {
    return Ordering.from(new Comparator<DoubleValue<String, Integer>>() {
      public int compare(@NotNull DoubleValue<String, Integer> inSlotData1,
                         @NotNull DoubleValue<String, Integer> inSlotData2) {
        // The row is unboxed from an Integer. Raw slot data always carries a non-null row, using 0
        // for the pass-through case.
        int firstRow = inSlotData1.getSecond();
        int secondRow = inSlotData2.getSecond();

        if (firstRow < secondRow) {
          return (inAscending ? -1 : 1);
        } else if (firstRow > secondRow) {
          return (inAscending ? 1 : -1);
        } else {
          return 0;
        }
      }
    }).immutableSortedCopy(inSlotData);//Use the guava ordering to sort by row

  }

  /**
   * Get the data sorted by the order of liftoff
   */
  @NotNull
  private List<DoubleValue<String, Integer>> sortSlotDataAccordingToLiftOff(@NotNull List<DoubleValue<String, Integer>> inSlotData,
                                                                            boolean inIsInbound) {
    SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);

    // The TRK_SSQ flag is read as is for inbound and inverted for outbound. A cab-first result
    // sorts rows descending, otherwise they are sorted ascending.
    boolean cabfirst = (inIsInbound ? sharedParameterHandler.getEcParameterAsBoolean(EcParameter.TRK_SSQ)
        : !sharedParameterHandler.getEcParameterAsBoolean(EcParameter.TRK_SSQ));

    return getSlotDataBasedOnOrder(inSlotData, !cabfirst);

  }

  /**
   * Get the sections of the block that are occupied by a container or by a blocking TT
   */
  @NotNull
  private Map<AbstractXpsYardSection, AbstractNaturalKey> getOccupiedBinsInBlock(@NotNull IXpsYardBlock inTzBlock,
                                                                                 @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
    XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock)inTzBlock;
    List<Che> blockingTTs = getListOfBlockingTTs(xpsTransferZoneBlock);

    Map<CheNaturalKey, String> blockedTTSlots = getSlotsBlockedByTTs(blockingTTs);

    ContainerHandler containerHandler = new ContainerHandler(_context);
    List<AbstractXpsYardSection> sections = xpsTransferZoneBlock.getSections();
    Map<AbstractXpsYardSection, AbstractNaturalKey> occupiedBins =
        new HashMap<AbstractXpsYardSection, AbstractNaturalKey>();
    for (AbstractXpsYardSection yardSection : sections) {

      String locSlot = yardSection.getUiFullPosition(inBasicLengthEnum);

      // A blank position marks a section that is not operational, and it is skipped before any
      // container lookup.
      if (StringUtils.isBlank(locSlot)) {
        //Section is not operational
        continue;
      }

      List<Container> containers = containerHandler.getContainerListFromLocSlot(locSlot, _context);

      if (!containers.isEmpty()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found %s which is blocking %s", containers.get(0).toLogString(), yardSection));
        }

        //We always take the first container  as there can only be one container in a slot, others will always reside above
        //If there are no containers but there is a truck TT then the TT is included as a blocking asset
        occupiedBins.put(yardSection, containers.get(0).getNaturalKey());
        // A container takes precedence. A truck recorded in the same slot is not reported when a
        // container is there.
        continue; //If there is a container then the TT slot cannot be interfering

      } else {
        for (Map.Entry<CheNaturalKey, String> entry : blockedTTSlots.entrySet()) {
          String ttSlot = entry.getValue();
          // Trucks with no last position map to "" in getSlotsBlockedByTTs. Blank sections are
          // skipped above, so an empty ttSlot can never match here.
          if (ttSlot.equals(locSlot)) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("Found %s which is blocking %s", entry.getKey(), yardSection));
            }

            occupiedBins.put(yardSection, entry.getKey());
            break;

          }
        }
      }
    }
    return ImmutableMap.copyOf(occupiedBins);

  }

  /**
   * Get a list of containers in the TZ slot.At most there should only be one
   */
  @NotNull
  @Override
  public List<Container> getContainerInTransferZoneSlot(@NotNull String inLocSlot) {
    ContainerHandler containerHandler = new ContainerHandler(_context);
    return containerHandler.getContainerListFromLocSlot(inLocSlot, _context);

  }

  /**
   * Get a map of all the slots (keyed by the naturalkey of the TT) occupied by trucks in a transfer zone block
   * Note this only returns the slots and not in any particular order
   */
  @NotNull
  @Override
  public Map<CheNaturalKey, String> getSlotsBlockedByTTsInTransferZone(@NotNull IXpsYardBlock inXpsYardBlock) {
    List<Che> listOfBlockingTTs = getListOfBlockingTTs(inXpsYardBlock);
    return getSlotsBlockedByTTs(listOfBlockingTTs);
  }

  /**
   * This is passed the assigned container position and the slot where the container needs to be placed. It determines if an exit is required.
   * 1. If they are in the same block and the same row then no exit is required 
   */
  @Override
  public boolean isExitRequired(@NotNull String inCarmgPpos, @NotNull String inTpSlot) {

    //Get the Transfer ZoneBlock where that slot is located
    String tpSlotBinName = StorageIndex.getBinNameForSlot(inTpSlot);
    IXpsYardBin tzbin = _theYard.getBinFromSlot(tpSlotBinName);

    if (!(tzbin instanceof XpsYardStack)) {
      LOGGER.error(String.format("The tz bin for %s is %s and is not valid - assume exit required", inTpSlot, tzbin));
      return true;
    }

    IXpsYardBlock tzBlock = tzbin.getBlock();

    if (tzBlock == null) {
      LOGGER.error(String.format("No tzBlock can be found from %s - assume exit required", inTpSlot));
      return true;
    }

    int carmgPPosRowIndex = getSectionRowIndex(inCarmgPpos);
    int tpSlotRowIndex = getSectionRowIndex(inTpSlot);
    // A row index of FAILED_ROW (-1) means the position did not resolve to a stack. Either side
    // failing falls back to requiring an exit.
    if (carmgPPosRowIndex == FAILED_ROW || tpSlotRowIndex == FAILED_ROW) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Assume Exit required because one of the slot positions does not have a valid row");
      }
      return true;
    }
    //If the row is different the traffic flow decides whether an exit is required
    IXpsYardBin carmgBin = _theYard.getBinFromSlot(inCarmgPpos);
    if (carmgBin == null)
      //assume that can't find the bin, implies exit required
      return true;
    IXpsYardBlock ascBlock = carmgBin.getBlock();
    if (ascBlock == null) {
      LOGGER.error(String.format("Cannot find a parent block for %s - assume exit required.", inCarmgPpos));
      return true;
    }
    //If the blocks are different then always an exit is required (even if the rows are the same)
    if (!isTZBlockForCARMGBlock(tzBlock, ascBlock)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Exit is required because %s is in a different block compared to %s", inCarmgPpos,
            inTpSlot));

      }
      return true;
    }

    if (carmgPPosRowIndex == tpSlotRowIndex) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Both %s row %d and %s row %d have the same row therefor no exit is required",
            inCarmgPpos, carmgPPosRowIndex, inTpSlot, tpSlotRowIndex));
      }
      return false;
    }
    boolean isAscending = getTrafficFlow(tzBlock);
    // Reached only when both positions are in the same block pair and on different rows. With
    // ascending flow, a TP row below the CARMG row gives true XOR true, which is false, so no
    // exit. A TP row above gives true. Descending flow inverts this.
    return (isAscending ^ (tpSlotRowIndex < carmgPPosRowIndex));//An exit is required when the tpSlot row lies beyond the carmg row in the direction of the traffic flow
  }

  /**
   * Validate that the logical transfer zone is in fact part of the arc block
   */
  private boolean isTZBlockForCARMGBlock(IXpsYardBlock inTzBlock, String inASCBlockName) {
    IXpsYardBin carmgBin = _theYard.getBinFromSlot(inASCBlockName);
    // Deliberately permissive: a position whose bin or block cannot be resolved is accepted for
    // any TZ. Rejection then happens later, when its row lookup fails.
    if (carmgBin == null)
      //If the bin can't be found assume the TZ is for that arc block
      return true;
    IXpsYardBlock ascBlock = carmgBin.getBlock();
    if (ascBlock == null) {
      LOGGER.error(String.format("Cannot find a parent block for %s - assume exit required.", inASCBlockName));
      return true;
    }
    return isTZBlockForCARMGBlock(inTzBlock, ascBlock);

  }

  /**
   * Validate that the logical transfer zone is in fact part of the arc block
   */
  private boolean isTZBlockForCARMGBlock(IXpsYardBlock inTzBlock, IXpsYardBlock inAscBlock) {
    PositionableHandler positionableHandler = new PositionableHandler(_context);
    List<IXpsYardBlock> carmgTZs = positionableHandler.getAllTransferZones(inAscBlock);
    Optional<IXpsYardBlock> foundBlock = Iterables.tryFind(carmgTZs, new Predicate<IXpsYardBlock>() {

      @Override
      public boolean apply(@Nullable IXpsYardBlock inIXpsYardBlock) {
        // Membership is decided by block name, so two distinct block objects with the same name
        // are treated as the same TZ.
        return (inIXpsYardBlock != null && inTzBlock.getBlockName().equals(inIXpsYardBlock.getBlockName()));
      }
    });
    return foundBlock.isPresent();
  }

  /**
   * Get the section row index of the current yard bin
   */
  private int getSectionRowIndex(String inCarmgPpos) {
    IXpsYardBin carmgBin = _theYard.getBinFromSlot(inCarmgPpos);
    // Only stacks have a parent section. Any other bin, including null, gives FAILED_ROW.
    if (!(carmgBin instanceof XpsYardStack)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String
            .format("The CARMG position %s in %s is not a stack and therefor an equivalent" +
                " position in the TZ cannot be found", inCarmgPpos, carmgBin));
      }

      return FAILED_ROW;
    }
    XpsYardStack carmgYardStack = (XpsYardStack)carmgBin;
    IXpsYardSection carmgSection = carmgYardStack.getParentSection();
    return carmgSection.getSectionRowIndex();
  }

  /**
   * Get the traffic flow of a particular tzBlock
   */
  @Override
  public boolean getTrafficFlow(String inTzBlockName) {
    IXpsYardBlock tzblock = getTzBlockFromBlockString(inTzBlockName);
    if (tzblock == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Can not find the TZ block of %s assuming the driving direction is ascending",
            inTzBlockName));
      }
      return true;
    }
    return getTrafficFlow(tzblock);
  }

  /**
   * Get the traffic flow based on the block, if not specified it is assumed to be ascending but a warning message is put in the log
   */
  private boolean getTrafficFlow(IXpsYardBlock inTzBlock) {
    Character trafficFlow = inTzBlock.getTrafficFlow();
    // Logical flow counts as ascending and anti-logical as descending. Both directions, or any
    // other value, also counts as ascending.
    if (IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL.equals(trafficFlow)) {
      return true;
    } else if (IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL.equals(trafficFlow)) {
      return false;
    } else {
      if (IXpsYardBlock.BLOCK_TRAFFIC_FLOW_BOTH.equals(trafficFlow)) {
        //The interpretation of both is inconsistent and so just return ascending
        LOGGER.warn(String.format("Block %s has traffic flow both ways assuming ascending for the CARMGTZ decker",
            inTzBlock.getBlockName()));
      } else {
        //Don't really know what it is so just return ascending
        LOGGER.warn(String.format("Block %s has unknown traffic flow assuming ascending for the CARMGTZ decker",
            inTzBlock.getBlockName()));
      }

    }
    return true;
  }

  /**
   * Gets a map which is indexed by the naturalKey of the TT where TT is the truck, and the slot is the last position of the TT.
   */
  @NotNull
  private Map<CheNaturalKey, String> getSlotsBlockedByTTs(@NotNull List<Che> inBlockingTTs) {
    Map<CheNaturalKey, String> retMap = new HashMap<CheNaturalKey, String>();

    for (Che blockingTT : inBlockingTTs) {
      //For each TT add it to the collection of blocked bins
      CheECState cheECState = blockingTT.getCheECState();
      // A null last position is stored as "" so the map holds no null values, which
      // ImmutableMap.copyOf rejects.
      String lastYardPosition = (cheECState.getLastYardPosition() != null ? cheECState.getLastYardPosition() : "");
      retMap.put(blockingTT.getNaturalKey(), lastYardPosition);
    }

    return ImmutableMap.copyOf(retMap);
  }

  /**
   * Will get a list of TT that are blocking containers in the inXpsYardBlock
   */
  @NotNull
  private List<Che> getListOfBlockingTTs(@NotNull final IXpsYardBlock inXpsYardBlock) {
    return _context.getCheMapper().getByFilter(new ICheFilter() {

      @Override
      public boolean accept(@NotNull Che inCandidate) {

        //Check if it is a truck type
        if (!CheKind.isTT(inCandidate.getCheKind()))
          return false;

        //Check if it is a active truck
        CheECState cheECState = inCandidate.getCheECState();
        CheStatus cheStatus = cheECState.getCheStatusEnum();
        if (cheStatus == null) {
          LOGGER.error(String.format("Could not get the che status of %s", inCandidate.toErrorString()));
          return false;
        }
        if (!cheStatus.isActiveChe()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not active and so do not consider it for interference",
                inCandidate.toLogString()));
          }

          return false;

        }
        //If the last position is null then it will not interfere 
        String lastYardPosition = cheECState.getLastYardPosition();
        if (StringUtils.isBlank(lastYardPosition)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                "The last position of %s is blank therefor do not consider for intereference",
                inCandidate.toLogString()));
          }
          return false;
        }

        //If the last known position is not in a transferZone block then also it should not interfere
        IXpsYardBlock tzBlock = getTzBlockFromBlockString(lastYardPosition);
        if (tzBlock == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                "The last position of %s is not a CARMG TZ therefor do not consider for intereference",
                inCandidate.toLogString()));
          }
          return false;
        }

        //The last position is in a TZ block if it is not our TZ block then we can ignore it
        if (!tzBlock.getBlockName().equals(inXpsYardBlock.getBlockName())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("The last position of %s is not the block we are interested in",
                inCandidate.toLogString()));
          }

          return false;
        }

        //If the truck has no work then it will not interfere
        WorkAssignment workAssignment = inCandidate.getCurrentWorkAssignment(_context);
        if (workAssignment == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Ignore %s because it doesn't have work assignment", inCandidate.toLogString()));
          }
          return false;
        }

        //If the carry of the earliest work is underway or further on then it will not interfere
        WorkInstruction earliestWorkInstruction = workAssignment.getEarliestWorkInstruction(_context);
        // Assumes an assigned truck always has an earliest work instruction with a work execution.
        // Either being null would throw here.
        WorkExecution earliestWorkExecution = earliestWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage earliestMoveStage = earliestWorkExecution.getMoveStageEnum();
        if (WorkExecutionMoveStage.isCarryUnderwayOrGreater(earliestMoveStage)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Ignore %s because all its workInstructions are %s", inCandidate.toLogString(),
                earliestMoveStage));
          }
          return false;
        }
        //If the truck is in the planned state which is the case when we first send it to the yard
        if (WorkExecutionMoveStage.PLANNED.equals(earliestMoveStage)) {
          //Then only if the state is at row collect container do we consider it for interference
          if (!JobStepStatus.AT_ROW_TO_COLLECT_CNTR.equals(cheECState.getJobStepStateEnum())) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("Ignore %s because it has job step state %s", inCandidate.toLogString(),
                  cheECState.getJobStepStateEnum()));
            }
            return false;
          }

        }

        //The truck is in the TZ block we are evaluating
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("The last position of %s, >%s< may interfere with TZ decking",
              inCandidate.toLogString(), lastYardPosition));
        }

        return true;
      }
    });
  }

  /**
   * Gets the transferZone block indicated by the tzBlockString
   */
  @Nullable
  public IXpsYardBlock getTzBlockFromBlockString(@NotNull String inTZ) {
    IXpsYardBin tzbin = _theYard.getBinFromSlot(inTZ);
    IXpsYardBlock tzblock = ((tzbin != null) ? tzbin.getBlock() : null);
    // The instanceof test also fails on null, so this method returns either a transfer zone block
    // or null. Callers rely on this when they cast the result.
    if (!(tzblock instanceof XpsTransferZoneBlock)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The tz bin for %s is %s and the block is %s", inTZ, (tzbin != null ? "not null"
            : "null"), (tzblock != null ? "not a transfer zone block" : "null")));
      }
      return null;
    }
    return tzblock;
  }

  private static final Logger LOGGER = Logger.getLogger(CarmgTZDecker.class);

  @NotNull
  private final IEcn4Context _context;
  @NotNull
  private final IXpsYardModel _theYard;

  /**
   * Sentinel row index for positions that are not stacks. It must stay distinct from any real
   * section row index.
   */
  private static final int FAILED_ROW = -1;
}
