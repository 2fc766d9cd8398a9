/*
 * Base for STAF commands that read domain objects for one table, identified by an entity key. The
 * constructor builds resolver and handler helpers from the context. getDomainObjects picks objects
 * by table id and key: every object for "ALL", otherwise by container, work instruction, object
 * key or natural key.
 */
package com.talbero.ecn4.staf.command;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.AttributeResolver;
import com.talbero.ecn4.util.DomainObjectNaturalKeyComparator;
import com.talbero.ecn4.util.IAttributeResolver;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDBStafCommand implements IStafCommand
{
  @NotNull
  protected final IEcn4Context _context;

  @NotNull
  protected final IAttributeResolver _attributeResolver;

  @NotNull
  protected final ContainerHandler _containerHandler;

  @NotNull
  protected final WorkInstructionHandler _workInstructionHandler;

  /**
   * Stored as an immutable copy, so the caller's list cannot change it afterwards.
   */
  @NotNull
  protected final List<String> _entityAttributes;

  @NotNull
  protected final String _entityKey;

  @NotNull
  protected final String _tableName;

  public AbstractDBStafCommand(@NotNull IEcn4Context inContext,
                               @NotNull List<String> inEntityAttributes,
                               @NotNull String inEntityKey,
                               @NotNull String inTableName)
  {
    _context = inContext;
    _attributeResolver = new AttributeResolver(inContext);
    _entityAttributes = ImmutableList.copyOf(inEntityAttributes);
    _containerHandler = new ContainerHandler(inContext);
    _entityKey = inEntityKey;
    _workInstructionHandler = new WorkInstructionHandler(inContext);
    _tableName = inTableName;
  }

  /**
   * Returns a new list that the caller may change; it is empty when nothing matches.
   */
  protected List<IDomainObject> getDomainObjects(int inTableId, IBundle<? extends IDomainObject> inBundle, IDomainObjectMapper<? extends IDomainObject> inMapper)
  {
    List<IDomainObject> domainObjects = new ArrayList<IDomainObject>();
    // Matched without regard to case, so "all" also selects every object.
    if (isQueryAll()) {
      domainObjects.addAll(inMapper.getAll());
      // Sorted by natural key, so repeated calls list the objects in the same order.
      Collections.sort(domainObjects, DomainObjectNaturalKeyComparator.INSTANCE);
    } else if (inTableId == 32) {
      // first check for a container with this id
      Container container;
      // For table 32, a container whose natural key equals the entity key wins, and the result is
      // its active work instruction or nothing.
      if((container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(_entityKey))) != null) {
        WorkInstruction activeWorkInstruction = container.getActiveWorkInstruction(_context);
        if(activeWorkInstruction != null) {
          domainObjects.add(activeWorkInstruction);
        }
      } else {
        // With no such container, the result is the objects whose key text equals the entity key,
        // ignoring case.
        domainObjects.addAll(inMapper.getByFilter(new IDomainObjectFilter()
        {
          @Override
          public boolean accept(IDomainObject inCandidate)
          {
            String candidateKeyString = inCandidate.getKey().toString();
            return candidateKeyString.equalsIgnoreCase(_entityKey);
          }
        }));
      }
    } else {
      WorkInstruction workInstruction;
      // The key is parsed only when the table id is 109; a non-numeric key then throws
      // NumberFormatException.
      if (inTableId == 109
          && (workInstruction = _workInstructionHandler.get(WorkInstructionKeyHolder.get(Long.parseLong(_entityKey)))) != null) {
        // The CHE assignment is preferred, and the ITV assignment is used only when there is no
        // CHE assignment.
        WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment() != null ? workInstruction.getWorkExecution().getCheWorkAssignment()
                                                                                                         : workInstruction.getWorkExecution().getItvWorkAssignment();
        if (workAssignment != null) {
          domainObjects.add(workAssignment);
        }
      } else {
        // Also reached for table 109 when no work instruction has that key; here the natural key
        // value is compared, ignoring case.
        domainObjects.addAll(inMapper.getByFilter(new IDomainObjectFilter()
        {
          @Override
          public boolean accept(IDomainObject inCandidate)
          {
            String candidateNaturalKey = inCandidate.getNaturalKey().value();
            return candidateNaturalKey.equalsIgnoreCase(_entityKey);
          }
        }));
      }
    }
    return domainObjects;
  }

  protected boolean isQueryAll()
  {
    return "ALL".equalsIgnoreCase(_entityKey);
  }

  @NotNull
  public String getTableName()
  {
    return _tableName;
  }

  @NotNull
  public String getEntityKey()
  {
    return _entityKey;
  }

  @NotNull
  public List<String> getEntityAttributes()
  {
    // A read-only view, so callers cannot change the attributes.
    return Collections.unmodifiableList(_entityAttributes);
  }

}
