/*
 * Checks the shared mapper logic of AbstractDomainObjectMapper through the Che and container
 * mappers of a cache booted by CacheTemplate: rejection of replicates on writes, filtering on the
 * parallel path, the relative speed of a lookup on a large container store, and filtering a store
 * whose map holds a null value. Each test wraps its body in an anonymous CacheTemplate started by
 * initAndExecute, and mapper calls run inside a write or read action whose ActionResult carries
 * the value back to the test.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.util.DoubleNotNullableValue;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.google.common.collect.Iterables.getLast;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.talbero.ecn4.mapper.api.Updater.ECN4;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;
import static junit.framework.TestCase.fail;

@Test(groups = {"core"})
public class AbstractDomainObjectMapperSaTestSuite extends Ecn4TestCase {
    
    // Checks that checkNotReplicate lets an original through but stops add, update and remove for
    // a replicate with an IllegalStateException before the store is touched.
    @Test
    public void testUpdateOfReplicate() {
        CacheTemplate template = new CacheTemplate() {
            
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                
                // A write action is used because add, update and remove each call
                // protectWriteAccess before anything else.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        IBundle<Che> bundle = context.getBundleManager().getBundleByDomainObjectClass(Che.class);
                        assertNotNull(bundle);
                        IDomainObjectMapper<Che> mapper = bundle.getMapper(context);
                        
                        // updating the original object is allowed
                        Che original = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                        try {
                            // update puts the original back into the store and fires an UPDATE
                            // event to the listeners.
                            mapper.update(original, ECN4);
                        } catch(IllegalStateException ignored) {
                            fail("should not throw exception, because update of original is allowed");
                        }
                        
                        Che replicate = (Che) original.replicate(1);
                        // The three calls below depend on isReplicate being true; otherwise
                        // checkNotReplicate would let them through.
                        assertTrue(replicate.isReplicate());
                        
                        try {
                            mapper.add(replicate, ECN4);
                            fail("should throw exception, because insert of replicate is not allowed");
                        } catch (IllegalStateException ise) {
                            // The message is built from the replicate's toLogString, so this
                            // assertion expects the replicate to log the same text as its
                            // original.
                            assertEquals("Cannot handle object replicate: " + original.toLogString(), ise.getMessage() );
                        }
                        
                        try {
                            mapper.update(replicate, ECN4);
                            fail("should throw exception, because update of replicate is not allowed");
                        } catch (IllegalStateException ise) {
                            assertEquals("Cannot handle object replicate: " + original.toLogString(), ise.getMessage() );
                        }
                        
                        try {
                            // remove runs checkNotReplicate before removing by key, so nothing
                            // leaves the store and no REMOVE event fires when this throws.
                            mapper.remove(replicate, ECN4);
                            fail("should throw exception, because delete of replicate is not allowed");
                        } catch (IllegalStateException ise) {
                            assertEquals("Cannot handle object replicate: " + original.toLogString(), ise.getMessage() );
                        }
                    }
                };
                ActionResult<Void> result = action.execute();
                // Lets an exception recorded in the action result fail the test.
                result.throwExceptionIfExists();
            }
        };
        
        template.initAndExecute();
    }
    
    @Test
    public void testParallelFilters() {
        // This is the key the mapper constructor reads for its parallel filter threshold, and it
        // is set before the template starts because the threshold is read once when a mapper is
        // built. If the setting is taken from this property, a threshold of 1 makes the check size
        // < threshold true only for an empty store, so getByFilter on the containers goes through
        // filterInParallel.
        System.setProperty("com.talbero.ecn4.PARALLEL_FILTER_THRESHOLD", "1");
        
        CacheTemplate template = new CacheTemplate() {
            
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                
                ActionResult<DoubleNotNullableValue<ContainerNaturalKey, ContainerNaturalKey>> filterResult =
                        new AbstractReadAction<DoubleNotNullableValue<ContainerNaturalKey, ContainerNaturalKey>>(inBootstrap.getContext()) {
                            
                            protected void run(ActionResult<DoubleNotNullableValue<ContainerNaturalKey, ContainerNaturalKey>> inResult) {
                                
                                IEcn4Context context = inBootstrap.getContext();

                                // Picks the last container that is neither delivered nor retired;
                                // getLast throws if the filter accepted none.
                                ContainerNaturalKey validCandidate = getLast(context.getContainerMapper().getByFilter(new IContainerFilter() {
                                    @Override
                                    public boolean accept(Container inCandidate) {
                                        // On the parallel path this call into the context may run
                                        // on fork-join worker threads rather than the caller's
                                        // thread.
                                        inCandidate.getActiveWorkInstruction(context);
                                        return !inCandidate.getWasDelivered() && !VisitState.VISIT_RETIRED.equals(inCandidate.getVisitStateEnum());
                                    }
                                })).getNaturalKey();

                                // Dropping the first character gives a partial key, for example
                                // SEMU10000217 becomes EMU10000217, from which the handler must
                                // find the same container.
                                List<Container> containersByPartialNaturalKey = new ContainerHandler(context)
                                        .getContainersByPartialNaturalKey(ContainerNaturalKey.get(validCandidate.value().substring(1)));
                                // getOnlyElement fails if the partial key matches no container or
                                // more than one.
                                ContainerNaturalKey foundNaturalKey = getOnlyElement(containersByPartialNaturalKey).getNaturalKey();

                                inResult.setResultValue(new DoubleNotNullableValue<>(validCandidate, foundNaturalKey));
                            }

                        }.execute();
                filterResult.throwExceptionIfExists();

                DoubleNotNullableValue<ContainerNaturalKey, ContainerNaturalKey> doubleNotNullableValue = filterResult.getResultValue();
                assert doubleNotNullableValue != null;
                // The candidate picked by the filter and the container found by partial key must
                // carry the same natural key.
                assertEquals(doubleNotNullableValue.getFirst(), doubleNotNullableValue.getSecond());
            }
        };
        
        template.initAndExecute();
    }

    // Fills the container store in two passes and times one natural key lookup after each,
    // expecting the lookup after the second, larger pass to take less than half the time.
    @Test
    public void testComparePerformanceBetweenParallelAndSequentialSearches() {
        CacheTemplate template = new CacheTemplate() {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // The first pass loops up to index 9999 and the second up to 10099, past the
                // mapper's default parallel threshold of 10000.
                populateDomainObjects(false, context);
                long totalSequentialExecutionTime = getTotalExecutionTime(context);

                populateDomainObjects(true, context);
                long totalParallelExecutionTime = getTotalExecutionTime(context);

                // getTotalExecutionTime returns 0 when the action gives no result, so this check
                // also fails a run where the lookup produced nothing.
                assertTrue(totalParallelExecutionTime != 0 && totalSequentialExecutionTime != 0);
                // For example, a time of 400000 ns after the second pass passes only if the time
                // after the first pass is above 800000 ns.
                assertTrue(" 2 x Total Parallel Execution time in nanos " + totalParallelExecutionTime   + " is still less than Total Sequential Execution Time " + totalSequentialExecutionTime,
                        (2 * totalParallelExecutionTime) < totalSequentialExecutionTime);
            }

            private void populateDomainObjects(boolean inIsParallel,
                                               @NotNull IEcn4Context inContext) {

                final IContainerMapper containerMapper = inContext.getContainerMapper();
                Long existingCount = new AbstractReadAction<Long>(inContext) {
                    @Override
                    protected void run(ActionResult<Long> inResult) {
                        inResult.setResultValue((long) containerMapper.getAll().size());
                    }
                }.execute().getResultValue();

                // Starting at the current container count makes the loop skip that many indices;
                // with 300 existing containers the first pass runs i from 300 to 9999.
                int startingValue = existingCount == null ? 0 : existingCount.intValue();

                for (int i = startingValue; i < (inIsParallel ? 10000+100 : 10000); i++) {
                    // Each container gets key 500 + i and natural key SEMU followed by 10000000 +
                    // i, so i = 217 yields SEMU10000217, the container timed below.
                    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, 500 + i, ContainerNaturalKey.get("SEMU" + (10000000 + i)), XpsLogicalBlockPurpose.CITC.getName());
                }


            }

            private long getTotalExecutionTime(@NotNull IEcn4Context inContext) {

                AbstractAction<DoubleValue<Container, Long>> action =
                        new AbstractReadAction<DoubleValue<Container, Long>>(inContext) {

                            @Override
                            protected void run(ActionResult<DoubleValue<Container, Long>> inResult) {
                                // Only the lookup is timed, not the action setup or the replicate
                                // built afterward.
                                long startingTimeInNanos = System.nanoTime();

                                Container container = DomainObjectHandlerTestUtil.
                                                    getDomainObjectByNaturalKey(ContainerNaturalKey.get("SEMU10000217"),inContext);
                                // Elapsed time is measured in nanoseconds, so even a very fast
                                // lookup gives a non-zero value.
                                long endTime = System.nanoTime() - startingTimeInNanos;

                                inResult.setResultValue(new DoubleValue<Container, Long>(DomainObjectHandler.replicate(container, 0), endTime));
                            }
                };

                ActionResult<DoubleValue<Container, Long>> actionResult = action.execute();
                DoubleValue<Container, Long> resultValue = actionResult.getResultValue();

                if (resultValue == null) {
                    return 0;
                }
                Container container = resultValue.getFirst();

                // Fails the test if the natural key lookup found no container.
                assertNotNull(container);

                Long totalTime = resultValue.getSecond();
                return totalTime != null ? totalTime : 0;
            }

        };

        template.initAndExecute();
    }

    // Checks that getByFilter passes null values from the store map to the filter and counts them,
    // reaching the container mapper's store map by reflection.
    @Test
    public void testDomainObjectFilterWithNullObjectInMapper() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IllegalAccessException {

                IEcn4Context context = inBootstrap.getContext();
                IContainerMapper containerMapper = context.getContainerMapper();

                // The field is private in AbstractDomainObjectMapper, so it is read by reflection
                // and made accessible first.
                Field domainObjectStoreField = com.talbero.ecn4.util.Ecn4Util.findField(ContainerMapper.class, "_domainObjectStore");
                domainObjectStoreField.setAccessible(true);
                MemoryDomainObjectStore domainObjectStore = (MemoryDomainObjectStore) domainObjectStoreField.get(containerMapper);

                Field domainObjectsField = com.talbero.ecn4.util.Ecn4Util.findField(MemoryDomainObjectStore.class, "_domainObjects");
                domainObjectsField.setAccessible(true);
                Map<Long, Container> containers = (Map<Long, Container>) domainObjectsField.get(domainObjectStore);

                Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
                // The three puts under the null key leave it mapped to the container, since each
                // put replaces the previous value; this needs a map that accepts a null key.
                containers.put(null, container);
                containers.put(null, null);
                containers.put(null, container);
                // Key 2L now maps to null, the only null value added here, which is why exactly
                // one accepted candidate is expected below.
                containers.put(2L, null);

                Long result = new AbstractReadAction<Long>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Long> inResult) {
                        inResult.setResultValue((long)containerMapper.getByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                // Accepts only null candidates, so each null value in the store
                                // counts once in the result size, on both the sequential and the
                                // parallel path.
                                return null == inCandidate;
                            }
                        }).size());
                    }

                }.execute().getResultValue();

                assertTrue(result != null);
                assertTrue(1 == result);
            }
        };

        template.initAndExecute();
    }
}
