/*
 * Extension contract for placing a che group into an equipment queue and for keeping that queue's
 * integrity. Implementations receive the queue to act on, and none of them holds a queue of its
 * own.
 */
package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Che;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IEquipmentQueuingStrategy extends IEcn4ContextDependent, IExtension {
	void addToQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inCheGroup);

	void updateQueueIntegrity(@NotNull IEquipmentQueue inEquipmentQueue);
}
