/*
 * Builds an AscTransportOrder from one command-queue row. The row is copied into a
 * case-insensitive map and the builder is seeded with that whole map. Two columns are then applied
 * explicitly: CQ_STATUS as the to-status and UPDATED as the acknowledgement time.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.esb.dbintf.impl.AscTransportOrder;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.util.CaseInsensitiveHashMap;

public class CommandQueueResultSetToTransportOrder extends AbstractTransformer {

    @Override
    @SuppressWarnings("unchecked")
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEncoding) throws TransformerException {
        Map<String, Object> values = new CaseInsensitiveHashMap((Map<String, Object>) inSrc);
        AscTransportOrder.Builder builder = new AscTransportOrder.Builder(values);

        if (values.containsKey("CQ_STATUS")) {
            builder.setToStatus((String) values.get("CQ_STATUS"));
        }
        // get returns null both when UPDATED is absent and when it holds SQL NULL, so either case
        // leaves the ack unset. A value that is not a Timestamp throws ClassCastException.
        Timestamp updated = (Timestamp) values.get("UPDATED");
        if(updated != null){
            builder.setAck(updated);
        }

        return builder.build();
    }

    private static final Logger LOGGER = Logger.getLogger(CommandQueueResultSetToTransportOrder.class);
}
