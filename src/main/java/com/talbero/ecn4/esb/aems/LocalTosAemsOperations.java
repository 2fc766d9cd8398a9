/*
 * Serves the TosAemsOperations and ICheOperations calls from memory, keeping ASC statuses, module
 * area statuses, a position-to-container stack and per-job order progress in maps guarded by four
 * locks. ascOrder queues a job at DrivingToPick; each later getOrderStatus poll reports the queued
 * status and queues its successor from ORDER_STATUSES, moving the ASC to the order's pick or
 * deposit position and, on Finished, moving the container in the stack. ASCs and modules are
 * seeded from constructor strings or through setAscStatus and setModuleStatus, and
 * setExceptionalStateTransition forces a job into another status on one chosen poll. Status reads
 * first sleep for configured delays, most stored and returned objects are copies, and several
 * operations only throw IllegalStateException.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import net.jcip.annotations.GuardedBy;

import nl.obbedor.aems.TosAemsOperations;
import nl.obbedor.aems.types.Wstype_Area;
import nl.obbedor.aems.types.Wstype_AscStatus;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_DetectedDevice;
import nl.obbedor.aems.types.Wstype_Device;
import nl.obbedor.aems.types.Wstype_DrivingTimeResult;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_ModuleStatus;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_OrderProgress;
import nl.obbedor.aems.types.Wstype_OrderSequenceData;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEAreaType;
import nl.obbedor.aems.types.Wstype_TEAscInstruction;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TEDeviceType;
import nl.obbedor.aems.types.Wstype_TEJobQueueInstruction;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;
import nl.obbedor.aems.types.Wstype_VersionInfoResult;
import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ModuleStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_RccDeskStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fake implementation of AEMS. this implementation is made for controlling errors and real occurrence return by AEMS.
 *
 */
@SuppressWarnings("LoopStatementThatDoesntLoop")
public class LocalTosAemsOperations implements ICheOperations, TosAemsOperations {

	/**
	 * Delay passed to CacheHelper.sleepMillis at the start of both getAscStatus and
	 * getModuleStatus; the no-argument constructor sets it to zero.
	 */
	private final int _ascStatusSleepInMillis;
	/**
	 * Delay passed to CacheHelper.sleepMillis at the start of every getOrderStatus call, before
	 * any lock is taken.
	 */
	private final int _orderStatusSleepInMillis;
	/**
	 * When null, both yard-model lookups in position validation are skipped, leaving only the
	 * length limits and the L, M or W first letter.
	 */
	@Nullable
	private final IXpsYardModel _yardModel;

    /**
     * Zero delays, no ASCs, no modules and no yard model, so getAscStatus and getModuleStatus
     * fault for every id until setAscStatus or setModuleStatus is called.
     */
    public LocalTosAemsOperations() {
        this(0, 0, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    /**
     * Without a yard model, positions are checked only for length and first letter.
     */
    public LocalTosAemsOperations(final int inAscStatusSleep, final int inOrderStatusSleep, @NotNull final List<String> inInitialCheList, @NotNull final List<String> inInitialModuleStatusList) {
        this(inAscStatusSleep, inOrderStatusSleep, inInitialCheList, inInitialModuleStatusList, null);
    }

    /**
     * Constructor & Initializer
     * @param inAscStatusSleep                      Number of milliseconds used by the CHE during movements
     * @param inOrderStatusSleep                    Number of milliseconds used by orders depending of the transition
     * @param inInitialCheList                      First CHE list used to initialise the structure
     * @param inInitialModuleStatusList             First Module list used to initialise the structure
     * @param inYardModel                           Space Model  of the yard
     */
	public LocalTosAemsOperations(final int inAscStatusSleep, final int inOrderStatusSleep, @NotNull final List<String> inInitialCheList, @NotNull final List<String> inInitialModuleStatusList, @Nullable final IXpsYardModel inYardModel)
    {
        // Instance field initialisers run right after super(), so the guarded maps already exist
        // when the loops below call setAscStatus and setModuleStatus.
        super();
        _ascStatusSleepInMillis = inAscStatusSleep;
        _orderStatusSleepInMillis = inOrderStatusSleep;
        for (String initialChe : inInitialCheList) {
            // Each entry is a bare ASC name, or a name followed by "(assignable-OP-CRANE-TECH)" or
            // "(not assignable-OP-CRANE-TECH)", where the three parts are values of the
            // operational, crane and technical status enums in that order; any other text aborts
            // construction with IllegalArgumentException.
            Matcher matcher = PATTERN_INITIAL_CHE.matcher(initialChe);
            if (!matcher.matches()) {
                String errorMsg = String.format("%s doesn't match %s", initialChe, PATTERN_INITIAL_CHE);
                LOGGER.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
            String cheName = matcher.group(1);
            // Group 2 is absent for a bare name, so such an entry is seeded as not assignable,
            // with all three statuses Undefined.
            boolean assignable = "assignable".equals(matcher.group(2));
            Wstype_TEAscOperationalStatus opStatus = matcher.group(3) == null ? Wstype_TEAscOperationalStatus.Undefined : Wstype_TEAscOperationalStatus.fromValue(matcher.group(3));
            Wstype_TECraneStatus craneStatus = matcher.group(4) == null ? Wstype_TECraneStatus.Undefined : Wstype_TECraneStatus.fromValue(matcher.group(4));
            Wstype_TETechnicalStatus technicalStatus = matcher.group(5) == null ? Wstype_TETechnicalStatus.Undefined : Wstype_TETechnicalStatus.fromValue(matcher.group(5));
            // Regex groups 3, 4 and 5 hold operational, crane and technical status, while
            // setAscStatus takes technical before crane, hence the order of the arguments. Each
            // call bumps that ASC's version, so a name listed twice ends at version 2 with the
            // later entry's values.
            this.setAscStatus(cheName, assignable, opStatus, technicalStatus, craneStatus);
        }
        for (String initialModule : inInitialModuleStatusList) {
            // Each entry is a module id, optionally followed by parenthesised areas separated by
            // single spaces, each area matching PATTERN_AREA; a mismatch aborts construction with
            // IllegalArgumentException.
            Matcher moduleMatcher = PATTERN_INITIAL_MODULE.matcher(initialModule);
            if (!moduleMatcher.matches()) {
                String errorMsg = String.format("%s doesn't match %s", initialModule, PATTERN_INITIAL_MODULE);
                LOGGER.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
            String moduleId = moduleMatcher.group(1);
            List<String> argList = new ArrayList<>();
            String areas = moduleMatcher.group(2);
            // A bare module id leaves the list empty and stores a module with zero areas, which
            // getModuleStatus then returns instead of faulting.
            if (areas != null) {
                Matcher areaMatcher = PATTERN_AREA.matcher(areas);
                // Each area match contributes its four groups in order (area type, min position,
                // max position, space-separated device types), which is the layout
                // createModuleAreaStatus consumes.
                while (areaMatcher.find()) {
                    for (int i = 1; i <= areaMatcher.groupCount(); i++) {
                        argList.add(areaMatcher.group(i));
                    }
                }
            }
            Wstype_ModuleAreaStatus[] moduleAreaStatus = createModuleAreaStatus(argList);
            this.setModuleStatus(moduleId, moduleAreaStatus);
        }
		// Assigned after seeding; neither setAscStatus nor setModuleStatus reads it.
		_yardModel = inYardModel;
    }


	//region Inherited from ICheOperations
	@Override
	public AppSettings getSettings()
	{
		// No settings are held, so callers always get null.
		return null;
	}
	//endregion Inherited from ICheOperations

    /**
	 * Create the Module Areas Status List from the parameters list
	 * @param inParameters  Parameters list in order to built the Area Status
	 * @return Array of Module Areas
	 */
	public static Wstype_ModuleAreaStatus[] createModuleAreaStatus(@NotNull final List<String> inParameters)
    {
        // Reads the list in groups of four; its length must be a multiple of four, otherwise a get
        // past the end throws IndexOutOfBoundsException. Example: eight entries give two areas
        // with ids "0" and "1".
        List<Wstype_ModuleAreaStatus> moduleAreaStatuses = new ArrayList<>();
        int i = 0;
        while (i < inParameters.size())
        {
            Wstype_TEAreaType areaType = Wstype_TEAreaType.fromString(inParameters.get(i++));
            Wstype_Area areas = new Wstype_Area(areaType, inParameters.get(i++), inParameters.get(i++));
            List<Wstype_TEDeviceType> deviceTypes = new ArrayList<>();
            // Trimmed so a blank entry yields an empty device-type array rather than one empty
            // token from split.
            String devTypesParam = inParameters.get(i++).trim();
            String[] devTypes = !devTypesParam.isEmpty() ? devTypesParam.split("\\s+") : new String[0];
            for (String devType : devTypes)
            {
                deviceTypes.add(Wstype_TEDeviceType.fromString(devType));
            }
            // The area id is the running index of this area; occupied devices and last detected
            // device are left null.
            Wstype_ModuleAreaStatus moduleAreaStatus = new Wstype_ModuleAreaStatus(String.valueOf(moduleAreaStatuses.size()),areas, null, deviceTypes.toArray(new Wstype_TEDeviceType[deviceTypes.size()]), null);
            moduleAreaStatuses.add(moduleAreaStatus);
        }
        return moduleAreaStatuses.toArray(new Wstype_ModuleAreaStatus[moduleAreaStatuses.size()]);
    }

	//region Inherited from TosAemsOperations
	@Override
	public void getAscStatus(final long inSequence, final int inTimeout, final String inAscId, final LongHolder inOutNextSequence, final Wstype_AscStatusHolder inOutStatus) throws RemoteException {
		// The sleep runs outside the lock so one caller's delay does not hold up others.
		CacheHelper.sleepMillis(_ascStatusSleepInMillis);
		Wstype_AscStatus ascStatus;
		Long version;
		// Status and version are read under one lock so they come from the same update.
		synchronized (_ascStatus) {
			ascStatus = _ascStatus.get(inAscId);
			if (ascStatus == null) {
				throw new AxisFault(String.format("unknown resource : ascid=%s", inAscId));
			}
			version = _ascStatusVersion.get(inAscId);
		}
		// Example: after one setAscStatus the version is 1; a caller passing 0 receives the status
		// and next sequence 1, while a caller passing 1 gets 1 back and an untouched status
		// holder, meaning nothing changed since its last read.
		if (Long.valueOf(inSequence).equals(version)) {
			inOutNextSequence.value = version;
			return;
		}
		inOutNextSequence.value = (version == null) ? 1 : version;
		// A new object with a cloned Calendar is returned, so the caller cannot alter the stored
		// status.
		inOutStatus.value = new Wstype_AscStatus((Calendar) ascStatus.getTime().clone(), ascStatus.getAscid(), ascStatus.getJobId(), ascStatus.getPosition(), ascStatus.isAssignable(), ascStatus.getOperationalStatus(), ascStatus.getTechnicalStatus(), ascStatus.getCraneStatus(), ascStatus.getSpreader());

	}

	@Override
	public void getOrderStatus(final long inSequence, final int inTimeout, final String inJobId, final LongHolder inOutNextSequence, final Wstype_OrderProgressHolder inOutStatus)
	{
		// Each poll hands out the queued progress of the job and queues the next one, so a job
		// advances exactly one status per call.
		CacheHelper.sleepMillis(_orderStatusSleepInMillis);
		// Echoed unchanged when nothing is queued for the job, and incremented by one below when a
		// status is returned.
		inOutNextSequence.value = inSequence;
		synchronized (_orderInProgress) {
			// Removing, not reading, means the caller receives the stored instance itself; the
			// successor is queued later as a new object.
			inOutStatus.value = _orderInProgress.remove(inJobId);
			if (inOutStatus.value == null) {
				return;
			}
			inOutNextSequence.value++;
			String ascid = inOutStatus.value.getAscid();
			// The key pairs the ASC with the status about to be reported, which is the trigger
			// status passed to setExceptionalStateTransition.
			String ascAndOrderId = makeAscAndOrderStatusId(ascid, inOutStatus.value.getOrderStatus());
			if (_exceptionalStateTransition.containsKey(ascAndOrderId)) {
				// Removed on use, so each forced transition fires only once.
				QuadrupleValue<Wstype_TEOrderStatus,String, Integer,String> exceptionalState = _exceptionalStateTransition.remove(ascAndOrderId);
				Wstype_TEOrderStatus nextStatus = exceptionalState.getFirst();
				assert nextStatus != null;
				// Example: setExceptionalStateTransition("ASC1", Picking, Aborted, null, 7,
				// "info") makes the poll that would report Picking for ASC1 report Aborted with
				// code 7 and info "info"; a null code stored here would become 0.
				int orderCode =(exceptionalState.getThird() != null) ? exceptionalState.getThird() : 0;
				String orderInfo = exceptionalState.getForth();
				inOutStatus.value = createOrderprogress(inOutStatus.value.getJobId(), ascid, nextStatus, orderCode, orderInfo);
				if (Wstype_TEOrderStatus.Aborted.equals(nextStatus)) {
					// An abort takes the ASC out of service (not assignable, Offline, Red1, Idle);
					// setAscStatus replaces the whole status, clearing its position, and bumps its
					// version.
					this.setAscStatus(ascid, false, Wstype_TEAscOperationalStatus.Offline, Wstype_TETechnicalStatus.Red1, Wstype_TECraneStatus.Idle);
				}
				// With a null end position, moveContainer returns true without touching the stack,
				// so the reported container position and the ASC position are both set to null.
				String endPosition = exceptionalState.getSecond();
				// This assumes an order is stored for the job; ascOrder stores one per job id.
				Wstype_Order order = _ascOrders.get(inJobId);
				if (moveContainer(order.getContainer(), endPosition)) {
					inOutStatus.value.setContainerPosition(endPosition);
					this.setAscPosition(ascid, endPosition);
				}
				else
				{
					// When the end slot holds a different container, the forced status is
					// overridden by Rejected with this mismatch text.
					inOutStatus.value.setOrderStatusInfo("ascTransportOrder TEAscTransportOrderResponseCode.ContainerMismatchWithDatabase");
					inOutStatus.value.setOrderStatus(Wstype_TEOrderStatus.Rejected);
				}
			}
			// Time and ETA are both stamped with the moment of this poll.
			inOutStatus.value.setTime(Calendar.getInstance());
			inOutStatus.value.setEta(inOutStatus.value.getTime());
			// Only on Finished does the container move in the stack, to the order's deposit
			// position; the order leaves _ascOrders here, so later position guesses for this job
			// find no order.
			if (Wstype_TEOrderStatus.Finished.equals(inOutStatus.value.getOrderStatus())) {
				Wstype_Order order = _ascOrders.remove(inJobId);
				if (!moveContainer(order.getContainer(), order.getDepositPosition())) {
					inOutStatus.value.setOrderStatusInfo("ascTransportOrder TEAscTransportOrderResponseCode.ContainerMismatchWithDatabase");
					inOutStatus.value.setOrderStatus(Wstype_TEOrderStatus.Rejected);
				}
			}
			// Finished maps to null and statuses missing from the table also give null, so the job
			// is not queued again and later polls return a null status. Aborted, Error and
			// Rejected map to themselves, so they are reported on every later poll; a Rejected set
			// just above is queued again this way.
			Wstype_TEOrderStatus nextStatus = ORDER_STATUSES.get(inOutStatus.value.getOrderStatus());
			if (nextStatus == null) {
				return;
			}
			Wstype_OrderProgress orderProgress = createOrderprogress(inOutStatus.value.getJobId(), ascid, nextStatus, 0, null);
			_orderInProgress.put(inJobId, orderProgress);
			// The ASC is moved for the status that will be reported next, not the one just
			// returned; statuses outside both sets give null and leave the position as it was.
			String position = guessASCPosition(nextStatus, _ascOrders.get(inJobId));
			if (position != null) {
				this.setAscPosition(ascid, position);
			}
		}
	}

	@Nullable
	private String guessASCPosition(@NotNull final Wstype_TEOrderStatus inNextStatus, @Nullable final Wstype_Order inOrder) {
		// No order means no position, for example once Finished has removed it.
		if (inOrder == null) {
			return null;
		}
		// LoweringToDeposit, Depositing and LiftingAfterDepositing place the ASC at the deposit
		// position; the matching pick statuses place it at the pick position.
		if (DESTINATION_STATUS.contains(inNextStatus)) {
			return inOrder.getDepositPosition();
		}
		if (ORIGIN_STATUS.contains(inNextStatus)) {
			return inOrder.getPickPosition();
		}
		return null;
	}

	private boolean moveContainer(@NotNull final Wstype_ContainerData inContainer, @Nullable final String inEndPosition) {
		// A null end position is treated as success and leaves the stack untouched.
		if(inEndPosition == null) {
			return true;
		}
		// In getOrderStatus this runs with _orderInProgress already held, giving the lock order
		// _orderInProgress then _dbStack; no method here takes them in the opposite order.
		synchronized (_dbStack) {
			Wstype_ContainerData containerAtDestination = _dbStack.get(inEndPosition);
			// A slot holding a container with the same id counts as free, so moving a container
			// onto its current slot succeeds.
			if (containerAtDestination != null && !containerAtDestination.getId().equals(inContainer.getId())) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Can't move container '%s' to '%s', slot occupied by container '%s'", inContainer.getId(),
							inEndPosition, containerAtDestination.getId()));
				}
				return false;
			}
			// The container is taken from its old slot first so it never occupies two positions;
			// if it is not found, this is only logged and the move continues.
			if (null == removeContainerFromStack(inContainer) && LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Can't locate container '%s' in the module", inContainer.getId()));
			}
			// Empty and landside end positions are not recorded, so the container then leaves the
			// stack entirely.
			if(!"".equals(inEndPosition) && !isLandside(inEndPosition)) {
				_dbStack.put(inEndPosition, inContainer);
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Moved container id '%s' to '%s'", inContainer.getId(), ("".equals(inEndPosition) ? "unknown position" : inEndPosition)));
			}
			return true;
		}
	}

	private static boolean isLandside(@NotNull final String inPosition) {
		// A leading "L" marks landside; such positions need only six characters in validation and
		// are never stored by moveContainer.
		return inPosition.startsWith("L");
	}

	@Nullable
	private Wstype_ContainerData removeContainerFromStack(@NotNull final Wstype_ContainerData inContainerInMovement) {
		// Callers must hold the _dbStack lock, as moveContainer and setDbStack do. The set is
		// checked first using its own equality; otherwise the stack is scanned by id and only the
		// first matching slot is cleared.
		if(_unknownPosition.remove(inContainerInMovement)) {
			return inContainerInMovement;
		}
		for (Iterator<Wstype_ContainerData> iterator = _dbStack.values().iterator(); iterator.hasNext();) {
			Wstype_ContainerData container = iterator.next();
			if(container.getId().equals(inContainerInMovement.getId())) {
				iterator.remove();
				return container;
			}
		}
		return null;
	}

	@Override
	public void getRccDeskStatus(final long inSequence, final int inTimeout, final String inDeskId, final LongHolder inOutNextSequence, final Wstype_RccDeskStatusHolder inOutStatus)
	{
		// Not supported: every call throws IllegalStateException wrapping a RemoteException, so
		// callers see a failure instead of a status.
		throw new IllegalStateException("Axis error getting data from AEMS through getRccDeskStatus", new RemoteException("method not active"));
	}

	@Override
	public void getModuleStatus(final long inSequence, final int inTimeout, @NotNull final String inModuleId, @NotNull final LongHolder inOutNextSequence, @NotNull final Wstype_ModuleStatusHolder inOutStatus) throws RemoteException
	{
		// Uses the ASC status delay. The stored array is only read under the lock and copied
		// afterwards; setModuleStatus always swaps in a new array and nothing here changes a
		// stored one.
		CacheHelper.sleepMillis(_ascStatusSleepInMillis);
		Wstype_ModuleAreaStatus[] areaStatuses;
		synchronized (_moduleStatus) {
			areaStatuses = _moduleStatus.get(inModuleId);
		}
		if (areaStatuses == null) {
			throw new AxisFault(String.format("unknown resource : moduleId=%s", inModuleId));
		}
		// Each call returns a fresh timestamp and a deep copy of the areas.
		inOutStatus.value = new Wstype_ModuleStatus(Calendar.getInstance(), inModuleId, cloneModuleAreaStatuses(areaStatuses));
	}

	@Override
	public Wstype_Result ascOrder(final Wstype_Order inOrder)
	{
		synchronized (_orderInProgress) {
			// A job id that still has a queued status is refused with value 4, info code 0 and the
			// job id, and nothing is stored; once a job's status is no longer queued after
			// Finished, the same id can be ordered again.
			if (_orderInProgress.containsKey(inOrder.getJobId())) {
				return new Wstype_Result(4, 0, inOrder.getJobId());
			}
			Wstype_OrderProgress orderProgress = createOrderprogress(inOrder.getJobId(), inOrder.getAscid(),
				Wstype_TEOrderStatus.DrivingToPick, 0, null);
			_orderInProgress.put(inOrder.getJobId(), orderProgress);
			// A copy is stored so later changes to the caller's order cannot alter the pick,
			// deposit or container used while the job advances.
			_ascOrders.put(inOrder.getJobId(), cloneOrder(inOrder));
		}
		return new Wstype_Result();
	}

    @Override
	public Wstype_Result ascOrderUpdate(final Wstype_Order inOrder)
	{
		throw new IllegalStateException("Axis error getting data from AEMS through ascOrderUpdate", new RemoteException("method not active"));
	}

	@Override
	public Wstype_Result ascOrderCancel(final String inJobId)
	{
		throw new IllegalStateException("Axis error getting data from AEMS through ascOrderCancel", new RemoteException("method not active"));
	}

	@Override
	public Wstype_Result setDbStack(@Nullable final String inPosition, @Nullable final Wstype_ContainerData inContainer)
	{
		// A null position is answered with value 3 and info "position", before any other check.
		if (inPosition == null) {
			Wstype_Result result = new Wstype_Result();
			result.setValue(VALUE_CONTAINER_POSITION_INVALID);
			result.setInfo(INFO_CONTAINER_POSITION_INVALID);
			return result;
		}
		Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
		Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
		// Validation fills throwaway holders; only their value, info and info code are copied into
		// the returned result.
		if (this.isPositionInvalid(inPosition, containerDataHolder, resultHolder)) {
			Wstype_Result result = new Wstype_Result();
			result.setValue(resultHolder.value.getValue());
			result.setInfo(resultHolder.value.getInfo());
			result.setInfoCode(resultHolder.value.getInfoCode());
			return result;
		}
		synchronized (_dbStack) {
			// A null container empties the slot, if anything was there.
			if (inContainer == null) {
				_dbStack.remove(inPosition);
			} else if ("DBSTACK=clear".equals(inContainer.getId())) {
				_dbStack.clear();
			} else {
				// Any other slot holding the same container id is cleared first, then a copy
				// replaces whatever occupied this position.
				this.removeContainerFromStack(inContainer);
				Wstype_ContainerData containerData = cloneContainer(inContainer);
				_dbStack.put(inPosition, containerData);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("DbStack at '%s' set to '%s'", inPosition, (inContainer == null) ? "" : inContainer.getId()));
		}
		Wstype_Result result = new Wstype_Result();
		// Value 0 reports success.
		result.setValue(0);
		return result;
	}

	@Override
	public Wstype_Result ascInstruction(final String inAscId, final Wstype_TEAscInstruction inInstruction)
	{
		throw new IllegalStateException("Axis error getting data from AEMS through ascInstruction", new RemoteException("method not active"));
	}

	@Override
	public Wstype_Result jobQueueInstruction(final String inModuleId, final Wstype_TEJobQueueInstruction inInstruction)
	{
		throw new IllegalStateException("Axis error getting data from AEMS through jobQueueInstruction", new RemoteException("method not active"));
	}

	@Override
	public void getDbStack(final String inPosition, final Wstype_ContainerDataHolder inOutContainer, final Wstype_ResultHolder inOutResult)
	{
		// Both holders are required; the position holder checks below write into them.
		if ((inOutContainer == null) || (inOutResult == null)) {
			throw new NullPointerException();
		}
		if (this.isPositionInvalid(inPosition, inOutContainer, inOutResult)) {
			return;
		}
        Wstype_ContainerData containerData;
        synchronized (_dbStack) {
			// An empty slot yields a null container with success value 0, not an error.
			containerData = _dbStack.get(inPosition);
		}
		inOutContainer.value = cloneContainer(containerData);
		inOutResult.value = new Wstype_Result();
		inOutResult.value.setValue(0);
	}

	@Override
	public void getDbContainer(@Nullable String inContainerId, final StringHolder inOutPosition, final Wstype_ContainerDataHolder inOutContainer, final Wstype_ResultHolder inOutResult) {
		// A null id is answered with value 3 and info "containerId" before the holders are
		// checked.
		if(inContainerId == null) {
			inOutResult.value = new Wstype_Result();
			inOutResult.value.setValue(VALUE_CONTAINER_ID_INVALID);
			inOutResult.value.setInfo(INFO_CONTAINER_ID_INVALID);
			return;
		}
		if ((inOutPosition == null) || (inOutContainer == null) || (inOutResult == null)) {
			throw new NullPointerException();
		}
		synchronized (_dbStack) {
			// Linear scan under the lock; the first position whose container id matches wins.
			for (String position : _dbStack.keySet()) {
				Wstype_ContainerData containerData = _dbStack.get(position);
				String id = containerData.getId();
				if (StringUtils.equals(id, inContainerId)) {
					inOutContainer.value = cloneContainer(containerData);
					inOutPosition.value = position;
					inOutResult.value = new Wstype_Result();
					inOutResult.value.setValue(0);
					return;
				}
			}
		}
		inOutResult.value = new Wstype_Result();
		inOutResult.value.setValue(VALUE_NO_CONTAINER_FOUND_WITH_ID);
		// Example: an unknown id "C1" gives value 5 and info "containerid=C1".
		inOutResult.value.setInfo(INFO_NO_CONTAINER_FOUND_WITH_ID + inContainerId);
	}

	@Override
	public Wstype_DrivingTimeResult getDrivingTime(final String inStartPosition, final Wstype_Order inOrder) throws RemoteException {
		// Driving times are not simulated; the call fails like the other inactive operations.
		throw new IllegalStateException("Axis error getting data from AEMS through getDrivingTime", new RemoteException("method not active"));
	}

	@Override
	public long ping(final long inData) throws RemoteException {
		// Returns its argument unchanged, so a round trip always succeeds.
		return inData;
	}

	@Override
	public Wstype_VersionInfoResult getVersionInfo() throws RemoteException
	{
		// Fixed version and environment texts identify this in-memory service.
		Wstype_VersionInfoResult versionInfoResult = new Wstype_VersionInfoResult();
		versionInfoResult.setVersion(AEMS_VERSION);
		versionInfoResult.setEnvironment(AEMS_ENVIRONMENT);
		return versionInfoResult;
	}
	//endregion Inherited from TosAemsOperations

	private boolean isPositionInvalid(@Nullable final String inPosition, @NotNull final Wstype_ContainerDataHolder inOutContainer, @NotNull final Wstype_ResultHolder inOutResult)
    {
        // Checks run in a fixed order and the first failure wins; each failure clears the
        // container holder and fills a new result. Null gives value 3, while format and size
        // errors share value 2, so only the info text tells them apart.
        if (inPosition == null)
        {
            inOutContainer.value = null;
            inOutResult.value = new Wstype_Result();
            inOutResult.value.setValue(VALUE_CONTAINER_POSITION_INVALID);
            inOutResult.value.setInfo(INFO_CONTAINER_POSITION_INVALID);
            return true;
        }

		//  Verify the format of all element one by one from a "block" position to a "standard" position
	    StringBuffer infoHolderForWrongFirstElement = new StringBuffer();
	    // Inputs shorter than three characters are passed whole; the yard-model lookup only acts
	    // on three or more.
	    String blockPosition = inPosition.length() >= 3 ? inPosition.substring(0, 3) : inPosition;
		if(firstElementOfPositionHasWrongFormat(blockPosition, infoHolderForWrongFirstElement))
		{
			inOutContainer.value = null;
			inOutResult.value = new Wstype_Result();
			inOutResult.value.setValue(VALUE_INVALID_POSITION_FORMAT);
			inOutResult.value.setInfo(infoHolderForWrongFirstElement.toString());
			return true;
		}

	// The length cap is tested before the prefix and row checks, so an eight-character input
	// reports a size error whatever it contains.
	if (positionIsTooLong(inPosition)) {
            inOutContainer.value = null;
            inOutResult.value = new Wstype_Result();
            inOutResult.value.setValue(VALUE_INVALID_POSITION_SIZE);
            inOutResult.value.setInfo(inPosition + INFO_INVALID_POSITION_SIZE);
            return true;
        }

        // The position must start with L, M or W.
        if (positionIsNotInBlock(inPosition)) {
            inOutContainer.value = null;
            inOutResult.value = new Wstype_Result();
            inOutResult.value.setValue(VALUE_INVALID_POSITION_FORMAT);
            inOutResult.value.setInfo(inPosition + INFO_INVALID_POSITION_TYPE);
            return true;
        }

	    StringBuffer infoHolderForWrongOtherElements = new StringBuffer();
		// With a yard model, the first six characters must name a known bin and the seventh must
		// be upper case; shorter inputs skip those parts.
		if (otherElementsOfPositionHaveWrongFormat(inPosition, infoHolderForWrongOtherElements))
		{
			inOutContainer.value = null;
			inOutResult.value = new Wstype_Result();
			inOutResult.value.setValue(VALUE_INVALID_POSITION_FORMAT);
			inOutResult.value.setInfo(infoHolderForWrongOtherElements.toString());
			return true;
		}

		// Example without a yard model: "W12" passes the length cap and the prefix test, then
		// fails here because 3 is below 7, giving info "W12, invalid size"; a position starting
		// with L needs only six characters.
		if (positionIsTooShort(inPosition)) {
            inOutContainer.value = null;
            inOutResult.value = new Wstype_Result();
            inOutResult.value.setValue(VALUE_INVALID_POSITION_SIZE);
            inOutResult.value.setInfo(inPosition + INFO_INVALID_POSITION_SIZE);
            return true;
        }
        return false;
    }

    private boolean positionIsTooLong(@NotNull final String inPosition) {
        return inPosition.length() > 7;
    }

    private boolean positionIsTooShort(@NotNull final String inPosition) {
        // Combined with the cap of seven, landside positions may be six or seven characters long
        // and all others exactly seven.
        int minLength = isLandside(inPosition) ? 6 : 7;
        return inPosition.length() < minLength;
    }

    private boolean positionIsNotInBlock(@NotNull final String inPosition) {
        return !BLOCK_POSITION.matcher(inPosition).matches();
    }

	private boolean firstElementOfPositionHasWrongFormat(@NotNull final String inBlockPosition, @NotNull final StringBuffer inOutInfoHolder) {
		if (_yardModel != null) {
			// Guards the substring; shorter inputs are left to the later size checks.
			if (inBlockPosition.length() > 2) {
				if (_yardModel.getBin(inBlockPosition.substring(0, 3)) == null) {
					inOutInfoHolder.append(inBlockPosition).append(INFO_INVALID_TYPE);
					return true;
				}
			}
		}
		return false;
	}

	private boolean otherElementsOfPositionHaveWrongFormat(@NotNull final String inPosition, @NotNull final StringBuffer inOutInfoHolder) {
		if (_yardModel != null) {
			if (inPosition.length() >= 6) {
				if (_yardModel.getBin(inPosition.substring(0, 6)) == null) {
					inOutInfoHolder.append(inPosition).append(INFO_INVALID_ROW);
					return true;
				}
			}
			if (inPosition.length() >= 7) {
				// Index 6 is the seventh character, checked only when the position reaches that
				// length.
				if (!Character.isUpperCase(inPosition.charAt(6))) {
					inOutInfoHolder.append(inPosition).append(INFO_INVALID_TIER);
					return true;
				}
			}
		}
		return false;
	}

	/**
     * Use this methode to switch a CHE to a specific state
     * @param inAscId					Identifier of the CHE to change
     * @param inIsAssignable			Is the CHE active
     * @param inOperationalStatus		Operational Status
     * @param inTechnicalStatus			Technical Status
     * @param inCraneStatus				Status of the Cranes
     */
    public void setAscStatus(@NotNull final String inAscId, final boolean inIsAssignable, @NotNull final Wstype_TEAscOperationalStatus inOperationalStatus, @NotNull final Wstype_TETechnicalStatus inTechnicalStatus, @NotNull final Wstype_TECraneStatus inCraneStatus) {
		// Builds a new status object, so any position or job id held before is dropped; the
		// version becomes 1 on the first call for an ASC and grows by one on each later call or
		// position change.
		Wstype_AscStatus ascStatus = new Wstype_AscStatus();
		ascStatus.setAscid(inAscId);
		ascStatus.setAssignable(inIsAssignable);
		ascStatus.setOperationalStatus(inOperationalStatus);
		ascStatus.setTechnicalStatus(inTechnicalStatus);
		ascStatus.setCraneStatus(inCraneStatus);
		ascStatus.setTime(Calendar.getInstance());
		synchronized (_ascStatus) {
			_ascStatus.put(inAscId, ascStatus);
			long nextValue = _ascStatusVersion.containsKey(inAscId) ? _ascStatusVersion.get(inAscId) : 0L;
			_ascStatusVersion.put(inAscId, (nextValue + 1));
		}
	}

	/**
	 * Keeps every other field of the old status, stamps a new time and bumps the version so
	 * getAscStatus pollers see the move; an unknown ASC is created with only id, time and position
	 * set.
	 */
	private void setAscPosition(final String inAscId, final String inPosition)
    {
        synchronized (_ascStatus)
        {
            Wstype_AscStatus ascStatus;
            Wstype_AscStatus oldStatus = _ascStatus.get(inAscId);
            if (oldStatus == null)
            {
                ascStatus = new Wstype_AscStatus();
				ascStatus.setAscid(inAscId);
				ascStatus.setTime(Calendar.getInstance());
				ascStatus.setPosition(inPosition);
            }
            else
            {
				ascStatus = new Wstype_AscStatus(Calendar.getInstance(), oldStatus.getAscid(), oldStatus.getJobId(), inPosition, oldStatus.isAssignable(), oldStatus.getOperationalStatus(), oldStatus.getTechnicalStatus(), oldStatus.getCraneStatus(), oldStatus.getSpreader());
            }
            _ascStatus.put(inAscId, ascStatus);
            long nextValue = _ascStatusVersion.containsKey(inAscId) ? _ascStatusVersion.get(inAscId) : 0L;
            _ascStatusVersion.put(inAscId, nextValue + 1);
        }
    }

	/**
	*  Use this methode to switch a Module to a specific state
	* @param inModuleId              Identifier of the Module to change
	* @param inModuleAreaStatuses    Area statuses of the Module
	*/
	public void setModuleStatus(@NotNull final String inModuleId, @NotNull final Wstype_ModuleAreaStatus[] inModuleAreaStatuses) {
		// A deep copy is stored, so later changes to the caller's array do not reach
		// getModuleStatus.
		Wstype_ModuleAreaStatus[] moduleAreaStatuses = cloneModuleAreaStatuses(inModuleAreaStatuses);
		synchronized (_moduleStatus) {
			_moduleStatus.put(inModuleId, moduleAreaStatuses);
		}
	}

    /**
     * Use this methode to force an exception to a CHE
     * @param inAscId                       Identifier of the CHE to change
     * @param inTriggerStatus               OrderStatus that will force to go to the exceptionnal Status
     * @param inErrorStatus					Exceptionnal state
     * @param inPosition                    Position of the container
     * @param inOrderCode                   Reception code
     * @param inOrderInfo                   Reception Info
     */
	public void setExceptionalStateTransition(@NotNull final String inAscId, @NotNull final Wstype_TEOrderStatus inTriggerStatus, @NotNull final Wstype_TEOrderStatus inErrorStatus, @Nullable final String inPosition, final int inOrderCode, @Nullable final String inOrderInfo) {
		// Guarded by _orderInProgress because getOrderStatus reads and removes these entries under
		// that lock. A second call for the same ASC and trigger replaces the earlier entry.
		synchronized (_orderInProgress) {
			String ascAndOrderId = makeAscAndOrderStatusId(inAscId, inTriggerStatus);
            _exceptionalStateTransition.put(ascAndOrderId, new QuadrupleValue<>(inErrorStatus, inPosition, inOrderCode, inOrderInfo));
        }
    }

	private static String makeAscAndOrderStatusId(@NotNull final String inAscid, @NotNull final Wstype_TEOrderStatus inPlannedNextStatus) {
		// The key is the ASC id, " @ " and the status's string form, so one forced transition is
		// kept per ASC and status, shared by all its jobs.
		return inAscid + " @ " + inPlannedNextStatus;
	}

	@NotNull
	private static Wstype_OrderProgress createOrderprogress(final String inJobId, final String inAscid, @NotNull final Wstype_TEOrderStatus inOrderStatus, final int inOrderCode, final String inOrderInfo) {
		// Fields other than job, ASC, status, code and info are left null here; getOrderStatus
		// sets time and ETA when it reports the progress.
		Wstype_OrderProgress orderProgress = new Wstype_OrderProgress(null, inJobId, inAscid, inOrderStatus, null, null, inOrderCode, inOrderInfo);
		return orderProgress;
	}

	//region Clone
	@NotNull
	static Wstype_ModuleAreaStatus[] cloneModuleAreaStatuses(@Nullable final Wstype_ModuleAreaStatus[] inModuleAreaStatuses)
	{
		// A null array is treated as empty, so the result is never null.
		Wstype_ModuleAreaStatus[] moduleAreaStatuses = inModuleAreaStatuses == null ? new Wstype_ModuleAreaStatus[0] : inModuleAreaStatuses;
		Wstype_ModuleAreaStatus[] result = new Wstype_ModuleAreaStatus[moduleAreaStatuses.length];
		for (int i = 0; i < moduleAreaStatuses.length; i++) {
			Wstype_ModuleAreaStatus moduleAreaStatus = moduleAreaStatuses[i];
			result[i] = cloneModuleAreaStatus(moduleAreaStatus);
		}
		return result;
	}

	@Nullable
	static Wstype_Order cloneOrder(@Nullable final Wstype_Order inOrder)
	{
		if (inOrder == null) return null;
		// The container and sequence data are rebuilt as copies; the remaining fields are passed
		// over as they are.
		Wstype_Order order = new Wstype_Order(inOrder.getJobId(), inOrder.getModuleid(), inOrder.getAscid(), inOrder.getPickPosition(), inOrder.getDepositPosition(),
			inOrder.getCarrierId(), inOrder.getRccDeskId(), inOrder.getRemark(), cloneContainer(inOrder.getContainer()), cloneSequenceData(inOrder.getSequenceData()),
			inOrder.getTruckPosition(), inOrder.isEnableOCV());
		return order;
	}

	@Nullable
	private static Wstype_OrderSequenceData cloneSequenceData(@Nullable final Wstype_OrderSequenceData inSequenceData)
	{
		if (inSequenceData == null) return null;
		Wstype_OrderSequenceData sequenceData = new Wstype_OrderSequenceData(inSequenceData.getPow(), inSequenceData.getStowFactor(), inSequenceData.getWeightClass(), inSequenceData.getPhysicalPredecessor(), inSequenceData.getLogicalPredecessor());
		return sequenceData;
	}

	@Nullable
	static Wstype_ContainerData cloneContainer(@Nullable final Wstype_ContainerData inContainer)
	{
		if (inContainer == null) return null;
		Wstype_ContainerData containerData = new Wstype_ContainerData(inContainer.getId(), inContainer.getSize(), inContainer.getWeight(), inContainer.getHeight(), inContainer.getDoorDirection());
		return containerData;
	}

	@NotNull
	static Wstype_ModuleAreaStatus cloneModuleAreaStatus(@NotNull final Wstype_ModuleAreaStatus inModuleAreaStatus)
	{
		Wstype_ModuleAreaStatus moduleAreaStatus = new Wstype_ModuleAreaStatus(inModuleAreaStatus.getAreaid(), cloneArea(inModuleAreaStatus.getArea()),
			cloneDevices(inModuleAreaStatus.getOccupiedDevices()), cloneDeviceTypes(inModuleAreaStatus.getBlockedDeviceTypes()), cloneDetectedDevice(inModuleAreaStatus.getLastDetectedDevice()));
		return moduleAreaStatus;
	}

	@NotNull
	static Wstype_Area cloneArea(@NotNull final Wstype_Area inArea) {
		return new Wstype_Area(inArea.getAreaType(), inArea.getMinPosition(), inArea.getMaxPosition());
	}

	@Nullable
	static Wstype_Device[] cloneDevices(@Nullable final Wstype_Device[] inDevices)
	{
		if (inDevices == null) return null;
		Wstype_Device[] result = new Wstype_Device[inDevices.length];
		for (int i = 0; i < inDevices.length; i++) {
			Wstype_Device device = inDevices[i];
			result[i] = new Wstype_Device(device.getType(), device.getId());
		}
		return result;
	}

	@Nullable
	static Wstype_TEDeviceType[] cloneDeviceTypes(@Nullable final Wstype_TEDeviceType[] inDeviceTypes)
	{
		if (inDeviceTypes == null) return null;
		Wstype_TEDeviceType[] result = new Wstype_TEDeviceType[inDeviceTypes.length];
		// Copies the element references into a new array of the same length.
		System.arraycopy(inDeviceTypes, 0, result, 0, inDeviceTypes.length);
		return result;
	}

	@Nullable
	static Wstype_DetectedDevice cloneDetectedDevice(final Wstype_DetectedDevice inDetectedDevice)
	{
		if (inDetectedDevice == null) return null;
		return new Wstype_DetectedDevice(inDetectedDevice.getType(), inDetectedDevice.getId(), inDetectedDevice.getDirection(), inDetectedDevice.getOrientation());
	}
	//endregion Clone



	@GuardedBy("_ascStatus") private final Map<String, Wstype_AscStatus> _ascStatus = new HashMap<>();
	/**
	 * Per ASC, a counter bumped on every status or position change and compared with the caller's
	 * sequence in getAscStatus.
	 */
	@GuardedBy("_ascStatus") private final Map<String, Long> _ascStatusVersion = new HashMap<>();
	/**
	 * Maps a position to the container stored there; moveContainer and setDbStack clear a
	 * container's other slot before placing it.
	 */
	@GuardedBy("_dbStack") private final Map<String, Wstype_ContainerData> _dbStack = new HashMap<>();
	/**
	 * Checked before the stack scan by removeContainerFromStack and guarded by the same lock as
	 * the stack.
	 */
	@GuardedBy("_dbStack") private final Set<Wstype_ContainerData> _unknownPosition = new HashSet<>();
	@GuardedBy("_moduleStatus") private final Map<String, Wstype_ModuleAreaStatus[]> _moduleStatus = new HashMap<>();
	/**
	 * Per job id, the status the next getOrderStatus poll will report.
	 */
	@GuardedBy("_orderInProgress") private final Map<String, Wstype_OrderProgress> _orderInProgress = new HashMap<>();
	/**
	 * Keyed by job id, so several active orders on the same ASC are kept apart.
	 */
	@GuardedBy("_orderInProgress") private final Map<String, Wstype_Order> _ascOrders = new HashMap<>();
	/**
	 * Keyed by ASC and trigger status; holds the forced status, end position, code and info used
	 * once by getOrderStatus.
	 */
	@GuardedBy("_orderInProgress") private final Map<String, QuadrupleValue<Wstype_TEOrderStatus, String, Integer, String>> _exceptionalStateTransition = new HashMap<>();

    /**
     * Result codes and info texts used by the validation and lookup methods; several codes share a
     * value, so the info text carries the detail.
     */
    public static final String INFO_CONTAINER_POSITION_INVALID = "position";
	@NonNls
	public static final String ATTRIBUTE_KEY = "LOCAL_TOS_AEMS_OPERATIONS";
	public static final String INFO_CONTAINER_ID_INVALID = "containerId";
	public static final int VALUE_CONTAINER_ID_INVALID = 3;
	public static final String INFO_NO_CONTAINER_FOUND_WITH_ID = "containerid=";
	public static final int VALUE_NO_CONTAINER_FOUND_WITH_ID = 5;
	public static final String INFO_INVALID_POSITION_SIZE = ", invalid size";
	public static final int VALUE_INVALID_POSITION_SIZE = 2;
	public static final int VALUE_INVALID_POSITION_FORMAT = 2;
	public static final String INFO_INVALID_POSITION_TYPE = ", invalid type";
	public static final int VALUE_INVALID_POSITION_TYPE = 2;
	public static final String INFO_INVALID_TYPE = ", invalid type";
	public static final String INFO_INVALID_ROW = ", invalid row";
	public static final String INFO_INVALID_TIER = ", invalid tier";
	public static final String INFO_INVALID_FOR_INPUT_STRING = "For input string: ";
    public static final int VALUE_CONTAINER_POSITION_INVALID = 3;
    /**
     * Maps each order status to the one queued after it is reported.
     */
    private static final Map<Wstype_TEOrderStatus, Wstype_TEOrderStatus> ORDER_STATUSES = new HashMap<>();

    static
	{
		// Normal path: DrivingToPick through LoweringToPick, Picking, LiftingAfterPick,
		// DrivingToDeposit, LoweringToDeposit, Depositing and LiftingAfterDepositing to Finished,
		// one step per poll.
		ORDER_STATUSES.put(Wstype_TEOrderStatus.DrivingToPick, Wstype_TEOrderStatus.LoweringToPick);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.LoweringToPick, Wstype_TEOrderStatus.Picking);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.Picking, Wstype_TEOrderStatus.LiftingAfterPick);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.LiftingAfterPick, Wstype_TEOrderStatus.DrivingToDeposit);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.DrivingToDeposit, Wstype_TEOrderStatus.LoweringToDeposit);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.LoweringToDeposit, Wstype_TEOrderStatus.Depositing);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.Depositing, Wstype_TEOrderStatus.LiftingAfterDepositing);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.LiftingAfterDepositing, Wstype_TEOrderStatus.Finished);
		// Finished has no successor, which ends queuing for the job.
		ORDER_STATUSES.put(Wstype_TEOrderStatus.Finished, null);

		// Failure statuses map to themselves, so they repeat on every later poll.
		ORDER_STATUSES.put(Wstype_TEOrderStatus.Aborted, Wstype_TEOrderStatus.Aborted);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.Error, Wstype_TEOrderStatus.Error);
		ORDER_STATUSES.put(Wstype_TEOrderStatus.Rejected, Wstype_TEOrderStatus.Rejected);
	}

    /**
     * Statuses reported while the ASC is at the pick position; the next set covers the deposit
     * position.
     */
    static final Set<Wstype_TEOrderStatus> ORIGIN_STATUS = new HashSet<>(Arrays.asList(Wstype_TEOrderStatus.LoweringToPick, Wstype_TEOrderStatus.Picking, Wstype_TEOrderStatus.LiftingAfterPick));
    static final Set<Wstype_TEOrderStatus> DESTINATION_STATUS = new HashSet<>(Arrays.asList(Wstype_TEOrderStatus.LoweringToDeposit, Wstype_TEOrderStatus.Depositing, Wstype_TEOrderStatus.LiftingAfterDepositing));

    private static final Pattern PATTERN_INITIAL_CHE;
    private static final Pattern PATTERN_INITIAL_MODULE;
	private static final Pattern PATTERN_AREA;
	private static final Pattern BLOCK_POSITION;
    static
    {
        // Each alternation lists every value of its enum, joined by "|", so the seeding patterns
        // accept exactly those values.
        String allOpStatus = StringUtils.join(Ecn4Util.getEnumValues(Wstype_TEAscOperationalStatus.class), '|');
        String allCraneStatus = StringUtils.join(Ecn4Util.getEnumValues(Wstype_TECraneStatus.class), '|');
        String allTechStatus = StringUtils.join(Ecn4Util.getEnumValues(Wstype_TETechnicalStatus.class), '|');
        // Example: "ASC1" matches with only group 1 set.
        PATTERN_INITIAL_CHE = Pattern.compile("(\\w+)(?:\\(((?:not )?assignable)\\-(" + allOpStatus + ")\\-(" + allCraneStatus + ")\\-(" + allTechStatus + ")\\))?");

        String allAreaTypes = StringUtils.join(Ecn4Util.getEnumValues(Wstype_TEAreaType.class), '|');
        String allDeviceTypes = StringUtils.join(Ecn4Util.getEnumValues(Wstype_TEDeviceType.class), '|');
        // One area is its type, two word tokens for min and max position, and one or more device
        // types, all separated by single spaces.
        PATTERN_AREA = Pattern.compile("(" + allAreaTypes + ") (\\w+) (\\w+) ((?:" + allDeviceTypes + ")(?: (?:" + allDeviceTypes + "))*)");
        // The areas are optional; when present they sit in one pair of parentheses, separated by
        // single spaces.
        PATTERN_INITIAL_MODULE = Pattern.compile("(\\w+)(\\("+PATTERN_AREA.pattern()+"(?: "+PATTERN_AREA.pattern()+")*\\))?");

		// Matches any text whose first character is L, M or W.
		BLOCK_POSITION = Pattern.compile("^[LMW].*");
    }

    @NonNls
	private static final String UNKNOWN_STACK_POSITION = "";
	private static final Logger LOGGER = Logger.getLogger(LocalTosAemsOperations.class);
	@NotNull
	private static final String AEMS_VERSION = "LOCAL_AEMS";
	@NotNull
	private static final String AEMS_ENVIRONMENT = "LOCAL_TEST_SYSTEM";
}
