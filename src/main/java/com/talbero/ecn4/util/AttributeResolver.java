/*
 * Maps an attribute code to a value read from a domain object. "NKEY" returns the natural key of
 * any object. Other codes are dispatched by the object's runtime type to one handler per supported
 * class. Handlers mostly return an enum's getStafString() or a raw field, and give null when an
 * intermediate object or enum is absent. Some codes follow a chain: Container to its active
 * WorkInstruction, then to that instruction's WorkExecution, then to the execution's CHE
 * WorkAssignment, each step reusing the next type's handler. An unsupported type or code throws
 * IllegalArgumentException. Setting values is rejected for every object.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public final class AttributeResolver implements IAttributeResolver
{
  /**
   * The context is read only when a container's active work instruction is looked up.
   */
  private final IEcn4Context _context;

//------------------------------------------------------------------------------------------------------------------
//-------------------------------------  Constructor(s)  -----------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  public AttributeResolver(IEcn4Context inContext)
  {
    _context = inContext;
  }

//------------------------------------------------------------------------------------------------------------------
//-----------------------------------  IAttributeResolver methods  -------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  @Override
  @Nullable
  public Object resolve(@NotNull final IDomainObject inDomainObject, @NotNull final String inAttribute)
  {
    if (NATURAL_KEY_ATTRIBUTE.equals(inAttribute))
    {
      // This check runs before type dispatch, so "NKEY" works even for domain object types that
      // the checks below do not support.
      return inDomainObject.getNaturalKey();
    }
    if (inDomainObject instanceof Container)
    {
      final Container container = (Container) inDomainObject;
      return handleContainer(inAttribute, container);
    }
    if (inDomainObject instanceof Che)
    {
      final Che che = (Che) inDomainObject;
      return handleChe(inAttribute, che);
    }
    if (inDomainObject instanceof WorkAssignment)
    {
      final WorkAssignment workAssignment = (WorkAssignment) inDomainObject;
      return handleWorkAssignment(inAttribute, workAssignment);
    }
    if (inDomainObject instanceof WorkInstruction)
    {
      final WorkInstruction workInstruction = (WorkInstruction) inDomainObject;
      return handleWorkInstruction(inAttribute, workInstruction);
    }
    if (inDomainObject instanceof WorkExecution)
    {
      final WorkExecution workExecution = (WorkExecution) inDomainObject;
      return handleWorkExecution(inAttribute, workExecution);
    }
    if (inDomainObject instanceof PointOfWork)
    {
      final PointOfWork pointOfWork = (PointOfWork) inDomainObject;
      return handlePointOfWork(inAttribute, pointOfWork);
    }
    if (inDomainObject instanceof StackStatus)
    {
      final StackStatus stackStatus = (StackStatus) inDomainObject;
      return handleStackStatus(inAttribute, stackStatus);
    }
    if (inDomainObject instanceof StackStatus)
    {
      final StackStatus stackStatus = (StackStatus) inDomainObject;
      return handleStackStatus(inAttribute, stackStatus);
    }
    // A type matching none of the instanceof checks above ends here.
    throw new IllegalArgumentException("Domain object not supported: " + inDomainObject.getClass());
  }

//------------------------------------------------------------------------------------------------------------------

  @Override
  public void resolve(@NotNull final IDomainObject inDomainObject, @NotNull final String inAttribute, @Nullable final String inValue)
  {
    // The setter form rejects every call, whatever the object's type.
    throw new IllegalArgumentException("Domain object not supported: " + inDomainObject.getClass());
  }

//------------------------------------------------------------------------------------------------------------------
//---------------------------------------------  Methods  ----------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  private Object handleContainer(final String inAttribute, final Container inContainer)
  {
    // CPOS is the container's own slot. PPOS, below, is the slot of its active work instruction
    // instead.
    if ("CPOS".equals(inAttribute))
    {
      final String slot = inContainer.getLocSlot();
      return slot;
    }
    if ("DIRH".equals(inAttribute))
    {
      // Unlike the enum codes, this value is turned into text with toString() rather than
      // getStafString().
      final String directHandling = inContainer.getDirectHandling().toString();
      return directHandling;
    }
    if ("PPOS".equals(inAttribute))
    {
      // getActiveWorkInstruction may yield null. Each work-instruction-based code then returns
      // null rather than throwing.
      final WorkInstruction workInstruction = inContainer.getActiveWorkInstruction(_context);
      return workInstruction != null ? workInstruction.getLocSlot() : null;
    }
    if ("MVKD".equals(inAttribute))
    {
      // MVKD, MSTG and TRKL are passed to handleWorkInstruction with the same code. For example,
      // MSTG goes container → active instruction → its WorkExecution → move stage text.
      final WorkInstruction workInstruction = inContainer.getActiveWorkInstruction(_context);
      return workInstruction != null ? handleWorkInstruction(inAttribute, workInstruction) : null;
    }
    if ("MSTG".equals(inAttribute))
    {
      final WorkInstruction workInstruction = inContainer.getActiveWorkInstruction(_context);
      return workInstruction != null ? handleWorkInstruction(inAttribute, workInstruction) : null;
    }
    if ("TRKL".equals(inAttribute))
    {
      final WorkInstruction workInstruction = inContainer.getActiveWorkInstruction(_context);
      return workInstruction != null ? handleWorkInstruction(inAttribute, workInstruction) : null;
    }
    if ("CMBO".equals(inAttribute))
    {
      // The boxed Long is returned as is, so a null field comes back as null.
      final Long unitCombo = inContainer.getUnitCombo();
      return unitCombo;
    }
    if ("POSC".equals(inAttribute))
    {
      final Long posOnCarriage = inContainer.getPosOnCarriage();
      return posOnCarriage;
    }
    if ("UROL".equals(inAttribute))
    {
      // Like DIRH, the role is converted with toString() rather than getStafString().
      final String eqUnitRole = inContainer.getEqUnitRole().toString();
      return eqUnitRole;
    }
    // Codes valid on other types, such as WAST or PDMD, are rejected on a container.
    throw new IllegalArgumentException("Container attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------

  private Object handleChe(final String inAttribute, final Che inChe)
  {
    if ("CTPE".equals(inAttribute))
    {
      // Each Che enum code returns the enum's getStafString() text, or null when the enum is not
      // set.
      final CheKind cheKind = inChe.getCheKindEnum();
      return cheKind != null ? cheKind.getStafString() : null;
    }
    if ("DISP".equals(inAttribute))
    {
      // DISP and JBSS both read the Che's ECState and differ only in which enum they take from it.
      final CheECState ecState = inChe.getECState();
      final CheStatus cheStatus = ecState.getCheStatusEnum();
      return cheStatus != null ? cheStatus.getStafString() : null;
    }
    if ("JBSS".equals(inAttribute))
    {
      final CheECState ecState = inChe.getECState();
      final JobStepStatus jobStepStatus = ecState.getJobStepStateEnum();
      return jobStepStatus != null ? jobStepStatus.getStafString() : null;
    }
    if ("OPMD".equals(inAttribute))
    {
      final CheOperatingMode cheOperatingMode = inChe.getCheOperatingModeEnum();
      return cheOperatingMode != null ? cheOperatingMode.getStafString() : null;
    }
    if ("TWCP".equals(inAttribute))
    {
      // The Boolean passes through unconverted, so callers see Boolean, not a string.
      final Boolean isTwinLiftCapable = inChe.getTwinLiftCapable();
      return isTwinLiftCapable;
    }
    throw new IllegalArgumentException("Che attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------

  private Object handleWorkAssignment(final String inAttribute, final WorkAssignment inWorkAssignment)
  {
    if ("WAST".equals(inAttribute))
    {
      // WAST is the only code supported on a WorkAssignment. The same status text is also
      // reachable from a work instruction through CHE_WAST.
      final WorkAssignmentStatus status = inWorkAssignment.getStatusEnum();
      return status != null ? status.getStafString() : null;
    }
    throw new IllegalArgumentException("WorkAssignment attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------

  private Object handleWorkInstruction(final String inAttribute, final WorkInstruction inWorkInstruction)
  {
    if ("MVKD".equals(inAttribute))
    {
      final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
      return moveKind != null ? moveKind.getStafString() : null;
    }
    if ("TRKL".equals(inAttribute))
    {
      // The truck license is returned as raw text with no enum conversion.
      final String truckLicense = inWorkInstruction.getGateTruckLicense();
      return truckLicense;
    }
    if ("WIMK".equals(inAttribute))
    {
      final Boolean isMarkedForFetch = inWorkInstruction.isMarkedForFetch();
      return isMarkedForFetch;
    }
    if ("BLUE".equals(inAttribute))
    {
      final WorkQueue workQueue = inWorkInstruction.getQueue();
      // With no work queue, BLUE gives false rather than null. The ternary's result is boxed to
      // Boolean.
      return workQueue != null ? workQueue.getQIsBlue().booleanValue() : false;
    }
    if ("MSTG".equals(inAttribute))
    {
      final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
      // MSTG is delegated to the execution's handler, which reads its move stage.
      return handleWorkExecution(inAttribute, workExecution);
    }
    if ("PLTF".equals(inAttribute))
    {
      // PLTF returns the same getLocSlot() value that PPOS gives when reached from a container.
      final String slot = inWorkInstruction.getLocSlot();
      return slot;
    }
    if ("CHE_WAST".equals(inAttribute))
    {
      final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
      // CHE_WAST goes two steps further: instruction → WorkExecution → CHE WorkAssignment → status
      // text.
      return handleWorkExecution(inAttribute, workExecution);
    }
    throw new IllegalArgumentException("WorkInstruction attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------

  private Object handleWorkExecution(final String inAttribute, final WorkExecution inWorkExecution)
  {
    if ("MSTG".equals(inAttribute))
    {
      final WorkExecutionMoveStage moveStage = inWorkExecution.getMoveStageEnum();
      // Returns the move stage's getStafString(), or null when the stage enum is not set.
      return moveStage != null ? moveStage.getStafString() : null;
    }
    if ("CHE_WAST".equals(inAttribute))
    {
      final WorkAssignment cheWorkAssignment = inWorkExecution.getCheWorkAssignment();
      // A missing CHE assignment gives a null status, which yields a null result rather than an
      // exception.
      final WorkAssignmentStatus status = cheWorkAssignment != null ? cheWorkAssignment.getStatusEnum() : null;
      return status != null ? status.getStafString() : null;
    }
    throw new IllegalArgumentException("WorkInstruction attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------

  private Object handlePointOfWork(final String inAttribute, final PointOfWork inPointOfWork)
  {
    if ("PDMD".equals(inAttribute))
    {
      final PowDispatchMode powDispatchMode = inPointOfWork.getDispatchModeEnum();
      // PDMD is the only code supported on a PointOfWork.
      return powDispatchMode != null ? powDispatchMode.getStafString() : null;
    }
    throw new IllegalArgumentException("PointOfWork attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------

  private Object handleStackStatus(final String inAttribute, final StackStatus inStackStatus)
  {
    // Unlike the other codes, this one is matched against the literal "_statusChars". The status
    // characters are returned unchanged, null included.
    if ("_statusChars".equals(inAttribute))
    {
      final String stat = inStackStatus.getStatusChars();
      return stat != null ? stat : null;
    }
    throw new IllegalArgumentException("StackStatus attribute not supported: " + inAttribute);
  }

//------------------------------------------------------------------------------------------------------------------
//--------------------------------------  Variables  ---------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  @NonNls
  private static final String NATURAL_KEY_ATTRIBUTE = "NKEY";

//------------------------------------------------------------------------------------------------------------------
}
