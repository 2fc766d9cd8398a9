package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by the job list and option list, which gather positions from their children; the CHE
 * offers the same method without declaring this interface.
 */
public interface IXmlRdtItemList {
    /**
     * Get the list of positions held by this item list. Those might be directly located in the item list, or held by the items therein.
     *
     * @return list of positions held in the item list
     */
    @NotNull
    List<XmlRdtPositionOutbound> getPositions();

}
