/*
 * Starts and stops the service. initService loads the settings and builds an Ecn4Context that
 * holds every manager. It then wires the Mule messaging context, the messaging, geodetic, REST and
 * data-source providers, loads the domain and yard models from the data source, indexes them, and
 * attaches listeners that keep the model in step with cache events. Each pluggable part is picked
 * by an OPERATION setting, which names a settings component; the provider class named in that
 * component is built by reflection through Ecn4Util.instanceForName. postInit marks CHEs
 * unavailable, sizes the task scheduler, starts the ASC service and loads extension classes.
 * destroyService tears these pieces down, and a one-count latch lets a thread block until
 * requestShutdown is called.
 */
package com.talbero.ecn4;

import com.google.common.collect.ImmutableList;
import com.talbero.carina.diagnostic.system.JvmUtils;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.ecn4.cache.impl.DebugDataSourceListener;
import com.talbero.ecn4.cache.impl.DelegatingDataSourceListener;
import com.talbero.ecn4.cache.impl.DomainModelDataSourceListener;
import com.talbero.ecn4.cache.impl.Ecn4CacheTableManagerFactory;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.cache.impl.StatusListener;
import com.talbero.ecn4.cache.impl.YardModelDataSourceListener;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.LockKind;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.core.impl.LockProvider;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceComponentProvider;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.equipment.api.ICheDefaultChassisMap;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageListener;
import com.talbero.ecn4.esb.IAscComponentProviderBuilder;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.esb.dbintf.impl.AscCommandQueueExtensionManager;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.BentoRequestProcessorManager;
import com.talbero.ecn4.extensions.impl.ChassisValidatorManager;
import com.talbero.ecn4.extensions.impl.CheDefaultChassisMapManager;
import com.talbero.ecn4.extensions.impl.EquipmentQueuingStrategyManager;
import com.talbero.ecn4.extensions.impl.ExtensionDirectoryConfigurator;
import com.talbero.ecn4.extensions.impl.ExtensionManagerFactory;
import com.talbero.ecn4.extensions.impl.FilterExtensionManager;
import com.talbero.ecn4.extensions.impl.ItvValidatorManager;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
import com.talbero.ecn4.extensions.impl.JobListSortManager;
import com.talbero.ecn4.extensions.impl.QuayCraneUnitSortManager;
import com.talbero.ecn4.extensions.impl.StackStatusValidatorManager;
import com.talbero.ecn4.extensions.impl.StateExitManager;
import com.talbero.ecn4.extensions.impl.StateTransitionConditionManager;
import com.talbero.ecn4.extensions.impl.StateTransitionEventManager;
import com.talbero.ecn4.extensions.impl.StateTransitionHandlerManager;
import com.talbero.ecn4.extensions.impl.StateTransitionPostEventManager;
import com.talbero.ecn4.extensions.impl.StateTransitionPreEventManager;
import com.talbero.ecn4.extensions.impl.WorkInstructionPromotionManager;
import com.talbero.ecn4.extensions.impl.XmlRdtFormHandlerManager;
import com.talbero.ecn4.extensions.impl.YardShiftCalculatorManager;
import com.talbero.ecn4.gc.GarbageCollector;
import com.talbero.ecn4.gc.WIGarbageCollector;
import com.talbero.ecn4.geodetic.api.IGeodeticComponentProvider;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.geodetic.impl.GeodeticManager;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.impl.DomainObjectFilterStatistics;
import com.talbero.ecn4.mapper.impl.Ecn4ServiceStatusDiagnostics;
import com.talbero.ecn4.memory.api.IBentoPublisher;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.memory.impl.BentoPublisher;
import com.talbero.ecn4.memory.impl.CarNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.CheIdIndexer;
import com.talbero.ecn4.memory.impl.CheNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.ContainerByContainerPositionIndexer;
import com.talbero.ecn4.memory.impl.ContainerByUnitComboIndexer;
import com.talbero.ecn4.memory.impl.ContainerNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.DomainModelCount;
import com.talbero.ecn4.memory.impl.DomainModelGate;
import com.talbero.ecn4.memory.impl.DomainModelGateManager;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.memory.impl.DomainModelStatistics;
import com.talbero.ecn4.memory.impl.Ecn4BundleManagerFactory;
import com.talbero.ecn4.memory.impl.Ecn4DomainObjectFactoryInitializerHelper;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.memory.impl.StackStatusByNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.StorageIndexDomainModelListener;
import com.talbero.ecn4.memory.impl.StorageIndexManager;
import com.talbero.ecn4.memory.impl.WorkAssignmentByCheIndexer;
import com.talbero.ecn4.memory.impl.WorkAssignmentNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.WorkExecutionByWorkAssignmentIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByPositionIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkQueueIndexer;
import com.talbero.ecn4.memory.impl.YardModelLoader;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStackStatusValidator;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.CheZoneManager;
import com.talbero.ecn4.model.impl.Ecn4DataProvider;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkInstructionPromotionListener;
import com.talbero.ecn4.model.impl.backgroundtasks.CheLogOutOverInactiveThresholdTask;
import com.talbero.ecn4.model.impl.backgroundtasks.CheckSwapping;
import com.talbero.ecn4.query.api.IDomainModelQueryManager;
import com.talbero.ecn4.query.impl.DomainModelQueryManager;
import com.talbero.ecn4.query.impl.DomainModelQueryProvider;
import com.talbero.ecn4.standardmessage.api.IStandardMessageComponentProvider;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.StandardMessageManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitComponentProvider;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.tbdunit.impl.TbdUnitManager;
import com.talbero.ecn4.util.Ecn4TaskScheduler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IJmxManager;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.JmxManager;
import com.talbero.ecn4.util.diagnostics.Ecn4TaskSchedulerMonitor;
import com.talbero.ecn4.util.diagnostics.LockProviderMonitor;
import com.talbero.ecn4.util.log4j.SystemConsole;
import com.talbero.ecn4.util.restapi.api.IRestComponentProvider;
import com.talbero.ecn4.util.restapi.api.IRestManager;
import com.talbero.ecn4.util.restapi.impl.RestManager;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtCommandFactory;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener;
import com.talbero.ecn4.xmlrdt.states.StateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.handlers.IStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.util.diagnostics.jvm.JvmDiagnostics;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.util.ClusterMemberReportHelper;
import com.talbero.xpscache.util.jmx.Log4jConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Manifest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextBuilder;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.builders.AutoConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;

public class Ecn4Bootstrap extends AbstractService {

  private static final Logger LOGGER = Logger.getLogger(Ecn4Bootstrap.class);

  /**
   * Public setting keys for the log directory and log file; this class does not read either of
   * them itself.
   */
  @NonNls
  public static final String LOG_DIR_PROPERTY = "com.talbero.ecn4.log.dir";
  @NonNls
  public static final String LOG_FILE_PROPERTY = "com.talbero.ecn4.log.file";
  /**
   * Names the TbdUnit operation. initDomainManagers appends its value to the tbdunit prefix to
   * find the component that holds the merger provider class.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_TBDUNIT_OPERATION = "com.talbero.ecn4.tbdunit.OPERATION";
  /**
   * Names the standard message operation that initializeStandardMessenger resolves. Unlike
   * geodetic and REST, it is read without a presence check.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_STANDARDMESSAGE_OPERATION = "com.talbero.ecn4.standardmessage.OPERATION";
  /**
   * Optional. When the key is absent, initializeGeodeticManager only logs a warning and the
   * geodetic manager keeps no messenger.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_GEODETIC_OPERATION = "com.talbero.ecn4.geodetic.OPERATION";
  /**
   * Optional in the same way as the geodetic key; without it the REST manager is never given a
   * component provider.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_REST_OPERATION = "com.talbero.ecn4.rest.OPERATION";
  /**
   * Selects the data source component. getMuleFlows also compares its value with "muleTest" to add
   * the test flow file.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_DATASOURCE_OPERATION = "com.talbero.ecn4.datasource.OPERATION";
  /**
   * Read by getAscServiceBuilder to pick the ASC component, and by isTmgeInTestMode through
   * getRequiredValue.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_ASC_OPERATION = "com.talbero.ecn4.asc.OPERATION";
  /**
   * Read in initAscManager with a default of false. When true, every automated ASC is reset with
   * ABORT before the ASC service is initialised.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_ASC_RESET_AT_STARTUP = "com.talbero.ecn4.asc.RESET_AT_STARTUP";
  /**
   * Its setting is only written to the log by logSettings once start-up has finished.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_STANDALONE = "com.talbero.ecn4.STANDALONE";
  /**
   * Read with booleanValue() and no default, both when extensions are configured and when their
   * directory monitor is stopped at shutdown.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_EXTENSION_ENABLED = "com.talbero.ecn4.extensions.ENABLED";
  /**
   * Resolved against the settings directory, both as the extension directory path and as the
   * resource bundle class loader location.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_EXTENSION_DIRECTORY = "com.talbero.ecn4.extensions.DIRECTORY";

  /**
   * Cache-scope keys. Of the four, this class reads only FAC, as the node name of the JMS log
   * appender, and YRD, in the yard load messages.
   */
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_OPR = "com.talbero.shared.cache.scope.OPR";
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_CPX = "com.talbero.shared.cache.scope.CPX";
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_FAC = "com.talbero.shared.cache.scope.FAC";
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_YRD = "com.talbero.shared.cache.scope.YRD";
  /**
   * Component whose entries list the state model files; getStateModelResources turns them into
   * URLs relative to the settings directory.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES = "com.talbero.ecn4.xmlrdt.stateModelFiles";
  @NonNls
  private static final String COM_NAVIS_ECN4_XMLRDT_FORM_MODEL_FILES = "com.talbero.ecn4.xmlrdt.formModelFiles";
  /**
   * Component listing the query definition files that feed DomainModelQueryProvider.
   */
  @NonNls
  private static final String ECN4_QUERY_FILES = "ecn4.query.files";
  /**
   * These keys are read inside an operation component, not the root settings. That is why several
   * component-provider keys share one value without clashing.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_TDBUNIT_COMPONENT_PROVIDER = "COMPONENT_PROVIDER";
  @NonNls
  private static final String COM_NAVIS_ECN4_STANDARDMESSAGE_COMPONENT_PROVIDER = "COMPONENT_PROVIDER";
  @NonNls
  private static final String COM_NAVIS_ECN4_GEODETIC_COMPONENT_PROVIDER = "COMPONENT_PROVIDER";
  @NonNls
  private static final String COM_NAVIS_ECN4_REST_COMPONENT_PROVIDER = "COMPONENT_PROVIDER";
  /**
   * Key inside the ASC operation component that names the component-provider builder class read by
   * getAscComponentProviderBuilder.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_ASC_COMPONENT_PROVIDER_BUILDER = "COMPONENT_PROVIDER_BUILDER";
  /**
   * Key inside the ASC operation component that names the IAscServiceBuilder class.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_ASC_SERVICE_BUILDER = "SERVICE_BUILDER";
  @NonNls
  private static final String COM_NAVIS_ECN4_DATASOURCE_COMPONENT_PROVIDER = "COMPONENT_PROVIDER";
  /**
   * Prefixes ending in a dot. An operation value of "demo" resolves to the component named by the
   * prefix followed by "demo".
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_TBDUNIT = "com.talbero.ecn4.tbdunit.";
  @NonNls
  private static final String COM_NAVIS_ECN4_STANDARDMESSAGE = "com.talbero.ecn4.standardmessage.";
  @NonNls
  private static final String COM_NAVIS_ECN4_GEODETIC = "com.talbero.ecn4.geodetic.";
  @NonNls
  private static final String COM_NAVIS_ECN4_REST = "com.talbero.ecn4.rest.";
  @NonNls
  private static final String COM_NAVIS_ECN4_DATASOURCE = "com.talbero.ecn4.datasource.";
  /**
   * Defaults to true, so a ManualJobCompletionListener is registered unless this setting is
   * explicitly false.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_ENABLE_MANUAL_JOB_COMPLETION = "com.talbero.ecn4.manualJobCompletion.ENABLED";
  /**
   * Defaults to true; controls whether a WorkInstructionPromotionListener is registered.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_ENABLE_WORK_INSTRUCTION_PROMOTION_CLEANUP = "com.talbero.ecn4.workInstructionPromotionCleanup.ENABLED";
  @NonNls
  public static final String COM_NAVIS_ECN4_ASC = "com.talbero.ecn4.asc.";
  /**
   * Required. Its value is copied into a system property of the same name and used as the Mule
   * working directory.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_ESB_PERSISTENCE_STORE = "com.talbero.ecn4.esb.PERSISTENCE_STORE";
  /**
   * Settings directory. The DB directories, extension directory and model, form and query file
   * lists are all resolved from it.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_SETTINGS_ECN4_DIR = "com.talbero.ecn4.settings.ECN4_DIR";
  /**
   * Only written when the system property is blank, which lets a value set on the command line
   * take precedence.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_SETTINGS_DB_CONF_DIR = "com.talbero.ecn4.settings.DB_CONF_DIR";
  @NonNls
  private static final String COM_NAVIS_ECN4_SETTINGS_DB_DIR = "com.talbero.ecn4.settings.DB_DIR";
  /**
   * Network node name for this daemon. It is checked for a live duplicate at start, set ACTIVE by
   * activateCaches, and stopped by startDestruction.
   */
  @NonNls
  public static final String ECN4_DAEMON = "ECN4Daemon";

  /**
   * Id given to the Mule configuration and shown in the start message.
   */
  @NonNls
  private static final String MULE_DAEMON = "ECN4MuleDaemon";

  /**
   * Created first in initMBeans, because registerMBeans and the context builder both use it;
   * destroyed by unregisterMBeans.
   */
  private IJmxManager _jmxManager;
  /**
   * Stays null if the Mule factory returned null. startMule and destroyMuleService both check for
   * that case.
   */
  private MuleContext _muleContext;
  /**
   * Built by initContext; nearly every later step reads managers and settings from it.
   */
  private Ecn4Context _context;
  /**
   * Queue feeding object-cache events into the domain model. It is nulled only after it terminates
   * without error.
   */
  private QueuingDataSourceListener _objectDataSourceListener;
  private QueuingDataSourceListener _miscDataSourceListener;
  /**
   * A single debug listener is registered on both the object and the miscellaneous caches.
   */
  private DebugDataSourceListener _debugDataSourceListener;
  /**
   * Null until populateDomainModel. initDomainManagers, the object-cache listener and the WI
   * garbage collector all depend on it.
   */
  private DomainModelGate _domainModelGate;
  /**
   * Null until initializeCheckSwapping, which is why destroyTaskScheduler checks it before
   * shutting its scheduler down.
   */
  private CheckSwapping _checkSwapping;
  /**
   * Created by initializeDataSource from the configured provider; later steps call init, wait,
   * populate and destroy on it.
   */
  private IDataSource _dataSource;
  /**
   * Created in initDomainManagers and shared: it is passed to the state machine factory and also
   * registered as a domain model listener.
   */
  private XmlRdtPushDomainModelListener _xmlRdtPushDomainModelListener;
  /**
   * Filled and attached by registerListeners, then detached and cleared by unregisterListeners in
   * the same order.
   */
  private final List<IDomainModelEventListener> _domainModelEventListeners;
  @NotNull
  private final RunMode _runMode;
  @NotNull
  private final CountDownLatch _shutdownLatch;
  private CheLogOutOverInactiveThresholdTask _cheLogOutOverInactiveThreshold;
  /**
   * Status MBean registered last in initService.
   */
  private Ecn4ServiceStatusDiagnostics _ecn4ServiceStatusDiagnosticsMBean;

  /**
   * System property name returned by getSettingsSystemProperty and used to locate the settings
   * file.
   */
  public static final String ECN4_SETTINGS_FILE_SYSTEM_PROPERTY = "com.talbero.ecn4.settings.file";

  @NonNls
  private static final String COM_NAVIS_ECN4_SETTINGS_FILE = "com.talbero.ecn4.settings.file";

  /**
   * initContext stores this bootstrap on the context under this key, so code that holds only the
   * context can reach it.
   */
  public static final String ATTRIBUTE_KEY = "ECN4_BOOTSTRAP";

  /**
   * Defaults to production mode, which selects the prod fallback settings file.
   */
  public Ecn4Bootstrap() {
    this(RunMode.PROD);
  }

  public Ecn4Bootstrap(@NotNull RunMode inRunMode) {
    _runMode = inRunMode;
    // Only the run mode is fixed here; every other component is created during initService.
    _shutdownLatch = new CountDownLatch(1);
    _domainModelEventListeners = new ArrayList<IDomainModelEventListener>();
  }

  /**
   * Runs start-up in a fixed order in which each step depends on objects built by earlier ones.
   * Only the JMS appender failure is caught, so any other exception aborts start-up.
   */
  @Override
  protected final void initService() {
    logBuildVersion();
    // the jmx manager must exist before the context is built, since the context references it
    initMBeans();
    // Log level and JVM diagnostic beans are registered before any settings are loaded, so they
    // are available even if initContext fails.
    registerMBeans();
    initContext();
    // A failure to add the JMS appender is logged and start-up continues.
    try {
      //Add a log appender for jms
      String nodeName = _context.getAppSettings().getSetting(COM_NAVIS_SHARED_CACHE_SCOPE_FAC).asString();
      LogUtils.createJmsLogAppender("ecn4", nodeName);
    } catch (Exception e) {
      LOGGER.error("Unable to add a jms log appender.", e);
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("ECN4: Loading yard " + _context.getAppSettings().getSetting(COM_NAVIS_SHARED_CACHE_SCOPE_YRD).asString());
    }

    // Reads its settings from _context, so it can only run after initContext.
    initializeMuleService();
    initializeStandardMessenger();
    initializeGeodeticManager();
    initializeRestWebServiceManager();
    // Only builds the data source; lookupCaches then calls its init.
    initializeDataSource();
    lookupCaches();

    // Mule starts before the wait, so the data source can become ready while waitForDataSource
    // blocks.
    startMule();
    waitForDataSource();
    // Loads the data source's node records into the status manager. verifyExistingEcn4Daemon looks
    // up the daemon node there, so it must run after this step.
    populateNetworkNodes();

    // Runs before any data is loaded, so a second live instance stops start-up before it touches
    // the model.
    verifyExistingEcn4Daemon();

    populateDataSource();
    populateDomainModel(); //Creates DomainModelGate
    configureDomainModel();
    // Indexers run only after the domain model is populated, so they see every loaded object.
    initializeDomainModelIndexers();
    populateYardModel();

    // Must run before registerListeners, which adds _xmlRdtPushDomainModelListener; that field is
    // null until this method creates it.
    initDomainManagers();
    registerListeners();

    // The daemon node is marked ACTIVE only after listeners are attached and the model is ready.
    activateCaches();

    completeContext();
    // the diagnostics below are registered after completeContext()
    initializeLockProviderDiagnostics();

    initializeEcn4TaskSchedulerDiagnostics();

    // This does a jmx.register
    initializeDomainObjectFilterStatistics();

    // Can jmx.register too
    initializeGarbageCollector();
    // Each background task below is scheduled only after the context is RUNNING.
    initializeCheckSwapping();
    //Schedule a CheLogOut Task
    initializeCheLogOutTask();
    // Register mbean to know ecn4 component status
    initializeMbeanForEcn4Status();

    if (SystemConsole.LOGGER.isInfoEnabled()) {
      SystemConsole.LOGGER.info("ECN4: Yard "
              + _context.getAppSettings().getSetting(COM_NAVIS_SHARED_CACHE_SCOPE_YRD).asString()
              + " loaded");
    }
    // Logs the standalone setting as the last step of start-up.
    logSettings();
  }

  /**
   * Creates and initialises the JMX manager; it must run before registerMBeans and before the
   * context is built.
   */
  void initMBeans() {
    _jmxManager = new JmxManager();
    _jmxManager.init();
  }

  /**
   * Registers log-level and JVM diagnostic beans under fixed object names. A subclass that
   * overrides this still runs after initMBeans.
   */
  protected void registerMBeans() {
    // mbeans are registered through IJmxManager#registerMBean
    _jmxManager.registerMBean(new Log4jConfiguration(), "com.talbero.Logging:type=LogLevel");
    _jmxManager.registerMBean(new JvmDiagnostics(), "com.talbero.util:type=JvmDiagnostics");
  }

  /**
   * Loads the settings, defaults the DB directory properties, configures extensions and assembles
   * every manager into an Ecn4Context left in INITIALIZING state.
   */
  protected void initContext() {
    //initialize application settings
    AppSettings appSettings = AppSettingsFactory.lookup(getSettingsSystemProperty(), getSettingsFallbackFile());
    if (appSettings == null) {
      throw new IllegalStateException("Cannot find ECN4 settings file");
    }
    File currWorkingDir = new File(".");
    // The canonical path is only resolved for logging, so this IOException can arise only when
    // info logging is on, and it still aborts start-up.
    if (LOGGER.isInfoEnabled()) {
      try {
        LOGGER.info(String.format("Current Working Directory Path %s", currWorkingDir.getCanonicalPath()));
      } catch (IOException e) {
        throw new IllegalStateException("Error while getting current working directory", e);
      }
    }
    // Every relative path below is resolved from this directory.
    File settingsDir = appSettings.getSetting(COM_NAVIS_ECN4_SETTINGS_ECN4_DIR).asFile();
    if (LOGGER.isInfoEnabled()) {
      try {
        LOGGER.info(String.format("Settings Directory Path %s", settingsDir.getCanonicalPath()));
      } catch (IOException e) {
        throw new IllegalStateException("Cannot find ECN4 settings file path", e);
      }
    }

    // Both DB directories default to the conf subdirectory of the settings directory; for a
    // settings directory s, each becomes s/conf.
    if (StringUtils.isBlank(System.getProperty(COM_NAVIS_ECN4_SETTINGS_DB_CONF_DIR))) {
      System.setProperty(COM_NAVIS_ECN4_SETTINGS_DB_CONF_DIR, new File(settingsDir, "conf").getAbsolutePath());
    }

    if (StringUtils.isBlank(System.getProperty(COM_NAVIS_ECN4_SETTINGS_DB_DIR))) {
      System.setProperty(COM_NAVIS_ECN4_SETTINGS_DB_DIR, new File(settingsDir, "conf").getAbsolutePath());
    }
    //create lock provider
    ILockProvider lockProvider = new LockProvider(appSettings, LockKind.DomainModel);
    //initialize and configure extensions
    initializeExtensions(appSettings);

    //create and add cache table manager
    ICacheTableManager cacheTableManager = Ecn4CacheTableManagerFactory.create();
    //create and add bundle manager
    IBundleManager bundleManager = Ecn4BundleManagerFactory.create();

    //create and add query manager
    IDomainModelQueryManager queryManager = new DomainModelQueryManager();
    //create and add storage index manager builder
    StorageIndexManager.Builder storageIndexManagerBuilder = new StorageIndexManager.Builder();

    //create and add xmlrdt manager
    IXmlRdtManager xmlRdtManager = new XmlRdtManager();
    //create and add asc service builder
    IAscServiceBuilder ascServiceBuilder = getAscServiceBuilder(appSettings);
    //create and add tbd unit manager
    ITbdUnitManager tbdUnitManager = new TbdUnitManager();
    //create and add standard message manager
    IStandardMessageManager standardMessageManager = new StandardMessageManager();
    //create and add geodetic manager
    IGeodeticManager geodeticManager = new GeodeticManager();
    //create and add web service manager
    IRestManager webServiceManager = new RestManager();
    //create cheZoneManager
    CheZoneManager cheZoneManager = new CheZoneManager();
    //create and add task scheduler
    ITaskScheduler taskScheduler = Ecn4TaskScheduler.create();

    // Most managers are created empty here and only receive their providers later in initService,
    // once Mule and the data source exist.
    Ecn4DataProvider.Builder dataProvider = new Ecn4DataProvider.Builder();
    //create and add extension manager registry
    IExtensionManagerRegistry emRegistry = createExtensionManagerRegistry();
    //add bento publisher
    IBentoPublisher bentoPublisher = new BentoPublisher();
    //create and initialize the status manager
    IStatusManager statusManager = new StatusManager(Ecn4Util.getCacheScope(appSettings));
    // Shares the status manager created just above.
    IEndpointConfigurationManager endpointConfigurationManager
            = new EndpointConfigurationManager(statusManager);
    //create and initialize the domain object filter statistics
    DomainObjectFilterStatistics domainObjectFilterStatistics = new DomainObjectFilterStatistics();

    // Indexers are added as builders in this order, and getIndexers later yields them for
    // indexing, listener attachment and destruction.
    _context = new Ecn4Context.Builder()
            .setLockProvider(lockProvider)
            .setDataProviderBuilder(dataProvider)
            .setExtensionManagerRegistry(emRegistry)
            .setStorageIndexManagerBuilder(storageIndexManagerBuilder)
            .setCacheTableManager(cacheTableManager)
            .setBundleManager(bundleManager)
            .setQueryManager(queryManager)
            .setXmlRdtManagerBuilder(xmlRdtManager)
            .setIAscServiceBuilder(ascServiceBuilder)
            .setTbdUnitManager(tbdUnitManager)
            .setStandardMessageManager(standardMessageManager)
            .setTaskScheduler(taskScheduler)
            .setAppSettings(appSettings)
            .setBentoPublisher(bentoPublisher)
            .setJmxManager(_jmxManager)
            .setStatusManager(statusManager)
            .setEndpointConfigurationManager(endpointConfigurationManager)
            .setGeodeticManager(geodeticManager)
            .setRestManager(webServiceManager)
            .setCheZoneManager(cheZoneManager)
            .setFilterStatistics(domainObjectFilterStatistics)
                //create reference for all the indexers classes
            .addIndexer(new WorkExecutionByWorkAssignmentIndexer.Builder())
            .addIndexer(new ContainerNaturalKeyIndexer.Builder())
            .addIndexer(new ContainerByUnitComboIndexer.Builder())
            .addIndexer(new WorkInstructionByWorkQueueIndexer.Builder())
            .addIndexer(new WorkInstructionByUnitIndexer.Builder())
            .addIndexer(new WorkInstructionByPositionIndexer.Builder())
            .addIndexer(new WorkAssignmentByCheIndexer.Builder())
            .addIndexer(new WorkInstructionByWorkExecutionIndexer.Builder())
            .addIndexer(new ContainerByContainerPositionIndexer.Builder())
            .addIndexer(new CheNaturalKeyIndexer.Builder())
            .addIndexer(new CheIdIndexer.Builder())
            .addIndexer(new WorkAssignmentNaturalKeyIndexer.Builder())
            .addIndexer(new StackStatusByNaturalKeyIndexer.Builder())
            .addIndexer(new CarNaturalKeyIndexer.Builder())
            .build();
    // The state moves from INITIALIZING to RUNNING in completeContext, then to TERMINATING and
    // UNKNOWN during shutdown.
    _context.setLifeCycleState(LifeCycleState.INITIALIZING);

    _context.setAttribute(ATTRIBUTE_KEY, this);
  }

  /**
   * The builder class named by SERVICE_BUILDER in the ASC operation component is constructed with
   * that component's AppSettings as its only argument.
   */
  protected IAscServiceBuilder getAscServiceBuilder(AppSettings inAppSettings) {
    // The ASC operation name picks a settings component by prefix. For example, an operation of
    // "dbintf_local" reads "com.talbero.ecn4.asc.dbintf_local".
    String ascOperation = inAppSettings.getSetting(COM_NAVIS_ECN4_ASC_OPERATION).asString();
    AppSettings ascOperationSettings = inAppSettings.getComponent(COM_NAVIS_ECN4_ASC + ascOperation);

    String ascServiceBuilderClassName = ascOperationSettings.getSetting(COM_NAVIS_ECN4_ASC_SERVICE_BUILDER).asString();
    IAscServiceBuilder ascServiceBuilder = Ecn4Util.instanceForName(IAscServiceBuilder.class, ascServiceBuilderClassName, new Class[]{AppSettings.class}, new Object[]{ascOperationSettings});

    return (ascServiceBuilder);
  }

  /**
   * Creates one manager per extension kind, twenty in all, and passes them positionally to
   * ExtensionManagerRegistry.
   */
  private IExtensionManagerRegistry createExtensionManagerRegistry() {
    IExtensionManager<IJobListFilter> jobListFilterMgr = JobListFilterManager.createJobListFilterManager();
    IExtensionManager<IJobListSorter> jobListSortMgr = JobListSortManager.createJobListSortManager();
    IExtensionManager<IQuayCraneUnitSorter> quayCraneUnitSortMgr = QuayCraneUnitSortManager.createQuayCraneUnitSortManager();
    IExtensionManager<IAscCommandQueueExtension> ascCommandQueueExtensionManager = AscCommandQueueExtensionManager.createAscCommandQueueExtensionManager();
    IExtensionManager<IEquipmentQueuingStrategy> quayCraneQueueMgr = EquipmentQueuingStrategyManager.create();
    IExtensionManager<IWorkInstructionPromoter> workInstructionPromotionMgr = WorkInstructionPromotionManager.create();
    IExtensionManager<IItvValidator<IDomainObject>> itvValidatorManager = ItvValidatorManager.create();
    IYardShiftCalculatorManager yardShiftCalculatorManager = YardShiftCalculatorManager.create();
    IExtensionManager<IStateTransitionHandler> stateTransitionHandlerMgr = StateTransitionHandlerManager.create();
    IExtensionManager<IStateTransitionCondition> stateTransitionConditionMgr = StateTransitionConditionManager.create();
    IExtensionManager<IStateTransitionPreEvent> stateTransitionPreEventMgr = StateTransitionPreEventManager.create();
    IExtensionManager<IStateTransitionEvent> stateTransitionEventMgr = StateTransitionEventManager.create();
    IExtensionManager<IStateExit> stateExitManager = StateExitManager.create();
    IExtensionManager<IStateTransitionPostEvent> stateTransitionPostEventMgr = StateTransitionPostEventManager.create();
    IExtensionManager<IXmlRdtFormHandler> formHandlerMgr = XmlRdtFormHandlerManager.create();
    IExtensionManager<IMessageFilter> filterMgr = FilterExtensionManager.create();
    IExtensionManager<IChassisValidator> chassisValidatorMgr = ChassisValidatorManager.create();
    IExtensionManager<IStackStatusValidator> stackStatusValidatorMgr = StackStatusValidatorManager.create();
    IExtensionManager<ICheDefaultChassisMap> cheDefaultChassisMapperMgr = CheDefaultChassisMapManager.create();
    IExtensionManager<IBentoRequestProcessor> bentoRequestProcessorMgr = BentoRequestProcessorManager.create();

    // Argument order follows the local variables above; each slot expects a different extension
    // kind.
    IExtensionManagerRegistry emRegistry = new ExtensionManagerRegistry(
            jobListFilterMgr,
            jobListSortMgr,
            quayCraneUnitSortMgr,
            ascCommandQueueExtensionManager,
            quayCraneQueueMgr,
            workInstructionPromotionMgr,
            itvValidatorManager,
            yardShiftCalculatorManager,
            stateTransitionHandlerMgr,
            stateTransitionConditionMgr,
            stateTransitionPreEventMgr,
            stateTransitionEventMgr,
            stateExitManager,
            stateTransitionPostEventMgr,
            formHandlerMgr,
            filterMgr,
            chassisValidatorMgr,
            stackStatusValidatorMgr,
            cheDefaultChassisMapperMgr,
            bentoRequestProcessorMgr
    );

    return (emRegistry);
  }

  /**
   * Sets Mule system properties, resolves ESB addresses and builds the Mule context; Mule is not
   * started until startMule.
   */
  protected void initializeMuleService() {
    LOGGER.info("Initializing Mule...");
    // These are JVM-wide system properties and are set before the Mule context is created.
    System.setProperty("org.mule.scan", "package.does.not.exist");
    System.setProperty("mule.verbose.exceptions", "true");

    AppSettings muleSettings = _context.getAppSettings();

    // If no ecn4 ESB address is configured, this machine's canonical host name is used as a system
    // property. An unknown host aborts start-up.
    if (!muleSettings.getSetting("com.talbero.shared.esb.ecn4.ADDRESS").isDefined()) {
      try {
        System.setProperty("com.talbero.shared.esb.ecn4.ADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
      } catch (UnknownHostException e) {
        throw new IllegalStateException("Can't get the local host's name: " + e.getMessage(), e);
      }
    }
    ClientHelper.validateAndSetAddress(muleSettings, "ecn4", true);

    // The bridge address is validated only when the shared ESB is enabled; the setting defaults to
    // off.
    if (muleSettings.getSetting("com.talbero.shared.esb.ENABLED").booleanValue(false)) {
      ClientHelper.validateAndSetAddress(muleSettings, "bridge", false);
    }

    // Trace logging also turns on Mule's general verbose output.
    if (LOGGER.isTraceEnabled()) {
      System.setProperty("mule.verbose.exceptions", "true"); //this is when we want the details in the error messages...
      System.setProperty("mule.verbose", "true");
    }

    initializeMule(muleSettings);
  }

  /**
   * Builds a space-separated list of flow files. With ESB on, the data source operation set to
   * "muleTest" and OCR on, it adds the sparcs, sparcs test and ocr files after the two base files.
   */
  @NotNull
  protected String getMuleFlows() {
    StringBuilder sb = new StringBuilder("mule/ecn4web-flow-config.xml mule/ecn4-components.xml");
    if (_context.getAppSettings().getSetting("com.talbero.shared.esb.ENABLED").booleanValue(false)) {
      sb.append(" mule/sparcs-flow-config.xml");
      // the muleTest data source talks to the in-JVM stand-in of the cache server (BridgeService)
      if ("muleTest".equals(_context.getAppSettings().getSetting(COM_NAVIS_ECN4_DATASOURCE_OPERATION).asString())) {
        sb.append(" mule/sparcs-flow-test-config.xml");
      }
    }
    if (_context.getAppSettings().getSetting("com.talbero.ecn4.ocr.ENABLED").booleanValue(false)) {
      sb.append(" mule/ocr-flow-config.xml");
    }
    return sb.toString();
  }

  /**
   * True only when the ASC operation value is exactly "dbintf_local"; it reads the value with
   * getRequiredValue.
   */
  public boolean isTmgeInTestMode() {
    String operation = _context.getAppSettings().getSetting(COM_NAVIS_ECN4_ASC_OPERATION).getRequiredValue();
    return "dbintf_local".equals(operation);
  }

  /**
   * The base endpoint file, plus the sparcs endpoints when the shared ESB is enabled.
   */
  @NotNull
  protected String getMuleEndpoints() {
    StringBuilder sb = new StringBuilder("mule/ecn4web-endpoint-config.xml");
    if (_context.getAppSettings().getSetting("com.talbero.shared.esb.ENABLED").booleanValue(false)) {
      sb.append(" mule/sparcs-endpoint-config.xml");
    }
    return sb.toString();
  }

  /**
   * Combines the flow and endpoint lists into one auto-configuration string and creates a Mule
   * context whose working directory is the persistence store.
   */
  private void initializeMule(@NotNull final AppSettings inMuleSettings) {

    // Also exported as a system property, so it is visible outside these settings.
    String persistenceStore = inMuleSettings.getSetting(COM_NAVIS_ECN4_ESB_PERSISTENCE_STORE).getRequiredValue();
    System.setProperty(COM_NAVIS_ECN4_ESB_PERSISTENCE_STORE, persistenceStore);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("...configured to use persistence store >%s<", persistenceStore));
    }

    // For example, with ESB off the string is the two base flow files followed by the base
    // endpoint file, separated by spaces.
    final String autoConfig = getMuleFlows() + " " + getMuleEndpoints();

    // Any Throwable, including configuration parse errors, is rethrown as IllegalStateException
    // and ends start-up.
    try {
      final AutoConfigurationBuilder configbuilder = new AutoConfigurationBuilder(autoConfig);

      final DefaultMuleConfiguration muleConfig = new DefaultMuleConfiguration();
      muleConfig.setId(MULE_DAEMON);
      muleConfig.setWorkingDirectory(persistenceStore);

      MuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
      contextBuilder.setMuleConfiguration(muleConfig);
      // A null context is only logged here; startMule then skips starting Mule instead of failing.
      _muleContext = new DefaultMuleContextFactory().createMuleContext(configbuilder, contextBuilder);
      if (_muleContext == null) {
        LOGGER.error("...unable to initialize mule context");
      } else {
        // Hands this bootstrap to MuleUtils together with the new context.
        MuleUtils.initializeMule(_muleContext, this);
      }
    } catch (Throwable anyEx) {
      throw new IllegalStateException("Unable to configure the mule daemon service", anyEx);
    }
  }

  /**
   * Starts the Mule context if one was created; a MuleException aborts start-up as
   * IllegalStateException.
   */
  protected void startMule() {
    try {
      if (_muleContext == null) {
        LOGGER.error("...mule context not initialized can't start mule server");
        return;
      } else {
        LOGGER.info("Starting ecn4 Mule server...");
        _muleContext.start();
      }
    } catch (MuleException muleException) {
      throw new IllegalStateException("Unable to start the mule daemon service", muleException);
    }

    // getLevel can return null when the level is inherited. Restoring null in the finally block
    // returns the logger to inheriting, so the banner always prints at INFO without changing the
    // configured level.
    Level level = LOGGER.getLevel();
    try {
      LOGGER.setLevel(Level.INFO);
      LOGGER.info("*****************************");
      LOGGER.info("* Powered by Mule           *");
      LOGGER.info("* MuleSource Inc.           *");
      LOGGER.info("* http://www.mulesource.com *");
      LOGGER.info("*****************************");
    } finally {
      LOGGER.setLevel(level);
    }
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("...ecn4 mule server instance >%s< started", MULE_DAEMON));
    }
  }

  /**
   * Resolves the standard message component and builds its provider with the context. The
   * messenger is initialised before the manager receives it.
   */
  protected void initializeStandardMessenger() {
    LOGGER.info("Initializing Standard Message manager...");
    String standardMessageOperation = _context.getAppSettings().getSetting(COM_NAVIS_ECN4_STANDARDMESSAGE_OPERATION).asString();
    AppSettings standardMessageOperationSettings = _context.getAppSettings().getComponent(COM_NAVIS_ECN4_STANDARDMESSAGE + standardMessageOperation);

    IStandardMessageComponentProvider standardMessageComponentProvider = getStandardMessageComponentProvider(standardMessageOperationSettings);
    IStandardMessenger standardMessenger = standardMessageComponentProvider.getStandardMessenger();
    standardMessenger.init();

    IStandardMessageManager standardMessageManager = _context.getStandardMessageManager();
    standardMessageManager.setStandardMessenger(standardMessenger);

    LOGGER.info("...initialized Standard Message manager");
  }

  /**
   * Only runs when the geodetic operation is configured. The provider receives both the context
   * and the operation's settings component.
   */
  protected void initializeGeodeticManager() {
    AppSettings appSettings = _context.getAppSettings();
    if (appSettings.containsSetting(COM_NAVIS_ECN4_GEODETIC_OPERATION)) {
      LOGGER.info("Initializing Geodetic manager...");
      String restMessageOperation = appSettings.getSetting(COM_NAVIS_ECN4_GEODETIC_OPERATION).asString();
      AppSettings restMessageOperationSettings = _context.getAppSettings().getComponent(COM_NAVIS_ECN4_GEODETIC + restMessageOperation);

      IGeodeticComponentProvider geodeticComponentProvider = getGeodeticComponentProvider(restMessageOperationSettings);
      IGeodeticMessenger geodeticMessenger = geodeticComponentProvider.getGeodeticMessenger();
      // The messenger is initialised before it is handed to the manager.
      geodeticMessenger.init();

      IGeodeticManager geodeticManager = _context.getGeodeticManager();
      geodeticManager.setRestMessenger(geodeticMessenger);

      LOGGER.info("...initialized Geodetic manager");
    } else {
      LOGGER.warn("Geodetic manager is not initialized...");
    }
  }

  /**
   * Same optional pattern as geodetic, except the manager is given the provider itself rather than
   * a messenger from it.
   */
  private void initializeRestWebServiceManager() {
    AppSettings appSettings = _context.getAppSettings();
    if (appSettings.containsSetting(COM_NAVIS_ECN4_REST_OPERATION)) {
      LOGGER.info("Initializing RESTful web service manager...");
      String restMessageOperation = appSettings.getSetting(COM_NAVIS_ECN4_REST_OPERATION).asString();
      AppSettings restMessageOperationSettings = _context.getAppSettings().getComponent(COM_NAVIS_ECN4_REST + restMessageOperation);

      IRestComponentProvider restComponentProvider = getRestComponentProvider(restMessageOperationSettings);

      IRestManager restManager = _context.getRestManager();
      restManager.setComponentProvider(restComponentProvider);

      LOGGER.info("...initialized RESTful web service manager");
    } else {
      LOGGER.warn("RESTful web service manager is not initialized...");
    }
  }

  /**
   * Builds the data source from the provider named in the operation component; nothing is
   * connected until lookupCaches calls init.
   */
  private void initializeDataSource() {
    // The data source operation name selects the "com.talbero.ecn4.datasource.<operation>"
    // component, whose provider class builds the data source.
    String dataSourceOperation = _context.getAppSettings().getSetting(COM_NAVIS_ECN4_DATASOURCE_OPERATION).asString();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("Initializing %s Data Source...", dataSourceOperation));
    }
    AppSettings dataSourceOperationSettings = _context.getAppSettings().getComponent(COM_NAVIS_ECN4_DATASOURCE + dataSourceOperation);

    IDataSourceComponentProvider dataSourceComponentProvider = getDataSourceComponentProvider(dataSourceOperationSettings);
    _dataSource = dataSourceComponentProvider.getDataSource();
    LOGGER.info("...initialized data source");
  }

  /**
   * Calls init on the data source, so initializeDataSource must have run first.
   */
  protected void lookupCaches() {
    _dataSource.init();
  }

  /**
   * Casts to the concrete StatusManager to seed it with the data source's current network nodes.
   */
  protected void populateNetworkNodes() {
    ((StatusManager) _context.getStatusManager()).init(_dataSource.getNetworkNodes());
  }

  /**
   * After the duplicate check passes, marks this process's application node as started.
   */
  protected void verifyExistingEcn4Daemon() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Searching for existing Ecn4 Daemons...");
    }

    assertNoOtherEcn4();
    // mark this node as started
    IStatusManager statusManager = _context.getStatusManager();
    statusManager.started(statusManager.getApplicationNode());
  }

  /**
   * Start-up continues when no daemon record exists, when the record is SHUTDOWN, or when a ping
   * fails with IOException (a stale record). It fails when the ping succeeds or fails in any other
   * way.
   */
  private void assertNoOtherEcn4() {
    NetworkNode node = _context.getStatusManager().get(ECN4_DAEMON);
    if (node == null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("...no existing Ecn4 Daemons found");
      }
      return;
    }
    // if the previous node was gracefully shutdown then register the instance as a new instance
    if (NodeStatus.SHUTDOWN.equals(node._state)) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("...found record for an instance already shut down");
      }
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(ClusterMemberReportHelper.generateNetworkNodeReportString(_dataSource.getNetworkNodes(), "Cache Nodes"));
      }
      return;
    }

    // this node maybe in a STARTING, ACTIVE, INACTIVE, OR ERROR state, either way an instance exist.
    // This instance could be a true instance or a left over record from a crash...

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(ClusterMemberReportHelper.generateNetworkNodeReportString(_dataSource.getNetworkNodes(), "Cache Nodes"));
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("...found existing live Ecn4 Daemon >%s<, pinging the service", node));
    }

    // if the ping fails the record is stale and gets overwritten; if it succeeds another instance is live
    try {
      // A successful ping falls through to the throw below, because another instance answered.
      Ecn4Util.pingEcn4DaemonService(_context);
    } catch (IOException ioEx) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("...ecn4 was previously stopped abruptly a stale record exists within the networkNodeCacheManager, overwriting its record, determined by the following: %s", ioEx));
      }
      return;
    } catch (Throwable anyEx) {
      throw new IllegalStateException(String.format("another ecn4 exist >%s<", node), anyEx);
    }
    throw new IllegalStateException(String.format("another ecn4 exists >%s<", node));
  }

  /**
   * Blocks until the data source reports it is ready; this runs after Mule has started.
   */
  protected void waitForDataSource() {
    _dataSource.waitForDataSource();
  }

  /**
   * Loads data into the data source before the domain model is read from it.
   */
  protected void populateDataSource() {
    _dataSource.populateDataSource();
  }

  /**
   * Creates the domain model gate, registers it as an MBean, loads the model through it, then
   * registers statistics and one count MBean per statistics table.
   */
  protected void populateDomainModel() {
    _domainModelGate = new DomainModelGate(_context);
    //The domain model gate is registered before the model is populated
    _jmxManager.registerMBean(new DomainModelGateManager(_domainModelGate), "com.talbero.ecn4.DomainModel:type=Gate");
    _dataSource.populateDomainModel(new DomainModelLoader(_domainModelGate, _context));

    //Register domain statistics and a count for every table
    DomainModelStatistics statistics = _domainModelGate.statistics();
    _jmxManager.registerMBean(statistics, "com.talbero.ecn4.memory.impl.DomainModelStatistics:type=Statistics");
    // Each table's count MBean is named by XpsDbManagerId's table name for its id, so every id
    // needs its own name to keep MBean names unique.
    List<Integer> tableIds = statistics.domainStatisticTables();

    for (Integer tableId : tableIds) {
      _jmxManager.registerMBean(new DomainModelCount(tableId, statistics),
              String.format("com.talbero.ecn4.memory.impl.DomainModelCount:type=Total Count,name=%s",
                      XpsDbManagerId.getTableName(tableId)));
    }
  }

  /**
   * Runs after the model is populated and before indexing.
   */
  protected void configureDomainModel() {
    Ecn4DomainObjectFactoryInitializerHelper.initialize(_context);
  }

  /**
   * Indexes every indexer inside a read action, then initialises the EC parameters cache.
   * throwExceptionIfExists lets a recorded failure surface here.
   */
  protected void initializeDomainModelIndexers() {
    AbstractAction<Void> action = new AbstractReadAction<Void>(_context) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        for (IIndexer indexer : Ecn4Bootstrap.this._context.getIndexers()) {
          indexer.index();
        }

        // Runs inside the same read action, after every indexer has built its index.
        Ecn4Bootstrap.this._context.getEcParametersCache().init();
      }
    };

    ActionResult<Void> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
  }

  /**
   * Runs after domain indexing; YardModelLoader writes through the context.
   */
  protected void populateYardModel() {
    _dataSource.populateYardModel(new YardModelLoader(_context));
  }

  /**
   * Builds the domain model listener list and attaches each one. It then wires the object and misc
   * cache queues, the node status listener and the status change listener.
   */
  protected void registerListeners() {

    // Receives the data source as well as the context.
    _domainModelEventListeners.add(new ObjectsCacheDomainModelListener(_dataSource, _context));
    _domainModelEventListeners.add(_xmlRdtPushDomainModelListener);

    // Storage index listener on the work instruction mapper. attach and detach add and remove it
    // on that same mapper.
    _domainModelEventListeners.add(new StorageIndexDomainModelListener(_context) {
      @Override
      public void attach() {
        Ecn4Bootstrap.this._context.getWorkInstructionMapper().addDomainModelListener(this);
      }

      @Override
      public void detach() {
        Ecn4Bootstrap.this._context.getWorkInstructionMapper().removeDomainModelListener(this);
      }

      @NotNull
      @Override
      public String describe() {
        return super.describe() + "work instruction";
      }
    });

    // Container storage index listener: inserts and removes follow the base class behaviour, and
    // updates are dropped.
    _domainModelEventListeners.add(new StorageIndexDomainModelListener(_context) {

      @Override
      protected void handleUpdate(@NotNull IDomainObject inDomainObject) {
        // NO-OP: container updates are ignored by this storage index listener
      }

      @Override
      public void attach() {
        Ecn4Bootstrap.this._context.getContainerMapper().addDomainModelListener(this);
      }

      @Override
      public void detach() {
        Ecn4Bootstrap.this._context.getContainerMapper().removeDomainModelListener(this);
      }

      @NotNull
      @Override
      public String describe() {
        return super.describe() + "container";
      }
    });

    // Container position listener: only updates are handled, and each one is resolved to the
    // container that shares the position's key.
    _domainModelEventListeners.add(new StorageIndexDomainModelListener(_context) {

      @Nullable
      @Override
      protected IPositionable lookup(@NotNull IDomainObject inSource) {
        // resolve the container with the same key as the position
        return getContext().getContainerMapper().getByKey(inSource.getKey());
      }

      @Override
      protected void handleInsert(@NotNull IDomainObject inDomainObject) {
        // NO-OP
      }

      @Override
      protected void handleRemove(@NotNull IDomainObject inDomainObject) {
        // NO-OP
      }

      @Override
      public void attach() {
        Ecn4Bootstrap.this._context.getContainerPositionMapper().addDomainModelListener(this);
      }

      @Override
      public void detach() {
        Ecn4Bootstrap.this._context.getContainerPositionMapper().removeDomainModelListener(this);
      }

      @NotNull
      @Override
      public String describe() {
        return super.describe() + "container position";
      }
    });

    // Both of these listeners default to enabled.
    if (_context.getAppSettings().getSetting(COM_NAVIS_ECN4_ENABLE_MANUAL_JOB_COMPLETION).booleanValue(true)) {
      _domainModelEventListeners.add(new ManualJobCompletionListener(_context));
    }
    if (_context.getAppSettings().getSetting(COM_NAVIS_ECN4_ENABLE_WORK_INSTRUCTION_PROMOTION_CLEANUP).booleanValue(true)) {
      _domainModelEventListeners.add(new WorkInstructionPromotionListener(_context));

    }
    // VMT messaging defaults to off; only when enabled is a DynamicVMTMessageListener added.
    boolean useVMTMessageing = _context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false);
    if (useVMTMessageing) {
      _domainModelEventListeners.add(new DynamicVMTMessageListener(_context));
    }
    if (LOGGER.isInfoEnabled()) {
      String vmtMessagingStatus = useVMTMessageing ? "ENABLED" : "DISABLED";
      LOGGER.info(String.format("Use of VMT Messaging: %s", vmtMessagingStatus));
    }

    // in-memory equipment parameters are updated using Domain Model listeners
    _domainModelEventListeners.add(_context.getEcParametersCache());

    // Listeners are attached in the order they were added, and unregisterListeners detaches them
    // in that same order.
    for (IDomainModelEventListener listener : _domainModelEventListeners) {
      listener.attach();
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Registered domain model listener which " + listener.describe());
      }
    }

    LOGGER.info("Registered OBJ/MISC cache listener which logs map events for debugging purposes");

    // Indexers that also listen to the domain model are attached separately, since they are not
    // held in the listener list.
    for (IIndexer indexer : _context.getIndexers()) {
      if (indexer instanceof IDomainModelEventListener) {
        ((IDomainModelEventListener) indexer).attach();
      }
    }

    //registering listener
    _debugDataSourceListener = new DebugDataSourceListener(_context);
    // Object-cache events pass through a queue, then a delegating wrapper, then the listener that
    // updates the domain model through the gate. The queue is exposed as an MBean.
    _objectDataSourceListener = new QueuingDataSourceListener(new DelegatingDataSourceListener(_context, new DomainModelDataSourceListener(_dataSource, _domainModelGate, _context)), _context);
    _jmxManager.registerMBean(_objectDataSourceListener, "com.talbero.ecn4.cache.InputQueue:type=InputQueue,name=ObjectCache");
    _dataSource.addObjectListener(_objectDataSourceListener, _debugDataSourceListener);
    LOGGER.info("Registered OBJ cache listener which updates the domain model");

    // Miscellaneous-cache events follow the same queue and delegate chain, ending in the yard
    // model listener.
    _miscDataSourceListener = new QueuingDataSourceListener(new DelegatingDataSourceListener(_context, new YardModelDataSourceListener(_context)), _context);
    _jmxManager.registerMBean(_miscDataSourceListener, "com.talbero.ecn4.cache.InputQueue:type=InputQueue,name=MiscellaneousCache");
    _dataSource.addMiscListener(_miscDataSourceListener, _debugDataSourceListener);
    LOGGER.info("Registered MISC cache listener which updates the yard model");

    //register node listener to update the node status
    IStatusManager statusManager = _context.getStatusManager();
    // The cast to the concrete StatusManager is needed to obtain its cache listener for network
    // node changes.
    _dataSource.addNetworkNodeListener(((StatusManager) statusManager).getCacheListener());
    //register status change listener
    statusManager.addListener(new StatusListener(_dataSource));
  }

  /**
   * Resolves domain object references, then builds the XMLRDT command factory, state machine and
   * forms, the query provider, and the TbdUnit merger.
   */
  protected void initDomainManagers() {
    AppSettings appSettings = _context.getAppSettings();
    //Initializing Domain Object References
    LOGGER.info("Initializing Domain Object References...");
    _domainModelGate.updateDomainObjectReferences(_context);
    LOGGER.info("...Initialized Domain Object References");

    LOGGER.info("Initializing XMLRDT manager...");
    IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
    xmlRdtManager.setCommandFactory(new XmlRdtCommandFactory());
    // A form manager with no forms is installed first and replaced below, once the form model
    // files are loaded.
    xmlRdtManager.setFormManager(XmlRdtFormManager.create(Collections.emptyList()));
    //get state machine file list
    List<URL> stateModelResources = getStateModelResources(appSettings);
    //initialize push domain model listener
    _xmlRdtPushDomainModelListener = new XmlRdtPushDomainModelListener(_context);
    //build state machine and add it to xmlrdt manager
    xmlRdtManager.setStateMachineFactory(StateMachineFactory.createFromResources(stateModelResources, _xmlRdtPushDomainModelListener, _context));

    //get form model files
    List<URL> formModelResources = getFormModelResources(appSettings);
    //build form model and add it to xmlrdt manager
    xmlRdtManager.setFormManager(XmlRdtFormManager.createFromResources(formModelResources, _context));

    LOGGER.info("...initialized XMLRDT manager");
    LOGGER.info("Initializing query manager...");
    //get query model file list
    List<URL> queryDefinitionResources = getQueryDefinitionResources();
    //build query model and add it to query manager
    DomainModelQueryProvider queryProvider = DomainModelQueryProvider.createFromResources(queryDefinitionResources, _context);
    queryProvider.init();

    IDomainModelQueryManager queryManager = _context.getQueryManager();
    queryManager.setQueryProvider(queryProvider);

    LOGGER.info("...initialized query manager");

    LOGGER.info("Initializing TbdUnit manager...");
    // The TbdUnit operation is read without a presence check, unlike geodetic and REST.
    String tbdUnitOperation = appSettings.getSetting(COM_NAVIS_ECN4_TBDUNIT_OPERATION).asString();
    AppSettings tbdUnitOperationSettings = _context.getAppSettings().getComponent(COM_NAVIS_ECN4_TBDUNIT + tbdUnitOperation);

    ITbdUnitComponentProvider tbdUnitComponentProvider = getTbdUnitComponentProvider(tbdUnitOperationSettings);
    ITbdUnitMerger tbdUnitMerger = tbdUnitComponentProvider.getTbdUnitMerger();
    // The merger is initialised before the manager receives it.
    tbdUnitMerger.init();

    ITbdUnitManager tbdUnitManager = _context.getTbdUnitManager();
    tbdUnitManager.setTbdUnitMerger(tbdUnitMerger);
    LOGGER.info("...initialized TbdUnit manager");
  }


  /**
   * Called from postInit. It optionally resets ASCs first, then initialises the ASC service, which
   * must implement IService for the cast to succeed.
   */
  private void initAscManager() {
    AppSettings appSettings = _context.getAppSettings();
    LOGGER.info("Initializing ASC manager...");
    if (appSettings.getSetting(COM_NAVIS_ECN4_ASC_RESET_AT_STARTUP).booleanValue(false)) {
      LOGGER.info("Resetting ASCs during startup");
      resetAllAsc();
    }
    ((IService) _context.getAscService()).init();
    LOGGER.info("...initialized ASC manager");
  }

  /**
   * Sets the daemon node ACTIVE with an updater that does nothing. If the node record then exists,
   * it is also marked started.
   */
  protected void activateCaches() {
    _context.getStatusManager().setStatus(ECN4_DAEMON, NodeStatus.ACTIVE,
            new INetworkNodeUpdater() {
              @Override
              public void updateNode(@NotNull NetworkNode inNode) {
                // NO OP for bootstrap
              }
            });
    final NetworkNode networkNode = _context.getStatusManager().get(ECN4_DAEMON);
    if (networkNode != null) {
      _context.getStatusManager().started(networkNode);
    }
  }

  /**
   * Sets the lifecycle state to RUNNING.
   */
  protected void completeContext() {
    _context.setLifeCycleState(LifeCycleState.RUNNING);
  }

  /**
   * Registers and schedules two collectors, one built from the context and one from the domain
   * model gate.
   */
  protected void initializeGarbageCollector() {

    LOGGER.info("Initializing WA garbage collector...");
    final GarbageCollector garbageCollector = new GarbageCollector(_context);
    _jmxManager.registerMBean(garbageCollector, "com.talbero.ecn4.gc.GarbageCollector:type=GC");

    // scheduling garbage collection
    garbageCollector.createGarbageCollectionTask();
    LOGGER.info("...initialized WA garbage collector");

    LOGGER.info("Initializing WI garbage collector...");
    final WIGarbageCollector wiGarbageCollector = new WIGarbageCollector(_domainModelGate, _context);
    _jmxManager.registerMBean(wiGarbageCollector, "com.talbero.ecn4.gc.WIGarbageCollector:type=GC");

    // scheduling garbage collection for WI
    wiGarbageCollector.createWIGarbageCollectionTask();
    LOGGER.info("...initialized WI garbage collector");
  }

  /**
   * Creates the swap-check task, registers it as an MBean, and starts it on its own scheduler,
   * which destroyTaskScheduler shuts down.
   */
  protected void initializeCheckSwapping() {
    LOGGER.info("Initializing Check Swapping Task...");
    _checkSwapping = new CheckSwapping(_context);
    _jmxManager.registerMBean(_checkSwapping, "com.talbero.ecn4.model.impl.backgroundtasks.CheckSwapping:type=CheckSwap");
    // scheduling swap checking
    _checkSwapping.startCheckSwappingTask();
    LOGGER.info("...initialized Check for Swaps Task");
  }

  /**
   * Exposes component status through JMX under a fixed object name.
   */
  protected void initializeMbeanForEcn4Status() {

    LOGGER.info("Initializing Ecn4 MBean for knowing ecn4 component status by Zabbix...");
    _ecn4ServiceStatusDiagnosticsMBean = new Ecn4ServiceStatusDiagnostics(_context);
    _jmxManager.registerMBean(_ecn4ServiceStatusDiagnosticsMBean, "com.talbero.ecn4.mapper.impl.Ecn4ServiceStatusDiagnostics:type=ECN4ComponentStatistics");
    LOGGER.info("Initializing Ecn4 MBean for knowing ecn4 component status by Zabbix...");

  }

  /**
   * Builds one generated task id from a unique string and the handler name, and passes it as both
   * of the task's first two constructor arguments.
   */
  protected void initializeCheLogOutTask() {
    LOGGER.info("Initializing CheLogOutOverInactiveThresholdTask...");
    String uniqueString = Ecn4Util.getUniqueString();
    String taskHandler = "cheLogOut-processing";
    String cheLogOutTaskId = Ecn4Util.getUniqueTaskId(uniqueString, taskHandler);
    long taskPollingInterval = -2000;
    _cheLogOutOverInactiveThreshold = new CheLogOutOverInactiveThresholdTask(cheLogOutTaskId, cheLogOutTaskId, taskHandler, taskPollingInterval, _context);
    // scheduling che log out
    _cheLogOutOverInactiveThreshold.startCheLogOutTask();
    LOGGER.info("...Initializing CheLogOutOverInactiveThresholdTask");
  }

  /**
   * Registers a lock monitor MBean built from the context.
   */
  protected void initializeLockProviderDiagnostics() {
    LOGGER.info("Initializing Lock Provider Diagnostics...");
    LockProviderMonitor lockProviderMonitor = new LockProviderMonitor(_context);
    _jmxManager.registerMBean(lockProviderMonitor, "com.talbero.ecn4.util.diagnostics.LockProviderMonitor:type=Locking");
    LOGGER.info("...Initialized Lock Provider Diagnostics");
  }

  /**
   * Registers a task scheduler monitor MBean built from the context.
   */
  protected void initializeEcn4TaskSchedulerDiagnostics() {
    LOGGER.info("Initializing ECN4 Task Scheduler Diagnostics...");
    Ecn4TaskSchedulerMonitor ecn4TaskSchedulerMonitor = new Ecn4TaskSchedulerMonitor(_context);
    _jmxManager.registerMBean(ecn4TaskSchedulerMonitor, "com.talbero.ecn4.util.diagnostics.Ecn4TaskSchedulerMonitor:type=Tasks");
    LOGGER.info("...Initialized Lock Provider Diagnostics");
  }

  /**
   * Registers the filter statistics object that initContext created and placed on the context.
   */
  protected void initializeDomainObjectFilterStatistics() {
    LOGGER.info("Initializing Domain Object Filter Statistics...");
    _jmxManager.registerMBean(_context.getDomainObjectFilterStatistics(), "com.talbero.ecn4.mapper.impl.DomainObjectFilterStatistics:type=Statistics");
    LOGGER.info("...Initialized Domain Object Filter Statistics");
  }

  /**
   * When extensions are off, only the resource bundle loader is reset. When on, the extension
   * directory and bundle class loader are pointed at the configured path. Extension managers are
   * initialised in either case, and the directory is monitored only when enabled.
   */
  private void initializeExtensions(@NotNull AppSettings inAppSettings) {
    AppSetting extensionsEnabled = inAppSettings.getSetting(COM_NAVIS_ECN4_EXTENSION_ENABLED);
    if (!extensionsEnabled.booleanValue()) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("External extensions not enabled...");
      }
      ResourceBundleLoader.INSTANCE.reset();
    } else {
      File settingsDir = inAppSettings.getSetting(COM_NAVIS_ECN4_SETTINGS_ECN4_DIR).asFile();

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Initializing extension directory...");
      }
      // A relative extension path is resolved against the settings directory.
      File extensionDirectory = inAppSettings.getSetting(COM_NAVIS_ECN4_EXTENSION_DIRECTORY).asFile(settingsDir);
      String extensionDirectoryAbsolutePath = extensionDirectory.getPath();
      ExtensionDirectoryConfigurator.INSTANCE.setExtensionDirectoryPath(extensionDirectoryAbsolutePath);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("...initialized extension directory >%s<", extensionDirectoryAbsolutePath));
      }

      AppSetting extensionResourceBundleDirectory = inAppSettings.getSetting(COM_NAVIS_ECN4_EXTENSION_DIRECTORY);
      // The resource cache is cleared before the class loader is reconfigured.
      ResourceBundleLoader.INSTANCE.clearResourceCache();
      ResourceBundleLoader.INSTANCE.configureClassLoader(extensionResourceBundleDirectory.asResource(settingsDir));
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("...configured extension resource bundle loader for directory >%s<",
                extensionResourceBundleDirectory));
      }
    }
    // Runs whether or not extensions are enabled.
    ExtensionManagerFactory.initializeAllExtensions();

    if (extensionsEnabled.booleanValue()) {
      //create extension monitor
      ExtensionDirectoryConfigurator.INSTANCE.monitorExtensionDirectory();
    }
  }

  /**
   * Without a manifest, only a bare launch line goes to the system console; otherwise the version
   * string goes to both logs.
   */
  protected void logBuildVersion() {
    final Manifest manifest = CarinaUtils.getManifest(getClass());
    if (manifest == null) {
      if (SystemConsole.LOGGER.isInfoEnabled()) {
        SystemConsole.LOGGER.info("ECN4 launching");
      }
      return;
    }

    final String versionInfo = CarinaUtils.extractVersionInfoString(manifest);
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(versionInfo);
    }
    if (SystemConsole.LOGGER.isInfoEnabled()) {
      SystemConsole.LOGGER.info("ECN4 launching " + versionInfo);
    }
  }

  /**
   * Writes the standalone setting to the log.
   */
  protected void logSettings() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(_context.getAppSettings().getSetting(COM_NAVIS_ECN4_STANDALONE));
    }
  }

  /**
   * Inside a write action, sets every CHE not ignored for its kind to UNAVAILABLE. CHEs already
   * UNAVAILABLE are not updated, so a repeated call writes nothing.
   */
  protected void makeChesUnavailable() {
    // all CHEs are made unavailable when ECN4 starts up
    AbstractAction<Void> makeChesUnavailAction = new AbstractWriteAction<Void>(_context) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        ICheMapper cheMapper = Ecn4Bootstrap.this._context.getCheMapper();
        ICheECStateMapper cheECStateMapper = Ecn4Bootstrap.this._context.getCheECStateMapper();
        List<Che> cheList = cheMapper.getAll();
        for (Che che : cheList) {
          if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), Ecn4Bootstrap.this.getContext())) {
            continue; // next CHE...
          }
          CheECState ecState = che.getECState();
          if (!CheStatus.UNAVAILABLE.equals(ecState.getCheStatusEnum())) {
            ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
            cheECStateMapper.update(ecState);
          }
        }
      }
    };
    ActionResult<Void> makeChesUnavailActionResult = makeChesUnavailAction.execute();
    makeChesUnavailActionResult.throwExceptionIfExists();
  }

  /**
   * Fetches the ASC-kind CHEs inside a read action, then resets each automated one with ABORT
   * outside any action.
   */
  protected void resetAllAsc() {
    AbstractAction<List<Che>> readAction = new AbstractReadAction<List<Che>>(_context) {
      @Override
      protected void run(ActionResult<List<Che>> inResult) {
        // fetch the list of all ASCs
        CheHandler cheHandler = new CheHandler(Ecn4Bootstrap.this._context);
        inResult.setResultValue(cheHandler.getChesByKind(CheKind.ASC));
      }
    };

    ActionResult<List<Che>> actionResult = readAction.execute();
    actionResult.throwExceptionIfExists();

    List<Che> cheList = actionResult.getResultValue();
    // Reset all ASCs during ECN4 startup, outside the task scheduler
    ResetOperations resetOperations = new ResetOperations(_context);
    // A null result list skips the resets. A failure on one CHE is logged and the loop goes on to
    // the next.
    if (cheList != null) {
      for (Che che : cheList) {
        if (CheKind.isAutomatedEquipment(che.getCheKind())) {
          try {
            resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.of());
          } catch (Ecn4Exception e) {
            LOGGER.error(String.format("Error while resetting che:%s", e));
          }
        }
      }
    }
  }


  /**
   * Marks CHEs unavailable, sizes the task scheduler pool from the CHE count, starts the ASC
   * service, initialises extension classes, and logs the cluster nodes.
   */
  @Override
  protected void postInit() {
    //make all the ches in unavailable status
    makeChesUnavailable();
    AbstractAction<Void> findNumberOfChesAction = new AbstractReadAction<Void>(_context) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        // get the number of CHEs
        ICheMapper cheMapper = Ecn4Bootstrap.this._context.getCheMapper();
        // With zero CHEs the action returns early and the scheduler keeps its existing pool sizes.
        int numberOfChes = cheMapper.getSize();
        if (numberOfChes == 0) {
          // no CHE configured
          return;
        }

        int bufferThreads = 100; // this is to take care for other tasks

        // pool size scales with the number of CHEs plus the buffer
        int minimumCorePoolSize = (2 * numberOfChes) + bufferThreads;
        // For example, 40 CHEs give a minimum of 2*40+100 = 180 threads and a maximum of 5*40+100
        // = 300.
        int maximumCorePoolSize = (5 * numberOfChes) + bufferThreads;

        // Requires the concrete Ecn4TaskScheduler, which is what initContext creates.
        Ecn4TaskScheduler taskScheduler = (Ecn4TaskScheduler) Ecn4Bootstrap.this._context.getTaskScheduler();
        taskScheduler.setMinimumCorePoolSize(minimumCorePoolSize);
        taskScheduler.setMaximumCorePoolSize(maximumCorePoolSize);

      }
    };

    ActionResult<Void> numberOfChesResult = findNumberOfChesAction.execute();
    numberOfChesResult.throwExceptionIfExists();
    // The ASC service starts only after the pool has been sized.
    initAscManager();

    initializeExtensionClasses();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(ClusterMemberReportHelper.generateNetworkNodeReportString(_dataSource.getNetworkNodes(), "Cache Nodes"));
    }

    SystemConsole.LOGGER.info("ECN4 ready ");
  }

  /**
   * Calls initializeConfiguredClasses on nine of the registry's managers. The state transition,
   * form, filter, chassis and stack-status managers are not initialised here.
   */
  private void initializeExtensionClasses() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Initializing extension classes...");
    }

    IExtensionManagerRegistry managerRegistry = _context.getExtensionManagerRegistry();
    IExtensionManager[] initializeManagers = new IExtensionManager[]{
            managerRegistry.getYardShiftCalculatorManager(),  //Initialize Yard Shift Calculator Configured Class
            managerRegistry.getJobListFilterManager(),
            managerRegistry.getEquipmentQueuingStrategyManager(),
            managerRegistry.getItvValidatorManager(), //Initialize ITV Validator Configured Class
            managerRegistry.getWorkInstructionPromoterManager(),
            managerRegistry.getQuayCraneUnitSortManager(),
            managerRegistry.getCheDefaultChassisMapManager(),
            managerRegistry.getBentoRequestProcessorManager(),
            managerRegistry.getAscCommandQueueExtensionManager()
    };

    for (IExtensionManager extensionManager : initializeManagers) {
      extensionManager.initializeConfiguredClasses(_context);
    }
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("...Initialized extension classes");
    }
  }

  /**
   * Subclasses can override this to point settings lookup at a different system property.
   */
  protected String getSettingsSystemProperty() {
    return ECN4_SETTINGS_FILE_SYSTEM_PROPERTY;
  }

  /**
   * PROD selects the prod settings resource, and any other run mode selects the test one.
   */
  @Nullable
  protected String getSettingsFallbackFile() {
    return _runMode == RunMode.PROD ? "/ecn4_settings_prod.xml" : "/ecn4_settings_test.xml";
  }

  /**
   * Resolves the state model file list against the settings directory.
   */
  @NotNull
  protected List<URL> getStateModelResources(AppSettings inAppSettings) {
    File settingsDir = inAppSettings.getSetting(COM_NAVIS_ECN4_SETTINGS_ECN4_DIR).asFile();
    //get state model file list
    List<URL> sources = inAppSettings.getComponent(COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES).toResources(settingsDir);
    return sources;
  }

  /**
   * Resolves the form model file list against the settings directory.
   */
  @NotNull
  protected List<URL> getFormModelResources(AppSettings inAppSettings) {
    File settingsDir = inAppSettings.getSetting(COM_NAVIS_ECN4_SETTINGS_ECN4_DIR).asFile();
    List<URL> resources = inAppSettings.getComponent(COM_NAVIS_ECN4_XMLRDT_FORM_MODEL_FILES).toResources(settingsDir);
    return resources;
  }

  /**
   * Reads the settings from _context rather than from a parameter, so it can only be called after
   * initContext.
   */
  @NotNull
  protected List<URL> getQueryDefinitionResources() {
    File settingsDir = _context.getAppSettings().getSetting(COM_NAVIS_ECN4_SETTINGS_ECN4_DIR).asFile();
    AppSettings queryFileSettings = _context.getAppSettings().getComponent(ECN4_QUERY_FILES);
    List<URL> resources = queryFileSettings.toResources(settingsDir);
    return resources;
  }

  /**
   * The provider class must be constructible from an IEcn4Context alone.
   */
  @NotNull
  protected ITbdUnitComponentProvider getTbdUnitComponentProvider(@NotNull AppSettings inTbdUnitOperationSettings) {
    String providerClassName = inTbdUnitOperationSettings.getSetting(COM_NAVIS_ECN4_TDBUNIT_COMPONENT_PROVIDER).asString();
    ITbdUnitComponentProvider tbdComponentProvider = Ecn4Util.instanceForName(ITbdUnitComponentProvider.class,
            providerClassName,
            new Class[]{IEcn4Context.class},
            new Object[]{_context});
    return tbdComponentProvider;
  }

  /**
   * Like the TbdUnit provider, this one is constructed with only the context.
   */
  @NotNull
  protected IStandardMessageComponentProvider getStandardMessageComponentProvider(@NotNull AppSettings inOperationSettings) {
    String componentProviderClassName = inOperationSettings.getSetting(COM_NAVIS_ECN4_STANDARDMESSAGE_COMPONENT_PROVIDER).asString();
    IStandardMessageComponentProvider componentProvider = Ecn4Util.instanceForName(IStandardMessageComponentProvider.class,
            componentProviderClassName,
            new Class[]{IEcn4Context.class},
            new Object[]{_context});
    return componentProvider;
  }

  /**
   * Constructed with the context and the geodetic operation's own settings component.
   */
  @NotNull
  protected IGeodeticComponentProvider getGeodeticComponentProvider(@NotNull AppSettings inGeodeticSettings) {
    String componentProviderClassName = inGeodeticSettings.getSetting(COM_NAVIS_ECN4_GEODETIC_COMPONENT_PROVIDER).asString();
    IGeodeticComponentProvider componentProvider = Ecn4Util.instanceForName(IGeodeticComponentProvider.class,
            componentProviderClassName,
            new Class[]{IEcn4Context.class, AppSettings.class},
            new Object[]{_context, inGeodeticSettings});
    return componentProvider;
  }

  /**
   * Constructed with the context and the REST operation's own settings component.
   */
  @NotNull
  protected IRestComponentProvider getRestComponentProvider(@NotNull AppSettings inRestSettings) {
    String componentProviderClassName = inRestSettings.getSetting(COM_NAVIS_ECN4_REST_COMPONENT_PROVIDER).asString();
    IRestComponentProvider componentProvider = Ecn4Util.instanceForName(IRestComponentProvider.class,
            componentProviderClassName,
            new Class[]{IEcn4Context.class, AppSettings.class},
            new Object[]{_context, inRestSettings});
    return componentProvider;
  }

  /**
   * Constructed with the ASC operation settings only, like the ASC service builder.
   */
  @NotNull
  protected IAscComponentProviderBuilder getAscComponentProviderBuilder(@NotNull AppSettings inAscOperationSettings) {
    String componentProviderBuilderClassName = inAscOperationSettings.getSetting(COM_NAVIS_ECN4_ASC_COMPONENT_PROVIDER_BUILDER).asString();
    IAscComponentProviderBuilder componentProviderBuilder = Ecn4Util.instanceForName(IAscComponentProviderBuilder.class,
            componentProviderBuilderClassName,
            new Class[]{AppSettings.class},
            new Object[]{inAscOperationSettings});
    return componentProviderBuilder;
  }

  /**
   * Constructed with the context and the data source operation's settings component.
   */
  @NotNull
  protected IDataSourceComponentProvider getDataSourceComponentProvider(@NotNull AppSettings inDataSourceSettings) {
    String componentProviderClassName = inDataSourceSettings.getSetting(COM_NAVIS_ECN4_DATASOURCE_COMPONENT_PROVIDER).asString();
    IDataSourceComponentProvider componentProvider = Ecn4Util.instanceForName(IDataSourceComponentProvider.class,
            componentProviderClassName,
            new Class[]{IEcn4Context.class, AppSettings.class},
            new Object[]{_context, inDataSourceSettings});
    return componentProvider;
  }

  /**
   * With trace logging on, the thread stacks are dumped first. Teardown then marks the context
   * TERMINATING and removes MBeans, indexers, the ASC service, listeners, scheduled tasks, caches,
   * Mule and the extension monitor, in that order.
   */
  @Override
  protected final void destroyService() {
    // with trace logging enabled, dump the thread stacks for diagnostics
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("ECN4 server state with thread stack traces written for diagnostics purposes. ");
      JvmUtils.logThreadDump();
      LOGGER.trace("End of logging ECN4 server state with thread stack traces written for diagnostics purposes. ");
    }

    SystemConsole.LOGGER.info("ECN4 initiating shutdown ");
    startDestruction();
    unregisterMBeans();
    destroyDomainModelIndexers();
    destroyDomainManagers();
    // Listeners are removed before the data source is destroyed, so no cache event reaches a
    // half-torn-down model.
    unregisterListeners();
    destroyTaskScheduler();
    destroyCaches();
    // An IllegalStateException from Mule shutdown propagates, so the extension monitor and final
    // state steps after it would not run.
    destroyMuleService();
    removeExtensionMonitor();

    completeDestruction();
    SystemConsole.LOGGER.info("ECN4 shutdown complete, quitting ");
  }

  /**
   * Unregisters the mbeans held by the jmx manager.
   */
  protected void unregisterMBeans() {
    // Destroys the JMX manager that holds every bean registered during start-up.
    _jmxManager.destroy();
  }

  /**
   * If initContext never completed, the context is null and nothing is marked.
   */
  protected void startDestruction() {
    if (_context != null) {
      _context.setLifeCycleState(LifeCycleState.TERMINATING);
      // stop the status monitoring of this daemon node
      _context.getStatusManager().stop(ECN4_DAEMON);
    }
  }

  /**
   * Destroys every indexer; returns at once if no context was built.
   */
  protected void destroyDomainModelIndexers() {
    if (_context == null) {
      return;
    }

    for (IIndexer indexer : _context.getIndexers()) {
      indexer.destroy();
    }
  }

  /**
   * Detaches and clears the domain model listeners. It then terminates the three cache listeners
   * one by one, logging any failure and nulling a field only on success, and finally detaches and
   * destroys the indexers.
   */
  protected void unregisterListeners() {
    for (IDomainModelEventListener listener : _domainModelEventListeners) {
      listener.detach();
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Unregistered domain model listener which " + listener.describe());
      }
    }
    _domainModelEventListeners.clear();

    if (_objectDataSourceListener != null) {
      try {
        _objectDataSourceListener.terminate();
        _objectDataSourceListener = null;
      } catch (Exception e) {
        LOGGER.error("Error terminating domain model cache listener: " + e.toString(), e);
      }
    }

    if (_miscDataSourceListener != null) {
      try {
        _miscDataSourceListener.terminate();
        _miscDataSourceListener = null;
      } catch (Exception e) {
        LOGGER.error("Error terminating yard model cache listener: " + e.toString(), e);
      }
    }

    if (_debugDataSourceListener != null) {
      try {
        _debugDataSourceListener.terminate();
        _debugDataSourceListener = null;
      } catch (Exception e) {
        LOGGER.error("Error terminating debug cache listener: " + e.toString(), e);
      }
    }

    for (IIndexer indexer : _context.getIndexers()) {
      if (indexer instanceof IDomainModelEventListener) {
        ((IDomainModelEventListener) indexer).detach();
      }
      indexer.destroy();
    }
  }

  /**
   * Destroys the data source.
   */
  protected void destroyCaches() {
    _dataSource.destroy();
  }

  /**
   * Only the ASC service is torn down here, and only if it was initialised, since postInit may not
   * have run.
   */
  protected void destroyDomainManagers() {
    if (_context == null) {
      return;
    }

    IService ascManager = (IService) _context.getAscService();
    if (ascManager.isInitialized()) {
      ascManager.destroy();
    }
  }

  /**
   * Stops, then disposes the Mule context, and nulls it so a second call does nothing. A
   * MuleException is rethrown as IllegalStateException.
   */
  protected void destroyMuleService() {
    if (_muleContext != null) {
      try {
        _muleContext.stop();
        _muleContext.dispose();
        _muleContext = null;
      } catch (MuleException muleException) {
        throw new IllegalStateException("Unable to shutdown the mule daemon service", muleException);
      }
    }
  }

  /**
   * Stops all tasks before shutting the scheduler down, then shuts down the separate swap-check
   * scheduler if it was created.
   */
  protected void destroyTaskScheduler() {
    ITaskScheduler taskScheduler = _context.getTaskScheduler();
    taskScheduler.stopAllTasks();
    taskScheduler.shutdownScheduler();
    if (_checkSwapping != null) {
      _checkSwapping.shutDownCheckSwappingTaskScheduler();
    }
  }

  /**
   * Leaves the context in UNKNOWN state after teardown.
   */
  protected void completeDestruction() {
    if (_context != null) {
      _context.setLifeCycleState(LifeCycleState.UNKNOWN);
    }
  }

  /**
   * Counts the latch down once; further calls have no effect because the count is already zero.
   */
  public void requestShutdown() {
    _shutdownLatch.countDown();
  }

  /**
   * Returns once requestShutdown has been called. If the waiting thread is interrupted, it logs
   * the error and returns early.
   */
  public void waitForShutdownRequested() {
    try {
      _shutdownLatch.await();
    } catch (InterruptedException ire) {
      // deliberately do not re-interrupt
      LOGGER.error("Error while waiting at shutdown latch: " + ire.getMessage(), ire);
    }
  }

  /**
   * Null until initializeDataSource has run.
   */
  public IDataSource getDataSource() {
    return _dataSource;
  }

  /**
   * Null until initContext has built it.
   */
  public IEcn4Context getContext() {
    return _context;
  }

  @NotNull
  public RunMode getRunMode() {
    return _runMode;
  }

  /**
   * Stops directory monitoring only when extensions are enabled, since monitoring is started only
   * in that case.
   */
  private void removeExtensionMonitor() {
    if (_context.getAppSettings().getSetting(COM_NAVIS_ECN4_EXTENSION_ENABLED).booleanValue()) {
      ExtensionDirectoryConfigurator.INSTANCE.stopMonitorExtensionDirectory();
    }
  }

  /**
   * Null before registerListeners and again after unregisterListeners terminates it successfully.
   */
  public QueuingDataSourceListener getObjectDataSourceListener() {
    return _objectDataSourceListener;
  }

  /**
   * Null until populateDomainModel creates the gate.
   */
  public DomainModelGate getDomainModelGate() {
    return _domainModelGate;
  }
}
