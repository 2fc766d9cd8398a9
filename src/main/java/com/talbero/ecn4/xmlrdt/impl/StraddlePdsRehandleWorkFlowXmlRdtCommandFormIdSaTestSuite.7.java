package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * Equipment ids match the EQID attributes in the XML requests and the EQIDs that the responses
     * are checked for. If a value here changes, the message strings must change with it.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

    /**
     * The key must match the work instruction that prepareMove sets up and that the dispatch calls
     * hand to CHE 720. Every job-plan check then expects TEST0000001 as the container of this job.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L); // moves container TEST0000001

    @Test()
    public void testStraddlePDSLiftRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The job lifts TEST0000001 from 331A04.A and sets it down at 303A16.A. The rows
                // in the later messages, 331A and 303A16.A, follow from these two slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "303A16.A", context);

                //this container is not present.  It will be the container we "lift".
                if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, context) == null) {
                    // The same number, 9994, is used as the primary key of the new container
                    // position and of the container. The container's CONTAINER_POSITION_GKEY
                    // points back to that position, so both values have to stay equal.
                    createContainerIfNotInDatabase(context, _containerNaturalKey5, "339A04.A", 9994L);
                }

                // The order of these steps matters. The CHE must be logged in and available before
                // it can get the job, and it must be empty at origin before any lift message is
                // accepted.
                doLogin(context);
                doBecomeAvailable(context);
                doReceiveJob(context);
                doDriveEmptyToRow(context);

                // The lift is sent at 329B04.B, which is not the job's slot 331A04.A. The reply
                // must be FORM_CONFIRM_CONTAINER, where the driver names the container that was
                // actually picked up.
                assertLiftOtherEmptyLocation(context);
                assertConfirmARehandledContainer(context);
                // Confirming, cancelling and then confirming again checks that a cancel returns to
                // FORM_CONFIRM_CONTAINER and that the rehandle can still be confirmed after that.
                // The drop afterwards relies on the second confirm.
                assertCancelTheRehandledContainer(context);
                assertConfirmARehandledContainer(context);
                // The rehandled container is dropped at 331A02.A, inside the job's row. The CHE is
                // then expected back at FORM_EMPTY_AT_ORIGIN, still holding the original job.
                assertDropRehandledContainer(context);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doReceiveJob(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                // The dispatch is made straight to CHE 720 with only the one work instruction, so
                // no XML request goes through for it.
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'> " +
                        " <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertLiftOtherEmptyLocation(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='329B04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertConfirmARehandledContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <container EQID='TEST0000005' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertCancelTheRehandledContainer(IEcn4Context inContext) throws Exception {
                // Cancelling the rehandle lift returns to the confirm container form.
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_STRADDLE_REHANDLE_LIFT' MSID='8'> " +
                        " <che CHID='720' action='X' >" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDropRehandledContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='D'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             * @param inCntrNatKey ContainerNaturalKey
             * @param inLocStr String
             */
            private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {
                // make sure the container pos exists
                DomainModelTestUtil.createNewContainerPosition(inContext,
                        inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));

                // create the container
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
                values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
                DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
            }
        };
        template.initAndExecute();
    }


    @Test()
    public void testStraddleWorkFlowAutoRehandleGhostRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Each test builds its own CacheTemplate and calls initAndExecute, so the cache state
            // set up here stays separate from the state of the other test in this class.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Put container TEST0000002 on the B side of the slot the job lifts from.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                // The call passes false, and this is checked before driving to the row, so it
                // shows the state of TEST0000002 before any rehandle has started.
                assertContainerPlan(_containerNaturalKey2, false, context);

                assertDriveEmptyToRow(context);
                assertLiftContainer(context);

                assertDriveLadenToRow(context);

                assertDropContainer(context);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The test uses CHE_720_NK from the parent class, so it has to name the same CHE
                // as CHID='720' in the messages.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // A type 2609 message with only a CHID asks for the CHE's current form and job.
                // Here it is used to read state without changing it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                //Check to see if what we are going to steal is there still
                Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                // This check comes before the drive to the row. It proves that TEST0000002 is only
                // claimed by the CHE once the CHE reaches the row.
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'> " +
                        " <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // Driving into 331A returns FORM_AUTO_REHANDLE rather than FORM_EMPTY_AT_ORIGIN,
                // because the slot holds a container in the way. The job plan then shows
                // TEST0000002.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                //See if the job now shows the container to rehandle.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                //Check that we are empty at row
                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

                //Check that the container to rehandle is still in place and now inventoried by the che.
                Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                // The container to rehandle stays at 331A04.B and has not been moved yet, even
                // though the CHE now holds it in inventory.
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);

                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());

            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                //See if we have the same job plan.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                //Check that we are working
                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'> " +
                        " <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // The job is laden at the destination even though the position sent is 331A, the
                // lift row. The check is only on the returned form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                //See if we have the same job plan.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'> " +
                        " <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Dropping at the planned slot 303A16.A ends the job, and the CHE goes idle. The
                // container's position is then expected to be that slot.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);
            }
        };
        template.initAndExecute();
    }

}
