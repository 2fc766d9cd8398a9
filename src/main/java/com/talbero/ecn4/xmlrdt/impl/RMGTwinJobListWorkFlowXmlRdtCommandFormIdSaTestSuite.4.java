package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The container keys match the EQIDs used in the XML messages; TEST0000003 serves only as the
     * container to rehandle.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");


    /*
     * Discharge jobs for two containers at 331A04.A and 332A04.A.
     * Both containers dispatched.
     */
    @Test
    public void testCompleteJobFromDispatchForSingleJobCase2() throws IOException {
        // This test runs under the Mule test configuration; the others use DEFAULT or HPC, and
        // each builds its own cache through initAndExecute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Prepare the RMG that has 2 containers landed.
                prepareChe(context, true, CheKind.RMG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareVesselDischargeMoves(context, "331A04.A", "332A04.A");

                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000001");

                //Now dispatch a single container
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");

                // Cancelling the discharge returns TEST0000001 to the job list, so the same
                // container is checked and dispatched again before the move is completed.
                cancelDischargeMoveForSelectedContainer("TEST0000001", "TEST0000002", context);

                //Now dispatch selected container again
                verifyBothcontainerAreDispatched(context, "TEST0000001");
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");

                //complete the move for selected container
                completeDischargeMoveAfterCancelation("TEST0000001", "TEST0000002", context, "331A04.A", "332A04.A");
            }
        };
        template.initAndExecute();
    }

    /*
    Place both dispatched containers onto truck
     */

    @Test
    public void testPlaceOntoUTRFromDispatchAndCheckContainerAttrCarriageValue() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);
                // Load moves are prepared only after the CHE is on the RMG job list; the truck is
                // logged in afterwards so that it receives the job.
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                //log-in Truck
                prepareTrucks(context, "720");
                // The truck must receive its job before it can drive empty to the rows of both
                // containers.
                assertReceiveJobOnTruck(context);

                //Drive the empty truck to the rows of both containers
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                //Assert that both containers are dispatched
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // Both twins are placed with the same TKPS of "1"; the slot check below shows the
                // aft container still ends up at carriage slot 3.
                placeTwinContainerOnTruckWithSameTkps("1", "1", "TEST0000001", "TEST0000002", context);

                // This call uses "3" as the second position value; the aft container's slot of 3
                // is asserted after it.
                placeContainerOnTruck("1", "3", context);

                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                TestCase.assertNotNull(fwdContainer);
                Long fwdLocSlotOnCarriage = fwdContainer.getContainerPosition().getLocSlotOnCarriage();
                // The forward twin must sit at carriage slot 1 and the aft twin at slot 3, the
                // same 1 and 3 that the default TKPS checks expect.
                assert(fwdLocSlotOnCarriage == 1L);

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
                TestCase.assertNotNull(aftContainer);
                Long aftLocSlotOnCarriage = aftContainer.getContainerPosition().getLocSlotOnCarriage();
                assert(aftLocSlotOnCarriage == 3L);

            }
        };
        template.initAndExecute();
    }


    @Test
    public void testToCheckTkpsDefaultValuesForTwinContainers() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                //log-in Truck
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);

                //Drive the empty truck to the rows of both containers
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                //Assert that both containers are dispatched
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                //ensure that TKPS values are 1 and 3 for fwd and aft container respectively

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']" , context);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']" , context);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testToCheckTkpsValuesForTwinContainersAfterPlacingOnTruckAsSingles() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                //log-in Truck
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);

                //Drive the empty truck to the rows of both containers
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                //Assert that both containers are dispatched
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                //ensure that TKPS values are 1 and 3 for fwd and aft container respectively

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']" , context);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']" , context);

                //Now dispatch one container at a time and place it on the carriage
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "331A04.A");

                //Now place this container on truck.
                placeSingleContainerOnTruck(context, "TEST0000001", "1", "FWD");
                // The slot is read back from the container's position on the carriage, not from
                // the request, so this checks what was actually stored.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                TestCase.assertNotNull(fwdContainer);
                Long fwdLocSlotOnCarriage = fwdContainer.getContainerPosition().getLocSlotOnCarriage();
                assert(fwdLocSlotOnCarriage == 1L);

                // Once TEST0000001 is on the truck, only TEST0000002 may remain dispatched on the
                // CHE, so it is then placed alone at slot 3 AFT.
                verifyOnlyOnecontainerIsDispatched(context, "TEST0000002");

                placeSingleContainerOnTruck(context, "TEST0000002", "3", "AFT");
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
                TestCase.assertNotNull(aftContainer);


                Long aftLocSlotOnCarriage = aftContainer.getContainerPosition().getLocSlotOnCarriage();
                assert(aftLocSlotOnCarriage == 3L);

            }

            private void placeSingleContainerOnTruck(@NotNull final IEcn4Context inContext,
                                                     @NotNull final String inContainer, @NotNull final String inTkps,
                                                     @NotNull final String inJpos) throws Exception {
                // PPOS='NO_SLOT' with CHID='720' places the container on truck 720 at the given
                // TKPS and JPOS instead of on a yard slot; the response must switch to the job
                // list form.
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inContainer + "'>   " +
                        "    <position PPOS='NO_SLOT' CHID='720' TKPS='" + inTkps + "' JPOS='" + inJpos + "'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

                // The work query is sent for the truck (CHID 720), not for the lifting CHE, to
                // confirm that the placed container now appears in the truck's work.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inContainer + "']", inContext);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase1() throws IOException {

        // The HPC configuration goes with the MC-style slot names used in this test instead of the
        // 331A04.A-style slots used above.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                //Let us update the position of the 3rd container in the same bay
                //which needs to be rehandle
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);

                //3rd container is on top of the 1st one
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                // The rehandle must be started before it can be completed; assertCompleteRehandle
                // expects the REHANDLING state that assertRehandle leaves behind.
                assertRehandle(context);
                assertCompleteRehandle(context);

            }

            private void assertRehandle(final IEcn4Context inContext) throws Exception {
                // Action 'M' names the third container in the first slot and sends an empty EQID
                // for the second, so the request carries one container where the dispatch form
                // normally has a twin pair.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "    <container EQID=''/>" +
                        "  </che>" +
                        "</message>";

                // The twin pair is looked up only to assert both containers still exist before the
                // rehandle request is sent; nothing else here uses them.
                final Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(fwdContainer);
                final Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(aftContainer);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);


                // After the rehandle starts, the work list must hold exactly one job (count='1'),
                // the rehandle of TEST0000003, and not the dispatched twin pair.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='1']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                // The step status stays LADEN_TO_ROW through the rehandle; only the CHE status
                // changes, to REHANDLING here and back to WORKING once the rehandle completes.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }


            private void assertCompleteRehandle(final IEcn4Context inContext) throws Exception {
                // Completing the rehandle puts TEST0000003 at MC10317.1; the test checks that slot
                // below, so the two values must stay the same.
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='MC10317.1'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";
                // After the rehandle the response returns to the dispatch form, and both twin
                // containers must be back on the work list with no error message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                final String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("MC10317.1", locSlot);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

}
