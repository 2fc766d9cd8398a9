// Stand-in for the cache library's XpsDbManagerId (not served by any registry).
package com.talbero.xpscache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The table ids of the cached object kinds and their table names.
 * <pre>
 *  id   table name                 entity (domain object)       planning server table
 *   1   WORK_QUEUE                 WorkQueue                    yes
 *   6   CAR                        Car                          yes
 *   9   POOL                       Pool                         yes
 *  10   POINT_OF_WORK              PointOfWork                  yes
 *  11   CHE                        Che                          yes
 *  25   WORK_SHIFT                 WorkShift                    yes
 *  32   WORK_INSTRUCTION           WorkInstruction              yes
 *  33   STACK_STATUS               StackStatus                  yes
 *  34   CONTAINER                  Container (unit)             yes
 *  39   CHE_ZONE                   CheZone                      yes
 *  45   SHARED_PARAMETERS          SharedParameter              yes
 *  48   EMPTY_SELECTION_FILTER     DialogBasedCntrFilter        yes
 *  56   EC_EVENT                   EcEvent                      yes
 *  57   EC_USER                    EcUser                       yes
 *  71   TRANSFER_POINT             TransferPoint                yes
 *  81   MOVE_KIND_ALLOWED          MoveKindAllowed              yes
 *  92   REF_DATA_EQUIPMENT_TYPE    EquipmentType                yes
 * 100   CONTAINER_POSITION         ContainerPosition            yes
 * 103   TBD_UNIT                   TbdUnit                      yes
 * 107   CHE_EC_STATE               CheECState                   yes
 * 108   WORK_EXECUTION             WorkExecution                yes
 * 109   WORK_ASSIGNMENT            WorkAssignment               yes
 * 1000  CONTAINER_MOVEMENT         ContainerMovement            no (kept by ECN4 only)
 * </pre>
 */
public final class XpsDbManagerId {

    private XpsDbManagerId() {
    }

    /**
     * @return the table name of the id, or "TABLE_" + id for an unknown id
     */
    @NotNull
    public static String getTableName(final int inTableId) {
        final String name = NAMES_BY_ID.get(inTableId);
        return name != null ? name : "TABLE_" + inTableId;
    }

    /**
     * @return the id of the table name, or -1 for an unknown name
     */
    public static int getTableId(@NotNull final String inTableName) {
        final Integer id = IDS_BY_NAME.get(inTableName);
        return id != null ? id : -1;
    }

    /**
     * @return true when the id is one of the planning server's tables (not for ECN4-only tables)
     */
    public static boolean isXpsTableId(final int inTableId) {
        return NAMES_BY_ID.containsKey(inTableId) && inTableId != CONTAINER_MOVEMENT;
    }

    /** Table id of the ECN4-only container movement table. */
    public static final int CONTAINER_MOVEMENT = 1000;

    private static final Map<Integer, String> NAMES_BY_ID;
    private static final Map<String, Integer> IDS_BY_NAME;

    static {
        final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
        names.put(1, "WORK_QUEUE");
        names.put(6, "CAR");
        names.put(9, "POOL");
        names.put(10, "POINT_OF_WORK");
        names.put(11, "CHE");
        names.put(25, "WORK_SHIFT");
        names.put(32, "WORK_INSTRUCTION");
        names.put(33, "STACK_STATUS");
        names.put(34, "CONTAINER");
        names.put(39, "CHE_ZONE");
        names.put(45, "SHARED_PARAMETERS");
        names.put(48, "EMPTY_SELECTION_FILTER");
        names.put(56, "EC_EVENT");
        names.put(57, "EC_USER");
        names.put(71, "TRANSFER_POINT");
        names.put(81, "MOVE_KIND_ALLOWED");
        names.put(92, "REF_DATA_EQUIPMENT_TYPE");
        names.put(100, "CONTAINER_POSITION");
        names.put(103, "TBD_UNIT");
        names.put(107, "CHE_EC_STATE");
        names.put(108, "WORK_EXECUTION");
        names.put(109, "WORK_ASSIGNMENT");
        names.put(CONTAINER_MOVEMENT, "CONTAINER_MOVEMENT");
        final Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
        for (final Map.Entry<Integer, String> entry : names.entrySet()) {
            ids.put(entry.getValue(), entry.getKey());
        }
        NAMES_BY_ID = Collections.unmodifiableMap(names);
        IDS_BY_NAME = Collections.unmodifiableMap(ids);
    }
}
