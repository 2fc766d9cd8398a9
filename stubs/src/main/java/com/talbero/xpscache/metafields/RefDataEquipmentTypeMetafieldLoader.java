// Stand-in for the cache library's RefDataEquipmentTypeMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.RefDataEquipmentTypeBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link RefDataEquipmentTypeBizMetafield} under the entity name "EquipmentType".
 */
public class RefDataEquipmentTypeMetafieldLoader extends AbstractBizMetafieldLoader {

    public RefDataEquipmentTypeMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "EquipmentType", RefDataEquipmentTypeBizMetafield.class);
    }
}
