/*
 * Decides whether a lift state transition may go ahead by checking the CHE's reported position
 * against a truck-parking rule. accept reads the ECN4 context and the lift message from the
 * request attributes, then takes the CHE's first reported position. A blank position or lane, a
 * NO_SLOT match, or a TZ slot that cannot be resolved all let the transition pass. Otherwise the
 * position and lane become a TZ slot, using the CARMG conversion when the handler reports a CARMG
 * block and the land-side conversion otherwise. TruckOperations.isMoveKindAllowedToParkTruck then
 * decides the outcome for that CHE and slot.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsMoveKindAllowedAtTransferZoneCondition extends AbstractStateTransitionCondition
{

	
	
	
	@Override
	public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        // A missing CONTEXT, MESSAGE, CHE name or CHE element is treated as a malformed request
        // and raises IllegalArgumentException instead of returning false.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name in lift message is null");
        }
        
        XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
        }
        
        List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        
        // One handler is built per call and shared by the CARMG block check and the TZ slot
        // conversion.
        PositionableHandler positionableHandler = new PositionableHandler(context);
        
        // Every path inside the loop returns, so only the first reported position is examined; an
        // empty position list reaches the final return true.
        for (Iterator iterator = xmlRdtPositions.iterator(); iterator.hasNext();) {
			    XmlRdtPosition xmlRdtPosition = (XmlRdtPosition) iterator.next();
			    String positionName = xmlRdtPosition.getPositionName();
			    String lane = xmlRdtPosition.getLane();
			    
			    // Blank position data means the rule cannot be applied, so the condition accepts
			    // rather than blocks the transition.
			    if (StringUtils.isBlank(positionName)) {
			    	if (LOGGER.isInfoEnabled()) {
	                    LOGGER.info(String.format("invalid position %s ", positionName));
	                }
			    	return true; // position is blank no carmg validation needed can move to original state.
			    }
			    
			    if (StringUtils.isBlank(lane)) {
			    	if (LOGGER.isInfoEnabled()) {
	                    LOGGER.info(String.format("invalid lane %s ", lane));
	                }	
			    	return true; // lane is blank no carmg validation needed can move to original state.
			    }
			    
			    // Position names matching NO_SLOT_PATTERN have no real slot to convert, so they
			    // also accept.
			    Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(positionName);
			  //Skip NO_SLOT
                if (m.matches()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Cannot resolve container from NO_SLOT"));
                    }

                    return true; 
                }
			    
			    boolean isCarmgBlock = positionableHandler.isGetCarmgBlock(positionName, lane, context);
			    
			    if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("check for CARMG block %s for the position %s ", isCarmgBlock, positionName));
                }
			    
			    // If the conversion threw, getTZSlotPosition returns null, which the blank test
			    // below turns into acceptance.
			    String tzSlotPosition = getTZSlotPosition(isCarmgBlock,positionName,lane,positionableHandler);
			    
			    if (StringUtils.isBlank(tzSlotPosition)) {
			    	if (LOGGER.isInfoEnabled()) {
	                    LOGGER.info(String.format("invalid TZ for the  position %s", positionName));
	                }
			    	return true; // could not find the slot for carmg block no carmg validation needed can move to original state.
			    }
			    
			    // This is the only place the condition can return false: the parking rule's answer
			    // for this CHE and TZ slot is returned as is.
			    boolean isParkedInOtrTZ = TruckOperations.isMoveKindAllowedToParkTruck(cheName,tzSlotPosition,context);
			    
			    if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("check %s itv parked in OTR transfer zone  area  ", isParkedInOtrTZ));
                }
			    return isParkedInOtrTZ;
        }
        
        return true;
	}

	/**
	 * Chooses the conversion by block type, and the CARMG path always passes BASIC20 as the
	 * length. A RuntimeException from either conversion is logged and turned into null, so a bad
	 * position or lane leads accept to accept the transition rather than fail.
	 */
	@Nullable
	private String getTZSlotPosition(boolean inIsCARMGBlock, @NotNull String inPpos, @Nullable String inTZLane,
			@NotNull PositionableHandler inPositionableHandler) {
		try {
			
			String tzSlotPosition = inIsCARMGBlock ? inPositionableHandler.toCarmgTZSlot(inPpos, inTZLane,
					EquipBasicLengthEnum.BASIC20) : inPositionableHandler.toLandSideTZSlot(inPpos, inTZLane);
	        return tzSlotPosition;
	    } catch (RuntimeException e) {
	        LOGGER.error(String.format("Unable to get TZ slot from lane: %s", e.getMessage()), e);
	    }
	    return null;
	}
	
	private static final Logger LOGGER = Logger.getLogger(IsMoveKindAllowedAtTransferZoneCondition.class);

	
}
