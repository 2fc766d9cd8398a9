// Stand-in for the maker's framework data query base (not served by any registry).
package com.talbero.framework.portal.query;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query for data of one entity, with named parameters.
 */
public class DataQuery {

    public DataQuery(@NotNull final String inEntityName) {
        _entityName = inEntityName;
    }

    @NotNull
    public String getEntityName() {
        return _entityName;
    }

    public void setQueryParameter(@NotNull final String inName, @Nullable final Object inValue) {
        _parameters.put(inName, inValue);
    }

    /**
     * @return the parameter value, or null if it is not set
     */
    @Nullable
    public Object getQueryParameter(@NotNull final String inName) {
        return _parameters.get(inName);
    }

    @NotNull
    public Map<String, Object> getQueryParameters() {
        return Collections.unmodifiableMap(_parameters);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _entityName + ", " + _parameters + "]";
    }

    @NotNull
    private final String _entityName;
    @NotNull
    private final Map<String, Object> _parameters = new LinkedHashMap<String, Object>();
}
