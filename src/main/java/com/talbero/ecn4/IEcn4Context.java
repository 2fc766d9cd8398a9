package com.talbero.ecn4;

import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.ecn4.core.api.ILockable;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.mapper.impl.DomainObjectFilterStatistics;
import com.talbero.ecn4.memory.api.EcParametersCache;
import com.talbero.ecn4.memory.api.IBentoPublisher;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.model.api.ICheZoneManager;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.query.api.IDomainModelQueryManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.util.IJmxManager;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.restapi.api.IRestManager;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Collection;
import java.util.concurrent.Callable;

import jsr166y.ForkJoinPool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public interface IEcn4Context extends IDataProvider, ILockable {
    /**
     * @return the storage index manager of this context.
     */
    @NotNull
    public IStorageIndexManager getStorageIndexManager();

    /**
     * @return the CacheTableManager for this context.
     */
    @NotNull
    public ICacheTableManager getCacheTableManager();

    /**
     * @return The BundleManager affiliated with this context.
     */
    @NotNull
    public IBundleManager getBundleManager();

    /**
     * @return Returns the query manager for the context's data provider.
     */
    @NotNull
    public IDomainModelQueryManager getQueryManager();

    /**
     *
     * @return The XML RDT manager associated with this context.
     */
    @NotNull
    public IXmlRdtManager getXmlRdtManager();

    /**
     * @return The ASC service associated with this context.
     */
    @NotNull
    public IAscService getAscService();

    /**
     * @return The TBD unit manager associated with this context.
     */
    @NotNull
    public ITbdUnitManager getTbdUnitManager();

    /**
     * @return The StandardMessageManager
     */
    @NotNull
    public IStandardMessageManager getStandardMessageManager();

    /**
     * @return The {@link ITaskScheduler} for this context.
     */
    @NotNull
    public ITaskScheduler getTaskScheduler();

    /**
     * @return The {@link IExtensionManagerRegistry} for this context.
     */
    @NotNull
    public IExtensionManagerRegistry getExtensionManagerRegistry();

    /**
     * Application settings as seen by this context.
     */
    @NotNull
    public AppSettings getAppSettings();

    /**
     *
     * @return A {@link IStatusManager} instance for this context.
     */
    @NotNull
    public IStatusManager getStatusManager();

    /**
     *
     * @return The Endpoint configuration management for the ECN Engine
     */
    @NotNull
    IEndpointConfigurationManager getEndpointConfigurationManager();

    /**
     * Returns a manager of the geodetic configuration.
     * @return Returns a manager of the geodetic configuration.
     */
    @NotNull IGeodeticManager getGeodeticManager();

    /**
     *
     * @return REST Manager
     */
    @NotNull IRestManager getRestManager();

    /**
     * Manager for CHE zones in this context.
     */
    @NotNull ICheZoneManager getCheZoneManager();

    /**
     * Where the context is in its life cycle; see LifeCycleState for the stages.
     */
    @NotNull LifeCycleState getLifeCycleState();

    /**
     * Both name and value are required; nulls cannot be stored, so a null from getAttribute means
     * the name is absent.
     */
    void setAttribute(@NotNull String attributeName, @NotNull Object attributeValue);

    /**
     * The result is cast to whatever T the caller expects, so a wrong type shows up only as a
     * ClassCastException at the call site.
     */
    @Nullable
    <T> T getAttribute(@NotNull String attributeName);

    @NotNull IBentoPublisher getBentoPublisher();

    @NotNull
    IJmxManager getJmxManager();

    /**
     * Registers an indexer under a name that getIndexer(String) later looks up.
     */
    void addIndexer(@NotNull String indexName, @NotNull IIndexer indexer);

    @NotNull
    IIndexer getIndexer(@NotNull String indexName);

    @NotNull
    Collection<IIndexer> getIndexers();

    /**
     * Looks up an indexer by a pair of domain classes and may return null when no indexer covers
     * that pair.
     */
    @Nullable
    IIndexer getIndexer(@NotNull Class<? extends IDomainObject> primary,
                        @NotNull Class<? extends IDomainObject> secondary);

    /**
     * Runs the given action as a read and returns its result.
     */
    public <T> T runReadAction(@NotNull Callable<T> readAction);

    /**
     * Pool from jsr166y, not java.util.concurrent, so callers need that library's ForkJoinPool
     * type.
     */
    public ForkJoinPool getForkJoinPool();

    @NotNull DomainObjectFilterStatistics getDomainObjectFilterStatistics();

    @NotNull EcParametersCache getEcParametersCache();
}
