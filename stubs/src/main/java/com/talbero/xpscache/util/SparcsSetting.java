// Stand-in for the cache library's planning server setting row (not served by any registry).
package com.talbero.xpscache.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One row of a settings section: values by column title.
 */
public final class SparcsSetting {

    @NotNull
    private final SparcsSettingSectionKey _section;
    @NotNull
    private final Map<String, String> _values;

    public SparcsSetting(@NotNull SparcsSettingSectionKey inSection, @NotNull Map<String, String> inValues) {
        _section = inSection;
        _values = Collections.unmodifiableMap(new LinkedHashMap<String, String>(inValues));
    }

    @NotNull
    public SparcsSettingSectionKey getSection() {
        return _section;
    }

    /**
     * @return the value of the column (case-insensitive title), or <code>null</code> if the row has none.
     */
    @Nullable
    public String getValue(@NotNull SparcsSettingAttribute inAttribute) {
        for (Map.Entry<String, String> entry : _values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(inAttribute.getColumnTitle())) {
                return entry.getValue();
            }
        }
        return null;
    }

    @NotNull
    public Map<String, String> getValues() {
        return _values;
    }

    @Override
    public String toString() {
        return _section + _values.toString();
    }
}
