/*
 * Checks two transfer-zone pre-events in the PPA test group, using a CacheTemplate built on the
 * PPA configuration. Inside the template's execute, the CHE-kind checks run first and need no
 * context. The position-string checks follow and take the context from the bootstrap the template
 * supplies.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "PPA")
public class CompleteToTZPreEventTransitionEventSaTestSuite extends Ecn4TestCase {


    public void testCompleteToTZPreEvent() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.PPA) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The kind checks call the pre-events directly. Only the string conversion needs
                // inBootstrap's context.
                testMoveKindCheTypeValidations();
                testStringTransformation(inBootstrap);
            }

            private void testStringTransformation(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                JobDoneToTransferZonePreEvent rmgPreEvent = new JobDoneToTransferZonePreEvent();
                String pos1 = rmgPreEvent.updatePositionToTransferZone("R1179A.1", context);
                TestCase.assertEquals("R1W179", pos1);

                String pos3 = rmgPreEvent.updatePositionToTransferZone("M111Q.1", context);
                TestCase.assertEquals("M1W11", pos3);

                DropToTransferZonePreEvent stradPreEvent = new DropToTransferZonePreEvent();
                String pos2 = stradPreEvent.updatePositionToTransferZone("R1179A.1", context);
                TestCase.assertEquals("R1W179", pos2);
            }

            private void testMoveKindCheTypeValidations() {
                CheNaturalKey cheNaturalKey =  CheNaturalKey.get("STR02");

                JobDoneToTransferZonePreEvent rmgPreEvent = new JobDoneToTransferZonePreEvent();

                // The same key STR02 is used for every kind. JobDoneToTransferZonePreEvent is
                // expected to accept RMG and FORK and reject STRAD.
                boolean  allow = rmgPreEvent.validateCheTypes(cheNaturalKey, CheKind.RMG);
                assertTrue(allow);
                allow = rmgPreEvent.validateCheTypes(cheNaturalKey, CheKind.STRAD);
                assertFalse(allow);
                allow = rmgPreEvent.validateCheTypes(cheNaturalKey, CheKind.FORK);
                assertTrue(allow);

                DropToTransferZonePreEvent stradPreEvent = new DropToTransferZonePreEvent();

                // DropToTransferZonePreEvent accepts only STRAD. Its validateCheTypes looks at the
                // kind alone and uses the key only in its log message.
                allow = stradPreEvent.validateCheTypes(cheNaturalKey, CheKind.RMG);
                assertFalse(allow);
                allow = stradPreEvent.validateCheTypes(cheNaturalKey, CheKind.STRAD);
                assertTrue(allow);
                allow = stradPreEvent.validateCheTypes(cheNaturalKey, CheKind.FORK);
                assertFalse(allow);
            }
        };

        // The anonymous template's execute, and every assertion in it, runs only through this
        // call.
        t.initAndExecute();
    }
}
