// Stand-in for the cache library's position reference id (not served by any registry).
package com.talbero.xpscache.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A position reference id: <code>&lt;qualifier&gt;.&lt;location id&gt;:&lt;block&gt;.&lt;row&gt;.&lt;column&gt;.&lt;tier&gt;</code>,
 * e.g. <code>Y.MAIN:AG.301.01.A</code> (yard block AG, row 301, column 01, tier A), <code>R.TRAIN1:CAR001.1.1.B</code>
 * (rail car, its row, column and tier), <code>T.MAIN:LIC01234...1</code> (truck license and truck position in the
 * tier node), <code>E.MAIN:724...1</code> (CHE), <code>V.VSSL01:A.01.03.82</code> (vessel). The qualifier is one
 * character (the location type), every node may be empty, there are always exactly four nodes.
 */
public final class RefIDPosition {

    private static final Pattern PATTERN = Pattern.compile("^(.)\\.([^:]*):([^.]*)\\.([^.]*)\\.([^.]*)\\.([^.]*)$");

    @NotNull
    private final Character _qualifier;
    @NotNull
    private final String _locationId;
    @NotNull
    private final String _block;
    @NotNull
    private final String _row;
    @NotNull
    private final String _column;
    @NotNull
    private final String _tier;

    private RefIDPosition(@NotNull Character inQualifier, @NotNull String inLocationId, @NotNull String inBlock,
                          @NotNull String inRow, @NotNull String inColumn, @NotNull String inTier) {
        _qualifier = inQualifier;
        _locationId = inLocationId;
        _block = inBlock;
        _row = inRow;
        _column = inColumn;
        _tier = inTier;
    }

    /**
     * @return the parsed reference id, or <code>null</code> if the text is null or not a reference id.
     */
    @Nullable
    public static RefIDPosition create(@Nullable String inRefID) {
        if (inRefID == null) {
            return null;
        }
        final Matcher m = PATTERN.matcher(inRefID.trim());
        if (!m.matches()) {
            return null;
        }
        return new RefIDPosition(m.group(1).charAt(0), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6));
    }

    /**
     * @return the reference id with column and tier replaced (null counts as empty), or <code>null</code> if the
     * reference id cannot be parsed.
     */
    @Nullable
    public static RefIDPosition create(@Nullable String inRefID, @Nullable String inColumn, @Nullable String inTier) {
        final RefIDPosition refID = create(inRefID);
        if (refID == null) {
            return null;
        }
        return new RefIDPosition(refID._qualifier, refID._locationId, refID._block, refID._row,
                                 inColumn == null ? "" : inColumn, inTier == null ? "" : inTier);
    }

    /**
     * Builds a reference id from its parts (null parts count as empty).
     */
    @NotNull
    public static RefIDPosition create(char inQualifier, @Nullable String inLocationId, @Nullable String inBlock,
                                       @Nullable String inRow, @Nullable String inColumn, @Nullable String inTier) {
        return new RefIDPosition(inQualifier, nn(inLocationId), nn(inBlock), nn(inRow), nn(inColumn), nn(inTier));
    }

    @NotNull
    private static String nn(@Nullable String inText) {
        return inText == null ? "" : inText;
    }

    /**
     * @return the location type, e.g. 'Y'.
     */
    @NotNull
    public Character getQualifier() {
        return _qualifier;
    }

    @NotNull
    public String getLocationId() {
        return _locationId;
    }

    @NotNull
    public String getBlock() {
        return _block;
    }

    @NotNull
    public String getRow() {
        return _row;
    }

    @NotNull
    public String getColumn() {
        return _column;
    }

    @NotNull
    public String getTier() {
        return _tier;
    }

    /**
     * @return the reference id text.
     */
    @NotNull
    public String getRefID() {
        return _qualifier + "." + _locationId + ":" + _block + "." + _row + "." + _column + "." + _tier;
    }

    @Override
    public boolean equals(Object inOther) {
        return inOther instanceof RefIDPosition && getRefID().equals(((RefIDPosition) inOther).getRefID());
    }

    @Override
    public int hashCode() {
        return getRefID().hashCode();
    }

    @Override
    public String toString() {
        return getRefID();
    }
}
