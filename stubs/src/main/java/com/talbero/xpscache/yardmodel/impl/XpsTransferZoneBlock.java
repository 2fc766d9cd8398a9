// Stand-in for the cache library's XpsTransferZoneBlock (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import org.jetbrains.annotations.NotNull;

/**
 * A transfer zone block: its sections are the lanes where containers are handed over.
 */
public class XpsTransferZoneBlock extends AbstractXpsYardBlock {

    public XpsTransferZoneBlock(@NotNull XpsYardModel inYard, @NotNull String inBlockName, int inBlockType) {
        super(inYard, inBlockName, inBlockType);
    }
}
