/*
 * Describes a program by its non-null id and its non-null list of forms.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IXmlRdtProgram {
    @NotNull
    String getId();

    @NotNull
    List<IXmlRdtForm> getForms();
}
