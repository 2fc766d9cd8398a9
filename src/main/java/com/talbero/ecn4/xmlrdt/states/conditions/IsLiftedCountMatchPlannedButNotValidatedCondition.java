package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class helps determine situations where lifted containers fail to validate
 * against the TBD units of the payload:
 *   - the payload is good and contains TBD units AND
 *   - a lifted container fails to match its TBD unit (validateTbdUnit())
 */
public class IsLiftedCountMatchPlannedButNotValidatedCondition extends AbstractPickTbdUnitStateTransitionCondition{



    /**
     * Returns true only when some lifted container fails to validate against the TBD unit at the
     * same position, which sends the flow to create a TBD unit.
     */
    @Override
    boolean doAccept(@NotNull XmlRdtPayloadView inReported, @NotNull List<XmlRdtPosition> inChePositions, @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext, StateId inFrom, StateId inTo) {

        final List<TbdUnit> tbdUnits = new ArrayList<TbdUnit>();
        final List<Container> containers = new ArrayList<Container>();
        // Fills both lists from the reported payload; a bad payload rejects the transition before
        // any pairing.
        boolean goodPayload = getDataFromPayload(inReported, tbdUnits, containers, inStateContext, inContext);
        if (!goodPayload) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Bad payload for lifted containers");
            }
            return false;
        }
        if (tbdUnits.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No TBD lifted");
            }
            return false;

        }
        int containerIndex = -1;
        for (TbdUnit tbdUnit : tbdUnits) {
            containerIndex++;
            // Running out of containers before TBD units is an error here. Unlike the merge check,
            // there is no detwin exception for 2 TBD units against 1 container.
            if (containerIndex >= containers.size()) {
                LOGGER.error(String.format("Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings(containers), Ecn4Util.concatenateLogStrings(tbdUnits)));
                return false;
            }
            final Container container = containers.get(containerIndex);
            boolean goodValidate = TbdUnitStateTransitionHelper.validateTbdUnit(inReported.getCheName(), tbdUnit, container, inContext);
            if (!goodValidate) {
                //found a bad validate .. so send to create tbd unit
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Failed to validate %s against %s", container.toLogString(), tbdUnit.toLogString()));
                }
                // The first failed pairing is enough to accept; later pairs are not checked.
                return true;
            }
        }
        //if I get here, we succesfully validated all the lifted against the tbd units and we should not proceed to recreate tbd unit yet
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(">%s< were successfully validated against >%s< return false", Ecn4Util.concatenateLogStrings(containers), Ecn4Util.concatenateLogStrings(tbdUnits)));
        }
        // When every pair validates, the TBD units already match and do not need to be recreated.
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLiftedCountMatchPlannedButNotValidatedCondition.class);
}
