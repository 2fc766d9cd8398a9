package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;

import org.jetbrains.annotations.NotNull;

/**
 * Extension that checks if containers may be placed in certain position on the terminal.
 *
 */
public interface IStackStatusValidator extends IEcn4ContextDependent, IExtension {


    /**
     * This method is called to check if a container position is valid for the given container.
     *
     * @param position         the position to check.
     * @param contextContainer the container that is to be placed in the given position.
     * @param ecn4Context      the ECN context.
     * @return the XmlRdtError which indicates the result of the check.
     */
    public XmlRdtError isPositionValidForContainer(@NotNull final String position,
                                                   @NotNull final Container contextContainer,
                                                   @NotNull final IEcn4Context ecn4Context);
}
