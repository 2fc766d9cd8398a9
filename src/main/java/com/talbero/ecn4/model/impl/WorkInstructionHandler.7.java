package com.talbero.ecn4.model.impl;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.constants.CheLane;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionHandler extends PositionableHandler {
	
	/**
	 * Twin relation being looked for, each with the WI flag that marks it as intended. IGNORE
	 * matches every WI.
	 */
	private enum TwinType {
		CARRY {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return inWorkInstruction.getTwinIntendedCarry();
			}
		},
		FETCH {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return inWorkInstruction.getTwinIntendedFetch();
			}
		},
		PUT {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return inWorkInstruction.getTwinIntendedPut();
			}
		},
		IGNORE {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return true;
			}
		};

		// Return true if the Work Instruction flags indicate the Twin Relation is intended
		abstract boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction);
	}

	private enum SearchDirectionKind {
		SEARCH_UNKNOWN,
		SEARCH_UP,
		SEARCH_DOWN
	}

	/**
	 * CHE kinds whose twin companions go through the yard CHE adjacency checks rather than the
	 * straddle path.
	 */
	private static final EnumSet<CheKind> TWIN_JOBLIST_CHE_KINDS = EnumSet.of(CheKind.RMG, CheKind.RTG);

	private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);
	
	
	@NotNull
	private SearchDirectionKind getSearchDirectionKind(@NotNull final List<WorkInstruction> inWorkInstructions) {
		// Only the first WI whose next/previous tandem flags differ decides the direction. A WI
		// flagged both ways, or neither, is skipped. If no WI has differing flags the result is
		// SEARCH_UNKNOWN.
		for (WorkInstruction workInstruction : inWorkInstructions) {
			boolean tandemWithNext = workInstruction.getIsTandemWithNext();
			boolean tandemWithPrev = workInstruction.getIsTandemWithPrevious();
			if (tandemWithNext && !tandemWithPrev) {
				return SearchDirectionKind.SEARCH_UP;
			}
			if (!tandemWithNext && tandemWithPrev) {
				return SearchDirectionKind.SEARCH_DOWN;
			}
		}
		return SearchDirectionKind.SEARCH_UNKNOWN;
	}

	public boolean isTandem(@NotNull final List<WorkInstruction> inWorkInstructions)
	{
		// An empty list is logged as an error and treated as not tandem.
		if(!inWorkInstructions.isEmpty())
		{
			WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
			WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstruction.getMoveKindEnum();
			WorkAssignment wa = firstWorkInstruction.getWorkExecution().getItvWorkAssignment();

			// A LOAD WI whose execution has an ITV work assignment is tandem exactly when that
			// truck has a known CHE lane. The tandem flags on the WIs are not consulted in that
			// case.
			if(WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind) && wa != null)
			{
				Che truck = wa.getChe();
				return !CheLane.UNKNOWN.equals(truck.getCheLaneEnum());
			}
			else
				return !SearchDirectionKind.SEARCH_UNKNOWN.equals(getSearchDirectionKind(inWorkInstructions));
		}
		else
			LOGGER.error("IsTandem for empty WI list");
		return false;
	}
	
	public long getDifferenceInSequence(@NotNull final WorkInstruction inWIa, @NotNull final WorkInstruction inWIb) {
		long actualSequenceA = inWIa.getActualSequence();
		long actualSequenceB = inWIb.getActualSequence();
		// A zero actual sequence on either side means it is unset, so both fall back to planned
		// sequence. Actual and planned values are never mixed in one subtraction. Example: actual
		// 12 and 0 with planned 5 and 3 gives 2, not 12.
		if (actualSequenceA != 0 && actualSequenceB != 0) {
			return actualSequenceA - actualSequenceB;
		}
		else {
			return inWIa.getSequence() - inWIb.getSequence();
		}
	}
	
	public XmlRdtJposType getCheJpos(Che inChe, WorkInstruction inWorkInstruction) {
		if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			// For a straddle carrying, the JPOS stored in the state context wins. If it is
			// missing, an error is logged and the twin pair logic is used instead.
			if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecutionMoveStage)) {
				XmlRdtJposType payloadJpos = contextJpos(inChe, inWorkInstruction);
				if (payloadJpos != null) {
					return payloadJpos;
				} else {
					LOGGER.error(String.format(
							"%s was carry underway with %s, JPOS should be in the state context",
							inChe.toErrorString(), inWorkInstruction.toErrorString()));
				}
			}
			// We need to check for twin carries
			CheHandler cheHandler = new CheHandler(_context);
			List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
			// Pair logic applies only when the CHE holds exactly two WIs and the given WI is one
			// of them, matched by key. Order in the CHE list decides which is "first".
			if (cheWorkInstructions.size() == 2) {
				for (WorkInstruction cheWorkInstruction : cheWorkInstructions) {
					if (inWorkInstruction.equalsByKey(cheWorkInstruction)) {
						boolean isFirst = inWorkInstruction.equalsByKey(cheWorkInstructions.get(0));
						WorkInstruction firstWI = cheWorkInstructions.get(0);
						WorkInstruction secondWI = cheWorkInstructions.get(1);
						// A FWD flag on the first WI or an AFT flag on the second both mean the
						// same layout. If neither FWD nor AFT is flagged consistently, the first
						// WI defaults to FWD.
						if (firstWI.isTwinCarryFwd() || secondWI.isTwinCarryAft()) {
							// The first should be FWD
							return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
						}
						if (firstWI.isTwinCarryAft() || secondWI.isTwinCarryFwd()) {
							// The first should be AFT
							return isFirst ? XmlRdtJposType.AFT : XmlRdtJposType.FWD;
						}
						// Here the WIs don't have correct flags for the default jpos logic, still it is twin
						// So whichever first 'FWD', last is 'AFT'
						return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
					}
				}
			}
		} else if (TWIN_JOBLIST_CHE_KINDS.contains(inChe.getCheKindEnum())) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			// For RMG/RTG the context JPOS is also consulted while still PLANNED. A missing value
			// there is expected, so there is no error log and it falls through silently.
			if (WorkExecutionMoveStage.PLANNED.equals(workExecutionMoveStage) ||WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecutionMoveStage)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s was planned with %s, JPOS should be in the state context", inChe.toErrorString(), inWorkInstruction.toErrorString()));
				}
				XmlRdtJposType payloadJpos = contextJpos(inChe, inWorkInstruction);
				if (payloadJpos != null) {
					return payloadJpos;
				}
			}
			// We need to check for twin carries
			CheHandler cheHandler = new CheHandler(_context);
			List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
			if (cheWorkInstructions.size() == 2) {
				for (WorkInstruction cheWorkInstruction : cheWorkInstructions) {
					if (inWorkInstruction.equalsByKey(cheWorkInstruction)) {
						boolean isFirst = inWorkInstruction.equalsByKey(cheWorkInstructions.get(0));
						WorkInstruction firstWI = cheWorkInstructions.get(0);
						WorkInstruction secondWI = cheWorkInstructions.get(1);
						if (firstWI.isTwinCarryFwd() || secondWI.isTwinCarryAft()) {
							// The first should be FWD
							return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
						}
						if (firstWI.isTwinCarryAft() || secondWI.isTwinCarryFwd()) {
							// The first should be AFT
							return isFirst ? XmlRdtJposType.AFT : XmlRdtJposType.FWD;
						}
						// Here the WIs don't have correct flags for the default jpos logic, still it is twin
						// So whichever first 'FWD', last is 'AFT'
						return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
					}
				}
			}
		}
		// Not a twin OR the WIs don't have correct flags for the default jpos logic, still it is twin
		if (inWorkInstruction.isTwinCarryFwd()) {
			return XmlRdtJposType.FWD;
		}
		if (inWorkInstruction.isTwinCarryAft()) {
			return XmlRdtJposType.AFT;
		}
		return XmlRdtJposType.CENTER;
	}
	
	/**
	 * Same pairing scheme as getCheJpos but driven by the twin lift flags, and only for straddles.
	 * No context lookup is done here.
	 */
	public XmlRdtJposType getPutCheJpos(Che inChe, WorkInstruction inWorkInstruction) {
		if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
			// We need to check for twins
			CheHandler cheHandler = new CheHandler(_context);
			List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
			if (cheWorkInstructions.size() == 2) {
				for (WorkInstruction cheWorkInstruction : cheWorkInstructions) {
					if (inWorkInstruction.equalsByKey(cheWorkInstruction)) {
						boolean isFirst = inWorkInstruction.equalsByKey(cheWorkInstructions.get(0));
						WorkInstruction firstWI = cheWorkInstructions.get(0);
						WorkInstruction secondWI = cheWorkInstructions.get(1);
						if (firstWI.isTwinLiftFwd() || secondWI.isTwinLiftAft()) {
							// The first should be FWD
							return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
						}
						if (firstWI.isTwinLiftAft() || secondWI.isTwinLiftFwd()) {
							// The first should be AFT
							return isFirst ? XmlRdtJposType.AFT : XmlRdtJposType.FWD;
						}
						// Here the WIs don't have correct flags for the default jpos logic, still it is twin
						// So whichever first 'FWD', last is 'AFT'
						return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
					}
				}
			}
		}
		// Not a twin OR the WIs don't have correct flags for the default jpos logic, still it is twin
		if (inWorkInstruction.isTwinLiftFwd()) {
			return XmlRdtJposType.FWD;
		}
		if (inWorkInstruction.isTwinLiftAft()) {
			return XmlRdtJposType.AFT;
		}
		return XmlRdtJposType.CENTER;
	}
	
	public void addRelatedTwinWorkInstructionstoDispatcher(
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final Che inChe
	) {
		// A CHE that is not twin lift capable never gets a companion added, whatever its kind.
		if (!inChe.getTwinLiftCapable()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Twin Lift Capability is not enable for the Che %s.. So Skipping"
								+ "retrieval of Related Twin WorkInstruction %s",
						inChe.toLogString(), inWorkInstruction.toLogString()
				));
			}
			return;
		}
		if (TWIN_JOBLIST_CHE_KINDS.contains(inChe.getCheKindEnum())) {
			addYardCheRelatedTwinWorkInstructiontoDispatcher(inWorkInstructions, inWorkInstruction, inChe);
		}
		else if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
			// Find the companion Twin Work Instruction (if any)
			WorkInstruction relatedWorkInstruction = getCompanion(inWorkInstruction, TwinType.CARRY);
			// If there is a Twin Companion Work Instruction and it is not already in our List,
			// add it to the end of the list.
			if (relatedWorkInstruction != null && !inWorkInstructions.contains(relatedWorkInstruction)) {
				inWorkInstructions.add(relatedWorkInstruction);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"Successfully retrieved related without checking the container location,"
									+ " Twin companion  workInstruction %s. Adding to %s in dispatch of %s",
							relatedWorkInstruction.toLogString(),
							inWorkInstruction.toLogString(),
							inChe.toLogString()
					));
				}
			}
		}
	}
	
	public void addYardCheRelatedTwinWorkInstructiontoDispatcher(
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final Che inChe
	) {
		
		WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
		
		WorkInstruction relatedWorkInstruction = workInstructionHandler.getTwinCompanionForYardChe(inWorkInstruction);
		
		// Returns without adding when there is no companion, or when one WI has a UTR and the
		// other a different one or none. Neither having a UTR still lets the pair through.
		if (relatedWorkInstruction == null ||
				!areBothWIsDispatchedToSameUTR(inWorkInstruction,relatedWorkInstruction) &&
						!neitherWIIsDispatchedToUTR(inWorkInstruction,relatedWorkInstruction)
				)
		{
			return;
		}

		else
		{
			WorkExecutionMoveStage fwdWorkInstructionsMoveStage = inWorkInstruction.getWorkExecution().getMoveStageEnum();

			WorkExecutionMoveStage aftWorkInstructionsMoveStage = relatedWorkInstruction.getWorkExecution().getMoveStageEnum();

			RefIDPositionHandler refIDPositionHandler = new RefIDPositionHandler(_context);
			// The first element is taken as FWD and pairs with inWorkInstruction, the second as
			// AFT with the companion.
			DoubleValue<IPositionable, IPositionable> retVal = getPositionablesBasedOnMoveKind(
					inWorkInstruction,
					relatedWorkInstruction,
					refIDPositionHandler
			);
			IPositionable fwdPositionable = retVal.getFirst();
			IPositionable aftPositionable = retVal.getSecond();

			Container fwdContainer = inWorkInstruction.getContainer();

			Container aftContainer = relatedWorkInstruction.getContainer();

			// Both WIs must be at the same non-null move stage and both positions must resolve,
			// and those positions must be adjacent. Only then is the companion appended. Any other
			// outcome just logs at debug and leaves the list unchanged.
			if (fwdWorkInstructionsMoveStage != null && fwdWorkInstructionsMoveStage.equals(aftWorkInstructionsMoveStage))
			{
				if (fwdPositionable != null && aftPositionable != null) {
					Boolean isPositionsAreAdjacentForTwinCompatable = refIDPositionHandler.isRefIdsAjacent(fwdPositionable, aftPositionable);
					if (isPositionsAreAdjacentForTwinCompatable) {
						inWorkInstructions.add(relatedWorkInstruction);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format(
									"Also adding %s to %s in dispatch of %s",
									relatedWorkInstruction.toLogString(),
									inWorkInstruction.toLogString(),
									inChe.toLogString()
							));
						}
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format(
									"FWD Container %s And AFT Container %s are twined, Che %s is twin capable, But the positions are not Adjacent For TwinCompatable",
									fwdContainer.toLogString(),
									aftContainer.toLogString(),
									inChe.toLogString()

							));
						}
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						if (fwdPositionable == null) {
							LOGGER.debug(String.format(
									"FWD Container %s, Positionaable value is NULL",
									fwdContainer.toLogString()
							));
						} if (aftPositionable == null) {
							LOGGER.debug(String.format(
									"AFT Container %s, Positionaable value is NULL",
									aftContainer.toLogString()
							));
						}

					}
				}
			}
			else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"FWD container %s work instructions %s move stage %s " +
									"And AFT Container %s work instruction %s move stage %s, Che %s are not equal",
							fwdContainer.toLogString(),
							relatedWorkInstruction.toLogString(),
							fwdWorkInstructionsMoveStage != null ? fwdWorkInstructionsMoveStage.toString(): "NULL",
							aftContainer.toLogString(),
							inWorkInstruction.toLogString(),
							aftWorkInstructionsMoveStage != null ? aftWorkInstructionsMoveStage.toString(): "NULL",
							inChe.toLogString()
					));
				}
			}
		}
	}
	
	/**
	 * Checks whether a single rail discharge move is being dropped onto a chassis
	 * that has no connected ITV at the rail transfer zone.
	 */
	public static boolean isSingleMoveRailDischargeBeingDroppedToNotConnectedChassis(
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@NotNull final String inLocSlot,
			@NotNull final IEcn4Context inContext
	) {
		PositionableHandler positionableHandler = new PositionableHandler(inContext);
		ContainerHandler containerHandler = new ContainerHandler(inContext);
		// Returns true only for exactly one RDSC WI that meets all of these. Its plan has a bin
		// outside the rail TZ, it has a from slot that is a valid rail car slot, and the drop slot
		// is not wheeled-but-not-a-TZ. A chassis-like unit must also be at the drop slot, carry an
		// equipment id, and have no ITV connected at the rail TZ.
		if (inWorkInstructions.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("there are no work instructions for rail discharge");
			}
			return false;
		}
		if (inWorkInstructions.size() > 1) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("there are already more than one Work instructions, not a single move");
			}
			return false;
		}
		WorkInstruction workInstruction = inWorkInstructions.get(0);
		if (!workInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Work instruction %s is not rail discharge", workInstruction.toLogString()));
			}
			return false;
		}
		final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
		// A missing yard model is an error, not a false result. The earlier checks still return
		// false without needing it.
		if (theYard == null) {
			throw new IllegalStateException("Unable to infer if it is a single ASC move without a yard model");
		}
		IXpsYardBin bin = theYard.getBinFromSlot(workInstruction.getLocSlot());
		TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(workInstruction.getLocSlot());
		// A slot with no bin counts the same as a rail TZ plan and returns false.
		boolean planIsNotToRailTz = bin != null && !TransferZoneKind.RAIL.equals(transferZoneKind);
		if (!planIsNotToRailTz) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"The work instruction %s is planned to Rail Tz",
						workInstruction.toLogString()
				));
			}
			return false;
		}
		String fromLocSlot = workInstruction.getFromLocSlot();
		if (StringUtils.isBlank(fromLocSlot)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Couldn't find the from loc slot for the work instruction %s",
						workInstruction.toLogString()
				));
			}
			return false;
		}
		if (isDroppedOnWheeledButNotATransferZone(inLocSlot, inContext)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"The work instruction >%s< dropped to >%s< Wheeled But Not-A-TransferZone",
						workInstruction.toLogString(),
						inLocSlot
				));
			}
			return false;
		}
		if (!positionableHandler.isValidRailCarSlot(fromLocSlot)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"The from loc slot %s for the work instruction %s is not valid rail car position",
						fromLocSlot,
						workInstruction.toLogString()
				));
			}
			return false;
		}
		Container container = workInstruction.getContainer();
		// Only the chassis-like units at the drop position are of interest
		List<Container> containers = Lists.newArrayList(Iterables.filter(
				containerHandler.resolveContainerFromHeapLocSlot(inContext, inLocSlot),
				new Predicate<Container>() {
					@Override
					public boolean apply(@Nullable final Container inContainer) {
						return inContainer != null && inContainer.isChassisLike();
					}
				}
		));
		if (containers.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"No chassis found associated with the Unit %s for the work instruction %s",
						container.toLogString(),
						workInstruction.toLogString()
				));
			}
			return false;
		}
		Container chassis = containers.get(0);
		String chassisId = chassis != null ? chassis.getEquipmentId() : null;
		if (StringUtils.isBlank(chassisId)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"No chassis found associated with the work instruction %s",
						workInstruction.toLogString()
				));
			}
			return false;
		}
		Che connectedItv = ChassisOperations.getConnectedItvToAGivenChassisAlreadyAtRailTz(chassisId, inContext);
		if (connectedItv != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Connected Itv > %s < found for the chassis %s, and %s not being dropped to 'Not Connected' chassis",
						connectedItv.toLogString(),
						chassisId,
						workInstruction.toLogString()
				));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * True only for a wheeled position whose transfer zone kind is NOT_A_TRANSFERZONE. Without a
	 * yard model it throws IllegalStateException.
	 */
	static boolean isDroppedOnWheeledButNotATransferZone(@NotNull final String inPosition, @NotNull final IEcn4Context inContext) {
		
		final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
		Preconditions.checkState(theYard != null, "There is no yard model in the context");
		TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inPosition);
		
		if (!isWheeledPosition(inPosition, inContext)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format(">%s< is not a Wheeled block", inPosition));
			}
			return false;
		}
		return TransferZoneKind.NOT_A_TRANSFERZONE == transferZoneKind;
	}

}
