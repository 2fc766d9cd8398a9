/*
 * Exposes the current sizes of a DomainModelGate's insert, delete, unit and work-instruction
 * queues as management attributes. Each getter reads the size at call time, so values are
 * snapshots that can change as soon as the gate moves on.
 */
package com.talbero.ecn4.memory.impl;

import org.jetbrains.annotations.NotNull;

public class DomainModelGateManager implements DomainModelGateManagerMBean {

    /**
     * Gate being managed
     */
    @NotNull
    private final DomainModelGate _domainModelGate;

    public DomainModelGateManager(@NotNull DomainModelGate inDomainModelGate) {
        this._domainModelGate = inDomainModelGate;
    }

    @Override
    public int getInsertQueueSize() {
        return this._domainModelGate.getInsertQueue().size();
    }

    @Override
    public int getDeleteQueueSize() {
        return this._domainModelGate.getDeleteQueue().size();
    }
    
    @Override
    public int getUnitQueueSize() {
        return _domainModelGate.getUnitQueue().size();
    }
    
    @Override
    public int getWorkInstructionQueueSize() {
        return _domainModelGate.getWorkInstructionQueue().size();
    }
}
