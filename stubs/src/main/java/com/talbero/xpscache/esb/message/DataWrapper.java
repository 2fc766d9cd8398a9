// Stand-in for the cache library's wrapper of miscellaneous cache entries (not served by any registry).
package com.talbero.xpscache.esb.message;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of the miscellaneous table sent over the bus: what it is and its bytes.
 */
public final class DataWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of miscellaneous entries.
     */
    public enum Kind {
        /** The yard file (entry <code>yard.nyd</code>). */
        YardFile,
        /** The planning server settings (entry <code>sparcs settings.txt</code>). */
        SettingsFile
    }

    @NotNull
    private final Kind _kind;
    @NotNull
    private final byte[] _data;

    public DataWrapper(@NotNull Kind inKind, @NotNull byte[] inData) {
        _kind = inKind;
        _data = inData;
    }

    @NotNull
    public Kind getKind() {
        return _kind;
    }

    @NotNull
    public byte[] getData() {
        return _data;
    }

    @Override
    public String toString() {
        return "DataWrapper[" + _kind + ", " + _data.length + " bytes]";
    }
}
