/*
 * Collects plugin implementations for nineteen extension interfaces and hands them out as
 * immutable lists through static getters. A single factory instance lives in a private enum and is
 * created on first demand. Its constructor asks ExtensionManager for one manager per interface,
 * copies each manager's elements into a matching ImmutableList.Builder, and records the manager
 * itself in a twentieth builder; the extension class loader's jars are then closed. Each static
 * getter fetches the current factory and builds a list from one builder. A reload calls reload()
 * on every recorded manager, may refresh the extension directory, and then swaps in a newly built
 * factory.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.equipment.api.ICheDefaultChassisMap;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.extensions.api.IDirectoryExtensionManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.handlers.IStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of hard coded ExtensionManager instances is created in the private constructor ExtensionManagerFactory();
 */
public final class ExtensionManagerFactory {

    /*
    * Enum-based singleton holding the current factory instance, created lazily on first use.
    */
    private enum ExtensionManagerFactorySingleton {
        /**
         * The JVM creates this constant once, when the enum class is initialized, so the monitor
         * used by the synchronized methods below is the same object for every caller.
         */
        INSTANCE;

        /**
         * Assigned only inside the enum's synchronized methods and null until the first getter or
         * initialization call; volatile makes a newly assigned factory visible to other threads.
         */
        private volatile ExtensionManagerFactory _extensionManagerFactory;

        /**
         * Always replaces the held factory, even when one already exists, without calling reload()
         * on the old factory's managers. The whole load runs while this thread holds the enum
         * constant's monitor, including all nineteen managers and the jar close, so a concurrent
         * getter waits until the new factory is assigned.
         */
        public synchronized void initializeAllExtensions() {
            // If the constructor throws, this assignment never happens and the field keeps its
            // previous value, either null or the older factory.
            _extensionManagerFactory = new ExtensionManagerFactory();
        }

        /**
         * Lazy path: when no factory exists, the first caller builds one here. The nested call to
         * the synchronized initializeAllExtensions re-enters the monitor this thread already
         * holds, which Java's reentrant locking allows.
         */
        private synchronized ExtensionManagerFactory getExtensionManagerFactory() {
            if (_extensionManagerFactory == null) {
                initializeAllExtensions();
            }
            // Either the factory just built or the one assigned by an earlier load or reload.
            return _extensionManagerFactory;
        }
    }

    /**
     * Builds an immutable snapshot of the managers recorded during construction, in the order
     * loadExternalExtensions created them, so reloadExternalExtensions can walk them.
     */
    private List<IDirectoryExtensionManager<?>> allExtensionManagers() {
        return _extensionManagers.build();
    }

    /**
     * Creates a new list of all extensions. Use when reading new extension classes for the first time or
     * for reloading extension classes after the ExtensionClassLoader has been recycled.
     */
    public static void initializeAllExtensions() {
        // Goes through the enum so construction happens under the same lock the lazy getter uses.
        // Calling this while a factory exists simply discards that factory.
        ExtensionManagerFactorySingleton.INSTANCE.initializeAllExtensions();
    }

    /**
     * Java runs the instance field initializers declared at the bottom of the class before this
     * constructor body, so every builder is already non-null when loadExternalExtensions starts
     * filling them.
     */
    private ExtensionManagerFactory() {
        loadExternalExtensions();
    }


    /**
     * The order of these calls fixes the order of managers in _extensionManagers, and therefore
     * the order in which reloadExternalExtensions calls reload(). If any createExtensionManager or
     * addAll call throws, the rest are skipped, the jar-closing step never runs and the
     * construction fails.
     */
    private void loadExternalExtensions() {
        initializeJoblistFilterExtensionManager();
        initializeJoblistSorterExtensionManager();
        initializeTmgeAbortExtensionManager();
        initializeQuayCraneUnitSorterExtensionManager();
        initializeStateTransitionPreEventExtensionManager();
        initializeStateTransitionPostEventExtensionManager();
        initializeStateExitExtensionManager();
        initializeStateTransitionConditionExtensionManager();
        initializeStateTransitionHandlerExtensionManager();
        initializeStateTransitionEventExtensionManager();
        initializeXmlRdtFormHandlerExtensionManager();
        initializeEquipmentQueuingStrategyExtensionManager();
        initializeItvValidatorExtensionManager();
        initializeYardShiftCalculatorExtensionManager();
        initializeWorkInstructionPromoterExtensionManager();
        initializeFilterManager();
        initializeChassisValidator();
        initializeCheDefaultChassisMapperManager();
        initializeBentoRequestProcessorManager();

        //Done with loading external extensions, it is time to close the jars associated with this classloader
        ExtensionDirectoryConfigurator.INSTANCE.closeExtensionClassLoaderJars();
    }

    /**
     * Runs the sequence recycle, optional directory refresh, then rebuild. No single lock is held
     * across the three steps, so a getter called between them still builds its list from the old
     * factory's builders.
     */
    public static void reloadExternalExtensions(boolean inReloadExtensionDirectory) {
        // Uses the lazy getter, so if no factory exists yet, this call first loads every extension
        // and then immediately reloads and rebuilds them.
        ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        // Snapshot of the old factory's managers, one per interface, nineteen in all.
        List<IDirectoryExtensionManager<?>> extensionManagers = extensionManagerFactory.allExtensionManagers();

        // Recycle all the extension managers
        for (IDirectoryExtensionManager<?> extensionManager : extensionManagers) {
            // These are the old factory's managers. Its builders already hold the elements copied
            // at load time, so reload() does not change which elements those builders contain.
            extensionManager.reload();
        }
        // Reload the extension directory when requested
        if (inReloadExtensionDirectory) {
            // Runs after every manager's reload() and before the rebuild, so the rebuild below is
            // the first load after the directory refresh. With inReloadExtensionDirectory false,
            // only the reload() calls and the rebuild run.
            ExtensionDirectoryConfigurator.INSTANCE.reloadExtensionDirectory();
        }

        // Now we recreate all the extension managers that we recycled.
        initializeAllExtensions();
    }

    /**
     * Pattern shared by all nineteen initializers: create one manager for the interface, copy
     * every element it yields into that interface's builder, then record the manager for reload.
     * The copy is taken once, during construction; getters never consult the manager again, only
     * the builder.
     */
    private void initializeJoblistFilterExtensionManager() {
        final IDirectoryExtensionManager<IJobListFilter> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IJobListFilter.class);
        // addAll appends in iteration order, so a manager yielding filters A then B gives getters
        // [A, B]. Guava's builder rejects a null element with a NullPointerException.
        _joblistFilterBuilder.addAll(extensionManager.getIterator());
        // The manager is recorded only after its elements were copied successfully, so a failing
        // addAll leaves it out of the reload list.
        _extensionManagers.add(extensionManager);
    }



    private void initializeJoblistSorterExtensionManager() {
        final IDirectoryExtensionManager<IJobListSorter> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IJobListSorter.class);
        // Sorter elements keep the manager's iteration order, which is the order callers receive
        // them in.
        _joblistSorterBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeTmgeAbortExtensionManager() {
        final IDirectoryExtensionManager<IAscCommandQueueExtension> extensionManager;
        // IAscCommandQueueExtension elements go into _dbintfAbortBuilder, and the getter that
        // returns them is getAllExtensionAscCommandQueue; to trace them, match by type rather than
        // by name.
        extensionManager = ExtensionManager.createExtensionManager(IAscCommandQueueExtension.class);
        _dbintfAbortBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeQuayCraneUnitSorterExtensionManager() {
        final IDirectoryExtensionManager<IQuayCraneUnitSorter> extensionManager;
        // Quay crane unit sorters get their own builder, separate from the job list sorters filled
        // above.
        extensionManager = ExtensionManager.createExtensionManager(IQuayCraneUnitSorter.class);
        _quayCraneUnitSorterBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    /**
     * Six state-related initializers, starting here, each fill their own builder: pre-event,
     * post-event, exit, condition, handler and transition event.
     */
    private void initializeStateTransitionPreEventExtensionManager() {
        final IDirectoryExtensionManager<IStateTransitionPreEvent> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IStateTransitionPreEvent.class);
        _stateTransitionPreEventBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeStateTransitionPostEventExtensionManager() {
        final IDirectoryExtensionManager<IStateTransitionPostEvent> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IStateTransitionPostEvent.class);
        _stateTransitionPostEventBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeStateExitExtensionManager() {
        final IDirectoryExtensionManager<IStateExit> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IStateExit.class);
        _stateExitBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeStateTransitionConditionExtensionManager() {
        final IDirectoryExtensionManager<IStateTransitionCondition> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IStateTransitionCondition.class);
        _stateTransitionConditionBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeStateTransitionHandlerExtensionManager() {
        final IDirectoryExtensionManager<IStateTransitionHandler> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IStateTransitionHandler.class);
        _stateTransitionHandlerBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    private void initializeStateTransitionEventExtensionManager() {
        final IDirectoryExtensionManager<IStateTransitionEvent> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IStateTransitionEvent.class);
        _stateTransitionEventBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }



    /**
     * Form handlers are collected the same way; an empty directory gives an empty builder, not a
     * failure.
     */
    private void initializeXmlRdtFormHandlerExtensionManager() {
        final IDirectoryExtensionManager<IXmlRdtFormHandler> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IXmlRdtFormHandler.class);
        _xmlRdtFormHandlerBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    private void initializeEquipmentQueuingStrategyExtensionManager() {
        final IDirectoryExtensionManager<IEquipmentQueuingStrategy> extensionManager;
        // Class.cast checks at run time that the returned manager is an ExtensionManager and
        // throws ClassCastException otherwise. The raw IDirectoryExtensionManager cast then lets
        // it be assigned to the parameterised local through an unchecked conversion.
        extensionManager = (IDirectoryExtensionManager) ExtensionManager.class
                .cast(ExtensionManager.createExtensionManager(IEquipmentQueuingStrategy.class));
        _equipmentQueuingStrategyBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    private void initializeItvValidatorExtensionManager() {
        final IDirectoryExtensionManager<IItvValidator<? extends IDomainObject>> extensionManager;
        // IItvValidator is generic, so IItvValidator.class names only the raw type. The raw cast
        // is what lets this manager be stored as a manager of IItvValidator<? extends
        // IDomainObject>, with no run-time check of the type argument.
        extensionManager = (IDirectoryExtensionManager) ExtensionManager.class
                .cast(ExtensionManager.createExtensionManager(IItvValidator.class));
        _itvValidatorBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    private void initializeYardShiftCalculatorExtensionManager(){
        final IDirectoryExtensionManager<IYardShiftCalculator> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IYardShiftCalculator.class);
        _yardShiftCalculatorBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

   private void initializeWorkInstructionPromoterExtensionManager(){
        final IDirectoryExtensionManager<IWorkInstructionPromoter> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IWorkInstructionPromoter.class);
        _workInstructionPromoterBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    /**
     * Message filters go into _filterBuilder; the getter that returns them is
     * getAllExtensionFilters.
     */
    private void initializeFilterManager() {
        final IDirectoryExtensionManager<IMessageFilter> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IMessageFilter.class);
        _filterBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    private void initializeChassisValidator() {
        final IDirectoryExtensionManager<IChassisValidator> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IChassisValidator.class);
        _chassisValidatorBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    private void initializeCheDefaultChassisMapperManager() {
        final IDirectoryExtensionManager<ICheDefaultChassisMap> extensionManager;
        // This uses the same cast pattern as the queuing strategy initializer, so only the
        // manager's ExtensionManager class is checked at run time.
        extensionManager = (IDirectoryExtensionManager) ExtensionManager.class
                .cast(ExtensionManager.createExtensionManager(ICheDefaultChassisMap.class));
        _cheDefaultChassisMapBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    /**
     * This is the last manager created and therefore the last one reloaded; the jar close in
     * loadExternalExtensions follows right after it.
     */
    private void initializeBentoRequestProcessorManager() {
        final IDirectoryExtensionManager<IBentoRequestProcessor> extensionManager;
        extensionManager = ExtensionManager.createExtensionManager(IBentoRequestProcessor.class);
        _bentoRequestBuilder.addAll(extensionManager.getIterator());
        _extensionManagers.add(extensionManager);
    }

    /**
     * Guava's build() may be called repeatedly; each call returns an immutable list of everything
     * added so far. Nothing is added after construction, so repeated calls on one factory yield
     * equal lists.
     */
    private List<IJobListFilter> buildJobListFilterList() {
        final List<IJobListFilter> jobListFilters = _joblistFilterBuilder.build();
        return jobListFilters;
    }

    private List<IJobListSorter> buildJobListSorterList() {
        final List<IJobListSorter> jobListSorters = _joblistSorterBuilder.build();
        return jobListSorters;
    }

    private List<IQuayCraneUnitSorter> buildQuayCraneUnitSorterList() {
        final List<IQuayCraneUnitSorter> quayCraneUnitSorters = _quayCraneUnitSorterBuilder.build();
        return quayCraneUnitSorters;
    }

    /**
     * Returns the IAscCommandQueueExtension elements held in _dbintfAbortBuilder.
     */
    private List<IAscCommandQueueExtension> buildTmgeAbortExtensions() {
        final List<IAscCommandQueueExtension> dbintfAbortExtensions = _dbintfAbortBuilder.build();
        return dbintfAbortExtensions;
    }

    private List<IStateTransitionPreEvent> buildStateTransitionPreEventList() {
        List<IStateTransitionPreEvent> stateTransitionPreEvents = _stateTransitionPreEventBuilder.build();
        return stateTransitionPreEvents;
    }

    private List<IStateTransitionPostEvent> buildStateTransitionPostEventList() {
        List<IStateTransitionPostEvent> stateTransitionPostEvents = _stateTransitionPostEventBuilder.build();
        return stateTransitionPostEvents;
    }

    private List<IStateExit> buildStateExitList() {
        List<IStateExit> stateExits = _stateExitBuilder.build();
        return stateExits;
    }

    private List<IStateTransitionCondition> buildStateTransitionConditionList() {
        List<IStateTransitionCondition> stateTransitionConditions = _stateTransitionConditionBuilder.build();
        return stateTransitionConditions;
    }

    private List<IStateTransitionHandler> buildStateTransitionHandlerList() {
        List<IStateTransitionHandler> stateTransitionHandlers = _stateTransitionHandlerBuilder.build();
        return stateTransitionHandlers;
    }

    private List<IStateTransitionEvent> buildStateTransitionEventList() {
        List<IStateTransitionEvent> stateTransitionEvents = _stateTransitionEventBuilder.build();
        return stateTransitionEvents;
    }

    private List<IXmlRdtFormHandler> buildXmlRdtFormHandlerList() {
        List<IXmlRdtFormHandler> xmlRdtFormHandlers = _xmlRdtFormHandlerBuilder.build();
        return xmlRdtFormHandlers;
    }

    private List<IEquipmentQueuingStrategy> buildEquipmentQueuingStrategyList() {
        List<IEquipmentQueuingStrategy> equipmentQueuingStrategies = _equipmentQueuingStrategyBuilder.build();
        return equipmentQueuingStrategies;
    }

    /**
     * The wildcard element type matches the builder, so callers receive validators typed only as
     * IItvValidator of some IDomainObject subtype.
     */
    private List<IItvValidator<? extends IDomainObject>> buildItvValidatorList() {
        final List<IItvValidator<? extends IDomainObject>> itvValidators = _itvValidatorBuilder.build();
        return  itvValidators;
    }

    private List<IYardShiftCalculator> buildYardShiftCalculatorList() {
        final List<IYardShiftCalculator> yardShiftCalculators = _yardShiftCalculatorBuilder.build();
        return  yardShiftCalculators;
    }

    private List<IWorkInstructionPromoter> buildWorkInstructionPromoterList() {
        final List<IWorkInstructionPromoter> workInstructionPromoters = _workInstructionPromoterBuilder.build();
        return  workInstructionPromoters;
    }

    /**
     * Reads _chassisValidatorBuilder, filled by initializeChassisValidator.
     */
    private List<IChassisValidator> buildChassisValidatorList() {
        final List<IChassisValidator> chassisValidators = _chassisValidatorBuilder.build();
        return chassisValidators;
    }

    private List<IMessageFilter> buildFilterList() {
        final List<IMessageFilter> messageFilters = _filterBuilder.build();
        return messageFilters;
    }

    private List<ICheDefaultChassisMap> buildCheDefaultChassisMapList() {
        final List<ICheDefaultChassisMap> cheDefaultChassisMappers = _cheDefaultChassisMapBuilder.build();
        return cheDefaultChassisMappers;
    }

    /**
     * Returns a list, not a map, of the IBentoRequestProcessor elements in _bentoRequestBuilder.
     */
    private List<IBentoRequestProcessor> buildBentoRequestProcessorsMapList() {
        final List<IBentoRequestProcessor> bentoRequestProcessorMappers = _bentoRequestBuilder.build();
        return bentoRequestProcessorMappers;
    }


    /**
     * Every public getter follows this shape. The first call anywhere may trigger the full load
     * under the enum lock; later calls build a fresh immutable list from the current factory's
     * builder. When no extensions are found, the result is an empty list rather than null.
     */
    public static List<IJobListFilter> getAllExtensionJobListFilters() {

        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IJobListFilter> jobListFilters = extensionManagerFactory.buildJobListFilterList();
        return jobListFilters;
    }

    public static List<IJobListSorter> getAllExtensionJobListSorters() {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IJobListSorter> jobListSorters = extensionManagerFactory.buildJobListSorterList();
        return jobListSorters;
    }

    /**
     * Returns the sorters from _quayCraneUnitSorterBuilder in the order their manager yielded
     * them.
     */
    public static List<IQuayCraneUnitSorter> getAllExtensionQuayCraneUnitSorters()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IQuayCraneUnitSorter> quayCraneUnitSorters = extensionManagerFactory.buildQuayCraneUnitSorterList();
        return quayCraneUnitSorters;
    }

    /**
     * Returns the elements of _dbintfAbortBuilder, which initializeTmgeAbortExtensionManager
     * filled.
     */
    public static List<IAscCommandQueueExtension> getAllExtensionAscCommandQueue()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IAscCommandQueueExtension> dbintfAbortExtensionExtensions = extensionManagerFactory.buildTmgeAbortExtensions();
        return dbintfAbortExtensionExtensions;
    }

    public static List<IStateTransitionPreEvent> getAllExtensionStateTransitionPreEvents()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IStateTransitionPreEvent> stateTransitionPreEvents = extensionManagerFactory.buildStateTransitionPreEventList();
        return stateTransitionPreEvents;
    }

    public static List<IStateTransitionPostEvent> getAllExtensionStateTransitionPostEvents()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IStateTransitionPostEvent> stateTransitionPostEvents = extensionManagerFactory.buildStateTransitionPostEventList();
        return stateTransitionPostEvents;
    }

    public static List<IStateExit> getAllExtensionStateExits()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IStateExit> stateExits = extensionManagerFactory.buildStateExitList();
        return stateExits;
    }

    /**
     * The list is immutable, so a caller that tries to add or remove a condition gets
     * UnsupportedOperationException.
     */
    public static List<IStateTransitionCondition> getAllExtensionStateTransitionConditions()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IStateTransitionCondition> stateTransitionConditions = extensionManagerFactory.buildStateTransitionConditionList();
        return stateTransitionConditions;
    }

    public static List<IStateTransitionHandler> getAllExtensionStateTransitionHandlers()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IStateTransitionHandler> stateTransitionHandlers = extensionManagerFactory.buildStateTransitionHandlerList();
        return stateTransitionHandlers;
    }

    public static List<IStateTransitionEvent> getAllExtensionStateTransitionEvents()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IStateTransitionEvent> stateTransitionEvents = extensionManagerFactory.buildStateTransitionEventList();
        return stateTransitionEvents;
    }

    public static List<IXmlRdtFormHandler> getAllExtensionXmlRdtFormHandlers()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IXmlRdtFormHandler> xmlRdtFormHandlers = extensionManagerFactory.buildXmlRdtFormHandlerList();
        return xmlRdtFormHandlers;
    }

    /**
     * Returns the IEquipmentQueuingStrategy elements from _equipmentQueuingStrategyBuilder
     * unchanged; the getter applies no filter by equipment kind.
     */
    public static List<IEquipmentQueuingStrategy> getAllExtensionQuayCraneQueuingStrategies()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IEquipmentQueuingStrategy> equipmentQueuingStrategies = extensionManagerFactory.buildEquipmentQueuingStrategyList();
        return equipmentQueuingStrategies;

    }

    public static List<IItvValidator<? extends IDomainObject>> getAllExtensionItvValidators()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IItvValidator<? extends IDomainObject>> itvValidators = extensionManagerFactory.buildItvValidatorList();
        return itvValidators;
    }

    public static List<IYardShiftCalculator> getAllExtensionYardShiftCalculators()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IYardShiftCalculator> yardShiftCalculators = extensionManagerFactory.buildYardShiftCalculatorList();
        return yardShiftCalculators;

    }
    /**
     * A reload does not update lists returned before it, so a caller that keeps one of these lists
     * keeps the promoters from the older load.
     */
    public static List<IWorkInstructionPromoter> getAllWorkInstructionPromoters()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IWorkInstructionPromoter> workInstructionPromoters = extensionManagerFactory.buildWorkInstructionPromoterList();
        return workInstructionPromoters;

    }


    public static List<IMessageFilter> getAllExtensionFilters()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<IMessageFilter> messageFilters = extensionManagerFactory.buildFilterList();
        return messageFilters;
    }

    public static List<IChassisValidator> getAllExtensionChassisValidators()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        // The local is named messageFilters, but it holds the chassis validators from
        // _chassisValidatorBuilder.
        List<IChassisValidator> messageFilters = extensionManagerFactory.buildChassisValidatorList();
        return messageFilters;
    }

    public static List<IBentoRequestProcessor> getAllExtensionBentoRequestProcessors()
    {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        // The local holds IBentoRequestProcessor elements despite its name.
        List<IBentoRequestProcessor> messageFilters = extensionManagerFactory.buildBentoRequestProcessorsMapList();
        return messageFilters;
    }

    /**
     * Like every getter, this loads the factory on first use if none exists yet.
     */
    public static List<ICheDefaultChassisMap> getAllExtensionCheDefaultChassisMap() {
        final ExtensionManagerFactory extensionManagerFactory = ExtensionManagerFactorySingleton.INSTANCE.getExtensionManagerFactory();
        List<ICheDefaultChassisMap> cheDefaultChassisMap = extensionManagerFactory.buildCheDefaultChassisMapList();
        return cheDefaultChassisMap;
    }

    /**
     * There is one builder per extension interface. Each is filled once during construction and
     * afterwards only read by its matching build method. The values are set by these initializers,
     * so the builders are non-null from the start of the constructor body.
     */
    @NotNull
	private final ImmutableList.Builder<IJobListFilter> _joblistFilterBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IJobListSorter> _joblistSorterBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IQuayCraneUnitSorter> _quayCraneUnitSorterBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IAscCommandQueueExtension> _dbintfAbortBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IStateTransitionPreEvent> _stateTransitionPreEventBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IStateTransitionPostEvent> _stateTransitionPostEventBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IStateExit> _stateExitBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IStateTransitionCondition> _stateTransitionConditionBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IStateTransitionHandler> _stateTransitionHandlerBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IStateTransitionEvent> _stateTransitionEventBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IXmlRdtFormHandler> _xmlRdtFormHandlerBuilder = ImmutableList.builder();
    @NotNull
	private final ImmutableList.Builder<IEquipmentQueuingStrategy> _equipmentQueuingStrategyBuilder = ImmutableList.builder();
    /**
     * The element type keeps the wildcard so the builder accepts the elements from the raw-cast
     * manager in initializeItvValidatorExtensionManager.
     */
    @NotNull
	private final ImmutableList.Builder<IItvValidator<? extends IDomainObject>> _itvValidatorBuilder = ImmutableList.builder();
    @NotNull
    private final ImmutableList.Builder<IYardShiftCalculator> _yardShiftCalculatorBuilder = ImmutableList.builder();
    @NotNull
    private final ImmutableList.Builder<IWorkInstructionPromoter> _workInstructionPromoterBuilder = ImmutableList.builder();
    @NotNull
    private final ImmutableList.Builder<IMessageFilter> _filterBuilder = ImmutableList.builder();
    @NotNull
    private final ImmutableList.Builder<IChassisValidator> _chassisValidatorBuilder = ImmutableList.builder();
    @NotNull
    private final ImmutableList.Builder<ICheDefaultChassisMap> _cheDefaultChassisMapBuilder = ImmutableList.builder();
    @NotNull
    private final ImmutableList.Builder<IBentoRequestProcessor> _bentoRequestBuilder = ImmutableList.builder();

	/**
	 * Holds every manager created by loadExternalExtensions, one per interface, so
	 * reloadExternalExtensions can call reload() on each. It is never exposed by a public getter,
	 * only by allExtensionManagers.
	 */
	private final ImmutableList.Builder<IDirectoryExtensionManager<?>> _extensionManagers = ImmutableList.builder();

}
