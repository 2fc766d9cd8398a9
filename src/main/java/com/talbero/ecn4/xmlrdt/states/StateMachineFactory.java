/*
 * Builds immutable state-machine factories from XML state-model resources and then creates state
 * machines from them. Each resource is parsed, and its optional filter groups and its transition
 * groups are read; every class name they contain is resolved through the context's extension
 * managers, with reflection used for event generators. After all resources are read, transitions
 * whose from-state is ANY are expanded into one self-transition per concrete from-state. Every
 * machine built by createStateMachine shares the resulting unmodifiable transition and filter
 * lists. Each machine is first initialized by clearing its state context, storing the ecn4
 * context, firing INITIALIZE and then trying ANY, and only after that does it receive its
 * listeners.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.FilterExtensionManager;
import com.talbero.ecn4.extensions.impl.StateExitManager;
import com.talbero.ecn4.extensions.impl.StateTransitionConditionManager;
import com.talbero.ecn4.extensions.impl.StateTransitionEventManager;
import com.talbero.ecn4.extensions.impl.StateTransitionHandlerManager;
import com.talbero.ecn4.extensions.impl.StateTransitionPostEventManager;
import com.talbero.ecn4.extensions.impl.StateTransitionPreEventManager;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener;
import com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.handlers.IStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.post.DefaultPostEvent;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.DefaultPreEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.EmptyStateTransitionEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Create {@link StateMachine} from state model resources. A state model resource is an xml where the nodes define the
 * behaviour of state machine when events occur. <p/> Note: This is the Immutable implementation, which takes as a
 * parameter the list of states, transitions actions, etc.
 */
public final class StateMachineFactory implements IStateMachineFactory
{

	/**
	 * Create an IStateMachineFactory according to a list of resources
	 *
	 * @param inStateModelResources The list of resources that contains a state model.
	 * @param inContext             The ecn4 context.
	 * @return The state machine factory built from the state model resources.
	 */
	public static IStateMachineFactory create(List<URL> inStateModelResources, Ecn4Context inContext) {
		// One push listener is built here and kept by the returned factory, so every state machine
		// that factory creates registers this same listener instance.
		final XmlRdtPushDomainModelListener xmlrdtPushDomainModelListener = new XmlRdtPushDomainModelListener(inContext);
		return createFromResources(inStateModelResources, xmlrdtPushDomainModelListener, inContext);
	}

	/**
	 * Create a {@link StateMachineFactory} from a resource.
	 *
	 * @param inStateModelResources The list of resources that contains a state model.
	 * @param inXmlRdtPushDomainModelListener The listener added to every created state machine.
	 * @return The state machine factory
	 */
	@NotNull
	public static StateMachineFactory createFromResources(@NotNull List<URL> inStateModelResources,
														  XmlRdtPushDomainModelListener inXmlRdtPushDomainModelListener, @NotNull IEcn4Context inContext)
	{
		// These accumulators span all resources, so items from later resources are appended after
		// those from earlier ones, in document order within each resource.
		List<StateTransition> stateTransitions = new ArrayList<StateTransition>();

		List<IMessageFilter> inputFilters = new ArrayList<IMessageFilter>();
		List<IMessageFilter> outputFilters = new ArrayList<IMessageFilter>();

		// The managers are fetched once and reused for every resource and every transition.
		IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
		final IExtensionManager<IStateTransitionPreEvent> preEventExtensionMgr = managerRegistry.getStateTransitionPreEventManager();
		final IExtensionManager<IStateTransitionEvent> eventExtensionMgr = managerRegistry.getStateTransitionEventManager();
		final IExtensionManager<IStateTransitionPostEvent> postEventExtensionMgr = managerRegistry.getStateTransitionPostEventManager();
		final IExtensionManager<IStateExit> stateExitExtensionManager = managerRegistry.getStateExitManager();
		final IExtensionManager<IStateTransitionCondition> conditionExtensionMgr = managerRegistry.getStateTransitionConditionManager();
		final IExtensionManager<IStateTransitionHandler> handlerExtensionMgr = managerRegistry.getStateTransitionHandlerManager();
		final IExtensionManager<IMessageFilter> filterExtensionMgr = managerRegistry.getMessageFilterManager();

		// One builder, pointed at the stateModel.xsd schema location, is created once and reused
		// for every resource in the loop.
		SAXBuilder builder = Ecn4XmlFactory.createBuilder("classpath:/stateModel.xsd");

		for (URL stateModelResource : inStateModelResources) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Creating Statemodel from %s", stateModelResource.getPath()));
			}


			try {
				Document doc = builder.build(stateModelResource);
				// The filters section is optional and is skipped when absent. The transitions
				// element is passed on without a null check, so readAllTransitions needs it to be
				// present.
				Element filters = doc.getRootElement().getChild("filters");
				if (filters != null) {
					readAllFilters(inContext, inputFilters, outputFilters, filterExtensionMgr, filters);
				}
				Element transitions = doc.getRootElement().getChild("transitions");

				readAllTransitions(inContext, stateTransitions, preEventExtensionMgr, eventExtensionMgr, postEventExtensionMgr, stateExitExtensionManager, conditionExtensionMgr, handlerExtensionMgr, transitions);
			}
			catch (Exception e) {
				String message = "Cannot read state model resources";
				LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
				throw new RuntimeException(message, e);
			}

		}
		// Self transitions are derived only after every resource has been read. An ANY transition
		// in one resource therefore expands over the from-states declared in all resources, and
		// the results are appended after the declared transitions.
		List<StateTransition> selfStateTransitions = initializeSelfStateTransitions(stateTransitions);
		stateTransitions.addAll(selfStateTransitions);
		StateMachineFactory stateMachineFactory = create(stateTransitions, inputFilters, outputFilters, inXmlRdtPushDomainModelListener,inContext);
		return stateMachineFactory;

	}

	private static void readAllFilters(@NotNull IEcn4Context inContext, @NotNull List<IMessageFilter> inOutInputFilters, @NotNull List<IMessageFilter> inOutOutputFilters,
									   @NotNull IExtensionManager<IMessageFilter> inFilterExtensionMgr, @NotNull Element inFiltersElement) {

		// The package defaults to the empty string, and a blank package makes
		// createExtensionInstance try only the bare class name.
		String filterPackage = inFiltersElement.getAttributeValue("filterPackage", "");
		List<Element> filterGroupElements = inFiltersElement.getChildren("group");
		for (Element filterGroupElement : filterGroupElements) {
			List<Element> filterElements = filterGroupElement.getChildren("filter");
			for (Element filterElement : filterElements) {
				// Enum.valueOf is case-sensitive and accepts only IN or OUT. Any other text throws
				// IllegalArgumentException, and a missing attribute (null) throws
				// NullPointerException; both surface through the catch in createFromResources.
				FilterType filterType = FilterType.valueOf(filterElement.getAttributeValue("type"));
				String filterClassValue = filterElement.getAttributeValue("handler");
				// A fresh initializer, built from the context, is passed for each filter. A blank
				// handler attribute yields the filter manager's default.
				IMessageFilter filter = createExtensionInstance(filterPackage, filterClassValue, inFilterExtensionMgr, FilterExtensionManager.createInitializer(inContext), inContext);
				switch (filterType) {
					case IN:
						inOutInputFilters.add(filter);
						break;
					case OUT:
						inOutOutputFilters.add(filter);
						break;
				}
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Adding filter %s to state machine",filter.toString()));
				}
			}
		}
	}

	/**
	 * The constant names must match the filter element's type attribute text exactly, because
	 * readAllFilters maps that attribute with valueOf.
	 */
	private enum FilterType {
		IN, OUT
	}

	private static void readAllTransitions(@NotNull IEcn4Context inContext, @NotNull List<StateTransition> inStateTransitions,
										   @NotNull IExtensionManager<IStateTransitionPreEvent> inPreEventExtensionMgr, @NotNull IExtensionManager<IStateTransitionEvent> inEventExtensionMgr,
										   @NotNull IExtensionManager<IStateTransitionPostEvent> inPostEventExtensionMgr, @NotNull IExtensionManager<IStateExit> inStateExitExtensionMgr,
										   @NotNull IExtensionManager<IStateTransitionCondition> inConditionExtensionMgr, @NotNull IExtensionManager<IStateTransitionHandler> inHandlerExtensionMgr,
										   @NotNull Element inTransitionsElement) {
		// Each package attribute defaults to the empty string, so unqualified names are looked up
		// only as written unless the attribute is given.
		String preEventPackage = inTransitionsElement.getAttributeValue("preEventPackage", "");
		String eventPackage = inTransitionsElement.getAttributeValue("eventPackage", "");
		String postEventPackage = inTransitionsElement.getAttributeValue("postEventPackage", "");
		String conditionPackage = inTransitionsElement.getAttributeValue("conditionPackage", "");
		String handlerPackage = inTransitionsElement.getAttributeValue("handlerPackage", "");
		String ecEventPackage = inTransitionsElement.getAttributeValue("ecEventPackage", "");
		String stateExitPackage = inTransitionsElement.getAttributeValue("stateExitPackage", "");

		// Groups only nest transitions; no attribute of a group element is read. All transitions
		// from all groups go into the same list.
		List<Element> groupElements = inTransitionsElement.getChildren("group");
		for (Element groupElement : groupElements) {
			List<Element> transitionElements = groupElement.getChildren("transition");
			for (Element transitionElement : transitionElements) {

				StateTransition stateTransition = readTransition(inPreEventExtensionMgr, inEventExtensionMgr, inPostEventExtensionMgr, inStateExitExtensionMgr,
						inConditionExtensionMgr, inHandlerExtensionMgr, preEventPackage, eventPackage, postEventPackage, inContext, conditionPackage, handlerPackage,
						ecEventPackage, stateExitPackage, transitionElement);
				inStateTransitions.add(stateTransition);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Adding transition %s to state machine", stateTransition.toString()));
				}

			}
		}
	}

	@NotNull
	private static StateTransition readTransition(@NotNull IExtensionManager<IStateTransitionPreEvent> inPreEventExtensionMgr, @NotNull IExtensionManager<IStateTransitionEvent> inEventExtensionMgr,
												  @NotNull IExtensionManager<IStateTransitionPostEvent> inPostEventExtensionMgr, @NotNull IExtensionManager<IStateExit> inOnExitExtensionManager,
												  @NotNull IExtensionManager<IStateTransitionCondition> inConditionExtensionMgr, @NotNull IExtensionManager<IStateTransitionHandler> inHandlerExtensionMgr, @NotNull String inPreEventPackage,
												  @NotNull String inEventPackage, @NotNull String inPostEventPackage, @NotNull IEcn4Context inContext, @NotNull String inConditionPackage, @NotNull String inHandlerPackage,
												  @NotNull String inEcEventPackage, @NotNull String inOnExitPackage, @NotNull Element inTransitionElement) {
		StateId fromId = StateId.get(inTransitionElement.getAttributeValue("from"));
		StateId toId = StateId.get(inTransitionElement.getAttributeValue("to"));
		final String eventIdValue = inTransitionElement.getAttributeValue("on");
		String preEventClassValue = inTransitionElement.getAttributeValue("preevent");
		String eventClassValue = inTransitionElement.getAttributeValue("event");
		String postEventClassValue = inTransitionElement.getAttributeValue("postevent");
		String conditionsAttr = inTransitionElement.getAttributeValue("when");
		String handlerClassValue = inTransitionElement.getAttributeValue("handler");
		String ecEventGeneratorValue = inTransitionElement.getAttributeValue("ecEventGenerator");
		// Only these two optional attributes default to the empty string; the others are null when
		// absent. For onexit, empty means the exit manager's default.
		String ecEventGeneratorArgValue = inTransitionElement.getAttributeValue("ecEventGeneratorArg", "");
		String onExitClassValue = inTransitionElement.getAttributeValue("onexit", "");

		// A transition without an on attribute is keyed by the wildcard event id
		// StateTransitionId.ANY.
		StateTransitionId eventId = eventIdValue == null ? StateTransitionId.ANY : StateTransitionId.get(eventIdValue);

		List<IStateTransitionCondition> conditions;
		if (!StringUtils.isEmpty(conditionsAttr)) {
			// Class names are separated by whitespace. For example, when="A  B" gives two
			// conditions, while a leading space splits to an empty first name, which
			// createExtensionInstance maps to the manager default. Lists.transform returns a lazy
			// view, so the function runs again on every element access rather than once here. An
			// unresolvable name only fails when that element is read.
			final String[] conditionClasses = conditionsAttr.split("\\s+");
			conditions = Lists.transform(Arrays.asList(conditionClasses), new Function<String, IStateTransitionCondition>() {
				@Override
				public IStateTransitionCondition apply(String inConditionClassString)
				{
					return createExtensionInstance(inConditionPackage, inConditionClassString, inConditionExtensionMgr, StateTransitionConditionManager.createInitializer(), inContext);
				}
			});
		}
		else {
			// A missing or empty when attribute gives exactly one DefaultTransitionCondition. It
			// is built directly, not taken from the extension manager.
			conditions = Collections.<IStateTransitionCondition>singletonList(new DefaultTransitionCondition());
		}

		List<IStateTransitionEvent> events;
		if (!StringUtils.isEmpty(eventClassValue)) {
			final String[] eventClasses = eventClassValue.split("\\s+");
			events = Lists.transform(Arrays.asList(eventClasses), new Function<String, IStateTransitionEvent>() {
				@Override
				public IStateTransitionEvent apply(String inEventClassString) {
					return createExtensionInstance(inEventPackage, inEventClassString, inEventExtensionMgr, StateTransitionEventManager.createInitializer(), inContext);
				}
			});
		}
		else {
			// Same lazy whitespace-split pattern as the conditions. With no event attribute, the
			// list holds a single EmptyStateTransitionEvent.
			events = Collections.<IStateTransitionEvent>singletonList(new EmptyStateTransitionEvent());
		}

		List<IStateTransitionPreEvent> preEvents;
		if (!StringUtils.isEmpty(preEventClassValue)) {
			final String[] preEventClasses = preEventClassValue.split("\\s+");
			preEvents = Lists.transform(Arrays.asList(preEventClasses), new Function<String, IStateTransitionPreEvent>() {
				@Override
				public IStateTransitionPreEvent apply(String inPreEventClassString) {
					return createExtensionInstance(inPreEventPackage, inPreEventClassString, inPreEventExtensionMgr, StateTransitionPreEventManager.createInitializer(), inContext);
				}
			});
		}
		else {
			// With no preevent attribute, the list holds a single DefaultPreEvent created
			// directly.
			preEvents = Collections.<IStateTransitionPreEvent>singletonList(new DefaultPreEvent());
		}

		List<IStateTransitionPostEvent> postEvents;
		if (!StringUtils.isEmpty(postEventClassValue)) {
			final String[] postEventClasses = postEventClassValue.split("\\s+");
			postEvents = Lists.transform(Arrays.asList(postEventClasses), new Function<String, IStateTransitionPostEvent>() {
				@Override
				public IStateTransitionPostEvent apply(String inPostEventClassString) {
					return createExtensionInstance(inPostEventPackage, inPostEventClassString, inPostEventExtensionMgr, StateTransitionPostEventManager.createInitializer(), inContext);
				}
			});
		}
		else {
			// With no postevent attribute, the list holds a single DefaultPostEvent created
			// directly.
			postEvents = Collections.<IStateTransitionPostEvent>singletonList(new DefaultPostEvent());
		}

		// Unlike the lists above, the handler is resolved eagerly here. A missing or blank handler
		// attribute yields the handler manager's default.
		IStateTransitionHandler handler = createExtensionInstance(inHandlerPackage, handlerClassValue, inHandlerExtensionMgr, StateTransitionHandlerManager.createInitializer(), inContext);

		// The event generator does not go through an extension manager; it is resolved by class
		// name through reflection.
		IEcEventGenerator ecEventGenerator = createEcEventGeneratorInstance(inEcEventPackage, ecEventGeneratorValue);

		// Because onexit defaults to the empty string, a transition without it gets the exit
		// manager's default instance.
		IStateExit stateExit = createExtensionInstance(inOnExitPackage, onExitClassValue, inOnExitExtensionManager, StateExitManager.createInitializer(), inContext);

		// The generator argument is passed through as raw text, and is the empty string when the
		// attribute is absent.
		StateTransition stateTransition = new StateTransition(fromId, toId, eventId, preEvents, events, postEvents, stateExit, conditions, handler, ecEventGenerator, ecEventGeneratorArgValue);
		return stateTransition;
	}

	@NotNull
	private static <T extends IExtension> T createExtensionInstance(@Nullable String inPackageName, @Nullable String inClassName, @NotNull IExtensionManager<T> inExtensionMgr, @NotNull IExtensionInitializer<T> inExtensionInitializer, @NotNull IEcn4Context inContext)
	{
		// A null or blank name returns the manager default. Otherwise lookups go from the bare
		// name to the qualified name. For example, with name Foo and package a.b, the code tries
		// "Foo" and then "a.b.Foo". If neither resolves, an IllegalArgumentException naming both
		// candidates is thrown.
		if (StringUtils.isBlank(inClassName)) {
			return inExtensionMgr.getDefault(inContext);
		}

		T byName = inExtensionMgr.get(inClassName, inExtensionInitializer, inContext);
		if (byName != null) {
			return byName;
		}

		// The qualified lookup is skipped when no package is configured. The error message still
		// prints the package text, which may then be blank.
		if (StringUtils.isNotBlank(inPackageName)) {
			T byPackageAndName = inExtensionMgr.get(String.format("%s.%s", inPackageName, inClassName), inExtensionInitializer, inContext);
			if (byPackageAndName != null) {
				return byPackageAndName;
			}
		}
		throw new IllegalArgumentException(String.format("extension %s is not available. Looked for %s and %s.%s", inClassName, inClassName, inPackageName, inClassName));
	}

	@NotNull
	private static IEcEventGenerator createEcEventGeneratorInstance(@Nullable String inEcEventPackage, @Nullable String inEcEventGeneratorValue)
	{
		// A blank value, or the text EcEventGenerator in any letter case, selects the built-in
		// generator without reflection.
		if (StringUtils.isBlank(inEcEventGeneratorValue) || "EcEventGenerator".equalsIgnoreCase(inEcEventGeneratorValue)) {
			return new EcEventGenerator();
		}

		IEcEventGenerator ecEventGenerator = createClass(IEcEventGenerator.class, inEcEventPackage, inEcEventGeneratorValue);
		return ecEventGenerator;
	}

	@NotNull
	private static <U> U createClass(@NotNull Class<U> inKlass, @Nullable String inPackageName, @NotNull String inClassName)
	{
		// Empty argument arrays select the no-argument constructor.
		return createClass(inKlass, inPackageName, inClassName, INIT_ARGS_TYPES_EMPTY, INIT_ARGS_EMPTY);
	}

	@NotNull
	private static <U> U createClass(@NotNull Class<U> inKlass, @Nullable String inPackageName, @NotNull String inClassName, @NotNull final Class<?>[] inInitArgsTypes, @NotNull final Object[] inInitArgs)
	{
		try {
			// The name is first tried exactly as written. Any Throwable, not only a missing class,
			// moves on to the fallback below.
			U clazz = Ecn4Util.instanceForName(inKlass, inClassName, inInitArgsTypes, inInitArgs);
			return clazz;
		}
		catch (Throwable classNotFoundEx) {
			// With no package to fall back on, the first failure is wrapped in
			// IllegalArgumentException and rethrown.
			if (StringUtils.isBlank(inPackageName)) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("unable to create instance of class >%s< and package not specified", inClassName));
				}
				throw new IllegalArgumentException(classNotFoundEx.getMessage(), classNotFoundEx);
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("unable to create instance of class >%s<", inClassName), classNotFoundEx);
			}
			String className = String.format("%s.%s", inPackageName, inClassName);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("trying to create instance of class >%s<", className));
			}
			// The package-qualified retry is the last attempt, for example "x.y.MyGen" for package
			// x.y and name MyGen. A failure here propagates from instanceForName as thrown,
			// without being wrapped.
			U clazz = Ecn4Util.instanceForName(inKlass, className, inInitArgsTypes, inInitArgs);
			return clazz;
		}
	}

	/**
	 * Creates the state machine factory from the concrete list of state transitions.
	 *
	 * @param inStateTransitions List of state transitions objects.
	 * @return The state machine factory.
	 */
	@NotNull
	public static StateMachineFactory create(@NotNull List<StateTransition> inStateTransitions, @NotNull IEcn4Context inContext)
	{
		// This public variant builds a factory with no filters and its own new push listener.
		StateMachineFactory stateMachineFactory = new StateMachineFactory(inStateTransitions, Collections.<IMessageFilter>emptyList(), Collections.<IMessageFilter>emptyList(), new XmlRdtPushDomainModelListener(inContext), inContext);
		return stateMachineFactory;
	}

	/**
	 * The overload used by createFromResources keeps the filters read from the XML and the
	 * caller's listener.
	 */
	private static StateMachineFactory create(List<StateTransition> inStateTransitions, List<IMessageFilter> inInputFilters, List<IMessageFilter> inOutputFilters, XmlRdtPushDomainModelListener inXmlRdtPushDomainModelListener, IEcn4Context inContext) {
		return new StateMachineFactory(inStateTransitions, inInputFilters, inOutputFilters, inXmlRdtPushDomainModelListener, inContext);
	}

	private StateMachineFactory(@NotNull List<StateTransition> inStateTransitions, @NotNull List<IMessageFilter> inInputFilters, @NotNull List<IMessageFilter> inOutputFilters, @NotNull XmlRdtPushDomainModelListener inXmlRdtPushDomainModelListener, @NotNull IEcn4Context inContext)
	{
		super();
		_context = inContext;
		// Copying before wrapping means later changes to the caller's lists cannot reach the
		// factory. The resulting unmodifiable lists are handed to every machine.
		_stateTransitions = Collections.unmodifiableList(new ArrayList<StateTransition>(inStateTransitions));
		_inputFilters = Collections.unmodifiableList(new ArrayList<IMessageFilter>(inInputFilters));
		_outputFilters = Collections.unmodifiableList(new ArrayList<IMessageFilter>(inOutputFilters));
		_xmlrdtPushDomainModelListener = inXmlRdtPushDomainModelListener;
	}

	@Override
	@NotNull
	public StateMachine createStateMachine(@NotNull CheNaturalKey inCheId)
	{

		try {
			// Each machine starts in StateId.INITIAL. The initializer below is called from
			// stateMachine.init().
			StateMachine stateMachine = new StateMachine(inCheId, _stateTransitions, _inputFilters, _outputFilters, StateId.INITIAL, new IStateMachineInitializer() {
				@Override
				public void init(@NotNull StateMachine inStateMachine) throws StateMachineException {
					IStateContext stateContext = inStateMachine.getStateContext();
					// Both attribute scopes are cleared so the machine starts with no leftover
					// attributes. The context is stored before any event is handled, so extensions
					// invoked by these events can read it.
					stateContext.clearAttributes();
					stateContext.clearRequestAttributes();
					stateContext.setAttribute(StateAttributeKey.ECN4_CONTEXT, _context);

					// INITIALIZE is handled first through handleEvent. After that the wildcard ANY
					// is attempted through tryHandleEvent.
					inStateMachine.handleEvent(Ecn4StateTransitionIds.INITIALIZE);
					inStateMachine.tryHandleEvent(StateTransitionId.ANY);
				}
			});


			// The two listeners are added only after init() returns, so they are not registered
			// while the initializer's events run.
			stateMachine.init();
			stateMachine.addStateMachineListener(new EcEventListener());
			stateMachine.addStateMachineListener(_xmlrdtPushDomainModelListener);

			return stateMachine;
		}
		catch (StateMachineException sme) {
			String errorMessage = "Cannot initialize state machine";
			LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, sme),sme);
			throw new IllegalStateException(errorMessage, sme);
		}
	}

	/**
	 * Shared by reference into the state context of every machine this factory creates.
	 */
	private final IEcn4Context _context;
	private final XmlRdtPushDomainModelListener _xmlrdtPushDomainModelListener;

	@NotNull
	private static List<StateTransition> initializeSelfStateTransitions(@NotNull List<StateTransition> inStateTransitions)
	{
		List<StateTransition> selfStateTransitions = new LinkedList<StateTransition>();
		// The from-state ANY is looked up by the name ANY. It is a StateId and is distinct from
		// the event wildcard StateTransitionId.ANY.
		final StateId anyStateId = StateId.get("ANY");

		Iterable<StateTransition> selfStateTransitionIterable = Iterables.filter(inStateTransitions, new Predicate<StateTransition>() {
			@Override
			public boolean apply(@NotNull StateTransition inStateTransition)
			{
				return inStateTransition.getFrom().equals(anyStateId);
			}
		});

		for (StateTransition stateTransition : selfStateTransitionIterable) {
			// Each ANY transition is expanded separately, and duplicates are checked only within
			// one expansion. Example: with A->B on x, A->C on y, B->C on z and ANY->X on reset,
			// the result is A->A and B->B, both on reset. C gets nothing because it is never a
			// from-state, and X is ignored. A second ANY transition would add its own A->A and
			// B->B.
			List<StateTransition> newSelfStateTransitions = createNewSelfTransitions(inStateTransitions, stateTransition);
			selfStateTransitions.addAll(newSelfStateTransitions);
		}

		return selfStateTransitions;
	}

	@NotNull
	private static List<StateTransition> createNewSelfTransitions(@NotNull List<StateTransition> inStateTransitions, @NotNull StateTransition inStateTransition)
	{
		List<StateTransition> selfStateTransitions = new LinkedList<StateTransition>();

		final StateTransitionId newStateTransitionId = inStateTransition.getEventId();
		final List<IStateTransitionPreEvent> newPreEvents = inStateTransition.getPreEvent();
		final List<IStateTransitionEvent> newEvents = inStateTransition.getEvent();
		final List<IStateTransitionPostEvent> newPostEvents = inStateTransition.getPostEvent();
		final IStateExit stateExit = inStateTransition.getStateExit();
		final List<IStateTransitionCondition> newCondition = inStateTransition.getStateTransitionCondition();
		final IStateTransitionHandler newHandler = inStateTransition.getStateTransitionHandler();
		final IEcEventGenerator newGenerator = inStateTransition.getEcEventGenerator();
		final String newGeneratorParameter = inStateTransition.getEcEventGeneratorParameter();

		for (final StateTransition stateTransition : inStateTransitions) {
			final StateId anyStateId = StateId.get("ANY");
			final StateId from = stateTransition.getFrom();

			// Other ANY transitions and the source transition itself are never used as templates.
			if (from.equals(anyStateId) || stateTransition.equals(inStateTransition)) {
				continue;
			}

			// This linear scan keeps at most one self transition per distinct from-state, so a
			// state with several outgoing transitions still gets one copy.
			boolean selfTransitionExist = Iterables.any(selfStateTransitions, new Predicate<StateTransition>() {
				@Override
				public boolean apply(@NotNull StateTransition inSelfStateTransition)
				{
					return from.equals(inSelfStateTransition.getFrom());
				}
			});

			if (!selfTransitionExist) {
				// Each copy loops from the from-state back to itself, ignoring the ANY
				// transition's to-state. It reuses that transition's event id and the same
				// extension lists and objects.
				StateTransition newStateTransition = new StateTransition(from, from, newStateTransitionId, newPreEvents, newEvents, newPostEvents, stateExit, newCondition, newHandler, newGenerator, newGeneratorParameter);
				selfStateTransitions.add(newStateTransition);
			}
		}

		return selfStateTransitions;
	}

	/**
	 * The stateMachine input filters list.
	 */
	private final @NotNull List<IMessageFilter> _inputFilters;
	/**
	 * The stateMachine output filters list.
	 */
	private final @NotNull List<IMessageFilter> _outputFilters;
	/**
	 * Holds the declared transitions first, followed by the synthesized self transitions.
	 */
	private final @NotNull List<StateTransition> _stateTransitions;
	private static final Logger LOGGER = Logger.getLogger(StateMachineFactory.class);

	/**
	 * These shared empty arrays select a no-argument constructor in createClass.
	 */
	private static final Object[] INIT_ARGS_EMPTY = new Object[0];
	private static final Class<?>[] INIT_ARGS_TYPES_EMPTY = new Class<?>[0];

}
