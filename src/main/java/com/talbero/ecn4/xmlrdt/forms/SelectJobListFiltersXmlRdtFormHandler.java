/*
 * Offers job-list filter extensions for selection on an RDT form. It supplies the shared
 * select-extension handler with the filter manager from the context's registry, and names the
 * extension type in the XML "filterType".
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.extensions.api.IExtensionManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class SelectJobListFiltersXmlRdtFormHandler extends AbstractSelectExtensionXmlRdtformHandler {

    @Override
    @NotNull
    protected IExtensionManager<? extends IExtension> getExtensionManager(@NotNull final IEcn4Context inContext) {
        return inContext.getExtensionManagerRegistry().getJobListFilterManager();
    }

    @Override
    @NotNull
    public String getExtensionTypeXmlRdtName() {
        return FILTER_TYPE_XMLRDT_NAME;
    }

    /**
     * Returned by getExtensionTypeXmlRdtName as the label for filters.
     */
    @NonNls
    private static final String FILTER_TYPE_XMLRDT_NAME = "filterType";

}
