/*
 * Runs the DBINTF crane interface on two Mule contexts built from XML flow resources. The first is
 * a startup-recovery context that is started and sent one synchronous request. The second is the
 * main service context, whose flows vary with the area-status and transfer-point settings. The
 * constructor resolves the operation-specific settings component and copies database settings, a
 * timestamp and SQL script texts into JVM system properties, so they are in place before either
 * context is built. initService runs recovery, builds and starts the service context, hands it to
 * the CHE operations factory, registers shared objects and attaches the domain listener;
 * destroyService detaches the listener and stops every context recorded in _muleContexts.
 * submitJob passes jobs straight to the order processor.
 */
package com.talbero.ecn4.esb.dbintf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.mule.api.context.MuleContextBuilder;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.client.DefaultLocalMuleClient;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.builders.AutoConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Provides a service interface for the dbintf cranes.
 *
 * <p>This implementation uses Mule flows for the job ingestion.</p>
 */
public class AscService extends AbstractService implements IAscService {

    /**
     * Initializes the service.
     *
     * @param inInEcn4Context             the ecn4Context that this service will belong to
     * @param inCheOperationsFactory      the CHE operations factory
     * @param inDomainModelEventListener  defines the behavior to be implemented when domain objects are changed.
     * @param indbintfOrderProcessor The dbintf order processor that submits the final command sequences to the notifier
     * @param inAscServiceBuilder        detailed settings
     */
    public AscService(final @NotNull IEcn4Context inInEcn4Context,
                         final @NotNull ICheOperationsFactory inCheOperationsFactory,
                         final @NotNull AscDomainModelEventListener inDomainModelEventListener,
                         final @NotNull AscOrderProcessor indbintfOrderProcessor,
                         final @NotNull IAscServiceBuilder inAscServiceBuilder) {
        _ecn4Context = inInEcn4Context;
        _cheOperationsFactory = inCheOperationsFactory;
        _domainModelEventListener = inDomainModelEventListener;
        _orderProcessor = indbintfOrderProcessor;
        // The builder argument must be an AscServiceBuilder: both flags come from casting it, and
        // any other IAscServiceBuilder implementation fails here with ClassCastException.
        _areaStatusEnabled = ((AscServiceBuilder) inAscServiceBuilder).isAreaStatusEnabled();
        _transferPointEnabled = ((AscServiceBuilder) inAscServiceBuilder).isTransferPointStatusEnabled();
        final AppSettings appSettings = _ecn4Context.getAppSettings();
        // OPERATION picks which settings component the service reads, e.g. a value of X selects
        // "com.talbero.ecn4.asc.X"; a missing OPERATION setting fails construction.
        String operation = appSettings.getSetting("com.talbero.ecn4.asc.OPERATION").getRequiredValue();
        // Every later _appSettings lookup, in getFlows and initProperties alike, resolves inside
        // this operation component, not in the top-level settings.
        _appSettings = appSettings.getComponent(String.format("com.talbero.ecn4.asc.%s", operation));
        _cacheScopeCoordinates = Ecn4Util.getCacheScopeCoordinates(appSettings);
        // initProperties runs last because it reads _appSettings; system properties are therefore
        // set during construction, before initService builds any Mule context.
        initProperties();
    }

    /**
     * A listener set here after initService is the one destroyService detaches, not necessarily
     * the one that was attached.
     */
    public void setDomainModelEventListener(final @NotNull AscDomainModelEventListener inDomainModelEventListener) {
        _domainModelEventListener = inDomainModelEventListener;
    }

    /**
     * Only submitJob reads the order processor, so a replacement takes effect for the next
     * submitted job.
     */
    public void setOrderProcessor(final @NotNull AscOrderProcessor inOrderProcessor) {
        _orderProcessor = inOrderProcessor;
    }

    public @NotNull
    ICheOperationsFactory getCheOperationsFactory() {
        return _cheOperationsFactory;
    }

    /**
     * The factory must still be an AscEcn4OperationsFactory when initServiceContext runs, since
     * that method casts it to hand over the Mule context.
     */
    public void setCheOperationsFactory(final @NotNull ICheOperationsFactory inCheOperationsFactory) {
        _cheOperationsFactory = inCheOperationsFactory;
    }

    @Override
    public void submitJob(final @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        // Delegates directly; any Ecn4Exception from the order processor reaches the caller
        // unchanged.
        _orderProcessor.submitJob(inWorkAssignment);
    }

    /**
     * A null CHE yields false rather than an exception; otherwise the result is true only for kind
     * CheKind.ASC.
     */
    public boolean isAsc(final @Nullable Che inChe) {
        if (inChe == null) {
            return false;
        }
        else {
            final boolean isAsc = inChe.getCheKindEnum() == CheKind.ASC;
            return isAsc;
        }
    }

    /**
     * Holds null before initService has created the context, and stays null if context creation
     * returned null.
     */
    public @NotNull MuleContext getServiceContext() {
        return _serviceContext;
    }

    @Override
    protected void initService() {
        // Recovery runs first and blocks on its synchronous request, so the service flows start
        // only after recovery has returned; a recovery failure throws IllegalStateException and
        // the service context is never built.
        performStartupRecovery();

        initServiceContext();
        // A null context only logs and returns, so nothing is registered and the domain listener
        // is never attached.
        if (_serviceContext == null) {
            LOGGER.error("Mule context for DBINTF is not initialized!");
            return;
        }

        final MuleRegistry registry = _serviceContext.getRegistry();

        try {
            // Objects are registered under the names "endpointConfig" and "scope" after
            // initServiceContext has already started the context.
            registry.registerObject("endpointConfig", _ecn4Context.getEndpointConfigurationManager());
            registry.registerObject("scope", _cacheScopeCoordinates);
        } catch (RegistrationException re) {
            throw new IllegalArgumentException("Could not register the endpoint configuration manager in DBINTF service registry", re);
        }

        // Attaching is the last step, so the listener receives domain-model events only once the
        // service context is running and its registry entries exist.
        _domainModelEventListener.attach();
    }

    @Override
    protected void postInit() {
        // Uses the flag captured from the builder's settings, not the operation-component setting
        // that getFlows reads.
        if (isTransferPointEnabled()) {
            final TransferZoneSynchronizer transferZoneSynchronizer = new TransferZoneSynchronizer(_ecn4Context);
            // Runs once after initialisation, and only when the transfer-point flag is on.
            transferZoneSynchronizer.syncAllTransferZoneBlocks();
        }
    }

    /**
     *  Performs DBINTF startup recovery:
     *   - initializes recover flow context
     *   - executes recovery logic
     */
    private void performStartupRecovery() {
        initStartupRecoveryContext();
        if (_startupRecoveryContext == null) {
            LOGGER.error("Mule startup recovery context for DBINTF is not initialized!");
            return;
        }

        // The local client dispatches into the in-process recovery context created just above.
        final MuleClient startupRecoveryClient = new DefaultLocalMuleClient(_startupRecoveryContext);
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Performing DBINTF startup recovery...");
            }

            final KeyHolder recoveryResult = (KeyHolder) startupRecoveryClient.send("vm://startupRecovery", Collections.emptyMap(), Collections.emptyMap(), 10000L).getPayload();

            if (LOGGER.isInfoEnabled()) {
                // KeyHolder.getKeyList holds one map of generated keys per affected row; it is
                // logged only when INFO is enabled.
                LOGGER.info(String.format("...DBINTF startup recovery results: %s", recoveryResult.getKeyList()));
            }

        } catch (MuleException e) {
            // Only MuleException is wrapped here; it aborts initService before the service context
            // exists.
            throw new IllegalStateException("Unable to execute DBINTF startup recovery flow", e);
        }
    }

    @Override
    protected void destroyService() {
        // Detaching first stops domain events from arriving while the contexts are shutting down.
        _domainModelEventListener.detach();

        // Contexts are stopped and disposed in creation order, the recovery context first; the
        // first MuleException propagates at once as IllegalStateException.
        for (MuleContext muleContext : _muleContexts) {
            try {
                muleContext.stop();
                muleContext.dispose();
            } catch (MuleException muleException) {
                throw new IllegalStateException("Unable to shutdown the mule daemon service", muleException);
            }
        }

    }

    /**
     * Process the startup recovery flow declaration
     */
    void initStartupRecoveryContext() {
        String[] flows = getStartupRecoveryFlows();
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Initializing startup recovery flow:" + Arrays.toString(flows));
            }
            DefaultMuleConfiguration muleConfig = new DefaultMuleConfiguration();
            // The configuration id sets this context apart from the service context, which uses
            // DBINTF_MULE_SERVICE_DAEMON.
            muleConfig.setId(DBINTF_MULE_STARTUP_RECOVERY_DAEMON);

            final MuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
            contextBuilder.setMuleConfiguration(muleConfig);
            // AutoConfigurationBuilder chooses the configuration builder from the resource file
            // types, here XML flow files, and the factory initialises the context from them.
            _startupRecoveryContext = new DefaultMuleContextFactory().createMuleContext(
                    new AutoConfigurationBuilder(flows),
                    contextBuilder);
            if (_startupRecoveryContext == null) {
                LOGGER.error("Mule startupRecoveryContext is not initialized!");
                return;
            }

            _startupRecoveryContext.setExceptionListener(new SystemExceptionHandlerImpl());
            // The context is recorded before start so that destroyService also stops and disposes
            // it.
            _muleContexts.add(_startupRecoveryContext);

            _startupRecoveryContext.start();
        } catch (Throwable e) {
            throw new IllegalStateException("Unable to configure the dbintf mule daemon service", e);
        }
    }

    /**
     * Process the mule daemon declaration
     */
    void initServiceContext() {
        String[] flows = getFlows();
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Initializing flows:" + Arrays.toString(flows));
            }
            final DefaultMuleConfiguration muleConfig = new DefaultMuleConfiguration();
            muleConfig.setId(DBINTF_MULE_SERVICE_DAEMON);

            final MuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
            contextBuilder.setMuleConfiguration(muleConfig);
            _serviceContext = new DefaultMuleContextFactory().createMuleContext(
                    new AutoConfigurationBuilder(flows),
                    contextBuilder);
            // Past this check the context goes to the operations factory before it is started;
            // that step casts the factory to AscEcn4OperationsFactory, so any other factory type
            // fails and is wrapped by the catch below.
            if (_serviceContext == null) {
                LOGGER.error("Mule context is not initialized!");
                return;
            }

            ((AscEcn4OperationsFactory) _cheOperationsFactory).setMuleContext(_serviceContext);

            _serviceContext.setExceptionListener(new SystemExceptionHandlerImpl());
            _muleContexts.add(_serviceContext);

            _serviceContext.start();
        } catch (Throwable e) {
            throw new IllegalStateException("Unable to configure the dbintf mule daemon service", e);
        }
    }

    /**
     * Gets the Mule configuration for startup recovery
     */
    protected String[] getStartupRecoveryFlows() {

        // Copies the immutable base list so the data source resources can be appended; with the
        // default data source the result is components.xml, startup-recovery-endpoints.xml,
        // startup-recovery-flow.xml and prod-ds.xml.
        Collection<String> baseConfig = new ArrayList<>(DBINTF_STARTUP_RECOVERY_CONFIG);
        baseConfig.addAll(getDataSourceConfig());
        return Iterables.toArray(baseConfig, String.class);
    }

    /**
     * Gets the Mule configuration.
     */
    protected @NotNull String[] getFlows() {
        // Resources are ordered as base flows, data source, optional area-status pair, then
        // exactly one transfer-point pair; a missing flag setting counts as false.
        List<String> baseConfig = Lists.newArrayList(DBINTF_CONFIG);
        baseConfig.addAll(getDataSourceConfig());

        // Area Status
        if (_appSettings.getSetting(AREA_STATUS_ENABLED).booleanValue(false)) {
            baseConfig.add("mule/dbintf/area-status-flows.xml");
            baseConfig.addAll(getDbintfAreaStatusEndpointsConfig());
        }

        // Transfer Point Status
        if (_appSettings.getSetting(TRANSFER_POINT_STATUS_ENABLED).booleanValue(false)) {
            baseConfig.add("mule/dbintf/transfer-point-flows.xml");
            baseConfig.addAll(getDbintfTransferPointStatusEndpointsConfig());
        } else {
            // When transfer points are disabled, the alternate flow and endpoint files are loaded
            // instead, so the transfer-point resources are always present in one of two forms.
            baseConfig.add("mule/dbintf/transfer-point-flows-disabled.xml");
            baseConfig.addAll(getDbintfTransferPointStatusEndpointsDisabledConfig());
        }

        // Worked case: with AREA_STATUS_ENABLED false and TRANSFER_POINT_STATUS_ENABLED true the
        // array has six entries: components.xml, endpoints.xml, flows.xml, prod-ds.xml,
        // transfer-point-flows.xml and transfer-point-endpoints.xml.
        return Iterables.toArray(baseConfig, String.class);
    }

    protected void initProperties() {
        // A value already set, for example with -D on the command line, wins; the setting is
        // copied only when the property is null or empty, so the DBURI setting is not even read
        // when the property exists.
        String dbUriSystemProperty = System.getProperty("com.talbero.ecn4.asc.dbintf.DBURI");
        if(StringUtils.isEmpty(dbUriSystemProperty)) {
            System.setProperty("com.talbero.ecn4.asc.dbintf.DBURI", _appSettings.getSetting("DBURI").getRequiredValue());
        }

        String dbDriverSystemProperty = System.getProperty("com.talbero.ecn4.asc.dbintf.DBDRIVER");
        if(StringUtils.isEmpty(dbDriverSystemProperty)) {
            System.setProperty("com.talbero.ecn4.asc.dbintf.DBDRIVER", _appSettings.getSetting("DBDRIVER").getRequiredValue());
        }

        String dbUserNameSystemProperty = System.getProperty("com.talbero.ecn4.asc.dbintf.DBUSERNAME");
        if(StringUtils.isEmpty(dbUserNameSystemProperty)) {
            System.setProperty("com.talbero.ecn4.asc.dbintf.DBUSERNAME", _appSettings.getSetting("DBUSERNAME").getRequiredValue());
        }

        String dbPasswordSystemProperty = System.getProperty("com.talbero.ecn4.asc.dbintf.DBPASSWORD");
        if(StringUtils.isEmpty(dbPasswordSystemProperty)) {
            // DBPASSWORD is optional: when getValue returns null the property stays unset instead
            // of failing the way the required settings do.
            String dbpasswordSetting = _appSettings.getSetting("DBPASSWORD").getValue();
            if(dbpasswordSetting != null) {
                System.setProperty("com.talbero.ecn4.asc.dbintf.DBPASSWORD", dbpasswordSetting);
            }
        }

        String dbSchemaSystemProperty = System.getProperty("com.talbero.ecn4.asc.dbintf.DBSCHEMA");
        if(StringUtils.isEmpty(dbSchemaSystemProperty)) {
            System.setProperty("com.talbero.ecn4.asc.dbintf.DBSCHEMA", _appSettings.getSetting("DBSCHEMA").getRequiredValue());
        }

        String pollingIntervalSystemProperty = System.getProperty("com.talbero.ecn4.asc.dbintf.POLLING_INTERVAL");
        if(StringUtils.isEmpty(pollingIntervalSystemProperty)) {
            // POLLING_INTERVAL is optional in the same way as DBPASSWORD.
            String pollingIntervalSetting = _appSettings.getSetting("POLLING_INTERVAL").getValue();
            if(pollingIntervalSetting != null) {
                System.setProperty("com.talbero.ecn4.asc.dbintf.POLLING_INTERVAL", pollingIntervalSetting);
            }
        }

        String areaSatusTime = System.getProperty("updatedtime");
        if (StringUtils.isEmpty(areaSatusTime)) {
            // Captures construction time in local time to the millisecond (yyyy-MM-dd
            // HH:mm:ss.SSS), only when "updatedtime" is unset; later constructions in the same JVM
            // keep the first value.
            final String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
            System.setProperty("updatedtime", timeStamp);
        }

        // Each setting in the "scripts" component names a resource; its full text, read with the
        // platform default charset, becomes a system property under the setting's own name and
        // replaces any existing value, unlike the database properties.
        AppSettings scripts = _appSettings.getComponent("scripts");
        for (AppSetting setting : scripts.getSettings()) {
            String name = setting.getName();
            String content;

            try {
                content = IOUtils.toString(setting.asResource().openStream());
            } catch (IOException e) {
                // An unreadable script resource aborts construction, and the message reports the
                // setting's configured value.
                throw new RuntimeException(String.format("Problem reading SQL script resource at %s", setting.getRequiredValue()), e);
            }

            System.setProperty(name, content);
        }
    }

    @Override
    public boolean isAreaStatusEnabled() {
        return _areaStatusEnabled;
    }

    @Override
    public boolean isTransferPointEnabled() {
        return _transferPointEnabled;
    }

    protected ImmutableList<String> getDbintfAreaStatusEndpointsConfig() {
        return DBINTF_AREA_STATUS_ENDPOINTS_CONFIG;
    }

    protected ImmutableList<String> getDbintfTransferPointStatusEndpointsConfig() {
        return DBINTF_TRANSFER_POINT_STATUS_ENDPOINTS_CONFIG;
    }

    /**
     * Both getFlows and getStartupRecoveryFlows append this list, so overriding it swaps the data
     * source for both contexts.
     */
    public ImmutableList<String> getDataSourceConfig() {
        return MULE_DBINTF_PROD_DS;
    }

    //----------------------
    // Fields
    //----------------------
    
    protected final AppSettings _appSettings;
    protected final IEcn4Context _ecn4Context;
    /**
     * Set by initServiceContext and also passed to the operations factory.
     */
    protected MuleContext _serviceContext;
    private MuleContext _startupRecoveryContext;
    private ICheOperationsFactory _cheOperationsFactory;
    private AscDomainModelEventListener _domainModelEventListener;
    private AscOrderProcessor _orderProcessor;

    private final boolean _areaStatusEnabled;
    private final boolean _transferPointEnabled;
    /**
     * Every context created by the two init methods, in creation order; destroyService stops and
     * disposes each one.
     */
    private final List<MuleContext> _muleContexts = new ArrayList<>();

    //----------------------
    // Constants
    //----------------------

    protected static final ImmutableList<String> DBINTF_STARTUP_RECOVERY_CONFIG = ImmutableList.of(
        "mule/dbintf/components.xml",
        "mule/dbintf/startup-recovery-endpoints.xml",
        "mule/dbintf/startup-recovery-flow.xml"
    );
    protected static final ImmutableList<String> DBINTF_CONFIG = ImmutableList.of(
        "mule/dbintf/components.xml",
        "mule/dbintf/endpoints.xml",
        "mule/dbintf/flows.xml"
    );

    private static final ImmutableList<String> DBINTF_AREA_STATUS_ENDPOINTS_CONFIG = ImmutableList.of(
            "mule/dbintf/area-status-endpoints.xml"
    );

    private static final ImmutableList<String> DBINTF_TRANSFER_POINT_STATUS_ENDPOINTS_CONFIG = ImmutableList.of(
            "mule/dbintf/transfer-point-endpoints.xml"
    );

    public ImmutableList<String> getDbintfTransferPointStatusEndpointsDisabledConfig() {
        return DBINTF_TRANSFER_POINT_STATUS_ENDPOINTS_DISABLED_CONFIG;
    }

    private static final ImmutableList<String> DBINTF_TRANSFER_POINT_STATUS_ENDPOINTS_DISABLED_CONFIG = ImmutableList.of(
            "mule/dbintf/transfer-point-endpoints-disabled.xml"
    );

    // Data source configuration
    protected static final ImmutableList<String> MULE_DBINTF_PROD_DS = ImmutableList.of("mule/dbintf/prod-ds.xml");

    /**
     * These ids become the Mule configuration ids of the two contexts.
     */
    private static final String DBINTF_MULE_STARTUP_RECOVERY_DAEMON = "DBINTF_MULE_STARTUP_RECOVERY_DAEMON";
    private static final String DBINTF_MULE_SERVICE_DAEMON = "DBINTF_MULE_SERVICE_DAEMON";
    /**
     * These keys are looked up inside the operation component by getFlows.
     */
    private static final String TRANSFER_POINT_STATUS_ENABLED = "TRANSFER_POINT_STATUS_ENABLED";
    private static final String AREA_STATUS_ENABLED = "AREA_STATUS_ENABLED";

    private static final Logger LOGGER = Logger.getLogger(AscService.class);

    /**
     * Read from the application settings in the constructor and registered in the service registry
     * as "scope".
     */
    private String[] _cacheScopeCoordinates;
}
