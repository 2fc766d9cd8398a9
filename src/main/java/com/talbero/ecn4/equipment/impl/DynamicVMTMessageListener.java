/*
 * Listens for work instruction changes and refreshes equipment queue user messages for the
 * straddle carrier doing that work. Each event is ignored unless the USE_VMT_MESSAGING setting is
 * on, it is an UPDATE, and its source is a work instruction. The instruction is then followed
 * through its work execution and CHE work assignment to a carrier. Queue messages are refreshed
 * only when that carrier is an active straddle whose job step is laden at ship. attach registers
 * the listener with the work instruction mapper so events start arriving, and detach removes it.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Listens for work instruction updates and refreshes the equipment queue user
 * messages for straddle carriers that are laden at the quay.
 */
public class DynamicVMTMessageListener implements IDomainModelEventListener {

    public DynamicVMTMessageListener(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public void domainModelChanged(@NotNull DomainModelEvent inEvent) {

        // The setting is read on every event with false as the fallback, so messaging stays off
        // unless it is explicitly enabled.
        if (!_context.getAppSettings().getSetting(DynamicVMTMessageHandler.COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING).booleanValue(false)) {
            return;
        }

        IDomainObject source = inEvent.getSource();

        // Process updates for WI data
        if (DomainModelEvent.DomainModelEventType.UPDATE.equals(inEvent.getType())) {
            // Creates and deletes, and updates to any other kind of domain object, fall through
            // with no action.
            if (source instanceof WorkInstruction) {
                WorkInstruction wi = (WorkInstruction) source;
                handleWorkInstructionUpdate(wi);
            }
        }
    }

    @Override
    public void attach() {
        _context.getWorkInstructionMapper().addDomainModelListener(this);
    }

    @Override
    public void detach() {
        _context.getWorkInstructionMapper().removeDomainModelListener(this);
    }

    @NotNull
    @Override
    public String describe() {
        return "Intercepts WI updates for Dynamic VMT Message handling";
    }

    private void handleWorkInstructionUpdate(@NotNull final WorkInstruction inWI) {
        WorkExecution we = inWI.getWorkExecution();
        WorkAssignment wa = we.getCheWorkAssignment();
        // No CHE work assignment means the instruction is not dispatched, so there is no carrier
        // whose messages could change.
        if (wa == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("WI %s not dispatched", inWI.toLogString()));
            }
            return;
        }

        Che che = wa.getChe();
        if (che == null) {
            LOGGER.error(String.format("Invalid che ref for WI %s", inWI.toLogString()));
            return;
        }

        // Uses the handler's shared static check: the CHE must be a straddle kind, have an active
        // status and be at the laden-at-ship job step.
        if (!DynamicVMTMessageHandler.isStradLadenAtQuay(che)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s handling WI %s not laden-at-quay", che.getShortName(), inWI.toLogString()));
            }
            return;
        }

        // update queue
        EcOperations ecOperations = new EcOperations(_context);
        // The queue is looked up by the carrier's natural key; if no queue is found, nothing is
        // updated.
        IEquipmentQueue equipmentQueue = ecOperations.getEquipmentQueueFromChe(che.getNaturalKey());
        if (equipmentQueue != null) {
            ecOperations.updateEquipmentQueueUserMessagesInContext(equipmentQueue);
        }
    }

    @NotNull private final IEcn4Context _context;

    private static final Logger LOGGER = Logger.getLogger(DynamicVMTMessageListener.class);
}
