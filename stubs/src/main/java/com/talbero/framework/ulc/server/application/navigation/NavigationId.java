// Stand-in for the maker's framework navigation node id of the administration UI (not served by any registry).
package com.talbero.framework.ulc.server.application.navigation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * A navigation node id of the administration UI, identified by its name; {@link #getInstance(String)} returns one shared instance per name.
 */
public final class NavigationId {

    private NavigationId(@NotNull final String inName) {
        _name = inName;
    }

    @NotNull
    public static NavigationId getInstance(@NotNull final String inName) {
        NavigationId instance = INSTANCES.get(inName);
        if (instance == null) {
            instance = new NavigationId(inName);
            NavigationId existing = INSTANCES.putIfAbsent(inName, instance);
            if (existing != null) {
                instance = existing;
            }
        }
        return instance;
    }

    @NotNull
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }

    @NotNull
    private final String _name;
    private static final ConcurrentMap<String, NavigationId> INSTANCES = new ConcurrentHashMap<String, NavigationId>();
}
