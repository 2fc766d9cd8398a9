package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.forms.PositionOnEquipmentHelper;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtDoorDirection;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A state transition action for an xmlrdt dropContainer message. 
 * The state context attribute keys sohuld contain:
 * - CONTEXT - key set to the correct implementation of IEcn4Context
 * - MESSAGE - the XmlRdtMessageWrapper with the PDS request
 */
public class DropContainerTransitionEvent extends AbstractStateTransitionEvent {
    /**
     * Runs the whole drop for one dropContainer message. The domain model is read first. Then the
     * ITV/chassis side effects, the XPS wait, the transfer point update and the work assignment
     * completion follow, in that order. The finally block still runs the inventory check, queue
     * refresh and VMT update when an Ecn4Exception is turned into an error, so those steps must
     * tolerate a partly completed drop.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing dropContainer transition action from [%s] to [%s]", inFrom, inTo));
        }

        // Validate that we have the correct state context params
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // CONTEXT and MESSAGE are request attributes that the caller must set. Missing either one
        // is a programming error, not an RDT error, so it throws IllegalArgumentException instead
        // of an XmlRdt error.
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();

        // The license comes from the first container of the message, or else from the first che
        // position. Null means no gate/IFT truck is involved, which turns off the IFT notification
        // below.
        String truckLicense = getTruckLicense(message);
        // A message with no form id is treated as a PDS message. Only PDS messages take the
        // inventory fallback and the dropped-container user message in the finally block.
        boolean isPdsMessage = message.getFormId() == null;

        // Only the first position drives the ITV check, tier lookup and chassis inventory. For a
        // twin drop the second position is used only through unitAndPositions.
        XmlRdtPosition xmlRdtPosition = xmlRdtPositions.isEmpty() ? null : xmlRdtPositions.get(0);
        String positionName = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;

        // The read action hands back replicated objects, so they stay usable after the read action
        // has ended. It throws if the che, payload or positions do not validate, so nothing is
        // changed when the request is rejected.
        QuadrupleValue<Che, WorkAssignment, List<UnitAndPosition>, List<WorkInstruction>> result =
                readDomainModelValues(cheName, xmlRdtPositions, truckLicense, isPdsMessage, context);

        XmlRdtActionType rdtActionType = message.getActionEnum();
        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<UnitAndPosition> unitAndPositions = result.getThird();
        List<WorkInstruction> workInstructions = result.getForth();

        // readDomainModelValues builds one UnitAndPosition per message position and rejects an
        // empty position list. The non-empty assertion below relies on that.
        assert che != null;
        assert workAssignment != null;
        assert unitAndPositions != null && !unitAndPositions.isEmpty();
        assert workInstructions != null;

        // This starts as true and is overwritten by the loop below. It ends up holding the result
        // for the last unit with a non-blank position. If every position is blank it stays true,
        // and the dropped-container message is not sent.
        boolean unknownPosition = true;  // if the PDS position is unknown, xps is going to do it.
        // Note that xps will be saying the container is inventorying otherwise.

        EcOperations ecOperations = new EcOperations(context);
        try {
            if (positionName != null) {
                // This runs in its own write action before the main drop work. Any ITV undispatch
                // it does is committed even if a later step throws.
                handleWaitingItvForDropsOntoAnotherChassis(che, positionName, xmlRdtPosition,workInstructions, context);
            }

            
            // This is the upper-cased position with the tier of the first unit appended. It is ""
            // only when the read action left no value. It is null only when positionName is null.
            String positionNameCaseInsensitive = getPositionNameWithTier(positionName, context, unitAndPositions);
            boolean isOnUnattachedChassis = isOnUnattachedChassis(xmlRdtPosition, positionNameCaseInsensitive, context);
            // IFT notification and ITV/chassis marrying must come before waiting on XPS. The wait
            // below looks for the work instruction updates that these moves cause.
            handleChassisAndIFT(context, truckLicense, isOnUnattachedChassis, che, unitAndPositions, workInstructions, ecOperations);

            // This blocks for up to 5 seconds waiting for XPS. A timeout is only logged, and the
            // drop goes on regardless.
            handlePdsMoveNotification(unitAndPositions, context);

            int positionIndex = -1;
            for (UnitAndPosition unitAndPosition : unitAndPositions) {
                positionIndex++;
                String position = unitAndPosition.getPosition();
                if (StringUtils.isNotBlank(position)) {
                    assert position != null;
                    // A position matching NO_SLOT_PATTERN counts as unknown. XPS places such
                    // containers itself instead of this code inventorying them.
                    Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position);
                    unknownPosition = m.matches();
                }
                // Unmapped positions get placeholder names. The vessel variant is checked first,
                // so a unit that is unmapped on a vessel gets "VESSEL???" rather than "???".
                if (unitAndPosition.isOnePositionUnmappedVessel()) {
                    unitAndPosition.setPosition("VESSEL???");
                }
                else if (unitAndPosition.isOnePositionUnmapped()) {
                    unitAndPosition.setPosition("???");
                }
                // The element is set back in place at its own index, so list order and size do not
                // change.
                unitAndPositions.set(positionIndex, unitAndPosition);
            }

            // Weight is updated only for a single work instruction. With two or more it only warns
            // and names the first unit. This also means the list must not be empty on that branch.
            if (workInstructions.size() == 1) {             
                processContainerWeightUpdate(cheName, message, context, LOGGER);
            } else {
                LOGGER.warn(String.format("Container %s weight is not updated because it is twinned", workInstructions.get(0).getUnit().getEquipmentId()));
            }
            
            
            // update transfer point status DME if container is dropped from carriage to any transfer point location
            doUpdateTransferPoint(unitAndPositions, context);
            // if TKPS is not null. It means container is moved from carriage to any transfer point location
            // Validate for duplicate container position on carriage for any other ULD icon
            if(unitAndPositions != null && StringUtils.isNotBlank(unitAndPositions.get(0).getTkps())) {
            	validateForDuplicateContainerPositionOnCarriage(unitAndPositions, context);
            }
            // Completion runs after the transfer point update. A failure here throws
            // Ecn4Exception, which is handled below, and skips the chassis inventory.
            completeWorkAsssignment(workAssignment, unitAndPositions, context);
			if (unitAndPositions.size() == 0 && LOGGER.isDebugEnabled()) {
			    LOGGER.debug(String.format("No unit details are found  %s", unitAndPositions.size()));
			}
			// The chassis, orientation and action are taken from the first unit only.
			// inventoryChassis returns straight away when that unit has no chassis id.
			if(unitAndPositions.size() > 0){
				inventoryChassis(workAssignment, unitAndPositions.get(0)
						.getChassis(), positionName, unitAndPositions
						.get(0).getLocOrientation(), rdtActionType != null
						? rdtActionType.getName()
						: null,context);
			}

        }
        catch (Ecn4Exception e) {
            // This turns the exception into a CANNOT_COMPLETE_JOB error for the RDT. The finally
            // block still runs afterwards.
            handleExecutionException(e, "Error handling dropContainer message",
                                     XmlRdtErrorCode.CANNOT_COMPLETE_JOB, LOGGER);
        }
        finally {
            boolean isDropSuccess = false;
            // Inventory containers if needed
            if (isPdsMessage && StringUtils.isBlank(truckLicense)) {
                isDropSuccess = doInventoryContainersIfNeeded(context, che, unitAndPositions, ecOperations);
            }


            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                    "...performed dropContainer transition action from [%s] to [%s]", inFrom, inTo));
            }
            updateEquipmentQueue(che, workInstructions, context);
            updateVmtMessages(che, context);

            // The drop and rehandle message is sent only for PDS drops whose last position had a
            // real slot.
            if (isPdsMessage && !unknownPosition) {
                droppedContainerMessage(che, unitAndPositions, context,isDropSuccess);
            }
        }
    }

    /**
     * Clear request user message.
     * @param @inStradChe
     * @param @inUnitAndPositions
     * @param @inContext
     * @param @inIsDropSuccess
     */
    public void droppedContainerMessage(@NotNull Che inStradChe,
    		List<UnitAndPosition> inUnitAndPositions, IEcn4Context inContext,
    		Boolean inIsDropSuccess) {
        // The pending request message is cleared first, so the drop or rehandle message set next
        // is the one the user sees.
        XmlRdtHelper.clearReqUserMessage(inStradChe.getNaturalKey(), inContext);
        XmlRdtHelper.setDropRehandleMessage(inUnitAndPositions, inStradChe.getNaturalKey(), inContext, inIsDropSuccess);
    }

    /**
     * Updates dynamic VMT messages for the work list
     */
    protected void updateVmtMessages(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
        DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(inContext);
        msgHandler.updateDynamicVMTMessages(inChe);
    }

    /**
     * Handles the complete of the work assignment after a successful drop.
     * This may involve workflow decisions on whether there is more work to
     * fish out, whether to unpark and dispatch a gate truck or whether additional
     * tasks are needed to perform the remainder of the work.
     */
    protected void completeWorkAsssignment(@NotNull final WorkAssignment inWorkAssignment,
                                           @NotNull final List<UnitAndPosition> inUnitAndPositions,
                                           @NotNull final IEcn4Context inContext) throws Ecn4Exception
    {
        EcOperations ecOperations = new EcOperations(inContext);
        // A null third argument is passed on as is. The completion rules live in
        // EcOperations.completeWorkAssignment.
        ecOperations.completeWorkAssignment(inWorkAssignment, inUnitAndPositions, null);
    }



    /**
     * If there are ITVs waiting at rail Tz, and the RGC/RMG is trying to drop containers
     * into another chassis (chassis) at the same time or other positions
     * we should not allow the drop and we should not allow the ITV's while they are waiting
     * at the staging chassis get to own.
     * Note that gate Truck moves are a special case where we allow dropping to the same chassis
     * which some ITVs are waiting at
     *
     * If we notice that while they are waiting,  we now want to undispatch the ITVs waiting chassis
     * This should be done through a separate transaction as we want these changes to commit before
     * any thrown exception causes the main transaction trying to drop the container to roll back.
     *
     * @param inChe -- the straddle truck
     * @param inPositionName -- Where RGC/RMG thinks where it is dropping a container
     * @param inXmlRdtPosition - XmlRdtPosition whose positionName == inPositionName - if it exists
     * @param inWorkInstructions - The work instructions for the drop.
     * @param inContext - The context we use to read the domain model from
     */
    protected void handleWaitingItvForDropsOntoAnotherChassis(@NotNull final Che inChe,
                                                              @NotNull final String inPositionName,
                                                              @Nullable XmlRdtPosition inXmlRdtPosition,
                                                              @NotNull final List<WorkInstruction> inWorkInstructions,
                                                              @NotNull final IEcn4Context inContext) 
    {
        final EcOperations ecOperations = new EcOperations(inContext);
        final CheHandler cheHandler = new CheHandler(inContext);
        final PositionableHandler positionableHandler = new PositionableHandler(inContext);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Handling if there are waiting Itv's at the Rail Tz and the RGC/RMg is " +
                        "dropping into another chassis/position");
        }

        // This is a write action, unlike the read actions used elsewhere, because undispatching an
        // ITV and resetting its park-and-wait attribute change state.
        AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Throwable
            {
                // The current version of the che is read inside the transaction, because the che
                // passed in is a replica taken from an earlier read action.
                Che che = cheHandler.getRequiredCurrentVersion(inChe);
                for (WorkInstruction workInstruction : inWorkInstructions) {
                    AreaType straddleTruckAreaType = AreaType.forLocType(workInstruction.getLocType(),
                                                                         workInstruction.getLocSlot(),
                                                                         inContext);
                    boolean isStraddleAndGridArea = CheKind.STRAD.equals(che.getCheKindEnum()) &&
                                                    AreaType.Grid.equals(straddleTruckAreaType);
                    IUnit unit = workInstruction.getUnit();
                    if (unit == null) {
                        throw new XmlRdtStateTransitionException(XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CONTAINER, null, inChe.getNaturalKey()), true);
                    }
                    // The tier is appended per unit, so each work instruction of a twin can
                    // resolve the ITV at its own tier position.
                    String tierPositionName = positionableHandler.getAppendedTierRequired(inPositionName, unit);
                    Che itv = getITVCHE(cheHandler,
                                        inXmlRdtPosition,
                                        workInstruction,
                                        isStraddleAndGridArea,
                                        tierPositionName,
                                        inContext);
                    boolean validVesselSlot = EcOperations.VESSEL_PATTERN.matcher(inPositionName).matches() ||
                                                ("VESSEL???".equalsIgnoreCase(inPositionName));
                    // An ITV is undispatched only when all of these hold: no ITV is found at the
                    // target, the move is a rail discharge, and the target is neither a rail car
                    // slot nor a vessel slot ("VESSEL???" counts as a vessel slot).
                    if (itv == null &&
                        WorkInstructionMoveKind.RDSC.equals(workInstruction.getMoveKindEnum()) &&
                        !positionableHandler.isValidRailCarSlot(inPositionName) && !validVesselSlot) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                        Che connectedItv = itvWorkAssignment != null ? itvWorkAssignment.getChe() : null;
                        // Only terminal tractor ITVs are undispatched. Any other kind of connected
                        // che is left dispatched.
                        if (connectedItv != null && CheKind.isTT(connectedItv.getCheKind())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Itv found already on park and waiting status on Rail Tz, now deciding to un dispatch the truck");
                            }
                            // The park-and-wait attribute is reset before the undispatch and
                            // before the refresh is pushed, so the truck's refreshed view no
                            // longer shows it waiting.
                            ChassisOperations.resetParkAndWaitCheEcStateAttribute(connectedItv.getNaturalKey(), inContext);
                            ecOperations.undispatchWorkInstruction(itvWorkAssignment, workInstruction);
                            ecOperations.pushCheRefresh(connectedItv.getNaturalKey());
                        }
                    }
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        // Exceptions from the write action, including UNKNOWN_CONTAINER, are thrown again here to
        // the caller of this method.
        actionResult.throwExceptionIfExists();


    }

    /**
     * This method will update the latest location of the chassis at the time of retrieval
     *
     */
    protected void inventoryChassis(@NotNull final WorkAssignment inWorkAssignment,
                                    @Nullable final String inChassisID,
                                    @Nullable final String inPosition,										
                                    @Nullable final LocOrientation inLocOrientation,
                                    @Nullable final String inAction,
                                    @NotNull final IEcn4Context inContext) {
        // A blank chassis id means there is no chassis to relocate, so it returns without starting
        // an action.
        if(StringUtils.isBlank(inChassisID)){
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("found null in chassisid  not able to update the chassis location "));
            }
            return;
        }

        final EcOperations ecOperations = new EcOperations(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        // This uses a read action, and the chassis location change goes through EcOperations and
        // the position mapper. No result is set, and exceptions from execute() are not checked.
        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult)
            {

            	Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inChassisID));

                // The earliest work instruction is read before the chassis null check. It is
                // passed on as the instruction that the inventory is recorded against.
                WorkInstruction workInstruction = inWorkAssignment.getEarliestWorkInstruction(inContext);
                if (chassis == null) {
                    LOGGER.error(String.format("Chassis %s could not be found", inChassisID));
                    return;
                }
                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
                // Without a yard model an empty yard code is passed on to the inventory.
                String yardCode = (xpsYardModel != null) ? xpsYardModel.getYardCode() : "" ;
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug(String.format("Found yard code %s and yard model %s while updating chassis %s location " ,
                         		yardCode, xpsYardModel, chassis.getEquipmentId()));
                }
            	List<IUnit> units = ecOperations.inventoryLadenChassisLocation(inWorkAssignment, chassis,
            			workInstruction, AbstractXpsYardBin.LOC_TYPE_YARD,yardCode, inPosition, inLocOrientation ,inAction);
            	// Only chassis-like units that come back from the inventory have their position
            	// pushed to the position mapper. Other units are skipped.
            	for (IUnit unit :units) {
            		Container container = (Container) unit;
            		if (!container.isChassisLike()) {
            			continue;
            		}
            		IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();                    	
            		ContainerPosition containerPosition = container.getPosition();
                	containerPositionMapper.update(containerPosition);
            	}
                
            }

        };
        action.execute();
    }

    /**
     * Generate appended tier position name
     *
     * @param inPositionName
     * @param inContext - The context we use to read the domain model from
     *
     * @return -- The Appended tier position if we could find one.
     *            The original position if the container is not twenty foot equivalent
     *            or we find too many possible Commit Strings.
     */@Nullable
     private String getPositionNameWithTier(@Nullable final String inPositionName, IEcn4Context inContext, @NotNull List<UnitAndPosition> inUnitAndPositions)  {
         // A null position gives null, not "". The caller then passes null on to
         // isOnUnattachedChassis.
         if (inPositionName == null) {
             LOGGER.debug("detected a null position");
             return null;
         }
         final PositionableHandler positionableHandler = new PositionableHandler(inContext);
         
         AbstractAction<String> action = new AbstractReadAction<String>(inContext) {
             @Override
             protected void run(ActionResult<String> inResult)
             {
                 try {
                     // With no units the tier lookup is given a null unit.
                     IUnit firstUnit = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0).getContainer(): null;
                     String positionWithTier = positionableHandler.getAppendedTierRequired(inPositionName, firstUnit).toUpperCase();
                     inResult.setResultValue(positionWithTier);
                 } catch (XmlRdtStateTransitionException xmlRdtSTException) {
                     inResult.setException(xmlRdtSTException);
                 } catch (Exception e) {
                     // Any other exception is wrapped as CANNOT_UPDATE_INVENTORY using the message
                     // of its cause. An exception that has no cause would throw a
                     // NullPointerException inside the handler.
                     inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(
                             XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, e, e.getCause().getMessage())));
                 }
             }
         };
         ActionResult<String> actionResult = action.execute();
         actionResult.throwExceptionIfExists();
         // A missing result becomes "", so callers can tell a failed lookup apart from a null
         // position.
         String positionNameCaseInsensitive = actionResult.getResultValue();
         return (positionNameCaseInsensitive != null) ? positionNameCaseInsensitive : "";
    }

     @Nullable
     private String getTruckLicense(@NotNull XmlRdtMessageWrapper inMessageWrapper) {
        String truckLicense = inMessageWrapper.getFirstContainerTruckLicense();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("truck license %s from the rdt message ", truckLicense));
        }
        // A non-blank license on the first container wins. Otherwise the license of the first che
        // position is returned as it is, which may be blank or null.
        if (StringUtils.isNotBlank(inMessageWrapper.getFirstContainerTruckLicense())) {
            return inMessageWrapper.getFirstContainerTruckLicense();
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("che positions isEmpty %s from the rdt message ", inMessageWrapper.getChePositions().isEmpty()));
        }
        if (!inMessageWrapper.getChePositions().isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("truck license %s from the rdt message ", inMessageWrapper.getChePositions().get(0).getTruckLicense()));
            }
            return inMessageWrapper.getChePositions().get(0).getTruckLicense();
        }
        return null;
     }

    /**
     * Handles chassis and Gate truck as specified by the INFORMATION attribute of the message.
     * Sends ETM and updates XPS about the move.
     *
     * @throws XmlRdtStateTransitionException
     */
    private void handleChassisAndIFT(@NotNull IEcn4Context inContext,
                                    @Nullable String inTruckLicense,
                                    boolean inIsOnUnattachedChassis,
                                    @NotNull Che inChe,
                                    List<UnitAndPosition> inUnitAndPositions,
                                    @NotNull final List<WorkInstruction> inWorkInstructions,
                                    @NotNull final EcOperations inEcOperations) throws XmlRdtStateTransitionException {

        // Null, not blank, is the check here. A blank license from getTruckLicense would still
        // start the IFT notification.
        if (inTruckLicense != null) {// IFT truck license is Available
            UnitAndPosition unitAndPosition = Iterables.get(inUnitAndPositions, 0);
            final Container iftContainer = unitAndPosition.getContainer();
            if(iftContainer != null){
                handleIFTMoveNotification(iftContainer, inTruckLicense, inContext);
            }
        }
        // An ITV on the first unit takes precedence over the unattached chassis path. If there is
        // neither an ITV nor an unattached chassis, no marry is done.
        if(inUnitAndPositions.get(0).getItv() != null){
            validateITVAndChassisStateThenMarry(inUnitAndPositions,inChe, inWorkInstructions, inEcOperations, inContext);
        }else if(inIsOnUnattachedChassis){
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format(" Null ITV, assuming unattached chassis"));
                }
                validateChassisStateThenMarry(inUnitAndPositions, inContext);
           
        }
    }

    /**
     * If the drop is on a position that was determined to be manual TP position. Update the transfer point DME status with container in it.
     * 
     * @param @inUnitAndPositions
     * @param @inContext
     * 
     */
    
    private void doUpdateTransferPoint(@NotNull final List<UnitAndPosition> inUnitAndPositions, @NotNull final IEcn4Context inContext) {
    	// Only units that have both a position and a container mark a transfer point as
    	// OccupiedByContainer. Which transfer point is chosen depends on the container's next work
    	// instruction.
    	ActionResult<Void> actionResult = new AbstractReadAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) throws Throwable {
				for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
					Container container = unitAndPosition.getContainer();
					String position = unitAndPosition.getPosition();
					if (position != null && container != null) {
						WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(inContext);
						AscUtil.updateTransferPoint(nextWorkInstruction, unitAndPosition.getContainer(), position,
								AscTransferPointStatusEnum.OccupiedByContainer, inContext);
					}
				}
			}
		
		}.execute();
		
		actionResult.throwExceptionIfExists();
    	
    }
    
    /**
     * Method checks if containers are all inventoried and if not, inventories them.
     * First pass is just used to check if any if the containers have not been inventoried.
     */
    protected boolean doInventoryContainersIfNeeded(@NotNull final IEcn4Context inContext, @NotNull final Che inChe,
                                @NotNull final List<UnitAndPosition> inUnitAndPositions, @NotNull final EcOperations inEcOperations) {
        // The first pass only reads. It stops at the first container whose stored slot differs
        // from the PDS slot, ignoring case. Slotless positions and containers with no current
        // version do not count, so the write pass is started only when needed.
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                ContainerHandler containerHandler = new ContainerHandler(inContext);
                for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
                    String position = unitAndPosition.getPosition();
                    Container container = unitAndPosition.getContainer();
                    if (position != null && container != null) {
                        Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position);
                        // NO_SLOT positions are skipped. XPS decides those slots itself, so a
                        // difference there is expected.
                        if (!m.matches()) {
                            // Get current container position and compare with what is in the UnitAndPositions.
                            Container currentVersion = containerHandler.getCurrentVersion(container);
                            if (currentVersion != null) {
                                ContainerPosition containerPosition = currentVersion.getContainerPosition();
                                // If position in container is not updated with position from PDS message then XpsInventoryToGrid service has not run.
                                if (!position.equalsIgnoreCase(containerPosition.getLocSlot())) {
                                    // Only inventory a container if one has to be inventoried otherwise slow down occurs.
                                    inResult.setResultValue(true);
                                    return;
                                }
                            }
                        }
                    }
                }
                inResult.setResultValue(false);
            }
        };
        ActionResult<Boolean> actionResult = action.execute();
        if (actionResult.getResultValue() != null && actionResult.getResultValue()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Detected not all containers have been inventoried from PDS drop"));
            }
            // Do actual Inventory transition for each container.
            AbstractAction<Boolean> actionInventory = new AbstractWriteAction<Boolean>(inContext) {
                @Override
                protected void run(ActionResult<Boolean> inResult) {
                    for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
                        String position = unitAndPosition.getPosition();
                        Container container = unitAndPosition.getContainer();
                        if (position != null && container != null) {
                            Point3D cartesianPoint = unitAndPosition.getCartesianPosition();
                            WorkInstruction workInstruction = container.getActiveWorkInstruction(inContext);
                            WorkInstructionMoveKind moveKind = workInstruction != null ? workInstruction.getMoveKindEnum() : null;
                            try {                    
                                // Each container is inventoried on its own, with its own
                                // orientation, cartesian point and active move kind. One failure
                                // does not stop the others.
                                inEcOperations.inventoryContainer(inChe, Arrays.asList(container), position, unitAndPosition.getLocOrientation(), cartesianPoint, moveKind, false);
                                inResult.setResultValue(true);
                            } catch (Exception e) {
                                // If here the inventory was not a success.
                                LOGGER.warn(String.format("Could not inventory " + container.toLogString() + " to pos " + position));
                                inResult.setResultValue(false);
                            }
                        }
                    }
                }
            };
            ActionResult<Boolean> actionInventoryResult = actionInventory.execute();            
            // False is returned only when the last attempt failed. If nothing needed inventory, or
            // the write pass set no value, it returns true.
            if (actionInventoryResult.getResultValue() != null && !actionInventoryResult.getResultValue()) {
                LOGGER.debug(String.format("Inventoried containers in failed Drop transition"));
                return false;
            }
        }
        return true;
    }
    
    /**
     * All validation and lookups happen in one read action, so che, work assignment and payload
     * come from a consistent view. On failure handleInputException maps the error to
     * CANNOT_DROP_CONTAINER.
     */
    private QuadrupleValue<Che, WorkAssignment, List<UnitAndPosition>, List<WorkInstruction>>
    readDomainModelValues(@Nullable final CheNaturalKey inCheName,
                          @NotNull final List<XmlRdtPosition> inXmlRdtPositions,
                          @Nullable final String inTruckLicense,
                          final boolean inIgnoreCheF1Delay,
                          @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        final CheHandler cheHandler = new CheHandler(inContext);

        AbstractAction<QuadrupleValue<Che, WorkAssignment,List<UnitAndPosition>, List<WorkInstruction>>> readReadAction =
        new AbstractReadAction<QuadrupleValue<Che, WorkAssignment,List<UnitAndPosition>, List<WorkInstruction>>>(inContext) {
            @Override
            protected void run(ActionResult<QuadrupleValue<Che, WorkAssignment,
                         List<UnitAndPosition>, List<WorkInstruction>>> inResult) throws XmlRdtStateTransitionException
            {
                Che che = (inCheName != null) ? cheHandler.getCheByNaturalKey(inCheName): null;
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName), true);
                }
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                assert workAssignment != null;
                final Map<XmlRdtJposType, WorkInstruction> payload = validateDropParameters(che, workAssignment, inXmlRdtPositions, inTruckLicense, inContext);
                // This is checked after the drop parameters are validated. For PDS messages the F1
                // delay is ignored (inIgnoreCheF1Delay).
                checkJobStepStateTransition(che.getNaturalKey(), inIgnoreCheF1Delay, inContext);

                List<UnitAndPosition> unitAndPositions = new ArrayList<UnitAndPosition>();
                for(XmlRdtPosition xmlRdtPosition : inXmlRdtPositions) {
                    // The position on the truck takes precedence over the job position when
                    // choosing the jpos. Both may be blank, in which case jPosType is null.
                    String containerPosition = StringUtils.isBlank(xmlRdtPosition.getPositionOnTruck()) ?
                                               xmlRdtPosition.getJobPosition() :
                                               xmlRdtPosition.getPositionOnTruck();
                    if(containerPosition == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("PDS request to che %s has no jpos position", inCheName));
                        }
                    }
                    XmlRdtJposType jPosType = StringUtils.isNotBlank(containerPosition) ?
                                              XmlRdtJposType.getXmlRdtJposType(containerPosition) : null;
                    // With one payload entry it is used whatever the jpos. With two or more it is
                    // looked up by jpos, and an unmatched jpos gives null, which trips the
                    // assertion.
                    WorkInstruction workInstruction = payload.size() > 1 ?
                                                      payload.get(jPosType) :
                                                      Iterables.getOnlyElement(payload.values());
                    assert workInstruction != null : "Work instruction cannot be null";
                    IUnit unit = workInstruction.getUnit();
                    if (unit == null) {
                        throw new XmlRdtStateTransitionException(XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CONTAINER, null, inCheName), true);
                    }
                    AreaType straddleTruckAreaType = AreaType.forLocType(
                                        workInstruction.getLocType(), workInstruction.getLocSlot(), inContext);
                    boolean isStraddleAndGridArea = CheKind.STRAD.equals(che.getCheKindEnum()) &&
                                                                AreaType.Grid.equals(straddleTruckAreaType);

                    String positionName = xmlRdtPosition.getPositionName();
                    Point3D cartesianPosition = xmlRdtPosition.getXYPosition();
                    String tierPositionName = getAppendedTier(positionName, unit, inContext);
                    XmlRdtDoorDirection xmlRdtDoorDirection = xmlRdtPosition.getDoorDirection();
                    LocOrientation locOrientation = xmlRdtDoorDirection != null ? 
                                                    LocOrientation.fromString(xmlRdtDoorDirection.getXmlRdtString()) :
                                                    null;

                    Che itv = getITVCHE(cheHandler,
                                        xmlRdtPosition,
                                        workInstruction,
                                        isStraddleAndGridArea, tierPositionName, inContext);
                    
                    String chassis = getChassisIDFromXmlRdt(xmlRdtPosition.getChassisID(), positionName, inContext);
                    String positionOnTruck = getPositionOnTruck(xmlRdtPosition, jPosType, itv, inCheName, chassis, inContext);                    
                    // TRKPS validation
                    String xmlPosOnTruck = xmlRdtPosition.getPositionOnTruck();
                    PositionOnEquipmentHelper.validatePositionOnCarriage( xmlPosOnTruck != null ? xmlPosOnTruck : null);
                    
                    String truckLicense = xmlRdtPosition.getTruckLicense();
                    // UnitAndPosition at this point should always contain the correct tierPositionName.
                    UnitAndPosition.Builder builder = new UnitAndPosition.Builder((IUnit) unit.replicate(0), tierPositionName.toUpperCase(), cartesianPosition, inContext);
                    if(itv != null){
                        builder.itv(itv);
                    }
                    if(positionOnTruck != null){
                    	// The custom truck position is stored as tkps only when it parses to a
                    	// number greater than zero. For example "2" is stored as "2", while a
                    	// value giving 0 or less stores null.
                    	long kpsIndAsLong = XmlRdtJposType.getLocSlotOnCarriageFromCustomString(positionOnTruck); //This is a positionOnCarriageIndicator but is stored in tkpsIndicator
                        String customPositionOnTruck = (kpsIndAsLong > 0) ? String.valueOf(kpsIndAsLong) : null;   
                    	builder.tkps(customPositionOnTruck);
                    }
                    if(chassis != null){
                        builder.chassis(chassis);
                    }
                    if(truckLicense != null){
                        builder.trkl(truckLicense);
                    }
                    if(locOrientation != null){
                        builder.locOrientation(locOrientation);
                    }

                    builder.positionable(workInstruction);
                    UnitAndPosition unitAndPosition = builder.build();
                    unitAndPositions.add(unitAndPosition);
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                QuadrupleValue<Che,WorkAssignment, List<UnitAndPosition>, List<WorkInstruction>>
                        result = new QuadrupleValue<Che,WorkAssignment, List<UnitAndPosition>, List<WorkInstruction>>
                        ((Che) che.replicate(0), (WorkAssignment) workAssignment.replicate(0), unitAndPositions, DomainObjectHandler.replicate(workInstructions, 0));
                inResult.setResultValue(result);
            }
            
    		private String getAppendedTier(@NotNull String inPositionName, @NotNull IUnit inUnit, IEcn4Context inEcn4Context) throws XmlRdtStateTransitionException{
				PositionableHandler positionableHandler = new PositionableHandler(inEcn4Context);
                try {
					return positionableHandler.getAppendedTierRequired(inPositionName, inUnit);
				} catch (Ecn4Exception e) {
                    handleExecutionException(e, "Error handling dropContainer message", 
                                             XmlRdtErrorCode.CANNOT_COMPLETE_JOB, LOGGER);
				}
                // handleExecutionException always throws, so this empty return only satisfies the
                // compiler.
                return "";//never gets here.
				
			}
        };
        ActionResult<QuadrupleValue<Che, WorkAssignment,List<UnitAndPosition>,List<WorkInstruction>>> actionResult = readReadAction.execute();
        handleInputException(actionResult, "Error processing dropContainer request",
                             XmlRdtErrorCode.CANNOT_DROP_CONTAINER, LOGGER);
        QuadrupleValue<Che, WorkAssignment,List<UnitAndPosition>, List<WorkInstruction>> result = actionResult.getResultValue();
        assert result != null;
        return result;

    }

    /**
     * @ResultValue
     * 1 : switch_tkps client parameter is set to drop_only , Drop into chassis and position on carrier is not null
     *     -position on carrier
     * 2 : switch_tkps client paramater is set to drop_move  and Rdt island request and Chassis token have values
     *     -value received in rdt + 1
     * 3: switch_tkps client parameter is not set(no client parameter) , Drop into chassis and position on carriage from ITv dispatch
     * 4: switch_tkps client parameter is not set(no client parameter) , Drop into chassis and Position on carriage is blank
     * 5: else
     *     -value received in rdt
     */

    @Nullable
    private String getPositionOnTruck(@NotNull XmlRdtPosition inXmlRdtPosition, @Nullable XmlRdtJposType inRdtJposType, @Nullable Che inITV, @NotNull CheNaturalKey inCheName, @Nullable String inChassisId, @NotNull IEcn4Context inContext) {
        // An explicit TKPS in the message is always returned unchanged, with no check against the
        // ITV load.
        if (!StringUtils.isBlank(inXmlRdtPosition.getPositionOnTruck())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s drop message, set TKPS to be %s", inCheName.toString(),
                                           inXmlRdtPosition.getPositionOnTruck()));
            }
            return inXmlRdtPosition.getPositionOnTruck();
        }
        
        String defaultPositionOnTruck = "2";
                                
        // With no ITV, a known chassis gets the default TKPS "2" and no chassis gets null.
        if (inITV == null) {
            if (StringUtils.isEmpty(inChassisId)) {
                return null;
            }
            //We are not switching TKPS since we are setting it to default 2 
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che %s drop to chassis using default TKPS %s ", inCheName, defaultPositionOnTruck));
            }
            return defaultPositionOnTruck;
        }
        CheHandler cheHandler = new CheHandler(inContext);
        List<Container> cheContainers = cheHandler.getCheContainers(inITV);
        int numberCheContainers = cheContainers.size();

        // Counts that are not 1 or 2 are logged as errors and fall back to "2".
        if (numberCheContainers == 0 || numberCheContainers > 2) {
            LOGGER.error(String.format("%s dispactched to %s assuming tkps of %s", numberCheContainers,
                                       inITV.toErrorString(), defaultPositionOnTruck));
            return defaultPositionOnTruck;
        }

        // With one container on the ITV, the TKPS follows from the jpos of the dropped container.
        if (numberCheContainers == 1) {
            String positionOnTruck = inRdtJposType != null ? XmlRdtJposType.getTkpsFromJposType(inRdtJposType) : defaultPositionOnTruck;
            LOGGER.warn(String.format("%s Drop message did not contain TKPS, %s dispatched 1 jpos %s tkps of %s",
                                      inCheName.toString(), inITV.toLogString(), String.valueOf(inRdtJposType),
                                      positionOnTruck));
            return positionOnTruck;
        }
        
        // With two containers on the ITV, the position comes from the TRKSSQ ec parameter.
        String positionByTRKSSQ = TruckOperations.getPositionOnTruckByEcParamTRKSSQ(inITV, inCheName, null, inContext);
        
        return positionByTRKSSQ;
    }



    /**
     * Gets the chassis id from the given rdt position or in case it is not sent, from the park list
     *
     * @param inChassisId The value present in the xmlrdt message
     * @param inPositionName
     * @param inContext
     * @return
     */
    @Nullable
    private String getChassisIDFromXmlRdt(@Nullable String inChassisId,
                                          @NotNull String inPositionName,
                                          @NotNull IEcn4Context inContext){
        // A supplied chassis id is taken even if it is blank. Only null starts the lookup of
        // parked chassis.
        if (inChassisId != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                    "Do not get chassis from %s becuase chassis ID %s was supplied", inPositionName, inChassisId));
            }
            return inChassisId;
        }
        // Try to find the chassis in the list of chassis parked at that location
        Container availableChassis = ChassisOperations.getFirstChassisFromPosition(inPositionName, inContext);
        if (availableChassis != null) {
            String chassisId = availableChassis.getEquipmentId();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                    "Resolved Chassis %s for given pds position slot %s" , chassisId,inPositionName));
            }
            return chassisId;
        }
        LOGGER.warn(String.format("Could not find a chassis at position %s", inPositionName));
        return null;
    }

    @Nullable
    private Che getITVCHE(CheHandler inCheHandler,
                          @Nullable XmlRdtPosition inXmlRdtPosition,
                          WorkInstruction inWorkInstruction,
                          boolean inStraddleAndGridArea,
                          String inPositionName,
                          @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

        // An ITV dispatched to the chassis at the tier position comes first. The che id in the
        // message is used only when none is found.
        DoubleValue<Che, Container> connectedItv = ChassisOperations.getChassisAndDispatchedITV(inPositionName, inContext);
        Che itv = connectedItv != null ? connectedItv.getFirst() : null;
        // inXmlRdtPosition may be null here only if a dispatched ITV is found. Otherwise getCheId
        // would be called on null.
        String truckCheId = itv != null ? itv.getNaturalKey().toString () : inXmlRdtPosition.getCheId();

        Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inPositionName);
        // With no truck id at all, the work execution's dispatched ITV is used only for slotless
        // positions on non-DLVR moves that are flagged as ITV dispatched. Every other case gives
        // null.
        if (truckCheId == null) {
            WorkExecution inWorkExecution = inWorkInstruction.getWorkExecution();
            //Dropping into the bin while the ITV is dispatched wrt the WorkInstruction.
            /*
            We should not be doing this at all for RTG and SC/SP cases if the truckCheId is null.
            If it is RTG it could be going to another position or another chassis which is not the one the ITV is sitting at.
            We should not be following the inWorkExecution.getEcStateItvDispatch(). Ideally we should get the truck using
            the currentPayload but this does not have the Execution attached so we can't do it that easly  for whether we have
            move stage of ITV_DISPATCH AND ecStateItvDispatch... we should just report an error if there is no truck ID
             */
            if (inWorkExecution.getEcStateItvDispatch() && m.matches() && !WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
                Che truckChe = inWorkExecution.getItvWorkAssignment().getChe();
                if (truckChe == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE,
                        null), true);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("> %s < Container set down in dispatched ITV > %s <", inWorkInstruction.toLogString(),
                        truckChe));
                }
                return DomainObjectHandler.replicate(truckChe, 0);
            }else{
                 return null;
            }
        }

        // CHE id can also be empty if we have messed up in real sequencer: update xps to show it
        if (!truckCheId.isEmpty()) {
            // Outside a straddle grid area the named che must exist, or UNKNOWN_CHE is thrown.
            if (!inStraddleAndGridArea) {
                //TODO: Fix this, it is not avoiding moves from tier 1 to tier 1 positons...
                Che truckChe = inCheHandler.getCheByNaturalKey(CheNaturalKey.get(truckCheId));
                if (truckChe == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE,
                        null, truckCheId), true);
                }
                return DomainObjectHandler.replicate(truckChe, 0);
            }

            // In a straddle grid area the id must equal the gate truck license. On a match null is
            // returned, because the gate truck is not handled as an ITV.
            if (!truckCheId.equals(inWorkInstruction.getGateTruckLicense())) {
                throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE,
                    null, truckCheId), true);
            }
            return null;
        }
        // a truck ID was specified, but it was empty -> return error
        if (m.matches()) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_DROP_CONTAINER,
                    null, "Truck Id not specified"), true);
        }

        return null;
    }

    /**
     * Checks whether the current state of the work assignment allows the drop
     * and gets the work instructions to drop against.
     *
     * @param inChe
     * @param inWorkAssignment
     * @param inXmlRdtPositions
     * @return the work instructions of the payload by job position
     * @throws XmlRdtStateTransitionException
     */
    private Map<XmlRdtJposType, WorkInstruction> validateDropParameters(@NotNull Che inChe, @NotNull WorkAssignment inWorkAssignment,
                                                  @NotNull List<XmlRdtPosition> inXmlRdtPositions, @Nullable String inTruckLicense,
                                                  @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException
    {
        // check positions
        // TODO: are the positions used in this message? Or just via 2 che messages?
        if (inXmlRdtPositions.isEmpty()) {
            // Every position must have a non-empty name, and the number of positions must equal
            // the number of handled units. For example, 2 positions against 1 handled unit gives
            // INVALID_NR_OF_DROP_POSITIONS.
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED,
                                                                        null));
        }
        for (XmlRdtPosition xmlRdtPosition : inXmlRdtPositions) {
        	if (xmlRdtPosition.getPositionName().isEmpty()) {
            	throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED,
                                                                        	null));
        	}
        	// Note: we can drop at the same time into 2 different positions
            // We can also, on the chassis minus position, drop a 40 to two tiers, in which case we don't have a slot!
        }

        List<IUnit> handledUnits = inWorkAssignment.getHandledUnits(inContext);
        if (inXmlRdtPositions.size() != handledUnits.size()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Invalid number of drop Positions %d compared to %d for %s : %s",
                    inXmlRdtPositions.size(), handledUnits.size(), inChe.toLogString(), inWorkAssignment.toLogString()));
            }
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_NR_OF_DROP_POSITIONS,
                    null, inXmlRdtPositions.size(), handledUnits.size()));
        }


        // A plan to an invalid logical block is allowed only for rail discharge. Any other move is
        // rejected with CANNOT_COMPLETE_TO_EC_OR_FTD.
        if (inWorkAssignment.isPlannedToInvalidLogicalBlock(inContext)) {
            Boolean isRailDischarge = inWorkAssignment.isARailDischarge(inContext);
            if (!isRailDischarge) {
                throw new XmlRdtStateTransitionException(XmlRdtError.create(
                        XmlRdtErrorCode.CANNOT_COMPLETE_TO_EC_OR_FTD, null));
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Allow %s to complete for rail discharge cases - even though its planned invalid",
                                           inWorkAssignment.toLogString()));
            }
        }

        // IFT trucks can only have one WI on it. Just been set to this at verifyContainer.
        boolean isPlannedToIFT = inWorkAssignment.isPlannedToIFT(inContext);
        // A yard drop of an IFT-planned move only warns. An IFT plan with other than exactly one
        // handled unit is rejected.
        if (isPlannedToIFT && StringUtils.isBlank(inTruckLicense)) {
            LOGGER.warn(String.format("%s planned to IFT but dropped in yard", inWorkAssignment.toLogString()));
        }
        if (isPlannedToIFT && (handledUnits.size() != 1)) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(
                        XmlRdtErrorCode.IFT_MOVE_FOR_ONE_CONTAINER , null), true);
        }



        IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), inContext);
        Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> payloadKeys = PayloadSummary.getPayloadWorkInstructionKeys(stateContext);

        Map<XmlRdtJposType, WorkInstruction> payload;
        // Payload keys saved in the state context are preferred. They are cleared when read, so a
        // later request falls back to the work assignment's jpos lookup.
        if (!payloadKeys.isEmpty()) {
            payload = getPayloadFromPayloadKeys(inWorkAssignment, payloadKeys, stateContext, inContext);
        } else { // Noticed that payload keys could have been cleared, find the payload from the dispatched wis on the WA
            payload = getPayloadFromWorkAssignment(inWorkAssignment, inContext);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                    "Payload keys are empty finding %s payload from %s", inChe.toLogString(), inWorkAssignment.toLogString()));
            }
        }

        // check if we dropped all in correct locations
        if (payload.size() > 1) {
            // A null jpos enum is counted as CENTER. Every dropped jpos must then be present in
            // the payload. inXmlRdtPositions is known to be non-empty here, so EnumSet.copyOf gets
            // at least one element.
            final Set<XmlRdtJposType> droppedJpos =
                EnumSet.copyOf(Collections2.transform(inXmlRdtPositions, new Function<XmlRdtPosition, XmlRdtJposType>() {
                    @Override
                    public XmlRdtJposType apply(@NotNull XmlRdtPosition inXmlRdtPosition)
                    {
                        if (inXmlRdtPosition.getJobPositionEnum() == null) {
                            // This is easier than handling malformed position name
                            if (LOGGER.isDebugEnabled()) {
                              LOGGER.debug(String.format("Found %s which has null job pos enum assuming center",
                                           inXmlRdtPosition));
                            }
                            return XmlRdtJposType.CENTER;
                        } else {
                            return inXmlRdtPosition.getJobPositionEnum();
                        }
                    }
                }));

            if (!payload.keySet().containsAll(droppedJpos)) {
                throw new XmlRdtStateTransitionException(XmlRdtError.create(
                    XmlRdtErrorCode.UNRESOLVED_SPREADER_POSITIONS, null, droppedJpos, payloadKeys));
            }
        }

        return payload;
    }

    @NotNull
    private Map<XmlRdtJposType, WorkInstruction> getPayloadFromPayloadKeys(@NotNull WorkAssignment inWorkAssignment,
                                                                           @NotNull Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> inPayloadKeys,
                                                                           @NotNull IStateContext inStateContext,
                                                                           @NotNull IEcn4Context inContext) {
        // The keys are cleared before matching, so they are gone even when matching fails and the
        // work assignment fallback is used.
        PayloadSummary.clearPayloadWorkInstructionKeys(inStateContext);

        // Build a map of jpos and dispatched WIs
        Map<XmlRdtJposType, WorkInstruction> payload = new EnumMap<XmlRdtJposType, WorkInstruction>(XmlRdtJposType.class);
        for (Map.Entry<XmlRdtJposType, IKeyHolder<WorkInstruction>> payloadKey : inPayloadKeys.entrySet()) {
            IKeyHolder<WorkInstruction> payloadNaturalKey = payloadKey.getValue();

            boolean found = false;
            for (WorkInstruction workInstruction : inWorkAssignment.getWorkInstructions(inContext)) {
                if (payloadNaturalKey.equals(workInstruction.getKeyHolder())) {
                    payload.put(payloadKey.getKey(), DomainObjectHandler.replicate(workInstruction, 0));
                    found = true;
                    break;
                }
            }

            // A single unmatched key throws away the partial map and rebuilds the whole payload
            // from the work assignment.
            if (!found) { // this should not be the case, let's log warn and return workinstructions from the WA
                LOGGER.warn(String.format("Mismatch between payload lifted %s and WA %s",
                                          inPayloadKeys.values(),
                                          Ecn4Util.concatenateLogStrings(inWorkAssignment.getWorkInstructions(inContext))));
                return getPayloadFromWorkAssignment(inWorkAssignment, inContext);
            }
        }
        return payload;
    }

    @NotNull
    private Map<XmlRdtJposType, WorkInstruction> getPayloadFromWorkAssignment(@NotNull WorkAssignment inWorkAssignment,
                                                                              @NotNull IEcn4Context inContext) {
        Map<XmlRdtJposType, WorkInstruction> payload = new EnumMap<XmlRdtJposType, WorkInstruction>(XmlRdtJposType.class);
        // The jpos values are scanned in enum order. Each jpos holding a work instruction becomes
        // one entry, so an empty map means nothing is dispatched in any jpos.
        for (XmlRdtJposType jposType : XmlRdtJposType.values()) {
            WorkInstruction workInstruction = inWorkAssignment.getWorkInstructionInJpos(jposType, inContext);
            if (workInstruction != null) {
                payload.put(jposType, workInstruction);
            }
        }
        return payload;
    }
    /**
     * Send notification to TBDUnitMerger, that the container
     * has reached the XPS Destination, and that the ITV worker should
     * go to the next work.
     *
     * @param inContainer
     * @param inContext
     * @throws XmlRdtStateTransitionException
     */
    private void handleIFTMoveNotification(@NotNull Container inContainer,
                                           @NotNull String inTruckLicense,
                                           @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        final ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
        final ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();

        try {
            // A ValidationException is reported with the final flag true. Any other exception is
            // reported with false. Both use CANNOT_COMPLETE_IFT_JOB.
            tbdUnitMerger.notifyIFTMove(inTruckLicense, inContainer);
        } catch (ValidationException ve) {
            String message = String.format(
                "Error handling IFT complete message: Unable to validate %s being moved by %s",
                inContainer.toLogString(), inContainer.toLogString());
            handleExecutionException(ve, message, XmlRdtErrorCode.CANNOT_COMPLETE_IFT_JOB, LOGGER, true);
        } catch (Exception e) {
            String message = String.format(
                "Error handling IFT complete message: Unable to validate %s being moved by %s",
                inContainer.toLogString(), inContainer.toLogString());
            handleExecutionException(e, message, XmlRdtErrorCode.CANNOT_COMPLETE_IFT_JOB, LOGGER, false);
        }
    }


    /**
    * Waits for the position information update from xps for the dropped work instructions
     */
    protected void handlePdsMoveNotification(@NotNull List<UnitAndPosition> inUnitAndPositions, @NotNull IEcn4Context inContext) {
        // TODO: Remove this logging
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("PDS notification for %s", Ecn4Util.concatenateLogStrings(inUnitAndPositions)));
        }
        // Wait for xps to update and for equipment state cache
        List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
        for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
            // Every positionable is cast to WorkInstruction. readDomainModelValues always sets a
            // work instruction as the positionable.
            workInstructions.add((WorkInstruction)unitAndPosition.getPositionable());
        }
        waitforWorkInstructionUpdatefromXPS(workInstructions,inContext);
    }

    private void waitforWorkInstructionUpdatefromXPS(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final IEcn4Context inContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Waiting for container position update from xps...");
        }
        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
        // The gate returns as soon as one matching work instruction reaches PLANNED or a later
        // stage, or returns null after 5 seconds. For a twin, one updated instruction is enough.
        WorkInstruction retWorkInstruction = gate.waitFor(5L, TimeUnit.SECONDS, WorkInstruction.class,
                                          new IDomainObjectFilter()
                {
                    @Override
                    public boolean accept(@NotNull IDomainObject inCandidate){
                        WorkInstruction latestWorkInstruction = (WorkInstruction) inCandidate;
                        for (WorkInstruction workInstruction : inWorkInstructions) {
                            if (workInstruction.equalsByKey(latestWorkInstruction)) {
                                WorkExecution latestWorkExecution = latestWorkInstruction.getWorkExecution();//is this still valid if the version changed?
                                WorkExecutionMoveStage workExecutionMoveStage = latestWorkExecution.getMoveStageEnum();
                                // A null move stage is logged and skipped, so the remaining
                                // instructions can still satisfy the filter.
                                if (workExecutionMoveStage == null) {
                                    LOGGER.error(String.format("Somehow got a work instruction with a null move stage %s", latestWorkInstruction.toErrorString()));
                                    continue;
                                }
                                //TODO: Check if the work instruction has Container position which has been updated by XPS.
                                //TODO: Use status of warning to wait??
                                // We can't get the position changes unless the XPS has accepted the message.
                                // Note XPS may reject them..., many reasons...
                                if (WorkExecutionMoveStage.PLANNED.isBeforeOrEqual(workExecutionMoveStage)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...done %s waiting for container position update from xps for %s",
                                       retWorkInstruction != null ? "successfully" : "failed",
                                       retWorkInstruction != null ? retWorkInstruction.toLogString() : Ecn4Util.concatenateLogStrings(inWorkInstructions)));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(DropContainerTransitionEvent.class);
}
