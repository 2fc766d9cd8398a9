package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventSubType;
import com.talbero.ecn4.model.impl.EcEventType;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * EcEventGenerators are used to create EcEvents.
 * This class will generate 'event' descriptions for various events using enum EcEventType
 */
public class EcEventGenerator extends AbstractEcEventGenerator {

    /**
     * Define specialized values for an ECEvent
     *
     * @param inEcEventGeneratorArg String constant taken from stateModel xml
     * @param inEcEvent             EC Event in progress
     * @param inMoveKind            MoveKind from workInstruction
     * @param inChe                 Che involved in move/action
     * @param inIsTwinMove          Is it a twin move
     */
    @Override
    public void setUniqueEcEventData(@NotNull String inEcEventGeneratorArg, @NotNull final EcEvent inEcEvent,
                                     @NotNull WorkInstructionMoveKind inMoveKind, Che inChe, boolean inIsTwinMove) {

        // Unknown names are logged and leave the event without type, subtype or description, but
        // the event is still stored by the caller.
        EcEventType ecEventType = EcEventSubType.getTypeByString(inEcEventGeneratorArg);
        if (ecEventType.equals(EcEventType.Unknown)) {
            //check if the type is valid
            LOGGER.error(String.format("Check stateModel.xml, the EcEventGeneratorArg value of %s is not a valid enum.", inEcEventGeneratorArg));
            return;
        }
        EcEventSubType ecEventSubType = EcEventSubType.getSubTypeByString(inEcEventGeneratorArg);

        // The type is stored as the enum ordinal, so reordering EcEventType changes stored values.
        inEcEvent.setType((long) ecEventType.ordinal());
        inEcEvent.setSubType((long) ecEventSubType.ordinal());
        inEcEvent.setTypeDescription(inEcEventGeneratorArg);
    }

    private static final Logger LOGGER = Logger.getLogger(EcEventGenerator.class);
}
