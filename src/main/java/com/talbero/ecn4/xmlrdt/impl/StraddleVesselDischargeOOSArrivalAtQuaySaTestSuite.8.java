package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests straddle assignment of vessel discharge work instructions while the straddle is at the quay,
 * with and without the straddle tier/lane limitation logic enabled.
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest
{

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");

    private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    /**
     * Straddle 701 at the quay, crane K31 discharging. After the first container is discharged to lane 2, tier 1,
     * the second work instruction discharged to lane 2, tier 2 is expected to be assigned to straddle 701.
     */
    public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleAtQuay()
    {
        // A zero interval is set before the template starts, so every test that runs afterwards in
        // the same JVM also sees this system property.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                // The two moves differ only in crane slot, yard slot and vessel position. The
                // discharge lane and tier are set later, when each container is discharged.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                // Both work instructions get the same prioritization value, so priority cannot
                // explain which one the straddle receives.
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                // Login and availability come after all work instructions exist, so dispatch can
                // consider both of them.
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                // Only the first container is dispatched. The second work instruction stays
                // undispatched until its discharge.
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                // The straddle has to be at the quay before the discharges, since that is the
                // state these tests cover.
                assertDriveEmptyToQuay(context, CHE_701_NK);
                // Lane 2, tier 1 is the reference position for the second discharge. The following
                // tests change only the second discharge's lane or tier relative to it.
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                // This checks that straddle 701 holds the first work instruction before the second
                // discharge, so the next assertion measures only the effect of the second one.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // The second discharge uses the same lane as the first, one tier higher (2, 2
                // against 2, 1), which is the case this test covers.
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 2);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        // The anonymous template's execute body runs inside this call, so every assertion above it
        // runs here.
        template.initAndExecute();
    }

    /**
     * Same scenario as the higher-tier test, with the straddle tier/lane limitation logic enabled;
     * the second work instruction is still expected to go to straddle 701.
     */
    public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleAtQuaySTRTLDYES()
    {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);


                // This is enabled after the work instructions are prepared and before the straddle
                // logs in, so the logic is already active for the first dispatch and for every
                // later assignment.
                enableStraddleTierLaneLogic(context);


                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 2);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuay()
    {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);


                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // second work instruction discharged to a lower lane index than the first container
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 1, 1);
                // The straddle still holds only the first work instruction, and the lane 1
                // discharge is not added to it. Compare line 59, where a higher tier in the same
                // lane is assigned.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
            }
        };
        template.initAndExecute();
    }

    
    /**
     * Same scenario as the closer lane test, with the straddle tier/lane limitation logic enabled.
     * Straddle 701 at the quay, crane K31 discharging. The first container is discharged to lane 2, tier 1,
     * then the second work instruction is discharged to lane 1, tier 1.
     */
    public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuaySTRTLDYES()
    {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                enableStraddleTierLaneLogic(context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // second work instruction discharged to a lower lane index than the first container
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 1, 1);
                // The expected assignment is the same as with the logic disabled. The lane 1 work
                // instruction is not added to straddle 701.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
            }
        };
        template.initAndExecute();
    }

}
