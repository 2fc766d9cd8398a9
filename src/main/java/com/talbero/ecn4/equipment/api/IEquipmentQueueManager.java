/*
 * Hands out the equipment queue for a point of work, and the test suite expects repeat calls to
 * return the same instance.
 */
package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.PointOfWork;

import org.jetbrains.annotations.NotNull;

public interface IEquipmentQueueManager {
	@NotNull
	IEquipmentQueue getQueue(@NotNull PointOfWork inPow, @NotNull IEcn4Context inEcn4Context);
}
