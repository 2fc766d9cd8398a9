/*
 * Decides whether containers reported as picked may be merged with planned TBD units. The reported
 * payload is split into a TBD unit list and a container list, and the two lists are paired by
 * index. Each pair is checked with TbdUnitStateTransitionHelper.validateTbdUnit under the
 * reporting che's name. The result is true only when the payload is usable, at least one TBD unit
 * exists, and every TBD unit has a container that validates.
 */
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

public class IsTbdUnitAllowedMergeCondition extends AbstractPickTbdUnitStateTransitionCondition {

  private static final Logger LOGGER = Logger.getLogger(IsTbdUnitAllowedMergeCondition.class);


  @Override
  boolean doAccept(@NotNull XmlRdtPayloadView inReported,
                   @NotNull List<XmlRdtPosition> inChePositions,
                   @NotNull IStateContext inStateContext,
                   @NotNull IEcn4Context inContext,
                   StateId inFrom,
                   StateId inTo) {

    List<TbdUnit> tbdUnits = new ArrayList<>();
    List<Container> containers = new ArrayList<>();

    // getDataFromPayload fills the two empty lists passed in, and a false result means the payload
    // could not be used.
    boolean goodPayload = getDataFromPayload(inReported, tbdUnits, containers, inStateContext, inContext);
    if(!goodPayload) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Bad payload for lifted containers");
      }

      return false;
    }

    if (tbdUnits.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No TBD planned to be lifted");
      }

      return false;
    }

    // The index starts at -1 and is incremented first, so the first TBD unit pairs with container
    // 0. With 2 TBD units and 1 container, the second pass finds index 1 is at least size 1, logs
    // an error and returns false.
    int containerIndex = -1;
    for (TbdUnit tbdUnit : tbdUnits) {
      containerIndex++;
      if (containerIndex >= containers.size()) {
        LOGGER.error(String.format("Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings(containers), Ecn4Util.concatenateLogStrings(tbdUnits)));
        return false;
      }

      Container container = containers.get(containerIndex);
      // Any validation failure ends the loop with false, and containers beyond the number of TBD
      // units are never validated.
      boolean goodValidate = TbdUnitStateTransitionHelper.validateTbdUnit(inReported.getCheName(), tbdUnit, container, inContext);

      if (!goodValidate) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Failed to validate %s against %s", container.toLogString(), tbdUnit.toLogString()));
        }
        return false;
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(">%s< were successfully validated against >%s< return true", Ecn4Util.concatenateLogStrings(containers), Ecn4Util.concatenateLogStrings(tbdUnits)));
    }

    return true;
  }

 

}
