package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.impl.EmptyInventorySynchronizer;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * Describes types of Che. Note that each modal in the system (like truck, crane, strad,...) 
 * will be a enum choice.
 */
public enum CheKind {
    /**
     * Default value.
     */
    UNKNOWN,
    
    /**
     * STRAD 
     */
    STRAD,

    /**
     * RTG
     */
    RTG,

    /**
     * TRUCK
     */
    TRUCK,

    /**
     * CRANE
     */
    CRANE,

    /**
     * Fork Lift
     */
    FORK,

    /**
     * Transaction Clerk
     */
    CLERK,

    /**
     * RMG
     */
    RMG,

    /**
     * MTT
     */
    MTT,

    /**
     * MTS
     */
    MTS,
    
    /**
     * Reachstacker
     */
    REACHSTACKER,
    
    /**
     * AGV
     */
    AGV,
    
    /**
     * TT
     */
    @Deprecated
    TT,

    /**
     * ASC
     */
    ASC,

    /**
     * WSVGC
     */
    WSVGC,
    
    /**
     * ASH
     */
    ASH;

    /**
     * Container Che Kinds that are allowed to login on handhelds
     */
    private static final Collection<CheKind> CHE_KINDS_ALLOWED = EnumSet.of(
            CheKind.FORK,
            CheKind.RMG,
            CheKind.RTG,
            CheKind.STRAD,
            CheKind.TRUCK,
            CheKind.REACHSTACKER,
            CheKind.WSVGC,
            CheKind.CLERK);

    /**
     * Check a Che Kind to see if it is a strad. The Che Kind is given as a long index.
     * 
     * @param inCheKindIndex
     * @return
     */
    public static boolean isStrad(Long inCheKindIndex){
        // The index is the enum ordinal, so reordering or inserting constants changes what every
        // stored index means; an index outside 0..16 throws ArrayIndexOutOfBoundsException and a
        // null index throws NullPointerException.
        CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
        return (cheKind == CheKind.STRAD);
    }

    /**
     * Check a Che Kind to see if it is a truck or an AGV.
     * 
     * @param inCheKindIndex
     * @return
     */
    public static boolean isTT(Long inCheKindIndex){
        // Despite the name, TT itself is not matched; only AGV and TRUCK count.
        CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
        return (cheKind == CheKind.AGV || cheKind == CheKind.TRUCK);
    }

    
    /**
     * Trucks, strads, ASCs, AGVs and ASHs work in "Job Step" mode.
     * 
     * @param inCheKindIndex
     * @return
     */
    public static boolean isInJobStepMode(Long inCheKindIndex) {
        CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
        // Any kind not listed here, including UNKNOWN, falls to the default and is not in job step
        // mode.
        switch (cheKind) {
            case TRUCK:
            case STRAD:
            case ASC:
            case AGV:
            case ASH:
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Given a Che kind and ECN context, tell if such a Che is ignored by ECN
     *
     * @param inCheKindIndex
     * @param inContext
     * @return
     */
    public static boolean isCheIgnoredByEcn4(Long inCheKindIndex, @NotNull IEcn4Context inContext) {
    	// AGV, CRANE and ASH are always ignored; ASC is ignored only under the AEMS check below.
    	CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
    	if(cheKind == CheKind.AGV) {
    		return true;
    	}
    	if(cheKind == CheKind.CRANE) {
    		return true;
    	}
    	if(cheKind == CheKind.ASH) {
    		return true;
    	}
    	else if(cheKind == CheKind.ASC) {
    		
    		// If the ASC service is not an AemsManager, ASCs are never ignored.
    		if(inContext.getAscService() instanceof AemsManager) {
            	// ASCs are ignored when their inventory is not synchronized
    			AemsManager ascManager = (AemsManager)inContext.getAscService();
    			// An EmptyInventorySynchronizer means ASC inventory is not synchronized, so ECN
    			// skips these machines.
    			if(ascManager.getInventorySynchronizer() instanceof EmptyInventorySynchronizer) {
    				return true;
    			}
    		}
    	}
    	// Every other kind, including ASC with a real synchronizer, is handled by ECN.
    	return false;
    }

    /**
     * Check a Che Kind to see if it is automated (AGV, ASC or ASH).
     * 
     * @param inCheKindIndex
     * @return
     */
    public static boolean isAutomatedEquipment(Long inCheKindIndex) {
        CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
        return (cheKind == CheKind.AGV || cheKind == CheKind.ASC || cheKind == CheKind.ASH);
    }


    /**
    * Is this {@link Che} working at a rail point of work?
     * <p>
     * @param inChe
     * @return
     */
    public static boolean isRailEquipment(@NotNull Che inChe) {
		final PointOfWork pointOfWork = inChe.getPow();
		// A Che with no point of work is never rail equipment.
		return pointOfWork != null && pointOfWork.getIsRailPow();
	}

    /**
     * Check a Che Kind to see if it is dispatchable.  This indicates it's strad, rtg, rmg, fork or reachstacker.
     * @param inCheKindIndex
     * @return
     */
    public static boolean isDispatchableEquipment(Long inCheKindIndex) {
        CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
        // TRUCK and CLERK are not dispatchable even though both may log in on handhelds.
        return (cheKind == CheKind.STRAD || cheKind == CheKind.RTG || cheKind == CheKind.RMG || cheKind == CheKind.FORK || cheKind == CheKind.REACHSTACKER);
    }


    /**
     * Check a Che Kind to see if it is Clerk.  This indicates it's clerk.
     * 
     * @param inCheKindIndex
     * @return
     */
    public static boolean isSurrogateClerk(Long inCheKindIndex) {
        CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
        return (cheKind == CheKind.CLERK);
    }
    
    public static boolean isCarryEquipment(Long inCheKindIndex) {
    	CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
    	return (cheKind == CheKind.STRAD || cheKind == CheKind.TRUCK);
    }
    
    public static boolean isVesselEquipment(Long inCheKindIndex) {
    	CheKind cheKind = CheKind.values()[inCheKindIndex.intValue()];
    	return (cheKind == CheKind.WSVGC);
    }
    

    /**
     * @return true if logins to this CheKind are supported.
     */
    public boolean isLoginSupported() {
        // Only the kinds in CHE_KINDS_ALLOWED may log in; CRANE, ASC, AGV, MTT and the rest
        // cannot.
        return CHE_KINDS_ALLOWED.contains(this);
    }

    @NotNull
    public String getXmlRdtString() {
        // The XML value is the constant name, so renaming a constant changes the wire format.
        return name();
    }
    
    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    
    /**
     * Returns the Che Kind with the given ordinal.
     */
    @NotNull
    public static CheKind valueOf(int inIndex) {
        // Same ordinal rule as the index checks: an out-of-range value throws rather than
        // returning UNKNOWN.
        return CheKind.values()[inIndex];
    }
    
}
