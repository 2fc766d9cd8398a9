/*
 * Checks that a positionable domain object, either a container or a work instruction, stays
 * correctly indexed in the storage index while its component record and its own record are
 * inserted and removed through the mock data source. Each test inserts the component and the main
 * XpsObjects under NEW_KEY and waits on the domain model. It then fetches the domain object and
 * its bundle and passes both to playWithPositionableComponentParent. That helper drives mock
 * inserts and removes, with a CacheHelper.sleep(1) pause after each batch, and reads the storage
 * index back, checking instance identity and location fields with assertEqualPositionables.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.cache.impl.DomainModelDataSourceListenerSaTestSuite;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.CacheHelper;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class StorageIndexDomainModelListenerSaTestSuite extends Ecn4TestCase {

    /**
     * Both XpsObjects of a test are created with this same key, so the component and its
     * positionable share it; the helper later finds the component by the positionable's own key.
     */
    private static final long NEW_KEY = 99999L;


    @BeforeMethod
    protected void setUp() throws Exception {
        // Runs the Ecn4TestCase base set-up before every test method.
        super.setUp();
    }


    @Test(groups = "stable")
    public void testUpdatesToStorageIndexUponContainerChangesInObjCache() {

        // The test body lives in execute, which receives the bootstrap whose context and data
        // source are used throughout.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();

                // give a container, let's mock insert the XpsObject representation of the container's CP *first*
                final XpsObject xpsCP = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                // and then insert the XpsObject representation of the container itself
                final XpsObject xspC = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                // The container object is passed both before and after its position record. Once
                // this returns, the container is expected to be findable under NEW_KEY, which the
                // lookup and assertNotNull below check.
                DomainModelDataSourceListenerSaTestSuite.putAndWaitOnDomainModel(inBootstrap, xspC, xpsCP, xspC);

                // The bundle gives the helper both the container factory and, through
                // getComponentBundle, the factory of the component type.
                IBundle<Container> bundle = context.getBundleManager().getBundleByDomainObjectClass(Container.class);

                final Container aContainer = DomainObjectHandlerTestUtil.getDomainObjectByKey(Container.class, NEW_KEY,
                        context);
                assertNotNull(aContainer);

                playWithPositionableComponentParent(inBootstrap, bundle, aContainer);
            }
        };
        template.initAndExecute();
    }

    @Test(groups = "stable")
    public void testUpdatesToStorageIndexUponWorkInstructionChangesInObjCache() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();

                // given a work instruction, let's mock insert the XpsObject representation of the work instruction's
                // work execution *first*
                final XpsObject xpsWE = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                // and then insert the XpsObject representation of the work instruction itself
                final XpsObject xspWI = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY);
                // Same pattern as the container test, with the work instruction passed on both
                // sides of its work execution record.
                DomainModelDataSourceListenerSaTestSuite.putAndWaitOnDomainModel(inBootstrap, xspWI, xpsWE, xspWI);

                IBundle<WorkInstruction> bundle = context.getBundleManager().getBundleByDomainObjectClass(
                        WorkInstruction.class);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, NEW_KEY, context);
                assertNotNull(workInstruction);

                playWithPositionableComponentParent(inBootstrap, bundle, workInstruction);
            }
        };
        template.initAndExecute();
    }

    /**
     * Works for any IPositionable whose bundle has a component bundle. The data source must be a
     * MuleTestDataSource, otherwise the cast throws ClassCastException. The helper has three
     * phases: re-insert only the component, remove both records, then insert both again.
     */
    private <P extends IPositionable> void playWithPositionableComponentParent(
            @NotNull Ecn4Bootstrap inBootstrap, @NotNull IBundle<P> inBundle, @NotNull P inPositionable) {

        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
        IEcn4Context context = inBootstrap.getContext();

        IDomainObjectFactory<P> factory = inBundle.getFactory();
        // Unchecked cast so that asXpsObject accepts the component object, which is looked up by
        // the component class and the positionable's key.
        IDomainObjectFactory<IDomainObject> componentFactory = (IDomainObjectFactory<IDomainObject>) inBundle.getComponentBundle().getFactory();
        IDomainObject componentObject = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                componentFactory.getDomainObjectClass(), inPositionable.getKey(), context);

        // The current objects are turned back into XpsObjects so the same records can be fed to
        // mockInsert and mockRemove.
        XpsObject newXpsObject = factory.asXpsObject(inPositionable);
        XpsObject newComponentXpsObject = componentFactory.asXpsObject(componentObject);

        // re-inserting the component domain object shouldn't affect any existing positionable

        dataSource.mockInsert(newComponentXpsObject);
        CacheHelper.sleep(1);

        IPositionable updatedPositionable = DomainObjectHandlerTestUtil.getPositionableByKeyFromStorageIndex(
                inPositionable.getKey(), context);
        assertNotNull(updatedPositionable);
        // Re-inserting only the component must leave the very same positionable instance in the
        // storage index, not merely an equal copy.
        assertSame(inPositionable, updatedPositionable);
        assertEqualPositionables(inPositionable, updatedPositionable);

        // remove both the component and the positionable, then insert them again

        dataSource.mockRemove(newComponentXpsObject);
        dataSource.mockRemove(newXpsObject);
        CacheHelper.sleep(1);

        // The result after removal is read but not checked, so only a throwing lookup would fail
        // here.
        DomainObjectHandlerTestUtil.getPositionableByKeyFromStorageIndex(inPositionable.getKey(), context);

        // Re-inserted in the reverse order of the removal: positionable first, then its component.
        dataSource.mockInsert(newXpsObject);
        dataSource.mockInsert(newComponentXpsObject);
        CacheHelper.sleep(1);

        IDomainObject insertedDomainObject = DomainObjectHandlerTestUtil.getDomainObjectByKey(factory.getDomainObjectClass(),
                inPositionable.getKey(), context);
        assertNotNull(insertedDomainObject);
        IPositionable addedPositionable = DomainObjectHandlerTestUtil.getPositionableByKeyFromStorageIndex(
                inPositionable.getKey(), context);
        assertNotNull(addedPositionable);
        // After a full remove and insert, the index holds a new instance that must still match the
        // original in key and location fields.
        assertNotSame(inPositionable, addedPositionable);
        assertEqualPositionables(inPositionable, addedPositionable);
    }



    /**
     * Compares the key, location id, orientation, slot and type; identity is checked separately by
     * the callers.
     */
    private static void assertEqualPositionables(IPositionable inExpected, IPositionable inResult) {
        assertEquals(inExpected.getKey(), inResult.getKey());
        assertEquals(inExpected.getLocId(), inResult.getLocId());
        assertEquals(inExpected.getLocOrientation(), inResult.getLocOrientation());
        assertEquals(inExpected.getLocSlot(), inResult.getLocSlot());
        assertEquals(inExpected.getLocType(), inResult.getLocType());
    }
}
