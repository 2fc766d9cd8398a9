/*
 * Keeps a read-only table that pairs four-letter attribute codes with accessors on a WorkShift
 * object. The private constructor first hands "WorkShift" to the superclass and then registers
 * each code through the inherited addMapping, each with an anonymous converter. A converter's
 * getValue returns the result of one WorkShift getter, and its setValue throws
 * UnsupportedOperationException. A maintainer can therefore read attributes through this
 * convention but cannot write them. The one instance is built while the class initialises, and
 * callers reach it through getInstance.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.WorkShift;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class is final and typed on WorkShift, so every converter gets a WorkShift and needs no
 * cast.
 */
public final class WorkShiftSparcsNamingConvention extends AbstractSparcsNamingConvention<WorkShift> {

    /**
     * The constructor is private, so INSTANCE is the only object of this class that can exist.
     */
    private WorkShiftSparcsNamingConvention() {
        // The superclass call must come before any addMapping, since Java runs super first and the
        // mappings are added to the state it sets up.
        super("WorkShift");

        // DBSQ reads the shift's object version; its error message is worded without the attribute
        // form used by the later codes.
        addMapping("DBSQ", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                // getValue returns Object, so callers get the getter's result unchanged, or null
                // where the getter gives null.
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                // This throws whatever inValue is, null included, so the code cannot be used for
                // writing.
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });

        // VISI reads the visit of the shift, and writing it throws.
        addMapping("VISI", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getVisit();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute VISI of WorkShift");
            }
        });
        // OPOW exposes getOwnerPow, and it is read-only like every other code here.
        addMapping("OPOW", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getOwnerPow();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute OPOW of WorkShift");
            }
        });
        // PROD reads the production value, and setValue throws for it.
        addMapping("PROD", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getProduction();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PROD of WorkShift");
            }
        });
        // DPRO reads the dual production value and is read-only.
        addMapping("DPRO", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getDualProduction();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute DPRO of WorkShift");
            }
        });
        // ADPE reads the above-deck penalty, and writing it is rejected with an exception.
        addMapping("ADPE", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getAboveDeckPenalty();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute ADPE of WorkShift");
            }
        });
        // STIM reads the start time and is read-only.
        addMapping("STIM", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getStartTime();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute STIM of WorkShift");
            }
        });
        // DURA reads the duration, and setValue throws for it.
        addMapping("DURA", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getDuration();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute DURA of WorkShift");
            }
        });
        // COST reads the cost of the shift, and writes are refused.
        addMapping("COST", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getCost();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute COST of WorkShift");
            }
        });
        // CROP reads the crane operator, and the value cannot be written through this code.
        addMapping("CROP", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getCraneOperator();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CROP of WorkShift");
            }
        });
        // CLK1 reads the first clerk; CLK2 below gives the second, and both are read-only.
        addMapping("CLK1", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getClerk1();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CLK1 of WorkShift");
            }
        });
        // CLK2 reads the second clerk, and setValue throws.
        addMapping("CLK2", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getClerk2();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CLK2 of WorkShift");
            }
        });
        // COLI reads the crane operator's login, which is separate from CROP.
        addMapping("COLI", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getCraneOperatorLogin();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute COLI of WorkShift");
            }
        });
        // CLLI reads the first clerk's login only, because no code here exposes a login for the
        // second clerk.
        addMapping("CLLI", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getClerk1Login();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CLLI of WorkShift");
            }
        });
        // RAID reads the radio id, and writing it throws.
        addMapping("RAID", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getRadioId();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute RAID of WorkShift");
            }
        });
        // NSHI reads the next shift; NSHP below gives that shift's priority.
        addMapping("NSHI", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getNextShift();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute NSHI of WorkShift");
            }
        });
        // NSHP reads the next-shift priority and is read-only.
        addMapping("NSHP", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getNextShiftPriority();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute NSHP of WorkShift");
            }
        });
        // WOST reads the work state, and setValue throws.
        addMapping("WOST", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getWorkState();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute WOST of WorkShift");
            }
        });
        // BLOC reads the berth location and is read-only.
        addMapping("BLOC", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getBerthLocation();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute BLOC of WorkShift");
            }
        });
        // SHNA reads the shift name, and writes are refused.
        addMapping("SHNA", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftName();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SHNA of WorkShift");
            }
        });
        // FLTI reads the first lift time; LLTI below gives the last.
        addMapping("FLTI", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getFirstLiftTime();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute FLTI of WorkShift");
            }
        });
        // LLTI reads the last lift time and is read-only.
        addMapping("LLTI", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getLastLiftTime();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute LLTI of WorkShift");
            }
        });
        // TPRO reads the twin production value, and setValue throws.
        addMapping("TPRO", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getTwinProduction();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute TPRO of WorkShift");
            }
        });
        // SRTG reads the shift's RTGs; RTGA and RTGF below give their assignment and follow
        // setting.
        addMapping("SRTG", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftRTGs();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SRTG of WorkShift");
            }
        });
        // SFRK reads the shift's forks; FRKA and FRKF give the matching assignment and follow
        // values.
        addMapping("SFRK", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftForks();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SFRK of WorkShift");
            }
        });
        // RTGA reads the RTG assignment of the shift and is read-only.
        addMapping("RTGA", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftRTGAssignment();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute RTGA of WorkShift");
            }
        });
        // FRKA reads the fork assignment, and writing it throws.
        addMapping("FRKA", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftForkAssignment();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute FRKA of WorkShift");
            }
        });
        // RTGF reads the RTG follow-QC value and is read-only.
        addMapping("RTGF", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftRTGFollowQC();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute RTGF of WorkShift");
            }
        });
        // FRKF reads the fork follow-QC value, and setValue throws.
        addMapping("FRKF", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getShiftForkFollowQC();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute FRKF of WorkShift");
            }
        });
        // STAN reads the tandem production value and is read-only.
        addMapping("STAN", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getTandemProduction();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute STAN of WorkShift");
            }
        });
        // SQPD reads the quad production value and is the last code the constructor registers.
        addMapping("SQPD", new IConverter<WorkShift>() {
            @Nullable
            @Override
            public Object getValue(@NotNull WorkShift inDomainObject) {
                return inDomainObject.getQuadProduction();
            }

            @Override
            public void setValue(@NotNull WorkShift inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SQPD of WorkShift");
            }
        });
    }

    /**
     * This returns the one shared instance, with every mapping already registered.
     */
    public static WorkShiftSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    /**
     * The field is declared after getInstance, but it is set during class initialisation, so
     * getInstance cannot run before the constructor has finished.
     */
    private static final WorkShiftSparcsNamingConvention INSTANCE = new WorkShiftSparcsNamingConvention();
}
