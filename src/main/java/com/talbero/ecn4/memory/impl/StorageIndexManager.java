package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.util.AccessProtectorDelegate;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class manages the storage index.
 */
@NotThreadSafe
public final class StorageIndexManager implements IStorageIndexManager {

    /**
     * Constructs a new storage index manager. The initial storage index has no yard model; a new storage index
     * with a yard model is created upon invocation of {@link #setYardModel(com.talbero.xpscache.yardmodel.api.IXpsYardModel)}.
     */
    public StorageIndexManager(@NotNull IAccessProtector inAccessProtector) {

        // Starts with a storage index that has no yard model, so getStorageIndex never returns
        // null, even before a yard model is set.
        _storageIndex = new StorageIndex(null, inAccessProtector);
        _protectorDelegate = new AccessProtectorDelegate(inAccessProtector);
    }


    @NotNull
    private StorageIndex _storageIndex;

    @NotNull
    private final AccessProtectorDelegate _protectorDelegate;


    @Override
    @NotNull
    public IStorageIndex getStorageIndex() {

        // Both getters check read access first, so callers must hold the access the protector
        // requires.
        _protectorDelegate.protectReadAccess();
        return _storageIndex;
    }

    @Override
    @Nullable
    public IXpsYardModel getYardModel() {

        _protectorDelegate.protectReadAccess();
        return _storageIndex.getYardModel();
    }


    @Override
    public void setYardModel(IXpsYardModel inYardModel) {

        // Every call replaces the whole storage index, even when the same or a null yard model is
        // passed. Storages registered in the old index are not carried over, so callers must
        // populate it again.
        _protectorDelegate.protectWriteAccess();
        // there is always a new storage index created upon yard model (re)setting (creation)
        _storageIndex = new StorageIndex(inYardModel, getAccessProtector());
    }


    @NotNull
    @Override
    public IAccessProtector getAccessProtector() {

        return _protectorDelegate.getAccessProtector();
    }


    public static class Builder {

        /**
         * Returns a new {@link com.talbero.ecn4.memory.impl.StorageIndexManager} built with given {@link IAccessProtector}.
         * @return the new configured {@link com.talbero.ecn4.memory.impl.StorageIndexManager} built with given {@link IAccessProtector}
         */
        public StorageIndexManager build(@NotNull IAccessProtector inAccessProtector) {

            return new StorageIndexManager(inAccessProtector);
        }
    }
}
