// Stand-in for the maker's framework user action (a permission-checked UI operation) (not served by any registry).
package com.talbero.framework.presentation.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * A user action (a permission-checked UI operation), identified by its name; {@link #valueOf(String)} returns one shared instance per name.
 */
public final class UserAction {

    private UserAction(@NotNull final String inName) {
        _name = inName;
    }

    @NotNull
    public static UserAction valueOf(@NotNull final String inName) {
        UserAction instance = INSTANCES.get(inName);
        if (instance == null) {
            instance = new UserAction(inName);
            UserAction existing = INSTANCES.putIfAbsent(inName, instance);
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
    private static final ConcurrentMap<String, UserAction> INSTANCES = new ConcurrentHashMap<String, UserAction>();
}
