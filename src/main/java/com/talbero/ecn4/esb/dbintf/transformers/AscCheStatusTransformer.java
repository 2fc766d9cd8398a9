/*
 * Turns a payload holding one row, as a map of column names to values, into an AscCheStatus by
 * passing the whole map to AscCheStatus.Builder and returning what it builds.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.esb.dbintf.impl.AscCheStatus;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class AscCheStatusTransformer extends AbstractTransformer {

   @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        @SuppressWarnings("unchecked")
        Map<String,Object> results = (Map<String,Object>) inSrc;
        AscCheStatus.Builder builder = new AscCheStatus.Builder(results);
        return builder.build();
    }

}
