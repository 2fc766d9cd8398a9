// Stand-in for the cache library's SharedParametersMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.SharedParametersBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link SharedParametersBizMetafield} under the entity name "SharedParameter".
 */
public class SharedParametersMetafieldLoader extends AbstractBizMetafieldLoader {

    public SharedParametersMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "SharedParameter", SharedParametersBizMetafield.class);
    }
}
