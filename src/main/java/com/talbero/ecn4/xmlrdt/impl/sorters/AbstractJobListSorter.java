/*
 * Supplies shared state and defaults for job list sorters. It stores the user parameter, context
 * and locale passed in through its setters, and reports the runtime class's canonical name as its
 * name. init does nothing, and compare treats every pair of work instructions as equal, so a
 * subclass that keeps it leaves a stable sort's order unchanged. The setters need to run before
 * the matching getters are relied on, because the fields start out null.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class that can be used to implement {@link IJobListSorter}.
 */
public abstract class AbstractJobListSorter implements IJobListSorter {

    /**
     * Null until setUserParameter is called, since no default is supplied here.
     */
    @Nullable
    private String _userParameter;

    @NotNull
    private IEcn4Context _context;

    @NotNull
    private Locale _locale;

    @Override
    public void init() {

    }

    @Nullable
    @Override
    public String getUserParameter() {
        return _userParameter;
    }

    @Override
    public void setUserParameter(@NotNull String inUserParameter) {
        _userParameter = inUserParameter;
    }

    @NotNull
    @Override
    public IEcn4Context getContext() {
        return _context;
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }

    @Nullable
    public Locale getLocale() {
        return _locale;
    }


    @Override
    @NotNull
    public String getName() {
        // Uses the runtime class, so each concrete subclass reports its own name; getCanonicalName
        // gives null for anonymous and local classes.
        return getClass().getCanonicalName();
    }

    @Override
    public String toString() {
        // Delegates to toLogString so that string conversion and log output produce the same text.
        return toLogString();
    }

    @Override
    public int compare(@NotNull WorkInstruction workInstruction1, @NotNull WorkInstruction workInstruction2) {
        // Returns 0 for any pair, which ranks all work instructions as equal; a subclass overrides
        // this to impose a real order.
        return 0;
    }

    @Override
    public Comparator<WorkInstruction> reversed() {
        return null;
    }

    @Override
    public Comparator<WorkInstruction> thenComparing(Comparator<? super WorkInstruction> other) {
        return null;
    }

    @Override
    public <U> Comparator<WorkInstruction> thenComparing(Function<? super WorkInstruction, ? extends U> keyExtractor, Comparator<? super U> keyComparator) {
        return null;
    }

    @Override
    public <U extends Comparable<? super U>> Comparator<WorkInstruction> thenComparing(Function<? super WorkInstruction, ? extends U> keyExtractor) {
        return null;
    }

    @Override
    public Comparator<WorkInstruction> thenComparingInt(ToIntFunction<? super WorkInstruction> keyExtractor) {
        return null;
    }

    @Override
    public Comparator<WorkInstruction> thenComparingLong(ToLongFunction<? super WorkInstruction> keyExtractor) {
        return null;
    }

    @Override
    public Comparator<WorkInstruction> thenComparingDouble(ToDoubleFunction<? super WorkInstruction> keyExtractor) {
        return null;
    }
}
