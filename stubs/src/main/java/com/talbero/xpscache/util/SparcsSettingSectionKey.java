// Stand-in for the cache library's planning server settings section keys (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sections of the planning server settings file that are read; a section starts with a line
 * <code>#&lt;title&gt;\t&lt;column&gt;\t...</code>.
 */
public enum SparcsSettingSectionKey {
    LOG_BLOCK("LOG BLOCK");

    SparcsSettingSectionKey(@NotNull String inTitle) {
        _title = inTitle;
    }

    @NotNull
    private final String _title;

    @NotNull
    public String getTitle() {
        return _title;
    }

    /**
     * @return the section with the title (case-insensitive), or <code>null</code>.
     */
    @Nullable
    public static SparcsSettingSectionKey fromTitle(@NotNull String inTitle) {
        for (SparcsSettingSectionKey key : values()) {
            if (key._title.equalsIgnoreCase(inTitle.trim())) {
                return key;
            }
        }
        return null;
    }
}
