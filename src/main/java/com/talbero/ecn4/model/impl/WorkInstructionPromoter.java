/*
 * Tracks in memory which work instruction keys are promoted to which CHE, as a concurrent map from
 * CHE key to a concurrent set of work instruction keys. Promoting for a CHE first strips those
 * keys from every existing entry, refreshing the job list of each CHE that lost one, and then
 * stores the new set, so each key ends up under a single CHE. The query and clear methods read or
 * change the stored sets in place, and several are marked as needing the work instruction list
 * lock held by the caller.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the keys of promoted work instructions per CHE in memory only.
 */
@ThreadSafe
public final class WorkInstructionPromoter extends AbstractWorkInstructionPromoter {

	private WorkInstructionPromoter() {
		// not externally instantiable
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public Set<Long> getPromotedWorkInstructions(@NotNull final Che inChe) {
		return getPromotedWorkInstructions(inChe.getKey());
	}

	/**
	 * Returns the stored set itself rather than a copy, so a caller that changes it, as
	 * clearPromotedWorkInstructions does, changes the map; a CHE with no entry gets an immutable
	 * empty set.
	 */
	@NotNull
	private Set<Long> getPromotedWorkInstructions(@NotNull final Long inCheKey) {
		final Set<Long> workInstructionKeys = this._promotedWorkInstructionsByChe.get(inCheKey);
		if (workInstructionKeys != null) {
			return workInstructionKeys;
		}
		return Collections.emptySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void promoteWorkInstructions(@NotNull final Che inChe, @NotNull IEcn4Context inContext, @NotNull final WorkInstruction... inWorkInstructions) {
		promoteWorkInstructions(inChe.getKey(), inContext,inWorkInstructions);
	}

	/**
	 * Replaces rather than merges: afterwards the CHE holds exactly the keys passed in, and any it
	 * held before are dropped. An empty argument list stores an empty set for the CHE.
	 */
	private void promoteWorkInstructions(@NotNull final Long inCheKey, IEcn4Context inContext, @NotNull final WorkInstruction... inWorkInstructions) {
		final Set<Long> workInstructionKeys = createListOfWorkInstructionKeys(inWorkInstructions);

		// remove work instruction keys from other CHEs (work instructions must be assigned to only one CHE)
		// should be guarded by a valid write lock on promotion list
		checkIfWorkInstructionsArePromotedByAnotherChe(workInstructionKeys, inContext);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("adding promoted work instructions [%s] to che with key >%s<", Arrays.asList(inWorkInstructions), inCheKey));
		}
		// The put must come after the scan, because the scan also walks this CHE's own entry and
		// would otherwise strip the new keys from the set just stored.
		this._promotedWorkInstructionsByChe.put(inCheKey, workInstructionKeys);
	}

	/**
	 * need to enforce this to be called only when you have a lock otherwise data gets messy
	 */
	@Override
	@GuardedBy ("LOCK_WORK_INSTRUCTION_LIST")
	public boolean isWorkInstructionPromoted(final @NotNull WorkInstruction inWorkInstruction) {
		// Walks every CHE's set and returns true at the first one holding the key, so the cost
		// grows with the number of CHEs that have promotions.
		final Long workInstructionKey = inWorkInstruction.getKey();
		final Collection<Set<Long>> promotedWorkInstructions = this._promotedWorkInstructionsByChe.values();
		for (Set<Long> promotedWorkInstruction : promotedWorkInstructions) {
			if (promotedWorkInstruction.contains(workInstructionKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * need to enforce this to be called only when you have a lock otherwise data gets messy
	 */
	@Override
	@GuardedBy ("LOCK_WORK_INSTRUCTION_LIST")
	public boolean isWorkInstructionPromotedByChe(final @NotNull Che inChe, final @NotNull WorkInstruction inWorkInstruction) {
		return getPromotedWorkInstructions(inChe).contains(inWorkInstruction.getKey());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearPromotedWorkInstructions(@NotNull final Che inChe, @NotNull final WorkInstruction... inWorkInstructions) {
		final Set<Long> workInstructionKeysToRemove = createListOfWorkInstructionKeys(inWorkInstructions);

		// remove the provided work instruction keys from promotion list
		final Set<Long> existingWorkInstructionKeys = getPromotedWorkInstructions(inChe);
		// Removes through the live stored set, so no put is needed; for a CHE with no entry this
		// runs on the empty set and changes nothing.
		existingWorkInstructionKeys.removeAll(workInstructionKeysToRemove);

		// if removing work instructions resulted in an empty list, remove the che altogether
		if (existingWorkInstructionKeys.isEmpty()) {
			// Dropping the entry keeps CHEs without promotions out of the map; for a CHE that
			// never had an entry this remove does nothing.
			this._promotedWorkInstructionsByChe.remove(inChe.getKey());
		}
	}

	/**
	 * need to enforce this to be called only when you have a lock otherwise data gets messy
	 */
	@Override
	@GuardedBy ("LOCK_WORK_INSTRUCTION_LIST")
	public void clearPromotedWorkInstruction(final @NotNull WorkInstruction inWorkInstruction) {
		// Unlike clearPromotedWorkInstructions, this removes the key from every CHE's set and
		// leaves any set it empties in the map.
		final Long workInstructionKey = inWorkInstruction.getKey();
		final Collection<Set<Long>> promotedWorkInstructions = this._promotedWorkInstructionsByChe.values();
		for (Set<Long> promotedWorkInstruction : promotedWorkInstructions) {
			promotedWorkInstruction.remove(workInstructionKey);
		}
	}

	/**
	 * Runs before the new set is stored, so it covers only existing entries, including the
	 * promoting CHE's own. Each removed key logs at debug and refreshes that CHE's job list once,
	 * so keys {7, 9} both held by CHE 3 give two removals and two refreshes of CHE 3.
	 */
	@GuardedBy ("LOCK_WORK_INSTRUCTION_LIST")
	private void checkIfWorkInstructionsArePromotedByAnotherChe(@NotNull final Set<Long> inNewWorkInstructionKeys, IEcn4Context inContext) {
		for (Map.Entry<Long, Set<Long>> entry : this._promotedWorkInstructionsByChe.entrySet()) {
			final Long cheKey = entry.getKey();
			final Set<Long> wiKeys = entry.getValue();
			for (Long newWorkInstructionKey : inNewWorkInstructionKeys) {
				if (wiKeys.remove(newWorkInstructionKey)) {
					final String logMessage = String.format("removed promoted work instruction key >%s< from che with key >%s<", newWorkInstructionKey, cheKey);
					logRemovePromotedWorkInstructions(logMessage, false);
					refreshOtherCheJobList(cheKey, inContext);
				}
			}
		}
	}

	@GuardedBy ("LOCK_WORK_INSTRUCTION_LIST")
	private Set<Long> createListOfWorkInstructionKeys(@NotNull final WorkInstruction... inWorkInstructions) {
		// A set backed by ConcurrentHashMap can be iterated and changed from several threads
		// without ConcurrentModificationException, and duplicate keys collapse to one.
		final Set<Long> workInstructionKeys = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		for (WorkInstruction workInstruction : inWorkInstructions) {
			workInstructionKeys.add(workInstruction.getKey());
		}
		return workInstructionKeys;
	}

	/**
	 * With inIsError false, as in the only call shown, the message is written only when debug
	 * logging is enabled.
	 */
	private void logRemovePromotedWorkInstructions(@NotNull final String inLogMessage, final boolean inIsError) {
		if (inIsError) {
			LOGGER.error(inLogMessage);
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(inLogMessage);
		}
	}


	/**
	 * Resolves the CHE's natural key inside a read action, then checks the CHE's RDT state
	 * machine; only a CHE whose current state name is one of the job list states gets its state
	 * broadcast, which refreshes the job list it shows.
	 */
	private void refreshOtherCheJobList(@NotNull final Long inCheKey, @NotNull IEcn4Context inContext) {
		final ICheMapper cheMapper = inContext.getCheMapper();
		CheNaturalKey cheNaturalKey =  new AbstractReadAction<CheNaturalKey>(inContext) {
			@Override
			protected void run(ActionResult<CheNaturalKey> inResult) {
				final Che aChe = cheMapper.getByKey(inCheKey);
				// An unknown CHE key puts an UNKNOWN_CHE exception into the action result instead
				// of a natural key.
				if (aChe == null) {
					inResult.setException(new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheKey)));
					return;
				}
				inResult.setResultValue(aChe.getNaturalKey());
			}
		}.execute().getResultValue();
		IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
		StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);

		// check to see if operator is in job list
		final StateId currentState = stateMachine.getCurrentState();
		final String currentStateName = currentState.getName();
		if(_joblistStates.contains(currentStateName)) {
			// Broadcast the current CHE state so the job list is refreshed
			XmlRdtHelper.broadcastCurrentCheState(cheNaturalKey, inContext);
			if (LOGGER.isDebugEnabled()) {
				String logMessage = String.format("Remove promoted WI from job list for Che >%s<", cheNaturalKey.toString());
				LOGGER.debug(logMessage);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public synchronized String getName() {
		// Caches the canonical class name on first use; synchronized so the field is written and
		// read under one lock.
		if(_thisClassCannonicalName == null){
			_thisClassCannonicalName = getClass().getCanonicalName();
		}
		return _thisClassCannonicalName;
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public String toLogString() {
		return getName();
	}

	private static final Logger LOGGER = Logger.getLogger(WorkInstructionPromoter.class);
	@NotNull
	private final Map<Long, Set<Long>> _promotedWorkInstructionsByChe = new ConcurrentHashMap<Long, Set<Long>>();
	/**
	 * State names matched against the state machine's current state in refreshOtherCheJobList.
	 */
	private final ImmutableSet<String> _joblistStates = ImmutableSet.of("FORM_JOB_LIST", "FORM_STRADDLE_JOB_LIST");
	private String _thisClassCannonicalName;
}
