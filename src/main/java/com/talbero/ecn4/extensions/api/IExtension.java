package com.talbero.ecn4.extensions.api;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * base interface that all extensions must extend to verify their definition is correct.
 *
 */
public interface IExtension {
    /**
     * implement any init code and services required get the validator ready to be used in production.
     *
     */
    void init();

    /**
     * return the extensions name.  if multiple extensions share the same application base class,
     * the code implementing getName should return a value that is identical for all extensions.
     *
     * @return the name of the extension
     */
    @NotNull
    String getName();

    /**
     * is used to generate a log text for use in log messages, the text should offer and clean and concise meaning that
     * can be easily parsed.
     * @return the extension's log string
     */
    @NotNull
    String toLogString();

    /**
     * implement to get notification of a locale change in the context.
     */
    @SuppressWarnings({"JavaDoc"})
    void setLocale(@NotNull Locale inLocale);
}
