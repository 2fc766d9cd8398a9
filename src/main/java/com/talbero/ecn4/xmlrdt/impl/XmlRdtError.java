package com.talbero.ecn4.xmlrdt.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.util.CheLocale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message for the RDT: its code, the localized text and the cause, if any. The text is the entry
 * of the "xmlrdtMessages" bundle named after the code, in the CHE's locale ({@link CheLocale}), with
 * the arguments filled in by {@link MessageFormat}. The arguments are rendered with toString first,
 * so numbers are shown as they are, without grouping.
 */
public final class XmlRdtError {

    private XmlRdtError(@NotNull XmlRdtErrorCode inCode, @Nullable Throwable inCause, @NotNull String inDescription) {
        _code = inCode;
        _cause = inCause;
        _description = inDescription;
    }

    @NotNull
    public static XmlRdtError create(@NotNull XmlRdtErrorCode inCode, @Nullable Throwable inCause, Object... inArgs) {
        // The text is formatted at creation, in the locale CheLocale returns at that moment; a
        // later locale change does not alter it.
        return new XmlRdtError(inCode, inCause, format(inCode, toStrings(inArgs, false)));
    }

    /**
     * Like {@link #create}, but a null, empty or blank argument is shown in quotes, so a text such as
     * "{0} is not a trailer" still reads "'' is not a trailer".
     */
    @NotNull
    public static XmlRdtError createQuoteEmptyStrings(@NotNull XmlRdtErrorCode inCode, @Nullable Throwable inCause, Object... inArgs) {
        return new XmlRdtError(inCode, inCause, format(inCode, toStrings(inArgs, true)));
    }

    /**
     * The "no error" message ({@link XmlRdtErrorCode#OK}), sent so that a displayMsg is always present.
     */
    @NotNull
    public static XmlRdtError createEmpty() {
        // The null binds to inCause, so the argument list is an empty array.
        return create(XmlRdtErrorCode.OK, null);
    }

    /**
     * @return the localized text of a code with the given arguments, without creating an error
     */
    @NotNull
    public static String getDescription(@NotNull XmlRdtErrorCode inCode, Object... inArgs) {
        return format(inCode, toStrings(inArgs, false));
    }

    @NotNull
    public XmlRdtErrorCode getCode() {
        return _code;
    }

    public int getId() {
        return _code.getId();
    }

    @NotNull
    public String getDescription() {
        return _description;
    }

    @Nullable
    public Throwable getCause() {
        return _cause;
    }

    @Override
    public String toString() {
        return String.format("XmlRdtError[%s(%d): %s]", _code.name(), _code.getId(), _description);
    }

    @NotNull
    private static Object[] toStrings(@Nullable Object[] inArgs, boolean inQuoteEmptyStrings) {
        // A single null passed where the varargs array goes is one null argument.
        final Object[] args = inArgs != null ? inArgs : new Object[]{null};
        final Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Without quoting, a null argument shows as "null". With quoting it becomes "", which
            // the next line turns into "''".
            final String text = args[i] == null ? (inQuoteEmptyStrings ? "" : "null") : String.valueOf(args[i]);
            // Blank text is quoted too: with quoting, ("", "  ", "A1") becomes ("''", "'  '",
            // "A1").
            strings[i] = inQuoteEmptyStrings && StringUtils.isBlank(text) ? "'" + text + "'" : text;
        }
        return strings;
    }

    @NotNull
    private static String format(@NotNull XmlRdtErrorCode inCode, @NotNull Object[] inArgs) {
        final Locale locale = CheLocale.get();
        final String pattern;
        try {
            pattern = ResourceBundleLoader.INSTANCE.getString(BUNDLE_NAME, locale, inCode.name());
        } catch (MissingResourceException | IllegalArgumentException e) {
            // A missing text must not hide the error itself: the code name and the arguments are
            // shown instead.
            LOGGER.warn(String.format("No text for %s in bundle %s (%s)", inCode.name(), BUNDLE_NAME, locale), e);
            // Code name plus the arguments joined by spaces. For example, FOO with ("A1", "3")
            // gives "FOO A1 3"; with no arguments it gives just "FOO".
            return inArgs.length == 0 ? inCode.name() : inCode.name() + ' ' + StringUtils.join(inArgs, ' ');
        }
        // Every argument is a String here, so patterns need plain {n} elements; a {0,number}
        // element makes format throw. MessageFormat treats a single apostrophe in the pattern as a
        // quote, so a literal one must be written twice.
        return new MessageFormat(pattern, locale).format(inArgs);
    }

    @NonNls
    public static final String BUNDLE_NAME = "xmlrdtMessages";

    @NotNull
    private final XmlRdtErrorCode _code;
    @Nullable
    private final Throwable _cause;
    @NotNull
    private final String _description;

    private static final Logger LOGGER = Logger.getLogger(XmlRdtError.class);
}
