/*
 * Drop-container transition used when the CHE should stay dispatched. It runs the parent's perform
 * but logs and swallows XmlRdtStateTransitionException at debug level. That lets the transition
 * still reach the dispatch state even when the drop reports an error. Several protected hooks
 * inherited from DropContainerTransitionEvent are overridden with empty bodies, so their parent
 * behaviour never runs for this variant.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DropContainerRemainDispatchedTransitionEvent extends DropContainerTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext){
    	// Only XmlRdtStateTransitionException is caught, and that happens after the parent has
    	// already done whatever it completed before throwing. Unchecked exceptions still
    	// propagate.
    	try {
			super.perform(inFrom, inTo, inStateContext);
		} catch (XmlRdtStateTransitionException e) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Ignore the state exception - allowing the transition to get to form dispatch %s", e.getMessage()));    
			}
		}
    }

    @Override
    protected void handleWaitingItvForDropsOntoAnotherChassis(@NotNull Che inChe, @NotNull String inPositionName, @Nullable XmlRdtPosition inXmlRdtPosition,
                                                              @NotNull List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        //do nothing
    }

    @Override
    protected void handlePdsMoveNotification(@NotNull List<UnitAndPosition> inUnitAndPositions, @NotNull IEcn4Context inContext) {
        //do nothing
    }
    
    /**
     * The empty body means this hook never completes the work assignment, which fits the CHE
     * staying dispatched on it.
     */
    @Override
    protected void completeWorkAsssignment(@NotNull WorkAssignment inWorkAssignment, @NotNull List<UnitAndPosition> inUnitAndPositions,
    		@NotNull IEcn4Context inContext){
    	//do nothing
    }

    /**
     * Chassis inventory updates are skipped whatever chassis ID, position or orientation is
     * passed.
     */
    @Override
    protected void inventoryChassis(@NotNull WorkAssignment inWorkAssignment, @Nullable String inChassisID, @Nullable String inPosition,
                                    @Nullable LocOrientation inLocOrientation, @Nullable String inAction, @NotNull IEcn4Context inContext){
        //do nothing
    }

    @Override
    protected void updateEquipmentQueue(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext){
        //do nothing
    };

    @Override
    protected void updateVmtMessages(@NotNull Che inChe, @NotNull IEcn4Context inContext){
        //do nothing
    };

    private static final Logger LOGGER = Logger.getLogger(DropContainerRemainDispatchedTransitionEvent.class);
}
