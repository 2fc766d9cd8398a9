package com.talbero.ecn4.xmlrdt.states;

import com.google.common.collect.BiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;

import java.util.Map;
import java.util.Set;

import javax.measure.quantity.Mass;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jscience.physics.amount.Amount;

/**
 * A payload summary of what a CHE says it is carrying versus what its work assignment
 * says it should be carrying. Adds information specific to state transition determination.
 */
public final class PayloadSummary {
	
	@NotNull
	private final XmlRdtPayloadView _reported;
	@NotNull
	private final WorkAssignmentPayloadView _planned;
	@NotNull
	private final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> _liftedKeys;
	@NotNull
	private final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> _liftedVsPlannedDiff ;

	
	private PayloadSummary(
		@NotNull WorkAssignmentPayloadView inPlanned,
		@NotNull XmlRdtPayloadView inReported,
		@NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
		@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedKeys) {
		
		super();
		_planned = inPlanned;
		_reported = inReported;
		_liftedKeys = inLiftedKeys;
		_liftedVsPlannedDiff = inLiftedVsPlannedDiff;
	}

	/**
	 * Builds a complete PayloadSummary comprising the lifted WIs, reported containers, and planned containers.
	 * 
	 * @param inContextMessage {@link XmlRdtMessageWrapper}
	 * @param inStateContext {@link IStateContext} 
	 * @param inContext {@link IEcn4Context}
	 * @return {@link PayloadSummary}
	 */
	public static PayloadSummary createPayloadSummary(
		@NotNull XmlRdtMessageWrapper inContextMessage, @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext) {

		//Get the planned and reported Container (CHE) payloads
		XmlRdtPayloadView reported = new XmlRdtPayloadView(inContextMessage, inContext);
		CheNaturalKey cheName = reported.getCheName();
		WorkAssignmentPayloadView planned = new WorkAssignmentPayloadView(cheName, inContext);

		// Reported keys are merged over the stored history below. An empty report leaves the
		// stored keys unchanged.
		BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> reportedKeys = reported.asWIKeys();

		//get any previously stored WI NKs to create new ones...
		Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> storedKeys = getPayloadWorkInstructionKeys(inStateContext);
		
		// The lifted map is a BiMap, so a key holder may sit at only one JPOS. Stored keys come
		// first so that this message's report overrides them, slot by slot.
		BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> liftedWIKeys = HashBiMap.create();
		liftedWIKeys.putAll(storedKeys); //start with the built up history, which will be "lower" in the payload
		
		for(Map.Entry<XmlRdtJposType, IKeyHolder<WorkInstruction>> entry : reportedKeys.entrySet()){
			XmlRdtJposType jposType = entry.getKey();
			IKeyHolder<WorkInstruction> value = entry.getValue();
			
			//clear the contents of the whole map if we have moved to a 1x1 load
			if(jposType.equals(XmlRdtJposType.CENTER)){
				liftedWIKeys.clear();
			}

			//update the value stored for this JPOS type.
			liftedWIKeys.forcePut(jposType, value);
		}
		
		//copy the lifted data
		ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> immutableWIKeys = ImmutableBiMap.copyOf(liftedWIKeys);
		//save to state context

		setPayloadWorkInstructionKeys(immutableWIKeys, inStateContext);
		
		//diff
		MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> liftedVsPlannedDifference = Maps.difference(immutableWIKeys, planned.asWIKeys());

		//create the summary
		PayloadSummary payloadSummary = new PayloadSummary(planned,reported,liftedVsPlannedDifference, immutableWIKeys);
		// The summary is logged only at debug level, so its string form is not built otherwise.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(payloadSummary);
		}
		return payloadSummary;
	}
	

	@NotNull
	public XmlRdtPayloadView getReported() {
		return _reported;
	}

	@NotNull
	public WorkAssignmentPayloadView getPlanned() {
		return _planned;
	}

	/**
	 * Returns a {@link MapDifference} of the lifted payload vs. the planned payload.
	 * 
	 * @return {@link MapDifference} 
	 */
	@NotNull
	public MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> getLiftedVsPlannedDiff() {
		return _liftedVsPlannedDiff;
	}

	
	/**
	 * Gets a {@link BiMap} of this object's lifted {@link WorkInstruction} keys organized by {@linkplain XmlRdtJposType}.
	 *
	 * @return {@link BiMap} 
	 */
	@NotNull
	public ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> getLiftedKeys() {
		return _liftedKeys;
	}

	//helper method
	
	/**
	 * Retrieve a map of {@link WorkInstruction} keys that have been lifted, as stored on the supplied {@link IStateContext}.
	 * 
	 * @param inStateContext {@link IStateContext}
	 * @return Map of {@linkplain IKeyHolder} objects organized by {@linkplain XmlRdtJposType} 
	 */
	@NotNull
	public static Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> getPayloadWorkInstructionKeys(@NotNull IStateContext inStateContext){
		// An EnumMap copy is returned, never the stored map, so callers can change the result
		// freely. When nothing is stored the result is empty, not null.
		Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> map = Maps.newEnumMap(XmlRdtJposType.class);
		@SuppressWarnings("unchecked")
		Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> storedPayloadKeys = (Map<XmlRdtJposType, IKeyHolder<WorkInstruction>>) 
				inStateContext.getAttribute(StateAttributeKey.PAYLOAD_WORK_INSTRUCTION_KEYS);
		if(storedPayloadKeys != null){
			map.putAll(storedPayloadKeys);
		}
		return map;
	}
	
	
	/**
	 * Store a map of the {@link WorkInstruction} keys that have been lifted onto the supplied {@link IStateContext}.
	 * 
	 * @param inPayloadWorkInstructionKeys map of {@linkplain IKeyHolder} objects organized by {@linkplain XmlRdtJposType} 
	 * @param inStateContext {@link IStateContext} 
	 */
	public static void setPayloadWorkInstructionKeys(
			@NotNull Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> inPayloadWorkInstructionKeys,
			@NotNull IStateContext inStateContext){
		inStateContext.setAttribute(StateAttributeKey.PAYLOAD_WORK_INSTRUCTION_KEYS, inPayloadWorkInstructionKeys);
	}

	public static void clearPayloadWorkInstructionKeys(@NotNull IStateContext inStateContext) {
		inStateContext.clearAttribute(StateAttributeKey.PAYLOAD_WORK_INSTRUCTION_KEYS);
	}

	/**
	 * Get payload container {@link AbstractNaturalKey} objects from the supplied state context.
	 *
	 * @param inStateContext {@link IStateContext}
	 *
	 * @return {@link AbstractNaturalKey} objects for the containers stored on the context
	 */
	@NotNull
	public static Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> getPayloadContainerKeys(@NotNull IStateContext inStateContext){
		Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> map = Maps.newEnumMap(XmlRdtJposType.class);
		
		@SuppressWarnings("unchecked")
		Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> storedPayloadKeys = (Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>>)
				inStateContext.getAttribute(StateAttributeKey.PAYLOAD_CONTAINER_KEYS);

		if(storedPayloadKeys != null){
			map.putAll(storedPayloadKeys);
		}
		return map;
	}
	
	
	/**
	 * Set payload {@link AbstractNaturalKey} objects onto the supplied state context.
	 * 
	 * @param inPayloadContainerKeys the {@link AbstractNaturalKey} objects that reference containers
	 * @param inStateContext {@link IStateContext} the context to store on
	 */
	public static void setPayloadContainerKeys(
			@NotNull ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> inPayloadContainerKeys,
			@NotNull IStateContext inStateContext
			){
		inStateContext.setAttribute(StateAttributeKey.PAYLOAD_CONTAINER_KEYS, inPayloadContainerKeys);
	}
	
	public static void clearPayloadContainerKeys(@NotNull IStateContext inStateContext) {
		inStateContext.clearAttribute(StateAttributeKey.PAYLOAD_CONTAINER_KEYS);
	}

	/**
	 * Get payload containers from the supplied state context.
	 * 
	 * @param inStateContext {@link IStateContext}
	 * @return Map<XmlRdtJposType, IUnit> map of containers
	 */
	@NotNull
	public static Map<XmlRdtJposType, IUnit> getPayloadContainers(@NotNull IStateContext inStateContext){
		Map<XmlRdtJposType, IUnit> map = Maps.newEnumMap(XmlRdtJposType.class);
		
		@SuppressWarnings("unchecked")
		Map<XmlRdtJposType, IUnit> storedPayload = (Map<XmlRdtJposType, IUnit>)
				inStateContext.getAttribute(StateAttributeKey.PAYLOAD_CONTAINERS);
		
		if (storedPayload != null) {
			map.putAll(storedPayload);
		}
		return map;
	}
	
	/**
	 * Set the payload containers onto the supplied state context.
	 * 
	 * @param inPayloadContainers the containers to be set onto the context
	 * @param inStateContext {@link IStateContext}
	 */
	public static void setPayloadContainers(
			@NotNull Map<XmlRdtJposType, IUnit> inPayloadContainers,
			@NotNull IStateContext inStateContext
			){
		inStateContext.setAttribute(StateAttributeKey.PAYLOAD_CONTAINERS, inPayloadContainers);
	}
	
	public static void clearPayloadContainers(@NotNull IStateContext inStateContext) {
		inStateContext.clearAttribute(StateAttributeKey.PAYLOAD_CONTAINERS);
	}
	
	
	/**
	 * Get the payload containers weight from the supplied state context.
	 *
	 * @param inStateContext {@link IStateContext}
	 * @return Map<XmlRdtJposType, Amount<Mass>> container weights
	 */
	@NotNull
	public static Map<XmlRdtJposType, Amount<Mass>> getPayloadContainerWeight(@NotNull IStateContext inStateContext){
		Map<XmlRdtJposType, Amount<Mass>> map = Maps.newEnumMap(XmlRdtJposType.class);
		
		@SuppressWarnings("unchecked")
		Map<XmlRdtJposType, Amount<Mass>> storedPayload = (Map<XmlRdtJposType, Amount<Mass>>)
				inStateContext.getAttribute(StateAttributeKey.CONTAINER_WEIGHT);
		
		if (storedPayload != null) {
			map.putAll(storedPayload);
		}
		return map;
	}

	/**
	 * Set the payload containers weight onto the supplied state context.
	 *
	 * @param inPayloadContainerWeight the containers weight to be set onto the context
	 * @param inStateContext {@link IStateContext}
	 */
	public static void setPayloadContainerWeight(
			@NotNull Map<XmlRdtJposType, Amount<Mass>> inPayloadContainerWeight,
			@NotNull IStateContext inStateContext
			){
		inStateContext.setAttribute(StateAttributeKey.CONTAINER_WEIGHT, inPayloadContainerWeight);
	}

	public static void clearPayloadContainerWeight(@NotNull IStateContext inStateContext) {
		inStateContext.clearAttribute(StateAttributeKey.CONTAINER_WEIGHT);
	}

	/**
	 * Remove rehandled containers from the payload stored on the state context.
	 * 
	 * @param inContainerNaturalKeys {@link AbstractNaturalKey} objects of the rehandled containers
	 * @param inStateContext {@link IStateContext}
	 */
	public static void clearRehandledContainerFromPayload(@NotNull Set<AbstractNaturalKey<? extends IDomainObject>> inContainerNaturalKeys,
														  @NotNull IStateContext inStateContext) {
		
		//Remove the container from all of the maps where it is found
		
		//get/set container keys
		Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> storedContainerPayloadKeys = getPayloadContainerKeys(inStateContext);
		// When no container keys are stored, nothing can be found by key, and the unit and WI maps
		// are left as they are.
		if (storedContainerPayloadKeys.isEmpty()) {
			return;
		}
		
		Map<XmlRdtJposType, IUnit> storedContainerPayload = getPayloadContainers(inStateContext);
		Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> wiPayloadKeys = getPayloadWorkInstructionKeys(inStateContext);
		// The BiMap copy lets each container key map back to a single JPOS. Duplicate container
		// keys in the stored map would make this copy throw.
		EnumHashBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> updatedContainerPayloadKeys = EnumHashBiMap.create(storedContainerPayloadKeys);
		
		//remove rehandled container NKs
		for (AbstractNaturalKey<? extends IDomainObject> containerNaturalKey : inContainerNaturalKeys) {
			// Removal goes through the inverse view so the JPOS is found from the container key. A
			// key that is not stored returns null, and the null JPOS then removes nothing from the
			// other two maps.
			XmlRdtJposType removedJpos = updatedContainerPayloadKeys.inverse().remove(containerNaturalKey);
			// the JPOS the container was stored at is used to remove its container and WI entries
			storedContainerPayload.remove(removedJpos);
			wiPayloadKeys.remove(removedJpos);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Removed %s at %s from Payload StateContext", containerNaturalKey, removedJpos));
			}
		}
		
		// All three maps are written back as immutable copies, including entries that did not
		// change. A container map or WI map that held the same value at two JPOS values would make
		// ImmutableBiMap.copyOf throw.
		setPayloadContainerKeys(ImmutableBiMap.copyOf(updatedContainerPayloadKeys), inStateContext);
		setPayloadContainers(ImmutableBiMap.copyOf(storedContainerPayload), inStateContext);
		setPayloadWorkInstructionKeys(ImmutableBiMap.copyOf(wiPayloadKeys), inStateContext);
	}
	
	
	
	private static final Logger LOGGER = Logger.getLogger(PayloadSummary.class);

}
