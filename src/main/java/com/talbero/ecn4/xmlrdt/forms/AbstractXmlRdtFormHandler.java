/*
 * Builds the JDOM elements that make up the terminal form messages: a message root, the CHE
 * element with its pool, job list or work assignment, and for each job its unit element and
 * from/to position elements. Subclass form handlers call the create methods and then the protected
 * append methods to assemble the tree, and setMessageResult wraps the finished message as a
 * Document. The values come from the domain model, handler helpers and per-CHE state and
 * state-request attributes held by XmlRdtHelper. Some lookups run inside AbstractReadAction
 * instances so they execute as separate read actions. The only mutable instance state is the
 * locale.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.ICheDefaultChassisMap;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.CarHandler;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheDSTA;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.FilterByPool;
import com.talbero.ecn4.model.impl.FlipClient;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolHandler;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkElementPlanningIntentKind;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.ChePositionKindType;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSurrogateChe;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AbstractXmlRdtFormHandler contains static information common to all subclasses handling XML RDT form output.
 *
 */
public abstract class AbstractXmlRdtFormHandler implements IXmlRdtFormHandler {

	public static final String COM_NAVIS_ECN4_XMLRDT_CONTAINER_LIST_SIZE = "com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE";
	public static final Integer COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_COUNT = 6;

	@NonNls
	public static final String COM_NAVIS_ECN4_XMLRDT_JOBLIST_COUNT = "com.talbero.ecn4.xmlrdt.JOBLIST_COUNT";
  

	/**
	 * These groups overlap: YardRailTZ is both wheeled and rail, and YardRailStackTZ is both
	 * tiered and rail, so one area type can fall in more than one group. ALL_RAIL_AREAS decides
	 * whether rail car details and decoupled-chassis slots are added to a position.
	 */
	public static final Collection<AreaType> ALL_YARD_WHEELED_AREAS = EnumSet.of(AreaType.YardRowWheeled, AreaType.YardLSTZ , AreaType.YardRailTZ);
	public static final Collection<AreaType> ALL_YARD_TIERED_AREAS  = EnumSet.of(AreaType.YardRow, AreaType.YardWSTZ, AreaType.YardRailStackTZ, AreaType.YardVesselTZ);
	public static final Collection<AreaType> ALL_RAIL_AREAS = EnumSet.of(AreaType.Rail, AreaType.YardRailTZ, AreaType.YardRailStackTZ);

    /**
     * Sent as the rehandle job's "target" when no target containers can be collected from the
     * current work assignment.
     */
    @NonNls
	private static final String UNKNOWN_CONTAINER_ID = "???";
    /**
     * SIMPLE_YARD_WHEELED_AREA holds only the plain wheeled row. The transfer-zone set holds the
     * two yard and the two rail transfer zones, and RAIL_TRANSFER_ZONES is its rail subset.
     * isPullable and getParkable branch on these three sets.
     */
    private static final Collection<AreaType> SIMPLE_YARD_WHEELED_AREA = EnumSet.of(AreaType.YardRowWheeled);
	private static final Collection<AreaType> YARD_AND_RAIL_TRANSFER_ZONES = EnumSet.of(AreaType.YardLSTZ, AreaType.YardWSTZ, AreaType.YardRailTZ, AreaType.YardRailStackTZ);
	private static final Collection<AreaType> RAIL_TRANSFER_ZONES = EnumSet.of(AreaType.YardRailTZ, AreaType.YardRailStackTZ);
    private static final Logger LOGGER = Logger.getLogger(AbstractXmlRdtFormHandler.class);

	static {
		Collator caseInsensitiveCollator = Collator.getInstance(CheLocale.get());
		caseInsensitiveCollator.setStrength(Collator.PRIMARY);
	}

	/**
	 * Stays null until setLocale is called; getLocale returns whatever was last stored.
	 */
	private Locale _locale;

    /**
     * Value written under the "warning" attribute when men are working at a stack, section, block
     * or transfer zone.
     */
    protected static final String WARNING_ATTRIBUTE = "warning";

    protected static final String MEN_WORKING = "MEN_WORKING";

    /**
     * Selectors for isCheAtOriginOrDestination. Only ORIGIN and BOTH are compared there, so DEST
     * or any other string selects the destination check.
     */
    protected static final String ORIGIN = "ORIGIN";

    protected static final String DEST = "DEST";

    protected static final String BOTH = "BOTH";

	/**
	 * Writes the "target" and "targetPosition" attributes for a shift job. Inside one read action
	 * it first tries the container keys stored as a CHE state attribute, then falls back to the
	 * container of the target work instruction. When neither yields a container, both attributes
	 * are set to the empty string rather than being left out.
	 */
	private static void setTargetContainer(@NotNull Element inOutXmlJob, @NotNull final Che inChe, final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
		ContainerNaturalKey[] containerKeysAttribute = (ContainerNaturalKey[]) XmlRdtHelper.getStateAttribute(inChe.getNaturalKey(), StateAttributeKey.CONTAINER_KEYS, inContext);
		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		final AbstractAction<Container> action = new AbstractReadAction<Container>(inContext) {
			@Override
			protected void run(final ActionResult<Container> inResult) {
				// Only the first stored key is used, and it is matched as a partial natural key.
				// When several containers match, the first one in the returned list wins.
				if (containerKeysAttribute != null && containerKeysAttribute.length != 0) {
					List<Container> targetContainers = containerHandler.getContainersByPartialNaturalKey(containerKeysAttribute[0]);
					if (!targetContainers.isEmpty()) {
						inResult.setResultValue(DomainObjectHandler.replicate(targetContainers.get(0), 0));
						return;
					} else {

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Could not find targetContainer from %s for %s", containerKeysAttribute[0], inChe.toLogString()));
						}
					}
				} else {

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("...ContainerKeys Attribute was null or empty for %s", inChe.toLogString()));
					}
				}


				// The current version of the work instruction is fetched before its target is
				// asked for, so the target is resolved from the latest state rather than from the
				// passed-in instance.
				final WorkInstruction inCurrentWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
				final WorkInstruction targetWorkInstruction = workInstructionHandler.getTargetWorkInstruction(inCurrentWorkInstruction);

				if (targetWorkInstruction != null && targetWorkInstruction.getContainer() != null) {
					inResult.setResultValue(DomainObjectHandler.replicate(targetWorkInstruction.getContainer(), 0));
				} else {

					LOGGER.error(String.format("No target WorkInstruction associated with %s %s", inWorkInstruction.getMoveKindEnum(), inWorkInstruction.toLogString()));
					inResult.setResultValue(null);
				}
			}
		};
		final ActionResult<Container> result = action.execute();
		final Container targetContainer = result.getResultValue();

		// Both attributes are always written, so the form can rely on them being present for every
		// SHFT job.
		inOutXmlJob.setAttribute("target", targetContainer != null ? targetContainer.getEquipmentId() : "");
		inOutXmlJob.setAttribute("targetPosition", targetContainer != null ? targetContainer.getLocSlot() : "");
	}

	/**
	 * Adds the attributes written only in verbose mode: age, priority, shift count, move stage,
	 * and the optional ift, ingress and partnerContainer attributes. Optional attributes are
	 * written only when their value is present or true, never as "N" or as an empty string.
	 */
	private static void setVerboseJobAttributes(@NotNull Element inOutXmlJob, @NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, @Nullable Container inPartnerContainer, @NotNull final IEcn4Context inContext) {
		// Age is the whole number of minutes since the plan time, truncated by long division. For
		// example, a plan time 5,430,000 ms ago gives 5,430,000 / 60000 = 90.
		final Long ageInMins = (System.currentTimeMillis() - inWorkInstruction.getPlanTime().getTime()) / 60000L;
		final boolean prioritized = inWorkInstruction.isPrioritized();
		inOutXmlJob.setAttribute("age", Long.toString(ageInMins));
		inOutXmlJob.setAttribute("priority", XmlRdtHelper.getXmlRdtBooleanValue(prioritized));
		// "shift" is the count of rehandles needed before this CHE can fetch the unit, not a
		// shift-move flag.
		inOutXmlJob.setAttribute("shift", Integer.toString(inWorkInstruction.getRehandlesToFetch(inContext ,inChe)));
		WorkExecutionMoveStage moveStage = inWorkInstruction.getWorkExecution().getMoveStageEnum();
		inOutXmlJob.setAttribute("moveStage", moveStage != null ? moveStage.getXmlRdtString() : "");

		boolean isPlannedToIFT = inWorkInstruction.isPlannedToIFT(inContext);
		if (isPlannedToIFT) {
			inOutXmlJob.setAttribute("ift", XmlRdtHelper.getXmlRdtBooleanValue(true));
		}
		// The row ingress pair may be null as a whole, and each half may be null on its own; each
		// half becomes its own attribute only when present.
		DoubleValue<String, String> result = inWorkInstruction.getRowIngressPoint(inContext);
		if (result != null) {
			String ingressPoint = result.getFirst();
			String ingressTierwise = result.getSecond();
			if (ingressPoint != null) {
				inOutXmlJob.setAttribute("ingress", ingressPoint);
			}
			if (ingressTierwise != null) {
				inOutXmlJob.setAttribute("ingressTierwise", ingressTierwise);
			}
		}
		if (inPartnerContainer != null) {
			inOutXmlJob.setAttribute("partnerContainer", inPartnerContainer.getEquipmentId());
		}
	}

	/**
	 * Returns a "transport" element that lists candidate trucks for a job dispatched to this CHE,
	 * or null when no list applies. Null is returned when the work execution has no CHE
	 * assignment, the assignment belongs to another CHE, the move stage is unknown, the move is
	 * already at or past CARRY_UNDERWAY (unless inIgnoreMoveStage is set), or no pool can be
	 * found.
	 */
	@Nullable
	private Element getOtherTransportChes(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, boolean inIgnoreMoveStage, @NotNull IEcn4Context inContext) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
		if (workAssignment == null) {
			return null;
		}

		if (!inChe.equalsByKey(workAssignment.getChe())) {
			return null;
		}

		final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();

		if (workExecutionMoveStage == null) {
			return null;
		}


		// With inIgnoreMoveStage false, trucks are only offered while the move is still before
		// CARRY_UNDERWAY; once carrying has started the list is dropped.
		if (!inIgnoreMoveStage && !workExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
			return null;
		}

		WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
		Che utr = itvWorkAssignment == null ? null : itvWorkAssignment.getChe();

		// The pool comes from the truck already holding the ITV assignment when there is one;
		// otherwise it is the pool that covers the work instruction. The same truck, possibly
		// null, is passed on to the pool filter and the comparator.
		Pool pool;
		if (utr != null) {
			pool = utr.getPool();
		} else {
			final PoolHandler poolHandler = new PoolHandler(inContext);
			pool = poolHandler.getPoolCoveringWorkInstruction(inWorkInstruction);
		}
		if (pool == null) {
			return null;
		}

		@NotNull WorkInstruction workInstruction = inWorkInstruction;

		Element transportItvs = createItvs(utr, workInstruction, pool, inContext);
		return transportItvs;
	}

	/**
	 * Keeps the work instructions where the CHE is at the origin (ORIGIN), at the destination (any
	 * other value), or at either (BOTH). If none pass, an error is logged and the unfiltered input
	 * list is returned. For example, with two jobs and the CHE at neither origin, both jobs come
	 * back unchanged.
	 */
	protected List<WorkInstruction> isCheAtOriginOrDestination(final Che inChe,
															   final CheHandler inCheHandler,
															   List<WorkInstruction> inWorkInstructionList,
															   final String inOriginOrDest) {
		List<WorkInstruction> retlist = Lists.newArrayList(Iterables.filter(inWorkInstructionList, new Predicate<WorkInstruction>() {
			@Override
			public boolean apply(WorkInstruction inWorkInstruction) {
				if (BOTH.equals(inOriginOrDest)) {
					return inCheHandler.isCheAtOrigin(inChe,inWorkInstruction) || inCheHandler.isCheAtDestination(inChe, inWorkInstruction);
				}
				return ORIGIN.equals(inOriginOrDest) ? inCheHandler.isCheAtOrigin(inChe, inWorkInstruction) : inCheHandler.isCheAtDestination(inChe, inWorkInstruction);
			}
		}));
		// Returning the original list instead of an empty one means callers never lose the job
		// list because the CHE position does not match.
		if (retlist.isEmpty()) {
			String errorMessage = BOTH.equals(inOriginOrDest) ? "inOriginOrDest" : inOriginOrDest;
			LOGGER.error(String.format("%s is supposed to be at the " + errorMessage  + "for jobs %s but CHE is not at that area.",
					inChe.toLogString(), Ecn4Util.concatenateLogStrings(inWorkInstructionList)));
			return inWorkInstructionList;
		}
		return retlist;
	}

	/**
	 * Sorts the trucks available in the pool and turns them into a transport element; the element
	 * may be empty but is never null.
	 */
	@NotNull
	private Element createItvs(@Nullable Che inItvChe, @NotNull WorkInstruction inWorkInstruction, @NotNull Pool inPool, @NotNull IEcn4Context inContext) {
		List<Che> sortedTrucks = getSortedAvailableTTsinPool(inItvChe, inWorkInstruction, inPool, inContext);
		return createTransport(sortedTrucks, inWorkInstruction, inContext);
	}

	/**
	 * Selects CHEs through a FilterByPool built from the given truck and pool, then sorts the
	 * result in place with the comparator CheHandler supplies for that truck and work instruction.
	 * The order of the returned list is the order the trucks appear in the transport element.
	 */
	@NotNull
	protected List<Che> getSortedAvailableTTsinPool(@Nullable Che inTT,
													@NotNull WorkInstruction inWorkInstruction,
													@NotNull Pool inPool,
													@NotNull IEcn4Context inContext) {
		final CheHandler cheHandler = new CheHandler(inContext);

		final FilterByPool poolFilter = new FilterByPool(inTT, inPool, inContext);
		List<Che> availableTTsInPool = inContext.getCheMapper().getByFilter(poolFilter);

		Collections.sort(availableTTsInPool, cheHandler.getCheComparator(inTT, inWorkInstruction, inContext));
		return availableTTsInPool;


	}

	/**
	 * Emits one "che" child per truck in list order, with "inArea" set to "Y" only for trucks
	 * already at the job's origin. An empty list gives an empty "transport" element rather than
	 * null.
	 */
	@NotNull
	private Element createTransport(@NotNull List<Che> inTTs, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
		final CheHandler cheHandler = new CheHandler(inContext);

		Element transportNode = new Element("transport");
		if (inTTs.isEmpty()) {
			return transportNode;
		}

		for (Che utr : inTTs) {
			Element cheNode = new Element("che");
			cheNode.setAttribute("CHID", utr.getShortName());
			if (cheHandler.isCheAtOrigin(utr, inWorkInstruction)) {
				cheNode.setAttribute("inArea", "Y" );
			}
			transportNode.addContent(cheNode);
		}
		return transportNode;
	}
	
	@Override
	public void init() {
	}
	
	/**
	 * The canonical name of the concrete handler class; toLogString and toString both return this
	 * value.
	 */
	@Override
	@NotNull
	public String getName() {
		return getClass().getCanonicalName();
	}
	
	@Override
	@NotNull
	public String toLogString() {
		return getName();
	}


	@NotNull
	public Locale getLocale() {
		return _locale;
	}

	@Override
	public void setLocale(@NotNull Locale inLocale) {
		_locale = inLocale;
	}

	@Override
	@NotNull
	public String toString() {
		return toLogString();
	}
	
	/**
	 * Creates the "message" root. "ack" is "N" for push messages and "Y" otherwise, and "MSID"
	 * falls back to "-0" when no message id is given.
	 */
	@NotNull
	protected Element createMessage(@NotNull String inFormId, @Nullable String inMessageId, boolean inIsPushMessage) {
		Element xmlMessage = new Element("message");
		xmlMessage.setAttribute("formId", inFormId);
		xmlMessage.setAttribute("ack", inIsPushMessage ? "N" : "Y");
		xmlMessage.setAttribute("MSID", inMessageId != null ? inMessageId : "-0");
		return xmlMessage;
	}

	/**
	 * Builds the "che" element from the CHE and its EC state. Fixed attributes are always written;
	 * DSTA, APOW, ACHE, SCHE, CFCL, location, userID, ManuallyDispatched and range appear only
	 * when a value exists. The chassis attributes depend on whether a trailer is attached, and the
	 * range string is computed in its own read action.
	 */
	Element createChe(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
		final CheECState cheECState = inChe.getECState();
		final String cheId = inChe.getShortName();
		final CheKind cheKind = inChe.getCheKindEnum();
		final CheStatus cheStatus = cheECState.getCheStatusEnum();
		final CheOperatingMode cheOperatingMode = inChe.getCheOperatingModeEnum();

		Element xmlChe = new Element("che");
		xmlChe.setAttribute("CHID", cheId);
		xmlChe.setAttribute("equipType", cheKind != null ? cheKind.getXmlRdtString() : "");
		xmlChe.setAttribute("MTEU", Long.toString(inChe.getMaximumTeu()));

		// DSTA is left out entirely when CheDSTA returns null, rather than being sent empty.
		final String dstaValue = CheDSTA.calculateDsta(inChe, inContext);
		if (dstaValue != null) {
			xmlChe.setAttribute("DSTA", dstaValue);
		}
		xmlChe.setAttribute("OPMD", cheOperatingMode.getXmlRdtString());

		PointOfWork assignedPointOfWork = inChe.getPow();
		if (assignedPointOfWork != null) {
			final String apow = assignedPointOfWork.getName();
			if (StringUtils.isNotBlank(apow)) {
				xmlChe.setAttribute("APOW", apow);
			}
		}

		// For clerks an assigned CHE id of 0 means none; ACHE is written only when the id is
		// non-zero and resolves to a CHE.
		if (CheKind.CLERK.equals(cheKind) && cheECState.getAssignedChe() != 0L) {
			final CheHandler cheHandler = new CheHandler(inContext);
			Che assignedChe = cheHandler.getCheByCheID(cheECState.getAssignedChe());
			if (assignedChe != null) {
				xmlChe.setAttribute("ACHE", assignedChe.getShortName());
			}
		}

        if (CheKind.STRAD.equals(cheKind)) {
            xmlChe.setAttribute("twinCapable", inChe.getTwinLiftCapable() ? "Y" : "N");
        }

		// SCHE names the CHE that is acting as this CHE's surrogate, when one is recorded.
		CheNaturalKey surrogateCheKey = XmlRdtSurrogateChe.findMySurrogate(inContext, inChe.getNaturalKey());
		if (surrogateCheKey != null) {
			xmlChe.setAttribute("SCHE", surrogateCheKey.value());
		}

        FlipClient flipClient = new FlipClient();
        flipClient.setContext(inContext);
        if(flipClient.isFlipClient(inChe)){
            xmlChe.setAttribute("CFCL", "Y");
        }

		// Three cases: attached to a specific trailer gives that chassis id together with
		// parkedAndWaiting and, for cassettes, isCassette; attached without a specific trailer
		// gives the literal "BOMBCART"; not attached gives an optional "dftChassis" from the
		// default chassis extension.
		if (cheECState.isTrailerAttached()) {
			if (cheECState.isAttachedToSpecificTrailer()) {
				final String attachedChassisId = cheECState.getAttachedChassisId();
				xmlChe.setAttribute("CHASSIS", attachedChassisId);
				xmlChe.setAttribute("parkedAndWaiting", cheECState.isParkedAndWaiting() ? "Y" : "N");
                final ContainerHandler handler = new ContainerHandler(inContext);
                final Container chassis = handler.getContainerByNaturalKey(ContainerNaturalKey.get(attachedChassisId));

                if (chassis != null && chassis.isCassette()) {
                    xmlChe.setAttribute("isCassette", "Y");
                }

			} else {
				xmlChe.setAttribute("CHASSIS", "BOMBCART");
			}
		} else {
			// The default chassis mapper is taken from the extension manager registry on every
			// call, and a blank result adds no attribute.
			final IExtensionManager<ICheDefaultChassisMap> cheDefaultChassisMapIExtensionManager =
					inContext.getExtensionManagerRegistry().getCheDefaultChassisMapManager();
			final ICheDefaultChassisMap cheDefaultChassisMapper = cheDefaultChassisMapIExtensionManager.getDefault(inContext);

			String defaultChassis = cheDefaultChassisMapper.getDefaultChassis(inChe);
			if (StringUtils.isNotBlank(defaultChassis)) {
				xmlChe.setAttribute("dftChassis", defaultChassis);
			}
		}

		xmlChe.setAttribute("status", cheStatus != null ? cheStatus.getXmlRdtString() : "");
		xmlChe.setAttribute("locale", CheLocale.get().toString());

		String lastYardPosition = cheECState.getLastYardPosition();
		if (StringUtils.isNotEmpty(lastYardPosition)) {
			xmlChe.setAttribute("location", lastYardPosition);
		}

		String userID = cheECState.getLoginName();
		if (StringUtils.isNotEmpty(userID)) {
			xmlChe.setAttribute("userID", userID);
		}

		if (cheECState.getManualDispatch()) {
			xmlChe.setAttribute("ManuallyDispatched", "Y");
		}
		// The zone range string is built inside a read action, and a null result, meaning the CHE
		// is in no zone, adds no "range" attribute.
		AbstractAction<String> action = new AbstractReadAction<String>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<String> inResult) {
				inResult.setResultValue(createCheRangeString(inChe, inContext));
			}
		};
		final ActionResult<String> result = action.execute();

		String range = result.getResultValue();
		if (range != null) {
			xmlChe.setAttribute("range", range);
		}

		return xmlChe;
	}
	
	/**
	 * Builds a "pool" element holding a "list" of type "pow" with one "pow" child per point of
	 * work, each carrying its name and dispatch mode. The list's "count" equals the number of
	 * children.
	 */
	@NotNull
	Element createPool(@NotNull Pool inPool, @NotNull IEcn4Context inContext) {
				
		String poolName = inPool.getName();
		
		Element xmlPool = new Element("pool");
		xmlPool.setAttribute("name", poolName);
		
		List<PointOfWork> pointOfWorks = inPool.getPointOfWorks(inContext);
		// The points of work are sorted by name with String.compareTo, which is case-sensitive, so
		// "B1" sorts before "a1". The sort is applied to the list returned by the pool.
		Collections.sort(pointOfWorks, new Comparator<PointOfWork>() {
			
			@Override
			public int compare(@NotNull PointOfWork inPow1, @NotNull PointOfWork inPow2) {
				return inPow1.getName().compareTo(inPow2.getName());
			}
			
		});
		
		Element xmlPowList = new Element("list");
		xmlPowList.setAttribute("count", String.valueOf(pointOfWorks.size()));
		xmlPowList.setAttribute("type", "pow");
		
		xmlPool.addContent(xmlPowList);
		
		for (PointOfWork pointOfWork : pointOfWorks) {
			
			String powName = pointOfWork.getName();
			PowDispatchMode dispatchMode = pointOfWork.getDispatchModeEnum();
			
			Element pow = new Element("pow");
			pow.setAttribute("name", powName);
			pow.setAttribute("mode", dispatchMode != null ? dispatchMode.getXmlRdtString() : "");
			
			xmlPowList.addContent(pow);
			
		}
		
		return xmlPool;
	}
	
	/**
	 * Builds the "joblist" element for one page. totalCnt counts every work instruction passed in,
	 * while jobs are emitted only for the page window; each job's "index" is its 1-based position
	 * in the full list. Jobs for which createJobForJobList returns null are skipped, so fewer
	 * children than the page length may appear.
	 */
	@NotNull
	protected Element createJobList(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions, @NotNull PaginationRangeCalculator.Range inRange, @NotNull IJobListFilter inJobListFilter, @NotNull IJobListSorter inJobListSorter, boolean inVerboseMode, @NotNull IEcn4Context inContext) {
		Element xmlJoblist = new Element("joblist");
		xmlJoblist.setAttribute("totalCnt", Integer.toString(inWorkInstructions.size()));
		xmlJoblist.setAttribute("sortType", inJobListSorter.getName());
		final String joblistSorterParameter = inJobListSorter.getUserParameter();
		if (StringUtils.isNotBlank(joblistSorterParameter)) {
			xmlJoblist.setAttribute("sortUserParameter", joblistSorterParameter);
		}
		xmlJoblist.setAttribute("filterType", inJobListFilter.getName());
		final String joblistFilterParameter = inJobListFilter.getUserParameter();
		if (StringUtils.isNotBlank(joblistFilterParameter)) {
			xmlJoblist.setAttribute("filterUserParameter", joblistFilterParameter);
		}
		// Both ends are clamped to the list size. With 10 jobs, start 6 and length 6 the window is
		// 6 to min(10, 12) = 10, giving indexes 7 to 10. With start 12 both ends become 10, and
		// the page is empty.
		int startRange = Math.min(inWorkInstructions.size(), inRange.getStartIndex());
		int endRange = Math.min(inWorkInstructions.size(), inRange.getStartIndex() + inRange.getLength());



		// The promoter is looked up once per list rather than once per job. isFirst is true only
		// for the first job of the page, not of the whole list.
		IWorkInstructionPromoter promoter = inContext.getExtensionManagerRegistry().getWorkInstructionPromoterManager().getDefault(inContext);
		boolean isFirst = true;
		for (int index = startRange; index < endRange; index++ ){
			WorkInstruction workInstruction = inWorkInstructions.get(index);

			Element xmlJob = createJobForJobList(inChe, workInstruction, index + 1, inVerboseMode, isFirst, promoter, inContext);

			appendJobToJobList(xmlJob, xmlJoblist);

			isFirst = false;
		}
		return xmlJoblist;
	}

	/**
	 * Hook applied after CheHandler sorts a work assignment's instructions; this base version
	 * returns the sorted list unchanged, and its result drives both "count" and the emitted jobs.
	 */
	protected List<WorkInstruction> filterJobWorkInstructions(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructionList, @NotNull IEcn4Context inContext) {
		return inWorkInstructionList;
	}

	/**
	 * Builds the "work" element for a CHE's current assignment. Instructions are sorted by
	 * CheHandler and then passed through filterJobWorkInstructions. The assignment-level
	 * attributes (moveStage, driveDirection, planningIntent, pairedCHE, chassisPos, chassisName
	 * and chassisQual) are set before one dispatch job per instruction is appended.
	 */
	@NotNull
	Element createWorkAssignment(@NotNull Che inChe, @NotNull WorkAssignment inWorkAssignment, boolean inIgnoreMoveStage, boolean inOnTruck, @NotNull IEcn4Context inContext) {
		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		final CheHandler cheHandler = new CheHandler(inContext);
		
		List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
        List<WorkInstruction> sortedInstructions = cheHandler.sortJobWorkInstructions(inChe, workInstructions);
        List<WorkInstruction> filteredWorkInstructions = filterJobWorkInstructions(inChe, sortedInstructions, inContext);
        Element xmlWorkAssignment = new Element("work");
		xmlWorkAssignment.setAttribute("count", Integer.toString(filteredWorkInstructions.size()));

		// With no instructions left after filtering, the element carries only count 0, moveStage
		// NONE and planning intent UNKNOWN, and no jobs.
		if (filteredWorkInstructions.isEmpty()) {
			xmlWorkAssignment.setAttribute("moveStage", "NONE");
			xmlWorkAssignment.setAttribute("planningIntent", WorkElementPlanningIntentKind.UNKNOWN.getXmlRdtString());
			return xmlWorkAssignment;
		}

        // The move stage and drive direction come from the assignment's earliest instruction,
        // fetched from the assignment itself, not from the filtered list. If that instruction is
        // null the stage is reported as NONE and the remaining steps still run.
        WorkInstruction firstWorkInstruction = inWorkAssignment.getEarliestWorkInstruction(inContext);
        if(firstWorkInstruction == null) {
            LOGGER.error(String.format("Inconsistent data in workAssignment %s", inWorkAssignment.toErrorString()));
            xmlWorkAssignment.setAttribute("moveStage", "NONE");
        } else {

            WorkExecutionMoveStage moveStage = firstWorkInstruction.getWorkExecution().getMoveStageEnum();
            xmlWorkAssignment.setAttribute("moveStage", moveStage != null ? moveStage.getXmlRdtString() : "");

            PointOfWork pow =  firstWorkInstruction.getCurrentPow(inContext);
            if(pow != null && pow.getPowDriveDirection() != null && StringUtils.isNotBlank(pow.getPowDriveDirection())) {
                xmlWorkAssignment.setAttribute("driveDirection", pow.getPowDriveDirection());
            }
        }


		// The planning intent is derived from the whole filtered list rather than from the first
		// job alone.
		WorkElementPlanningIntentKind workElementPlanningIntentKind = workInstructionHandler.getPlanningIntentKind(filteredWorkInstructions);
		xmlWorkAssignment.setAttribute("planningIntent", workElementPlanningIntentKind.getXmlRdtString());

		// pairedCHE is written only when the handler says pairing applies. If it applies but no
		// CHE is found the value is "UNKNOWN", which differs from leaving the attribute out.
		DoubleValue<Che, Boolean> retVal = cheHandler.getPairedChe(inChe, filteredWorkInstructions);
		Boolean pairedCheApplies = retVal.getSecond();
		if (pairedCheApplies) {
			Che pairedChe = retVal.getFirst();
			if (pairedChe != null) {
				xmlWorkAssignment.setAttribute("pairedCHE", pairedChe.getShortName());
			} else {
				xmlWorkAssignment.setAttribute("pairedCHE", "UNKNOWN");
			}
		}
		// chassisPos is present only for trucks with a nominated trailer whose position can be
		// resolved; see getNominatedChassisPosition.
		String nominatedChassisPosition = getNominatedChassisPosition(inChe, inContext);
		if (nominatedChassisPosition != null) {
			xmlWorkAssignment.setAttribute("chassisPos", nominatedChassisPosition);
		}

        // firstWorkInstruction may be null at this point, and processChassisQualifierAttr returns
        // early in that case.
        processChassisQualifierAttr(inChe , xmlWorkAssignment, firstWorkInstruction, inContext );

        // Partner work instructions are looked up only for straddle carriers; for any other kind
        // the empty list leaves every job without a partnerContainer.
        List<WorkInstruction> partnerWorkInstructions = CheKind.STRAD.equals(inChe.getCheKindEnum()) ?
                workInstructionHandler.getPartnerWorkInstructions(filteredWorkInstructions) : Collections.<WorkInstruction>emptyList();
		int partnerIndex = -1;

        // Partners are matched by position: the n-th filtered instruction gets the n-th partner.
        // With jobs [A, B] and a single partner [A'], A is sent with A' and B with none. A partner
        // whose unit is not a container is treated as no partner.
        for (final WorkInstruction workInstruction : filteredWorkInstructions) {
			partnerIndex++;

            WorkInstruction partnerWI = partnerIndex < partnerWorkInstructions.size() ? partnerWorkInstructions.get(partnerIndex) : null;
			IUnit partnerUnit = partnerWI != null ? partnerWI.getUnit() : null;
			Container partnerContainer = partnerUnit != null && partnerUnit.isAContainer() ? (Container) partnerUnit : null;

			Element xmlJob = createJobForDispatch(inChe, workInstruction, partnerContainer, inIgnoreMoveStage, inOnTruck, inContext);

			appendJobToWorkAssignment(xmlJob, xmlWorkAssignment);
		}
		return xmlWorkAssignment;
	}

	/**
	 * Builds a "work" element for rehandle moves, with one synthetic SHFT job per rehandled
	 * container in list order. moveStage is always NONE, and count is the number of containers.
	 * The current assignment may be null, in which case each job's target is UNKNOWN_CONTAINER_ID.
	 */
	@NotNull
	Element createWorkAssignment(@NotNull Che inChe, @Nullable final WorkAssignment inCurrentWorkAssignment, @NotNull ImmutableList<Container> inRehandledContainers, @NotNull IEcn4Context inContext) {
		Element xmlWorkAssignment = new Element("work");
		xmlWorkAssignment.setAttribute("count", String.valueOf(inRehandledContainers.size()));
		xmlWorkAssignment.setAttribute("moveStage", "NONE");

		for (Container rehandledContainer : inRehandledContainers) {
			Element xmlJob = createRehandleJob(inChe, inCurrentWorkAssignment, rehandledContainer, inContext);

			appendJobToWorkAssignment(xmlJob, xmlWorkAssignment);
		}
		return xmlWorkAssignment;
	}

	/**
	 * Whether a truck is required for the job. The base implementation is not meant to be called: it logs a warning
	 * and returns false.
	 *
	 * @param inWorkInstruction
	 * @param inContext
	 * @return
	 */
	boolean isTruckRequiredForJob(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
			LOGGER.warn("Invalid method call for " + inWorkInstruction.getKeyHolder());
			return false;
	}

	/**
	 * Wraps createJob for job list entries with the 1-based "index" and, when the promoter reports
	 * it, "promoted". It returns null when the job's work instruction has no unit. The partner
	 * container is always null here, and inIsFirst is not read.
	 */
	@Nullable
	protected Element createJobForJobList(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, int inJobIndex, boolean inVerbose, boolean inIsFirst, @NotNull final IWorkInstructionPromoter inPromoter, @NotNull IEcn4Context inContext) {
		final Element job = createJob(inChe, inWorkInstruction, null, inVerbose, inContext);

		if (job == null) {
			return null;
		}

		job.setAttribute("index", Integer.toString(inJobIndex));

		boolean jobPromoted = inPromoter.isWorkInstructionPromotedByChe(inChe, inWorkInstruction);

		if (jobPromoted) {
			job.setAttribute("promoted", XmlRdtHelper.getXmlRdtBooleanValue(true));
		}

		return job;
	}

	/**
	 * Builds a job for a work assignment, always in verbose mode. Jobs for a CHE already on a
	 * truck (inOnTruck) return without any transport list; otherwise a transport list is added
	 * only when isTransportNeeded holds and candidate trucks can be found.
	 */
	@Nullable
	Element createJobForDispatch(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @Nullable Container inPartnerContainer, boolean inIgnoreMoveStage, boolean inOnTruck, @NotNull IEcn4Context inContext) {
		Element job = createJob(inChe, inWorkInstruction, inPartnerContainer, true, inContext);
		if (job == null) {
			return null;
		}
		if (inOnTruck) {
			return job;
		}

		if (isTransportNeeded(inChe, inWorkInstruction, inContext)) {
			Element transport = getOtherTransportChes(inChe, inWorkInstruction, inIgnoreMoveStage, inContext);
			if (transport != null) {
				job.addContent(transport);
			}
		}
		return job;
	}

	/**
	 * Transport is needed only for a CHE in REQUIRE_HANDLER mode, and then only when the move is
	 * already dispatched to an ITV or isTruckRequiredForJob says a truck is required. In the base
	 * class the second test is always false.
	 */
	boolean isTransportNeeded(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
		if (!CheOperatingMode.REQUIRE_HANDLER.equals(inChe.getCheOperatingModeEnum())) {
			return false;
		}

		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		return workInstructionHandler.isAlreadyDispatchedToITV(inWorkInstruction) || isTruckRequiredForJob(inWorkInstruction, inContext);
	}

	/**
	 * Assembles one "job": the move kind and point of work, the optional swappable-delivery,
	 * target, verbose and twin attributes, then the unit element, the from position and the to
	 * position, in that content order. It returns null, after a warning, when the work instruction
	 * has no unit; the append methods skip null jobs.
	 */
	@Nullable
	private Element createJob(@NotNull Che inChe, @NotNull  WorkInstruction inWorkInstruction, @Nullable Container inPartnerContainer, boolean inVerbose, @NotNull IEcn4Context inContext) {
		IUnit unit = inWorkInstruction.getUnit();
		if (unit == null) {
			LOGGER.warn("WorkInstruction without associated Container or TbdUnit: " + inWorkInstruction.toLogString());
			return null;
		}

		WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();

		PointOfWork pow = inWorkInstruction.getCurrentPow(inContext);

		Element xmlJob = new Element("job");
		xmlJob.setAttribute("MVKD", moveKind != null ? moveKind.getXmlRdtString() : "");
		xmlJob.setAttribute("pow", pow != null ? pow.getName() : "");

        boolean swappableDelivery = inWorkInstruction.getIsSwappableDelivery();
        if(swappableDelivery) {
            xmlJob.setAttribute("swappableDelivery", XmlRdtHelper.getXmlRdtBooleanValue(swappableDelivery));
        }

		// Only shift moves get "target" and "targetPosition", which are resolved from state or
		// from the target work instruction.
		if (WorkInstructionMoveKind.SHFT.equals(moveKind)) {
			setTargetContainer(xmlJob, inChe, inWorkInstruction, inContext);
		}

		if (inVerbose) {
			setVerboseJobAttributes(xmlJob, inChe, inWorkInstruction, inPartnerContainer, inContext);
		}

		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		// When this put has a twin companion, its unit's equipment id goes into "twinPut"; a
		// companion without a unit is logged and skipped.
		WorkInstruction twinCompanion = workInstructionHandler.getTwinCompanionForPut(inWorkInstruction);
		if (twinCompanion != null) {
			final IUnit twinUnit = twinCompanion.getUnit();
			if (twinUnit == null) {
				LOGGER.error(String.format("%s has null unit", twinCompanion));
			} else {
				xmlJob.setAttribute("twinPut", twinUnit.getEquipmentId());
			}
		}
		// A unit that is not a container is cast to TbdUnit, so any other IUnit implementation
		// would fail with a ClassCastException here.
		Element xmlUnit;
		if (unit.isAContainer()) {
			 xmlUnit = determineCheJobContainer(inChe, inWorkInstruction, (Container)unit, null, inVerbose, inContext);
		} else {
			xmlUnit = createTbdUnit(inChe, inWorkInstruction, (TbdUnit)unit, inVerbose, inContext);
		}

		appendUnitToJob(xmlUnit, xmlJob);
		// Only the from position goes through the wrong-chassis check; the to position is always
		// built directly from the work instruction.
		Element xmlFromPosition = determineCheJobPosition(inChe, inWorkInstruction, unit, XmlRdtPositionFormatType.FROM_POSITION, inContext);
		xmlJob.addContent(xmlFromPosition);

		Element xmlToPosition = createPosition(inChe, inWorkInstruction, XmlRdtPositionFormatType.TO_POSITION, inContext);
		xmlJob.addContent(xmlToPosition);

		return xmlJob;
	}

    /**
     * Returns the slot to report as "chassisPos" for a truck with a nominated trailer, or null.
     * The chassis' loc slot must resolve to a bin name and then to a yard bin. If the slot carries
     * a tier and the bin is a stack in a wheeled block, the bin name is returned instead of the
     * tiered slot; otherwise the slot itself is returned.
     */
    @Nullable
    private String getNominatedChassisPosition(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
        if (!CheKind.isTT(inChe.getCheKind())) {
            return null;
        }
        CheECState cheECState = inChe.getCheECState();
        if (!HasTrailer.HAS_NOMINATED_TRAILER.equals(cheECState.getHasTrailerEnum())) {
            return null;
        }
        String chassisID = cheECState.getAttachedChassisId();
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
        if (chassis == null) {
            LOGGER.warn(String.format("Could not get nominated chassis from %s", chassisID));
            return null;
        }
        String chassisPosition = chassis.getPosition().getLocSlot();
        if (StringUtils.isBlank(chassisPosition)) {
            LOGGER.error(String.format("Nominated Chassis %s position could not be found", chassis.toLogString()));
            return null;
        }
        // A blank bin name or an unknown bin ends the lookup with null, after an error is logged,
        // so no chassisPos attribute is written.
        String locSlotBinName = StorageIndex.getBinNameForSlot(chassisPosition);

        if(StringUtils.isBlank(locSlotBinName)) {
            LOGGER.error(String.format("Unable to resolve the bin name from Nominated Chassis Position:%s Bin Name: %s", chassisPosition, locSlotBinName));
            return null;
        }

        IXpsYardBin locSlotBin = Ecn4Util.getBin(locSlotBinName, inContext);

        if(locSlotBin == null) {
            LOGGER.error(String.format("Unable to resolve the loc slot bin from Bin name %s, locSlotBin: %s", locSlotBinName, locSlotBin));
            return null;
        }


        // A nominated chassis in a wheeled block may be reported at a tiered slot;
        // in that case report the bin name instead of the tiered position
        boolean isTieredLocSlot = XpsYardModel.hasTier(chassisPosition);

        if (isTieredLocSlot && locSlotBin instanceof XpsYardStack) {
            XpsYardStack xpsYardStack = (XpsYardStack)locSlotBin;
            IXpsYardBlock block = xpsYardStack.getBlock();

            if(block != null && block.isWheeled()) {
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Nominated Chassis %s was found in wheeled location %s", chassis.toLogString(), locSlotBinName));

                return locSlotBinName;
            }
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(String.format("Nominated Chassis %s was found in location %s", chassis.toLogString(), chassisPosition));

        return chassisPosition;
    }

    /**
     * Picks the from position for a job. A container job takes the normal position unless the
     * truck pulled a different chassis than the one assigned. In that case, and for TBD units, the
     * assigned chassis is looked up; if it is found, the position is built from the chassis' slot,
     * and otherwise it falls back to the normal position.
     */
    @NotNull
	private Element determineCheJobPosition(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull IUnit inUnit, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull IEcn4Context inContext) {
		if (inUnit.isAContainer() && !isTruckPulledWrongAssignedChassis(inChe, inWorkInstruction, (Container) inUnit)) {
			return createPosition(inChe, inWorkInstruction, inPositionFormatType, inContext);
		}
        //  ChassisId assigned to workInstruction
		final String assignedChassisId = inWorkInstruction.getAssignedChassId();

		final Container chassis = getChassis(assignedChassisId, inContext);
		if (chassis == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Could not find chassis %s assigned to plan %s", assignedChassisId, inWorkInstruction.toLogString()));
			}
			return createPosition(inChe, inWorkInstruction, inPositionFormatType, inContext);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Che %s pulled wrong chassis %s - set job position to %s (not from %s)", inChe.getFullName(), inChe.getCheECState().getAttachedChassisId(), assignedChassisId, inWorkInstruction.toLogString()));
		}
		return createChassisPosition(inChe, inWorkInstruction, chassis, inPositionFormatType, inContext);
	}

	/**
	 * Same decision as determineCheJobPosition, but for the unit element. When the truck pulled
	 * the wrong chassis and the assigned one exists, the job's unit element describes that chassis
	 * instead of the planned container.
	 */
	@NotNull
	private Element determineCheJobContainer(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer, @Nullable XmlRdtJposType inCorrectedJpos, boolean inVerbose, @NotNull IEcn4Context inContext) {
		if (!isTruckPulledWrongAssignedChassis(inChe, inWorkInstruction, inContainer)) {
			return createContainer(inChe, inWorkInstruction, inContainer, inCorrectedJpos, inVerbose, inContext);
		}

		final String assignedChassisId = inWorkInstruction.getAssignedChassId();

		final Container chassis = getChassis(assignedChassisId, inContext);
		if (chassis == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Could not find chassis %s assigned to plan %s", assignedChassisId, inWorkInstruction.toLogString()));
			}
			return createContainer(inChe, inWorkInstruction, inContainer, inCorrectedJpos, inVerbose, inContext);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Che %s pulled wrong chassis %s - set job container to %s (not from %s)", inChe.getFullName(), inChe.getCheECState().getAttachedChassisId(), assignedChassisId, inWorkInstruction.toLogString()));
		}

		// The chassis element is built with no work instruction and non-verbose, so it gets no
		// JPOS, rail train or verbose attributes.
		return createContainer(inChe, null, chassis, inCorrectedJpos, false, inContext);
	}

	/**
	 * True only when all of these hold: a work instruction is given, the CHE is a truck attached
	 * to a specific trailer (valid or invalid), the instruction has an assigned chassis, the
	 * container is not in a unit combo and is not already on a chassis, and the truck's attached
	 * chassis id differs from the assigned one.
	 */
	private boolean isTruckPulledWrongAssignedChassis(@NotNull Che inChe, @Nullable WorkInstruction inWorkInstruction, @NotNull Container inContainer) {
		if (inWorkInstruction == null) {

			LOGGER.error(String.format("No work instruction to determine if wrong chassis was pulled by %s.", inChe.getFullName()));
			return false;
		}
		if (!CheKind.isTT(inChe.getCheKind())) {

			LOGGER.debug(String.format("%s is not a truck - no chassis pull screening", inChe.getFullName()));
			return false;
		}

		HasTrailer trailerStatus = inChe.getCheECState().getHasTrailerEnum();
		if (!HasTrailer.HAS_SPECIFIC_INVALID_TRAILER.equals(trailerStatus) &&
			!HasTrailer.HAS_SPECIFIC_TRAILER.equals(trailerStatus)) {

		    LOGGER.debug(String.format("%s is not attached to a chassis - no chassis pull screening", inChe.getFullName()));
			return false;
		}

		String assignedChassis = inWorkInstruction.getAssignedChassId();
		if (StringUtils.isEmpty(assignedChassis)) {

			LOGGER.debug(String.format("Che %s work instruction %s is not attached to a chassis - no chassis pull screening", inChe.getFullName(), inWorkInstruction.toLogString()));
			return false;
		}

		// A container that is combined with or already mounted on a chassis is not screened, so
		// the attached chassis cannot be wrong for it.
		if (inContainer.getUnitCombo() == 0L && StringUtils.isEmpty(inContainer.getChassis())) {

			if (assignedChassis.equals(inChe.getCheECState().getAttachedChassisId())) {

				LOGGER.debug(String.format("Che %s with nominal chassis %s pulled chassis %s - pulled correct chassis",
					inChe.getFullName(), inChe.getCheECState().getAttachedChassisId(), assignedChassis));
				return false;
			}

			LOGGER.debug(String.format("Che %s with nominal chassis %s pulled chassis %s - pulled *wrong* chassis",
				inChe.getFullName(), inChe.getCheECState().getAttachedChassisId(), assignedChassis));
			return true;
		}

        LOGGER.debug(String.format("Che %s container %s is attached to a chassis - no chassis pull screening", inChe.getFullName(), inWorkInstruction.toLogString()));
		return false;
	}

	/**
	 * Looks up a container by chassis id inside a read action. An empty or null id returns null
	 * without running the action. Because throwExceptionIfExists is called on the result before
	 * the value is read, failures raised in the read action are not swallowed here.
	 */
	private Container getChassis(@Nullable String inChassisId, @NotNull IEcn4Context inContext) {
		if (StringUtils.isEmpty(inChassisId)) {
			return null;
		}

		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final AbstractAction<Container> action = new AbstractReadAction<Container>(inContext) {

			@Override
			protected void run(ActionResult<Container> inResult) {
				Container assignedChassis = inChassisId == null ? null : containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inChassisId));
				inResult.setResultValue(assignedChassis);
			}
		};
		ActionResult<Container> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		return actionResult.getResultValue();
	}

	/**
	 * Builds a synthetic SHFT job for one rehandled container, with fixed values for pow, age,
	 * priority and shift. Its from position is the container's current slot. The to slot is the
	 * loc slot of the container's next work instruction when that is a SHFT; otherwise it is the
	 * REHANDLE_SLOT_NAME state-request attribute, or the empty string when that is missing.
	 */
	@NotNull
	private Element createRehandleJob(@NotNull Che inChe, @Nullable WorkAssignment inCurrentWorkAssignment, @NotNull Container inRehandledContainer, @NotNull IEcn4Context inContext) {
		StringBuilder targetCntrIdBuilder = new StringBuilder();

		if (inCurrentWorkAssignment != null) {
			final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
			List<Container> containers = workAssignmentHandler.getTargetContainers(inCurrentWorkAssignment);

			for (Container container : containers) {
				if (targetCntrIdBuilder.length() > 0) {
					targetCntrIdBuilder.append(" ");
				}

				String equipmentId = container.getEquipmentId();
				targetCntrIdBuilder.append(equipmentId);
			}
		}
		// Target ids are joined with single spaces. For example, containers C1 and C2 give "C1
		// C2"; an assignment with no target containers, or no assignment at all, gives
		// UNKNOWN_CONTAINER_ID.
		String targetCntrIds = targetCntrIdBuilder.length() == 0 ? UNKNOWN_CONTAINER_ID : targetCntrIdBuilder.toString();

		Element xmlJob = new Element("job");
		xmlJob.setAttribute("MVKD", WorkInstructionMoveKind.SHFT.getXmlRdtString());
		xmlJob.setAttribute("pow", "");
		xmlJob.setAttribute("age", "0");
		xmlJob.setAttribute("priority", "N");
		xmlJob.setAttribute("shift", "0");
		xmlJob.setAttribute("target", targetCntrIds);

		Element xmlContainer = createContainer(inChe, null, inRehandledContainer, null, true, inContext);
		appendUnitToJob(xmlContainer, xmlJob);

		Element xmlFromPosition = createContainerPosition(inRehandledContainer, XmlRdtPositionFormatType.FROM_POSITION, "", inContext);
		xmlJob.addContent(xmlFromPosition);

		WorkInstruction workInstruction = inRehandledContainer.getNextWorkInstruction(inContext);
		String rehandleSlotName;
		if ( workInstruction != null && workInstruction.getMoveKindEnum() != null &&
				workInstruction.getMoveKindEnum().equals(WorkInstructionMoveKind.SHFT)){
			rehandleSlotName = workInstruction.getLocSlot();
		} else {
			rehandleSlotName = (String) XmlRdtHelper.getStateRequestAttribute(inChe.getNaturalKey(), StateRequestAttributeKey.REHANDLE_SLOT_NAME, inContext);
		}
        Element xmlToPosition = createContainerPosition(inRehandledContainer, XmlRdtPositionFormatType.TO_POSITION, rehandleSlotName != null ? rehandleSlotName : "", inContext);
		xmlJob.addContent(xmlToPosition);

		return xmlJob;
	}

	/**
	 * Builds a "position" element for a work instruction as either the from or the to position.
	 * The slot and loc type come from the work instruction handler, the slot is refined by the CHE
	 * position kind, and the PPOS and area type are derived from the refined slot. The process and
	 * set steps then fill in attributes and children, including the parkable, pullable, warning,
	 * transfer zone, chassis, PPOS, rail, lane, area, transport, gate, door, carriage and
	 * vessel-bay data.
	 */
	@NotNull
	Element createPosition(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull IEcn4Context inContext) {
		Element xmlPosition = new Element("position");

		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		
		// The quadruple's first value is the loc slot and its second the loc type. A null loc type
		// is replaced by a space before area type lookup.
		QuadrupleValue<String, Character, String, EquipBasicLengthEnum> slotAndLocType = workInstructionHandler.getSlotAndLocType(inWorkInstruction, inPositionFormatType);
		String locSlot = slotAndLocType.getFirst();
        assert locSlot != null;
		ChePositionKindType chePositionKindType = ChePositionKindType.getChePositionType(inChe, locSlot, inContext);
        DoubleValue<String, String> refinedSlotData = chePositionKindType.getRefinedSlot(inChe, inPositionFormatType, slotAndLocType,
                inWorkInstruction, inContext);
        String refinedSlot = refinedSlotData.getFirst();
        String refinedSlotRefID = refinedSlotData.getSecond();
        assert refinedSlot != null;
        Character locType = slotAndLocType.getSecond() != null ? slotAndLocType.getSecond() : ' ';
        TbdUnit tbdUnit = inWorkInstruction.getTbd();
        // PPOS and area type are computed once here and reused by every later step, so all of them
        // agree on the same area.
        DoubleValue<String, AreaType> posAndAreaRet = getPPosAndAreaType(inChe, inWorkInstruction, inPositionFormatType,
                refinedSlot, locType, tbdUnit, inContext);
        assert posAndAreaRet != null;
        String ppos = posAndAreaRet.getFirst();
        AreaType areaType = posAndAreaRet.getSecond();
        assert areaType != null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Position value %s for the workinstruction %s", ppos, inWorkInstruction.toLogString()));
        }

        // processCarmgTransferZoneValues adds transferZone children, and may insert one at index
        // 0, before any later children are added. processChassisAtPos runs before PPOS is written,
        // using the full PPOS, while the PPOS attribute itself has the tier removed for wheeled
        // and CARMG transfer zone positions.
        processParkableAttr(inChe, inPositionFormatType, xmlPosition, ppos, areaType, inContext);

        processPullableAttr(inChe, inPositionFormatType, xmlPosition, areaType);

        processMenWorkingAttr(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);

        processCarmgTransferZoneValues(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);

		processChassisAtPos(inPositionFormatType, xmlPosition, areaType, ppos, inContext);

        //  The tier is removed from PPOS for wheeled and CARMG transfer zone positions
        xmlPosition.setAttribute("PPOS", PositionableHandler.removeTierIfWheeledOrCARMGZTransferZone(ppos, inContext));

        processPlannedToFLD(inChe, inWorkInstruction, inPositionFormatType, ppos, inContext);

        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("locType and Move kind " + locType + "  " + (moveKind != null ? moveKind : "unknown"));
		}

		// Rail car track and flip details are added only when the area is a rail area and the move
		// kind is itself a rail move.
		if(ALL_RAIL_AREAS.contains(areaType))  processRailMove(inPositionFormatType, inWorkInstruction, xmlPosition, inContext);

		// refID comes from the refined slot data, not from the PPOS written above.
		xmlPosition.setAttribute("refID", refinedSlotRefID);
		
		// A lane is written only when the per-CHE protected bin state was recorded for the same
		// position type (from or to).
		String tzLane = getTZLane(inPositionFormatType, inChe, inContext);
		if (!StringUtils.isEmpty(tzLane)) {
			xmlPosition.setAttribute("lane", tzLane);
		}

		// AREA is written only for carry equipment, while AREA_TYPE is always written, using the
		// enum constant name.
		if (CheKind.isCarryEquipment(inChe.getCheKind())) {
			String straddleTruckArea = workInstructionHandler.getStraddleTruckArea(inWorkInstruction, refinedSlot, locType);
			xmlPosition.setAttribute("AREA", straddleTruckArea);
		}
		xmlPosition.setAttribute("AREA_TYPE", areaType.name());

		// These steps run after the type-independent attributes. Several of them act only for
		// TO_POSITION or only for particular move kinds.
		processTransportElements(inChe, inWorkInstruction, inPositionFormatType, xmlPosition, inContext);
        processGateOrDirectHandling(inWorkInstruction, inPositionFormatType, xmlPosition, moveKind);
        xmlPosition.setAttribute("type", inPositionFormatType.getXmlRdtString());
		// DOOR is the single-character form of the orientation. From positions use the unit's
		// orientation (ANY for TBD units or no unit), and to positions use the work instruction's
		// (UNKNOWN when missing).
		LocOrientation locOrientation = getLocOrientation(inWorkInstruction, inPositionFormatType);
		xmlPosition.setAttribute("DOOR", Character.toString(locOrientation.toChar()));

		// The carriage steps are protected, so subclasses can change them. In this class the
		// decoupled-chassis step only acts for rail discharges in rail areas, and the
		// from-decoupled step does nothing.
		processContainerPositionOnTruck(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);
        processContainerPositionToDecoupledChassis(inWorkInstruction, inPositionFormatType, xmlPosition, areaType, inContext);
        processContainerPositionFromDecoupledChassis(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);

        // From positions use the source vessel bay and to positions the planned one; VBAY is left
        // out when the bay is null.
        String vesselBay = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) ? inWorkInstruction.getFromVesselBay(inContext) : inWorkInstruction.getVesselBay(inContext);
		if (vesselBay != null) {
			xmlPosition.setAttribute("VBAY", vesselBay);
		}

		return xmlPosition;
	}

    /**
     * Adds the gate truck license (TRKL), truck position (TKPS) and TRNS attributes for gate
     * moves: a RECV from position or a DLVR to position. It also adds them for direct-handling
     * containers on a vessel or rail load from position or a vessel or rail discharge to position.
     */
    private void processGateOrDirectHandling(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull  WorkInstructionMoveKind inMoveKind) {
        Boolean isRecvOrDeliv = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) && WorkInstructionMoveKind.RECV.equals(inMoveKind) ||
                XmlRdtPositionFormatType.TO_POSITION.equals(inPositionFormatType) && WorkInstructionMoveKind.DLVR.equals(inMoveKind) ;
        Container container = inWorkInstruction.getContainer();
        boolean isRailOrVesselLoad =  isRailOrVesselLoad(inPositionFormatType, inMoveKind);
        boolean isRailOrVesselDischarge =  isRailOrVesselDischarge(inPositionFormatType, inMoveKind);
        Boolean isDirectHandling = container != null && container.getDirectHandling() && (isRailOrVesselLoad || isRailOrVesselDischarge);
        if(isRecvOrDeliv || isDirectHandling) {
            inXmlPosition.setAttribute("TRKL", inWorkInstruction.getGateTruckLicense());
            inXmlPosition.setAttribute("TKPS", inWorkInstruction.getGatePositionOnTruck());
            inXmlPosition.setAttribute("TRNS", inWorkInstruction.getGateBatNumber());
        }
    }

    /**
     * True only for a to position of a vessel (DSCH) or rail (RDSC) discharge.
     */
    private boolean isRailOrVesselDischarge(@NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull  WorkInstructionMoveKind inMoveKind) {
        return  XmlRdtPositionFormatType.TO_POSITION.equals(inPositionFormatType) &&
                (WorkInstructionMoveKind.DSCH.equals(inMoveKind) || WorkInstructionMoveKind.RDSC.equals(inMoveKind));
    }

    /**
     * True only for a from position of a vessel (LOAD) or rail (RLOD) load.
     */
    private boolean isRailOrVesselLoad(@NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull  WorkInstructionMoveKind inMoveKind) {
        return XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) &&
                (WorkInstructionMoveKind.LOAD.equals(inMoveKind) || WorkInstructionMoveKind.RLOD.equals(inMoveKind));
    }

    /**
     * Adds the assigned truck details to a to position while the truck still has to come. That
     * requires an ITV assignment that is not finalized and a known move stage before
     * CARRY_UNDERWAY. Vessel equipment gets the details regardless of operating mode; any other
     * CHE only in REQUIRE_HANDLER mode.
     */
    private void processTransportElements(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull IEcn4Context inContext) {
        if (!XmlRdtPositionFormatType.TO_POSITION.equals(inPositionFormatType)) {
            return;
        }
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
        if (itvWorkAssignment == null) {
            return;
        }
        if (itvWorkAssignment.isFinalized()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No transport elements for %s because the itv work assignment is finalized", inChe.toLogString()));
            }
            return;
        }
        WorkExecutionMoveStage weMoveStage = workExecution.getMoveStageEnum();
        if (weMoveStage == null) {
            LOGGER.error(String.format("Invalid move stage for %s", workExecution.toLogString()));
            return;
        }
        if (weMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No transport elements for %s because the move is already loaded", inChe.toLogString()));
            }
            return;
        }
        if (CheKind.isVesselEquipment(inChe.getCheKind())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Adding transport elements because %s is vessel equipment", inChe.toLogString()));
            }
            createTransportElement(inWorkInstruction, inXmlPosition, itvWorkAssignment, inContext);
            return;
        }
        if (CheOperatingMode.REQUIRE_HANDLER.equals(inChe.getCheOperatingModeEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Adding transport elements because %s requires handler", inChe.toLogString()));
            }
            createTransportElement(inWorkInstruction, inXmlPosition, itvWorkAssignment, inContext);
        }
    }

    /**
     * Asks the yard model, inside a read action, whether the loc slot lies in a rail-kind transfer
     * zone. A missing yard model raises IllegalArgumentException inside the action, and
     * throwExceptionIfExists is called before the value is read.
     */
    private boolean isCheInRailTransferZone(@Nullable final String inLocSlot, @NotNull IEcn4Context inContext) {
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {

                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
		    	if (theYard == null) {
			    	throw new IllegalArgumentException("Unable to get yard model");
		    	}

		    	final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inLocSlot);
                boolean validTransferZoneType = TransferZoneKind.RAIL.equals(transferZoneKind);

                inResult.setResultValue(validTransferZoneType);
            }
        };
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();

		// A null action result is read as false, so the transport attribute is then still written.
		return result.getResultValue() != null ? result.getResultValue().booleanValue() : false;
	}
	
	/**
	 * Both the track position and the flip steps need a rail move kind; a null move kind skips
	 * them.
	 */
	private void processRailMove(@NotNull  XmlRdtPositionFormatType inPositionFormatType, @NotNull WorkInstruction inWorkInstruction, @NotNull  Element inXmlPosition, @NotNull IEcn4Context inContext) {
		//  Rail car position and flip details only apply to rail moves
		WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if(moveKind != null && moveKind.isRailMove()) {
            processRailCarTPOSAttr(inXmlPosition, inWorkInstruction, inContext);
            processFlipAttr(inXmlPosition, inPositionFormatType, inWorkInstruction, inContext);
        }
	}
	
	@NotNull
	private LocOrientation getLocOrientation(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType) {
		if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType)) {
			IUnit unit = inWorkInstruction.getUnit();
			if (unit != null) {
				if (unit.isAContainer()) {
					return unit.getLocOrientationEnum();
				} else {
					// TBD unit
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Could not get loc orientation for a TBD unit %s assuming any", unit.toLogString()));
					}
					return LocOrientation.ANY;
				}
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s has no unit, assuming loc orientation any", inWorkInstruction.toLogString()));
				}
				return LocOrientation.ANY;
			}
		}

		LocOrientation locOrientation = inWorkInstruction.getLocOrientationEnum();
		if (locOrientation == null) {
			LOGGER.warn(String.format("Could not find loc orientation for %s assuming unknown", inWorkInstruction.toLogString()));
			return LocOrientation.UNKNOWN;
		}
		return locOrientation;
	}

	/**
	 * Adds "transferZone" children when the position's bin belongs to a protected block. The bin
	 * is the unit's bin for from positions and the work instruction's bin for to positions.
	 * Missing bin, block or move kind ends the step without adding anything.
	 */
	private void processCarmgTransferZoneValues(@NotNull final WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull final Element inXmlPosition, @NotNull IEcn4Context inContext) {
		final IUnit unit = inWorkInstruction.getUnit();
        final PositionableHandler positionableHandler = new PositionableHandler(inContext);
		final IXpsYardBin bin;
		if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType)) {
			if (unit == null)
                LOGGER.error(String.format("No unit associated with work instruction >%s<", inWorkInstruction.toLogString()));

			bin =  unit != null ? positionableHandler.getUnitBin(unit) : null;
		} else {
			bin = positionableHandler.getBin(inWorkInstruction);
		}
		if (bin == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Can't retrieve yard bin location of %s", inPositionFormatType == XmlRdtPositionFormatType.FROM_POSITION ? (unit != null ? unit.toLogString() : "unknown unit") : inWorkInstruction.toLogString()));
			}
			return;
		}
		IXpsYardBlock ascBlock = bin.getBlock();
        if (ascBlock == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not get the block for %s", bin));
            }
            return;
        }

        if (!ascBlock.isProtectedBin()) {
            return;
        }
		WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
		if (moveKindEnum == null) {
            LOGGER.warn(String.format("Work instruction move kind is not known for WI >%s<", inWorkInstruction.toLogString()));
            return;
		}

        // The preferred transfer zone block, if any, is inserted as the position's first child,
        // ahead of any content already added.
        String tzBlockName = positionableHandler.getPreferredCarmgTzBlockName(moveKindEnum, ascBlock);
		if (tzBlockName != null) {
            inXmlPosition.addContent(0, createTransferZoneElement(tzBlockName, inContext));
		}

        // Get the list of possible tz blocks
        final List<String> possibleTzBlockNames = positionableHandler.getCandidateCarmgTzBlockName(moveKindEnum, ascBlock);
		// Candidates keep their order, and any equal to the preferred block, ignoring case, is
		// skipped. With preferred "B2" and candidates [B1, b2, B3], the children become B2, B1,
		// B3.
		for (String block : possibleTzBlockNames) {
			Element transferZoneElement = createTransferZoneElement(block, inContext);
			if (tzBlockName != null && tzBlockName.equalsIgnoreCase(block)) {
				continue;
			}
			inXmlPosition.addContent(transferZoneElement);
		}
	}

	/**
	 * Each transfer zone child carries a "warning" attribute when men are reported working in that
	 * block.
	 */
	@NotNull
	private Element createTransferZoneElement(@NotNull String inBlock, @NotNull IEcn4Context inContext) {
		Element element = new Element("transferZone");
		element.setAttribute("BLOCK", inBlock);
		if (areMenWorking(inBlock, inContext)) {
			element.setAttribute(WARNING_ATTRIBUTE, MEN_WORKING);
		}
		return element;
	}
	
	private boolean areMenWorking(@NotNull String inBlock, @NotNull IEcn4Context inContext) {
		final PositionableHandler positionableHandler = new PositionableHandler(inContext);
		return positionableHandler.areMenWorking(inBlock);
	}

	/**
	 * Keeps the per-CHE user message in step with FLD planning for dispatched to positions. When
	 * the unit is planned to FLD, a CONTAINER_PLANNED_TO_FLD message with the equipment id and
	 * PPOS is stored. Otherwise any stored message with that code is cleared, and messages with
	 * other codes are left alone. From positions and unitless instructions are skipped.
	 */
	private void processPlannedToFLD(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, String inPpos, @NotNull IEcn4Context inContext) {
		if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType)) {
			return;
		}

		final IUnit unit = inWorkInstruction.getUnit();
		if (unit == null) {
			return;
		}

		if (inWorkInstruction.isDispatchedToCheOrITV()) {

			if (inWorkInstruction.isPlannedToFLD(inContext)) {
				final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_PLANNED_TO_FLD, null, unit.getEquipmentId(), inPpos);

				XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtError, inContext);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s planned to %s", unit.toLogString(), inPpos));
				}

			} else {
				//if the container is planned to somewhere else on a truck, clear the error state
				final XmlRdtError xmlRdtError = XmlRdtHelper.getUserMessage(inChe.getNaturalKey(), inContext);
				// The code is compared by id, so only this specific message is cleared.
				if ( xmlRdtError != null && XmlRdtErrorCode.CONTAINER_PLANNED_TO_FLD.getId() == xmlRdtError.getId()) {
					XmlRdtHelper.clearReqUserMessage(inChe.getNaturalKey(), inContext);
				}
			}
		}
	}
	
	/**
	 * Reads the PROTECTED_BIN_TYPE state-request attribute, a pair of position type and lane. The
	 * lane is returned only when the stored type equals the requested one; otherwise, or when
	 * nothing is stored, the result is null.
	 */
	@Nullable
	private String getTZLane(@NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Che inChe, @NotNull IEcn4Context inContext) {
		DoubleValue<XmlRdtPositionFormatType, String> tzLaneInfo = (DoubleValue<XmlRdtPositionFormatType, String>)XmlRdtHelper.getStateRequestAttribute(inChe.getNaturalKey(), StateRequestAttributeKey.PROTECTED_BIN_TYPE, inContext);
		if (tzLaneInfo == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Could not find lane info for %s", inChe.toLogString()));
			}
			return null;
		}
		if (!inPositionFormatType.equals(tzLaneInfo.getFirst())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Position format type mismatch for %s %s", inChe.toLogString(), inPositionFormatType));
			}
			return null;
		}

		return tzLaneInfo.getSecond();
	}
	
	/**
	 * Sets the men-working warning on the position when its bin reports men working. A from
	 * position with no unit is skipped with an info log.
	 */
	private void processMenWorkingAttr(@NotNull WorkInstruction inWorkInstruction, XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull IEcn4Context inContext) {
		IUnit unit = inWorkInstruction.getUnit();
		if (unit == null && XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Unable to identify if men are working in from position because there is no unit associated with %s", inWorkInstruction.toLogString()));
			}
			return;
		}

		final PositionableHandler positionableHandler = new PositionableHandler(inContext);
		final IXpsYardBin positionBin = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) ? positionableHandler.getUnitBin(unit) : positionableHandler.getBin(inWorkInstruction);
		final StackStatusHandler stackStatusHandler = new StackStatusHandler(inContext);
		// The bin is matched as a stack first, then as a section, then as a block, and each kind
		// uses its own men-working check. A bin of any other type, or a null bin, adds no warning.
		if (positionBin instanceof XpsYardStack) {
			final XpsYardStack xpsYardStack = (XpsYardStack)positionBin;
			if (stackStatusHandler.areMenWorking(xpsYardStack)) {
				inXmlPosition.setAttribute("warning", MEN_WORKING);
			}
		} else if (positionBin instanceof AbstractXpsYardSection) {
			if (positionableHandler.areMenWorkingInSection((AbstractXpsYardSection)positionBin)) {
				inXmlPosition.setAttribute(WARNING_ATTRIBUTE, MEN_WORKING);
			}
		} else if (positionBin instanceof AbstractXpsYardBlock) {
			if (positionableHandler.areMenWorkingInBlock((AbstractXpsYardBlock)positionBin)) {
				inXmlPosition.setAttribute(WARNING_ATTRIBUTE, MEN_WORKING);
			}
		}
	}

	/**
	 * Only trucks can get "pullable", and only with the value "Y"; the result depends on whether a
	 * trailer is attached.
	 */
	private void processPullableAttr(@NotNull Che inChe, XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, AreaType inStraddleTruckAreaType) {
		if (!CheKind.isTT(inChe.getCheKind())) {
			return;
		}
		//  If CHE does not have chassis attached then set pullable
		boolean trailerAttached = inChe.getCheECState().isTrailerAttached();
		if (isPullable(inPositionFormatType, inStraddleTruckAreaType, trailerAttached)) {
			inXmlPosition.setAttribute("pullable", "Y");
		}
	}

	/**
	 * A from-position in a wheeled row, transfer zone or rail area is pullable when no trailer is attached.
	 */
	boolean isPullable(XmlRdtPositionFormatType inPositionFormatType, AreaType inStraddleTruckAreaType, boolean inTrailerAttached) {
		// For example, a FROM_POSITION in YardWSTZ with no trailer gives true. The same area as a
		// TO_POSITION, or with a trailer attached, gives false, and any from position in a tiered
		// YardRow gives false.
		if((SIMPLE_YARD_WHEELED_AREA.contains(inStraddleTruckAreaType) ||
				YARD_AND_RAIL_TRANSFER_ZONES.contains(inStraddleTruckAreaType) ||
				AreaType.Rail.equals(inStraddleTruckAreaType))) {
			return XmlRdtPositionFormatType.FROM_POSITION == inPositionFormatType && !inTrailerAttached;
		}
		return false;
	}

	/**
	 * For trucks, writes "parkable" as "Y" or "N" when getParkable returns a value, and leaves it
	 * out when the result is null. The GEN_CHS EC parameter is read on each call.
	 */
	private void processParkableAttr(@NotNull Che inChe, @NotNull  XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull String inPpos, @NotNull AreaType inStraddleTruckAreaType, @NotNull IEcn4Context inContext) {
		if (!CheKind.isTT(inChe.getCheKind())) {
			return;
		}

		boolean trailerAttached = inChe.getCheECState().isTrailerAttached();
		boolean genChsEcParam = new SharedParameterHandler(inContext).getEcParameterAsBoolean(EcParameter.GEN_CHS);
		Boolean parkable = getParkable(inChe.getCheOperatingModeEnum(), inPositionFormatType, inPpos, inStraddleTruckAreaType, trailerAttached, genChsEcParam, inContext);
		if (parkable != null) {
			String value = parkable ? "Y" : "N";
			inXmlPosition.setAttribute("parkable", value);
		}
	}

	/**
	 * FLIP is written as "Y" only for the from position of a rail discharge or the to position of
	 * a rail load, and only when the rail car's direction is flipped. Any other combination
	 * returns before the car lookup.
	 */
	private void processFlipAttr(@NotNull Element inXmlPosition, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull  WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        //  Provide flip info for rail discharge for the pick positions and for the rail load for the drop positions
        if(XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) && !WorkInstructionMoveKind.RDSC.equals(inWorkInstruction.getMoveKindEnum())) {
            return;
        }
        if(XmlRdtPositionFormatType.TO_POSITION.equals(inPositionFormatType) && !WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum())) {
            return;
        }
        final CarHandler carHandler = new CarHandler(inContext);
        Car railCar = carHandler.getCarDetails(inWorkInstruction);
        if (railCar == null) {
            LOGGER.warn(String.format("Rail car  %s  details not found for the workInstruction and no position details updated  %s ", (String) null, inWorkInstruction.toLogString()));
            return;
        }
        if(railCar.getDirectionFlipped()) {
            inXmlPosition.setAttribute("FLIP", "Y");
            if (LOGGER.isTraceEnabled()) {
		        LOGGER.trace(String.format("Set Flip for %s ", railCar.toLogString()));
		    }
        }
    }

	/**
	 * For a to position in a plain wheeled row, reports the first chassis found at the PPOS, as
	 * its id and qualifier, when it is chassis-like. A null PPOS logs an error and returns before
	 * the position type is checked.
	 */
	private void processChassisAtPos(@NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull AreaType inStraddleTruckAreaType, @Nullable final String inPpos, @NotNull IEcn4Context inContext) {

		if (inPpos == null) {
			LOGGER.error(String.format("Supplied a null string for PPOS at area %s", inStraddleTruckAreaType));
			return;
		}

		if (XmlRdtPositionFormatType.TO_POSITION != inPositionFormatType) {
			return;
		}

		if (!SIMPLE_YARD_WHEELED_AREA.contains(inStraddleTruckAreaType)) {
			return;
		}

        Container possibleChassis = ChassisOperations.getFirstChassisFromPosition(inPpos, inContext);
		if (possibleChassis == null) {
			return;
		}

		if (!possibleChassis.isChassisLike()) {
			return;
		}

        inXmlPosition.setAttribute("CHASSIS", possibleChassis.getEquipmentId());
        inXmlPosition.setAttribute("chassisQual", possibleChassis.getQEquipmentType().toString());

    }

    /**
     * Adds "chassisName" and "chassisQual" to a truck's work element. The chassis is the one
     * attached to the truck, or, when no chassis id is attached, one resolved from the work
     * instruction. A chassis that is not found logs a warning, and one that is not chassis-like
     * adds nothing.
     */
    private void processChassisQualifierAttr(@NotNull Che inChe, @NotNull Element inXmlWorkAssignment, @Nullable WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {

        if(!CheKind.isTT(inChe.getCheKind()))
            return;

        if (inWorkInstruction == null)
            return;

        CheECState cheECState = inChe.getCheECState();
        final String attachedChassisId = cheECState.getAttachedChassisId();

        final ContainerHandler handler = new ContainerHandler(inContext);
        final Container chassis = StringUtils.isEmpty(attachedChassisId) ? ChassisOperations.getChassisFromCheOrWorkInstruction(inWorkInstruction, null, inContext) :
                handler.getContainerByNaturalKey(ContainerNaturalKey.get(attachedChassisId));

        if(chassis == null)  {
            LOGGER.warn("Not able to find the chassis for the ChassisId " + attachedChassisId);
            return;
        }

        if (chassis.isChassisLike()) {
            inXmlWorkAssignment.setAttribute("chassisName", chassis.getEquipmentId());
            inXmlWorkAssignment.setAttribute("chassisQual", chassis.getQEquipmentType().toString());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis qualifier %c found for the chassis  %s ", chassis.getQEquipmentType(), chassis.toLogString()));
            }
        }
    }



    /**
     * Writes the rail track and spot of the work instruction's rail car. A missing car or a blank
     * track writes nothing.
     */
    private void processRailCarTPOSAttr(@NotNull Element inXmlPosition, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        final CarHandler carHandler = new CarHandler(inContext);
        Car railCar = carHandler.getCarDetails(inWorkInstruction);
        if(railCar == null) {
            LOGGER.warn(String.format("No Rail Car details found for %s", inWorkInstruction.toLogString()));
            return;
        }
        if(StringUtils.isBlank(railCar.getTrack())) {
            LOGGER.warn(String.format("Rail car track is blank for %s", railCar.toLogString()));
            return;
        }

        String nonNullSlot = railCar.getSlot() != null ? railCar.getSlot() : "";
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Rail track %s slot %s for the railcar %s ", railCar.getTrack(), nonNullSlot, railCar.toLogString()));
        }
        // A null slot becomes an empty string, so track "T4" with no slot gives TPOS "T4-", TRACK
        // "T4" and SPOT "".
        inXmlPosition.setAttribute("TPOS", railCar.getTrack() + "-" + nonNullSlot);
        inXmlPosition.setAttribute("TRACK", railCar.getTrack());
        inXmlPosition.setAttribute("SPOT", nonNullSlot);
    }

	/**
	 * Decides the "parkable" value; null means the attribute is left out. There is no result
	 * without a trailer. A plain wheeled row is checked against the PPOS only for to positions.
	 * For the remaining areas a null GEN_CHS gives null. Rail transfer zones give their value
	 * regardless of GEN_CHS, while yard transfer zones and Rail give theirs only when GEN_CHS is
	 * true.
	 */
	@Nullable
	Boolean getParkable(@NotNull CheOperatingMode inCheOperatingMode, @NotNull XmlRdtPositionFormatType inPositionType, @NotNull String inPpos, @NotNull AreaType inStraddleTruckAreaType, boolean inTrailerAttached, @Nullable Boolean inGenChsEcParam, @NotNull IEcn4Context inEcn4Context) {
		//	Without an attached trailer parkability does not apply
		if (!inTrailerAttached) {
			return null;
		}
		if (SIMPLE_YARD_WHEELED_AREA.contains(inStraddleTruckAreaType)) {
			if (XmlRdtPositionFormatType.TO_POSITION == inPositionType) {
				return isParkableBasedOnPpos(inPpos, inStraddleTruckAreaType, inEcn4Context);
			}
			return null;
		}


		// For example, YardWSTZ in TRUCK mode with GEN_CHS true is parkable if the PPOS is a valid
		// yard slot. With GEN_CHS false the result is null. In TRUCK_COUPLED mode it is FALSE, or
		// null when GEN_CHS is false.
		if (inGenChsEcParam == null) {
			LOGGER.warn("Searched for parameter GEN_CHS but returned null - are EC Parameters setup properly? - assume live load");
			return null;
		}

		final Boolean parkable;
		// Rail transfer zones accept TRUCK and TRUCK_COUPLED modes, while yard transfer zones
		// accept only TRUCK; any other mode is FALSE.
		if (YARD_AND_RAIL_TRANSFER_ZONES.contains(inStraddleTruckAreaType)) {
			if (RAIL_TRANSFER_ZONES.contains(inStraddleTruckAreaType)) {
				if (!CheOperatingMode.TRUCK.equals(inCheOperatingMode) &&
						!CheOperatingMode.TRUCK_COUPLED.equals(inCheOperatingMode)) {
					parkable = Boolean.FALSE;
				} else {
					parkable = isParkableBasedOnPpos(inPpos, inStraddleTruckAreaType, inEcn4Context);
				}
			} else {
				// YARD TZ
				if (CheOperatingMode.TRUCK.equals(inCheOperatingMode)) {
					parkable = isParkableBasedOnPpos(inPpos, inStraddleTruckAreaType, inEcn4Context);
				} else {
					parkable = Boolean.FALSE;
				}
			}
		} else if (AreaType.Rail.equals(inStraddleTruckAreaType)) {
			parkable = Boolean.FALSE;
		} else {
			return null;
		}

		// The GEN_CHS gate applies to every area except the rail transfer zones, whose result is
		// returned even when GEN_CHS is false.
		if (RAIL_TRANSFER_ZONES.contains(inStraddleTruckAreaType)) {
			return parkable;
		} else if (inGenChsEcParam) {
			return parkable;
		} else {
			return null;
		}
	}

	/**
	 * Builds a position for a job whose truck pulled the wrong chassis, following the same steps
	 * as createPosition. The slot is the assigned chassis' loc slot, used unrefined. refID is
	 * computed from the yard loc type, the yard code and the chassis' basic length, and the yard
	 * code is null when no yard model is loaded.
	 */
	@NotNull
	private Element createChassisPosition(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull Container inChassis, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull IEcn4Context inContext) {
		Element xmlPosition = new Element("position");

		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

		QuadrupleValue<String, Character, String, EquipBasicLengthEnum> slotAndLocType = workInstructionHandler.getSlotAndLocType(inWorkInstruction, inPositionFormatType);
		String locSlot = inChassis.getLocSlot();
        assert locSlot != null;
		IXpsYardModel yardModel = inContext.getStorageIndexManager().getYardModel();
		String locId = yardModel == null ? null : yardModel.getYardCode();
		PositionHandler positionHandler = new PositionHandler(inContext);
		String refinedSlot = locSlot;
		// Unlike createPosition, the refID here comes from the chassis' own slot and length
		// instead of the position kind's refined slot data.
		String refinedSlotRefID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, locId, refinedSlot, inChassis.getNominalLength(inContext).getBasicLength());
        assert refinedSlot != null;
        Character locType = slotAndLocType.getSecond() != null ? slotAndLocType.getSecond() : ' ';
        TbdUnit tbdUnit = inWorkInstruction.getTbd();
        DoubleValue<String, AreaType> posAndAreaRet = getPPosAndAreaType(inChe, inWorkInstruction, inPositionFormatType,
                locSlot, locType, tbdUnit, inContext);
        assert posAndAreaRet != null;
        String ppos = posAndAreaRet.getFirst();
        AreaType areaType = posAndAreaRet.getSecond();
        assert areaType != null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Position value %s for the workinstruction %s", ppos, inWorkInstruction.toLogString()));
        }

        processParkableAttr(inChe, inPositionFormatType, xmlPosition, ppos, areaType, inContext);

        processPullableAttr(inChe, inPositionFormatType, xmlPosition, areaType);

        processMenWorkingAttr(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);

        processCarmgTransferZoneValues(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);

		processChassisAtPos(inPositionFormatType, xmlPosition, areaType, ppos, inContext);

        //  The tier is removed from PPOS for wheeled and CARMG transfer zone positions
        xmlPosition.setAttribute("PPOS", PositionableHandler.removeTierIfWheeledOrCARMGZTransferZone(ppos, inContext));

        processPlannedToFLD(inChe, inWorkInstruction, inPositionFormatType, ppos, inContext);

        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("locType and Move kind " + locType + "  " + (moveKind != null ? moveKind : "unknown"));
		}

		if(ALL_RAIL_AREAS.contains(areaType))  processRailMove(inPositionFormatType, inWorkInstruction, xmlPosition, inContext);

		xmlPosition.setAttribute("refID", refinedSlotRefID);

		String tzLane = getTZLane(inPositionFormatType, inChe, inContext);
		if (!StringUtils.isEmpty(tzLane)) {
			xmlPosition.setAttribute("lane", tzLane);
		}

		if (CheKind.isCarryEquipment(inChe.getCheKind())) {
			String straddleTruckArea = workInstructionHandler.getStraddleTruckArea(inWorkInstruction, refinedSlot, locType);
			xmlPosition.setAttribute("AREA", straddleTruckArea);
		}
		xmlPosition.setAttribute("AREA_TYPE", areaType.name());

		processTransportElements(inChe, inWorkInstruction, inPositionFormatType, xmlPosition, inContext);
        processGateOrDirectHandling(inWorkInstruction, inPositionFormatType, xmlPosition, moveKind);
        xmlPosition.setAttribute("type", inPositionFormatType.getXmlRdtString());
		LocOrientation locOrientation = getLocOrientation(inWorkInstruction, inPositionFormatType);
		xmlPosition.setAttribute("DOOR", Character.toString(locOrientation.toChar()));

		processContainerPositionOnTruck (inWorkInstruction, inPositionFormatType, xmlPosition, inContext);
        processContainerPositionToDecoupledChassis(inWorkInstruction, inPositionFormatType, xmlPosition, areaType, inContext);
        processContainerPositionFromDecoupledChassis(inWorkInstruction, inPositionFormatType, xmlPosition, inContext);

        String vesselBay = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) ? inWorkInstruction.getFromVesselBay(inContext) : inWorkInstruction.getVesselBay(inContext);
		if (vesselBay != null) {
			xmlPosition.setAttribute("VBAY", vesselBay);
		}

		return xmlPosition;
	}

	/**
	 * Parkable means the PPOS is a valid yard slot according to EcOperations; the area type is
	 * used only in the debug message.
	 */
	private boolean isParkableBasedOnPpos(@NotNull String inPpos, @NotNull AreaType inStraddleTruckAreaType, @NotNull IEcn4Context inEcn4Context) {
		final EcOperations ecOperations = new EcOperations(inEcn4Context);
		boolean parkable = ecOperations.isValidYardSlotPosition(inPpos);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("The parkable attribute for %s is %s because PPOS %s %s a valid yard slot",
				inStraddleTruckAreaType, parkable ? "true" : "false", inPpos, parkable ? "is" : "is not"));
		}
		return parkable;
	}

	/**
	 * Derives PPOS and the area type. The area type always comes from the loc type and slot passed
	 * in. PPOS is the TBD unit's own loc slot for from positions when that slot is not empty. For
	 * a WSVGC CHE it is the vessel PPOS, and otherwise it comes from the work instruction handler
	 * given the area type.
	 */
	@Nullable
    private DoubleValue<String, AreaType> getPPosAndAreaType(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPosition, @NotNull String inSlot, @NotNull Character inLocType, @Nullable TbdUnit inTbdUnit, @NotNull IEcn4Context inContext) {
		final String ppos;
		AreaType straddleTruckAreaType = AreaType.forLocType(inLocType, inSlot, inContext);
		if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition) && inTbdUnit != null && !inTbdUnit.getLocSlot(inContext).isEmpty()) {
			ppos = inTbdUnit.getLocSlot(inContext);
            return new DoubleValue<String, AreaType>(ppos, straddleTruckAreaType);
		}
		if (CheKind.WSVGC.equals(inChe.getCheKindEnum())) {
			ppos = WorkInstructionHandler.getVesselPPOS(inWorkInstruction, inSlot, inLocType);
            return new DoubleValue<String, AreaType>(ppos, straddleTruckAreaType);
		}
		ppos = WorkInstructionHandler.getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, straddleTruckAreaType, inContext);
        return new DoubleValue<String, AreaType>(ppos, straddleTruckAreaType);
	}

	/**
	 * Adds the assigned truck to a to position: "transport" with its short name, "CHASSIS" when it
	 * is attached to a specific trailer, and "transportInArea" when it is already at the origin.
	 * Nothing is added when the ITV assignment has no CHE.
	 */
	private void createTransportElement(@NotNull final WorkInstruction inWorkInstruction, @NotNull Element inOutXmlPosition, @NotNull WorkAssignment inItvWorkAssignment, @NotNull IEcn4Context inContext) {
		Che utr = inItvWorkAssignment.getChe();
		if (utr == null) {
			return;
		}
		final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
		final String locSlot = inWorkInstruction.getFromLocSlot();
		boolean isInTransferZone = isCheInRailTransferZone(locSlot, inContext);
		//  Don't use the xml transport tag for rail loads from a rail transfer zone
		if(!isInTransferZone || !WorkInstructionMoveKind.RLOD.equals(moveKind)){
			inOutXmlPosition.setAttribute("transport", utr.getShortName());
		}
		// The CHASSIS written here is the truck's attached chassis, even when "transport" was left
		// out for a rail load.
		CheECState utrECState = utr.getECState();
		if (utrECState.isAttachedToSpecificTrailer()) {
			inOutXmlPosition.setAttribute("CHASSIS", utrECState.getAttachedChassisId());
		}
		if (new CheHandler(inContext).isCheAtOrigin(utr, inWorkInstruction)) {
			inOutXmlPosition.setAttribute("transportInArea", "Y");
		}

	}

	/**
	 * Builds a minimal position (PPOS, refID, type) for a container outside any work instruction,
	 * as used by rehandle jobs. The from slot is the container's loc slot, and the to slot is the
	 * one passed in.
	 */
	@NotNull
	Element createContainerPosition(@NotNull final Container inContainer, @NotNull XmlRdtPositionFormatType inPosition, @NotNull String inToPosition, @NotNull IEcn4Context inContext) {
		final String slot = XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition) ? inContainer.getLocSlot() : inToPosition;
		AbstractAction<EquipBasicLengthEnum> action = new AbstractReadAction<EquipBasicLengthEnum>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<EquipBasicLengthEnum> inResult) {
				inResult.setResultValue(inContainer.getNominalLength(inContext).getBasicLength());
			}
		};
		EquipBasicLengthEnum basicLength = action.execute().getResultValue();
		// The nominal basic length is read in a read action, and a null result is treated as
		// BASIC20 for the refID lookup.
		if(basicLength == null) basicLength = EquipBasicLengthEnum.BASIC20;

        String refId;
		final PositionHandler handler = new PositionHandler(inContext);
		final ContainerHandler containerHandler = new ContainerHandler(inContext);

		// Containers whose loc type is rail get their refID from ContainerHandler's rail lookup;
		// all others use PositionHandler with the container's loc type and loc id. For a to
		// position the container's current loc type still picks the branch, while the slot is the
		// target one.
		if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition)) {
			if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inContainer.getLocType()) ) {
				refId = containerHandler.getContainerRailRefId(inPosition, inContainer, inContainer.getLocSlot(), basicLength);
			} else {
				refId = handler.getPositionRefId(inContainer.getLocType(), inContainer.getLocId(), inContainer.getLocSlot(), basicLength);
			}
		} else {
			if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inContainer.getLocType()) ) {
				refId = containerHandler.getContainerRailRefId(inPosition, inContainer, inToPosition, basicLength);
			} else {
				refId = handler.getPositionRefId(inContainer.getLocType(), inContainer.getLocId(), inToPosition, basicLength);
			}
		}

		Element xmlPosition = new Element("position");
		xmlPosition.setAttribute("PPOS", slot);
		xmlPosition.setAttribute("refID", refId);
		xmlPosition.setAttribute("type", inPosition.getXmlRdtString());
		return xmlPosition;
	}

	/**
	 * Builds the "container" element. Identity, length, weight, M&R status and the optional
	 * category, reefer power, trailer and damage attributes are always considered. Verbose mode
	 * adds the descriptive attributes and over-dimension values. A work instruction, when given,
	 * adds rail train ids and JPOS/PUTJPOS.
	 */
	@NotNull
	protected Element createContainer(@NotNull Che inChe, @Nullable WorkInstruction inWorkInstruction, @NotNull Container inContainer, @Nullable XmlRdtJposType inCorrectedJpos, boolean inVerbose, @NotNull IEcn4Context inContext) {
		Element xmlContainer = new Element("container");
		xmlContainer.setAttribute("EQID", inContainer.getEquipmentId());
		xmlContainer.setAttribute("LNTH", Integer.toString(inContainer.getNominalLength(inContext).getLengthInFeet()));
		xmlContainer.setAttribute("QWGT", Long.toString(inContainer.getNativeWeight()));
		xmlContainer.setAttribute("MNRS", inContainer.getMnRStatus());
		if (inContainer.getQCategory() != null && StringUtils.isNotBlank(inContainer.getQCategory().toString())) {
			xmlContainer.setAttribute("QCAT", inContainer.getQCategory().toString());
		}

        if (inContainer.isLiveReefer()) {
            xmlContainer.setAttribute("onPower", XmlRdtHelper.getXmlRdtBooleanValue(inContainer.getOnPower()));
            xmlContainer.setAttribute("desireOnPower", XmlRdtHelper.getXmlRdtBooleanValue(inContainer.getDesiredOnPowerState()));
        }

        if (inContainer.isChassisLike()) {
            xmlContainer.setAttribute("isTrailer", "Y");
        }


		if (inContainer.getDamage()) {
			xmlContainer.setAttribute("isDamage", "Y");
		}

		// The over-dimension attributes appear only when the container is flagged OD, and each
		// missing measure is sent as "0".
		if (inVerbose) {
			xmlContainer.setAttribute("EQTP", inContainer.getEquipmentType());
			xmlContainer.setAttribute("HGHT", Integer.toString(inContainer.getPhysicalHeight(inContext)));
			xmlContainer.setAttribute("LOPR", inContainer.getLineOperator());
			xmlContainer.setAttribute("TRKC", inContainer.getTruckCompany());
			xmlContainer.setAttribute("ACRR", inContainer.getArriveVisit());
			xmlContainer.setAttribute("DCRR", inContainer.getDepartVisit());
			xmlContainer.setAttribute("RLSE", inContainer.getRelease());

			xmlContainer.setAttribute("RFRT",
					inContainer.isLiveReefer() ? Float.toString(inContainer.getReeferTemp()) : "");

			xmlContainer.setAttribute("CCON", inContainer.getContainerCondition());

			xmlContainer.setAttribute("ISHZ", XmlRdtHelper.getXmlRdtBooleanValue(inContainer.hasHazards()));
			xmlContainer.setAttribute("DWTS", Long.toString(inContainer.getDwellTimeInDays()));

			xmlContainer.setAttribute("ISGP", inContainer.getISOGroup(inContext));
			xmlContainer.setAttribute("GRAD", inContainer.getContainerGrade());
			xmlContainer.setAttribute("RMRK", inContainer.getRemarks());

			boolean isOverDimension = inContainer.getOD();
			if (isOverDimension) {
				xmlContainer.setAttribute("OD", XmlRdtHelper.getXmlRdtBooleanValue(true));
				xmlContainer.setAttribute("ODMH", XmlRdtHelper.getAttributeValueString(inContainer.getOverdimensionTop(), "0"));
				xmlContainer.setAttribute("ODMR", XmlRdtHelper.getAttributeValueString(inContainer.getOverdimensionRight(), "0"));
				xmlContainer.setAttribute("ODML", XmlRdtHelper.getAttributeValueString(inContainer.getOverdimensionLeft(), "0"));
				xmlContainer.setAttribute("ODMF", XmlRdtHelper.getAttributeValueString(inContainer.getOverdimensionFront(), "0"));
				xmlContainer.setAttribute("ODMA", XmlRdtHelper.getAttributeValueString(inContainer.getOverdimensionBack(), "0"));
			}

		} else {
			// Outside verbose mode, a swappable delivery still needs EQTP and LOPR, so those two
			// are copied here.
			if (inWorkInstruction != null && inWorkInstruction.getIsSwappableDelivery()) {
				xmlContainer.setAttribute("EQTP", inContainer.getEquipmentType());
				xmlContainer.setAttribute("LOPR", inContainer.getLineOperator());
			}
		}

        // The chassis substitution and rehandle paths pass a null work instruction, so such
        // elements carry no ITRN, OTRN or JPOS.
        if(inWorkInstruction != null) {
            final WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
            if (moveKindEnum != null && moveKindEnum.isRailMove()) {
                final CarHandler carHandler = new CarHandler(inContext);
                Car railCar = carHandler.getCarDetails(inWorkInstruction);
                if (railCar != null) {
                    xmlContainer.setAttribute("ITRN", railCar.getInTrain());
                    xmlContainer.setAttribute("OTRN", railCar.getOutTrain());
                }
            }
            addJPOS(inChe, inWorkInstruction, inCorrectedJpos, xmlContainer, inContext);
        }
		return xmlContainer;
	}

	/**
	 * Writes JPOS and PUTJPOS for the container or TBD unit element. A corrected JPOS is honoured
	 * only for straddle carriers, and PUTJPOS is always the handler's computed value regardless of
	 * any correction.
	 */
	void addJPOS(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @Nullable XmlRdtJposType inCorrectedJpos, @NotNull Element inXmlContainer, @NotNull IEcn4Context inContext) {
		final String jposValue;
		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

		if (inChe.getCheKindEnum() == CheKind.STRAD && inCorrectedJpos != null) {
			LOGGER.warn("Using corrected spreader payload within ECN4 context only: " + inCorrectedJpos);
			jposValue = inCorrectedJpos.getXmlRdtString();
		} else {
			jposValue = workInstructionHandler.getCheJpos(inChe, inWorkInstruction).getXmlRdtString();
		}
		String putJposValue = workInstructionHandler.getPutCheJpos(inChe, inWorkInstruction).getXmlRdtString();
			
		inXmlContainer.setAttribute("JPOS", jposValue);
		inXmlContainer.setAttribute("PUTJPOS", putJposValue);
	}
	
	/**
	 * Builds the "tbdunit" element. Several verbose attributes are fixed literals rather than unit
	 * data. JPOS is added only in verbose mode with a work instruction, while containers get JPOS
	 * whenever a work instruction is present.
	 */
	@NotNull
	protected Element createTbdUnit(@NotNull Che inChe, @Nullable WorkInstruction inWorkInstruction, @NotNull TbdUnit inTbdUnit, boolean inVerbose, @NotNull IEcn4Context inContext) {
		Element xmlTbdUnit = new Element("tbdunit");
		xmlTbdUnit.setAttribute("EQID", inTbdUnit.getEquipmentId());
		xmlTbdUnit.setAttribute("EQTP", inTbdUnit.getEquipmentType());
		xmlTbdUnit.setAttribute("LNTH", Integer.toString(inTbdUnit.getNominalLength(inContext).getLengthInFeet()));
		xmlTbdUnit.setAttribute("HGHT", Integer.toString(inTbdUnit.getNominalHeight(inContext).getHeightInMilliMeters()));
		xmlTbdUnit.setAttribute("HGHT_DISP", inTbdUnit.getNominalHeight(inContext).getHeightInFeetAndInches());
		xmlTbdUnit.setAttribute("LOPR", inTbdUnit.getLineOperator());
		xmlTbdUnit.setAttribute("TRKC", inTbdUnit.getTbduTruckingCompany());
		xmlTbdUnit.setAttribute("ISGP", inTbdUnit.getISOGroup(inContext));
		setPreviousContainerIdEnteredByUser(inChe, inTbdUnit, inContext, xmlTbdUnit);

		if (inVerbose) {
			xmlTbdUnit.setAttribute("GRAD", inTbdUnit.getTbduGradeID());
			xmlTbdUnit.setAttribute("EQFR", "n/a");
			xmlTbdUnit.setAttribute("MATE", "n/a");
			xmlTbdUnit.setAttribute("CSCD", "n/a");
			xmlTbdUnit.setAttribute("MGWT", Long.toString(inTbdUnit.getWeight()));
			xmlTbdUnit.setAttribute("TWGT", "n/a");
			xmlTbdUnit.setAttribute("MFRD", "n/a");
			xmlTbdUnit.setAttribute("CCON",  inTbdUnit.getCondition());
			xmlTbdUnit.setAttribute("TBDR", inTbdUnit.getTbduSerialRanges());
			xmlTbdUnit.setAttribute("TBRS", "I");
			xmlTbdUnit.setAttribute("RMRK", inTbdUnit.getRemarks());

			if (inWorkInstruction != null) {
				addJPOS(inChe, inWorkInstruction, null, xmlTbdUnit, inContext);
			}
		}

		return xmlTbdUnit;
	}

	/**
	 * Echoes a container id the user entered earlier for this TBD unit. The TBDUNIT_CONTAINER_MAP
	 * state-request attribute holds a (TbdUnit, Container) pair, and "ContainerID" is written only
	 * when the stored unit matches by key and the container is present.
	 */
	private void setPreviousContainerIdEnteredByUser(final Che inChe, final TbdUnit inTbdUnit, final IEcn4Context inContext, final Element inXmlTbdUnit) {
		final DoubleValue<TbdUnit, Container> tbdunitContainerMap = (DoubleValue<TbdUnit, Container>)XmlRdtHelper.getStateRequestAttribute(inChe.getNaturalKey(), StateRequestAttributeKey.TBDUNIT_CONTAINER_MAP, inContext);
		if ( tbdunitContainerMap != null) {
			TbdUnit tbdUnit = tbdunitContainerMap.getFirst();
			Container container = tbdunitContainerMap.getSecond();
			if (tbdUnit != null && tbdUnit.equalsByKey(inTbdUnit) && container != null ) {
				inXmlTbdUnit.setAttribute("ContainerID", container.getEquipmentId());
			}
		}
	}

	/**
	 * Chooses the message shown on the terminal. The CHE error state comes first, then a pending
	 * user message, which is cleared as soon as it is read so it is shown only once. If neither is
	 * present, an empty error is used. msgID is the error id and the element text its description.
	 */
	@NotNull
	Element createDisplay(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
		XmlRdtError error = XmlRdtHelper.getErrorState(inChe.getNaturalKey(), inContext);
		if (error == null) {
			error = XmlRdtHelper.getUserMessage(inChe.getNaturalKey(), inContext);
			if (error != null) {
				XmlRdtHelper.clearUserMessage(inChe.getNaturalKey(), inContext);
			} else {
				error = XmlRdtError.createEmpty();
			}
		}
		Element displayMsg = new Element("displayMsg");
		displayMsg.setAttribute("msgID", String.valueOf(error.getId()));
		displayMsg.setText(error.getDescription());
		return displayMsg;
	}
	
	protected void appendCheToMessage(@NotNull Element inXmlChe, @NotNull Element inXmlMessage) {
		inXmlMessage.addContent(inXmlChe);
	}
	
	protected void appendPoolToChe(@NotNull Element inXmlPool, @NotNull Element inXmlChe) {
		inXmlChe.addContent(inXmlPool);
	}
	
	protected void appendJobListToChe(@NotNull Element inXmlJoblist, @NotNull Element inXmlChe) {
		inXmlChe.addContent(inXmlJoblist);
	}
	
	/**
	 * Null jobs, such as those createJob returns for units without a container or TBD unit, are
	 * skipped, so callers can append results without checking.
	 */
	protected void appendJobToJobList(@Nullable Element inXmlJob, @NotNull Element inXmlJoblist) {
		if (inXmlJob != null) {
			inXmlJoblist.addContent(inXmlJob);
		}
	}
	
	protected void appendUnitToJob(@NotNull Element inXmlUnit, @NotNull Element inXmlJob) {
		inXmlJob.addContent(inXmlUnit);

	}
	
	protected void appendWorkAssignmentToChe(@NotNull Element inXmlWork, @NotNull Element inXmlChe) {
		inXmlChe.addContent(inXmlWork);
	}
	
	protected void appendJobToWorkAssignment(@Nullable Element inXmlJob, @NotNull Element inWorkAssignment) {
		if (inXmlJob != null) {
			inWorkAssignment.addContent(inXmlJob);
		}
	}
	
	protected void appendContainerToChe(@NotNull Element inXmlContainer, @NotNull Element inXmlChe) {
		inXmlChe.addContent(inXmlContainer);
	}
	
	void appendDisplayToChe(@NotNull Element inDisplayMsg, @NotNull Element inXmlChe) {
		inXmlChe.addContent(inDisplayMsg);
	}
	
	/**
	 * The message element becomes the root of a new JDOM Document, so it must not already have a
	 * parent; JDOM rejects an element that is attached elsewhere.
	 */
	void setMessageResult(@NotNull Element inXmlMessage, @NotNull ActionResult<Document> inResult) {
		Document document = new Document(inXmlMessage);
		inResult.setResultValue(document);
	}

    /**
     * Delegates to the PositionOnEquipmentHelper chosen for the position type, which fills the
     * container-on-truck details.
     */
    protected void processContainerPositionOnTruck(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull IEcn4Context inContext){
            setContainerPosition(inWorkInstruction, inXmlPosition, inPositionFormatType);
	}

    protected void processContainerPositionFromDecoupledChassis(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, @NotNull IEcn4Context inContext) {
    }

    /**
     * For a rail discharge whose area is a rail area, fills the container's slot on a decoupled
     * chassis. A null move kind is not rejected by the first check, so it also proceeds when the
     * area is a rail area.
     */
    protected void processContainerPositionToDecoupledChassis(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull Element inXmlPosition, AreaType inAreaType, @NotNull IEcn4Context inContext) {
        if (inWorkInstruction.getMoveKindEnum() != null && !WorkInstructionMoveKind.RDSC.equals(inWorkInstruction.getMoveKindEnum())){
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("No action. >%s< is not a rail discharge", inWorkInstruction.toLogString()));
            }
            return;
        }
        if (inAreaType != null && ALL_RAIL_AREAS.contains(inAreaType)){
            setContainerPositionSlotOnDecoupledChassis(inWorkInstruction, inXmlPosition, inPositionFormatType, inContext);
            return;
        }
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug(String.format("No action. >%s< is not a rail location.", inWorkInstruction.getLocSlot()));
        }
    }

    /**
     * Chooses the container's slot on the carriage. A positive slot already present on the
     * position, as reported by the helper, is reused. Otherwise the candidates for the container
     * length are tried in TRK_SSQ order, and the first one that isPositionOnCarriageAvailable
     * accepts is written. TRK_SSQ defaults to 0 when unset, and if no candidate is free nothing is
     * written.
     */
    private void setContainerPositionSlotOnDecoupledChassis(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition, @NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull IEcn4Context inContext) {
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
        Integer trkSSQInt = sharedParameterHandler.getEcParameter(EcParameter.TRK_SSQ);
        int trkSSQ =  trkSSQInt != null ? trkSSQInt : 0;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Calculating truckPosOnSlot for >%s<. TRKSSQ = >%s<", inWorkInstruction.toLogString(), trkSSQ));
        }
        final Container container = inWorkInstruction.getContainer();
        if (container == null){
            LOGGER.error(String.format("Container not found for >%s<", inWorkInstruction.toLogString()));
            return;
        }
        // Only values greater than zero count as an existing slot, so 0 is treated as none.
        long existingPOSC = getExistingContainerPositionOnCarriage(inWorkInstruction, inXmlPosition, inPositionFormatType);
        if (existingPOSC > 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Existing slot position >%s< found for container %s", existingPOSC, container.getEquipmentId()));
            }
            PositionOnEquipmentHelper.setContainerPositionOnEquipment(existingPOSC, inXmlPosition);
            return;
        }

        EquipBasicLengthEnum containerLength = container.getNominalLength(inContext).getBasicLength();

        List<String> positionOnCarriageValues = getPositionOnCarriageValues(containerLength, trkSSQ);

        // Blank candidates are skipped with an error. For a 20 ft box with TRK_SSQ 0 the order
        // tried is "1" then "3"; for a 40 ft box only "2" is tried.
        for(String positionOnCarriage: positionOnCarriageValues) {
            if (StringUtils.isBlank(positionOnCarriage)) {
                LOGGER.error("Position on carriage value not found.");
                continue;
            }

            if (!isPositionOnCarriageAvailable(inWorkInstruction, positionOnCarriage, inContext)) {
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Slot >%s< in position >%s< not available for container >%s<.", positionOnCarriage, inWorkInstruction.getLocSlot(), container.getEquipmentId()));
                continue;
            }

            PositionOnEquipmentHelper.setContainerPositionOnEquipment(Long.parseLong(positionOnCarriage), inXmlPosition);

            return;
        }
    }

    /**
     * A slot is free when no laden container in the transfer zone of this container's position
     * already uses it. A 40 ft container then always qualifies. For shorter containers the plans
     * to the same loc slot are paired up in estimated move time order: the first of each pair
     * takes any free slot, and the second must take the pair slot.
     */
    private boolean isPositionOnCarriageAvailable(@NotNull WorkInstruction inWorkInstruction, String inPositionOnCarriage, @NotNull IEcn4Context inContext) {
        if (StringUtils.isBlank(inWorkInstruction.getLocSlot())){
            LOGGER.warn(String.format("Could not find a position for >%s<", inWorkInstruction.toLogString()));
            return false;
        }

        Container container = inWorkInstruction.getContainer();

        if (container == null) {
            LOGGER.warn(String.format("Could not find a container for >%s<", inWorkInstruction.toLogString()));
            return false;
        }
        Long positionKey = container.getContainerPosition().getKey();
        List<Container> ladenContainers = ContainerHandler.getLadenContainersFromTransferZone(positionKey, inContext);

        // Slots are compared as strings, so a container's position on carriage of 3 matches the
        // candidate "3".
        for (Container aLadenContainer : ladenContainers) {
            if (aLadenContainer != null && String.valueOf(aLadenContainer.getPosOnCarriage()).equals(inPositionOnCarriage)){
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Found container %s in position >%s< on carriage", aLadenContainer.getEquipmentId(), inPositionOnCarriage));
                return false;
            }
        }
        if (inWorkInstruction.getContainer() == null){
            LOGGER.warn(String.format("Could not find container for >%s<", inWorkInstruction.toLogString()));
            return false;
        }

        // A 40 ft container takes the whole carriage, so no pairing rule applies once the slot is
        // free.
        if (EquipBasicLengthEnum.BASIC40.equals(inWorkInstruction.getContainer().getNominalLength(inContext).getBasicLength()) ){
            return true;
        }
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        Optional<List<WorkInstruction>> plansToChassisLocation = workInstructionHandler.getWorkInstructionsForGivenPlannedLocation(inWorkInstruction.getLocSlot());
        if (!plansToChassisLocation.isPresent()) {
            LOGGER.warn(String.format("Could not find any plans to location >%s<", inWorkInstruction.getLocSlot()));
            return false;
        }
        // The plan list is sorted in place by estimated move time before pairing, so the pairing
        // follows that order.
        Collections.sort(plansToChassisLocation.get(), WorkInstructionComparators.COMPARE_BY_EST_MOVE_TIME);

        int index = 0;
        SharedParameterHandler sharedParameterHandler =  new SharedParameterHandler(inContext);
        Integer trkSSQInt = sharedParameterHandler.getEcParameter(EcParameter.TRK_SSQ);
        boolean defaultTRKSSQ = trkSSQInt == null || trkSSQInt == 0;
        for (WorkInstruction planToChassisLocation : plansToChassisLocation.get()) {
            // Even indexes are first in a pair and odd indexes second. With plans [P0, P1, P2] and
            // this plan at P1, only the AFT slot is accepted when TRK_SSQ is unset or 0, and only
            // the FWD slot otherwise. A plan not in the list is reported unavailable.
            boolean isSecondInPair = (index % 2) > 0;
            index ++;

            if (!inWorkInstruction.equalsByKey(planToChassisLocation)) {
                continue;
            }

            if (!isSecondInPair) {
                return true;
            }

            String secondPosOnCarriage =  String.valueOf((defaultTRKSSQ ? XmlRdtJposType.AFT : XmlRdtJposType.FWD).getLocSlotOnCarriage());
            return inPositionOnCarriage.equals(secondPosOnCarriage);

        }

        LOGGER.warn(String.format("Could not determine availability of position >%s< slot >%s< for >%s<", inWorkInstruction.getLocSlot(), inPositionOnCarriage, inWorkInstruction.toLogString()));
        return false;
    }


    /**
     * Candidate carriage slots by container length: BASIC20 gives "1" then "3", reversed to "3"
     * then "1" when the TRK_SSQ value is non-zero; BASIC40 gives only "2"; any other length gives
     * an empty list, so no slot is chosen.
     */
    public List<String> getPositionOnCarriageValues(EquipBasicLengthEnum inContainerLength, int inTrkSSQ) {
        if (inContainerLength.equals(EquipBasicLengthEnum.BASIC20)) {
            //  if trkSSQ=0, just position 1 and 3 and position 1 will be the first. reverse sort 1 with 3 otherwise
            List<String> twentyFeetPosition = Arrays.asList("1", "3");
            if (inTrkSSQ != 0) {
                Collections.sort(twentyFeetPosition, Collections.reverseOrder());
            }
            return twentyFeetPosition;
        } else if (inContainerLength.equals(EquipBasicLengthEnum.BASIC40)) {
            List<String> fortyFeetPosition = Arrays.asList("2");
            return fortyFeetPosition;
        }
        return Collections.emptyList();
    }

    /**
     * The helper implementation is chosen by position type, so from and to positions can fill the
     * truck position details differently.
     */
    public void setContainerPosition(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition, @NotNull XmlRdtPositionFormatType inPositionFormatType) {
        PositionOnEquipmentHelper positionOnEquipmentHelper = PositionOnEquipmentHelper.getPositionOnEquipmentHelperFromFactory(inPositionFormatType);
        positionOnEquipmentHelper.processContainerPositionOnEquipment(inWorkInstruction, inXmlPosition);
    }

    /**
     * Asks the helper for the position type what slot on equipment is already recorded;
     * setContainerPositionSlotOnDecoupledChassis reads only values greater than zero as present.
     */
    public long getExistingContainerPositionOnCarriage(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition, @NotNull XmlRdtPositionFormatType inPositionFormatType) {
        PositionOnEquipmentHelper positionOnEquipmentHelper = PositionOnEquipmentHelper.getPositionOnEquipmentHelperFromFactory(inPositionFormatType);
        return positionOnEquipmentHelper.getExistingContainerPositionOnEquipment(inWorkInstruction, inXmlPosition);
    }

    /**
     * Joins the range strings of every zone registered for this CHE id, separated by ", ", in the
     * order the zone mapper returns them. For example, zones giving "A01-A05" and "B01" produce
     * "A01-A05, B01". With no matching zone the result is null, so createChe leaves out the range
     * attribute.
     */
    @Nullable
	String createCheRangeString(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
		final ICheZoneMapper cheZoneMapper = inContext.getCheZoneMapper();
		final StringBuilder cheRange = new StringBuilder();
		String commaDelim = "";
		for (CheZone cheZone : cheZoneMapper.getAll()) {
			if (cheZone.getCheId().equals(inChe.getCheId())) {
				cheRange.append(commaDelim);
				cheRange.append(cheZone.generateCheRangeString(inContext));
				if (commaDelim.isEmpty()) {
					commaDelim = ", ";
				}

			}
		}
		String range = cheRange.length() == 0 ? null : cheRange.toString();
		return range;
	}


}
