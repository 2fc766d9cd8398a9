package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Che;

import org.jetbrains.annotations.Nullable;

/**
 * Implement this extension to supply the default chassis ID for any given Che.
 */

public interface ICheDefaultChassisMap extends IEcn4ContextDependent, IExtension {
  /**
   * The che may be null, and implementations must handle that case.
   */
  String getDefaultChassis(final @Nullable Che inChe);
}
