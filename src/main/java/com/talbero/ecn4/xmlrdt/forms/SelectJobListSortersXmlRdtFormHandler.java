/*
 * Offers job-list sort extensions for selection on an RDT form. The inherited select-extension
 * logic takes the sort manager from the context's registry and labels the extension type in the
 * XML "sortType".
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.extensions.api.IExtensionManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class SelectJobListSortersXmlRdtFormHandler extends AbstractSelectExtensionXmlRdtformHandler   {

    @Override
    @NotNull
    protected IExtensionManager<? extends IExtension> getExtensionManager(@NotNull final IEcn4Context inContext) {
        // The sort manager takes the place of the filter manager used by the sibling handler for
        // filters.
        return inContext.getExtensionManagerRegistry().getJobListSortManager();
    }

    @Override
    @NotNull
    public String getExtensionTypeXmlRdtName() {
        return SORT_TYPE_XMLRDT_NAME;
    }

    private static final Logger LOGGER = Logger.getLogger(SelectJobListSortersXmlRdtFormHandler.class);

    /**
     * Returned by getExtensionTypeXmlRdtName as the label for sorters.
     */
    @NonNls
    private static final String SORT_TYPE_XMLRDT_NAME = "sortType";
}
