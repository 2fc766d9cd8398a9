package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionList;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionListType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.measure.quantity.Mass;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 *
 * This class holds the generic code for creating the container list that is presented to the driver
 *
 */
public abstract class AbstractContainerListXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

	/**
	 * Page size used when the request's option list gives no size in appendOptionList, and the
	 * fallback for the container-list-size setting in createChassisList; appendOptionList falls
	 * back to 1 for that setting instead.
	 */
	@NonNls private static final int DEFAULT_REQUESTED = 6;

	private static final Logger LOGGER = Logger.getLogger(AbstractContainerListXmlRdtFormHandler.class);

	/**
	 * Element and attribute names written into every option-list and unit element built here;
	 * renaming any of them changes the XML the handheld receives.
	 */
	private static final String ELEMENT_OPTION_LIST = "option-list";
	private static final String ATTRIBUTE_COUNT = "count";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_MAX_ALLOWED = "maxAllowed";
	private static final String ELEMENT_UNIT = "unit";
	private static final String ATTRIBUTE_INDEX = "index";

	/**
	 * Builds a whole response message whose option list holds chassis-like equipment for the Che:
	 * equipment taken from the current work instructions comes first, then the other primary units
	 * at the requested position. Throws XmlRdtException with INVALID_XML_REQUEST when the state
	 * context holds no request message, and with UNKNOWN_CHE when the Che is not found.
	 */
	protected Element createChassisList(@NotNull CheNaturalKey inCheId,
																							IXmlRdtForm inForm,
																							String inMessageId,
																							boolean inIsPushMessage,
																							@NotNull IEcn4Context inContext) throws XmlRdtException {

		// The state context is kept per Che, and its MESSAGE request attribute holds the parsed
		// request wrapper that every later step reads from.
		IStateContext stateContext = XmlRdtHelper.getStateContext(inCheId, inContext);
		XmlRdtMessageWrapper requestMessageWrapper =  (XmlRdtMessageWrapper)stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

		if(requestMessageWrapper == null){
			throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.INVALID_XML_REQUEST, null, inCheId));
		}

		CheHandler cheHandler = new CheHandler(inContext);

		//Make sure that the Che sent in the message is can be found in the database
		final Che che = cheHandler.getCheByNaturalKey(inCheId);
		if (che == null) {
			throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
		}

		/* Pushing chassis CTR position */
		XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper)stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (messageWrapper == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}
		// The Che element of the request carries the positions, the containers and the paging
		// option list; without it there is nothing to page on, so the request is rejected.
		XmlRdtChe rdtChe = messageWrapper.getChe();
		if (rdtChe == null) {
			throw new IllegalArgumentException(String.format(
					"PDS Pull message does not specify che %s",
					messageWrapper.getMessage().toString()));
		}
		List<XmlRdtPosition> xmlRdtPositions = rdtChe.getPositions();
		List<XmlRdtContainer> xmlContainerList = rdtChe.getContainers();

		if (xmlRdtPositions.isEmpty() && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Pull message did not contain che position %s elements", xmlRdtPositions));
		}
		if (xmlContainerList.isEmpty() && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Pull message did not contain container position %s elements", xmlContainerList));
		}

		// Only the first container and the first position of the request are used; any further
		// ones are ignored.
		XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
		XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;

		// The pivot is the equipment id that paging is anchored on; it is an empty string when the
		// request's Che element has no option list.
		String pivot = rdtChe.getOptionList() != null ? rdtChe.getOptionList().getPivot() : "";
		XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null;
		String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;
		// When the request container has no position, the slot is found from the pivot's own
		// container. For example pivot "C1" sitting in a slot yields that slot's name, while a
		// blank or unknown pivot yields an empty string.
		String containerPositionValue = xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName() : getContainerLocationSlot(inContext, pivot);


		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("che position value %s and container position value %s in PDS pull message", chePositionValue, containerPositionValue));
		}

		XmlRdtOptionList rdtOptionList = (XmlRdtOptionList) XmlRdtHelper.getStateRequestAttribute(inCheId, StateRequestAttributeKey.OPTION_LIST, inContext);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("the OPTION_LIST for %s is now set to be %s", che.toLogString(), (rdtOptionList != null ? rdtOptionList.toLogString() : "null" )));
		}

		// When this request has no stored option list yet, an empty Container-type list is stored
		// so later readers of OPTION_LIST find one.
		if(rdtOptionList == null) {
			rdtOptionList = XmlRdtOptionList.createEmpty(XmlRdtOptionListType.Container);
			XmlRdtHelper.setStateRequestAttribute(inCheId, StateRequestAttributeKey.OPTION_LIST, rdtOptionList, inContext);
		}

		String size = rdtChe.getOptionList() != null ? rdtChe.getOptionList().getSize() : null;
		// The size is signed: "-6" (also with leading spaces, because of trim) means page up and
		// gives false, while "6" or no size at all gives true.
		boolean pageDown = size == null || !size.trim().startsWith("-"); //false only if a negative size (page up) is requested

		int numberRequested = 0;

		// Upper bound on units per page, read from the application settings with DEFAULT_REQUESTED
		// (6) as the fallback.
		int numberAllowed = inContext.getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE").integerValue(DEFAULT_REQUESTED);

		// The Che's own position wins over the container position. For example a request with Che
		// position "P1" and container position "P2" looks up units at "P1".
		String positionName = chePositionValue != null ? chePositionValue : containerPositionValue;

		if (positionName.isEmpty()) {
			LOGGER.error(String.format("PDS pull on %s has empty position value %s", che, positionName));
		}

		XmlRdtOptionList xmlRdtOptionList = messageWrapper.getOptionList();

		// When the message itself carries no option list, OPTION_LIST is replaced by a new empty
		// one, whatever was stored a few steps earlier.
		if (xmlRdtOptionList == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("the OPTION_LIST for %s list is blank, creating a new one of type Container", che.toLogString()));
			}

			xmlRdtOptionList = XmlRdtOptionList.createEmpty(XmlRdtOptionListType.Container);
			XmlRdtHelper.setStateRequestAttribute(inCheId, StateRequestAttributeKey.OPTION_LIST, xmlRdtOptionList, inContext);
		}

		XmlRdtChe requestChe = requestMessageWrapper.getChe();
		assert requestChe != null;

		// The requested spreader position sets the SPOS attribute on the Che element and the type
		// attribute of the option list; a null value is shown as UNKNOWN.
		XmlRdtSposType requestCheSpreaderPosition = requestChe.getSpreaderPositionEnum();

		final Element xmlChe = createChe(che, requestCheSpreaderPosition, inContext);

		//Get details of the spreader dispatch work queue
		WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

		// Without a current work assignment the list is empty, so no equipment comes from work
		// instructions and only the units at the position are listed.
		final List<WorkInstruction> workInstructions = workAssignment != null ?
																									 workAssignment.getWorkInstructions(inContext) :
																									 Collections.<WorkInstruction>emptyList();

		ContainerHandler containerHandler = new ContainerHandler(inContext);

		// Primary units found at the position slot; they are added after the equipment taken from
		// work instructions.
		List<Container> resolvedAllEquipmentsList = containerHandler.getPrimaryUnitsFromLocSlot(positionName, inContext);
		// Holds the equipment ids already added, so each id is listed at most once; equipmentList
		// keeps the order in which they were added.
		List<String> duplicateEquipmentList = new ArrayList<String>();
		List<Container> equipmentList = new ArrayList<Container>();
		//For yard to transtainer move the chassis id is used in order to create the list of containers
		//Using the chassis id we then create a container object
		for (WorkInstruction workInstruction : workInstructions) {
			Container wiEquipment = workInstruction.getContainer();
			if (wiEquipment == null) {
				continue;
			}
			String equipmentId;
			Container listEquipment;
			// A chassis-like container on the work instruction is listed as it is; otherwise the
			// instruction's assigned chassis id is resolved to a container, and an empty id gives
			// nothing.
			if (wiEquipment.isChassisLike()) {
				equipmentId = wiEquipment.getEquipmentId();
				listEquipment = wiEquipment;
			}
			else {
				equipmentId = workInstruction.getAssignedChassId();
				listEquipment = StringUtils.isEmpty(equipmentId) ? null : containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId));
			}

			if (listEquipment != null) {
				// Blank ids and ids already listed are skipped. For example two work instructions
				// that both name chassis "CH1" produce a single entry.
				if (StringUtils.isNotBlank(equipmentId) && !duplicateEquipmentList.contains(equipmentId)) {
					equipmentList.add(listEquipment);
					duplicateEquipmentList.add(equipmentId);
				}
			}
		}

		// Units at the slot are added only when neither their equipment id nor an equal Container
		// object is already in the list.
		for (Container containers : resolvedAllEquipmentsList) {
			if(!duplicateEquipmentList.contains(containers.getEquipmentId())) {
				if(!equipmentList.contains(containers)) {
					equipmentList.add(containers);
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("resolved Containers by location : %s", Ecn4Util.concatenateLogStrings(equipmentList)));
			LOGGER.debug(String.format("workInstructions Containers : %s", Ecn4Util.concatenateLogStrings(workInstructions)));
		}

		AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(inContext);
		// TWIN when the assignment is twinned for carry; this type tells getWIListOfList how to
		// group the instructions into dispatch groups.
		XmlRdtSposType dispatchSposType = workAssignment != null && workAssignment.isTwinnedForCarry(inContext) ?
																			XmlRdtSposType.TWIN :
																			XmlRdtSposType.UNKNOWN;

		// Groups the work instructions into a list of lists; createChassisDetails looks only at
		// the first instruction of each group.
		List<List<WorkInstruction>> dispatchWIs = acceptContainerOperations.getWIListOfList(workInstructions, dispatchSposType);

		WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		workInstructionHandler.sortWorkInstructionsByQuayCraneSortExtension(workInstructions, inContext);

		final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

		// Passing 0 as the requested number makes the page size the whole list, capped at
		// numberAllowed. For example 10 entries with 6 allowed gives a page length of 6, starting
		// from the index findChassisIndex gives for the pivot.
		PaginationRangeCalculator.Range range = getChassisOptionRange(equipmentList,
		                                                              pivot,
		                                                              0,
		                                                              numberAllowed,
		                                                              pageDown);

		// The Che element is attached to the message first; the option list and then the display
		// are added inside it, and that is the order they appear in the XML.
		appendCheToMessage(xmlChe, xmlMessage);

		// UNKNOWN stands in for a missing spreader position, so the type attribute is never the
		// text "null".
		Element chassisOptionList = createChassisDetails(che,
																											requestCheSpreaderPosition != null ? requestCheSpreaderPosition : XmlRdtSposType.UNKNOWN,
																											equipmentList,
																											range,
																											numberAllowed,
																											dispatchWIs,
																											inContext);

		appendOptionListToChe(chassisOptionList, xmlChe);

		final Element displayMsg = createDisplay(che, inContext);
		appendDisplayToChe(displayMsg, xmlChe);
		return xmlMessage;
	}

	/**
	 * Builds an option list with one option per container group. Every container in a group
	 * becomes a unit with the same index (group position plus one), and the count attribute gives
	 * the number of groups, not units. For example 5 groups with a range starting at 4 with length
	 * 6 render only group 4, as units with index 5.
	 */
	protected Element createContainerListOList(@NotNull Che inChe, @NotNull XmlRdtSposType inSposType,
	                                                      @NotNull List<List<Container>> inContainer,
	                                                      @NotNull PaginationRangeCalculator.Range inRange,
	                                                      int inNumberAllowed, @NotNull IEcn4Context inContext) {

		final Element optionList = new Element(ELEMENT_OPTION_LIST);
		optionList.setAttribute(ATTRIBUTE_COUNT, String.valueOf(inContainer.size()));
		optionList.setAttribute(ATTRIBUTE_NAME, XmlRdtOptionListType.Container.name());
		optionList.setAttribute(ATTRIBUTE_TYPE, inSposType.toString());
		optionList.setAttribute(ATTRIBUTE_MAX_ALLOWED, String.valueOf(inNumberAllowed));

		ImmutableList.Builder<Element> builder = new ImmutableList.Builder<Element>();

		// Both ends are clamped to the list size, so a range that runs past the end or starts
		// after it renders fewer units or none.
		int startRange = Math.min(inContainer.size(), inRange.getStartIndex());
		final int endRange = Math.min(inContainer.size(), inRange.getStartIndex() + inRange.getLength());

		//Now create the unit details so driver can select the container he wants
		for (int index = startRange; index < endRange; ++index) {
			List<Container> containers = inContainer.get(index);
			// Only the last group on the page is handed to
			// AcceptContainerOperations.setContainersList for this Che.
			if(index == endRange -1){
				AcceptContainerOperations.setContainersList(inChe.getNaturalKey(), containers, inContext);
			}
			for(Container validContainer : containers){
				final Element unit = createInventoryUnit(index + 1,
				                                         validContainer,
				                                         inChe,
				                                         inContext);
				builder.add(unit);
			}
		}
		optionList.addContent(builder.build());

		return optionList;
	}

	/**
	 * Builds a response message for a container list. The option list comes from the message, or
	 * else from state, or else a new empty one, and the payload gross weights come from the state
	 * context; appendOptionList then fills in the Che element.
	 */
	protected Element createContainerList(@NotNull CheNaturalKey inCheId,
																							@NotNull IXmlRdtForm inForm,
																							@NotNull String inMessageId,
																							boolean inIsPushMessage,
																							@NotNull IEcn4Context inContext)  throws XmlRdtException {

		IStateContext stateContext 							= XmlRdtHelper.getStateContext(inCheId, inContext);
		XmlRdtMessageWrapper requestMessageWrapper = (XmlRdtMessageWrapper)stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

		if(requestMessageWrapper == null){
			throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.INVALID_XML_REQUEST, null, inCheId));
		}

		CheHandler cheHandler 		 						= new CheHandler(inContext);

		//Make sure that the Che sent in the message is can be found in the database
		final Che che 													= cheHandler.getCheByNaturalKey(inCheId);
		if (che == null) {
			throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
		}

		XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper)stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (messageWrapper == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		XmlRdtOptionList rdtOptionList = getXmlRdtOptionList(inCheId, messageWrapper, inContext);

		// Gross weights keyed by JPOS slot, which createUnit writes as QWGT on units made from
		// work instructions.
		Map<XmlRdtJposType, Amount<Mass>> grossWeights = PayloadSummary.getPayloadContainerWeight(stateContext);

		XmlRdtChe requestChe = requestMessageWrapper.getChe();
		assert requestChe != null;

		final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

		appendOptionList(rdtOptionList, inCheId, requestChe, cheHandler, grossWeights, xmlMessage, inContext);

		return xmlMessage;
	}

	/**
	 * Picks the list to show and appends the Che element with that option list and a display to
	 * the message. A stored accept list (with pending dispatched groups moved to the front) or the
	 * dispatch groups are shown when there is a work assignment or something to accept. Otherwise
	 * it falls back, in this order, to accept groups, container groups and a flat container list
	 * built from the request positions.
	 */
	private void appendOptionList(@NotNull XmlRdtOptionList inRdtOptionList,
																@NotNull CheNaturalKey inCheId,
																XmlRdtChe inRequestChe,
																@NotNull CheHandler inCheHandler,
																Map< XmlRdtJposType,Amount< Mass>> inGrossWeights,
																Element inXmlMessage, IEcn4Context inContext) {

		// When the Che cannot be found, nothing at all is added to the message: no Che element,
		// option list or display.
		final Che che = inCheHandler.getCheByNaturalKey(inCheId);
		if (che == null) {
			LOGGER.error(String.format("Could not find che from %s - no option list appened", inCheId.toString()));
			return;
		}

		String pivot = inRdtOptionList.getPivot();

		String size = inRdtOptionList.getSize();
		boolean pageDown = size == null || !size.trim().startsWith("-"); //false only if a negative size (page up) is requested
		// No size gives 6; otherwise the absolute value is used, so "-4" gives 4. The value is
		// parsed without trimming, so surrounding spaces or non-digits throw
		// NumberFormatException.
		int numberRequested = size == null ? DEFAULT_REQUESTED : Math.abs(Integer.parseInt(size));

		// Here the fallback is 1 when the setting is missing, unlike createChassisList.
		int numberAllowed = inContext.getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE").integerValue(1);

		//Get details of the spreader dispatch work queue
		final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

		AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(inContext);
		XmlRdtSposType dispatchSposType = XmlRdtSposType.UNKNOWN;
		List<List<WorkInstruction>> dispatchWIs;
		if (workAssignment != null) {
			List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);

			WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
			// In this path the instructions are sorted before they are grouped, so the dispatch
			// groups follow the sorted order.
			workInstructionHandler.sortWorkInstructionsByQuayCraneSortExtension(workInstructions, inContext);

			dispatchSposType = workAssignment.isTwinnedForCarry(inContext) ?
			                   XmlRdtSposType.TWIN :
			                   XmlRdtSposType.UNKNOWN;

			dispatchWIs = acceptContainerOperations.getWIListOfList(workInstructions, dispatchSposType);

		} else {
			dispatchWIs = Collections.emptyList();
		}

		XmlRdtSposType requestCheSpreaderPosition = inRequestChe.getSpreaderPositionEnum();

		final Element xmlChe = createChe(che, requestCheSpreaderPosition, inContext);
		appendCheToMessage(xmlChe, inXmlMessage);

		// Mode and accept list stored in the Che's state by earlier steps; both can be null.
		XmlRdtSposType sposType = (XmlRdtSposType)XmlRdtHelper.getStateAttribute(inCheId, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, inContext);
		List<List<WorkInstruction>> stateContextAcceptList = (List<List<WorkInstruction>>)XmlRdtHelper.getStateAttribute(inCheId, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST, inContext); //from stateContext
		List<List<WorkInstruction>> acceptContainerList;

		// A stored accept list is reused as it is. When its stored mode matches the dispatch type
		// or the requested spreader position, findDispatchUnitAndChangeIndex moves the pending
		// dispatched groups to its front, changing the stored list in place.
		if (stateContextAcceptList != null) {
			acceptContainerList = stateContextAcceptList;
			if (sposType != null && (sposType.equals(dispatchSposType) || sposType.equals(requestCheSpreaderPosition)) ) {
				findDispatchUnitAndChangeIndex(dispatchWIs, acceptContainerList, inCheHandler);
			}
		} else {
			acceptContainerList = dispatchWIs;
		}

		// The fallback runs only when there is no work assignment and nothing to accept; with an
		// assignment the else branch shows acceptContainerList even when it is empty.
		if ((workAssignment == null && (acceptContainerList.isEmpty()))) {
			List<XmlRdtPosition> xmlRdtPositions = inRequestChe.getPositions();
			List<Container> containerList = getContainerList(inContext,
			                                                 xmlRdtPositions,
			                                                 sposType != null ? sposType : XmlRdtSposType.UNKNOWN,
			                                                 inCheId);
			// When the positions give no containers, the CONTAINER_LIST kept in state is used, and
			// an empty list when that is missing too.
			if (containerList.isEmpty()) {
				containerList = (List<Container>)XmlRdtHelper.getStateAttribute(inCheId, StateAttributeKey.CONTAINER_LIST, inContext);
				containerList = containerList != null ? containerList : Collections.emptyList();
			}
			// Read again on purpose: getContainerList has just stored new accept lists through
			// AcceptContainerOperations, and these reads pick up what it stored.
			acceptContainerList = (List<List<WorkInstruction>>)XmlRdtHelper.getStateAttribute(inCheId, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST, inContext);
			List<List<Container>> containerListOList = (List<List<Container>>)XmlRdtHelper.getStateAttribute(inCheId,
			                                                                                                 StateAttributeKey.ACCEPT_CONTAINER_LIST, inContext);
			final Element optionList;
			// Accept groups of work instructions come first, then container groups, then the flat
			// container list.
			if ((acceptContainerList != null) && !acceptContainerList.isEmpty() ) {
				PaginationRangeCalculator.Range range = getOptionRange(acceptContainerList, pivot, numberRequested, numberAllowed, pageDown);
				optionList = createOptionList(che,
																			sposType != null ? sposType : XmlRdtSposType.UNKNOWN,
																			acceptContainerList,
																			inGrossWeights,
																			range,
																			numberAllowed,
																			inContext);
			} else if (containerListOList != null && !containerListOList.isEmpty()) {

				PaginationRangeCalculator.Range range = getContainerOptionRange(che,
				                                                                containerListOList,
				                                                                pivot,
				                                                                numberRequested,
				                                                                numberAllowed,
				                                                                pageDown, inContext);

				optionList = createContainerListOList(che, sposType != null ? sposType : XmlRdtSposType.UNKNOWN,
				                                      containerListOList,
				                                      range,
				                                      numberAllowed,
				                                      inContext);
			} else {
				PaginationRangeCalculator.Range range = getChassisOptionRange(containerList,
				                                                              pivot,
				                                                              numberRequested,
				                                                              numberAllowed,
				                                                              pageDown);

				optionList = createContainerOptionList(che,
				                                       sposType != null ? sposType : XmlRdtSposType.UNKNOWN,
				                                       containerList,
				                                       range,
				                                       numberAllowed,
				                                       inContext);
			}
			appendOptionListToChe(optionList, xmlChe);

		} else {

			PaginationRangeCalculator.Range range = getOptionRange(acceptContainerList, pivot, numberRequested, numberAllowed, pageDown);
			final Element optionList = createOptionList(che,
																									sposType != null ? sposType : XmlRdtSposType.UNKNOWN,
																									acceptContainerList,
																									inGrossWeights,
																									range,
																									numberAllowed,
																									inContext);

			appendOptionListToChe(optionList, xmlChe);
		}

		final Element displayMsg = createDisplay(che, inContext);
		appendDisplayToChe(displayMsg, xmlChe);
	}

	/**
	 * Option list for this request, in order of preference: the one in the message, which is also
	 * stored as OPTION_LIST so that later requests without one reuse its pivot and size; then the
	 * one in state; then a new empty Container list, which is stored too. Never returns null.
	 */
	@NotNull
	private XmlRdtOptionList getXmlRdtOptionList(@NotNull CheNaturalKey inCheId,
																																					@NotNull XmlRdtMessageWrapper inMessageWrapper,
																																					@NotNull IEcn4Context inContext) {

		XmlRdtOptionList xmlrdtMessageOptionList = inMessageWrapper.getOptionList();
		XmlRdtOptionList stateContextRdtOptionList = (XmlRdtOptionList) XmlRdtHelper.getStateRequestAttribute(inCheId, StateRequestAttributeKey.OPTION_LIST, inContext);

		if (xmlrdtMessageOptionList != null) {
			XmlRdtHelper.setStateRequestAttribute(inCheId, StateRequestAttributeKey.OPTION_LIST, xmlrdtMessageOptionList, inContext);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("the OPTION_LIST for %s is now set to be %s", inCheId, xmlrdtMessageOptionList.toLogString()));
			}
			return xmlrdtMessageOptionList;
		} else if (stateContextRdtOptionList != null) {
			return stateContextRdtOptionList;
		} else {

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("the OPTION_LIST for %s list is blank, creating a new one of type Container", inCheId));
			}

			XmlRdtOptionList rdtOptionList = XmlRdtOptionList.createEmpty(XmlRdtOptionListType.Container);
			XmlRdtHelper.setStateRequestAttribute(inCheId, StateRequestAttributeKey.OPTION_LIST, rdtOptionList, inContext);
			return rdtOptionList;
		}
	}

	/**
	 * Kept separate so subclasses can change where the option list is placed.
	 */
	protected void appendOptionListToChe(Element inOptionList, Element inXmlChe) {
		inXmlChe.addContent(inOptionList);
	}

	//The spreader position is only added when it is known
	private Element createChe(@NotNull Che inChe, @Nullable XmlRdtSposType inXmlRdtSposType, @NotNull IEcn4Context inContext) {
		// Builds the basic Che element through the inherited two-argument createChe and only adds
		// the SPOS attribute on top.
		final Element xmlChe = createChe(inChe, inContext);
		if (inXmlRdtSposType != null && !XmlRdtSposType.UNKNOWN.equals(inXmlRdtSposType)) {
			xmlChe.setAttribute("SPOS", inXmlRdtSposType.getXmlRdtString());
		}

		return xmlChe;
	}

	/**
	 * Builds an option list with one option per group of work instructions. Each instruction not
	 * dispatched to a TBD unit becomes a unit indexed by its group position plus one. For example
	 * groups [[A,B],[C]] on a page starting at 0 give A and B with index 1 and C with index 2. The
	 * count attribute counts groups, including groups that produce no unit.
	 */
	protected Element createOptionList(@NotNull Che inChe, @NotNull XmlRdtSposType inSposType,
																		 @NotNull List<List<WorkInstruction>> inWorkInstructions,
																		 @NotNull Map<XmlRdtJposType, Amount<Mass>> inGrossWeights,
																		 @NotNull PaginationRangeCalculator.Range inRange,
																		 int inNumberAllowed, @NotNull IEcn4Context inContext) {

		final Element optionList = new Element(ELEMENT_OPTION_LIST);
		optionList.setAttribute(ATTRIBUTE_COUNT, String.valueOf(inWorkInstructions.size()));
		optionList.setAttribute(ATTRIBUTE_NAME, XmlRdtOptionListType.Container.name());
		optionList.setAttribute(ATTRIBUTE_TYPE, inSposType.toString());
		optionList.setAttribute(ATTRIBUTE_MAX_ALLOWED, String.valueOf(inNumberAllowed));

		ImmutableList.Builder<Element> builder = new ImmutableList.Builder<Element>();

		int startRange = Math.min(inWorkInstructions.size(), inRange.getStartIndex());
		final int endRange = Math.min(inWorkInstructions.size(), inRange.getStartIndex() + inRange.getLength());

		for (int index = startRange; index < endRange; ++index) {
			List<WorkInstruction> workInstructions = inWorkInstructions.get(index);
			for(WorkInstruction workInstruction : workInstructions ){
				if (workInstruction.isDispatchedToTbdUnit()) {
					continue;
				}
				final Element unit = createUnit(index + 1,
				                                workInstruction,
				                                inGrossWeights,
				                                inChe,
				                                inContext);
				builder.add(unit);
			}
		}
		optionList.addContent(builder.build());

		return optionList;
	}

	/**
	 * Builds an option list with one inventory unit per container in the page, indexed by list
	 * position plus one. When the last unit of the page is built, the whole list, not just the
	 * page, is handed to AcceptContainerOperations.setContainersList.
	 */
	protected Element createContainerOptionList(@NotNull Che inChe, @NotNull XmlRdtSposType inSposType,
																							@NotNull List<Container> inContainers,
																							@NotNull PaginationRangeCalculator.Range inRange,
																							int inNumberAllowed, @NotNull IEcn4Context inContext) {

		final Element optionList = new Element(ELEMENT_OPTION_LIST);
		optionList.setAttribute(ATTRIBUTE_COUNT, String.valueOf(inContainers.size()));
		optionList.setAttribute(ATTRIBUTE_NAME, XmlRdtOptionListType.Container.name());
		optionList.setAttribute(ATTRIBUTE_TYPE, inSposType.toString());
		optionList.setAttribute(ATTRIBUTE_MAX_ALLOWED, String.valueOf(inNumberAllowed));

		ImmutableList.Builder<Element> builder = new ImmutableList.Builder<Element>();

		int startRange = Math.min(inContainers.size(), inRange.getStartIndex());
		final int endRange = Math.min(inContainers.size(), inRange.getStartIndex() + inRange.getLength());

		//Now create the unit details so driver can select the container he wants
		for (int index = startRange; index < endRange; ++index) {
			if(index == endRange -1){
				AcceptContainerOperations.setContainersList(inChe.getNaturalKey(), inContainers, inContext);
			}
			final Element unit = createInventoryUnit(
					index + 1,
					inContainers.get(index),
					inChe,
					inContext);

			builder.add(unit);
		}
		optionList.addContent(builder.build());
		return optionList;
	}

	/**
	 * For each equipment entry in the page, a dispatch group whose first instruction has no TBD
	 * and whose container has the same equipment id turns it into a full work-instruction unit
	 * with gross weights. Otherwise a plain container unit is made with the same index. For
	 * example with entries [CH1, CH2] and a dispatch group on CH2, CH1 becomes a bare container
	 * unit with index 1 and CH2 a work-instruction unit with index 2.
	 */
	protected Element createChassisDetails(@NotNull Che inChe, @NotNull XmlRdtSposType inSposType,
																							@NotNull List<Container> inEquipmentList,
																							@NotNull PaginationRangeCalculator.Range inRange,
																							int inNumberAllowed,
																							@NotNull List<List<WorkInstruction>> inWorkInstructions,
																							@NotNull IEcn4Context inContext) {

		final Element optionList = new Element(ELEMENT_OPTION_LIST);
		optionList.setAttribute(ATTRIBUTE_COUNT, String.valueOf(inEquipmentList.size()));
		optionList.setAttribute(ATTRIBUTE_NAME, XmlRdtOptionListType.Container.name());
		optionList.setAttribute(ATTRIBUTE_TYPE, inSposType.toString());
		optionList.setAttribute(ATTRIBUTE_MAX_ALLOWED, String.valueOf(inNumberAllowed));

		ImmutableList.Builder<Element> builder = new ImmutableList.Builder<Element>();

		int startRange = Math.min(inEquipmentList.size(), inRange.getStartIndex());
		final int endRange = Math.min(inEquipmentList.size(), inRange.getStartIndex() + inRange.getLength());

		// Only the first instruction of each dispatch group is matched against the equipment.
		List<WorkInstruction> workInstructionList = new ArrayList<WorkInstruction>();
		for(List<WorkInstruction> workInstruction : inWorkInstructions ){
			workInstructionList.add(workInstruction.get(0));
		}

		// The gross weights are read here from the Che's state context because the caller does not
		// pass them in.
		IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), inContext);
		Map<XmlRdtJposType, Amount<Mass>> grossWeights = PayloadSummary.getPayloadContainerWeight(stateContext);
		List<String> listOfWorkInstructionContainer = new ArrayList<String>();

		for (int index = startRange; index < endRange; ++index) {
			Container container = inEquipmentList.get(index);
			for (WorkInstruction workInstruction : workInstructionList) {
				if (workInstruction.getTbd() != null) {
					continue;
				}
				if (workInstruction.getContainer().getEquipmentId().equals(container.getEquipmentId())) {
					// The ids already rendered make sure an equipment id gives one unit at most; a
					// second entry with the same id is skipped in both branches.
					if (!listOfWorkInstructionContainer.contains(container.getEquipmentId())) {
						listOfWorkInstructionContainer.add(container.getEquipmentId());
						Element xmlDispatchedContainerUnit = createUnit(index + 1,
						                                                workInstruction,
						                                                grossWeights,
						                                                inChe,
						                                                inContext);
						builder.add(xmlDispatchedContainerUnit);
					}

				}

			}

			if (!listOfWorkInstructionContainer.contains(container.getEquipmentId())) {
				final Element xmlUnit = new Element(ELEMENT_UNIT);
				xmlUnit.setAttribute(ATTRIBUTE_INDEX, String.valueOf(index + 1));
				// Same kind of container element as createInventoryUnit, but with the boolean
				// argument set to false.
				final Element xmlContainerOrTbdUnit = createContainer(inChe,
				                                                      null,
				                                                      container,
				                                                      null,
				                                                      false,
				                                                      inContext);

				xmlUnit.addContent(xmlContainerOrTbdUnit);
				builder.add(xmlUnit);
			}

		}
		optionList.addContent(builder.build());
		return optionList;
	}

	/**
	 * Builds a unit holding only an index and a container element, with no positions and no
	 * weight.
	 */
	protected Element createInventoryUnit(int inIndex, @NotNull Container inContainer,
																																			@NotNull Che inChe, @NotNull IEcn4Context inContext) {

		final Element xmlUnit = new Element(ELEMENT_UNIT);
		xmlUnit.setAttribute(ATTRIBUTE_INDEX, String.valueOf(inIndex));

		final Element xmlContainerOrTbdUnit = createContainer(inChe, null, inContainer, null, true, inContext);

		xmlUnit.addContent(xmlContainerOrTbdUnit);

		return xmlUnit;
	}

	/**
	 * Builds a unit from one work instruction: the container element, or the TBD element when a
	 * TBD unit is present, followed by the from and to positions. Instructions dispatched to a TBD
	 * unit, and those with neither a container nor a TBD unit, give a unit holding only its index
	 * attribute.
	 */
	protected Element createUnit(int inIndex, @NotNull WorkInstruction inWorkInstruction,
																 @NotNull Map<XmlRdtJposType, Amount<Mass>> inGrossWeights,
																 @NotNull Che inChe, @NotNull IEcn4Context inContext) {

		final Element xmlUnit = new Element(ELEMENT_UNIT);
		xmlUnit.setAttribute(ATTRIBUTE_INDEX, String.valueOf(inIndex));

		if (inWorkInstruction.isDispatchedToTbdUnit()) {
			//We do not want to create a unit for a TBD
			return xmlUnit;
		}

		final Container container = inWorkInstruction.getContainer();
		final TbdUnit tbdUnit = inWorkInstruction.getTbd();

		if (container == null && tbdUnit == null) {
			LOGGER.warn("WorkInstruction without associated Container or TbdUnit: " + inWorkInstruction.getKeyHolder());
			return xmlUnit;
		}

		final Element xmlContainerOrTbdUnit;
		if (tbdUnit != null) {
			xmlContainerOrTbdUnit = createTbdUnit(inChe, inWorkInstruction, tbdUnit, false, inContext);
		}
		else {
			xmlContainerOrTbdUnit = createContainer(inChe, inWorkInstruction, container, null, false, inContext);
		}

		// Add gross weight value for carry-dispatched work instructions
		final XmlRdtJposType jposType = inWorkInstruction.isTwinCarryFwd() ? XmlRdtJposType.FWD :
			inWorkInstruction.isTwinCarryAft() ? XmlRdtJposType.AFT : XmlRdtJposType.CENTER;

		Amount<Mass> grossWeight = inGrossWeights.get(jposType);

		if (grossWeight != null) {
			xmlContainerOrTbdUnit.setAttribute("QWGT", String.valueOf(grossWeight.getEstimatedValue()));
		}

		addJPOS(inChe, inWorkInstruction, null, xmlContainerOrTbdUnit, inContext);


		xmlUnit.addContent(xmlContainerOrTbdUnit);

		// The from position is added before the to position, and the XML keeps that order.
		final Element xmlFromPosition = createPosition(inChe, inWorkInstruction, XmlRdtPositionFormatType.FROM_POSITION, inContext);
		xmlUnit.addContent(xmlFromPosition);

		final Element xmlToPosition = createPosition(inChe, inWorkInstruction, XmlRdtPositionFormatType.TO_POSITION, inContext);
		xmlUnit.addContent(xmlToPosition);

		return xmlUnit;
	}

	/**
	 * Works out the page over groups of work instructions. A requested number of 0 means the whole
	 * list, and the result is capped at numberAllowed. For example 12 groups, requested 0 and
	 * allowed 6 give a page length of 6. The pivot index is -1 when no group holds the pivot unit.
	 */
	@NotNull
	protected PaginationRangeCalculator.Range getOptionRange(@NotNull List<List<WorkInstruction>> inWorkInstructions,
																													 @Nullable String inPivotName,
																													 int inNumberRequested,
																													 int inNumberAllowed,
																													 boolean inPageDown) {
		int totalListSize = inWorkInstructions.size();
		int requestedListSize = inNumberRequested == 0 ? totalListSize : inNumberRequested;

		int listIndex = findWorkInstructionIndex(inWorkInstructions, inPivotName);

		if (requestedListSize > inNumberAllowed) {
			requestedListSize = inNumberAllowed;
		}

		PaginationRangeCalculator paginationRangeCalculator = new PaginationRangeCalculator();

		PaginationRangeCalculator.Range range = paginationRangeCalculator.getRange(totalListSize, listIndex, requestedListSize, inPageDown);

		return range;
	}

	/**
	 * Works out the page over container groups. On page up the start is moved back so the pivot
	 * ends the page. For example pivot index 9 with page size 4 becomes 6, while index 3 stays 3
	 * because it is not greater than 4.
	 */
	@NotNull
	protected PaginationRangeCalculator.Range getContainerOptionRange(final Che inChe,
																		 @NotNull List<List<Container>> inContainers,
																																		@Nullable String inPivotName,
																																		int inNumberRequested,
																																		int inNumberAllowed,
																																		boolean inPageDown, final IEcn4Context inContext) {

		int totalListSize = inContainers.size();
		int requestedListSize = inNumberRequested == 0 ? (totalListSize) : inNumberRequested;

		int listIndex = findContainerIndex(inChe, inContainers, inPivotName, inContext);

		if (requestedListSize > inNumberAllowed) {
			requestedListSize = inNumberAllowed;
		}
		if (!inPageDown) {
			listIndex = listIndex > requestedListSize ? (listIndex - requestedListSize) + 1 : listIndex;
		}

		PaginationRangeCalculator paginationRangeCalculator = new PaginationRangeCalculator();

		PaginationRangeCalculator.Range range = paginationRangeCalculator.getRange(totalListSize, listIndex, requestedListSize, inPageDown);

		return range;
	}

	/**
	 * Works out the page over a flat container list; findChassisIndex already aligns the pivot
	 * index to a page start on page up.
	 */
	@NotNull
	protected PaginationRangeCalculator.Range getChassisOptionRange(@NotNull List<Container> inContainers,
																																@Nullable String inPivotName,
																																int inNumberRequested,
																																int inNumberAllowed,
																																boolean inPageDown) {

		int totalListSize = inContainers.size();
		int requestedListSize = inNumberRequested == 0 ? totalListSize : inNumberRequested;

		int listIndex = findChassisIndex(inContainers, inPivotName, inNumberAllowed, inPageDown);

		if (requestedListSize > inNumberAllowed) {
			requestedListSize = inNumberAllowed;
		}

		PaginationRangeCalculator paginationRangeCalculator = new PaginationRangeCalculator();

		PaginationRangeCalculator.Range range = paginationRangeCalculator.getRange(totalListSize, listIndex, requestedListSize, inPageDown);
		return range;

	}

	/**
	 * Returns the position of the first group holding a unit whose natural-key value equals the
	 * pivot, and -1 otherwise, including for a null pivot. It looks at every instruction of every
	 * group in the worst case.
	 */
	protected int findWorkInstructionIndex(List<List<WorkInstruction>> inWorkInstructions, @Nullable String inPivot) {
		for (int index = 0; index < inWorkInstructions.size(); ++index) {
			List<WorkInstruction> currentWIs = inWorkInstructions.get(index);
			for (WorkInstruction currentWI : currentWIs) {
				IUnit unit = currentWI.getUnit();
				assert unit != null;
				if (unit.getNaturalKey().value().equals(inPivot)) {
					return index;
				}
			}
		}
		return -1;
	}

	//For Container List this is a O(n) operation
	protected int findContainerIndex(Che inChe, List<List<Container>> inContainer,@Nullable String inPivot, IEcn4Context inContext) {
		if(inPivot != null) {
			List<Container> validateContainer = (List<Container>)XmlRdtHelper.getStateAttribute(inChe.getNaturalKey(),
			                                                                                    StateAttributeKey.CONTAINER_LIST, inContext);
			int tempIndex = inContainer.lastIndexOf(validateContainer);
			return tempIndex;
		}
		return -1;
	}

	/**
	 * Finds the location slot of the container whose equipment id is the pivot. The lookup runs
	 * inside an AbstractReadAction, and what is returned through its ActionResult is
	 * DomainObjectHandler.replicate's output, not the fetched object itself. A blank pivot or an
	 * unknown container gives an empty string.
	 */
	protected String getContainerLocationSlot(@NotNull IEcn4Context inContext, String inPivot) {
		if(StringUtils.isNotBlank(inPivot)) {
			final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(inPivot);

			final ContainerHandler containerHandler = new ContainerHandler(inContext);
			final AbstractAction<Container> containerAbstractAction = new AbstractReadAction<Container>(inContext) {
				@Override
				protected void run(ActionResult<Container> inResult) {
					final Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
					inResult.setResultValue(DomainObjectHandler.replicate(container, 0));
				}
			};
			final ActionResult<Container> containerActionResult = containerAbstractAction.execute();
			final Container container = containerActionResult.getResultValue();
			if(container == null) {
				LOGGER.error(String.format("Bad data: Unable to identify container object matching EQID %s", inPivot));
				return "";
			}
			return container.getPosition().getLocSlot();
		}
		return "";
	}

	/**
	 * Finds the pivot's position in the list. On page down it returns the index as it is; on page
	 * up it rounds down to the start of its block of inNumberAllowed entries. For example with 6
	 * allowed, index 8 gives 6 and index 12 gives 12. A blank pivot is logged and gives -1, as
	 * does a pivot that is not in the list.
	 */
	protected int findChassisIndex(List<Container> inContainers,
																 @Nullable String inPivot,
																 int inNumberAllowed,
																 boolean inPageDown) {
		if (!StringUtils.isEmpty(inPivot) && !StringUtils.isBlank(inPivot)) {
			for (int index = 0; index < inContainers.size(); ++index) {
				Container container = inContainers.get(index);
				if (container.getEquipmentId().equals(inPivot)) {
					if(inPageDown) {
						return index;
					}

					// On page up inNumberAllowed is used as a divisor here, so a value of 0 throws
					// ArithmeticException.
					int modVal = index % inNumberAllowed;
					if(modVal >= 1) {
						return index - modVal;
					}
					else if(modVal == 0) {
						if((index - modVal) < 0) {
							return 0;
						}
						return  index - modVal;
					}
					else {
						return index;
					}

				}
			}
			return -1;
		}
		else {
			LOGGER.error(String.format("pivot value found invalid %s", inPivot));
		}
		return -1;
	}

	/**
	 * Moves the groups of dispatched instructions that are still pending to the front of the list,
	 * changing it in place. A group found further down is removed and the dispatch group is put at
	 * index 0. A group already at index 0 is left there. A unit not found gets its dispatch group
	 * inserted at 0 anyway. Because each instruction of a group is checked, a twin group moved by
	 * its first instruction is then found at 0 by its second one.
	 */
	protected void findDispatchUnitAndChangeIndex(@NotNull final List<List<WorkInstruction>> inDispatchWorkInstructions,
																																								@NotNull final List<List<WorkInstruction>> inWorkIntructions,
																																								@NotNull final CheHandler inCheHandler) {

		for (List<WorkInstruction> dispatchedWorkInstructions : inDispatchWorkInstructions) {
			for(WorkInstruction dispatchedWorkInstruction : dispatchedWorkInstructions) {
				final WorkExecution workExecution = dispatchedWorkInstruction.getWorkExecution();

				final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// A missing move stage counts as pending, the same as any stage before COMPLETE.
				if (moveStage == null || moveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) {
					if (moveStage != null && moveStage.equals(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
						final Long carryCheID = workExecution.getCarryCheId();
						final Che carryChe = inCheHandler.getCheByCheID(carryCheID);
						// Units being carried by a Che that is not a truck keep their place; when
						// the carrying Che cannot be found, the unit is still moved.
						if (carryChe != null && !CheKind.TRUCK.equals(carryChe.getCheKindEnum())) {
							continue;
						}
					}

					IUnit unit = dispatchedWorkInstruction.getUnit();
					assert unit != null;
					AbstractNaturalKey unitNaturalKey = unit.getNaturalKey();

					int currentIndex = findWorkInstructionIndex(inWorkIntructions, unitNaturalKey.value());

					if (currentIndex > 0) {
						inWorkIntructions.remove(currentIndex);
					} else if (currentIndex == 0) {
						continue;
					}
					inWorkIntructions.add(0, dispatchedWorkInstructions);
				}
			}
		}
	}

	/**
	 * Reads the containers at the first request position, and at the second one when present,
	 * inside an AbstractReadAction. In TWIN mode it collects twinned active work instructions and
	 * pairs of containers that have no active work; in other modes it returns the containers of
	 * both slots together. Both kinds of accept list are stored through AcceptContainerOperations
	 * for appendOptionList to read next. No positions, or a null result, give an empty list.
	 */
	@NotNull
	protected List<Container> getContainerList(@NotNull final IEcn4Context inContext,
																						 @NotNull final List<XmlRdtPosition> inXmlRdtPositions, XmlRdtSposType inXmlRdtSposType, @NotNull final CheNaturalKey inCheNaturalKey) {


		if (inXmlRdtPositions.isEmpty()) {
			LOGGER.error("message did not contain position elements");
			return Collections.emptyList();
		}

		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(inContext);

		final AbstractAction<List<Container>> containerAbstractAction = new AbstractReadAction<List<Container>>(inContext) {
			@Override
			protected void run(ActionResult<List<Container>> inResult) {
				List<Container> containers = new ArrayList<Container>();
				List<List<Container>> listOListContainer = new ArrayList<List<Container>>();
				List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
				// The lookup is limited to this Che's natural key as well as the slot name.
				List<Container> firstContainers = containerHandler.getContainerListFromLocSlot(inXmlRdtPositions.get(0).getPositionName(), inCheNaturalKey, inContext);
				List<Container> secContainers = new ArrayList<Container>();
				if(firstContainers.isEmpty()) {
					inResult.setResultValue(Collections.EMPTY_LIST);
				}

				if (inXmlRdtPositions.size() > 1) {
					secContainers = containerHandler.getContainerListFromLocSlot(inXmlRdtPositions.get(1).getPositionName(), inCheNaturalKey, inContext);
				}


				// When the first slot holds one container or none, the result stays empty and the
				// accept-list setters receive empty lists.
				if(firstContainers.size() > 1) {
					if (XmlRdtSposType.TWIN.equals(inXmlRdtSposType)) {
						for(Container inContainer : firstContainers) {
							WorkInstruction inWI = inContainer.getActiveWorkInstruction(inContext);
							// Containers with a twinned active instruction add it for grouping;
							// containers with an active instruction that is not twinned are left
							// out.
							if(inWI != null && inWI.isTwinned() ) {
								workInstructions.add(inWI);
							} else {
								if(inWI == null) {
									// Each free container in the first slot is paired with each
									// free container in the second slot. For example first [A,B]
									// and second [X,Y], all without active work, give [A,X],
									// [A,Y], [B,X] and [B,Y].
									for(Container inSecContainer : secContainers) {
										List<Container> validContainers = new ArrayList<Container>();
										if(inSecContainer.getActiveWorkInstruction(inContext) == null) {
											validContainers.add(inContainer);
											validContainers.add(inSecContainer);
										}
										if(!validContainers.isEmpty()) {
											listOListContainer.add(validContainers);
										}
									}
								}
							}
						}

					} else {
						// In modes other than TWIN no pairing or instruction grouping happens; the
						// flat list holds the first slot's containers followed by the second
						// slot's.
						containers.addAll(firstContainers);
						containers.addAll(secContainers);
					}
				}

				inResult.setResultValue(containers);
				// The container pairs and the grouped twinned instructions are stored for this Che
				// after the result is set, so appendOptionList can read them from state once this
				// action has run.
				AcceptContainerOperations.setAcceptContainersList(inCheNaturalKey, listOListContainer, inContext);
				List<List<WorkInstruction>> wiPayload = acceptContainerOperations.getWIListOfList(workInstructions, inXmlRdtSposType );
				AcceptContainerOperations.setAcceptContainerList(inCheNaturalKey, wiPayload, inContext);
			}
		};

		final ActionResult<List<Container>> containerActionResult = containerAbstractAction.execute();
		final List<Container> containers = containerActionResult.getResultValue();

		if(containers == null) {
			LOGGER.error(String.format("Bad data: Unable to identify container object matching EQID "));
			return Collections.emptyList();
		}
		return containers;
	}
}
