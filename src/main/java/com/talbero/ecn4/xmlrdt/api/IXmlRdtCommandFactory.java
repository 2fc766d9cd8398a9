/*
 * Builds an IXmlRdtCommand bound to an IEcn4Context, either from a bare message-type string or
 * from a parsed XmlRdtMessage; neither overload may return null.
 */
package com.talbero.ecn4.xmlrdt.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;

import org.jetbrains.annotations.NotNull;

public interface IXmlRdtCommandFactory {

    @NotNull
    IXmlRdtCommand createCommand(final @NotNull String messageType, final @NotNull IEcn4Context context);

    @NotNull
    IXmlRdtCommand createCommand(final @NotNull XmlRdtMessage message, final @NotNull IEcn4Context context);
}
