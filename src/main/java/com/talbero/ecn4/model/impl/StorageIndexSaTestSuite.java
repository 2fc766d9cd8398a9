/*
 * Exercises StorageIndex, which groups positionables into storages keyed by the yard bin their
 * slot names, along with its static helpers that split a slot string into bin and tier names. Most
 * tests get a yard model through a CacheTemplate and build a fresh StorageIndex on it. They
 * register EasyMock positionables made by createPositionable, then check getStorages, getStorage
 * by slot name and by bin, and the positionables each storage holds. Other cases cover an index
 * with no yard model, unknown and null slots, removal of empty storages, and an AccessProtector
 * that allows calls only inside read or write actions.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.AccessProtector;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.util.StopWatch;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation puts the tests here in the "core" group and, under TestNG's
 * class-level rule, makes the public methods tests; createPositionable is package-private and so
 * is not run as one.
 */
@Test(groups = "core")
public class StorageIndexSaTestSuite extends Ecn4TestCase {

    /**
     * With no yard model, the index must accept a registration yet expose no storages at all.
     */
    @Test
    public void testNullYardModel() {
        StorageIndex storageIndex = new StorageIndex(null);
        //Register a random positionable
        IPositionable    validPositionable = createPositionable(UNKNOWN_SLOT, 1L);
        // Registering must not throw, even though there is no model to resolve the slot against.
        storageIndex.register(validPositionable);

        //list of storages must still be empty
        final List<IStorage> storages = storageIndex.getStorages();
        assertEquals("null yard model must never contain storages", 0, storages.size());
        //even after registering a positionable, still the storage must be null
        assertNull("null yard model must never return a storage (slot)", storageIndex.getStorage(UNKNOWN_SLOT));
        // UNKNOWN_BIN is a non-null stub bin that was never registered, so the bin overload of
        // getStorage is probed with a real argument as well.
        assertNull("null yard model must never return a storage (bin)", storageIndex.getStorage(UNKNOWN_BIN));
    }

    /**
     * Covers four lookup cases: a real bin, an unknown slot, a null slot looked up by slot, and a
     * null slot looked up by bin. Each case uses a fresh index so that earlier registrations
     * cannot leak into the next count.
     */
    @Test
    public void testGetStorage() {
        // The test body runs inside execute, which receives the bootstrap whose context yields the
        // yard model; the template runs it only when initAndExecute is called at the end.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                //initialize
                IXpsYardModel originalYardModel = DomainObjectHandlerTestUtil.getYardModel(inBootstrap.getContext());
                TestCase.assertNotNull(originalYardModel);
                StorageIndex storageIndex = new StorageIndex(originalYardModel);
                //prepare two unique bins
                List<String> binNames = new ArrayList<String>(originalYardModel.getAllBinNames());
                String validBinNameA = binNames.get(0);
                String validBinNameB = binNames.get(1);
                //register a known bin's positionable
                IPositionable validPositionable = createPositionable(validBinNameA, 1L);
                storageIndex.register(validPositionable);
                //list of 1 storage
                final List<IStorage> storages = storageIndex.getStorages();
                // One registration in one bin yields exactly one storage.
                TestCase.assertEquals(1, storages.size());
                //validBinNameA must return a storage
                IStorage registeredStorage = storageIndex.getStorage(validBinNameA);
                TestCase.assertNotNull("must find storage for registered positionable in known slot", registeredStorage);
                //validBinNameB must not return any storage because no positionable is registered there
                IStorage unregisteredStorage = storageIndex.getStorage(validBinNameB);
                // Storages exist only for bins that hold a registered positionable, so a known but
                // empty bin yields null rather than an empty storage.
                TestCase.assertNull("must not find storage for known slot with no registered positionable in it", unregisteredStorage);

                //new instance to get a clean slate
                storageIndex = new StorageIndex(originalYardModel);
                //register an unknown bin's positionable
                final IPositionable unknownPositionable = createPositionable(UNKNOWN_SLOT, 1L);
                // A slot the model does not know still gets its own storage, found again by the
                // same slot string.
                storageIndex.register(unknownPositionable);
                //list of 1 storage
                final List<IStorage> storages1 = storageIndex.getStorages();
                TestCase.assertEquals(1, storages1.size());
                //UNKNOWN_SLOT must return a storage
                IStorage storage = storageIndex.getStorage(UNKNOWN_SLOT);
                TestCase.assertNotNull("must find storage for registered positionables in unknown slot", storage);
                //unknown.unregistered.slot must not return any storage because no positionable is registered there
                IStorage unregisteredStorage1 = storageIndex.getStorage("unknown.unregistered.slot");
                TestCase.assertNull("must not find storage for unknown slot with no registered positionables in it", unregisteredStorage1);
                //null slot must never return a storage
                IStorage nullStorage = storageIndex.getStorage(NULL_SLOT);
                TestCase.assertNull("must never find storage for null slot", nullStorage);

                //new instance to get a clean slate
                storageIndex = new StorageIndex(originalYardModel);
                //register a null-slot positionable
                IPositionable nullPositionable = createPositionable(NULL_SLOT, 1L);
                storageIndex.register(nullPositionable);
                final List<IStorage> storages2 = storageIndex.getStorages();
                // A null-slot positionable still counts as one storage, yet the next lookup shows
                // that it cannot be reached by slot; only getStorages exposes it.
                TestCase.assertEquals(1, storages2.size());
                IStorage nullStorage1 = storageIndex.getStorage(NULL_SLOT);
                TestCase.assertNull("null slots must always return a null storage", nullStorage1);

                //new instance to get a clean slate
                storageIndex = new StorageIndex(originalYardModel);
                //register a null-slot positionable, then look up the null bin
                nullPositionable = createPositionable(NULL_SLOT, 1L);
                storageIndex.register(nullPositionable);
                final List<IStorage> storages3 = storageIndex.getStorages();
                TestCase.assertEquals(1, storages3.size());
                // NULL_BIN is typed as a bin, so this probes the bin overload; even with a
                // null-slot storage present, a null bin finds nothing.
                IStorage nullStorage2 = storageIndex.getStorage(NULL_BIN);
                TestCase.assertNull("null bin must always return a null storage", nullStorage2);
            }
        };
        template.initAndExecute();
    }

    /**
     * Checks grouping: two positionables in one bin share a storage, and a third in another bin
     * gets its own. The same pooling holds for unknown and null slots, whose storages are backed
     * by a bin that is not a block, section or stack.
     */
    @Test
    public void testRegister() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                //initialize
                IXpsYardModel originalYardModel = DomainObjectHandlerTestUtil.getYardModel(inBootstrap.getContext());
                TestCase.assertNotNull(originalYardModel);
                StorageIndex storageIndex = new StorageIndex(originalYardModel);
                //prepare two unique bins
                List<String> binNames = new ArrayList<String>(originalYardModel.getAllBinNames());
                String validBinNameA = binNames.get(0);
                String validBinNameB = binNames.get(1);

                //register positionables to validBinNameA and validBinNameB
                IPositionable validPositionableAA = createPositionable(validBinNameA, 1L);
                IPositionable validPositionableAB = createPositionable(validBinNameA, 2L);
                IPositionable validPositionableB = createPositionable(validBinNameB, 3L);
                // Keys 1 and 2 both name bin A and key 3 names bin B, so the expected result is
                // two storages holding two members and one member.
                storageIndex.register(validPositionableAA);
                storageIndex.register(validPositionableAB);
                storageIndex.register(validPositionableB);
                //list of 2 storages
                final List<IStorage> storages = storageIndex.getStorages();
                TestCase.assertEquals(2, storages.size());

                //validBinNameA must return a storage with 2 positionables
                IStorage storageA = storageIndex.getStorage(validBinNameA);
                //validBinNameB must return a storage with 1 positionables
                IStorage storageB = storageIndex.getStorage(validBinNameB);
                //both must not be null
                TestCase.assertNotNull(storageA);
                TestCase.assertNotNull(storageB);
                //both storages must be in the storage list
                TestCase.assertTrue(storages.contains(storageA));
                TestCase.assertTrue(storages.contains(storageB));
                //verify contents
                TestCase.assertEquals(2, storageA.getPositionables().size());
                TestCase.assertTrue(storageA.getPositionables().contains(validPositionableAA));
                TestCase.assertTrue(storageA.getPositionables().contains(validPositionableAB));
                TestCase.assertEquals(1, storageB.getPositionables().size());
                TestCase.assertTrue(storageB.getPositionables().contains(validPositionableB));
                //bin must be a block bin, section bin or stack bin
                IXpsYardBin binB = storageB.getBin();
                // A bin name taken from the model resolves to one of the model's real bin kinds.
                TestCase.assertTrue(binB instanceof IXpsYardBlock || binB instanceof IXpsYardSection || binB instanceof IXpsYardStack);

                //new instance to get a clean slate
                storageIndex = new StorageIndex(originalYardModel);
                //register positionables with the same UNKNOWN slot
                IPositionable unknownPositionableA = createPositionable(UNKNOWN_SLOT, 1L);
                IPositionable unknownPositionableB = createPositionable(UNKNOWN_SLOT, 2L);
                storageIndex.register(unknownPositionableA);
                storageIndex.register(unknownPositionableB);
                //list of 1 storages
                final List<IStorage> storages1 = storageIndex.getStorages();
                // Both unknown-slot positionables land in a single storage.
                TestCase.assertEquals(1, storages1.size());

                //UNKNOWN_SLOT must return a storage with 2 positionables
                IStorage storage = storageIndex.getStorage(UNKNOWN_SLOT);
                TestCase.assertNotNull(storage);
                // assertSame requires the list entry and the slot lookup to be the very same
                // object, not merely equal ones.
                TestCase.assertSame(storages1.get(0), storage);
                //verify content
                TestCase.assertEquals(2, storage.getPositionables().size());
                TestCase.assertTrue(storage.getPositionables().contains(unknownPositionableA));
                TestCase.assertTrue(storage.getPositionables().contains(unknownPositionableB));
                //bin must NOT be a block bin, section bin or stack bin
                IXpsYardBin binB1 = storage.getBin();
                // The unknown slot is backed by a bin outside the model's block, section and stack
                // kinds.
                TestCase.assertFalse(binB1 instanceof IXpsYardBlock || binB1 instanceof IXpsYardSection || binB1 instanceof IXpsYardStack);

                //new instance to get a clean slate
                storageIndex = new StorageIndex(originalYardModel);
                //register positionables with the NULL slot
                IPositionable nullPositionableA = createPositionable(NULL_SLOT, 1L);
                IPositionable nullPositionableB = createPositionable(NULL_SLOT, 2L);
                storageIndex.register(nullPositionableA);
                storageIndex.register(nullPositionableB);
                final List<IStorage> storages2 = storageIndex.getStorages();
                // Null-slot positionables are likewise pooled into a single storage.
                TestCase.assertEquals(1, storages2.size());

                //NULL_SLOT must not return a storage
                IStorage storage1 = storageIndex.getStorage(NULL_SLOT);
                TestCase.assertNull("null slots must always return a null storage", storage1);
                //content must still have been registered
                TestCase.assertTrue(storages2.get(0).getPositionables().contains(nullPositionableA));
                TestCase.assertTrue(storages2.get(0).getPositionables().contains(nullPositionableB));
                //bin must NOT be a block bin, section bin or stack bin
                IXpsYardBin binB2 = storages2.get(0).getBin();
                TestCase.assertFalse(binB2 instanceof IXpsYardBlock || binB2 instanceof IXpsYardSection || binB2 instanceof IXpsYardStack);
            }
        };
        template.initAndExecute();
    }

    /**
     * Follows one storage through its lifetime: it persists while any positionable remains and
     * disappears from both the list and lookups once the last one is unregistered. Unregistering
     * an already removed positionable must not raise an error.
     */
    @Test
    public void testUnregister() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                //initialize storage index
                IXpsYardModel originalYardModel = DomainObjectHandlerTestUtil.getYardModel(inBootstrap.getContext());
                TestCase.assertNotNull(originalYardModel);
                StorageIndex storageIndex = new StorageIndex(originalYardModel);
                //prepare a unique bin
                List<String> binNames = new ArrayList<String>(originalYardModel.getAllBinNames());
                String validBinNameA = binNames.get(0);

                //register two objects to the storage with the same BinName
                IPositionable validPositionableAA = createPositionable(validBinNameA, 1L);
                IPositionable validPositionableAB = createPositionable(validBinNameA, 2L);
                storageIndex.register(validPositionableAA);
                storageIndex.register(validPositionableAB);
                //verify list of one storage
                final List<IStorage> storages = storageIndex.getStorages();
                TestCase.assertEquals(1, storages.size());
                IStorage storageTwoPos = storageIndex.getStorage(validBinNameA);
                TestCase.assertNotNull(storageTwoPos);
                TestCase.assertTrue(storages.contains(storageTwoPos));
                //verify storage contents before unregistering
                TestCase.assertEquals(2, storageTwoPos.getPositionables().size());
                TestCase.assertTrue(storageTwoPos.getPositionables().contains(validPositionableAA));
                TestCase.assertTrue(storageTwoPos.getPositionables().contains(validPositionableAB));

                //unregister my original AA
                storageIndex.unregister(validPositionableAA);
                //list of 1 storage
                final List<IStorage> storages1 = storageIndex.getStorages();
                // Removing one of two members keeps the storage in the list.
                TestCase.assertEquals(1, storages1.size());

                //storage must still exist w/ 1 positionable remaining
                IStorage storageOnePos = storageIndex.getStorage(validBinNameA);
                TestCase.assertNotNull(storageOnePos);
                TestCase.assertTrue(storages1.contains(storageOnePos));
                //verify content
                TestCase.assertEquals(1, storageOnePos.getPositionables().size());
                // Only AB may remain; AA must be gone.
                TestCase.assertTrue(storageOnePos.getPositionables().contains(validPositionableAB));

                //unregister my original AB
                storageIndex.unregister(validPositionableAB);
                //list of no storage
                final List<IStorage> storages2 = storageIndex.getStorages();
                // With its last member gone, the storage is dropped from the list instead of being
                // kept empty.
                TestCase.assertEquals(0, storages2.size());
                //storage must be gone once no positionable remains
                IStorage nullStorage = storageIndex.getStorage(validBinNameA);
                TestCase.assertNull(nullStorage);

                //unregister the same positionable twice, we should not get any exception here
                storageIndex.unregister(validPositionableAB);
            }
        };
        template.initAndExecute();
    }

    /**
     * Times building, registering and unregistering a batch of positionables for each size in
     * testSizes, with each size run in its own CacheTemplate. Only the timings are logged; nothing
     * is asserted beyond the model being present.
     */
    @Test
    public void testMultiplePositionable() {
        // Each entry is a batch size; the single value 1 creates one positionable.
        final int[] testSizes = {1};
        // testSize is captured by the anonymous template, which requires a final or effectively
        // final variable, as this loop variable is.
        for (final int testSize : testSizes) {
            CacheTemplate template = new CacheTemplate() {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                    // Each start names a phase and each stop ends it, so the three phases are
                    // timed separately and printed together by toString.
                    StopWatch stopWatch = new StopWatch("insert " + testSize + " unit");
                    stopWatch.start("createData");
                    IXpsYardModel originalYardModel = DomainObjectHandlerTestUtil.getYardModel(inBootstrap.getContext());
                    TestCase.assertNotNull(originalYardModel);
                    StorageIndex storageIndex = new StorageIndex(originalYardModel);
                    //collect all bin names
                    List<String> binNames = new ArrayList<String>(originalYardModel.getAllBinNames());
                    //prepare one positionable per key, spread over the bins
                    List<IPositionable> allPositionables = new ArrayList<IPositionable>();
                    // Keys run from NEW_KEY up to, but not including, NEW_KEY + testSize, so
                    // exactly testSize keys are made.
                    for (long newKey = NEW_KEY; newKey < (NEW_KEY + testSize); newKey++) {
                        // The key modulo the bin count picks a bin, spreading consecutive keys
                        // round-robin over the model. For example, with 4 bin names, key 99999
                        // maps to index 3 and key 100000 to index 0. The remainder is always below
                        // the list size, so the int cast stays in range.
                        allPositionables.add(createPositionable(binNames.get(
                                (int) (newKey % binNames.size()))
                                , newKey
                        ));
                    }
                    stopWatch.stop();
                    stopWatch.start("register");
                    //register all positionables
                    for (IPositionable pos : allPositionables) {
                        storageIndex.register(pos);
                    }
                    stopWatch.stop();
                    stopWatch.start("unregister");
                    //unregister all positionables
                    for (IPositionable pos : allPositionables) {
                        storageIndex.unregister(pos);
                    }
                    stopWatch.stop();
                    // Fatal is log4j's highest level, so the timings print unless logging is
                    // switched off.
                    LOGGER.fatal(stopWatch.toString());
                }
            };
            template.initAndExecute();
        }
    }

    /**
     * Compares an index built without a protector with one built with an AccessProtector on the
     * same context. The plain index answers every call anywhere. The protected one must throw on
     * each getter and mutator when no action is running, and must accept a registration inside a
     * write action.
     */
    @Test
    public void testReadWriteAccess() {
        Ecn4Context context = createEcn4Context();
        // Both positionables have null slots, matching the null yard model given to both indexes.
        final IPositionable positionable1 = createPositionable(NULL_SLOT, 1L);
        final IPositionable positionable2 = createPositionable(NULL_SLOT, 2L);

        // without protector
        StorageIndex storageIndex = new StorageIndex(null);
        // with protector
        AccessProtector protector = new AccessProtector(context);
        final StorageIndex protectedIndex = new StorageIndex(null, protector);

        // traditional method calls should execute with no error.

        storageIndex.getStorage(NULL_SLOT);
        storageIndex.getStorage(NULL_BIN);
        storageIndex.getStorages();

        // Outside any action, the plain index accepts clearing, registering and unregistering.
        storageIndex.clearStorages();
        storageIndex.register(positionable1);
        storageIndex.unregister(positionable1);

        // calling protected methods outside transactions should fail, due to lack of transaction.

        try {
            // Each protected call sits in its own try so that every method is checked separately;
            // reaching fail() means the call returned without throwing.
            protectedIndex.getStorage(NULL_SLOT);
            fail();
        } catch (Exception e) {
            // ignore
        }

        try {
            protectedIndex.getStorages();
            fail();
        } catch (Exception e) {
            // ignore
        }

        try {
            protectedIndex.clearStorages();
            fail();
        } catch (Exception e) {
            // ignore
        }

        try {
            protectedIndex.register(positionable2);
            fail();
        } catch (Exception e) {
            // ignore
        }

        try {
            protectedIndex.unregister(positionable2);
            fail();
        } catch (Exception e) {
            // ignore
        }

        // writable transactions should allow all mutations.

        new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // Inside a write action, the same register call that threw above must succeed on
                // the protected index.
                protectedIndex.register(positionable2);
            }
        }.execute().throwExceptionIfExists();

        // read-only transactions should allow all getters.

        AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // This read action calls the getters on the unprotected index, which the earlier
                // calls showed also work outside any action.
                storageIndex.getStorage(NULL_SLOT);
                storageIndex.getStorages();
            }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();

        // writable transactions should allow mutations on the unprotected index as well.

        action = new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // In this write action, the unprotected index is cleared, then a positionable is
                // added and removed again.
                storageIndex.clearStorages();
                storageIndex.register(positionable2);
                storageIndex.unregister(positionable2);
            }
        };
        result = action.execute();
        result.throwExceptionIfExists();
    }

    /**
     * The expected values define the slot grammar. A last segment of one or two characters after a
     * dot or dash is a tier and is dropped, while separators between the other segments are
     * removed and the parts joined. For example, "XYZ.123.12" loses tier "12" and becomes
     * "XYZ123", while "XYZ.123" keeps "123" because three characters are not taken as a tier.
     */
    @Test
    public void testGetBinNameForSlot() {
        assertNull(StorageIndex.getBinNameForSlot(null));
        assertEquals("XYZ", StorageIndex.getBinNameForSlot("XYZ"));
        assertEquals("XYZ", StorageIndex.getBinNameForSlot("XYZ.1"));
        // A dash works the same way as a dot.
        assertEquals("XYZ", StorageIndex.getBinNameForSlot("XYZ-1"));
        assertEquals("XYZ", StorageIndex.getBinNameForSlot("XYZ.12"));
        assertEquals("XYZ", StorageIndex.getBinNameForSlot("XYZ-12"));
        assertEquals("XYZ123", StorageIndex.getBinNameForSlot("XYZ.123"));
        assertEquals("XYZ123", StorageIndex.getBinNameForSlot("XYZ-123"));
        assertEquals("XYZ123", StorageIndex.getBinNameForSlot("XYZ.123.12"));
        // The tier "12" is dropped, and the three remaining parts are joined without separators.
        assertEquals("XYZ123123", StorageIndex.getBinNameForSlot("XYZ.123.123.12"));
    }

    /**
     * The tier is the trailing one- or two-character segment after a dot or dash. A slot with no
     * separator, or one whose last segment has three characters, has no tier and yields null.
     */
    @Test
    public void testGetTierNameForSlot() {
        assertNull(StorageIndex.getTierNameForSlot(null));
        assertNull(StorageIndex.getTierNameForSlot("XYZ"));
        assertEquals("1", StorageIndex.getTierNameForSlot("XYZ.1"));
        assertEquals("12", StorageIndex.getTierNameForSlot("XYZ.12"));
        assertEquals("12", StorageIndex.getTierNameForSlot("XYZ-12"));
        assertNull(StorageIndex.getTierNameForSlot("XYZ-123"));
    }

    /*########################################################
     * Helpers for unit testing
     */
    @NotNull
    IPositionable createPositionable(@Nullable final String inUnknownSlot, final long inKey) {
        // Builds a mock whose only meaningful location is the given slot: id, type and orientation
        // all return null. The key only shapes the log string and the UKey; key 2, for example,
        // gives "positionable:2".
        IPositionable iPositionable = EasyMock.createMock(IPositionable.class);
        // equalsByKey is true for the mock itself and false for any other argument, so two mocks
        // built with the same key still count as different positionables.
        EasyMock.expect(iPositionable.equalsByKey(iPositionable)).andStubReturn(true);
        EasyMock.expect(iPositionable.equalsByKey(EasyMock.not(EasyMock.eq(iPositionable)))).andStubReturn(false);
        EasyMock.expect(iPositionable.toLogString()).andStubReturn("positionable " + inKey);
        EasyMock.expect(iPositionable.getUKey()).andStubReturn("positionable:" + inKey);
        EasyMock.expect(iPositionable.getLocId()).andStubReturn(null);
        EasyMock.expect(iPositionable.getLocType()).andStubReturn(null);
        EasyMock.expect(iPositionable.getLocOrientation()).andStubReturn(null);
        EasyMock.expect(iPositionable.getLocSlot()).andStubReturn(inUnknownSlot);
        // replay switches the mock from recording to answering; calls made before it would be
        // recorded as expectations instead of returning the stubs. andStubReturn lets each stubbed
        // method be called any number of times.
        EasyMock.replay(iPositionable);
        return iPositionable;
    }

    /**
     * A bin stub that is not part of any model: it has no block, reports false for every flag and
     * always shows "? ?" as its position. It backs UNKNOWN_BIN, a non-null bin that is never
     * registered.
     */
    private static class UnknownBin implements IXpsYardBin {
        @Override
        public String getUiFullPositionWithTier(EquipBasicLengthEnum inBasicLength, String inTierName) {
            return "? ?";
        }

        @Override
        public String getUiFullPosition(EquipBasicLengthEnum inBasicLength) {
            // Delegates with a placeholder tier, so the result is also "? ?".
            return getUiFullPositionWithTier(inBasicLength, "x");
        }

        @Override
        public IXpsYardBlock getBlock() {
            return null;
        }

        public boolean isInterFacilityTransferBin() {
            return false;
        }

        @Override
        public boolean isProtectedBin() {
            return false;
        }

        @Override
        public boolean isChassisBin() {
            return false;
        }

        @Override
        public boolean isLogicalBlock() {
            return false;
        }

        @Override
        public boolean isMatchBlock(IXpsYardBin inYardBin) {
            return false;
        }
    }
    /*########################################################*/

    // Shared data

    private static final String NULL_SLOT = null;
    /**
     * The null constants are typed so that passing them selects a specific getStorage overload,
     * String for the slot and IXpsYardBin for the bin.
     */
    private static final IXpsYardBin NULL_BIN = null;
    private static final String UNKNOWN_SLOT = "unknown.slot";
    private static final IXpsYardBin UNKNOWN_BIN = new StorageIndexSaTestSuite.UnknownBin();
    /**
     * First key of the timing test; each loop step adds one to it.
     */
    private static final long NEW_KEY = 99999L;
    private static final Logger LOGGER = Logger.getLogger(StorageIndexSaTestSuite.class);
}
