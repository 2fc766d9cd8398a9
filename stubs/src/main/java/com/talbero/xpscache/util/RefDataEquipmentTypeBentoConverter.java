// Stand-in for the cache library's RefDataEquipmentType Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts RefDataEquipmentType objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class RefDataEquipmentTypeBentoConverter extends AbstractBentoConverter {

    private static final RefDataEquipmentTypeBentoConverter INSTANCE = new RefDataEquipmentTypeBentoConverter();

    private RefDataEquipmentTypeBentoConverter() {
        super("RefDataEquipmentType");
    }

    @NotNull
    public static RefDataEquipmentTypeBentoConverter getInstance() {
        return INSTANCE;
    }
}
