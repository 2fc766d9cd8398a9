package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventSubType;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A domain model listener implementation that keeps track of inserted
 * <em>EC Events</em>, optionally restricted to a target sub type.
 */
public final class EcEventDomainModelListener implements IDomainModelEventListener {

    /**
     * Counts inserted EC events and keeps the most recent one. A null sub type matches every
     * event.
     */
    private final IEcn4Context _context;
    private final EcEventSubType _ecEventTargetSubType;
    
    private int _ecEventTargetSubTypeCount; 
    private EcEvent _ecEventLastInsertedObject;
    /**
     * This list is never reset, not even in attach or detach, so it builds up across listening
     * sessions while the count and last event do not.
     */
    private ArrayList<EcEvent> _ecEventArrayList;
    
    public EcEventDomainModelListener (@Nullable EcEventSubType inEcEventTargetSubType, @NotNull IEcn4Context inContext) {
        _context = inContext;
        _ecEventTargetSubType = inEcEventTargetSubType;
        _ecEventTargetSubTypeCount = 0;
        _ecEventLastInsertedObject = null;
        _ecEventArrayList = new ArrayList<EcEvent>();
    }
    
    @Override
    public void domainModelChanged (@NotNull DomainModelEvent inEvent) {       
        IDomainObject source = inEvent.getSource();
        if (source instanceof EcEvent) {
            DomainModelEvent.DomainModelEventType eventType = inEvent.getType();
            EcEvent sourceEcEvent = (EcEvent) source;
            // The sub type is looked up for every EC event, even when no target is set.
            EcEventSubType subType = EcEventSubType.getEcEventSubTypeByOrdinal(sourceEcEvent.getSubType());
            // Only INSERT events are tracked; updates and deletes are ignored.
            switch (eventType) {
            case INSERT: {
                    // With a target set, events of any other sub type are skipped. Without a
                    // target, every insert is counted.
                    if ((_ecEventTargetSubType != null) && (!(_ecEventTargetSubType.equals(subType)))) {
                        break;
                    }

                    _ecEventTargetSubTypeCount = _ecEventTargetSubTypeCount + 1;
                    _ecEventLastInsertedObject = sourceEcEvent;
                    _ecEventArrayList.add(sourceEcEvent);
                } 
            break;
                      
            default: break;
            }
        }
    }    
        
    @Override
    public void attach() {
        // Registers first and then resets the counters, so an insert that arrives in between is
        // lost from the count.
        _context.getEcEventMapper().addDomainModelListener (this);
        _ecEventTargetSubTypeCount = 0;
        _ecEventLastInsertedObject = null;
    }
    
    @Override
    public void detach() {
        // Clears the count and the last event but keeps the list of events.
        _context.getEcEventMapper().removeDomainModelListener (this);
        _ecEventTargetSubTypeCount = 0;
        _ecEventLastInsertedObject = null;
    }
    
    /**
     * Returns the current list of target EC Events inserted into the context.
     * @return the current list of target EC Events inserted into the context
     */
    public ArrayList<EcEvent> getEcEvents() {
        
        // Returns the live internal list, not a copy.
        return _ecEventArrayList;
    }
    
    @Override
    @NotNull
    public String describe() {
        return "EC Event Domain Model Listener";
    }
    
    /**
     * Returns the current count of target EC Events inserted into the context.
     * @return the current count of target EC Events inserted into the context
     */
    public int getEcEventTargetSubTypeCount() {
        return _ecEventTargetSubTypeCount;
    }
    
    /**
     * Returns the last target EC Event inserted into the context.
     * @return the last target EC Event inserted into the context
     */
    public EcEvent getEcEventLastInsertedObject() {
        return _ecEventLastInsertedObject;
    }
}
