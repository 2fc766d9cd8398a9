/*
 * Turns one command-queue row, given as a map, into an IAscCommandQueueUpdate chosen by the row's
 * ASC_CQ_UPDATE_TYPE value. doTransform looks that value up by name in the nested enum and calls
 * the matching constant's create. Seven constants build their fixed implementation class straight
 * from the map. The four abort constants first ask the extension manager, reached through the Ecn4
 * context from MuleUtils, for an extension registered for their operational status. If one comes
 * back, it is initialised with the map and returned in place of the built-in Abort class.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueUpdate;
import com.talbero.ecn4.esb.dbintf.impl.Abort01;
import com.talbero.ecn4.esb.dbintf.impl.Abort02;
import com.talbero.ecn4.esb.dbintf.impl.Abort03;
import com.talbero.ecn4.esb.dbintf.impl.Abort04;
import com.talbero.ecn4.esb.dbintf.impl.AscCommandQueueExtensionManager;
import com.talbero.ecn4.esb.dbintf.impl.Cancel;
import com.talbero.ecn4.esb.dbintf.impl.Complete;
import com.talbero.ecn4.esb.dbintf.impl.Entered;
import com.talbero.ecn4.esb.dbintf.impl.Move;
import com.talbero.ecn4.esb.dbintf.impl.Pickup;
import com.talbero.ecn4.esb.dbintf.impl.ToDest;
import com.talbero.ecn4.esb.dbintf.impl.Working;
import com.talbero.ecn4.esb.mule.MuleUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class AscCommandQueueMessageTransformer extends AbstractTransformer {

    @Override
    protected Object doTransform(@NotNull Object inSrc, @NotNull String inEnc) throws TransformerException {
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) inSrc;
        // Enum.valueOf matches the exact, case-sensitive constant name, so "ABORT_01" selects
        // ABORT_01. Lower-case or unknown text throws IllegalArgumentException, and a missing or
        // null column throws NullPointerException. A non-String value fails the cast with
        // ClassCastException, so the row must carry one of the eleven names below.
        return AscCommandQueueUpdateTypes.valueOf(
                (String) results.get(ASC_CQ_UPDATE_TYPE)).create(results);
    }

    /**
     * Column in the result map whose text names the enum constant to use.
     */
    private static final String ASC_CQ_UPDATE_TYPE = "ASC_CQ_UPDATE_TYPE";

    /**
     * Looks up the extension for one operational status on every call, going from context to
     * registry to manager. A null result means no extension applies, and the caller falls back to
     * its built-in class.
     */
    @Nullable
    private static IAscCommandQueueExtension getAscCommandQueueExtension(
            @NotNull AscOperationalStatus inAscOperationalStatus) {
        IEcn4Context ecn4Context = MuleUtils.getEcn4Context();
        IExtensionManagerRegistry extensionManagerRegistry = ecn4Context.getExtensionManagerRegistry();
        // The registry's manager is cast to the concrete AscCommandQueueExtensionManager, so a
        // registry returning any other implementation fails here with ClassCastException.
        AscCommandQueueExtensionManager ascCommandQueueExtensionManager =
                (AscCommandQueueExtensionManager)extensionManagerRegistry.getAscCommandQueueExtensionManager();
        IAscCommandQueueExtension ascCommandQueueUpdate =
                ascCommandQueueExtensionManager.get(inAscOperationalStatus, ecn4Context);
        return ascCommandQueueUpdate;
    }



    /**
     * Constant names are the values expected in the ASC_CQ_UPDATE_TYPE column, so renaming a
     * constant changes which rows it accepts.
     */
    private enum AscCommandQueueUpdateTypes {

        ENTERED {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new Entered(inResultSetMap);
            }
        },
        TODEST {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new ToDest(inResultSetMap);
            }
        },
        PICKUP {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new Pickup(inResultSetMap);
            }
        },
        COMPLETE {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new Complete(inResultSetMap);
            }
        },
        MOVE {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new Move(inResultSetMap);
            }
        },
        WORKING {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new Working(inResultSetMap);
            }
        },
        CANCEL {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                return new Cancel(inResultSetMap);
            }
        },
        /**
         * All four abort constants share one pattern: extension first, built-in class as fallback.
         * Only the status passed to the lookup and the fallback class differ.
         */
        ABORT_01 {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                IAscCommandQueueExtension ascCommandQueueExtension =
                        getAscCommandQueueExtension(AscOperationalStatus.ABORT_01);
                if(ascCommandQueueExtension != null){
                    // The extension receives the row through init rather than a constructor, so
                    // init must run before the extension is returned as the update.
                    ascCommandQueueExtension.init(inResultSetMap);
                    return ascCommandQueueExtension;
                }
                return new Abort01(inResultSetMap);
            }
        },
        ABORT_02 {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                IAscCommandQueueExtension ascCommandQueueExtension =
                        getAscCommandQueueExtension(AscOperationalStatus.ABORT_02);
                if(ascCommandQueueExtension != null){
                    ascCommandQueueExtension.init(inResultSetMap);
                    return ascCommandQueueExtension;
                }
                return new Abort02(inResultSetMap);
            }
        },
        ABORT_03 {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                IAscCommandQueueExtension ascCommandQueueExtension =
                        getAscCommandQueueExtension(AscOperationalStatus.ABORT_03);
                if(ascCommandQueueExtension != null){
                    ascCommandQueueExtension.init(inResultSetMap);
                    return ascCommandQueueExtension;
                }
                return new Abort03(inResultSetMap);
            }
        },
        ABORT_04 {
            @Override
            IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) {
                IAscCommandQueueExtension ascCommandQueueExtension =
                        getAscCommandQueueExtension(AscOperationalStatus.ABORT_04);
                if(ascCommandQueueExtension != null){
                    ascCommandQueueExtension.init(inResultSetMap);
                    return ascCommandQueueExtension;
                }
                return new Abort04(inResultSetMap);
            }
        };

        /**
         * Each constant supplies its own factory, and the map is handed on unchanged to whichever
         * object is built.
         */
        abstract IAscCommandQueueUpdate create(@NotNull Map<String, Object> inResultSetMap) ;

    }
}
