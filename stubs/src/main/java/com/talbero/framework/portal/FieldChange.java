// Stand-in for the maker's framework field change (not served by any registry).
package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The change of one field: its prior and its new value.
 */
public class FieldChange {

    /**
     * A change without a known prior value (prior value null).
     */
    public FieldChange(@NotNull final MetafieldId inFieldId, @Nullable final Object inNewValue) {
        this(inFieldId, null, inNewValue);
    }

    public FieldChange(@NotNull final MetafieldId inFieldId, @Nullable final Object inPriorValue,
                       @Nullable final Object inNewValue) {
        _fieldId = inFieldId;
        _priorValue = inPriorValue;
        _newValue = inNewValue;
    }

    @NotNull
    public MetafieldId getFieldId() {
        return _fieldId;
    }

    @Nullable
    public Object getPriorValue() {
        return _priorValue;
    }

    @Nullable
    public Object getNewValue() {
        return _newValue;
    }

    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (!(inOther instanceof FieldChange)) {
            return false;
        }
        FieldChange other = (FieldChange) inOther;
        return _fieldId.equals(other._fieldId) && Objects.equals(_priorValue, other._priorValue)
               && Objects.equals(_newValue, other._newValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_fieldId, _priorValue, _newValue);
    }

    @Override
    public String toString() {
        return _fieldId + ": " + _priorValue + " -> " + _newValue;
    }

    @NotNull
    private final MetafieldId _fieldId;
    @Nullable
    private final Object _priorValue;
    @Nullable
    private final Object _newValue;
}
