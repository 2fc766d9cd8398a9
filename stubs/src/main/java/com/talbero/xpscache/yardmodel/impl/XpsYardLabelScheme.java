// Stand-in for the cache library's yard label scheme (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the names of a block's bins are put together. The pattern holds the parts %Y (sub-yard), %B (block),
 * %R (row), %C (column) and %T (tier) between literal text; the default is "%B%R%C.%T", e.g. block "331",
 * row "A", column "04", tier "B" give "331A04.B". Literal text right before %T is the tier separator and is
 * left out, together with the tier, when the tier is empty.
 */
public class XpsYardLabelScheme {

    public static final String DEFAULT_PATTERN = "%B%R%C.%T";

    @NotNull
    private final String _pattern;

    public XpsYardLabelScheme(@Nullable String inPattern) {
        _pattern = StringUtils.isBlank(inPattern) ? DEFAULT_PATTERN : inPattern;
    }

    /**
     * @return the position for the parts; null parts count as empty
     */
    @NotNull
    public String getFormattedYardPosition(@Nullable String inSubYard, @Nullable String inBlock, @Nullable String inRow,
                                           @Nullable String inColumn, @Nullable String inTier) {
        String pattern = _pattern;
        if (StringUtils.isEmpty(inTier)) {
            int tierAt = pattern.indexOf("%T");
            if (tierAt >= 0) {
                int separatorStart = tierAt;
                while (separatorStart > 0 && !(separatorStart >= 2 && pattern.charAt(separatorStart - 2) == '%')) {
                    separatorStart--;
                }
                pattern = pattern.substring(0, separatorStart) + pattern.substring(tierAt);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char part = pattern.charAt(++i);
                switch (part) {
                    case 'Y': sb.append(StringUtils.defaultString(inSubYard)); break;
                    case 'B': sb.append(StringUtils.defaultString(inBlock)); break;
                    case 'R': sb.append(StringUtils.defaultString(inRow)); break;
                    case 'C': sb.append(StringUtils.defaultString(inColumn)); break;
                    case 'T': sb.append(StringUtils.defaultString(inTier)); break;
                    default: sb.append(c).append(part);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return _pattern;
    }
}
