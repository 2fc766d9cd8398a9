// Stand-in for the cache library's user group Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts user group objects: fields <code>_type</code> (s32), <code>_name</code> (string),
 * <code>_privileges</code> (a child node holding one child node per privilege), <code>_lastChange</code>
 * (instant), <code>_stevedoreName</code> and <code>_lineOperators</code> (strings), see
 * {@link AbstractBentoConverter}.
 */
public final class GroupBentoConverter extends AbstractBentoConverter {

    private static final GroupBentoConverter INSTANCE = new GroupBentoConverter();

    private GroupBentoConverter() {
        super("Group",
              "_type", "S32",
              "_name", "STRING",
              "_privileges", NODE,
              "_lastChange", "INSTANT",
              "_stevedoreName", "STRING",
              "_lineOperators", "STRING");
    }

    @NotNull
    public static GroupBentoConverter getInstance() {
        return INSTANCE;
    }
}
