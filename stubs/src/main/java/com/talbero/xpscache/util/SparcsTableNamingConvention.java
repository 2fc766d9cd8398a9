// Stand-in for the cache library's table naming convention (not served by any registry).
package com.talbero.xpscache.util;

import com.talbero.xpscache.XpsDbManagerId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table names as scripts and queries write them (lower case, plural, words separated by dots, equipment control
 * tables prefixed <code>ec.</code>), e.g. <code>containers</code>, <code>ec.ches</code>, <code>work.instructions</code>:
 * <pre>
 * work.queues 1, cars 6, pools 9, points.of.work 10, ec.ches 11, work.shifts 25, work.instructions 32,
 * stack.statuses 33, containers 34, che.zones 39, shared.parameters 45, empty.selection.filters 48, ec.events 56,
 * ec.users 57, transfer.points 71, move.kinds.allowed 81, ref.data.equipment.types 92, container.positions 100,
 * tbd.units 103, ec.che.states 107, work.executions 108, work.assignments 109, container.movements 1000
 * </pre>
 */
public final class SparcsTableNamingConvention {

    private static final Map<String, Integer> TABLE_IDS;

    static {
        final Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
        ids.put("work.queues", 1);
        ids.put("cars", 6);
        ids.put("pools", 9);
        ids.put("points.of.work", 10);
        ids.put("ec.ches", 11);
        ids.put("work.shifts", 25);
        ids.put("work.instructions", 32);
        ids.put("stack.statuses", 33);
        ids.put("containers", 34);
        ids.put("che.zones", 39);
        ids.put("shared.parameters", 45);
        ids.put("empty.selection.filters", 48);
        ids.put("ec.events", 56);
        ids.put("ec.users", 57);
        ids.put("transfer.points", 71);
        ids.put("move.kinds.allowed", 81);
        ids.put("ref.data.equipment.types", 92);
        ids.put("container.positions", 100);
        ids.put("tbd.units", 103);
        ids.put("ec.che.states", 107);
        ids.put("work.executions", 108);
        ids.put("work.assignments", 109);
        ids.put("container.movements", XpsDbManagerId.CONTAINER_MOVEMENT);
        TABLE_IDS = Collections.unmodifiableMap(ids);
    }

    private SparcsTableNamingConvention() {
    }

    /**
     * @param inTableName a name of the convention (any case), a table id in digits, or a table name of
     * {@link XpsDbManagerId} (e.g. <code>WORK_INSTRUCTION</code>).
     * @return the table id, or -1 if the name is unknown.
     */
    public static int convert(@NotNull String inTableName) {
        final String name = inTableName.trim();
        if (!name.isEmpty() && name.chars().allMatch(Character::isDigit)) {
            try {
                return Integer.parseInt(name);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        final Integer id = TABLE_IDS.get(name.toLowerCase(Locale.ROOT));
        if (id != null) {
            return id;
        }
        return XpsDbManagerId.getTableId(name.toUpperCase(Locale.ROOT));
    }

    /**
     * @return the name of a table id in this convention, or <code>null</code> if it has none.
     */
    @Nullable
    public static String getTableName(int inTableId) {
        for (Map.Entry<String, Integer> entry : TABLE_IDS.entrySet()) {
            if (entry.getValue() == inTableId) {
                return entry.getKey();
            }
        }
        return null;
    }
}
