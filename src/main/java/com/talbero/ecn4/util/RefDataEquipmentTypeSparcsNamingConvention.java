/*
 * Holds the one naming convention object for EquipmentType, whose private constructor registers a
 * mapping under DBSQ that can be read but not written.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.EquipmentType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefDataEquipmentTypeSparcsNamingConvention extends AbstractSparcsNamingConvention<EquipmentType> {

    /**
     * Every caller gets the same instance, built when the class loads through the static field
     * below.
     */
    public static RefDataEquipmentTypeSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    private static final RefDataEquipmentTypeSparcsNamingConvention INSTANCE = new RefDataEquipmentTypeSparcsNamingConvention();

    private RefDataEquipmentTypeSparcsNamingConvention() {
        super("EquipmentType");

        // Reading DBSQ returns the object's version; any attempt to set it throws
        // UnsupportedOperationException rather than being ignored, so code that writes values back
        // must not include DBSQ.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<EquipmentType>() {
            public @Nullable Object getValue(@NotNull EquipmentType inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            public void setValue(@NotNull EquipmentType inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
    }
}
