/*
 * Subtype of IAbstractEquipmentType that declares no additional members.
 */
package com.talbero.ecn4.model.api;

public interface IEquipmentType extends IAbstractEquipmentType {
}
