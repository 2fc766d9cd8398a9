package com.talbero.ecn4.model.impl;

import com.google.common.base.Joiner;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatches containers and work instructions to automated or manned equipment.
 */
public class DispatcherDelegate
{
  /**
   * Creates a new DispatcherDelegate for the given context.
   *
   * @param inContext Context that the execution should be bound to
   */
  public DispatcherDelegate(@NotNull IEcn4Context inContext)
  {
    _context = inContext;
  }


  /**
   * Dispatches containers represented by the given container keys to the given che.
   *
   * @param inCheNaturalKey Natural key of the che to dispatch the containers to
   * @param inContainerNaturalKeys Container natural keys defining the containers to be dispatched to
   *        the given che
   *
   * @throws Ecn4Exception If dispatching is not successful
   */
  public void dispatchContainer(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull ContainerNaturalKey... inContainerNaturalKeys) throws Ecn4Exception
  {
    boolean isAutomatedEquipment = isAutomatedEquipment(inCheNaturalKey);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Request to dispatch container(s) >%s< to che >%s< in %s equipment fashion...",
              StringUtils.join(inContainerNaturalKeys, ", "), inCheNaturalKey,
              isAutomatedEquipment ? "automated" : "manned"));
    }

    if (isAutomatedEquipment)
    {
      // The work assignment returned by either dispatch path is dropped here; callers of this
      // method only learn success or failure through the exception.
      dispatchToAutomatedEquipment(inCheNaturalKey, inContainerNaturalKeys);
    }
    else
    {
      dispatchToMannedEquipment(inCheNaturalKey, inContainerNaturalKeys);
    }

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully dispatched container(s) >%s< to che >%s< in %s equipment fashion",
              StringUtils.join(inContainerNaturalKeys, ", "), inCheNaturalKey,
              isAutomatedEquipment ? "automated" : "manned"));
    }
  }


  /**
   * Dispatches work instructions represented by the given work instruction keys to the given che.
   *
   * @param inCheNaturalKey Natural key of the che to dispatch the work instructions to
   * @param inWorkInstructionKeys Work instruction keys defining the work instructions to be
   *        dispatched to the given che
   * @param inNominatedChassisNaturalKey Natural key of the chassis that should be nominated for
   *        pickup during dispatch
   * @return the new work assignment
   * @throws Ecn4Exception In case any failure occurs during dispatch
   */
  @NotNull
  public WorkAssignment dispatchWorkInstructions(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                  @Nullable ContainerNaturalKey inNominatedChassisNaturalKey) throws Ecn4Exception
  {
    // Defaults used when the caller has no move details: Unknown purpose, empty to/from positions
    // and not manually dispatched.
    return dispatchWorkInstructions(inCheNaturalKey, inWorkInstructionKeys, inNominatedChassisNaturalKey, CheMovePurpose.Unknown, "", "", false);
  }

  /**
   * Dispatches work instructions represented by the given work instruction keys to the given che.
   *
   * @param inCheNaturalKey Natural key of the che to dispatch the work instructions to
   * @param inWorkInstructionKeys Work instruction keys defining the work instructions to be
   *                              dispatched to the given che
   * @param inNominatedChassisNaturalKey Natural key of the chassis that should be nominated for
   *                                     pickup during dispatch
   * @return the new work assignment
   * @throws com.talbero.ecn4.Ecn4Exception In case any failure occurs during dispatch
   */
  @NotNull
  public WorkAssignment dispatchWorkInstructions(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                  @Nullable ContainerNaturalKey inNominatedChassisNaturalKey,
                  @NotNull CheMovePurpose inCheMovePurpose,
                  @NotNull String inToPosition, @NotNull String inFromPosition, boolean inManuallyDispatched) throws Ecn4Exception
  {
    // Passing false for thread restrictions means the manned path always pushes synchronously and
    // reads back the assignment, so a null result is not expected here.
    WorkAssignment workAssignment = dispatchWorkInstructions(inCheNaturalKey, false, inWorkInstructionKeys, inNominatedChassisNaturalKey, inCheMovePurpose, inToPosition, inFromPosition, inManuallyDispatched);
    assert workAssignment != null;
    return workAssignment;
  }


  /**
   * Dispatches work instructions represented by the given work instruction keys to the given che.
   *
   * @param inCheNaturalKey Natural key of the che to dispatch the work instructions to
   * @param inWorkInstructionKeyHolders Work instruction key holders defining the work instruction
   *        to be dispatched to the given che
   *
   * @throws Ecn4Exception If dispatching is not successful
   */
  public void dispatchWorkInstructionsIgnoreThreadRestrictions(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders) throws Ecn4Exception
  {
    // Passing true sends manned dispatches as a broadcast and yields no assignment, so the result
    // is discarded; no chassis is nominated on this path.
    dispatchWorkInstructions(inCheNaturalKey, true, inWorkInstructionKeyHolders, null, CheMovePurpose.Unknown, "", "", false);
  }


  /**
   * Dispatches work instructions represented by the given work instruction keys to the given che.
   *
   * @param inCheNaturalKey Natural key of the che to dispatch the work instructions to
   * @param inWorkInstructionKeyHolders Work instruction key holders defining the work instruction
   *        to be dispatched to the given che
   * @param inNominatedChassisNaturalKey Natural key of the chassis that should be nominated for
   *        pickup during dispatch
   * @param inCheMovePurpose Move type value of the che move
   * @param inFromPosition From Position value of the che move
   * @param inToPosition To Position value of the che move
   * @param inManuallyDispatched Whether the dispatch is marked as manually dispatched
   * @return the new work assignment, or null if dispatched in the background
   * @throws Ecn4Exception If dispatching is not successful
   */
  @Nullable
  private WorkAssignment dispatchWorkInstructions(@NotNull CheNaturalKey inCheNaturalKey,
                  boolean inIgnoreThreadRestriction,
                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders, @Nullable ContainerNaturalKey inNominatedChassisNaturalKey,
                  @NotNull CheMovePurpose inCheMovePurpose,
                  @NotNull String inToPosition, @NotNull String inFromPosition, boolean inManuallyDispatched) throws Ecn4Exception
  {
    // Throws Ecn4Exception before anything is sent if the che is unknown or its kind cannot be
    // read.
    boolean isAutomatedEquipment = isAutomatedEquipment(inCheNaturalKey);
    WorkAssignment workAssignment;

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Request to dispatch work instruction(s) >%s< to che >%s< in %s equipment fashion%s...",
              Joiner.on(", ").join(inWorkInstructionKeyHolders), inCheNaturalKey, isAutomatedEquipment ? "automated" : "manned",
              inIgnoreThreadRestriction ? " in the background ignoring thread restrictions" : ""));
    }

    if (isAutomatedEquipment)
    {
      // The thread-restriction flag, the nominated chassis and the manual-dispatch flag are not
      // passed to automated equipment; only the manned path honours them.
      workAssignment = dispatchToAutomatedEquipment(inCheNaturalKey, inWorkInstructionKeyHolders, inCheMovePurpose,
              inToPosition, inFromPosition);
    }
    else
    {
      workAssignment = dispatchToMannedEquipment(inCheNaturalKey, inIgnoreThreadRestriction,
              inWorkInstructionKeyHolders, inNominatedChassisNaturalKey, inManuallyDispatched);
    }

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully dispatched work instruction(s) >%s< to che >%s< in %s equipment fashion%s",
              Joiner.on(", ").join(inWorkInstructionKeyHolders), inCheNaturalKey, isAutomatedEquipment ? "automated" : "manned",
              inIgnoreThreadRestriction ? " in the background ignoring thread restrictions" : ""));
    }
    // Null only when a manned che was dispatched with thread restrictions ignored.
    return workAssignment;
  }


  /**
   * Dispatches containers denoted by the given container natural keys to the given automated
   * equipment and return the assigned work assignment
   *
   * @param inCheNaturalKey Natural key of the che that the containers should be dispatched to
   * @param inContainerNaturalKeys Container natural keys describing the containers that should be
   *        dispatched to the given che
   * @return the new work assignment
   * @throws Ecn4Exception If dispatching is not successful
   */
  @NotNull
  private WorkAssignment dispatchToAutomatedEquipment(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull ContainerNaturalKey... inContainerNaturalKeys) throws Ecn4Exception
  {
    Dispatcher dispatcher = new Dispatcher(_context);
    // Containers go straight to the dispatcher rather than through the message path used for
    // manned equipment.
    WorkAssignment workAssignment = dispatcher.dispatchContainer(inCheNaturalKey, inContainerNaturalKeys);

    return workAssignment;
  }


  /**
   * Dispatches work instructions denoted by the given work instruction natural keys to the given
   * automated equipment and return the assigned work assignment
   *
   * @param inCheNaturalKey Natural key of the che that the containers should be dispatched to
   * @param inWorkInstructionKeyHolders Work instruction key holders describing the work
   *        instructions that should be dispatched to the given che
   * @return the new work assignment
   * @param inCheMovePurpose Move type value of the che move
   * @param inToPosition To Position value of the che move
   * @param inFromPosition From position value of the che move
   * @throws Ecn4Exception If dispatching is not successful
   */
  @NotNull
  private WorkAssignment dispatchToAutomatedEquipment(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders,
                  @NotNull CheMovePurpose inCheMovePurpose,
                  @NotNull String inToPosition, @NotNull String inFromPosition) throws Ecn4Exception
  {
    Dispatcher dispatcher = new Dispatcher(_context);
    // Automated dispatch always runs with thread restrictions respected and no nominated chassis,
    // whatever the public caller supplied.
    WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(inCheNaturalKey, false,
            inWorkInstructionKeyHolders, null, inCheMovePurpose, inToPosition, inFromPosition);
    return workAssignment;
  }


  /**
   * Dispatches containers denoted by the given container natural keys to the given manned
   * equipment by generating a push dispatch. It assigns the generated work assignment and
   * returns it
   *
   * @param inCheNaturalKey Natural key of the che that the containers should be dispatched to
   * @param inContainerNaturalKeys Container natural keys describing the containers that should be
   *        dispatched to the given che
   * @throws Ecn4Exception If dispatching is not successful
   */
  @Nullable
  private WorkAssignment dispatchToMannedEquipment(@NotNull CheNaturalKey inCheNaturalKey,
                  @NotNull ContainerNaturalKey... inContainerNaturalKeys) throws Ecn4Exception
  {
    // Builds one element per key, e.g. keys A and B give two container elements in that order; an
    // empty array yields an empty tag string that is still sent.
    StringBuilder containerElements = new StringBuilder();
    for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys)
    {
      containerElements.append("<container EQID='").append(containerNaturalKey).append("'/>");
    }

    // Container dispatch never nominates a chassis, never ignores thread restrictions and is never
    // marked manual.
    WorkAssignment workAssignment = pushDispatch(inCheNaturalKey, false, containerElements.toString(), null, false);
    return workAssignment;
  }


  /**
   * Dispatches work instructions denoted by the given work instruction natural keys to the given
   * manned equipment by generating a push dispatch. It assigns the generated work assignment and
   * returns it
   *
   * @param inCheNaturalKey Natural key of the che that the containers should be dispatched to
   * @param inWorkInstructionKeys Work instruction natural keys describing the work instructions
   *        that should be dispatched to the given che
   * @return the new work assignment
   * @throws Ecn4Exception If dispatching is not successful
   */
  @Nullable
  public WorkAssignment dispatchToMannedEquipment(@NotNull CheNaturalKey inCheNaturalKey, boolean inIgnoreThreadRestrictions,
                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys, @Nullable ContainerNaturalKey inNominatedChassisNaturalKey, boolean inManuallyDispatched) throws Ecn4Exception
  {
    StringBuilder workInstructionElements = new StringBuilder();
    for (IKeyHolder<WorkInstruction> keyHolder : inWorkInstructionKeys)
    {
      // Each work instruction is identified by its holder's key, not its natural key, so the
      // message carries WIID values from getKey().
      workInstructionElements.append("<workinstruction WIID='").append(keyHolder.getKey()).append("'/>");
    }

    WorkAssignment workAssignment = pushDispatch(inCheNaturalKey, inIgnoreThreadRestrictions, workInstructionElements.toString(), inNominatedChassisNaturalKey, inManuallyDispatched);

    return workAssignment;
  }


  /**
   * Starts a push dispatch message for the given manned equipment with the given domain object key
   * elements. It assigns the resulting work assignment and returns it.
   *
   * @param inCheNaturalKey Natural key of the che equipment that should be push dispatched
   * @param inDomainObjectTag Domain object tag of the domain objects that should be push dispatched
   * @param inNominatedChassisNaturalKey Natural key of the chassis that should be nominated for
   *        pickup during dispatch
   * @return the result of the message resolution, or null if the message is broadcast
   * @throws Ecn4Exception If the push dispatch is not successful
   */
  @Nullable
  private WorkAssignment pushDispatch(@NotNull CheNaturalKey inCheNaturalKey, boolean inIgnoreThreadRestrictions,
                  @NotNull String inDomainObjectTag, @Nullable ContainerNaturalKey inNominatedChassisNaturalKey, boolean inManuallyDispatched) throws Ecn4Exception
  {
    IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();

    IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
    // Every message gets a fresh id from the manager's key generator, so repeated dispatches of
    // the same objects are distinct messages.
    String messageId = String.valueOf(keyGenerator.nextKey());

    // Attributes are optional: ManuallyDispatched appears only when set and CHASSIS only when a
    // chassis is nominated. Key values are inserted verbatim, without XML escaping.
    String inputMsg = "<message type='2630' MSID='" + messageId + "'>\n" + "  <che CHID='" + inCheNaturalKey + "' " + (inManuallyDispatched ? "ManuallyDispatched='Y' " : "") + (inNominatedChassisNaturalKey != null ? "CHASSIS='" + inNominatedChassisNaturalKey + "' " : "") + "action='A'>\n" + "    " + inDomainObjectTag + "\n" + "  </che>\n" + "</message>";

    if (inIgnoreThreadRestrictions)
    {
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("Dispatch later (which ignores thread restrictions)");
      }

      // A broadcast is not awaited, so there is no assignment to read back and null is returned.
      XmlRdtHelper.broadcastMessage(inputMsg, _context);
      return null;
    }
    else
    {
      // The push must complete before the read action below, since the che's current work
      // assignment is what the message is expected to create.
      XmlRdtHelper.pushMessage(inputMsg, _context);

      AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(_context)
      {
        @Override
        protected void run(ActionResult<WorkAssignment> inResult)
        {
          CheHandler cheHandler = new CheHandler(_context);
          Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
          if (che == null)
          {
            // An unknown che leaves the result empty, which surfaces below as the "No active work
            // assignment" failure rather than a separate error.
            return;
          }

          WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
          inResult.setResultValue(workAssignment);
        }
      };

      ActionResult<WorkAssignment> actionResult = action.execute();
      // Errors raised inside the read action are rethrown here before the result value is trusted.
      actionResult.throwExceptionIfExists();

      WorkAssignment currentWorkAssignment = actionResult.getResultValue();

      // The che having no current assignment after the push is treated as a failed dispatch.
      if (currentWorkAssignment == null)
      {
        throw new Ecn4Exception("Dispatch has failed: No active work assignment");
      }

      return currentWorkAssignment;
    }
  }


  /**
   * Determines whether the equipment denoted by the given natural key is automated equipment.
   *
   * @param inCheNaturalKey Natural key of the equipment that should be checked if it is automated
   *        equipment
   * @return true if that CHE is automated equipment; false if it isn't
   * @throws Ecn4Exception If determining whether the equipment is automated or manned fails
   */
  private boolean isAutomatedEquipment(@NotNull final CheNaturalKey inCheNaturalKey) throws Ecn4Exception
  {
    AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context)
    {
      @Override
      protected void run(@NotNull ActionResult<Boolean> inResult)
      {
        CheHandler cheHandler = new CheHandler(_context);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null)
        {
          String message = "Unknown che id >" + inCheNaturalKey + "<";
          // Raised inside the action so it is captured in the action result and rewrapped below as
          // an Ecn4Exception with this message as cause.
          throw new IllegalArgumentException(message);
        }

        inResult.setResultValue(CheKind.isAutomatedEquipment(che.getCheKind()));
      }
    };

    ActionResult<Boolean> actionResult = action.execute();
    if (actionResult.hasException())
    {
      Throwable cause = actionResult.getException();
      assert cause != null;
      throw new Ecn4Exception("Dispatch has failed: Error determining che kind (automated vs. manned)", cause);
    }

    // Set in every non-exception path of the action, so the unboxing here only sees a value when
    // no exception was recorded.
    return actionResult.getResultValue();
  }


  private static final Logger LOGGER = Logger.getLogger(DispatcherDelegate.class);

  private final IEcn4Context _context;

}
