/*
 * Keeps one replaceable merger reference behind a private lock so threads calling the getter and
 * setter always see the latest assignment; it starts with an EmptyTbdUnitMerger, so the getter has
 * a merger to return before any set call.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation for {@link ITbdUnitManager}.
 */
@ThreadSafe
public final class TbdUnitManager implements ITbdUnitManager {
    
    /** Creates a new (empty) instance */
    public TbdUnitManager() {
        super();
        
        _tbdUnitMerger = new EmptyTbdUnitMerger();
    }
    
    /** {@inheritDoc} */
    @NotNull
    @Override
    public ITbdUnitMerger getTbdUnitMerger() {
        // Reading under the setter's lock makes a merger assigned on another thread visible here.
        synchronized (LOCK_TBD_UNIT_MERGER) {
            return _tbdUnitMerger;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setTbdUnitMerger(@NotNull ITbdUnitMerger inTbdUnitMerger) {
        synchronized (LOCK_TBD_UNIT_MERGER) {
            _tbdUnitMerger = inTbdUnitMerger;
        }
    }

            
    @GuardedBy("LOCK_TBD_UNIT_MERGER")
    @NotNull private ITbdUnitMerger _tbdUnitMerger;

    /**
     * A private lock, not this, so outside code synchronizing on the manager cannot block these
     * accessors.
     */
    final private Object LOCK_TBD_UNIT_MERGER = new Object();
    
}
