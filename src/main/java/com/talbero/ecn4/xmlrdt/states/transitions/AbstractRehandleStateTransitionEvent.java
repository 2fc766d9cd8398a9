/*
 * Shared base for rehandle transition events. It reads a work assignment's instructions, finds
 * which container a CHE is rehandling, raises the rehandle count on the first work instruction's
 * execution, and maps the rehandle type to a move kind. Reads and writes run inside read or write
 * actions, and each caller rethrows any failure the action captured. Container resolution looks at
 * the REHANDLED_CONTAINER_IDS state attribute before it looks at the message, so a key stored
 * under that attribute takes precedence on later calls for the same CHE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRehandleStateTransitionEvent extends AbstractStateTransitionEvent {

  private static final Logger LOGGER = Logger.getLogger(AbstractRehandleStateTransitionEvent.class);

  /**
   * Selects the move kind in getMoveKind: AUTO_REHANDLE gives SHFT and MANUAL_REHANDLE gives YARD.
   */
  protected static enum RehandleType {
    AUTO_REHANDLE,
    MANUAL_REHANDLE
  }

  /**
   * Nothing in this class assigns the field, so it stays null unless a subclass sets it; null is
   * not AUTO_REHANDLE, so getMoveKind then returns YARD.
   */
  protected RehandleType _rehandleType;

  /**
   * @return {@link java.util.List}
   */
  @Nullable
  List<WorkInstruction> getWorkInstructions(final @NotNull WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext) {
    // The list is fetched inside a read action and passed through DomainObjectHandler.replicate
    // with depth 0 before it leaves the action; callers receive the replicated list.
    AbstractReadAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {
      @Override
      protected void run(final ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
        inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
      }
    };

    ActionResult<List<WorkInstruction>> result = readAction.execute();
    // Rethrows any exception captured while the action ran, so a failed read reaches the caller
    // instead of a silently missing result.
    result.throwExceptionIfExists();
    List<WorkInstruction> workInstructions = result.getResultValue();

    return (workInstructions);
  }

  /**
   * Hook that subclasses may override to validate or reject a rehandle for the CHE; the default
   * accepts every request, and the work assignment may be null.
   */
  void checkForRehandle(@NotNull final Che inChe, @Nullable final WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext)
          throws XmlRdtStateTransitionException, RejectedStateTransitionException {
    // Default: nothing to do
  }

  /**
   * @return {@link com.talbero.ecn4.model.impl.Container}
   */
  @NotNull
  Container getRehandledContainer(final @NotNull CheNaturalKey inCheNaturalKey, final @NotNull XmlRdtMessageWrapper inMessage,
                                  final @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
    // Unchecked cast: the attribute is expected to hold the collection written under this key,
    // which AutoRehandleStateTransitionEvent stores as a singleton list.
    Collection<ContainerNaturalKey> rehandledContainerIds =
            (Collection<ContainerNaturalKey>) XmlRdtHelper.getStateAttribute(inCheNaturalKey, StateAttributeKey.REHANDLED_CONTAINER_IDS, inContext);
    ContainerNaturalKey containerNaturalKey = null;

    // With no stored keys, the message decides. The key comes from the first container listed on
    // the message CHE, or else from EcOperations resolving the container from the PDS data; if the
    // message has no CHE, the key stays null.
    if (rehandledContainerIds == null || rehandledContainerIds.isEmpty()) {
      EcOperations ecOperations = new EcOperations(inContext);
      XmlRdtChe xmlChe = inMessage.getChe();

      if (xmlChe != null) {
        List<XmlRdtContainer> xmlContainerList = xmlChe.getContainers();

        if (!xmlContainerList.isEmpty()) {
          XmlRdtContainer xmlRdtContainer = xmlContainerList.get(0);
          containerNaturalKey = ContainerNaturalKey.get(xmlRdtContainer.getEquipmentId());
        } else {
          Container container = ecOperations.resolveContainerFromPDS(xmlChe);
          containerNaturalKey = container != null ? container.getNaturalKey() : null;
        }
      }
    } else {
      // Only the first element in iteration order is used. With stored keys A and B, A is
      // rehandled and B is ignored, and the extra keys are logged at debug level.
      if (rehandledContainerIds.size() > 1 && LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("more then 1 rehandled containers >%s<, rehandling the first container", rehandledContainerIds));
      }

      containerNaturalKey = Iterables.get(rehandledContainerIds, 0);
    }

    // Reached when the message has no CHE, or when the PDS lookup finds no container.
    if (containerNaturalKey == null) {
      XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, "unknown container from PDS message");
      throw new XmlRdtStateTransitionException(xmlRdtError, false);
    }

    ContainerHandler containerHandler = new ContainerHandler(inContext);
    // A key taken from the message or from state may not match a stored container, so the lookup
    // result is checked and the key is put into the error.
    Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);

    if (container == null) {
      XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerNaturalKey);
      throw new XmlRdtStateTransitionException(xmlRdtError, false);
    }

    return (container);
  }

  /**
   * Runs in a write action so that the incremented count is persisted through the work execution
   * mapper. A CHE with no work assignment, or with no first instruction, is only logged and
   * nothing is written.
   */
  protected void updateWorkInstructionRehandleCount(@NotNull final Che inChe, final IEcn4Context inContext) {
    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(final ActionResult<Void> inResult) {

        WorkAssignment workAssignment = Ecn4Util.lookupCheWorkAssigment(inChe, inContext);
        if (workAssignment == null) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("No work assignment found for the Che > %s", inChe.getFullName()));
          }
        }


        // A missing assignment is not treated as an error here; it just yields a null instruction
        // and the info log below.
        WorkInstruction workInstruction = (workAssignment != null ? workAssignment.getFirstWorkInstruction(inContext) : null);

        if (workInstruction == null) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("No work Instruction found for the Che > %s", inChe.getFullName()));
          }
        } else {
          WorkExecution workExecution = workInstruction.getWorkExecution();
          // The count is increased on the in-memory execution and then written with the mapper;
          // the update must follow the increment for the stored value to include it.
          workExecution.increaseHistoryRehandleCount();
          IWorkExecutionMapper workExecMapper = inContext.getWorkExecutionMapper();
          workExecMapper.update(workExecution);
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Successful Rehandle operation found , Initializing the Rehanlde Count Che > %s to %s", inChe.getNaturalKey(), workExecution.getHistoryRehandleCount()));
          }
        }
      }
    };
    ActionResult<Void> actionResult = action.execute();
    // Exceptions from the lookup or from the mapper update are rethrown to the caller.
    actionResult.throwExceptionIfExists();
  }

  /**
   * @return {@link WorkInstructionMoveKind}
   */
  WorkInstructionMoveKind getMoveKind() {
    // AUTO_REHANDLE maps to SHFT; any other value, including MANUAL_REHANDLE and null, maps to
    // YARD.
    return (_rehandleType == RehandleType.AUTO_REHANDLE ? WorkInstructionMoveKind.SHFT : WorkInstructionMoveKind.YARD);
  }

}
