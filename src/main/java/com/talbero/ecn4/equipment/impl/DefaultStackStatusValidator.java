/*
 * Supplies the default checks behind AbstractStackStatusValidator's hooks that decide whether a
 * container may go to a yard stack or slot. The checks cover men working, returning a container to
 * its own slot, stack height and high cubes, impediment codes, and allowed basic lengths. Each
 * check returns true to accept. Each StackStatusHandler-based check builds a new handler from the
 * given context on every call, so nothing is shared between calls. Most rejections are logged as
 * warnings, while the length check logs only at debug level.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.EquipmentBasicLengthSetType;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is the default implementation of Stack Status  Validation extension.
 */
public class DefaultStackStatusValidator extends AbstractStackStatusValidator
{
  private static final Logger LOGGER = Logger.getLogger(DefaultStackStatusValidator.class);

  /**
   * Rejects the stack whenever the handler reports men working there, whatever the container.
   */
  @Override
  boolean validateMenWorking(@NotNull final IXpsYardStack inYardStack, @NotNull final IEcn4Context inContext)
  {
    StackStatusHandler stackStatusHandler = new StackStatusHandler(inContext);
    if (stackStatusHandler.areMenWorking(inYardStack))
    {
      LOGGER.warn(String.format("...rejecting %s: men are working in destination", inYardStack.toString()));
      return false;
    }
    else
      return true;
  }

  /**
   * Only a container with no chassis, meaning null or blank after trim, is checked. It is rejected
   * when its current slot equals the target position, ignoring case.
   */
  @Override
  boolean validateCompleteFromPosition(@NotNull final String inPosition, @NotNull final Container inContainer,
    @NotNull final IEcn4Context inContext)
  {
    if (inContainer.getChassis() == null || inContainer.getChassis().trim().isEmpty())
    {
      if (inContainer.getLocSlot() != null && inContainer.getLocSlot().equalsIgnoreCase(inPosition))
      {
        LOGGER.warn(String.format("...rejecting %s: trying to complete the job  %s to original position", inPosition,
          inContainer.toLogString()));
        return false;
      }
    }
    else
    {
      // The debug guard skips building the message when debug logging is off.
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug(String.format("...%s attached to chasssis: no need to validate complete to same from position",
          inContainer.toLogString()));
      }
    }

    return true;
  }

  @Override
  boolean validateStackHeight(@NotNull final IXpsYardStack inYardStack, @NotNull final String inPosition,
    @NotNull final Container inContainer, @NotNull final IEcn4Context inContext)
  {

    // The tier comes from the tier name in the position, converted by the stack's block. With no
    // tier name or no block the tier is 0, which never exceeds a limit.
    StackStatusHandler stackStatusHandler = new StackStatusHandler(inContext);
    Character heightLimitChar = stackStatusHandler.getHeightLimit(inYardStack);
    int heightLimit;
    boolean avoidHighCubes = false;
    IXpsYardBlock block = inYardStack.getBlock();
    String tierInLocSlot = XpsYardModel.getTierNameForSlot(inPosition);
    int tier = (tierInLocSlot != null && block != null) ? block.convertTierNameToTier(tierInLocSlot) : 0;
    // In the height code, '1' to '5' give limits 1 to 5. '6' to '9', 'A' and 'B' give limits 0 to
    // 5 and also bar high cubes. From 'C' to 'J', the letters alternate between limits 6 to 9
    // without and with the high-cube bar. Blank or any other code gives 0, meaning no tier limit.
    // For example, 'F' gives a limit of 7 and bars high cubes, so a normal container fits at tier
    // 7 but not at tier 8.
    switch (heightLimitChar)
    {
      case '1': heightLimit = 1; break;
      case '2': heightLimit = 2; break;
      case '3': heightLimit = 3; break;
      case '4': heightLimit = 4; break;
      case '5': heightLimit = 5; break;
      case '6': heightLimit = 0; avoidHighCubes = true; break;
      case '7': heightLimit = 1; avoidHighCubes = true; break;
      case '8': heightLimit = 2; avoidHighCubes = true; break;
      case '9': heightLimit = 3; avoidHighCubes = true; break;
      case 'A': heightLimit = 4; avoidHighCubes = true; break;
      case 'B': heightLimit = 5; avoidHighCubes = true; break;
      case 'C': heightLimit = 6; break;
      case 'D': heightLimit = 6; avoidHighCubes = true; break;
      case 'E': heightLimit = 7; break;
      case 'F': heightLimit = 7; avoidHighCubes = true; break;
      case 'G': heightLimit = 8; break;
      case 'H': heightLimit = 8; avoidHighCubes = true; break;
      case 'I': heightLimit = 9; break;
      case 'J': heightLimit = 9; avoidHighCubes = true; break;

      case ' ':
      default:
        heightLimit = 0;
    }
    // The high-cube bar is checked before the tier, so it rejects even at tier 0 or under limit 0.
    if (inContainer.isHighCube(inContext) && avoidHighCubes)
    {
      LOGGER.warn(
        String.format("...rejecting %s: Stack Height - Chosen Stack prevents high cubes", inYardStack.toString()));
      return false;
    }
    else if (heightLimit > 0 && heightLimit < tier)
    {
      LOGGER.warn(String.format("...rejecting %s: Stack Height - Chosen stack violates stack height limit: %d",
        inYardStack.toString(), heightLimit));
      return false;
    }
    else
      return true;
  }

  /**
   * Code '2' accepts only NOM20 containers and '5' only NOM45. 'B', 'P', 'T' and 'X' always
   * reject, while 'A', 'H', 'R' and any other code accept.
   */
  @Override
  boolean validateImpediment(@NotNull final IXpsYardStack inYardStack, @NotNull final Container inContainer,
    @NotNull final IEcn4Context inContext)
  {
    boolean impediment = false;
    StackStatusHandler stackStatusHandler = new StackStatusHandler(inContext);
    Character stackImpedimentChar = stackStatusHandler.getImpediment(inYardStack);
    switch (stackImpedimentChar)
    {
      case '2':
        if (!inContainer.getNominalLength(inContext).equals(NominalLength.NOM20))
        {
          LOGGER.warn(
            String.format("...rejecting %s: Impediment - Chosen Stack is 20 foot stall only", inYardStack.toString()));
          impediment = true;
        }
        break;
      case '5':
        if (!inContainer.getNominalLength(inContext).equals(NominalLength.NOM45))
        {
          LOGGER.warn(
            String.format("...rejecting %s: Impediment - Chosen Stack is a 45 foot stall only", inYardStack.toString()));
          impediment = true;
        }
        break;
      case 'B':
        LOGGER.warn(String.format("...rejecting %s: Impediment - There is a building here", inYardStack.toString()));
        impediment = true;
        break;
      case 'A':
        if (LOGGER.isDebugEnabled())
          LOGGER.debug(String.format("...accepting %s: Impediment - Chosen Stack is an Aisle", inYardStack.toString()));
        impediment = false;
        break;
      case 'H':
        if (LOGGER.isDebugEnabled())
          LOGGER.debug(String.format("...accepting %s: Impediment - There is a Fire hydrant here", inYardStack.toString()));
        impediment = false;
        break;
      case 'P':
        LOGGER.warn(String.format("...rejecting %s: Impediment - There is a Light Pole here", inYardStack.toString()));
        impediment = true;
        break;
      case 'R':
        if (LOGGER.isDebugEnabled())
          LOGGER.debug(String.format("...accepting %s: Impediment - Chosen Stack is a Roadway", inYardStack.toString()));
        impediment = false;
        break;
      case 'T':
        LOGGER.warn(String.format("...rejecting %s: Impediment - Chosen Stack is a TP Extension", inYardStack.toString()));
        impediment = true;
        break;
      case 'X':
        LOGGER.warn(String.format("...rejecting %s: Impediment - Chosen Stack is temporarily blocked", inYardStack.toString()));
        impediment = true;
        break;
      default:
        impediment = false;
    }
    // Both remaining branches return true and differ only in the debug log.
    if (impediment)
      return false;
    else
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("...accepting %s: validating no impediment", inYardStack.toString()));
      return true;
    }
    else
      return true;
  }

  @Override
  boolean validateEquipmentLengthStack(@NotNull IXpsYardStack inYardStack, @NotNull Container inContainer,
    @NotNull IEcn4Context inContext)
  {
    // The stack must be an XpsYardStack, because the allowed length set is read only from that
    // class.
    XpsYardStack yardStack = (XpsYardStack)inYardStack;
    EquipmentBasicLengthSetType equipmentBasicLengthSetType = yardStack.getBasicLengthsAllowed();
    // Only the container's basic length is compared, not its exact nominal length.
    EquipBasicLengthEnum equipBasicLengthEnum = inContainer.getNominalLength(inContext).getBasicLength();
    boolean equipmentLengthValidation;
    // 20s-only accepts only BASIC20 and 40s-only only BASIC40. 20s_40s accepts any length, while
    // NONE and any unexpected set reject.
    switch (equipmentBasicLengthSetType)
    {
      case BASIC_LENGTH_20s_ONLY:
        equipmentLengthValidation = EquipBasicLengthEnum.BASIC20.equals(equipBasicLengthEnum);
        if (LOGGER.isDebugEnabled())
        {
          if (equipmentLengthValidation)
            LOGGER.debug(String.format("...accepting : validating equipment %s Length 20ft and Stack %s allowed 20ft",
              inContainer.toLogString(), inYardStack.toString()));
          else
            LOGGER.debug(String.format("...not accepting : validating equipment %s Length 20ft and Stack %s allowed "
              + "40ft", inContainer.toLogString(), inYardStack.toString()));
        }
        break;
      case BASIC_LENGTH_40s_ONLY:
        equipmentLengthValidation = EquipBasicLengthEnum.BASIC40.equals(equipBasicLengthEnum);
        if (LOGGER.isDebugEnabled())
        {
          if (equipmentLengthValidation)
            LOGGER.debug(String.format("...accepting : validating equipment %s Length 40ft and Stack %s allowed 40ft",
              inContainer.toLogString(), inYardStack.toString()));
          else
            LOGGER.debug(String.format("...not accepting : validating equipment %s Length 40ft and Stack %s allowed 20ft",
              inContainer.toLogString(), inYardStack.toString()));
        }
        break;
      case BASIC_LENGTH_20s_40s:
        if (LOGGER.isDebugEnabled())
          LOGGER.debug(
            String.format("...accepting : validating equipment Length %s and  Stack %s is ANY (20ft and 40ft)",
              inContainer.toLogString(), inYardStack.toString()));
        equipmentLengthValidation = true;
        break;
      case BASIC_LENGTH_SET_NONE:
        if (LOGGER.isDebugEnabled())
          LOGGER.debug(
            String.format("...not accepting : validating equipment Length %s and  Stack %s is NONE", inContainer.toLogString(),
              inYardStack.toString()));
        equipmentLengthValidation = false;
        break;
      default:
        if (LOGGER.isDebugEnabled())
          LOGGER.debug(String.format("...not accepting : validating equipment Length %s and  Stack %s is unexpected value",
            inContainer.toLogString(), inYardStack.toString()));
        equipmentLengthValidation = false;
        break;
    }
    return equipmentLengthValidation;
  }

  @Override
  @NotNull
  public String getName()
  {
    // The canonical class name serves as this extension's name.
    return getClass().getCanonicalName();
  }

  @Override
  @NotNull
  public String toLogString()
  {
    // The log form is the same as the name.
    return getName();
  }
}
