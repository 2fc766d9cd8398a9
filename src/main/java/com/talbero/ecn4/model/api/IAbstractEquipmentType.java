/*
 * Declares getters for an equipment type record; every value, including lengths, weights and TEU
 * counts, comes back as a String, so callers must parse it and handle null or non-numeric text.
 */
package com.talbero.ecn4.model.api;

public interface IAbstractEquipmentType extends IDomainObject
{
    String getReferenceCode();

    String getLength();

    String getHeight();

    String getTareWeight();

    String getIconId();

    String getFullName();

    String getRestrictions();

    String getEquipmentClass();

    String getEquipmentType();

    String getISOGroup();

    String getNominalLength();

    String getNominalHeight();

    String getIsActive();

    String getSafeWeight();

    String getMaxTeu();

    String getTeuCapacity();

    String getChsSlotLabels();
}
