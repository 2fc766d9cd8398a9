package com.talbero.ecn4.util;

import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class comparing domain objects based on their natural keys.
 * From the ECN4 standpoint natural keys are essentially business keys.
 * Thus not related to database artifacts such as primary keys.
 */
public final class DomainObjectNaturalKeyComparator implements Comparator<IDomainObject> {
    
    /**
     * Private constructor: use the shared INSTANCE.
     */
    private DomainObjectNaturalKeyComparator() {
        // empty
    }
    
    @Override
    public int compare (@NotNull IDomainObject inObject1, @NotNull IDomainObject inObject2) {
        // Compare explicitly on the natural key rather than on internal keys
        String naturalKey1 = inObject1.getNaturalKey().value();
        // Neither the natural key nor its value may be null, or this throws a
        // NullPointerException. The order is plain lexicographic String order, so "10" sorts
        // before "9".
        String naturalKey2 = inObject2.getNaturalKey().value();
        return naturalKey1.compareTo (naturalKey2);
    }
 
    /**
     * One stateless instance is shared by all callers.
     */
    public static final DomainObjectNaturalKeyComparator INSTANCE = new DomainObjectNaturalKeyComparator();
}
