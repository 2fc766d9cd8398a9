package com.talbero.ecn4.datasource.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.esb.message.DataWrapper;
import com.talbero.xpscache.util.CachePersister;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * Mock bridge implementation for communicating with an ESB. Answers ESB
 * requests with data read from local cache dump files.
 */
public class BridgeService implements Callable {

	/**
	 * @see Callable#onCall(org.mule.api.MuleEventContext)
	 */
	@Nullable
	@Override
	public Object onCall(@NotNull MuleEventContext inEventContext)
			throws IOException {
		final Object requestChannel = inEventContext.getMessage()
				.getInboundProperty("Sparcs_MessageChannel");

		// The channel property picks the reply; any other value, including null, throws below.
		if ("Ping".equals(requestChannel)) {
			return "Mock bridge version 0.99-beta5";
		}else if ("NetworkNode".equals(requestChannel)) {
			return Collections.emptyList();
		} else if ("Miscellaneous".equals(requestChannel)) {
			IEcn4Context context = 
					(IEcn4Context) inEventContext.getMuleContext().getRegistry().get("ecn4Context");
			Map<String, XpsObject> cacheObjects = 
					CachePersister.readCacheEntriesFromResource(Ecn4Util.getMiscCacheDumpFile(context));
			List<DataWrapper> lst = new ArrayList<DataWrapper>();
			for (DataWrapper.Kind kind : DataWrapper.Kind.values()) {
				// Every kind other than YardFile reads the settings entry; kinds with no cached
				// entry are skipped.
				String key = kind == DataWrapper.Kind.YardFile ? "yard.nyd" : "sparcs settings.txt";
				XpsObject obj = cacheObjects.get(key);
				if (obj != null)
					lst.add(new DataWrapper(kind, obj.getReader().readByteArray()));
			}
			return lst;
		} else if ("DomainModel".equals(requestChannel)) {
			Object requestTable = inEventContext.getMessage().getInboundProperty(
					"Sparcs_MessageTable");
			// Throws ClassCastException if the table property is not an Integer,
			// NullPointerException if absent.
			final int requestedTable = ((Integer) requestTable).intValue();
			IEcn4Context context = 
					(IEcn4Context) inEventContext.getMuleContext().getRegistry().get("ecn4Context");
			File seedFile = Ecn4Util.getSeedFile(context);
			// The seed file is read again on every request; nothing is cached between calls.
			Map<String, XpsObject> cache = new HashMap<String, XpsObject>();
			CachePersister cp = new CachePersister();
			cp.readCacheFromXmlDumpFile(cache, seedFile);
			final List<XpsObject> xpsObjects = new ArrayList<XpsObject>();
			Iterables.addAll(xpsObjects, Iterables.filter(cache.values(), new Predicate<XpsObject>() {
				@Override
				public boolean apply(@Nullable final XpsObject inXpsObject) {
					// Keeps only objects of the requested table, such as 57 in the test suite.
					return inXpsObject != null && requestedTable == inXpsObject.getTableId();
				}
			}));
			return xpsObjects;
		} else {
			throw new IllegalArgumentException(String.format(
					"Unknown value %s for %s", requestChannel,
					"Sparcs_MessageChannel"));
		}
	}

}
