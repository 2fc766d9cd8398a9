/*
 * Supplies ASC components for local runs. It builds the base provider with a
 * LocalTmgeOperationsFactory made from the given settings, and publishes that factory's local TOS
 * operations on the context under LOCAL_TOS_AEMS_OPERATIONS. init and terminate do nothing.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

public final class LocalAscComponentProvider extends AscComponentProvider
{

	public LocalAscComponentProvider( @NotNull IEcn4Context inContext,
									  @NotNull AppSettings inAscSettings )
	{
		super( inContext, new LocalTmgeOperationsFactory( inAscSettings ) );
		LocalTmgeOperationsFactory tosAemsOperationsFactory = (LocalTmgeOperationsFactory) getCheOperationsFactory();
		inContext.setAttribute( "LOCAL_TOS_AEMS_OPERATIONS", tosAemsOperationsFactory.getLocalTosTmgeOperations() );
	}

	public void init()
	{
		// Nothing to init
	}

	public void terminate()
	{
		// nothing to close
	}
}
