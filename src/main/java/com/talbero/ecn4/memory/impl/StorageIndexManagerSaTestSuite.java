/*
 * Tests how the context's storage index manager handles its yard model. Each test runs its body
 * inside an AbstractWriteAction within a CacheTemplate, then calls throwExceptionIfExists on the
 * ActionResult. StorageIndexManager.setYardModel checks write access through its protector
 * delegate, and the tests call it from inside that write action. One test checks that a yard model
 * is present after start-up, that it can be cleared to null, and that getYardModel returns what
 * was last set. The other checks that each setYardModel call, even with the same instance or with
 * null, replaces the storage index with a new object.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class StorageIndexManagerSaTestSuite extends Ecn4TestCase {

    @Test
    public void testYardModelAvailability() {

        CacheTemplate template = new CacheTemplate() {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        // given the storage index manager
                        IEcn4Context context = inBootstrap.getContext();
                        IStorageIndexManager storageIndexManager = context.getStorageIndexManager();

                        // when fetch the yard model applied
                        IXpsYardModel xpsYardModel = storageIndexManager.getYardModel();
                        // Precondition: the default CacheTemplate start-up must already have built
                        // a yard model from the cached yard file.
                        assertNotNull("a yard model must have been created based on the yard file in the cache", xpsYardModel);

                        // when applying null yard model
                        storageIndexManager.setYardModel(null);
                        xpsYardModel = storageIndexManager.getYardModel();
                        assertNull("yard model must be null after feeding the storage index manager a null yard model", xpsYardModel);

                        // and when setting the same instance again
                        storageIndexManager.setYardModel(xpsYardModel);

                        // then the same instance is returned
                        assertSame("the yard model set must be the same instance returned when getting it",
                                storageIndexManager.getYardModel(), xpsYardModel);
                    }
                };
                // Runs the body as a write action; throwExceptionIfExists rethrows whatever the
                // result captured.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testSetYardModelCreatesNewStorageIndex() {

        CacheTemplate template = new CacheTemplate() {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        // given the storage index manager
                        IEcn4Context context = inBootstrap.getContext();
                        IStorageIndexManager storageIndexManager = context.getStorageIndexManager();

                        // when fetching the yard model applied
                        IXpsYardModel originalYardModel = storageIndexManager.getYardModel();
                        // Captured before the reset so its identity can be compared with the index
                        // that follows.
                        IStorageIndex originalStorageIndex = storageIndexManager.getStorageIndex();

                        assertNotNull(originalYardModel);
                        assertNotNull("a storage index must have been created based on the applied yard model",
                                originalStorageIndex);

                        // and when applying the same instance once more
                        storageIndexManager.setYardModel(originalYardModel);

                        // then a new storage index has been created

                        IXpsYardModel updatedYardModel = storageIndexManager.getYardModel();
                        IStorageIndex updatedStorageIndex = storageIndexManager.getStorageIndex();

                        assertNotNull(updatedYardModel);
                        assertNotNull(updatedStorageIndex);
                        assertNotSame("storage index must be a new instance after a yard model has been set", originalStorageIndex,
                                updatedStorageIndex);

                        // and when setting the yard model to null
                        storageIndexManager.setYardModel(null);

                        // then our getter returns a null yard model
                        assertNull(storageIndexManager.getYardModel());

                        // and once more the storage index is a *new* storage index
                        assertNotNull("the storage index must not be null even when the applied yard model is null",
                                storageIndexManager.getStorageIndex());
                        // Setting null also goes through the constructor, so the index is non-null
                        // yet a different object from updatedStorageIndex.
                        assertNotSame("storage index must be a new instance even after applying a null yard model",
                                updatedStorageIndex, storageIndexManager.getStorageIndex());
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }
}
