// Stand-in for the framework's IMetafieldDictionaryMutator (not served by any registry).
package com.talbero.framework.metafields;

import org.jetbrains.annotations.NotNull;

/**
 * A metafield dictionary that loaders fill: each entry tells which entity a field belongs to and
 * which loader declared it.
 */
public interface IMetafieldDictionaryMutator {

    /**
     * Declares a field.
     *
     * @param inMetafieldId the field
     * @param inEntityName  the entity (cache object kind) the field belongs to, e.g. "WorkInstruction"
     * @param inSource      tag of the loader that declares it
     */
    void addMetafield(@NotNull MetafieldId inMetafieldId, @NotNull String inEntityName, @NotNull String inSource);
}
