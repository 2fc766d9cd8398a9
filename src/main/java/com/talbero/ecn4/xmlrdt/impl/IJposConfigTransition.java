package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An {@code IJposConfigTransition} instance makes a transition from one {@link JposConfig JposConfig} instance,
 * in pseudo code: {@code config[1]}, to another one, {@code config[2]}.
 * The implementation of the execute method should produce a {@link JposConfig JposConfig} instance, {@code config[2]},
 * in the first place and attach it to the inOutPayloadView.
 * In order to produce {@code config[2]}, the following inputs should be known:
 * <ul>
 *     <li>
 *         {@code config[1]} is the current JposConfig instance. What needs to be considered when predicting
 *         {@code config[2]} depends on the implementation of
 *         {@link IXmlRdtStateTransition#execute(DomainObjectInbox,
 *                                              com.talbero.ecn4.xmlrdt.states.IXmlRdtState,
 *                                              com.talbero.ecn4.memory.api.IInstructionDispatcher)}
 *         of the different implementations of {@link IXmlRdtStateTransition}. Perhaps the inWIs and outWIs are
 *         the only determining factors?
 *     </li>
 *     <li>
 *         The involved WorkInstructions may come to state LOADED, CLOSED or PUT which will take us
 *         away from {@code config[1]}.
 *         If any WorkInstruction is still ACTIVE, however, then changes made to the
 *         inWIs and outWIs parameters are propagated back to config[2].
 *     </li>
 * </ul>
 * After {@link JposEntryCommand JposEntryCommands} have executed on {@code config[2]}, the difference between
 * {@code config[1]} and {@code config[2]} is known and can be compared to the other information on JposEntries to
 * come to a constructive rearranging of those.
 *
 */
public interface IJposConfigTransition {

    /**
     * See overview documentation of interface.
     *
     * @param inInWIs The WorkInstructions transitioned to this state.
     * @param inOutWIs The WorkInstructions transitioned away from this state.
     * @param inOutPayloadView Provides access to the old {@link JposConfig JposConfig}, the {@link IXmlRdtState
     *                         state} and {@link IXmlRdtPosition position} of the state machine, as well as the two
     *                         parameters above. Said JposConfig should be transitioned from the old to the new
     *                         configuration.
     * @param inEcn4Context the context to operate in
     * @param inLogger the logger to write to
     * @throws com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException
     */
    void execute(@NotNull Collection<WorkInstruction> inInWIs,
                 @NotNull Collection<WorkInstruction> inOutWIs,
                 @NotNull WorkAssignmentPayloadView inOutPayloadView,
                 @NotNull IEcn4Context inEcn4Context,
                 @NotNull Logger inLogger) throws XmlRdtStateTransitionException;
}
