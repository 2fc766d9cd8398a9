/*
 * Implements IXmlRdtFormManager as a null object: getAllPrograms returns an immutable empty list,
 * and both lookups return null for any id, null included.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Form manager that knows no programs and no forms.
 */
public final class EmptyXmlRdtFormManager implements IXmlRdtFormManager
{
	@SuppressWarnings({"AbstractMethodOverridesConcreteMethod"})
	@Override
	@NotNull
	public List<IXmlRdtProgram> getAllPrograms()
	{
		return Collections.emptyList();
	}

	@SuppressWarnings({"AbstractMethodOverridesConcreteMethod"})
	@Nullable
	@Override
	public IXmlRdtProgram getProgram(@Nullable String inProgramId)
	{
		// Returns null whatever the id, so callers always see a missing program.
		return null;
	}

	@SuppressWarnings({"AbstractMethodOverridesConcreteMethod"})
	@Nullable
	@Override
	public IXmlRdtForm getForm(@Nullable String inFormId)
	{
		return null;
	}
}
