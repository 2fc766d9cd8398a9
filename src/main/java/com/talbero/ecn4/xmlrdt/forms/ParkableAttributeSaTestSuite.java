package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.util.XmlTree;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 *  Suite of tests for retrieving parkable attribute.
 */
public class ParkableAttributeSaTestSuite extends Ecn4TestCase {

    /**
     *  Test to check able to park early in LSTZ zone in from position
     *
     * @throws Exception
     */
     @Test
    public void testAbleToParkEarlyInLSTZInFromPosition() throws Exception {

         // Each test runs inside a fresh CacheTemplate on the default configuration; the
         // assertions only hold for the data and parameters that configuration loads.
         new CacheTemplate(TestConfiguration.DEFAULT) {
             protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                 AbstractXmlRdtFormHandler formHandler = newFormHandler();
                 // From position in an LSTZ slot with both flags true is expected to give a
                 // non-null TRUE; calling booleanValue() also fails the test if the result is
                 // null.
                 TestCase.assertTrue(formHandler.getParkable(CheOperatingMode.TRUCK,
                         XmlRdtPositionFormatType.FROM_POSITION,
                         "L21A01", AreaType.YardLSTZ, true, true,
                         inBootstrap.getContext()).booleanValue());
             }
         }.initAndExecute();
    }
    /**
     *  Test to check Unable to park early in LSTZ zone in from position
     *
     * @throws Exception
     */
    @Test
    public void testUnableToParkEarlyInLSTZInFromPosition() throws Exception {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // With the last flag false the result is null rather than FALSE, so assertNull is
                // used and booleanValue() must not be called.
                TestCase.assertNull(formHandler.getParkable(CheOperatingMode.TRUCK,
                        XmlRdtPositionFormatType.FROM_POSITION,
                        "L21A01", AreaType.YardLSTZ, true, false,
                        inBootstrap.getContext()));
            }
        }.initAndExecute();
    }

    /**
     *  Test to check Unable to park early in LSTZ zone in from position for truck in coupled operation
     *
     * @throws Exception
     */
    @Test
    public void testUnableToParkEarlyInLSTZInFromPositionTruckInCoupledOperation() throws Exception {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // Only the operating mode differs from the parkable case above: TRUCK_COUPLED
                // turns the same LSTZ from position into FALSE, not null.
                TestCase.assertFalse(formHandler.getParkable(CheOperatingMode.TRUCK_COUPLED,
                        XmlRdtPositionFormatType.FROM_POSITION,
                        "L21A01", AreaType.YardLSTZ, true, true,
                        inBootstrap.getContext()).booleanValue());
            }
        }.initAndExecute();
    }


    /**
     *  Test to check able to park chassis in LSTZ transfer zone for truck
     *
     * @throws Exception
     */
    @Test
    public void testAbleToParkChassisInLSTZTransferZone() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // TO_POSITION in an LSTZ slot with both flags true is expected to be parkable for
                // a plain truck.
                TestCase.assertTrue(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                        "L21A01", AreaType.YardLSTZ, true, true, inBootstrap.getContext()).booleanValue());
            }
        }.initAndExecute();
    }

    /**
     *  Test to check unable to park chassis in LSTZ transfer zone for truck in coupled operations
     *
     * @throws Exception
     */
    @Test
    public void testUnAbleToParkChassisInLSTZTransferZoneTruckCoupledOperations() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // Same inputs as the truck case, but TRUCK_COUPLED gives FALSE, so coupled mode
                // alone blocks parking in LSTZ.
                TestCase.assertFalse(formHandler.getParkable(CheOperatingMode.TRUCK_COUPLED, XmlRdtPositionFormatType.TO_POSITION,
                        "L21A01", AreaType.YardLSTZ, true, true, inBootstrap.getContext()).booleanValue());
            }
        }.initAndExecute();
    }

    /**
     *  Test to check unable to park chassis in LSTZ transfer zone for if ppos is not a slot
     *
     * @throws Exception
     */
    @Test
    public void testUnAbleToParkChassisInLSTZPposIsNotASlot() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // "L21A" is one block shorter than "L21A01", which makes it not a slot; the result
                // is FALSE rather than null.
                TestCase.assertFalse(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                        "L21A", AreaType.YardLSTZ, true, true, inBootstrap.getContext()).booleanValue());

            }
        }.initAndExecute();
    }

    /**
     *  Test to check unable to park chassis in LSTZ zone if the ecparam is set to false
     *
     * @throws Exception
     */
     @Test
    public void testUnableToParkChassisInLSTZWithoutEcParam() throws Exception {
         new CacheTemplate(TestConfiguration.DEFAULT) {
             protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                 AbstractXmlRdtFormHandler formHandler = newFormHandler();
                 // With the last flag false an LSTZ to position also gives null, the same as the
                 // from position case.
                 TestCase.assertNull(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                         "L21A01", AreaType.YardLSTZ, true, false, inBootstrap.getContext()));
             }
         }.initAndExecute();
    }

    /**
     *  Test to check able to park chassis in wheeled area.
     *
     * @throws Exception
     */
     @Test
    public void testAbleToParkChassisInWheeledArea() throws Exception {

         new CacheTemplate(TestConfiguration.DEFAULT) {
             protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                 AbstractXmlRdtFormHandler formHandler = newFormHandler();
                 // A wheeled row passes null for the last flag and still expects TRUE, so that
                 // flag is not needed in a wheeled area.
                 TestCase.assertTrue(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                         "L21A01", AreaType.YardRowWheeled, true, null, inBootstrap.getContext()).booleanValue());
             }
         }.initAndExecute();
    }

    /**

     *  Test to check unable to park early chassis in wheeled area.
     *
     * @throws Exception
     */
    @Test
    public void testUnableToEarlyParkChassisInWheeledArea() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // A from position in a wheeled area with an empty position string gives null even
                // though both flags are true.
                TestCase.assertNull(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.FROM_POSITION,
                        "", AreaType.YardRowWheeled, true, true, inBootstrap.getContext()));
             }
        }.initAndExecute();
    }
    /**
     *  Test to check able to park chassis in rail
     *
     * @throws Exception
     */
    @Test
    public void testAbleToParkChassisNearbyRail() throws Exception {


        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // A rail to position with both flags true gives FALSE, so the method name says
                // able but the expected result is not parkable.
                TestCase.assertFalse(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                        "", AreaType.Rail, true, true, inBootstrap.getContext()).booleanValue());

            }
        }.initAndExecute();

    }

    /**
     *  Test to check unable to park chassis in rail if ecparam is set to false
     *
     * @throws Exception
     */
     @Test
    public void testUnableToParkChassisNearbyRail() throws Exception {
         new CacheTemplate(TestConfiguration.DEFAULT) {
             protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                 AbstractXmlRdtFormHandler formHandler = newFormHandler();
                 // For rail, a false last flag gives null where true gives FALSE.
                 TestCase.assertNull(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                         "", AreaType.Rail, true, false, inBootstrap.getContext()));
             }
         }.initAndExecute();
    }

    /**
     *  Test to check unable to park early chassis in rail.
     *
     * @throws Exception
     */
    @Test
    public void testUnableToEarlyParkChassisNearbyRail() throws Exception {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // A rail from position with the last flag false also gives null.
                TestCase.assertNull(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.FROM_POSITION,
                        "", AreaType.Rail, true, false, inBootstrap.getContext()));

            }
        }.initAndExecute();

    }

    /**
     *  Test to check able to early park  chassis in rail.
     *
     * @throws Exception
     */
     @Test
    public void testAbleToEarlyParkChassisNearbyRail() throws Exception {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // A rail from position with both flags true gives FALSE, so the name says able but
                // the assertion expects not parkable.
                TestCase.assertFalse(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.FROM_POSITION,
                        "", AreaType.Rail, true, true, inBootstrap.getContext()).booleanValue());

            }
        }.initAndExecute();

    }
    /**
     *  Test to check able to park chassis in LSTZ rail TZ zone for truck
     *
     * @throws Exception
     */
    @Test
    public void testAbleToParkChassisNearbyRailTZ() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // YardRailTZ with a plain truck and both flags true is parkable.
                TestCase.assertTrue(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                        "L21A01", AreaType.YardRailTZ, true, true, inBootstrap.getContext()).booleanValue());
            }
        }.initAndExecute();
    }
   /**
     *  Test to check able to park chassis in rail TZ zone for truck if the ecparam is set to false
     *
     * @throws Exception
     */
    @Test
    public void testAbleToParkChassisNearbyRailTZCoupledOperations() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // Unlike LSTZ, a rail TZ stays parkable (TRUE, not null) when the last flag is
                // false.
                TestCase.assertTrue(formHandler.getParkable(CheOperatingMode.TRUCK, XmlRdtPositionFormatType.TO_POSITION,
                        "L21A01", AreaType.YardRailTZ, true, false, inBootstrap.getContext()).booleanValue());
            }
        }.initAndExecute();
    }

    /**
     *  Test to check able to park chassis in LSTZ rail zone for truck in coupled operations
     *
     * @throws Exception
     */
    @Test
    public void testAbleToParkChassisNearbyRailTZTruckCoupled() throws Exception {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractXmlRdtFormHandler formHandler = newFormHandler();
                // Unlike LSTZ, TRUCK_COUPLED is still parkable in a rail TZ.
                TestCase.assertTrue(formHandler.getParkable(CheOperatingMode.TRUCK_COUPLED, XmlRdtPositionFormatType.TO_POSITION,
                        "L21A01", AreaType.YardRailTZ, true, true, inBootstrap.getContext()).booleanValue());
            }
        }.initAndExecute();
    }

    /**
     * This gives an instance of the abstract handler so that getParkable can be called; the
     * response method is never used by these tests.
     */
    private AbstractXmlRdtFormHandler newFormHandler() {
        return new AbstractXmlRdtFormHandler() {
            @NotNull
            @Override
            public XmlTree createResponse(@NotNull CheNaturalKey inCheId, @Nullable final String inMessageId,
                                          final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm,
                                          @NotNull final IEcn4Context inContext) {
                return null;
            }

        };
    }


}
