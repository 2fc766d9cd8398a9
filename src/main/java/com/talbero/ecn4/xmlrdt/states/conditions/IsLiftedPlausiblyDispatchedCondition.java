/*
 * Accepts a lift as plausibly dispatched, so no confirmation is needed, when the message reports
 * nothing usable and the plan shows the work already under way. It pulls the context and message
 * from the state context request attributes. It then requires, in order, a CHE in the message, a
 * NO_SLOT position report, no CHE id on any position and no payload, using shared condition
 * instances for two of these. Only then does it walk the planned work instructions and return true
 * for one that is dispatched with its execution at CARRY_UNDERWAY. Missing request attributes
 * throw; every other failed check returns false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsLiftedPlausiblyDispatchedCondition extends AbstractLiftStateTransitionCondition {


    @Override
    public boolean doAccept(
      @NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
      @NotNull final XmlRdtPayloadView inReported,
      @NotNull final WorkAssignmentPayloadView inPlanned,
      @NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
      @NotNull final IStateContext inStateContext,
      @NotNull final IEcn4Context inContext,
      @NotNull final StateId inFrom,
      @NotNull final StateId inTo) {


      // The context is taken from the request attributes, not from the inContext argument. A
      // missing attribute is treated as a caller error and thrown rather than answered with false.
      IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
      if(context == null) {
         throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
      }

      XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
      if(message == null) {
         throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
      }

      XmlRdtChe xmlChe = message.getChe();
      CheNaturalKey cheName = message.getCheName();

      // Both the CHE element and its name are needed, because the name tags every later debug
      // line.
      if(xmlChe == null || cheName == null) {
         LOGGER.error("lift message did not contain CHE element");
         return false;
      }
   
      // The reported position must match NO_SLOT
      if(!IS_NO_SLOT_CONDITION.accept(inFrom, inTo, inStateContext)) {
         if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("PDS for %s do not match NO_SLOT", cheName));
         }
         return false;
      } 

      // No reported position may carry a CHE id
      List<XmlRdtPosition> chePositions = message.getChePositions();
      // Any position with a non-empty CHE id rejects the lift. Null and empty ids both count as
      // absent, and an empty position list passes this loop.
      for(XmlRdtPosition position: chePositions) {
         if(position.getCheId() != null && !position.getCheId().isEmpty()) {
            if(LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("PDS for %s have che ID", cheName));
            }
            return false;
         }
      }

      // The report must carry no payload
      if(!IS_NO_PAYLOAD_CONDITION.accept(inFrom, inTo, inStateContext)) {
         if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("PDS for %s have payload", cheName));
         }
         return false;
      }
      
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("lift message did not contain position elements");
      }

      // Plausibly dispatched if a planned job is dispatched and its move stage is carry underway
      Map<XmlRdtJposType, WorkInstruction> plannedPayload = inPlanned.asWIs();
      // These are the planned work instructions keyed by job position. If the plan has none, the
      // lift cannot be matched to dispatched work, so it is logged as an error.
      Collection<WorkInstruction> workInstructions = plannedPayload.values();

      if(workInstructions.isEmpty()) {
         LOGGER.error(String.format("%s has no work instruction", xmlChe.toLogString()));
         return false;
      }
      // Iteration follows the map's order, and the first work instruction that decides the outcome
      // ends the loop, so later ones are not examined.
      for(WorkInstruction workInstruction : workInstructions) {

         WorkExecution workExecution = workInstruction.getWorkExecution();            
         WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

         // A work instruction without an ITV work assignment ends the whole check with false at
         // once, even if a later work instruction would qualify.
         if(itvWorkAssignment == null) {
            if(LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("NULL work assignment for %s", workExecution.toErrorString()));
            }
            return false;
         }

         // A missing CHE on the ITV assignment is only logged; the dispatch test below still runs
         // for this work instruction.
         Che lifedFromItv = itvWorkAssignment.getChe();
         if(lifedFromItv == null) {
            LOGGER.error(String.format("%s has ITV Wa %s with null ITV", workInstruction.toErrorString(), itvWorkAssignment.toErrorString()));
         }

         // Both parts are needed, since dispatched alone or CARRY_UNDERWAY alone does not qualify.
         // Calling equals on the constant also copes with a null move stage.
         if(workInstruction.isDispatched() && WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum())) {
            if(LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("Confirmation is not required because job lifted is plausibly dispatched"));
            }
            return true;
         }
      }
      // No planned work instruction was both dispatched and carrying.
      return false;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger( IsLiftedPlausiblyDispatchedCondition.class );


    /**
     * Static instances shared by every call. Each is invoked with the same from and to states and
     * state context that this condition received.
     */
    static final IsNoPayloadCondition IS_NO_PAYLOAD_CONDITION = new IsNoPayloadCondition();
    static final IsNOSLOTCondition    IS_NO_SLOT_CONDITION    = new IsNOSLOTCondition();

}
