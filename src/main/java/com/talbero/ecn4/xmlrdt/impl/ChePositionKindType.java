/*
 * Classifies where a truck-type CHE is heading, based on the transfer zones tied to its target
 * slot, and then adjusts the slot and ref id shown to the user. getChePositionType returns
 * EVERYTHING_ELSE for any other CHE kind. Otherwise it passes to getChePositionTypeWithoutChe,
 * which uses TzKindPredicate to count the CARMG and LANDSIDE transfer-zone blocks of the slot and
 * maps the counts to a constant. Callers classify first and then call getRefinedSlot on that
 * constant. It returns a (slot, refId) pair and, when a lookup finds nothing better, falls back to
 * the slot it was given.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.ICarmgTZDecker;
import com.talbero.ecn4.model.impl.CarmgTZDecker;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ChePositionKindType {
    /**
     * UTR --> ASC
     * (1) Truck trucking to ASC - give the user the position of the truck. The slot associated with the truck even if not the full truck position
     * For example - the truck position is 10-0019 L-R --> return 10-0019 for the truck position
     */
    UTR_ASC {
        // Unpacks (slot, loc type, ref id, length) and only tries to refine yard slots. A stored
        // lane, when present, is preferred. With no lane, the associated transfer-zone slot is
        // used. Every path that cannot refine returns the given slot with its ref id.
        @NotNull
        public DoubleValue<String,String> getRefinedSlot(@NotNull final Che inChe,
                                                         @NotNull final XmlRdtPositionFormatType inPositionFormatType,
                                                         @NotNull final QuadrupleValue<String, Character, String, EquipBasicLengthEnum> inSlotAndLocType,
                                                         @NotNull final WorkInstruction inWorkInstruction,
                                                         @NotNull final IEcn4Context inContext) {
            String inASCSlot = inSlotAndLocType.getFirst();
            // A null loc type becomes a blank char, so it fails the yard check below and the slot
            // is returned unrefined.
            Character inLocType = (inSlotAndLocType.getSecond() != null) ? inSlotAndLocType.getSecond() : ' ';
            // A null ref id becomes "", so every non-null slot returned by this method comes with
            // a non-null ref id.
            String inASCRefid = (inSlotAndLocType.getThird() != null) ? inSlotAndLocType.getThird() : "";
            if (inASCSlot == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Unable to refine %s as the slot position is null", inChe.toLogString()));
                }
                // Only this branch gives a null ref id, because there is no slot to pair it with.
                return new DoubleValue<String,String>(null, null);
            } else  if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("The refined slot for %s only applies to yard positions not %c", inASCSlot, inLocType));
                }
                return new DoubleValue<String,String>(inASCSlot, inASCRefid);
            } else {
                // Reads the attribute stored for this CHE's natural key under PROTECTED_BIN_TYPE
                // as a (position format, truck lane) pair. The cast is unchecked, so a stored
                // value of another type fails here with ClassCastException.
                DoubleValue<XmlRdtPositionFormatType, String> tzLaneInfo = (DoubleValue<XmlRdtPositionFormatType, String>) XmlRdtHelper.getStateRequestAttribute(inChe.getNaturalKey(),
                                                                                                                                                   StateRequestAttributeKey.PROTECTED_BIN_TYPE, inContext);
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                // With no stored lane info, falls back to the transfer-zone slot associated with
                // the ASC slot.
                if (tzLaneInfo == null) {
                    return getAssociatedTZSlot(inChe, workInstructionHandler, inASCSlot, inASCRefid);
                } else {
                    // Lane info saved for a different position format is ignored, and the original
                    // slot is kept.
                    if (!inPositionFormatType.equals(tzLaneInfo.getFirst())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Position format type mismatch for %s %s", inChe.toLogString(), inPositionFormatType));
                        }
                        return new DoubleValue<String,String>(inASCSlot, inASCRefid);
                    }
                    String tzLane = tzLaneInfo.getSecond();
                    // A blank stored lane is treated the same as no lane info.
                    if (StringUtils.isBlank(tzLane)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("No truck lane found for %s", inChe.toLogString()));
                        }
                        return getAssociatedTZSlot(inChe, workInstructionHandler, inASCSlot, inASCRefid);
                    } else {
                        // Maps the ASC stack to the landside transfer-zone slot of the stored
                        // lane, giving (slot, refId) or null.
                        DoubleValue<String,String> landSideTZSlotData = workInstructionHandler.getLandSideTZSlotFromASCStack(inASCSlot, tzLane);
                        if (landSideTZSlotData == null) {
                            // Just return the existing ASC position
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("No Landside TZ slot found for %s", inChe.toLogString()));
                            }
                            return new DoubleValue<String,String>(inASCSlot, inASCRefid);
                        } else {
                            String landSideTZSlot = landSideTZSlotData.getFirst();
                            // A null result, or the same slot in any letter case, keeps the
                            // original ref id instead of the looked-up one.
                            if (landSideTZSlot == null || inASCSlot.equalsIgnoreCase(landSideTZSlot)) {
                                return new DoubleValue<String,String>(inASCSlot, inASCRefid);
                            } else {
                                 String lansSideRefId = landSideTZSlotData.getSecond();
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("Refining Slot for %s from %s to %s with lane %s", inChe.toLogString(), inASCSlot, landSideTZSlot, tzLane));
                                }
                                return new DoubleValue<String,String>(landSideTZSlot, lansSideRefId);
                            }
                        }
                    }
                }
            }
        }
    },

    /**
     * UTR --> CARMG TZ
     * (3) Truck trucking to CARMG TZ - give the user the position of the correct vacant bay (if available) that is OK per carmg rules.
     *     The user wants the position of the stack (bay - if the twin flag is true) or just the stack (bay - if twin flag is false)
     */
    UTR_CARMG {
        // Tries to keep the truck at the last yard position recorded in its EC state. It does so
        // if the CARMG decker accepts that position for the given slot and basic length. Otherwise
        // it asks the decker for another slot. The ref id of any new slot is rebuilt as a
        // yard-type position in the current yard.
        @NotNull
        public DoubleValue<String,String> getRefinedSlot(@NotNull final Che inChe,
                                                         @NotNull final XmlRdtPositionFormatType inPositionFormatType,
                                                         @NotNull final QuadrupleValue<String, Character, String, EquipBasicLengthEnum> inSlotAndLocType,
                                                         @NotNull final WorkInstruction inWorkInstruction,
                                                         @NotNull final IEcn4Context inContext) {
            String inASCSlot = inSlotAndLocType.getFirst();
            String inASCRefid = (inSlotAndLocType.getThird() != null) ? inSlotAndLocType.getThird() : "";
            // The basic length is passed unchanged to both the validity check and the search, so
            // both judge against the same equipment length.
            EquipBasicLengthEnum inBasicLength = inSlotAndLocType.getForth();

            CheECState cheECState = inChe.getCheECState();
            String lastPosition = cheECState.getLastYardPosition();
            ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inContext);

            IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
            // Without a yard model, no yard code is available to build a new ref id, so the slot
            // is returned as given.
            if (theYard == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Could not find a position for %s at %s in the CARMG TZ because the yard could not be found", inASCSlot, lastPosition));
                }
                return new DoubleValue<String,String>(inASCSlot, inASCRefid);
            } else {
                PositionHandler positionHandler = new PositionHandler(inContext);
                // When the last position is acceptable, it replaces the given slot even if the two
                // are equal. The ref id is then always recomputed, never copied from the input.
                if (carmgTZDecker.isSlotValidForCARMGPPos(lastPosition, inASCSlot, inBasicLength)) {
                    String newRefID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, theYard.getYardCode(), lastPosition, inBasicLength);
                    return new DoubleValue<String,String>(lastPosition, newRefID);
                } else {
                    // find the "best" carmg tz position
                    String pPos = carmgTZDecker.findSlotInCARMGTZ(lastPosition, inASCSlot, inBasicLength);
                    // A search result is used only if it is non-empty and differs from the given
                    // slot. Otherwise the given slot and ref id are returned.
                    if (!StringUtils.isEmpty(pPos) && !pPos.equals(inASCSlot)) {
                        String newRefID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, theYard.getYardCode(), pPos, inBasicLength);
                        return new DoubleValue<String,String>(pPos, newRefID);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Could not find a position for %s at %s in the CARMG TZ", inASCSlot, lastPosition));
                        }
                        return new DoubleValue<String,String>(inASCSlot, inASCRefid);
                    }
                }
            }
        }
    },

    /**
     * No change necessary
     */
    EVERYTHING_ELSE {
        // Passes the slot through unchanged and swaps a null ref id for "". The CHE may be null
        // here because it is never read.
        @NotNull
        public DoubleValue<String,String> getRefinedSlot(@Nullable final Che inChe,
                                                         @NotNull final XmlRdtPositionFormatType inPositionFormatType,
                                                         @NotNull final QuadrupleValue<String, Character, String, EquipBasicLengthEnum> inSlotAndLocType,
                                                         @NotNull final WorkInstruction inWorkInstruction,
                                                         @NotNull final IEcn4Context inContext) {
            String inASCSlot = inSlotAndLocType.getFirst();
            String inASCRefid = (inSlotAndLocType.getThird() != null) ? inSlotAndLocType.getThird() : "";
            return new DoubleValue<String,String>(inASCSlot, inASCRefid);
        }
    };

    /**
     * Shared by all constants and the static helpers; debug messages are built only when debug
     * logging is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(ChePositionKindType.class);

    /**
     * Each constant implements this. The slot, loc type and ref id come in as the first three
     * parts of the quadruple, and the basic length as the fourth.
     */
    @NotNull
    public abstract DoubleValue<String, String> getRefinedSlot(@Nullable final Che inChe,
                                                               @NotNull final XmlRdtPositionFormatType inPositionFormatType,
                                                               @NotNull final QuadrupleValue<String, Character, String, EquipBasicLengthEnum> inSlotAndLocType,
                                                               @NotNull final WorkInstruction inWorkInstruction,
                                                               @NotNull final IEcn4Context inContext);

    /**
     * Asks the handler for the transfer-zone slot associated with the ASC slot, passing 3 and the
     * CHE. A null answer or a null/empty slot returns the input slot and ref id. Otherwise it
     * returns the transfer-zone slot with the ref id the handler gave. Each of the three paths
     * builds a new pair.
     */
    @Nullable
    private static DoubleValue<String,String> getAssociatedTZSlot(@NotNull final Che inChe,
                                                                  @NotNull final WorkInstructionHandler inWorkInstructionHandler,
                                                                  @NotNull final String inASCSlot,
                                                                  @NotNull final String inASCRefid) {
        DoubleValue<String,String> associatedTZSlot = inWorkInstructionHandler.getAssociatedTZBlock(3, inASCSlot, inChe);
        if (associatedTZSlot == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Associated TZ slot found for %s %s", inChe.toLogString(), inASCSlot));
            }
            return new DoubleValue<String,String>(inASCSlot, inASCRefid);
        }
        String tzSlot = associatedTZSlot.getFirst();
        String tzRefId = associatedTZSlot.getSecond();
        if (tzSlot == null || tzSlot.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Associated TZ slot is empty for %s %s", inChe, inASCSlot));
            }
            return new DoubleValue<String,String>(inASCSlot, inASCRefid);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Refining the position for %s from %s to %s", inChe.toLogString(), inASCSlot, tzSlot));
        }
        return new DoubleValue<String,String>(tzSlot, tzRefId);
    }

    /**
     * Summarises which transfer-zone kinds are linked to a slot: none, landside only, CARMG only,
     * or both.
     */
    private static enum AssociatedTransferZoneKinds {NONE, LSTZ, CARMG, CARMG_AND_LSTZ};

    /**
     * Takes the yard model from the context's storage index manager. A null model is handled
     * further down by falling back to EVERYTHING_ELSE.
     */
    public static ChePositionKindType getChePositionType(@NotNull final Che inChe,
                                                         @NotNull final String inLocSlot,
                                                         @NotNull final IEcn4Context inContext) {
        IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        return getChePositionType(inChe, inLocSlot, theYard);
    }

    public static ChePositionKindType getChePositionTypeWithoutChe(@NotNull final String inLocSlot,
                                                                   @Nullable final IXpsYardModel inYardModel) {
        // A missing yard model is logged as an error, and the slot gets no refinement.
        if (inYardModel == null) {
            LOGGER.error(String.format("Cound not find Yard model to find loc slot type for %s assuming position should be EVERYTHING_ELSE", inLocSlot));
            return ChePositionKindType.EVERYTHING_ELSE;
        } else {
            // Get the associated TZs for the loc slot
            List<IXpsYardBlock> transferZoneBlocks = inYardModel.getAssociatedTransferZones(inLocSlot);

            // Get the TZ kinds
            AssociatedTransferZoneKinds associatedTransferZoneKinds = getAssociatedTransferZoneKinds(transferZoneBlocks, inYardModel);

            // The response
            switch (associatedTransferZoneKinds) {
                case NONE:
                    return ChePositionKindType.EVERYTHING_ELSE;
                case LSTZ:
                    return ChePositionKindType.UTR_ASC;
                case CARMG:
                    return ChePositionKindType.UTR_CARMG;
                // A slot linked to both kinds is treated as CARMG, so the CARMG refinement wins
                // over the landside one.
                case CARMG_AND_LSTZ:
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has both CARMG and LSTSZs assuming CARMG only", inLocSlot));
                    }
                    return ChePositionKindType.UTR_CARMG;
                // All four current kinds are handled above. This branch only logs and falls back
                // if a new kind were added without a matching case.
                default:
                    LOGGER.error(String.format("associatedTransferZoneKind %s not recognized assuming EVERYTHING_ELSE", associatedTransferZoneKinds));
                    return ChePositionKindType.EVERYTHING_ELSE;
            }
        }
    }
    /**
     * Only CHEs for which CheKind.isTT holds are classified by slot. Every other kind goes
     * straight to EVERYTHING_ELSE.
     */
    public static ChePositionKindType getChePositionType(@NotNull final Che inChe,
                                                         @NotNull final String inLocSlot,
                                                         @Nullable final IXpsYardModel inYardModel) {
        if (!CheKind.isTT(inChe.getCheKind())) {
            return ChePositionKindType.EVERYTHING_ELSE;
        }

        return getChePositionTypeWithoutChe(inLocSlot, inYardModel);
    }

    /**
     * A Guava predicate for Iterables.filter that keeps blocks whose transfer-zone kind, as
     * reported by the yard model, equals the given kind.
     */
    private static class TzKindPredicate implements Predicate<IXpsYardBlock> {

        @NotNull
        private final TransferZoneKind _transferZoneKind;
        @NotNull
        private final IXpsYardModel _xpsYardModel;

        TzKindPredicate(@NotNull final TransferZoneKind inTransferZoneKind,
                        @NotNull final IXpsYardModel inIXpsYardModel) {
            _transferZoneKind = inTransferZoneKind;
            _xpsYardModel = inIXpsYardModel;
        }

        @Override
        public boolean apply(@Nullable final IXpsYardBlock inIXpsYardBlock) {
            // The kind is looked up through the yard model rather than read from the block. The
            // block itself is passed through as is, even when null.
            TransferZoneKind transferZoneKind = _xpsYardModel.getTransferZoneKind(inIXpsYardBlock);
            // equals is called on the non-null field, so a null kind from the model simply fails
            // to match.
            return _transferZoneKind.equals(transferZoneKind);
        }
    }

    /**
     * Counts CARMG and LANDSIDE blocks separately and picks the kind from those counts. For
     * example, blocks of kinds [CARMG, LANDSIDE, other] give 1 and 1, so CARMG_AND_LSTZ. Kinds
     * [CARMG, CARMG] give 2 and 0, so CARMG. Kinds [other] give 0 and 0, so an error is logged and
     * NONE is returned.
     */
    @NotNull
    private static AssociatedTransferZoneKinds getAssociatedTransferZoneKinds(@NotNull final List<IXpsYardBlock> inTransferZoneBlocks,
                                                                              @NotNull final IXpsYardModel inIXpsYardModel) {
        if (inTransferZoneBlocks.isEmpty()) {
            return AssociatedTransferZoneKinds.NONE;
        } else {
            // Iterables.filter is lazy and Iterables.size walks it once, so the yard model is
            // queried once per block for each of the two counts.
            long numberCARMGTZ = Iterables.size( Iterables.filter(inTransferZoneBlocks, new TzKindPredicate(TransferZoneKind.CARMG, inIXpsYardModel)) );
            long numberLSTZ = Iterables.size(Iterables.filter(inTransferZoneBlocks, new TzKindPredicate(TransferZoneKind.LANDSIDE, inIXpsYardModel)));
            if (numberCARMGTZ == 0 && numberLSTZ == 0) {
                // Reached only when the list is non-empty but holds neither kind. The total in the
                // message is the full list size.
                LOGGER.error(String.format("CARMG and LSTZ counts = 0. Other TZ types included in screening list (Total count = %d)", inTransferZoneBlocks.size()));
                return AssociatedTransferZoneKinds.NONE;
            } else if (numberCARMGTZ > 0 && numberLSTZ == 0) {
                return AssociatedTransferZoneKinds.CARMG;
            } else if (numberLSTZ > 0 && numberCARMGTZ == 0) {
                return AssociatedTransferZoneKinds.LSTZ;
            } else {
                return AssociatedTransferZoneKinds.CARMG_AND_LSTZ;
            }
        }
    }
}
