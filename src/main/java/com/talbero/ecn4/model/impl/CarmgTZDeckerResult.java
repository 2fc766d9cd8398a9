/*
 * Holds a car-manager reply: an XmlRdtErrorCode, an optional calculated slot and a fixed set of
 * valid slots. isValid and isInvalidLane both work by comparing the stored error code.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To hold response details from car manager.
 */
public class CarmgTZDeckerResult {

  private final XmlRdtErrorCode  _xmlRdtErrorCode;

  private final String     _calculatedSlot;

  private final Set<String> _validSlots;

  public CarmgTZDeckerResult(@NotNull XmlRdtErrorCode inXmlRdtErrorCode) {
    // Error-only replies carry a null slot and an empty valid-slot set.
    this(inXmlRdtErrorCode, null, Collections.<String>emptySet());
  }

  public CarmgTZDeckerResult(@NotNull XmlRdtErrorCode inXmlRdtErrorCode,
                             @Nullable String inCalculatedSlot,@NotNull Set<String> inValidSlots) {
    _xmlRdtErrorCode = inXmlRdtErrorCode;
    _calculatedSlot = inCalculatedSlot;
    // Guava's copyOf takes a snapshot of the caller's set, so later changes to that set are not
    // seen here.
    _validSlots = ImmutableSet.copyOf(inValidSlots);
  }

  /**
   * Only OK counts as valid; every other code, INVALID_LANE included, gives false.
   */
  public boolean isValid() {
    return XmlRdtErrorCode.OK.equals(_xmlRdtErrorCode);
  }

  public boolean isInvalidLane() {
    return XmlRdtErrorCode.INVALID_LANE.equals(_xmlRdtErrorCode);
  }

  @Nullable
  public String getCalculatedSlot() {
    return _calculatedSlot;
  }

  @NotNull
  public Set<String> getValidSlots() {
    return Collections.unmodifiableSet(_validSlots);
  }
}
