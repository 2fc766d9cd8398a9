package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.SharedParameter;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IAttributeResolver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Util methods for STAF commands
 */
public final class StafCommandUtil {

    /**
     * Default value passed when an attribute name can neither be looked up nor resolved.
     */
    public static final String UNKNOWN_ATTRIBUTE = "UNKNOWN ATTRIBUTE";

    private StafCommandUtil() {
    }

    /**
     * Builds an attribute summary for the given domain object: for each requested attribute, retrieve and
     * display the value.
     *
     * @param inBundleManager   Bundle manager for attribute name look-up
     * @param inDomainObject    Domain object of which attributes have to be displayed
     * @param inAttributes      Collection of attribute names whose values should be output
     * @param inAttributeResolver Optional attribute resolver implementation for handling unrecognised attribute names (may be
     *                          <code>null</code>)
     * @return Formatted summary of the requested attributes and their values
     */
    @NotNull
    static String buildAttributesSummary(@NotNull IBundleManager inBundleManager,
                                                @NotNull IDomainObject inDomainObject,
                                                @NotNull Collection<String> inAttributes,
                                                @Nullable IAttributeResolver inAttributeResolver) {
        StringBuilder stringBuilder = new StringBuilder();
        // Shared parameters keep their attributes as a name/value list, so they are looked up in a
        // map built from that list and not through the bundle manager.
        if (inDomainObject instanceof SharedParameter) {
            Map<String, String> map = getSharedParameterMap((SharedParameter) inDomainObject);
            for (String attribute : inAttributes) {
                // A name not present in the map is printed as "null".
                appendNameAndValue(stringBuilder, attribute, map.get(attribute));
            }
        } else {
            // Append each attribute value as requested in the list of attributes indicated
            // by the second parameter of the STAF command
            for (String attribute : inAttributes) {
                Object value = Ecn4Util.getValueForAttribute(inBundleManager, inDomainObject, attribute, inAttributeResolver, UNKNOWN_ATTRIBUTE);
                // String.valueOf turns a null value into the text "null", so a missing value never
                // throws here.
                String stringValue = String.valueOf(value);
                appendNameAndValue(stringBuilder, attribute, stringValue);
            }
        }
        // Only trimmed when something was appended; with no attributes the result is an empty
        // string.
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);    // Cut the last "\n"
        }

        return stringBuilder.toString();
    }

    /**
     * Each entry is indented two spaces and ends with "\n", e.g. "  speed: 3\n";
     * buildAttributesSummary relies on that trailing newline being one character.
     */
    static void appendNameAndValue(@NotNull StringBuilder inOutStringBuilder, @Nullable String inName, @Nullable String inValue) {
        inOutStringBuilder.append("  ").append(inName).append(": ").append(inValue).append("\n");
    }


    @NotNull
    public static Map<String, String> getSharedParameterMap(@NotNull SharedParameter inCandidate) {
        // A repeated name keeps its last value.
        Map<String, String> parsedAttributes = new HashMap<String, String>();
        Collection<String> parameters = inCandidate.getParameters();    // Alternately name and value in list
        Iterator<String> iterator = parameters.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            // Assumes an even number of elements; with an odd count the second next() throws
            // NoSuchElementException.
            String value = iterator.next();
            parsedAttributes.put(name, value);
        }
        return parsedAttributes;
    }

}
