/*
 * Test helper that reads domain objects for unit tests and, in one case, rearranges them. Each
 * public method builds an anonymous action whose run method fetches data through a mapper, a
 * handler or the storage index and stores it in the ActionResult. The method then calls execute,
 * calls throwExceptionIfExists so a failure inside run reaches the caller, and returns the stored
 * value. getNaturalKeyOfFirstDomainObject calls getFirstDomainObject, so one action runs inside
 * another. findWorkInstructionListBySize is the only method built on a write action, because it
 * rewrites the container of work instructions. setSharedParameterValue returns nothing; it edits a
 * stored name/value list and then reinitialises the parameters cache.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.ISharedParameterFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of methods for provisioning or finding domain objects during unit testing.
 */
public final class DomainObjectHandlerTestUtil {

    private DomainObjectHandlerTestUtil() {
        // Inhibit instances
    }

    /**
     * Get the natural key of first domain object of class {@code inClass}<br/>
     *
     * @param inClass   The class of object
     * @param inContext The context
     * @return entity natural key
     */
    @NotNull
    static public <U extends IDomainObject> AbstractNaturalKey<U> getNaturalKeyOfFirstDomainObject(@NotNull
                                                                                                         Class<U> inClass,
                                                                                                   @NotNull IEcn4Context inContext) {
        // The key lookup runs in a read action so that the domain object and its natural key are
        // read within one action on the given context.
        AbstractAction<AbstractNaturalKey<U>> action = new AbstractReadAction<AbstractNaturalKey<U>>(inContext) {
            @Override
            protected void run(ActionResult<AbstractNaturalKey<U>> inResult) {
                // This starts a nested action; if no object of the class exists, the inner get(0)
                // fails and no key is produced.
                U domainObject = getFirstDomainObject(inClass, inContext);
                // Unchecked cast: getNaturalKey is declared on IDomainObject, so its result is
                // narrowed here to the key type for U.
                @SuppressWarnings("unchecked") AbstractNaturalKey<U> naturalKey =
                        (AbstractNaturalKey<U>) domainObject.getNaturalKey();

                inResult.setResultValue(naturalKey);
            }
        };

        ActionResult<AbstractNaturalKey<U>> result = action.execute();
        // Any exception raised inside run is rethrown here, so a failed lookup surfaces as an
        // exception rather than as a null result.
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Get the domain object of class {@code inClass} with matching {@code inKey}<br/>
     *
     * @param inClass   The class of object
     * @param inKey     The key
     * @param inContext The context
     * @return entity matching key or null if not found
     */
    @Nullable
    static public <U extends IDomainObject> U getDomainObjectByKey(@NotNull Class<U> inClass, final long inKey,
                                                                   @NotNull IEcn4Context inContext) {
        AbstractAction<U> action = new AbstractReadAction<U>(inContext) {
            @Override
            protected void run(ActionResult<U> inResult) {
                IDomainObjectMapper<U> mapper = DomainModelTestUtil.getMapper(inContext, inClass);
                // getByKey yields the object with this primary key; its result is passed through
                // unchanged, so a missing key gives null.
                final U domainObject = mapper.getByKey(inKey);
                inResult.setResultValue(domainObject);
            }
        };

        ActionResult<U> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Get the domain object of class {@code inClass} with matching {@code inNaturalKey}<br/>
     *
     * @param inNaturalKey The full key
     * @param inContext    The context
     * @return entity matching {@code inNaturalKey} or null if not found.
     */
    @Nullable
    static public <U extends IDomainObject> U getDomainObjectByNaturalKey(@NotNull
                                                                                  AbstractNaturalKey<U> inNaturalKey,
                                                                          @NotNull IEcn4Context inContext) {
        AbstractAction<U> action = new AbstractReadAction<U>(inContext) {

            @Override
            protected void run(ActionResult<U> inResult) {
                // The mapper is chosen from the key's own domain class, so callers need not pass a
                // Class argument.
                IDomainObjectMapper<U> mapper = DomainModelTestUtil.getMapper(inContext,
                        inNaturalKey.getDomainObjectClass());

                // The filter visits candidates in the order the mapper supplies, and the first one
                // accepted is returned.
                final U domainObject = mapper.getFirstByFilter(new IDomainObjectFilter<U>() {
                    @Override
                    public boolean accept(IDomainObject inCandidate) {
                        // Keys are compared with equals on the full natural key, so a partial key
                        // matches nothing.
                        return inCandidate.getNaturalKey().equals(inNaturalKey);
                    }
                });
                inResult.setResultValue(domainObject);
            }
        };

        ActionResult<U> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Get the first domain object of class {@code inClass}<br/>
     *
     * @param inClass   The class of object
     * @param inContext The context
     * @return first entity returned by the mapper
     */
    @NotNull
    static public <U extends IDomainObject> U getFirstDomainObject(@NotNull Class<U> inClass,
                                                                   @NotNull IEcn4Context inContext) {
        AbstractAction<U> action = new AbstractReadAction<U>(inContext) {
            @Override
            protected void run(ActionResult<U> inResult) {
                IDomainObjectMapper<U> mapper = DomainModelTestUtil.getMapper(inContext, inClass);
                List<U> domainObjects = mapper.getAll();
                U domainObject = domainObjects.get(0);

                inResult.setResultValue(domainObject);
            }
        };

        ActionResult<U> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Get the first domain object of class {@code inClass} as found by the {@code inFilter} filter {@code inClass}<br/>
     *
     * @param inClass   The class of the object
     * @param inFilter  The filter
     * @param inContext The context
     * @return first object found by {@code inClass} or null if not found
     */
    @Nullable
    static public <U extends IDomainObject> U getFirstDomainObjectByFilter(@NotNull
                                                                                   Class<U> inClass,
                                                                           @NotNull
                                                                                   IDomainObjectFilter<U> inFilter,
                                                                           @NotNull IEcn4Context inContext) {

        AbstractAction<U> action = new AbstractReadAction<U>(inContext) {
            @Override
            protected void run(ActionResult<U> inResult) {
                IDomainObjectMapper<U> mapper = DomainModelTestUtil.getMapper(inContext, inClass);
                // The filter is applied as given; a filter that accepts nothing yields null.
                U domainObject = mapper.getFirstByFilter(inFilter);
                inResult.setResultValue(domainObject);
            }
        };
        ActionResult<U> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Returns the primary keys of all CHEs of the given kind, in the order CheHandler lists them,
     * or an empty list when there are none.
     */
    @NotNull
    static public List<Long> getCheKeysByKind(@NotNull final CheKind inCheKind, @NotNull final IEcn4Context inContext) {
        AbstractAction<List<Long>> action = new AbstractReadAction<List<Long>>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<List<Long>> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                List<Che> ches = cheHandler.getChesByKind(inCheKind);
                // Only keys are collected, so callers get plain Long values instead of Che
                // objects.
                List<Long> cheKeys = new ArrayList<>();
                for (Che che : ches) {
                    cheKeys.add(che.getKey());
                }

                inResult.setResultValue(cheKeys);
            }
        };
        ActionResult<List<Long>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Get all the domain objects of class {@code inClass}<br/>
     *
     * @param inClass   The class of object
     * @param inContext The context
     * @return list of objects
     */
    @NotNull
    static public <U extends IDomainObject> List<U> getAllDomainObjects(@NotNull Class<U> inClass,
                                                                        @NotNull IEcn4Context inContext) {
        AbstractAction<List<U>> action = new AbstractReadAction<List<U>>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<List<U>> inResult) {
                IDomainObjectMapper<U> mapper = DomainModelTestUtil.getMapper(inContext, inClass);
                // The list from getAll is returned as it is, so its order and mutability are
                // whatever the mapper provides.
                List<U> domainObjects = mapper.getAll();
                inResult.setResultValue(domainObjects);
            }
        };
        ActionResult<List<U>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Find a work instruction in a specific stage.
     *
     * @param inMoveStage The move stage to search for
     * @param inContext   The context
     * @return The work instructions or an exception i not found
     * @throws IllegalArgumentException if no such work instruction is to be found
     */
    @NotNull
    static public WorkInstruction getFirstWorkInstructionInStage(@NotNull final WorkExecutionMoveStage inMoveStage,
                                                                 @NotNull final IEcn4Context inContext) {

        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
                // Returns the first work instruction, in mapper order, whose work execution is in
                // the requested move stage.
                WorkInstruction workInstruction = workInstructionMapper.getFirstByFilter(new IWorkInstructionFilter() {
                    @Override
                    public boolean accept(WorkInstruction inCandidate) {
                        WorkExecution workExecution = inCandidate.getWorkExecution();
                        // Stages are enum values, so == compares them correctly; a candidate with
                        // a null work execution would throw here.
                        return workExecution.getMoveStageEnum() == inMoveStage;
                    }
                });
                // A missing match becomes an IllegalArgumentException that names the stage, so the
                // method never returns null.
                if (workInstruction == null) {
                    String message = String.format("Cannot find a work instruction in stage %s", inMoveStage);
                    throw new IllegalArgumentException(message);
                }
                inResult.setResultValue(workInstruction);
            }
        };
        ActionResult<WorkInstruction> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Get the positionable with key {@code inKey} from the storage index
     *
     * @param inKey     The key
     * @param inContext The context
     * @return The positionable with the specified key or null if not found
     */
    @Nullable
    static public IPositionable getPositionableByKeyFromStorageIndex(@NotNull final Long inKey,
                                                                     @NotNull final IEcn4Context inContext) {
        AbstractAction<IPositionable> action = new AbstractReadAction<IPositionable>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<IPositionable> inResult) {
                // Linear scan over every storage in the current storage index and over every
                // positionable in each storage.
                IStorageIndex storageIndex = inContext.getStorageIndexManager().getStorageIndex();
                List<IStorage> storages = storageIndex.getStorages();
                for (IStorage storage : storages) {
                    for (IPositionable positionable : storage.getPositionables()) {
                        // ObjectUtils.equals compares the boxed Long keys by value and tolerates
                        // null, whereas == on two Long objects would compare references.
                        if (ObjectUtils.equals(positionable.getKey(), inKey)) {
                            inResult.setResultValue(positionable);
                            // Returning stops at the first match; when nothing matches, the result
                            // value is never set and the caller gets null.
                            return;
                        }
                    }
                }
                // Implicit null
            }
        };
        ActionResult<IPositionable> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Returns the work instructions of one container, exactly inListSize of them. It first looks
     * for a container that already has that many. Otherwise it takes the container with the
     * largest smaller count and moves other work instructions onto it until the count is reached.
     */
    @NotNull
    static public List<WorkInstruction> findWorkInstructionListBySize(final int inListSize,
                                                                      IEcn4Context inContext) {
        // A write action is needed because the third pass updates the container key of other work
        // instructions.
        AbstractAction<List<WorkInstruction>> action = new AbstractWriteAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                IContainerMapper containerMapper = inContext.getContainerMapper();
                // First pass: the first container whose move-number-ordered list has exactly
                // inListSize entries is returned unchanged.
                for (Container container : containerMapper.getAll()) {
                    List<WorkInstruction> workInstructions = container.getWorkInstructionsByMoveNumber(inContext);
                    if (workInstructions.size() != inListSize) {
                        continue;
                    }
                    inResult.setResultValue(workInstructions);
                    return;
                }

                // find the container with the number of work instructions closest to the requested size
                List<WorkInstruction> result = Collections.emptyList();
                // Second pass keeps the largest list that is non-empty and strictly smaller than
                // inListSize. Example: target 3, containers with 0, 2, 1, 4 instructions; 0 is
                // skipped (not above 0), 2 is kept, 1 is skipped (not above 2), 4 is skipped (not
                // below 3), so result holds 2.
                for (Container container : containerMapper.getAll()) {
                    List<WorkInstruction> workInstructions = container.getWorkInstructionsByMoveNumber(inContext);
                    if (workInstructions.size() <= result.size() || workInstructions.size() >= inListSize) {
                        continue;
                    }
                    result = workInstructions;
                }

                // The target container is taken from the chosen list's first instruction; if no
                // container has between 1 and inListSize-1 instructions, result is still the empty
                // list and get(0) throws.
                Container container = result.get(0).getContainer();
                Long containerKey = Ecn4Util.getKey(container);

                IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
                // Third pass: every work instruction not already on the target container is moved
                // to it and appended, until the list reaches inListSize. In the example above, one
                // move brings the list from 2 to 3.
                for (WorkInstruction workInstruction : workInstructionMapper.getAll()) {
                    // Instructions already on the target are skipped, because they are already
                    // counted in result.
                    if (container.equalsByKey(workInstruction.getContainer())) {
                        continue;
                    }
                    // The move is made by setting the CONTAINER_GKEY field to the target
                    // container's key.
                    DomainModelTestUtil.update(workInstruction,
                            Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey),
                            inContext);

                    // Moved instructions are appended to the list returned by
                    // getWorkInstructionsByMoveNumber, so that list must accept add, and the moved
                    // ones follow the originals.
                    result.add(workInstruction);
                    if (result.size() == inListSize) {
                        inResult.setResultValue(result);
                        return;
                    }
                }
                // Reached only when every work instruction has been visited before the list
                // reached inListSize; the message gives the requested size and the size reached.
                String message = String.format("Cannot build a list with %d work instructions, found only %d",
                        inListSize, result.size());
                throw new IllegalArgumentException(message);
            }
        };
        ActionResult<List<WorkInstruction>> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    @Nullable
    static public IXpsYardModel getYardModel(@NotNull final IEcn4Context inContext) {
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<IXpsYardModel> inResult) {
                // The yard model comes from the storage index manager and is returned as is, hence
                // @Nullable.
                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
                inResult.setResultValue(xpsYardModel);
            }
        };
        ActionResult<IXpsYardModel> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    @Nullable
    public static WorkAssignment getCurrentWorkAssignment(@NotNull final CheNaturalKey inCheNaturalKey,
                                                          @NotNull final IEcn4Context inContext) {

        AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(inContext) {
            @Override
            protected void run(ActionResult<WorkAssignment> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                // The CHE must exist; the JUnit assertion fails inside the action if the natural
                // key matches no CHE.
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                Assert.assertNotNull(che);

                // The current work assignment may be null, which is returned unchanged.
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                inResult.setResultValue(workAssignment);
            }
        };
        ActionResult<WorkAssignment> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @Nullable
    public static List<WorkInstruction> getWorkAssignmentWorkInstructions(
            @NotNull final WorkAssignment inWorkAssignment,
            @NotNull final IEcn4Context inContext) {

        // The handler is built once outside the action with the same context and is captured by
        // run.
        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                // The current version of the given assignment is fetched first, so the
                // instructions come from that version and not from an older instance the caller
                // may hold.
                WorkAssignment workAssignment = workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                inResult.setResultValue(workInstructions);
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Sets one attribute in the shared parameter whose id equals inParametersName. The existing
     * name/value pair for inAttributeName is removed, the new pair is appended, and the parameters
     * cache is reinitialised.
     */
    static public void setSharedParameterValue(@NotNull final IEcn4Context inContext,
                                               @NotNull final String inParametersName,
                                               @NotNull final String inAttributeName,
                                               @Nullable final String inAttributeValue) {
        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
                SharedParameter sharedParameter = sharedParameterHandler.getSharedParameterByFilter(
                        new ISharedParameterFilter() {
                            @Override
                            public boolean accept(@NotNull SharedParameter inCandidate) {
                                return inParametersName.equals(inCandidate.getId());
                            }
                        });

                // The assert is checked only when assertions are enabled; otherwise a missing
                // shared parameter leads to a NullPointerException on the next line.
                assert sharedParameter != null;
                Collection<String> existingParameters = sharedParameter.getParameters();
                // Parameters are stored as name/value pairs: drop the existing pair for this name
                Iterator<String> iterator = existingParameters.iterator();
                while (iterator.hasNext()) {
                    String existingItem = iterator.next();
                    // Only an element equal to the attribute name starts a removal; all other
                    // elements are passed over.
                    if (!existingItem.equals(inAttributeName)) {
                        continue;
                    }
                    iterator.remove();
                    // The value after the name is removed too. If the name is the last element,
                    // only the name goes. Example: [a, 1, b, 2] with b=3 becomes [a, 1], then [a,
                    // 1, b, 3].
                    if (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                    // Breaking after the first match removes only one pair per call.
                    break;
                }
                // The pair is always appended at the end, so a replaced attribute moves to the end
                // of the list.
                existingParameters.add(inAttributeName);
                existingParameters.add(inAttributeValue);

                // The edited collection is written back to the object's _parameters field through
                // Ecn4Util.setValue.
                Ecn4Util.setValue(sharedParameter, "_parameters", existingParameters);

                // The parameters cache is reinitialised so later reads through it include the new
                // value.
                inContext.getEcParametersCache().init();
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }
}
