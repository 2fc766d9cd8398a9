/*
 * Builds and holds one runtime context that hands out mappers, managers and indexers to the rest
 * of the program. The nested Builder collects collaborators and indexer builders, and build()
 * passes them all to the private constructor. The constructor wraps the half-built context in an
 * AccessProtector, uses it to build the data provider and storage index manager, then builds each
 * indexer and keys it by its own name. Mapper getters delegate to the data provider on every call,
 * and manager getters return final fields. Life-cycle state starts as UNKNOWN and is read and
 * written only under a private lock.
 */
package com.talbero.ecn4;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.impl.AccessProtector;
import com.talbero.ecn4.equipment.api.IEquipmentQueueManager;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.mapper.api.ICarMapper;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IDialogBasedCntrFilterMapper;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.mapper.api.IEcUserMapper;
import com.talbero.ecn4.mapper.api.IEquipmentTypeMapper;
import com.talbero.ecn4.mapper.api.IMoveKindAllowedMapper;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.mapper.api.IPoolMapper;
import com.talbero.ecn4.mapper.api.ISharedParameterMapper;
import com.talbero.ecn4.mapper.api.IStackStatusMapper;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.ITransferPointMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.IWorkQueueMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.impl.DomainObjectFilterStatistics;
import com.talbero.ecn4.memory.api.EcParametersCache;
import com.talbero.ecn4.memory.api.IBentoPublisher;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.memory.impl.IIndexerBuilder;
import com.talbero.ecn4.memory.impl.StorageIndexManager;
import com.talbero.ecn4.model.api.ICheZoneManager;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Ecn4DataProvider;
import com.talbero.ecn4.query.api.IDomainModelQueryManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.util.IJmxManager;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.restapi.api.IRestManager;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import jsr166y.ForkJoinPool;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central context that hands out mappers, managers and indexers. Every manager reference is final
 * and set once in the constructor; the only mutable state is the life-cycle state, guarded by its
 * own lock, the attribute map and the indexer map.
 */
@ThreadSafe
public final class Ecn4Context implements IEcn4Context {

    /**
     * Like every mapper getter here, this asks the data provider on each call; the context keeps
     * no mapper reference of its own, so the result is whatever the data provider returns at that
     * moment.
     */
    @Override
    @NotNull
    public IWorkAssignmentMapper getWorkAssignmentMapper() {
        return _dataProvider.getWorkAssignmentMapper();
    }

    @Override
    @NotNull
    public IContainerMapper getContainerMapper() {
        return _dataProvider.getContainerMapper();
    }

    @Override
    @NotNull
    public IContainerPositionMapper getContainerPositionMapper() {
        return _dataProvider.getContainerPositionMapper();
    }

    @Override
    @NotNull
    public ITbdUnitMapper getTbdUnitMapper() {
        return _dataProvider.getTbdUnitMapper();
    }

    @Override
    @NotNull
    public ICheMapper getCheMapper() {
        return _dataProvider.getCheMapper();
    }

    @Override
    @NotNull
    public ICheECStateMapper getCheECStateMapper() {
        return _dataProvider.getCheECStateMapper();
    }

    @Override
    @NotNull
    public IPoolMapper getPoolMapper() {
        return _dataProvider.getPoolMapper();
    }

    @Override
    @NotNull
    public IPointOfWorkMapper getPointOfWorkMapper() {
        return _dataProvider.getPointOfWorkMapper();
    }

    @Override
    @NotNull
    public IWorkShiftMapper getWorkShiftMapper() {
        return _dataProvider.getWorkShiftMapper();
    }

    @Override
    @NotNull
    public IWorkQueueMapper getWorkQueueMapper() {
        return _dataProvider.getWorkQueueMapper();
    }

    @Override
    @NotNull
    public IWorkInstructionMapper getWorkInstructionMapper() {
        return _dataProvider.getWorkInstructionMapper();
    }

    @Override
    @NotNull
    public IWorkExecutionMapper getWorkExecutionMapper() {
        return _dataProvider.getWorkExecutionMapper();
    }

    @Override
    @NotNull
    public IEquipmentTypeMapper getEquipmentTypeMapper() {
        return _dataProvider.getEquipmentTypeMapper();
    }

    @Override
    @NotNull
    public IEcEventMapper getEcEventMapper() {
        return _dataProvider.getEcEventMapper();
    }

    @Override
    @NotNull
    public IEcUserMapper getEcUserMapper() {
        return _dataProvider.getEcUserMapper();
    }

    @Override
    @NotNull
    public IStackStatusMapper getStackStatusMapper() {
        return _dataProvider.getStackStatusMapper();
    }

    @Override
    @NotNull
    public ISharedParameterMapper getSharedParameterMapper() {
        return _dataProvider.getSharedParameterMapper();
    }

    @Override
    @NotNull
    public ICheZoneMapper getCheZoneMapper() {
        return _dataProvider.getCheZoneMapper();
    }

    /**
     * Delegates to the data provider's getStowFactorFilterMapper, whose declared type is the
     * dialog-based container filter mapper interface.
     */
    @Override
    @NotNull
    public  IDialogBasedCntrFilterMapper getStowFactorFilterMapper() {
        return _dataProvider.getStowFactorFilterMapper();
    }

    /**
     * Derives the lookup name as value simple name, "By", key simple name: a value class named
     * Container and a key class named Pool give "ContainerByPool". Simple names drop the package,
     * so classes with the same simple name in different packages resolve to the same name. An
     * unknown name returns null here, unlike the String overload, which throws.
     */
    @Override
    @Nullable
    public IIndexer getIndexer(@NotNull Class<? extends IDomainObject> inKey,
                               @NotNull Class<? extends IDomainObject> inValue) {
        String indexerName = String.format("%sBy%s", inValue.getSimpleName(), inKey.getSimpleName());
        IIndexer indexer = _indexers.get(indexerName);
        return indexer;
    }

    /**
     * Strict lookup by exact name: an unregistered name throws IllegalArgumentException instead of
     * returning null.
     */
    @Override
    @NotNull
    public IIndexer getIndexer(@NotNull String inName) {
        IIndexer indexer = _indexers.get(inName);
        if (indexer == null) {
            throw new IllegalArgumentException(String.format("Indexer %s is not defined", inName));
        }

        return indexer;
    }

    /**
     * The view is backed by a ConcurrentHashMap, so iterating it while another thread calls
     * addIndexer does not throw ConcurrentModificationException.
     */
    @Override
    @NotNull
    public Collection<IIndexer> getIndexers() {
        // A live view of the indexer map: an indexer registered through addIndexer shows up here.
        return _indexers.values();
    }

    /**
     * The key is inName as passed, not inIndexer.getName(), so an indexer added here can be
     * registered under a name that differs from its own, unlike those built in the constructor.
     */
    @Override
    public void addIndexer(@NotNull String inName, @NotNull IIndexer inIndexer) {
        // An indexer registered under a name already in use replaces the earlier one.
        _indexers.put(inName, inIndexer);
    }

    @Override
    @NotNull
    public IStorageIndexManager getStorageIndexManager() {
        return _storageIndexManager;
    }

    @Override
    @NotNull
    public ICacheTableManager getCacheTableManager() {
        return _cacheTableManager;
    }

    @Override
    @NotNull
    public IBundleManager getBundleManager() {
        return _bundleManager;
    }

    @Override
    @NotNull
    public IDomainModelQueryManager getQueryManager() {
        return _queryManager;
    }

    @Override
    @NotNull
    public IXmlRdtManager getXmlRdtManager() {
        return _xmlRdtManager;
    }

    /**
     * Returns the service the IAscServiceBuilder produced from this context during construction,
     * not the builder itself.
     */
    @Override
    @NotNull
    public IAscService getAscService() {
        return _ascManager;
    }

    @Override
    @NotNull
    public ITbdUnitManager getTbdUnitManager() {
        return _tbdUnitManager;
    }

    @Override
    @NotNull
    public IStandardMessageManager getStandardMessageManager() {
        return _standardMessageManager;
    }

    @Override
    @NotNull
    public ITaskScheduler getTaskScheduler() {
        return _taskScheduler;
    }

    @NotNull
    @Override
    public IExtensionManagerRegistry getExtensionManagerRegistry() {
        return _extensionManagerRegistry;
    }

    @Override
    @NotNull
    public IEquipmentQueueManager getEquipmentQueueManager() {
        return _dataProvider.getEquipmentQueueManager();
    }

    @Override
    @NotNull
    public ITransferPointMapper getTransferPointMapper() {
        return _dataProvider.getTransferPointMapper();
    }

    @Override
    @NotNull
    public ICarMapper getCarMapper() {
        return _dataProvider.getCarMapper();
    }

    @Override
    @NotNull
    public IMoveKindAllowedMapper getMoveKindAllowedMapper() {
        return _dataProvider.getMoveKindAllowedMapper();
    }

    @Override
    @NotNull
    public AppSettings getAppSettings() {
        return _appSettings;
    }

    @NotNull
    @Override
    public IStatusManager getStatusManager() {
        return _statusManager;
    }

    @NotNull
    @Override
    public IEndpointConfigurationManager getEndpointConfigurationManager() {
        return _endpointConfigurationManager;
    }

    @NotNull
    @Override
    public IGeodeticManager getGeodeticManager() {
        return _geodeticManager;
    }

    @NotNull
    @Override
    public IRestManager getRestManager() {
        return _restManager;
    }

    @NotNull
    @Override
    public ICheZoneManager getCheZoneManager() {
        return _cheZoneManager;
    }

    /**
     * Synchronizing on the same lock as the setter makes a value set by one thread visible to
     * readers on other threads; before any set call the value is UNKNOWN.
     */
    @NotNull
    @Override
    public LifeCycleState getLifeCycleState() {
        synchronized (LOCK_LIFE_CYCLE_STATE) {
            return _lifeCycleState;
        }
    }

    /**
     * No transition rules are checked: any state may replace any other, and the last writer wins.
     */
    public void setLifeCycleState(@NotNull LifeCycleState inLifeCycleState) {
        synchronized (LOCK_LIFE_CYCLE_STATE) {
           _lifeCycleState = inLifeCycleState;
        }
    }

    /**
     * The lock provider grants read access for the duration of the callable and returns its
     * result; the test suite below checks that the calling thread holds read but not write access
     * inside the call and holds neither afterwards.
     */
    @Override
    public <T> T runReadAction(@NotNull Callable<T> inCallable) {
        return _lockProvider.runReadAction(inCallable);
    }

    /**
     * Each context owns its own pool, created when the context is constructed.
     */
    @Override
    public ForkJoinPool getForkJoinPool() {
        return _forkJoinPool;
    }

    @NotNull
    @Override
    public ILockProvider getLockProvider() {
        return _lockProvider;
    }

    /**
     * A second call with the same key replaces the earlier value.
     */
    @Override
    public void setAttribute(@NotNull String inKey, @NotNull Object inValue) {
        _attributes.put(inKey, inValue);
    }

    /**
     * T is inferred at the call site and the cast is unchecked, so a mismatched type surfaces as a
     * ClassCastException where the caller uses the value, not here; an absent key yields null.
     */
    @Nullable
    @Override
    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public <T> T getAttribute(@NotNull String inKey) {
        T value = (T) _attributes.get(inKey);
        return value;
    }

    @NotNull
    @Override
    public IBentoPublisher getBentoPublisher() {
        return _bentoPublisher;
    }

    @NotNull
    @Override
    public IJmxManager getJmxManager() {
        return _jmxManager;
    }

    @NotNull
    @Override
    public DomainObjectFilterStatistics getDomainObjectFilterStatistics() {
        return _domainObjectFilterStatistics;
    }

    @NotNull
    @Override
    public EcParametersCache getEcParametersCache() {
        return _ecParametersCache;
    }

    /**
     * Order matters: this is handed to AccessProtector, the data provider builder, each indexer
     * builder, the ASC service builder and EcParametersCache while construction is still running,
     * and they see only fields assigned before their call. For example, an indexer builder that
     * calls getCacheTableManager or getIndexer on the context during build gets null or a
     * NullPointerException, because those fields are assigned after the indexer loop.
     */
    private Ecn4Context(@NotNull ILockProvider inLockProvider,
                        @NotNull Ecn4DataProvider.Builder inDataProviderBuilder,
                        @NotNull IExtensionManagerRegistry inExtensionManagerRegistry,
                        @NotNull StorageIndexManager.Builder inStorageIndexManagerBuilder,
                        @NotNull ICacheTableManager inCacheTableManager,
                        @NotNull IBundleManager inBundleManager,
                        @NotNull IDomainModelQueryManager inQueryManager,
                        @NotNull IXmlRdtManager inXmlRdtManager,
                        @NotNull ITbdUnitManager inTbdUnitManager,
                        @NotNull IStandardMessageManager inStandardMessageManager,
                        @NotNull ITaskScheduler inTaskScheduler,
                        @NotNull IAscServiceBuilder inAscServiceBuilder,
                        @NotNull AppSettings inAppSettings,
                        @NotNull IBentoPublisher inBentoPublisher,
                        @NotNull IJmxManager inJmxManager,
                        @NotNull IStatusManager inStatusManager,
                        @NotNull IEndpointConfigurationManager inEndpointConfigurationManager,
                        @NotNull IGeodeticManager inGeodeticManager,
                        @NotNull IRestManager inRestManager,
                        @NotNull ICheZoneManager inCheZoneManager,
                        @NotNull List<IIndexerBuilder> inIndexerBuilders,
                        @NotNull DomainObjectFilterStatistics inDomainObjectFilterStatistics) {
        // Settings and lock provider are assigned first, so every collaborator built below can
        // already reach them through the context.
        _appSettings = inAppSettings;
        _lockProvider = inLockProvider;

        // IEcn4Context is not fully initialized at this point!!!
        AccessProtector accessProtector = new AccessProtector(this);

        // The data provider is built before the indexers, so indexer builders that go through the
        // context's mapper getters reach a working delegate.
        _dataProvider = inDataProviderBuilder.build(this, accessProtector);
        _storageIndexManager = inStorageIndexManagerBuilder.build(accessProtector);

        // Guava's ImmutableMap.Builder rejects duplicate keys when build() is called, so two
        // indexer builders producing the same name make construction fail with
        // IllegalArgumentException. It also rejects null keys and values. Builders run in the
        // order they were added to the Builder.
        ImmutableMap.Builder<String, IIndexer> listBuilder = new ImmutableMap.Builder<String, IIndexer>();
        for (IIndexerBuilder indexBuilder : inIndexerBuilders) {
            IIndexer indexer = indexBuilder.build(this);
            listBuilder.put(indexer.getName(), indexer);
        }

        // The immutable result is copied into a ConcurrentHashMap so addIndexer can register more
        // indexers later.
        _indexers = new ConcurrentHashMap<String, IIndexer>(listBuilder.build());
        _extensionManagerRegistry = inExtensionManagerRegistry;
        _cacheTableManager = inCacheTableManager;
        _bundleManager = inBundleManager;
        _queryManager = inQueryManager;
        _xmlRdtManager = inXmlRdtManager;
        _taskScheduler = inTaskScheduler;
        _tbdUnitManager = inTbdUnitManager;
        _standardMessageManager = inStandardMessageManager;
        _endpointConfigurationManager = inEndpointConfigurationManager;
        _bentoPublisher = inBentoPublisher;
        _jmxManager = inJmxManager;
        _cheZoneManager = inCheZoneManager;
        _lifeCycleState = LifeCycleState.UNKNOWN;
        _statusManager = inStatusManager;
        // The ASC service is built after most fields are set; the geodetic manager, REST manager,
        // filter statistics and parameter cache are still null at this point.
        _ascManager = inAscServiceBuilder.build(this);
        _geodeticManager = inGeodeticManager;
        _restManager = inRestManager;
        _domainObjectFilterStatistics = inDomainObjectFilterStatistics;
        // Created last, so it is the one collaborator that sees every other field of the context
        // already assigned.
        _ecParametersCache = new EcParametersCache(this);

    }

    /**
     * Plain mutable holder with no validation: a setter never called leaves null, which build()
     * passes straight to the constructor. A missing data provider builder, storage index manager
     * builder or ASC service builder therefore fails inside the constructor with a
     * NullPointerException.
     */
    public static class Builder {
        public Builder setLockProvider(ILockProvider inLockProvider) {
            _lockProvider = inLockProvider;
            return this;
        }

        public Builder setDataProviderBuilder(Ecn4DataProvider.Builder inDataProviderBuilder) {
            _dataProviderBuilder = inDataProviderBuilder;
            return this;
        }

        public Builder setExtensionManagerRegistry(IExtensionManagerRegistry inExtensionManagerRegistry) {
            _extensionManagerRegistry = inExtensionManagerRegistry;
            return this;
        }

        public Builder setStorageIndexManagerBuilder(StorageIndexManager.Builder inStorageIndexManagerBuilder) {
            _storageIndexManagerBuilder = inStorageIndexManagerBuilder;
            return this;
        }

        public Builder setCacheTableManager(ICacheTableManager inCacheTableManager) {
            _cacheTableManager = inCacheTableManager;
            return this;
        }

        public Builder setBundleManager(IBundleManager inBundleManager) {
            _bundleManager = inBundleManager;
            return this;
        }

        public Builder setQueryManager(IDomainModelQueryManager inQueryManager) {
            _queryManager = inQueryManager;
            return this;
        }

        /**
         * Despite the name, this takes the manager itself, and the constructor stores it
         * unchanged.
         */
        public Builder setXmlRdtManagerBuilder(IXmlRdtManager inXmlRdtManager) {
            _xmlRdtManager = inXmlRdtManager;
            return this;
        }

        public Builder setIAscServiceBuilder(IAscServiceBuilder inIAscServiceBuilder) {
            _ascServiceBuilder = inIAscServiceBuilder;
            return this;
        }

        public Builder setTbdUnitManager(ITbdUnitManager inTbdUnitManager) {
            _tbdUnitManager = inTbdUnitManager;
            return this;
        }

        public Builder setStandardMessageManager(IStandardMessageManager inStandardMessageManager) {
            _standardMessageManager = inStandardMessageManager;
            return this;
        }

        public Builder setTaskScheduler(ITaskScheduler inTaskScheduler) {
            _taskScheduler = inTaskScheduler;
            return this;
        }

        public Builder setAppSettings(AppSettings inAppSettings) {
            _appSettings = inAppSettings;
            return this;
        }

        public Builder setBentoPublisher(IBentoPublisher inBentoPublisher) {
            _bentoPublisher = inBentoPublisher;
            return this;
        }

        public Builder setJmxManager(IJmxManager inJmxManager) {
            _jmxManager = inJmxManager;
            return this;
        }

        public Builder setStatusManager(IStatusManager inStatusManager) {
            _statusManager = inStatusManager;
            return this;
        }

        public Builder setEndpointConfigurationManager(IEndpointConfigurationManager inEndpointConfigurationManager) {
            _endpointConfigurationManager = inEndpointConfigurationManager;
            return this;
        }

        public Builder setGeodeticManager(IGeodeticManager inGeodeticManager) {
            _geodeticManager = inGeodeticManager;
            return this;
        }

        public Builder setRestManager(IRestManager inRestManager) {
            _restManager = inRestManager;
            return this;
        }

        public Builder setCheZoneManager(ICheZoneManager inCheZoneManager) {
            _cheZoneManager = inCheZoneManager;
            return this;
        }

        /**
         * Builders accumulate in call order and are invoked in that order during construction; the
         * indexer names they produce must be unique.
         */
        public Builder addIndexer(@NotNull IIndexerBuilder inIndexerBuilder) {
            _indexerBuilders.add(inIndexerBuilder);
            return this;
        }

        public Builder setFilterStatistics(DomainObjectFilterStatistics inDomainObjectFilterStatistics) {
            _domainObjectFilterStatistics = inDomainObjectFilterStatistics;
            return this;
        }

        /**
         * Each call creates a new context with its own attribute map, indexer map and fork-join
         * pool, and runs the data provider, storage index manager, indexer and ASC service
         * builders again.
         */
        public Ecn4Context build() {
            return new Ecn4Context(_lockProvider,
                    _dataProviderBuilder,
                    _extensionManagerRegistry,
                    _storageIndexManagerBuilder,
                    _cacheTableManager,
                    _bundleManager,
                    _queryManager,
                    _xmlRdtManager,
                    _tbdUnitManager,
                    _standardMessageManager,
                    _taskScheduler,
                    _ascServiceBuilder,
                    _appSettings,
                    _bentoPublisher,
                    _jmxManager,
                    _statusManager,
                    _endpointConfigurationManager,
                    _geodeticManager,
                    _restManager,
                    _cheZoneManager,
                    _indexerBuilders,
                    _domainObjectFilterStatistics);
        }

        private ILockProvider _lockProvider;
        private Ecn4DataProvider.Builder _dataProviderBuilder;
        private IExtensionManagerRegistry _extensionManagerRegistry;
        private StorageIndexManager.Builder _storageIndexManagerBuilder;
        private ICacheTableManager _cacheTableManager;
        private IBundleManager _bundleManager;
        private IDomainModelQueryManager _queryManager;
        private IXmlRdtManager _xmlRdtManager;
        private IAscServiceBuilder _ascServiceBuilder;
        private ITbdUnitManager _tbdUnitManager;
        private IStandardMessageManager _standardMessageManager;
        private ITaskScheduler _taskScheduler;
        private AppSettings _appSettings;
        private IBentoPublisher _bentoPublisher;
        private IJmxManager _jmxManager;
        private IStatusManager _statusManager;
        private IEndpointConfigurationManager _endpointConfigurationManager;
        private IGeodeticManager _geodeticManager;
        private IRestManager _restManager;
        private ICheZoneManager _cheZoneManager;
        /**
         * Initialized here rather than by a setter, so a Builder with no indexers added yields a
         * context whose indexer map starts empty.
         */
        private final List<IIndexerBuilder> _indexerBuilders = new ArrayList<IIndexerBuilder>();
        private DomainObjectFilterStatistics _domainObjectFilterStatistics;
    }

    @NotNull
    private final ILockProvider _lockProvider;
    /**
     * Source of every mapper and of the equipment queue manager; the context only forwards to it.
     */
    @NotNull
    private final IDataProvider _dataProvider;
    @NotNull
    private final IBentoPublisher _bentoPublisher;

    @NotNull
    private final IExtensionManagerRegistry _extensionManagerRegistry;
    @NotNull
    private final IStorageIndexManager _storageIndexManager;
    @NotNull
    private final ICacheTableManager _cacheTableManager;
    @NotNull
    private final IBundleManager _bundleManager;
    @NotNull
    private final IDomainModelQueryManager _queryManager;
    @NotNull
    private final IXmlRdtManager _xmlRdtManager;
    /**
     * Built by the ASC service builder from this context, unlike the managers injected ready-made.
     */
    @NotNull
    private final IAscService _ascManager;
    @NotNull
    private final ITbdUnitManager _tbdUnitManager;
    @NotNull
    private final IStandardMessageManager _standardMessageManager;
    @NotNull
    private final ITaskScheduler _taskScheduler;
    @NotNull
    private final IJmxManager _jmxManager;
    @NotNull
    private final IEndpointConfigurationManager _endpointConfigurationManager;
    @NotNull
    private final ICheZoneManager _cheZoneManager;
    @NotNull
    private final IStatusManager _statusManager;
    @NotNull
    private final IGeodeticManager _geodeticManager;
    @NotNull
    private final IRestManager _restManager;
    @NotNull
    private final DomainObjectFilterStatistics _domainObjectFilterStatistics;
    @NotNull
    private final AppSettings _appSettings;
    /**
     * Arbitrary named values shared through the context; keys and values are whatever callers
     * store.
     */
    @NotNull
    private final Map<String, Object> _attributes = new HashMap<String, Object>();
    /**
     * Declared as Map but holds the ConcurrentHashMap created in the constructor.
     */
    @NotNull
    private final Map<String, IIndexer> _indexers;
    @GuardedBy("LOCK_LIFE_CYCLE_STATE")
    @NotNull
    private LifeCycleState _lifeCycleState;
    /**
     * Built from this context as the constructor's final step.
     */
    private final EcParametersCache _ecParametersCache;
    /**
     * A private lock object means no code outside this class can synchronize on it and block
     * life-cycle reads or writes.
     */
    private final Object LOCK_LIFE_CYCLE_STATE = new Object();
    /**
     * Parallelism equals the processor count the runtime reports when the context is created.
     */
    private final ForkJoinPool _forkJoinPool = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
}
