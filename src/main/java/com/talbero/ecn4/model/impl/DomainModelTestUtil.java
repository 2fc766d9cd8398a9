/*
 * Static helpers for tests that seed, change and watch domain objects in the in-memory model of an
 * IEcn4Context. Creation paths build an XpsObject, either from a value map or from an existing
 * object of the same class plus a new key, and end in addToMapper. addToMapper turns it into a
 * domain object with a TaskQueue, then processes the queue and adds the object to the bundle's
 * mapper inside one write action. Update paths rebuild the object's full value map, overlay the
 * requested changes and push them through the factory and mapper the same way. Further helpers
 * replay data-source events into listeners, and LatchedEventListener lets a test block until given
 * objects change.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.DomainModelDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.datasource.impl.DataSourceEvent;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IPointOfWork;
import com.talbero.ecn4.model.api.IWorkQueue;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomainModelTestUtil {
	/**
	 * Only static methods are offered, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private DomainModelTestUtil() {
	}

	/**
	 * Changes one attribute of the Che found by its natural key, using the default ECN4 updater of
	 * the natural-key update below.
	 */
	public static void updateCheAttr(@NotNull final CheNaturalKey inNaturalKey,
									 @NotNull final MetafieldId inMetafieldId,
									 @Nullable final Object inValue,
									 @NotNull final IEcn4Context inContext) {
		update(inNaturalKey, Collections.singletonMap(inMetafieldId, inValue), inContext);
	}

	public static void createNewCheZone(@NotNull final IEcn4Context inContext) {
		// Uses only the built-in defaults of the overload below, since an empty override map
		// replaces nothing.
		createNewCheZone(Collections.emptyMap(), inContext);
	}

	/**
	 * Builds a default value map, then lays the caller's values over it with putAll, so any key
	 * the caller passes wins. For example, passing SEL_BLOCK "B1" replaces "AG" and keeps every
	 * other default. G_KEY is fixed at 1L unless overridden, so two calls that do not override it
	 * produce objects with the same gkey.
	 */
	public static void createNewCheZone(@NotNull final Map<MetafieldId, ?> inValues,
										@NotNull final IEcn4Context inContext) {
		Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
		values.put(XpsObjectSharedBizMetafield.G_KEY, 1L);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
		values.put(XpsObjectSharedBizMetafield.P_KEY, -1L);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		values.put(CheZoneBizMetafield.CHE_ID, 50L);
		values.put(CheZoneBizMetafield.SEL_BLOCK, "AG");
		values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 332L);
		// The selection rows run from 332 to 329 while the ORD rows below run from 329 to 332;
		// columns use 3 to 6 in both.
		values.put(CheZoneBizMetafield.SEL_LAST_ROW, 329L);
		values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 3L);
		values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 6L);
		values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 329L);
		values.put(CheZoneBizMetafield.ORD_LAST_ROW, 332L);
		values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 3L);
		values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 6L);
		values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 0L);
		values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 0L);
		values.putAll(inValues);


		// The object is added with the CACHE updater, unlike the update helpers, which default to
		// ECN4.
		addToMapper(values, CheZone.class, Updater.CACHE, inContext);
	}

	/**
	 * Fills in only the shared header fields, CHE_ID and SEL_BLOCK, then overlays inValues.
	 * Because putAll runs last, a SEL_BLOCK inside inValues overrides inZone.
	 */
	public static void createNewCheZoneHeap(@NotNull final Map<MetafieldId, ?> inValues,
											@NotNull final String inZone,
											@NotNull final IEcn4Context inContext) {
		Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
		values.put(XpsObjectSharedBizMetafield.G_KEY, 1L);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
		values.put(XpsObjectSharedBizMetafield.P_KEY, -1L);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		values.put(CheZoneBizMetafield.CHE_ID, 50L);
		values.put(CheZoneBizMetafield.SEL_BLOCK, inZone);
		values.putAll(inValues);

		addToMapper(values, CheZone.class, Updater.CACHE, inContext);
	}

	/**
	 * Single-instruction form; wraps the key holder in a one-element list and delegates.
	 */
	@NotNull
	public static WorkAssignment createWorkAssignment(@NotNull final CheNaturalKey inCheNaturalKey,
													  @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
													  @NotNull final IEcn4Context inContext) {
		final WorkAssignment workAssignment = createWorkAssignment(inCheNaturalKey,
				Arrays.asList(inWorkInstructionIKeyHolder),
				inContext);
		return workAssignment;
	}

	/**
	 * Two-instruction form; the order of the list follows the argument order.
	 */
	@NotNull
	public static WorkAssignment createWorkAssignment(@NotNull final CheNaturalKey inCheNaturalKey,
													  @NotNull final IKeyHolder<WorkInstruction> inWiKeyHolder1,
													  @NotNull final IKeyHolder<WorkInstruction> inWiKeyHolder2,
													  @NotNull final IEcn4Context inContext) {
		final WorkAssignment workAssignment = createWorkAssignment(inCheNaturalKey,
				Arrays.asList(inWiKeyHolder1, inWiKeyHolder2),
				inContext);
		return workAssignment;
	}

	/**
	 * Resolves the Che and the active work instructions inside a write action and hands them to
	 * WorkAssignmentHandler. The returned assignment is either new or an existing one that was
	 * appended to.
	 */
	@NotNull
	public static WorkAssignment createWorkAssignment(@NotNull final CheNaturalKey inCheNaturalKey,
													  @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders,
													  @NotNull final IEcn4Context inContext) {
		AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(inContext) {

			@Override
			protected void run(final ActionResult<WorkAssignment> inResult) {
				final CheHandler cheHandler = new CheHandler(inContext);
				final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
				// Fails the test when no Che matches the natural key, before any assignment work
				// starts.
				Assert.assertNotNull(che);

				final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
				List<WorkInstruction> workInstructions = workInstructionHandler.getActiveWorkInstructions(inWorkInstructionKeyHolders);
				// The counts must match, so any key holder that does not resolve to an active
				// instruction fails the test. For example, three holders with only two active
				// instructions give an assertion error here.
				Assert.assertEquals(inWorkInstructionKeyHolders.size(), workInstructions.size());

				final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
				final WorkAssignment workAssignment = workAssignmentHandler.createOrAppendExistingWorkAssignment(che,
						workInstructions, null);
				inResult.setResultValue(workAssignment);
			}

		};
		ActionResult<WorkAssignment> actionResult = action.execute();
		// Any failure recorded while the action ran is surfaced here, before the result value is
		// read.
		actionResult.throwExceptionIfExists();
		WorkAssignment workAssignment = actionResult.getResultValue();
		// This check only runs when the JVM has assertions enabled with -ea; otherwise the value
		// is returned unchecked.
		assert workAssignment != null;
		return workAssignment;
	}

	/**
	 * Requires that no WorkInstruction with inNewKey exists yet. The new instruction is built from
	 * the first existing WorkInstruction, the new key and the adjusted change map, and is added
	 * with the CACHE updater.
	 */
	@NotNull
	public static WorkInstruction createNewWorkInstruction(@NotNull final IEcn4Context inContext,
														   final long inNewKey,
														   @NotNull final Map<MetafieldId, Object> inChangedValues) {
		Assert.assertNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inNewKey, inContext));

		final IBundle<WorkInstruction> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
		Assert.assertNotNull(bundle);
		IDomainObjectFactory<WorkInstruction> factory = bundle.getFactory();
		WorkInstruction initialWorkInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);

		// Copies the caller's map so the gkey adjustments below never alter it.
		final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>(inChangedValues);
		// A container gkey and a TBD gkey are kept exclusive: whichever the caller sets, the other
		// is forced to 0L. If both are given, CONTAINER_GKEY wins and TBD_GKEY becomes 0L.
		if (changedValues.containsKey(WorkInstructionBizMetafield.CONTAINER_GKEY)) {
			changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, 0L);
		} else if (changedValues.containsKey(WorkInstructionBizMetafield.TBD_GKEY)) {
			changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
		}

		XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewXpsObject(initialWorkInstruction, factory, inNewKey, changedValues);
		WorkInstruction domainObject = addToMapper(newXpsWorkInstruction, bundle, Updater.CACHE, inContext);
		return domainObject;
	}

	/**
	 * Idempotent by key: an object already stored under inNewKey is returned untouched, so
	 * repeated calls do not add duplicates.
	 */
	@NotNull
	public static <T extends IDomainObject> T createNewDomainObjectIfNotExist(@NotNull final IEcn4Context inContext,
																		  final long inNewKey, Class<T> inClass) {
		final T existingObject = DomainObjectHandlerTestUtil.getDomainObjectByKey(inClass, inNewKey, inContext);
		if (existingObject != null) {
			return existingObject;
		}

		// getBundle already throws when no bundle exists, so the assertion after it cannot fail
		// for a null bundle.
		final IBundle<T> bundle = getBundle(inContext, inClass);
		Assert.assertNotNull(bundle);
		IDomainObjectFactory<T> factory = bundle.getFactory();
		// The first existing object of the class is passed, together with the new key, to
		// XpsObjectTestUtil.createNewXpsObject; no other values are changed in this overload.
		final T initialWorkExecution = DomainObjectHandlerTestUtil.getFirstDomainObject(inClass, inContext);
		final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewXpsObject(initialWorkExecution, factory, inNewKey);
		final T domainObject = addToMapper(newXpsWorkExecution, bundle, Updater.CACHE, inContext);
		return domainObject;
	}

	/**
	 * Same as the overload above, but also passes inChangedValues to createNewXpsObject. When the
	 * key already exists, the changes are ignored and the existing object is returned as it is.
	 */
	@NotNull
	public static <T extends IDomainObject> T createNewDomainObjectIfNotExist(@NotNull final IEcn4Context inContext,
																		  final long inNewKey, Class<T> inClass,
																		  @NotNull Map<MetafieldId, Object> inChangedValues) {
		final T existingObject = DomainObjectHandlerTestUtil.getDomainObjectByKey(inClass, inNewKey, inContext);
		if (existingObject != null) {
			return existingObject;
		}

		final IBundle<T> bundle = getBundle(inContext, inClass);
		Assert.assertNotNull(bundle);
		IDomainObjectFactory<T> factory = bundle.getFactory();
		final T initialWorkExecution = DomainObjectHandlerTestUtil.getFirstDomainObject(inClass, inContext);
		final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewXpsObject(initialWorkExecution, factory, inNewKey, inChangedValues);
		final T domainObject = addToMapper(newXpsWorkExecution, bundle, Updater.CACHE, inContext);
		return domainObject;
	}

	/**
	 * Unlike createNewDomainObjectIfNotExist, this fails the test if the key is already taken
	 * rather than returning the existing object.
	 */
	@NotNull
	public static WorkExecution createNewWorkExecution(@NotNull final IEcn4Context inContext, final long inNewKey) {
		Assert.assertNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, inNewKey, inContext));

		final IBundle<WorkExecution> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
		Assert.assertNotNull(bundle);
		IDomainObjectFactory<WorkExecution> factory = bundle.getFactory();
		WorkExecution initialWorkExecution = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkExecution.class, inContext);
		XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewXpsObject(initialWorkExecution, factory, inNewKey);
		WorkExecution domainObject = addToMapper(newXpsWorkExecution, bundle, Updater.CACHE, inContext);
		return domainObject;
	}

	/**
	 * Fails when the key exists. The first stored ContainerPosition, the new key and the changed
	 * values form the new object, which is added with the CACHE updater.
	 */
	public static ContainerPosition createNewContainerPosition(@NotNull final IEcn4Context inContext,
															   final long inNewKey,
															   @NotNull final Map<MetafieldId, ?> inChangedValues) {
		Assert.assertNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(ContainerPosition.class, inNewKey, inContext));

		final IBundle<ContainerPosition> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
		Assert.assertNotNull(bundle);
		IDomainObjectFactory<ContainerPosition> factory = bundle.getFactory();
		ContainerPosition initialContainerPosition = DomainObjectHandlerTestUtil.getFirstDomainObject(ContainerPosition.class, inContext);
		XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewXpsObject(initialContainerPosition, factory, inNewKey, inChangedValues);
		ContainerPosition domainObject = addToMapper(newXpsContainerPosition, bundle, Updater.CACHE, inContext);
		return domainObject;
	}

	/**
	 * Same pattern as createNewContainerPosition, for Container.
	 */
	public static Container createNewContainer(@NotNull final IEcn4Context inContext,
											   final long inNewKey,
											   @NotNull final Map<MetafieldId, ?> inChangedValues) {
		Assert.assertNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(Container.class, inNewKey, inContext));

		final IBundle<Container> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(Container.class);
		Assert.assertNotNull(bundle);
		IDomainObjectFactory<Container> factory = bundle.getFactory();
		Container initialContainer = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inContext);
		XpsObject newXpsContainer = XpsObjectTestUtil.createNewXpsObject(initialContainer, factory, inNewKey, inChangedValues);
		Container domainObject = addToMapper(newXpsContainer, bundle, Updater.CACHE, inContext);
		return domainObject;
	}


	/**
	 * Stores the kind as its enum ordinal widened to a long. For example, the third constant is
	 * stored as 2L. The casts give the singleton map an Object value of type Long.
	 */
	public static void convertCheKind(@NotNull final CheNaturalKey inNaturalKey,
									  @NotNull final CheKind inKind,
									  @NotNull final IEcn4Context inContext) {
		update(inNaturalKey, Collections.singletonMap(CheBizMetafield.CHE_KIND, (Object) (long) inKind.ordinal()), inContext);
	}

	/**
	 * Moves the container to inLocSlot with the ECN4 updater and returns the slot it held before.
	 */
	public static String updateContainerPosition(@NotNull final ContainerNaturalKey inContainerNaturalKey,
												 @Nullable final String inLocSlot,
												 @NotNull final IEcn4Context inContext) {
		return updateContainerPosition(inContainerNaturalKey, inLocSlot, Updater.ECN4, inContext);
	}

	public static String updateContainerPosition(@NotNull final ContainerNaturalKey inContainerNaturalKey,
												 @Nullable final String inLocSlot,
												 @NotNull final Updater inUpdater,
												 @NotNull final IEcn4Context inContext) {
		return updateContainerPosition(inContainerNaturalKey, inLocSlot, null, inUpdater, inContext);
	}

	/**
	 * The old slot is read before the update, so the returned value is the previous position.
	 * LOC_SLOT is always put, even when null, so a null argument writes null over the current
	 * slot. LOC_TYPE is only put when given, so the current type is otherwise kept by the
	 * full-value update.
	 */
	public static String updateContainerPosition(@NotNull final ContainerNaturalKey inContainerNaturalKey,
												 @Nullable final String inLocSlot,
												 @Nullable final Character inLocType,
												 @NotNull final Updater inUpdater,
												 @NotNull final IEcn4Context inContext) {

		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		Assert.assertNotNull(container);

		String locSlot = container.getLocSlot();

		Map<MetafieldId, Object> newPositionValues = new HashMap<MetafieldId, Object>();
		newPositionValues.put(ContainerPositionBizMetafield.LOC_SLOT, inLocSlot);
		if (inLocType != null) {
			newPositionValues.put(ContainerPositionBizMetafield.LOC_TYPE, inLocType);
		}

		update(container.getContainerPosition(), newPositionValues, inUpdater, inContext);

		return locSlot;
	}

	/**
	 * Applies an arbitrary value map to the container's position with the ECN4 updater.
	 */
	public static void updateContainerPosition(@NotNull final ContainerNaturalKey inContainerNaturalKey,
											   @NotNull final Map<MetafieldId, ?> inValues,
											   @NotNull final IEcn4Context inContext) {
		updateContainerPosition(inContainerNaturalKey, inValues, Updater.ECN4, inContext);
	}

	/**
	 * Looks up the container by natural key and applies inValues to its ContainerPosition, not to
	 * the container itself.
	 */
	public static void updateContainerPosition(@NotNull final ContainerNaturalKey inContainerNaturalKey,
											   @NotNull final Map<MetafieldId, ?> inValues,
											   @NotNull final Updater inUpdater,
											   @NotNull final IEcn4Context inContext) {
		final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		Assert.assertNotNull(container);

		update(container.getContainerPosition(), inValues, inUpdater, inContext);
	}

	/**
	 * The natural-key forms default to the ECN4 updater.
	 */
	public static <T extends IDomainObject> T update(@NotNull final AbstractNaturalKey<T> inNaturalKey,
													 @NotNull final Map<MetafieldId, ?> inValues,
													 @NotNull final IEcn4Context inContext) {
		return update(inNaturalKey, inValues, Updater.ECN4, inContext);
	}

	/**
	 * Resolves the object by natural key, fails the test when it is missing, applies the values
	 * and returns the same instance.
	 */
	public static <T extends IDomainObject> T update(@NotNull final AbstractNaturalKey<T> inNaturalKey,
													 @NotNull final Map<MetafieldId, ?> inValues,
													 @NotNull final Updater inUpdater,
													 @NotNull final IEcn4Context inContext) {
		T domainObject = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
		Assert.assertNotNull(domainObject);

		update(domainObject, inValues, inUpdater, inContext);

		return domainObject;
	}

	/**
	 * Work instructions are looked up by IKeyHolder key instead of by natural key; the updater
	 * defaults to ECN4.
	 */
	public static WorkInstruction update(@NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
										 @NotNull final Map<MetafieldId, ?> inValues,
										 @NotNull final IEcn4Context inContext) {
		return update(inKeyHolder, inValues, Updater.ECN4, inContext);
	}

	public static WorkInstruction update(@NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
										 @NotNull final Map<MetafieldId, ?> inValues,
										 @NotNull final Updater inUpdater,
										 @NotNull final IEcn4Context inContext) {
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
		Assert.assertNotNull(workInstruction);
		update(workInstruction, inValues, inUpdater, inContext);
		return workInstruction;
	}

	/**
	 * Updates an object already in hand with the ECN4 updater.
	 */
	public static <U extends IDomainObject> void update(@NotNull final U inDomainObject,
														@NotNull final Map<MetafieldId, ?> inUpdateValue,
														@NotNull final IEcn4Context inContext) {
		update(inDomainObject, inUpdateValue, Updater.ECN4, inContext);
	}

	/**
	 * Values are rebuilt in full from the object's current state, with the updates laid over them.
	 * Fields not named in inUpdateValue therefore keep their current values rather than being
	 * cleared. The factory queues its follow-up work on a fresh TaskQueue, and the write action
	 * processes that queue before telling the mapper, so the mapper sees the object after every
	 * queued task has run.
	 */
	public static <U extends IDomainObject> void update(@NotNull final U inDomainObject,
														@NotNull final Map<MetafieldId, ?> inUpdateValue,
														@NotNull final Updater inUpdater,
														@NotNull final IEcn4Context inContext) {
		// The runtime class of the object picks the bundle; getBundle throws
		// IllegalArgumentException when none is registered.
		final IBundle<U> bundle = getBundle(inContext, (Class<U>) inDomainObject.getClass());
		final IDomainObjectFactory<U> factory = bundle.getFactory();
		final Map<MetafieldId, Object> values = factory.createValues(factory.asXpsObject(inDomainObject));
		values.putAll(inUpdateValue);

		final ITaskQueue taskQueue = new TaskQueue(inContext);
		factory.updateDomainObject(inDomainObject, factory.createXpsObject(values), taskQueue);
		final IDomainObjectMapper<U> mapper = bundle.getMapper(inContext);
		AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) {
				taskQueue.process();
				mapper.update(inDomainObject, inUpdater);
			}
		};
		final ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

	/**
	 * Sets one EC parameter in the shared-parameter entry found by EC_PARAMETERS_FILTER.
	 * Parameters are stored as a flat list of literal and value pairs.
	 */
	public static <U extends IDomainObject> void updateEcParameter(@NotNull final EcParameter inEcParameter,
																   @NotNull final String inValue,
																   @NotNull final IEcn4Context inContext) {
		final IBundle<U> bundle = getBundle(inContext, (Class<U>) SharedParameter.class);
		final ITaskQueue taskQueue = new TaskQueue(inContext);
		final IDomainObjectMapper<U> mapper = bundle.getMapper(inContext);

		final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) throws NoSuchFieldException, IllegalAccessException {
				SharedParameter ecParameterEntry = inContext.getSharedParameterMapper().getFirstByFilter(SharedParameterHandler.EC_PARAMETERS_FILTER);
				assert ecParameterEntry != null;
				List<String> parameters = (List) ecParameterEntry.getParameters();
				// The value sits right after its literal. For a list ["A","1","B","2"] and literal
				// "B", index is 2, so position 3 is overwritten. An absent literal appends the
				// literal and its value as a new pair.
				int index = parameters.indexOf(inEcParameter.getLiteral());
				if (index == -1) {
					parameters.addAll(Arrays.asList(inEcParameter.getLiteral(), inValue));
				} else {
					parameters.set(index + 1, inValue);
				}

				// The list is written back into the private _parameters field of
				// AbstractSharedParameter by reflection, and the field's accessibility is reset
				// afterwards. NoSuchFieldException and IllegalAccessException are declared on run.
				Field paramsField = AbstractSharedParameter.class.getDeclaredField("_parameters");
				paramsField.setAccessible(true);
				paramsField.set(ecParameterEntry, parameters);
				paramsField.setAccessible(false);

				taskQueue.process();
				// The mapper is told of the change with the CACHE updater, inside the same write
				// action.
				mapper.update((U) ecParameterEntry, Updater.CACHE);
			}
		};
		final ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

	/**
	 * Marks the instruction's work execution COMPLETE inside a write action. It then calls
	 * ManualJobCompletionListener directly with an UPDATE event carrying the CACHE updater,
	 * instead of waiting for that event to arrive through a mapper.
	 */
	public static void assertCompleteWorkInstruction(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
													 @NotNull final IEcn4Context inContext) throws Exception {

		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				inWorkInstructionKeyHolder.getKey(),
				inContext);
		Assert.assertNotNull(workInstruction);

		final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) {
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
				ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
				manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
			}
		};

		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

	/**
	 * Map form: the bundle for inClass builds an XpsObject from the values, then the XpsObject
	 * form below does the rest.
	 */
	@NotNull
	public static <T extends IDomainObject> T addToMapper(@NotNull final Map<MetafieldId, ?> inValues,
														  @NotNull final Class<T> inClass,
														  @NotNull final Updater inUpdater,
														  @NotNull IEcn4Context inContext) {
		final IBundle<T> bundle = getBundle(inContext, inClass);
		XpsObject xpsObject = bundle.getFactory().createXpsObject(inValues);
		T domainObject = addToMapper(xpsObject, bundle, inUpdater, inContext);
		return domainObject;
	}

	/**
	 * Creating the domain object may queue tasks. Those tasks run inside the write action, just
	 * before the object is added to the mapper, so the add sees a fully set-up object. The object
	 * is returned only after any action failure has been rethrown.
	 */
	@NotNull
	public static <T extends IDomainObject> T addToMapper(@NotNull final XpsObject inXpsObject,
														  @NotNull final IBundle<T> inBundle,
														  @NotNull final Updater inUpdater,
														  @NotNull IEcn4Context inContext) {
		final ITaskQueue taskQueue = new TaskQueue(inContext);
		final T domainObject = inBundle.getFactory().createDomainObject(inXpsObject, taskQueue);


		AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				taskQueue.process();
				inBundle.getMapper(inContext).add(domainObject, inUpdater);
			}
		};
		action.execute().throwExceptionIfExists();
		return domainObject;
	}

	/**
	 * Fetches the mapper for a class through getBundle, so an unknown class throws instead of
	 * returning null.
	 */
	@NotNull
	public static <U extends IDomainObject> IDomainObjectMapper<U> getMapper(@NotNull final IEcn4Context inContext,
																			 @NotNull final Class<U> inClass) {
		IBundle<U> bundle = getBundle(inContext, inClass);
		IDomainObjectMapper<U> mapper = bundle.getMapper(inContext);
		return mapper;
	}

	/**
	 * Throws IllegalArgumentException when no bundle is registered for the class, so callers never
	 * receive null.
	 */
	@NotNull
	public static <U extends IDomainObject> IBundle<U> getBundle(@NotNull final IEcn4Context mContext,
																 @NotNull final Class<U> inClass) {
		IBundle<U> bundle = mContext.getBundleManager().getBundleByDomainObjectClass(inClass);
		if (bundle == null) {
			throw new IllegalArgumentException("Cannot find bundle for domain object class >" + inClass + "<");
		}
		return bundle;
	}

	/**
	 * Replays an insert into the listener inside a write action. The event carries the object's
	 * cache key, no old value and the new object.
	 */
	public static void insert(@NotNull final XpsObject inNewXpsObject,
							  @NotNull final DomainModelDataSourceListener inListener,
							  @NotNull final IEcn4Context inContext) {
		AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				inListener.handleInsert(new DataSourceEvent(EventKind.insert, inNewXpsObject.getCacheKey(), null, inNewXpsObject));
			}
		};
		ActionResult<Void> actionResult = writeAction.execute();
		actionResult.throwExceptionIfExists();

	}

	/**
	 * Dispatches a delete event whose old side is the object's meta() and whose new side is null.
	 */
	public static void delete(@NotNull final XpsObject inNewXpsObject,
							  @NotNull final IDataSourceEventListener inDomainModelListener,
							  @NotNull final IEcn4Context inContext) {
		AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				final DataSourceEvent dataSourceEvent = new DataSourceEvent(EventKind.delete, inNewXpsObject.getCacheKey(), inNewXpsObject.meta(), null);
				dataSourceEvent.dispatch(inDomainModelListener);
			}
		};
		ActionResult<Void> actionResult = writeAction.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Dispatches an update event that carries both the object's meta() and the object itself.
	 */
	public static void update(@NotNull final XpsObject inNewXpsObject,
							  @NotNull final IDataSourceEventListener inDomainModelListener,
							  @NotNull final IEcn4Context inContext) {
		AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				final DataSourceEvent dataSourceEvent = new DataSourceEvent(EventKind.update, inNewXpsObject.getCacheKey(), inNewXpsObject.meta(), inNewXpsObject);
				dataSourceEvent.dispatch(inDomainModelListener);
			}
		};
		ActionResult<Void> actionResult = writeAction.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Unlike getBundle, this returns null for a class with no bundle instead of throwing.
	 */
	@Nullable
	public static <T extends IDomainObject> XpsObject toXpsObject(@NotNull final T inDomainObject,
																  @NotNull final IEcn4Context inContext) {
		IBundle<T> bundle = inContext.getBundleManager().getBundleByDomainObjectClass((Class<T>) inDomainObject.getClass());
		if (bundle == null) {
			return null;
		}
		IDomainObjectFactory<T> domainObjectFactory = bundle.getFactory();
		return domainObjectFactory.asXpsObject(inDomainObject);
	}

	/**
	 * Lets a test wait until a list of objects, identified by gkey and P_KEY, each trigger an
	 * event of an expected type on one mapper. Gates are consumed strictly in list order. attach
	 * must be called before the events fire, and a test normally waits on getLatch.
	 */
	public static class LatchedEventListener implements IDomainModelEventListener {

		/**
		 * Gates still awaited; the head of the list is the only one an event can match.
		 */
		private final List<XpsObject> _gates;

		/**
		 * Counts down once per matched gate and reaches zero once every gate has matched.
		 */
		private final CountDownLatch _latch;

		private final IDomainObjectMapper<? extends IDomainObject> _objectMapper;

		private final Set<DomainModelEvent.DomainModelEventType> _expectedEvent;

		/**
		 * Single-gate convenience form.
		 */
		public LatchedEventListener(@NotNull final XpsObject inGate,
									@NotNull final Set<DomainModelEvent.DomainModelEventType> inExpectEvents,
									@NotNull final IEcn4Context inContext) {
			this(Collections.singletonList(inGate), inExpectEvents, inContext);
		}

		public LatchedEventListener(@NotNull final List<XpsObject> inGates,
									@NotNull final Set<DomainModelEvent.DomainModelEventType> inExpectEvents,
									@NotNull final IEcn4Context inContext) {
			// An empty list would give a latch of zero that is already open, so it is rejected.
			if (inGates.isEmpty()) {
				throw new IllegalArgumentException("There must be at least one object to wait for");
			}

			_gates = new ArrayList<XpsObject>(inGates);
			_latch = new CountDownLatch(_gates.size());

			// The mapper comes from the first gate's table id, so every gate is only observed
			// through that one mapper.
			IBundle<? extends IDomainObject> bundle = inContext.getBundleManager().getBundleByTableId(inGates.get(0).getTableId());
			if (bundle == null) {
				throw new IllegalArgumentException("Unknown table id");
			}

			_objectMapper = bundle.getMapper(inContext);
			// EnumSet.copyOf throws IllegalArgumentException for an empty set that is not itself
			// an EnumSet.
			_expectedEvent = EnumSet.copyOf(inExpectEvents);
		}

		@Override
		public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
			// Reads the gkey and P_KEY from the event source to compare with the head gate.
			final Long gKey = (Long) inEvent.getSource().getValue(XpsObjectSharedBizMetafield.G_KEY);
			final Long pKey = (Long) inEvent.getSource().getValue(XpsObjectSharedBizMetafield.P_KEY);
			// Only the head gate can match. With gates A then B, an event for B arriving first is
			// ignored; after A matches, B has to fire again before the latch reaches zero. Events
			// of other types are ignored.
			if (_expectedEvent.contains(inEvent.getType())
					&& !_gates.isEmpty()
					&& Long.valueOf(_gates.get(0).getSparcsKey()).equals(pKey)
					&& Long.valueOf(_gates.get(0).getGkey()).equals(gKey)) {
				_gates.remove(0);
				_latch.countDown();
			}
		}

		@NotNull
		public CountDownLatch getLatch() {
			return _latch;
		}

		/**
		 * Registers this listener on the mapper chosen in the constructor; detach removes it
		 * again.
		 */
		@Override
		public void attach() {
			_objectMapper.addDomainModelListener(this);
		}

		@Override
		public void detach() {
			_objectMapper.removeDomainModelListener(this);
		}

		@Override
		@NotNull
		public String describe() {
			return "waits for do change";
		}
	}

	/**
	 * Reads all work shifts in a read action and takes the first whose owner point of work matches
	 * inPointOfWork by key. It sets that shift's START_TIME to now and DURATION to 3600L, then
	 * points the work queue's FIRST_RELATED_SHIFT at the shift key. If no shift matches, nothing
	 * changes.
	 */
	public static void createCurrentWorkShift(@NotNull final IPointOfWork inPointOfWork,
											  @NotNull final IWorkQueue inWorkQueue,
											  @NotNull final IEcn4Context inContext) {
		final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};

		ActionResult<List<WorkShift>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		List<WorkShift> workShifts = actionResult.getResultValue();
		if (workShifts != null) {
			for (WorkShift shift : workShifts) {
				if (inPointOfWork.equalsByKey(shift.getOwnerPow())) {
					Date now = new Date();
					// The start time and duration are applied in two separate update calls, each
					// running its own write action.
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
					if (inWorkQueue != null) {
						DomainModelTestUtil.update(inWorkQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
					}
					// Stops after the first matching shift, so at most one shift is changed.
					return;
				}
			}
		}
	}


}
