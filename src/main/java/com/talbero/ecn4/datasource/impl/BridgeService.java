package com.talbero.ecn4.datasource.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerFactory;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.DataWrapper;
import com.talbero.xpscache.util.CachePersister;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * Mock bridge implementation for communicating with an ESB. Answers ESB
 * requests with data read from local cache dump files and with the network
 * nodes its clients registered.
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

		final Object requestKind = inEventContext.getMessage().getInboundProperty("Sparcs_MessageKind");
		// Writes (INSERT/UPDATE/DELETE on serverAsynchronous) change what this server holds.
		if (requestKind != null && !"GET".equals(requestKind)) {
			return handleWrite(inEventContext, String.valueOf(requestChannel), String.valueOf(requestKind));
		}
		if ("Ping".equals(requestChannel)) {
			return "Mock bridge version 0.99-beta5";
		}else if ("NetworkNode".equals(requestChannel)) {
			final Object scope = inEventContext.getMessage().getInboundProperty("Sparcs_MessageScope");
			final List<NetworkNode> nodes = new ArrayList<NetworkNode>();
			// Passing a null kind makes changeNodes a locked read with no write-back.
			for (NetworkNode node : changeNodes(nodeFile(inEventContext), null, null, null).values()) {
				// a client sees the nodes of its own scope and those serving every scope
				if (node.hasGlobalScope() || node._scope.equals(scope)) {
					nodes.add(node);
				}
			}
			return nodes;
		} else if ("Miscellaneous".equals(requestChannel)) {
			IEcn4Context context = 
					(IEcn4Context) inEventContext.getMuleContext().getRegistry().get("ecn4Context");
			Map<String, XpsObject> cacheObjects = 
					CachePersister.readCacheEntriesFromResource(Ecn4Util.getMiscCacheDumpFile(context));
			List<DataWrapper> lst = new ArrayList<DataWrapper>();
			// YardFile is looked up under one key and every other kind under the other. A kind
			// whose entry is missing from the dump is skipped, so the list can be shorter than the
			// number of kinds.
			for (DataWrapper.Kind kind : DataWrapper.Kind.values()) {
				String key = kind == DataWrapper.Kind.YardFile ? "yard.nyd" : "sparcs settings.txt";
				XpsObject obj = cacheObjects.get(key);
				if (obj != null)
					lst.add(new DataWrapper(kind, obj.getReader().readByteArray()));
			}
			return lst;
		} else if ("DomainModel".equals(requestChannel)) {
			Object requestTable = inEventContext.getMessage().getInboundProperty(
					"Sparcs_MessageTable");
			// The table property must be an Integer. A missing one fails here with a
			// NullPointerException and another type with a ClassCastException.
			final int requestedTable = ((Integer) requestTable).intValue();
			IEcn4Context context = 
					(IEcn4Context) inEventContext.getMuleContext().getRegistry().get("ecn4Context");
			File seedFile = Ecn4Util.getSeedFile(context);
			Map<String, XpsObject> cache = new HashMap<String, XpsObject>();
			CachePersister cp = new CachePersister();
			// The seed file is reread on every DomainModel request, so changes to it show up on
			// the next request.
			cp.readCacheFromXmlDumpFile(cache, seedFile);
			final List<XpsObject> xpsObjects = new ArrayList<XpsObject>();
			// Only objects whose table id equals the requested one are returned; the null check
			// covers null map values.
			Iterables.addAll(xpsObjects, Iterables.filter(cache.values(), new Predicate<XpsObject>() {
				@Override
				public boolean apply(@Nullable final XpsObject inXpsObject) {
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

	/**
	 * Applies a write of a client: network nodes are kept in the node table (shared by every ECN4
	 * started on the same Mule working directory, as the cache server is); a crane's measured weight
	 * comes back as the container's update; other domain objects and Bento messages are only logged.
	 */
	@Nullable
	private Object handleWrite(@NotNull MuleEventContext inEventContext, @NotNull String inChannel,
			@NotNull String inKind) throws IOException {
		final Object payload = inEventContext.getMessage().getPayload();
		final Object key = inEventContext.getMessage().getInboundProperty("Sparcs_MessageKey");
		if ("NetworkNode".equals(inChannel)) {
			// For network nodes the write changes the stored table. On other channels only a
			// setYardMeasuredWeight Bento node has an effect, and every write is logged and
			// answered with null.
			changeNodes(nodeFile(inEventContext), inKind, key, payload);
		} else if (payload instanceof BentoNode && "setYardMeasuredWeight".equals(((BentoNode) payload).getName())) {
			setYardMeasuredWeight(inEventContext, (BentoNode) payload);
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("cache server: %s %s key=%s %s", inKind, inChannel, key, payload));
		}
		return null;
	}

	/**
	 * Plays TOS for a crane's measured weight: the container takes it as its yard-measured weight, and the
	 * change comes back to the clients as the planning server's update.
	 */
	private static void setYardMeasuredWeight(@NotNull MuleEventContext inEventContext, @NotNull final BentoNode inNode) {
		final IEcn4Context context = (IEcn4Context) inEventContext.getMuleContext().getRegistry().get("ecn4Context");
		// The container is read and its values are built inside a read action on the context, so
		// an exception thrown there is kept in the result rather than escaping execute.
		final ActionResult<XpsObject> result = new AbstractReadAction<XpsObject>(context) {
			@Override
			protected void run(ActionResult<XpsObject> inResult) {
				final Container container = new ContainerHandler(context).getContainerByNaturalKey(
						ContainerNaturalKey.get(inNode.getString("containerEqId")));
				final ContainerFactory factory = new ContainerFactory();
				final Map<MetafieldId, Object> values = factory.createValues(factory.asXpsObject(container));
				// The weight arrives as text, is parsed as a double and is truncated to a long, so
				// "1500.9" is stored as 1500.
				values.put(ContainerArgoBizMetafield.WEIGHT_YARD_MEASURED, (long) Double.parseDouble(inNode.getString("yardMeasuredWeight")));
				inResult.setResultValue(factory.createXpsObject(values));
			}
		}.execute();
		// Rethrows a failure from the read action before any update is sent, so a failed lookup
		// never reaches the data source.
		result.throwExceptionIfExists();
		((MuleTestDataSource) inEventContext.getMuleContext().getRegistry().get("dataSourceApi")).mockUpdate(result.getResultValue());
	}

	/**
	 * Reads the node table and, for a write kind, applies the write and stores the table, holding
	 * a lock on the file so that the ECN4s sharing it see whole tables.
	 */
	@NotNull
	private static Map<String, NetworkNode> changeNodes(@NotNull File inFile, @Nullable String inKind,
			@Nullable Object inKey, @Nullable Object inPayload) throws IOException {
		// The monitor serializes callers within this JVM, while the file lock coordinates separate
		// processes. A second overlapping lock on the same file from this JVM would throw
		// OverlappingFileLockException, so both are needed.
		synchronized (BridgeService.class) {
			// Mode "rw" creates the file when it is absent, and readNodes then sees it as empty.
			final RandomAccessFile raf = new RandomAccessFile(inFile, "rw");
			try {
				final FileLock lock = raf.getChannel().lock();
				try {
					// Reads through a separate stream while the lock is held, which keeps the read
					// and the following write in one locked section.
					final Map<String, NetworkNode> nodes = readNodes(inFile);
					if (inKind == null) {
						return nodes;
					}
					// DELETE removes by the string form of the message key. Any other kind stores
					// the payload under the node's own key, replacing any node already stored
					// there.
					if ("DELETE".equals(inKind)) {
						nodes.remove(String.valueOf(inKey));
					} else {
						final NetworkNode node = (NetworkNode) inPayload;
						nodes.put(node._key, node);
					}
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final ObjectOutputStream out = new ObjectOutputStream(bytes);
					out.writeObject(nodes);
					out.close();
					// Truncating before writing leaves no trailing bytes of a longer previous
					// table after the new one.
					raf.setLength(0);
					raf.write(bytes.toByteArray());
					return nodes;
				} finally {
					lock.release();
				}
			} finally {
				raf.close();
			}
		}
	}

	@NotNull
	private static File nodeFile(@NotNull MuleEventContext inEventContext) {
		final File dir = new File(inEventContext.getMuleContext().getConfiguration().getWorkingDirectory());
		dir.mkdirs();
		return new File(dir, "bridge-network-nodes.ser");
	}

	@NotNull
	@SuppressWarnings("unchecked")
	private static Map<String, NetworkNode> readNodes(@NotNull File inFile) throws IOException {
		// A zero-length file is the state just after creation and is read as an empty table
		// instead of failing in ObjectInputStream.
		if (inFile.length() == 0) {
			return new HashMap<String, NetworkNode>();
		}
		final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(inFile)));
		try {
			return (Map<String, NetworkNode>) in.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped so that callers deal only with IOException.
			throw new IOException(e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	private static final Logger LOGGER = Logger.getLogger(BridgeService.class);

}
