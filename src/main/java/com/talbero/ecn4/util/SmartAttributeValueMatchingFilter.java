package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.impl.ContainerNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.util.SparcsTableNamingConvention;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * An AttributeValueMatchingFilter that provides a smarter way to get the reference key, for the cases where the key
 * cannot be deduced in a straightforward way - eg. container natural key value vs. corresponding WI key value.
 */
public final class SmartAttributeValueMatchingFilter<T extends IDomainObject> extends AttributeValueMatchingFilter<T> {

  public SmartAttributeValueMatchingFilter(@NotNull final IEcn4Context inContext,
                                           @NotNull final String inTableName,
                                           @NotNull final String inEntityKey,
                                           @NotNull final Map<String, String> inAttributes) {
    super(inContext, inEntityKey, inAttributes);
    _tableName = inTableName;
    _containerHandler = new ContainerHandler(inContext);
    _containerNaturalKeyIndexer = (ContainerNaturalKeyIndexer) _context.getIndexer("ContainerByNaturalKey");
    _workInstructionByUnitIndexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
  }

  /**
   * Swaps the caller's key for a related key: a container natural key becomes its active work
   * instruction's key, or the key of the work assignment holding the container's work instruction.
   * Any lookup that finds nothing leaves the key unchanged.
   */
  @Override
  @NotNull
  public String getTunedEntityKey() {
    final String entityKey = getEntityKey();
    final int tableId = SparcsTableNamingConvention.convert(_tableName);
    // Only keys of 10 or 11 characters are treated as container natural keys here; keys of other
    // lengths are returned unchanged.
    if (tableId == 32) {
      if (entityKey.length() == 10 || entityKey.length() == 11) {
        final Container container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(entityKey));
        if (container != null) {
          final WorkInstruction activeWorkInstruction = container.getActiveWorkInstruction(getContext());
          if (activeWorkInstruction != null) {
            return activeWorkInstruction.getKeyHolder().toString();
          }
        }
      }
    }
    // Also handle filter by container ID for CheWorkAssignment and ItvWorkAssignment, both natural keys.
    else if (tableId == 109) {
      // Assumption: any string of alphanumerics of length between 1 and 15 characters that has at least one
      // character that is not a digit:
      if (ALLNUM.matcher(entityKey).matches() && !DIGITS.matcher(entityKey).matches()) {
        // An unknown container or a container without a work instruction gives a null work
        // instruction, so the key is left unchanged.
        final Collection<Long> containerKeys = _containerNaturalKeyIndexer.getDomainObjectKeys(ContainerNaturalKey.get(entityKey));
        final WorkInstruction workInstruction = containerKeys.isEmpty() ? null
            : Iterables.getFirst(_workInstructionByUnitIndexer.getDomainObjects(containerKeys.iterator().next()), null);
        if (workInstruction != null) {
          // A CHE work assignment takes precedence; the ITV work assignment is used only when
          // there is no CHE one.
          final WorkAssignment workAssignment = (workInstruction.getWorkExecution().getCheWorkAssignment() != null)
              ? workInstruction.getWorkExecution().getCheWorkAssignment() : workInstruction.getWorkExecution().getItvWorkAssignment();
          if (workAssignment != null) {
            return workAssignment.getNaturalKey().value(); // The CheWorkAssignment and ItvWorkAssignment natural key
          }
        }
      }
    }
    return entityKey;
  }

  @NotNull
  private final String _tableName;

  @NotNull
  private final ContainerHandler _containerHandler;

  @NotNull
  private final ContainerNaturalKeyIndexer _containerNaturalKeyIndexer;

  private static final Pattern ALLNUM = Pattern.compile("^\\p{Alnum}{1,15}$");
  private static final Pattern DIGITS  = Pattern.compile("^\\p{Digit}*$");
  
  private final WorkInstructionByUnitIndexer _workInstructionByUnitIndexer;

}
