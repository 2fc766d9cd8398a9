package com.talbero.ecn4.model.impl;

import com.google.common.base.Joiner;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.ICar;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves rail cars from slot names and derives train names, car names, platforms and tier slots
 * from them. Slots have the form car, then '.', then platform.
 */
public class CarHandler extends PositionableHandler {

  public CarHandler(@NotNull final IEcn4Context inContext) {
    super(inContext);
  }

  @Nullable
  public Car getCarDetails(@NotNull WorkInstruction inWorkInstruction) {
    EcOperations operations = new EcOperations(_context);
    AbstractAction<Car> action = new AbstractReadAction<Car>(_context) {

      @Override
      protected void run(@NotNull ActionResult<Car> inResult) {
        // Loads take the slot from the work instruction itself; discharges take it from the
        // container's slot. Any other move kind gives null. So does a load whose own slot is null,
        // because it then falls through to the discharge test.
        String railSlotName = inWorkInstruction.getLocSlot() != null &&
                WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum()) ? inWorkInstruction.getLocSlot() :
                WorkInstructionMoveKind.RDSC.equals(inWorkInstruction.getMoveKindEnum()) ?
                        inWorkInstruction.getContainer().getLocSlot() : null;

        if (StringUtils.isBlank(railSlotName)) {
          LOGGER.warn(String.format("RailSlot Name found empty for the workinstruction %s",
                  inWorkInstruction.toLogString()));
          inResult.setResultValue(null);
          return;
        }
        Character locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
        // A failed reroute validation is only logged. The car lookup below still runs.
        try {
          operations.validateReroute(locationType, railSlotName);
        } catch (Ecn4Exception e) {
          LOGGER.error("Error occurred while validateReroute " + e.toString());
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("railSlot Name %s", railSlotName));
        }

        Car car = getRailCar(railSlotName);
        if (car == null) {
          LOGGER.warn("Rail car details Not Found for the car");
          inResult.setResultValue(null);
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Found  Rail car details %s  for the car name ", car));


          }
          // The caller gets what replicate returns, not the object returned by getRailCar.
          inResult.setResultValue(DomainObjectHandler.replicate(car, 0));
        }
      }
    };

    // Exceptions raised inside run are kept in the result and rethrown here. A null return
    // therefore means only a blank slot or no car found.
    ActionResult<Car> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    return actionResult.getResultValue();
  }

  @Nullable
  public Car getCarDetails(@NotNull Container inContainer) {
    return getCarDetails(inContainer.getLocSlot());
  }

  @Nullable
  public Car getCarDetails(@Nullable final String inRailSlot) {
    EcOperations operations = new EcOperations(_context);
    AbstractAction<Car> action = new AbstractReadAction<Car>(_context) {

      @Override
      protected void run(@NotNull ActionResult<Car> inResult) {

        if (StringUtils.isBlank(inRailSlot)) {
          LOGGER.warn("Could not find rail car for empty slot");
          inResult.setResultValue(null);
          return;
        }
        Character locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
        try {
          operations.validateReroute(locationType, inRailSlot);
        } catch (Ecn4Exception e) {
          LOGGER.error("Error occurred while validateReroute " + e.toString());
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("railSlot Name %s", inRailSlot));
        }

        Car car = getRailCar(inRailSlot);
        if (car == null) {
          LOGGER.warn("Rail car details Not Found for the car");
          inResult.setResultValue(null);
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Found  Rail car details %s  for the car name ", car));


          }
          inResult.setResultValue(DomainObjectHandler.replicate(car, 0));
        }
      }
    };

    ActionResult<Car> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    return actionResult.getResultValue();
  }


  /**
   * Return the rail train name that corresponds to the given slot. If the train cannot be found, return
   * {@code "???"}
   * <p>
   *
   * @param inLocSlot The slot the container or load is currently at
   * @param inMoveKind The move kind
   * @return the in train for rail discharges, the out train for rail loads, otherwise {@code "???"}
   */
  @NotNull
  public String getRailTrainName(@NotNull final String inLocSlot, @Nullable WorkInstructionMoveKind inMoveKind) {

    // This is used only in log text. A null move kind still ends up as UNKNOWN_RAIL_TRAIN below.
    String moveKind = inMoveKind != null ? inMoveKind.name() : "<unknown move kind>";

    ICar car = getRailCar(inLocSlot);
    if (car == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Could not resolve rail train from slot >%s< : unknown rail car", inLocSlot));
      }
      return UNKNOWN_RAIL_TRAIN;
    }

    String returnTrain;
    // A discharge reads the car's inbound train and a load reads its outbound train. Every other
    // kind falls back to UNKNOWN_RAIL_TRAIN.
    if (WorkInstructionMoveKind.RDSC.equals(inMoveKind)) {
      returnTrain = car.getInTrain();
    } else if (WorkInstructionMoveKind.RLOD.equals(inMoveKind)) {
      returnTrain = car.getOutTrain();
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Could not resolve rail train for move kind >%s< from slot >%s< : non-rail move kind",
                moveKind, inLocSlot));
      }
      returnTrain = UNKNOWN_RAIL_TRAIN;
    }

    // A car whose train field is blank is reported the same way as an unknown car, so callers need
    // only compare against UNKNOWN_RAIL_TRAIN.
    if (StringUtils.isBlank(returnTrain)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Could not resolve rail train for move kind >%s< from slot >%s<", moveKind, inLocSlot));
      }
      returnTrain = UNKNOWN_RAIL_TRAIN;
    }

    return returnTrain;
  }

  /**
   * Attempt to parse the given slot into a rail car name and platform
   * <p>
   * The slot is split along the delimeter {@link CarHandler#RAIL_CAR_SEPERATOR_REGEX}; the last part is the
   * platform and all parts before it, joined together, make up the car name.
   * <p>
   * Note that not all slots are rail car slots, so this method may return {@code null}
   *
   * @param inSlot input rail car slot
   * @return Array of resolved rail car name, and if available, the resolved platform location as the
   * second element, and {@code null} for any portion that could not be resolved.
   * <p>
   * {@code null} will be returned if the slot is {@code null}
   */
  @Nullable
  private static String[] getCarAndPlatformFromSlot(@Nullable String inSlot) {
    if (inSlot == null) {
      return null;
    }

    // Trim to avoid white space errors
    inSlot = inSlot.trim();

    // Split the slot along the rail car delimeter
    String[] parsedSlot = inSlot.split(RAIL_CAR_SEPERATOR_REGEX, -1);

    switch (parsedSlot.length) {
      // If the split was empty, neither car nor platform can be resolved
      case 0:
        return new String[]{null, null};

      // If we didn't have a split, then we don't have a platform. It also may not be a rail car slot!
      case 1:
        // With no separator the whole slot is taken as the car name, even when it is not a rail
        // car slot at all.
        return new String[]{StringUtils.isNotBlank(parsedSlot[0]) ? parsedSlot[0] : null, null};

      // If we have more than 1, then the car name is the beginning and the last one is the platform
      default:
        // The leading parts are joined with no separator, so the dots between them are dropped.
        // For example, "AB.CD.1T2" gives car "ABCD" and platform "1T2".
        String carName = Joiner.on("").join(Arrays.copyOf(parsedSlot, parsedSlot.length - 1));
        String platformName = parsedSlot[parsedSlot.length - 1];
        return new String[]{StringUtils.isNotBlank(carName) ? carName : null,
                StringUtils.isNotBlank(platformName) ? platformName : null};
    }
  }

  /**
   * Attempt to parse the given slot into a rail car name
   * <p>
   * The car name is everything before the last delimeter {@link CarHandler#RAIL_CAR_SEPERATOR_REGEX}.
   * <p>
   * Note that not all slots are rail car slots, so this method may return {@code null}
   *
   * @param inSlot input rail car slot
   * @return Resolved rail car name, or {@code null} if it could not be resolved
   */
  @Nullable
  public static String getCarNameFromLocSlot(@Nullable String inSlot) {
    String[] retVal = getCarAndPlatformFromSlot(inSlot);
    if (retVal == null) {
      return null;
    }
    // The car name is always the first element of the returned array; see getCarAndPlatformFromSlot()
    return retVal[0];
  }

  /**
   * Attempt to parse the given slot into a platform
   * <p>
   * The platform is the part after the last delimeter; its second character is the tier, either {@code T} or
   * {@code B}.
   * <p>
   * Note that not all slots are rail car slots, so this method may return {@code null}
   *
   * @param inSlot input rail car slot
   * @return Resolved platform, or {@code null} if none could be resolved
   */
  @Nullable
  public static String getPlatformFromLocSlot(@Nullable String inSlot) {
    String[] retVal = getCarAndPlatformFromSlot(inSlot);
    if (retVal == null) {
      return null;
    }
    // The platform is always the second element of the returned array; see getCarAndPlatformFromSlot()
    return retVal[1];
  }

  /**
   * Returns a list of lower tier platform slots from the label provided.
   * <p>
   * Will return an empty list if:
   * <li>No rail car can be found for the slot
   * <li>The label does not have a platform or does not have the expected length of 3 characters
   * <li>The rail car is has {@code <= 1} tier(s)
   */
  @NotNull
  public List<String> getLowerTierSlotsFromLocSlot(@NotNull String inRailPlatformTopTierSlot) {
    return getTierSlotsFromLocSlot(inRailPlatformTopTierSlot, false);
  }

  /**
   * Returns a list of top tier platform slots from the label provided.
   * <p>
   * Will return an empty list if:
   * <li>No rail car can be found for the slot
   * <li>The label does not have a platform or does not have the expected length of 3 characters
   * <li>The rail car is has {@code <= 1} tier(s)
   */
  @NotNull
  public List<String> getTopTierSlotsFromLocSlot(@NotNull String inRailPlatformLowerTierSlot) {
    return getTierSlotsFromLocSlot(inRailPlatformLowerTierSlot, true);
  }

  /**
   * Returns a list of tier platform slots from the label provided.
   * If {@code inFindTopTierSlots == true}, this method will find all top tier slots from the provided lower tier slot.
   * If {@code inFindTopTierSlots == false}, this method will find all lower tier slots from the provided top tier slot.
   * <p>
   * Will return an empty list if:
   * <li>No rail car can be found for the slot
   * <li>The label does not have a platform or does not have the expected length of 3 characters
   * <li>The rail car is has {@code <= 1} tier(s)
   */
  @NotNull
  private List<String> getTierSlotsFromLocSlot(@NotNull String inLocSlot, boolean inFindTopTierSlots) {
    // The car is found through the full lookup, including reroute validation. Its id, not the
    // parsed car name, is used to build the result slots.
    Car railCar = getCarDetails(inLocSlot);
    if (null == railCar) {
      LOGGER.error(String.format("Rail car not found for slot >%s< ", inLocSlot));
      return Collections.emptyList();
    }

    String locSlotCar = railCar.getCarId();
    String platformFromLocSlot = getPlatformFromLocSlot(inLocSlot);

    //Return empty list when we have no valid platform information
    if (null == platformFromLocSlot) {
      return Collections.emptyList();
    }

    // Return empty list when platform is not 3 characters
    if (platformFromLocSlot.length() != MAX_PLATFORM_STRING_SIZE) {
      return Collections.emptyList();
    }

    //Return empty list when single-tier rail car is provided
    if (railCar.getTiersHigh() <= 1) {
      return Collections.emptyList();
    }

    //Return empty list when the location slot tier type is of the same tier type we are trying to find,
    // e.g., when finding a list of top tier slots from a top tier label.
    char platformFromSlot = platformFromLocSlot.charAt(1);
    // The input must be on the opposite tier from the one being searched. To find top-tier slots
    // the input must be a lower-tier ('B') slot, and the reverse.
    final boolean isValidTierSearch = inFindTopTierSlots
            ? RAIL_CAR_LOWER_TIER_IDENTIFIER == platformFromSlot
            : RAIL_CAR_TOP_TIER_IDENTIFIER == platformFromSlot;
    if (false == isValidTierSearch) {
      return Collections.emptyList();
    }

    char targetCarTierType = inFindTopTierSlots ? RAIL_CAR_TOP_TIER_IDENTIFIER : RAIL_CAR_LOWER_TIER_IDENTIFIER;
    List<String> railCarSlots = new ArrayList<>();
    Long platformTier20s = railCar.getNum20sPerPlatform();
    // One slot is built per 20-foot position, numbered from 1. The platform's first character is
    // kept and the tier letter is swapped. For example, car "CAR1", slot platform "AT1", 2 per
    // platform, searching lower tier gives "CAR1.AB1" and "CAR1.AB2".
    for (int slot = 1; slot <= platformTier20s; slot++) {
      String railTierPlatform = String.format("%s%c%s", platformFromLocSlot.substring(0, 1),
              targetCarTierType, Integer.toString(slot));
      String railTierSlot = String.format("%s.%s", locSlotCar, railTierPlatform);
      railCarSlots.add(railTierSlot);
    }
    return railCarSlots;
  }

  /**
   * Boolean to check whether a given rail car slot is a top tier location
   *
   * @param inLocSlot The location of the container or rail car
   * @return a boolean defining if the rail car slot is a top tier location on a double-stack rail car
   */
  public boolean isRailCarTopTierSlot(@Nullable String inLocSlot, @NotNull IEcn4Context inContext) {
    // isEmpty lets a whitespace-only slot through. getCarDetails then finds it blank and returns
    // null, which leads to false below.
    if (StringUtils.isEmpty(inLocSlot)) {
      LOGGER.error("inLocSlot is null");
      return false;
    }

    Car railCar = getCarDetails(inLocSlot);
    if (null == railCar) {
      LOGGER.error(String.format("Rail car not found for slot >%s< ", inLocSlot));
      return false;
    }

    //Single-tier rail car is not double stack by default
    if (railCar.getTiersHigh() <= 1) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("%s is a single-tier rail car", railCar.getCarId()));
      }
      return false;
    }

    String platformFromLocSlot = getPlatformFromLocSlot(inLocSlot);
    //Null platform does not qualify to be on a top tier location
    if (null == platformFromLocSlot) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("%s has a null platform location", railCar.getCarId()));
      }
      return false;
    }

    //Invalidate on invalid platform length; platform should always be 3 characters
    if (platformFromLocSlot.length() != MAX_PLATFORM_STRING_SIZE) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("%s has an invalid platform location %s with length >%d<",
                railCar.getCarId(),
                platformFromLocSlot,
                platformFromLocSlot.length()));
      }
      return false;
    }

    //Check for top tier as the second character in the platform
    char platformFromSlot = platformFromLocSlot.charAt(1);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s has platform slot >%c<", railCar.getCarId(), platformFromSlot));
    }

    //The second character from the platform signifies the tier (top and bottom respectively)
    return platformFromSlot == RAIL_CAR_TOP_TIER_IDENTIFIER;
  }

  /**
   * Tier letters that appear as the second character of a platform: 'B' for lower, 'T' for top.
   */
  public static final char RAIL_CAR_LOWER_TIER_IDENTIFIER = 'B';
  public static final char RAIL_CAR_TOP_TIER_IDENTIFIER = 'T';

  /**
   * The dot is escaped because String.split takes a regular expression and a bare dot would match
   * every character.
   */
  private static final String RAIL_CAR_SEPERATOR_REGEX = "\\.";

  // Platform labels are always 3 characters
  private static final int MAX_PLATFORM_STRING_SIZE = 3;

  /**
   * Regex pattern string for identifying rail car slots.
   */
  private static final String RAIL_CAR_REGEX = "\\w{4,}\\.?\\w{0,3}";

  /**
   * Pattern object for identifying rail car slots.
   *
   * @deprecated Use {@link #getCarNameFromLocSlot(String)} and {@link #getPlatformFromLocSlot(String)} instead.
   */
  @Deprecated
  public static final Pattern RAIL_CAR_PATTERN = Pattern.compile(RAIL_CAR_REGEX, Pattern.CASE_INSENSITIVE);

  /**
   * @see #getRailTrainName(String, WorkInstructionMoveKind)
   */
  public static final String UNKNOWN_RAIL_TRAIN = "???";

  private static final Logger LOGGER = Logger.getLogger(CarHandler.class);
}
