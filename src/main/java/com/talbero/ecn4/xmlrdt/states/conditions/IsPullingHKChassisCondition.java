package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Determines if the transition being requested is for a TT pulling a HK Chassis.
 */
public class IsPullingHKChassisCondition extends AbstractStateTransitionCondition
{

	public IsPullingHKChassisCondition()
	{
		//Empty.
	}

	/**
	 * Accepts when the first pulled unit is a chassis-like container and at least one pulled unit
	 * has a next work instruction. On acceptance it also posts the housekeeping-confirm user
	 * message to the CHE as a side effect.
	 */
	@Override
	public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
	{
		final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

		if (context == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

		if (message == null)
		{
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		CheNaturalKey itvName = message.getCheName();
		if (itvName == null)
		{
			throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
		}
		// Equipment ids from the message take precedence; chassis ids from the CHE positions are
		// used only when the message carries no units.
		List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
		List<String> unitKeys = new ArrayList<>();
		for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits)
		{
			unitKeys.add(xmlRdtUnit.getEquipmentId());
		}
		//We are loading this here first in case we need it to determine unit keys.
		List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
		if (unitKeys.isEmpty())
		{
			// Use Chassis IDs instead
			for (XmlRdtPosition position : xmlRdtPositions)
			{
				String chassisID = position.getChassisID();
				if (StringUtils.isNotBlank(chassisID))
				{
					assert chassisID != null;
					// Use the chassis ID directly if it is found in the database, otherwise use the containers on the chassis.
					if (ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context) != null)
					{
						unitKeys.add(chassisID);
					}
					else
					{
						List<Container> containerList = ChassisOperations.getContainersFromChassis(chassisID, context);
						for (Container container : containerList)
						{
							unitKeys.add(container.getEquipmentId());
						}
					}
				}

			}
		}
		// This throws when the CHE cannot be resolved or no result is produced.
		final PulledData pulledData = getPulledData(itvName, unitKeys, context);

		// If no keys were given or none matched a container or TBD unit, the list is empty and
		// nothing was pulled.
		if (pulledData.getPulledUnits().isEmpty())
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("....No unit pulled, did not pull a HK Chassis, returning false");
			}
			return false;
		}
		IUnit pulledUnit = pulledData.getPulledUnits().get(0);
		Container pulledContainer = (pulledUnit.isAContainer() ? (Container)pulledUnit : null);
		if (pulledContainer == null)
		{
			// A container and chassis should always be the same.
			// If there's no container pulled then there should be no chassis pulled. Return false.
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("....No container pull, did not pull a HK Chassis, returning false");
			}
			return false;
		}

		// The work instruction list covers all pulled units, not just the first, so a work
		// instruction on another unit also satisfies this check.
		if (pulledContainer.isChassisLike() && !pulledData.getPulledWorkInstructions().isEmpty())
		{
			//A container and chassis should always be the same  but we check if it's chassis and HK anyway
			final Che itv = pulledData.getChe();
			final CheECState itvState = itv.getECState();
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("....Pulling a HK Chassis, nominated for %s, returning true", itvState.getAttachedChassisId()));
			}

			ContainerPosition pulledPosition = pulledContainer.getContainerPosition();
			//This is required for the housekeeping confirm screen.
			final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_HOUSEKEEPING_CONFIRM, null,
					pulledData.getChassisPos(), pulledPosition.getLocSlot(), pulledContainer.getEquipmentId());
			// The message must be set before returning true so the RDT can show the housekeeping
			// confirm screen.
			XmlRdtHelper.setUserMessage(itvName, xmlRdtError, context);
			return true;
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("....Default return false");
		}
		return false;
	}

	/**
	 * Retrieves the pulled data for the TT.
	 *
	 * @param inItvName CHE name from RDT message
	 * @param inUnitKeys equipment ids of the units pulled by the given CHE
	 * @param inContext the context to use for retrieving data
	 * @return a POJO containing data pulled from inItvName
	 */
	@NotNull
	private PulledData getPulledData(@NotNull final CheNaturalKey inItvName,
	 @NotNull final List<String> inUnitKeys, @NotNull final IEcn4Context inContext)
	{
		// The builder exists so that PulledData is built once, inside a read action, and never
		// changes afterwards.
		PulledDataBuilder pulledDataBuilder = new PulledDataBuilder(inItvName, inUnitKeys, inContext);
		return pulledDataBuilder.build();
	}

	/**
	 * Builder object to assist construction of immutable objects.
	 */
	private class PulledDataBuilder
	{
		/**
		 * Private constructor.
		 *
		 * @param inItvName the itv name to use for including in th object
		 * @param inUnitKeys the equipment ids of the pulled units
		 * @param inEcn4Context the context to use for querying objects
		 */
		private PulledDataBuilder(@NotNull final CheNaturalKey inItvName, @NotNull final List<String> inUnitKeys, @NotNull final IEcn4Context inEcn4Context)
		{
			_itvName = inItvName;
			_unitKeys = inUnitKeys;
			_context = inEcn4Context;
		}

		/**
		 * Initializes an immutable pulled data object.
		 *
		 * @return struct containing relevant pulled information
		 */
		private PulledData build()
		{
			// PulledData's constructor reads domain objects, so it must run inside the read
			// action.
			final AbstractAction<PulledData> action = new AbstractReadAction<PulledData>(_context)
			{
				@Override
				protected void run(final ActionResult<PulledData> inResult)
				{
					inResult.setResultValue(new PulledData(PulledDataBuilder.this));
				}
			};
			final ActionResult<PulledData> retVal = action.execute();
			retVal.throwExceptionIfExists();
			final PulledData pulledData = retVal.getResultValue();
			if (pulledData == null)
			{
				// The read action always sets a value unless it fails, so a null here means the
				// action produced no data.
				throw new IllegalArgumentException("No work Instructions were found during container pull.");
			}
			return pulledData;
		}

		/**
		 * The name of the CHE to be used to populate the pulled data.
		 */
		@NotNull
		private final CheNaturalKey _itvName;

		@NotNull
		private final List<String> _unitKeys;
		/**
		 * The context to be used for the build process.
		 */
		@NotNull
		private final IEcn4Context _context;
	}

	/**
	 * Struct providing immutable access to data related to units pulled by CHE's.
	 */
	private class PulledData
	{
		/**
		 * Private constructor for immutability.
		 *
		 * @param inPulledDataBuilder builder holding the data to extract
		 */
		private PulledData(@NotNull final PulledDataBuilder inPulledDataBuilder)
		{
			_itvName = inPulledDataBuilder._itvName;
			_pulledWorkInstructions = new ArrayList<>();
			_pulledUnits = new ArrayList<>();

			final CheHandler cheHandler = new CheHandler(inPulledDataBuilder._context);
			final Che itv = cheHandler.getCheByNaturalKey(_itvName);

			//Validity check for itv will prevent null pointers further down.
			if (itv == null)
			{
				throw new IllegalArgumentException(String.format("Itv %s in pull transition is invalid", inPulledDataBuilder._itvName));
			}
			_itv = itv;
			final ContainerHandler containerHandler = new ContainerHandler(inPulledDataBuilder._context);

			//This part determines the nominated chassis and its position.
			final CheECState cheECState = itv.getCheECState();
			// These blanks are overwritten by the lookup below, which runs whether or not a
			// trailer is nominated.
			if (!HasTrailer.HAS_NOMINATED_TRAILER.equals(cheECState.getHasTrailerEnum()))
			{
				// TT has no chassis attached. Use blank values
				_chassisPosition = "";
				_chassisName = "";
			}
			String chassisID = cheECState.getAttachedChassisId();
			Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
			if (chassis == null)
			{
				LOGGER.warn(String.format("Could not get nominated chassis from %s", chassisID));
				_chassisPosition = "";
				_chassisName = "";
			}
			else
			{
				_chassisName = chassisID;
				// This assumes a found chassis always has a position; only a blank slot name is
				// handled.
				String chassisPosition = chassis.getPosition().getLocSlot();
				if (StringUtils.isBlank(chassisPosition))
				{
					LOGGER.warn(String.format("Nominated Chassis %s position could not be found", chassis.toLogString()));
					_chassisPosition = "";
				}
				else
				{
					_chassisPosition = chassisPosition;
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(String.format("Nominated Chassis %s was found in location %s", chassis.toLogString(), chassisPosition));
					}
				}
			}

			final TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inPulledDataBuilder._context);
			IUnit unit;
			ContainerNaturalKey containerNaturalKey;
			for (String eqid : inPulledDataBuilder._unitKeys)
			{
				containerNaturalKey = ContainerNaturalKey.get(eqid);
				// An id is tried as a container first, then as a TBD unit; ids matching neither
				// are skipped and add nothing to either list.
				Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
				if (container != null)
				{
					unit = container;
				}
				else
				{
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(String.format("Container %s in the pull message is not valid, trying tbd unit", eqid));
					}
					final TbdUnitNaturalKey tbdUnitNaturalKey = TbdUnitNaturalKey.get(eqid);
					unit = tbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitNaturalKey);
					if (unit == null)
					{
						LOGGER.error(String.format("tbdUnit %s in the pull message is not valid", tbdUnitNaturalKey));
						continue;
					}
				}
				// The stored unit is a replica, so later changes to the live unit are not seen
				// through this list, which is why it is marked as not for lookup.
				_pulledUnits.add(DomainObjectHandler.replicate(unit, 0));

				// A unit without a next work instruction stays in the pulled units but adds no
				// key, so the two lists need not line up by index.
				WorkInstruction workInstruction = unit.getNextWorkInstruction(inPulledDataBuilder._context);
				if (workInstruction == null)
				{
					LOGGER.error(String.format("Container %s in the pull message has no valid work instruction", eqid));
					continue;
				}
				_pulledWorkInstructions.add(workInstruction.getKeyHolder());
			}
		}

		/**
		 * Accessor for the pulled units
		 *
		 * @return the read only list of pulled units.
		 */
		@NotNull
		public List<IUnit> getPulledUnits()
		{
			return Collections.unmodifiableList(_pulledUnits);
		}

		/**
		 * Accessor for the key holders for work instructions.
		 *
		 * @return the read only list of work instruction key holders.
		 */
		@NotNull
		public List<IKeyHolder<WorkInstruction>> getPulledWorkInstructions()
		{
			return Collections.unmodifiableList(_pulledWorkInstructions);
		}

		/**
		 * Accessor for the CHE for the pull
		 *
		 * @return the itv if it still exists
		 */
		@NotNull
		public Che getChe()
		{
			return _itv;
		}

		@NotNull
		public String getChassisPos()
		{
			return _chassisPosition;
		}

		@NotNull
		public String getChassisName()
		{
			return _chassisName;
		}

		/**
		 * The name of the CHE to be used to populate the pulled data.
		 */
		@NotNull
		private final CheNaturalKey _itvName;

		/**
		 * The key holders of the work instructions of the pulled units.
		 */
		@NotNull
		private final List<IKeyHolder<WorkInstruction>> _pulledWorkInstructions;

		/**
		 * The list of replicas of the pulled units.
		 * <p>
		 * Do not use for lookup.
		 */
		@NotNull
		private final List<IUnit> _pulledUnits;

		/**
		 * The CHE for the pulled units.
		 */
		@NotNull
		private final Che _itv;

		/**
		 * The position of the nominated chassis
		 */
		@NotNull
		private String _chassisPosition;

		/**
		 * Name of the nominated chassis
		 */
		@NotNull
		private String _chassisName;
	}

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(IsPullingHKChassisCondition.class);
}
