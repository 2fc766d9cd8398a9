// Stand-in for the framework's MetafieldIdList (not served by any registry).
package com.talbero.framework.metafields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An ordered list of {@link MetafieldId}s (duplicates are not added twice).
 */
public class MetafieldIdList implements Serializable {

    public MetafieldIdList() {
    }

    /**
     * Appends the id unless the list holds it already.
     */
    public void add(@NotNull final MetafieldId inMetafieldId) {
        if (!_ids.contains(inMetafieldId)) {
            _ids.add(inMetafieldId);
        }
    }

    public boolean contains(@NotNull final MetafieldId inMetafieldId) {
        return _ids.contains(inMetafieldId);
    }

    public int getSize() {
        return _ids.size();
    }

    /**
     * @return a new array with the ids in insertion order
     */
    @NotNull
    public MetafieldId[] asMetafieldIdArray() {
        return _ids.toArray(new MetafieldId[_ids.size()]);
    }

    @Override
    public String toString() {
        return _ids.toString();
    }

    private static final long serialVersionUID = 1L;

    private final List<MetafieldId> _ids = new ArrayList<MetafieldId>();
}
