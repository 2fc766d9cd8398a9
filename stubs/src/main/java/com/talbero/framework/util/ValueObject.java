// Stand-in for the maker's framework field value holder (not served by any registry).
package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The field values of one entity, by field id, in the order they were set. A field set to null is present with
 * a null value.
 */
public class ValueObject {

    public ValueObject(@NotNull final String inEntityName) {
        _entityName = inEntityName;
    }

    @NotNull
    public String getEntityName() {
        return _entityName;
    }

    public void setFieldValue(@NotNull final MetafieldId inFieldId, @Nullable final Object inValue) {
        _values.put(inFieldId, inValue);
    }

    public void setFieldValues(@NotNull final Map<MetafieldId, ?> inValues) {
        _values.putAll(inValues);
    }

    @Nullable
    public Object getFieldValue(@NotNull final MetafieldId inFieldId) {
        return _values.get(inFieldId);
    }

    public boolean isFieldPresent(@NotNull final MetafieldId inFieldId) {
        return _values.containsKey(inFieldId);
    }

    /**
     * @return the ids of the fields set, in order (read-only)
     */
    @NotNull
    public Set<MetafieldId> getFields() {
        return Collections.unmodifiableSet(_values.keySet());
    }

    public int getFieldCount() {
        return _values.size();
    }

    @Override
    public String toString() {
        return _entityName + _values;
    }

    @NotNull
    private final String _entityName;
    @NotNull
    private final Map<MetafieldId, Object> _values = new LinkedHashMap<MetafieldId, Object>();
}
