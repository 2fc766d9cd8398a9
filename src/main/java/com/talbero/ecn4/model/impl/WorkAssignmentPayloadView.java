/*
 * Builds a fixed snapshot of what a CHE's current work assignment carries: one work instruction
 * and its unit for each job position (XmlRdtJposType). The constructor runs createPayload inside a
 * read action. That action looks up the CHE, walks every position, checks protected yard bins for
 * straddle pickups, and fills two EnumMaps with the results of DomainObjectHandler.replicate. The
 * key maps are then derived from those maps, so all four maps share the same positions. An unknown
 * CHE or a protected bin puts an XmlRdtStateTransitionException on the action result, and
 * throwExceptionIfExists surfaces it before any field is assigned.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.IPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkAssignmentPayloadView implements IPayloadView {
		
		/**
		 * Null when the CHE has no current work assignment; in that case every map below is empty.
		 */
		@Nullable
		private final WorkAssignment _workAssignment;
		
		@NotNull
		private final ImmutableBiMap<XmlRdtJposType, WorkInstruction> _payload;
		
		/**
		 * Each WI's key holder, stored under the same position as the WI in _payload.
		 */
		@NotNull
		private final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> _payloadKeys;
		
		@NotNull
		private final ImmutableMap<XmlRdtJposType,IUnit> _unitsPayload;
		
		/**
		 * The natural key of each unit in _unitsPayload, stored under the same position.
		 */
		@NotNull
		private final ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> _unitPayloadKeys;
		
		static final private Logger LOGGER = Logger.getLogger(WorkAssignmentPayloadView.class);
		
		public WorkAssignmentPayloadView(@NotNull final CheNaturalKey inCheName, @NotNull final IEcn4Context inContext){
			// createPayload returns only after throwExceptionIfExists, so a failed lookup or
			// validation stops construction before any field is set.
			final TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>> result = createPayload(inCheName, inContext);
			_workAssignment = result.getFirst(); 
			_payload = result.getSecond();
			_unitsPayload = result.getThird();
			// Must come after _payload is assigned, because createPayloadWIKeys reads that field.
			_payloadKeys = createPayloadWIKeys();
			// transformValues gives a lazy view, and copyOf fixes it into a bimap; the bimap needs
			// every natural key to be distinct, and a repeated key makes copyOf throw.
			_unitPayloadKeys = ImmutableBiMap.copyOf(Maps.transformValues(_unitsPayload, new Function<IUnit, AbstractNaturalKey<? extends IDomainObject>>() {
				@Override
				public AbstractNaturalKey<? extends IDomainObject> apply(@NotNull final IUnit inUnit) {
					return inUnit.getNaturalKey();
				}
			}));
			// The level guards skip the String.format work when tracing or debug logging is off.
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("CHE %s Payload %s", inCheName, _payload));
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("CHE %s Payload keys %s", inCheName, _payloadKeys));
			}
		}
		
		@NotNull
		private static TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>> createPayload(final CheNaturalKey inCheName, final IEcn4Context inContext) {
			final ActionResult<TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>>> actionResult = new AbstractReadAction<TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>>>(inContext) {
				@Override
				protected void run(
						final ActionResult<TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>>> inResult) {
					final CheHandler cheHandler = new CheHandler(inContext);
					final Che che = cheHandler.getCheByNaturalKey(inCheName);
					// An unknown CHE records the error and sets no result value, so
					// throwExceptionIfExists raises it in the caller.
					if (che == null) {
						inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName), true));
					} else {
						final WorkAssignment workAssignment = DomainObjectHandler.replicate(
								che.getCurrentWorkAssignment(inContext), 0);
						// EnumMap iterates in XmlRdtJposType declaration order, so the immutable
						// copies list positions in that order too.
						final Map<XmlRdtJposType, WorkInstruction> payload = new EnumMap<XmlRdtJposType, WorkInstruction>( XmlRdtJposType.class ); 
						final Map<XmlRdtJposType, IUnit> containerPayload = new EnumMap<XmlRdtJposType, IUnit>(XmlRdtJposType.class);
						if( workAssignment != null ){
							// collect the WI and its unit for every jpos of the work assignment
							for( XmlRdtJposType jposType: XmlRdtJposType.values()) {
								final WorkInstruction workInstruction = workAssignment.getWorkInstructionInJpos( jposType, inContext );
								if( workInstruction != null ){
									try {
                                        // Only a WI picked from the yard by a straddle is
                                        // validated; WIs for other CHE kinds or from other
                                        // locations are added unchecked.
                                        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(
                                                workInstruction.getFromLocType(inContext)) && CheKind.STRAD.equals(
                                                che.getCheKindEnum())) {
                                            // Straddles in REQUIRE_HANDLER mode skip the protected bin check
                                            if (!(CheOperatingMode.REQUIRE_HANDLER.equals(che.getCheOperatingModeEnum()))) {
                                                validateUnprotectedYardPositions(workInstruction, inContext);
                                            } else {
                                                if (LOGGER.isDebugEnabled()) {
                                                    LOGGER.debug(String.format("Skip the protected bin validation, As the WI >%s< is dispatched to Straddle >%s< With REQUIRE_HANDLER Mode",workInstruction.toLogString(),inCheName));
                                                }
                                            }
                                        }
                                        // Reached only when validation passed or was skipped, so a
                                        // stored WI never refers to a protected bin that was
                                        // checked.
                                        final WorkInstruction workInstructionReplicate = DomainObjectHandler.replicate( workInstruction, 0 );
                                        payload.put(jposType, workInstructionReplicate);
                                        containerPayload.put(jposType, DomainObjectHandler.replicate(workInstruction.getUnit(), 0));
                                    }
                                    catch (XmlRdtStateTransitionException e){
										// A protected bin at any position aborts the whole
										// payload: the return skips the remaining positions and no
										// result value is set.
										inResult.setException(e);
										return;
									}
								}
							}
						}
						final TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>> tripleValue
								= new TripleValue<WorkAssignment, ImmutableBiMap<XmlRdtJposType, WorkInstruction>, ImmutableBiMap<XmlRdtJposType, IUnit>>( workAssignment, 
										ImmutableBiMap.copyOf(payload), ImmutableBiMap.copyOf(containerPayload) );
						inResult.setResultValue( tripleValue );
					}
				}
			}.execute();
			// Rethrows any exception that run recorded, so getResultValue is read only when run
			// succeeded.
			actionResult.throwExceptionIfExists();
			return actionResult.getResultValue();
		}
		
		@NotNull
		private ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> createPayloadWIKeys() {
			return ImmutableBiMap.copyOf(Maps.transformValues(_payload, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
				@Override
				public IKeyHolder<WorkInstruction> apply(@NotNull final WorkInstruction inWorkInstruction) {
					return inWorkInstruction.getKeyHolder();
				}
			}));
		}
		
		/**
		 * Picks the yard slots to check, then throws if any of them maps to a protected bin. For
		 * example, a non-TBD WI moving from one yard slot to another checks both slots; if only
		 * the source bin is protected, the error lists just that slot.
		 */
		private static void validateUnprotectedYardPositions(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
			final ImmutableList<String> locSlots;
			// A WI dispatched to a TBD unit is only checked at its destination slot
			if (inWorkInstruction.isDispatchedToTbdUnit()) {
				if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
					// no check unless the destination is in the yard
					return;
				} else {
					locSlots = ImmutableList.of(inWorkInstruction.getLocSlot());
				}
			} else if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())
					&& AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getFromLocType(inContext))) {
				locSlots = ImmutableList.of(inWorkInstruction.getFromLocSlot(), inWorkInstruction.getLocSlot());
			} else if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getFromLocType(inContext))) {
				locSlots = ImmutableList.of(inWorkInstruction.getFromLocSlot());
			} else if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
				locSlots = ImmutableList.of(inWorkInstruction.getLocSlot());
			} else {
				return;
			}
			// Collections2.filter is a lazy view, so isEmpty and Joiner each call the predicate
			// again, and getBin again for each slot. A slot whose bin is not found counts as
			// unprotected.
			final Collection<String> protectedBins = Collections2.filter(locSlots, new Predicate<String>() {
				@Override
				public boolean apply(@Nullable final String inLocSlot) {
					final IXpsYardBin yardBin = Ecn4Util.getBin(StorageIndex.getBinNameForSlot(inLocSlot), inContext);
					return (yardBin != null && yardBin.isProtectedBin());
				}
			});
			// The error carries every protected slot joined with ", ", not just the first one.
			if (!protectedBins.isEmpty()) {
				throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_MOVEMENT_NOT_ALLOWED_PROTECTED_BIN, null, Joiner.on(", ").join(protectedBins)));
			}
		}

        /**
         * May return null; see _workAssignment.
         */
        public WorkAssignment getWorkAssignment() {
            return _workAssignment;
        }
		
		@Override
		@NotNull
		public Map<XmlRdtJposType, WorkInstruction> asWIs() {
			return _payload;
		}
		
		@Override
		@NotNull
		public BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> asWIKeys() {
			return _payloadKeys;
		}
		
		@Override
		@NotNull
		public ImmutableMap<XmlRdtJposType, IUnit> asUnits() {
			return _unitsPayload;
		}
		
		@Override
		@NotNull
		public ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> asUnitKeys() {
			return _unitPayloadKeys;
		}
	}
