// Stand-in for the framework's MetafieldId (not served by any registry).
package com.talbero.framework.metafields;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a field by its name. Two ids are equal when their names are equal, so an id made by
 * {@link MetafieldIdFactory#valueOf(String)} anywhere is the same key as a constant with that name
 * (e.g. the constants of the cache library's *BizMetafield interfaces). Immutable.
 */
public final class MetafieldId implements Serializable, Comparable<MetafieldId> {

    MetafieldId(@NotNull final String inFieldId) {
        if (inFieldId == null || inFieldId.isEmpty()) {
            throw new IllegalArgumentException("a metafield id needs a non-empty name");
        }
        _fieldId = inFieldId;
    }

    /**
     * @return the field name this id stands for, e.g. "gKey"
     */
    @NotNull
    public String getFieldId() {
        return _fieldId;
    }

    @Override
    public boolean equals(final Object inObject) {
        return this == inObject || (inObject instanceof MetafieldId && _fieldId.equals(((MetafieldId) inObject)._fieldId));
    }

    @Override
    public int hashCode() {
        return _fieldId.hashCode();
    }

    @Override
    public int compareTo(@NotNull final MetafieldId inOther) {
        return _fieldId.compareTo(inOther._fieldId);
    }

    /**
     * @return the field name
     */
    @Override
    public String toString() {
        return _fieldId;
    }

    private static final long serialVersionUID = 1L;

    private final String _fieldId;
}
