/*
 * Checks SwapOperations.isSwapAllowedForManualDispatch against the four combinations of CHE 720's
 * manual dispatch flag and the SWAP_ON_MANUAL_DISPATCH system property. Swap is expected to be
 * refused only when manual dispatch is on and the property is "false".
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.util.Ecn4Util;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class SwapOperationsSaTestSuite extends Ecn4TestCase {

    @Test
    public void testIsSwapAllowedForManualDispatch() {
        // CHE 720 is expected to be loadable by natural key under TestConfiguration.DEFAULT.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                SwapOperations swapOperations = new SwapOperations(context);

                Che straddle720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(straddle720);
                // Each case sets the _manualDispatch field of this state by name before calling
                // the method.
                CheECState cheECState = straddle720.getCheECState();

                // isManualDispatch, SWAP is allowed
                Ecn4Util.setValue(cheECState, "_manualDispatch", true);
                // The property changes between calls on the same SwapOperations instance, so the
                // assertions expect it to be read when the method runs. It stays set in the JVM
                // after the test, ending at "false".
                System.setProperty("com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH", "true");
                TestCase.assertTrue(swapOperations.isSwapAllowedForManualDispatch(straddle720.getCheECState()));

                // not isManualDispatch, SWAP is allowed
                Ecn4Util.setValue(cheECState, "_manualDispatch", false);
                System.setProperty("com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH", "true");
                TestCase.assertTrue(swapOperations.isSwapAllowedForManualDispatch(straddle720.getCheECState()));

                // isManualDispatch, SWAP not allowed
                Ecn4Util.setValue(cheECState, "_manualDispatch", true);
                System.setProperty("com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH", "false");
                TestCase.assertFalse(swapOperations.isSwapAllowedForManualDispatch(straddle720.getCheECState()));

                // not isManualDispatch, SWAP allowed
                Ecn4Util.setValue(cheECState, "_manualDispatch", false);
                System.setProperty("com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH", "false");
                // With manual dispatch off, the property has no effect and the result stays true.
                TestCase.assertTrue(swapOperations.isSwapAllowedForManualDispatch(straddle720.getCheECState()));
            }
        };

        template.initAndExecute();
    }

    /**
     * Natural key of the CHE whose state is changed in each case.
     */
    private static final CheNaturalKey CHE_720_NK = CheNaturalKey.get("720");

}
