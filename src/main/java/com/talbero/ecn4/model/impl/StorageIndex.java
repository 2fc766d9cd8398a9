package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.util.AccessProtectorDelegate;
import com.talbero.xpscache.util.LoggingHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes are guarded only by the access protector delegate; the maps themselves are
 * plain hash maps.
 */
@NotThreadSafe
public class StorageIndex implements IStorageIndex {

    /**
     * Creates a storage index for the given yard model with a default access protector.
     */
    public StorageIndex(@Nullable IXpsYardModel inYardModel) {
        _yardModel = inYardModel;
        _storages = new HashMap<IXpsYardBin, Storage>();
        _positionables = new HashMap<Object, Storage>();
        _unknownBins = new HashMap<String, IXpsYardBin>();
        _protectorDelegate = new AccessProtectorDelegate();
    }

    /**
     * Creates a storage index for the given yard model and access protector.
     */
    public StorageIndex(@Nullable IXpsYardModel inYardModel, @NotNull IAccessProtector inAccessProtector) {
        _yardModel = inYardModel;
        _storages = new HashMap<IXpsYardBin, Storage>();
        _positionables = new HashMap<Object, Storage>();
        _unknownBins = new HashMap<String, IXpsYardBin>();
        _protectorDelegate = new AccessProtectorDelegate(inAccessProtector);
    }

    /**
     * @inheritDoc
     */
    @Nullable
    @Override
    public IStorage getStorage(@Nullable String inSlot) {
        _protectorDelegate.protectReadAccess();
        // Every public operation is a no-op returning null, empty or nothing when the yard model
        // is absent, so callers need no null check of their own.
        if (_yardModel == null) {
            LOGGER.warn("no yard model available to get storage for slot >" + inSlot + "<");
            // one can safely ask for storage when there is no yard model
            return null;
        }
        // The level check skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("get storage for slot >" + inSlot + "<");
        }
        if (inSlot == null) {
            return null;
        }
        String binName = getBinNameForSlot(inSlot);
        // search bin by name in yard model
        IXpsYardBin bin = _yardModel.getBin(binName);
        // Unknown bins are keyed by the full slot, not the bin name, so this fallback only matches
        // the exact slot string used at registration.
        if (bin == null) {
            // search bin by slot in unknown bins
            bin = findUnknownBinForSlot(inSlot);
            if (bin == null) {
                // unknown slot
                return null;
            }
        }
        Storage storage = findStorageForBin(bin);
        return storage;

    }

    /**
     * @inheritDoc
     */
    @Nullable
    @Override
    public IStorage getStorage(@Nullable IXpsYardBin inYardBin) {
        _protectorDelegate.protectReadAccess();
        if (_yardModel == null) {
            LOGGER.warn("no yard model available to get storage for bin >" + inYardBin + "<");
            // one can safely ask for storage when there is no yard model
            return null;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("get storage for bin >" + inYardBin + "<");
        }
        if (inYardBin == null) {
            return null;
        }
        Storage storage = findStorageForBin(inYardBin);
        return storage;
    }

    /**
     * @inheritDoc
     */
    @NotNull
    @Override
    public List<IStorage> getStorages() {
        _protectorDelegate.protectReadAccess();
        if (_yardModel == null) {
            LOGGER.warn("no yard model available to get storages");
            return Collections.emptyList();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("get all storages");
        }
        // The values are copied into a new list before wrapping, so callers get a snapshot that
        // later register or unregister calls do not change.
        List<IStorage> storages = Collections.<IStorage>unmodifiableList(new ArrayList<Storage>(_storages.values()));
        return storages;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void clearStorages() {
        _protectorDelegate.protectWriteAccess();
        // Without a yard model nothing was ever registered, so there is nothing to clear.
        if (_yardModel == null) {
            LOGGER.warn("no yard model available to clear storages");
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("clear all storages");
        }
        // All three maps are cleared together so that no positionable key points to a storage, and
        // no slot to an unknown bin, that is no longer indexed.
        _storages.clear();
        _unknownBins.clear();
        _positionables.clear();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void register(@NotNull IPositionable inPositionable) {
        _protectorDelegate.protectWriteAccess();
        if (_yardModel == null) {
            LOGGER.warn("no yard model available to register positionable: " + inPositionable);
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("register positionable >" + inPositionable + "<");
        }
        String slot = inPositionable.getLocSlot();
        String binName = getBinNameForSlot(slot);
        // search bin by name in yard model
        IXpsYardBin bin = _yardModel.getBin(binName);
        // A slot whose bin the yard model does not know still gets a storage, through a synthetic
        // bin cached per slot, so the positionable stays indexed and findable by slot.
        if (bin == null) {
            logUnknownSlot(inPositionable);
            bin = findOrCreateUnknownBinForSlot(slot);
        }
        // find existing or create new storage for bin
        Storage storage = findOrCreateStorageForBin(bin);
        storage.addPositionable(inPositionable);
        // Keyed by the unique key, so registering the same positionable again points it at the
        // newest storage without removing it from the storage it was first added to.
        _positionables.put(inPositionable.getUKey(), storage);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void unregister(@NotNull IPositionable inPositionable) {
        _protectorDelegate.protectWriteAccess();
        if (_yardModel == null) {
            LOGGER.warn("no yard model available to unregister positionable: " + inPositionable.toLogString());
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("unregister positionable " + inPositionable.toLogString());
        }
        // The positionable map, not the positionable's current slot, decides which storage to
        // leave, so unregistering works even after the slot changed since registration.
        Storage storage = _positionables.remove(inPositionable.getUKey());
        if (storage == null) {
            LOGGER.warn("no storage available to unregister positionable: " + inPositionable.toLogString());
            return;
        }
        storage.removePositionable(inPositionable);
        // A storage is dropped once it holds no positionables, so getStorages only lists bins that
        // are occupied; a later register for the same bin creates a fresh storage.
        if (storage.getPositionables().isEmpty()) {
            // remove empty storage
            _storages.remove(storage.getBin());
        }
    }

    /**
     * Utility method to find storage for bin.
     *
     * @param inBin the bin.
     * @return the storage.
     */
    @Nullable
    private Storage findStorageForBin(@Nullable IXpsYardBin inBin) {
        Storage storage = _storages.get(inBin);
        return storage;
    }

    /**
     * Utility method to find or create storage for bin.
     *
     * @param inBin the bin.
     * @return the storage.
     */
    @NotNull
    private Storage findOrCreateStorageForBin(@Nullable IXpsYardBin inBin) {
        Storage storage = _storages.get(inBin);
        if (storage == null) {
            storage = new Storage(inBin);
            _storages.put(inBin, storage);
        }
        return storage;
    }

    /**
     * Utility method to find unknown bin for slot.
     *
     * @param inSlot the slot.
     * @return the unknown bin.
     */
    @Nullable
    private IXpsYardBin findUnknownBinForSlot(@Nullable String inSlot) {
        IXpsYardBin bin = _unknownBins.get(inSlot);
        return bin;
    }

    /**
     * Utility method to find or create unknown bin for slot.
     *
     * @param inSlot the slot.
     * @return the unknown bin.
     */
    @NotNull
    private IXpsYardBin findOrCreateUnknownBinForSlot(@Nullable String inSlot) {
        // Caching by slot makes repeated registrations at the same unknown slot share one bin and
        // therefore one storage, instead of creating a new bin each time.
        IXpsYardBin bin = _unknownBins.get(inSlot);
        if (bin == null) {
            bin = _yardModel.createUnknownBin(inSlot);
            _unknownBins.put(inSlot, bin);
        }
        return bin;
    }

    /**
     * Utility method to log unknown slot for yard positionable.
     *
     * @param inPositionable the positionable.
     */
    private void logUnknownSlot(@NotNull IPositionable inPositionable) {
        String slot = inPositionable.getLocSlot();
        Character type = inPositionable.getLocType();
        // Only positionables whose location type is yard are reported as data issues; other
        // location types are expected to have no yard bin.
        boolean isYardPosition = AbstractXpsYardBin.LOC_TYPE_YARD.equals(type);
        if (isYardPosition) {
            LoggingHelper.DATA_ISSUE_LOGGER.warn("unknown slot >" + slot + "< for yard positionable: " + inPositionable);
        }
    }

    /**
     * @return the yard model.
     */
    @Nullable
    public IXpsYardModel getYardModel() {
        _protectorDelegate.protectReadAccess();
        return _yardModel;
    }

    /**
     * @return the access protector.
     */
    @Nullable
    public IAccessProtector getAccessProtector() {
        return _protectorDelegate.getAccessProtector();
    }

    /**
     * Get the bin name for the given slot
     *
     * @param inSlot The slot description
     * @return The bin name
     */
    @Nullable
    public static String getBinNameForSlot(@Nullable String inSlot) {
        return XpsYardModel.getBinNameForSlot(inSlot);
    }

    /**
     * Get the tier name for the given slot
     *
     * @param inSlot The slot description
     * @return the tier name
     */
    @Nullable
    public static String getTierNameForSlot(@Nullable String inSlot) {
        return XpsYardModel.getTierNameForSlot(inSlot);
    }

    /**
     * Null means no yard model is present; every public operation then returns early.
     */
    private final
    @Nullable
    IXpsYardModel _yardModel;
    private final
    @NotNull
    Map<IXpsYardBin, Storage> _storages;
    /**
     * Maps each positionable's unique key to the storage it was last registered in.
     */
    private final
    @NotNull
    Map<Object, Storage> _positionables;
    /**
     * Synthetic bins for slots the yard model could not resolve, keyed by full slot.
     */
    private final
    @NotNull
    Map<String, IXpsYardBin> _unknownBins;
    private final
    @NotNull
    AccessProtectorDelegate _protectorDelegate;

    private static final Logger LOGGER = Logger.getLogger(StorageIndex.class);
}
