// Stand-in for the cache library's Originator (not served by any registry).
package com.talbero.xpscache;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Names the system a cached object change comes from (e.g. "XPS" for the planning server, "ECN4").
 * Instances are interned: {@link #valueOf(String)} returns the same instance for the same name, so
 * originators may be compared with {@code ==} as well as with equals.
 */
public final class Originator implements Serializable {

    private Originator(@NotNull final String inName) {
        _name = inName;
    }

    /**
     * @param inName originator name, e.g. "XPS", "N4", "ECN4"
     * @return the one originator of that name
     */
    @NotNull
    public static Originator valueOf(@NotNull final String inName) {
        Originator originator = ORIGINATORS.get(inName);
        if (originator == null) {
            final Originator created = new Originator(inName);
            originator = ORIGINATORS.putIfAbsent(inName, created);
            if (originator == null) {
                originator = created;
            }
        }
        return originator;
    }

    @NotNull
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /** Keeps deserialised originators interned. */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(_name);
    }

    private static final long serialVersionUID = 1L;
    private static final ConcurrentMap<String, Originator> ORIGINATORS = new ConcurrentHashMap<String, Originator>();

    /** The planning server. */
    public static final Originator XPS = valueOf("XPS");
    /** The terminal operating system; its objects are tagged "N4" by the callers. */
    public static final Originator ARGO = valueOf("N4");
    /** Origin not known. */
    public static final Originator UNKNOWN = valueOf("UNKNOWN");

    @NotNull
    private final String _name;
}
