/*
 * Decides whether a DROP reported by a CHE puts a lifted container back on the truck it came from.
 * doAccept first checks the request attributes, the action type, the lifted keys and the first CHE
 * position against the no-slot pattern, then runs an anonymous read action over the lifted work
 * instructions. Inside it, RECV moves go through isLiftAndDropOnOTR, which may consult isFlip and
 * the yard model. Every other move kind goes through isLiftAndDropOnITV, which resolves the
 * carrying CHE. The action's Boolean result is false unless a work instruction qualifies, and it
 * is returned after any exception the action captured is rethrown.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Detects a drop of a lifted container back onto the truck it was lifted from.
 */
public class IsDroppedOnLiftedTruckCondition extends AbstractLiftStateTransitionCondition {

	/**
	 * Accepts a DROP to a no-slot position when one of the lifted work instructions is planned
	 * to the yard and its container is dropped on the same truck it was lifted from:
	 * 
	 * -- RECV moves: lifted from an external truck, no ITV involved and not a flip.
	 * -- other moves: carried by a TT whose current work assignment matches the ITV work assignment
	 *    and the move stage is CarryUnderway or greater.
	 */
	@Override
    public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
        @NotNull XmlRdtPayloadView inReported,
        @NotNull WorkAssignmentPayloadView inPlanned,
        @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
        @NotNull IStateContext inStateContext,
        @NotNull IEcn4Context inContext,
        @NotNull StateId inFrom,
        @NotNull StateId inTo
        ) {
        // The context that isFlip uses is read from the request attributes, not taken from
        // inContext. A missing attribute throws IllegalArgumentException instead of rejecting the
        // transition.
        final IEcn4Context context = ( IEcn4Context ) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );
        if ( context == null ) {
            throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute" );
        }

        // The message supplies the action type and CHE positions, so the condition cannot be
        // evaluated without it and throws rather than returning false.
        final XmlRdtMessageWrapper message = ( XmlRdtMessageWrapper ) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );
        if ( message == null ) {
            throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute" );
        }

        // Only DROP actions are considered; any other action rejects the transition before any
        // lookup is done.
        if (!XmlRdtActionType.DROP.equals(message.getActionEnum())){
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("not a Drop action >%s<",message.getActionEnum()));
			}
			return false;
		}
		// With no lifted work instructions there is nothing that could be dropped back, so the
		// condition is false.
		if (inLiftedWIKeys.isEmpty()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("lifted workinstruction keys not found");
			}
			return false;
		}
		// position must be a no-slot position
		XmlRdtPosition chePos = message.getChePositions().get(0);
		// matches() requires the whole name of the first reported CHE position to fit the no-slot
		// pattern; a partial match is not enough.
		Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(chePos.getPositionName());
		if (!m.matches()){
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("NO_SLOT pattern not found");
			}
			return false;
		}
		// The lookups run inside a read action. The result starts as FALSE and is set to TRUE by
		// the first qualifying work instruction, after which the loop stops.
		AbstractAction<Boolean> action  = new AbstractReadAction<Boolean>(inContext) {
			@Override
			protected void run(ActionResult<Boolean> inResult) {
				inResult.setResultValue(Boolean.FALSE);
				final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
				// check each lifted work instruction
				for (IKeyHolder<WorkInstruction> liftedWIKey: inLiftedWIKeys.values()){
					// A key that no longer resolves is logged and skipped, so one stale key does
					// not stop the remaining work instructions from being checked.
					WorkInstruction workInstruction = workInstructionHandler.get(liftedWIKey);
					if (workInstruction == null){
						LOGGER.warn(String.format("No workinstruction found for key >%s<",liftedWIKey));
						continue;
					}
					// Only work instructions planned to a yard location can qualify; all others
					// are skipped.
					if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(workInstruction.getLocType())){
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace(String.format("not planned to yard: >%s<",workInstruction.getLocType()));
						}
						continue;
					}
					// RECV moves are judged by the external-truck rules and every other move kind
					// by the carrying ITV; both branches end the loop on the first match.
					if (WorkInstructionMoveKind.RECV.equals(workInstruction.getMoveKindEnum())){
						boolean isDropOnSameOTV = isLiftAndDropOnOTR(workInstruction);
						if (!isDropOnSameOTV){
							continue;
						}
						inResult.setResultValue(Boolean.TRUE);
						break;
					} else {
						boolean isDropOnSameTT = isLiftAndDropOnITV(workInstruction);
						if (isDropOnSameTT){
							inResult.setResultValue(Boolean.TRUE);
							break;
						}
					}
				}
			}
			// A missing work execution is skipped, as in the ITV
			// path. Only a PLANNED move from a TRUCK location with no ITV assignment and no flip
			// qualifies.
			private boolean isLiftAndDropOnOTR(@NotNull WorkInstruction inWorkInstruction){
				// The checks run in this order: work execution, move stage, from-location type,
				// ITV assignment, flip. The first one that fails returns false.
				WorkExecution workExecution = inWorkInstruction.getWorkExecution();
				if (workExecution == null){
					LOGGER.warn(String.format("not workexecution found for >%s<",inWorkInstruction.toLogString()));
					return false;
				}
				// Any move stage other than PLANNED returns false.
				if(!WorkExecutionMoveStage.PLANNED.equals(workExecution.getMoveStageEnum())){
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("Movestage of >%s< is not planned, %s",inWorkInstruction.toLogString(),workExecution.getMoveStageEnum()));
					}
					return false;
				}
				// The container must come from a TRUCK location type; any other source location
				// type returns false.
				if (!AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inWorkInstruction.getFromLocType()) ){
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("%s not lifted from external Truck or exchange grid, From Location type is >%s<",
								inWorkInstruction.toLogString(),inWorkInstruction.getFromLocType()));
					}
					return false;
				}
				// ITV workassignment must be null
				WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
				if (itvWorkAssignment != null){
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("ITV >%s< involved in the move, could be a filp",itvWorkAssignment.getChe().toLogString()));
					}
					return false;
				}
				// The flip check runs last, so the yard model is consulted only for moves that
				// passed every other test.
				if (isFlip(inWorkInstruction, context)){
					// a flip places the container on a road truck
					return false;
				}
				LOGGER.info(String.format("Assumed %s lifted and dropped on same lifted external truck",inWorkInstruction.toLogString()));
				return true;
			}

			// Returns true only when the from-slot resolves to a logical block whose purpose name
			// equals FLIP's name. A missing yard model or any other kind of bin counts as not a
			// flip.
			private boolean isFlip(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext){
				IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
				if (theYard == null) {
					LOGGER.error("There is no yard model in the context");
					return false;
				}
				String fromPosition = inWorkInstruction.getFromLocSlot();
				// The bin is looked up by the work instruction's from-slot, so the answer depends
				// on where the container was lifted from.
				IXpsYardBin bin = theYard.getBinFromSlot(fromPosition);
				if (!(bin instanceof XpsLogicalBlock)){
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("Bin for %s is not a logical block - assume not a flip",fromPosition));
					}
					return false;
				}
				String logiclBlockPurpose = ((XpsLogicalBlock) bin).getLogicalBlockPurpose();
				// Purposes are compared as strings, so the name stored on the block must equal the
				// FLIP enum's name exactly.
				if(XpsLogicalBlockPurpose.FLIP.getName().equals(logiclBlockPurpose)){
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Assume place on Road truck for FLIP logical block");
					}
					return true;
				}
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("%s is not a flip move",inWorkInstruction.toLogString()));
				}
				return false;
			}

			// Requires a work execution with an ITV assignment and a carry CHE id that is neither
			// null nor zero, pointing to a CHE of TT kind. The truck's current assignment must
			// then be absent or key-equal to the execution's, and the stage must be CarryUnderway
			// or later.
			private boolean isLiftAndDropOnITV(@NotNull WorkInstruction inWorkInstruction){
				WorkExecution workExecution = inWorkInstruction.getWorkExecution();
				if (workExecution == null){
					LOGGER.warn(String.format("not workexecution found for >%s<",inWorkInstruction.toLogString()));
					return false;
				}
				// an ITV is involved
				WorkAssignment itvWorkAssignmentFromWE = workExecution.getItvWorkAssignment();
				if (itvWorkAssignmentFromWE == null)
				{
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(String.format("No ITV workassignment found for >%s<",
								workExecution.toLogString()));
					}
					return false;
				}
				// the carrying CHE must be known
				if ((workExecution.getCarryCheId() == null || workExecution.getCarryCheId().longValue() == 0)) {
					// A null carry CHE id and a zero one are both treated as no recorded carrier,
					// and either returns false.
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("No carry che id found for >%s<",
								workExecution.toLogString()));
					}
					return false;
				}
				final CheHandler cheHandler = new CheHandler(inContext);
				// The carrying CHE is loaded by its id so that its kind and current work
				// assignment can be checked.
				Che truck = cheHandler.getCheByCheID(workExecution.getCarryCheId());
				// Only TT kinds qualify; any other kind of carrying CHE returns false.
				if (!CheKind.isTT(truck.getCheKind())){
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("%s is not TT",truck.toLogString()));
					}
					return false;
				}
				// Are they the same transport i.e. Truck/ITV and the move stage is CarryUnderway or greater
				final WorkAssignment itvWorkAssignment = truck.getCurrentWorkAssignment(inContext);
				// Assignments are compared by key. A truck with no current assignment is treated
				// like a matching one and goes on to the stage check. A different assignment means
				// the ITV is on another job, which logs a warning and returns false.
				if (itvWorkAssignment == null || itvWorkAssignmentFromWE.equalsByKey(itvWorkAssignment))  {
					if (!WorkExecutionMoveStage.isCarryUnderwayOrGreater(workExecution.getMoveStageEnum())) {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace(String.format("Movestage of >%s< is not CarryUnderway or greater, %s",inWorkInstruction.toLogString(),workExecution.getMoveStageEnum()));
						}
						return false;
					}
				} else {
					LOGGER.warn(String.format("ITV dispatched to another job. ITV %s does not match with WI %s",itvWorkAssignment.toLogString(),itvWorkAssignmentFromWE.toLogString()));
					return false;
				}
				LOGGER.info(String.format("Assumed %s lifted and dropped on same truck %s",inWorkInstruction.toLogString(),truck.toLogString()));
				return true;
			}

		};
		// throwExceptionIfExists rethrows anything that run raised before the Boolean is unboxed;
		// run sets FALSE as its first step, so the value exists whenever run completes.
		ActionResult<Boolean> result = action.execute();
		result.throwExceptionIfExists();
		return result.getResultValue().booleanValue();
	}

	/**
	 * Returns the same static logger that this class uses for all of its own messages.
	 */
	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(IsDroppedOnLiftedTruckCondition.class);
}
