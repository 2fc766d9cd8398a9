// Stand-in for the framework's MetafieldDictionaryLoader (not served by any registry).
package com.talbero.framework.metafields.provider;

import com.talbero.framework.metafields.IMetafieldDictionaryMutator;

import org.jetbrains.annotations.NotNull;

/**
 * Fills a metafield dictionary.
 */
public interface MetafieldDictionaryLoader {

    void loadDictionary(@NotNull IMetafieldDictionaryMutator inMetafieldDictionary);
}
