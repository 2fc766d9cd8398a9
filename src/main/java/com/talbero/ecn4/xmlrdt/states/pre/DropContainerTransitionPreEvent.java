/*
 * Checks a drop event before its transition by confirming that the message's CHE resolves to a
 * known CHE. preProcess reads the CONTEXT and MESSAGE request attributes and the XML CHE, then
 * calls createDropEcEvent. That method runs a read action which looks up the CHE and its current
 * work assignment. It collects the distinct units of the assignment's work instructions and
 * returns copies of the CHE and the units as a pair. When the CHE cannot be found, an
 * IllegalArgumentException is thrown once the action has finished.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Pre-event for a drop ec event: checks that the CHE of the message resolves to a known CHE.
 */
public class DropContainerTransitionPreEvent extends AbstractPreEvent {

    /**
     * Each check throws IllegalArgumentException as soon as a value is missing, in this order:
     * context, message, XML CHE. inFrom and inTo are not read.
     */
    @Override
    public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {

        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State drop context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State drop context does not have a valid MESSAGE attribute");
        }

        XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("State drop context message does not have a valid XML-CHE attribute");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(getName() + " processing: " + message.toString());
        }

        createDropEcEvent(xmlRdtChe, context);
    }

    /**
     * Apart from logging, the only effect the caller sees is the IllegalArgumentException when the
     * CHE is unknown. A CHE with no assignment or no units passes.
     */
    private void createDropEcEvent(@NotNull final XmlRdtChe inXmlRdtChe, @NotNull final IEcn4Context inContext) {

        // Read the CHE and the distinct units of its current work assignment in a read transaction.
        AbstractAction<DoubleValue<Che, List<IUnit>>> readAction =
                new AbstractReadAction<DoubleValue<Che,List<IUnit>>>(inContext) {
            @Override
            protected void run(ActionResult<DoubleValue<Che,List<IUnit>>> inResult) {
                CheHandler handler = new CheHandler(inContext);
                Che che = handler.getCheByNaturalKey(inXmlRdtChe.getCheId());
                // Inside the read action an unknown CHE is not thrown. Instead the result holds a
                // null CHE and an empty list, and the check after execute turns that null into the
                // IllegalArgumentException.
                if (che == null) {
                    LOGGER.error(String.format("Could not find %s", inXmlRdtChe.getCheId()));
                    inResult.setResultValue(new DoubleValue<Che,List<IUnit>>(null, Collections.<IUnit>emptyList()));
                    return;
                }

                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                // With no current assignment the CHE is still returned, with an empty unit list,
                // so this case counts as a valid CHE rather than a failure.
                if (workAssignment == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has null work instruction", che.toLogString()));
                    }
                    inResult.setResultValue(new DoubleValue<Che,List<IUnit>>(DomainObjectHandler.replicate(che, 0),
                            Collections.<IUnit>emptyList()));
                    return;
                }
                List<IUnit> units = new ArrayList<IUnit>();
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                for (WorkInstruction workInstruction : workInstructions) {
                    IUnit unit = workInstruction.getUnit();
                    // A work instruction without a unit is logged as invalid and skipped, so it
                    // neither fails the action nor adds an entry.
                    if (unit == null) {
                        LOGGER.error(String.format("%s is invalid as it points to a null unit", workInstruction.toLogString()));
                        continue;
                    }
                    // Duplicates are removed by a linear scan using equalsByKeyUnit, keeping the
                    // first occurrence in instruction order. For example, instructions pointing to
                    // units A, A and B give the list [A, B].
                    boolean addEntry = true;
                    for (IUnit existingUnit : units) {
                        if (existingUnit.equalsByKeyUnit(unit)) {
                            addEntry = false;
                            break;
                        }
                    }
                    if (addEntry) {
                        units.add(unit);
                    }
                }
                inResult.setResultValue(new DoubleValue<Che,List<IUnit>>(
                        DomainObjectHandler.replicate(che, 0),
                        DomainObjectHandler.replicate(units, 0)));
            }
        };

        ActionResult<DoubleValue<Che,List<IUnit>>> readActionResult = readAction.execute();
        // Any failure recorded by the read action is rethrown here, before the result value is
        // read.
        readActionResult.throwExceptionIfExists();
        DoubleValue<Che,List<IUnit>> resultValue = readActionResult.getResultValue();
        // The assert only runs when assertions are enabled. Without it, a null result would fail
        // on the next line instead.
        assert resultValue != null;
        Che che  = resultValue.getFirst();
        if (che == null) {
            throw new IllegalArgumentException("State drop context XML-CHE attribute does not resolve to a valid CHE");
        }
    }


    //-------------------------------
    // private static final members
    //-------------------------------
    private static final Logger LOGGER = Logger.getLogger(DropContainerTransitionPreEvent.class);
}
