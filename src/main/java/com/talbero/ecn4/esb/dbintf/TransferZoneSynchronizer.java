/*
 * Keeps the transfer-point status of transfer zone positions in line with the containers found at
 * each position. Three entry points lead in: syncAllTransferZoneBlocks passes each protected-bin
 * block to syncBlock with no CHE, syncBlock finds the landside and waterside transfer zones
 * associated with a block, and syncTransferZonesForChe takes the transfer zone blocks selected by
 * one CHE's zones. Each route ends in processTransferZoneBlock, which walks sections and stacks,
 * then syncYardStackTP, which builds each tier's slot names, then updateTransferPoint, which sends
 * a status per container or resets an empty slot. The yard model is fetched afresh through a read
 * action on each call.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.api.IBlockSynchronizer;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatus;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardStack;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransferZoneSynchronizer implements IBlockSynchronizer {
    private static final Logger LOGGER = Logger.getLogger(TransferZoneSynchronizer.class);

    
    @NotNull
    private final IEcn4Context _context;

    /**
     * Finds the containers at a slot for updateTransferPoint; it is built from the same context as
     * the rest of the class.
     */
    private final ContainerHandler _containerHandler;

    @NotNull
    private final AscOperations _cheOperations;

    /**
     * The casts require the context's ASC service to be an AscService and its factory to create
     * AscOperations; any other type throws ClassCastException here, at construction.
     */
    public TransferZoneSynchronizer(@NotNull IEcn4Context inContext) {
        _context = inContext;
        _containerHandler = new ContainerHandler(inContext);
        IAscService ascService = _context.getAscService();
        ICheOperationsFactory cheOperationsFactory = ((AscService) ascService).getCheOperationsFactory();
        // The name of the following method is misleading.
        // In fact, it creates an AscOperations object, not ICheOperations
        _cheOperations = (AscOperations) cheOperationsFactory.create();
    }
    
    // Sync the whole yard
    public void syncAllTransferZoneBlocks() {
        
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Synchronizing Transfer Zone Blocks...");
        }
        
        // A missing yard model ends the run with an error log and no updates.
        IXpsYardModel yardModel = getYardModel();
        if (yardModel == null) {
            LOGGER.error("Unable to get yardModel");
            return;
        }
        
        List<IXpsYardBlock> yardBlocks = yardModel.getYardBlocks();
        for (IXpsYardBlock block: yardBlocks) {
            // Check the block is a protected bin
            if (!block.isProtectedBin()) {
                continue;
            }
            // A null CHE means no zone filtering, so every stack of each associated transfer zone
            // is synced.
            syncBlock(block, null);
        }
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("...Done. Synchronizing Transfer Zone Blocks");
        }
    }

    // Update the transfer zone positions covered by the zones of the CHE
    public void syncTransferZonesForChe(@NotNull Che inChe) {
        ICheZoneMapper cheZoneMapper = _context.getCheZoneMapper();
        
        IXpsYardModel yardModel = getYardModel();
        if (yardModel == null) {
            return;
        }
        // Every CHE zone is scanned and only those of this CHE are used; a zone whose selected
        // block has no bin, no block, or a block that is not a transfer zone is skipped.
        long inCheID = inChe.getCheId();
        for (CheZone cheZone: cheZoneMapper.getAll()) {
            if (inCheID == cheZone.getCheId()) {
                // The yard block should be one of the transfer zone
                String selBlock = cheZone.getSelBlock();
                IXpsYardBin yardBlockBin = yardModel.getBin(selBlock);
                if (yardBlockBin == null) {
                    continue;
                }
                IXpsYardBlock yardBlock = yardBlockBin.getBlock();
                if (yardBlock == null || !yardBlock.isTransferZone()) {
                    continue;
                }
                // Passing the zone limits the update to the stacks that zone covers.
                processTransferZoneBlock(yardBlock, cheZone);
            }
        }
    }

    // Update the transfer zones associated with the block,
    // limited to the CHE's zones when a CHE is given
    @Override
    public void syncBlock(@NotNull IXpsYardBlock inYardBlock, @Nullable Che inChe) {
        // When transfer points are disabled in the ASC service nothing is synced; the full-yard
        // route goes through here too, so it is gated by the same check.
        if (!_context.getAscService().isTransferPointEnabled()) {
            return;
        }
        IXpsYardModel yardModel = getYardModel();
        // A yard model is required here; the assert runs only with assertions enabled, and
        // otherwise a null model fails at the next call.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

        // Find all associated TZs
        List<IXpsYardBlock> transferZoneBlocks = tzAssocManager.getAssociatedTransferZoneBlocks(inYardBlock, yardModel);
        for (IXpsYardBlock transferZoneBlock: transferZoneBlocks) {
            // Only landside and waterside transfer zones are handled
            TransferZoneKind transferZoneKind = yardModel.getTransferZoneKind(transferZoneBlock);
            // Any other kind, or a null kind, is skipped, since equals is called on the constant.
            if (!(TransferZoneKind.LANDSIDE.equals(transferZoneKind) || TransferZoneKind.WATERSIDE.equals(transferZoneKind))) {
                continue;
            }
            // With no CHE, getCheZone returns null and the whole zone is processed; with a CHE, a
            // transfer zone that has no zone of that CHE is skipped.
            CheZone cheZone = getCheZone(transferZoneBlock.getBlockName(), inChe);
            if (inChe != null && cheZone == null)
                continue;
            // Update the block contents
            processTransferZoneBlock(transferZoneBlock, cheZone);
        }
    }

    @Nullable
    private CheZone getCheZone(@NotNull String inBlock, @Nullable Che inChe) {
        if (inChe == null)
            return null;
        ICheZoneMapper cheZoneMapper = _context.getCheZoneMapper();
        IXpsYardModel yardModel = getYardModel();
        if (yardModel == null) {
            return null;
        }
        for (CheZone cheZone: cheZoneMapper.getAll()) {
            String selBlock = cheZone.getSelBlock();
            if (inBlock.equals(selBlock) && cheZone.getCheId().equals(inChe.getCheId())) {
                return cheZone;
            }
        }
        return null;
    }

    /**
     * Visits every stack of every section; with a CHE zone, stacks it does not cover are skipped.
     * The casts require the block and its sections to be the abstract yard implementations.
     */
    private void processTransferZoneBlock(@NotNull IXpsYardBlock inTZYardBlock, @Nullable CheZone inCheZone) {
        // Get all sections of the TZ
        List<IXpsYardSection> sections = ((AbstractXpsYardBlock) inTZYardBlock).getSections();
        for (IXpsYardSection yardSection: sections) {
            // Get the stacks of the section
            List<IXpsYardStack> stacks = ((AbstractXpsYardSection) yardSection).getStacks();
            for (IXpsYardStack yardStack: stacks) {
                AbstractXpsYardStack absYardStack = (AbstractXpsYardStack) yardStack;
                // Check that this stack is affected area of the CHE zone
                if (inCheZone != null && !inCheZone.isCoveredBy(absYardStack)) {
                    continue;
                }
                // Sync its transfer points
                syncYardStackTP(absYardStack, inTZYardBlock);
            }
        }
    }

    private void updateTransferPoint(@NotNull final String inTransferZonePosition) {
        // The container lookup and the updates run inside a read action; any throwable from run is
        // held in the result and rethrown after execute.
        ActionResult<Void> actionResult = new AbstractReadAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Throwable {

                // The equipment length is used only when the slot is empty, for the reset below.
                EquipBasicLengthEnum equipBasicLengthEnum = AscUtil.determineBasicEquipmentLengthByPosition(inTransferZonePosition, _context);
                List<Container> containers = _containerHandler.getContainerListFromLocSlot(inTransferZonePosition, _context);
                if (!containers.isEmpty()) {
                    // Each container at the slot sends its own status, so two containers give two
                    // updates.
                    for (Container container : containers) {
                        ContainerPosition containerPosition = container.getContainerPosition();
                        if(LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Synchronizing transfer point %s", inTransferZonePosition));
                        }
                        WorkInstruction wi= container.getNextWorkInstruction(_context);
                        TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> direction;
                        // With no next work instruction the direction is NON_TRANSFER_POINT_CHANGE
                        // with the container's own slot as both ends; otherwise AscUtil derives it
                        // from the container's position.
                        if(wi==null) {
                            direction = new TripleNotNullableValue<>(containerPosition.getLocSlot(),
                                    AscUtil.TransferPointDirection.NON_TRANSFER_POINT_CHANGE,
                                    containerPosition.getLocSlot());
                        } else {
                            direction=AscUtil.determineDirection(containerPosition, _context);
                        }

                        _cheOperations.updateTransferPoint(new AscTransferPointStatus.Builder(containerPosition, null, direction, _context).build());
                    }
                } else {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER
                            .debug(String.format("RESET transfer point %s", inTransferZonePosition));
                    }
                    // An empty slot is marked UnOccupied with the equipment length found for this
                    // position.
                    AscUtil.updateTransferPointStatus(inTransferZonePosition, null, AscTransferPointStatusEnum.UnOccupied, equipBasicLengthEnum, _context);
                }
            }
        }.execute();
        // Rethrows any failure captured in the action, which stops the caller's loop over the
        // remaining slots.
        actionResult.throwExceptionIfExists();
    }


    /**
     * Runs from first to last tier inclusive and passes tier - 1 to getConvertedTierName, so a
     * stack with tiers 1 to 3 uses indices 0, 1 and 2. Each slot name is a bin name, a dot and the
     * tier name, built once from the BASIC20 bin name and once from the BASIC40 one.
     */
    private void syncYardStackTP(@NotNull AbstractXpsYardStack inYardStack, @NotNull IXpsYardBlock inYardBlock) {
        for (int tier = inYardStack.getFirstTier(); tier <= inYardStack.getLastTier(); tier++) {
            // build tp name(Basic20)
            String locSlotBasic20 = String.format("%s.%s",
                    inYardStack.getBinName(EquipBasicLengthEnum.BASIC20), inYardBlock.getConvertedTierName(tier - 1));

            // build tp name(Basic40)
            String locSlotBasic40 = String.format("%s.%s",
                    inYardStack.getBinName(EquipBasicLengthEnum.BASIC40), inYardBlock.getConvertedTierName(tier - 1));


            updateTransferPoint(locSlotBasic20);

            // When both lengths share a bin name the slot is updated once, not twice.
            if (!locSlotBasic20.equals(locSlotBasic40))
                updateTransferPoint(locSlotBasic40);
        }
    }

    /**
     * Reads the model inside a read action and may return null; it is protected, so a subclass may
     * override it.
     */
    @Nullable
    protected IXpsYardModel getYardModel() {
        final IStorageIndexManager storageIndexManager = _context.getStorageIndexManager();
        ActionResult<IXpsYardModel> result = new AbstractReadAction<IXpsYardModel> (_context) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                inResult.setResultValue(storageIndexManager.getYardModel());
            }
        }.execute();

        return result.getResultValue();
    }
}
