/*
 * Decides whether a container may be placed at a yard slot. It first resolves the slot to a yard
 * stack, then runs up to five checks in a fixed order. It returns the first failure as an
 * XmlRdtError, or an OK error object when every enabled check passes. Each check can be turned off
 * by an application setting that init reads once, and every setting falls back to true, so a check
 * runs only when its setting is explicitly false. The context must be set before init or
 * isPositionValidForContainer runs, because both read it.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IStackStatusValidator;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStackStatusValidator implements IStackStatusValidator {

  /**
   * Setting keys read by init; a true value, which is also the value used when the key is unset,
   * skips the matching check in isPositionValidForContainer.
   */
  public static final String STACKSTATUS_VALIDATOR_SKIP_MENWORKING = "com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_MENWORKING_SKIP";
  public static final String STACKSTATUS_VALIDATOR_SKIP_IMPEDIMENT = "com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_IMPEDIMENT_SKIP";
  public static final String STACKSTATUS_VALIDATOR_SKIP_STACKHEIGHT = "com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_STACKHEIGHT_SKIP";
  public static final String STACKSTATUS_VALIDATOR_SKIP_EQUIPMENT_LENGTH = "com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_EQUIPMENT_LENGTH_SKIP";
  public static final String STACKSTATUS_VALIDATOR_SAME_POSITION_COMPLETE_SKIP = "com.talbero.ecn4.equipment.STACK_STATUS_VALIDATOR_SAME_POSITION_COMPLETE_SKIP";

  private static final Logger LOGGER = Logger
      .getLogger(AbstractStackStatusValidator.class);

  @NotNull
  private IEcn4Context _context;
  @NotNull
  private Locale _locale;

  /**
   * Cached skip flags, written only by init; until init runs they hold Java's default false, so
   * every check would be attempted.
   */
  private boolean _skipMenWorking;
  private boolean _skipImpediment;
  private boolean _skipStackHeight;
  private boolean _skipEquipmentLength;
  private boolean _skipSamePositionComplete;

  @Override
  public void init() {
    // Reads _context, so setContext must be called first; otherwise this dereferences a null
    // field.
    _skipMenWorking = _context.getAppSettings().getSetting(STACKSTATUS_VALIDATOR_SKIP_MENWORKING).booleanValue(true);
    _skipImpediment = _context.getAppSettings().getSetting(STACKSTATUS_VALIDATOR_SKIP_IMPEDIMENT).booleanValue(true);
    _skipStackHeight = _context.getAppSettings().getSetting(STACKSTATUS_VALIDATOR_SKIP_STACKHEIGHT).booleanValue(true);
    _skipEquipmentLength = _context.getAppSettings().getSetting(STACKSTATUS_VALIDATOR_SKIP_EQUIPMENT_LENGTH).booleanValue(true);
    _skipSamePositionComplete = _context.getAppSettings().getSetting(STACKSTATUS_VALIDATOR_SAME_POSITION_COMPLETE_SKIP).booleanValue(true);
  }

  /**
   * @return the context
   */
  @Override
  @NotNull
  public IEcn4Context getContext() {
    return _context;
  }

  /**
   * @param inContext the context to set
   */
  @Override
  public void setContext( @NotNull IEcn4Context inContext ) {
    _context = inContext;
  }

  /**
   * These base checks return false, which counts as a failure. They are called only when the
   * matching skip flag is false. Being package-private, they can be overridden only by subclasses
   * in this package.
   */
  boolean validateMenWorking(@NotNull IXpsYardStack inYardStack, @NotNull IEcn4Context inContext) {
    return false;
  }

  boolean validateStackHeight(@NotNull IXpsYardStack inYardStack, @NotNull String inPosition, @NotNull Container inContainer,
                                     @NotNull IEcn4Context inContext) {
  return false;
  }

  boolean validateImpediment(@NotNull IXpsYardStack inYardStack, @NotNull Container inContainer, @NotNull IEcn4Context inContext) {
    return false;
  }

  boolean validateEquipmentLengthStack(@NotNull IXpsYardStack inYardStack, @NotNull Container inContainer, @NotNull IEcn4Context inContext) {
    return false;
  }

  boolean validateCompleteFromPosition(@NotNull String inPosition, @NotNull Container inContainer, @NotNull IEcn4Context inContext) {
    return false ;
  }

  @Override
  public XmlRdtError isPositionValidForContainer( @NotNull String inPosition, @NotNull Container inContainer, @NotNull IEcn4Context inContext ) {

    // The yard model comes from the stored _context, not from inContext. inContext is forwarded
    // only to validateCompleteFromPosition, and the other checks receive _context.
    IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
    assert theYard != null;
    // An unknown slot and a slot that resolves to something other than an XpsYardStack both
    // produce INVALID_YARD_POSITION, so a caller cannot tell the two cases apart from the result.
    IXpsYardBin bin = theYard.getBinFromSlot(inPosition);
    if (bin == null) {
      LOGGER.warn(String.format("Invalid loc slot: >%s<", inPosition));
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION,null,inPosition);
    }
    if (!(bin instanceof XpsYardStack)) {
      LOGGER.warn(String.format("Invalid yard stack: >%s<", inPosition));
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION,null,inPosition);
    }
    XpsYardStack yardStack = (XpsYardStack) bin;

    // Checks run in this order and the first failure returns at once, so only the earliest failure
    // is reported. For example, if only men-working and stack-height are enabled and both fail,
    // the result is INVALID_YARD_POSITION_MEN_WORKING. Each skip flag is tested before its method,
    // so a skipped check is never called.
    if(!_skipSamePositionComplete && !validateCompleteFromPosition(inPosition, inContainer, inContext)){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("...Trying to complete to the Same from postion for %s in %s", inContainer.toLogString(), inPosition));
      }
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_POSITION_FROM_POSITION, null, inPosition);
    }

    if(!_skipMenWorking&&!validateMenWorking(yardStack, _context)){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("...Men Working validation failed for %s in %s", inContainer.toLogString(), inPosition));
      }
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION_MEN_WORKING, null, inPosition);
    }

    if(!_skipStackHeight&&!validateStackHeight(yardStack, inPosition, inContainer, _context)){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("...stack height validation failed for %s in %s", inContainer.toLogString(), inPosition));
      }
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION_STACK_HEIGHT, null, inPosition);
    }

    if(!_skipImpediment&&!validateImpediment(yardStack, inContainer, _context)){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("...Impediment validation failed for %s in %s", inContainer.toLogString(), inPosition));
      }
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION_IMPEDIMENT, null, inPosition);
    }

    if(!_skipEquipmentLength&&!validateEquipmentLengthStack(yardStack, inContainer, _context)){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("...Equipment Length Stack validation failed for %s in %s", inContainer.toLogString(), inPosition));
      }
      // Unlike the other failures, this error carries the container's equipment type rather than
      // the slot.
      return XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION_EQUIPMENT_LENGTH, null, inContainer.getEquipmentType());
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...isPositionValidForContainer passed for %s in %s", inContainer.toLogString(), inPosition));
    }

    // Success is also an XmlRdtError, carrying OK and the slot, so callers must test its code
    // rather than test for null.
    return XmlRdtError.create(XmlRdtErrorCode.OK, null, inPosition);
  }

  /**
   * @return the locale
   */
  @Nullable
  public Locale getLocale() {
    return _locale;
  }

  /**
   * @param inLocale the locale to set
   */
  @Override
  public void setLocale( @NotNull Locale inLocale ) {
    _locale = inLocale;
  }

  @Override()
  public String toString() {
    return toLogString();
  }
}
