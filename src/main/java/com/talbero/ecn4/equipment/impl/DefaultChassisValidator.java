/*
 * Decides whether a truck or clerk may pull, drop, or drop-and-marry an empty chassis, cassette or
 * bombcart, returning an XmlRdtError whose OK code means the action is allowed. Each public entry
 * point runs a chain of checks and returns the first non-OK result. The chain covers existence and
 * kind, CHE acceptance, length fit, reservation and ASC transfer zone rules, housekeeping rules,
 * and finally N4 validation or marrying. The ValidationType argument picks which rules bite: the
 * two drop types pass the reservation and housekeeping checks at once, while pull types get the
 * full rules. All lookups go through getContext() and getContainerFromKey from the base class, so
 * every check sees the same context.
 */
package com.talbero.ecn4.equipment.impl;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.CheTrailerPayload;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.constants.CheAcceptsChassisType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.measure.quantity.Length;
import javax.measure.unit.NonSI;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * DefaultChassisValidator. Validation of empty chassis/cassette.
 */
public class DefaultChassisValidator extends AbstractChassisValidator {

	/**
	 * Every debug message below is wrapped in isDebugEnabled, so the String.format arguments,
	 * including toLogString calls, are only built when debug logging is on.
	 */
	private static final Logger LOGGER = Logger.getLogger(DefaultChassisValidator.class);

	/**
	 * A chassis exists if the key resolves to a container that is chassis-like (chassis, cassette or bombcart).
	 */
	@Override
	protected boolean doesChassisExist(@Nullable ContainerNaturalKey inChassisNaturalKey) {
        // When the key does not resolve to a container this returns false instead of throwing,
        // which is why the pull path runs it before isChassisValidForChe, which throws on an
        // unresolved chassis.
        Container chassisOrCassette = getContainerFromKey(inChassisNaturalKey);
        if(chassisOrCassette == null) {
            return false;
        }
        return chassisOrCassette.isChassisLike();
    }

	/**
	 * Applies the same test as doesChassisExist, true only for a key that resolves to a
	 * chassis-like container, and differs only in logging at debug level which of the two
	 * conditions failed.
	 */
	@Override
	protected boolean doesChassisOrLadenChassisExist(@Nullable ContainerNaturalKey inChassisNaturalKey) {
		Container chassisOrCassette = getContainerFromKey(inChassisNaturalKey);
		if (chassisOrCassette == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Validate marry divorce failed because %s is not a domain model chassis", inChassisNaturalKey));
			}
			return false;
		}

		if (chassisOrCassette.isChassisLike()) {
			return true;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Validate marry divorce failed because %s is not of type chassis", chassisOrCassette.toLogString()));
		}
		return false;
	}
	/**
	 * isChassisValidForPull- validates a chassis pulled from idle, without a work instruction.
	 *
	 * @return OK if it exists and is not in use by another truck, otherwise the error
	 */
	@NotNull
	@Override
	public XmlRdtError isChassisValidForPull(@NotNull ContainerNaturalKey inChassisNaturalKey, @NotNull Che inCarryChe) {
		// The finally block logs completion on every exit path, including early error returns and
		// an IllegalArgumentException thrown by isChassisValidForChe.
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Processing isChassisValidForPull for %s...", inCarryChe.toLogString()));
			}

			// Validate that the chassis actually exists
			if (!doesChassisExist(inChassisNaturalKey)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Validate marry divorce failed because there was no chassis to validate"));
				}
				// The error carries the requested key, since no container was resolved to report.
				return XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, inChassisNaturalKey);
			}

            // A CHE that rejects this kind of chassis ends this pull, as do the exceptions thrown
            // for a missing accepts type or an unresolved chassis.
            XmlRdtError isChassisAcceptedByChe = isChassisValidForChe(inChassisNaturalKey, inCarryChe);
            // Existence was confirmed just above, so the unresolved-chassis exception inside
            // isChassisValidForChe cannot arise here; only a CHE without an accepts type can still
            // throw.
            if (XmlRdtErrorCode.OK.getId() != isChassisAcceptedByChe.getId()) {
                return isChassisAcceptedByChe;
            }

			Container chassis = getContainerFromKey(inChassisNaturalKey);
			// The assert only restates what doesChassisExist established; with assertions disabled
			// the code relies on that earlier check.
			assert chassis != null;

            // This class's isAttachedChassisPullAllowed returns false, so unless a subclass
            // overrides it this branch always runs, and any other CHE attached to the chassis
            // makes the pull fail with TRAILER_INVALID_ALREADY_BEING_USED naming that CHE.
            if (!isAttachedChassisPullAllowed(chassis, ValidationType.PULL_FROM_IDLE, inCarryChe)) {
                CheNaturalKey otherCheInUse = ChassisOperations.otherCheAttachedToChassis(inCarryChe, inChassisNaturalKey, getContext());
				// A null result means no other CHE holds the chassis, and validation continues.
				if (otherCheInUse != null) {
					return XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_ALREADY_BEING_USED, null, inChassisNaturalKey, otherCheInUse);
				}
            }

			// No work instruction list is passed for an idle pull, so the dispatched-list match
			// cannot apply and the ASC rules never bar it; a chassis nominated for any work
			// instruction is refused as reserved.
			XmlRdtError isReservedChassisAllowed = isReservedChassisAllowed(chassis, ValidationType.PULL_FROM_IDLE, inCarryChe, null);
			if (XmlRdtErrorCode.OK.getId() != isReservedChassisAllowed.getId()) {
				return isReservedChassisAllowed;
			}

			// Housekeeping chassis
			if (!isHousekeepingChassisAllowed(chassis, ValidationType.PULL_FROM_IDLE, inCarryChe)) {
				// The error names the equipment id rather than the natural key, as the other
				// housekeeping refusals in this class do.
				XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_HOUSEKEEPING, null, chassis.getEquipmentId());
				return xmlRdtError;
			}

			// Mirror of the earlier test: when attached pulls are allowed, the other CHEs found
			// using this chassis are handed to updateOtherChassis with the pulling CHE; with this
			// class's false return the block is skipped.
			if(isAttachedChassisPullAllowed(chassis, ValidationType.PULL_FROM_IDLE, inCarryChe)){
				List<CheNaturalKey> cheNaturalKeys = ChassisOperations.findOtherCheUsingThisChassis(inCarryChe, chassis.getNaturalKey(), getContext());
				updateOtherChassis(cheNaturalKeys, inCarryChe, getContext());
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("isChassisValidForPull %s returning OK", inChassisNaturalKey));
			}
			// it is valid.
			return XmlRdtError.create(XmlRdtErrorCode.OK, null, chassis.getNaturalKey());

		} finally {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Finished isChassisValidForPull %s %s", inCarryChe.toLogString(), inChassisNaturalKey));
			}
		}
	}

	/**
	 * Checks that the chassis exists, is of the type the job needs, and is long enough for the containers.
	 *
	 * @return  OK if it exists and fits ALL containers, otherwise the error
	 */
	@Override
	protected XmlRdtError isChassisSuitableForContainerEcn4Only(@NotNull ContainerNaturalKey inChassisNaturalKey, @Nullable final Che inCarryChe, @NotNull final List<Container> inContainers, @NotNull List<WorkInstruction> inWorkInstructions, @NotNull ValidationType inValidationType) {

		// An empty container list is a caller error and throws before any lookup, so every later
		// step may read element 0.
		if(inContainers.isEmpty()) {
			throw new IllegalArgumentException(String.format("Chassis %s validation for no containers", inChassisNaturalKey));
		}

		// Existence is checked before the work-instruction precondition, so an unknown chassis
		// yields INVALID_TRAILER even on a call that would otherwise throw.
		if (!doesChassisOrLadenChassisExist(inChassisNaturalKey)) {
			return XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, inChassisNaturalKey);
		}

		// Only the two drop types may come without work instructions; isChassisValidForDrop and
		// isChassisValidForDropAndMarry pass an empty list, so any other validation type given to
		// them ends in this exception.
		if (!ValidationType.DROP_FROM_CHE.equals(inValidationType) && !ValidationType.DROP_FROM_CLERK.equals(inValidationType)) {
			if (inWorkInstructions.isEmpty()) {
				throw new IllegalArgumentException(String.format("Chassis %s validation for no WI, bad usage", inChassisNaturalKey));
			}
		}

		Container chassis = getContainerFromKey(inChassisNaturalKey);
		assert chassis != null;

		// getIntendedChassis returns a unit only for housekeeping pulls or for work-instruction
		// pulls whose first instruction names an assigned chassis; otherwise the kind match below
		// is skipped.
		Container intendedChassis = getIntendedChassis(inContainers, inWorkInstructions, inValidationType);
		// The tests run in the order cassette, bombcart, chassis. Each refuses only when the
		// intended unit has that kind, the pulled one lacks it and the pulled one's getChassis()
		// is blank. Example: an intended cassette against a pulled plain chassis with a blank
		// getChassis() returns PULL_NOT_ALLOWED_WRONG_TYPE with the word cassette.
		if (intendedChassis != null) {
			// The pulled chassis must be of the same kind as the intended one
			if (intendedChassis.isCassette() && !chassis.isCassette() && StringUtils.isBlank(chassis.getChassis())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Che pulls %s is not a cassette, but needs a cassette like %s", inChassisNaturalKey, intendedChassis.getEquipmentId()));
				}
				return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_WRONG_TYPE, null, inChassisNaturalKey, "cassette");
			} else if (intendedChassis.isBombcart() && !chassis.isBombcart() && StringUtils.isBlank(chassis.getChassis())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Che pulls %s is not a bombcart, but needs a bombcart like %s", inChassisNaturalKey, intendedChassis.getEquipmentId()));
				}
				return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_WRONG_TYPE, null, inChassisNaturalKey, "bombcart");
			} else if (intendedChassis.isChassis() && !chassis.isChassis() && StringUtils.isBlank(chassis.getChassis())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Che pulls %s is not a chassis, but needs a chassis like %s", inChassisNaturalKey, intendedChassis.getEquipmentId()));
				}
				return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_WRONG_TYPE, null, inChassisNaturalKey, "chassis");
			}
		}

		// Containers do not fit on the chassis
		XmlRdtError isChassisLongEnough = validateChassisLength(chassis, inContainers, inCarryChe, inWorkInstructions, inValidationType);
		// Length is checked after kind, so a wrong-kind unit is reported as such rather than as
		// too short.
		if (XmlRdtErrorCode.OK.getId() != isChassisLongEnough.getId()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Chassis is not long enough for %s", inCarryChe != null ? inCarryChe.toLogString() : inContainers.get(0).toLogString()));
			}
			return isChassisLongEnough;
		}

		// The OK result carries the requested key.
		return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassisNaturalKey);
	}

	@Nullable
	private Container getIntendedChassis(@NotNull List<Container> inContainers, @NotNull List<WorkInstruction> inWorkInstructions, @NotNull ValidationType inValidationType) {
		// Only the first work instruction's assigned chassis is consulted, even when several
		// instructions are passed.
		if (ValidationType.PULL_WITH_WORK_INSTRUCTION.equals(inValidationType) && !inWorkInstructions.isEmpty()) {
			WorkInstruction workInstruction = inWorkInstructions.get(0);
			String intendedChassisStr = workInstruction.getAssignedChassId();
			if(StringUtils.isNotBlank(intendedChassisStr)) {
				return getContainerFromKey(ContainerNaturalKey.get(intendedChassisStr));
			}
		} else if(ValidationType.PULL_WITH_HOUSEKEEPING_WORK_INSTRUCTION.equals(inValidationType)) {
			// If Housekeeping MOVE then Container is same as Chassis
			return inContainers.get(0);
		}
		// Null is returned for any other validation type, for an empty list and for a blank
		// assigned chassis id; the caller then skips the kind match.
		return null;
	}

    /**
     * Validates dropping the containers onto the chassis, without marrying them.
     *
     * @return  OK to drop here - this means the chassis exists, the containers fit and pass the reservation, housekeeping and N4 checks.
     */
	@NotNull
	@Override
	public XmlRdtError isChassisValidForDrop(@NotNull final ContainerNaturalKey inChassisNaturalKey, @Nullable final Che inCarryChe, @NotNull final List<Container> inContainers, @NotNull ValidationType inValidationType) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Processing isChassisValidForDrop for %s...", inCarryChe != null ? inCarryChe.toLogString() : inChassisNaturalKey.toString()));
		}

        // An empty work-instruction list is passed, so validateChassisLength falls back to each
        // container's active work instruction when a CHE is given.
        XmlRdtError isChassisValidEcn4Only = isChassisSuitableForContainerEcn4Only(inChassisNaturalKey, inCarryChe, inContainers, Collections.<WorkInstruction>emptyList(), inValidationType);
        if (XmlRdtErrorCode.OK.getId() != isChassisValidEcn4Only.getId()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Job %s not valid for chassis %s", inContainers.get(0).toLogString(), inChassisNaturalKey));
			}
			return isChassisValidEcn4Only;
		}

		Container chassis = getContainerFromKey(inChassisNaturalKey);
		assert chassis != null;

		// For the two drop types both this check and the housekeeping check return OK at once; any
		// other type passed here gets the full pull rules.
		XmlRdtError isReservedChassisAllowed = isReservedChassisAllowed(chassis, inValidationType, inCarryChe, null);
		if (XmlRdtErrorCode.OK.getId() != isReservedChassisAllowed.getId()) {
			return isReservedChassisAllowed;
		}

		if (!isHousekeepingChassisAllowed(chassis, inValidationType, inCarryChe)) {
			XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_HOUSEKEEPING, null, chassis.getEquipmentId());
			return xmlRdtError;
		}

		// Additional N4 checks of the chassis against the containers
		XmlRdtError isChassisValidN4 = validateChassisForContainersN4(chassis, inContainers);
		// N4 validation runs after every local check, and may fail with BENTO_SERVER_ERROR when
		// the server cannot be reached; cassettes and bombcarts skip it.
		if (XmlRdtErrorCode.OK.getId() != isChassisValidN4.getId()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Job %s not N4 valid for chassis %s", inContainers.get(0).toLogString(), inChassisNaturalKey));
			}
			return isChassisValidN4;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...Finished isChassisValidForDrop %s %s", Ecn4Util.concatenateLogStrings(inContainers), inChassisNaturalKey));
		}

		// Success carries the resolved chassis's natural key.
		return XmlRdtError.create(XmlRdtErrorCode.OK, null, chassis.getNaturalKey());
	}

	/**
	 * @return  OK to marry and drop here - this means the containers exist, and they fit, and they marry
	 */
	@NotNull
	@Override
	public XmlRdtError isChassisValidForDropAndMarry(@NotNull final ContainerNaturalKey inChassisNaturalKey, @Nullable final Che inCarryChe, @NotNull final List<Container> inContainers, @NotNull ValidationType inValidationType) {

		// Unlike isChassisValidForDrop, this path makes no separate N4 call; ValidationException
		// or IOException raised by marry are caught below and turned into N4_VALIDATION_ERROR or
		// BENTO_SERVER_ERROR.
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Processing isChassisValidForDropAndMarry for %s...", inCarryChe != null ? inCarryChe.toLogString() : inChassisNaturalKey.toString()));
			}

			XmlRdtError isChassisValidEcn4Only = isChassisSuitableForContainerEcn4Only(inChassisNaturalKey, inCarryChe, inContainers, Collections.<WorkInstruction>emptyList(), inValidationType);
			if (XmlRdtErrorCode.OK.getId() != isChassisValidEcn4Only.getId()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Job %s not valid for chassis %s", inContainers.get(0).toLogString(), inChassisNaturalKey));
				}
				return isChassisValidEcn4Only;
			}

			Container chassis = getContainerFromKey(inChassisNaturalKey);
			assert chassis != null;

			XmlRdtError isReservedChassisAllowed = isReservedChassisAllowed(chassis, inValidationType, inCarryChe, null);
			if (XmlRdtErrorCode.OK.getId() != isReservedChassisAllowed.getId()) {
				return isReservedChassisAllowed;
			}

			// Housekeeping chassis
			if (!isHousekeepingChassisAllowed(chassis, inValidationType, inCarryChe)) {
				XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_HOUSEKEEPING, null, chassis.getEquipmentId());
				return xmlRdtError;
			}

			// marry is reached only after existence, kind, length, reservation and housekeeping
			// checks have all returned OK.
			if ( marry(chassis, inContainers, "" )) {
				return XmlRdtError.create(XmlRdtErrorCode.OK, null);
			}
		} catch (ValidationException e) {
			// The exception's validation description is returned to the caller as the
			// N4_VALIDATION_ERROR argument.
			LOGGER.error("Error: " + e);
			return XmlRdtError.create(XmlRdtErrorCode.N4_VALIDATION_ERROR, e, e.getValidationErrorDesc());
		} catch (IOException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("...Not able to connect to Bento Server", e);
			}
			return XmlRdtError.create(XmlRdtErrorCode.BENTO_SERVER_ERROR, null);
		} finally {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Finished isChassisValidForDropAndMarry %s %s", Ecn4Util.concatenateLogStrings(inContainers), inChassisNaturalKey));
			}
		}

		return XmlRdtError.create(XmlRdtErrorCode.OK, null);

	}

	/**
	 * Validates pulling the chassis for the given work instructions.
	 *
	 * @return OK if the chassis is usable for the jobs, otherwise the error
	 */
	@NotNull
	@Override
	public XmlRdtError isChassisValidForJobs(@NotNull ContainerNaturalKey inChassisNaturalKey, @NotNull Che inCarryChe, @NotNull List<WorkInstruction> inWorkInstructions) {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Processing isChassisValidForJobs for %s...", inCarryChe.toLogString()));
			}
			// An empty list throws before any lookup.
			if(inWorkInstructions.isEmpty()) {
				throw new IllegalArgumentException(String.format("Chassis %s validation for no containers", inChassisNaturalKey));
			}
			ArrayList<TbdUnit> tbdUnits = new ArrayList<TbdUnit>();
			ArrayList<Container> containers = new ArrayList<Container>();

			// Each work instruction is sorted by its unit: container units add getContainer(),
			// other units add getTbd(), and an instruction with a null unit is skipped entirely.
			for (WorkInstruction workInstruction : inWorkInstructions) {
				IUnit unit = workInstruction.getUnit();
				if(unit != null) {
					if(unit.isAContainer()) {
						containers.add(workInstruction.getContainer());
					}
					else {
						tbdUnits.add(workInstruction.getTbd());
					}
				}
			}

			// Containers take precedence. A list holding only TBD units is accepted with no
			// chassis checks at all. Example: two instructions with TBD units give OK with an
			// empty argument, while one container plus one TBD unit runs the full chain for the
			// container alone.
			if (containers.isEmpty()) {
				if(tbdUnits.isEmpty())	{
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Chassis pull validation failed because there were no containers to validate"));
					}
					// A list whose units are all null ends here as UNKNOWN_CONTAINER.
					return XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, "");
				}
				else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("%s chassis pull is for TBD units", inCarryChe.toLogString()));
					}
					return XmlRdtError.create(XmlRdtErrorCode.OK, null, "");
				}
			}

			// Check if it is a housekeeping move
			Container firstContainer = containers.get(0);
			// A chassis-like first container marks a housekeeping move, where the unit being moved
			// is itself a chassis. That choice decides the kind match, the length rule and the
			// reservation rules applied below.
			ValidationType validationType = firstContainer.isChassisLike() ? ValidationType.PULL_WITH_HOUSEKEEPING_WORK_INSTRUCTION : ValidationType.PULL_WITH_WORK_INSTRUCTION;

			// The instructions are passed on, so getIntendedChassis and validateChassisLength use
			// the dispatched jobs rather than the containers' active instructions.
			XmlRdtError isChassisValidEcn4Only = isChassisSuitableForContainerEcn4Only(inChassisNaturalKey, inCarryChe, containers, inWorkInstructions, validationType);
			if (XmlRdtErrorCode.OK.getId() != isChassisValidEcn4Only.getId()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Job %s not ECN4 only valid for chassis %s", inWorkInstructions.get(0).toLogString(), inChassisNaturalKey));
				}
				return isChassisValidEcn4Only;
			}

			Container chassis = getContainerFromKey(inChassisNaturalKey);
			assert chassis != null;

			// Unlike the idle pull, the other-CHE check comes after the suitability check; with
			// this class's isAttachedChassisPullAllowed it always runs.
			if (!isAttachedChassisPullAllowed(chassis, validationType, inCarryChe)) {
				CheNaturalKey otherCheInUse = ChassisOperations.otherCheAttachedToChassis(inCarryChe, inChassisNaturalKey, getContext());
				if (otherCheInUse != null) {
					return XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_ALREADY_BEING_USED, null, inChassisNaturalKey, otherCheInUse);
				}
			}

			// A CHE that rejects this kind of chassis stops the pull here. The call still throws
			// when the CHE has no accepts type or the chassis key does not resolve.
			XmlRdtError isChassisAcceptedByChe = isChassisValidForChe(inChassisNaturalKey, inCarryChe);
			if (XmlRdtErrorCode.OK.getId() != isChassisAcceptedByChe.getId()) {
				return isChassisAcceptedByChe;
			}

			// Passing the dispatched list lets the reservation check accept a chassis assigned to
			// any listed instruction, and lets the ASC rules compare against the first
			// instruction.
			XmlRdtError isReservedChassisAllowed = isReservedChassisAllowed(chassis, validationType, inCarryChe, inWorkInstructions);
			if (XmlRdtErrorCode.OK.getId() != isReservedChassisAllowed.getId()) {
				return isReservedChassisAllowed;
			}

			if (!isHousekeepingChassisAllowed(chassis, validationType, inCarryChe)) {
				XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_HOUSEKEEPING, null, chassis.getEquipmentId());
				return xmlRdtError;
			}

			// Additional N4 checks of the chassis against the containers
			XmlRdtError isChassisValidN4 = validateChassisForContainersN4(chassis, containers);
			// Only containers, not TBD units, are sent to N4.
			if (XmlRdtErrorCode.OK.getId() != isChassisValidN4.getId()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Job %s not N4 valid for chassis %s", inWorkInstructions.get(0).toLogString(), inChassisNaturalKey));
				}
				return isChassisValidN4;
			}

			// Reached only when isAttachedChassisPullAllowed returns true, which this class never
			// does.
			if (isAttachedChassisPullAllowed(chassis, validationType, inCarryChe)) {
				List<CheNaturalKey> cheNaturalKeys = ChassisOperations.findOtherCheUsingThisChassis(inCarryChe, chassis.getNaturalKey(), getContext());
				updateOtherChassis(cheNaturalKeys, inCarryChe, getContext());
			}

			// Success carries the requested key.
			return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassisNaturalKey);

		} finally {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Finished isChassisValidForJobs %s %s", Ecn4Util.concatenateLogStrings(inWorkInstructions), inChassisNaturalKey));
			}
		}
	}

    /**
     * Unlike the other checks, this one throws IllegalArgumentException rather than returning an
     * error when the CHE has no accepts type or the key does not resolve, so callers should
     * confirm the chassis exists first.
     */
    @NotNull
    @Override
    public XmlRdtError isChassisValidForChe(@NotNull final ContainerNaturalKey inChassisNaturalKey, @NotNull final Che inCarryChe) {
        CheAcceptsChassisType cheAcceptsChassisType = inCarryChe.getCheAcceptsChassisTypeEnum();
        if (cheAcceptsChassisType == null) {
            LOGGER.error(String.format("%s has null accepts chassis type", inCarryChe.toErrorString()));
            throw new IllegalArgumentException(String.format("Che %s has no accept chassis type", inCarryChe.toLogString()));
        }
        Container chassis = getContainerFromKey(inChassisNaturalKey);
        if(chassis == null) {
           throw new IllegalArgumentException(String.format("Chassis %s does not exist", inChassisNaturalKey));
        }
        boolean chassisAllowed;
        // BOMBCARTS_ONLY, CHASSIS_ONLY and BOMBCARTS_AND_CHASSIS share one test: the unit must not
        // be a cassette. Examples: a cassette under CHASSIS_ONLY is refused; a bombcart under
        // CASSETTES_ONLY is refused, being chassis-like but not a cassette; a plain container
        // under CASSETTES_ONLY passes, since it is not chassis-like.
        switch(cheAcceptsChassisType) {
            case ANY:
                //Chassis Cassette Or BombCart is allowed
                chassisAllowed = true;
                break;
            case NONE:
                chassisAllowed = false;
                break;
            case BOMBCARTS_ONLY:
                chassisAllowed = !chassis.isCassette();
                break;
            case CHASSIS_ONLY:
                chassisAllowed = !chassis.isCassette();
                break;
            case CASSETTES_ONLY:
                chassisAllowed = chassis.isCassette() || !chassis.isChassisLike();
                break;
            case BOMBCARTS_AND_CHASSIS:
                chassisAllowed = !chassis.isCassette();
                break;
            // Any accepts type not handled above is treated as ANY.
            default:
                chassisAllowed = true;
                break;
        }

        // A refusal is logged at warn level with the equipment type and returned as
        // PULL_NOT_ALLOWED_RESERVED with the equipment id.
        if(!chassisAllowed) {
            LOGGER.warn(String.format("%s takes %s yet nominated dispatched to %s which is %s", inCarryChe.toLogString(), cheAcceptsChassisType,
                    chassis, chassis.getDebugQEquipmentType()));
            XmlRdtError xmlRdtError =  XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_RESERVED, null, chassis.getEquipmentId());
			return xmlRdtError;
        }

        return XmlRdtError.create(XmlRdtErrorCode.OK, null, chassis.getNaturalKey());
    }

    /*
    Logic:
        1. Drops are always allowed.
        2. A chassis without an active work instruction may always be pulled.
        3. A housekeeping chassis may be pulled from idle only from an ASC transfer zone position.
        4. A housekeeping chassis may be pulled with a work instruction.
     */
    @Override
    protected boolean isHousekeepingChassisAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType, @Nullable Che inChe) {
    	if(ValidationType.DROP_FROM_CHE.equals(inValidationType) || ValidationType.DROP_FROM_CLERK.equals(inValidationType)) {
    		if(LOGGER.isDebugEnabled()) {
    			LOGGER.debug(String.format("...Not TT drops %s allowed for any housekeeping chassis", inChassis.getEquipmentId()));
			}
    		return true;
		}
        // An active work instruction on the chassis is what marks it as under a housekeeping move;
        // without one, every pull passes.
        WorkInstruction housekeepingWorkInstruction = inChassis.getActiveWorkInstruction(getContext());
        if(housekeepingWorkInstruction == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Che pulls %s allowed, chassis has no HK moves", inChassis.getEquipmentId()));
            }
            return true;
        }

        // For an idle pull the decision rests on where the housekeeping instruction starts: a
        // from-slot in an ASC transfer zone allows it, and any other from-slot refuses it.
        if(ValidationType.PULL_FROM_IDLE.equals(inValidationType)) {

        	// Allow pulling from idle if trailer is in ASC transfer zone position
			if (TruckOperations.isASCTransferZonePosition(housekeepingWorkInstruction.getFromLocSlot(), getContext())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Che pull %s is allowed: in an ASC transfer zone to location %s",
							inChassis.getEquipmentId(), housekeepingWorkInstruction.getLocSlot()));
				}
				return true;
			}

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Che pulls %s from idle is not allowed, housekeeping chassis", inChassis.getEquipmentId()));
            }
            return false;
        }
        else {
            // All other pull types, including both work-instruction pulls, are allowed here.
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Che pulls %s allowed for any housekeeping move", inChassis.getEquipmentId()));
            }
            return true;
        }
    }

    @Override
    public boolean isAttachedChassisPullAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType, @Nullable Che inChe) {
        // Always false here, so the other-CHE check in the pull methods always applies and
        // updateOtherChassis is never reached.
        return false;
    }

    /**
	 *  Reserved Chassis Logic
     *  1. Drops are always allowed.
     *  2. A chassis whose work instruction belongs to a gate truck transaction may not be pulled.
     *  3. A chassis without a location, or one barred by the ASC transfer zone checks, may not be pulled.
     *  4. A chassis assigned to one of the dispatched work instructions may be pulled.
     *  5. A chassis nominated for another work instruction may not be pulled from idle, nor when that work
     *     instruction comes from an ASC transfer zone position.
     *
	 * @param inChassis  The chassis being considered
	 * @param inValidationType  The context in which the chassis is validated
	 * @return XmlRdtError with error code set.
	 */
    @Override
    protected XmlRdtError isReservedChassisAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType, @Nullable Che inCarryChe, @Nullable List<WorkInstruction> inWorkInstructions) {
		IEcn4Context context = getContext();

        if (ValidationType.DROP_FROM_CHE.equals(inValidationType) || ValidationType.DROP_FROM_CLERK.equals(inValidationType)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("...Non TT Che drops %s always allowed on reserved", inChassis.getEquipmentId()));
			}
            return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
        } else {
            // The chassis's own active work instruction drives the gate and ASC checks below.
            WorkInstruction chassisWorkInstruction = inChassis.getActiveWorkInstruction(getContext());

            // A non-zero gate truck transaction gkey refuses the pull before every other pull
            // rule, including the dispatched-list match.
            if(chassisWorkInstruction != null && chassisWorkInstruction.getGateTruckTransactionGkey() != 0) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s of delivery (has transaction gkey) is not allowed, reserved for %s", inChassis.getEquipmentId(), chassisWorkInstruction.toLogString()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_GATE, null, inChassis.getEquipmentId());
            }

			// A trailer without a location has not been dropped yet, so it is treated as reserved
			String chassisLocation = inChassis.getLocSlot();
			if (chassisLocation == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...isReservedChassisAllowed chassis location is null for %s", inChassis.toLogString()));
				}
				return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_RESERVED, null, inChassis.getEquipmentId());
			}

			// isASCRelatedChassisAllowed returns true when the pull must be refused, so a true
			// result becomes PULL_NOT_ALLOWED_ASC.
			if (isASCRelatedChassisAllowed(inChassis, inValidationType, inWorkInstructions, chassisWorkInstruction, chassisLocation)) {
				return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_ASC, null, inChassis.getEquipmentId());
			}

            // Only PULL_WITH_WORK_INSTRUCTION gets the dispatched-list match; a housekeeping pull
            // goes straight to the nominated-instruction rules.
            if(ValidationType.PULL_WITH_WORK_INSTRUCTION.equals(inValidationType) && inWorkInstructions != null) {
                // it is a dispatch event to jobs
                // if this one is in the list it can be fetched.
                for (WorkInstruction dispatchedWorkInstruction : inWorkInstructions) {
                    // Equipment id and assigned chassis id are compared as exact strings, and the
                    // first instruction naming this chassis allows the pull.
                    if(inChassis.getEquipmentId().equals(dispatchedWorkInstruction.getAssignedChassId())) {
                        if(LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...Che pulls %s for reserved  WI %s", inChassis.getEquipmentId() , Joiner.on(", ").join(inWorkInstructions)));
                        }
                        return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
                    }
                }
            }

            // Work instruction for which this chassis is nominated, if any
            WorkInstruction workInstruction = ChassisOperations.getWorkInstructionFromNominatedChassis(inChassis, context);

            // A chassis nominated for no work instruction is free for any pull type.
            if(workInstruction == null) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s is allowed, no WI associated with it" , inChassis.getEquipmentId()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
            }

            // Example: a chassis nominated for some instruction is refused on an idle pull. On a
            // housekeeping pull, or on a work-instruction pull that did not list it, it passes
            // unless that instruction starts in an ASC transfer zone.
            if(ValidationType.PULL_FROM_IDLE.equals(inValidationType)) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s from idle is not allowed for reserved %s" , inChassis.getEquipmentId(), workInstruction.toLogString() ));
                }
                return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_RESERVED, null, inChassis.getEquipmentId());
            }
            else {
                // Do not allow pulling if the reserved work instruction comes from an ASC transfer zone position
				if (TruckOperations.isASCTransferZonePosition(workInstruction.getFromLocSlot(), context)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("...Che pulls %s is not allowed for reserved  ASC %s %s", inChassis.getEquipmentId(), workInstruction.getFromLocSlot(), workInstruction.toLogString()));
					}
					return XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_ASC, null, inChassis.getEquipmentId());
				}
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s is allowed, reserved for %s" , inChassis.getEquipmentId(), workInstruction.toLogString()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.getNaturalKey());
            }
        }
    }


    /**
     * @return true if the pull is barred because the chassis is in an ASC transfer zone position
     */
    protected boolean isASCRelatedChassisAllowed(@NotNull Container inChassis, @NotNull ValidationType inValidationType,
                                                 @Nullable List<WorkInstruction> inWorkInstructions,
                                                 @Nullable WorkInstruction inChassisWorkInstruction, @NotNull String inChassisLocation) {
        // Nothing is barred unless the chassis currently sits in an ASC transfer zone position;
        // every other location falls through to false at the end.
        if (TruckOperations.isASCTransferZonePosition(inChassisLocation, getContext())) {

            // A null list, as passed by isChassisValidForPull, lets through a chassis whose own
            // active instruction also starts in an ASC transfer zone.
            if(inChassisWorkInstruction != null && inWorkInstructions == null) {
                if(TruckOperations.isASCTransferZonePosition(inChassisWorkInstruction.getFromLocSlot(), getContext())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...Che pull %s is allowed: in an ASC transfer zone to location %s",
                                inChassis.getEquipmentId(), inChassisWorkInstruction.getLocSlot()));
                    }
                    return false;
                }
            }

			// Idle pulls are never barred by this method.
			if(ValidationType.PULL_FROM_IDLE.equals(inValidationType)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Che pulls %s is allowed: in an ASC transfer zone", inChassis.getEquipmentId()));
				}
				return false;
			}

            // A work-instruction pull with no list is treated as barred and logged at warn level.
            if(inWorkInstructions == null) {
                LOGGER.warn(String.format("...Che pulls %s with WI, but there were no WI, check how this is called", inChassis.getEquipmentId()));
                return true;
            }

            // Only the first dispatched instruction is examined, and an empty list makes get(0)
            // throw IndexOutOfBoundsException. Example: a dispatched instruction assigned chassis
            // X while chassis Y is pulled from a transfer zone is barred; an empty assigned id
            // skips that test.
            WorkInstruction workInstructionDispatched = inWorkInstructions.get(0);
            //If the dispatched WI has a different assigned chassis, this one may not be pulled
            if (!workInstructionDispatched.getAssignedChassId().isEmpty() && !workInstructionDispatched.getAssignedChassId().equals(inChassis.getEquipmentId())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls %s not allowed: in an ASC transfer zone", inChassis.getEquipmentId()));
                }
                return true;
            }

			//Check to see if the work instruction has already been dispatched to ITV
			if (workInstructionDispatched.isDispatchedToCheOrITV()) {
				// An instruction already dispatched to a CHE or ITV ends the check as allowed,
				// before the lane scan.
				LOGGER.info(String.format("...Che pulls %s with WI,  is already dispatched to ITV. Proceeding with dispatch ", inChassis.getEquipmentId()));
				return false;
			}

			//If an automated CHE is dispatched to this park position, the pull must fail
			List<WorkInstruction> workInstructionsForLane = getWorkInstructionForParkPosition(inChassisLocation, getContext());
			// Every instruction planned for this park position is scanned. The first one that is
			// dispatched and whose CHE is automated equipment bars the pull, while undispatched
			// automated work is only logged.
			for (WorkInstruction workInstruction: workInstructionsForLane) {
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
				Che che = workAssignment.getChe();
				if(workInstruction.isDispatched() && CheKind.isAutomatedEquipment(che.getCheKind())) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Truck is pulling a %s chassis that has ASC %s dispatched here, pull is not allowed!", inChassis.getEquipmentId(), workInstruction.toLogString()));
					}
					return true;
				}
				else if(CheKind.isAutomatedEquipment(che.getCheKind()) && LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Truck is pulling a %s chassis that has ASC %s planned here, not yet dispatched", inChassis.getEquipmentId(), workInstruction.toLogString()));
				}
			}
        }// ASC transfer zone position check
        return false;
    }

    /**
     * Only plain chassis go to validate(), while cassettes and bombcarts are accepted without it.
     * The checked exceptions from validate become N4_VALIDATION_ERROR or BENTO_SERVER_ERROR
     * results, so callers see only XmlRdtError values.
     */
    @NotNull
    private XmlRdtError validateChassisForContainersN4(@NotNull Container inChassisOrCassette, @NotNull List<Container> inContainers) {
        if (!inChassisOrCassette.isCassette() && !inChassisOrCassette.isBombcart()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Have to validate containers and chassis with N4 to verify N4 connection %s %s", Ecn4Util.concatenateLogStrings(inContainers), inChassisOrCassette.getEquipmentId()));
            }
            try {
                validate(inChassisOrCassette, inContainers);
            } catch (ValidationException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("...N4 validation failed: ", e);
                }
                return XmlRdtError.create(XmlRdtErrorCode.N4_VALIDATION_ERROR, e, e.getValidationErrorDesc());
            } catch (IOException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("...Not able to connect to Bento Server: ", e);
                }
                return XmlRdtError.create(XmlRdtErrorCode.BENTO_SERVER_ERROR, null);
            }
            return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassisOrCassette);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is a %s so don't validate with N4 - it is assumed to be able to take %s", inChassisOrCassette.toLogString(), inChassisOrCassette.isCassette() ? "Cassette" : "bombcart", Ecn4Util.concatenateLogStrings(inContainers)));
        }
        return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassisOrCassette.getNaturalKey());
    }

    /**
     * Chooses one of three length rules. Housekeeping pulls demand equal nominal lengths; a call
     * with no CHE sums feet against the chassis; a call with a CHE offers each work instruction to
     * a CheTrailerPayload.
     */
    protected XmlRdtError validateChassisLength(@NotNull Container inChassis, @NotNull List<Container> inContainers, @Nullable Che inCarryChe, @NotNull List<WorkInstruction> inWorkInstructions, @NotNull ValidationType inValidationType) {
        IEcn4Context context = getContext();
        // Container keys are collected up front only to name them in a TRAILER_NOT_LONG_ENOUGH
        // error.
        List<ContainerNaturalKey> containerNaturalKeys = ImmutableList.copyOf(Iterables.transform(inContainers, new Function<Container, ContainerNaturalKey>() {
            @Override
            public ContainerNaturalKey apply(@NotNull Container inContainer) {
                return inContainer.getNaturalKey();
            }
        }));

        // Fallback instructions are gathered only when none were passed, from each container's
        // active work instruction in list order; they are used only on the CHE path.
        List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
        if (inWorkInstructions.isEmpty()) {
            for (Container container : inContainers) {
                WorkInstruction instruction = container.getActiveWorkInstruction(getContext());
                workInstructions.add(instruction);
            }
        }

        // For a housekeeping pull only the first container, the unit being moved, is compared, and
        // a match returns OK without any capacity sum.
        if (ValidationType.PULL_WITH_HOUSEKEEPING_WORK_INSTRUCTION.equals(inValidationType)) {
        	// A housekeeping chassis must have the same nominal length as the job
            if (!inChassis.getNominalLength(context).equals(inContainers.get(0).getNominalLength(context))) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Trailer %s is different length than job %s, HK chassis must be same nominal length", inChassis.toLogString(), inContainers.get(0).toLogString()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_FOR_JOB, null, inChassis.getNaturalKey());
            }
            return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.toLogString());
        }


        // Without a CHE the check is a plain sum of nominal lengths.
        if (inCarryChe == null) {

            // Capacity is the chassis nominal length rounded to whole feet, while container
            // lengths are added without rounding.
            Amount<Length> capacityLength = Amount.valueOf(Math.round(inChassis.getNominalLength(context).getLengthInFeet()), NonSI.FOOT);
            Amount<Length> capacityNominalLengthAccumulator = Amount.valueOf(0L, NonSI.FOOT);

            //First the containers already on the chassis
            List<Container> ladenContainers = ChassisOperations.getContainersFromChassis(inChassis.getEquipmentId(), getContext());
            // Containers already laden on the chassis count against capacity before the new ones.
            for(Container container : ladenContainers) {
                Amount<Length> lengthToAdd = Amount.valueOf(container.getNominalLength(context).getLengthInFeet(), NonSI.FOOT);
                capacityNominalLengthAccumulator = capacityNominalLengthAccumulator.plus(lengthToAdd);
            }

            //Then the containers being validated, by nominal length
            for (Container container : inContainers) {
                Amount<Length> lengthToAdd = Amount.valueOf(container.getNominalLength(context).getLengthInFeet(), NonSI.FOOT);
                capacityNominalLengthAccumulator = capacityNominalLengthAccumulator.plus(lengthToAdd);
            }

            Amount<Length> remainingCapacityLength = capacityLength.minus(capacityNominalLengthAccumulator);
            // Example: a 40 ft chassis carrying one 20 ft container accepts another 20 ft one,
            // since a remainder of 0 is not less than 0, but refuses a 40 ft one, which leaves
            // minus 20 ft.
            boolean isChassisLongEnough = !remainingCapacityLength.isLessThan(Amount.valueOf(0L, NonSI.FOOT));
            if (!isChassisLongEnough) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Trailer %s is too small for the job", inChassis.toLogString()));
                }
                return XmlRdtError.create(XmlRdtErrorCode.TRAILER_NOT_LONG_ENOUGH, null, inChassis.getNaturalKey(), inChassis.getNominalLength(context).getLengthInFeet(), Joiner.on(", ").join(containerNaturalKeys));
            }
        } else {
            // With a CHE, fit is judged by a CheTrailerPayload built for this chassis and CHE. The
            // instructions are offered one by one, and the first refused offer fails the whole
            // job.
            CheTrailerPayload cheTrailerPayload = CheTrailerPayload.getInstanceBasedOnChassis(inChassis, inCarryChe, context);

            List<WorkInstruction> workInstructionsForChassis = (!inWorkInstructions.isEmpty()) ? inWorkInstructions : workInstructions;
            for (WorkInstruction workInstruction : workInstructionsForChassis) {
                if (!cheTrailerPayload.offer(workInstruction)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Trailer %s is too small for the job", inChassis.toLogString()));
                    }
                    return XmlRdtError.create(XmlRdtErrorCode.TRAILER_NOT_LONG_ENOUGH, null, inChassis.getNaturalKey(), inChassis.getNominalLength(context).getLengthInFeet(), Joiner.on(", ").join(containerNaturalKeys));
                }
            }
        }
        // Success carries the chassis log string as its argument rather than a key.
        return XmlRdtError.create(XmlRdtErrorCode.OK, null, inChassis.toLogString());
    }

    /**
     * @param inPulledChassisOrContainer  Containers or chassis.
     * @return always INVALID_TRAILER in this implementation
     */
    protected XmlRdtError isPulledChassisHasPlan(@NotNull Container inPulledChassisOrContainer, @NotNull Che inChe, @NotNull IEcn4Context inContext) {
        // The arguments and context are ignored, so every call yields the same error with a null
        // argument.
        return XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, null);
    }

    @NotNull
    @Override
    public DoubleValue<ContainerNaturalKey, XmlRdtError> findChassisForJob(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {
        // No chassis is proposed: the first value is null and the error is OK, so callers must
        // handle a null key.
        return new DoubleValue<>(null, XmlRdtError.create(XmlRdtErrorCode.OK, null));
    }

    @NotNull
    @Override
    public String getName() {
        // Returns the canonical name of the runtime class, so a subclass reports its own name here
        // and in toLogString.
        return getClass().getCanonicalName();
    }

    @NotNull
    @Override
    public String toLogString() {
        return getName();
    }
}
