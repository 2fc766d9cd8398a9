/*
 * Concrete equipment type that adds one thing to AbstractEquipmentType: a natural key built from
 * its reference code; instances are marked not thread-safe.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IEquipmentType;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

@NotThreadSafe
public class EquipmentType extends AbstractEquipmentType implements IEquipmentType {

	protected EquipmentType() {
		super();
	}

	@NotNull
	@Override
	public EquipmentTypeNaturalKey getNaturalKey() {
		return EquipmentTypeNaturalKey.get(getReferenceCode());
	}
}
