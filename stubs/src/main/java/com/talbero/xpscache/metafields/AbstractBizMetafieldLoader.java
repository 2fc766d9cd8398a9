// Stand-in for the cache library's metafield loader base (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.framework.metafields.IMetafieldDictionaryMutator;
import com.talbero.framework.metafields.MetafieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;

/**
 * Declares every MetafieldId constant of one *BizMetafield interface (its own and the inherited
 * header fields) in a metafield dictionary, under one entity name.
 */
public abstract class AbstractBizMetafieldLoader {

    protected AbstractBizMetafieldLoader(@NotNull final String inSource, @NotNull final String inEntityName,
                                         @NotNull final Class<?> inBizMetafieldClass) {
        _source = inSource;
        _entityName = inEntityName;
        _bizMetafieldClass = inBizMetafieldClass;
    }

    /**
     * Adds the fields to the dictionary.
     */
    public void load(@NotNull final IMetafieldDictionaryMutator inDictionary) {
        for (final Field field : _bizMetafieldClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && MetafieldId.class.equals(field.getType())) {
                try {
                    inDictionary.addMetafield((MetafieldId) field.get(null), _entityName, _source);
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException("cannot read " + _bizMetafieldClass.getName() + "." + field.getName(), e);
                }
            }
        }
    }

    @NotNull
    private final String _source;
    @NotNull
    private final String _entityName;
    @NotNull
    private final Class<?> _bizMetafieldClass;
}
