package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.CheLane;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionHandler extends PositionableHandler
{
	private static final Logger LOGGER =Logger.getLogger(WorkInstructionHandler.class);

	@NotNull
	private WorkElementPlanningIntentKind getPlanningIntentKindForNonLoadOrNonItv(@NotNull List<WorkInstruction> inWorkInstructions) {
		assert(!inWorkInstructions.isEmpty());
		WorkInstruction firstWI = inWorkInstructions.get(0);
		WorkInstructionMoveKind workInstructionMoveKind = firstWI.getMoveKindEnum();
		WorkElementPlanningIntentKind planningIntentKind;
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Calculating Planning Intent for WI, not dispatched to truck"));
		}
		if((WorkInstructionMoveKind.DSCH.equals(workInstructionMoveKind) || WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind)) && (firstWI.getIsTandemWithNext() || firstWI.getIsTandemWithPrevious())) {
			List<WorkInstruction> partnerWorkInstructions = getPartnerWorkInstructions(inWorkInstructions);
			// Ordering of the input against its partner decides which side's flag is trusted. When
			// the input comes after the partner, the side is the opposite of the partner's
			// water-side flag, so the pair never ends up on the same side.
			boolean isInWiAfterPartner = !partnerWorkInstructions.isEmpty() && isAfter(inWorkInstructions.get(0),partnerWorkInstructions.get(0));//input workInstruction and partner workkinstruction
			// Partners are expected to carry opposite water-side flags. Equal flags are only
			// logged; the computation continues with whichever flag the ordering above selects.
			if(!partnerWorkInstructions.isEmpty() && firstWI.getIsWaterSide().equals(partnerWorkInstructions.get(0).getIsWaterSide())) {
				LOGGER.error(String.format("_isWaterSide flags are equivalent for partner containers %s and %s", firstWI.toLogString(), partnerWorkInstructions.get(0).toLogString()));
			}
			// One work instruction in the tandem gives a TANDEM intent; two or more (a twin on
			// each side) give a QUAD intent, with the same side rule.
			if(inWorkInstructions.size()==1) {
				if(isInWiAfterPartner) {
					planningIntentKind = partnerWorkInstructions.get(0).getIsWaterSide()?WorkElementPlanningIntentKind.TANDEM_LANDSIDE:WorkElementPlanningIntentKind.TANDEM_WATERSIDE;
				} else {
					planningIntentKind = firstWI.getIsWaterSide()?WorkElementPlanningIntentKind.TANDEM_WATERSIDE:WorkElementPlanningIntentKind.TANDEM_LANDSIDE;
				}

			}
			else {
				if(isInWiAfterPartner) {
					planningIntentKind = partnerWorkInstructions.get(0).getIsWaterSide()?WorkElementPlanningIntentKind.QUAD_LANDSIDE:WorkElementPlanningIntentKind.QUAD_WATERSIDE;
				} else {
					planningIntentKind = firstWI.getIsWaterSide()?WorkElementPlanningIntentKind.QUAD_WATERSIDE:WorkElementPlanningIntentKind.QUAD_LANDSIDE;
				}
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Planning intent %s for %s", planningIntentKind, firstWI.toLogString()));
			}
		}
		else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Planning intent for  the workinstruction %s and  workInstructionMoveKind is  %s",firstWI.toLogString(), workInstructionMoveKind));
			}
			planningIntentKind = getPlanningIntentKindForNonTandem(inWorkInstructions);
		}
		return planningIntentKind;
	}


	@NotNull
	public WorkElementPlanningIntentKind checkForTwinWorkInstructions(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {
		WorkElementPlanningIntentKind planningIntentKind;
		if (inWorkInstructions.isEmpty()) {
			LOGGER.warn(String.format("%s is on equipment queue with null WIs %s", inChe.toLogString(), inWorkInstructions));
			planningIntentKind = WorkElementPlanningIntentKind.UNKNOWN;
		} else if(inWorkInstructions.size() == 1){
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(" Found number %s of workInstructions for the che %s ",inWorkInstructions.size(), inChe.toLogString()));
			}
			planningIntentKind = WorkElementPlanningIntentKind.SINGLE;
		}
		else {
			WorkInstruction firstWI = inWorkInstructions.get(0);
			WorkInstruction secondWI = inWorkInstructions.get(1);
			// TWIN is reported only when both of the first two work instructions carry the flag
			// for this equipment kind (lift for TT, carry for STRAD). Any mismatch falls back to
			// SINGLE, and entries beyond the second are never checked.
			if(CheKind.isTT(inChe.getCheKind())) {
				if(firstWI.isTwinnedForLift() && secondWI.isTwinnedForLift()) {
					planningIntentKind=WorkElementPlanningIntentKind.TWIN;
				}
				else {
					LOGGER.warn(String.format("For %s %s %s twinned for lift : %s %s twinned for lift assuming SINGLE",inChe.toLogString(),firstWI.toLogString(),(firstWI.isTwinnedForLift()?"is":"is not"),secondWI.toLogString(),(secondWI.isTwinnedForLift()?"is":"is not")));
					planningIntentKind=WorkElementPlanningIntentKind.SINGLE;
				}
			} else { //Look for twin flag for straddels
				final CheKind cheKind = inChe.getCheKindEnum();
				if(CheKind.STRAD.equals(cheKind)) {
					if(firstWI.isTwinnedForCarry() && secondWI.isTwinnedForCarry()) {
						planningIntentKind=WorkElementPlanningIntentKind.TWIN;
					}
					else {
						LOGGER.warn(String.format("For %s %s %s twinned for carry : %s %s twinned for carry assuming SINGLE",inChe.toLogString(),firstWI.toLogString(),(firstWI.isTwinnedForCarry()?"is":"is not"),secondWI.toLogString(),(secondWI.isTwinnedForCarry()?"is":"is not")));
						planningIntentKind=WorkElementPlanningIntentKind.SINGLE;
					}
				} else {
					planningIntentKind=WorkElementPlanningIntentKind.SINGLE;
				}
			}
		}
		return (planningIntentKind);
	}

	@NotNull
	private WorkElementPlanningIntentKind getPlanningIntentForLoadOrItvWorkAssignment(@NotNull WorkAssignment inWA, List<WorkInstruction> inWorkInstructions) {
		final int inNumberOfWis = inWorkInstructions.size();
		// An empty list yields SINGLE here, unlike checkForTwinWorkInstructions, which reports
		// UNKNOWN for an empty list.
		if(inNumberOfWis == 0) {
			return WorkElementPlanningIntentKind.SINGLE;
		}
		Che carryChe = inWA.getChe();
		CheLane cheLane  = carryChe.getCheLaneEnum();
		assert(cheLane!=null);
		WorkElementPlanningIntentKind planningIntentKind;
		//If the list of WIs contains 1 workinstructions, its not a twin
		WorkElementPlanningIntentKind initialplanningIntentKind = (inNumberOfWis == 1) ? WorkElementPlanningIntentKind.SINGLE: checkForTwinWorkInstructions(carryChe, inWorkInstructions);
		// An UNKNOWN lane keeps the base SINGLE/TWIN result unchanged.
		if(CheLane.UNKNOWN.equals(cheLane)) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Planning intent %s for WI, dispatched to %s because CHE Lane is unknown", initialplanningIntentKind, carryChe.toLogString()));
			}
			return initialplanningIntentKind;
		}
		planningIntentKind = getPlanningIntentFromLane(cheLane,initialplanningIntentKind);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Planning intent for WI, dispatched to %s set to %s because truck %s had Che Lane %s", carryChe.toLogString(),planningIntentKind, carryChe.toLogString(),cheLane.toDisplayString()));
		}
		return planningIntentKind;
	}

	private WorkElementPlanningIntentKind getPlanningIntentFromLane(CheLane inCheLane, WorkElementPlanningIntentKind inInitialplanningIntentKind) {
		// Any intent other than TWIN (including UNKNOWN) is treated as a single-container move. A
		// lane other than LANDSIDE or WATERSIDE keeps SINGLE or TWIN.
		if(!WorkElementPlanningIntentKind.TWIN.equals(inInitialplanningIntentKind)) {
			if(CheLane.LANDSIDE.equals(inCheLane)) {
				return(WorkElementPlanningIntentKind.TANDEM_LANDSIDE);
			}
			if(CheLane.WATERSIDE.equals(inCheLane)) {
				return(WorkElementPlanningIntentKind.TANDEM_WATERSIDE);
			}
			return(WorkElementPlanningIntentKind.SINGLE);
		}
		if(CheLane.LANDSIDE.equals(inCheLane)) {
			return(WorkElementPlanningIntentKind.QUAD_LANDSIDE);
		}
		if(CheLane.WATERSIDE.equals(inCheLane)) {
			return(WorkElementPlanningIntentKind.QUAD_WATERSIDE);
		}
		return(WorkElementPlanningIntentKind.TWIN);

	}

	/**
	 * Get the from or to position, location type, reference id and basic length for the given Work Instruction
	 */
	public QuadrupleValue<String, Character, String, EquipBasicLengthEnum> getSlotAndLocType(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPosition) {

		AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
			@Override
			protected void run(ActionResult<IXpsYardModel> inResult) {
				inResult.setResultValue(_context.getStorageIndexManager().getYardModel());
				}
		};
		// The yard model may be absent. yardCode is then null, passed as "" for CHE refs but as
		// null for yard refs below.
		IXpsYardModel xpsYardModel = (IXpsYardModel)(action.execute()).getResultValue();
		final String yardCode = xpsYardModel!=null?xpsYardModel.getYardCode():null;
		IUnit unit = inWorkInstruction.getUnit();
		if(unit == null) {
			LOGGER.error(String.format("%s has no valid unit returning blank position",inWorkInstruction.toErrorString()));
			// Every failure path returns an empty position, loc type ' ' and a null length, so
			// callers must handle a null fourth value.
			return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>("", ' ' , "", null);
		}
		if(!unit.isAContainer()) {
			return getTbdUnitSlotAndLocType(inPosition,inWorkInstruction, yardCode, _context);
		}
		final Container container = (Container) unit;
		AbstractAction<EquipBasicLengthEnum> eqAction = new AbstractReadAction<EquipBasicLengthEnum>(_context) {
			@Override
			protected void run(ActionResult<EquipBasicLengthEnum> inResult) {
				inResult.setResultValue(container.getNominalLength(_context).getBasicLength());
				}
		};
		EquipBasicLengthEnum nominalLength = (EquipBasicLengthEnum)(eqAction.execute()).getResultValue();
		// A missing nominal length defaults to BASIC20, so ref ids are always built with some
		// length.
		final EquipBasicLengthEnum basicLength = nominalLength!=null?nominalLength:EquipBasicLengthEnum.BASIC20;
		PositionHandler positionHandler=new PositionHandler(_context);

		IPositionable fromPositionable = (IPositionable) getFromPositionable(container,inWorkInstruction,_context);
		EcOperations ecOperations = new EcOperations(_context);
		final CarHandler carHandler = new CarHandler(_context);
		// FROM side: a container on a carrying ITV is reported at that vehicle (loc type CHE, id =
		// its short name), whatever its previous work instruction or unit position says. Only
		// without a carrying ITV is the previous positionable used.
		if(XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition)) { //for lold the from position should be the current position of the truck
			final Che itv = getCarryingITV(inWorkInstruction);
			if (itv != null) {
				String refID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_CHE,(yardCode!=null?yardCode:""),itv.getShortName(),basicLength);
				return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(itv.getShortName(), AbstractXpsYardBin.LOC_TYPE_CHE, refID, basicLength);
			}
			String fromPosbyContainerLength = getPPOSbyContainerLength(fromPositionable.getLocType(),fromPositionable.getLocId(),fromPositionable.getLocSlot(), basicLength, _context);
			if(StringUtils.isEmpty(fromPosbyContainerLength)) {
				LOGGER.error(String.format("%s has no valid from-position", inWorkInstruction.toErrorString()));
				return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>("", ' ' , "", null);
			}
			String fromPositionableRefId;
			if(carHandler.isValidRailCarSlot(fromPosbyContainerLength)) {
				fromPositionableRefId = getRailRefId(inPosition, inWorkInstruction,basicLength);
			} else {
				final boolean validFromYardSlot = ecOperations.isValidYardSlotPosition(fromPosbyContainerLength);
				// A slot recognised as a yard slot is keyed by loc type YARD and the yard code,
				// not by the positionable's own loc id.
				final Character locType = validFromYardSlot?AbstractXpsYardBin.LOC_TYPE_YARD:fromPositionable.getLocType();
				final String locId = validFromYardSlot?yardCode:fromPositionable.getLocId();
				fromPositionableRefId = positionHandler.getPositionRefId(locType,locId,fromPositionable.getLocSlot(),basicLength);
			}
			final String inFromLocation = fromPositionable.getLocSlot();
			// A from-slot inside a straddle exchange grid block is reported with loc type TRUCK,
			// but its ref id above keeps the yard or rail form.
			final boolean isStraddleGridLocation = (inFromLocation == null) ? false : isStraddleGridBlock(inFromLocation,xpsYardModel);
		 return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(inFromLocation, isStraddleGridLocation ? AbstractXpsYardBin.LOC_TYPE_TRUCK : fromPositionable.getLocType(),fromPositionableRefId,basicLength);

		}
		//This is for the to-position
		String toLocSlot =inWorkInstruction.getLocSlot();
		String toPosbyContainerLength = getPPOSbyContainerLength(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(),inWorkInstruction.getLocSlot(),basicLength,_context);
		// Both the raw slot and its length-adjusted form must be non-empty. The returned position
		// is the length-adjusted form, while the ref id uses the raw slot.
		if(StringUtils.isEmpty(toLocSlot) || StringUtils.isEmpty(toPosbyContainerLength)) {
			LOGGER.error(String.format("%s has no valid to-position",inWorkInstruction.toErrorString()));
			return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>("", ' ' , "", null);
		}
		String refID ;
		if(carHandler.isValidRailCarSlot(toLocSlot)) {
			refID = getRailRefId(inPosition, inWorkInstruction,basicLength);
		} else {
			final boolean validToYardSlot = ecOperations.isValidYardSlotPosition(toLocSlot);
			final Character locType = validToYardSlot?AbstractXpsYardBin.LOC_TYPE_YARD:inWorkInstruction.getLocType();
			final String locId = validToYardSlot?yardCode:inWorkInstruction.getLocId();
			refID = positionHandler.getPositionRefId(locType,locId,inWorkInstruction.getLocSlot(),basicLength);
		}
		// The loc type returned is always the work instruction's own, even when the ref id was
		// built with loc type YARD.
		return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(toPosbyContainerLength, inWorkInstruction.getLocType(), refID,basicLength);
	}

	/**
	 * Looks up the underlying block for the given fromPosition and checks if the block type is STRADDLE_EXCHANAGE_GRID or not
	 * Returns True if block type is STRADDLE_EXCHANAGE_GRID else not
	 */
	private Boolean isStraddleGridBlock(String inFromPosition, @Nullable IXpsYardModel inXpsYardModel) {

			if(inXpsYardModel == null) {
				LOGGER.error(String.format("There is some issue in retrieving the XpsYardmodel, while trying to identify  whether the %s location is a Straddle Exchange Grid",inFromPosition));
				return false;
			}
			IXpsYardBin fromBin    = inXpsYardModel.getBinFromSlot(inFromPosition);
			IXpsYardBlock fromBlock = ((fromBin!=null)?fromBin.getBlock():null);

			// block type 18 is the straddle exchange grid
			if(fromBlock!=null && 18 == fromBlock.getBlockType()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("The Yard Location  >%s< is a Straddle Exchange Grid",inFromPosition));
				}
				return true;
			}
			return false;

	}

	/**
	 * Get a reference Id based on the rail position, using the rail visit of the car.
	 */
	public String getRailRefId(@NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull WorkInstruction  inWorkInstruction,  EquipBasicLengthEnum inBasicLength) {

		PositionHandler positionHandler = new PositionHandler(_context);
		WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();

		final String railVisit ;
		final CarHandler carHandler = new CarHandler(_context);
		final Car railCar = carHandler.getCarDetails(inWorkInstruction);
		String refID;
		if(railCar == null) {
			railVisit = "";
			LOGGER.error(String.format("No rail car found for work instruction >%s<",inWorkInstruction.toLogString()));
		} else {
			if(WorkInstructionMoveKind.RDSC.equals(moveKindEnum)) {
				// For a discharge the inbound train is preferred and for a load the outbound
				// train, each falling back to the other when empty.
				railVisit =  StringUtils.isEmpty(railCar.getInTrain())?railCar.getOutTrain():railCar.getInTrain();
			} else if(WorkInstructionMoveKind.RLOD.equals(moveKindEnum)) {
				railVisit =  StringUtils.isEmpty(railCar.getOutTrain())?railCar.getInTrain():railCar.getOutTrain();
			} else {
				railVisit = "";
				LOGGER.error(String.format("Cannot determine rail visit from non-rail move %s",inWorkInstruction.toLogString()));
			}
		}
		// An empty rail visit is logged, but a ref id is still built with "" as its id.
		if(StringUtils.isEmpty(railVisit)) {
			LOGGER.error(String.format("No rail visit found for car >%s< work instruction >%s<",railCar==null?"unknown rail car":railCar.getCarId(),inWorkInstruction.toLogString()));
		}
		// The FROM format reads the work instruction's from-slot; any other format reads its
		// destination slot.
		String railSlot = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) ? inWorkInstruction.getFromLocSlot() : inWorkInstruction.getLocSlot();
		refID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_RAIL, railVisit, railSlot,inBasicLength);
		if(LOGGER.isDebugEnabled()) {
			String railCarGkey = railCar!=null?railCar.getKey().toString():"unknown gkey";
			LOGGER.debug(String.format(
					"Get rail ref Id >%s< from PPOS" +
					" >%s< [type = %s] using [Rail car = %s] [car gkey = %s]" +
					" [IB = %s] [OB = %s]",
					refID, railSlot, inPositionFormatType.toString(),
					railCar!=null?railCar.getCarId():"unknown railcar", railCarGkey,
					railCar!=null?railCar.getInTrain():"unknown IB train", railCar!=null?railCar.getOutTrain():"unknown OB train"));
		}
		return refID;
	}
	@NotNull
	public static IDomainObject getFromPositionable(@NotNull IUnit inContainer, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
		final List<WorkInstruction> containerWorkInstructions = inContainer.getActiveWorkInstructionsByMoveStageAndMoveNumber(inContext);
		WorkInstruction previousWorkInstruction =null;
		for(WorkInstruction containerWorkInstruction:containerWorkInstructions) {
			if(containerWorkInstruction.equalsByKey(inWorkInstruction) && previousWorkInstruction!=null) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Found Previous Positionable %s from %s",previousWorkInstruction.toLogString(), inWorkInstruction.toLogString()));
				}
				return previousWorkInstruction;
			}
			previousWorkInstruction= containerWorkInstruction;
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Unable to find a previous Positionable for %s",inWorkInstruction.toLogString()));
		}
		return inContainer;
	}

}
