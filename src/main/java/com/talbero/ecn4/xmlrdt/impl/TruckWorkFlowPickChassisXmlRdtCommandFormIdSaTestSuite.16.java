package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");


    // These work instruction keys and the container keys above are shared by all tests; each test
    // builds a new CacheTemplate, so earlier tests leave no state behind.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


    @Test
    public void testFetchSpecificChassisRMGPlacesContainerOnNonSpecificChassis() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Prepare chassis TEST0000001
                prepareChassis("TEST0000001", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3,
                        "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);

                prepareTrucks(context);

                //Dispatch the move to truck 724, which is told to fetch a trailer
                assertReceiveJobOn724RequiringChassisFetch(context);

                //Truck 724 pulls chassis TEST0000001
                pullSpecificChassis(context);

                //Prepare rmgs for rmg workflow
                prepareRMGs(context);

                //Request the job list on RMG 720
                rmgJoblist(context, "720");

                //Pick the job for TEST0000002 on RMG 720
                pickLiftJobOnRmgChe720("TEST0000002", context);

                //Place the container on truck 724 without naming a chassis;
                //the truck should be told to drive laden to its destination
                assertplaceContainerOn724DontSpecifyChassis(context);
            }


            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception
            {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the move for TEST0000002 is dispatched; TEST0000003 is prepared so the yard
                // holds another planned move.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
                        Arrays.asList(_workInstructionKeyHolder2),
                        null);

                // Truck 724 has no chassis yet, so the dispatch must send it to fetch a trailer
                // before anything else.
                assertBroadcastMessageReceived(
                        CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_FETCH_TRAILER"),
                        inContext);

            }

            private void pullSpecificChassis(IEcn4Context inContext) throws Exception
            {
                // PPOS='YARD' with CHASSIS='TEST0000001' reports that 724 picked up that specific
                // chassis, prepared earlier in execute.
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";


                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            // RMGs are prepared after the truck has its job, so the truck dispatch is not affected
            // by the RMG setup.
            private void prepareRMGs(IEcn4Context inContext) throws Exception{
                String[] eqids = {"720", "721"};
                // Each CHE must be logged in before it can be made available, so the order inside
                // this loop matters; both 720 and 721 are converted, but only 720 is driven
                // afterwards.
                for(String eqid : eqids){
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);

                    //Turn the CHE into an RMG that requires a handler
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    // The kind and operating mode are stored as the enum ordinal widened to long,
                    // so reordering CheKind or CheOperatingMode silently changes what these lines
                    // write.
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pool reference and zeroing the pool key takes both RMGs out of
                    // any pool before they log in.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    //Log in
                    loginRMG(inContext, liftChe.getShortName());

                    //Become Available
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            //Requests the job list for the given RMG
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception
            {

                // Type 2724 from FORM_IDLE with an empty joblist element asks for the RMG's job
                // list.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception
            {
                // action='A' on FORM_JOB_LIST picks the job for the named container; this must
                // follow rmgJoblist so 720 is already on the job list form.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertplaceContainerOn724DontSpecifyChassis(IEcn4Context inContext) throws Exception
            {
                // This message carries no formId and its position names truck 724 but no CHASSIS,
                // which is the case under test: the chassis must come from what 724 already
                // pulled.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // After completing the place, RMG 720 is expected to return to its job list form.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);


                // The truck is expected to leave the fetch-trailer flow and be told to drive laden
                // to its destination.
                assertBroadcastMessageReceived(
                        CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                        inContext);

            }

        };
        // initAndExecute sets up the cache for TestConfiguration.DEFAULT and then runs execute
        // above.
        t.initAndExecute();
    }


    @Test
    public void testRMGPlacesContainerOnToTruckStillOnChassisFetchMission() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3,
                        "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);




                prepareTrucks(context);

                // Truck 724 is sent to fetch a chassis but never reports one, so the RMG places
                // the container while that fetch mission is still open.
                assertReceiveJobOn724RequiringChassisFetch(context);

                //Prepare rmgs for rmg workflow
                prepareRMGs(context);

                //Pick a job on RMG 720
                pickLiftJobOnRmgChe720(context);

                placeContainerOn724(context);

                assertDriveLadenToRow(context);

                // With no specific chassis pulled, the truck should end up on a non-specific
                // chassis.
                assertTruckConnectedToNonSpecificChassis(context);

            }

        };
        t.initAndExecute();
    }

    @Test
    public void testRMGPlacesContainerOnToIdleTruck() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3,
                        "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                // No dispatch happens here, so truck 724 is idle when the RMG places the container
                // on it.
                prepareTrucks(context);

                prepareRMGs(context);

                //Pick a job on RMG 720
                pickLiftJobOnRmgChe720(context);

                placeContainerOn724(context);

                assertDriveLadenToRow(context);

                assertTruckConnectedToNonSpecificChassis(context);

            }

        };
        t.initAndExecute();
    }



}
