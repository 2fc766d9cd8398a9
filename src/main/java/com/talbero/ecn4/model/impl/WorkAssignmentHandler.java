/*
 * Creates, extends and looks up work assignments for CHEs. The create-or-append path reuses an
 * existing assignment or builds a new one, links each instruction's work execution to it, stores
 * it through the work assignment mapper with add or update, and then clears each execution's
 * bypass flag and writes it back. The lookup methods map a domain object to its related
 * assignments through named indexers, mapper filters or the links held on work executions. For a
 * stack status, yard positions are compared: each active CHE's current instructions are checked
 * against the changed bin by full position, then by yard section, yard block and associated
 * transfer zones.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.impl.WorkAssignmentByCheIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Operations based on Work Assignments.
 */
public final class WorkAssignmentHandler extends DomainObjectHandler {

	/**
	 * Every info and debug call is wrapped in an isXxxEnabled check, so the String.format
	 * arguments and log strings are only built when that level is on.
	 */
	private static final Logger LOGGER = Logger.getLogger(WorkAssignmentHandler.class);
		
	/**
	 * The _context used by every method here is handed to the parent handler; each call reads
	 * mappers, indexers and the yard model from it.
	 */
	public WorkAssignmentHandler(@NotNull IEcn4Context inContext) {
		super(inContext);
	}

	/**
	 * Create a new work assignment from a set of work instructions for a certain CHE.
	 * @param inChe The CHE.
	 * @param inWorkInstructions The list of work instructions to execute in the work assignment.
	 * @param inCurrentWorkAssignment An existing work assignment to append the work instruction to, optional
	 */
	@NotNull
	public WorkAssignment createOrAppendExistingWorkAssignment(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions, @Nullable WorkAssignment inCurrentWorkAssignment) {
		// Passes CheMovePurpose.Unknown. The purpose is only written on the create path, so when
		// appending, the existing assignment keeps whatever purpose it already had.
		return createOrAppendExistingWorkAssignment(inChe, inWorkInstructions, inCurrentWorkAssignment, CheMovePurpose.Unknown);
	}

	/**
	 * Create a new work assignment from a set of work instructions for a certain CHE.
	 * @param inChe The CHE.
	 * @param inWorkInstructions The list of work instructions to execute in the work assignment.
	 * @param inCurrentWorkAssignment An existing work assignment to append the work instruction to, optional
	 * @param inCheMovePurpose Purpose of the CHE move (reason why CHE is going somewhere)
	 */
	@NotNull
	public WorkAssignment createOrAppendExistingWorkAssignment(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions,
			@Nullable WorkAssignment inCurrentWorkAssignment, @NotNull CheMovePurpose inCheMovePurpose) {
		// The order is: pick or create the assignment, set the CHE, link executions, append
		// completion data, persist the assignment, then update executions. Executions are written
		// only after the assignment itself has been added or updated.
		WorkAssignment workAssignment;
		// A null current assignment selects the create path: a fresh unique identifier, INITIAL
		// status, the current time as last status update, and the given purpose. On the append
		// path none of these fields are touched.
		if (inCurrentWorkAssignment == null) {
			workAssignment = WorkAssignmentFactory.createWorkAssignment(_context);

			//Set fields for newly created work assignment
			workAssignment.setIdentifier(Ecn4Util.getUniqueString());
			workAssignment.setStatusEnum(WorkAssignmentStatus.INITIAL);
			workAssignment.setLastStatusUpdate(new Date());
			workAssignment.setCheMovePurposeEnum(inCheMovePurpose);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Created new %s for %s and %s",
						workAssignment.toLogString(),
						Ecn4Util.concatenateLogStrings(inWorkInstructions),
						inChe.toLogString())
				);
			}
		} else {
			workAssignment = inCurrentWorkAssignment;
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Appending %s to existing %s for %s",
						Ecn4Util.concatenateLogStrings(inWorkInstructions),
						workAssignment.toLogString(),
						inChe.toLogString())
				);
			}
		}
		// Set on both paths, so appending to an assignment replaces whatever CHE it held with
		// inChe.
		workAssignment.setChe(inChe);

		//set up relations for work instructions and execution
		for (WorkInstruction workInstruction : inWorkInstructions) {
			WorkExecution workExecution = workInstruction.getWorkExecution();
            // The execution decides from the CHE's kind which of its assignment links (CHE or ITV)
            // to set; getWorkAssignments later reads exactly these two links.
            workExecution.setWorkAssignmentByCheKind(inChe, workAssignment);
		}

		// Completion data is what getTargetContainers and getTargetContainersAtPos walk later to
		// find containers by EQID and location slot.
		workAssignment.appendCompletionData(inWorkInstructions);

		// Same null test as above, so a newly built assignment is added to the mapper once, and an
		// existing one is updated instead of being added a second time.
		if (inCurrentWorkAssignment == null) {
			_context.getWorkAssignmentMapper().add(workAssignment);
		} else {
			_context.getWorkAssignmentMapper().update(workAssignment);
		}

		// With an empty instruction list, both loops do nothing, and the assignment is still set
		// up and stored.
		for (WorkInstruction workInstruction : inWorkInstructions) {
			WorkExecution workExecution = workInstruction.getWorkExecution();
			// Clearing bypass here means any instruction placed on an assignment starts out not
			// bypassed, even if it was bypassed before.
			workExecution.setSetBypass(false); //Clear bypassed state
			_context.getWorkExecutionMapper().update(workExecution);
		}
		return workAssignment;
	}


	@Nullable
	public WorkAssignment getWorkAssignmentByIdentifier(@NotNull final String inIdentifier) {
		IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
		WorkAssignment workAssignment = workAssignmentMapper.getFirstByFilter(new IWorkAssignmentFilter() {
			@Override
			public boolean accept(WorkAssignment inCandidate) {
				boolean equals = inCandidate.getIdentifier().equals(inIdentifier);
				boolean finalized = inCandidate.isFinalized();
				if (equals && finalized) {
					LOGGER.warn(String.format("%s found by identifier (WA: %s), but is finalized (status: %s)",
							inCandidate.toErrorString(),
							inCandidate.toLogString(),
							inCandidate.getStatusEnum()));
				}
				return equals && !finalized;
			}
		});
		return workAssignment;
	}

	@Nullable
	public WorkAssignment getWorkAssignment(@NotNull WorkInstruction inWorkInstruction, boolean inIsTT) {
		// What WorkAssignment type is there available inside the WorkExecution taking into account the inIsTT attribute
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		// True selects the ITV link and false the CHE link. Either can be null, which is then
		// passed straight through.
		WorkAssignment workAssignment = (inIsTT ? workExecution.getItvWorkAssignment() : workExecution.getCheWorkAssignment());
		
		// Return result
		return workAssignment;
	}

	/**
	 * Gets target containers assigned to the work instructions in the work assignment.
	 * @param inWorkAssignment A work assignment
	 * @return List of containers.
	 */
	@NotNull
	public List<Container> getTargetContainers(@NotNull WorkAssignment inWorkAssignment) {
		// Resolves each completion data entry's EQID through ContainerHandler by natural key, in
		// completion data order. Entries with a null EQID, or an EQID that no container matches,
		// are skipped, so the list can be shorter than the completion data. An EQID that appears
		// twice yields the container twice.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Trying to get target containers from %s...", inWorkAssignment.toLogString()));
		}
		List<Container> containers = new ArrayList<Container>();
		ContainerHandler containerHandler = new ContainerHandler(_context);
		List<WorkAssignment.CompletionData> completionData = inWorkAssignment.getCompletionData();
		for (WorkAssignment.CompletionData completionDataElement : completionData) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Investigating %s...", completionDataElement));
			}
			String equipmentId = completionDataElement.getContainerEQID();
			if (equipmentId != null) {
				Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId));
				if (container != null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("...got %s from completion data of %s", container.toLogString(), inWorkAssignment.toLogString()));
					}
					containers.add(container);
				}
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...investigated %s", completionDataElement));
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...got %d target containers from %s", containers.size(), inWorkAssignment.toLogString()));
		}
		return containers;
	}

	/**
	 * Gets target containers assigned to the work instructions in the work assignment based on a given container-position.
	 * @param inLocSlot: The container position
	 * @param inWorkAssignment: A work assignment
	 * @return List of containers.
	 */
	@NotNull
	public List<Container> getTargetContainersAtPos(@NotNull String inLocSlot, @NotNull WorkAssignment inWorkAssignment) {
		// Same walk as getTargetContainers, but only entries whose location slot exactly equals
		// inLocSlot are resolved.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Trying to get target containers from %s...", inWorkAssignment.toLogString()));
		}
		List<Container> containers = new ArrayList<Container>();
		ContainerHandler containerHandler = new ContainerHandler(_context);
		List<WorkAssignment.CompletionData> completionData = inWorkAssignment.getCompletionData();
		for (WorkAssignment.CompletionData completionDataElement : completionData) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Investigating %s...", completionDataElement));
			}
			// inLocSlot.equals(...) is false for a null slot, so entries without a location slot
			// never match.
			if (!inLocSlot.equals(completionDataElement.getLocationSlot())) { continue; }
			String equipmentId = completionDataElement.getContainerEQID();
			if (equipmentId != null) {
				Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId));
				if (container != null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("...got %s from completion data of %s", container.toLogString(), inWorkAssignment.toLogString()));
					}
					containers.add(container);
				}
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...investigated %s", completionDataElement));
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...got %d target containers from %s", containers.size(), inWorkAssignment.toLogString()));
		}
		return containers;
	}

	@NotNull
	public List<WorkAssignment> getRelatedWorkAssignments(@NotNull IDomainObject inDomainObject) {
		// Dispatch uses the exact runtime class through equals, not instanceof, so a subclass of
		// any listed type falls to the final else and gets an empty list.
		Class<? extends IDomainObject> domainObjectClass = inDomainObject.getClass();
		if (domainObjectClass.equals(Che.class)) {
			Che che = (Che) inDomainObject;
			List<WorkAssignment> workAssignments = getRelatedWorkAssignmentsForChe(che);
			return workAssignments;
		}
		else if (domainObjectClass.equals(CheECState.class)) {
			CheECState cheECState = (CheECState) inDomainObject;
			// A CHE EC state is turned into its CHE by looking up the same key in the CHE mapper;
			// if no CHE has that key, the result is empty.
			Che che = _context.getCheMapper().getByKey(cheECState.getKey());
			if (che == null) {
				return Collections.emptyList();
			} else {
				List<WorkAssignment> workAssignments = getRelatedWorkAssignmentsForChe(che);
				return workAssignments;
			}
		}
		else if (domainObjectClass.equals(Container.class)) {
			Container container = (Container) inDomainObject;
			List<WorkAssignment> workAssignments = getRelatedWorkAssignmentsForContainer(container);
			return workAssignments;
		}
		else if (domainObjectClass.equals(ContainerPosition.class)) {
			ContainerPosition containerPosition = (ContainerPosition) inDomainObject;
			// Likewise, a container position is resolved to a container by the same key, and an
			// unknown key gives an empty list.
			Container container = _context.getContainerMapper().getByKey(containerPosition.getKey());
			if (container == null) {
				return Collections.emptyList();
			} else {
				List<WorkAssignment> workAssignments = getRelatedWorkAssignmentsForContainer(container);
				return workAssignments;
			}
		}
		else if (domainObjectClass.equals(WorkInstruction.class)) {
			WorkInstruction workInstruction = (WorkInstruction) inDomainObject;
			WorkExecution workExecution = workInstruction.getWorkExecution();
			// Instructions and executions both yield at most two assignments: the CHE one, then
			// the ITV one.
			return getWorkAssignments(workExecution);
		} else if (domainObjectClass.equals(WorkExecution.class)) {
			WorkExecution workExecution = (WorkExecution) inDomainObject;
			return getWorkAssignments(workExecution);
		} else if (domainObjectClass.equals(WorkAssignment.class)) {
			WorkAssignment workAssignment = (WorkAssignment) inDomainObject;
			return Collections.singletonList(workAssignment);
		} else if (domainObjectClass.equals(StackStatus.class)) {
			StackStatus stackStatus = (StackStatus) inDomainObject;
			// Only this branch does a yard-geometry search instead of a direct link or index
			// lookup; see getWorkAssignmentForStackStatus.
			return getRelatedWorkAssignmentForStackStatus(stackStatus);
		} else {
			//non-handled object
			return Collections.emptyList();
		}
	}
	
	@NotNull
	public List<WorkAssignment> getNonFinalizedRelatedWorkAssignments(@NotNull IDomainObject inDomainObject) {
		// Keeps the order of the related list, drops nulls and finalized assignments, and returns
		// an immutable copy, so callers cannot add to or remove from the result.
		List<WorkAssignment> allRelatedWorkAssignments = getRelatedWorkAssignments(inDomainObject);
		ImmutableList<WorkAssignment> nonFinalizedAllRelatedWorkAssignments = ImmutableList.copyOf(Iterables.filter(allRelatedWorkAssignments, new Predicate<WorkAssignment>() {
			@Override
			public boolean apply(@Nullable WorkAssignment inWorkAssignment) {
				return inWorkAssignment != null && !inWorkAssignment.isFinalized();
			}
		}));
		return nonFinalizedAllRelatedWorkAssignments;
	}
	
	@Nullable
	public WorkAssignment getItvWorkAssignmentFromCheWorkAssignment(@NotNull WorkAssignment inCheWorkAssignment) {
		// Only the first instruction is consulted; the result is null when the CHE assignment has
		// no instructions or that instruction's execution has no ITV link.
		WorkInstruction firstWorkInstruction = inCheWorkAssignment.getFirstWorkInstruction(_context);
		if (firstWorkInstruction != null) {
			return firstWorkInstruction.getWorkExecution().getItvWorkAssignment();
		}
		return null;
	}

	@NotNull
	private List<WorkAssignment> getWorkAssignments(@NotNull WorkExecution inWorkExecution) {
		// Rule: There's only one CHE WA and one ITV WA related to a WExecution
		List<WorkAssignment> workAssignments = Lists.newLinkedList();
		WorkAssignment cheWorkAssignment = inWorkExecution.getCheWorkAssignment();
		if (cheWorkAssignment != null) {
			workAssignments.add(cheWorkAssignment);
		}
		WorkAssignment itvWorkAssignment = inWorkExecution.getItvWorkAssignment();
		if (itvWorkAssignment != null) {
			workAssignments.add(itvWorkAssignment);
		}
		return workAssignments;
	}

	@NotNull
	private List<WorkAssignment> getRelatedWorkAssignmentForStackStatus(@NotNull StackStatus inStackStatus) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Getting list of work assignments around %s", inStackStatus.getBinName()));
		}
		// A missing yard model or an unknown bin name ends the search with an empty list and only
		// a debug log.
		IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		if (xpsYardModel == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Couldn't find xps yard model around %s", inStackStatus.getBinName()));
			}
			return Collections.emptyList();
		}

		IXpsYardBin stackStatusBin = xpsYardModel.getBinFromSlot(inStackStatus.getBinName());
		if (stackStatusBin == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Couldn't find matching xps yard bin for %s", inStackStatus.getBinName()));
			}
			return Collections.emptyList();
		}

		// Only CHEs that pass the active filter, with a current assignment, are searched; see
		// getAvailableActiveChes.
		List<Che> availableActiveChes = getAvailableActiveChes();
		return getWorkAssignmentForStackStatus(xpsYardModel, stackStatusBin, availableActiveChes);
	}

	@NotNull
	private List<WorkAssignment> getWorkAssignmentForStackStatus(@NotNull IXpsYardModel inXpsYardModel,
			@NotNull IXpsYardBin inStackStatusBin, @NotNull List<Che> inAvailableActiveChes) {
		// One assignment can match through several of its instructions; the set keeps it once.
		// Because of the HashSet, the returned list has no defined order.
		Set<WorkAssignment> workAssignments = new HashSet<WorkAssignment>(); // removing any duplicates.

		PositionableHandler positionableHandler = new PositionableHandler(_context);
		for (Che che : inAvailableActiveChes) {
			// Fetched again although the CHE filter already required a current assignment, so this
			// null check only matters if it has changed since.
			WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
			if (workAssignment == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Couldn't find active work assignment for %s", che.toLogString()));
				}
				continue;
			}

			// Comparing the positionable bin to the stack status bin
			List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
			for (WorkInstruction workInstruction : workInstructions) {
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// Instructions with no move stage or no unit are skipped, because both the bin
				// choice and the nominal length below need them.
				if (moveStage == null) {
					continue;
				}
				IUnit workInstructionUnit = workInstruction.getUnit();
				if (workInstructionUnit == null) { // skip if the UNIT is null
					continue;
				}

				IXpsYardBin positionableBin;
				// Before CARRY_UNDERWAY the bin is where the unit currently is; from that stage
				// on, the bin is obtained from the instruction through PositionableHandler.getBin.
				if (moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
					positionableBin = positionableHandler.getUnitBin(workInstructionUnit);
				} else {
					positionableBin = positionableHandler.getBin(workInstruction);
				}
				if (positionableBin == null) { // skip if the Yard Bin is null
					continue;
				}

				// Both UI positions are built with the same basic length taken from the unit, so
				// the bin positions are compared as strings for the same container length.
				NominalLength nominalLength = workInstructionUnit.getNominalLength(_context);
				String positionableBinPosition = positionableBin.getUiFullPosition(nominalLength.getBasicLength());
				String stackStatusBinUiPosition = inStackStatusBin.getUiFullPosition(nominalLength.getBasicLength());

				// Checks run from narrow to wide: same full position, same section, same block,
				// then transfer zone. Each match adds the assignment and moves to the next
				// instruction.
				if (positionableBinPosition.equals(stackStatusBinUiPosition)) {
					workAssignments.add(workAssignment);
					continue;
				} else if (positionableBin instanceof AbstractXpsYardSection) {
					// Reached only when the positionable bin is a section; the stack status bin is
					// then treated as a stack, and its parent section is compared with that
					// section.
					AbstractXpsYardSection stackStatusParentSection = (AbstractXpsYardSection) ((AbstractXpsYardStack) inStackStatusBin).getParentSection();
					if (stackStatusParentSection.equals(positionableBin)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Adding work Assignment %s because it's positionable >%s< is in the same Yard Section as the stack status update Yard Section",
                                    workAssignment.toLogString(),
                                    positionableBin.toString()));
                        }
                        workAssignments.add(workAssignment);
                        continue;
                    }
                }

                // If the stack status bin has no block, the block and transfer zone checks are
                // skipped for this instruction.
                AbstractXpsYardBlock stackStatusBlock = (AbstractXpsYardBlock) inStackStatusBin.getBlock();
                if (stackStatusBlock == null) {
                	continue;
                }
                // Matches when the positionable bin is itself a block, and it is the block that
                // holds the stack status bin.
                if (positionableBin instanceof AbstractXpsYardBlock && stackStatusBlock.equals(positionableBin)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Adding work Assignment %s because it's positionable >%s< is in the same Yard Block as the stack status update Yard Block",
                                workAssignment.toLogString(),
                                positionableBin.toString()));
                    }
                    workAssignments.add(workAssignment);
                    continue;
                }
				// Comparing with its TZ
				List<IXpsYardBlock> associatedTransferZones = inXpsYardModel.getAssociatedTransferZones(positionableBin);
				if (associatedTransferZones.contains(stackStatusBlock)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Adding work Assignment %s because of Stack Status change to %s which is a TZ associated with position %s",
								workAssignment, stackStatusBinUiPosition, positionableBinPosition));
					}
					workAssignments.add(workAssignment);
				}
			}
		}

		// Copied into an ArrayList so the caller gets a plain list rather than the set.
		return new ArrayList<WorkAssignment>(workAssignments);
	}
	
	@Nullable
	private List<Che> getAvailableActiveChes() {
		List<Che> activeChes = _context.getCheMapper().getByFilter(new ICheFilter() {
			@Override
			public boolean accept(@NotNull Che inCandidate) {
				CheECState cheECState = inCandidate.getCheECState();
				CheStatus cheStatus = cheECState.getCheStatusEnum();
				if (cheStatus == null || !cheStatus.isActiveChe()) {
					return false;
				}
				long cheKindIndex = inCandidate.getCheKind();
				CheKind cheKind = inCandidate.getCheKindEnum();
				if (cheKind == CheKind.ASC || (CheKind.isCheIgnoredByEcn4(cheKindIndex, _context))) {
					return false;
				}
				WorkAssignment workAssignment  = inCandidate.getCurrentWorkAssignment(_context);
				if (workAssignment == null) {
					return false;
				}
				return true;
			}
		});
		return activeChes;
	}

	@NotNull
	private List<WorkAssignment> getRelatedWorkAssignmentsForChe(@NotNull Che inChe) {
		// The indexer is fetched by name and cast; it returns the assignments stored under the
		// CHE's key.
		WorkAssignmentByCheIndexer workAssignmentByCheIndexer = (WorkAssignmentByCheIndexer) _context.getIndexer("WorkAssignmentByCheIndexer");
		return workAssignmentByCheIndexer.getDomainObjects(inChe.getKey());
	}

	@NotNull
	private List<WorkAssignment> getRelatedWorkAssignmentsForContainer(@NotNull Container inContainer) {
		WorkInstructionByUnitIndexer workInstructionByUnitIndexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
		List<WorkInstruction> workInstructions = workInstructionByUnitIndexer.getDomainObjects(inContainer.getKey());
		List<WorkAssignment> workAssignments = new ArrayList<WorkAssignment>();
		for (WorkInstruction workInstruction : workInstructions) {
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
			if (workAssignment != null) {
				workAssignments.add(workAssignment);
			}
		}
		return workAssignments;
	}

	@Nullable
	public WorkAssignment getFirstNonFinalizedRelatedITVWorkAssignment(@NotNull final Container inContainer) {
		//get related ITV work assignments
		IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();
		List<WorkInstruction> workInstructions = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
			@Override
			public boolean accept(WorkInstruction inCandidate) {
				if (inCandidate == null) {
					return false;
				}
				if (!inContainer.equalsByKeyUnit(inCandidate.getUnit())) {
					return false;
				}
				if (inCandidate.getWorkExecution().getItvWorkAssignment() == null) {
					return false;
				}
				return true;
			}
		});
		//sort work instructions from most advanced ITV work instruction to less advanced
		Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_REVERSE_MOVE_STAGE_THEN_MODIFIED_TIME);

		//iterate these to find first non-finalized work assignment
		for (WorkInstruction workInstruction : workInstructions) {
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
			if (workAssignment != null && !workAssignment.isFinalized()) {
				return workAssignment;
			}
		}
		return null;
	}
	
	@NotNull
	public List<WorkAssignment> getNonFinalizedRelatedITVWorkAssignmentsForContainer(@NotNull Container inContainer) {
		WorkInstructionByUnitIndexer workInstructionByUnitIndexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
		List<WorkInstruction> workInstructions = workInstructionByUnitIndexer.getDomainObjects(inContainer.getKey());
		List<WorkAssignment> workAssignments = new ArrayList<WorkAssignment>();
		for (WorkInstruction workInstruction : workInstructions) {
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
			if (workAssignment != null && !workAssignment.isFinalized()) {
				workAssignments.add(workAssignment);
			}
		}
		return workAssignments;
	}

	@NotNull
	public List<WorkAssignment> getRelatedFinalizedWorkAssignmentsForChe(@NotNull Che inChe) {
		IWorkAssignmentMapper mapper = _context.getWorkAssignmentMapper();
		List<WorkAssignment> workAssignments = mapper.getByFilter(new CheMatchingFinalizedWorkAssignmentFilter(inChe));

		// sort work assignments, most recent status update first (when null recent status appears last)
		Collections.sort(workAssignments, new Comparator<WorkAssignment>() {
			@Override
			public int compare(@Nullable WorkAssignment inWorkAssignmentA, @Nullable WorkAssignment inWorkAssignmentB) {
				// Null assignments and null dates sort last. For example, if A was updated at
				// 10:00 and B at 11:00, A is before B, so the comparator returns 1 and B comes
				// first; equal dates return 0, and the sort keeps their mapper order.
				if (inWorkAssignmentA == null && inWorkAssignmentB == null) {
					return 0;
				} else if (inWorkAssignmentA == null) {
					return 1;
				} else if (inWorkAssignmentB == null) {
					return -1;
				}

				Date lastStatusUpdateA = inWorkAssignmentA.getLastStatusUpdate();
				Date lastStatusUpdateB = inWorkAssignmentB.getLastStatusUpdate();
				if (lastStatusUpdateA == null && lastStatusUpdateB == null) {
					return 0;
				} else if (lastStatusUpdateA == null) {
					return 1;
				} else if (lastStatusUpdateB == null) {
					return -1;
				} else if (lastStatusUpdateA.before(lastStatusUpdateB)) {
					return 1;
				} else if (lastStatusUpdateA.after(lastStatusUpdateB)) {
					return -1;
				}

				return 0;
			}
		});

		return workAssignments;
	}
	
	/**
	 * Mapper filter that accepts an assignment only when it is finalized and its CHE equals the
	 * held CHE by key.
	 */
	private static class CheMatchingFinalizedWorkAssignmentFilter implements IWorkAssignmentFilter {

		@NotNull
		private final Che _che;

		private CheMatchingFinalizedWorkAssignmentFilter(@NotNull Che inChe) {
			_che = inChe;
		}

		@Override
		public boolean accept(@NotNull WorkAssignment inCandidate) {
			Che cheCandidate = inCandidate.getChe();
			return inCandidate.isFinalized() && _che.equalsByKey(cheCandidate);
		}

	}
}
