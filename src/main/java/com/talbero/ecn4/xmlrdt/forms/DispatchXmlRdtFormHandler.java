/*
 * Builds the XML RDT dispatch form for a CHE and decides which slot on a truck or rail chassis a
 * container's XML position should show. createResponse runs createDispatchForm inside a read
 * action, which checks the CHE, its pool and its current work assignment, then nests pool, work
 * assignment and display elements under the CHE element of the message. The overridden position
 * hooks each filter out cases that need no slot, then collect the containers already on the
 * carriage. They pass them to setContainerPositionSlotOnEquipment, which keeps a free existing
 * slot or picks the first free candidate slot for the container's length.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Form handler for dispatch messages; the base class supplies message building, position writing
 * and the rail area set used here, and calls the position hooks below while the work assignment
 * element is built.
 */
public class DispatchXmlRdtFormHandler
	extends AbstractXmlRdtFormHandler
{

	// --------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public DispatchXmlRdtFormHandler() {
	}

	// --------------------------------------------------------------------------
	@Override
	@NotNull
	public XmlTree createResponse(
		@NotNull final CheNaturalKey inCheId,
		@Nullable final String inMessageId,
		final boolean inIsPushMessage,
		@NotNull final IXmlRdtForm inForm,
		@NotNull final IEcn4Context inContext
	) throws XmlRdtException
	{
		// The form is built inside a read action so the CHE, pool and work assignment lookups run
		// in its context; the anonymous run method stores the finished message as the action's
		// Document result.
		final AbstractAction<Document> action =
			new AbstractReadAction<Document>(inContext) {
			@Override
			protected void run(@NotNull final ActionResult<Document> inResult)
				throws XmlRdtException {
				final Element xmlMessage =
					createDispatchForm(
						inContext,
						inCheId,
						inForm,
						inMessageId,
						inIsPushMessage
					);
				setMessageResult(xmlMessage, inResult);
			}
		};
		// Failures thrown inside run come back on the result rather than propagating, so they must
		// be checked here before reading the result value.
		final ActionResult<Document> actionResult =
			action.execute();
		if (actionResult.hasException()) {
			final Throwable cause = actionResult.getException();
			assert (cause != null);
			final String message =
				"Error creating dispatch form";
			Ecn4Util.logException(cause, message, LOGGER);
			// An XmlRdtException keeps its own error code; any other throwable is wrapped under
			// CANNOT_CREATE_DISPATCH_FORM with its message, so callers only ever see
			// XmlRdtException.
			if (cause instanceof XmlRdtException) {
				throw (XmlRdtException)cause;
			}
			throw
				new XmlRdtException(
					XmlRdtError.create(
						XmlRdtErrorCode.CANNOT_CREATE_DISPATCH_FORM,
						cause, cause.getMessage()
					)
				);
		}
		// With no exception recorded, the action is expected to have stored the document through
		// setMessageResult, which the assert relies on.
		final Document document = actionResult.getResultValue();
		assert (document != null);
		return new XmlTree(document);
	}

	// --------------------------------------------------------------------------
	/**
	 * Creates a dispatch form.
	 *
	 * @param inContext The services context.
	 * @param inCheId The che id.
	 * @param inForm The dispatch form.
	 * @param inMessageId The optional message id.
	 * @param inIsPushMessage If true, create a push message.
	 * @return The xml element representing the form.
	 * @throws com.talbero.ecn4.xmlrdt.impl.XmlRdtException
	 */
	private Element createDispatchForm(
		final IEcn4Context inContext,
		final CheNaturalKey inCheId,
		final IXmlRdtForm inForm,
		final String inMessageId,
		final boolean inIsPushMessage
	) throws XmlRdtException
	{
		// Each missing prerequisite (CHE by natural key, its pool, its current work assignment)
		// fails with its own error code carrying the CHE id, before any XML is built.
		final CheHandler cheHandler = new CheHandler(inContext);
		final Che che =
			cheHandler.getCheByNaturalKey(inCheId);
		if (che == null) {
			throw
				new XmlRdtException(
					XmlRdtError.create(
						XmlRdtErrorCode.UNKNOWN_CHE,
						null, inCheId
					)
				);
		}
		final Pool pool = che.getPool();
		if (pool == null) {
			throw
				new XmlRdtException(
					XmlRdtError.create(
						XmlRdtErrorCode.CANNOT_FIND_POOL_FOR_CHE,
						null, inCheId
					)
				);
		}
		final WorkAssignment workAssignment =
			che.getCurrentWorkAssignment(inContext);
		if (workAssignment == null) {
			throw
				new XmlRdtException(
					XmlRdtError.create(
						XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE,
						null, inCheId
					)
				);
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(
				String.format(
					"Applying %s to dispatch form",
					workAssignment.toLogString()
				)
			);
		}
		// The message element is the returned root, and the CHE element is the parent of the pool,
		// work assignment and display elements appended below.
		final Element xmlMessage =
			createMessage(
				inForm.getId(),
				inMessageId,
				inIsPushMessage
			);
		final Element xmlChe =
			createChe(che, inContext);
		appendCheToMessage(xmlChe, xmlMessage);
		final Element xmlPool =
			createPool(pool, inContext);
		appendPoolToChe(xmlPool, xmlChe);
		// The truck flag is computed before the work assignment element is built because that
		// element's content depends on it.
		final boolean onTruck = isLiftedFromTruck(cheHandler,  workAssignment, che, inContext);
		final Element xmlWork =
			createWorkAssigment(
				che,
				workAssignment,
				onTruck,
				inContext
			);
		appendWorkAssignmentToChe(xmlWork, xmlChe);
		final Element displayMsg =
			createDisplay(che, inContext);
		appendDisplayToChe(displayMsg, xmlChe);
		return xmlMessage;
	}

	/**
	 * Returns true when the container is taken from a truck, found either from the CHE position in
	 * the incoming request or from any work instruction having a carrying ITV; otherwise false.
	 */
	private boolean isLiftedFromTruck(CheHandler inCheHandler, WorkAssignment inWorkAssignment, Che inChe, IEcn4Context inContext)
	{
		// The request message stored in the CHE's state context is required here; only its first
		// reported CHE position is examined.
		IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(),inContext);
		XmlRdtMessageWrapper contextMessage =  (XmlRdtMessageWrapper)stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		assert contextMessage != null;
		List<XmlRdtPosition> xmlRdtPositions = contextMessage.getChePositions();
		if(!xmlRdtPositions.isEmpty()) {
			XmlRdtPosition chePos = xmlRdtPositions.get(0);
			// The position counts as a truck only if its name matches the no-slot pattern and the
			// CHE id in the position resolves by short name to a CHE whose kind passes the TT
			// check.
			Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(chePos.getPositionName());
			if(m.matches()){
				String cheName = chePos.getCheId();
				Che cheTruck = inCheHandler.getCheByShortName(cheName);
				if(cheTruck != null && CheKind.isTT(cheTruck.getCheKind())){
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Detected container lifted from truckD >" + chePos.getCheId() + "< found in xmlrdt");
					}
					return true;
				}
			}
		}

		// Fallback when the request position gives no answer: the first work instruction with a
		// carrying ITV makes the result true; an empty list gives false.
		List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
		for (WorkInstruction workInstruction : workInstructions) {
			Che itv = WorkInstructionHandler.getCarryingITV(workInstruction);
			if(itv != null)
				return true;
		}
		return false;
	}

	/**
	 * Builds the work assignment element through the shared builder, passing false as its fourth
	 * argument and the truck flag from isLiftedFromTruck.
	 */
	protected Element createWorkAssigment(Che inChe, WorkAssignment inWorkAssignment, boolean inOnTruck, IEcn4Context inContext) {
		Element xmlWork =
			createWorkAssignment(
				inChe,
				inWorkAssignment,
				false,
				inOnTruck,
				inContext
			);
		return xmlWork;
	}


	/**
	 * Delegates the truck requirement decision for a work instruction to EcOperations built on the
	 * given context.
	 */
	@Override
	public boolean isTruckRequiredForJob( @NotNull final  WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
		final EcOperations ecOperations = new EcOperations(inContext);
		return ecOperations.isTruckRequiredForJob(inWorkInstruction);
	}

	/**
	 * Writes a slot on the truck only for jobs dispatched to this CHE and also to an ITV whose CHE
	 * kind is TRUCK; each other case returns without touching the position element.
	 */
	@Override
	public void processContainerPositionOnTruck(
			@NotNull final  WorkInstruction inWorkInstruction,
			@NotNull final XmlRdtPositionFormatType inPositionFormatType,
			@NotNull final  Element inXmlPosition,
			@NotNull final IEcn4Context inContext
	) {
		final CheHandler cheHandler = new CheHandler(inContext);
		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

		//Return if the Job is not dispatched to the CHE
		if (inWorkInstruction.getWorkExecution().getCheWorkAssignment() == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s does not have WorkAssignment hence skipping the truck position calculation", workExecution.toLogString()));
			}
			return;
		}

		//Return if the Job is not one dispatched for an ITV, so the truck position is not needed
		if (itvWorkAssignment == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s does not have ITV WorkAssignment hence skipping the truck position calculation", workExecution.toLogString()));
			}
			return;
		}

		// Return if the ITV is null (which is weird)
		final Che itv = itvWorkAssignment.getChe();
		// A null CHE on an existing ITV work assignment is logged as an error rather than at debug
		// level, and no slot is written.
		if ( itv == null) {
			LOGGER.error(String.format("ITV Wa %s with null ITV", itvWorkAssignment.toErrorString()));
			return;
		}

		//Return if the ITV is not a Truck
		if (!CheKind.TRUCK.equals(itvWorkAssignment.getChe().getCheKindEnum())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s is not a truck", itvWorkAssignment.getChe().getShortName()));
			}
			return;
		}

		// The containers currently carried by the truck are the occupied set that the slot choice
		// must avoid.
		List<Container> cheCarriedContainers = cheHandler.getCheCarriedContainers(itv);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("che carried  workinstructions size %s of  for the itv che %s",
					cheCarriedContainers.size(),
					itv.toLogString()));
		}
		setContainerPositionSlotOnEquipment(inWorkInstruction, inXmlPosition,cheCarriedContainers,inPositionFormatType,inContext);
	}

	/**
	 * Handles a rail load picked from a decoupled chassis: it proceeds only when the job has a CHE
	 * work assignment, has no ITV work assignment, and the move kind is null or RLOD.
	 */
	@Override
	protected void processContainerPositionFromDecoupledChassis(@NotNull final  WorkInstruction inWorkInstruction, @NotNull final XmlRdtPositionFormatType inPositionFormatType, @NotNull final  Element inXmlPosition, @NotNull final IEcn4Context inContext) {

		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
		if (inWorkInstruction.getWorkExecution().getCheWorkAssignment() == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s does not have WorkAssignment hence skipping the truck position calculation", workExecution.toLogString()));
			}
			return;
		}
		if (inWorkInstruction.getMoveKindEnum() != null && !WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum()) ) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("do nothing a movekind is not a rail load "));
			}
			return;
		}
		// With an ITV work assignment the truck path handles the slot, so this method leaves the
		// position unchanged.
		if (itvWorkAssignment != null) {
            return;
        }

		//if the Job is not one dispatched for an ITV, so check if there is chassis in the location
		//if so check whether chassis already has the container,and try to set the slot on it .
		Container chassisInPosition = StringUtils.isNotBlank(inWorkInstruction.getFromLocSlot()) ? ChassisOperations.resolveChassisFromYardLocSlot(inContext, inWorkInstruction.getFromLocSlot()) : null;
		// The chassis is resolved from the job's from-location slot only when that slot is not
		// blank; without a chassis no position is written.
		if (chassisInPosition == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("no chassis found in the location %s", inWorkInstruction.getFromLocSlot()));
			}
			return;
		}

		setContainerPosition(inWorkInstruction, inXmlPosition, inPositionFormatType);
	}

	/**
	 * Assigns a slot on a chassis standing in a rail transfer zone; the CHE work assignment is
	 * reloaded as its current version before being tested.
	 */
	@Override
	public void processContainerPositionToDecoupledChassis(
			@NotNull final  WorkInstruction inWorkInstruction,
			@NotNull final XmlRdtPositionFormatType inPositionFormatType,
			@NotNull final  Element inXmlPosition,
			final AreaType inAreaType,
			@NotNull final IEcn4Context inContext
	) {
		final CheHandler cheHandler = new CheHandler(inContext);
		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		final WorkAssignment cheWorkAssignment = workExecution.getCheWorkAssignment() != null ? cheHandler.getRequiredCurrentVersion(workExecution.getCheWorkAssignment()) : null;

		//Return if the Job is not dispatched to the CHE
		if (cheWorkAssignment == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s does not have WorkAssignment hence skipping the position calculation on chassis calculation", workExecution.toLogString()));
			}
			return;
		}
		final String position = inWorkInstruction.getLocSlot();
		if(position == null)
		{
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("position not found in the workinstruction %s",inWorkInstruction.toLogString()));
			}
			return;
		}
		// A null area type counts as not rail, so the slot calculation is skipped.
		boolean isOnRailTZ = inAreaType != null && ALL_RAIL_AREAS.contains(inAreaType);
		if (!isOnRailTZ)
		{
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("position %s is not railTZ skipping the TKPS calculation",position));
			}
			return;
		}
		// Containers already at the job's location slot form the occupied set for the slot choice.
		List<Container > ladenContainers =  containerHandler.getContainerListFromLocSlot(position,inContext);
		String tkpsValue = inXmlPosition.getAttributeValue("TKPS");
		// An empty location with a TKPS attribute already filled keeps that value; an empty
		// location with no TKPS value still goes on to compute a slot.
		if( ladenContainers.isEmpty() && StringUtils.isNotBlank(tkpsValue)){
			if(LOGGER.isTraceEnabled())	{
				LOGGER.trace(String.format("Skipping to override TKPS existing value %s Since NO container found at >%s< and Areatype is >%s<", tkpsValue, position, inAreaType));
			}
			return;
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Number of containers %s found in position %s",ladenContainers.size(),position));
		}
		setContainerPositionSlotOnEquipment(inWorkInstruction, inXmlPosition,ladenContainers,inPositionFormatType,inContext);

	}
	/**
	 * Chooses the slot on the carriage for the work instruction's container and writes it into the
	 * position element; if no rule yields a slot, the element is left as it was.
	 */
	private void setContainerPositionSlotOnEquipment
	(
			@NotNull final  WorkInstruction inWorkInstruction,
			@NotNull final  Element inXmlPosition,
			@NotNull final  List<Container > inChassisContainers,
			@NotNull final XmlRdtPositionFormatType inPositionFormatType,
			@NotNull final IEcn4Context inContext
	)
	{
		// A missing TRK_SSQ parameter is treated as 0, and the value with the container's basic
		// length selects the ordered candidate slot strings.
		SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
		Integer trkSSQInt=sharedParameterHandler.getEcParameter(EcParameter.TRK_SSQ);
		int trkSSQ =trkSSQInt!=null?trkSSQInt.intValue():0; //1-> Fwd Sequence, 2-> Backward Sequence, 0 -> No Sequence
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Calculating truckPosOnSlot for %s trkSSQ parameter value %s ", inWorkInstruction.toLogString(),trkSSQ));
		}
		final Container container = inWorkInstruction.getContainer();
		if(container == null)
		{
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("container not found in the workInstruction %s ",inWorkInstruction.toLogString()));
			}
			return;
		}
		EquipBasicLengthEnum containerLength = container.getNominalLength(inContext).getBasicLength();
		List<String> containerPositions = getPositionOnCarriageValues(containerLength,trkSSQ);
		long existingSlotOnCarriage = getExistingContainerPositionOnCarriage(inWorkInstruction,inXmlPosition,inPositionFormatType); // for Single 40 lifts the default position will be 1 for single20's it is 21
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug(String.format("slot position %s for container id %s", existingSlotOnCarriage,container.getEquipmentId()));
		}
		// Maps each positive carriage slot to the equipment id in it, keyed by the slot as a
		// decimal string so it can be matched against candidate strings; slots of zero or below
		// are ignored, and a later container at the same slot replaces the earlier entry.
		Map<String, String> occupiedPositionOnTruck = new HashMap<String, String>();
		for (Container chassisContainer : inChassisContainers) {

			long occupiedSlot = chassisContainer.getPosition().getLocSlotOnCarriage();
			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("found  slot as %s for  container id  %s ",occupiedSlot,chassisContainer.getEquipmentId()));
			}
			if (occupiedSlot > 0) //Only Positive values
			{
				occupiedPositionOnTruck.put(String.valueOf(occupiedSlot), chassisContainer.getEquipmentId());
			}

		}
		//the container already has a slot on the carriage
		if (existingSlotOnCarriage > 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Found slot position %s for container id %s", existingSlotOnCarriage, container.getEquipmentId()));
			}
			// A positive existing slot is kept unless a different container holds it; e.g. with
			// map {"1":"A"}, existing slot 1 and container B, slot 1 is occupied and the first
			// free candidate other than 1 is written instead.
			boolean isSlotOccupied      = isSlotOccupiedByAnotherContainerOnTruck(occupiedPositionOnTruck,existingSlotOnCarriage,inWorkInstruction,containerLength,trkSSQ);
			long availableSlotOnCarriage= getAvailableSlotOnCarriage(occupiedPositionOnTruck,existingSlotOnCarriage,inWorkInstruction,containerPositions);
			PositionOnEquipmentHelper.setContainerPositionOnEquipment(isSlotOccupied ? availableSlotOnCarriage : existingSlotOnCarriage, inXmlPosition);
		} else {
			/**
			 * The TRK_SSQ parameter decides whether the slots are tried in backward or forward sequence.
			 */
			for (String positionOnCarriage : containerPositions) {
				// Candidates are tried in the given order and the first usable one wins; e.g. with
				// map {"1":"A"}, candidates ["1","2"] and container B, "1" is skipped and "2" is
				// written.
				if (positionOnCarriage == null || StringUtils.isBlank(positionOnCarriage)) {
					continue;
				}
				// If the container's own id is already in the map, the second test fails for every
				// candidate, so no slot is written in this branch.
				String availablePositionOnTruck = positionOnCarriage;

				//Checking availablePositionOnTruck should not match with any of occupied slot of the carriage
				//Checking container should not in any occupied slot
				if (!occupiedPositionOnTruck.containsKey(availablePositionOnTruck) &&
						!occupiedPositionOnTruck.containsValue(inWorkInstruction.getContainer().getEquipmentId())) {

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format(
								"found  forward  sequence flag %s slot as %s for %s feet container id  %s ",
								trkSSQ,
								availablePositionOnTruck,
								containerLength,
								inWorkInstruction.getContainer().getEquipmentId()
						));
					}
					// Loop stops after the first slot is written, so later candidates are never
					// considered.
					setPositionOnCarriageForContainers(inWorkInstruction,inXmlPosition,availablePositionOnTruck);
					break;
				}
			}
		}
	}
	/**
	 * Returns the first candidate that is non-blank, not occupied, differs from the current slot
	 * and is tried while the container is absent from the map; otherwise it returns the current
	 * slot unchanged.
	 */
	private long getAvailableSlotOnCarriage(Map<String, String> inOccupiedPositionOnTruck,long inSlotOnCarriage,WorkInstruction inWorkInstruction, List<String > inContainerPositions)
	{

		for (String positionOnCarriage : inContainerPositions)
		{
			if (positionOnCarriage == null || StringUtils.isBlank(positionOnCarriage))
				continue;
			// The container check runs inside the loop, so an empty or all-blank candidate list
			// returns the current slot without reaching it.
			if ( (inWorkInstruction.getUnit().isAContainer() != true))
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(String.format("inWorkInstruction >%s< is not a container ", inWorkInstruction.toLogString()));
				}
				return inSlotOnCarriage;
			}

			String containerId = inWorkInstruction.getContainer().getEquipmentId();
			// Excluding the current slot makes the fallback move the container off the slot
			// another container holds rather than re-selecting it.
			if (!inOccupiedPositionOnTruck.containsKey(positionOnCarriage) &&
					!inOccupiedPositionOnTruck.containsValue(containerId) &&
					!positionOnCarriage.equals(Long.toString(inSlotOnCarriage))   //And, if this is not the container's current slot
					)
			{
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Slot >%s< is Occupied by container >%s<, Available slot on truck is >%s< ",
							inSlotOnCarriage,
							containerId,
							positionOnCarriage));
				}

				return new Long(positionOnCarriage);
			}
		}
		return inSlotOnCarriage;
	}

	/**
	 * True only when the existing slot is positive, the unit is a container, and the map holds a
	 * different equipment id at that slot; a slot held by this same container counts as free.
	 */
	private boolean isSlotOccupiedByAnotherContainerOnTruck(@NotNull Map<String, String> inOccupiedPositionOnTruck, long inExistingSlotOnCarriage, @NotNull WorkInstruction inWorkInstruction, @NotNull EquipBasicLengthEnum inContainerLength, int inTrkSSQ)
	{
		if ( inExistingSlotOnCarriage  < 1)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("Not a valid slot on carriage >%s<", inExistingSlotOnCarriage));
			}
			return false;
		}
		if ( (inWorkInstruction.getUnit().isAContainer() != true))
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("inWorkInstruction >%s< is not a container ", inWorkInstruction.toLogString()));
			}
			return false;
		}
		// The slot is looked up by its decimal string because the occupied map is keyed that way.
		if (inOccupiedPositionOnTruck.containsKey(String.valueOf(inExistingSlotOnCarriage)) &&
			!inWorkInstruction.getContainer().getEquipmentId().equals(inOccupiedPositionOnTruck.get(String.valueOf(inExistingSlotOnCarriage)))
		)
		{
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
									"Slot is already occupied - found  forward  sequence flag %s slot as %s for %s feet container id  %s ",
									inTrkSSQ,
									inExistingSlotOnCarriage,
									inContainerLength,
									inWorkInstruction.toLogString()
							));
			}
			return true;
		}

		return false;

	}

	/**
	 * Writes the chosen slot for a single lift; twinned lifts ignore it and use the fixed forward
	 * or aft carriage slot instead.
	 */
	private void setPositionOnCarriageForContainers(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Element inXmlPosition, @NotNull final String inAvailablePosition)
	{
		// A twinned instruction that is neither forward nor aft writes nothing.
		if(!inWorkInstruction.isTwinned())
		{
			PositionOnEquipmentHelper.setContainerPositionOnEquipment(Long.parseLong(inAvailablePosition), inXmlPosition);
		}
		else if(inWorkInstruction.isTwinLiftFwd())
		{
			PositionOnEquipmentHelper.setContainerPositionOnEquipment(XmlRdtJposType.FWD.getLocSlotOnCarriage(),inXmlPosition);
		}
		else if(inWorkInstruction.isTwinLiftAft())
		{
			PositionOnEquipmentHelper.setContainerPositionOnEquipment(XmlRdtJposType.AFT.getLocSlotOnCarriage(),inXmlPosition);
		}

	}



	// --------------------------------------------------------------------------
	/**
	 * Logger.
	 */
	final static private Logger LOGGER =
		Logger.getLogger(DispatchXmlRdtFormHandler.class);

}
