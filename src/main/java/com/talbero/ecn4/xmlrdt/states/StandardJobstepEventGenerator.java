/*
 * Turns a jobstep name, a work-instruction move kind, a twin flag and the che's kind into a
 * four-letter event code, and applies that code to an EcEvent. The static block fills three
 * two-level enum tables once, at class load: a standard table, a twin table and an ITV table.
 * getEventString picks one table, looks up the jobstep by its enum name and then looks up the move
 * kind. setUniqueEcEventData passes the resulting code to the inherited helper. Every inner map is
 * first seeded with a default for all move kinds, and only then are specific kinds overridden, so
 * any valid jobstep name finds a code.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StandardJobstepEventGenerator extends AbstractEcEventGenerator {

    /**
     * Each constant needs an inner map in all three tables. The static block creates these maps by
     * iterating values(). A constant added here but not seeded below is left with empty inner
     * maps, so getEventString throws for it.
     */
    private enum EventJobstep {
        // enum names matter, the generator arg is looked up by name
        DISP, ATO, LIFT, ATD
    }

    // Non-ITV, non-Twin Mappings
    private static final Map<EventJobstep, Map<WorkInstructionMoveKind, String>>
        TRANSMAP = new EnumMap<EventJobstep, Map<WorkInstructionMoveKind, String>>(EventJobstep.class);

    // Twin mappings.
    private static final Map<EventJobstep, Map<WorkInstructionMoveKind, String>>
        TRANSMAP_TWIN = new EnumMap<EventJobstep, Map<WorkInstructionMoveKind, String>>(EventJobstep.class);

    // ITV Mappings.
    private static final Map<EventJobstep, Map<WorkInstructionMoveKind, String>>
        TRANSMAP_ITV = new EnumMap<EventJobstep, Map<WorkInstructionMoveKind, String>>(EventJobstep.class);

    /**
     * Writes inDefaultEvent for every move kind, so the later put calls only override the
     * exceptions and no move kind is left without a code.
     */
    private static void initializeEventJobStep(@NotNull final Map<WorkInstructionMoveKind, String> inOutMap,
                                               @NotNull final String inDefaultEvent) {
        for (WorkInstructionMoveKind moveKind : WorkInstructionMoveKind.values()) {
            inOutMap.put(moveKind, inDefaultEvent);
        }
    }

    // statically build the mappings
    static {
        // the inner Maps are EnumMaps
        for (EventJobstep event : EventJobstep.values()) {
            // The inner maps must exist before the get calls below. If they were missing, those
            // calls would return null and the following put calls would throw
            // NullPointerException.
            TRANSMAP.put(event, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
            TRANSMAP_TWIN.put(event, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
            TRANSMAP_ITV.put(event, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        }

        final Map<WorkInstructionMoveKind, String> dispMap = TRANSMAP.get(EventJobstep.DISP);
        initializeEventJobStep(dispMap, "ETRW");
        dispMap.put(WorkInstructionMoveKind.RECV, "ETGD");
        dispMap.put(WorkInstructionMoveKind.DSCH, "ETSH");
        dispMap.put(WorkInstructionMoveKind.RDSC, "ETRL");

        // The ITV tables override fewer kinds than the standard ones. Here only DSCH and RDSC
        // differ from the default, and RECV keeps TYCO.
        final Map<WorkInstructionMoveKind, String> dispItvMap = TRANSMAP_ITV.get(EventJobstep.DISP);
        initializeEventJobStep(dispItvMap, "TYCO");
        dispItvMap.put(WorkInstructionMoveKind.DSCH, "TVCO");
        dispItvMap.put(WorkInstructionMoveKind.RDSC, "TRCO");

        // ---------------

        final Map<WorkInstructionMoveKind, String> atoMap = TRANSMAP.get(EventJobstep.ATO);
        initializeEventJobStep(atoMap, "EARW");
        atoMap.put(WorkInstructionMoveKind.RECV, "EAGD");
        atoMap.put(WorkInstructionMoveKind.DSCH, "EASH");
        atoMap.put(WorkInstructionMoveKind.RDSC, "EARL");

        final Map<WorkInstructionMoveKind, String> atoItvMap = TRANSMAP_ITV.get(EventJobstep.ATO);
        initializeEventJobStep(atoItvMap, "AYCO");
        atoItvMap.put(WorkInstructionMoveKind.DSCH, "AVCO");
        atoItvMap.put(WorkInstructionMoveKind.RDSC, "ARCO");

        // ---------------

        final Map<WorkInstructionMoveKind, String> liftMap = TRANSMAP.get(EventJobstep.LIFT);
        // LIFT and ATD override the kinds DLVR, LOAD and RLOD, whereas DISP and ATO override RECV,
        // DSCH and RDSC.
        initializeEventJobStep(liftMap, "LTRW");
        liftMap.put(WorkInstructionMoveKind.DLVR, "LTGD");
        liftMap.put(WorkInstructionMoveKind.LOAD, "LTSH");
        liftMap.put(WorkInstructionMoveKind.RLOD, "LTRL");

        final Map<WorkInstructionMoveKind, String> liftItvMap = TRANSMAP_ITV.get(EventJobstep.LIFT);
        initializeEventJobStep(liftItvMap, "TYDR");
        liftItvMap.put(WorkInstructionMoveKind.LOAD, "TVDR");
        liftItvMap.put(WorkInstructionMoveKind.RLOD, "TRDR");

        // ----------------

        final Map<WorkInstructionMoveKind, String> atdMap = TRANSMAP.get(EventJobstep.ATD);
        initializeEventJobStep(atdMap, "LARW");
        atdMap.put(WorkInstructionMoveKind.DLVR, "LAGD");
        atdMap.put(WorkInstructionMoveKind.LOAD, "LASH");
        atdMap.put(WorkInstructionMoveKind.RLOD, "LARL");

        final Map<WorkInstructionMoveKind, String> atdItvMap = TRANSMAP_ITV.get(EventJobstep.ATD);
        initializeEventJobStep(atdItvMap, "AYDR");
        atdItvMap.put(WorkInstructionMoveKind.LOAD, "AVDR");
        atdItvMap.put(WorkInstructionMoveKind.RLOD, "ARDR");

        // Twin DISP and twin ATO are copies of the standard entries, so this loop must run after
        // those maps are filled. Run any earlier, it would copy null values into the EnumMaps, and
        // twin DISP or ATO lookups would then throw.
        for (final WorkInstructionMoveKind moveKind : WorkInstructionMoveKind.values()) {
            TRANSMAP_TWIN.get(EventJobstep.DISP).put(moveKind, TRANSMAP.get(EventJobstep.DISP).get(moveKind));
            TRANSMAP_TWIN.get(EventJobstep.ATO).put(moveKind, TRANSMAP.get(EventJobstep.ATO).get(moveKind));
        }

        // Only the twin LIFT and ATD tables have their own codes. For example, LIFT with LOAD on a
        // twin move gives LTTS instead of the standard LTSH.
        final Map<WorkInstructionMoveKind, String> liftTwinMap = TRANSMAP_TWIN.get(EventJobstep.LIFT);
        initializeEventJobStep(liftTwinMap, "LTTR");
        liftTwinMap.put(WorkInstructionMoveKind.LOAD, "LTTS");

        final Map<WorkInstructionMoveKind, String> atdTwinMap = TRANSMAP_TWIN.get(EventJobstep.ATD);
        // The twin ATD default reuses the code that the standard LIFT table uses as its default.
        // Only DSCH and LOAD get their own twin ATD codes.
        initializeEventJobStep(atdTwinMap, "LTRW");
        atdTwinMap.put(WorkInstructionMoveKind.DSCH, "LTAR");
        atdTwinMap.put(WorkInstructionMoveKind.LOAD, "LTAS");
    }


    /**
     * The ITV table is checked first, so when inIsCheITV is true the twin flag is ignored. For
     * example, LIFT with LOAD gives TVDR for an ITV che, LTTS for a twin move on any other che,
     * and LTSH when neither applies.
     */
    protected static String getEventString(@NotNull final String inEcEventGeneratorArg,
                                          @NotNull final WorkInstructionMoveKind inWorkInstructionMoveKind,
                                          final boolean inIsTwin, final boolean inIsCheITV) {
        final Map<EventJobstep, Map<WorkInstructionMoveKind, String>> mapToUse;
        if (inIsCheITV) {
            mapToUse = TRANSMAP_ITV;
        } else if (inIsTwin){
            mapToUse = TRANSMAP_TWIN;
        } else {
            mapToUse = TRANSMAP;
        }

        // EventJobstep.valueOf throws IllegalArgumentException for an argument that is not exactly
        // one of the constant names, and this happens before the null check below is reached.
        final String eventString = mapToUse.get(EventJobstep.valueOf(inEcEventGeneratorArg))
            .get(inWorkInstructionMoveKind);
        // The result is null only when the inner map lacks this move kind. The seeding above fills
        // every move kind for all four current constants.
        if (eventString == null) {
            throw new IllegalArgumentException(String.format("Check the stat model, " +
                "the EcEventGeneratorArg '%s' did not map to a defined event.", inEcEventGeneratorArg));
        }

        return eventString;
    }

    @Override
    public void setUniqueEcEventData(@NotNull final String inEcEventGeneratorArg, @NotNull final EcEvent inEcEvent,
                                     @NotNull final WorkInstructionMoveKind inMoveKind, final Che inChe,
                                     final boolean inIsTwinMove) {

        // The ITV table is chosen when CheKind.isTT returns true for the che's kind. inChe is
        // dereferenced here, so it must not be null even though it carries no @NotNull.
        final String eventString = getEventString(inEcEventGeneratorArg, inMoveKind, inIsTwinMove,
            CheKind.isTT(inChe.getCheKind()));
        // The looked-up code is handed, together with the event being filled, to the inherited
        // setTypeSubTypeAndDescriptionByString.
        setTypeSubTypeAndDescriptionByString(inEcEvent, eventString);
    }


}
