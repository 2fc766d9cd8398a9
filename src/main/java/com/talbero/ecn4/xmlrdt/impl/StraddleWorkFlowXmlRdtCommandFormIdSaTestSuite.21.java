package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle work flow tests over the XML RDT command forms. The tests drive a che
 * through login, availability, job receipt and dispatch, checking container
 * positions and work instructions at each step.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey   _containerNaturalKey1       =   ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey   _containerNaturalKey2       =   ContainerNaturalKey.get("TEST0000002");

    /**
     * Work instruction keys must match the ones prepareTwinWorkInstructions links as a twin pair;
     * both tests share them.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1    =   WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2    =   WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Twin work flow DE-TWIN
     */
    @Test
    public void testStraddleWorkFlowDeTwin(){

        // This test uses the Mule test configuration while the dispatch test uses the default one,
        // so the two cannot share setup.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST){

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Placing container 001 and container 002 at their starting slots
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                // Container 002 sits in row 331B while 001 sits in 331A, so the pair cannot be
                // lifted together in one row; this sets up the de-twin path.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                //Preparing twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // The drive direction is set inside a read action because it changes a private
                // field straight on the cached pool, which must happen before the che logs in to
                // that pool.
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //Get the pow
                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                        TestCase.assertNotNull(pointOfWork);

                        //Set the drive direction
                        Ecn4Util.setValue(pointOfWork, "_powDriveDirection", "NORTH EAST SOUTH WEST");
                    }
                };

                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                // The lift is reported at row 331C, not at the origin row 331A sent by the drive
                // step; the flow below relies on the server asking to confirm a container instead
                // of rejecting the lift.
                assertLiftAtWrongRow(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                    "      <pool name='UNASSIGNED'/>" +
                                    "    </user>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                //Dispatching
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both instructions are dispatched at once; the null third argument leaves the
                // remaining dispatch option unset.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // Message type 2609 asks for the current che state; each call is a fresh request,
                // so the three checks read the same state three times.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                    "  <che CHID='720' action='B'>" +
                                    "    <position PPOS='331A'/>" +
                                    "  </che>" +
                                    "</message>";

                // Driving to row 331A while empty must move the form from EMPTY_TO_ORIGIN to
                // EMPTY_AT_ORIGIN.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            private void assertLiftAtWrongRow(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                                    "  <che CHID='720' action='L' SPOS='2'>" +
                                    "    <position PPOS='331C01.C' JPOS='CTR'/>" +
                                    "  </che>" +
                                    "</message>";

                // The same request is sent three times, once for each XPath check, so every send
                // must leave the che in the confirm form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <container EQID='TEST0000001' JPOS='CTR' />" +
                                    "  </che>" +
                                    "</message>";

                // Confirming TEST0000001 alone moves the che to the laden leg with that one
                // container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // After a lift at the wrong row only WI1 is confirmed, so neither instruction may
                // still carry a twin flag; a leftover flag would make the laden leg expect two
                // boxes.
                TestCase.assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
                TestCase.assertFalse(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
                TestCase.assertFalse(workInstruction2.getTwinIntendedCarry());
                // The confirm at the wrong row must split the twin: WI2 leaves the che work
                // assignment while WI1 stays, so the che finishes a single move.
                TestCase.assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                                    "  <che CHID='720' action='B'>" +
                                    "    <position PPOS='303A'/>" +
                                    "  </che>" +
                                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                                    "  </che>" +
                                    "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // The slot is read before the drop so the move to 331C01.A below is shown to come
                // from the drop message alone.
                TestCase.assertEquals("331A04.A", container1.getLocSlot());



                // Dropping the last carried container ends the job, so the che returns to the idle
                // form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // The same container object is checked again after the request, so this holds only
                // while the lookup returns the live cached instance the request updates.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

        };
        cacheTemplate.initAndExecute();
    }


    /**
     * Twin work flow dispatch
     */
    @Test
    public void testStraddleWorkFlowTwinDispatch(){

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                //Placing container 001 and container 002 at their starting slots
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                // Here both containers sit in row 331A at adjacent slots 04 and 05, so they can be
                // offered together as a twin.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A05.A", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                //Preparing twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // The listener is attached before login so it sees every event raised by the flow
                // that follows; it is never detached here.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                    "      <pool name='UNASSIGNED'/>" +
                                    "    </user>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                    "  </che>" +
                                    "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <joblist fromEQID='' size='6'/>" +
                                    "  </che>" +
                                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // The che is made twin capable only after the job list is shown and before the
                // dispatch, so dispatch is the step that can offer both containers as a twin.
                Ecn4Util.setValue(che, "_twinLiftCapable", true);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // The che works yet has no job step while it browses the job list.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =   "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                    "  <che CHID='720' action='A'>" +
                                    "    <container EQID='TEST0000001'/>" +
                                    "  </che>" +
                                    "</message>";

                // Picking TEST0000001 from the list, action A, must answer with the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Both container ids must show up in the che state after dispatching only
                // TEST0000001; this is what proves the twin partner was pulled in.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                    "  <che CHID='720'/>" +
                                                    "</message>", "//container[@EQID='TEST0000002']", inContext);

            }

        };
        cacheTemplate.initAndExecute();
    }

}
