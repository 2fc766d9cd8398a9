/*
 * Starts and stops the OCR socket server as a bootstrap service. initService reads the enabled
 * flag, port and provider from the context's app settings. It returns without starting anything
 * when OCR is disabled, the port is 0 or unset, or the provider is blank, and it throws when the
 * Mule context is not available. Otherwise it builds a MINA NIO acceptor whose chain decodes with
 * the provider's codec and then hands events to a thread pool, starts an AcceptSocketServer with
 * an OcrServerHandler and marks the OCRService node active. destroyService stops the server and
 * its status entry only when initService started one.
 */
package com.talbero.ecn4.ocr;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.ocr.protocol.ProtocolFactoryProvider;
import com.talbero.ecn4.ocr.server.OcrServerHandler;
import com.talbero.ecn4.util.AcceptSocketServer;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.cache.NodeStatus;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Ecn 4 OCR server bootstrap service, initializes/shuts down server handlers
 *
 */
public final class Ecn4OcrBootstrap extends AbstractBootstrapService {

	public Ecn4OcrBootstrap(@NotNull final Ecn4Bootstrap inBootstrap) {
		super(inBootstrap);
	}

	@SuppressWarnings("ThrowableInstanceNeverThrown")
	@Override
	protected void initService() {
		final IEcn4Context context = getBootstrap().getContext();
		final AppSettings ocrSettings = context.getAppSettings();
		// Defaults to false, so OCR stays off unless the setting is present and true.
		final boolean ocrEnabled = ocrSettings.getSetting(COM_NAVIS_ECN4_OCR_ENABLED).booleanValue(false);
		if (!ocrEnabled) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("OCR server disabled");
			}
			return;
		}

		// OCR depends on the ESB publisher.
		try {
			// Called only as a check; an IllegalStateException from it is replaced by one that
			// says where to enable the ESB.
			MuleUtils.muleContext();
		} catch (IllegalStateException ignore) {
			throw new IllegalStateException("OCR depends on the ESB. Enable it in the 'ecn4_settings_*.xml' file.");
		}

		// An unset port yields the default 0, which is treated as disabled.
		final int port = ocrSettings.getSetting(COM_NAVIS_ECN4_OCR_PORT).integerValue(0);
		if (port == 0) {
			LOGGER.warn(String.format("OCR server disabled as %s is not defined yet %s is true",
					                         COM_NAVIS_ECN4_OCR_PORT, COM_NAVIS_ECN4_OCR_ENABLED));
			return;
		}

		final String providerString = ocrSettings.getSetting(COM_NAVIS_ECN4_OCR_PROVIDER).getValue();
		if (StringUtils.isBlank(providerString)) {
			LOGGER.warn(String.format("OCR server disabled as %s is not defined yet %s is true",
			                                 COM_NAVIS_ECN4_OCR_PROVIDER, COM_NAVIS_ECN4_OCR_ENABLED));
			return;
		}

		// valueOf needs the exact constant name and throws IllegalArgumentException for anything
		// else; it runs before the try, so that exception is neither logged nor wrapped here.
		final Providers provider = Providers.valueOf(providerString);

		try {
			final OcrServerHandler ocrServerHandler = new OcrServerHandler(provider);

			final SocketAcceptor acceptor = new NioSocketAcceptor(
					                                                     Runtime.getRuntime().availableProcessors() + 1);
			final ProtocolCodecFactory protocolCodecFactory = ProtocolFactoryProvider.getProtocolCodecFactory(provider);

			// The codec filter comes first, so bytes are decoded on I/O threads before the
			// executor filter hands events to the pool, which may handle events from one session
			// concurrently.
			acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(protocolCodecFactory));
			acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(new UnorderedThreadPoolExecutor()));
			acceptor.getSessionConfig().setTcpNoDelay(true);
			acceptor.setReuseAddress(true);

			_acceptSockerServer = new AcceptSocketServer(port, ocrServerHandler, (IoAcceptor) acceptor);
			_acceptSockerServer.start();

			// Status is registered only after start returns, so a failed start leaves no ACTIVE
			// node.
			context.getStatusManager().started(context.getStatusManager().createNetworkNode(SERVICE_NAME, port, false));
			context.getStatusManager().setStatus(SERVICE_NAME, NodeStatus.ACTIVE, null);
		} catch (Throwable anyEx) {
			LOGGER.error("Error starting OCR server: " + anyEx.getMessage(), anyEx);
			// Any failure is logged and rethrown as IllegalStateException, which makes this
			// service's init fail.
			throw new IllegalStateException("Cannot run OCR server: " + anyEx.getMessage(), anyEx);
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("%s OCR server listening on port %d", provider, port));
		}
	}

	@Override
	protected void destroyService() {
		// Null when init returned early or destroy already ran, so repeated calls do nothing.
		if (_acceptSockerServer == null) {
			return;
		}

		_acceptSockerServer.stop();
		_acceptSockerServer = null;

		final IEcn4Context context = getBootstrap().getContext();
		context.getStatusManager().stop(SERVICE_NAME);
	}

	@Nullable
	private AcceptSocketServer _acceptSockerServer;

	@NotNull
	private static final String SERVICE_NAME = "OCRService";

	private static final Logger LOGGER = Logger.getLogger(Ecn4OcrBootstrap.class);

	@NonNls
	public static final String COM_NAVIS_ECN4_OCR_ENABLED = "com.talbero.ecn4.ocr.ENABLED";
	@NonNls
	private static final String COM_NAVIS_ECN4_OCR_PORT = "com.talbero.ecn4.ocr.PORT";
	@NonNls
	public static final String COM_NAVIS_ECN4_OCR_PROVIDER = "com.talbero.ecn4.ocr.PROVIDER";
}
