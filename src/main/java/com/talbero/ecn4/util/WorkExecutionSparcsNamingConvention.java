/*
 * Binds five short keys to read-only getters of a WorkExecution and registers them under the name
 * "WorkExecution". Each converter's getValue returns one property as it is, and may return null.
 * Each converter's setValue throws UnsupportedOperationException, so none of these keys can be
 * written back through this convention. The mappings are registered once, in the private
 * constructor, on a single instance created during class initialisation and shared through
 * getInstance.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.WorkExecution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkExecutionSparcsNamingConvention extends AbstractSparcsNamingConvention<WorkExecution> {
    private WorkExecutionSparcsNamingConvention() {
        super("WorkExecution");
        // DBSQ reads the object version, the same key and getter that the TransferPoint and
        // WorkAssignment conventions use.
        addMapping("DBSQ", new IConverter<WorkExecution>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkExecution inDomainObject) {
                return inDomainObject.getObjectVersion();
            }
            @Override
            public void setValue(@NotNull WorkExecution inDomainObject, @Nullable String inValue) {
                // The DBSQ refusal message names only the key, while the other four refusals below
                // also name WorkExecution.
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
        // MSTG returns the result of getMoveStage() itself, with no conversion to text in this
        // class.
        addMapping("MSTG", new IConverter<WorkExecution>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkExecution inDomainObject) {
                return inDomainObject.getMoveStage();
            }
            @Override
            public void setValue(@NotNull WorkExecution inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute MSTG of WorkExecution");
            }
        });
        // CYCH passes getCarryCheId() through unchanged, including a null when the getter returns
        // one.
        addMapping("CYCH", new IConverter<WorkExecution>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkExecution inDomainObject) {
                return inDomainObject.getCarryCheId();
            }
            @Override
            public void setValue(@NotNull WorkExecution inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CYCH of WorkExecution");
            }
        });
        // DSTA exposes the dispatch state from getEcStateDispatch(). The key letters do not spell
        // out the getter, so this block is where the pairing is defined.
        addMapping("DSTA", new IConverter<WorkExecution>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkExecution inDomainObject) {
                return inDomainObject.getEcStateDispatch();
            }
            @Override
            public void setValue(@NotNull WorkExecution inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute DSTA of WorkExecution");
            }
        });
        // N4CM returns the flag from getIsN4ToCompleteMove() as an Object, as every getValue here
        // does.
        addMapping("N4CM", new IConverter<WorkExecution>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkExecution inDomainObject) {
                return inDomainObject.getIsN4ToCompleteMove();
            }
            @Override
            public void setValue(@NotNull WorkExecution inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute N4CM of WorkExecution");
            }
        });
    }


    /**
     * Returns the instance built during class initialisation. No lazy creation or locking is
     * needed because the JVM runs that initialisation once.
     */
    public static WorkExecutionSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    /**
     * This is the only static field in this class, so no other static state of it can be read
     * unset while the constructor registers the mappings.
     */
    private static final WorkExecutionSparcsNamingConvention INSTANCE = new WorkExecutionSparcsNamingConvention();
}
