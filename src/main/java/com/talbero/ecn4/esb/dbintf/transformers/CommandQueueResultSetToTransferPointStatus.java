/*
 * Copies one command-queue result row into an AscTransferPointStatus. The row is first copied into
 * a case-insensitive map, so column names match whatever case the database returns. Each builder
 * setter is called only when its column is present, so absent columns leave the builder's own
 * values untouched, while a present column holding SQL NULL passes null through. Fields are filled
 * in a fixed sequence: location keys, then status and vehicle fields, then containers one to four,
 * before build is called.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatus;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.util.CaseInsensitiveHashMap;

public class CommandQueueResultSetToTransferPointStatus extends AbstractTransformer {

    @Override
    @SuppressWarnings("unchecked")
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEncoding) throws TransformerException {
        // Wrapping in CaseInsensitiveHashMap means "status", "Status" and "STATUS" all hit the
        // same entry below. Every lookup that follows reads this map, and the source map is never
        // written to.
        Map<String, Object> values = new CaseInsensitiveHashMap((Map<String, Object>) inSrc);
        AscTransferPointStatus.Builder builder = new AscTransferPointStatus.Builder();

        updateQueryKeys(values, builder);
        // containsKey, not a null check, decides each setter call, so a column present with a NULL
        // value still reaches the setter as null.
        if (values.containsKey("STATUS")) {
            // Numeric columns are cast to Integer, so a driver returning another numeric type such
            // as Long or BigDecimal for this column throws ClassCastException.
            builder.setStatus((Integer) values.get("STATUS"));
        }

        if (values.containsKey("CHE_ID")) {
            builder.setCheId((String) values.get("CHE_ID"));
        }
        if (values.containsKey("CONTAINER_IDX")) {
            builder.setContainerIdx((String) values.get("CONTAINER_IDX"));
        }
        if (values.containsKey("CHASSIS1_ID")) {
            // The CHASSIS1_ID column feeds the builder's single chassis setter, and no other
            // chassis column is read.
            builder.setChassisId((String) values.get("CHASSIS1_ID"));
        }
        if (values.containsKey("VEHICLE_TYPE")) {
            builder.setVehicleType((String) values.get("VEHICLE_TYPE"));
        }

        // Each container method reads only its own CONTAINERn_ columns, so a row without
        // CONTAINER3_ or CONTAINER4_ columns skips those setters entirely.
        updateContainer1(values, builder);
        updateContainer2(values, builder);
        updateContainer3(values, builder);
        updateContainer4(values, builder);

        return builder.build();
    }

    /**
     * Reads the seven CONTAINER4_ columns. Id, ISO, truck position and door direction are cast to
     * String; length, height and weight are cast to Integer. The other three container methods
     * follow the same pattern with their own prefix.
     */
    private void updateContainer4(Map<String, Object> inValues, AscTransferPointStatus.Builder inBuilder) {
        if (inValues.containsKey("CONTAINER4_ID")) {
            inBuilder.setContainer4Id((String) inValues.get("CONTAINER4_ID"));
        }
        if (inValues.containsKey("CONTAINER4_ISO")) {
            inBuilder.setContainer4ISO((String) inValues.get("CONTAINER4_ISO"));
        }
        if (inValues.containsKey("CONTAINER4_TRK_POS")) {
            inBuilder.setContainer4truckPos((String) inValues.get("CONTAINER4_TRK_POS"));
        }
        if (inValues.containsKey("CONTAINER4_LENGTH_CM")) {
            inBuilder.setContainer4LengthCm((Integer) inValues.get("CONTAINER4_LENGTH_CM"));
        }
        if (inValues.containsKey("CONTAINER4_HEIGHT_CM")) {
            inBuilder.setContainer4HeightCm((Integer) inValues.get("CONTAINER4_HEIGHT_CM"));
        }
        if (inValues.containsKey("CONTAINER4_DOOR_DIRECTION")) {
            inBuilder.setContainer4DoorDirection((String) inValues.get("CONTAINER4_DOOR_DIRECTION"));
        }
        if (inValues.containsKey("CONTAINER4_WEIGHT_KG")) {
            inBuilder.setContainer4WeightKg((Integer) inValues.get("CONTAINER4_WEIGHT_KG"));
        }
    }

    /**
     * Same seven columns and casts, with the CONTAINER3_ prefix.
     */
    private void updateContainer3(Map<String, Object> inValues, AscTransferPointStatus.Builder inBuilder) {
        if (inValues.containsKey("CONTAINER3_ID")) {
            inBuilder.setContainer3Id((String) inValues.get("CONTAINER3_ID"));
        }
        if (inValues.containsKey("CONTAINER3_ISO")) {
            inBuilder.setContainer3ISO((String) inValues.get("CONTAINER3_ISO"));
        }
        if (inValues.containsKey("CONTAINER3_TRK_POS")) {
            inBuilder.setContainer3truckPos((String) inValues.get("CONTAINER3_TRK_POS"));
        }
        if (inValues.containsKey("CONTAINER3_LENGTH_CM")) {
            inBuilder.setContainer3LengthCm((Integer) inValues.get("CONTAINER3_LENGTH_CM"));
        }
        if (inValues.containsKey("CONTAINER3_HEIGHT_CM")) {
            inBuilder.setContainer3HeightCm((Integer) inValues.get("CONTAINER3_HEIGHT_CM"));
        }
        if (inValues.containsKey("CONTAINER3_DOOR_DIRECTION")) {
            inBuilder.setContainer3DoorDirection((String) inValues.get("CONTAINER3_DOOR_DIRECTION"));
        }
        if (inValues.containsKey("CONTAINER3_WEIGHT_KG")) {
            inBuilder.setContainer3WeightKg((Integer) inValues.get("CONTAINER3_WEIGHT_KG"));
        }
    }

    /**
     * Same seven columns and casts, with the CONTAINER2_ prefix.
     */
    private void updateContainer2(Map<String, Object> inValues, AscTransferPointStatus.Builder inBuilder) {
        if (inValues.containsKey("CONTAINER2_ID")) {
            inBuilder.setContainer2Id((String) inValues.get("CONTAINER2_ID"));
        }
        if (inValues.containsKey("CONTAINER2_ISO")) {
            inBuilder.setContainer2ISO((String) inValues.get("CONTAINER2_ISO"));
        }
        if (inValues.containsKey("CONTAINER2_TRK_POS")) {
            inBuilder.setContainer2truckPos((String) inValues.get("CONTAINER2_TRK_POS"));
        }
        if (inValues.containsKey("CONTAINER2_LENGTH_CM")) {
            inBuilder.setContainer2LengthCm((Integer) inValues.get("CONTAINER2_LENGTH_CM"));
        }
        if (inValues.containsKey("CONTAINER2_HEIGHT_CM")) {
            inBuilder.setContainer2HeightCm((Integer) inValues.get("CONTAINER2_HEIGHT_CM"));
        }
        if (inValues.containsKey("CONTAINER2_DOOR_DIRECTION")) {
            inBuilder.setContainer2DoorDirection((String) inValues.get("CONTAINER2_DOOR_DIRECTION"));
        }
        if (inValues.containsKey("CONTAINER2_WEIGHT_KG")) {
            inBuilder.setContainer2WeightKg((Integer) inValues.get("CONTAINER2_WEIGHT_KG"));
        }
    }

    /**
     * Same seven columns and casts, with the CONTAINER1_ prefix.
     */
    private void updateContainer1(Map<String, Object> inValues, AscTransferPointStatus.Builder inBuilder) {
        if (inValues.containsKey("CONTAINER1_ID")) {
            inBuilder.setContainer1Id((String) inValues.get("CONTAINER1_ID"));
        }
        if (inValues.containsKey("CONTAINER1_ISO")) {
            inBuilder.setContainer1ISO((String) inValues.get("CONTAINER1_ISO"));
        }
        if (inValues.containsKey("CONTAINER1_TRK_POS")) {
            inBuilder.setContainer1truckPos((String) inValues.get("CONTAINER1_TRK_POS"));
        }
        if (inValues.containsKey("CONTAINER1_LENGTH_CM")) {
            inBuilder.setContainer1LengthCm((Integer) inValues.get("CONTAINER1_LENGTH_CM"));
        }
        if (inValues.containsKey("CONTAINER1_HEIGHT_CM")) {
            inBuilder.setContainer1HeightCm((Integer) inValues.get("CONTAINER1_HEIGHT_CM"));
        }
        if (inValues.containsKey("CONTAINER1_DOOR_DIRECTION")) {
            inBuilder.setContainer1DoorDirection((String) inValues.get("CONTAINER1_DOOR_DIRECTION"));
        }
        if (inValues.containsKey("CONTAINER1_WEIGHT_KG")) {
            inBuilder.setContainer1WeightKg((Integer) inValues.get("CONTAINER1_WEIGHT_KG"));
        }
    }

    /**
     * Reads the five location columns BLOCK, BAY_TYPE, BAY, CELL and TIER, all cast to String. A
     * numeric BAY or TIER value from the driver would therefore throw ClassCastException.
     */
    private void updateQueryKeys(Map<String, Object> inValues, AscTransferPointStatus.Builder inBuilder) {
        if (inValues.containsKey("BLOCK")) {
            inBuilder.setBlock((String) inValues.get("BLOCK"));
        }
        if (inValues.containsKey("BAY_TYPE")) {
            inBuilder.setBayType((String) inValues.get("BAY_TYPE"));
        }
        if (inValues.containsKey("BAY")) {
            inBuilder.setBay((String) inValues.get("BAY"));
        }
        if (inValues.containsKey("CELL")) {
            inBuilder.setCell((String) inValues.get("CELL"));
        }
        if (inValues.containsKey("TIER")) {
            inBuilder.setTier((String) inValues.get("TIER"));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CommandQueueResultSetToTransferPointStatus.class);
}
