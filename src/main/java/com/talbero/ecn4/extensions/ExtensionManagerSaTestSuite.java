/*
 * Integration checks on the extension managers reached through an Ecn4Context's extension manager
 * registry: job list filters, job list sorters and equipment queuing strategies. A typical test
 * builds a context with createEcn4Context and may set system properties that choose the default
 * extension, its argument or an exclusion list. It then asks the manager for all extensions, the
 * default one or one by name, and asserts on counts, classes and names. The inherited setUp
 * enables extensions and points them at build/extensions before each method. System properties are
 * JVM-wide and only EXCLUDED_JOBLIST_FILTERS is ever cleared, so values set by one test remain
 * visible to tests that run after it.
 */
package com.talbero.ecn4.extensions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
import com.talbero.ecn4.extensions.impl.JobListSortManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.LoggingWrapper;
import com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindDispatchTimeJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindMoveTimeJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindSequenceJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.PowPriorityJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.PriorityJobListSort;

import java.util.Collection;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 *
 * Extension manager SA test suite.
 *
 */
@Test
public final class ExtensionManagerSaTestSuite extends ExtensionManagerTestCase {

    /**
     * The expected 19 is the total that getAll returns with the inherited setup. Adding or
     * removing any filter the manager can find changes this number and the other 19-based counts
     * below.
     */
    @Test
    public void testFindAllJobListFilter() {
        // given
        int extensionCount = 19;
        final Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListFilter> jobListFilterManager = ecn4Context.getExtensionManagerRegistry().getJobListFilterManager();

        // when
        Collection<IJobListFilter> jobListFilterList = jobListFilterManager.getAll(ecn4Context);
        int size = jobListFilterList.size();

        // then
        assertEquals(
                String.format("Did not find all JobList filters >%s<", jobListFilterList),
                extensionCount,
                size
        );

        // Teardown is the last step after all assertions, so a failing assertion throws before it
        // and leaves the bootstrap undestroyed.
        getEcn4Bootstrap().destroy();
    }

    /**
     * When DEFAULT_JOBLIST_FILTER is unset, the manager is expected to return DefaultJobListFilter
     * inside a LoggingWrapper. getExtension unwraps it so that the inner class can be checked.
     */
    @Test
    public void testLoadDefaultJobListFilter() {
        // given
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListFilter> jobListFilterManager = ecn4Context.getExtensionManagerRegistry().getJobListFilterManager();

        // when
        IJobListFilter jobListFilter = jobListFilterManager.getDefault(ecn4Context);

        // then
        assertNotNull("Joblist filter >%s< doesn't exist", jobListFilter);
        assertEquals("did not find joblist filter", LoggingWrapper.class, jobListFilter.getClass());
        assertEquals("did not find joblist filter", DefaultJobListFilter.class, ((LoggingWrapper) jobListFilter).getExtension().getClass());

        getEcn4Bootstrap().destroy();
    }

    /**
     * The property is set after the context exists but before getDefault, so the test expects the
     * manager to read it at lookup time. The class is given fully qualified, while the assertion
     * checks its display name.
     */
    @Test
    public void testLoadDefaultJobListFilterFromProperty() {
        // given
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.MockJobListFilterA");
        IExtensionManager<IJobListFilter> jobListFilterManager = ecn4Context.getExtensionManagerRegistry().getJobListFilterManager();

        // when
        IJobListFilter jobListFilter = jobListFilterManager.getDefault(ecn4Context);

        // then
        assertNotNull("Joblist filter >%s< doesn't exist", jobListFilter);
        assertEquals("did not find joblist filter", "Mock Joblist Filter A", jobListFilter.getName());
        // This relies on DEFAULT_JOBLIST_FILTER_ARGUMENT being unset. The WithArgument test sets
        // it and never clears it.
        assertNull("did not find joblist filter", jobListFilter.getUserParameter());

        getEcn4Bootstrap().destroy();
    }

    @Test
    public void testLoadDefaultJobListFilterWithArgument() {
        // given
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        String argument = "Argument";
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.MockJobListFilterA");
        // The argument property goes with DEFAULT_JOBLIST_FILTER: the string "Argument" is
        // expected to come back unchanged from the default filter's getUserParameter.
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER_ARGUMENT", argument);
        IExtensionManager<IJobListFilter> jobListFilterManager = ecn4Context.getExtensionManagerRegistry().getJobListFilterManager();

        // when
        IJobListFilter jobListFilter = jobListFilterManager.getDefault(ecn4Context);

        // then
        assertNotNull("Joblist filter >%s< doesn't exist", jobListFilter);
        assertEquals("did not find joblist filter", "Mock Joblist Filter A", jobListFilter.getName());
        assertEquals("did not find joblist filter", argument, jobListFilter.getUserParameter());

        getEcn4Bootstrap().destroy();
    }

    /**
     * Looks up the filter by its display name rather than through a property. The initializer is
     * built with a null argument, and only the returned name is checked.
     */
    @Test
    public void testLoadExternalMockJobListFilter() {
        // given
        String extensionName = "Mock Joblist Filter A";
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListFilter> jobListFilterManager = ecn4Context.getExtensionManagerRegistry().getJobListFilterManager();

        // when
        IJobListFilter jobListFilter = jobListFilterManager.get(
                "Mock Joblist Filter A",
                JobListFilterManager.createInitializer(
                        null,
                        ecn4Context
                ),
                ecn4Context
        );

        // then
        assertNotNull("Joblist filter >%s< doesn't exist", jobListFilter);
        assertEquals("did not find joblist filter", "Mock Joblist Filter A", jobListFilter.getName());

        getEcn4Bootstrap().destroy();
    }
    
    /**
     * Makes five getAll calls on the same manager and changes the properties between them. This
     * means the exclusion list and default are expected to be re-read on every call.
     */
    @Test
    public void testFindAllJobListFilterWithExcludeList() {
        // given
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListFilter> jobListFilterManager = ecn4Context.getExtensionManagerRegistry().getJobListFilterManager();
        int expectedExtensionCount = 19;

        // when
        System.setProperty("com.talbero.ecn4.xmlrdt.EXCLUDED_JOBLIST_FILTERS", "");
        // With an empty exclusion list nothing is removed, so the count stays at the full 19.
        Collection<IJobListFilter> jobListFilterList = jobListFilterManager.getAll(ecn4Context);
        int size = jobListFilterList.size();
        
        // then
        assertEquals(String.format("Did not find all JobList filters >%s<",jobListFilterList),expectedExtensionCount, size);
        
        //when
        expectedExtensionCount = 17; 
        // Two excluded names drop two filters, so 19 - 2 = 17. Entries are simple class names, not
        // the fully qualified names used by the default properties.
        System.setProperty("com.talbero.ecn4.xmlrdt.EXCLUDED_JOBLIST_FILTERS", "PowAndCheRangeJobListFilter,PowJobListFilter");
        jobListFilterList = jobListFilterManager.getAll(ecn4Context);
        size = jobListFilterList.size();
        
        // then
        assertEquals(String.format("Decluttering not happened >%s<", jobListFilterList), expectedExtensionCount, size);

        //when
        expectedExtensionCount = 18; 
        // Only one name is expected to take effect, so 19 - 1 = 18. The assertion message treats
        // SearchTruckJobListFilter as mandatory, so it stays listed even when named; the value
        // also has a space after the comma.
        System.setProperty("com.talbero.ecn4.xmlrdt.EXCLUDED_JOBLIST_FILTERS",
                "PowAndCheRangeJobListFilter, SearchTruckJobListFilter");
        jobListFilterList = jobListFilterManager.getAll(ecn4Context);
        size = jobListFilterList.size();
        
        // then
        assertEquals(String.format("SearchTruckJobListFilter should not be excluded from JobList filters >%s<", jobListFilterList), expectedExtensionCount, size);
        
        //when
        expectedExtensionCount = 19; 
        // After clearing the exclusions, naming StraddleTruckWorkFlowJobListFilter as default is
        // expected to keep all 19, so choosing a default neither adds nor removes a filter.
        System.clearProperty("com.talbero.ecn4.xmlrdt.EXCLUDED_JOBLIST_FILTERS");
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.StraddleTruckWorkFlowJobListFilter");
        jobListFilterList = jobListFilterManager.getAll(ecn4Context);
        size = jobListFilterList.size();
        
        // then
        assertEquals(String.format("default Groovy extension(StraddleTruckWorkFlowJobListFilter) should not be excluded >%s<", jobListFilterList), expectedExtensionCount, size);
   
      //when
        expectedExtensionCount = 18; 
        // The list has a blank entry between two commas. The expected 18 means exactly one filter
        // is dropped; the message expects the default and the mandatory SearchTruckJobListFilter
        // to stay.
        System.setProperty("com.talbero.ecn4.xmlrdt.EXCLUDED_JOBLIST_FILTERS",
                "PowAndCheRangeJobListFilter, , SearchTruckJobListFilter");
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                "com.talbero.ecn4.xmlrdt.impl.filters.StraddleTruckWorkFlowJobListFilter");
        jobListFilterList = jobListFilterManager.getAll(ecn4Context);
        size = jobListFilterList.size();
        
        // then
        assertEquals(String.format("default Groovy extension(StraddleTruckWorkFlowJobListFilter) and Mandatory(SearchTruckJobListFilter)\n filter should not be excluded >%s<", jobListFilterList), expectedExtensionCount, size);
   
        // DEFAULT_JOBLIST_FILTER still names the straddle truck filter at this point and is not
        // cleared before teardown.
        getEcn4Bootstrap().destroy();
    }

    /**
     * Expects the sort manager's getAll to return 13 sorters.
     */
    @Test
    public void testFindAllJobListSorter() {
        // given
        int extensionCount = 13;
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListSorter> jobListSortManager = ecn4Context.getExtensionManagerRegistry().getJobListSortManager();

        // when
        Collection<IJobListSorter> jobListSorters = jobListSortManager.getAll(ecn4Context);
        int size = jobListSorters.size();

        // then
        assertEquals(String.format("Did not find all JobList filters >%s<", jobListSorters), extensionCount, size);

        getEcn4Bootstrap().destroy();
    }

    /**
     * This is the sorter counterpart of the default filter test. The sorters package has its own
     * LoggingWrapper, a different class from the imported filters one, hence the fully qualified
     * name.
     */
    @Test
    public void testLoadDefaultJobListSorter() {
        // given
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListSorter> jobListSortManager = ecn4Context.getExtensionManagerRegistry().getJobListSortManager();

        // when
        IJobListSorter jobListSorter = jobListSortManager.getDefault(ecn4Context);

        // then
        assertNotNull("Joblist sorter >%s< doesn't exist", jobListSorter);
        assertEquals("did not find joblist sorter", com.talbero.ecn4.xmlrdt.impl.sorters.LoggingWrapper.class, jobListSorter.getClass());
        assertEquals("did not find joblist sorter", PriorityJobListSort.class, ((com.talbero.ecn4.xmlrdt.impl.sorters.LoggingWrapper) jobListSorter).getExtension().getClass());

        getEcn4Bootstrap().destroy();
    }

    /**
     * Unlike the filter tests, the sorter property is set before createEcn4Context, so the
     * assertion holds whether the manager reads it at creation or at lookup.
     */
    @Test
    public void testLoadDefaultJobListSorterFromProperty() {
        // given
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_SORTER", "com.talbero.ecn4.xmlrdt.impl.sorters.MockJobListSorterA");
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListSorter> jobListSortManager = ecn4Context.getExtensionManagerRegistry().getJobListSortManager();

        // when
        IJobListSorter jobListSort = jobListSortManager.getDefault(ecn4Context);

        // then
        assertNotNull("Joblist sorter >%s< doesn't exist", jobListSort);
        assertEquals("did not find joblist sorter", "Mock Joblist Sorter A", jobListSort.getName());
        // This relies on DEFAULT_JOBLIST_SORTER_ARGUMENT being unset.
        // testLoadDefaultJobListSorterWithArgument sets it and does not clear it.
        assertNull("did not find joblist sorter", jobListSort.getUserParameter());

        getEcn4Bootstrap().destroy();
    }

    @Test
    public void testLoadDefaultJobListSorterWithArgument() {
        // given
        String argument = "Argument";
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_SORTER", "com.talbero.ecn4.xmlrdt.impl.sorters.MockJobListSorterA");
        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_SORTER_ARGUMENT", argument);
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListSorter> jobListSortManager = ecn4Context.getExtensionManagerRegistry().getJobListSortManager();

        // when
        IJobListSorter jobListSorter = jobListSortManager.getDefault(ecn4Context);

        // then
        assertNotNull("Joblist sorter >%s< doesn't exist", jobListSorter);
        assertEquals("did not find joblist sorter", "Mock Joblist Sorter A", jobListSorter.getName());
        assertEquals("did not find joblist sorter", argument, jobListSorter.getUserParameter());

        getEcn4Bootstrap().destroy();
    }

    /**
     * This is a by-name lookup with a null-argument initializer, as for the mock filter. The
     * returned sorter is expected to report the same name it was looked up by.
     */
    @Test
    public void testLoadExternalMockJobListSorter() {
        // given
        String extensionName = "Mock Joblist Sorter A";
        Ecn4Context ecn4Context = createEcn4Context();
        assertNotNull(ecn4Context);
        IExtensionManager<IJobListSorter> jobListSortManager = ecn4Context.getExtensionManagerRegistry().getJobListSortManager();


        // when
        IJobListSorter jobListSorter = jobListSortManager.get(
                "Mock Joblist Sorter A",
                JobListSortManager.createInitializer(
                        null,
                        ecn4Context
                ),
                ecn4Context
        );

        // then
        assertNotNull("Joblist sorter doesn't exist", jobListSorter);
        assertEquals("did not find joblist sorter", "Mock Joblist Sorter A", jobListSorter.getName());

        getEcn4Bootstrap().destroy();
    }

    /**
     * The strategy property is set before the context is built. getAll is expected to return 5
     * strategies, and getDefault the mock named by the property. For strategies, getName is
     * expected to equal the fully qualified class name, unlike the display names of filters and
     * sorters.
     */
    @Test
    public void testLoadExternalMockQuayCraneMockQueuingStrategy() {
        // given
        String extensionName = "com.talbero.ecn4.equipment.EquipmentMockQueuingStrategyA";
        int extensionCount = 5;
        System.setProperty("com.talbero.ecn4.equipment.QUEUING_STRATEGY",
                "com.talbero.ecn4.equipment.EquipmentMockQueuingStrategyA");
        Ecn4Context ecn4Context = createEcn4Context();

        assertNotNull(ecn4Context);
        IExtensionManagerRegistry managerRegistry = ecn4Context.getExtensionManagerRegistry();
        IExtensionManager<IEquipmentQueuingStrategy> queuingStrategyManager = managerRegistry.getEquipmentQueuingStrategyManager();
        assertNotNull(queuingStrategyManager);

        // when
        Collection<IEquipmentQueuingStrategy> strategies = queuingStrategyManager.getAll(ecn4Context);

        // then
        assertNotNull("did not find external queuing strategies", strategies);
        assertEquals("did not load all external queuing strategies", 5, strategies.size());

        // and when
        IEquipmentQueuingStrategy equipmentQueuingStrategy = queuingStrategyManager.getDefault(ecn4Context);

        // and then
        assertEquals("should use mock 'EquipmentMockQueuingStrategyA' queuing strategy", "com.talbero.ecn4.equipment.EquipmentMockQueuingStrategyA", equipmentQueuingStrategy
                .getName());

        getEcn4Bootstrap().destroy();
    }

    /**
     * The execute body receives the template's bootstrap. The Che comes from that bootstrap's
     * context, while the sorter comes from a separate createEcn4Context call.
     */
    @Test
    public void testCheUserVisibleSortString() {

        // given
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                //execute
                Ecn4Context ecn4Context = createEcn4Context();
                assertNotNull(ecn4Context);
                IExtensionManager<IJobListSorter> jobListSortManager = ecn4Context.getExtensionManagerRegistry().getJobListSortManager();
                IJobListSorter jobListSorter = jobListSortManager.getDefault(ecn4Context);
                IEcn4Context context = inBootstrap.getContext();

                // The Che with natural key 720 must exist in the default test data. Its
                // user-visible sort string is expected to start empty and to read back exactly the
                // default sorter's name after being set.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        context);
                assertNotNull(che);
                CheECState ecState = che.getECState();

                // then
                String sortBefore = ecState.getCheUserVisibleSortString();
                assertEquals("", sortBefore);
                ecState.setCheUserVisibleSortString(jobListSorter.getName());

                // and when
                String sortAfter = ecState.getCheUserVisibleSortString();

                // then
                assertEquals(jobListSorter.getName(), sortAfter);

                // Destroys the suite's bootstrap from inside execute, before initAndExecute
                // returns.
                getEcn4Bootstrap().destroy();

            }
        };

        //execute
        template.initAndExecute();
    }

    /**
     * Creates sorters directly, without a manager or context. Each getName is expected to equal
     * the joblistSorters bundle entry for the current CheLocale, so renaming a key such as
     * name.movekind_Movetime in the bundle breaks the match.
     */
    @Test
    public void testSortStringResourceBundleLocal() {

        // given
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {


                //execute
                IJobListSorter joblistSorter = new PriorityJobListSort();
                assertEquals(ResourceBundleLoader.INSTANCE.getString(
                        "joblistSorters",
                        CheLocale.get(),
                        "name.priority"), joblistSorter.getName());

                IJobListSorter ppjoblistSorter = new PowPriorityJobListSort();
                assertEquals(ResourceBundleLoader.INSTANCE.getString(
                        "joblistSorters",
                        CheLocale.get(),
                        "name.powpriority"), ppjoblistSorter.getName());

                IJobListSorter mksJoblistSorter = new MoveKindSequenceJobListSort();
                assertEquals(ResourceBundleLoader.INSTANCE.getString(
                        "joblistSorters",
                        CheLocale.get(),
                        "name.movekind_sequence"), mksJoblistSorter.getName());

                IJobListSorter mkDTJoblistSorter = new MoveKindDispatchTimeJobListSort();
                assertEquals(ResourceBundleLoader.INSTANCE.getString(
                        "joblistSorters",
                        CheLocale.get(),
                        "name.movekind_dispatchtime"), mkDTJoblistSorter.getName());

                IJobListSorter mkMTJoblistSorter = new MoveKindMoveTimeJobListSort();
                assertEquals(ResourceBundleLoader.INSTANCE.getString(
                        "joblistSorters",
                        CheLocale.get(),
                        "name.movekind_Movetime"), mkMTJoblistSorter.getName());

            }
        };

        //execute
        template.initAndExecute();
    }
}
