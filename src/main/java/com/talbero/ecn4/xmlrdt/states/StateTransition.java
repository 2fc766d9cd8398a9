/*
 * Describes one edge of the state machine: a source and a target state, the event that triggers
 * the edge, and the conditions that must all hold before it is taken. It also carries the lists of
 * pre-events, events and post-events that the single handler runs in three phases. preProcess,
 * perform and postProcess each walk their own list in order, while applyConditions evaluates the
 * condition list. The shorter constructors fill in default conditions, handler, events and exit,
 * then hand everything to the full constructor. The target can be the special PREVIOUS or ANY id;
 * getTo(IStateContext) resolves these against the context's transition history.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.exit.DefaultStateExit;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.handlers.DefaultStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.handlers.IStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.post.DefaultPostEvent;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.DefaultPreEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.EmptyStateTransitionEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class StateTransition {

    /**
     * Shortest form: one DefaultTransitionCondition and a DefaultStateTransitionHandler, then the
     * defaults of the seven-argument form for the events and the exit.
     */
    public StateTransition(@NotNull final StateId inFrom,
                           @NotNull final StateId inTo,
                           @NotNull final StateTransitionId inEventId,
                           @NotNull final IEcEventGenerator inEcEventGenerator,
                           @NotNull final String inEcEventGeneratorParameter) {
        this(inFrom, inTo, inEventId,
             Collections.<IStateTransitionCondition>singletonList(new DefaultTransitionCondition()),
             new DefaultStateTransitionHandler(), inEcEventGenerator, inEcEventGeneratorParameter);
    }

    /**
     * Fills in one DefaultPreEvent, one EmptyStateTransitionEvent, one DefaultPostEvent and a
     * DefaultStateExit.
     */
    public StateTransition(@NotNull final StateId inFrom,
                           @NotNull final StateId inTo,
                           @NotNull final StateTransitionId inEventId,
                           @NotNull final List<IStateTransitionCondition> inTransitionCondition,
                           @NotNull final IStateTransitionHandler inHandler,
                           @NotNull final IEcEventGenerator inEcEventGenerator,
                           @NotNull final String inEcEventGeneratorParameter) {
        this(inFrom, inTo, inEventId,
             Lists.<IStateTransitionPreEvent>newArrayList(new DefaultPreEvent()),
             Lists.<IStateTransitionEvent>newArrayList(new EmptyStateTransitionEvent()),
             Lists.<IStateTransitionPostEvent>newArrayList(new DefaultPostEvent()),
             new DefaultStateExit(),
             inTransitionCondition, inHandler,
             inEcEventGenerator, inEcEventGeneratorParameter);
    }

    public StateTransition(@NotNull final StateId inFrom,
                           @NotNull final StateId inTo,
                           @NotNull final StateTransitionId inEventId,
                           @NotNull final List<IStateTransitionPreEvent> inPreEvents,
                           @NotNull final List<IStateTransitionEvent> inEvents,
                           @NotNull final List<IStateTransitionPostEvent> inPostEvents,
                           @NotNull final IStateExit inStateExit,
                           @NotNull final List<IStateTransitionCondition> inTransitionCondition,
                           @NotNull final IStateTransitionHandler inHandler,
                           @NotNull final IEcEventGenerator inEcEventGenerator,
                           @NotNull final String inEcEventGeneratorParameter) {
        _from = inFrom;
        _to = inTo;
        _eventId = inEventId;
        // These lists and the condition list below are copied into new ArrayLists, so later
        // changes to the caller's lists do not reach this transition. The getters, however, return
        // these internal lists themselves.
        _preEvents = new ArrayList<>(inPreEvents);
        _events = new ArrayList<>(inEvents);
        _postEvents = new ArrayList<>(inPostEvents);
        _stateExit = inStateExit;
        _stateTransitionCondition = new ArrayList<>(inTransitionCondition);
        _stateTransitionHandler = inHandler;
        _ecEventGenerator = inEcEventGenerator;
        _ecEventGeneratorParameter = inEcEventGeneratorParameter;
    }

    @NotNull
    public StateId getFrom() {
        return _from;
    }

    @NotNull
    public StateId getTo() {
        return _to;
    }

    @NotNull
    public StateId getTo(@NotNull final IStateContext inIStateContext) {
        // A PREVIOUS target walks the history from newest to oldest and returns the source of the
        // first real move. Example: the history is A->B on x, B->B on y, then B->C on ANY. The
        // last entry is skipped for its ANY event and the middle one because it is a
        // self-transition, so A is returned.
        if (StateId.PREVIOUS.equals(_to)) {
            final List<StateTransition> transitionHistory = inIStateContext.getStateTransitionHistory();
            final ListIterator<StateTransition> iterator = transitionHistory.listIterator(transitionHistory.size());
            while (iterator.hasPrevious()) {
                final StateTransition stateTransition = iterator.previous();
                // skip self-transitions and transitions on the "any" event
                if (!stateTransition.getFrom().equals(stateTransition.getTo())
                        && !StateTransitionId.ANY.equals(stateTransition.getEventId())) {
                    return stateTransition.getFrom();
                }
            }
        }
        // An ANY target resolves to the source state, so the machine stays where it is. A PREVIOUS
        // target with no qualifying history entry also passes through here and ends by returning
        // _to unchanged.
        if (StateId.ANY.equals(_to)) {
            return _from;
        }
        return _to;
    }

    @NotNull
    public StateTransitionId getEventId() {
        return _eventId;
    }

    @NotNull
    public List<IStateTransitionPreEvent> getPreEvent() {
        return _preEvents;
    }

    @NotNull
    public List<IStateTransitionEvent> getEvent() {
        return _events;
    }

    @NotNull
    public List<IStateTransitionPostEvent> getPostEvent() {
        return _postEvents;
    }


    @NotNull
    public List<IStateTransitionCondition> getStateTransitionCondition() {
        return _stateTransitionCondition;
    }


    @NotNull
    public IStateTransitionHandler getStateTransitionHandler() {
        return _stateTransitionHandler;
    }

    @NotNull
    public IEcEventGenerator getEcEventGenerator() {
        return _ecEventGenerator;
    }

    @NotNull
    public String getEcEventGeneratorParameter() {
        return _ecEventGeneratorParameter;
    }

    @NotNull
    public IStateExit getStateExit() {
        return _stateExit;
    }

    public void preProcess(@NotNull final IStateContext inContext)
            throws StateMachineException {
        // Pre-events run in list order. A StateMachineException from the handler ends the loop and
        // reaches the caller, so the remaining pre-events are skipped. The handler gets the
        // declared target from getTo(), not one resolved through getTo(IStateContext).
        for (final IStateTransitionPreEvent preEvent : _preEvents) {
            _stateTransitionHandler.preProcess(preEvent, getFrom(), getTo(), inContext);
        }
    }

    public void perform(@NotNull final IStateContext inContext)
            throws StateMachineException {
        // Same order and failure rule as preProcess: the first StateMachineException stops the
        // remaining events and propagates.
        for (final IStateTransitionEvent event : _events) {
            _stateTransitionHandler.perform(event, getFrom(), getTo(), inContext);
        }
    }

    public void postProcess(@NotNull final IStateContext inContext) {
        for (final IStateTransitionPostEvent postEvent : _postEvents) {
            // Unlike the other two phases, a failure here never reaches the caller. Any Throwable
            // is logged, and the break then skips every post-event after the one that failed.
            try {
                _stateTransitionHandler.postProcess(postEvent, getFrom(), getTo(), inContext);
            } catch (final Throwable anyException) {
                final String errMessage =
                        String.format("Error processing transition postProcess >%s<", postEvent.toLogString());
                LOGGER.error(errMessage, anyException);
                break;
            }
        }
    }

    public boolean applyConditions(@NotNull final IStateContext inContext) {
        // Every condition must accept the transition. Iterables.all stops at the first false, and
        // it returns true for an empty list, so a transition built with no conditions always
        // applies.
        return Iterables.all(_stateTransitionCondition, new Predicate<IStateTransitionCondition>() {
            @Override
            public boolean apply(IStateTransitionCondition inCondition) {
                return inCondition.applyCondition(getFrom(), getTo(), inContext);
            }
        });
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("from", _from);
        builder.append("to", _to);
        builder.append("eventId", _eventId);
        return builder.toString();
    }


    public String toLogString() {
        // Produces text of the form from="A" to="B" on="x", built from the ids' names; toString is
        // used instead for ToStringBuilder output.
        return String.format("from=\"%s\" to=\"%s\" on=\"%s\"", _from.getName(), _to.getName(), _eventId.getName());
    }

    public void createECEvent(@NotNull final IStateContext inContext) {
        // Passes the stored parameter unchanged to the generator; no other method in this class
        // calls it.
        _ecEventGenerator.createEcEvent(_ecEventGeneratorParameter, inContext);
    }

    private static final Logger LOGGER = Logger.getLogger(StateTransition.class);

    @NotNull
    private final StateId _from;

    @NotNull
    private final StateId _to;

    @NotNull
    private final StateTransitionId _eventId;

    @NotNull
    private final List<IStateTransitionPreEvent> _preEvents;

    @NotNull
    private final List<IStateTransitionEvent> _events;

    @NotNull
    private final List<IStateTransitionPostEvent> _postEvents;

    /**
     * Only stored and returned by getStateExit; no method in this class uses it.
     */
    @NotNull
    private final IStateExit _stateExit;

    @NotNull
    private final List<IStateTransitionCondition> _stateTransitionCondition;

    @NotNull
    private final IStateTransitionHandler _stateTransitionHandler;

    @NotNull
    private final IEcEventGenerator _ecEventGenerator;

    @NotNull
    private final String _ecEventGeneratorParameter;

}
