/*
 * Declares lookups of XML RDT programs and forms: a non-null list of every program, and nullable
 * lookups of one program or form by id.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IXmlRdtFormManager
{
    @NotNull
    List<IXmlRdtProgram> getAllPrograms();

    @Nullable
    IXmlRdtProgram getProgram(@Nullable String inProgramId);

    @Nullable
    IXmlRdtForm getForm(@Nullable String inFormId);
}
