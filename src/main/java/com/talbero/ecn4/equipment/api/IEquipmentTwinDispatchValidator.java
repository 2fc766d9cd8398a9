/*
 * Extension contract that checks the equipment type of two containers handled together for one
 * job. An implementation rejects the pair by throwing XmlRdtStateTransitionException, and the job
 * parameter carries no @NotNull mark.
 */
package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.jetbrains.annotations.NotNull;

public interface IEquipmentTwinDispatchValidator extends IEcn4ContextDependent, IExtension {
	void validateEquipmentType(@NotNull Container inContainer1,
	                           @NotNull Container inContainer2,
	                           WorkInstruction inJob) throws XmlRdtStateTransitionException;
}
