// Stand-in for the cache library's STAF command factory (not served by any registry).
package com.talbero.xpscache.staf;

import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates {@link IStafCommand}s from command strings of the form <code>Op(p1, p2, ...)</code> (the parentheses may
 * be left out when there are no parameters). Parameters are separated by commas; each one is trimmed and a pair of
 * surrounding double quotes is removed. Empty parameters (<code>a,,b</code>) are kept.
 * <p>
 * The only built-in command is <code>ping</code> (any case), which answers <code>Pong</code>. Subclasses add
 * their operations and call <code>super.createCommand</code> last.
 */
public class StafCommandFactory {

    /** Group 1: operation name, group 2: the raw parameter text (null if there are no parentheses). */
    public static final Pattern PATTERN_OPERATION =
            Pattern.compile("^\\s*([^\\s(]+)\\s*(?:\\((.*)\\))?\\s*$", Pattern.DOTALL);

    public static final String PING_OPERATION = "ping";
    public static final String PING_ANSWER = "Pong";

    /**
     * Creates the command for a command string.
     * @param inCommandString the command, e.g. <code>ping</code>.
     * @return the command or <code>null</code> if the operation is unknown.
     */
    @Nullable
    public IStafCommand createCommand(@NotNull String inCommandString) {
        final String operation = extractOperation(inCommandString);
        if (PING_OPERATION.equalsIgnoreCase(operation)) {
            return new IStafCommand() {
                @Override
                public String execute() {
                    return PING_ANSWER;
                }
            };
        }
        return null;
    }

    /**
     * @return the operation name of the command string (the text before the parameter list), or <code>null</code>
     * if the string is blank.
     */
    @Nullable
    public static String extractOperation(@NotNull String inCommandString) {
        final Matcher m = PATTERN_OPERATION.matcher(inCommandString);
        if (m.matches()) {
            return m.group(1);
        }
        final String trimmed = inCommandString.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        final int bracket = trimmed.indexOf('(');
        return bracket < 0 ? trimmed : trimmed.substring(0, bracket).trim();
    }

    /**
     * Same as {@link #extractParameters(String, boolean)} with splitting.
     */
    @NotNull
    public static List<String> extractParameters(@NotNull String inCommandString) {
        return extractParameters(inCommandString, true);
    }

    /**
     * @param inCommandString the command string.
     * @param inSplit <code>false</code> to return the whole parameter text as one parameter (for XML and other
     * text containing commas).
     * @return the unquoted parameters; empty if there are none.
     */
    @NotNull
    public static List<String> extractParameters(@NotNull String inCommandString, boolean inSplit) {
        final Matcher m = PATTERN_OPERATION.matcher(inCommandString);
        if (!m.matches() || m.group(2) == null || m.group(2).trim().isEmpty()) {
            return Collections.emptyList();
        }
        final String parameterString = m.group(2);
        final List<String> parameters = new ArrayList<String>();
        if (!inSplit) {
            parameters.add(unquote(parameterString));
            return parameters;
        }
        for (String parameter : parameterString.split(",", -1)) {
            parameters.add(unquote(parameter));
        }
        return parameters;
    }

    /**
     * @return the trimmed text without a pair of surrounding double quotes.
     */
    @NotNull
    public static String unquote(@NotNull String inParameter) {
        final String trimmed = inParameter.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * @return a new array with every element unquoted as by {@link #unquote(String)}.
     */
    @NotNull
    public static String[] unquote(@NotNull String[] inParameters) {
        final String[] result = new String[inParameters.length];
        for (int i = 0; i < inParameters.length; i++) {
            result[i] = unquote(inParameters[i]);
        }
        return result;
    }
}
