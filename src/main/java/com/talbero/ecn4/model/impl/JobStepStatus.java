/*
 * Names every step a job can be in and sorts the steps into fixed groups. A static block fills
 * nine EnumSets, and nine of the predicates each test whether this constant is in one of them;
 * isLoggedOut compares with a single constant instead. valueOf(int) looks constants up by ordinal,
 * so declaration order matters to anything that stores those indexes, and the test suite pins
 * index 48 to LOGGED_OUT. A constant can be in several groups: AT_SHIP_TO_DROP_CNTR answers true
 * to isLadenAtShip, isTTAt, isTTLaden and isTTAtDropping.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public enum JobStepStatus {
    /**
     * Ordinals start here at 0 with IDLE. Inserting, removing or moving any constant shifts every
     * later index that valueOf(int) resolves.
     */
    IDLE, LADEN_TO_GRID, LADEN_TO_ROW, LADEN_TO_SHIP, LADEN_TO_RAIL,
    LADEN_AT_GRID, LADEN_AT_ROW, LADEN_AT_SHIP, LADEN_AT_RAIL,
    EMPTY_TO_GRID, EMPTY_TO_ROW, EMPTY_TO_SHIP, EMPTY_TO_RAIL,
    EMPTY_AT_GRID, EMPTY_AT_ROW, EMPTY_AT_SHIP, EMPTY_AT_RAIL, SHIFT_IN_ROW,
    LADEN_TWIN_TO_ROW, LADEN_TWIN_TO_SHIP, LADEN_TWIN_AT_ROW, LADEN_TWIN_AT_SHIP, FETCH_2_ND_TWIN_TO_ROW, FETCH_2_ND_TWIN_AT_ROW,
    TO_ROW_TO_DROP_CNTR, AT_ROW_TO_DROP_CNTR, TO_ROW_TO_COLLECT_CNTR, AT_ROW_TO_COLLECT_CNTR,
    TO_SHIP_TO_DROP_CNTR, AT_SHIP_TO_DROP_CNTR, TO_SHIP_TO_COLLECT_CNTR, AT_SHIP_TO_COLLECT_CNTR,
    TO_RAIL_TO_DROP_CNTR, AT_RAIL_TO_DROP_CNTR, TO_RAIL_TO_COLLECT_CNTR, AT_RAIL_TO_COLLECT_CNTR, EMPTY_AT_BUFFER_HEAP,
    LADEN_IN_SHIP_BUFFER_ENTRY, EMPTY_IN_SHIP_BUFFER_ENTRY, LADEN_IN_SHIP_BUFFER_EXIT, EMPTY_IN_SHIP_BUFFER_EXIT,
    EMPTY_IN_ROW_TO_CONTAINER_POSITION, LADEN_IN_ROW_TO_CARRY_CHE, EMPTY_IN_ROW_TO_CARRY_CHE,
    LADEN_IN_ROW_TO_CONTAINER_PLAN_POSITION, REPOSITIONING,
    /**
     * Counting from IDLE at 0, these are 46, 47 and 48; the test asserts that LOGGED_OUT is 48.
     */
    BAD_JOB_STEP, NO_JOB_STEP, LOGGED_OUT,
    /**
     * These sit at the end as 49 and 50, so all earlier indexes keep their meaning. Neither
     * belongs to any group below.
     */
    TO_PULL_CHASSIS, TO_PARK_CHASSIS;

    /**
     * The groups are filled in the static block below, which runs only after every constant has
     * been constructed. No predicate may therefore be called from an enum constructor, because the
     * sets would still be null.
     */
    private static final Collection<JobStepStatus> IS_LADEN_TO_SHIP_JOBSTEP;
    private static final Collection<JobStepStatus> IS_LADEN_AT_SHIP_JOBSTEP;
    private static final Collection<JobStepStatus> IS_TRAVELING_TO_ROW_OR_GRID_JOBSTEP;
    private static final Collection<JobStepStatus> IS_AT_ROW_OR_GRID_JOBSTEP;
    private static final Collection<JobStepStatus> IS_TT_AT;
    private static final Collection<JobStepStatus> IS_TT_LADEN;
    private static final Collection<JobStepStatus> IS_TT_TRAVELING_LADEN;
    private static final Collection<JobStepStatus> IS_TT_AT_COLLECTING;
    private static final Collection<JobStepStatus> IS_TT_AT_DROPPING;

    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    public boolean isLadenToShip() {
        return IS_LADEN_TO_SHIP_JOBSTEP.contains(this);
    }

    /**
     * Also true for AT_SHIP_TO_DROP_CNTR, so this overlaps with the drop-off group that
     * isTTAtDropping uses.
     */
    public boolean isLadenAtShip() {
        return IS_LADEN_AT_SHIP_JOBSTEP.contains(this);
    }

    public boolean isTTAt() {
        return IS_TT_AT.contains(this);
    }

    /**
     * A subset of isTTLaden: only the TO_..._TO_DROP_CNTR steps, meaning laden and still moving
     * rather than arrived.
     */
    public boolean isTTTravelingLaden() {
        return IS_TT_TRAVELING_LADEN.contains(this);
    }

    /**
     * True for the six drop steps, both travelling and arrived. Collect steps do not count as
     * laden.
     */
    public boolean isTTLaden() {
        return IS_TT_LADEN.contains(this);

    }

    /**
     * Covers empty and laden single moves to a row or grid, plus the laden twin move to a row.
     * FETCH_2_ND_TWIN_TO_ROW and SHIFT_IN_ROW are not included.
     */
    public boolean isTravelingToRowOrGrid() {
        return IS_TRAVELING_TO_ROW_OR_GRID_JOBSTEP.contains(this);
    }


    public boolean isAtRowOrGrid() {
        return IS_AT_ROW_OR_GRID_JOBSTEP.contains(this);
    }

    public boolean isTTAtDropping() {
        return IS_TT_AT_DROPPING.contains(this);
    }

    public boolean isTTAtCollecting() {
        return IS_TT_AT_COLLECTING.contains(this);
    }

    static {
        // EnumSet stores membership as bits, so each contains check takes constant time. Adding a
        // constant to a group here changes what its predicate returns for every caller.
        IS_LADEN_TO_SHIP_JOBSTEP = EnumSet.of(JobStepStatus.LADEN_TO_SHIP, JobStepStatus.LADEN_TWIN_TO_SHIP);
        IS_LADEN_AT_SHIP_JOBSTEP = EnumSet.of(JobStepStatus.LADEN_AT_SHIP, JobStepStatus.LADEN_TWIN_AT_SHIP, JobStepStatus.AT_SHIP_TO_DROP_CNTR);
        IS_TRAVELING_TO_ROW_OR_GRID_JOBSTEP = EnumSet.of(JobStepStatus.EMPTY_TO_ROW,
                JobStepStatus.EMPTY_TO_GRID,
                JobStepStatus.LADEN_TO_ROW,
                JobStepStatus.LADEN_TO_GRID,
                JobStepStatus.LADEN_TWIN_TO_ROW);
        IS_AT_ROW_OR_GRID_JOBSTEP = EnumSet.of(JobStepStatus.EMPTY_AT_ROW,
                JobStepStatus.EMPTY_AT_GRID,
                JobStepStatus.LADEN_AT_ROW,
                JobStepStatus.LADEN_AT_GRID,
                JobStepStatus.LADEN_TWIN_AT_ROW);
        IS_TT_AT = EnumSet.of(JobStepStatus.AT_ROW_TO_DROP_CNTR, JobStepStatus.AT_ROW_TO_COLLECT_CNTR,
                JobStepStatus.AT_SHIP_TO_DROP_CNTR, JobStepStatus.AT_SHIP_TO_COLLECT_CNTR,
                JobStepStatus.AT_RAIL_TO_DROP_CNTR, JobStepStatus.AT_RAIL_TO_COLLECT_CNTR);
        IS_TT_LADEN = EnumSet.of(JobStepStatus.TO_ROW_TO_DROP_CNTR, JobStepStatus.AT_ROW_TO_DROP_CNTR,
                JobStepStatus.TO_SHIP_TO_DROP_CNTR, JobStepStatus.AT_SHIP_TO_DROP_CNTR,
                JobStepStatus.TO_RAIL_TO_DROP_CNTR, JobStepStatus.AT_RAIL_TO_DROP_CNTR);
        IS_TT_TRAVELING_LADEN = EnumSet.of(JobStepStatus.TO_ROW_TO_DROP_CNTR, JobStepStatus.TO_SHIP_TO_DROP_CNTR, JobStepStatus.TO_RAIL_TO_DROP_CNTR);

        IS_TT_AT_COLLECTING = EnumSet.of(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, JobStepStatus.AT_RAIL_TO_COLLECT_CNTR);
        IS_TT_AT_DROPPING = EnumSet.of(JobStepStatus.AT_ROW_TO_DROP_CNTR, JobStepStatus.AT_SHIP_TO_DROP_CNTR,
                JobStepStatus.AT_RAIL_TO_DROP_CNTR);
    }

    public boolean isLoggedOut() {
        // Enum constants are singletons, so equals acts here as an identity check.
        return JobStepStatus.LOGGED_OUT.equals(this);
    }

    @NotNull
    public static JobStepStatus valueOf(int inIndex) {
        return values()[inIndex];
    }
}
