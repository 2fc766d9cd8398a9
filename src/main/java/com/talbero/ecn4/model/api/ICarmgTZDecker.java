package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.CarmgTZDeckerResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Lookups of slots in the CARMG transfer zone for a yard block.
 */
public interface ICarmgTZDecker {
    
	/**
	 * Never returns null, so callers cannot detect "no slot" by a null check.
	 */
	@NotNull String findSlotInCARMGTZ(@NotNull String iblockId, @NotNull String tzGroup, @NotNull EquipBasicLengthEnum inboundLength);
    
	@NotNull String findUnOccupiedSlotInCARMGTZ(@NotNull String iblockId, @NotNull String tzGroupId, @NotNull EquipBasicLengthEnum inboundLength);
    
    /**
     * Gets the slot adjacent to the given one in the CARMG transfer zone.
     */
    @NotNull String findAdjacentSlotInCARMGTP(@NotNull final String iblockId, boolean getNextSlot);

    /**
     * Finds slots in the CARMG transfer zone for the given block, slots and equipment length.
     *
     * @param block      String
     * @param slots      List<String>
     * @param equipBel   EquipBasicLengthEnum
     * @param checkQueue boolean
     */
    public
    @NotNull DoubleValue<List<String>, Boolean> findSlotsInCARMGTZ(@NotNull final String block, @NotNull final List<String> slots, @NotNull EquipBasicLengthEnum equipBel, boolean checkQueue);

    /**
     * Check if the slot is a parking spot for the inbound or not
     *
     * @param block
     * @param slotInfo
     * @param equipBel
     */
     boolean isSlotValidForCARMGPPos(@NotNull final String block, @NotNull String slotInfo, @NotNull EquipBasicLengthEnum equipBel);

	/**
	 * This overload adds the move kind, so slot validity can depend on the type of move.
	 */
	boolean isSlotValidForCARMGPPos(@NotNull final String block, @NotNull final String slotInfo, @NotNull EquipBasicLengthEnum equipBel, @NotNull WorkInstructionMoveKind moveKind);

	/**
	 * Returns a full result object instead of a boolean; note the method name reads CARMGPos, not
	 * CARMGPPos.
	 */
	CarmgTZDeckerResult isSlotValidForCARMGPos(@NotNull final String block, @NotNull final String slotInfo, @NotNull EquipBasicLengthEnum equipBel, @NotNull WorkInstructionMoveKind moveKind);
    /**
    * Get Container info list from DB for  CARMG TZ slot.
    *
    * @param fromSlot String
    */
    public @NotNull List<Container> getContainerInTransferZoneSlot(@NotNull String fromSlot);

    /**
     * Maps each blocking truck's natural key to a slot string.
     */
    public @NotNull Map<CheNaturalKey, String> getSlotsBlockedByTTsInTransferZone(@NotNull IXpsYardBlock block);

    /**
     * @param iBlockId String
     * @param fromSlot String
     */
    public boolean isExitRequired(@NotNull String iBlockId , @NotNull String fromSlot );
    /**
     * @param iBlockId String
     */
    boolean getTrafficFlow(String iBlockId);
}
