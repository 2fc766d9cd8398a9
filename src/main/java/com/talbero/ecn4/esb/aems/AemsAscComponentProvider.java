/*
 * Builds one set of AEMS-backed ASC components from a single operations factory and an ASC
 * settings group, and hands them to an ASC manager. The constructor creates the factory first,
 * then gives it to the inventory synchronizer, order processor and status observer, so all three
 * share it. The four getters and bind return the same instances on every call. The nested Builder
 * defers construction until a context is available.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.IAscComponentProviderBuilder;
import com.talbero.ecn4.esb.api.IAscManager;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IComponentProvider;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper to provide access to the Asc interface components.
 */

public class AemsAscComponentProvider implements IComponentProvider
{
	@NotNull
	protected ICheOperationsFactory _tosAemsOperationsFactory;
	@NonNls
	private static final String POLLING_INTERVAL = "POLLING_INTERVAL";
	@NonNls
	private static final String TIMEOUT = "TIMEOUT";
	@NonNls
	private static final String SYNCHRONIZE_INVENTORY = "SYNCHRONIZE_INVENTORY";

	private final AemsOrderProcessor _ascNotifier;
	private final AemsStatusObserver _ascObserver;
	private final AemsInventorySynchronizer _ascSynchronizer;

	public AemsAscComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inAscSettings)
	{
		this(inContext, inAscSettings, new AemsEcn4OperationsFactory(inAscSettings));
	}

	/**
	 * The factory field is assigned before any component is created because each component
	 * constructor below receives that field; a subclass or test can pass its own factory here
	 * instead of the default one built from the settings.
	 */
	protected AemsAscComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inAscSettings,
	                                  @NotNull ICheOperationsFactory inTosAemsOperationsFactory)
	{
		_tosAemsOperationsFactory =  inTosAemsOperationsFactory;
		// Only the synchronizer reads SYNCHRONIZE_INVENTORY, as a boolean.
		_ascSynchronizer = new AemsInventorySynchronizer(inContext, _tosAemsOperationsFactory, inAscSettings.getSetting(SYNCHRONIZE_INVENTORY).booleanValue());
		// The order processor and the status observer both read POLLING_INTERVAL and TIMEOUT from
		// the same settings, so they are constructed with the same interval and timeout values.
		_ascNotifier = new AemsOrderProcessor(inContext, _tosAemsOperationsFactory, inAscSettings.getSetting(POLLING_INTERVAL).integerValue(), inAscSettings.getSetting(TIMEOUT).integerValue());
		_ascObserver = new AemsStatusObserver(inContext, _tosAemsOperationsFactory, inAscSettings.getSetting(POLLING_INTERVAL).integerValue(), inAscSettings.getSetting(TIMEOUT).integerValue());
	}

	@Override
	@NotNull
	public IInventorySynchronizer getSynchronizer()
	{
		return _ascSynchronizer;
	}

	@Override
	@NotNull
	public IStatusObserver getObserver()
	{
		return _ascObserver;
	}

	@Override
	@NotNull
	public IOrderProcessor getNotifier()
	{
		return _ascNotifier;
	}

	@Override
	@NotNull
	public ICheOperationsFactory getCheOperationsFactory()
	{
		return _tosAemsOperationsFactory;
	}

	/**
	 * Hands the manager the same instances the getters return, so components reached through the
	 * manager and through this provider are one set; binding several managers makes them share it.
	 */
	@Override
	public void bind(IAscManager inAscManager)
	{
		inAscManager.setCheOperationsFactory(_tosAemsOperationsFactory);
		inAscManager.setInventorySynchronizer(_ascSynchronizer);
		inAscManager.setOrderProcessor(_ascNotifier);
		inAscManager.setStatusObserver(_ascObserver);
	}

	/**
	 * The default builder
	 *
	 */
	public static class Builder implements IAscComponentProviderBuilder{

		private final AppSettings _ascSettings;

		/**
		 * Holds only the settings; nothing is built until build is called.
		 */
		public Builder(@NotNull AppSettings inAscSettings){

			_ascSettings = inAscSettings;
		}

		@Override
		public IComponentProvider build(IEcn4Context inContext)
		{
			// Each call creates a new provider, and so a new operations factory and a new set of
			// components.
			return new AemsAscComponentProvider(inContext, _ascSettings);
		}
	}
}
