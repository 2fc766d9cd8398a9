/*
 * Drives one che's state machine. It matches incoming transition ids against an immutable list of
 * transitions, runs the first candidate that completes, updates the current state and history, and
 * then notifies listeners with a StateMachineEvent. All state changes go through the per-instance
 * LOCK (in transition, tryHandleEvent, init and setCurrentState), while getCurrentState reads the
 * volatile field without it. The inner StateContext is the shared store passed to transitions and
 * message filters. It holds attributes, request attributes, a bounded transition history, a block
 * lock and the pending exit handler. Input and output filters run outside LOCK and chain an XML
 * element through each filter in list order.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.transitions.PartialStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.transitions.RejectedStateTransitionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateMachine {

    /**
     * This is an instance monitor, so separate machines never contend for it. Java monitors are
     * reentrant, which lets tryHandleEvent call handleEvent, and init call the initializer, while
     * LOCK is already held.
     */
    private final Object LOCK = new Object();

    @NotNull
    private final List<StateTransition> _stateTransitions;

    @NotNull
    private final List<IMessageFilter> _inputFilters;

    @NotNull
    private final List<IMessageFilter> _outputFilters;

    @NotNull
    private final StateId _initialState;

    @NotNull
    private final IStateMachineInitializer _initializer;

    @NotNull
    private final StateContext _stateContext;

    /**
     * Volatile so that readers can see it without LOCK. After construction, every write to it
     * happens under LOCK.
     */
    private volatile StateId _currentState;

    /**
     * Kept duplicate-free by addStateMachineListener, and notified in insertion order.
     */
    @NotNull
    private final List<IStateMachineListener> _listeners;

    /* ------------------------------------------------------------------------ */

    public StateMachine(@NotNull final CheNaturalKey inCheId,
                        @NotNull final List<StateTransition> inStateTransitions,
                        @NotNull final List<IMessageFilter> inInputFilters,
                        @NotNull final List<IMessageFilter> inOutputFilters,
                        @NotNull final StateId inInitialState) {
        // Delegates with NOOP_INITIALIZER, so init only resets the state and records the RESET
        // entry.
        this(inCheId, inStateTransitions, inInputFilters, inOutputFilters, inInitialState, NOOP_INITIALIZER);
    }

    public StateMachine(@NotNull final CheNaturalKey inCheId,
                        @NotNull final List<StateTransition> inStateTransitions,
                        @NotNull final List<IMessageFilter> inInputFilters,
                        @NotNull final List<IMessageFilter> inOutputFilters,
                        @NotNull final StateId inInitialState,
                        @NotNull final IStateMachineInitializer inInitializer ) {

        // Copies the caller's lists before wrapping them, so later changes to the argument lists
        // do not alter this machine, and the getters hand out read-only lists.
        _stateTransitions = Collections.unmodifiableList(new ArrayList<StateTransition>(inStateTransitions));
        _inputFilters = Collections.unmodifiableList(new ArrayList<IMessageFilter>(inInputFilters));
        _outputFilters = Collections.unmodifiableList(new ArrayList<IMessageFilter>(inOutputFilters));

        _initialState = inInitialState;
        _initializer = inInitializer;
        // The context uses the che key only in its block and unblock log lines.
        _stateContext = new StateContext(inCheId);

        // The machine starts in the initial state with no history entry and no initializer call;
        // init adds both.
        _currentState = inInitialState;
        _listeners = new ArrayList<IStateMachineListener>();
    }

    /* ------------------------------------------------------------------------ */

    @NotNull
    public List<IMessageFilter> getInputFilters() {
        return _inputFilters;
    }

    @NotNull
    public List<IMessageFilter> getOutputFilters() {
        return _outputFilters;
    }

    @NotNull
    public List<StateTransition> getStateTransitions() {
        return _stateTransitions;
    }

    @NotNull
    public IStateContext getStateContext() {
        return _stateContext;
    }

    @NotNull
    public StateId getCurrentState() {
        return _currentState;
    }

    /* ------------------------------------------------------------------------ */

    public void init() throws StateMachineException {
        synchronized (LOCK) {
            // The old state is captured before it is overwritten. Without this, the RESET entry
            // would record a transition from the initial state to itself.
            final StateId currentState = _currentState;
            _currentState = _initialState;
            _stateContext.addHistoricalStateTransition(
                new StateTransition(
                    currentState, _currentState, StateTransitionId.RESET, new StandardJobstepEventGenerator(), ""));
            // Called while LOCK is held, so the initializer can drive this machine through
            // handleEvent or setCurrentState without deadlocking. Calling init again adds another
            // RESET entry.
            _initializer.init(this);
        }
    }

    /* ------------------------------------------------------------------------ */


    @Nullable
    StateTransition findTransition(@NotNull final StateTransitionId inEventId) {
        // Returns the first transition in list order that matches the current state and event id.
        // Conditions are not evaluated here.
        for (final StateTransition stateTransition : _stateTransitions) {
            if (matchesEvent(stateTransition, inEventId)) {
                return stateTransition;
            }
        }
        // no transition found
        return null;
    }

    @NotNull
    List<StateTransition> findTransitions(@NotNull final StateTransitionId inEventId) {
        // Keeps list order, which is the order in which transition() tries the candidates. An
        // empty result makes transition() throw.
        final List<StateTransition> matchingTransitions = new ArrayList<StateTransition>();
        for (final StateTransition stateTransition : _stateTransitions) {
            if (matchesEvent(stateTransition, inEventId)) {
                matchingTransitions.add(stateTransition);
            }
        }
        return matchingTransitions;
    }

    private boolean matchesEvent(@NotNull final StateTransition inStateTransition,
                                 @NotNull final StateTransitionId inTransitionId) {

        // The from state must equal the current state exactly, while a transition whose event id
        // is StateTransitionId.ANY matches every incoming id. transition and tryHandleEvent call
        // this under LOCK, so _currentState cannot change between matching and performing.
        final StateId fromState = inStateTransition.getFrom();
        final StateTransitionId transitionId = inStateTransition.getEventId();

        // Condition for transition matching:
        //   (a) From state matches
        //   (b) TransitionId matches, OR is a wildcard (i.e. matches ANY)

        return fromState.equals(_currentState)
            && (StateTransitionId.ANY.equals(transitionId) || transitionId.equals(inTransitionId));

    }

    @NotNull
    public StateMachineEvent handleEvent(@NotNull final StateTransitionId inEventId)
            throws StateMachineException {

        // transition() throws when no candidate matches, and returns null when candidates match
        // but none completes (each skipped by its conditions, rejected, or partial). The null
        // becomes a StateMachineException here. Listeners are notified after LOCK is released,
        // unless the caller already held it.
        final StateMachineEvent stateMachineEvent = transition(inEventId);
        if (stateMachineEvent != null) {
            fireEvent(stateMachineEvent);
            return stateMachineEvent;
        } else {
            throw new StateMachineException(String.format("Cannot find transition that accepts event %s", inEventId));
        }

    }

    @Nullable
    private StateMachineEvent transition(@NotNull final StateTransitionId inEventId )
            throws StateMachineException {

        synchronized (LOCK) {
            final List<StateTransition> transitions  = findTransitions(inEventId);
            if (transitions.isEmpty()) {
                throw new StateMachineException(String.format("Cannot find transition to apply for event %s", inEventId));
            }
            // Candidates are tried in list order, and the first one that completes returns at
            // once, so later matching transitions never run for this event.
            for (final StateTransition transition : transitions) {
                try {
                    // see if conditions are ok
                    final boolean skipTransition = !transition.applyConditions(_stateContext);
                    // A false result from applyConditions skips this candidate, with no change to
                    // state, history or exit handler.
                    if (skipTransition) {
                        continue; // nothing happens and carry on to next transition
                    }
                    // Runs the currently installed exit handler, if any, with this transition's
                    // declared from and to states, before any processing. A true result, which is
                    // also returned when no handler is installed, means this transition's own exit
                    // handler replaces the current one after success.
                    final boolean shouldRemoveExit = _stateContext.processExit(transition.getFrom(), transition.getTo());

                    // process the transition
                    transition.preProcess(_stateContext);
                    // preProcess, perform and postProcess run in that order. The new state is then
                    // taken from getTo(_stateContext) rather than from the plain getTo() passed to
                    // processExit, and the StateMachineEvent carries that value.
                    transition.perform(_stateContext);
                    transition.postProcess(_stateContext);

                    // change current state
                    _currentState = transition.getTo(_stateContext);
                    // Only the fully successful path installs the new exit handler. Partial and
                    // rejected outcomes leave the previous handler in place.
                    if (shouldRemoveExit) {
                        _stateContext.setOnExit(transition.getStateExit());
                    }

                    // cache history of events
                    _stateContext.addHistoricalStateTransition(transition);

                    // Created while LOCK is held, but handed to listeners only after transition()
                    // returns.
                    final StateMachineEvent stateMachineEvent = new StateMachineEvent(this, transition, _currentState);
                    return stateMachineEvent;

                } catch (PartialStateTransitionException exception) {

                    // The guard skips formatting the log message when info logging is disabled.
                    if (STATE_CONTEXT_LOGGER.isInfoEnabled()) {
                        STATE_CONTEXT_LOGGER.info(String.format("Transition from %s to %s on %s threw PartialStateTransitionException %s",
                            transition.getFrom(), transition.getTo(), transition.getEventId(), exception.getMessage()));
                    }

                    // only do post-processing here ...

                    transition.postProcess(_stateContext);
                    // A partial transition still runs postProcess, moves the state and is recorded
                    // in history, but returns no event. The loop then carries on with the
                    // remaining candidates, which were matched against the state before this
                    // change.
                    _currentState = transition.getTo(_stateContext);

                    // cache history of events
                    _stateContext.addHistoricalStateTransition(transition);

                } catch (RejectedStateTransitionException exception) {

                    // Nothing is rolled back. processExit, and any processing steps that ran
                    // before the exception, keep their effects, but state, history and the
                    // installed exit handler are left unchanged, and the next candidate is tried.
                    if (STATE_CONTEXT_LOGGER.isInfoEnabled()) {
                        STATE_CONTEXT_LOGGER.info(String.format("Transition from %s to %s on %s threw RejectedStateTransitionException %s",
                           transition.getFrom(), transition.getTo(), transition.getEventId(), exception.getMessage()));
                    }
                    // we need not do anything here
                }

            }
            // if we get here no transition could be completed
            return null;
        }
    }

    @Nullable
    public StateMachineEvent tryHandleEvent(@NotNull final StateTransitionId inEventId)
            throws StateMachineException {

        // Returns null instead of throwing only when no transition matches the current state and
        // id. That match check ignores conditions, so handleEvent can still throw when every
        // candidate is skipped or fails. LOCK stays held for the whole call, so listeners are
        // notified while it is held.
        synchronized (LOCK) {
            final StateTransition transition = findTransition(inEventId);
            if (transition == null) {
                return null;
            } else {
                return handleEvent(inEventId);
            }
        }
    }

    /* ------------------------------------------------------------------------ */

    public void addStateMachineListener(@NotNull final IStateMachineListener inListener) {
        // contains uses the listener's equals, so a listener equal to one already registered is
        // not added again.
        if (! _listeners.contains(inListener)) {
            _listeners.add(inListener);
        }
    }

    public void removeStateMachineListener(@NotNull final IStateMachineListener inListener) {
        // Removes the first equal entry, and does nothing if there is none.
        _listeners.remove(inListener);
    }

    @NotNull
    public IStateMachineListener[] getStateMachineListeners() {
        // Returns a fresh array, so callers and fireEvent iterate a snapshot that later add or
        // remove calls do not affect.
        final IStateMachineListener[] listeners = _listeners.toArray(new IStateMachineListener[_listeners.size()]);
        return listeners;
    }

    private void fireEvent(@NotNull final StateMachineEvent inEvent) {
        final IStateMachineListener[] listeners = getStateMachineListeners();
        // Listeners run in registration order on the calling thread. An exception from one
        // listener stops the rest and propagates out of handleEvent after the state has already
        // changed.
        for (final IStateMachineListener listener : listeners) {
            listener.stateChanged(inEvent);
        }
    }

    /* ------------------------------------------------------------------------ */

    public void setCurrentState(@NotNull final StateId inStateId) {
        // Jumps straight to inStateId, with no conditions, exit handler, history entry or listener
        // notification.
        synchronized (LOCK) {
            _currentState = inStateId;
        }
    }

    /* ------------------------------------------------------------------------ */

    @NotNull
    public Element handleInputFilters(@NotNull final Element inXmlRdtMessage)
            throws StateMachineException {
        // Each filter receives the previous filter's output, so order matters. With no filters,
        // the input element is returned unchanged. This runs without LOCK.
        Element currFiltered = inXmlRdtMessage;
        for (final IMessageFilter filter : _inputFilters) {
            currFiltered = filter.filter(currFiltered, _stateContext);
        }
        return currFiltered;
    }

    @NotNull
    public Element handleOutputFilters(@NotNull final Element inXmlRdtMessage)
            throws StateMachineException {
        // Same chaining as handleInputFilters, applied over the output filter list.
        Element currFiltered = inXmlRdtMessage;
        for (final IMessageFilter filter : _outputFilters) {
            currFiltered = filter.filter(currFiltered, _stateContext);
        }
        return currFiltered;
    }

    /* ------------------------------------------------------------------------ */

    /* ------------------------------------------------------------------------ */

    //  S t a t e C o n t e x t

    /* ------------------------------------------------------------------------ */

    private final class StateContext implements IStateContext {

        /**
         * Volatile because setAttributes and clearAttributes swap in a new map instead of clearing
         * this one, so readers see either the old map or the new one.
         */
        @NotNull
        private volatile Map<StateAttributeKey, Object> _attributes = new ConcurrentHashMap<StateAttributeKey, Object>();

        /**
         * Replaced wholesale in the same way as _attributes, by setRequestAttributes and
         * clearRequestAttributes.
         */
        @NotNull
        private volatile Map<StateRequestAttributeKey, Object> _requestAttributes = new ConcurrentHashMap<StateRequestAttributeKey, Object>();

        /**
         * Oldest entries are at the front, which is where addHistoricalStateTransition trims from.
         */
        @GuardedBy("LOCK_TRANSITION_HISTORY")
        @NotNull
        private final LinkedList<StateTransition> _stateTransitionHistory;

        @NotNull
        private final CheNaturalKey _cheNaturalKey;

        /**
         * A fair lock that backs block and unblock, so waiting threads acquire it in arrival
         * order. It is separate from the machine's LOCK.
         */
        @NotNull
        private final ReentrantLock _blockLock = new ReentrantLock(true);

        private final Object LOCK_TRANSITION_HISTORY = new Object();

        /**
         * Trimming happens before each add, and only when the size exceeds this value, so the
         * history levels off at 101 entries. At 100 entries nothing is removed and the add makes
         * 101; at 101, one entry is removed and one added.
         */
        private static final int MAX_HISTORY_SIZE = 100;

        /**
         * The exit handler installed by the last fully successful transition, which processExit
         * reads at the start of the next transition.
         */
        private IStateExit _stateExit;

        private StateContext(@NotNull final CheNaturalKey inCheId) {
            _stateTransitionHistory = new LinkedList<StateTransition>();
            _cheNaturalKey = inCheId;
        }

        @Override
        @NotNull
        public StateId getCurrentState() {
            // Delegates to the outer machine, so the context reports the live volatile state.
            return StateMachine.this.getCurrentState();
        }

        @Override
        @NotNull
        public List<StateId> getStateHistory() {
            // Lists the from state of every recorded transition, plus the target of the last one:
            // A→B then B→C gives [A, B, C]. That last target comes from getTo with this context at
            // call time. States set through setCurrentState do not appear here.
            synchronized (LOCK_TRANSITION_HISTORY) {
                if (_stateTransitionHistory.isEmpty()) {
                    return Collections.emptyList();
                }

                final List<StateId> stateHistory = new ArrayList<StateId>();
                for (final StateTransition stateTransition : _stateTransitionHistory) {
                    final StateId fromState = stateTransition.getFrom();
                    stateHistory.add(fromState);
                }
                final StateTransition lastStateTransition =
                    _stateTransitionHistory.get(_stateTransitionHistory.size() - 1);
                final StateId currentState = lastStateTransition.getTo(StateMachine.this._stateContext);
                stateHistory.add(currentState);
                return stateHistory;
            }
        }

        @Override
        @NotNull
        public List<StateTransition> getStateTransitionHistory() {
            synchronized (LOCK_TRANSITION_HISTORY) {
                // Returns a read-only view of the live list, not a copy, so it reflects later
                // additions and trimming. The lock covers only the creation of the view.
                return Collections.unmodifiableList(_stateTransitionHistory);
            }
        }

        private void addHistoricalStateTransition(@NotNull final StateTransition inStateTransition) {
            synchronized (LOCK_TRANSITION_HISTORY) {
                final int currentHistorySize = _stateTransitionHistory.size();
                if (currentHistorySize > 0 && currentHistorySize > MAX_HISTORY_SIZE) {
                    _stateTransitionHistory.removeFirst();
                }
                _stateTransitionHistory.addLast(inStateTransition);
            }
        }

        // ---------- attributes

        @Override
        @Nullable
        public <T> T getAttribute(@NotNull final StateAttributeKey inKey) {
            // This cast is unchecked, so a caller expecting the wrong type gets a
            // ClassCastException at its own assignment, not here.
            @SuppressWarnings("unchecked")
            final T value = (T) _attributes.get(inKey);
            return value;
        }

        @Override
        @NotNull
        public <T> T getAttribute(@NotNull final StateAttributeKey inKey,
                                  @NotNull final T inDefault) {
            @SuppressWarnings("unchecked")
            final T value = (T) _attributes.get(inKey);
            // A stored value always wins. Null values are never stored, so inDefault is returned
            // only when the key is absent.
            return value == null ? inDefault : value;
        }

        @Override
        @Nullable
        public <T> T clearAttribute(@NotNull final StateAttributeKey inKey) {
            @SuppressWarnings("unchecked")
            final T previousAttributeValue = (T)_attributes.remove(inKey);
            return previousAttributeValue;
        }

        @Override
        public void setAttribute(@NotNull final StateAttributeKey inKey,
                                 @Nullable final Object inValue) {
            // ConcurrentHashMap rejects null, so a null inValue removes the attribute instead.
            if (inValue == null) {
                _attributes.remove(inKey);
            } else {
                _attributes.put(inKey, inValue);
            }
        }

        @Override
        @NotNull
        public Map<StateAttributeKey, Object> getAttributes() {
            // A Guava immutable copy, so later changes to the context do not show in it.
            return ImmutableMap.copyOf(_attributes);
        }

        @Override
        public void setAttributes(@NotNull final Map<StateAttributeKey, Object> inAttributes) {
            // The new map copies inAttributes and replaces the old map. A null key or value in the
            // argument makes the ConcurrentHashMap copy throw NullPointerException.
            _attributes = new ConcurrentHashMap<StateAttributeKey, Object>(inAttributes);
        }

        @Override
        public Map<StateAttributeKey, Object> clearAttributes() {
            // Takes a snapshot first, then swaps in an empty map, and returns the snapshot.
            Map<StateAttributeKey, Object> previousAttributes = getAttributes();
            _attributes = new ConcurrentHashMap<StateAttributeKey, Object>();
            return previousAttributes;
        }

        @Override
        @Nullable
        public <T> T getRequestAttribute(@NotNull final StateRequestAttributeKey inKey) {
            @SuppressWarnings("unchecked")
            final T value = (T) _requestAttributes.get(inKey);
            return value;
        }

        @Override
        public void setRequestAttribute(@NotNull final StateRequestAttributeKey inKey,
                                        @Nullable final Object inValue) {
            // Same null-means-remove rule as setAttribute.
            if (inValue == null) {
                _requestAttributes.remove(inKey);
            } else {
                _requestAttributes.put(inKey, inValue);
            }
        }

        @Override
        @NotNull
        public Map<StateRequestAttributeKey, Object> getRequestAttributes() {
            return ImmutableMap.copyOf(_requestAttributes);
        }

        @Override
        public void setRequestAttributes(@NotNull Map<StateRequestAttributeKey, Object> inRequestAttributes) {
            _requestAttributes = new ConcurrentHashMap<StateRequestAttributeKey, Object>(inRequestAttributes);
        }

        @Override
        @Nullable
        public <T> T clearRequestAttribute(@NotNull StateRequestAttributeKey inKey) {
            @SuppressWarnings("unchecked")
            final T previousValue = (T) _requestAttributes.remove(inKey);
            return previousValue;
        }

        @Override
        public Map<StateRequestAttributeKey, Object> clearRequestAttributes() {
            Map<StateRequestAttributeKey, Object> previousRequestAttributes = getRequestAttributes();
            _requestAttributes = new ConcurrentHashMap<StateRequestAttributeKey, Object>();
            return previousRequestAttributes;
        }

        @Override
        public void block() {
            // Waits until the lock is free. The lock is reentrant, so the same thread may block
            // again, and then needs a matching number of unblock calls.
            _blockLock.lock();
            if (STATE_CONTEXT_LOGGER.isInfoEnabled()) {
                STATE_CONTEXT_LOGGER.info(String.format("Blocked state context for che %s lock %s", _cheNaturalKey, _blockLock.toString()));
            }
        }

        @Override
        public void unblock() {
            // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread
            // does not hold the lock, so unblock must run on the thread that called block.
            _blockLock.unlock();
            if (STATE_CONTEXT_LOGGER.isInfoEnabled()) {
                STATE_CONTEXT_LOGGER.info(String.format("Unblocked state context for che %s lock %s", _cheNaturalKey, _blockLock.toString()));
            }

        }

        @Override
        public boolean isBlocked() {
            // True while any thread holds the lock, not only the caller.
            return _blockLock.isLocked();
        }

        @Override
        public boolean processExit(StateId inFrom, StateId inTo) throws StateMachineException {
            // With no handler this returns true, so the first successful transition installs its
            // exit handler.
            if (_stateExit != null) {
                return _stateExit.process(inFrom, inTo, this);
            }
            return true;
        }

        @Override
        public void setOnExit(IStateExit inStateExit) {
            // Also called by transition() after a success. Passing null clears the handler.
            _stateExit = inStateExit;
        }
    }

    /* ------------------------------------------------------------------------ */

    private static final IStateMachineInitializer NOOP_INITIALIZER = new IStateMachineInitializer() {
        // Does nothing, so the five-argument constructor gets an init that only resets state.
        @Override
        public void init(@NotNull final StateMachine inStateMachine) { }
    };

    private static final Logger STATE_CONTEXT_LOGGER = Logger.getLogger(StateMachine.class);

    /* ------------------------------------------------------------------------ */

} // end class
