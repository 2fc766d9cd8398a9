/*
 * Builds a yard model from compiled yard bytes and settings bytes and installs it in the context's
 * storage index manager. It then fills the resulting storage index with every container and work
 * instruction from the mappers. applyYardFile runs three steps in order: internalApplyYardFile
 * validates the model and sets it, which replaces the storage index; private copies of both input
 * arrays are stored; and internalPopulate registers the objects inside a write action. The stored
 * arrays are cloned on the way in and on the way out, so callers never hold the instances kept
 * here.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardModelReader;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StorageIndexPopulator {

    public StorageIndexPopulator(@NotNull IEcn4Context inContext) {

        // Both byte arrays stay null until an applyYardFile call gets past the yard-model step.
        _context = inContext;
        _compiledYardFile = null;
        _settingsFile = null;
    }


    @NotNull
    private final IEcn4Context _context;
    @Nullable
    private byte[] _compiledYardFile;
    @Nullable
    private byte[] _settingsFile;


    /**
     * Applies given yard file and populates the storage index from containers and work instructions.
     * @param inCompiledYardFile the compiled yard file
     * @param inSettingsFile the settings file
     * @throws IllegalStateException is thrown if the yard code of the yard model does not match the YRD cache scope
     * coordinate
     * @see com.talbero.xpscache.yardmodel.impl.XpsYardModelReader#buildYardModel(byte[], byte[])
     */
    public void applyYardFile(@Nullable byte[] inCompiledYardFile, @Nullable byte[] inSettingsFile) throws IllegalStateException {

        internalApplyYardFile(inCompiledYardFile, inSettingsFile);
        // The copies are stored only after internalApplyYardFile returns, so a name mismatch
        // leaves the previous copies in place. A failure in internalPopulate comes after this
        // point and leaves the new copies stored.
        _compiledYardFile = ArrayUtils.clone(inCompiledYardFile);
        _settingsFile = ArrayUtils.clone(inSettingsFile);

        internalPopulate();
    }


    /**
     * A null compiled file builds no model and ignores the settings file. The manager then
     * receives null, which gives it an empty storage index, and the later populate step logs a
     * warning and returns no storages.
     */
    private void internalApplyYardFile(@Nullable byte[] inCompiledYardFile, @Nullable byte[] inSettingsFile) throws IllegalStateException {

        IXpsYardModel xpsYardModel = null;
        if (inCompiledYardFile != null) {
            XpsYardModelReader yardModelReader = new XpsYardModelReader();
            xpsYardModel = yardModelReader.buildYardModel(inCompiledYardFile, inSettingsFile);

            // verify that the name inside the yard model matches the scoping
            String cacheCoordYardName = _context.getAppSettings().getSetting("com.talbero.shared.cache.scope.YRD").asString();
            String yardModelYardName = xpsYardModel.getYardCode();
            // The model's yard code must equal the YRD scope setting exactly, since String.equals
            // is case-sensitive; any difference throws before the manager is touched.
            if (!yardModelYardName.equals(cacheCoordYardName)) {
            throw new IllegalStateException(String.format(
                    "Yard name mismatch between yard model '%s' and YRD cache scope coordinate '%s'.", yardModelYardName,
                    cacheCoordYardName));
            }
        }
        // the yard model manager implicitly creates a new storage index instance when the yard model gets set
        _context.getStorageIndexManager().setYardModel(xpsYardModel);
    }


    /**
     * Runs inside a write action and passes the resulting storage list out through the
     * ActionResult.
     */
    private void internalPopulate() {

        LOGGER.info("Populate storage index from containers and work instructions...");

        AbstractWriteAction<List<IStorage>> action = new AbstractWriteAction<List<IStorage>>(_context) {

            @Override
            protected void run(ActionResult<List<IStorage>> inResult) {

                final IStorageIndexManager yardModelManager = _context.getStorageIndexManager();
                final IStorageIndex storageIndex = yardModelManager.getStorageIndex();
                // Cleared before the yard-model check, so even the early return leaves the index
                // without storages.
                storageIndex.clearStorages();

                IXpsYardModel xpsYardModel = yardModelManager.getYardModel();
                if (xpsYardModel == null) {
                    LOGGER.warn("no yard model available to populate storage index");
                    inResult.setResultValue(Collections.<IStorage>emptyList());
                    return;
                }

                // Containers are registered before work instructions; both lists come from the
                // mappers' getAll.
                final List<Container> containers = _context.getContainerMapper().getAll();
                for (Container container : containers) {
                    storageIndex.register(container);
                }

                final List<WorkInstruction> workInstructions = _context.getWorkInstructionMapper().getAll();
                for (WorkInstruction workInstruction : workInstructions) {
                    storageIndex.register(workInstruction);
                }

                final List<IStorage> storages = storageIndex.getStorages();
                inResult.setResultValue(storages);

                // Checked only when Java assertions are enabled. The positionables across all
                // storages must add up to the number registered; for example, 3 containers and 2
                // work instructions must give a total of 5.
                int count = 0;
                for (IStorage storage : storages) {
                    count += storage.getPositionables().size();
                }
                assert count == containers.size() + workInstructions.size() : "mismatch between # of positionables and # of indexed positionables";
            }
        };

        ActionResult<List<IStorage>> result = action.execute();
        // An exception captured inside run is rethrown here and so propagates out of
        // applyYardFile.
        result.throwExceptionIfExists();

        if (LOGGER.isInfoEnabled()) {
            List<IStorage> storages = result.getResultValue();
            // The logged count is the number of storages, not the number of positionables.
            LOGGER.info("...populated storage index from containers and work instructions, resulting in " + storages.size() + " storages");
        }
    }


    @Nullable
    public byte[] getCompiledYardFile() {
        // Returns a fresh clone, or null if no file has been stored yet.
        return ArrayUtils.clone(_compiledYardFile);
    }


    @Nullable
    public byte[] getSettingsFile() {
        return ArrayUtils.clone(_settingsFile);
    }


    private static final Logger LOGGER = Logger.getLogger(StorageIndexPopulator.class);
}
