/*
 * Decides a state transition for an ITV after a pull message by asking the inherited
 * hasITVToMoveToDifferentRMG check, with the from-position, whether the ITV must go to a different
 * RMG. It also overrides the inherited hook processMessageWorkInstructions. That hook maps each
 * container in the message to its stored container and takes that container's next work
 * instruction out of the caller's list, so that list holds only instructions the pull did not
 * cover.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtWorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsITVNeedMoreContainersAndNotAtOriginAfterPullCondition extends AbstractITVContainersCondition {

  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    return hasITVToMoveToDifferentRMG(XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
  }

  @Override
  protected void processMessageWorkInstructions(@NotNull List<WorkInstruction> inOutWorkInstructions,
                                                @NotNull IEcn4Context inContext,
                                                @NotNull List<XmlRdtContainer> inXmlRdtContainers,
                                                @NotNull List<XmlRdtWorkInstruction> inXmlRdtWorkInstructions) {

    ContainerHandler containerHandler = new ContainerHandler(inContext);

    for (XmlRdtContainer xmlRdtContainer : inXmlRdtContainers) {
      // Containers are matched by equipment id through the natural key, and the one handler built
      // above serves every lookup.
      ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(xmlRdtContainer.getEquipmentId());
      Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
      if (container == null) {
        LOGGER.error(
                String.format("Container %s in the pull message is not valid", containerNaturalKey));
        // An unknown container ends the whole pass, so containers after it in the message keep
        // their instructions in the list.
        return;
      }

      WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);

      // a pulled container's next work instruction is removed from the list
      for (WorkInstruction existingWorkInstruction : inOutWorkInstructions) {
        if (existingWorkInstruction.equalsByKey(workInstruction)) {
          // Only the first instruction equal by key is removed, and the break right after the
          // removal keeps the for-each from going on over the list it has just changed.
          inOutWorkInstructions.remove(existingWorkInstruction);
          break;
        }
      }
    }
  }

  private static final Logger LOGGER = Logger.getLogger(IsITVNeedMoreContainersAndNotAtOriginAfterPullCondition.class);

  }
