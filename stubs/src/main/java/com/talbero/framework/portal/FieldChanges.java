// Stand-in for the maker's framework set of field changes (not served by any registry).
package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field changes, at most one per field, in the order the fields were first set.
 */
public class FieldChanges {

    /**
     * Adds the change, replacing an earlier change of the same field.
     */
    public void setFieldChange(@NotNull final FieldChange inChange) {
        _changes.put(inChange.getFieldId(), inChange);
    }

    @Nullable
    public FieldChange getFieldChange(@NotNull final MetafieldId inFieldId) {
        return _changes.get(inFieldId);
    }

    public boolean hasFieldChange(@NotNull final MetafieldId inFieldId) {
        return _changes.containsKey(inFieldId);
    }

    public int getFieldChangeCount() {
        return _changes.size();
    }

    /**
     * @return the changes in order (read-only)
     */
    @NotNull
    public Iterator<FieldChange> getIterator() {
        return Collections.unmodifiableCollection(_changes.values()).iterator();
    }

    @Override
    public String toString() {
        return _changes.values().toString();
    }

    @NotNull
    private final Map<MetafieldId, FieldChange> _changes = new LinkedHashMap<MetafieldId, FieldChange>();
}
