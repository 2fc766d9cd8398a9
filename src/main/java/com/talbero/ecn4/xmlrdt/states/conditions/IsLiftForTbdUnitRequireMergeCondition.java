package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  This condition will have to handle two different layout situations
 *   A. Single stack picked (Jib and Header):
 *       a. 1 Container lifted against 2 planned twins (requires merge*)
 *       b. 1 Container lifted against 1 planned single (no overhaul*)
 *   B. Twin stack picked (Headers only, spreaders overhauled) (requires merge*)
 *       a. 2 Containers lifted against 2 planned twins
 *       b. 1 Container lifted against 1 planned single
 *
 *   Condition for enabling transition from pickTBDUnit to createTBDUnit state:
 *   Lifted payload has no more than work instructions planned AND
 *   Lifted payload is a TBD unit for reported payload (done) AND
 *   Lifted payload is not in planned payload
 */
public class IsLiftForTbdUnitRequireMergeCondition extends AbstractLiftStateTransitionCondition {
   /**
    * Returns true only when the planned units include TBD units, the lifted containers match them
    * or need detwinning, and the lift is good for a TBD unit. On success the TBD unit keys are
    * stored in the state context as a side effect.
    */
   @Override
   public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                           @NotNull XmlRdtPayloadView inReported,
                           @NotNull WorkAssignmentPayloadView inPlanned,
                           @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                           @NotNull IStateContext inStateContext,
                           @NotNull IEcn4Context inContext,
                           @NotNull StateId inFrom,
                           @NotNull StateId inTo) {

      //  If there are no planned work instructions, then no merge is required
      final ImmutableMap<XmlRdtJposType,IUnit> plannedContainerMap = inPlanned.asUnits();
      // With nothing planned there is no TBD unit to merge against, so the transition is refused
      // before any other check.
      if (plannedContainerMap.isEmpty()) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Lift does not require merge because there is no planned WIs %s", inLiftedWIKeys.toString()));
         }
         return false;
      }


      //  If the lift has more containers than planned,
      //  then no merge is required
      final ImmutableMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> reportedContainerMap = inReported.asUnitKeys();
      // Lifting more containers than planned, for example 2 lifted against 1 planned, cannot be
      // merged into the planned TBD units.
      if (reportedContainerMap.size() > plannedContainerMap.size()) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Lift does not require merge, more containers lifted %s than planned %s.", inLiftedWIKeys.toString(), inLiftedVsPlannedDiff));
         }
         return false;
      }

      // This check may set a user message through isPlannedContainer, so it runs before the
      // good-lift check and can reject the lift even when that check would pass.
      if (!isLiftedContainersValidForTbds(inReported, inPlanned, inContext)) {
         return false;
      }

      // if the lift is bad, then no merge is required
      final boolean isGoodLift = IS_LIFT_GOOD_FOR_TBD_UNIT.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
      if (!isGoodLift) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Lift is not good for a TBD unit %s %s", IS_LIFT_GOOD_FOR_TBD_UNIT.toLogString(), inLiftedWIKeys.toString()));
         }
         return false;
      }

      //  At this point, we have good lift, but does it need merge?

      // store the tbd unit keys for the next state
      final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
      // The message is needed only to reach the CHE, but a missing message or CHE name is treated
      // as a broken state context and thrown, not answered with false.
      if (message == null) {
         throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
      }
      final CheNaturalKey cheName = message.getCheName();
      if (cheName == null) {
         throw new IllegalArgumentException("CHE Name missing from MESSAGE");
      }

      final XmlRdtChe xmlChe = message.getChe();
      assert(xmlChe != null);

      //find all tbdUnitKeys and send it over to another state
      List<TbdUnitNaturalKey> tbdUnitNaturalKeys = new ArrayList<TbdUnitNaturalKey>();
      // Only non-container planned units are collected; the cast assumes every non-container
      // planned unit has a TbdUnitNaturalKey.
      for (final IUnit unit : plannedContainerMap.values()) {
         if (!unit.isAContainer()) {
            tbdUnitNaturalKeys.add((TbdUnitNaturalKey) unit.getNaturalKey());
         }
      }
      // The next state reads these keys; the list is stored only when the method returns true.
      inStateContext.setAttribute(StateAttributeKey.TBD_UNIT_KEYS, tbdUnitNaturalKeys);

      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug(String.format("Detected a lift against a TBD unit %s", inLiftedWIKeys.toString()));
      }
      return true;
   }

   /**
    * Pairs reported containers with planned TBD units by list position: the first container with
    * the first TBD unit, and so on. Order comes from the map iteration order of each view.
    */
   private boolean isLiftedContainersValidForTbds(@NotNull XmlRdtPayloadView inReported,
                                                  @NotNull WorkAssignmentPayloadView inPlanned,
                                                  @NotNull IEcn4Context inContext) {

      //get all containerKeys for the Reported units
      final List<Container> containers = new ArrayList<Container>();
      for (IUnit unit : inReported.asUnits().values()) {
         if (unit.isAContainer()) {
            containers.add((Container) unit);
         }
      }

      //get all tbdUnits for the planned units
      final List<TbdUnit> tbdUnits = new ArrayList<TbdUnit>();
      for (IUnit unit : inPlanned.asUnits().values()) {
         if (!unit.isAContainer()) {
            tbdUnits.add((TbdUnit) unit);
         }
      }

      //if tbd units are not created .. return false
      if (tbdUnits.isEmpty()) {
         // With no TBD unit planned there is nothing to merge, so the lift is invalid for this
         // path.
         return false;
      }
      // A lifted container that already has a next work instruction blocks the merge, and a user
      // message has already been set.
      if (isPlannedContainer(inReported.getCheName(), tbdUnits, containers, inContext)) {
         return false;
      }

      //validate container at the same index against the tbdunit
      int containerIndex = -1;
      for (TbdUnit tbdUnit : tbdUnits) {
         containerIndex++;
         // More TBD units than lifted containers. Only 2 planned TBD units against 1 lifted
         // container is allowed, because it may need a detwin. Any other shortfall is logged as an
         // error and rejected.
         if (containerIndex >= containers.size()) {
            //less containers lifted compared to planned tbds .. show merge screen as we might need to detwin
            if (tbdUnits.size() == 2 && containers.size() == 1) {
               if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug(String.format("Need to Detwin: Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings(containers), Ecn4Util.concatenateLogStrings(tbdUnits)));
               }
               return true;
            }
            LOGGER.error(String.format("Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings(containers), Ecn4Util.concatenateLogStrings(tbdUnits)));
            return false;
         }

         final Container container = containers.get(containerIndex);
         // One failed pairing rejects the whole lift, so the flow goes to the TBD screen instead
         // of the merge screen.
         boolean goodValidate = TbdUnitStateTransitionHelper.validateTbdUnit(inReported.getCheName(), tbdUnit, container, inContext);
         if (!goodValidate) {
            //found a bad validate .. so no merge is required .. just send to tbd screen
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("Failed to validate %s against %s", container.toLogString(), tbdUnit.toLogString()));
            }
            return false;
         }
      }
      // Also reached when more containers than TBD units are lifted; the extra containers are
      // never validated here.
      return true;
   }

   private boolean isPlannedContainer(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final List<TbdUnit> inTbdUnits, final List<Container> inContainers, IEcn4Context inContext) {

      // The check runs inside a read action so current container versions are loaded within that
      // action's scope.
      final ContainerHandler containerHandler = new ContainerHandler(inContext);
      AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {

         @Override
         protected void run(ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
            // a lifted container that already has a next work instruction is planned and cannot be merged
            List<Container> currentContainers = containerHandler.getRequiredCurrentVersions(inContainers);
            List<WorkInstruction> workInstructions = containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);
            if (!workInstructions.isEmpty()) {
               //Tell the user that merging against a planned container is not allowed
               LOGGER.warn(String.format("Error handling tbdUnit validation message: Unable to merge the TBD %s against the planned %s", inTbdUnits.get(0).toString(), workInstructions.get(0).getContainer()));
               // The error names the first planned container found, even when several lifted
               // containers have work instructions.
               final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.MERGE_NOT_ALLOWED_FOR_PLANNED_CONTAINER, null, workInstructions.get(0).getContainer().getEquipmentId());
               XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtError, inContext);
               inResult.setResultValue(true);
            } else {
               inResult.setResultValue(false);
            }
         }
      };

      ActionResult<Boolean> actionResult = action.execute();
      // Exceptions raised inside run are rethrown here, so the caller sees them instead of a false
      // result.
      actionResult.throwExceptionIfExists();
      // A missing result value counts as not planned.
      return actionResult.getResultValue() != null ? actionResult.getResultValue().booleanValue() : false;
   }

   @Override
   public Logger getLogger() {
      return LOGGER;
   }

   private static final Logger LOGGER = Logger.getLogger(IsLiftForTbdUnitRequireMergeCondition.class);
}
