/*
 * Keeps one Locale per thread: get falls back to ResourceBundleLoader.DEFAULT_LOCALE until set
 * stores a value, and remove drops it so the fallback applies again.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.extensions.ResourceBundleLoader;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public final class CheLocale {
    private CheLocale() {
    }

    public static Locale get() {
        return THREAD_INSTANCE.get();
    }

    public static void set(@Nullable Locale inLocale) {
        // A null argument leaves the thread's current value unchanged instead of clearing it; use
        // remove to reset.
        if (inLocale == null) {
            return;
        }
        THREAD_INSTANCE.set(inLocale);
    }

    public static void remove() {
        THREAD_INSTANCE.remove();
    }

    private static final ThreadLocal<Locale> THREAD_INSTANCE = new ThreadLocal<Locale>() {
        @Override
        protected Locale initialValue() {
            return ResourceBundleLoader.DEFAULT_LOCALE;
        }
    };
}
