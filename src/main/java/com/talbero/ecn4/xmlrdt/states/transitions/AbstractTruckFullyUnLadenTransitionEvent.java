/*
 * Shared action for a truck that has become fully unladen. A write action loads the CHE named in
 * the message and its current work assignment and collects the containers carried by its work
 * instructions. It then clears the parked-and-waiting flag and returns depth-0 replicas of all
 * four values. Outside the action, perform updates the equipment queue with those instructions and
 * completes the ITV work assignment through EcOperations. Last, it divorces containers from their
 * chassis in a read action, so the divorce always runs after completion.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTruckFullyUnLadenTransitionEvent extends AbstractStateTransitionEvent {

  /**
   * If the CHE or its current work assignment cannot be found, an IllegalArgumentException is
   * thrown inside the action and surfaces through throwExceptionIfExists rather than as a state
   * machine error.
   */
  protected void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IEcn4Context inContext, @NotNull XmlRdtMessageWrapper inXmlRdtMessageWrapper)
          throws StateMachineException {

    final CheNaturalKey cheName = inXmlRdtMessageWrapper.getCheName();
    // Only checked when assertions are enabled; otherwise a null name is passed on to
    // getCheByNaturalKey.
    assert (cheName != null);


    AbstractAction<QuadrupleValue<List<Container>, WorkAssignment, List<WorkInstruction>, Che>> action = new AbstractWriteAction<QuadrupleValue<List<Container>, WorkAssignment, List<WorkInstruction>, Che>>(
            inContext) {
      @Override
      protected void run(final ActionResult<QuadrupleValue<List<Container>, WorkAssignment, List<WorkInstruction>, Che>> inResult) {


        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(cheName);

        if (che == null) {
          throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", cheName));
        }

        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
        if (workAssignment == null) {
          throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", cheName));
        }

        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);

        // Keeps only instructions whose unit is a container and casts those units to Container.
        // With three instructions carrying a container, a non-container unit and no unit, the list
        // holds one container. Null instructions are dropped by the predicate, so the cast never
        // sees one.
        List<Container> containers = Lists.newArrayList(Iterables.transform(Iterables.filter(workInstructions, new Predicate<WorkInstruction>() {
          @Override
          public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
            if (inWorkInstruction == null) {
              return false;
            }

            IUnit unit = inWorkInstruction.getUnit();
            return unit != null && unit.isAContainer();
          }
        }), new Function<WorkInstruction, Container>() {
          @Override
          public Container apply(@Nullable WorkInstruction inWorkInstruction) {
            return (Container) inWorkInstruction.getUnit();
          }
        }));

        /* If the che was parked and waiting it is no longer applicable, since a container is being lifted/retrieved. */
        CheECState cheECState = che.getCheECState();
        // The cleared flag is written through the CHE EC state mapper inside the same write action
        // as the lookups.
        if (cheECState.isParkedAndWaiting()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Resetting parkedAndWaiting attribute for CheEcState of Che %s as container is being lifted", che.toLogString()));
          }
          cheECState.setParkedAndWaiting(false);
          inContext.getCheECStateMapper().update(cheECState);
        }


        // Every value is replicated with depth 0 before it leaves the action, and the later steps
        // work only on these copies.
        inResult.setResultValue(new QuadrupleValue(DomainObjectHandler.replicate(containers, 0), DomainObjectHandler.replicate(workAssignment, 0),
                                                   DomainObjectHandler.replicate(workInstructions, 0), DomainObjectHandler.replicate(che, 0)));
      }
    };

    ActionResult<QuadrupleValue<List<Container>, WorkAssignment, List<WorkInstruction>, Che>> actionResult = action.execute();
    // Rethrows failures from the action, including the IllegalArgumentException for an unknown CHE
    // or a missing work assignment, before the result is unpacked.
    actionResult.throwExceptionIfExists();
    QuadrupleValue<List<Container>, WorkAssignment, List<WorkInstruction>, Che> result = actionResult.getResultValue();
    List<Container> containers = result.getFirst();
    WorkAssignment workAssignment = result.getSecond();
    List<WorkInstruction> workInstructions = result.getThird();
    Che che = result.getForth();

    assert (containers != null);
    assert (workAssignment != null);
    assert (workInstructions != null);
    assert (che != null);

    // The inherited queue update runs before the assignment is completed and uses the instruction
    // list read in the action.
    updateEquipmentQueue(che, workInstructions, inContext);

    //Complete the work assignment
    EcOperations ecOperations = new EcOperations(inContext);
    try {
      // Completion is called with an empty list as its second argument. An Ecn4Exception is passed
      // to handleExecutionException with INVALID_PAYLOAD_TRANSITON.
      ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, Collections.emptyList());
    } catch (Ecn4Exception e) {
      handleExecutionException(e, "Error becoming idle", XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
    }

    // Runs after completion, over the same replicated instruction list.
    divorceContainersIfNeeded(che, workInstructions, inContext);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]", inFrom, inTo));
    }
  }

  /**
   * For each instruction that has a container: if the container names a chassis, it is divorced
   * from that chassis using the CITC logical block purpose name. If it names no chassis but the
   * CHE's EC state reports a specific trailer attached, the mismatch is only logged as a warning.
   * Instructions without a container are skipped.
   */
  private void divorceContainersIfNeeded(final Che inChe, final List<WorkInstruction> inWorkInstructions, final IEcn4Context inContext) {
    ActionResult<Void> readAction = new AbstractReadAction<Void>(inContext) {
      @Override
      protected void run(final ActionResult<Void> inResult) {
        for (WorkInstruction workInstruction : inWorkInstructions) {
          Container container = workInstruction.getContainer();
          if (container != null) {
            if (StringUtils.isNotBlank(container.getChassis())) {
              ChassisOperations.divorceContainerFromChassis(container, XpsLogicalBlockPurpose.CITC.getName(), inContext);
            } else if (inChe.getECState().isAttachedToSpecificTrailer()) {
              LOGGER.warn(String.format("Container %s not pointing to a chassis, but ITV %s trailer status is %s",
                                        container.getNaturalKey(), inChe.getNaturalKey(), inChe.getECState().getCheStatusEnum()));
            }
          }
        }


      }
    }.execute();
    // Rethrows any failure from the divorce calls to the caller of perform.
    readAction.throwExceptionIfExists();
  }

  /**
   * Static, so it is initialised when the class loads, even though it is declared after the
   * methods that use it.
   */
  private static final Logger LOGGER = Logger.getLogger( AbstractTruckFullyUnLadenTransitionEvent.class );

}
