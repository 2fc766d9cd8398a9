// Stand-in for the cache library's planning server settings attributes (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * The columns of a settings section, by the column title in the section's header line.
 */
public enum SparcsSettingAttribute {
    /** The log block code, which is its purpose (e.g. EQPC, RAIL). */
    LOG_BLOCK_PURPOSE(SparcsSettingSectionKey.LOG_BLOCK, "code"),
    LOG_BLOCK_CODE_NAME(SparcsSettingSectionKey.LOG_BLOCK, "code name"),
    LOG_BLOCK_NAME(SparcsSettingSectionKey.LOG_BLOCK, "name"),
    LOG_BLOCK_ICON_ID(SparcsSettingSectionKey.LOG_BLOCK, "icon ID");

    SparcsSettingAttribute(@NotNull SparcsSettingSectionKey inSection, @NotNull String inColumnTitle) {
        _section = inSection;
        _columnTitle = inColumnTitle;
    }

    @NotNull
    private final SparcsSettingSectionKey _section;
    @NotNull
    private final String _columnTitle;

    @NotNull
    public SparcsSettingSectionKey getSection() {
        return _section;
    }

    @NotNull
    public String getColumnTitle() {
        return _columnTitle;
    }
}
