/*
 * Decides a lift transition by checking whether any lifted work instruction's from-slot names one
 * of the positions reported on the CHE in the message. The lifted keys are resolved to work
 * instructions inside a read action, and each one is compared against every reported CHE position.
 * The first match that is not a valid rail-car slot yields true. A match on a rail-car slot is
 * passed over, and if nothing else matches, or nothing was lifted, the result is false. Exceptions
 * captured inside the read action are rethrown to the caller once it has run.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsLiftedPayloadFromPosEqualsToToPosCondition extends AbstractLiftStateTransitionCondition {

	@Override
	public boolean doAccept(
			@NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
			@NotNull final XmlRdtPayloadView inReported,
			@NotNull final WorkAssignmentPayloadView inPlanned,
			@NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
			@NotNull final IStateContext inStateContext,
			@NotNull final IEcn4Context inContext,
			@NotNull final StateId inFrom,
			@NotNull final StateId inTo
			) {
		// An empty lifted set cannot match any slot, so the method returns false without opening a
		// read action.
		if(inLiftedWIKeys.isEmpty()) {
			return false;
		}

        // Created outside the read action and captured by it; it is used only for the rail-car
        // slot test.
        final PositionableHandler posHandler = new PositionableHandler(inContext);
		final XmlRdtMessageWrapper xmlMsg = inReported.getMessage();
		//Check to compare from-slots of the lifted WIs against the CHE positions one by one.
		final List<XmlRdtPosition> xmlChePos = xmlMsg.getChePositions();
		// Work instruction lookups run inside a read action, and the outcome travels back through
		// the ActionResult rather than as a return value.
		AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
			@Override
			protected void run(ActionResult<Boolean> inResult) {
				
				WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

				for (IKeyHolder<WorkInstruction> liftedWIKey : inLiftedWIKeys.values()) {

					WorkInstruction workInstruction = workInstructionHandler.get(liftedWIKey);
					// Keys whose work instruction no longer resolves are skipped rather than
					// failing the whole check.
					if(workInstruction == null) {
						continue;
					}
					for (XmlRdtPosition chePosition : xmlChePos) {
						String chePositionName = chePosition.getPositionName();
						String fromLocSlot = workInstruction.getFromLocSlot();
						// The position name is the receiver of equals, so a null from-slot simply
						// does not match. For example, position "A1" against from-slot "A1"
						// matches, while against "A2" it does not.
						boolean positionEquals = chePositionName.equals(fromLocSlot);



						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format( "Che Position %s %s FromLocSlot %s", chePositionName, positionEquals ? "matches" : "does not match", fromLocSlot));
						}

						if(positionEquals) {

				            //Rail cars can have several deck-slots so if they are equal but come out to be rail car position name, bypass
				            if(posHandler.isValidRailCarSlot(fromLocSlot)) {
				                if(LOGGER.isDebugEnabled()) {
				                    LOGGER.debug(String.format("Che/from-slot match >%s< is a rail slot - bypass screening for this position ", chePositionName));
				                }
				                // This continue moves on to the next CHE position, not the next
				                // work instruction, so another position can still produce a match.
				                continue;
				            }

			                // The first non-rail match wins. The return leaves run entirely,
			                // skipping the remaining work instructions and the false fallback
			                // below.
			                inResult.setResultValue(true);
				            return;
						}
					}
				}
				// Reached only when every pair was a mismatch or a rail-slot match.
				inResult.setResultValue(false);
			}
		};
		ActionResult<Boolean> result = action.execute();
		// Rethrows any exception captured during the read action before the Boolean is read.
		result.throwExceptionIfExists();
		return result.getResultValue();
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(IsLiftedPayloadFromPosEqualsToToPosCondition.class);

}
