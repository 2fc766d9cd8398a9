/*
 * Turns a payload holding one row, as a map of column names to values, into an AreaStatus by
 * passing the whole map to AreaStatus.Builder and returning what it builds.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.esb.dbintf.impl.AreaStatus;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class AreaStatusTransformer extends AbstractTransformer {

    @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        @SuppressWarnings("unchecked")
        Map<String,Object> results = (Map<String,Object>) inSrc;
        AreaStatus.Builder builder = new AreaStatus.Builder(results);
        return builder.build();
    }

}
