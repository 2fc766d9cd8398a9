/*
 * Read-only naming convention for WorkQueue that maps each four-letter attribute code to one
 * WorkQueue getter. The private constructor registers nine converters through addMapping under the
 * type name "WorkQueue", and the single eager instance is the only way to reach them. Every
 * converter supports reading only: getValue returns the getter's value, possibly null, without
 * conversion, and every setValue throws UnsupportedOperationException whatever the input. Callers
 * can therefore export queue attributes by code but never use this convention to write them back.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.WorkQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkQueueSparcsNamingConvention extends AbstractSparcsNamingConvention<WorkQueue> {

    /**
     * Private so that the registrations below run once, for the shared INSTANCE only.
     */
    private WorkQueueSparcsNamingConvention() {
        super("WorkQueue");
        // Returns the object version; its setValue message names only the code, unlike the others,
        // which also name the attribute and WorkQueue, so tests that match on message text must
        // allow for both forms.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                return inDomainObject.getObjectVersion();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
        // Each mapping from here on follows the same pattern: getValue returns the matching getter
        // unchanged and setValue always throws.
        addMapping("QTYP", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                return inDomainObject.getType();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QTYP of WorkQueue");
            }
        });
        addMapping("QCOD", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                return inDomainObject.getCode();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QCOD of WorkQueue");
            }
        });
        addMapping("QDUB", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                // Takes its value from getDoubleCycleFromSequence, so the value reported under
                // this code is whatever that getter gives at the time of the call.
                return inDomainObject.getDoubleCycleFromSequence();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QDUB of WorkQueue");
            }
        });
        addMapping("QPR2", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                // The 20s and 40s counts are returned as two separate codes, QPR2 and QPR4, and
                // neither is derived from the other here.
                return inDomainObject.getComputed20sProjectionCount();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QPR2 of WorkQueue");
            }
        });
        addMapping("QPR4", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                return inDomainObject.getComputed40sProjectionCount();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QPR4 of WorkQueue");
            }
        });
        addMapping("BLUE", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                // The getter's result is returned as an Object, so a primitive value reaches the
                // caller boxed.
                return inDomainObject.getQIsBlue();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute BLUE of WorkQueue");
            }
        });
        addMapping("QSQM", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                return inDomainObject.getQManualSequenceMode();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QSQM of WorkQueue");
            }
        });
        addMapping("YDLB", new ISparcsNamingConvention.IConverter<WorkQueue>() {

            @Nullable
            @Override
            public Object getValue(@NotNull WorkQueue inDomainObject) {
                // Last mapping; adding an attribute means one more addMapping call in this
                // constructor with its own getter, since nothing else registers codes.
                return inDomainObject.getQYardLoadbackQueue();
            }


            @Override
            public void setValue(@NotNull WorkQueue inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute YDLB of WorkQueue");
            }
        });
    }

    /**
     * Built eagerly when the class loads, so all nine mappings exist before getInstance can return
     * it.
     */
    private static final WorkQueueSparcsNamingConvention INSTANCE = new WorkQueueSparcsNamingConvention();


    /**
     * Returns the same shared instance on every call; its mappings are fixed once the constructor
     * has finished.
     */
    public static WorkQueueSparcsNamingConvention getInstance() {
        return INSTANCE;
    }
}
